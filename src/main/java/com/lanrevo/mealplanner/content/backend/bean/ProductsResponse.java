/*
 * Paged list of products exposed under the JSON key "products", read and written through the
 * inherited content accessors.
 */
package com.lanrevo.mealplanner.content.backend.bean;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.List;

public class ProductsResponse extends PagedResponse<Product> {

    @JsonGetter("products")
    public List<Product> getProducts() {
        return getContent();
    }

    @JsonSetter("products")
    public void setProducts(List<Product> products) {
        setContent(products);
    }
}

/*
 * Paged list of menus exposed under the JSON key "menus", read and written through the inherited
 * content accessors.
 */
package com.lanrevo.mealplanner.content.backend.bean;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.List;

public class MenusResponse extends PagedResponse<Menus> {

    @JsonGetter("menus")
    public List<Menus> getMenus() {
        return getContent();
    }

    @JsonSetter("menus")
    public void setMenus(List<Menus> menus) {
        setContent(menus);
    }
}

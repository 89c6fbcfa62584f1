/*
 * Resolves the item shown on a detail page, either a recipe or a product, into one holder, and
 * maps a class simple name to the item type. Content carries the loaded bean together with the
 * title and picture the page shows. The static helpers build an image URL from the content and
 * tell whether it holds any bean at all.
 */
package com.lanrevo.mealplanner.meals;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.generic.android.utils.ExtraTextUtils;
import com.lanrevo.mealplanner.content.backend.bean.Product;
import com.lanrevo.mealplanner.content.backend.bean.Recipe;
import com.lanrevo.mealplanner.library.R;

final class Detail
{
    // This class is never intended to be instantiated.
    private Detail() { throw new UnsupportedOperationException(); }

    /**
     * Builds the full image URL from the backend server string and the item's relative image path.
     * Returns null when no path is found.
     */
    public static String getImageUrl(Context context, Content content)
    {
        String url_server = context.getString(R.string.backend_server);
        String url = null;
        if(content.recipe != null && !TextUtils.isEmpty(content.recipe.getUrlImage()))
            url = content.recipe.getUrlImage();
        // A product, when present, replaces any recipe path, even with an empty path of its own.
        // That empty path then makes the result null.
        if(content.product != null)
            url = content.product.getUrlImage();
        return TextUtils.isEmpty(url) ? null : ExtraTextUtils.getUrlImage(url_server, url);
    }

    public static boolean isEmpty(final Content content)
    {
        // Holds for a null holder and for a holder with neither bean, such as the placeholder a
        // page keeps before its load finishes.
        return content == null || (content.recipe == null && content.product == null);
    }

    public static class Content
    {
        public Recipe recipe;
        public Product product;
        public String title;
        public Type type;
        public Drawable picture;

        public static Content get(Product product)
        {
            Content content = new Content();
            content.product = product;
            content.type = Type.PRODUCT;
            return content;
        }

        public static Content get(Recipe recipe)
        {
            Content content = new Content();
            content.recipe = recipe;
            content.type = Type.RECIPE;
            return content;
        }
    }

    public static enum Type
    {
        UNKNOWN,
        PRODUCT,
        RECIPE;

        /**
         * Compares the name with the simple names of Product and Recipe. Null or any other name
         * gives UNKNOWN. For example, "Recipe" gives RECIPE.
         */
        public static Type getType(String name)
        {
            Type type = UNKNOWN;

            if(Product.class.getSimpleName().equals(name))
                type = PRODUCT;
            else if(Recipe.class.getSimpleName().equals(name))
                type = RECIPE;

            return type;
        }
    }
}

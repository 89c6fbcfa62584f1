/*
 * Holds the SQL schema for the local meal planner store and builds the recipe SELECT strings that
 * callers run against it. The tables are products, recipes with their intolerances, meal types and
 * ingredients, and weekly menus split into daily menus, meals and courses. Every create statement
 * is built from shared column constants, so a linking column such as id_recipe is the same string
 * in each table that refers to recipes. The recipe list builders all start from one recipe
 * projection, add filters joined by " and ", an optional text search and an ordering on
 * first_stage. The section builders apply the same kinds of filters but group by first_stage to
 * count recipes per stage.
 */
package com.lanrevo.mealplanner.content.backend;

import android.text.TextUtils;

import com.generic.android.utils.DatabaseUtils;
import com.generic.android.utils.ExtraTextUtils;

/**
 * Package-private holder of static strings and builders; it cannot be instantiated.
 */
final class DBConstants {
    /**
     * _id is the autoincrement primary key in every table here, kept apart from the id_* columns
     * that the tables use to refer to each other.
     */
    final static String COLUMN_ID = "_id";

    /**
     * Stored as text in products, recipes, Menus and MenuMeals.
     */
    final static String COLUMN_UPDATED_AT = "updated_at";

    //PRODUCTS
    final static String TABLE_PRODUCTS = "products";
    /**
     * Each drop statement uses "if exists", so it succeeds when the table is absent.
     */
    final static String DROP_TABLE_PRODUCTS = "drop table if exists " + TABLE_PRODUCTS;
    /**
     * Link key for products: ingredients references products(id_product), not _id.
     */
    final static String COLUMN_ID_PRODUCT = "id_product";
    final static String COLUMN_NAME = "name";
    final static String COLUMN_LINE_NAME = "line_name";
    final static String COLUMN_GENDER = "gender";
    final static String COLUMN_FIRST_STAGE = "first_stage";
    final static String COLUMN_UNIT = "unit";
    final static String COLUMN_WEIGHT = "weight";
    final static String COLUMN_MILK_MENTION = "milk_mention";
    final static String COLUMN_LINE_SPEECH = "line_speech";
    final static String COLUMN_NUTRITIONAL_BENEFITS = "nutritional_benefits";
    final static String COLUMN_URL_IMAGE = "url_image";
    final static String COLUMN_URL_DISCOUNT = "url_discount";

    final static String CREATE_PRODUCTS = "create table " + TABLE_PRODUCTS
            + " ("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_ID_PRODUCT + " integer, "
            + COLUMN_NAME + " text, "
            + COLUMN_LINE_NAME + " text, "
            + COLUMN_GENDER + " text, "
            + COLUMN_FIRST_STAGE + " text, "
            + COLUMN_UNIT + " text, "
            + COLUMN_WEIGHT + " real, "
            + COLUMN_MILK_MENTION + " text, "
            + COLUMN_LINE_SPEECH + " text, "
            + COLUMN_NUTRITIONAL_BENEFITS + " text, "
            + COLUMN_UPDATED_AT + " text, "
            + COLUMN_URL_IMAGE + " text, "
            + COLUMN_URL_DISCOUNT + " text"
            + ")";

    //RECIPES
    final static String TABLE_RECIPES = "recipes";
    final static String DROP_TABLE_RECIPES =  "drop table if exists " + TABLE_RECIPES;
    /**
     * Link key for recipes, referenced by intolerances, RecipeMeals, ingredients and
     * MenuMealCourses.
     */
    final static String COLUMN_ID_RECIPE = "id_recipe";
    final static String COLUMN_DESCRIPTION = "description";
    final static String COLUMN_DISPLAY_IN_COOK_BOOK = "display_in_cook_book";
    final static String COLUMN_IS_CUSTOM = "is_custom";
    final static String COLUMN_EMPTY_RECIPE = "empty_recipe";
    final static String COLUMN_DURATION_PREPARATION = "duration_preparation";
    final static String COLUMN_DURATION_HEAT = "duration_heat";
    final static String COLUMN_DURATION_CHILLING = "duration_chilling";

    final static String CREATE_RECIPES = "create table " + TABLE_RECIPES
            + " ("
            + COLUMN_ID + " integer primary key autoincrement,"
            + COLUMN_ID_RECIPE + " integer,"
            + COLUMN_NAME + " text,"
            + COLUMN_DISPLAY_IN_COOK_BOOK + " integer,"
            + COLUMN_IS_CUSTOM + " integer,"
            + COLUMN_EMPTY_RECIPE + " integer,"
            + COLUMN_GENDER + " text,"
            + COLUMN_DURATION_PREPARATION + " integer,"
            + COLUMN_DURATION_HEAT + " integer,"
            + COLUMN_DURATION_CHILLING + " integer,"
            + COLUMN_DESCRIPTION + " text,"
            + COLUMN_MILK_MENTION + " text,"
            + COLUMN_FIRST_STAGE + " text,"
            + COLUMN_URL_IMAGE + " text,"
            + COLUMN_UPDATED_AT + " text"
            + ")";

    //RECIPE INTOLERANCES
    final static String TABLE_RECIPE_INTOLERANCES = "intolerances";
    final static String DROP_TABLE_RECIPE_INTOLERANCES = "drop table if exists " + TABLE_RECIPE_INTOLERANCES;
    final static String COLUMN_INTOLERANCE_EGG = "egg";
    final static String COLUMN_INTOLERANCE_PEANUT = "peanut";
    final static String COLUMN_INTOLERANCE_GLUTEN = "gluten";
    final static String COLUMN_INTOLERANCE_COW_MILK = "cow_milk";

    /**
     * Each intolerance is its own integer column, tied to a recipe through id_recipe.
     */
    final static String CREATE_RECIPE_INTOLERANCES = "create table " + TABLE_RECIPE_INTOLERANCES
            + " ("
            + COLUMN_ID + " integer primary key autoincrement,"
            + COLUMN_ID_RECIPE + " integer references " + TABLE_RECIPES + "(" + COLUMN_ID_RECIPE + "),"
            + COLUMN_INTOLERANCE_EGG + " integer,"
            + COLUMN_INTOLERANCE_PEANUT + " integer,"
            + COLUMN_INTOLERANCE_GLUTEN + " integer,"
            + COLUMN_INTOLERANCE_COW_MILK + " integer"
            + ")";

    //RECIPE MEALS
    final static String TABLE_RECIPE_MEALS = "RecipeMeals";
    /**
     * Shared by RecipeMeals and MenuMeals; the meal-type filters below match on it in both tables.
     */
    final static String COLUMN_MEAL_TYPE = "meal_type";

    final static String CREATE_RECIPE_MEALS = "create table " + TABLE_RECIPE_MEALS
            + " ("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_ID_RECIPE + " integer references " + TABLE_RECIPES + "(" + COLUMN_ID_RECIPE + "), "
            + COLUMN_MEAL_TYPE + " integer "
            + ")";

    //RECIPE PRODUCTS
    final static String TABLE_RECIPE_INGREDIENTS = "ingredients";
    final static String DROP_TABLE_RECIPE_INGREDIENTS = "drop table if exists " + TABLE_RECIPE_INGREDIENTS;
    final static String COLUMN_UNIT_NAME = "unit_name";
    final static String COLUMN_UNIT_VALUE = "unit_value";
    final static String COLUMN_IS_DIVISIBLE = "is_divisible";
    final static String COLUMN_QUANTITY = "quantity";
    final static String COLUMN_VALUE = "value";

    /**
     * Links a recipe to a product with a unit and quantity; DIRTY_QUERY_RECIPES counts these rows
     * per recipe.
     */
    final static String CREATE_RECIPE_INGREDIENTS = "create table " + TABLE_RECIPE_INGREDIENTS
            + " ("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_ID_RECIPE + " integer references " + TABLE_RECIPES + "(" + COLUMN_ID_RECIPE + "),"
            + COLUMN_ID_PRODUCT + " integer references " + TABLE_PRODUCTS + "(" + COLUMN_ID_PRODUCT + "),"
            + COLUMN_UNIT_NAME + " text, "
            + COLUMN_UNIT_VALUE + " real, "
            + COLUMN_IS_DIVISIBLE + " integer, "
            + COLUMN_QUANTITY + " real, "
            + COLUMN_VALUE + " text "
            + ")";

    //MENUS
    final static String TABLE_MENUS = "Menus";
    final static String DROP_TABLE_MENUS = "drop table if exists " + TABLE_MENUS;
    final static String COLUMN_ID_MENU = "id_menu";
    final static String COLUMN_STAGE = "stage";
    final static String COLUMN_WEEK = "week";

    final static String CREATE_MENUS = "create table " + TABLE_MENUS
            + " ("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_ID_MENU + " integer, "
            + COLUMN_WEEK + " integer, "
            + COLUMN_STAGE + " text, "
            + COLUMN_UPDATED_AT + " text "
            + ")";

    //MENU DAILY
    final static String TABLE_MENU_DAILY = "MenuDaily";
    final static String DROP_TABLE_MENU_DAILY = "drop table if exists " + TABLE_MENU_DAILY;
    final static String COLUMN_ID_DAILY_MENU = "id_daily_menu";

    /**
     * Menus reach recipes through the chain Menus, MenuDaily (id_menu to id_daily_menu), MenuMeals
     * (id_daily_menu to id_meal) and MenuMealCourses (id_meal to id_recipe).
     */
    final static String CREATE_MENU_DAILY = "create table " + TABLE_MENU_DAILY
            + " ("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_ID_MENU + " integer, "
            + COLUMN_ID_DAILY_MENU + " integer "
            + ")";

    //MENU MEALS
    final static String TABLE_MENU_MEALS = "MenuMeals";
    final static String DROP_TABLE_MENU_MEALS = "drop table if exists " + TABLE_MENU_MEALS;
    final static String COLUMN_ID_MEAL = "id_meal";

    final static String CREATE_MENU_MEALS = "create table " + TABLE_MENU_MEALS
            + " ("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_ID_MEAL + " integer, "
            + COLUMN_ID_DAILY_MENU + " integer, "
            + COLUMN_MEAL_TYPE + " integer, "
            + COLUMN_UPDATED_AT + " text "
            + ")";

    //MENU MEAL COURSES
    final static String TABLE_MENU_MEAL_COURSES = "MenuMealCourses";
    final static String DROP_TABLE_MENU_MEAL_COURSES = "drop table if exists " + TABLE_MENU_MEAL_COURSES;
    final static String COLUMN_ID_COURSE = "id_course";

    final static String CREATE_MENU_MEAL_COURSES = "create table " + TABLE_MENU_MEAL_COURSES
            + " ("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_ID_COURSE + " integer, "
            + COLUMN_ID_MEAL + " integer, "
            + COLUMN_ID_RECIPE + " integer references " + TABLE_RECIPES + "(" + COLUMN_ID_RECIPE + "), "
            + COLUMN_QUANTITY + " real, "
            + COLUMN_VALUE + " text "
            + ")";

    //QUERIES
    private final static String WHERE_MENU_MEAL_ID_FMT = "id_recipe in (select id_recipe from MenuMealCourses where id_meal = %s)";
    /**
     * Matches recipes used as a course in any menu meal of one type; its %d takes an integer. The
     * menu meal filter just above compares id_meal to a %s value instead.
     */
    private final static String WHERE_MEAL_TYPE_FMT = "id_recipe in (select id_recipe from MenuMealCourses where id_meal in (select id_meal from MenuMeals where meal_type = %d))";
    /**
     * Adds, through a union, the recipes assigned to the type in RecipeMeals. The two %d slots
     * mean callers pass the meal type twice.
     */
    private final static String WHERE_MEAL_TYPE_ALL = "id_recipe in (select id_recipe from RecipeMeals where meal_type = %d union select id_recipe from MenuMealCourses where id_meal in (select id_meal from MenuMeals where meal_type = %d))";
    /**
     * %1$s appears twice, so one argument fills both the name and description comparisons. The
     * argument is inserted as given, so it must already be an SQL literal.
     */
    private final static String WHERE_TEXT_FMT = "(name like %1$s or description like %1$s)";

    /**
     * Correlated condition that ties each ingredients subquery to the recipes row being selected.
     */
    private final static String DIRTY_WHERE_INGREDIENT_MEETS_RECIPE = " where ingredients.id_recipe=recipes.id_recipe";
    /**
     * Adds a computed id_product: the product of the single ingredient when a recipe has exactly
     * one ingredient row, otherwise 0. A recipe with one ingredient for product 42 gets 42; with
     * zero or three ingredients it gets 0. The string ends in "where ", so a condition must always
     * follow.
     */
    private final static String DIRTY_QUERY_RECIPES = "select *, "
            + "(case when (select count (*) from ingredients" + DIRTY_WHERE_INGREDIENT_MEETS_RECIPE + ") = 1 "
            + "then (select id_product from ingredients" + DIRTY_WHERE_INGREDIENT_MEETS_RECIPE + ") "
            + "else 0 end) as id_product "
            + "from recipes where ";
    /**
     * Keeps only recipes with a first_stage, so any further filters are appended after " and ".
     */
    private final static String DIRTY_QUERY_RECIPES_WITH_STAGE = DIRTY_QUERY_RECIPES + COLUMN_FIRST_STAGE + " is not null";
    /**
     * %1$s is the column and %2$s the table; each result row is one distinct non-null value with
     * its row count.
     */
    private final static String DIRTY_QUERY_SECTIONS_FMT = "select %1$s as section_name, count (*) as section_count from %2$s where %1$s is not null";

    /**
     * Leading space lets it be appended directly after any clause.
     */
    private final static String ORDER_BY_FIRST_STAGE = " order by " + COLUMN_FIRST_STAGE;

    private static String getSearch(String value) {
    	// The escaped value is passed once and used for both LIKE comparisons through the
    	// positional slot.
    	return ExtraTextUtils.format(WHERE_TEXT_FMT, DatabaseUtils.sqlEscapeString(value)); 
    }

    /**
     * With column first_stage, table recipes and no filters, the result is "select first_stage as
     * section_name, count (*) as section_count from recipes where first_stage is not null group by
     * first_stage".
     */
    private static String getSectionsQuery(String column, String table, String selection, String search) {
        // TextUtils.isEmpty is true for null as well as zero length, so a null column or table
        // also throws.
        if (TextUtils.isEmpty(column) || TextUtils.isEmpty(table))
            throw new IllegalArgumentException("column or table is empty");

        StringBuilder sb = new StringBuilder(ExtraTextUtils.format(DIRTY_QUERY_SECTIONS_FMT, column, table));
        if (!TextUtils.isEmpty(selection))
            sb.append(" and ").append(selection);

        if (!TextUtils.isEmpty(search))
            sb.append(" and ").append(getSearch(search));

        // Grouping must follow every where condition, so it is appended last.
        sb.append(" group by ").append(column);
        return sb.toString();
    }

    private static String getStageSectionsQuery(String selection, String search) {
        return getSectionsQuery(COLUMN_FIRST_STAGE, TABLE_RECIPES, selection, search);
    }

    /**
     * For ids 5 and 8 the condition becomes "id_recipe in (5,8)". There is no stage filter here,
     * so recipes without a first_stage are included. Empty or null ids give "id_recipe in ()".
     */
    static String getQueryRecipes(long... ids) {
        return DIRTY_QUERY_RECIPES
                + COLUMN_ID_RECIPE + " in ("
                + getSelection(ids) + ")"
                + ORDER_BY_FIRST_STAGE;
    }
    
    /**
     * An empty or null search returns every recipe that has a stage.
     */
    static String getQueryRecipes(String search) {
    	StringBuilder sb = new StringBuilder(DIRTY_QUERY_RECIPES_WITH_STAGE);
    	
    	if (!TextUtils.isEmpty(search))
    		sb.append(" and ").append(getSearch(search));
    	
    	sb.append(ORDER_BY_FIRST_STAGE);
    	return sb.toString();
    }

    static String getQueryRecipeStages(String search) {
        // Passing a null selection means only the search, if any, narrows the counts.
        return getStageSectionsQuery(null, search);
    }

    static String getQueryRecipesByStage(String search, long... stages) {
    	StringBuilder sb = new StringBuilder(DIRTY_QUERY_RECIPES_WITH_STAGE);
    	
    	// A null or empty stage array skips the filter entirely rather than matching nothing.
    	if ((stages != null) && (stages.length > 0))
    		sb.append(" and ").append(getSelection(COLUMN_FIRST_STAGE + " in (", ")", stages));
    	
    	if (!TextUtils.isEmpty(search))
    		sb.append(" and ").append(getSearch(search));
    	
    	sb.append(ORDER_BY_FIRST_STAGE);
        return sb.toString();
    }

    static String getQueryRecipeSectionsByStage(String search, long... stages) {
        // getSelection returns the wrapped text even for a null or empty array, so this clause is
        // always added, as "first_stage in ()" in that case.
        return getStageSectionsQuery(getSelection(COLUMN_FIRST_STAGE + " in (", ")", stages), search);
    }

    static String getQueryRecipesByMealType(String search, int mealType) {
    	StringBuilder sb = new StringBuilder(DIRTY_QUERY_RECIPES_WITH_STAGE);
    	
    	// Unlike the search, the meal type filter is always applied.
    	sb.append(" and ").append(ExtraTextUtils.format(WHERE_MEAL_TYPE_FMT, mealType));
    	
    	if (!TextUtils.isEmpty(search))
    		sb.append(" and ").append(getSearch(search));
    	
    	sb.append(ORDER_BY_FIRST_STAGE);
    	return sb.toString();
    }

    static String getQueryRecipesWithConfigMeals(String search, int mealType) {
    	StringBuilder sb = new StringBuilder(DIRTY_QUERY_RECIPES_WITH_STAGE);
    	
    	// The same meal type fills both slots, covering configured meals and menu courses.
    	sb.append(" and ").append(ExtraTextUtils.format(WHERE_MEAL_TYPE_ALL, mealType, mealType));
    	
    	if (!TextUtils.isEmpty(search))
    		sb.append(" and ") .append(getSearch(search));
    	
    	sb.append(ORDER_BY_FIRST_STAGE);
    	return sb.toString();
    }

    static String getQueryRecipeSectionsByMealType(String search, int mealType) {
        // Counts use WHERE_MEAL_TYPE_ALL, so they match getQueryRecipesWithConfigMeals rather than
        // getQueryRecipesByMealType.
        return getStageSectionsQuery(ExtraTextUtils.format(WHERE_MEAL_TYPE_ALL, mealType, mealType), search);
    }

    static String getQueryRecipesByMenuMeal(long menuMealId) {
        // Starts from the projection without the stage filter, so recipes lacking a first_stage
        // are still returned for the meal.
        return DIRTY_QUERY_RECIPES
                + ExtraTextUtils.format(WHERE_MENU_MEAL_ID_FMT, menuMealId)
                + ORDER_BY_FIRST_STAGE;
    }

    private static String getSelection(String prefix, String postfix, long... array) {
        // For prefix "first_stage in (", postfix ")" and values 1 and 2, the result is
        // "first_stage in (1,2)".
        return prefix + getSelection(array) + postfix;
    }

    /**
     * Joins the values with commas and no spaces; 3, 7 and 9 give "3,7,9". A null or empty array
     * gives "".
     */
    private static String getSelection(long... array) {
        String selection = "";
        if (array != null && array.length > 0) {
            StringBuilder sb = new StringBuilder();
            // The first value is appended before the loop so that commas fall only between values.
            sb.append(array[0]);
            for (int i = 1; i < array.length; i++)
                sb.append(",").append(array[i]);
            selection = sb.toString();
        }

        return selection;
    }

    private DBConstants() {
        // Throwing blocks instantiation even through reflection.
        throw new UnsupportedOperationException();
    }
}

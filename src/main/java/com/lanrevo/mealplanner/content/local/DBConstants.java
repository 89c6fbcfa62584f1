/*
 * Collects the SQLite table names, column names, create statements, projections and raw queries
 * used by the local database code in this package. LocalHelper runs the create statements on a
 * fresh install. Column constants must match the literal names inside those statements, since
 * nothing links them. Every table has an _id primary key, and the bottles, nappies, breasts and
 * bumps tables point back to a child through child_id.
 */
package com.lanrevo.mealplanner.content.local;

/**
 * Constants for local DB
 */
final class DBConstants {

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private DBConstants() {
        throw new UnsupportedOperationException();
    }

    /**
     * _id is the primary key column in every table here, and it is the column name Android cursor
     * adapters expect.
     */
    static final String COLUMN_ID = "_id";
    static final String COLUMN_CHILD_ID = "child_id";
    static final String COLUMN_PICTURE_PATH = "picture_path";

    //System
    static final String RAW_GET_CHILDREN_COUNT = "select count (*) from children";
    /**
     * The ? is bound to the row limit, so the query returns the first N children in ascending _id
     * order.
     */
    static final String RAW_QUERY_MAX_CHILDREN = "select * from children order by _id limit ?";

    //Children
    static final String CHILDREN_TABLE_NAME = "children";
    static final String CHILDREN_COLUMN_UUID = "uuid";
    static final String CHILDREN_COLUMN_NAME = "name";
    static final String CHILDREN_COLUMN_BIRTH_DATE = "birth_date";
    static final String CHILDREN_COLUMN_SEX = "sex";
    static final String CHILDREN_COLUMN_FEEDING = "feeding";
    /**
     * Schema without uuid; LocalHelper.onCreate uses CREATE_CHILDREN_WITH_UUID instead, and the
     * upgrade from version 1 adds uuid to an existing table as its last column.
     */
    static final String CREATE_CHILDREN = "create table children (" +
            "_id integer primary key autoincrement, " +
            "name text not null, " +
            "birth_date integer not null, " +
            "sex integer not null, " +
            "feeding integer not null, " +
            "picture_path text" + ");";
    static final String CREATE_CHILDREN_WITH_UUID = "create table children (" +
            "_id integer primary key autoincrement, " +
            "uuid text, " +
            "name text not null, " +
            "birth_date integer not null, " +
            "sex integer not null, " +
            "feeding integer not null, " +
            "picture_path text" + ");";

    //Shopping list
    static final String SHOPPING_TABLE_NAME = "shopping";
    static final String SHOPPING_COLUMN_PRODUCT_ID = "productId";
    static final String SHOPPING_COLUMN_ORDINAL = "ordinal";
    static final String SHOPPING_COLUMN_PRODUCT_NAME = "productName";
    static final String SHOPPING_COLUMN_AMOUNT = "amount";
    static final String SHOPPING_COLUMN_MUST_HAVE = "mustHave";
    static final String SHOPPING_COLUMN_SELECTED = "selected";
    /**
     * Here selected is not null and has no default, while databases upgraded from version 2 get
     * the column through ALTER TABLE with DEFAULT 0.
     */
    static final String CREATE_SHOPPING = "create table shopping(" +
            "_id integer primary key autoincrement not null, " +
            "productId integer, " +
            "ordinal integer, " +
            "productName text, " +
            "amount real, " +
            "mustHave integer not null, " +
            "selected integer not null" + ");";
    /**
     * The order of columns in these projection arrays fixes the cursor indexes, so any reading
     * code that uses positions depends on it.
     */
    static final String[] PROJECTION_SHOPPING = {
            COLUMN_ID,
            SHOPPING_COLUMN_PRODUCT_ID,
            SHOPPING_COLUMN_ORDINAL,
            SHOPPING_COLUMN_PRODUCT_NAME,
            SHOPPING_COLUMN_AMOUNT,
            SHOPPING_COLUMN_MUST_HAVE,
            SHOPPING_COLUMN_SELECTED
    };

    //Milk dreams
    static final String BOTTLES_TABLE_NAME = "bottles";
    static final String BOTTLES_COLUMN_TIME = "time";
    static final String BOTTLES_COLUMN_AMOUNT = "amount";
    /**
     * SQLite enforces the foreign key to children only when foreign key support is turned on for
     * the connection.
     */
    static final String CREATE_BOTTLES = "create table bottles(" +
            "_id integer primary key autoincrement not null, " +
            "child_id integer not null, " +
            "time integer not null, " +
            "amount integer not null, " +
            "foreign key (child_id) references children (_id)" +
            ");";
    /**
     * child_id is left out, so a cursor from this projection cannot tell which child a row belongs
     * to.
     */
    static final String[] PROJECTION_BOTTLES = {
            COLUMN_ID,
            BOTTLES_COLUMN_TIME,
            BOTTLES_COLUMN_AMOUNT,
    };

    static final String NAPPIES_TABLE_NAME = "nappies";
    static final String NAPPIES_COLUMN_TIME = "time";
    /**
     * NAPPIES_COLUMN_ID_BUMP names the photo column, which is declared integer not null.
     */
    static final String NAPPIES_COLUMN_ID_BUMP = "photo";
    static final String CREATE_NAPPIES = "create table nappies(" +
            "_id integer primary key autoincrement not null, " +
            "child_id integer not null, " +
            "time integer not null, " +
            "photo integer not null, " +
            "foreign key (child_id) references children (_id)" +
            ");";
    static final String[] PROJECTION_NAPPIES = {
            COLUMN_ID,
            NAPPIES_COLUMN_TIME,
            NAPPIES_COLUMN_ID_BUMP,
    };

    static final String BREASTS_TABLE_NAME = "breasts";
    static final String BREASTS_COLUMN_TIME = "time";
    static final String BREASTS_COLUMN_DURATION = "duration";
    /**
     * BREASTS_COLUMN_ORDER names the leftRight column, which is stored as an integer.
     */
    static final String BREASTS_COLUMN_ORDER = "leftRight";
    static final String CREATE_BREASTS = "create table breasts(" +
            "_id integer primary key autoincrement not null, " +
            "child_id integer not null, " +
            "time integer not null, " +
            "duration integer not null, " +
            "leftRight integer not null, " +
            "foreign key (child_id) references children (_id)" +
            ");";
    static final String[] PROJECTION_BREASTS = {
            COLUMN_ID,
            BREASTS_COLUMN_TIME,
            BREASTS_COLUMN_DURATION,
            BREASTS_COLUMN_ORDER,
    };

    //Bumps
    static final String BUMPS_TABLE_NAME = "bumps";
    static final String BUMPS_COLUMN_TIME = "time";
    static final String BUMPS_COLUMN_TITLE = "title";
    static final String BUMPS_COLUMN_DESCRIPTION = "description";
    static final String CREATE_BUMPS = "create table bumps (" +
            "_id integer primary key autoincrement not null, " +
            "child_id integer not null, " +
            "time integer not null, " +
            "title text, " +
            "description text, " +
            "picture_path text, " +
            "foreign key (child_id) references children (_id)" +
            ");";
    /**
     * Reuses COLUMN_PICTURE_PATH, the same column name as the picture column in the children
     * table.
     */
    static final String[] PROJECTION_BUMPS = {
            COLUMN_ID,
            BUMPS_COLUMN_TIME,
            BUMPS_COLUMN_TITLE,
            BUMPS_COLUMN_DESCRIPTION,
            COLUMN_PICTURE_PATH,
    };
    /**
     * Sorts by time descending, so the newest bump comes first.
     */
    static final String BUMPS_TABLE_SORT_ORDER = BUMPS_COLUMN_TIME + " desc";
}

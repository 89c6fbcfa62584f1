/*
 * Static data-access layer over the app's local SQLite database. It stores children, four kinds of
 * per-child records (bottles, nappies, breast feedings and bumps) and a shared shopping list. Each
 * public method builds a fresh LocalHelper from the application context, opens a database, runs
 * its queries or writes, and closes cursor and database in a finally block, so no connection is
 * kept between calls. Rows are mapped to bean objects by hand through DatabaseUtils column
 * getters, and successful inserts copy the generated row id back onto the bean. Per-child tables
 * are keyed by child_id, and deleting a child cascades through them and removes the child's and
 * its bumps' picture files. Shopping products are merged by name, so adding an existing name sums
 * the amounts instead of adding a row.
 */
package com.lanrevo.mealplanner.content.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.generic.android.utils.DatabaseUtils;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.content.local.bean.Bottle;
import com.lanrevo.mealplanner.content.local.bean.BreastFeeding;
import com.lanrevo.mealplanner.content.local.bean.Bump;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.local.bean.Nappy;
import com.lanrevo.mealplanner.content.local.bean.ShoppingProduct;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * All members are static; the only state kept between calls is the cached preferences object.
 */
public class NestleDAO
{
    private static final String  TAG = "Nestle.DAO";
    
    /**
     * Created lazily by getPreferences on first use and reused for the rest of the process.
     */
    private static ProfilePreferences preferences;

    private static Context getContext()
    {
        return NestleApplication.getContext();
    }

    /**
     * A new helper is built on every call, so each database handle obtained through it is
     * independent and must be closed by whoever opened it; every method here does that in a
     * finally block.
     */
    private static LocalHelper getHelper()
    {
        Context context = getContext();
        return new LocalHelper(context);
    }

    /**
     * Opening and at once closing a readable database makes the helper do its first-open work here
     * rather than during the first real query.
     */
    public static void init()
    {
        LocalHelper helper = getHelper();
        SQLiteDatabase db = helper.getReadableDatabase();
        db.close();
    }

    public static void dump(File sdLocation)
    {
        LocalHelper helper = getHelper();
        helper.dumpDatabase(sdLocation);
    }





    // //////////////////////////////////////////////////////////////////////////
    //
    // helpers
    private static SQLiteDatabase getReadableDatabase()
    {
        LocalHelper helper = getHelper();
        return helper.getReadableDatabase();
    }

    private static SQLiteDatabase getWritableDatabase()
    {
        LocalHelper helper = getHelper();
        return helper.getWritableDatabase();
    }
    
    
    // <<<<<<<<<<<<<< parameters validation
    private static void checkOrThrow(Object value)
    {
        if (value == null)
            throw new IllegalArgumentException("DB record must not be null");
    }
    
    /**
     * Zero passes; only negative ids are rejected, such as the -1 that insert returns on failure.
     */
    private static void checkOrThrow(long value)
    {
        if (value < 0)
            throw new IllegalArgumentException("DB record must have an ID >= 0");
    }
    
    /**
     * Every id is checked before any delete runs, so a single negative value in {3, -1, 7} rejects
     * the whole call and nothing is removed.
     */
    private static void checkOrThrow(long[] ids)
    {
    	if (ids == null)
    		throw new IllegalArgumentException("IDs list must not be null");
    	for (long id : ids)
    	{
    		if (id < 0)
                throw new IllegalArgumentException("IDs list must consist of values >= 0");
    	}
    }
    // >>>>>>>>>>>>>> parameters validation
    
    private static int deleteRow(String table, long id)
    {
    	SQLiteDatabase db = null;
    	try
    	{
    		db = getWritableDatabase();
    		return db.delete(table, "_id = " + id, null);
    	}
    	finally
    	{
    		close(db);
    	}
    }
    
    /**
     * An empty array returns 0 without opening the database. Each id runs its own delete on the
     * same connection without a transaction, so if one delete throws, the rows deleted before it
     * stay deleted. The count sums the per-id results: ids {4, 9} where only 4 exists give 1.
     */
    private static int deleteRows(String table, long[] ids)
    {
    	int count = 0;
    	if (ids.length > 0)
    	{
    		SQLiteDatabase db = null;
        	try
        	{
        		db = getWritableDatabase();
        		for (long id : ids)
        		{
        			count += db.delete(table, "_id = " + id, null);
        		}
        	}
        	finally
        	{
        		close(db);
        	}
    	}
    	return count;
    }
    /**
     * Reads picture_path from every row matching where and deletes those files. It must run before
     * the rows themselves are deleted, because the paths come from those rows. It uses the
     * caller's open database and leaves it open.
     */
    private static void deleteImages(SQLiteDatabase db, String table, String where)
    {
    	List<String> imagesPath = new LinkedList<String>();
        Cursor c = null;
        try
        {
        	c = db.query(table, new String[] {"picture_path"}, where, null, null, null, null);
	        if (c.moveToFirst())
			{
				do
	            {
					String picturePath = DatabaseUtils.getString(c, "picture_path");
	                imagesPath.add(picturePath);   
	            } while (c.moveToNext());
			}
        }
        finally
        {
            close(c);
        }
        // delete users photos
        for (String path : imagesPath)
        {
        	if (!TextUtils.isEmpty(path))
        	{
        		File file = new File(path);
        		if (file.exists())
        		{
        			if (!file.delete())
        			{
        				Log.w(TAG, "Error deleting file: " + path);
        			}
        		}
        	}
        }
    }

    
    private static ProfilePreferences getPreferences()
    {
        if (preferences == null)
            preferences = ProfilePreferences.getPreferences(getContext());
        return preferences;
    }
    
    /**
     * Maps the cursor's current row to a Child. Sex and feeding are the ordinals written by
     * toContentValues(Child). A row with no uuid gets a random one, which is written back at once
     * through updateChild on a separate connection, so later reads return that same value.
     */
    private static Child getChild(Cursor c)
    {
    	long id = DatabaseUtils.getLong(c, "_id");
    	long birthdate = DatabaseUtils.getLong(c, "birth_date");
    	int sex = DatabaseUtils.getInteger(c, "sex");
    	int feeding = DatabaseUtils.getInteger(c, "feeding");
    	
    	Child child = new Child(id, birthdate, sex, feeding);
        child.setName(DatabaseUtils.getString(c, "name"));
        child.setPicturePath(DatabaseUtils.getString(c, "picture_path"));
        String uuidString = DatabaseUtils.getString(c, "uuid");
    	if (uuidString == null)
    	{
    		child.setUuid(UUID.randomUUID());
    		updateChild(child);
    	}
    	else
    	{
    		UUID uuid = UUID.fromString(uuidString);
        	child.setUuid(uuid);
    	}
    	
    	return child;
    }
    
    
    // ////////////////////////////////////////////////////////////////////////////
    // children
    public static Child getCurrentChild()
    {
    	long id = getPreferences().getCurrentChildId();
    	int count = getChildrenCount();
    	if ((id < 0) && (count > 0))
    		return getFirstChild();
    	else if (id < 0)
    		return null;
        return getChild(id);
    }
    
    /**
     * getUuid must be non-null because toString is called on it. The birth date is stored as epoch
     * milliseconds, and sex and feeding as enum ordinals, so reordering those enum constants
     * changes the meaning of rows already stored.
     */
    public static ContentValues toContentValues(Child child)
	{
		ContentValues cv = new ContentValues();
		cv.put("uuid", child.getUuid().toString());
		cv.put("name", child.getName());
		cv.put("birth_date", child.getBirthDate().getTime());
		cv.put("sex", child.getSex().ordinal());
		cv.put("feeding", child.getFeeding().ordinal());
		cv.put("picture_path", child.getPicturePath());
		return cv;
	}
    
    public static int getChildrenCount()
    {
    	SQLiteDatabase db = null;
    	try
    	{
    		db = getReadableDatabase();
    		return DatabaseUtils.rawQueryInt(db, DBConstants.RAW_GET_CHILDREN_COUNT);
    	}
    	finally
    	{
    		close(db);
    	}
    }
    
    /**
     * Reuses the limited-children raw query with 1 as its argument, so "first" means the first row
     * of that query's ordering. Returns null when there are no children.
     */
    public static Child getFirstChild()
    {
        SQLiteDatabase db = null;
        Cursor c = null;
        try
        {
        	Child child = null;
        	db = getReadableDatabase();
            c = db.rawQuery(DBConstants.RAW_QUERY_MAX_CHILDREN, DatabaseUtils.getSelection(Integer.valueOf(1)));
            if (c.moveToFirst())
            {
            	child = getChild(c);
            }
            return child;
        }
        finally
        {
        	close(c);
            close(db);
        }
    }
    
    /**
     * The id is bound as a selection argument; the result is null when no row matches.
     */
    public static Child getChild(long id)
    {
        SQLiteDatabase db = null;
        Cursor c = null;
        try
        {
        	Child child = null;
        	db = getReadableDatabase();
            c = db.query("children", null, "_id=?", DatabaseUtils.getSelection(Long.valueOf(id)), null,
            		null, null);
            if (c.moveToFirst())
            {
            	child = getChild(c);
            }
            return child;
        }
        finally
        {
        	close(c);
            close(db);
        }
    }
    
    /**
     * A positive limit goes through RAW_QUERY_MAX_CHILDREN with the limit as its argument; zero or
     * a negative value reads the whole children table with no sort order. Each row passes through
     * getChild(Cursor), so rows missing a uuid are written back during the loop.
     */
    public static List<Child> getChildren(int limit)
    {
    	List<Child> children = new ArrayList<Child>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try
        {
        	db = getReadableDatabase();
            if (limit > 0)
            {
                c = db.rawQuery(DBConstants.RAW_QUERY_MAX_CHILDREN, DatabaseUtils.getSelection(Integer.valueOf(limit)));
            }
            else
            {
            	c = db.query("children", null, null, null, null,
    					null, null);
            }
            if (c.moveToFirst())
            {
            	do
                {
            		Child child = getChild(c);
            		children.add(child);
                } while (c.moveToNext());
            }
            return children;
        }
        finally
        {
        	close(c);
            close(db);
        }
    }
    
    public static List<Child> getChildren()
    {
    	return getChildren(0);
    }
    
	/**
	 * The insert result is returned unchanged. A result of -1 means the insert failed and the
	 * bean's id is left untouched.
	 */
	public static long addChild(Child child)
	{
		checkOrThrow(child);
		long id = -1;
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			ContentValues cv = toContentValues(child);
			id = db.insert("children", null, cv);
			if (id >= 0)
				child.setId(id);
			
			return id;
		}
		finally
		{
			close(db);
		}
	}

	/**
	 * Rewrites every column, uuid included, from the bean into the row with the bean's id. Returns
	 * 0 if that row no longer exists.
	 */
	public static int updateChild(Child child)
	{
		checkOrThrow(child);
		checkOrThrow(child.getId());
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			ContentValues cv = toContentValues(child);
			return db.update("children", cv, "_id=" + child.getId(), null);
		}
		finally
		{
			close(db);
		}
	}
	
	/**
	 * Rows in all four per-child tables are removed first, then the child's own picture file, then
	 * the child row. The image step must come before its row delete because it reads picture_path
	 * from that row. All steps share one connection without a transaction. The result sums every
	 * deleted row: 3 bottles, 2 nappies, 0 feedings and 1 bump plus the child give 7.
	 */
	public static int deleteChild(Child child)
	{
		checkOrThrow(child);
		checkOrThrow(child.getId());
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			int count = 0;
			count += removeBottles(db, child.getId());
			count += removeNappies(db, child.getId());
			count += removeBreastFeedings(db, child.getId());
			count += removeBumps(db, child.getId());
			deleteImages(db, "children", "_id=" + child.getId());
			count += db.delete("children", "_id=" + child.getId(), null);
			return count;
		}
		finally
		{
			close(db);
		}
	}



    // //////////////////////////////////////////////////////////////////////////
    // Bottles
	public static List<Bottle> getBottles(Child child)
    {
		checkOrThrow(child);
		checkOrThrow(child.getId());
    	
    	List<Bottle> bottles = new ArrayList<Bottle>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try
        {
        	db = getReadableDatabase();
            c = db.query("bottles", DBConstants.PROJECTION_BOTTLES,
            		"child_id = " + child.getId(), null, null, null, "time");
            if (c.moveToFirst())
            {
            	do
                {
            		long id = DatabaseUtils.getLong(c, "_id");
                    long time = DatabaseUtils.getLong(c, "time");
                    int amount = DatabaseUtils.getInteger(c, "amount");
                    
                    // The child id comes from the argument rather than the row, since the query
                    // already filters on it.
                    Bottle bottle = new Bottle(id, child.getId(), new Date(time), amount);
                    bottles.add(bottle);
                } while (c.moveToNext());
            }
            return bottles;
        }
        finally
        {
            close(c);
            close(db);
        }
    }

	
    /**
     * The bean's child id must already be set, and time is stored as epoch milliseconds. On
     * success the new row id is copied to the bean; -1 is returned on failure.
     */
    public static long addBottle(Bottle bottle)
    {
		checkOrThrow(bottle);
    	long id = -1;
        SQLiteDatabase db = null;
        try
        {
        	db = getWritableDatabase();
            ContentValues value = new ContentValues(3);
            value.put("child_id", Long.valueOf(bottle.getChildId()));
            value.put("time", Long.valueOf(bottle.getTime().getTime()));
            value.put("amount", Integer.valueOf(bottle.getAmount()));

            id = db.insert("bottles", null, value);
            if (id != -1)
            {
            	bottle.setId(id);
            }
            
            return id;
        }
        finally
        {
            close(db);
        }
    }
    
    public static int removeBottle(long bottleId)
    {
    	checkOrThrow(bottleId);
    	return deleteRow("bottles", bottleId);
    }
    
    public static int removeBottles(long[] ids)
    {
    	checkOrThrow(ids);
    	return deleteRows("bottles", ids);
    }
           
    public static int removeBottles(Child child)
    {
		checkOrThrow(child);
		checkOrThrow(child.getId());
    	SQLiteDatabase db = null;
        try
        {
        	db = getWritableDatabase();
            return removeBottles(db, child.getId());
        }
        finally
        {
            close(db);
        }
    }
    
    /**
     * Runs on the caller's open database so deleteChild can use it within its shared connection;
     * the caller closes it.
     */
    private static int removeBottles(SQLiteDatabase db, long childId)
    {
        return db.delete("bottles", "child_id = " + childId, null);
    }
    
    // //////////////////////////////////////////////////////////////////////////
    // Nappies

    public static List<Nappy> getNappies(Child child)
    {
    	checkOrThrow(child);
		checkOrThrow(child.getId());
    	
    	List<Nappy> nappies = new ArrayList<Nappy>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try
        {
        	db = getReadableDatabase();
            c = db.query("nappies", DBConstants.PROJECTION_NAPPIES,
            		"child_id = " + child.getId(), null, null, null, "time");
            if (c.moveToFirst())
            {
            	do
                {
            		long id = DatabaseUtils.getLong(c, "_id");
                    long time = DatabaseUtils.getLong(c, "time");
                    // The photo column holds the id of a linked bump, read as a long.
                    long bumpId = DatabaseUtils.getLong(c, "photo");
                    
                    Nappy nappy = new Nappy(id, child.getId(), new Date(time), bumpId);
                    nappies.add(nappy);
                } while (c.moveToNext());
            }
            return nappies;
        }
        finally
        {
            close(c);
            close(db);
        }
    }

	
    public static long addNappy(Nappy nappy)
    {
		checkOrThrow(nappy);
    	long id = -1;
    	
        SQLiteDatabase db = null;
        try
        {
        	db = getWritableDatabase();
            ContentValues value = new ContentValues(3);
            value.put("child_id", Long.valueOf(nappy.getChildId()));
            value.put("time", Long.valueOf(nappy.getTime().getTime()));
            // Writes the nappy's bump id into the photo column, where getNappies reads it back.
            value.put("photo", Long.valueOf(nappy.getBumpId()));

            id = db.insert("nappies", null, value);
            if (id != -1)
            {
            	nappy.setId(id);
            }
            return id;
        }
        finally
        {
            close(db);
        }
    }
    
    public static int removeNappy(long nappyId)
    {
    	checkOrThrow(nappyId);
    	return deleteRow("nappies", nappyId);
    }
    
    public static int removeNappies(long[] ids)
    {
    	checkOrThrow(ids);
    	return deleteRows("nappies", ids);
    }
    
    public static int removeNappies(Child child)
    {
		checkOrThrow(child);
		checkOrThrow(child.getId());
    	SQLiteDatabase db = null;
        try
        {
        	db = getWritableDatabase();
            return removeNappies(db, child.getId());
        }
        finally
        {
            close(db);
        }
    }
    
    private static int removeNappies(SQLiteDatabase db, long childId)
    {
        return db.delete("nappies", "child_id = " + childId, null);
    }
    
    // //////////////////////////////////////////////////////////////////////////
    // Breasts

    public static List<BreastFeeding> getBreastFeedings(Child child)
    {
    	checkOrThrow(child);
		checkOrThrow(child.getId());
    	
    	List<BreastFeeding> breasts = new ArrayList<BreastFeeding>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try
        {
        	db = getReadableDatabase();
            c = db.query("breasts", DBConstants.PROJECTION_BREASTS,
            		"child_id = " + child.getId(), null, null, null, "time");
            if (c.moveToFirst())
            {
            	do
                {
            		long id = DatabaseUtils.getLong(c, "_id");
                    long time = DatabaseUtils.getLong(c, "time");
                    // These two columns are read by position, not by name, so PROJECTION_BREASTS
                    // must list duration third and the leftRight choice fourth.
                    int duration = c.getInt(2);
                    int order = c.getInt(3);
                    
                    // Choice.get turns the stored ordinal back into the enum value written by
                    // addBreastFeeding.
                    BreastFeeding breastFeeding = new BreastFeeding(id, child.getId(), new Date(time), duration, BreastFeeding.Choice.get(order));
                    breasts.add(breastFeeding);
                } while (c.moveToNext());
            }
            return breasts;
        }
        finally
        {
            close(c);
            close(db);
        }
    }

	
    public static long addBreastFeeding(BreastFeeding breastFeeding)
    {
		checkOrThrow(breastFeeding);
    	
		long id = -1;
    	
        SQLiteDatabase db = null;
        try
        {
        	db = getWritableDatabase();
            ContentValues value = new ContentValues(4);
            value.put("child_id", Long.valueOf(breastFeeding.getChildId()));
            value.put("time", Long.valueOf(breastFeeding.getTime().getTime()));
            value.put("duration", Integer.valueOf(breastFeeding.getDuration()));
            // The choice is stored as an ordinal, so the order of the Choice constants must stay
            // fixed for existing rows.
            value.put("leftRight", Integer.valueOf(breastFeeding.getChoice().ordinal()));

            id = db.insert("breasts", null, value);
            if (id != -1)
            {
            	breastFeeding.setId(id);
            }
            return id;
        }
        finally
        {
            close(db);
        }
    }
    
    public static int removeBreastFeeding(long breastId)
    {
    	checkOrThrow(breastId);
    	return deleteRow("breasts", breastId);
    }
    
    public static int removeBreastFeedings(long[] ids)
    {
    	checkOrThrow(ids);
    	return deleteRows("breasts", ids);
    }
    
    public static int removeBreastFeedings(Child child)
    {
		checkOrThrow(child);
		checkOrThrow(child.getId());
    	SQLiteDatabase db = null;
        try
        {
        	db = getWritableDatabase();
            return removeBreastFeedings(db, child.getId());
        }
        finally
        {
            close(db);
        }
    }
    
    private static int removeBreastFeedings(SQLiteDatabase db, long childId)
    {
        return db.delete("breasts", "child_id = " + childId, null);
    }
    
    // //////////////////////////////////////////////////////////////////////////
    // Shopping list

    public static ShoppingProduct productFromCursor(Cursor c)
    {
        long id = DatabaseUtils.getLong(c, "_id");
        long productId = DatabaseUtils.getLong(c, "productId");
        int ordinal = DatabaseUtils.getInteger(c, "ordinal");
        String name = DatabaseUtils.getString(c, "productName");
        float amount= -1;
        // Checked explicitly so a missing amount always maps to -1 rather than to whatever the
        // float getter returns for null.
        if (c.isNull(c.getColumnIndex("amount")))
        	amount = -1;
        else
        	amount = DatabaseUtils.getFloat(c, "amount");
        boolean mustHave = (DatabaseUtils.getInteger(c, "mustHave") == 0) ? false : true;
        boolean selected = (DatabaseUtils.getInteger(c, "selected") == 0) ? false : true;
        return new ShoppingProduct(id, productId, ordinal, name, amount, mustHave, selected);
    }
    
    /**
     * Products come back in ascending ordinal order, as an empty list when the table is empty.
     */
    public static List<ShoppingProduct> getShoppingProducts()
    {
    	List<ShoppingProduct> products = new ArrayList<ShoppingProduct>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try
        {
        	db = getReadableDatabase();
            c = db.query("shopping", DBConstants.PROJECTION_SHOPPING,
            				null, null, null, null,
            				"ordinal ASC");
            if (c.moveToFirst())
            {
            	do
                {
            		ShoppingProduct product = productFromCursor(c);
            		products.add(product);
            	} while (c.moveToNext());
            }
            return products;
        }
        finally
        {
            close(c);
            close(db);
        }
    }
    
    /**
     * Exact-name lookup on the caller's connection. Returns the first match or null, and leaves
     * the database open.
     */
    private static ShoppingProduct getShoppingProduct(SQLiteDatabase db, String productName)
    {
        Cursor c = null;
        ShoppingProduct product = null;
        try
        {
            c = db.query("shopping", DBConstants.PROJECTION_SHOPPING,
            				"productName =?",
            				new String[] { productName }, null, null, null);
            if (c.moveToFirst())
            {
                product =  productFromCursor(c);
            }
            return product;
        }
        finally
        {
        	close(c);
        }
    }
    
    public static boolean addShoppingProduct(ShoppingProduct product)
    {
        checkOrThrow(product);
    	SQLiteDatabase db = null;
        try
        {
            db = getWritableDatabase();
            return addShoppingProduct(db, product);
        }
        finally
        {
            close(db);
        }
    }
    
    /**
     * All adds share one transaction. If any element is null, checkOrThrow throws before
     * setTransactionSuccessful, so endTransaction rolls back every product already added in this
     * call. The boolean result of each add is ignored, so a failed insert alone does not roll back
     * the batch.
     */
    public static void addShoppingProducts(List<ShoppingProduct> products)
    {
        SQLiteDatabase db = null;
    	try
        {
    		db = getWritableDatabase();
    		db.beginTransaction();
    		for (ShoppingProduct shoppingProduct : products)
            {
    			checkOrThrow(shoppingProduct);
                addShoppingProduct(db, shoppingProduct);
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            // Also reached after an exception; endTransaction has to run before close.
            if (db != null)
            {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Merges by name. An existing row with that name gets its amount increased and its ordinal
     * replaced by the product's ordinal. Otherwise a new row is inserted with ordinal
     * ShoppingProduct.getOrdinalMax(). Returns false when the update touches no row or the insert
     * fails. On the merge path the bean's id is not set.
     */
    private static boolean addShoppingProduct(SQLiteDatabase db, ShoppingProduct product)
    {
    	boolean isSuccessful = true;
    	ContentValues value = new ContentValues();
        value.put("productId", Long.valueOf(product.getProductId()));
        value.put("productName", product.getName());
        value.put("mustHave", Boolean.valueOf(product.isMustHave()));
        value.put("selected", Boolean.valueOf(product.isSelected()));

        long id;
    	// select a record from the DB with that 'productName'
        ShoppingProduct shoppingProduct = getShoppingProduct(db, product.getName());
        if (shoppingProduct != null)
        {
            // if such product exists, set 'ordinal' to the product value
            value.put("ordinal", Long.valueOf(product.getOrdinal()));

            if (shoppingProduct.getName().equals(product.getName()))
            {
                // update the existing product
            	// -1 (no amount) adds nothing
            	value.put("amount", Float.valueOf(Math.max(product.getAmount(), 0) + Math.max(shoppingProduct.getAmount(), 0)));
            	// Worked amounts: stored 2.5 plus new 3 writes 5.5; stored -1 plus new 3 writes 3;
            	// both -1 writes 0 rather than -1.
            	int rowCount = db.update("shopping", value,
            								"productName =?",
            								new String[] { product.getName() });
            	if (rowCount <= 0)
            	{
                	isSuccessful = false;
            	}
            }
            else
            {
                value.put("amount", Float.valueOf(product.getAmount()));
                id = db.insert("shopping", null, value);
                if (id != -1)
                {
                    product.setId(id);
                }
                if (id == -1)
                {
                    isSuccessful = false;
                }
            }
        }
        else
        {
        	// if no such product, add as new
            // - 'ordinal' is taken from ShoppingProduct.getOrdinalMax()
        	value.put("ordinal", Long.valueOf(ShoppingProduct.getOrdinalMax()));
        	// The product's own amount is stored, which may be -1 for no amount.
        	value.put("amount", Float.valueOf(product.getAmount()));
            id = db.insert("shopping", null, value);
            if (id != -1)
            {
            	product.setId(id);
            }
            if (id == -1)
            {
            	isSuccessful = false;
            }
        }
        return isSuccessful;
    }

    /**
     * Overwrites every field of the row with the bean's id, ordinal and amount included. An amount
     * of -1 is stored as -1, which productFromCursor also reads as no amount. Returns the number
     * of rows updated, 0 when the id is absent.
     */
    public static int updateShoppingProduct(ShoppingProduct product)
    {
	   	checkOrThrow(product);
	   	checkOrThrow(product.getId());
	   	SQLiteDatabase db = null;
	    try
	    {
	    	db = getWritableDatabase();
	    	ContentValues value = new ContentValues();
	        value.put("productId", Long.valueOf(product.getProductId()));
	        value.put("ordinal", Long.valueOf(product.getOrdinal()));
	        value.put("productName", product.getName());
	        value.put("amount", Float.valueOf(product.getAmount()));
	        value.put("mustHave", Boolean.valueOf(product.isMustHave()));
	        value.put("selected", Boolean.valueOf(product.isSelected()));
	        int rowCount = db.update("shopping", value,
	        								"_id =?",
	        								DatabaseUtils.getSelection(product.getId()));
	        return rowCount;
	    }
	    finally
	    {
	        close(db);
	    }
    }
    
    public static int removeShoppingProducts(long[] ids)
    {
    	checkOrThrow(ids);
    	return deleteRows("shopping", ids);
    }
    
    /**
     * Clears the whole shopping list in one statement.
     */
    public static int removeShoppingProducts()
    {
    	SQLiteDatabase db = null;
    	try
        {
    		db = getWritableDatabase();
            return db.delete("shopping", null, null);
        }
        finally
        {
            close(db);
        }
    }
    

	// <<<<<<<<<<<<<<<< BUMPS
	public static ContentValues toContentValues(Bump bump)
	{
		ContentValues cv = new ContentValues();
		cv.put("child_id", Long.valueOf(bump.getChildId()));
		cv.put("time", Long.valueOf(bump.getTime().getTime()));
		cv.put("title", bump.getTitle());
		cv.put("description", bump.getDescription());
		cv.put("picture_path", bump.getPicturePath());
		return cv;
	}

	/**
	 * Fills id, time, title, description and picture path from the row; the child id is not read
	 * from the cursor.
	 */
	private static Bump getBump(Cursor c)
	{
        Bump bump = new Bump();
        bump.setId(DatabaseUtils.getLong(c, "_id"));
        bump.setTime(DatabaseUtils.getLong(c, "time"));
        bump.setTitle(DatabaseUtils.getString(c, "title"));
        bump.setDescription(DatabaseUtils.getString(c, "description"));
        bump.setPicturePath(DatabaseUtils.getString(c, "picture_path"));
        return bump;
	}

	/**
	 * Ordered by BUMPS_TABLE_SORT_ORDER; returns an empty list when the child has no bumps.
	 */
	public static List<Bump> getBumps(Child child)
	{
		checkOrThrow(child);
		checkOrThrow(child.getId());
    	List<Bump> healthBumps = new ArrayList<Bump>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try
		{
			db = getReadableDatabase();
			c = db.query("bumps", DBConstants.PROJECTION_BUMPS,
					"child_id = " + child.getId(), null, null, null, DBConstants.BUMPS_TABLE_SORT_ORDER);
			if (c.moveToFirst())
			{
				do
				{
					Bump bump = getBump(c);
					healthBumps.add(bump);
				} while (c.moveToNext());
			}
			return healthBumps;
		}
		finally
		{
			close(c);
			close(db);
		}
	}
	
	/**
	 * Returns null when no bump has that id; the sort order has no effect on a single row.
	 */
	public static Bump getBump(long id)
	{
		checkOrThrow(id);
		SQLiteDatabase db = null;
		Cursor c = null;
		try
		{
			db = getReadableDatabase();
			c = db.query("bumps", DBConstants.PROJECTION_BUMPS,
					"_id = " + id, null, null, null, DBConstants.BUMPS_TABLE_SORT_ORDER);
			if (c.moveToFirst())
			{
				return getBump(c);
			}
			return null;
		}
		finally
		{
			close(c);
			close(db);
		}
	}

	public static long addBump(Bump bump)
	{
		checkOrThrow(bump);
		long id = -1;
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			ContentValues cv = toContentValues(bump);
			id = db.insert("bumps", null, cv);
			if (id != -1)
			{
				bump.setId(id);
			}
			return id;
		}
		finally
		{
			close(db);
		}
	}

	/**
	 * Like updateChild, rewrites every column, child_id included, from the bean into the row with
	 * the bean's id.
	 */
	public static int updateBump(Bump bump)
	{
		checkOrThrow(bump);
		checkOrThrow(bump.getId());
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			ContentValues cv = toContentValues(bump);
			return db.update("bumps", cv, "_id=" + bump.getId(), null);
		}
		finally
		{
			close(db);
		}
	}
	
	/**
	 * Only the row is removed. Picture files are deleted only through removeBumps(Child) or
	 * deleteChild; the id-array and list variants below also delete rows only.
	 */
	public static int removeBump(long bumpId)
    {
    	checkOrThrow(bumpId);
    	return deleteRow("bumps", bumpId);
    }
    
    public static int removeBumps(long[] bumpIds)
    {
    	checkOrThrow(bumpIds);
    	return deleteRows("bumps", bumpIds);
    }
    
    /**
     * A null or empty list returns 0 without opening the database. Each bump is checked just
     * before its own delete, so a null or negative-id bump partway through throws after the
     * earlier bumps are already gone.
     */
    public static int removeBumps(List<Bump> bumps)
	{
    	int count = 0;
    	if (bumps != null && !bumps.isEmpty())
    	{
    	    SQLiteDatabase db = null;
        	try
        	{
        		db = getWritableDatabase();
        		for (Bump bump : bumps)
        		{
        			checkOrThrow(bump);
        			checkOrThrow(bump.getId());
        			count += db.delete("bumps",
        					"_id = " + bump.getId(), null);
        		}
        	}
        	finally
        	{
        		close(db);
        	}
    	}
    	return count;
	}
    
    public static int removeBumps(Child child)
	{
    	checkOrThrow(child);
    	checkOrThrow(child.getId());
    	SQLiteDatabase db = null;
    	try
    	{
    		db = getWritableDatabase();
    		return removeBumps(db, child.getId());
    	}
    	finally
    	{
    		close(db);
    	}
	}

	/**
	 * Image files go first, while their rows still exist to supply picture_path, and the rows
	 * follow.
	 */
	private static int removeBumps(SQLiteDatabase db, long childId)
	{
		deleteImages(db, "bumps", "child_id = " + childId);
		return db.delete("bumps", "child_id = " + childId, null);
	}
	// <<<<<<<<<<<<<<<< BUMPS


    private static void close(Cursor cursor)
    {
        // Tolerates null so finally blocks can call it even when the query threw before the cursor
        // was assigned; an already closed cursor is skipped.
        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }
    }

    private static void close(SQLiteDatabase db)
    {
        // Same rule for databases: null or already closed handles are skipped, so double closing
        // from nested helpers is harmless.
        if (db != null && db.isOpen())
        {
            db.close();
        }
    }
}

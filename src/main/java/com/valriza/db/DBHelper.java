/*
 * Keeps an SQLite table of app records whose column values are stored encrypted, so callers pass
 * plain values to insert, update and delete. Each write method encrypts the ContentValues and
 * selection arguments with PBAESUtils under a seed, SEED by default. It then opens the shared
 * database through DBManager, runs the statement and closes it in finally. query instead uses
 * whatever database the db field holds, and its rows come back encrypted for the caller to pass
 * through decrypt. Constructing a DBHelper registers it with DBManager, which must happen before
 * any open or close.
 */
package com.valriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.valriza.LogTag;
import com.valriza.util.PBAESUtils;

import java.util.Map;

public class DBHelper extends SQLiteOpenHelper 
{
	private static final String SEED = "SEED_PLACEHOLDER";
	/**
	 * An installed schema at or below this version is dropped and rebuilt on upgrade.
	 */
	private static final int DATABASE_BASE_VERSION = 2;
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "sdkdata.db";
	
	private static final String DROP_APP_INFO_TABLE = "DROP TABLE IF EXISTS " + DBHelper.AppInfoColumns.TABLE_NAME;
	/**
	 * Java evaluates 2 * 60 * 60 * 1000 before the string concatenation, so the SQL reads DEFAULT
	 * 7200000. The INTEGER columns still receive the encrypted text that insert writes, which
	 * SQLite keeps as text.
	 */
	private static final String CREATE_APP_INFO_TABLE = "CREATE TABLE "
			+ DBHelper.AppInfoColumns.TABLE_NAME + "(" 
            + DBHelper.AppInfoColumns._ID + " INTEGER PRIMARY KEY, " 
            + DBHelper.AppInfoColumns.APP_ID + " TEXT, "
            + DBHelper.AppInfoColumns.APP_CHANNEL + " TEXT, "
            + DBHelper.AppInfoColumns.APP_VERSION + " TEXT, "
            + DBHelper.AppInfoColumns.PROVINCE + " TEXT, "
            + DBHelper.AppInfoColumns.SDK_TYPE + " INTEGER, "
            + DBHelper.AppInfoColumns.PACKAGE_NAME + " TEXT, "
            + DBHelper.AppInfoColumns.SWITCH_INTERVAL + " INTEGER DEFAULT " + 2 * 60 * 60 * 1000 + ")";
	
    /**
     * Set by openDb and used by every statement; it is the single database instance that DBManager
     * shares.
     */
    private SQLiteDatabase db;
    
    public static final class AppInfoColumns implements BaseColumns
    {
    	public static final String TABLE_NAME = "app_info";
    	/**
    	 * Two placeholders, filled with the app id and then the package name, both encrypted by
    	 * update and delete before matching.
    	 */
    	public static final String WHERE_CLAUSE = DBHelper.AppInfoColumns.APP_ID + "=? AND " + DBHelper.AppInfoColumns.PACKAGE_NAME + "=?";
    	
    	public static final String APP_ID = "app_id";
        public static final String APP_CHANNEL = "app_channel";
        public static final String APP_VERSION = "app_version";
        public static final String PROVINCE = "province";
        public static final String SDK_TYPE = "sdk_type";
        public static final String PACKAGE_NAME = "package_name";
        public static final String SWITCH_INTERVAL = "switch_interval";
    }
    
	public DBHelper(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Makes this helper the one DBManager opens from; the manager object itself is created
		// only on the first construction.
		DBManager.initializeInstance(this);
	}
	
	/**
	 * Returns null when PBAESUtils throws, so a value that fails to encrypt is written or matched
	 * as null.
	 */
	private String encrypt(String input, String seed)
	{
		String result = null;
		try
		{
			result = PBAESUtils.encrypt(seed, input);
		}
		catch (Exception e) 
		{
			
		}
		return result;
	}

	public void closeDb()
	{
		DBManager.getInstance().closeDatabase();
	}
	
	public String decrypt(String cipher)
	{
		return this.decrypt(cipher, DBHelper.SEED);
	}
	
	/**
	 * Any exception from PBAESUtils is swallowed and null is returned.
	 */
	public String decrypt(String cipher, String seed)
	{
		String result = null;
		try
		{
			result = PBAESUtils.decrypt(seed, cipher);
		}
		catch (Exception e)
		{
			
		}
		return result;
	}
	
	public int delete(String tableName, String whereClause, String[] whereArgs)
	{
		return this.delete(tableName, whereClause, whereArgs, DBHelper.SEED);
	}
	
	public int delete(String tableName, String whereClause, String[] whereArgs, String seed)
	{
		synchronized (tableName) 
		{
			int return_val = -1;
			// Arguments equal to the literal "_id" stay plain. Every other argument is overwritten
			// in the caller's array by its encrypted form, so afterwards the array no longer holds
			// plain values.
			if( whereArgs != null )
			{
				for(int i  = 0; i < whereArgs.length; ++i)
				{
					if( !whereArgs[i].equals("_id") )
					{
						whereArgs[i] = encrypt( whereArgs[i], seed );			
					}
				}
			}
			try 
			{
				// Paired with the closeDb in finally, so DBManager's open count goes back to its
				// earlier value.
				this.openDb();
				return_val = db.delete( tableName, whereClause, whereArgs );
			} 
			catch (Exception e) 
			{
				LogTag.verbose( "db delete error: " + e);
				return_val = -1;
			}
			finally
			{
				this.closeDb();
			}
			
			// -1 means the delete threw; 0 means no row matched.
			return return_val;
		}
	}
	
	public ContentValues encrypt(ContentValues args)
	{
		return this.encrypt(args, DBHelper.SEED);
	}
	
	/**
	 * Builds a new set and leaves args unchanged. Strings, Integers and Longs are all stored as
	 * encrypted strings; for example, sdk_type 1 becomes the encryption of "1". Any other type,
	 * including null, Double or byte[], is left out of the result.
	 */
	public ContentValues encrypt(ContentValues args, String seed)
	{
		ContentValues enCV = new ContentValues();
    	for (Map.Entry<String, Object> entry : args.valueSet()) 
    	{
    		String key = entry.getKey();
    		Object value = args.get(key);
    		
    		if( value instanceof String )
    		{
    			String strValue = this.encrypt((String)value, seed);
    			enCV.put(key, strValue);
    		}
    		else if( value instanceof Integer )
    		{
    			String strValue = this.encrypt(String.valueOf((Integer)value), seed);
    			enCV.put(key, strValue);
    		}
    		else if( value instanceof Long )
    		{
    			String strValue = this.encrypt(String.valueOf((Long)value), seed);
    			enCV.put(key, strValue);
    		}
    	}
    	return enCV;
	}
	
	public long insert(String tableName, String nullColumnHack, ContentValues args)
	{
		return this.insert(tableName, nullColumnHack, args, DBHelper.SEED);
	}
	
	public long insert(String tableName, String nullColumnHack, ContentValues args, String seed)
	{
		synchronized (tableName) 
		{
			long return_val = -1;
			ContentValues enCV = this.encrypt(args, seed);
			try 
			{
				this.openDb();
				return_val = db.insert( tableName, nullColumnHack, enCV );
			} 
			catch (Exception e) 
			{
				LogTag.verbose("db insert error: " + e);
				return_val = -1;
			}
			finally
			{
				this.closeDb();
			}
			
			return return_val;
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		LogTag.info("Bootstrapping database version: " + DATABASE_VERSION);
        // Passing 0 as the old version routes a fresh install through onUpgrade. Since 0 <= 2, the
        // table is created and version becomes 3, matching newVersion, so no warning is logged.
        onUpgrade(db, 0, DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		LogTag.info("Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");
		
		int version = oldVersion;
        // Only old versions up to 2 are handled here, and dropping first discards every existing
        // row. An upgrade from 3 to 4 would skip this block, leave version at 3 and log the
        // warning below.
        if( oldVersion <= DATABASE_BASE_VERSION )
        {
        	db.execSQL(DROP_APP_INFO_TABLE);
    		db.execSQL(CREATE_APP_INFO_TABLE);
    		version = DATABASE_VERSION;
        }
        
        if (version != newVersion)
        {
            LogTag.warn("error upgrading the database to version " + newVersion);
        }
	}
	
	public void openDb()
	{
	    // Raises DBManager's open count; only the first opener makes it fetch the writable
	    // database.
	    this.db = DBManager.getInstance().openDatabase();
	}
	
	public Cursor query(String table, String[] columns, String where, String[] whereArgs, String group, String having, String order)
	{
		return this.query(table, columns, where, whereArgs, group, having, order, DBHelper.SEED);
	}
	
	/**
	 * Returns null if the query throws.
	 */
	public Cursor query(String tableName, String[] projection, String selection, String[] args, String groupBy, String having, String sortOrder, String seed)
	{
		if( args != null )
		{
			// Each selection arg is replaced in the caller's array by its encrypted form.
			for(int i = 0; i < args.length; ++i )
			{
				args[i] = encrypt( args[i], seed );
			}
		}
		Cursor result = null;
		try 
			{
			// Uses the database opened by an earlier openDb() call
			result = db.query( tableName, projection, selection, args, groupBy, having, sortOrder );
			} 
		catch (Exception e) 
		{
			LogTag.verbose("db query error: " + e);
		}
		
		return result;
	}

	public int update(String tableName, ContentValues values, String selection, String[] args)
	{
		return this.update(tableName, values, selection, args, DBHelper.SEED);
	}
	
	/**
	 * Encrypts the new values as insert does and the selection args as delete does. Returns the
	 * number of rows changed, or -1 on failure.
	 */
	public int update(String tableName, ContentValues args, String selection, String[] selectionArgs, String seed)
	{
		synchronized (tableName) 
		{
			int return_val = -1;
			ContentValues enCV = this.encrypt(args, seed);
			if( selectionArgs != null )
			{
				for(int i  = 0; i < selectionArgs.length; ++i)
				{
					if( !selectionArgs[i].equals("_id") )
					{
						selectionArgs[i] = this.encrypt( selectionArgs[i], seed );				
					}
				}
			}
			try 
			{
				this.openDb();
				return_val = db.update( tableName, enCV, selection, selectionArgs );
			} 
			catch (Exception e) 
			{
				LogTag.verbose( "db update error: " + e );
				return_val = -1;
			}
			finally
			{
				this.closeDb();
			}
			
			return return_val;
		}
	}

}

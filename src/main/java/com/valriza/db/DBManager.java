/*
 * Counts opens of the helper's writable SQLiteDatabase across callers, so only the first open
 * fetches it. initializeInstance, called from DBHelper's constructor, must run before getInstance.
 */
package com.valriza.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

// Shares one writable database, closed once the last user releases it
class DBManager
{
	private AtomicInteger mOpenCounter = new AtomicInteger();
	private static DBManager instance;
	private static DBHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;
	
	static synchronized DBManager getInstance()
	{
		if (instance == null)
		{
			throw new IllegalStateException(DBManager.class.getSimpleName() +
					" is not initialized, call initializeInstance(..) method first.");
		}
		
		return instance;
	}
	
	static synchronized void initializeInstance(DBHelper helper) 
	{
        if (instance == null) 
        {
        	instance = new DBManager();
        }
        
        mDatabaseHelper = helper;
    }
	 
	synchronized void closeDatabase()
	{
	    // With two opens the count is 2. The first close drops it to 1 and keeps the database
	    // open; the second reaches 0 and closes it.
	    if (mOpenCounter.decrementAndGet() == 0)
	    {
	        mDatabase.close();
	    }
	}
	
	synchronized SQLiteDatabase openDatabase() 
	{
	    if (mOpenCounter.incrementAndGet() == 1) 
	    {
	        mDatabase = mDatabaseHelper.getWritableDatabase();
	    }
	    
	    return mDatabase;
	}
}

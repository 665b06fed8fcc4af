/*
 * SQLite helper for customer_service.db that creates three tables: latest_dynamic for news items,
 * update_time for a list of update stamps and chat_msg for chat messages. open hands out one
 * cached writable database and reuses it while it stays open; the DAOs call open, run their
 * statement and then close the helper.
 */
package com.obdelia.customerservice.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper
{
	//数据库版本
	private static String DATABASE_NAME = "customer_service.db";
	/**
	 * This value is static and non-final, so it can be reassigned at runtime. Version 2 adds the
	 * chat_msg table.
	 */
	private static int DATABASE_VERSION = 2;
	/**
	 * Database last returned by open; closing the helper closes it, and the next open then fetches
	 * a fresh one.
	 */
	private SQLiteDatabase db = null;
	
	public DBHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public SQLiteDatabase open() throws SQLException
	{
		// Reopens only when nothing is cached or the cached database was closed, so repeated open
		// calls without close return the same object.
		if(db == null || !db.isOpen())
		    db = getWritableDatabase();
		
		return db;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Square brackets quote identifiers in SQLite. updateTime is stored as text and is the
		// value LatestDynamicDao groups and queries rows by.
		String latestCreateSql = "CREATE TABLE IF NOT EXISTS [latest_dynamic] (" + 
				"[_id] INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				"[type] INTEGER, " + 
				"[flag] INTEGER, " + 
				"[updateTime] VARCHAR(128), " + 
				"[title] VARCHAR(128), " + 
				"[publisher] VARCHAR(128), " + 
				"[publishTime] VARCHAR(128), " + 
				"[detail] TEXT, " + 
				"[imageUrl] VARCHAR(128), " + 
				"[videoUrl] VARCHAR(128)) ";
		db.execSQL(latestCreateSql);

		String updateTimeCreateSql = "CREATE TABLE IF NOT EXISTS [update_time] (" + 
				"[_id] INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				"[updateTime] VARCHAR(128)) ";
		db.execSQL(updateTimeCreateSql);

		// have_read holds 1 or 0 as written by ChatMsgManagerDao; the VARCHAR(16) on msg_type is
		// not enforced, since SQLite ignores declared lengths.
		String chatMsgCreateSql = "CREATE TABLE IF NOT EXISTS [chat_msg] (" + 
				"[_id] INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				"[src_user] VARCHAR(128), " + 
				"[dst_user] VARCHAR(128), " + 
				"[time] VARCHAR(128), " + 
				"[have_read] INTEGER, " + 
				"[msg_type] VARCHAR(16), " + 
				"[msg_body] TEXT) ";
		db.execSQL(chatMsgCreateSql);
	
	}

	/**
	 * An upgrade creates the tables that are missing; the existing ones stay as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		onCreate(db);
	}
}

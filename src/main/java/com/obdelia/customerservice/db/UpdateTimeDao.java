/*
 * Keeps a list of update-time strings in the update_time table: saveUpdateTime appends one,
 * getCount counts them, getUpdateTime reads one by row id and getAll returns them all. Each method
 * holds the shared "Access" lock while it uses the helper's database.
 */
package com.obdelia.customerservice.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class UpdateTimeDao {
	private static final String LOCK = "Access";
	private static final String TABLE_NAME = "update_time";

	private DBHelper helper;
	
	public UpdateTimeDao(DBHelper helper) {
		this.helper = helper;
	}

	public boolean saveUpdateTime(String updateTime) {
		boolean saved = false;

		synchronized (LOCK) {
			SQLiteDatabase db = helper.open();

			ContentValues values = new ContentValues();

			values.put("updateTime", updateTime);

			long rowId = db.insert(TABLE_NAME, null, values);
			
			// insert returns -1 on failure.
			saved = rowId != -1;
		}

		return saved;
	}

	public int getCount() {
		int result = 0;
		
		synchronized (LOCK) {
			SQLiteDatabase db = helper.open();

			String sql = "select count(*) from " + TABLE_NAME;

			// The query has no placeholders, so the argument array is empty.
			Cursor cursor = db.rawQuery(sql, new String[] {});
			
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}

			cursor.close();
			helper.close();
		}

		return result;
	}

	/**
	 * Looks a stamp up by _id, which AUTOINCREMENT numbers from 1 in insertion order; with three
	 * saved rows and none deleted, getUpdateTime(getCount()) returns the third, the most recent
	 * one.
	 */
	public String getUpdateTime(int id) {
		String updateTime = null;
		synchronized (LOCK) {
			SQLiteDatabase db = helper.open();

			String sql = "select updateTime from " + TABLE_NAME + " where _id = ?";

			// The int is turned into a string for binding; if no row has that id, the method
			// returns null.
			Cursor cursor = db.rawQuery(sql, new String[] { id + "" });
			if (cursor.moveToFirst()) {
				updateTime = cursor.getString(0);
			}
			
			cursor.close();
			helper.close();
		}
		return updateTime;
	}

	public List<String> getAll() {
		List<String> times = null;

		synchronized (LOCK) {
			times = new ArrayList<String>();
			SQLiteDatabase db = helper.open();
			// There is no ORDER BY, so the list comes back in whatever order SQLite returns the
			// rows.
			String sql = "select * from " + TABLE_NAME;
			Cursor cursor = db.rawQuery(sql, new String[] {});
			while (cursor.moveToNext()) {
				String updateTime = cursor.getString(cursor.getColumnIndex("updateTime"));
				times.add(updateTime);
			}
			cursor.close();
			
			helper.close();
		}

		return times;
	}
}

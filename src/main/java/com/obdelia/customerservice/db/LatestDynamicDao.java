/*
 * Stores and reads LatestDynamic rows in the latest_dynamic table, mapping each bean field to the
 * column of the same name through getValues on write and getLatestDynamic on read. Every method
 * takes the lock, opens the helper's database, runs one statement and closes it again before
 * leaving the lock. Rows are grouped by their updateTime text: isExist tests whether a group has
 * any rows and getNewsByUpdateTime loads it.
 */
package com.obdelia.customerservice.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdelia.customerservice.bean.LatestDynamic;

import java.util.ArrayList;
import java.util.List;

public class LatestDynamicDao {
	/**
	 * Interned literal, so this is the same lock object the other DAOs use on the shared helper.
	 */
	private static final String LOCK = "Access";
	private static final String TABLE_NAME = "latest_dynamic";

	private DBHelper helper = null;

	public LatestDynamicDao(DBHelper helper) {
		this.helper = helper;
	}

	/**
	 * getValues leaves out _id, so AUTOINCREMENT assigns it on insert.
	 */
	public boolean save(LatestDynamic latestDynamic) {
		boolean saved = false;
		synchronized (LOCK) {
			SQLiteDatabase db = helper.open();

			ContentValues values = getValues(latestDynamic);

			long rowId = db.insert(TABLE_NAME, null, values);

			helper.close();
			
			// insert returns -1 on failure, so any other row id means the row was saved.
			saved = rowId != -1;
		}
		return saved;
	}

	/**
	 * Returns every row whose updateTime matches the argument exactly, or an empty list when none
	 * do. For example, after saving two items with updateTime "T1", getNewsByUpdateTime("T1")
	 * returns both.
	 */
	public List<LatestDynamic> getNewsByUpdateTime(String updateTime) {
		List<LatestDynamic> latestDynamics = null;
		synchronized (LOCK) {
			latestDynamics = new ArrayList<LatestDynamic>();
			SQLiteDatabase db = helper.open();

			String sql = "select * from latest_dynamic where updateTime = ?";
			
			Cursor cursor = db.rawQuery(sql, new String[] { updateTime });
			while (cursor.moveToNext()) {
				LatestDynamic latestDynamic = new LatestDynamic();
				latestDynamic = getLatestDynamic(cursor);
				latestDynamics.add(latestDynamic);
			}
			cursor.close();
			helper.close();
		}
		return latestDynamics;
	}
	
	public boolean isExist(String updateTime) {
		boolean flag;
		synchronized (LOCK) {
			SQLiteDatabase db = helper.open();

			String sql = "select count(*) from latest_dynamic where updateTime = ?";

			Cursor cursor = db.rawQuery(sql, new String[] { updateTime });
			int result = 0;
			// count(*) gives one row even when nothing matches; moveToFirst still guards it,
			// leaving 0 when there is no row.
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
			cursor.close();
			helper.close();
			
			flag = result != 0;
		}
		
		return flag;
	}

	/**
	 * Columns are found by name, so the column order of select * does not matter; _id is read but
	 * not copied into the bean.
	 */
	private LatestDynamic getLatestDynamic(Cursor cursor) {
		LatestDynamic latestDynamic = new LatestDynamic();
		latestDynamic.setType(cursor.getInt(cursor.getColumnIndex("type")));
		latestDynamic.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
		latestDynamic.setUpdateTime(cursor.getString(cursor.getColumnIndex("updateTime")));
		latestDynamic.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		latestDynamic.setPublisher(cursor.getString(cursor.getColumnIndex("publisher")));
		latestDynamic.setPublishTime(cursor.getString(cursor.getColumnIndex("publishTime")));
		latestDynamic.setDetail(cursor.getString(cursor.getColumnIndex("detail")));
		latestDynamic.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
		latestDynamic.setVideoUrl(cursor.getString(cursor.getColumnIndex("videoUrl")));
		return latestDynamic;
	}

	private ContentValues getValues(LatestDynamic latestDynamic) {
		ContentValues values = new ContentValues();
		values.put("type", latestDynamic.getType());
		values.put("flag", latestDynamic.getFlag());
		values.put("updateTime", latestDynamic.getUpdateTime());
		values.put("title", latestDynamic.getTitle());
		values.put("publisher", latestDynamic.getPublisher());
		values.put("publishTime", latestDynamic.getPublishTime());
		values.put("detail", latestDynamic.getDetail());
		values.put("imageUrl", latestDynamic.getImageUrl());
		values.put("videoUrl", latestDynamic.getVideoUrl());
		return values;
	}

}

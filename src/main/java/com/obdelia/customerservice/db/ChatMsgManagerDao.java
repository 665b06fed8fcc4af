/*
 * Saves chat messages given as JSON into the chat_msg table, opening the shared DBHelper database
 * for the insert and closing it after. The lock is the string literal "Access"; literals are
 * interned, so this is the same object LatestDynamicDao and UpdateTimeDao lock on, and their
 * database work runs one call at a time.
 */
package com.obdelia.customerservice.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

public class ChatMsgManagerDao {
	private static final String LOCK = "Access";
	private static final String TABLE_NAME = "chat_msg";

	private DBHelper helper = null;
	
	public ChatMsgManagerDao(DBHelper helper)
	{
		this.helper = helper;
	}
	
	public boolean SaveChatMsg(JSONObject jsonObj, boolean isSendMsg)
	{
		boolean ret = false;
		try
		{
			synchronized(LOCK)
			{
				SQLiteDatabase db = helper.open();
				
				ContentValues values = new ContentValues();
				// Each value is read with get and cast to String; a missing key or a non-string
				// value throws, the catch below prints it, and the method returns false.
				values.put("src_user", (String)jsonObj.get("src_user"));
				values.put("dst_user", (String)jsonObj.get("dst_user"));
				values.put("time", (String)jsonObj.get("client_send_time"));
				// A message sent by the user is read; a received one is not read yet.
				values.put("have_read", isSendMsg ? 1 : 0);
				values.put("msg_type", (String)jsonObj.get("msg_type"));
				values.put("msg_body", (String)jsonObj.get("msg_body"));

				long rowId = db.insert(TABLE_NAME, null, values);

				helper.close();
				
				// SQLiteDatabase.insert returns -1 when the row could not be written.
				if (rowId != -1)
				{
					ret = true;
				}
				else
				{
					ret = false;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
}

/*
 * Keeps received messages in memory, grouped by the sender name. PutMsg adds each message as a
 * one-entry map from its receive time to the text, in arrival order. GetUserMsgs returns that
 * sender's list.
 */
package com.obdelia.customerservice.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class MsgHandle {
	
	/**
	 * 键是发送者，内层Map的键是时间，值是收到的信息
	 */
	private Map<String, List<Map<String, String>>> mMsgMap;
	
	public MsgHandle() {
		mMsgMap = new HashMap<String, List<Map<String,String>>>();
	}
	
	public boolean PutMsg(String fromUser, String msgInfo)
	{
		boolean ret = false;
		try {
			Map<String, String> _map = new HashMap<String, String>();
			// Time is kept to the second; because each message gets its own map, two messages in
			// the same second do not overwrite each other.
			String time= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			_map.put(time, msgInfo);
			
			List<Map<String, String>> _msgList;
			// The first message from a sender creates that sender's list.
			if(mMsgMap.containsKey(fromUser))
			{
				_msgList=mMsgMap.get(fromUser);
				_msgList.add(_map);
			}
			else {
				_msgList = new ArrayList<Map<String,String>>();
				_msgList.add(_map);
				mMsgMap.put(fromUser, _msgList);
			}
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public List<Map<String, String>> GetUserMsgs(String fromUser)
	{
		List<Map<String, String>> ret = new ArrayList<Map<String,String>>();
		
		try {
			if(mMsgMap.containsKey(fromUser))
			{
				// Returns the stored list itself, so changes the caller makes to it change the
				// store; an unknown sender gets a new empty list that is not stored.
				ret = mMsgMap.get(fromUser);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public boolean SaveMsg()
	{
		boolean ret = false;
		
		
		return ret;
	}
	
}

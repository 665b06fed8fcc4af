/*
 * Serializable holder for one contact's details: user id, user name, real name, online state,
 * unread message count and a coding value, all kept as strings. Every field starts as an empty
 * string rather than null, so each getter returns "" until its setter runs.
 */
package com.obdelia.customerservice.bean;

import java.io.Serializable;

public class ContactsPeople implements Serializable
{

	/**
	 * A fixed serialVersionUID lets serialized contacts still load after compatible changes to
	 * this class.
	 */
	private static final long serialVersionUID = 2752849597333999714L;
	private String userId = "";
	private String userName = "";
	private String stateOnLine = "";
	/**
	 * The unread count is stored as text, so callers must parse it before doing arithmetic.
	 */
	private String noReadMsgCount = "";
	private String realName = "";
	private String coding = "";
	
	public String getCoding() {
		return coding;
	}

	public void setCoding(String coding) {
		this.coding = coding;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getNoReadMsgCount() {
		return noReadMsgCount;
	}
	
	public void setNoReadMsgCount(String noReadMsgCount) {
		this.noReadMsgCount = noReadMsgCount;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getStateOnLine() {
		return stateOnLine;
	}
	
	public void setStateOnLine(String stateOnLine) {
		this.stateOnLine = stateOnLine;
	}
	
	

}

package com.obdelia.customerservice.bean;

public class ChatFriendInfo {
	private static final String TAG = ChatFriendInfo.class.getSimpleName();
	private int pic;
	private String nick;
	/**
	 * A no-argument instance starts out online until the four-argument constructor says otherwise.
	 */
	private boolean isOnline = true;
	private String name;

	public ChatFriendInfo() {

	}

	public ChatFriendInfo(String name, String nick, int pic, boolean isOnline) {
		this.pic = pic;
		this.nick = nick;
		this.isOnline = isOnline;
		this.name = name;
	}
	
	public int getPic() {
		return pic;
	}

	public void setPic(int pic) {
		this.pic = pic;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}
	
	public boolean isOnLine() {
		return isOnline;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null && obj instanceof ChatFriendInfo) {
			ChatFriendInfo entity = (ChatFriendInfo) obj;
			// Equality depends only on nick; two null nicks are equal. hashCode is not
			// overridden, so equal objects can land in different hash buckets.
			result = entity.nick == null ? nick == null : entity.nick.equals(nick);
		}
		return result;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}

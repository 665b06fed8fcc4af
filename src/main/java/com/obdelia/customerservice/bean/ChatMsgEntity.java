package com.obdelia.customerservice.bean;

/**
 * 一条聊天消息
 */
public class ChatMsgEntity {
	// 发送者用户名和头像
	private String name;
	private String pic;
	// 接收者用户名、昵称和头像
	private String toName;
	private String toNick;
	private String toPic;
	// 发送时间 yyyy-MM-dd HH:mm:ss
	private String date;
	// 文字内容，语音或图片时为文件名
	private String text;
	// true为收到的消息，false为自己发出的消息
	private boolean isComMeg = true;
	// 1文字 2语音 3图片
	private int msg_type = 1;
	private boolean sendOver;
	private boolean read;
	private boolean displayTime;
	// 上传下载的进度文字
	private String progress = "";
	private String smallImageFilename;
	private boolean smallImageSendOver;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getToName() {
		return toName;
	}

	public void setToName(String toName) {
		this.toName = toName;
	}

	public void setToNick(String toNick) {
		this.toNick = toNick;
	}

	public String getToPic() {
		return toPic;
	}

	public void setToPic(String toPic) {
		this.toPic = toPic;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean getMsgType() {
		return isComMeg;
	}

	public void setMsgType(boolean isComMsg) {
		this.isComMeg = isComMsg;
	}

	public int getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(int msg_type) {
		this.msg_type = msg_type;
	}

	public boolean isSendOver() {
		return sendOver;
	}

	public void setSendOver(boolean sendOver) {
		this.sendOver = sendOver;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isDisplayTime() {
		return displayTime;
	}

	public void setDisplayTime(boolean displayTime) {
		this.displayTime = displayTime;
	}

	public String getProgress() {
		return progress;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}

	public String getSmallImageFilename() {
		return smallImageFilename;
	}

	public void setSmallImageFilename(String smallImageFilename) {
		this.smallImageFilename = smallImageFilename;
	}

	public void setSmallImageSendOver(boolean smallImageSendOver) {
		this.smallImageSendOver = smallImageSendOver;
	}
}

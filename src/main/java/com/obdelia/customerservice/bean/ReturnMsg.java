package com.obdelia.customerservice.bean;

/**
 * 人工客服的一条回复
 */
public class ReturnMsg {
	private String msgId;
	private String msgContent;

	public ReturnMsg(String msgId, String msgContent) {
		this.msgId = msgId;
		this.msgContent = msgContent;
	}

	public String getMsgContent() {
		return msgContent;
	}
}

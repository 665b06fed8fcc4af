package com.obdelia.customerservice.bean;

/**
 * 表情：id为图片资源ID（负值为删除键），character为文字标签如[微笑]
 */
public class ChatEmoji {
	private int id;
	private String character;
	private String faceName;

	public ChatEmoji(int id, String character, String faceName) {
		this.id = id;
		this.character = character;
		this.faceName = faceName;
	}

	public int getId() {
		return id;
	}

	public String getCharacter() {
		return character;
	}
}

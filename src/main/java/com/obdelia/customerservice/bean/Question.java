/*
 * Plain data holder for one question: a numeric level, a serial number string and the question
 * text, set through the three-argument constructor or the setters. Nothing checks the values, and
 * the no-argument constructor leaves level 0 and both strings null.
 */
package com.obdelia.customerservice.bean;

public class Question {
	private int level;
	private String questionSerialNum;
	private String questionContent;

	public Question() {

	}

	public Question(int level, String questionSerialNum, String questionContent) {
		this.level = level;
		this.questionSerialNum = questionSerialNum;
		this.questionContent = questionContent;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getQuestionSerialNum() {
		return questionSerialNum;
	}

	public void setQuestionSerialNum(String questionSerialNum) {
		this.questionSerialNum = questionSerialNum;
	}

	public String getQuestionContent() {
		return questionContent;
	}

	public void setQuestionContent(String questionContent) {
		this.questionContent = questionContent;
	}

}

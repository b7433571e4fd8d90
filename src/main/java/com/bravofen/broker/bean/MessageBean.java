/*
 * Plain holder of one message's fields: a numeric id, a title, the content, the send time as
 * unparsed text, and an int read flag. Setters store values unchanged, and both int fields stay 0
 * until they are set.
 */
package com.bravofen.broker.bean;

/**
 * One message of the agent's message list.
 */
public class MessageBean {

	private int id;
	private String title;
	private String content;
	private String sendTime;
	private int isRead;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
}

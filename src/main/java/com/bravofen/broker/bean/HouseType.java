/*
 * Plain holder of three strings, set and read through getters and setters. Nothing checks or
 * parses them, so the URL is kept exactly as given.
 */
package com.bravofen.broker.bean;

/**
 * One picture of a house's album: its name, its category (type) and its URL.
 */
public class HouseType {

	private String name;
	private String type;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

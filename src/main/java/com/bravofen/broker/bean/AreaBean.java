/*
 * Plain holder for one district of a city, filled through setters and read through getters;
 * nothing here checks or converts values. CustomerAddCodeAdapter uses getAreaName as the checkbox
 * label.
 */
package com.bravofen.broker.bean;

/**
 * One district (area) of a city.
 */
public class AreaBean {

	private String aid;
	/**
	 * The String fields start as null and areaLevel as 0 until they are set.
	 */
	private String areaCode;
	private String areaName;
	private int areaLevel;
	private String areaShow;
	private String sitePrefix;

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public int getAreaLevel() {
		return areaLevel;
	}

	public void setAreaLevel(int areaLevel) {
		this.areaLevel = areaLevel;
	}

	public String getAreaShow() {
		return areaShow;
	}

	public void setAreaShow(String areaShow) {
		this.areaShow = areaShow;
	}

	public String getSitePrefix() {
		return sitePrefix;
	}

	public void setSitePrefix(String sitePrefix) {
		this.sitePrefix = sitePrefix;
	}
}

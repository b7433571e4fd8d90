/*
 * Holder for one house in the house list, with plain getters and setters and no checks. Unlike
 * CustomerBean it is not Serializable, so it cannot go into an Intent as a Serializable extra.
 * ReportHouseAdapter shows getFloor and getAreaName on its rows.
 */
package com.bravofen.broker.bean;

/**
 * One house (building project) of the house list.
 */
public class HouseBean {

	/**
	 * An int, the same type that AppContext's house calls take for fid; it reads 0 until set.
	 */
	private int fid;
	/**
	 * stime and etime are kept as text and are not parsed here.
	 */
	private String stime;
	private String etime;
	private int agents;
	/**
	 * topCommission and avgPrice are doubles and read 0.0 until set; the ints read 0 and the
	 * strings null.
	 */
	private double topCommission;
	private String floor;
	/**
	 * areaCode, area, areaCodeName and areaName are four separate strings; the report rows use
	 * only areaName.
	 */
	private String areaCode;
	private String area;
	private String areaCodeName;
	private String areaName;
	private int customers;
	private String floorPic;
	private double avgPrice;

	public int getFid() {
		return fid;
	}

	public void setFid(int fid) {
		this.fid = fid;
	}

	public String getStime() {
		return stime;
	}

	public void setStime(String stime) {
		this.stime = stime;
	}

	public String getEtime() {
		return etime;
	}

	public void setEtime(String etime) {
		this.etime = etime;
	}

	public int getAgents() {
		return agents;
	}

	public void setAgents(int agents) {
		this.agents = agents;
	}

	public double getTopCommission() {
		return topCommission;
	}

	public void setTopCommission(double topCommission) {
		this.topCommission = topCommission;
	}

	public String getFloor() {
		return floor;
	}

	public void setFloor(String floor) {
		this.floor = floor;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getAreaCodeName() {
		return areaCodeName;
	}

	public void setAreaCodeName(String areaCodeName) {
		this.areaCodeName = areaCodeName;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public int getCustomers() {
		return customers;
	}

	public void setCustomers(int customers) {
		this.customers = customers;
	}

	public String getFloorPic() {
		return floorPic;
	}

	public void setFloorPic(String floorPic) {
		this.floorPic = floorPic;
	}

	public double getAvgPrice() {
		return avgPrice;
	}

	public void setAvgPrice(double avgPrice) {
		this.avgPrice = avgPrice;
	}
}

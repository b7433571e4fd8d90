/*
 * Holder for one customer row as listed, with plain getters and setters and no checks. Because it
 * is Serializable, it can travel as an Intent extra. ReportCustomerAdapter reads getName and
 * getTel for its rows.
 */
package com.bravofen.broker.bean;

import java.io.Serializable;

/**
 * One customer, or one of a customer's reports, as the server lists it. Passed in an Intent, so Serializable.
 */
public class CustomerBean implements Serializable {

	/**
	 * An explicit id keeps the serialized form's version from being computed from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * cid and fid are ints, the same type that AppContext's customer and house calls take for
	 * their cid and fid parameters; both default to 0.
	 */
	private int cid;
	private String name;
	private String tel;
	private int fid;
	private String floor;
	/**
	 * The time fields are kept as strings exactly as set, with no parsing here.
	 */
	private String limitTime;
	private String reportLimitTime;
	private String reportTime;
	/**
	 * A raw int whose values this class does not interpret.
	 */
	private int state;
	/**
	 * price, area and housetype are strings, the same type that AppContext.report and
	 * updateCustomer send for price, area and houseType.
	 */
	private String price;
	private String area;
	private String housetype;

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public int getFid() {
		return fid;
	}

	public void setFid(int fid) {
		this.fid = fid;
	}

	public String getFloor() {
		return floor;
	}

	public void setFloor(String floor) {
		this.floor = floor;
	}

	public String getLimitTime() {
		return limitTime;
	}

	public void setLimitTime(String limitTime) {
		this.limitTime = limitTime;
	}

	public String getReportLimitTime() {
		return reportLimitTime;
	}

	public void setReportLimitTime(String reportLimitTime) {
		this.reportLimitTime = reportLimitTime;
	}

	public String getReportTime() {
		return reportTime;
	}

	public void setReportTime(String reportTime) {
		this.reportTime = reportTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getHousetype() {
		return housetype;
	}

	public void setHousetype(String housetype) {
		this.housetype = housetype;
	}
}

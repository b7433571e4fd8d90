/*
 * Plain holder for one log entry's four text values: a time, a manager, the manager's phone and a
 * state. Each value is read and written through its own getter and setter with no checks, and the
 * time stays unparsed text.
 */
package com.bravofen.broker.bean;

/**
 * One line of a report's progress log.
 */
public class HouseLogBean {

	private String logTime;
	private String manager;
	private String managerTel;
	private String state;

	public String getLogTime() {
		return logTime;
	}

	public void setLogTime(String logTime) {
		this.logTime = logTime;
	}

	public String getManager() {
		return manager;
	}

	public void setManager(String manager) {
		this.manager = manager;
	}

	public String getManagerTel() {
		return managerTel;
	}

	public void setManagerTel(String managerTel) {
		this.managerTel = managerTel;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}

/*
 * Holds the name, phone number and a millisecond time for one contact or call-log row, as shown by
 * ContactsAdapter and CallsAdapter.
 */
package com.bravofen.broker.bean;

/**
 * One contact, from the phone book or the call log (date: the call's time in ms).
 */
public class ContactsBean {

	private String name;
	private String phone;
	/**
	 * Defaults to 0 for entries that never set it.
	 */
	private long date;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
}

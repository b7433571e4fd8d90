/*
 * Report-page checkbox list of customers: each row shows the customer's name and phone number. The
 * checked state per position sits in a map that the public constructor publishes in this class's
 * static field.
 */
package com.bravofen.broker.adapter;

import android.content.Context;

import com.bravofen.broker.R;
import com.bravofen.broker.bean.CustomerBean;

import java.util.HashMap;
import java.util.List;

/**
 * 报备客户 可匹配客户Adapter
 *
 */
public class ReportCustomerAdapter extends ReportListAdapter<CustomerBean> {
	/**
	 * 选中状态，按位置记录。静态的，报备页面直接读写它。
	 */
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

	public ReportCustomerAdapter(Context context, List<CustomerBean> list) {
		// ReportListAdapter fills the fresh map with false before the next line stores it, so
		// reading the static table right after construction shows nothing selected.
		this(context, list, new HashMap<Integer, Boolean>());
		isSelected = selected;
	}

	/**
	 * 子类传入自己的选中表
	 */
	protected ReportCustomerAdapter(Context context, List<CustomerBean> list, HashMap<Integer, Boolean> selected) {
		// Binds the customer row layout: txt_name gets first and txt_phone gets second.
		super(context, list, selected, R.layout.report_customer_item, R.id.txt_name, R.id.txt_phone);
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	@Override
	protected String first(CustomerBean customer) {
		return customer.getName();
	}

	@Override
	protected String second(CustomerBean customer) {
		return customer.getTel();
	}
}

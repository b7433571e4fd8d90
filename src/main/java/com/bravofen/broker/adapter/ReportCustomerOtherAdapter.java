/*
 * Same rows as ReportCustomerAdapter, but built through the protected constructor, so its choices
 * go into its own static table and the parent's table stays untouched. Its getIsSelected hides the
 * parent's static method rather than overriding it.
 */
package com.bravofen.broker.adapter;

import android.content.Context;

import com.bravofen.broker.bean.CustomerBean;

import java.util.HashMap;
import java.util.List;

/**
 * 报备客户 其他客户Adapter：与可匹配客户相同，选中状态单独记录
 *
 */
public class ReportCustomerOtherAdapter extends ReportCustomerAdapter {
	/**
	 * 选中状态，按位置记录。静态的，报备页面直接读写它。
	 */
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

	public ReportCustomerOtherAdapter(Context context, List<CustomerBean> list) {
		super(context, list, new HashMap<Integer, Boolean>());
		isSelected = selected;
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}
}

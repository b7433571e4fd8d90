/*
 * Report-page checkbox list of houses: each row shows getFloor in txt_house_name and getAreaName
 * in txt_house_area_name. The checked state per position sits in a table that the public
 * constructor publishes in this class's static field.
 */
package com.bravofen.broker.adapter;

import android.content.Context;

import com.bravofen.broker.R;
import com.bravofen.broker.bean.HouseBean;

import java.util.HashMap;
import java.util.List;

/**
 * 报备楼盘 可匹配楼盘Adapter
 *
 */
public class ReportHouseAdapter extends ReportListAdapter<HouseBean> {
	/**
	 * 选中状态，按位置记录。静态的，报备页面直接读写它。
	 */
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

	public ReportHouseAdapter(Context context, List<HouseBean> list) {
		// Subclasses call the protected constructor instead, so only a plain ReportHouseAdapter
		// replaces this static table. Each new one starts with every position false.
		this(context, list, new HashMap<Integer, Boolean>());
		isSelected = selected;
	}

	/**
	 * 子类传入自己的选中表
	 */
	protected ReportHouseAdapter(Context context, List<HouseBean> list, HashMap<Integer, Boolean> selected) {
		super(context, list, selected, R.layout.report_house_item, R.id.txt_house_name, R.id.txt_house_area_name);
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	@Override
	protected String first(HouseBean house) {
		return house.getFloor();
	}

	@Override
	protected String second(HouseBean house) {
		return house.getAreaName();
	}
}

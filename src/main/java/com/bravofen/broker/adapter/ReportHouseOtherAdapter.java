/*
 * Same rows as ReportHouseAdapter, built through the protected constructor so its choices live in
 * a separate static table. Its getIsSelected hides the parent's and returns that table.
 */
package com.bravofen.broker.adapter;

import android.content.Context;

import com.bravofen.broker.bean.HouseBean;

import java.util.HashMap;
import java.util.List;

/**
 * 报备楼盘 其他楼盘Adapter：与可匹配楼盘相同，选中状态单独记录
 *
 */
public class ReportHouseOtherAdapter extends ReportHouseAdapter {
	/**
	 * 选中状态，按位置记录。静态的，报备页面直接读写它。
	 */
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

	public ReportHouseOtherAdapter(Context context, List<HouseBean> list) {
		super(context, list, new HashMap<Integer, Boolean>());
		isSelected = selected;
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}
}

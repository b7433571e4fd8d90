/*
 * Reuses the label checkbox list of CustomerAddAdapter for districts: the labels are the area
 * names in list order, and the choices go into this class's own static table.
 */
package com.bravofen.broker.adapter;

import android.content.Context;

import com.bravofen.broker.bean.AreaBean;

import java.util.HashMap;
import java.util.List;

/**
 * 区域选择Adapter：与户型选择相同，显示区域名，选中状态单独记录
 *
 */
public class CustomerAddCodeAdapter extends CustomerAddAdapter {
	/**
	 * 选中状态，按位置记录。静态的，选择页面直接读写它。
	 */
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

	public CustomerAddCodeAdapter(Context context, List<AreaBean> list) {
		// names(list) runs before super returns, so it has to be static. Passing a new map leaves
		// CustomerAddAdapter.getIsSelected untouched.
		super(context, names(list), new HashMap<Integer, Boolean>());
		isSelected = selected;
	}

	private static String[] names(List<AreaBean> list) {
		String[] names = new String[list.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = list.get(i).getAreaName();
		}
		return names;
	}

	/**
	 * Hides the base static method rather than overriding it, so the two classes' getIsSelected
	 * return different maps.
	 */
	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}
}

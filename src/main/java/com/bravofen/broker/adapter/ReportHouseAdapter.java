package com.bravofen.broker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravofen.broker.R;
import com.bravofen.broker.bean.HouseBean;

import java.util.HashMap;
import java.util.List;

/**
 * 报备楼盘 可匹配楼盘Adapter
 *
 */
public class ReportHouseAdapter extends BaseAdapter {
	/**
	 * 选中状态，按位置记录。静态的，报备页面直接读写它。
	 */
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	/** 这个Adapter的选中表 */
	protected HashMap<Integer, Boolean> selected;
	private LayoutInflater listContainer;
	private List<HouseBean> list;

	public ReportHouseAdapter(Context context, List<HouseBean> list) {
		this(context, list, new HashMap<Integer, Boolean>());
		isSelected = selected;
	}

	/**
	 * 子类传入自己的选中表；每次新建都从全部未选中开始
	 */
	protected ReportHouseAdapter(Context context, List<HouseBean> list, HashMap<Integer, Boolean> selected) {
		this.list = list;
		this.selected = selected;
		listContainer = LayoutInflater.from(context);
		for (int i = 0; i < list.size(); i++) {
			selected.put(i, false);
		}
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	public int getCount() {
		return list.size();
	}

	public HouseBean getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.report_house_item, null);
			holder = new Holder();
			holder.txt_house_name = (TextView) convertView.findViewById(R.id.txt_house_name);
			holder.txt_house_area_name = (TextView) convertView.findViewById(R.id.txt_house_area_name);
			holder.cb = (CheckBox) convertView.findViewById(R.id.item_cb);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.txt_house_name.setText(list.get(position).getFloor());
		holder.txt_house_area_name.setText(list.get(position).getAreaName());
		holder.cb.setChecked(selected.get(position));
		return convertView;
	}

	public class Holder {
		TextView txt_house_name, txt_house_area_name;
		public CheckBox cb;
	}

}

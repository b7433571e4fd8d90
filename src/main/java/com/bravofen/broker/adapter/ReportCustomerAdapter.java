package com.bravofen.broker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravofen.broker.R;
import com.bravofen.broker.bean.CustomerBean;

import java.util.HashMap;
import java.util.List;

/**
 * 报备客户 可匹配客户Adapter
 *
 */
public class ReportCustomerAdapter extends BaseAdapter {
	/**
	 * 选中状态，按位置记录。静态的，报备页面直接读写它。
	 */
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	/** 这个Adapter的选中表 */
	protected HashMap<Integer, Boolean> selected;
	private LayoutInflater listContainer;
	private List<CustomerBean> list;

	public ReportCustomerAdapter(Context context, List<CustomerBean> list) {
		this(context, list, new HashMap<Integer, Boolean>());
		isSelected = selected;
	}

	/**
	 * 子类传入自己的选中表；每次新建都从全部未选中开始
	 */
	protected ReportCustomerAdapter(Context context, List<CustomerBean> list, HashMap<Integer, Boolean> selected) {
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

	public CustomerBean getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.report_customer_item, null);
			holder = new Holder();
			holder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.txt_phone = (TextView) convertView.findViewById(R.id.txt_phone);
			holder.cb = (CheckBox) convertView.findViewById(R.id.item_cb);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.txt_name.setText(list.get(position).getName());
		holder.txt_phone.setText(list.get(position).getTel());
		holder.cb.setChecked(selected.get(position));
		return convertView;
	}

	public class Holder {
		TextView txt_name, txt_phone;
		public CheckBox cb;
	}

}

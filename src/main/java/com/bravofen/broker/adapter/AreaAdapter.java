/*
 * Shows the area name of each AreaBean as one list row, reusing rows through a holder kept in the
 * view tag. The adapter keeps the passed list itself, so row count and text follow that list.
 */
package com.bravofen.broker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravofen.broker.R;
import com.bravofen.broker.bean.AreaBean;

import java.util.List;

/**
 * 区域Adapter
 *
 */
public class AreaAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private List<AreaBean> list;

	public AreaAdapter(Context context, List<AreaBean> list) {
		this.list = list;
		listContainer = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public AreaBean getItem(int position) {
		return list.get(position);
	}

	/**
	 * Every row gets id 0, so ids cannot tell rows apart.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			// Inflated with no parent, so layout parameters set on the item's root are not
			// applied.
			convertView = listContainer.inflate(R.layout.item_area_list, null);
			holder = new Holder();
			holder.txt_area_name = (TextView) convertView.findViewById(R.id.txt_area_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.txt_area_name.setText(list.get(position).getAreaName());
		return convertView;
	}

	class Holder {
		TextView txt_area_name;
	}

}

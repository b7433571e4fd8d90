/*
 * Checkbox list of fixed labels whose checked state lives in a position-to-Boolean map rather than
 * in the views. Each instance fills its map with false for every label. The public constructor
 * then publishes that map in the static field, which getIsSelected hands out so other code can
 * read and flip choices. getView copies the map into each recycled CheckBox.
 */
package com.bravofen.broker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.bravofen.broker.R;

import java.util.HashMap;

/**
 * 户型选择Adapter
 *
 */
public class CustomerAddAdapter extends BaseAdapter {
	/**
	 * 选中状态，按位置记录。静态的，选择页面直接读写它。
	 */
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	/** 这个Adapter的选中表 */
	protected HashMap<Integer, Boolean> selected;
	private LayoutInflater listContainer;
	private String[] names;

	public CustomerAddAdapter(Context context, String[] names) {
		this(context, names, new HashMap<Integer, Boolean>());
		// Runs after the protected constructor has filled the map, so the static field always
		// points at a fully initialised table. A second adapter replaces the first one's table
		// there.
		isSelected = selected;
	}

	/**
	 * 子类传入自己的选中表；每次新建都从全部未选中开始
	 */
	protected CustomerAddAdapter(Context context, String[] names, HashMap<Integer, Boolean> selected) {
		this.names = names;
		// Subclasses arrive here directly, so the base class's static table is left alone; only
		// the public constructor above overwrites it.
		this.selected = selected;
		listContainer = LayoutInflater.from(context);
		for (int i = 0; i < names.length; i++) {
			selected.put(i, false);
		}
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	public int getCount() {
		return names.length;
	}

	public String getItem(int position) {
		return names[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.item_customer_add, null);
			holder = new Holder();
			holder.cb_name = (CheckBox) convertView.findViewById(R.id.cb_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.cb_name.setText(names[position]);
		// Unboxes the stored Boolean; the map has a key for each position from 0 to names.length-1
		// because the constructor put false in each. Setting the state on every bind keeps
		// recycled rows from showing another row's state.
		holder.cb_name.setChecked(selected.get(position));
		return convertView;
	}

	/**
	 * Public, with a public CheckBox, so code outside the adapter can reach the box through a
	 * row's tag.
	 */
	public class Holder {
		public CheckBox cb_name;
	}

}

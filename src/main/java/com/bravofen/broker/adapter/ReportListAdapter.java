/*
 * Generic base for the report-page checkbox lists. Subclasses supply a layout, two TextView ids
 * and the first and second text of each item, and pass in the map that holds the checked states.
 * getView fills recycled rows through a Holder and copies the map's value into the item_cb
 * CheckBox, so the map, not the view, records what is checked.
 */
package com.bravofen.broker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravofen.broker.R;

import java.util.HashMap;
import java.util.List;

/**
 * 报备页面的可选列表：每行两段文字和一个CheckBox，选中状态按位置记在selected里
 *
 */
public abstract class ReportListAdapter<T> extends BaseAdapter {
	/** 这个Adapter的选中表 */
	protected HashMap<Integer, Boolean> selected;
	private LayoutInflater listContainer;
	private List<T> list;
	private int layout, firstId, secondId;

	/**
	 * 子类传入自己的选中表、行布局和两段文字的id；每次新建都从全部未选中开始
	 */
	protected ReportListAdapter(Context context, List<T> list, HashMap<Integer, Boolean> selected,
			int layout, int firstId, int secondId) {
		this.list = list;
		this.selected = selected;
		this.layout = layout;
		this.firstId = firstId;
		this.secondId = secondId;
		listContainer = LayoutInflater.from(context);
		// Keys 0 to list.size()-1 are set only here. getView unboxes selected.get(position), so
		// every position shown needs a key; an empty list leaves the map empty.
		for (int i = 0; i < list.size(); i++) {
			selected.put(i, false);
		}
	}

	/** 行的第一段文字 */
	protected abstract String first(T item);

	/** 行的第二段文字 */
	protected abstract String second(T item);

	public int getCount() {
		return list.size();
	}

	public T getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			// The layout must hold views with firstId, secondId and R.id.item_cb, since the casts
			// and the setText calls below depend on them.
			convertView = listContainer.inflate(layout, null);
			holder = new Holder();
			holder.first = (TextView) convertView.findViewById(firstId);
			holder.second = (TextView) convertView.findViewById(secondId);
			holder.cb = (CheckBox) convertView.findViewById(R.id.item_cb);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.first.setText(first(list.get(position)));
		holder.second.setText(second(list.get(position)));
		holder.cb.setChecked(selected.get(position));
		return convertView;
	}

	/**
	 * Static and public so other classes can read cb from a row's tag; first and second stay
	 * package-visible.
	 */
	public static class Holder {
		TextView first, second;
		public CheckBox cb;
	}

}

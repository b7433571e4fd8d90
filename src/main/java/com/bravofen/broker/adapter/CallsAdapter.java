/*
 * Binds a list of call-log entries to rows showing name, number and call time, reusing recycled
 * rows through a Holder kept in each view's tag.
 */
package com.bravofen.broker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravofen.broker.R;
import com.bravofen.broker.bean.ContactsBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 通话记录Adapter
 *
 */
public class CallsAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private List<ContactsBean> list;
	/**
	 * One formatter is reused for every row, using the device's default time zone; for example, 0
	 * ms prints as 1970-01-01 00:00 when that zone is UTC. SimpleDateFormat is not thread-safe,
	 * which works here because getView runs on the UI thread.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public CallsAdapter(Context context, List<ContactsBean> list) {
		this.list = list;
		listContainer = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public ContactsBean getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A new row is inflated only when there is nothing to recycle. Otherwise the Holder stored
		// by setTag gives back the same three TextViews without another findViewById.
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.item_calls, null);
			holder = new Holder();
			holder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.txt_phone = (TextView) convertView.findViewById(R.id.txt_phone);
			holder.txt_date = (TextView) convertView.findViewById(R.id.txt_date);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// 通话记录里没存名字的号码，名字为空
		holder.txt_name.setText(list.get(position).getName());
		holder.txt_phone.setText(list.get(position).getPhone());
		// 通话时间是毫秒数
		holder.txt_date.setText(sdf.format(new Date(list.get(position).getDate())));
		return convertView;
	}

	class Holder {
		TextView txt_name, txt_phone, txt_date;
	}

}

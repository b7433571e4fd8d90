/*
 * Shows phone-book contacts as rows of name and number. Counts and items come straight from the
 * list, and each row id is simply its position.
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

import java.util.List;

/**
 * 手机通讯录Adapter
 *
 */
public class ContactsAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	/**
	 * 与通讯录页面共用同一个列表，SIM卡联系人追加后调用notifyDataSetChanged刷新。
	 */
	private List<ContactsBean> list;

	public ContactsAdapter(Context context, List<ContactsBean> list) {
		this.list = list;
		listContainer = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public ContactsBean getItem(int position) {
		return list.get(position);
	}

	/**
	 * Ids equal positions, so they do not stay attached to an item when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// In the holder pattern, a recycled row keeps its two TextViews in its tag. Both are
		// rewritten on every bind, so no text from the earlier item survives.
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.item_contacts, null);
			holder = new Holder();
			holder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.txt_phone = (TextView) convertView.findViewById(R.id.txt_phone);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.txt_name.setText(list.get(position).getName());
		holder.txt_phone.setText(list.get(position).getPhone());
		return convertView;
	}

	class Holder {
		TextView txt_name, txt_phone;
	}

}

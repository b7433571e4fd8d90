/*
 * Turns a shared list of messages into rows with a title, send time, content and an unread mark.
 * getView takes each MessageBean once, formats its send time with SystemTool.getTime using the
 * pattern yyyy/MM/dd HH:mm, and shows the mark only when getIsRead returns 0.
 */
package com.bravofen.broker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.broker.R;
import com.bravofen.broker.bean.MessageBean;
import com.bravofen.broker.utils.SystemTool;

import java.util.List;

/**
 * 消息Adapter
 *
 */
public class MessageAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	/**
	 * 与消息页面共用同一个列表，页面追加或清空后调用notifyDataSetChanged刷新。
	 */
	private List<MessageBean> list;

	public MessageAdapter(Context context, List<MessageBean> list) {
		this.list = list;
		listContainer = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public MessageBean getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A new row is inflated only when no recycled view is offered. Its four views are found
		// once and kept in a Holder in the row's tag, so later binds skip findViewById.
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.item_message_index, null);
			holder = new Holder();
			holder.img_read = (ImageView) convertView.findViewById(R.id.img_read);
			holder.txt_message_title = (TextView) convertView.findViewById(R.id.txt_message_title);
			holder.txt_message_time = (TextView) convertView.findViewById(R.id.txt_message_time);
			holder.txt_message_content = (TextView) convertView.findViewById(R.id.txt_message_content);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		MessageBean messageBean = list.get(position);
		holder.txt_message_title.setText(messageBean.getTitle());
		// How the send time value is interpreted depends on SystemTool.getTime; this call only
		// chooses the output pattern.
		holder.txt_message_time.setText(SystemTool.getTime(messageBean.getSendTime(), "yyyy/MM/dd HH:mm"));
		holder.txt_message_content.setText(messageBean.getContent());
		// 0 未读：显示未读标记；1 已读：隐藏
		if (messageBean.getIsRead() == 0) {
			holder.img_read.setVisibility(View.VISIBLE);
		} else {
			// Any value other than 0 counts as read. INVISIBLE rather than GONE keeps the mark's
			// space, so texts line up on read and unread rows. Both branches are needed because a
			// recycled row may still show the previous item's mark.
			holder.img_read.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	class Holder {
		ImageView img_read;
		TextView txt_message_title, txt_message_time, txt_message_content;
	}

}

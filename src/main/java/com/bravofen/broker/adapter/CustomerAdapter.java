/*
 * Binds date groups, each holding customer records, to an expandable list. getGroupView shows a
 * group's date, and getChildView fills a recycled row from the customer's state code. All rows
 * share one full-screen popup built in the constructor. Rows in states 1 and 2 with a near
 * deadline, and rows in states 6 and 7, toggle that popup when tapped. Other state-label taps open
 * CustomerDetailActivity with the customer's cid.
 */
package com.bravofen.broker.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravofen.broker.R;
import com.bravofen.broker.bean.CustomerBean;
import com.bravofen.broker.bean.MapBean;
import com.bravofen.broker.ui.CustomerDetailActivity;
import com.bravofen.broker.utils.SystemTool;

import java.text.SimpleDateFormat;
import java.util.List;

public class CustomerAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<MapBean> map;
	/**
	 * Parses the report and visit deadline strings, which must be in year-month-day form; one
	 * instance is shared by every row.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * The single popup used by every row's countdown area and by expired-state labels, so taps on
	 * different rows toggle the same window.
	 */
	PopupWindow pop;

	/**
	 * Inflates customer_dialog and wraps it in a focusable popup filling the screen, whose button
	 * dismisses it. The list is kept as given, not copied.
	 */
	public CustomerAdapter(Context context, List<MapBean> map) {
		this.context = context;
		this.map = map;
		View view = LayoutInflater.from(context).inflate(
				R.layout.customer_dialog, null);
		Button btn_dismiss = (Button) view.findViewById(R.id.btn_dismiss);
		btn_dismiss.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				pop.dismiss();
			}
		});
		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		// Any key event reaching the popup's content view closes it; returning false lets the
		// event carry on to other handlers.
		view.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				pop.dismiss();
				return false;
			}
		});
	}

	public CustomerBean getChild(int position, int childIndex) {
		return map.get(position).getList().get(childIndex);
	}

	/**
	 * Every child gets id 0, so ids cannot tell rows apart; hasStableIds reports false to match.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@SuppressLint("NewApi")
	public View getChildView(final int position, final int childIndex,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Views are reused as rows scroll or collapse, so the holder caches the looked-up children
		// once per inflated view.
		final ChildHolder childHolder;
		if (convertView == null) {
			childHolder = new ChildHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_customer_child, parent, false);
			childHolder.txt_name = (TextView) convertView
					.findViewById(R.id.txt_name);
			childHolder.txt_phone = (TextView) convertView
					.findViewById(R.id.txt_phone);
			childHolder.txt_reportTime = (TextView) convertView
					.findViewById(R.id.txt_reportTime);
			childHolder.txt_floor = (TextView) convertView
					.findViewById(R.id.txt_floor);
			childHolder.txt_state = (TextView) convertView
					.findViewById(R.id.txt_state);
			childHolder.txt_ReportLimitTime = (TextView) convertView
					.findViewById(R.id.txt_ReportLimitTime);
			childHolder.lv_ReportLimitTime = (LinearLayout) convertView
					.findViewById(R.id.lv_ReportLimitTime);
			childHolder.img_ReportLimitTime = (ImageView) convertView
					.findViewById(R.id.img_ReportLimitTime);
			convertView.setTag(childHolder);
		} else {
			childHolder = (ChildHolder) convertView.getTag();
		}
		childHolder.txt_name
				.setText(map.get(position).getList().get(childIndex).getName());
		childHolder.txt_phone
				.setText(map.get(position).getList().get(childIndex).getTel());
		childHolder.txt_reportTime.setText(map.get(position).getList()
				.get(childIndex).getReportTime());
		childHolder.txt_floor
				.setText(map.get(position).getList().get(childIndex).getFloor());
		// Reset the state background and countdown area on each bind, since a recycled row would
		// otherwise keep the badge or background of the customer it last showed.
		childHolder.txt_state.setBackground(null);
		childHolder.lv_ReportLimitTime.setVisibility(View.GONE);
		// Default tap on the state label opens the detail screen for this customer's cid; states 6
		// and 7 below replace this action.
		childHolder.txt_state.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(context,
						CustomerDetailActivity.class);
				intent.putExtra("cid", map.get(position).getList()
						.get(childIndex).getCid());
				context.startActivity(intent);
			}
		});
		// The state code picks the label; codes outside 1 to 9 set no text.
		switch (map.get(position).getList().get(childIndex).getState()) {
		case 1:
			childHolder.txt_state.setText("已报备");
			// An empty deadline skips the countdown. Otherwise the parsed deadline goes to
			// SystemTool.daysOfTwo, and only a result from 1 to 5 shows it: 3 gives "只剩3天", while
			// 0 or 6 leave it hidden. A parse failure is caught and also leaves it hidden.
			if (!"".equals(map.get(position).getList().get(childIndex)
					.getReportLimitTime())) {
				try {
					int days = SystemTool.daysOfTwo(sdf.parse(map.get(position)
							.getList().get(childIndex).getReportLimitTime()));
					if (days > 0 && days <= 5) {
						childHolder.lv_ReportLimitTime
								.setVisibility(View.VISIBLE);
						childHolder.img_ReportLimitTime.setImageDrawable(context
								.getResources().getDrawable(R.drawable.bao));
						childHolder.txt_ReportLimitTime.setText("只剩" + days
								+ "天");
						childHolder.lv_ReportLimitTime
								.setOnClickListener(new OnClickListener() {
									public void onClick(View arg0) {
										// Each tap toggles the shared popup, shown centred in the
										// window; the row view only supplies the window to attach
										// to.
										if (pop.isShowing()) {
											pop.dismiss();
										} else {
											pop.showAtLocation(
													childHolder.lv_ReportLimitTime,
													Gravity.CENTER, 0, 0);
										}
									}
								});
					}
				} catch (Exception e) {
				}
			}
			break;
		case 2:
			childHolder.txt_state.setText("已看房");
			// Same countdown as state 1, but driven by the visit deadline with a 1-to-7-day window
			// and a different icon: 7 shows, 8 does not.
			if (!"".equals(map.get(position).getList().get(childIndex)
					.getLimitTime())) {
				try {
					int days = SystemTool
							.daysOfTwo(sdf.parse(map.get(position).getList()
									.get(childIndex).getLimitTime()));
					if (days > 0 && days <= 7) {
						childHolder.lv_ReportLimitTime
								.setVisibility(View.VISIBLE);
						childHolder.img_ReportLimitTime.setImageDrawable(context
								.getResources().getDrawable(R.drawable.dai));
						childHolder.txt_ReportLimitTime.setText("只剩" + days
								+ "天");
						childHolder.lv_ReportLimitTime
								.setOnClickListener(new OnClickListener() {
									public void onClick(View arg0) {
										if (pop.isShowing()) {
											pop.dismiss();
										} else {
											pop.showAtLocation(
													childHolder.lv_ReportLimitTime,
													Gravity.CENTER, 0, 0);
										}
									}
								});
					}
				} catch (Exception e) {
				}
			}
			break;
		case 3:
			childHolder.txt_state.setText("已成交");
			break;
		case 4:
			childHolder.txt_state.setText("已放弃");
			break;
		case 5:
			childHolder.txt_state.setText("已结算");
			break;
		case 6:
			// Expired states make the state label toggle the popup instead of opening details; the
			// hidden countdown area serves only as the anchor for showAtLocation.
			childHolder.txt_state.setText("报备已过期");
			childHolder.txt_state.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					if (pop.isShowing()) {
						pop.dismiss();
					} else {
						pop.showAtLocation(childHolder.lv_ReportLimitTime,
								Gravity.CENTER, 0, 0);
					}
				}
			});
			break;
		case 7:
			childHolder.txt_state.setText("带访已过期");
			childHolder.txt_state.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					if (pop.isShowing()) {
						pop.dismiss();
					} else {
						pop.showAtLocation(childHolder.lv_ReportLimitTime,
								Gravity.CENTER, 0, 0);
					}
				}
			});
			break;
		// Only this state gives the label a button background; the reset at the top of the method
		// clears it when the row is reused.
		case 8:
			childHolder.txt_state.setText("报备楼盘");
			childHolder.txt_state.setBackground(context.getResources()
					.getDrawable(R.drawable.btn_report2));
			break;
		case 9:
			childHolder.txt_state.setText("无效客户");
			break;
		}
		return convertView;
	}

	public int getChildrenCount(int position) {
		return map.get(position).getList().size();
	}

	public Object getGroup(int position) {
		return map.get(position);
	}

	public int getGroupCount() {
		return map.size();
	}

	public long getGroupId(int groupPosition) {
		return 0;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder groupHolder;
		if (convertView == null) {
			groupHolder = new GroupHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.customer_group, parent, false);
			groupHolder.txt_date = (TextView) convertView
					.findViewById(R.id.txt_date);
			convertView.setTag(groupHolder);
		} else {
			groupHolder = (GroupHolder) convertView.getTag();
		}
		groupHolder.txt_date.setText(map.get(groupPosition).getDate());
		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	class ChildHolder {
		LinearLayout lv_ReportLimitTime;
		TextView txt_name, txt_phone, txt_reportTime, txt_floor, txt_state,
				txt_ReportLimitTime;
		ImageView img_ReportLimitTime;
	}

	class GroupHolder {
		TextView txt_date;
	}
}

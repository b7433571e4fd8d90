/*
 * Device-state and layout helpers. They check for an active network, check whether the SIM state
 * is READY, and size a ListView to its full content height so that it can sit inside a ScrollView.
 */
package com.bravofen.broker.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 网络、SIM卡与列表高度工具
 */
public class Utils {

	/**
	 * 检测网络是否可用
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active. A network that is still
		// connecting also counts as connected.
		return ni != null && ni.isConnectedOrConnecting();
	}

	/**
	 * 判断SIM卡是否可用
	 */
	public static boolean isCanUseSim(Context context) {
		TelephonyManager mgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only SIM_STATE_READY counts. Absent, locked and unknown states all return false.
		return TelephonyManager.SIM_STATE_READY == mgr.getSimState();
	}

	/**
	 * ScrollView中的ListView显示全部行：高度设为所有行与分隔线之和
	 */
	public static void setListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		// Without an adapter, the height is left as it is.
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural
			// height.
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// For example, 3 rows of 50 px with a 1 px divider and 4 px padding at top and bottom give
		// 150 + 2 + 8 = 160 px.
		params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1)
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
	}
}

/*
 * Shows a list of areas fetched from the server and hands the chosen area code and name back to
 * the calling screen. onCreate binds an empty shared list to the adapter and, when a network is
 * available, shows the loading dialog and calls getAreaList. A worker thread then asks AppContext
 * for the area list and passes the JSON text, or the AppException, to a Handler on the UI thread.
 * The Handler parses the "Result" array into AreaBean rows and refreshes the adapter. Tapping a
 * row, or the txt_area view, sets result RETURN_AREA with "area" and "areaName" extras and
 * finishes the screen.
 */
package com.bravofen.broker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.adapter.AreaAdapter;
import com.bravofen.broker.base.BaseActivity;
import com.bravofen.broker.bean.AreaBean;
import com.bravofen.broker.bean.ReturnIntBean;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.utils.Utils;
import com.bravofen.broker.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 区域选择
 * 
 */
public class AreaActivity extends BaseActivity {
	private TextView txt_title;
	private ImageView img_back;
	private Button btn_back;
	private ListView lv_area;
	/**
	 * Shared by the adapter and the Handler; rows are only appended, never cleared, and the load
	 * runs once from onCreate.
	 */
	private List<AreaBean> list;
	private AreaAdapter areaAdapter;
	private LoadingDialog dialog;
	private Context context;
	private TextView txt_area;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_area);
		context = this;
		dialog = new LoadingDialog(context);
		initView();
		list = new ArrayList<AreaBean>();
		areaAdapter = new AreaAdapter(context, list);
		lv_area.setAdapter(areaAdapter);

		lv_area.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent in = new Intent();
				in.putExtra("area", areaAdapter.getItem(position).getAreaCode());
				in.putExtra("areaName", areaAdapter.getItem(position)
						.getAreaName());
				setResult(ReturnIntBean.RETURN_AREA, in);
				AppManager.getAppManager().finishActivity();
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppManager.getAppManager().finishActivity();
			}
		});

		txt_area.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent in = new Intent();
				// Empty code and name are returned with the same result code a row pick uses, so
				// the caller receives empty values rather than an area.
				in.putExtra("area", "");
				in.putExtra("areaName", "");
				setResult(ReturnIntBean.RETURN_AREA, in);
				AppManager.getAppManager().finishActivity();
			}
		});

		// Without a connection only a toast appears and the list stays empty; with one, the dialog
		// is shown here and dismissed later by the worker thread.
		if (!Utils.isNetworkConnected(this)) {
			UIHelper.ToastMessage(context,
					getResources().getString(R.string.connected));
		} else {
			dialog.show();
			getAreaList();
		}
	}

	// 初始化组件
	void initView() {
		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		btn_back = (Button) findViewById(R.id.btn_back);

		img_back.setVisibility(View.VISIBLE);
		txt_title.setText("区域选择");

		lv_area = (ListView) findViewById(R.id.lv_area);
		txt_area = (TextView) findViewById(R.id.txt_area);
	}

	/**
	 * 读取区域列表
	 */
	private void getAreaList() {
		// Created on the UI thread, so handleMessage runs there and may touch list and adapter,
		// which the worker thread does not.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						// A missing "Success" key or any value other than "true" skips the rows
						// silently, with no toast.
						boolean success = "true".equals(jsonObj
								.optString("Success"));
						if (success) {
							JSONArray jsonArray = new JSONArray(
									jsonObj.getString("Result"));
							JSONObject temp = null;

							// getString and getInt throw on a missing key; rows added before the
							// failing one stay in the list but the adapter is not notified.
							for (int i = 0; i < jsonArray.length(); i++) {
								temp = jsonArray.getJSONObject(i);
								AreaBean area = new AreaBean();
								area.setAid(temp.getString("Aid"));
								area.setAreaCode(temp.getString("AreaCode"));
								area.setAreaName(temp.getString("AreaName"));
								area.setAreaLevel(temp.getInt("AreaLevel"));
								area.setAreaShow(temp.getString("AreaShow"));
								area.setSitePrefix(temp.getString("SitePrefix"));
								list.add(area);
							}
							areaAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						UIHelper.ToastMessage(context, "解析异常");
					}

				} else {
					UIHelper.ToastMessage(context,
							getResources().getString(R.string.exception_name));
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) context.getApplicationContext();
					// The area list is requested for the "areacode" property kept by AppContext.
					String jsonMsg = ac.getAreaList(ac.getProperty("areacode"));
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
}

/*
 * Fetches the city list from AppContext on a worker thread and hands the JSON text to a
 * main-thread Handler. The Handler parses it into AreaBean objects, appends them to the list the
 * adapter shows and refreshes the view. onCreate builds that list and adapter before any fetch
 * starts, so both the item-click listener and the handler work on the same data. With no network,
 * only a toast is shown and the list stays empty.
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
 * 城市选择: the server's cities; a tap returns "areacode" and "areacodeName" under RETURN_CITY.
 */
public class CityListActivity extends BaseActivity {
	private TextView txt_title;
	private ImageView img_back;
	private Button btn_back;
	private ListView city_list;
	private List<AreaBean> list;
	private AreaAdapter cityAdapter;
	private LoadingDialog dialog;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city);
		context = this;
		dialog = new LoadingDialog(context);
		initView();
		// The adapter is built on this exact list object, so adding to list in the handler and
		// then calling notifyDataSetChanged is enough to show new rows.
		list = new ArrayList<AreaBean>();
		cityAdapter = new AreaAdapter(context, list);
		city_list.setAdapter(cityAdapter);

		city_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent in = new Intent();
				// position indexes the adapter's items, which are this same list, so the tapped
				// row's code and name go back to the caller.
				in.putExtra("areacode", cityAdapter.getItem(position).getAreaCode());
				in.putExtra("areacodeName", cityAdapter.getItem(position)
						.getAreaName());
				// The result is set before finishing so that the caller receives it when this
				// screen closes.
				setResult(ReturnIntBean.RETURN_CITY, in);
				AppManager.getAppManager().finishActivity();
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppManager.getAppManager().finishActivity();
			}
		});

		// Without a connection the loading dialog is never shown and getCityList is never called,
		// so nothing needs dismissing.
		if (!Utils.isNetworkConnected(this)) {
			UIHelper.ToastMessage(context,
					getResources().getString(R.string.connected));
		} else {
			dialog.show();
			getCityList();
		}
	}

	// 初始化组件
	void initView() {
		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		btn_back = (Button) findViewById(R.id.btn_back);

		img_back.setVisibility(View.VISIBLE);
		txt_title.setText("城市选择");

		city_list = (ListView) findViewById(R.id.city_list);
	}

	/**
	 * 读取城市列表
	 */
	private void getCityList() {
		// new Handler() with no argument binds to the looper of the thread that creates it. Here
		// that is the main thread, inside onCreate, so handleMessage may touch the adapter and
		// show toasts.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The worker uses what 0 for "a response body arrived" and -1 for an AppException.
				// Only 0 carries JSON text to parse.
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						// optString returns "" when Success is missing, so a missing field counts
						// as failure and the server's Message text is shown.
						if ("true".equals(jsonObj.optString("Success"))) {
							// Result is itself JSON array text and is parsed a second time.
							// getString and getInt throw on a missing or mistyped field, and that
							// ends in the 解析异常 toast.
							JSONArray jsonArray = new JSONArray(
									jsonObj.getString("Result"));
							JSONObject temp = null;
							// Each city comes with the same fields as a district in AreaActivity.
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
							cityAdapter.notifyDataSetChanged();
						} else {
							UIHelper.ToastMessage(context,
									jsonObj.optString("Message"));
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
		// The network call runs off the main thread. The finally block always sends exactly one
		// message, so the handler runs for both success and failure.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) context.getApplicationContext();
					String jsonMsg = ac.getCityList();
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

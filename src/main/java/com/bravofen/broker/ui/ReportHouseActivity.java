/*
 * Builds the screen where a broker picks one building to report a customer against and then sends
 * that report. onCreate reads the customer id, name and phone from the intent and starts the
 * matched-buildings request. Its handler, on the UI thread, chains the other-buildings request, so
 * the two lists load one after the other. The loading dialog stays up until the second request
 * ends. Each row click clears every pick in both static selection maps before recording the new
 * one. The report button sends the checked building's Fid and, on success, opens the customer's
 * detail screen.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.adapter.ReportHouseAdapter;
import com.bravofen.broker.adapter.ReportHouseOtherAdapter;
import com.bravofen.broker.base.BaseActivity;
import com.bravofen.broker.bean.HouseBean;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.utils.Utils;
import com.bravofen.broker.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHouseActivity extends BaseActivity implements  View.OnClickListener{
	
	private Context context;
	private TextView txt_title,txt_num,txt_other;
	private ImageView img_back;
	private Button btn_back;
	private ListView lv_house,lv_house_other;
	private LinearLayout lv_report;
	private LoadingDialog dialog;
	
	ReportHouseAdapter reportHouseAdapter;
	ReportHouseOtherAdapter reportHouseOtherAdapter;
	/**
	 * Rows behind the two lists; each stays null until its response parses, and is assigned just
	 * before its adapter, which is why the code tests the adapter before touching a list.
	 */
	List<HouseBean> list ;
	List<HouseBean> listOther ;
	/**
	 * Customer id, name and phone from the launching intent; cid drives both list requests and the
	 * follow-up screen, and name and tel go into the report.
	 */
	int cid ;
	String name,tel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_house);
		initView();
		btn_back.setOnClickListener(this);
		lv_report.setOnClickListener(this);
		// If the extras are missing, the exception is swallowed: no dialog is shown, no request
		// starts and both lists stay empty.
		try {
			cid = getIntent().getExtras().getInt("cid");
			name=getIntent().getExtras().getString("name");
			tel=getIntent().getExtras().getString("tel");
			dialog.show();
			customerPurposeSmartMatchHouse();
		} catch (Exception e) {
		}
		lv_house.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ReportHouseAdapter.Holder holder = (ReportHouseAdapter.Holder) view.getTag();
				// Clearing every pick first leaves at most one true entry across both maps, which
				// keeps the report to a single building.
				Reject();
				holder.cb.toggle(); // 改变复选框的状态
				// Records the checkbox state after the toggle, so a map entry follows what the row
				// shows.
				ReportHouseAdapter.getIsSelected().put(position, holder.cb.isChecked()); // 将CheckBox的选中状况记录下来
				
			}
		
		});
		lv_house_other.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ReportHouseOtherAdapter.Holder holder = (ReportHouseOtherAdapter.Holder) view.getTag();
				Reject();
				holder.cb.toggle(); // 改变复选框的状态
				ReportHouseOtherAdapter.getIsSelected().put(position, holder.cb.isChecked()); // 将CheckBox的选中状况记录下来
				
			}
		
		});
	}
	/**
	 * Unchecks every row in both lists. A list whose adapter is not there yet (still loading, or
	 * its load failed) has no rows to uncheck and is skipped.
	 */
	void Reject() {
		for (int i = 0; reportHouseAdapter != null && i < list.size(); i++) {
			// get(i) is unboxed, so each position below the list size needs a map entry.
			if (ReportHouseAdapter.getIsSelected().get(i)) {
				ReportHouseAdapter.getIsSelected().put(i, false);
			}
		}
		if (reportHouseAdapter != null) {
			reportHouseAdapter.notifyDataSetChanged();
		}
		for (int i = 0; reportHouseOtherAdapter != null && i < listOther.size(); i++) {
			if (ReportHouseOtherAdapter.getIsSelected().get(i)) {
				ReportHouseOtherAdapter.getIsSelected().put(i, false);
			}
		}
		if (reportHouseOtherAdapter != null) {
			reportHouseOtherAdapter.notifyDataSetChanged();
		}
	}
	void initView(){
		context = this;
		dialog = new LoadingDialog(context);

		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView)findViewById(R.id.img_back);
		btn_back = (Button)findViewById(R.id.btn_back);
		txt_title.setText("报备楼盘");
		img_back.setVisibility(View.VISIBLE);
		
		lv_house = (ListView)findViewById(R.id.lv_house);
		txt_num = (TextView)findViewById(R.id.txt_num);
		txt_other = (TextView)findViewById(R.id.txt_other);
		lv_house_other = (ListView)findViewById(R.id.lv_house_other);
		lv_report = (LinearLayout)findViewById(R.id.lv_report);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			AppManager.getAppManager().finishActivity();
			break;
			
		case R.id.lv_report:
			int fid = -1;
			// Reads keys 0..size-1, so the map needs an entry for every position; a null entry
			// would fail on unboxing. The maps are static: a list this screen has not loaded is
			// skipped, as its map may still hold an earlier screen's picks.
			HashMap<Integer, Boolean> map = ReportHouseAdapter.getIsSelected();
			// Example: with map {0: false, 1: true}, only i = 1 matches, so fid becomes
			// list.get(1).getFid().
			for( int i = 0; reportHouseAdapter != null && i < map.size(); i++ ){
				boolean value = map.get(i);
				if (value) {
					fid = list.get(i).getFid();
				}
			}
			
			HashMap<Integer, Boolean> mapOther = ReportHouseOtherAdapter.getIsSelected();
			// This list is read second, so if both maps held a pick, its Fid would overwrite the
			// first list's.
			for( int i = 0; reportHouseOtherAdapter != null && i < mapOther.size(); i++ ){
				boolean value = mapOther.get(i);
				if (value) {
					fid = listOther.get(i).getFid();
				}
			}
			// -1 means no row in either list was checked, so no request is sent.
			if (fid == -1) {
				UIHelper.ToastMessage(context, "请选择楼盘");
			}else {
				dialog.show();
				report(fid);
			}
			break;
		}
	}
	
	private void customerPurposeSmartMatchHouse(){
		// Built on the UI thread from onCreate, so handleMessage runs there and may touch views.
		final Handler handler = new Handler() {

			public void handleMessage(Message msg) {
				// The second request starts whatever this one returned, so the other list loads
				// even when matching fails.
				reportCustomerHouse();
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						// optString gives "true" whether the server sent a boolean or the text
						// "true".
						if("true".equals(jsonObj.optString("Success"))){
							// getString yields the array's text even when Result is a real JSON
							// array, so both forms parse.
							JSONArray jsonArray = new JSONArray(jsonObj.getString("Result"));
							list = new ArrayList<HouseBean>();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject temp = jsonArray.getJSONObject(i);
								HouseBean houseBean = new HouseBean();
								houseBean.setFid(temp.getInt("Fid"));
								houseBean.setFloor(temp.getString("Floor"));
								houseBean.setAreaName(temp.getString("AreaName"));
								list.add(houseBean);
							}
							// Example: three matches make the label read "可匹配楼盘（3)".
							txt_num.setText("可匹配楼盘（"+jsonArray.length()+")");
							
							reportHouseAdapter = new ReportHouseAdapter(context, list);
							lv_house.setAdapter(reportHouseAdapter);
							Utils.setListViewHeight(lv_house);
						}else {
							UIHelper.ToastMessage(context, jsonObj.optString("Message"));
						}
					} catch (Exception e) {
						UIHelper.ToastMessage(context, "解析异常");
					}
				} else {
					UIHelper.ToastMessage(context, getResources().getString(R.string.exception_name));
				}
			}
		};
		new Thread() {
			public void run() {
				// Protocol: what 0 carries the response string in obj, and what -1 carries the
				// AppException.
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) getApplication();
					String jsonMsg = ac.customerPurposeSmartMatchHouse(ac.getProperty("api_key"),cid,ac.getProperty("areacode"));
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					handler.sendMessage(msg);
				}

			}
		}.start();
	}
	
	private void reportCustomerHouse(){
		// Created inside the first handler, so this handler is also bound to the UI thread.
		final Handler handler = new Handler() {

			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if("true".equals(jsonObj.optString("Success"))){
							JSONArray jsonArray = new JSONArray(jsonObj.getString("Result"));
							listOther = new ArrayList<HouseBean>();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject temp = jsonArray.getJSONObject(i);
								HouseBean houseBean = new HouseBean();
								houseBean.setFid(temp.getInt("Fid"));
								houseBean.setFloor(temp.getString("Floor"));
								houseBean.setAreaName(temp.getString("AreaName"));
								listOther.add(houseBean);
							}
							
							txt_other.setText("其他楼盘");
							
							reportHouseOtherAdapter = new ReportHouseOtherAdapter(context, listOther);
							lv_house_other.setAdapter(reportHouseOtherAdapter);
							Utils.setListViewHeight(lv_house_other);
						}else {
							UIHelper.ToastMessage(context, jsonObj.optString("Message"));
						}
					} catch (Exception e) {
						UIHelper.ToastMessage(context, "解析异常");
					}
				} else {
					UIHelper.ToastMessage(context, getResources().getString(R.string.exception_name));
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) getApplication();
					String jsonMsg = ac.reportCustomerHouse(ac.getProperty("api_key"),cid,ac.getProperty("areacode"),1,1000);
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					// Dismissed here, after the second request, so the dialog covers both loads.
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					handler.sendMessage(msg);
				}

			}
		}.start();
	}
	
	private void report(final int fid){
		final Handler handler = new Handler() {

			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if("true".equals(jsonObj.optString("Success"))){
							// On success, this screen is replaced by the customer's detail screen
							// for the same cid.
							UIHelper.ToastMessage(context, "报备成功");
							Intent intent = new Intent(context,CustomerDetailActivity.class);
							intent.putExtra("cid", cid);
							startActivity(intent);
							AppManager.getAppManager().finishActivity();
						}else {
							UIHelper.ToastMessage(context, jsonObj.optString("Message"));
						}
					} catch (Exception e) {
						UIHelper.ToastMessage(context, "解析异常");
					}
				} else {
					UIHelper.ToastMessage(context, getResources().getString(R.string.exception_name));
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) getApplication();
					// Sends the customer's phone and name with the chosen building's Fid; the last
					// three fields go as empty strings.
					String jsonMsg = ac.report(ac.getProperty("api_key"),tel,name,ac.getProperty("areacode"),fid,"","","");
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

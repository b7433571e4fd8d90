/*
 * Lets a broker choose up to five customers for one property and report them in a single request;
 * the property is identified by fid and areacode from the intent extras. Loading is a chain:
 * houseSmartMatchCustomerPurpose fetches the matched customers on a worker thread, and its
 * main-thread Handler then starts houseReportCustomer for the second list. Both fetches fill the
 * shared list and listOther and rebuild their adapters. Row checks are counted in checkNum and
 * stored in each adapter's class-level position map, which onClick reads back to build the
 * comma-joined names and phones sent by report. A successful report closes the screen; a failure
 * dialog restarts the load chain.
 */
package com.bravofen.broker.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.adapter.ReportCustomerAdapter;
import com.bravofen.broker.adapter.ReportCustomerOtherAdapter;
import com.bravofen.broker.base.BaseActivity;
import com.bravofen.broker.bean.CustomerBean;
import com.bravofen.broker.bean.ReturnIntBean;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.utils.Utils;
import com.bravofen.broker.widget.CustomDialog;
import com.bravofen.broker.widget.LoadingDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * 功能：报备客户
 */
public class ReportCustomerActivity extends BaseActivity implements View.OnClickListener  {
	private TextView txt_title;
	private ImageView img_back;
	private Button btn_back;
	private LoadingDialog dialog;
	private Context context;
	private ListView lv_customer;
	private ListView lv_customer_other;
	private ReportCustomerAdapter reportCustomerAdapter;
	private ReportCustomerOtherAdapter reportCustomerOtherAdapter;
	private Intent intent;
	private LinearLayout lv_add_customer;//添加客户
	private Button btn_report;
	private TextView txt_floor;
	private TextView txt_report_customer;
	List<CustomerBean> list;
	List<CustomerBean> listOther;
	private EditText edt_search;
	/**
	 * 房间fid
	 */
	int fid;
	/** 房源编号 */
	String areacode;
	/**
	 * Counts checked rows across both lists together, so 3 checked in one list and 2 in the other
	 * already reach the cap of 5. Reset to 0 when the matched list reloads or the search text
	 * changes.
	 */
	int checkNum;//当前选中条数
	/**
	 * Read from the extras; when it is 2, a successful report opens HouseDetailActivity with the
	 * same fid before this screen finishes.
	 */
	int type = 0;//2.跳转到楼盘详情
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_customer);
		initView();
		btn_back.setOnClickListener(this);
		lv_add_customer.setOnClickListener(this);
		btn_report.setOnClickListener(this);
		// Everything that reads the extras sits in this try, so a missing bundle throws, the
		// exception is swallowed, fid stays 0 and the initial load is not started.
		try {
			Bundle bundle = getIntent().getExtras();
			fid = bundle.getInt("fid");
			areacode = bundle.getString("areacode");
			txt_floor.setText(bundle.getString("floor"));
			txt_report_customer.setText("(已选择" + checkNum + "个)");
			type = bundle.getInt("type");
			
			// The loading dialog shown here is closed by houseReportCustomer's worker thread, the
			// last step of the load chain.
			dialog.show();
			houseSmartMatchCustomerPurpose();
		} catch (Exception e) {
		}
		// These lists can be created after the fetch has started because its Handler runs on the
		// main thread, and it only handles the reply after onCreate has returned.
		list = new ArrayList<CustomerBean>();
		listOther = new ArrayList<CustomerBean>();
		lv_customer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				ReportCustomerAdapter.Holder holder = (ReportCustomerAdapter.Holder) view.getTag();
				// Only checking a new row is blocked at the cap; unchecking always passes.
				// Example: with checkNum at 5, tapping a checked row turns it off and leaves 4.
				if(!holder.cb.isChecked() && checkNum >= 5) {
					UIHelper.ToastMessage(context, "一次最多只能选取5个客户报备");
				} else {
					holder.cb.toggle();
					// The state is stored by list position in the adapter's class-level map, which
					// onClick later walks to find the chosen rows.
					ReportCustomerAdapter.getIsSelected().put(position, holder.cb.isChecked());
					if(holder.cb.isChecked()) {
						checkNum++;
					} else {
						checkNum--;
					}
					txt_report_customer.setText("(已选择" + checkNum + "个)");
				}
			}
		});
		// Same rule as the first list, sharing the same checkNum, so the cap of 5 covers both
		// lists combined.
		lv_customer_other.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				ReportCustomerOtherAdapter.Holder holder = (ReportCustomerOtherAdapter.Holder) view.getTag();
				if(!holder.cb.isChecked() && checkNum >= 5) {
					UIHelper.ToastMessage(context, "一次最多只能选取5个客户报备");
				} else {
					holder.cb.toggle();
					ReportCustomerOtherAdapter.getIsSelected().put(position, holder.cb.isChecked());
					if(holder.cb.isChecked()) {
						checkNum++;
					} else {
						checkNum--;
					}
					txt_report_customer.setText("(已选择" + checkNum + "个)");
				}
			}
		});
		
		edt_search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Each keystroke rebuilds both adapters from the filtered copies, which clears the
				// selection. The full lists stay unchanged for the next search.
				checkNum = 0;
				txt_report_customer.setText("(已选择" + checkNum + "个)");
				List<CustomerBean> listSearch = search(s.toString(),list);
				setAdapter(listSearch);
				List<CustomerBean> listOtherSearch = search(s.toString(),listOther);
				setAdapterOther(listOtherSearch);
				
			}
		});
		// Pulling down restarts the whole load chain; the refresh indicator is cleared in
		// houseReportCustomer's Handler.
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				houseSmartMatchCustomerPurpose();
			}
		});
	}
	PullToRefreshScrollView mPullRefreshScrollView;
	
	/**
	 * Pattern.quote makes every character literal, so "+86" or "(" match as typed. An all-digit
	 * query is searched as a substring of the phone, any other query as a substring of the name.
	 * Example: "138" keeps a customer with tel "13812345678". An empty query is not all digits,
	 * and the empty pattern finds a match in any name, so every row is kept.
	 */
	List search(String query,List<CustomerBean> list) {
		List results = new ArrayList();
		Pattern pattern = Pattern.compile(Pattern.quote(query));
		if(isInt(query)) {
			for(int i=0;i<list.size();i++) {
				Matcher matcher = pattern.matcher(list.get(i).getTel());
				if(matcher.find()) {
					results.add(list.get(i));
				}
			}
		}	else {
			for(int i=0;i<list.size();i++) {
				Matcher matcher = pattern.matcher(list.get(i).getName());
				if(matcher.find()) {
					results.add(list.get(i));
				}
			}
		}
		
		return results;
	}
	
	/**
	 * matches() needs the whole string to be digits, so "12a" returns false and is searched by
	 * name. The text is never parsed into a number, so long digit strings cannot overflow.
	 */
	static boolean isInt(String str) {
	    Pattern pattern = Pattern.compile("[0-9]+");
	    Matcher m = pattern.matcher(str);
	    return m.matches();
	}
	
	/**
	 * A new adapter is built from the given list each time, so the row positions used by the
	 * selection map refer to that list, which may be a filtered one.
	 */
	void setAdapter(List<CustomerBean> list) {
		reportCustomerAdapter = new ReportCustomerAdapter(context, list);
		lv_customer.setAdapter(reportCustomerAdapter);
		Utils.setListViewHeight(lv_customer);
	}
	
	void setAdapterOther(List<CustomerBean> listOther) {
		reportCustomerOtherAdapter = new ReportCustomerOtherAdapter(context, listOther);
		lv_customer_other.setAdapter(reportCustomerOtherAdapter);
		Utils.setListViewHeight(lv_customer_other);
	}
	
	void initView() {
		context = ReportCustomerActivity.this;
		dialog = new LoadingDialog(context);
		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		btn_back = (Button) findViewById(R.id.btn_back);
		txt_title.setText("报备客户");
		img_back.setVisibility(View.VISIBLE);
		lv_add_customer = (LinearLayout) findViewById(R.id.lv_add_customer);
		lv_customer = (ListView) findViewById(R.id.lv_customer);
		lv_customer_other = (ListView) findViewById(R.id.lv_customer_other);
		btn_report = (Button) findViewById(R.id.btn_report);
		txt_floor = (TextView) findViewById(R.id.txt_floor);
		txt_report_customer = (TextView) findViewById(R.id.txt_report_customer);
		edt_search = (EditText) findViewById(R.id.edt_search);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// AddCustomerActivity is started for a result; onActivityResult reloads the lists when the
		// result code equals this same constant.
		case R.id.lv_add_customer:
			intent = new Intent(context, AddCustomerActivity.class);
			intent.putExtra("fid", fid);
			startActivityForResult(intent, ReturnIntBean.RETURN_ADD_CUSTOMER);
			break;
		case R.id.btn_report:
			// Names and phones are appended in step, so the nth name belongs to the nth phone.
			// Rows from the second list come first. Example: checking A (111) there and B (222) in
			// the first list sends "A,B" and "111,222".
			StringBuffer name = new StringBuffer();
			StringBuffer tel = new StringBuffer();
			if(reportCustomerOtherAdapter != null) {
				HashMap<Integer, Boolean> map = ReportCustomerOtherAdapter.getIsSelected();
				// Map keys are row positions and are read back as indexes into the adapter's rows,
				// which after a search are the filtered ones. Every position needs an entry, or
				// unboxing fails.
				for (int i = 0; i < map.size(); i++) {
					if(map.get(i)) {
						if (name.length() == 0) {
							name.append(reportCustomerOtherAdapter.getItem(i).getName());
							tel.append(reportCustomerOtherAdapter.getItem(i).getTel());
						} else {
							name.append("," + reportCustomerOtherAdapter.getItem(i).getName());
							tel.append("," + reportCustomerOtherAdapter.getItem(i).getTel());
						}
					}
				}
			}
			if(reportCustomerAdapter != null) {
				HashMap<Integer, Boolean> map = ReportCustomerAdapter.getIsSelected();
				for (int i = 0; i < map.size(); i++) {
					if(map.get(i)) {
						if (name.length() == 0) {
							name.append(reportCustomerAdapter.getItem(i).getName());
							tel.append(reportCustomerAdapter.getItem(i).getTel());
						} else {
							name.append("," + reportCustomerAdapter.getItem(i).getName());
							tel.append("," + reportCustomerAdapter.getItem(i).getTel());
						}
					}
				}
			}
			
			// An empty name buffer means no row was checked in either list, so nothing is sent.
			if("".equals(name.toString())) {
				UIHelper.ToastMessage(context, "请选择报备客户");
			} else {
				dialog.show();
				report(name.toString(),tel.toString());
			}
			break;
		case R.id.btn_back:
			AppManager.getAppManager().finishActivity();
			break;
		}
	}
	
	/**
	 * 客户定向匹配  报备客户
	 */
	private void houseSmartMatchCustomerPurpose() {
		// houseReportCustomer is called before this reply is even checked, so the second list
		// reloads and the loading dialog closes even when this fetch fails. On success the list is
		// refilled, its adapter is rebuilt and checkNum goes back to 0.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				houseReportCustomer();
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if ("true".equals(jsonObj.optString("Success"))) {
							JSONArray jsonArray = new JSONArray(jsonObj.getString("Result"));
							list.clear();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject temp = jsonArray.getJSONObject(i);
								CustomerBean customerBean = new CustomerBean();
								customerBean.setName(temp.getString("Name"));
								customerBean.setTel(temp.getString("Tel"));
								list.add(customerBean);
							}
							reportCustomerAdapter = new ReportCustomerAdapter(context,list);
							lv_customer.setAdapter(reportCustomerAdapter);
							checkNum = 0;
							txt_report_customer.setText("(已选择" + checkNum + "个)");
							Utils.setListViewHeight(lv_customer);
						} else {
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
		// AppException becomes what = -1 with the exception as obj; the finally block makes sure a
		// message is always posted, so the Handler always runs and the chain continues.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) getApplication();
					String jsonMsg = ac.houseSmartMatchCustomerPurpose(ac.getProperty("api_key"),fid);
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
	
	/**
	 * 获取客户
	 */
	private void houseReportCustomer() {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// The refresh indicator is stopped here, not in the first fetch, because this
				// reply is the last one in the chain.
				if(mPullRefreshScrollView.isRefreshing()) {
					mPullRefreshScrollView.onRefreshComplete();
				}
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if ("true".equals(jsonObj.optString("Success"))) {
							JSONArray jsonArray = new JSONArray(jsonObj.getString("Result"));
							listOther.clear();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject temp = jsonArray.getJSONObject(i);
								CustomerBean customerBean = new CustomerBean();
								customerBean.setName(temp.getString("Name"));
								customerBean.setTel(temp.getString("Tel"));
								listOther.add(customerBean);
							}
							reportCustomerOtherAdapter = new ReportCustomerOtherAdapter(context,listOther);
							lv_customer_other.setAdapter(reportCustomerOtherAdapter);
							Utils.setListViewHeight(lv_customer_other);
						} else {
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
					// Requests a single page of up to 20000 records, starting from record index 1.
					int index=1;//列表中的第一条记录索引值
					int pagesize=20000;//返回数据数量
					String jsonMsg = ac.houseReportCustomer(ac.getProperty("api_key"),fid,index,pagesize);
							msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					// The loading dialog opened before the chain started is closed here, before
					// the reply is posted, whatever the outcome.
					if(dialog.isShowing())
						dialog.dismiss();
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * 报备
	 */
	private void report(final String name,final String tel) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						// Success is read as the Message field being the text "null". Any other
						// text is treated as an error list separated by '|', which the dialog
						// shows one entry per line.
						if ("null".equals(jsonObj.getString("Message").toString()) ) {
							UIHelper.ToastMessage(context, "报备成功");
							if(type == 2) {
								Intent intent =new Intent(context, HouseDetailActivity.class);
								intent.putExtra("fid", fid);
								startActivity(intent);
							}
							AppManager.getAppManager().finishActivity();
						} else {
							CustomDialog.Builder ibuilder = new CustomDialog.Builder(context);
							ibuilder.setTitle("提示");
							ibuilder.setMessage(jsonObj.getString("Message").replace("|", "\n"));
							// Confirming the error dialog reloads both lists through onSureClick.
							ibuilder.setPositiveButton("确定", new onSureClick());
							ibuilder.create().show();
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
					String jsonMsg = ac.report(ac.getProperty("api_key"),tel, name, areacode, 
							fid, "", "", "");
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					if(dialog.isShowing())
						dialog.dismiss();
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * 刷新页面
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This checks resultCode, not requestCode, so the reload happens only when the child
		// activity returns with RETURN_ADD_CUSTOMER as its result.
		if(resultCode == ReturnIntBean.RETURN_ADD_CUSTOMER) {
			dialog.show();
			houseSmartMatchCustomerPurpose();
		}
	}
	
	/**
	 * 重新获取客户
	 *
	 */
	class onSureClick implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialogInterface, int arg1) {
			dialogInterface.dismiss();
			dialog.show();
			houseSmartMatchCustomerPurpose();
		}
	}
}

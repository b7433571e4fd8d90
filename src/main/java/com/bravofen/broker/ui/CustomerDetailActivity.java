/*
 * Shows one customer's details and lets the broker edit, call, text or report a house for that
 * customer; the customer is chosen by the "cid" intent extra. onCreate starts three background
 * requests: the profile, the reported-house list and the matching-house count. Each worker thread
 * posts a Message to a Handler built on the UI thread: what 0 carries the JSON string and -1
 * carries the AppException. The handlers parse the reply and fill the views. Action views get
 * their click listeners only after the profile reply parses. Two full-screen popups respond to
 * group clicks whose state does not expand.
 */
package com.bravofen.broker.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.adapter.CustomerDetailAdapter;
import com.bravofen.broker.base.BaseActivity;
import com.bravofen.broker.bean.CustomerBean;
import com.bravofen.broker.bean.ReturnIntBean;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.utils.Utils;
import com.bravofen.broker.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerDetailActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * pop is toggled for group states outside the listed cases and pop1 only for state 9. Both are
	 * built in onCreate, before any group can exist.
	 */
	PopupWindow pop,pop1;
	private Context context;
	private LoadingDialog dialog;
	private TextView txt_title, txt_done, txt_name, txt_phone,
			txt_havePurposes, txt_house_cuont;
	private ImageView img_back, img_phone, img_sms;
	/**
	 * Reused for each report-house launch from onClick.
	 */
	Intent intent;
	/**
	 * Set only by a successful profile reply and passed to the edit screen; it stays null until
	 * then.
	 */
	CustomerBean customerBean;
	/**
	 * Customer id from the launching intent. It is -1 when the extra is absent, and then no
	 * request is sent.
	 */
	int cid;
	private Button btn_back, btn_done;
	private LinearLayout lv_report;
	private ExpandableListView ev_customer_detail;
	private CustomerDetailAdapter customerDetailAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_detail);

		// initView must run first, because it sets context and the loading dialog that the
		// requests and toasts below use.
		initView();

		try {
			cid = getIntent().getIntExtra("cid", -1);
			// With no cid or no network nothing is fetched, so the edit, call, SMS and report
			// views never get click listeners.
			if (cid != -1) {
				if (!Utils.isNetworkConnected(this)) {
					UIHelper.ToastMessage(context, getResources().getString(
							R.string.connected));
				} else {
					// The three requests run at once on separate threads. Only getCustomerDetails
					// dismisses this dialog, whatever order the replies arrive in.
					dialog.show();
					getCustomerDetails();
					getCustomerReportHouseList();
					customerPurposeSmartMatchHouseCount();
				}
			}
		} catch (Exception e) {
		}

		btn_back.setOnClickListener(this);

		View view = LayoutInflater.from(context).inflate(
				R.layout.customer_dialog, null);
		Button btn_dismiss = (Button) view.findViewById(R.id.btn_dismiss);
		btn_dismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pop.dismiss();
			}
		});

		// Both popups are full-screen and focusable, so they take key input
		// while shown.
		pop = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
		pop.setBackgroundDrawable(new BitmapDrawable());// 响应返回键必须的语句。
		pop.setFocusable(true);

		// Any key event that reaches the popup content dismisses the popup. Returning false lets
		// the event go on to other handlers.
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				return false;
			}
		});
		
		View view1 = LayoutInflater.from(context).inflate(
				R.layout.customer_dialog1, null);
		 // Reuses the local variable to wire the dismiss button of the second layout.
		 btn_dismiss = (Button) view1.findViewById(R.id.btn_dismiss);
		btn_dismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pop1.dismiss();
			}
		});

		pop1 = new PopupWindow(view1, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
		pop1.setBackgroundDrawable(new BitmapDrawable());// 响应返回键必须的语句。
		pop1.setFocusable(true);

		view1.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (pop1.isShowing()) {
					pop1.dismiss();
				}
				return false;
			}
		});
		

		// Returning true consumes the click and blocks the default expand or collapse; returning
		// false allows it. States 1, 2, 3 and 5 expand normally, 6 and 7 do nothing, 9 toggles
		// pop1, and every other state toggles pop. For example, a group in state 4 opens pop
		// centred on lv_customer_detail, and a second tap closes it.
		ev_customer_detail.setGroupIndicator(null);
		ev_customer_detail.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View view,
					int groupPosition, long id) {
				boolean b = false;
				int state = customerDetailAdapter.getGroup(groupPosition)
						.getState();
				switch (state) {
				case 1:
				case 2:
				case 3:
				case 5:
					b = false;
					break;
				case 6:
				case 7:
					b = true;
					break;
				case 9:
					if (pop1.isShowing()) {
						pop1.dismiss();
					} else {
						pop1.showAtLocation(
								(View) findViewById(R.id.lv_customer_detail),
								Gravity.CENTER, 0, 0);
					}
					b = true;
					break;
				default:
						if (pop.isShowing()) {
							pop.dismiss();
						} else {
							pop.showAtLocation(
									(View) findViewById(R.id.lv_customer_detail),
									Gravity.CENTER, 0, 0);
						}
						b = true;
					break;
				}
				return b;
			}
		});
	}

	/**
	 * Binds the views and sets the title bar texts. "编辑" labels the done button, which onClick
	 * routes to the update screen.
	 */
	void initView() {
		context = this;
		dialog = new LoadingDialog(context);

		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		btn_back = (Button) findViewById(R.id.btn_back);
		txt_done = (TextView) findViewById(R.id.txt_done);
		btn_done = (Button) findViewById(R.id.btn_done);
		txt_title.setText("客户详情");
		txt_done.setText("编辑");
		img_back.setVisibility(View.VISIBLE);
		txt_name = (TextView) findViewById(R.id.txt_name);
		txt_phone = (TextView) findViewById(R.id.txt_phone);
		lv_report = (LinearLayout) findViewById(R.id.lv_report);
		ev_customer_detail = (ExpandableListView) findViewById(R.id.ev_customer_detail);
		img_sms = (ImageView) findViewById(R.id.img_sms);
		img_phone = (ImageView) findViewById(R.id.img_phone);
		txt_havePurposes = (TextView) findViewById(R.id.txt_havePurposes);
		txt_house_cuont = (TextView) findViewById(R.id.txt_house_cuont);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_done:
			Intent intent = new Intent(context, UpdateCustomerActivity.class);
			intent.putExtra("customerBean", customerBean);
			startActivityForResult(intent, ReturnIntBean.RETURN_UPDATE_CUSTOMER);
			break;
		// ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
		case R.id.img_phone:
			Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ txt_phone.getText()));
			startActivity(dialIntent);
			break;
		case R.id.img_sms:
			// The smsto URI opens a message compose screen addressed to the shown number.
			Uri uri = Uri.parse("smsto:" + txt_phone.getText());
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
			startActivity(sendIntent);
			break;
		// Passes cid, plus the displayed name and phone as CharSequence extras, to the report
		// screen.
		case R.id.lv_report:
			this.intent = new Intent(context, ReportHouseActivity.class);
			this.intent.putExtra("cid", cid);
			this.intent.putExtra("name", txt_name.getText());
			this.intent.putExtra("tel", txt_phone.getText());
			startActivity(this.intent);
			break;
		case R.id.btn_back:
			AppManager.getAppManager().finishActivity();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode is compared, so any child that finishes with RETURN_UPDATE_CUSTOMER
		// triggers a profile reload.
		if (ReturnIntBean.RETURN_UPDATE_CUSTOMER == resultCode) {
			dialog.show();
			getCustomerDetails();
		}
	}

	private void getCustomerDetails() {
		// Built on the calling UI thread, so handleMessage runs there and can touch views while
		// the request runs on a worker thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						// Success is compared as the string "true". A missing field or any other
						// value goes to the toast showing the server's Message.
						if (("true").equals(jsonObj.optString("Success"))) {
							JSONObject temp = new JSONObject(jsonObj
									.getString("Result"));
							customerBean = new CustomerBean();
							customerBean.setCid(cid);
							customerBean.setName(temp.getString("Nick"));
							customerBean.setTel(temp.getString("Tel"));
							customerBean.setPrice(temp.getString("Price"));
							customerBean.setArea(temp.getString("Area"));
							customerBean.setHousetype(temp
									.getString("HouseType"));
							txt_name.setText(temp.getString("Nick"));
							txt_phone.setText(temp.getString("Tel"));
							// Listeners are attached here, after customerBean is built, so the
							// edit action never sends a null bean.
							btn_done.setOnClickListener(CustomerDetailActivity.this);
							lv_report.setOnClickListener(CustomerDetailActivity.this);
							img_sms.setOnClickListener(CustomerDetailActivity.this);
							img_phone.setOnClickListener(CustomerDetailActivity.this);
							// Joins the non-empty parts with commas. For example, Price "150",
							// AreaName "" and HouseType "B" give "150元,B". If all three are empty,
							// the earlier text is kept.
							if (1 == temp.getInt("HavePurposes")) {
								String str = "";
								if (!("").equals(temp.getString("Price"))) {
									str += temp.getString("Price") + "元";
								}
								if (!("").equals(temp.getString("AreaName"))) {
									if(("").equals(str)) {
										str += temp.getString("AreaName");
									} else {
										str += ","+temp.getString("AreaName");
									}
								}
								if (!("").equals(temp.getString("HouseType"))) {
									if(("").equals(str)) {
										str += temp.getString("HouseType");
									} else {
										str += ","+temp.getString("HouseType");
									}
								}
								if (!("").equals(str)) {
									txt_havePurposes.setText(str);
								}
							}
						} else {
							UIHelper.ToastMessage(context, jsonObj.optString("Message"));
						}
					} catch (Exception e) {
						UIHelper.ToastMessage(context, "解析异常");
					}
				} else {
					UIHelper.ToastMessage(context, getResources().getString(
							R.string.exception_name));
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {

					AppContext ac = (AppContext) getApplication();
					String jsonMsg = ac.getCustomerDetails(
							ac.getProperty("api_key"), cid);
					msg.what = 0;
					msg.obj = jsonMsg;

				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					// The finally block dismisses the dialog whether the call returned or threw,
					// before the result is posted.
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	private void getCustomerReportHouseList() {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if (("true").equals(jsonObj.optString("Success"))) {
							JSONArray jsonArray = new JSONArray(jsonObj
									.getString("Result"));
							List<CustomerBean> list = new ArrayList<CustomerBean>();

							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject temp = jsonArray.getJSONObject(i);
								CustomerBean customerBean = new CustomerBean();
								customerBean.setCid(temp.getInt("Cid"));
								customerBean.setFid(temp.getInt("Fid"));
								customerBean.setFloor(temp.getString("Floor"));
								customerBean.setReportTime(temp
										.getString("ReportTime"));
								customerBean.setState(temp.getInt("State"));
								list.add(customerBean);
							}
							// A new adapter replaces any earlier one. An empty Result array gives
							// an empty list with no groups.
							customerDetailAdapter = new CustomerDetailAdapter(
									context, list);
							ev_customer_detail.setAdapter(customerDetailAdapter);
							// The first group is expanded under the same rule that lets clicks
							// expand a group: states 1, 2, 3 and 5.
							if (list.size() > 0) {
								int state = list.get(0).getState();
								switch (state) {
								case 1:
								case 2:
								case 3:
								case 5:
									ev_customer_detail.expandGroup(0);
									break;
								default:
									break;
								}
							}
						} else {
							UIHelper.ToastMessage(context, jsonObj.optString("Message"));
						}
					} catch (Exception e) {
						UIHelper.ToastMessage(context, "解析异常");
					}
				} else {
					UIHelper.ToastMessage(context, getResources().getString(
							R.string.exception_name));
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {

					AppContext ac = (AppContext) getApplication();
					String jsonMsg = ac.getCustomerReportHouseList(
							ac.getProperty("api_key"), cid);
					msg.what = 0;
					msg.obj = jsonMsg;

				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {

					// No dialog handling here, because the profile request owns the loading
					// dialog.
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	private void customerPurposeSmartMatchHouseCount() {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if (("true").equals(jsonObj.optString("Success"))) {
							// A Result of 3 shows "3楼盘可推荐". Zero or negative counts leave the text
							// unchanged.
							if(jsonObj.getInt("Result")>0) {
								txt_house_cuont.setText(
										jsonObj.getInt("Result")+"楼盘可推荐");
							}
						} else if (("false").equals(jsonObj.optString("Success"))) {
							UIHelper.ToastMessage(context, jsonObj.optString("Message"));
						}
					} catch (Exception e) {
						UIHelper.ToastMessage(context, "解析异常");
					}
				} else {
					UIHelper.ToastMessage(context, getResources().getString(
							R.string.exception_name));
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {

					AppContext ac = (AppContext) getApplication();
					// Besides the api key, it also sends the stored areacode property with the
					// cid.
					String jsonMsg = ac.customerPurposeSmartMatchHouseCount(
							ac.getProperty("api_key"),
							ac.getProperty("areacode"), cid);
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
}

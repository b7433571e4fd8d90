/*
 * Registration screen that checks the real name, phone, SMS code, password and optional invitation
 * code, then registers on a background thread and hands the reply to the UI thread through a
 * Handler. Fields such as edt_phone, btn_send_code, context, dialog and app, and the methods
 * sendCode and checkPhone, come from SmsCodeActivity. A successful reply stores the returned
 * api_key and opens MainActivity. Overriding requestCode routes SMS code requests to the
 * registration call.
 */
package com.bravofen.broker.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.bean.ReturnIntBean;
import com.bravofen.broker.utils.StringUtils;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.widget.CleanableEditText;
import com.bravofen.broker.widget.LoadingDialog;

import org.json.JSONObject;

/**
 * 注册
 *
 */
public class RegisterActivity extends SmsCodeActivity implements View.OnClickListener {

	private TextView txt_title;
	private TextView txt_done;
	private ImageView img_back;
	private Button btn_back;
	private Button btn_done;
	private Button btn_contacts;

	private EditText edt_user;
	private CleanableEditText edt_password;
	private EditText edt_validatecode;
	private EditText edt_code;
	private TextView txt_phone;

	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// initView must run before the listeners below, because it assigns the buttons and text
		// view they are attached to.
		initView();

		btn_back.setOnClickListener(this);
		btn_done.setOnClickListener(this);
		btn_send_code.setOnClickListener(this);
		btn_contacts.setOnClickListener(this);
		txt_phone.setOnClickListener(this);
	}

	void initView() {
		// These inherited fields are set here, before any click handler or worker thread reads
		// them.
		context = this;
		dialog = new LoadingDialog(context);
		app = (AppContext) getApplication();
		txt_title = (TextView) this.findViewById(R.id.txt_title);
		img_back = (ImageView) this.findViewById(R.id.img_back);
		btn_back = (Button) this.findViewById(R.id.btn_back);
		txt_done = (TextView) this.findViewById(R.id.txt_done);
		btn_done = (Button) this.findViewById(R.id.btn_done);
		txt_title.setText("注册");
		txt_done.setText("完成");
		img_back.setVisibility(View.VISIBLE);

		edt_user = (EditText) findViewById(R.id.edt_user);
		edt_password = (CleanableEditText) findViewById(R.id.edt_pwd);
		edt_phone = (EditText) findViewById(R.id.edt_phone);
		edt_validatecode = (EditText) findViewById(R.id.edt_validatecode);
		edt_code = (EditText) findViewById(R.id.edt_code);
		btn_send_code = (Button) findViewById(R.id.btn_send_code);
		btn_contacts = (Button) findViewById(R.id.btn_contacts);
		txt_phone = (TextView) findViewById(R.id.txt_phone);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_phone:
			intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + "4000000000"));
			startActivity(intent);
			break;
		case R.id.btn_send_code:
			sendCode();
			break;
		case R.id.btn_contacts:
			intent = new Intent(context, ContactsActivity.class);
			// The reply is matched in onActivityResult by result code, not request code, so the
			// contacts screen must finish with RETURN_CONTACTS as its result.
			startActivityForResult(intent, ReturnIntBean.RETURN_CONTACTS);
			break;
		case R.id.btn_back:
			AppManager.getAppManager().finishActivity();
			break;
		case R.id.btn_done:
			String realname = edt_user.getText().toString();
			if ("".equals(realname) || realname == null) {
				UIHelper.ToastMessage(context, "真实姓名不能空");
				return;
			} else if (realname.length() > 4) {
				UIHelper.ToastMessage(context, "真实姓名不能超过4个字");
				return;
			} else if (!realname.matches("[\u4e00-\u9fa5]*")) {
				UIHelper.ToastMessage(context, "真实姓名必须是中文名字");
				return;
			}
			String tel = edt_phone.getText().toString();
			if (!checkPhone(tel)) {
				return;
			}

			String validatecode = edt_validatecode.getText().toString();
			if ("".equals(validatecode)) {
				UIHelper.ToastMessage(context, "验证码不能为空");
				return;
			}
			String pwd = edt_password.getText().toString();
			// 6-20 printable ASCII characters
			if (!pwd.matches("[\\x21-\\x7E]{6,20}")) {
				UIHelper.ToastMessage(context, "密码格式不对");
				return;
			}
			String code = edt_code.getText().toString();
			// An empty invitation code is allowed; a non-empty one must pass StringUtils.isPhone.
			if (!"".equals(code) && !StringUtils.isPhone(code)) {
				UIHelper.ToastMessage(context, "邀请码为11位手机号码");
				return;
			}

			register(realname, tel, pwd, validatecode, code);
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == ReturnIntBean.RETURN_CONTACTS) {
			// Spaces are removed from the picked number, so "138 0000 0000" becomes "13800000000";
			// data and its "phone" extra are read without a null check.
			edt_code.setText(data.getExtras().getString("phone").replace(" ", ""));
		}
	}

	/**
	 * 注册
	 */
	private void register(final String realname, final String tel,
			final String pwd, final String validatecode, final String code) {
		// Created inside onClick on the main thread, so handleMessage runs there and can show
		// toasts and start activities.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {

						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						// optString turns a JSON boolean true into "true", so both a boolean and a
						// string value match.
						if ("true".equals(jsonObj.optString("Success"))) {
							UIHelper.ToastMessage(context, "注册成功");
							app.setProperty("api_key",
									jsonObj.getString("Result"));
							Intent intent = new Intent(context,
									MainActivity.class);
							startActivity(intent);
							// Closing the registration screen after starting MainActivity keeps it
							// out of the back stack.
							AppManager.getAppManager().finishActivity();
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
		// The network call runs off the main thread; what 0 carries the reply text and -1 carries
		// the AppException, which the handler reports with a generic message.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					String jsonMsg = app.register(realname, tel, pwd,
							validatecode, code,
							app.getProperty("areacode"));
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	String requestCode(String tel) throws AppException {
		// Requests the SMS code through the registration-specific call rather than any other code
		// endpoint.
		return app.getRegisterCode(tel);
	}
}

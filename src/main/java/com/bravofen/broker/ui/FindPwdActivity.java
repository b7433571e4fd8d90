/*
 * Resets a forgotten password. The inherited sendCode requests an SMS code through getFindPwdCode.
 * The done button then checks the phone number, the code and the new password format, and sends
 * all three on a worker thread. A main-thread Handler parses the reply. Success closes the screen;
 * a server refusal or a parse error leaves it open with a toast, so the user can correct the input
 * and retry.
 */
package com.bravofen.broker.ui;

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
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.widget.CleanableEditText;
import com.bravofen.broker.widget.LoadingDialog;

import org.json.JSONObject;

/**
 * 找回密码: phone, SMS code and a new password; on success back to the login screen.
 */
public class FindPwdActivity extends SmsCodeActivity implements View.OnClickListener {

	private TextView txt_title;
	private TextView txt_done;
	private ImageView img_back;
	private Button btn_back;
	private Button btn_done;

	private EditText edt_validatecode;
	private CleanableEditText edt_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pwd);
		initView();

		btn_back.setOnClickListener(this);
		btn_done.setOnClickListener(this);
		btn_send_code.setOnClickListener(this);
	}

	void initView() {
		// These assignments fill the fields used by SmsCodeActivity's checkPhone, sendCode and
		// getCode. They must come before the listeners are set in onCreate.
		context = this;
		dialog = new LoadingDialog(context);
		app = (AppContext) getApplication();
		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		btn_back = (Button) findViewById(R.id.btn_back);
		txt_done = (TextView) findViewById(R.id.txt_done);
		btn_done = (Button) findViewById(R.id.btn_done);
		txt_title.setText("找回密码");
		txt_done.setText("完成");
		img_back.setVisibility(View.VISIBLE);

		edt_phone = (EditText) findViewById(R.id.edt_phone);
		edt_validatecode = (EditText) findViewById(R.id.edt_validatecode);
		edt_password = (CleanableEditText) findViewById(R.id.edt_pwd);
		btn_send_code = (Button) findViewById(R.id.btn_send_code);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send_code:
			sendCode();
			break;
		case R.id.btn_back:
			AppManager.getAppManager().finishActivity();
			break;
		case R.id.btn_done:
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
			// 6-20 printable ASCII characters, as at registration
			if (!pwd.matches("[\\x21-\\x7E]{6,20}")) {
				UIHelper.ToastMessage(context, "密码格式不对");
				return;
			}
			// The dialog shown here is dismissed in the worker's finally block, whatever the
			// outcome.
			dialog.show();
			findPwd(tel, validatecode, pwd);
			break;
		}
	}

	/**
	 * 重置密码
	 */
	private void findPwd(final String tel, final String validatecode,
			final String pwd) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if ("true".equals(jsonObj.optString("Success"))) {
							UIHelper.ToastMessage(context, "密码重置成功");
							// The login screen is still below this one.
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
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// Unlike the phone change, no stored api_key is sent; the call carries only
					// the phone, the code and the new password.
					String jsonMsg = app.findPwd(tel, validatecode, pwd);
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

	@Override
	String requestCode(String tel) throws AppException {
		// The reset flow asks the server for its code with getFindPwdCode rather than the
		// registration call.
		return app.getFindPwdCode(tel);
	}
}

/*
 * Base for the screens that request an SMS code. A subclass's initView fills the package-private
 * fields, and its requestCode says which server call sends the code. sendCode checks the phone
 * number, shows the dialog and calls getCode. getCode runs requestCode on a worker thread and
 * posts the reply to a main-thread Handler. On success, that Handler disables the button and
 * starts the 60-second timer, whose onFinish enables the button again.
 */
package com.bravofen.broker.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.R;
import com.bravofen.broker.base.BaseActivity;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.widget.LoadingDialog;

import org.json.JSONObject;

/**
 * 发送短信验证码的页面（注册、找回密码、更换手机号）：手机号检查、请求验证码和60秒倒计时。
 * Subclasses set the fields in their initView and say which code the server sends.
 */
public abstract class SmsCodeActivity extends BaseActivity {

	/**
	 * These fields are null until a subclass's initView assigns them. sendCode, checkPhone and the
	 * timer all read them.
	 */
	Button btn_send_code;
	EditText edt_phone;

	LoadingDialog dialog;
	Context context;

	AppContext app;

	/** 请求服务器给tel发验证码 */
	abstract String requestCode(String tel) throws AppException;

	/** 手机号码检查，不通过时提示原因 */
	boolean checkPhone(String tel) {
		if ("".equals(tel)) {
			UIHelper.ToastMessage(context, "手机号码不能为空");
			return false;
		} else if (tel.length() != 11) {
			UIHelper.ToastMessage(context, "手机号码位数不对");
			return false;
		}
		return true;
	}

	/** 获取验证码按钮 */
	void sendCode() {
		String phone = edt_phone.getText().toString();
		if (!checkPhone(phone)) {
			return;
		}
		// The dialog is dismissed in the worker's finally block, so it closes after both success
		// and failure.
		dialog.show();
		getCode(phone);
	}

	/**
	 * Locks the send-code button for 60 s and ticks once per second. The label shows whole seconds
	 * left, so 59400 ms shows 59.
	 */
	CountDownTimer timer = new CountDownTimer(60000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			btn_send_code.setText("重新发送(" + millisUntilFinished / 1000 + ")");
		}

		@Override
		public void onFinish() {
			btn_send_code.setText("获取验证码");
			btn_send_code.setEnabled(true);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further onTick and onFinish calls from reaching the button of a
		// destroyed screen.
		timer.cancel();
	}

	/**
	 * 获取验证码
	 */
	private void getCode(final String tel) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if ("true".equals(jsonObj.optString("Success"))) {
							UIHelper.ToastMessage(context, "验证码发送成功");
							// The button is disabled only after the server reports success, so a
							// failed send can be retried right away.
							btn_send_code.setEnabled(false);
							// The button label counts down from here. onFinish restores the label
							// and re-enables the button after 60000 ms.
							timer.start();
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
					// requestCode runs on this worker thread, so a subclass's implementation may
					// block on the network.
					String jsonMsg = requestCode(tel);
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

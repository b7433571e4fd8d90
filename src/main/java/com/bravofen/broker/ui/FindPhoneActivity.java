/*
 * Changes the account's phone number in two steps. The inherited sendCode asks for an SMS code,
 * using getRegisterCode through the requestCode hook. The done button then checks the phone number
 * and code and sends both with the stored api_key through a worker thread. A main-thread Handler
 * reads the JSON reply. Only when Success is "true" is the new number saved as the tel property,
 * with result RETURN_PHONE set before closing. Any other reply leaves the screen open and shows
 * the server's Message.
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
import com.bravofen.broker.bean.ReturnIntBean;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.widget.LoadingDialog;

import org.json.JSONObject;

/**
 * 更换手机号: the new phone and its SMS code; on success the stored tel changes and MeFragment gets
 * result RETURN_PHONE.
 */
public class FindPhoneActivity extends SmsCodeActivity implements View.OnClickListener {

	private TextView txt_title;
	private TextView txt_done;
	private ImageView img_back;
	private Button btn_back;
	private Button btn_done;

	private EditText edt_validatecode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_phone);
		initView();

		btn_back.setOnClickListener(this);
		btn_done.setOnClickListener(this);
		// The send-code button is routed through this class's onClick to the inherited sendCode,
		// like the other two buttons.
		btn_send_code.setOnClickListener(this);
	}

	void initView() {
		// initView fills the fields that SmsCodeActivity reads (context, dialog, app, edt_phone,
		// btn_send_code). It runs in onCreate before any listener is set, so no click can reach
		// those fields while they are null.
		context = this;
		dialog = new LoadingDialog(context);
		app = (AppContext) getApplication();
		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		btn_back = (Button) findViewById(R.id.btn_back);
		txt_done = (TextView) findViewById(R.id.txt_done);
		btn_done = (Button) findViewById(R.id.btn_done);
		txt_title.setText("更换手机号");
		txt_done.setText("完成");
		img_back.setVisibility(View.VISIBLE);

		edt_phone = (EditText) findViewById(R.id.edt_phone);
		edt_validatecode = (EditText) findViewById(R.id.edt_validatecode);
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
			// checkPhone has already shown its own reason, so this branch only stops.
			if (!checkPhone(tel)) {
				return;
			}
			String validatecode = edt_validatecode.getText().toString();
			// Only emptiness is checked here; the code's value is left to the server's reply.
			if ("".equals(validatecode)) {
				UIHelper.ToastMessage(context, "验证码不能为空");
				return;
			}
			// The dialog is shown before the worker starts, and the worker's finally block
			// dismisses it.
			dialog.show();
			updateTel(tel, validatecode);
			break;
		}
	}

	/**
	 * 更换手机号
	 */
	private void updateTel(final String tel, final String validatecode) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if ("true".equals(jsonObj.optString("Success"))) {
							UIHelper.ToastMessage(context, "手机号更换成功");
							// The stored tel property changes only after the server reports
							// success. A failed change leaves the old number in place.
							app.setProperty("tel", tel);
							// No Intent data is attached; the new number is available from the
							// app's tel property.
							setResult(ReturnIntBean.RETURN_PHONE);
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
					// The stored api_key property is sent together with the new number and the
					// code.
					String jsonMsg = app.updateTel(app.getProperty("api_key"),
							tel, validatecode);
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
		// The SMS code for a new number is requested with getRegisterCode.
		return app.getRegisterCode(tel);
	}
}

/*
 * Signs a user in with a phone number or user name and a password, then registers this device's
 * push client id under the returned key before opening the main screen. A tap on the login button
 * checks both fields, shows the loading dialog and runs login on a worker thread. Its Handler
 * parses the JSON reply on the main thread and, on success, chains into setClientId, which repeats
 * the same worker-thread-plus-Handler pattern. The loading dialog stays up across both requests
 * and is closed on a failure or when the second request returns. Register and forgot-password taps
 * just open their own screens.
 */
package com.bravofen.broker.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.base.BaseActivity;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.widget.CleanableEditText;
import com.bravofen.broker.widget.LoadingDialog;
import com.igexin.sdk.PushManager;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private TextView txt_title;
    private TextView txt_register;
    private TextView txt_forget_password;
    private Button btn_login;
    private EditText edt_user;
    private CleanableEditText edt_password;
    Context context;
    AppContext app;
    Intent intent;
    private LoadingDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // initView sets context, app and dialog, which onClick and both requests read, so it has
        // to run before any listener can fire.
        initView();
        txt_register.setOnClickListener(this);
        txt_forget_password.setOnClickListener(this);
        btn_login.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_register:
			intent = new Intent(context, RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.txt_forget_password:
			intent = new Intent(context, FindPwdActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_login:
			final String tel = edt_user.getText().toString();
			// The user field is checked before the password, so with both empty only the user-name
			// toast appears; whitespace-only input is not empty and is sent exactly as typed.
			if("".equals(tel)){
				UIHelper.ToastMessage(context, "用户名/手机号码不能为空");
			}else{
				String pwd = edt_password.getText().toString();
				if("".equals(pwd)){
					UIHelper.ToastMessage(context, "密码不能为空");
				}else{
					dialog.show();
					login(tel, pwd);
				}
			}
			break;
		}
	}
    
	void initView() {
		context = this;
		app = (AppContext) this.getApplication();
		dialog = new LoadingDialog(context);
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_register = (TextView) findViewById(R.id.txt_register);
		txt_forget_password = (TextView) findViewById(R.id.txt_forget_password);
		btn_login = (Button) findViewById(R.id.btn_login);
		edt_user = (EditText) findViewById(R.id.edt_user);
		edt_password = (CleanableEditText) findViewById(R.id.edt_password);
		txt_title.setText("登录");
		txt_forget_password.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
	}
	
	/**
	 * 登录
	 */
	private void login(final String tel, final String pwd) {
		// Created on the main thread during onClick, so handleMessage runs there and may touch
		// views; what 0 carries the reply string and -1 an AppException.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						// optString turns a JSON boolean into text, so both {"Success":true} and
						// {"Success":"true"} pass; the dialog is left open on this path because
						// setClientId closes it.
						if ("true".equals(jsonObj.optString("Success"))) {
							String key = jsonObj.getString("Result");
							setClientId(key);
						} else {
							if(dialog.isShowing()) dialog.dismiss();
							UIHelper.ToastMessage(context, jsonObj.optString("Message"));
						}
					} catch (Exception e) {
						if(dialog.isShowing()) dialog.dismiss();
						UIHelper.ToastMessage(context, "解析异常");
					}
				} else {
					// Reached when the worker caught an AppException, so the generic
					// exception_name text is shown instead of a server message.
					if(dialog.isShowing()) dialog.dismiss();
					UIHelper.ToastMessage(context, getResources().getString(R.string.exception_name));
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// The area code comes from the app's stored properties and is sent with every
					// login attempt.
					String jsonMsg = app.login(tel, pwd, app.getProperty("areacode"));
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
	
	/**设置clientId成功后跳转
	 */
	private void setClientId(final String key) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if ("true".equals(jsonObj.optString("Success"))) {
							UIHelper.ToastMessage(context, "登录成功");
							// The login key and the trimmed user field are saved as api_key and
							// tel for later requests; this screen is then finished through
							// AppManager once MainActivity has been started.
							app.setProperty("api_key", key);
							app.setProperty("tel", edt_user.getText().toString().trim());
							Intent intent = new Intent(context, MainActivity.class);
							startActivity(intent);
							AppManager.getAppManager().finishActivity();
						}else UIHelper.ToastMessage(context, jsonObj.optString("Message"));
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
					// The push client id is read on the worker thread and sent together with the
					// key from the login reply.
					String clientId = PushManager.getInstance().getClientid(context.getApplicationContext());
					String jsonMsg = app.setClientId(key, clientId);
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					if(dialog.isShowing()) dialog.dismiss();
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

}

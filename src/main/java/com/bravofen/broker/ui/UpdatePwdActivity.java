/*
 * Lets the user change their password. Both fields are checked against the same pattern, then a
 * background thread sends the old and new passwords with the stored api_key through the
 * application object. A Handler reports the result and closes the screen on success. The loading
 * dialog is shown before the thread starts and dismissed in the thread's finally block.
 */
package com.bravofen.broker.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.base.BaseActivity;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.widget.CleanableEditText;
import com.bravofen.broker.widget.LoadingDialog;

import org.json.JSONObject;

/**
 * 修改密码
 */
public class UpdatePwdActivity extends BaseActivity implements View.OnClickListener{

	private Button btn_back;
	private TextView txt_title;
	private Context context;
	private TextView txt_done;
	private Button btn_done;
	private ImageView img_back;
	private CleanableEditText edt_password;
	private CleanableEditText edt_new_password;
	private LoadingDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_pwd);
		context = this;
		dialog = new LoadingDialog(context);
		initView();
		btn_back.setOnClickListener(this);
		btn_done.setOnClickListener(this);
	}
	
	void initView(){
		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		btn_back = (Button) findViewById(R.id.btn_back);
		txt_done = (TextView) findViewById(R.id.txt_done);
		btn_done = (Button) findViewById(R.id.btn_done);
		txt_title.setText("修改密码");
		txt_done.setText("完成");
		img_back.setVisibility(View.VISIBLE);
		edt_password = (CleanableEditText)findViewById(R.id.edt_passwrod);
		edt_new_password = (CleanableEditText)findViewById(R.id.edt_xpasswrod);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			AppManager.getAppManager().finishActivity();
			break;
		case R.id.btn_done:
			String oldpwd = edt_password.getText().toString();
			// Accepts 6 to 20 printable ASCII characters from '!' to '~', so spaces and non-ASCII
			// text fail: "abc123" passes, while "abc 12" and "abc12" do not.
			if(!oldpwd.matches("[\\x21-\\x7E]{6,20}")) {  ///以单个字节计算的长度
				UIHelper.ToastMessage(context, "密码格式不对");
				return;
			}
			String newpwd = edt_new_password.getText().toString();
			if(!newpwd.matches("[\\x21-\\x7E]{6,20}")) {
				UIHelper.ToastMessage(context, "新密码格式不对");
				return;
			}
			dialog.show();
			updatePwd(oldpwd,newpwd);
			break;

		default:
			break;
		}
	}

	private void updatePwd(final String oldpwd,final String newpwd) {
		// Created during onClick, so handleMessage runs on the thread that handled the click. A
		// what of 0 carries the server's JSON text, and any other value means the call failed.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						
						// optString also turns a boolean true into "true", so either form counts
						// as success; any other reply shows the server's Message text.
						if("true".equals(jsonObj.optString("Success"))){
							UIHelper.ToastMessage(context, "密码修改成功");
							AppManager.getAppManager().finishActivity();
						}else{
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
					AppContext ac = ((AppContext) getApplication());
					String jsonMsg = ac.updatePwd(ac.getProperty("api_key"),oldpwd,newpwd);
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
					// The finally block still runs after this return, so the dialog is dismissed
					// and the -1 message is still sent.
					return;
				}
				finally{
					if(dialog.isShowing())
						dialog.dismiss();
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
}

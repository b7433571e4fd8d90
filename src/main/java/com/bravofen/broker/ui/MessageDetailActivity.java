/*
 * Shows one message fetched by the id passed in the intent, and tells the caller through the
 * activity result when an unread message has been opened. onCreate shows the loading dialog and
 * starts getMessageDetails. Its worker thread calls the server with the stored api_key and hands
 * the JSON reply to a main-thread Handler that fills in the title, time and content. The back
 * button and the hardware back key both finish through AppManager, first setting result code 1
 * when isRead is 0.
 */
package com.bravofen.broker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.base.BaseActivity;
import com.bravofen.broker.utils.SystemTool;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.widget.LoadingDialog;

import org.json.JSONObject;

public class MessageDetailActivity extends BaseActivity implements View.OnClickListener {
    private TextView txt_title;
    private Button btn_back;
    private ImageView img_back;
    private TextView txt_message_title,txt_message_time,txt_message_content;
    private Context context;
    private LoadingDialog dialog;
    /**
     * Defaults to 1 when the extra is absent, so the caller only gets result code 1 if it passed
     * isRead as 0.
     */
    int isRead = 1;//1 代表已读 0 代表未读
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
		context = this;
		dialog = new LoadingDialog(context);
		initView();
		btn_back.setOnClickListener(this);
		try {
			dialog.show();
			// A missing id extra is sent to the server as -1.
			getMessageDetails(getIntent().getIntExtra("id", -1));
			isRead = getIntent().getIntExtra("isRead", 1);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			if(isRead == 0){
				// Result code 1 with an empty intent is the only signal given; a message that was
				// already read finishes with the default result.
				setResult(1, new Intent());
			}
			AppManager.getAppManager().finishActivity();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isRead == 0){
				setResult(1, new Intent());
			}
			AppManager.getAppManager().finishActivity();
			return false;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	/**初始化控件组件
	 */
	void initView(){
		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		btn_back = (Button) findViewById(R.id.btn_back);
		
		img_back.setVisibility(View.VISIBLE);
		txt_title.setText("动态正文");
		txt_message_title = (TextView) findViewById(R.id.txt_message_title);
		txt_message_time = (TextView) findViewById(R.id.txt_message_time);
		txt_message_content = (TextView) findViewById(R.id.txt_message_content);
	}
	
	/**消息详情
	 * @param id
	 */
	private void getMessageDetails(final int id) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if ("true".equals(jsonObj.optString("Success"))) {
							// Result holds the message as a JSON string and is parsed a second
							// time; when Success is not true, nothing is filled in and no toast
							// appears.
							JSONObject temp = new JSONObject(jsonObj.getString("Result"));
							txt_message_title.setText(temp.getString("Title"));
							// SendTime is reformatted by SystemTool.getTime into the yyyy/MM/dd
							// HH:mm pattern and placed after the publish-time label.
							txt_message_time.setText("发布时间："+SystemTool.getTime(temp.getString("SendTime"), "yyyy/MM/dd HH:mm"));
							txt_message_content.setText(temp.getString("Content"));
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
					AppContext ac = (AppContext)context.getApplicationContext();
					String jsonMsg = ac.getMessageDetails(ac.getProperty("api_key"), id);
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					// Closing the dialog in finally means it goes away whether the request
					// returned a reply or threw AppException.
					if(dialog.isShowing()) dialog.dismiss();
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
}

/*
 * Sends free-text user feedback to the server. Pressing submit reads the text and checks that it
 * is non-empty and that a network is available. It then shows a loading dialog and calls feedback,
 * which sends the request on a worker thread. The JSON result comes back through a UI-thread
 * Handler and is shown as a toast.
 */
package com.bravofen.broker.ui;

import android.content.Context;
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
import com.bravofen.broker.base.BaseActivity;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.utils.Utils;
import com.bravofen.broker.widget.LoadingDialog;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements
		View.OnClickListener {
	private Context context;
	private LoadingDialog dialog;
	private TextView txt_title;
	private ImageView img_back;
	private Button btn_back,btn_submit;
	private EditText edt_content;
	/**
	 * Set on the UI thread in onClick before the worker thread in feedback reads it.
	 */
	String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		initView();
		btn_back.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_submit:
			content = edt_content.getText().toString();
			// Only an exactly empty string is rejected; text made only of spaces is still sent.
			if("".equals(content)) {
				UIHelper.ToastMessage(context, "请填写反馈意见");
			} else {
				if (!Utils.isNetworkConnected(this)) {
					UIHelper.ToastMessage(context, getResources().getString(
							R.string.connected));
				} else {
					dialog.show();
					feedback();
				}
			}
			break;
		case R.id.btn_back:
			AppManager.getAppManager().finishActivity();
			break;
		default:
			break;
		}
	}

	void initView() {
		context = this;
		dialog = new LoadingDialog(context);

		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		btn_back = (Button) findViewById(R.id.btn_back);
		txt_title.setText("用户反馈");
		img_back.setVisibility(View.VISIBLE);
		edt_content = (EditText) findViewById(R.id.edt_content);
		btn_submit = (Button) findViewById(R.id.btn_submit);
	}
	
	private void feedback() {
		// Built on the UI thread, so the toasts run there. A what of 0 carries the JSON reply and
		// -1 carries the AppException.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						// The text box is left unchanged after success, so pressing submit again
						// sends the same feedback.
						if (("true").equals(jsonObj.optString("Success"))) {
							UIHelper.ToastMessage(context, "反馈成功");
						}else{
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
					String jsonMsg = ac.feedback(
							ac.getProperty("api_key"), content);
					msg.what = 0;
					msg.obj = jsonMsg;

				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					// Dismissed before posting, so the dialog closes whether the call succeeded or
					// threw.
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
}

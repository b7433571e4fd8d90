/*
 * Lets the user type a store code and submit it to the server to change the bound store. onCreate
 * builds a hint from the "storeName" extra and routes both buttons to onClick. The done button
 * rejects empty input, checks the network, shows the loading dialog and calls bindStore. bindStore
 * sends the "api_key" property and the code from a worker thread and hands the JSON reply to a
 * UI-thread Handler. On success the Handler returns RETURN_STORE and finishes the screen;
 * otherwise it shows the server's message.
 */
package com.bravofen.broker.ui;

import android.content.Context;
import android.content.Intent;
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
import com.bravofen.broker.bean.ReturnIntBean;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.utils.Utils;
import com.bravofen.broker.widget.LoadingDialog;

import org.json.JSONObject;

/**
 * 绑定门店
 * 
 */
public class BindStoreActivity extends BaseActivity implements View.OnClickListener {
	private TextView txt_title;
	private ImageView img_back;
	private Button btn_back;
	private LoadingDialog dialog;
	private Context context;
	private TextView txt_done;
	private Button btn_done;
	private TextView txt_hint;
	private EditText edt_store;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_store);
		context = this;
		dialog = new LoadingDialog(context);
		initView();
		btn_back.setOnClickListener(this);
		btn_done.setOnClickListener(this);

		try {
			String hint = getIntent().getStringExtra("storeName");
			// Only an empty extra gives the plain hint; a missing extra is null, takes the else
			// branch and is formatted into store_hint_txt.
			if ("".equals(hint)) {
				txt_hint.setText(getResources().getString(R.string.store_hint));
			} else {
				txt_hint.setText(String.format(
						getResources().getString(R.string.store_hint_txt), hint));
			}
		} catch (Exception e) {
			// Any failure leaves txt_hint with whatever text the layout gave it.
			e.printStackTrace();
		}

	}

	// 初始化组件
	void initView() {
		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		btn_back = (Button) findViewById(R.id.btn_back);
		txt_done = (TextView) findViewById(R.id.txt_done);
		btn_done = (Button) findViewById(R.id.btn_done);

		txt_title.setText("修改绑定门店");
		txt_done.setText("完成");
		img_back.setVisibility(View.VISIBLE);

		txt_hint = (TextView) findViewById(R.id.txt_hint);
		edt_store = (EditText) findViewById(R.id.edt_store);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			AppManager.getAppManager().finishActivity();
			break;
		case R.id.btn_done:
			String storekey = edt_store.getText().toString();
			// Empty input stops here with a toast, before the network check and before the dialog
			// is shown.
			if ("".equals(storekey) || storekey == null) {
				UIHelper.ToastMessage(context, "门店代码不能为空");
				return;
			}
			if (!Utils.isNetworkConnected(this)) {
				UIHelper.ToastMessage(context,
						getResources().getString(R.string.connected));
			} else {
				dialog.show();
				bindStore(storekey);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 绑定门店
	 * 
	 * @param storekey
	 *            门店代码
	 */
	private void bindStore(final String storekey) {
		// Built on the UI thread, so handleMessage can show toasts and finish the activity.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						boolean success = "true".equals(jsonObj
								.optString("Success"));
						if (success) {
							UIHelper.ToastMessage(context, "修改绑定门店成功");
							// An empty Intent: the caller learns only the result code.
							setResult(ReturnIntBean.RETURN_STORE, new Intent());
							AppManager.getAppManager().finishActivity();
						} else {
							// optString yields an empty string when the server sends no "Message".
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
					// The application object is cast to AppContext, which holds the stored api_key
					// used below.
					AppContext ac = (AppContext) getApplication();
					String jsonMsg = ac.bindStore(ac.getProperty("api_key"),
							storekey);
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					// Closed before the message is sent, on both the success and the AppException
					// path.
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
}

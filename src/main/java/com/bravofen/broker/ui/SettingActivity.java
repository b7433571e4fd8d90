/*
 * Drives the settings screen: it shows the app version, a switch stored as the "kg" property in
 * AppContext, and rows leading to an update check, feedback, the about screen and back. The
 * switch's background shows its state, with sz_btn1 for off and sz_btn for on, and each tap flips
 * the stored value and the drawable together.
 */
package com.bravofen.broker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.base.BaseActivity;
import com.bravofen.broker.utils.SystemTool;
import com.bravofen.broker.widget.LoadingDialog;
import com.umeng.update.UmengUpdateAgent;

public class SettingActivity extends BaseActivity implements  View.OnClickListener{

	private TextView txt_title,txt_version;
	private ImageView img_back;
	private Button btn_back,btn_kg;
	private RelativeLayout rv_version,rv_feedback,rv_about;
	
	AppContext ac;
	private Context context;
	private Intent intent;
	private LoadingDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		context = this;
		dialog = new LoadingDialog(context);
		initView();
		btn_back.setOnClickListener(this);
		rv_version.setOnClickListener(this);
		rv_feedback.setOnClickListener(this);
		rv_about.setOnClickListener(this);
		txt_version.setText("当前版本V"+SystemTool.getAppVersion(context));
		
		ac = (AppContext)getApplication();
		// Only the exact text "false" counts as off; an unset property shows as on.
		if ("false".equals(ac.getProperty("kg"))){
			btn_kg.setBackgroundDrawable(getResources().getDrawable(R.drawable.sz_btn1));
		}else {
			btn_kg.setBackgroundDrawable(getResources().getDrawable(R.drawable.sz_btn));
		}
		// Registered after ac is set, because the switch handler reads and writes properties
		// through ac.
		btn_kg.setOnClickListener(this);
	}
	void initView(){
		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView)findViewById(R.id.img_back);
		btn_back = (Button)findViewById(R.id.btn_back);
		
		txt_title.setText("设置");
		img_back.setVisibility(View.VISIBLE);
		
		txt_version = (TextView)findViewById(R.id.txt_version);
		rv_version = (RelativeLayout)findViewById(R.id.rv_version);
		rv_feedback = (RelativeLayout)findViewById(R.id.rv_feedback);
		rv_about = (RelativeLayout)findViewById(R.id.rv_about);
		btn_kg = (Button)findViewById(R.id.btn_kg);		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_kg:
			// As in onCreate, any value other than "false" (an unset one too) counts as on.
			if (!"false".equals(ac.getProperty("kg"))){
				btn_kg.setBackgroundDrawable(getResources().getDrawable(R.drawable.sz_btn1));
				// Stores the new state, so the next onCreate draws the switch to match.
				ac.setProperty("kg", "false");
			}else {
				btn_kg.setBackgroundDrawable(getResources().getDrawable(R.drawable.sz_btn));
				ac.setProperty("kg", "true");
			}
			break;
		case R.id.rv_version:
			// Asks the Umeng update agent to check for a new version right away.
			UmengUpdateAgent.forceUpdate(context);
			break;
			
		case R.id.rv_feedback:
			// The intent field is reused by both the feedback and about rows; each tap builds a
			// fresh one.
			intent = new Intent(context,FeedbackActivity.class);
			startActivity(intent);
			break;
			
		case R.id.rv_about:
			intent = new Intent(context,AboutActivity.class);
			startActivity(intent);
			break;
			
		case R.id.btn_back:
			AppManager.getAppManager().finishActivity();
			break;

		}
	}
}

/*
 * Shows a static screen. It inflates the about layout, fills the shared title bar, sets the body
 * from the about_txt string resource and builds a version line from the package's version name.
 * Tapping the back button closes the screen through AppManager.
 */
package com.bravofen.broker.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.base.BaseActivity;
import com.bravofen.broker.utils.SystemTool;

/**
 * 关于: the about text and the app's version.
 */
public class AboutActivity extends BaseActivity {

	private TextView txt_title;
	private ImageView img_back;
	private Button btn_back;
	private TextView txt_content;
	private TextView txt_version;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// context must be set before initView runs, because initView passes it to
		// SystemTool.getAppVersion.
		context = this;
		initView();
		// Only btn_back gets a listener here; img_back is only made visible in initView.
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppManager.getAppManager().finishActivity();
			}
		});
	}

	void initView() {
		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		btn_back = (Button) findViewById(R.id.btn_back);
		txt_title.setText("关于");
		img_back.setVisibility(View.VISIBLE);

		txt_content = (TextView) findViewById(R.id.txt_content);
		txt_version = (TextView) findViewById(R.id.txt_version);
		txt_content.setText(getResources().getString(R.string.about_txt));
		txt_version.setText("当前版本V" + SystemTool.getAppVersion(context));
	}
}

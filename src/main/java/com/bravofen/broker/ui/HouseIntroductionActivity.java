/*
 * Shows a web page in a WebView, taking the header text and address from the "title" and "url"
 * intent extras, with JavaScript on and a back button that closes the screen through AppManager.
 */
package com.bravofen.broker.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.base.BaseActivity;

public class HouseIntroductionActivity extends BaseActivity {

	private TextView txt_title;
	private ImageView img_back;
	private Button btn_back;
	private WebView wv_house;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_introduction);
		initView();
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				AppManager.getAppManager().finishActivity();
			}
		});
		wv_house.getSettings().setJavaScriptEnabled(true);
		// An exception here falls into the empty catch, leaving the title or the page blank.
		try {
			txt_title.setText(getIntent().getStringExtra("title"));
			wv_house.loadUrl(getIntent().getStringExtra("url"));
			// Set after loadUrl; from then on link taps load inside this WebView because the
			// client loads each URL itself and returns true.
			wv_house.setWebViewClient(new WebViewClient(){
		        @Override  
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
		            view.loadUrl(url);  
		            return true;  
		        }

		    });
		} catch (Exception e) {
		}
	}
	void initView(){
		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		btn_back = (Button) findViewById(R.id.btn_back);
		wv_house = (WebView) findViewById(R.id.wv_house);
	}
	
}

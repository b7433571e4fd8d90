/*
 * Stand-in for the Umeng social (share) SDK's WeChat callback activity,
 * com.umeng.socialize.weixin.view.WXCallbackActivity. The SDK is served by no registry. WeChat
 * opens this screen to report a share's result; with no share SDK there is nothing to hand the
 * result to, so it closes at once.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}

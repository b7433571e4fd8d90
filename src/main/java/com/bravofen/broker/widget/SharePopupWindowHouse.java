/*
 * Makes the seven-argument parent constructor public, so callers can give a targetUrl that is
 * posted with each share and appended to the SMS text; everything else is inherited.
 */
package com.bravofen.broker.widget;

import android.app.Activity;

import com.umeng.socialize.controller.UMSocialService;

/**
 * 楼盘分享面板：和SharePopupWindow一样，另带楼盘页面的网址
 */
public class SharePopupWindowHouse extends SharePopupWindow {

	public SharePopupWindowHouse(UMSocialService mController, Activity activity, String content, String imageUrl,
			String title, boolean image, String targetUrl) {
		super(mController, activity, content, imageUrl, title, image, targetUrl);
	}
}

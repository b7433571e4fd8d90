/*
 * Bottom sheet with four share targets. A tap first closes the sheet, then either loads content,
 * title, image and target URL into the UMSocialService and posts to the chosen platform, or opens
 * a messaging app with a text body. All share data is fixed in the constructor; the public
 * constructor leaves targetUrl null, and only subclasses can set it.
 */
package com.bravofen.broker.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.bravofen.broker.R;
import com.bravofen.broker.utils.UIHelper;
import com.umeng.socialize.controller.UMSocialService;

/**
 * 分享面板：微信、朋友圈、新浪微博、短信，从底部弹出
 */
public class SharePopupWindow extends PopupWindow implements View.OnClickListener {

	private UMSocialService mController;
	private Activity activity;
	private String content;
	private String imageUrl;
	private String title;
	/** 分享的是一张图片（相册里的图） */
	private boolean image;
	private String targetUrl;

	/**
	 * @param content 分享的文字
	 * @param imageUrl 图片地址，可为null
	 * @param title 标题
	 * @param image true：分享的是这张图片本身
	 */
	public SharePopupWindow(UMSocialService mController, Activity activity, String content, String imageUrl,
			String title, boolean image) {
		this(mController, activity, content, imageUrl, title, image, null);
	}

	/**
	 * @param targetUrl 点开分享后打开的网址，可为null
	 */
	protected SharePopupWindow(UMSocialService mController, Activity activity, String content, String imageUrl,
			String title, boolean image, String targetUrl) {
		// The last argument makes the window focusable; the content fills the width and wraps its
		// height.
		super(LayoutInflater.from(activity).inflate(R.layout.ppw_share, null), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		this.mController = mController;
		this.activity = activity;
		this.content = content;
		this.imageUrl = imageUrl;
		this.title = title;
		this.image = image;
		this.targetUrl = targetUrl;

		View view = getContentView();
		view.findViewById(R.id.lv_weixin).setOnClickListener(this);
		view.findViewById(R.id.lv_weixin_circle).setOnClickListener(this);
		view.findViewById(R.id.lv_sina).setOnClickListener(this);
		view.findViewById(R.id.lv_sms).setOnClickListener(this);
		// 有背景才能点外面关闭
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
		setAnimationStyle(R.style.PopupAnimation);
	}

	public void show() {
		// Anchored to the activity's decor view, so the sheet sits at the screen bottom whatever
		// view is showing.
		showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onClick(View v) {
		// The sheet closes before acting, so it is gone even when no messaging app can be opened.
		dismiss();
		switch (v.getId()) {
		case R.id.lv_weixin:
			share(UMSocialService.PLATFORM_WEIXIN);
			break;
		case R.id.lv_weixin_circle:
			share(UMSocialService.PLATFORM_WEIXIN_CIRCLE);
			break;
		case R.id.lv_sina:
			share(UMSocialService.PLATFORM_SINA);
			break;
		case R.id.lv_sms:
			sendSms();
			break;
		}
	}

	private void share(String platform) {
		mController.setShareContent(content);
		mController.setShareTitle(title);
		mController.setShareImage(imageUrl);
		mController.setTargetUrl(targetUrl);
		mController.postShare(activity, platform);
	}

	/** 短信：图片发它的地址，其余发文字（和网址） */
	private void sendSms() {
		// Example: with image false, content "abc" and targetUrl "u" give the body "abc u"; with
		// image true the image address takes the content's place.
		String text = image ? imageUrl : content;
		if (targetUrl != null) {
			text = text + " " + targetUrl;
		}
		// A smsto URI with no number opens the messaging app with the recipient left empty; the
		// body travels in the "sms_body" extra.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", text);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			UIHelper.ToastMessage(activity, "没有可以发短信的应用");
		}
	}
}

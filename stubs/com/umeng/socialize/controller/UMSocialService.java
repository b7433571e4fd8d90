/*
 * Stand-in for the Umeng social (share) SDK's com.umeng.socialize.controller.UMSocialService.
 * The SDK is served by no registry. Nothing is sent to any platform: the share content set
 * on the service is kept, and postShare records it (with the platform) as the last share.
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.util.Log;

import com.umeng.socialize.bean.SocializeConfig;

public class UMSocialService {

	public static final String PLATFORM_WEIXIN = "weixin";
	public static final String PLATFORM_WEIXIN_CIRCLE = "weixin_circle";
	public static final String PLATFORM_SINA = "sina";

	private final SocializeConfig config = new SocializeConfig();

	private String shareContent;
	private String shareTitle;
	private String shareImage;
	private String targetUrl;

	private Share lastShare;

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareContent(String content) {
		this.shareContent = content;
	}

	public void setShareTitle(String title) {
		this.shareTitle = title;
	}

	/**
	 * @param imageUrl the picture's URL, or null for a share without picture
	 */
	public void setShareImage(String imageUrl) {
		this.shareImage = imageUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	/**
	 * "Shares" the content set so far to the platform (one of the PLATFORM_ names): keeps it as
	 * the last share and logs it.
	 */
	public void postShare(Context context, String platform) {
		// The SDK's postShare takes a SHARE_MEDIA value and a listener that is told the outcome;
		// here nothing is called back.
		lastShare = new Share(platform, shareContent, shareTitle, shareImage, targetUrl);
		Log.i("UMSocialService", "share to " + platform + " kept (no share SDK here): " + shareTitle + " / "
				+ shareContent + " / " + shareImage + " / " + targetUrl);
	}

	/**
	 * The last share that postShare recorded; null before the first one.
	 */
	public Share getLastShare() {
		return lastShare;
	}

	/** One recorded share. */
	public static class Share {
		private final String platform;
		private final String content;
		private final String title;
		private final String imageUrl;
		private final String targetUrl;

		Share(String platform, String content, String title, String imageUrl, String targetUrl) {
			this.platform = platform;
			this.content = content;
			this.title = title;
			this.imageUrl = imageUrl;
			this.targetUrl = targetUrl;
		}

		public String getPlatform() {
			return platform;
		}

		public String getContent() {
			return content;
		}

		public String getTitle() {
			return title;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public String getTargetUrl() {
			return targetUrl;
		}
	}
}

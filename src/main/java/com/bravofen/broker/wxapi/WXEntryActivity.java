/*
 * Empty subclass whose behaviour comes entirely from the inherited Umeng WXCallbackActivity.
 */
package com.bravofen.broker.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity  {
}

/*
 * Wraps Toast.makeText with LENGTH_SHORT, so every message shows briefly using the given context.
 */
package com.bravofen.broker.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 界面帮助类
 */
public class UIHelper {

	/**
	 * 弹出Toast消息（短时）
	 *
	 * @param cont
	 * @param msg
	 */
	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}
}

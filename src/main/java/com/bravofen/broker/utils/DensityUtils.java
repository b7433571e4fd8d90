/*
 * Reads the current display width, in pixels, from the context's resource metrics.
 */
package com.bravofen.broker.utils;

import android.content.Context;

/**
 * 屏幕尺寸工具
 */
public class DensityUtils {

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getScreenW(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}

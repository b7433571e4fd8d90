/*
 * Date and app-info helpers. daysOfTwo counts whole calendar days from today to a date. getTime
 * reformats a server timestamp and falls back to the raw text. getAppVersion reads the package's
 * versionName.
 */
package com.bravofen.broker.utils;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间与应用信息工具
 */
public class SystemTool {

	/** 服务器时间的格式 */
	private static final String SERVER_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * One day is 86400000 ms; the L suffix keeps the product in long.
	 */
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	/**
	 * 从今天到date相隔的整天数（剩余天数）：date是今天为0，明天为1，已过去为负数
	 */
	public static int daysOfTwo(Date date) {
		Calendar today = Calendar.getInstance();
		// Both calendars are set to midnight, so the time of day is ignored. Anything later today
		// gives 0, and anything earlier today also gives 0, not -1.
		clearTime(today);
		Calendar other = Calendar.getInstance();
		other.setTime(date);
		clearTime(other);
		// 夏令时会让两天之间差一小时，四舍五入到整天
		return (int) Math.round((other.getTimeInMillis() - today.getTimeInMillis()) / (double) DAY_MS);
	}

	private static void clearTime(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * 把服务器时间（yyyy-MM-dd HH:mm:ss）按pattern显示；不是这个格式时原样返回
	 *
	 * @param serverTime
	 * @param pattern
	 */
	public static String getTime(String serverTime, String pattern) {
		try {
			// New formatters are made on each call because SimpleDateFormat instances keep
			// internal state and can't be shared between threads.
			Date date = new SimpleDateFormat(SERVER_PATTERN).parse(serverTime);
			return new SimpleDateFormat(pattern).format(date);
		} catch (ParseException e) {
			return serverTime;
		}
	}

	/**
	 * 当前应用的版本名（versionName）
	 */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// 本应用的包总是存在
			throw new IllegalStateException(e);
		}
	}
}

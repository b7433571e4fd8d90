/*
 * Stateless string helpers: a phone-number pattern check, full-width to half-width conversion, and
 * integer parsing that falls back to 0.
 */
package com.bravofen.broker.utils;

import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtils {

	/** 11位手机号码 */
	private final static Pattern phone = Pattern.compile("^1\\d{10}$");

	/**
	 * 是否为11位手机号码
	 */
	public static boolean isPhone(String str) {
		if (str == null) {
			return false;
		}
		return phone.matcher(str).matches();
	}

	/**
	 * 全角字符转半角（全角空格转为半角空格）
	 */
	public static String toDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
			} else if (c[i] > 65280 && c[i] < 65375) {
				// For example, 'Ａ' (65313) minus 65248 gives 65, 'A', and '！' (65281) gives 33,
				// '!'.
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}

	/**
	 * 字符串转整数，不是数字时为0
	 */
	public static int toInt(String str) {
		try {
			// Surrounding spaces are trimmed first, so " 42 " gives 42. null, "4.2", "" and values
			// beyond the int range all throw, and so give 0.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}

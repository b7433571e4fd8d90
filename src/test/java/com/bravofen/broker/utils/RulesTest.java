/*
 * Checks the plain helpers the screens rely on, with neither Robolectric nor the server: the query
 * string ApiClient builds, StringUtils' phone check, width folding and integer parsing, and
 * SystemTool's day counting and time formatting.
 */
package com.bravofen.broker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravofen.broker.api.ApiClient;
import com.bravofen.broker.bean.Parameter;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

/** The plain rules the jobs rest on: the query string, phone and number texts, days left and time format. */
public class RulesTest {

	@Test
	public void queryStringEncodesValuesAndKeepsOrder() {
		String q = ApiClient.getURLs(Arrays.asList(new Parameter("method", "Agent.Login"),
				new Parameter("tel", "138 0000&1"), new Parameter("name", "张三"), new Parameter("areacode", null)));
		// Values are form-encoded as UTF-8 (space to +, & to %26) and kept in list order; a null
		// value becomes an empty one.
		assertEquals("method=Agent.Login&tel=138+0000%261&name=%E5%BC%A0%E4%B8%89&areacode=", q);
	}

	@Test
	public void stringRules() {
		assertTrue(StringUtils.isPhone("13800138000"));
		assertFalse(StringUtils.isPhone("1380013800"));
		assertFalse(StringUtils.isPhone("23800138000"));
		assertFalse(StringUtils.isPhone("1380013800a"));
		// Full-width letters and the ideographic space become their ASCII forms.
		assertEquals("AB 12", StringUtils.toDBC("ＡＢ\u300012"));
		assertEquals(42, StringUtils.toInt("42"));
		assertEquals(0, StringUtils.toInt("4x"));
		assertEquals(0, StringUtils.toInt(null));
	}

	@Test
	public void daysLeftCountsWholeDaysFromToday() {
		// Hour 23 today counts as 0 and hour 0 three days on as 3, so the count goes by calendar
		// days, not elapsed hours; dates in the past give negative values.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 23);
		assertEquals(0, SystemTool.daysOfTwo(c.getTime()));
		c.add(Calendar.DAY_OF_MONTH, 3);
		c.set(Calendar.HOUR_OF_DAY, 0);
		assertEquals(3, SystemTool.daysOfTwo(c.getTime()));
		c.add(Calendar.DAY_OF_MONTH, -5);
		assertEquals(-2, SystemTool.daysOfTwo(c.getTime()));
	}

	@Test
	public void serverTimeIsShownInThePattern() {
		assertEquals("2026/03/04 05:06", SystemTool.getTime("2026-03-04 05:06:07", "yyyy/MM/dd HH:mm"));
		assertEquals("2026-03-04", SystemTool.getTime("2026-03-04 05:06:07", "yyyy-MM-dd"));
	}
}

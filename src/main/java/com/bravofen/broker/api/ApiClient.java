/*
 * Builds a GET request for the server's single handler URL and returns the response body as text.
 * request puts the method first, then the name/value pairs; getURLs joins them into an encoded
 * query string. http_get fetches the URL and turns any non-200 status or I/O error into
 * AppException.
 */
package com.bravofen.broker.api;

import com.bravofen.broker.AppException;
import com.bravofen.broker.bean.Parameter;
import com.bravofen.broker.utils.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务器接口：拼接请求并取得应答 {"Success":…,"Message":…,"Result":…}
 */
public class ApiClient {

	public static final String URL = "http://api.broker.example/ExecuteHandler.ashx?";

	/** 拼接查询串，值按UTF-8编码 */
	public static String getURLs(List<Parameter> list) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Parameter p : list) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// A null value is sent as an empty one. Names and values are both encoded, so
				// area=a b becomes area=a+b and a literal & becomes %26.
				String value = p.getValue() == null ? "" : p.getValue();
				sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (IOException e) {
			// UTF-8 is always supported, so this UnsupportedEncodingException path is not
			// expected. It is rethrown unchecked, which keeps it out of callers' signatures.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * 调用服务器方法
	 * @param method 方法名，如 Agent.Login
	 * @param nameValues 参数名和值依次排列
	 */
	public static String request(String method, Object... nameValues) throws AppException {
		List<Parameter> list = new ArrayList<Parameter>();
		list.add(new Parameter("method", method));
		// Steps over the pairs; with an odd count the last name has no value and is dropped, so
		// (a, 1, b) sends only a=1. Values of any type go out through toString.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			Object value = nameValues[i + 1];
			list.add(new Parameter(nameValues[i].toString(), value == null ? "" : value.toString()));
		}
		return http_get(URL + getURLs(list));
	}

	public static String http_get(String url) throws AppException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Sets 20-second limits for connecting and for each read; a timeout surfaces as an
			// IOException and so as AppException.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			// Any status other than 200 is an error before the body is read. This AppException is
			// not an IOException, so it passes the catch below unchanged.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new AppException("HTTP " + conn.getResponseCode());
			}
			return HttpUtils.readText(conn.getInputStream());
		} catch (IOException e) {
			throw new AppException(e);
		} finally {
			// Runs on success and failure alike, after HttpUtils.readText has finished with the
			// stream.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}

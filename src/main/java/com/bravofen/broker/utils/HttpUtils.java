/*
 * HTTP helpers built on HttpURLConnection. submitPostData turns a Bitmap into JPEG bytes and POSTs
 * them as the request body. It then checks for status 200 and reads the reply through readText.
 * The connection is always disconnected, and both streams are always closed.
 */
package com.bravofen.broker.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP工具
 */
public class HttpUtils {

	/**
	 * The 10000 ms timeout applies separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 10 * 1000;

	/**
	 * 以POST上传图片（JPEG字节作为请求体），返回服务器的应答文本
	 *
	 * @param strUrl 请求地址
	 * @param bitmap 图片
	 * @throws IOException 连接失败或服务器应答不是200
	 */
	public static String submitPostData(String strUrl, Bitmap bitmap) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Quality 100 keeps the most detail and gives the largest JPEG; the whole image is held in
		// memory as data.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		byte[] data = bos.toByteArray();

		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "image/jpeg");
			// With the length known, the body is streamed with a Content-Length header instead of
			// being buffered by the connection. It must be set before getOutputStream.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(data);
				out.flush();
			} finally {
				// The body is complete once the output stream is closed, and only then does
				// getResponseCode wait for the reply.
				out.close();
			}
			int code = conn.getResponseCode();
			// Any status other than 200 becomes an IOException that includes the code, for example
			// 500.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("上传失败，服务器应答" + code);
			}
			return readText(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/** 按UTF-8读出流的全部文字，读完关闭 */
	public static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				answer.write(buf, 0, len);
			}
			// The bytes are decoded only after all of them have been read. A multi-byte UTF-8
			// character split across two 4096-byte reads therefore still decodes correctly.
			return answer.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}

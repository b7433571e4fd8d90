/*
 * Checked exception for a failed server call, carrying either a text message or the underlying
 * cause.
 */
package com.bravofen.broker;

/**
 * 服务器调用异常：网络不通或服务器应答错误
 */
public class AppException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppException(String message) {
		super(message);
	}

	public AppException(Throwable cause) {
		super(cause);
	}
}

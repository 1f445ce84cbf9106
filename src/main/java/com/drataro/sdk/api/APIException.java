/*
 * Keeps a code and a message apart, and joins them for getMessage, so code "100" with "fail" gives
 * "100:fail".
 */
package com.drataro.sdk.api;

public class APIException extends Exception {
	private final String code;
	private final String msg;

	public APIException(String code, String msg) {
		super(code + ":" + msg);
		this.code = code;
		this.msg = msg;
	}

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}

/*
 * Unchecked, so PushMsg can throw it without a throws clause.
 */
package com.drataro.sdk.common;

public class PayloadNullException extends RuntimeException {
	public PayloadNullException(String msg) {
		super(msg);
	}
}

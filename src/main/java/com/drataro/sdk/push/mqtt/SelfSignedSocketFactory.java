/*
 * Failures are logged through CLog.e, which prints whatever the debug mode, and return null, so
 * callers must check the result before use.
 */
package com.drataro.sdk.push.mqtt;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import com.drataro.sdk.common.util.CLog;

public class SelfSignedSocketFactory {
	/** A socket factory for the protocol with the platform's default keys and trust; null when the protocol is unavailable. */
	public static SSLSocketFactory ApiSSLSocketFactory(String protocol) {
		try {
			SSLContext ctx = SSLContext.getInstance(protocol);
			ctx.init(null, null, null);
			return ctx.getSocketFactory();
		} catch (GeneralSecurityException e) {
			CLog.e(e.getMessage());
			return null;
		}
	}
}

/*
 * Reads a push payload Bundle, and absent keys leave their fields null; a null Bundle throws
 * PayloadNullException at once, so callers must check first or catch it.
 */
package com.drataro.sdk.bean;

import android.os.Bundle;

import com.drataro.sdk.common.PayloadNullException;

public class PushMsg {
	public String msgId, notiTitle, notiMsg, msgType, data, notiImg, message, sound;

	public PushMsg(Bundle extra) {
		if (extra == null) {
			throw new PayloadNullException("payload is null");
		}
		msgId = extra.getString("i");
		notiTitle = extra.getString("notiTitle");
		notiMsg = extra.getString("notiMsg");
		msgType = extra.getString("t");
		data = extra.getString("d");
		notiImg = extra.getString("notiImg");
		message = extra.getString("message");
		sound = extra.getString("sound");
	}
}

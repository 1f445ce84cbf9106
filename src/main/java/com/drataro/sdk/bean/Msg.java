/*
 * NewMsg fills this bean from JSON, and PMSDB writes it to TBL_MSG and reads it back. The Cursor
 * constructor maps each field to its TBL_MSG column and throws IllegalArgumentException if one is
 * missing, so cursors must come from queries that select every column.
 */
package com.drataro.sdk.bean;

import android.database.Cursor;

public class Msg {
	public String msgId, userMsgId, msgGrpCd, pushTitle, pushMsg, pushImg, msgText, msgType, appLink, readYn, expireDate;

	public Msg() {
	}

	public Msg(Cursor c) {
		msgId = c.getString(c.getColumnIndexOrThrow("MSG_ID"));
		userMsgId = c.getString(c.getColumnIndexOrThrow("USER_MSG_ID"));
		msgGrpCd = c.getString(c.getColumnIndexOrThrow("MSG_GRP_CD"));
		pushTitle = c.getString(c.getColumnIndexOrThrow("PUSH_TITLE"));
		pushMsg = c.getString(c.getColumnIndexOrThrow("PUSH_MSG"));
		pushImg = c.getString(c.getColumnIndexOrThrow("PUSH_IMG"));
		msgText = c.getString(c.getColumnIndexOrThrow("MSG_TEXT"));
		msgType = c.getString(c.getColumnIndexOrThrow("MSG_TYPE"));
		appLink = c.getString(c.getColumnIndexOrThrow("APP_LINK"));
		readYn = c.getString(c.getColumnIndexOrThrow("READ_YN"));
		expireDate = c.getString(c.getColumnIndexOrThrow("EXPIRE_DATE"));
	}
}

/*
 * The Cursor constructor reads columns by the names PMSDB gives TBL_LOGS and throws
 * IllegalArgumentException when the cursor lacks one, so queries must select every column.
 */
package com.drataro.sdk.bean;

import android.database.Cursor;

public class Logs {
	public String date, time, logFlag, api, param, result, privateLog;

	public Logs() {
	}

	public Logs(Cursor c) {
		date = c.getString(c.getColumnIndexOrThrow("DATE"));
		time = c.getString(c.getColumnIndexOrThrow("TIME"));
		logFlag = c.getString(c.getColumnIndexOrThrow("LOG_FLAG"));
		api = c.getString(c.getColumnIndexOrThrow("API"));
		param = c.getString(c.getColumnIndexOrThrow("PARAM"));
		result = c.getString(c.getColumnIndexOrThrow("RESULT"));
		privateLog = c.getString(c.getColumnIndexOrThrow("PRIVATE_LOG"));
	}
}

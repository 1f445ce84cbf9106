/*
 * SQLite store with two tables: TBL_MSG holds messages with a unique MSG_ID, and TBL_LOGS holds
 * API log rows by DATE and TIME. As with PMS, there is one helper per application context, and
 * every method opens the database through it. Callers that receive a Cursor from selectLog or
 * selectMsgList own it and must close it, while the single-row lookup closes its own. Column names
 * must match the Msg and Logs Cursor constructors, so the schema and the beans change together.
 */
package com.drataro.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drataro.sdk.bean.Logs;
import com.drataro.sdk.bean.Msg;
import com.drataro.sdk.common.util.CLog;

public class PMSDB extends SQLiteOpenHelper {
	public static final String TBL_MSG = "TBL_MSG";
	public static final String TBL_LOGS = "TBL_LOGS";

	private static PMSDB instance;
	private final Context mContext;

	private PMSDB(Context ctx) {
		super(ctx, "pms.db", null, 1);
		mContext = ctx;
	}

	public static synchronized PMSDB getInstance(Context ctx) {
		if (instance == null || instance.mContext != ctx.getApplicationContext()) {
			instance = new PMSDB(ctx.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE MSG_ID lets insertMsg replace by id; USER_MSG_ID is TEXT, so selectMsgList
		// casts it to order by number.
		db.execSQL("CREATE TABLE " + TBL_MSG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, MSG_ID TEXT UNIQUE, USER_MSG_ID TEXT, MSG_GRP_CD TEXT,"
				+ " PUSH_TITLE TEXT, PUSH_MSG TEXT, PUSH_IMG TEXT, MSG_TEXT TEXT, MSG_TYPE TEXT, APP_LINK TEXT, READ_YN TEXT, EXPIRE_DATE TEXT)");
		db.execSQL("CREATE TABLE " + TBL_LOGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, DATE TEXT, TIME TEXT, LOG_FLAG TEXT, API TEXT,"
				+ " PARAM TEXT, RESULT TEXT, PRIVATE_LOG TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertLog(Logs log) {
		ContentValues v = new ContentValues();
		v.put("DATE", log.date);
		v.put("TIME", log.time);
		v.put("LOG_FLAG", log.logFlag);
		v.put("API", log.api);
		v.put("PARAM", log.param);
		v.put("RESULT", log.result);
		v.put("PRIVATE_LOG", log.privateLog);
		getWritableDatabase().insert(TBL_LOGS, null, v);
	}

	public Cursor selectLog(String logFlag, String date) {
		// TIME sorts correctly as text because HHmmss is fixed-width, and _id breaks ties in
		// insertion order.
		return getReadableDatabase().query(TBL_LOGS, null, "LOG_FLAG=? AND DATE=?", new String[] { logFlag, date }, null, null, "TIME, _id");
	}

	public void deleteLog(String date) {
		getWritableDatabase().delete(TBL_LOGS, "DATE=?", new String[] { date });
	}

	/** Inserts the message, or replaces the stored one with the same msgId. */
	public void insertMsg(Msg msg) {
		ContentValues v = new ContentValues();
		v.put("MSG_ID", msg.msgId);
		v.put("USER_MSG_ID", msg.userMsgId);
		v.put("MSG_GRP_CD", msg.msgGrpCd);
		v.put("PUSH_TITLE", msg.pushTitle);
		v.put("PUSH_MSG", msg.pushMsg);
		v.put("PUSH_IMG", msg.pushImg);
		v.put("MSG_TEXT", msg.msgText);
		v.put("MSG_TYPE", msg.msgType);
		v.put("APP_LINK", msg.appLink);
		v.put("READ_YN", msg.readYn);
		v.put("EXPIRE_DATE", msg.expireDate);
		// REPLACE deletes the old row and inserts a new one, so a replaced message gets a new _id,
		// which changes its place among ties in selectMsgList.
		getWritableDatabase().insertWithOnConflict(TBL_MSG, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public Msg selectMsgWhereMsgId(String msgId) {
		Cursor c = getReadableDatabase().query(TBL_MSG, null, "MSG_ID=?", new String[] { msgId }, null, null, null);
		try {
			return c.moveToFirst() ? new Msg(c) : null;
		} finally {
			// Closed in finally even when building the Msg throws.
			c.close();
		}
	}

	/** Newest first: by userMsgId, messages without one (pushed only) last. */
	public Cursor selectMsgList(int page, int rows) {
		// The offset is (page-1)*rows, so page 3 of 10 reads rows 21 to 30. An empty USER_MSG_ID
		// casts to 0, so such rows sort after any positive id, and ties fall back to the newest
		// _id.
		return getReadableDatabase().query(TBL_MSG, null, null, null, null, null,
				"CAST(USER_MSG_ID AS INTEGER) DESC, _id DESC", ((page - 1) * rows) + "," + rows);
	}

	public int selectNewMsgCnt() {
		// Counts only rows whose READ_YN is exactly "N".
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TBL_MSG, "READ_YN=?", new String[] { "N" });
	}

	public void updateReadMsg(String msgId) {
		ContentValues v = new ContentValues();
		v.put("READ_YN", "Y");
		// An unknown msgId updates no rows and raises no error.
		getWritableDatabase().update(TBL_MSG, v, "MSG_ID=?", new String[] { msgId });
	}

	/** Logs every row of the named table. */
	public void showAllTable(String table) {
		Cursor c = getReadableDatabase().query(table, null, null, null, null, null, null);
		while (c.moveToNext()) {
			StringBuilder sb = new StringBuilder(table);
			for (int i = 0; i < c.getColumnCount(); i++) {
				// A null column becomes the text "null" when appended.
				sb.append(' ').append(c.getColumnName(i)).append('=').append(c.getString(i));
			}
			CLog.d(sb.toString());
		}
		c.close();
	}
}

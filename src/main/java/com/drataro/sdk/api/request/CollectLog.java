/*
 * Packs stored log rows for the days from sDate onward into one JSON body, sends it as
 * collectLog.m, and on success deletes the sent days' rows. getParam puts API rows (flag A) into
 * root.apiLogs as an array per date and private rows (flag P) into root.privateLogs as an object
 * per date keyed by hour, plus a summary S. request skips the call when no row exists, and
 * requiredResultProc uses the pref_yesterday pref to choose the days to delete.
 */
package com.drataro.sdk.api.request;

import android.content.Context;
import android.database.Cursor;

import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.bean.Logs;
import com.drataro.sdk.common.util.DateUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectLog extends BaseRequest {

	public CollectLog(Context ctx) {
		super(ctx);
	}

	public JSONObject getParam(String sDate) {
		JSONObject root 	= null;
		JSONObject jsonTitle	= null;
		JSONObject jsonContent	= null;
		try {
			Cursor cursor		= null;
			HashMap<String, Long> timeMap = new HashMap<String, Long>();
			root				= new JSONObject();
			String category 	= "";
			long diffTime = 0;
			// The value DateUtil.diffOfDate gives for sDate and today is the number of consecutive
			// days read, starting at sDate; zero or less reads none.
			long diffDate = DateUtil.diffOfDate(sDate, DateUtil.getNowDateMo());
			boolean boolCheck	= false;
			// Pass 0 reads A rows into apiLogs and pass 1 reads P rows into privateLogs, walking
			// the same date range.
			for(int l=0; l < 2; l++) {
				jsonTitle			= new JSONObject();
				jsonContent			= new JSONObject();
				JSONArray jApi	= new JSONArray();
				String nowDate 		= sDate;

				for(int i=0; i < diffDate ; i++){
					StringBuilder sb1  = new StringBuilder(1024);
					StringBuilder sb2  = new StringBuilder(1024);
					
					int k = 0;
					String displayTime = "00";
					String preGroupTime = "-1";
					String sTime 		= "000000";
					// Per-day grouping state: displayTime is the hour being built, preGroupTime
					// the previous row's privateLog, and sTime the previous row's time.
					timeMap.clear();
					if(l==0){
						cursor = mDB.selectLog("A", nowDate);
						category = "apiLogs";
					}else if(l==1){
						cursor = mDB.selectLog("P", nowDate);
						category = "privateLogs";
					}
					
					while( cursor.moveToNext() ) {
						// Set by any row, even one skipped by the flag prefs below, so root is
						// null only when both passes found no rows.
						boolCheck = true;
						Logs bean = new Logs(cursor);
						// API rows are included only while api_log_flag is Y, each as an object
						// with time, api, param and result.
						if("A".equals(bean.logFlag) && "Y".equals(mPrefs.getString("api_log_flag"))){
							jsonContent.put("time", bean.time);
							jsonContent.put("api", bean.api);
							jsonContent.put("param", bean.param);
							jsonContent.put("result", bean.result);
							jApi.put(jsonContent);
							jsonContent = new JSONObject();
						}else if("P".equals(bean.logFlag) && "Y".equals(mPrefs.getString("private_log_flag"))){
							String nowTime = bean.time;
							// Rows are grouped by the first two characters of their time.
							String groupTime = nowTime.substring(0, 2);
							
							//하나의 로그씩 들어오면서 작업한다.
							diffTime = DateUtil.diffOfTime(sTime, nowTime, nowDate);
							if(groupTime.equals(displayTime)) {
								sb1.append(bean.privateLog);

								if(!preGroupTime.equals("-1")){
									setHashMapDate(timeMap, diffTime, preGroupTime);
								}
							} else {
								// Hour changed, so the finished hour is stored as the last 10
								// characters of its joined text, e.g. "abcdefghijkl" becomes
								// "cdefghijkl", and the key with the largest gap is appended to
								// sb2. If a day's first row is not in hour 00, this stores an
								// empty "00" entry and "-1" in sb2.
								String content = sb1.toString();
		
								if(content.length() >= 10) {
									content = content.substring(content.length()-10);
								}
								setHashMapDate(timeMap, diffTime, preGroupTime);
								String maxTime = getMaxTime(timeMap);
								
								jsonContent.put(displayTime, content);
								sb1.delete(0, sb1.length());
								sb1.append(bean.privateLog);
								sb2.append(maxTime+"|");
								timeMap.clear();
							}
							
							// The cursor's last row closes the final hour and writes S, the sb2
							// entries joined by | without the trailing one.
							if(cursor.getCount()-1 == k ){
								String content = sb1.toString();
								
								if(content.length() >= 10) {
									content = content.substring(content.length()-10);
								}
								sb2.append(getMaxTime(timeMap)+"|");
								jsonContent.put(displayTime, content);	
								jsonContent.put("S", sb2.toString().substring(0, sb2.length()-1));	
							}
							
							preGroupTime = bean.privateLog;
							k++;
							displayTime = groupTime;
							sTime = nowTime;
							
						}
					}
					cursor.close();
					if(l==0){
						jsonTitle.put(nowDate, jApi);
						jApi = new JSONArray();
						nowDate = DateUtil.getTomorrowDate(nowDate);
					}else if(l==1){
						jsonTitle.put(nowDate, jsonContent);
						jsonContent = new JSONObject();
						nowDate = DateUtil.getTomorrowDate(nowDate);
					}	
				}// end for
				root.put(category, jsonTitle);
			}
			
			if(!boolCheck) {
				root = null;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			root = null;
		}
		
		return root;
	}//end
	
	public void request(String sDate, final APIManager.APICallback apiCallback) {

		try {
			JSONObject json = getParam(sDate);
			// With no log rows getParam returns null; no call is made then, and apiCallback is
			// never invoked.
			if(json != null){
				apiManager.call("collectLog.m", json, new APIManager.APICallback() {

					@Override
					public void response(String code, JSONObject json) {
						if("000".equals(code)) {
							requiredResultProc(json);
						}
	
						if(apiCallback != null) {
							apiCallback.response(code, json);
						}
					}
				});
			}
		}  catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes rows day by day from the pref_yesterday date for as many days as diffOfDate gives up
	 * to today. It then records today as the new start and sets pref_oneday_log, returning false
	 * if anything throws.
	 */
	private boolean requiredResultProc(JSONObject json) {
		boolean bReturn = true;
		try {
			String sDate		= mPrefs.getString("pref_yesterday");
			long diffDate = DateUtil.diffOfDate(sDate, DateUtil.getNowDateMo());
			for(int i=0; i< diffDate; i++){
				mDB.deleteLog(sDate);
				sDate = DateUtil.getTomorrowDate(sDate);
			}
			mPrefs.putString("pref_yesterday", DateUtil.getNowDateMo());
			mPrefs.putBoolean("pref_oneday_log", true);
		} catch(Exception e) {
			e.printStackTrace();
			bReturn = false;
		}
		
		return bReturn;
	}

	/**
	 * Returns the key with the largest value; because of <=, ties go to the key iterated last, and
	 * an empty map returns the initial mapKey.
	 */
	private String getMaxTime(HashMap<String, Long> map){
		
		long max = 0;
		String mapKey = "";
		for(String key : map.keySet()) {
			long value = map.get(key);

		    if( max <= value ){
		        mapKey = key;
		        max = value;
		    }
		}
		return mapKey;
	}	
	
	/**
	 * Keeps the larger of the stored and the new gap for preGroupTime, e.g. stored 5 and new 3
	 * keeps 5.
	 */
	private void setHashMapDate(HashMap<String, Long> timeMap, long diffTime, String preGroupTime) {
		long maxtime = 0L;
		
		if(timeMap.containsKey(preGroupTime)){
			maxtime = timeMap.get(preGroupTime);
			if(maxtime < diffTime) {
				maxtime = diffTime;
			}
		} else {
			maxtime = diffTime;
		}
		timeMap.put(preGroupTime, maxtime);
	}

}

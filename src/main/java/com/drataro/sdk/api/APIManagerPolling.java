/*
 * Sends one encrypted POST per API call on a background thread and hands the decrypted JSON reply
 * to the caller's callback. call checks the URL and the network; if deviceCert has not completed,
 * it runs DeviceCert first and reissues the same call on success. Otherwise it encrypts the
 * params, posts them as field d, and passes the reply, or a synthesized error, to processResult.
 * processResult decrypts, optionally stores a log row, enforces a 30-minute session window kept in
 * prefs, and on code 105 repeats deviceCert and the call. Every outcome reaches the callback as a
 * code and msg pair, where 000 means success.
 */
package com.drataro.sdk.api;

import android.content.Context;

import com.drataro.sdk.IPMSConsts;
import com.drataro.sdk.api.request.DeviceCert;
import com.drataro.sdk.bean.Logs;
import com.drataro.sdk.common.security.SA2Dec;
import com.drataro.sdk.common.security.SA2Enc;
import com.drataro.sdk.common.util.CLog;
import com.drataro.sdk.common.util.DateUtil;
import com.drataro.sdk.common.util.PMSUtil;
import com.drataro.sdk.common.util.PhoneState;
import com.drataro.sdk.common.util.Prefs;
import com.drataro.sdk.common.util.StringUtil;
import com.drataro.sdk.db.PMSDB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class APIManagerPolling implements IPMSConsts {
	/**
	 * Fixed key used for the whole deviceCert.m exchange and for the outer layer of every other
	 * request body.
	 */
	private static final String DEFAULT_ENC_KEY = "YOUR_DEFAULT_ENC_KEY";

	private Context 		mContext = null;
	/**
	 * Whether the current call is logged; set by every call and read later by processResult on the
	 * worker thread, so it is shared across calls on this instance.
	 */
	private Boolean			mbApiState = false;
	private Prefs 			mPrefs;
	/**
	 * One Logs record reused for every call: call fills the request fields, and processResult adds
	 * the result before inserting it.
	 */
	private Logs			mLogs;
	private PMSDB 			mDB;
	
	public APIManagerPolling(Context ctx) {
		mContext 	= ctx;
		mPrefs 		= new Prefs(mContext);
		mLogs 		= new Logs();
		mDB 		= PMSDB.getInstance(mContext);
	}
	
	/**
	 * Detected failures are not rethrown but turned into a code/msg JSON for apiCallback. The
	 * method returns before the HTTP exchange finishes, and the callback runs later on the worker
	 * thread or inside DeviceCert's callback.
	 */
	public synchronized void call(String url, final JSONObject params, final APIManager.APICallback apiCallback) throws Exception {
		CLog.i("API:request=" + url );

		try {
			if(url == null || "".equals(url)) {
				// 904 for a missing or empty URL; the catch at the end reports it to the callback.
				throw new APIException("904", "url is null");
			}
			// step 1. check pre-condition.
			if(url.equals("collectLog.m"))
				mbApiState = false;
			else
				mbApiState = true;
			
			// collectLog.m is the only call not recorded, so sending logs adds no log rows of its
			// own.
			if(mbApiState){
				mLogs.date 		= DateUtil.getNowDateMo();
				mLogs.time 		= DateUtil.getNowTime();
				mLogs.logFlag 	= "A";
				// Drops the last two characters, so "clickMsg.m" is recorded as "clickMsg".
				mLogs.api 		= url.substring(0,url.length()-2);
				mLogs.param 	= String.valueOf(params);
			}
			
			// Needs Wi-Fi or mobile data as reported by PhoneState; otherwise 902.
			if(!(PhoneState.getWifiState(mContext) || PhoneState.get3GState(mContext)) ){
				throw new APIException("902", "network not available");
			}
			final String serverUrl = PMSUtil.getServerUrl(mContext);
			
			CLog.d(" serverUrl + url = " + serverUrl + url);

			/*
			 * deviceCert 진행 여부를 확인한다.
			 * 설치되고 한번도 deviceCert를 하지 않은 경우 필요한 작업이다.	
			 */
			authStatus = PMSUtil.getDeviceCertStatus(mContext);
			CLog.d(" DeviceCert Status -> " + authStatus); 
			
			
			// Until deviceCert completes, every call except deviceCert.m and collectLog.m is held
			// back. The status is marked in progress and DeviceCert runs; on 000 the status
			// becomes complete and this same call is made again with the original arguments. On
			// any other code the status becomes devicecert_fail and the caller gets DeviceCert's
			// code and json.
			if(!"devicecert_complete".equals(authStatus) && !"deviceCert.m".equals(url) && !"collectLog.m".equals(url)) {
				/*
				 * deviceCert가 완료되지 않았으면 deviceCert() 호출 후 진행해야 함.
				 */
			
				PMSUtil.setDeviceCertStatus(mContext, "devicecert_progress");

				new DeviceCert(mContext).request(new APIManager.APICallback() {
					
					@Override
					public void response(String code, JSONObject json) {
						try {
							if("000".equals(code)) {
								PMSUtil.setDeviceCertStatus(mContext, "devicecert_complete");

								/*
								 * deviceCert 성공 한 경우 원래 api 호출 
								 */
								call(url, params, apiCallback);
							} else {
								PMSUtil.setDeviceCertStatus(mContext, "devicecert_fail");
								if(apiCallback != null) {
									apiCallback.response(code, json);
								}
							}
						} catch(Exception e) {
							// Exceptions escaping the retried call are only logged, and the
							// caller's callback is not invoked for them.
							CLog.e(e.getMessage());
						}
					}
				});
			} else {
				// step 2. check params
				if(params == null || "".equals(params.toString())) {
					// 905 when params is null or serializes to an empty string.
					throw new APIException("905", "params are null");
				}
				CLog.d(" params(json) = " + params.toString());

					// Encryption runs on the calling thread, so key errors such as 901 reach the
					// catch below before any thread starts.
					final String encryptedParam = encrypt(url, params.toString());

				CLog.d(" encryptedParam:" + encryptedParam);

				
				
				// A new thread per request does the network I/O, and every outcome is funneled
				// into processResult.
				new Thread(new Runnable() {
					public void run() {
						try {
							final URL u = new URL(serverUrl + url);
				            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				            
				            // 10 s to connect but only 3 s to read the response.
				            conn.setConnectTimeout(10000);
				            conn.setReadTimeout(3000);
				            conn.setRequestMethod("POST");
				            conn.setRequestProperty("Cache-Control", "no-cache");
				            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				            conn.setDoOutput(true);
				            conn.setDoInput(true);

				            StringBuilder postData = new StringBuilder();
				            
				            try {
								// Body is d=<URL-encoded ciphertext>& and the trailing & is sent
								// as is.
								postData.append(URLEncoder.encode("d", "UTF-8"));
								postData.append('=');
								postData.append(URLEncoder.encode(encryptedParam, "UTF-8"));
								postData.append('&');
							} catch (UnsupportedEncodingException uee) {
							}

				            CLog.d(" params(map):" + postData.toString());
				           
				            OutputStream outputStream = conn.getOutputStream();
	
				            outputStream.write(postData.toString().getBytes());
				            outputStream.flush();
				            
				            // Only status 200 is read. Any other status becomes a 902 JSON that
				            // processResult receives as plain text, since decrypt keeps input it
				            // cannot decrypt.
				            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
				               //Receive the response from the server
				               InputStream is = conn.getInputStream();

				               ByteArrayOutputStream baos = new ByteArrayOutputStream();
				               byte[] byteBuffer = new byte[1024];
				               int nLength = 0;
				               while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
				                   baos.write(byteBuffer, 0, nLength);
				               }
				               // Converted with the platform default charset.
				               String response = new String(baos.toByteArray());
				                  
				               // The callback runs on this worker thread before the streams are
				               // closed.
				               processResult(url, params, response, apiCallback);
				               
				               is.close();
				               baos.close();
				            }else {
				            	try {
				            		JSONObject jResult = new JSONObject();
					            	jResult.put("code", "902");
					            	jResult.put("msg", "HTTP Response Error " + conn.getResponseCode());
				            			processResult(url, params, jResult.toString(), apiCallback);
				            	} catch (Exception e) {
				            		e.printStackTrace();
				            	}//end
				            }
				               
				            outputStream.close();
				            conn.disconnect();
				          
						} catch (MalformedURLException e) {
							// A malformed URL or an I/O failure, including a timeout, becomes code
							// 902 with the exception message and is passed through processResult
							// like a reply.
							e.printStackTrace();
							try {
			            		JSONObject jResult = new JSONObject();
				            	jResult.put("code", "902");
				            	jResult.put("msg", e.getMessage());
				            	
			            		processResult(url, params, jResult.toString(), apiCallback);
			            	} catch (Exception ee) {
			            		ee.printStackTrace();
			            	}
						} catch (IOException e) {
							e.printStackTrace();
							try {
			            		JSONObject jResult = new JSONObject();
				            	jResult.put("code", "902");
				            	jResult.put("msg", e.getMessage());
				            	
			            		processResult(url, params, jResult.toString(), apiCallback);
			            	} catch (Exception ee) {
			            		ee.printStackTrace();
			            	}
						}
						
					}
				}).start();
			} // end
		} catch(Exception e) {
			// An APIException keeps its own code and message; any other exception is reported as
			// 902 with its message.
			e.printStackTrace();
			String code = "902";
			String msg = e.getMessage();
			
			if(e instanceof APIException) {
				code = ((APIException)e).getCode();
				msg = ((APIException)e).getMsg();
			}
			
			final JSONObject json = new JSONObject();
			json.put("code", code);
			json.put("msg", msg);
			CLog.e(msg);

			if(apiCallback != null) {
				apiCallback.response(code, json);
			}
			
		}
	}

	/**
	 * Last deviceCert status read by call, used only for the check and the log line there.
	 */
	private String authStatus;

	/* ========================================================================================
	 * Implement methods.
	 * ========================================================================================
	 */

	private boolean processResult(String url, final JSONObject params, String obj,final APIManager.APICallback apiCallback) {
		// Returns true only when the decrypted reply has code 000. Every other outcome goes
		// through the catch, where a 105 starts a new deviceCert and retry and everything else is
		// reported to apiCallback.
		String code 		= null;
		String msg 			= null;
		JSONObject jResult 	= null;
		String decobj 		= null;
		boolean bReturn = false;

		try {
			if(obj ==null || "".equals(obj)) {
				// 903 for an empty reply body.
				throw new APIException("903", "not response");
			}
			CLog.d(" result:" + obj);
			decobj = decrypt(url, obj);
			
			CLog.d(" result decrypted String:" + decobj);
			// Logged only when call marked this call loggable and the api_log_flag pref is Y.
			if(mbApiState){
				mLogs.result 	= decobj;
				String api_flag = mPrefs.getString("api_log_flag");
				if("Y".equals(api_flag)){
					mDB.insertLog(mLogs);
				}
			}	
			
			long  now 		= System.currentTimeMillis();
			
			// deviceCert.m is exempt from the session check, so it can always renew the session.
			if(url.indexOf("deviceCert.m") < 0) {
				String stime = mPrefs.getString("pref_last_api_time");
				
				// A stored value that does not parse as a long throws here, and the catch reports
				// it as 902.
				long   time = Long.parseLong(stime);

				long diffTime = now - time;
				
				CLog.i(" diffTime:" + diffTime);
				/*
				 * LAST_API_TIME 30분 이상이면 세션 타임 아웃
				 */
				if( time + 1800000L < now) {
					throw new APIException("105", "expired session");
				}
			}
			

			// Refreshed for every reply that gets this far, before its code is checked, so an
			// error reply still extends the session.
			mPrefs.putString("pref_last_api_time", "" + now);
			 
			// The decrypted text must be JSON with string fields code and msg, or the catch
			// reports 902.
			jResult = new JSONObject(decobj);

			

			code 	= jResult.getString("code");

			msg 	= jResult.getString("msg");

			if("000".equals(code)) {
				CLog.i("API:success");
				bReturn = true;

				if(apiCallback != null) {
					apiCallback.response(code, jResult);
				}
			} else {
				// Non-000 codes go through the catch, so a 105 from the server also triggers
				// re-certification.
				throw new APIException(code, msg);
			}


		} catch (Exception e) {

			e.printStackTrace();

			// On 105 the caller is not told directly. DeviceCert is redone, and on 000 the
			// original call repeats; otherwise DeviceCert's code and json are passed on while the
			// status stays devicecert_pending.
			if(e instanceof APIException && "105".equals(((APIException)e).getCode())) {
				/*
				 * 세션 만료 -> deviceCert를 다시 진행한 뒤 원래 api를 재호출한다.
				 */
				PMSUtil.setDeviceCertStatus(mContext, "devicecert_pending");

				new DeviceCert(mContext).request(new APIManager.APICallback() {

					@Override
					public void response(String code, JSONObject json) {
						try {
							if("000".equals(code)) {
								PMSUtil.setDeviceCertStatus(mContext, "devicecert_complete");

								/*
								 * deviceCert 성공 한 경우 원래 api 호출 
								 */
								call(url, params, apiCallback);
							} else if(apiCallback != null) {
								apiCallback.response(code, json);
							}
						} catch(Exception e) {
							CLog.e(e.getMessage());
						}
					}
				});
			} else if(apiCallback != null) {
				// code is still null when the failure came before the reply was parsed, so a
				// code/msg JSON is built. A parsed non-000 reply is passed on with the server's
				// own JSON.
				if(code == null) {
					code = e instanceof APIException ? ((APIException)e).getCode() : "902";
					try {
						jResult = (jResult == null ? new JSONObject() : jResult).put("code", code).put("msg", e.getMessage());
					} catch (Exception je) {
					}
				}
				apiCallback.response(code, jResult);
			}
		}

		return bReturn;
	}

	/**
	 * deviceCert.m is encoded with the fixed key alone. Other calls wrap {"id": appUserId, "data":
	 * params encoded with the device encKey} and encode that wrapper with the fixed key.
	 */
	private String encrypt(String url, String obj) throws Exception {
		if(isDefaultEncKey(url)) {
			obj = SA2Enc.encode(obj, getEncKey(url));
		} else {
			JSONObject json = new JSONObject();

			String appUserId = PMSUtil.getAppUserId(mContext);
			String encKey = PMSUtil.getEncKey(mContext);

			// appUserId나 encKey가 null 인 경우 error 처리한다.
			// 현재 deviceCert를 하지 않아 발생하는 상황이다.
			if(StringUtil.isEmptyArr(new String[]{appUserId, encKey})) {
				// 901 when either value is empty, which stops the request before any thread
				// starts.
				throw new APIException("901", "appUserId or encKey is null, have to call deviceCert before");
			}

			json.put("id", appUserId);
			json.put("data", SA2Enc.encode(obj, encKey));

			obj = SA2Enc.encode(json.toString(), DEFAULT_ENC_KEY);
		}
		return obj;
	}

	/**
	 * Decodes with the key getEncKey picks: the fixed key for deviceCert.m and the device encKey
	 * otherwise. If decoding throws or yields null, the input is returned unchanged, which is how
	 * the synthesized 902 JSON gets through.
	 */
	private String decrypt(String url, String obj) throws Exception {
		try {
			String dec = SA2Dec.decrypt(obj, getEncKey(url));

			if(dec != null) {
				obj = dec;
			}
		} catch (Exception e) {
			// Decrypten 실패시 암호화 되지 않은 msg가 넘어 올 수 있다.
			// 이런 경우 반환하는 obj(원문)를 그래로 사용한다.
		}

		return obj;
	}

	private String getEncKey(String url) {
		return isDefaultEncKey(url) ? DEFAULT_ENC_KEY : PMSUtil.getEncKey(mContext);
	}

	/*
	 * 처음 deviceCert를 할 때에는 appUserID도 없고, encKey도 없는 상태임으로 defult encKey를 사용해야 한다.
	 */
	private boolean isDefaultEncKey(String url) {
		boolean bDefaultEncKey = false;

		// Matches any URL containing deviceCert.m.
		if(url.indexOf("deviceCert.m") > -1) {
			bDefaultEncKey = true;
		}

		return bDefaultEncKey;
	}

	/**
	 * Always returns false.
	 */
	private boolean isHttps(String url) {
		boolean isHttps = false;

		return isHttps;
	}

	private boolean isMultipart(String url) {
		boolean bMultipart = false;
		
		return bMultipart;
	}
	
}

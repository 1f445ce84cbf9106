package com.renlavel.mcgl.comp.qrcode;

/**
 * QRReadView에서 데이터가 인식되었을 때 호출되는 리스너
 */
public interface ResultListener {

	/**
	 * QRReadView로 데이터가 인식되었을 때 호출된다.
	 * @param data 읽혀진 데이터
	 */
	void onResult(String data);

}

/*
 * Receives numbered events from MainWebView, with an optional string param and a value.
 */
package com.renlavel.mcgl.comp.web;

public interface WebEventListener {
	
	/**
	 * @param type Listener event type.
	 * @param param Listener param value.
	 * @param value '뷰'에서 제공되는 보조 인자.
	 * @return Listener event handle result (true or false)
	 */
	boolean onWebEvent(int type, String param, Object value);
	
}

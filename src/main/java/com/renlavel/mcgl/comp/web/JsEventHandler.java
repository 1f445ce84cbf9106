/*
 * Lets objects given to the web view report events as a type, an id and an argument.
 */
package com.renlavel.mcgl.comp.web;

public interface JsEventHandler {
	
	boolean handleJsEvent(int eventType, int eventId, Object arg);
	
}

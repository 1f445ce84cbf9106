/*
 * Gives page JavaScript one method that reports a permission check to the host as event code 10
 * under this bridge's type, with an empty payload.
 */
package com.renlavel.mcgl.comp.web.jsinterface;

import android.webkit.JavascriptInterface;

import com.renlavel.mcgl.comp.web.JsEventHandler;

public class EventUUID_Interface extends BaseInterface {
    public EventUUID_Interface(int type, JsEventHandler host) {
        super(type, host);
    }

    @JavascriptInterface
    public void checkPermission(){
        host.handleJsEvent(type, 10, "");
    }
}

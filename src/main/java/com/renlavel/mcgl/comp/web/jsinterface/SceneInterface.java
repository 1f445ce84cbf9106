/*
 * Exposes scene actions to page JavaScript, each forwarded to the host as a fixed event code from
 * 0 to 9 under this bridge's type, with an optional string payload. The code is the only thing
 * that tells the host which method was called.
 */
package com.renlavel.mcgl.comp.web.jsinterface;

import android.webkit.JavascriptInterface;

import com.renlavel.mcgl.comp.web.JsEventHandler;

public class SceneInterface extends BaseInterface {

    public SceneInterface(int type, JsEventHandler host) {
        super(type, host);
    }

    @JavascriptInterface
    public void readQRCode() {
        host.handleJsEvent(type, 0, null);
    }

    @JavascriptInterface
    public void openSetting() {
        host.handleJsEvent(type, 1, null);
    }

    @JavascriptInterface
    public void openNewWebview(String url) {
        host.handleJsEvent(type, 2, url);
    }

    @JavascriptInterface
    public void openImgFileChooser(String imgCode) {
        host.handleJsEvent(type, 3, imgCode);
    }

    @JavascriptInterface
    public void needBottomMenu() {
        host.handleJsEvent(type, 4, null);
    }


    @JavascriptInterface
    public void showHTML(String html) {
        host.handleJsEvent(type, 5, html);
    }

    @JavascriptInterface
    public void talkImage() {
        host.handleJsEvent(type, 6, null);
    }

    @JavascriptInterface
    public void talkCamera() {
        host.handleJsEvent(type, 7, null);
    }

    @JavascriptInterface
    public void talkVideo() {
        host.handleJsEvent(type, 8, null);
    }

    @JavascriptInterface
    public void talkAudio() {
        host.handleJsEvent(type, 9, null);
    }
}

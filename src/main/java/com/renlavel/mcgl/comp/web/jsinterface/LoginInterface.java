/*
 * Handles login and logout messages from page JavaScript. It reports them to the host under this
 * bridge's type and keeps the login id and login state in application storage. Event 0 carries the
 * id, 3 or 4 tell whether the id differs from the previous login, 1 is logout and 2 is any other
 * message.
 */
package com.renlavel.mcgl.comp.web.jsinterface;

import android.webkit.JavascriptInterface;

import com.renlavel.mcgl.MCGLApplication;
import com.renlavel.mcgl.comp.web.JsEventHandler;

public class LoginInterface extends BaseInterface{

    public LoginInterface(int type, JsEventHandler host) {
        super(type, host);
    }

    @JavascriptInterface
    public void callAndroid(String msg) {	 // 여러번 loginId가 중복 호출 되었을때 체킹

        // "loginId" is tested before "logout", so a message containing both takes this branch. The
        // expected form is "loginId/<address>|<id>": "loginId/home|u01" gives address "home" and
        // id "u01". A '|' must be present, since indexOf returns -1 otherwise and substring
        // throws.
        if(msg.contains("loginId")){
            msg = msg.replace("loginId/", "");
            int separator = msg.indexOf("|");
            String address = msg.substring(0, separator);
            msg = msg.substring(separator + 1);
            // Event 0 is sent with the id before any stored value changes.
            host.handleJsEvent(type, 0, msg);

            final String loginIdKey = "isLogin_ID";
            //기존로그인 상태에서 재호출이 됬을시 값이 저장됨
            MCGLApplication.putString(loginIdKey, msg);
            //기존로그인시에 저장된 id값을 받아 온다
            String preLoginId = MCGLApplication.getString("is_Pre_Login_ID");
            //로그인 상태
            final String loginStateKey = "isLogin_State";
            MCGLApplication.putBoolean(loginStateKey, true);
            // Compares against the id saved at the previous login. On a first login or a different
            // id, the new id is stored and event 3 is sent; the same id gives event 4. Both carry
            // the address.
            if(!msg.equals(preLoginId)){
                MCGLApplication.putString("is_Pre_Login_ID", msg);
                host.handleJsEvent(type, 3, address);
            }else{
                host.handleJsEvent(type, 4, address);
            }

        }else if(msg.contains("logout")){
            host.handleJsEvent(type, 1, null);
            final String loginStateKey = "isLogin_State";
            MCGLApplication.putBoolean(loginStateKey, false);
        }else {
            host.handleJsEvent(type, 2, null);
        }

    }
}

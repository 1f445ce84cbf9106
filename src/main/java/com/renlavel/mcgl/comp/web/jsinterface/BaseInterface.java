/*
 * Holds the type code and host handler that each JavaScript bridge subclass forwards its calls to.
 */
package com.renlavel.mcgl.comp.web.jsinterface;

import com.renlavel.mcgl.comp.web.JsEventHandler;

public abstract class BaseInterface {
    protected int type;
    protected JsEventHandler host;

    public BaseInterface(int type, JsEventHandler host) {
        this.type = type;
        this.host = host;
    }
}

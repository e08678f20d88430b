/*
 * Dispatches each credential association to its own MICredential, named by the assoc's name
 * attribute and given this handler as backToHandler; every end tag goes to reset_assoc.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

/**
 * Class Name:    MICreds
 */
public class MICreds extends MISaxBase{

    public MICreds (XmlHandlerBase backToHandler) {
        super(backToHandler);
    }

    protected void startXmle (String ln, Map atts) {
        String id = (String)atts.get("name");
        if ("assoc".equals(ln)){
             new MICredential(id, this);
        }
    }

    protected void endXmle (String ln, String data) {
        reset_assoc(ln);
    }

}

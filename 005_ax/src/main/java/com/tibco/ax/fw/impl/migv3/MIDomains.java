/*
 * Creates an MIDomainID for each assoc element, passing the assoc's name attribute and this
 * handler, and sends every end tag to reset_assoc.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

/**
 * Class Name:    MIDomains
 */
public class MIDomains extends MISaxBase{

    public MIDomains (XmlHandlerBase backToHandler) {
        super(backToHandler);
    }

    protected void startXmle (String ln, Map atts) {
        String id = (String)atts.get("name");
        if ("assoc".equals(ln)){
           new MIDomainID(id, this);
        }
    }

    protected void endXmle (String ln, String data) {
        reset_assoc(ln);
    }
}

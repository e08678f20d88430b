/*
 * Consumes a fragment without reading any of its elements, and hands every end tag to reset_assoc
 * with that element's local name.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

/**
 * Class Name: MICpas
 */
public class MICpas extends MISaxBase{

    public MICpas (XmlHandlerBase backToHandler) {
        super(backToHandler);
    }

    protected void startXmle (String ln, Map atts) {
    }

    protected void endXmle (String ln, String data) {
        reset_assoc(ln);
    }

}

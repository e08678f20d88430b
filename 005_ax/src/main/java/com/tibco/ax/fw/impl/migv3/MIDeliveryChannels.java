/*
 * Passes over a delivery-channel fragment: start tags are ignored and each end tag is handed to
 * reset_assoc with its local name.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

/**
 * Class Name:    MIDeliveryChannels
 */
public class MIDeliveryChannels extends MISaxBase{

    public MIDeliveryChannels (XmlHandlerBase backToHandler) {
        super(backToHandler);
    }

    protected void startXmle (String ln, Map atts) {

    }

    protected void endXmle (String ln, String data) {
        reset_assoc(ln);
    }

}

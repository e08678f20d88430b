/*
 * Starts an MIInstallation for each dir element, named by its name attribute and with this handler
 * passed back. It calls resetDocumentHandler whenever a dir element closes; other elements are
 * ignored.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

/**
 * Class Name:    MIDeployment
 */
public class MIDeployment extends MISaxBase{

    public MIDeployment (XmlHandlerBase backToHandler) {
        super(backToHandler);
    }

    protected void startXmle (String ln, Map atts) {
        String id = (String)atts.get("name");
        if ("dir".equals(ln)){
            new MIInstallation(id, this);
        }
    }

    protected void endXmle (String ln, String data) {

        if ("dir".equals(ln)){
            resetDocumentHandler();
        }
    }
}

/*
 * XML sub-handler for a standard's transaction types. Each assoc element starts an
 * MITransactionType for this standard, named by the element's name attribute, and end tags are
 * passed to reset_assoc.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MITransactionTypes extends MISaxBase {
    private String m_id;
    public MITransactionTypes(String std, XmlHandlerBase backToHandler) {
        super(backToHandler);
        m_id = std;
    }
    protected void startXmle(String ln, Map atts) {
        String id = (String)atts.get("name");
        if ("assoc".equals(ln)) {
            new MITransactionType(m_id, id, this);
        }
    }
    
    protected void endXmle(String ln, String data) {
        reset_assoc(ln);
    }
}

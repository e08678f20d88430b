/*
 * XML sub-handler for one transaction type, keyed by a standard id and a transaction name. An
 * assoc element named propertyListDefinition or actionTypes starts the matching nested handler,
 * which gets both keys and this handler as its back handler. Closing elements go through
 * reset_assoc.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MITransactionType extends MISaxBase {
    private String m_id;
    private String m_tx;
     
    public MITransactionType(String std, String tx, XmlHandlerBase backToHandler) {
        super(backToHandler);
        m_id = std;
        m_tx = tx;
    }
    
    protected void startXmle(String ln, Map atts) {
        String id = (String)atts.get("name");
        if ("assoc".equals(ln)) {
            if ("propertyListDefinition".equals(id)) {
                new MIPropertyListDef(m_id, m_tx, this);
            } else if ("actionTypes".equals(id)) {
                new MIActionTypes(m_id, m_tx, this);
            }
        } else if ("string".equals(ln)) {
         
        }
    }
    
    protected void endXmle(String ln, String data) {
        reset_assoc(ln);
    }
}

/*
 * XML sub-handler for one directory level of uploaded files under a guid. A nested dir starts
 * another MIUlfile with that dir's own name, and an object starts an MIUlfileObj with the guid,
 * the current dir and the object name. End tags go to reset_dir.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIUlfile extends MISaxBase {
    private String m_guid;
    private String m_dirid;
    public MIUlfile(String guid, String dirid, XmlHandlerBase backToHandler) {
        super(backToHandler);
        m_guid = guid;
        m_dirid = dirid;
    }
    
    protected void startXmle(String ln, Map atts) {
        String id = (String)atts.get("name");
        if ("dir".equals(ln)) {
            new MIUlfile(m_guid, id, this);
        } else if ("object".equals(ln)) {
            new MIUlfileObj(m_guid, m_dirid, id, this);
        }
    }
    
    protected void endXmle(String ln, String data) {
        reset_dir(ln);
    }
}

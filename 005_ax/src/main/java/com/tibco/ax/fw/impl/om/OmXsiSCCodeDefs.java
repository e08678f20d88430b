/*
 * Reads a group whose root element is ProtocolSupplyChainCodes. It counts BC elements in its own
 * field from startDocument onward and forwards to OmXsiTypeGroup only the elements inside the
 * first BC, so only plain list and type definitions are built.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

public class OmXsiSCCodeDefs extends OmXsiTypeGroup {
    public OmXsiSCCodeDefs(XmlHandlerBase backToHandler, Map atts) {
        super(backToHandler, atts);
    }

    public OmXsiSCCodeDefs() {
        super();
    }

    public void startDocument() throws SAXException {
        mInd = -1;
    }

    protected void starte(final String uri, final String ln, final String qn,
            final Map atts) throws SAXException {
        if ("BC".equals(ln)) {
            mInd++;
        } else if (mInd == 0) {
            super.starte(uri, ln, qn, atts);
        }
    }

    private int mInd;

    protected String getKey() {
        return "ProtocolSupplyChainCodes";
    }
}

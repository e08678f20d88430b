/*
 * Base handler for a document that groups type definitions under a root element named by getKey.
 * Parsing skips everything up to the first BC element and reads the root's attributes as
 * descriptors. Each LOXSI or XSI element is turned into a definition through the createTypeListDef
 * and createTypeDef hooks and stored in mObjs under its name. toXml writes the root with its _id
 * and every stored definition in map order, then wraps the result with OmUtil.wrapBCPreamble.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IXsiTypeDef;
import com.tibco.ax.fw.cfg.common.IXsiTypeGroup;
import com.tibco.ax.fw.cfg.common.IXsiTypeListDef;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.xml.sax.SAXException;

public abstract class OmXsiTypeGroup extends OmSaxHandler implements
        IXsiTypeGroup {
    public OmXsiTypeGroup(XmlHandlerBase backToHandler, Map atts) {
        super(backToHandler, atts);
        iniz(atts);
    }

    public OmXsiTypeGroup() {
        super();
        iniz();
    }

    public Map getItems() {
        return UnmodifiableMap.decorate(mObjs);
    }

    public OmSaxHandler getItemByName(String name) {
        return (OmSaxHandler) mObjs.get(name);
    }

    public IXsiTypeListDef getXsiListByName(String name) {
        final OmSaxHandler o = getItemByName(name);
        // Returns null both for an unknown name and for an entry that is not a list definition.
        return o instanceof OmXsiTypeListDef ? (IXsiTypeListDef) o : null;
    }

    public IXsiTypeDef getXsiByName(String name) {
        final OmSaxHandler o = getItemByName(name);
        return o instanceof OmXsiTypeDef ? (IXsiTypeDef) o : null;
    }

    public String toXml() {
        final StringBuffer buf = StringUtil.sb(1024);

        StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttr(getKey(), "_id", getName()));

        if (mObjs.size() > 0) {
            for (Iterator it = mObjs.values().iterator(); it.hasNext();) {
                OmSaxHandler sax = (OmSaxHandler) it.next();
                buf.append(sax.toXml());
            }
        }

        StringUtil.ln(buf, XmlParserUtil.toEndElement(getKey()));

        return OmUtil.wrapBCPreamble(buf);
    }

    public String toStore() {
        return toXml();
    }

    public void startDocument() throws SAXException {
        mInd = -1;
    }

    protected void starte(final String uri, final String ln, final String qn,
            final Map atts) throws SAXException {

        // Skip everything before the first BC element
        if (mInd < 0) {
            // Once the first BC is seen the counter is 0, and the skip is never applied again for
            // this document, so later BC blocks are read too.
            if (!"BC".equals(ln)) {
                return;
            }
            mInd++;
        }

        if (getKey().equals(ln)) {
            setDescs(atts);
        } else if ("LOXSI".equals(ln)) {
            final OmXsiTypeListDef def = createTypeListDef(this, atts);
            // A later definition with the same name replaces the earlier one in mObjs.
            mObjs.put(def.getName(), def);
        } else if ("XSI".equals(ln)) {
            final OmXsiTypeDef def = createTypeDef(this, atts);
            mObjs.put(def.getName(), def);
        }
    }

    /**
     * The field starts at 0 when startDocument has not run, so in that case no elements are
     * skipped.
     */
    protected int mInd;

    protected void ende(final String uri, final String ln, final String qn,
            final String data) throws SAXException {
        if (getKey().equals(ln)) {
            resetDocumentHandler();
        }
    }

    protected OmXsiTypeListDef createTypeListDef(XmlHandlerBase base, Map atts) {
        return new OmXsiTypeListDef(base, atts);
    }

    protected OmXsiTypeDef createTypeDef(XmlHandlerBase base, Map atts) {
        return new OmXsiTypeDef(base, atts);
    }

    protected Map mObjs;

    protected abstract String getKey();

    private void iniz(Map atts) {
        iniz();
        setDescs(atts);
    }

    private void iniz() {
        mObjs = MiscUtil.newListMap();
    }
}

/*
 * Holds the definitions of one LOXSI element; createTypeDef builds each XSI child, which is stored
 * under its name. addDefinition also creates definitions and can leave them out of the list. toXXX
 * writes the list element with each stored definition in its toXml or toStore form.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.IXsiTypeDef;
import com.tibco.ax.fw.cfg.common.IXsiTypeListDef;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.xml.sax.SAXException;

public class OmXsiTypeListDef extends OmSaxHandler implements IXsiTypeListDef {
    public static OmXsiTypeListDef fromXml(InputStream s) {
        return (OmXsiTypeListDef) new OmXsiTypeListDef().parse(s);
    }

    public OmXsiTypeListDef(XmlHandlerBase backToHandler, Map atts) {
        super(backToHandler, atts);
        iniz();
    }

    public OmXsiTypeListDef() {
        super();
        iniz();
    }

    public Map getXsis() {
        return UnmodifiableMap.decorate(mObjs);
    }

    /**
     * Unlike getXsis, this hands out the live map, so callers can change the list directly.
     */
    public Map getObjList() {
        return mObjs;
    }

    public IXsiTypeDef getDefinitionByName(final String alias) {
        return (IXsiTypeDef) getXsis().get(alias);
    }

    public IXsiTypeDef addDefinition(final String alias) {
        return addDefinition(alias, false);
    }

    public IXsiTypeDef addDefinition(final String alias, boolean insertToList) {
        // Only entries already in mObjs count, so repeated calls with insertToList false never
        // throw; an alias that is already present throws BCObjectModelException.
        if (mObjs.get(alias) != null) {
            throw new BCObjectModelException("(" + alias + ") exists already");
        }
        // The alias becomes the only attribute, _id, of the new definition.
        final Map m = MiscUtil.newListMap();
        m.put("_id", alias);
        final IXsiTypeDef xsi = createTypeDef(this, m);
        // With insertToList false the caller gets a detached definition that getXsis does not show
        // and toXml does not write.
        if (insertToList) {
            mObjs.put(xsi.getName(), xsi);
        }
        return xsi;
    }

    private Map mObjs;

    /**
     * A dir above 0 writes each definition's toStore form and anything else writes its toXml form;
     * toXml passes -1 and toStore passes 1.
     */
    public String toXXX(final int dir) {
        final StringBuffer buf = StringUtil.sb(1024);
        StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs("LOXSI", getDescs()));

        for (Iterator it = mObjs.values().iterator(); it.hasNext();) {
            OmXsiTypeDef def = (OmXsiTypeDef) it.next();
            buf.append(dir > 0 ? def.toStore() : def.toXml());
        }

        StringUtil.ln(buf, XmlParserUtil.toEndElement("LOXSI"));
        return buf.toString();
    }

    public String toXml() {
        return toXXX(-1);
    }

    public String toStore() {
        return toXXX(1);
    }

    protected void starte(final String uri, final String ln, final String qn,
            final Map atts) throws SAXException {
        if ("LOXSI".equals(ln)) {
            setDescs(atts);
        } else if ("XSI".equals(ln)) {
            OmXsiTypeDef def = createTypeDef(this, atts);
            mObjs.put(def.getName(), def);
        }
    }

    protected void ende(final String uri, final String ln, final String qn,
            final String data) throws SAXException {
        if ("LOXSI".equals(ln)) {
            resetDocumentHandler();
        }
    }

    protected OmXsiTypeDef createTypeDef(XmlHandlerBase base, Map atts) {
        return new OmXsiTypeDef(base, atts);
    }

    private void iniz() {
        mObjs = MiscUtil.newListMap();
    }
}

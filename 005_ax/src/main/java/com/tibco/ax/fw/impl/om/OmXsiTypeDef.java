/*
 * Holds one type definition parsed from an XSI element. Its attributes become descriptors, a
 * propertyListDefinition child becomes the property list that most getters delegate to, and a
 * LOXSI child becomes a nested list definition. A definition can take missing descriptors and
 * properties from another one through inheritFrom or OverridePropertiesFrom. It is written back
 * through toXXX, using either the toXml or the toStore form of its nested parts.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IXsiTypeDef;
import com.tibco.ax.fw.cfg.common.IXsiTypeListDef;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.SAXException;

public class OmXsiTypeDef extends OmSaxHandler implements IXsiTypeDef {
    /**
     * This is never null after construction: iniz sets an empty list and parsing only replaces it,
     * so the delegating getters also work on a definition that was never parsed.
     */
    protected OmPropertyListDefinition mPLD;

    protected OmXsiTypeListDef mListDef;

    public static OmXsiTypeDef fromXml(InputStream s) {
        return (OmXsiTypeDef) new OmXsiTypeDef().parse(s);
    }

    public OmXsiTypeDef(XmlHandlerBase backHandler, Map atts) {
        super(backHandler, atts);
        iniz();
    }

    public OmXsiTypeDef() {
        super();
        iniz();
    }

    public OmPropertyListDefinition getPLD() {
        return mPLD;
    }

    public Map getProperties() {
        return mPLD.getProperties();
    }

    public Map<String, IPropertyDefinition> getSelfServicableProperties() {
        return mPLD.getSelfServicableProperties();
    }

    public IPropertyDefinition getPropertyByName(final String name) {
        return mPLD.getPropertyByName(name);
    }

    public IXsiTypeListDef getList() {
        return mListDef;
    }

    public Map createPropertyValues(OmStoreItem i) {
        return mPLD.createPropertyValues(i);
    }

    public void inheritFrom(final OmXsiTypeDef src) {
        if (src == null) {
            return;
        }

        // Descriptors already set here win, and abstract is never taken over, so deriving from an
        // abstract definition does not make this one abstract. For example, source descriptors
        // _id, abstract and color added to a target holding only _id give the target color alone.
        for (Iterator it = src.getDescs().keySet().iterator(); it.hasNext();) {
            final String s = (String) it.next();
            if (!mDecs.containsKey(s)) {
                if (!"abstract".equals(s)) {
                    mDecs.put(s, src.getDescByName(s));
                }
            }
        }

        final Map m = mPLD.getPropertiesForEdit();
        for (Iterator it = src.getProperties().values().iterator(); it
                .hasNext();) {
            OmPropertyDefinition d = (OmPropertyDefinition) it.next();
            String n = d.getName();
            if (!m.containsKey(n)) {
                // Each property not already named here goes in as d.copy() with _transient set to
                // true; properties declared here are kept as they are.
                d = d.copy();
                d.addDesc("_transient", Boolean.TRUE.toString());
                m.put(n, d);
            }
        }
    }

    /**
     * Does the same merge as inheritFrom, except that the copied properties get no _transient
     * marker.
     */
    public void OverridePropertiesFrom(final OmXsiTypeDef base) {
        if (base == null) {
            return;
        }

        for (Iterator it = base.getDescs().keySet().iterator(); it.hasNext();) {
            final String s = (String) it.next();
            if (!mDecs.containsKey(s)) {
                if (!"abstract".equals(s)) {
                    mDecs.put(s, base.getDescByName(s));
                }
            }
        }

        final Map m = mPLD.getPropertiesForEdit();
        for (Iterator it = base.getProperties().values().iterator(); it
                .hasNext();) {
            OmPropertyDefinition d = (OmPropertyDefinition) it.next();
            String n = d.getName();
            if (!m.containsKey(n)) {
                d = d.copy();
                m.put(n, d);
            }
        }
    }

    public String toXml() {
        // Passes 1, which selects the toStore output of the nested parts.
        return toXXX(1);
    }

    public String toStore() {
        return toXXX(-1);
    }

    /**
     * A positive dir takes the toStore form of the property list and the nested list, and zero or
     * negative takes their toXml form. The XSI element always carries this definition's
     * descriptors as attributes.
     */
    public String toXXX(final int dir) {
        final StringBuffer buf = StringUtil.sb(1024);
        StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs("XSI", getDescs()));

        buf.append(dir > 0 ? mPLD.toStore() : mPLD.toXml());

        if (mListDef != null) {
            buf.append(dir > 0 ? mListDef.toStore() : mListDef.toXml());
        }

        StringUtil.ln(buf, XmlParserUtil.toEndElement("XSI"));
        return buf.toString();
    }

    protected void starte(final String uri, final String ln, final String qn,
            final Map atts) throws SAXException {
        if ("XSI".equals(ln)) {
            setDescs(atts);
        } else if ("propertyListDefinition".equals(ln)) {
            // Replaces the empty list made by iniz and passes on the current item.
            mPLD = new OmPropertyListDefinition(this, atts);
            mPLD.setItem(getItem());
        } else if ("LOXSI".equals(ln)) {
            // Subclasses can override createTypeListDef to choose the list class.
            mListDef = createTypeListDef(this, atts);
            mListDef.setItem(getItem());
        }
    }

    protected void ende(final String uri, final String ln, final String qn,
            final String data) throws SAXException {
        if ("XSI".equals(ln)) {
            resetDocumentHandler();
        }
    }

    public OmXsiTypeListDef createTypeListDef(XmlHandlerBase base, Map atts) {
        return new OmXsiTypeListDef(base, atts);
    }

    protected void setProp(String prop, Object val) {
        final OmPropertyDefinition pd = (OmPropertyDefinition) mPLD
                .getPropertyByName(prop);
        // A name with no property definition is ignored without error.
        if (pd != null) {
            pd.setDefaultValue(val);
        }
    }

    public String getStr(String prop) {
        final OmPropertyDefinition pd = (OmPropertyDefinition) mPLD
                .getPropertyByName(prop);
        // A missing property and a null default both come back through MiscUtil.nullToBlank.
        return MiscUtil.nullToBlank(pd == null ? null : pd.getDefaultValue());
    }

    public void setItem(OmStoreItem i) {
        super.setItem(i);
        if (mPLD != null) {
            mPLD.setItem(i);
        }
    }

    private void iniz() {
        mPLD = new OmPropertyListDefinition();
    }
}

/*
 * Holds the metadata of one user-defined type: its properties, indexed both by property name and
 * by field name, plus its associations, cache indexes, unique keys, identity, proxy settings and
 * flags. OCF creates it from a class element's attributes, the Digester then adds child elements
 * through the endOneElement overloads, and inheritsFrom merges a base type once parsing is
 * complete. Two instances are equal when their names are equal.
 */
package com.tibco.ax.fw.model;

import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlParserMiscUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ObjectCreationFactory;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;

public class MUserDefined extends MType {
    private static final long serialVersionUID = -4532319383403012034L;

    public MUserDefined(String name) {
        this.m_clazz = name;
    }

    public MUserDefined() {
    }

    @Override
    public MTypeID rtti() {
        return MTypeID.UDT;
    }

    public String getProxyMoniker() {
        return this.m_proxy;
    }

    public String getProxyPackage() {
        return this.m_proxyPackage;
    }

    public String getCCacheMoniker() {
        return this.m_ccacheHdlr;
    }

    /**
     * The name attribute is exposed as the domain name, while getName returns the javaName
     * attribute.
     */
    public String getDomainName() {
        return this.m_id;
    }

    public String getName() {
        return this.m_clazz;
    }

    public boolean isContext() {
        return this.m_context;
    }

    public boolean isVirtual() {
        return this.m_virtual;
    }

    public boolean isConstrained() {
        return this.m_constraint;
    }

    public String getBaseTypeID() {
        return this.m_base;
    }

    @Override
    public Object getJavaEquivalent() {
        return getClass();
    }

    /**
     * Looks up the property named by the identity attribute, or the base type's identity name
     * copied in by inheritsFrom.
     */
    public MProperty getIdentity() {
        return getPropertyByName(this.m_pkey);
    }

    public Map getAssociations() {
        return UnmodifiableMap.decorate(this.m_assocs);
    }

    public Map getCacheIndexes() {
        return UnmodifiableMap.decorate(this.m_cidxs);
    }

    public Map getUniqueKeys() {
        return UnmodifiableMap.decorate(this.m_uniques);
    }

    /**
     * The Digester picks these overloads by the child's type. Properties go through add, so a
     * duplicate name throws, while associations and cache indexes with a repeated name simply
     * replace the earlier entry.
     */
    public void endOneElement(MProperty p) {
        add(p);
    }

    public void endOneElement(MAssociation c) {
        this.m_assocs.put(c.getName(), c);
    }

    public void endOneElement(MCacheIndex i) {
        this.m_cidxs.put(i.getName(), i);
    }

    /**
     * Only base properties this type does not already declare are copied. Each copy is a clone
     * owned by this type and tagged with the base, and it is registered under both its name and
     * its field name, so locally declared properties override inherited ones.
     */
    protected void inheritsFrom(MUserDefined base) {
        for (Iterator it = base.m_props.values().iterator(); it.hasNext(); ) {
            MProperty p = (MProperty) it.next();
            String key = p.getName();
            if (!this.m_props.containsKey(key)) {
                MProperty inheritedProp = (MProperty) p.clone(this);
                inheritedProp.setInheritedFrom(base);
                this.m_props.put(key, inheritedProp);
                this.m_flds.put(inheritedProp.getFieldName(), inheritedProp);
            }
        }
        // unique keys are re-bound to this type's own property instances
        Map m = new HashMap<Object, Object>(base.m_uniques);
        m.putAll(this.m_uniques);
        this.m_uniques.clear();
        for (Iterator<String> keyIt = m.keySet().iterator(); keyIt.hasNext(); ) {
            String id = keyIt.next();
            MProperty p = (MProperty) this.m_props.get(id);
            if (p == null)
                throw new MException("Mismatched unique ids, no property found");
            this.m_uniques.put(id, p);
        }
        // Cache indexes are merged with this type's entries winning over the base's entries of the
        // same name. The TreeMap keeps them sorted by name.
        m.clear();
        m.putAll(base.m_cidxs);
        m.putAll(this.m_cidxs);
        this.m_cidxs.clear();
        this.m_cidxs.putAll(m);
        // The identity and proxy name are inherited only when this type leaves them unset.
        if (this.m_pkey == null) {
            MProperty p = base.getIdentity();
            this.m_pkey = (p == null) ? null : p.getName();
        }
        if (StringUtils.isEmpty(this.m_proxy))
            this.m_proxy = base.m_proxy;
    }

    public static class OCF implements ObjectCreationFactory {
        public Object createObject(Attributes atts) throws Exception {
            Map m = XmlParserMiscUtil.attributesToMap(atts);
            String[] s = {(String) m.get("virtual"), (String) m.get("extends"), (String) m.get("javaName"), (String) m.get("name"), (String) m.get("context"), (String) m.get("identity"), (String) m.get("unique"), (String) m.get("proxy"), (String) m.get("ccacheHandler"), (String) m.get("constraint"), (String) m.get("proxyPackage")};
            // Boolean.valueOf turns missing virtual, context and constraint attributes into false.
            return (new MUserDefined()).configureFromModel(Boolean.valueOf(s[0]), s[1], s[2], s[3], Boolean.valueOf(s[4]), s[5], s[6], s[7], s[8], Boolean.valueOf(s[9]), s[10]);
        }

        public Digester getDigester() {
            return null;
        }

        public void setDigester(Digester digester) {
        }
    }

    private MUserDefined configureFromModel(boolean virtual, String base, String clazz, String name, boolean context, String pkey, String unique, String proxy, String ccacheHdlr, boolean constraint, String proxyPackage) {
        this.m_id = name;
        this.m_context = context;
        this.m_virtual = virtual;
        this.m_constraint = constraint;
        this.m_base = base;
        this.m_clazz = clazz;
        this.m_pkey = pkey;
        this.m_proxy = proxy;
        this.m_proxyPackage = proxyPackage;
        this.m_ccacheHdlr = ccacheHdlr;
        // StringUtils.split separates ids on whitespace. For example, "code region" adds the keys
        // code and region with null values. For types that have no base, inheritsFrom is never
        // called and these values stay null.
        if (StringUtils.isNotEmpty(unique)) {
            String[] ids = StringUtils.split(unique);
            for (int i = 0; i < ids.length; i++)
                this.m_uniques.put(ids[i], null);
        }
        return this;
    }

    public MProperty getPropertyByName(String n) {
        return (MProperty) this.m_props.get(MiscUtil.nullToBlank(n));
    }

    public MProperty getPropertyByFieldName(String n) {
        return (MProperty) this.m_flds.get(MiscUtil.nullToBlank(n));
    }

    public Map getProperties() {
        return UnmodifiableMap.decorate(this.m_props);
    }

    /**
     * Null is ignored. A repeated property name throws before either map changes, while a repeated
     * field name silently replaces the earlier field-map entry.
     */
    public void add(MProperty p) {
        if (p != null) {
            String fldname = p.getFieldName();
            String key = p.getName();
            if (this.m_props.containsKey(key))
                throw new MException("Property: '" + key + "' already exists");
            this.m_flds.put(fldname, p);
            this.m_props.put(key, p);
            p.setOwner(this);
        }
    }

    /**
     * Matches the "clazz" property that MTypeFactory.createInstance uses to pick a subclass proxy.
     */
    public boolean isPolymorphic() {
        return (getPropertyByName("clazz") != null);
    }

    @Override
    public boolean equals(Object obj) {
        String n = "";
        if (obj instanceof MUserDefined) {
            MUserDefined ud = (MUserDefined) obj;
            n = ud.getName();
        }
        return getName().equals(n);
    }

    /**
     * m_props and m_flds hold the same property instances under two different keys, so add and
     * inheritsFrom must always update both maps.
     */
    protected Map m_props = new HashMap();

    protected Map m_flds = new HashMap();

    private Map m_uniques = new TreeMap();

    private Map m_assocs = new HashMap();

    private Map m_cidxs = new TreeMap();

    private String m_id;

    private String m_clazz;

    private String m_base;

    private boolean m_context;

    private boolean m_virtual;

    private boolean m_constraint;

    protected String m_proxy;

    protected String m_proxyPackage;

    protected String m_ccacheHdlr;

    private String m_pkey;
}

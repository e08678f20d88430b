/*
 * Reads a type model from XML into a registry of MUserDefined types keyed by name, then creates
 * runtime objects for those types. A Digester builds an OCF map for the root element and attaches
 * each class element to it through endOneElement. After parsing, every type's base chain is merged
 * into it. Dependency and constraint indexes are then derived from the types' associations.
 * createInstance uses the registry's proxy settings to return either a plain MDynaObj or a proxy
 * class loaded by reflection, bound to the type. The registry and both indexes are filled once,
 * during construction.
 */
package com.tibco.ax.fw.model;

import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.xml5.XmlParserMiscUtil;
import com.tibco.ax.fw.xml5.legacy.NameValue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ObjectCreationFactory;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;

public class MTypeFactory implements MConsts {
    public String getID() {
        return this.m_ocf.m_id;
    }

    public boolean isProxyEnabled() {
        return this.m_ocf.m_pxy;
    }

    public String getProxyPackage() {
        return this.m_ocf.m_package;
    }

    public MDynaObj createInstance(MUserDefined ud) {
        return createInstance(ud, null);
    }

    /**
     * Without proxies, the result is always a plain MDynaObj. With proxies, the type's proxy name
     * is used, unless its "clazz" property has a subclass entry for polymorphicKey, in which case
     * that subclass's proxy name replaces it. For example, proxy "Order" with package "a.b"
     * becomes "a.b.Order", while a name that already contains a dot is used as given. A null type
     * yields null.
     */
    public MDynaObj createInstance(MUserDefined ud, String polymorphicKey) {
        MDynaObj ret = null;
        if (ud == null)
            return ret;
        if (!isProxyEnabled()) {
            ret = new MDynaObj(ud);
            return ret;
        }
        String p = ud.getProxyMoniker();
        // A proxy package declared on the type overrides the factory-wide one from the model
        // element.
        String pkg = StringUtils.isNotEmpty(ud.getProxyPackage()) ? ud.getProxyPackage() : getProxyPackage();
        MProperty prop = ud.getPropertyByName("clazz");
        if (prop != null) {
            MSubclass sc = (MSubclass) prop.getSubclasses().get(polymorphicKey);
            if (sc != null)
                p = sc.getProxyMoniker();
        }
        // unqualified proxy class names are resolved against the proxy package
        if (StringUtils.isNotEmpty(p) && p.indexOf(".") < 0 && StringUtils.isNotEmpty(pkg))
            p = pkg + "." + p;
        // An empty proxy name falls back to MDynaObj. Otherwise the class is loaded through this
        // class's loader, and the null check guards against MiscUtil.createInstance returning
        // null.
        ret = StringUtils.isEmpty(p) ? new MDynaObj(ud) : (MDynaObj) MiscUtil.createInstance(p, getClass().getClassLoader());
        if (ret != null) {
            // Both kinds of instance are bound to the type. The "clazz" value is set only when a
            // key was given, so the object records which subclass it represents.
            ret.bind(ud);
            if (StringUtils.isNotEmpty(polymorphicKey))
                ret.setValueByName("clazz", polymorphicKey);
        }
        return ret;
    }

    /**
     * The default constructor reads the model.xml resource bundled with the classes.
     */
    protected MTypeFactory() throws MException {
        load();
    }

    protected MTypeFactory(InputStream inp) throws MException {
        load(inp);
    }

    /**
     * Serves two roles: as the Digester factory for the root model element, and as the registry
     * itself, mapping type name to MUserDefined. createObject returns a new OCF, so the factory
     * instance Digester creates is never filled.
     */
    public static class OCF extends HashMap implements ObjectCreationFactory {
        protected String m_id;

        protected boolean m_pxy;

        protected String m_package;

        /**
         * Invoked by the set-next rule when a class element closes. A later class with the same
         * name replaces the earlier entry.
         */
        public void endOneElement(MUserDefined ut) {
            put(ut.getName(), ut);
        }

        protected OCF configureFromModel(String name, boolean pxy, String ppackage) {
            this.m_id = name;
            this.m_pxy = pxy;
            this.m_package = ppackage;
            return this;
        }

        public Object createObject(Attributes atts) throws Exception {
            Map m = XmlParserMiscUtil.attributesToMap(atts);
            String[] s = {(String) m.get("javaName"), (String) m.get("proxyEnabled"), (String) m.get("proxyPackage")};
            // Boolean.valueOf yields false for a missing proxyEnabled attribute, so proxies are
            // off unless the attribute is explicitly "true".
            return (new OCF()).configureFromModel(s[0], Boolean.valueOf(s[1]), s[2]);
        }

        public Digester getDigester() {
            return null;
        }

        public void setDigester(Digester digester) {
        }

        public OCF() {
        }

        public OCF(String id) {
            this.m_id = id;
        }
    }

    public Map getDependencyTree() {
        return UnmodifiableMap.decorate(this.m_depends);
    }

    public Map getConstraints() {
        return UnmodifiableMap.decorate(this.m_constraints);
    }

    /**
     * Returns the NameValue entries recorded by buildDependencyTree under this type's name. It
     * falls back to MiscUtil.nullEmptyList() when the type is null or has no entry.
     */
    public List getListOfDependents(MUserDefined ud) {
        Object o = (ud == null) ? null : this.m_depends.get(ud.getName());
        return (o instanceof List) ? (List) o : MiscUtil.nullEmptyList();
    }

    public List getListOfConstraints(MUserDefined ud) {
        Object o = (ud == null) ? null : this.m_constraints.get(ud.getName());
        return (o instanceof List) ? (List) o : MiscUtil.nullEmptyList();
    }

    public Map getTypes() {
        return UnmodifiableMap.decorate(this.m_ocf);
    }

    public MUserDefined getTypeByName(String qMoniker) {
        return (MUserDefined) this.m_ocf.get(qMoniker);
    }

    public void finz() {
        this.m_ocf = null;
    }

    private void load() {
        InputStream inp = MiscUtil.resource2Stream("com/tibco/ax/fw/impl/model/model.xml", (new OCF()).getClass().getClassLoader());
        try {
            // The stream is closed in finally even when parsing or inheritance resolution throws.
            load(inp);
        } finally {
            MiscUtil.safeClose(inp);
        }
    }

    private void load(InputStream inp) {
        OCF ocf = null;
        try {
            // The Digester is set to load classes through the context class loader, so this
            // class's loader is installed for the parse and the previous one is restored
            // afterwards.
            ClassLoader oldThreadCtxLoader = Thread.currentThread().getContextClassLoader();
            ClassLoader configStoreLoader = getClass().getClassLoader();
            Thread.currentThread().setContextClassLoader(configStoreLoader);
            try {
                ocf = (OCF) createDigester().parse(inp);
            } finally {
                Thread.currentThread().setContextClassLoader(oldThreadCtxLoader);
            }
            for (Iterator it = ocf.values().iterator(); it.hasNext(); ) {
                MUserDefined ud = (MUserDefined) it.next();
                // Inheritance is resolved for every type before m_ocf is assigned, so each type
                // holds its inherited properties before any index is built.
                resolveInheritance(ud, ocf);
            }
            // m_ocf must be set before buildDependencyTree, which iterates getTypes().
            // buildConstraints must run after it because it reads m_depends.
            this.m_ocf = ocf;
            buildDependencyTree();
            buildConstraints();
            TracerFactory.dft().info("Metadata loaded");
        } catch (MException e) {
            // MException passes through unchanged, and any other failure is wrapped in one.
            throw e;
        } catch (Exception e) {
            throw new MException(e);
        }
    }

    /**
     * Resolves the base first, recursively, so a type also receives its grandparents' properties.
     * For example, with C extends B extends A, resolving C merges A into B and then B into C. A
     * non-empty extends value that names no loaded type throws.
     */
    private static MUserDefined resolveInheritance(MUserDefined ud, Map ts) {
        String bc = ud.getBaseTypeID();
        MUserDefined bt = null;
        if (!StringUtils.isEmpty(bc) && (bt = (MUserDefined) ts.get(bc)) == null)
            throw new MException("Missing base class: " + bc + " for subclass: " + ud.getName());
        if (bt != null)
            ud.inheritsFrom(resolveInheritance(bt, ts));
        return ud;
    }

    /**
     * The parse returns the object created for BC/model, which is the OCF registry. When each
     * nested element ends, its object is passed to the parent's endOneElement overload that
     * matches the child's type.
     */
    private static Digester createDigester() {
        Digester d = new Digester();
        String[] patterns = new String[6];
        String mtd = "endOneElement";
        patterns[0] = "BC/model";
        patterns[1] = "BC/model/class";
        patterns[2] = "BC/model/class/property";
        patterns[3] = "BC/model/class/property/subclass";
        patterns[4] = "BC/model/class/relation";
        patterns[5] = "BC/model/class/cacheIndex";
        d.setUseContextClassLoader(true);
        d.setValidating(false);
        d.setNamespaceAware(true);
        d.addFactoryCreate(patterns[0], OCF.class);
        d.addFactoryCreate(patterns[1], MUserDefined.OCF.class);
        d.addFactoryCreate(patterns[2], MProperty.OCF.class);
        d.addFactoryCreate(patterns[3], MSubclass.OCF.class);
        d.addFactoryCreate(patterns[4], MAssociation.OCF.class);
        d.addFactoryCreate(patterns[5], MCacheIndex.OCF.class);
        d.addSetNext(patterns[1], mtd);
        d.addSetNext(patterns[2], mtd);
        d.addSetNext(patterns[3], mtd);
        d.addSetNext(patterns[4], mtd);
        d.addSetNext(patterns[5], mtd);
        return d;
    }

    /**
     * Indexes each many-to-one constraint association under the association's moniker, holding the
     * owning type's name and the local and foreign property names. For example, type Item with
     * lprop "orderId" and fprop "id" adds NameValue("Item", "orderId\bid") to the list under its
     * moniker. Virtual types, one-to-many associations and non-constraint associations are
     * skipped.
     */
    private void buildDependencyTree() {
        this.m_depends = new HashMap();
        for (Iterator it = getTypes().values().iterator(); it.hasNext(); ) {
            MUserDefined ud = (MUserDefined) it.next();
            if (ud.isVirtual())
                continue;
            for (Iterator it2 = ud.getAssociations().values().iterator(); it2.hasNext(); ) {
                MAssociation a = (MAssociation) it2.next();
                if (a.isOneToMany())
                    continue;
                if (!a.isConstraint())
                    continue;
                String dep = a.getMoniker();
                // local and foreign property names joined by a backspace separator
                NameValue nv = new NameValue(ud.getName(), a.getLProp() + "\b" + a.getFProp());
                List lst = (List) this.m_depends.get(dep);
                if (lst == null)
                    this.m_depends.put(dep, (lst = new ArrayList()));
                lst.add(nv);
            }
        }
    }

    /**
     * Keeps only the m_depends entries whose key is the name of a non-virtual, constrained type.
     * The same list objects are shared with m_depends, not copied.
     */
    private void buildConstraints() {
        this.m_constraints = new HashMap();
        for (Iterator it = getTypes().values().iterator(); it.hasNext(); ) {
            MUserDefined ud = (MUserDefined) it.next();
            String n = ud.getName();
            Object o;
            if (!ud.isVirtual() && ud.isConstrained() && (o = this.m_depends.get(n)) != null)
                this.m_constraints.put(n, o);
        }
    }

    private Map m_constraints;

    private Map m_depends;

    private OCF m_ocf;
}

// Stand-in for the maker's XML library class com.tibco.xml.schema.build.MutableSchema: an editable schema, also the fragment a schema document gives.
package com.tibco.xml.schema.build;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.schema.SmComponent;
import com.tibco.xml.schema.SmException;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmNamespace;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmSchemaError;
import com.tibco.xml.schema.SmSchemaFragment;
import com.tibco.xml.schema.flavor.XSDL;
import com.tibco.xml.schema.impl.AttributeDecl;
import com.tibco.xml.schema.impl.AttributeModel;
import com.tibco.xml.schema.impl.ComponentBase;
import com.tibco.xml.schema.impl.SmNamespaceKind;
import com.tibco.xml.tns.TnsComponent;
import com.tibco.xml.util.NamespaceCounter;
import com.tibco.xml.tns.parse.TnsDocument;
import com.tibco.xml.tns.parse.TnsImport;
import com.tibco.xml.tns.parse.TnsInclude;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MutableSchema implements SmSchema, SmSchemaFragment {
    private String mNamespace;
    private String mLocation;
    private XSDL mFlavor = XSDL.INSTANCE;
    private final Map[] mComponents = new Map[5];
    private final List mImports = new ArrayList();
    private final List mIncludes = new ArrayList();
    private final List mIncluders = new ArrayList();
    private final List mErrors = new ArrayList();
    private final MutableComponentFactory mFactory = new MutableComponentFactory(this);
    private SmNamespaceProvider mProvider;
    private TnsDocument mDocument;
    private boolean mLocked;

    public MutableSchema() {
        for (int i = 0; i < mComponents.length; i++) {
            mComponents[i] = new LinkedHashMap();
        }
    }

    public String getNamespace() {
        return mNamespace;
    }

    public String getNamespaceURI() {
        return mNamespace;
    }

    public void setNamespace(String namespace) {
        mNamespace = namespace == null || namespace.length() == 0 ? null : namespace;
    }

    public XSDL getFlavor() {
        return mFlavor;
    }

    public void setFlavor(XSDL flavor) {
        mFlavor = flavor;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public void lock() {
        mLocked = true;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public MutableComponentFactory getComponentFactory() {
        return mFactory;
    }

    /** A new component of that kind (SmComponent.TYPE, ELEMENT, ATTRIBUTE, MODEL_GROUP, WILDCARD) belonging to this schema. */
    public SmComponent createComponent(int kind) {
        ComponentBase c;
        switch (kind) {
            case SmComponent.TYPE:
                c = new MutableType();
                break;
            case SmComponent.ELEMENT:
                c = new MutableElement();
                break;
            case SmComponent.ATTRIBUTE:
                c = new AttributeDecl();
                break;
            case SmComponent.MODEL_GROUP:
                c = new MutableModelGroup(SmModelGroup.SEQUENCE);
                break;
            case SmComponent.ATTRIBUTE_GROUP:
                c = new AttributeModel();
                break;
            case SmComponent.WILDCARD:
                c = new MutableWildcard();
                break;
            default:
                throw new IllegalArgumentException("No component kind " + kind);
        }
        c.setSchema(this);
        return c;
    }

    /** Adds a top-level component; one of the same kind and name is replaced. */
    public void addSchemaComponent(SmComponent component) {
        if (mLocked) {
            throw new IllegalStateException("Schema " + mNamespace + " is locked");
        }
        int kind = component.getComponentType();
        if (kind < 0 || kind >= mComponents.length || component.getName() == null) {
            throw new IllegalArgumentException("Not a named top-level component: " + component);
        }
        if (component instanceof ComponentBase && component.getSchema() == null) {
            ((ComponentBase) component).setSchema(this);
        }
        mComponents[kind].put(component.getName(), component);
    }

    /** Adds the component when none of that kind and name is there yet. */
    void addIfAbsent(SmComponent component) {
        if (!mLocked && component.getName() != null && !mComponents[component.getComponentType()].containsKey(component.getName())) {
            mComponents[component.getComponentType()].put(component.getName(), component);
        }
    }

    /** Whether this very component is registered at the top level of this schema. */
    public boolean isGlobal(SmComponent component) {
        int kind = component.getComponentType();
        return kind >= 0 && kind < mComponents.length && component.getName() != null
                && mComponents[kind].get(component.getName()) == component;
    }

    public SmComponent getComponent(int kind, String name) {
        return findLocal(kind, name, new HashSet());
    }

    public TnsComponent getComponent(String name, int kind) {
        return getComponent(kind, name);
    }

    private SmComponent findLocal(int kind, String name, Set seen) {
        if (!seen.add(this) || kind < 0 || kind >= mComponents.length) {
            return null;
        }
        SmComponent c = (SmComponent) mComponents[kind].get(name);
        if (c != null) {
            return c;
        }
        for (Iterator it = mIncludes.iterator(); c == null && it.hasNext();) {
            MutableSchema s = ((Link) it.next()).mSchema;
            c = s == null ? null : s.findLocal(kind, name, seen);
        }
        for (Iterator it = mIncluders.iterator(); c == null && it.hasNext();) {
            c = ((MutableSchema) it.next()).findLocal(kind, name, seen);
        }
        return c;
    }

    public Iterator getComponents(int kind) {
        if (kind >= 0) {
            return kind < mComponents.length ? mComponents[kind].values().iterator() : Collections.EMPTY_LIST.iterator();
        }
        List all = new ArrayList();
        for (int i = 0; i < mComponents.length; i++) {
            all.addAll(mComponents[i].values());
        }
        return all.iterator();
    }

    /** Finds a component by qualified name: here, in the included and imported schemas, the built-in types and the provider. */
    public SmComponent resolve(int kind, ExpandedName name) {
        String ns = name.getNamespaceURI();
        if (ns != null && ns.length() == 0) {
            ns = null;
        }
        if (kind == SmComponent.TYPE && XSDL.NAMESPACE.equals(ns)) {
            return XSDL.getBuiltinType(name.getLocalName());
        }
        if (ns == null ? mNamespace == null : ns.equals(mNamespace)) {
            SmComponent c = getComponent(kind, name.getLocalName());
            if (c != null) {
                return c;
            }
        }
        for (Iterator it = mImports.iterator(); it.hasNext();) {
            Link l = (Link) it.next();
            if (l.mSchema != null && (ns == null ? l.mSchema.getNamespace() == null : ns.equals(l.mSchema.getNamespace()))) {
                SmComponent c = l.mSchema.getComponent(kind, name.getLocalName());
                if (c != null) {
                    return c;
                }
            }
        }
        if (mProvider != null) {
            SmNamespace n = mProvider.getNamespace(ns);
            if (n != null && n != this) {
                return n.getComponent(kind, name.getLocalName());
            }
        }
        return null;
    }

    public void setNamespaceProvider(SmNamespaceProvider provider) {
        mProvider = provider;
    }

    public void addError(SmSchemaError error) {
        mErrors.add(error);
    }

    public List getErrorList() {
        return mErrors;
    }

    public void checkErrors(SmSchemaError.Handler handler) throws SmException {
        for (Iterator it = new ArrayList(mErrors).iterator(); it.hasNext();) {
            SmSchemaError e = (SmSchemaError) it.next();
            if (e.isWarning()) {
                handler.warning(e);
            } else {
                handler.error(e);
            }
        }
    }

    public void accept(NamespaceCounter counter) {
        for (Iterator it = getComponents(-1); it.hasNext();) {
            counter.visit((SmComponent) it.next());
        }
    }

    /** Records an xs:import; schema is the imported one when it was read. */
    public void addImport(String namespace, String location, SmSchema schema) {
        mImports.add(new Link(namespace, location, (MutableSchema) schema));
    }

    /** Records an xs:include; schema is the included one when it was read. */
    public void addInclude(String location, SmSchema schema) {
        mIncludes.add(new Link(null, location, (MutableSchema) schema));
        if (schema != null) {
            ((MutableSchema) schema).mIncluders.add(this);
        }
    }

    public void setDocument(TnsDocument document) {
        mDocument = document;
    }

    public TnsDocument getDocument() {
        return mDocument;
    }

    public Object getNamespaceKind() {
        return SmNamespaceKind.getInstance();
    }

    public Iterator getFragments() {
        return Collections.EMPTY_LIST.iterator();
    }

    public Iterator getImports() {
        return mImports.iterator();
    }

    public Iterator getIncludes() {
        return mIncludes.iterator();
    }

    public String toString() {
        return "schema " + mNamespace + (mLocation == null ? "" : " at " + mLocation);
    }

    private static final class Link implements TnsImport, TnsInclude {
        final String mNs;
        final String mLoc;
        final MutableSchema mSchema;

        Link(String ns, String loc, MutableSchema schema) {
            mNs = ns;
            mLoc = loc;
            mSchema = schema;
        }

        public String getNamespaceURI() {
            return mNs;
        }

        public String getLocation() {
            return mLoc;
        }

        public TnsDocument getDocument() {
            return mSchema == null ? null : mSchema.getDocument();
        }

        public SmSchema getSchema() {
            return mSchema;
        }
    }
}

// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.build.WsMutableWsdl: an editable WSDL 1.1 description, also the fragment a WSDL document gives.
package com.tibco.xml.ws.wsdl.build;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.schema.SmComponent;
import com.tibco.xml.schema.SmNamespace;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.tns.TnsComponent;
import com.tibco.xml.tns.parse.TnsDocument;
import com.tibco.xml.ws.wsdl.WsBinding;
import com.tibco.xml.ws.wsdl.WsMessage;
import com.tibco.xml.ws.wsdl.WsNamespace;
import com.tibco.xml.ws.wsdl.WsPortType;
import com.tibco.xml.ws.wsdl.WsWsdl;
import com.tibco.xml.ws.wsdl.helpers.WsExtensionsRegistry;
import com.tibco.xml.ws.wsdl.impl.WsComponentBase;
import com.tibco.xml.ws.wsdl.impl.WsNamespaceKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WsMutableWsdl implements WsWsdl, WsNamespace, SmNamespaceProvider {
    public static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";

    private final String mName;
    private String mTargetNamespace;
    private final Map mPrefixes = new LinkedHashMap();
    private final WsExtensionsRegistry mRegistry = new WsExtensionsRegistry();
    private final Map mMessages = new LinkedHashMap();
    private final Map mPortTypes = new LinkedHashMap();
    private final Map mBindings = new LinkedHashMap();
    private final Map mServices = new LinkedHashMap();
    private final List mSchemas = new ArrayList();
    private final List mImports = new ArrayList();
    private SmNamespaceProvider mProvider;
    private TnsDocument mDocument;

    public WsMutableWsdl(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public String getTargetNamespace() {
        return mTargetNamespace;
    }

    public void setTargetNamespace(String namespace) {
        mTargetNamespace = namespace == null || namespace.length() == 0 ? null : namespace;
    }

    public String getNamespaceURI() {
        return mTargetNamespace;
    }

    /** Binds the prefix to the namespace, replacing what the prefix meant. */
    public void declareNamespace(String prefix, String namespace) {
        for (Iterator it = mPrefixes.entrySet().iterator(); it.hasNext();) {
            if (((Map.Entry) it.next()).getValue().equals(prefix)) {
                it.remove();
            }
        }
        mPrefixes.put(namespace, prefix);
    }

    /** Makes sure the namespace has a prefix: the one given, or a new one when prefix is null. */
    public void ensureNamespaceDeclaration(String prefix, String namespace) {
        if (namespace == null || namespace.length() == 0 || mPrefixes.containsKey(namespace)) {
            return;
        }
        if (prefix == null || mPrefixes.containsValue(prefix)) {
            int i = 0;
            while (mPrefixes.containsValue("ns" + i)) {
                i++;
            }
            prefix = "ns" + i;
        }
        mPrefixes.put(namespace, prefix);
    }

    /** Namespace URI to prefix, in declaration order. */
    public Map getNamespaceDeclarations() {
        return mPrefixes;
    }

    public WsExtensionsRegistry getRegistry() {
        return mRegistry;
    }

    private static String key(ExpandedName n) {
        return n == null ? null : n.getLocalName();
    }

    private Object lookup(Map m, ExpandedName name) {
        if (name == null) {
            return null;
        }
        String ns = name.getNamespaceURI();
        boolean sameNs = ns == null || ns.length() == 0 ? mTargetNamespace == null : ns.equals(mTargetNamespace);
        return sameNs ? m.get(key(name)) : null;
    }

    public void addMessage(WsMutableMessage m) {
        mMessages.put(m.getLocalName(), m);
    }

    public void addPortType(WsMutablePortType p) {
        mPortTypes.put(p.getLocalName(), p);
    }

    public void addBinding(WsMutableBinding b) {
        mBindings.put(b.getLocalName(), b);
    }

    public void addService(WsMutableService s) {
        mServices.put(s.getLocalName(), s);
    }

    public Iterator getPortTypes() {
        return mPortTypes.values().iterator();
    }

    public WsPortType getPortType(ExpandedName name) {
        return (WsPortType) lookup(mPortTypes, name);
    }

    public Iterator getBindings() {
        return mBindings.values().iterator();
    }

    public WsBinding getBinding(ExpandedName name) {
        return (WsBinding) lookup(mBindings, name);
    }

    public Iterator getMessages() {
        return mMessages.values().iterator();
    }

    public WsMessage getMessage(ExpandedName name) {
        return (WsMessage) lookup(mMessages, name);
    }

    public Iterator getServices() {
        return mServices.values().iterator();
    }

    /** Puts a schema in the types section, in place of one of the same namespace. */
    public void addInternalSchema(SmSchema schema) {
        for (int i = 0; i < mSchemas.size(); i++) {
            SmSchema s = (SmSchema) mSchemas.get(i);
            String ns = s.getNamespace();
            if (ns == null ? schema.getNamespace() == null : ns.equals(schema.getNamespace())) {
                mSchemas.set(i, schema);
                return;
            }
        }
        mSchemas.add(schema);
    }

    public Iterator getSchemas() {
        return mSchemas.iterator();
    }

    public SmSchema getSchema(String namespace) {
        for (Iterator it = mSchemas.iterator(); it.hasNext();) {
            SmSchema s = (SmSchema) it.next();
            String ns = s.getNamespace();
            if (ns == null ? namespace == null || namespace.length() == 0 : ns.equals(namespace)) {
                return s;
            }
        }
        return null;
    }

    /** The schema of a namespace: from the types section, else from the provider. */
    public SmNamespace getNamespace(String namespaceURI) {
        SmSchema s = getSchema(namespaceURI);
        if (s != null) {
            return s;
        }
        return mProvider == null ? null : mProvider.getNamespace(namespaceURI);
    }

    public void setNamespaceProvider(SmNamespaceProvider provider) {
        mProvider = provider;
    }

    /** A top-level schema component the WSDL's schemas (or the provider) declare. */
    public SmComponent findSchemaComponent(int kind, ExpandedName name) {
        SmNamespace n = getNamespace(name.getNamespaceURI());
        if (n instanceof MutableSchema) {
            return ((MutableSchema) n).resolve(kind, name);
        }
        return n == null ? null : n.getComponent(kind, name.getLocalName());
    }

    public void addImport(Object tnsImport) {
        mImports.add(tnsImport);
    }

    public Object getNamespaceKind() {
        return WsNamespaceKind.getInstance();
    }

    public void setDocument(TnsDocument document) {
        mDocument = document;
    }

    public TnsDocument getDocument() {
        return mDocument;
    }

    /** The schemas of the types section, as fragments. */
    public Iterator getFragments() {
        return new ArrayList(mSchemas).iterator();
    }

    public Iterator getImports() {
        return mImports.iterator();
    }

    public Iterator getIncludes() {
        return Collections.EMPTY_LIST.iterator();
    }

    public Iterator getComponents(int kind) {
        List all = new ArrayList();
        if (kind < 0 || kind == WsComponentBase.MESSAGE) {
            all.addAll(mMessages.values());
        }
        if (kind < 0 || kind == WsComponentBase.PORT_TYPE) {
            all.addAll(mPortTypes.values());
        }
        if (kind < 0 || kind == WsComponentBase.BINDING) {
            all.addAll(mBindings.values());
        }
        if (kind < 0 || kind == WsComponentBase.SERVICE) {
            all.addAll(mServices.values());
        }
        return all.iterator();
    }

    public TnsComponent getComponent(String name, int kind) {
        for (Iterator it = getComponents(kind); it.hasNext();) {
            TnsComponent c = (TnsComponent) it.next();
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }
}

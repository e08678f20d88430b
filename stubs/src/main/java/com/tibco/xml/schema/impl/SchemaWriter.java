// Stand-in for the maker's XML library: writes a schema model out as W3C XML Schema text (or as an xs:schema DOM element).
package com.tibco.xml.schema.impl;

import com.tibco.xml.schema.SmAttribute;
import com.tibco.xml.schema.SmComponent;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmMetaForeignAttribute;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.SmParticleTerm;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.SmTypeFacet;
import com.tibco.xml.schema.SmWildcard;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.build.MutableType;
import com.tibco.xml.schema.flavor.XSDL;
import com.tibco.xml.tns.parse.TnsImport;
import com.tibco.xml.tns.parse.TnsInclude;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SchemaWriter {
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    private final SmSchema mSchema;
    private final String mTns;
    private Map mImportLocations = new HashMap();
    private Map mIncludeLocations = new HashMap();
    private final Map mPrefixes = new LinkedHashMap();
    private final Set mImported = new HashSet();
    private final Set mInProgress = new HashSet();
    private Document mDoc;
    private Element mRoot;

    public SchemaWriter(SmSchema schema) {
        mSchema = schema;
        mTns = schema.getNamespace();
    }

    /** schemaLocation to write on the xs:import of a namespace (namespace URI to location). */
    public void setImportLocations(Map nsToLocation) {
        mImportLocations = nsToLocation == null ? new HashMap() : nsToLocation;
    }

    /** schemaLocation to write for an xs:include read from a location (old location to new). */
    public void setIncludeLocations(Map oldToNew) {
        mIncludeLocations = oldToNew == null ? new HashMap() : oldToNew;
    }

    /** A prefix to use for a namespace. */
    public void preferPrefix(String prefix, String namespace) {
        if (prefix != null && prefix.length() > 0 && namespace != null && !mPrefixes.containsKey(namespace)
                && !mPrefixes.containsValue(prefix)) {
            mPrefixes.put(namespace, prefix);
        }
    }

    /** Writes the schema as text, with an XML declaration when header is set. */
    public void write(Writer out, boolean header) throws IOException {
        try {
            Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            d.appendChild(toElement(d));
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, header ? "no" : "yes");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            t.transform(new DOMSource(d), new StreamResult(out));
            out.flush();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            IOException io = new IOException("Cannot write schema " + mTns + ": " + e);
            io.initCause(e);
            throw io;
        }
    }

    /** The xs:schema element of the schema, made in that document. */
    public Element toElement(Document doc) {
        mDoc = doc;
        mRoot = doc.createElementNS(XSDL.NAMESPACE, "xs:schema");
        mRoot.setAttributeNS(XMLNS, "xmlns:xs", XSDL.NAMESPACE);
        if (mTns != null) {
            mRoot.setAttribute("targetNamespace", mTns);
            if (!mPrefixes.containsKey(mTns)) {
                mPrefixes.put(mTns, mPrefixes.containsValue("tns") ? "tns0" : "tns");
            }
        }
        mRoot.setAttribute("elementFormDefault", "qualified");
        for (Iterator it = mPrefixes.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            mRoot.setAttributeNS(XMLNS, "xmlns:" + e.getValue(), (String) e.getKey());
        }
        if (mSchema instanceof MutableSchema) {
            for (Iterator it = ((MutableSchema) mSchema).getIncludes(); it.hasNext();) {
                String loc = ((TnsInclude) it.next()).getLocation();
                Element inc = xs("include");
                String mapped = (String) mIncludeLocations.get(loc);
                inc.setAttribute("schemaLocation", mapped != null ? mapped : loc);
                mRoot.appendChild(inc);
            }
            for (Iterator it = ((MutableSchema) mSchema).getImports(); it.hasNext();) {
                TnsImport imp = (TnsImport) it.next();
                declareImport(imp.getNamespaceURI(), imp.getLocation());
            }
        }
        int[] order = {SmComponent.TYPE, SmComponent.MODEL_GROUP, SmComponent.ATTRIBUTE_GROUP, SmComponent.ATTRIBUTE, SmComponent.ELEMENT};
        for (int k = 0; k < order.length; k++) {
            for (Iterator it = mSchema.getComponents(order[k]); it.hasNext();) {
                SmComponent c = (SmComponent) it.next();
                Element el = null;
                switch (order[k]) {
                    case SmComponent.TYPE:
                        el = typeDefinition((SmType) c, true);
                        break;
                    case SmComponent.ELEMENT:
                        el = elementDeclaration((SmElement) c, true);
                        break;
                    case SmComponent.ATTRIBUTE:
                        el = attributeDeclaration((SmAttribute) c, true);
                        break;
                    case SmComponent.MODEL_GROUP:
                        el = xs("group");
                        el.setAttribute("name", c.getName());
                        el.appendChild(group((SmModelGroup) c, null));
                        break;
                    default:
                        el = xs("attributeGroup");
                        el.setAttribute("name", c.getName());
                        attributes((SmModelGroup) c, el);
                        break;
                }
                mRoot.appendChild(el);
            }
        }
        return mRoot;
    }

    private Element xs(String name) {
        return mDoc.createElementNS(XSDL.NAMESPACE, "xs:" + name);
    }

    private void declareImport(String ns, String location) {
        String key = ns == null ? "" : ns;
        if ((ns != null && ns.equals(mTns)) || XSDL.NAMESPACE.equals(ns) || !mImported.add(key)) {
            return;
        }
        if (ns == null && mTns == null) {
            return;
        }
        Element imp = xs("import");
        if (ns != null) {
            imp.setAttribute("namespace", ns);
        }
        String loc = (String) mImportLocations.get(key);
        if (loc == null) {
            loc = location;
        }
        if (loc != null) {
            imp.setAttribute("schemaLocation", loc);
        }
        Element firstComponent = null;
        for (org.w3c.dom.Node n = mRoot.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && !"import".equals(n.getLocalName()) && !"include".equals(n.getLocalName())) {
                firstComponent = (Element) n;
                break;
            }
        }
        mRoot.insertBefore(imp, firstComponent);
    }

    /** The prefixed name of a component, declaring prefix and import as needed. */
    private String qname(String ns, String local) {
        if (ns == null || ns.length() == 0) {
            declareImport(null, null);
            return local;
        }
        String p = (String) mPrefixes.get(ns);
        if (p == null) {
            p = XSDL.NAMESPACE.equals(ns) ? "xs" : "ns" + mPrefixes.size();
            mPrefixes.put(ns, p);
            mRoot.setAttributeNS(XMLNS, "xmlns:" + p, ns);
        }
        declareImport(ns, null);
        return p + ":" + local;
    }

    private static boolean isGlobal(SmComponent c, SmSchema writing) {
        if (c.getName() == null) {
            return false;
        }
        if (c instanceof MutableType && ((MutableType) c).isBuiltin()) {
            return true;
        }
        if (writing instanceof MutableSchema && ((MutableSchema) writing).isGlobal(c)) {
            return true;
        }
        return c.getSchema() instanceof MutableSchema && ((MutableSchema) c.getSchema()).isGlobal(c);
    }

    private void foreign(SmComponent c, Element el) {
        for (Iterator it = c.getMetaForeignAttributes(); it.hasNext();) {
            SmMetaForeignAttribute a = (SmMetaForeignAttribute) it.next();
            if (a.getNamespace() == null) {
                continue;
            }
            String p = (String) mPrefixes.get(a.getNamespace());
            if (p == null) {
                p = "ns" + mPrefixes.size();
                mPrefixes.put(a.getNamespace(), p);
                mRoot.setAttributeNS(XMLNS, "xmlns:" + p, a.getNamespace());
            }
            el.setAttributeNS(a.getNamespace(), p + ":" + a.getName(), a.getValue());
        }
    }

    private Element elementDeclaration(SmElement e, boolean top) {
        Element el = xs("element");
        el.setAttribute("name", e.getName());
        if (!top) {
            String ns = e.getNamespace();
            if (ns == null && mTns != null) {
                el.setAttribute("form", "unqualified");
            }
        }
        SmType t = e.getType();
        if (t != null && t != XSDL.ANY_TYPE) {
            if (isGlobal(t, mSchema)) {
                el.setAttribute("type", qname(t.getNamespace(), t.getName()));
            } else {
                el.appendChild(typeDefinition(t, false));
            }
        }
        if (e.isNillable()) {
            el.setAttribute("nillable", "true");
        }
        if (e instanceof com.tibco.xml.schema.build.MutableElement) {
            com.tibco.xml.schema.build.MutableElement me = (com.tibco.xml.schema.build.MutableElement) e;
            if (me.getDefaultValue() != null) {
                el.setAttribute("default", me.getDefaultValue());
            }
            if (me.getFixedValue() != null) {
                el.setAttribute("fixed", me.getFixedValue());
            }
        }
        foreign(e, el);
        return el;
    }

    private Element attributeDeclaration(SmAttribute a, boolean top) {
        Element el = xs("attribute");
        el.setAttribute("name", a.getName());
        if (!top && a.getNamespace() != null && a.getNamespace().equals(mTns)) {
            el.setAttribute("form", "qualified");
        }
        SmType t = a.getType();
        if (t != null && t != XSDL.ANY_SIMPLE_TYPE) {
            if (isGlobal(t, mSchema)) {
                el.setAttribute("type", qname(t.getNamespace(), t.getName()));
            } else {
                el.appendChild(typeDefinition(t, false));
            }
        }
        if (a instanceof AttributeDecl) {
            AttributeDecl ad = (AttributeDecl) a;
            if (ad.getDefaultValue() != null) {
                el.setAttribute("default", ad.getDefaultValue());
            }
            if (ad.getFixedValue() != null) {
                el.setAttribute("fixed", ad.getFixedValue());
            }
        }
        foreign(a, el);
        return el;
    }

    private boolean isSimple(SmType t) {
        return t instanceof MutableType ? ((MutableType) t).isSimple() : t.getContentModel() == null && t.getAttributeModel() == null;
    }

    private Element typeDefinition(SmType t, boolean top) {
        if (!mInProgress.add(t)) {
            // An anonymous type that holds itself cannot be written; its content is left open.
            Element open = xs("complexType");
            Element seq = xs("sequence");
            Element any = xs("any");
            any.setAttribute("processContents", "lax");
            any.setAttribute("minOccurs", "0");
            any.setAttribute("maxOccurs", "unbounded");
            seq.appendChild(any);
            open.appendChild(seq);
            return open;
        }
        try {
            return typeDefinition0(t, top);
        } finally {
            mInProgress.remove(t);
        }
    }

    private Element typeDefinition0(SmType t, boolean top) {
        SmType base = t.getBaseType();
        boolean simple = isSimple(t);
        Element el = xs(simple ? "simpleType" : "complexType");
        if (top) {
            el.setAttribute("name", t.getName());
        }
        foreign(t, el);
        MutableType mt = t instanceof MutableType ? (MutableType) t : null;
        if (simple) {
            Element r = xs("restriction");
            el.appendChild(r);
            SmType b = base == null ? XSDL.STRING : base;
            if (isGlobal(b, mSchema)) {
                r.setAttribute("base", qname(b.getNamespace(), b.getName()));
            } else {
                r.appendChild(typeDefinition(b, false));
            }
            facets(t, r);
            return el;
        }
        if (mt != null && mt.isMixed()) {
            el.setAttribute("mixed", "true");
        }
        int derivation = mt != null ? mt.getDerivation() : MutableType.NONE;
        SmModelGroup own = mt != null ? mt.getOwnContentModel() : t.getContentModel();
        SmModelGroup ownAttributes = mt != null ? mt.getOwnAttributeModel() : t.getAttributeModel();
        Element holder = el;
        if (base != null && base != XSDL.ANY_TYPE && derivation != MutableType.NONE) {
            boolean simpleBase = isSimple(base) || (own == null && base.getContentModel() == null && base.getValueType() != null);
            Element content = xs(simpleBase ? "simpleContent" : "complexContent");
            Element d = xs(derivation == MutableType.EXTENSION ? "extension" : "restriction");
            if (isGlobal(base, mSchema)) {
                d.setAttribute("base", qname(base.getNamespace(), base.getName()));
            } else {
                // An anonymous base cannot be named: the nearest built-in type it derives from stands for it.
                SmType b = base;
                while (b != null && !isGlobal(b, mSchema)) {
                    b = b.getBaseType();
                }
                d.setAttribute("base", b == null ? qname(XSDL.NAMESPACE, simpleBase ? "anySimpleType" : "anyType") : qname(b.getNamespace(), b.getName()));
            }
            content.appendChild(d);
            el.appendChild(content);
            holder = d;
            if (simpleBase && derivation == MutableType.RESTRICTION) {
                facets(t, d);
            }
            if (simpleBase) {
                own = null;
            }
        }
        if (own != null) {
            holder.appendChild(group(own, null));
        }
        if (ownAttributes != null) {
            attributes(ownAttributes, holder);
        }
        return el;
    }

    private void facets(SmType t, Element r) {
        for (Iterator it = t.getFacets(); it.hasNext();) {
            SmTypeFacet f = (SmTypeFacet) it.next();
            if (f instanceof EnumerationFacet) {
                List values = ((EnumerationFacet) f).getValues();
                for (int i = 0; i < values.size(); i++) {
                    Element e = xs("enumeration");
                    e.setAttribute("value", (String) values.get(i));
                    r.appendChild(e);
                }
            } else {
                Element e = xs(f.getName());
                e.setAttribute("value", f.getStringValue());
                r.appendChild(e);
            }
        }
    }

    private Element group(SmModelGroup g, SmParticle asParticle) {
        if (g.getName() != null && isGlobal(g, mSchema) && asParticle != null) {
            Element ref = xs("group");
            ref.setAttribute("ref", qname(g.getNamespace(), g.getName()));
            occurs(asParticle, ref);
            return ref;
        }
        Element el = xs(g.getCompositor() == SmModelGroup.CHOICE ? "choice" : g.getCompositor() == SmModelGroup.ALL ? "all" : "sequence");
        if (asParticle != null) {
            occurs(asParticle, el);
        }
        for (Iterator it = g.getParticles(); it.hasNext();) {
            SmParticle p = (SmParticle) it.next();
            SmParticleTerm term = p.getTerm();
            Element pe;
            if (term instanceof SmElement) {
                SmElement e = (SmElement) term;
                if (isGlobal(e, mSchema) || (e.getNamespace() != null && !e.getNamespace().equals(mTns))) {
                    pe = xs("element");
                    pe.setAttribute("ref", qname(e.getNamespace(), e.getName()));
                } else {
                    pe = elementDeclaration(e, false);
                }
                occurs(p, pe);
            } else if (term instanceof SmWildcard) {
                pe = wildcard((SmWildcard) term, "any");
                occurs(p, pe);
            } else if (term instanceof SmModelGroup) {
                pe = group((SmModelGroup) term, p);
            } else {
                continue;
            }
            el.appendChild(pe);
        }
        return el;
    }

    private void attributes(SmModelGroup am, Element holder) {
        Element anyAttribute = null;
        for (Iterator it = am.getParticles(); it.hasNext();) {
            SmParticle p = (SmParticle) it.next();
            SmParticleTerm term = p.getTerm();
            if (term instanceof SmAttribute) {
                SmAttribute a = (SmAttribute) term;
                Element ae;
                if (isGlobal(a, mSchema)) {
                    ae = xs("attribute");
                    ae.setAttribute("ref", qname(a.getNamespace(), a.getName()));
                } else {
                    ae = attributeDeclaration(a, false);
                }
                if (p.getMinOccurrence() > 0) {
                    ae.setAttribute("use", "required");
                }
                holder.appendChild(ae);
            } else if (term instanceof SmWildcard) {
                anyAttribute = wildcard((SmWildcard) term, "anyAttribute");
            }
        }
        if (anyAttribute != null) {
            holder.appendChild(anyAttribute);
        }
    }

    private Element wildcard(SmWildcard w, String name) {
        Element el = xs(name);
        StringBuffer ns = new StringBuffer();
        boolean any = false;
        for (Iterator it = w.getAllowedNamespaces(); it.hasNext();) {
            String s = (String) it.next();
            if ("##any".equals(s)) {
                any = true;
                continue;
            }
            ns.append(ns.length() > 0 ? " " : "").append(s.length() == 0 ? "##local" : s);
        }
        Iterator prohibited = w.getProhibitedNamespaces();
        if (prohibited.hasNext()) {
            el.setAttribute("namespace", "##other");
        } else if (!any && ns.length() > 0) {
            el.setAttribute("namespace", ns.toString());
        }
        int pc = w.getProcessContents();
        if (pc != SmWildcard.STRICT) {
            el.setAttribute("processContents", pc == SmWildcard.LAX ? "lax" : "skip");
        }
        return el;
    }

    private static void occurs(SmParticle p, Element el) {
        if (p.getMinOccurrence() != 1) {
            el.setAttribute("minOccurs", String.valueOf(p.getMinOccurrence()));
        }
        if (p.getMaxOccurrence() != 1) {
            el.setAttribute("maxOccurs", p.getMaxOccurrence() == Integer.MAX_VALUE ? "unbounded" : String.valueOf(p.getMaxOccurrence()));
        }
    }
}

// Stand-in for the maker's XML library: reads an xs:schema DOM element into a MutableSchema.
package com.tibco.xml.schema.parse;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.schema.SmComponent;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmSchemaError;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.SmWildcard;
import com.tibco.xml.schema.build.MutableElement;
import com.tibco.xml.schema.build.MutableModelGroup;
import com.tibco.xml.schema.build.MutableParticle;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.build.MutableType;
import com.tibco.xml.schema.build.MutableWildcard;
import com.tibco.xml.schema.flavor.XSDL;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.schema.impl.Annotation;
import com.tibco.xml.schema.impl.AttributeDecl;
import com.tibco.xml.schema.impl.AttributeModel;
import com.tibco.xml.schema.impl.ComponentBase;
import com.tibco.xml.schema.impl.DefaultSchema;
import com.tibco.xml.schema.impl.EnumerationFacet;
import com.tibco.xml.schema.impl.Facet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XsdReader {
    /** Reads the schemas a schema imports or includes. */
    public interface Loader {
        /** The imported schema, or null when it cannot be had. */
        SmSchema importSchema(String namespace, String location, String baseLocation);

        /** The included schema read for the including namespace, or null. */
        SmSchema includeSchema(String location, String baseLocation, String namespace);
    }

    private final Loader mLoader;
    private final List mCreated = new ArrayList();
    private MutableSchema mSchema;
    private boolean mElementQualified;
    private boolean mAttributeQualified;

    public XsdReader(Loader loader) {
        mLoader = loader;
    }

    /** Reads the schema element; namespace, when not null, is given to a schema without a target namespace (an include). */
    public MutableSchema read(Element schemaEl, String location, String namespace) {
        mSchema = new DefaultSchema();
        String tns = schemaEl.getAttribute("targetNamespace");
        mSchema.setNamespace(tns.length() > 0 ? tns : namespace);
        mSchema.setLocation(location);
        mElementQualified = "qualified".equals(schemaEl.getAttribute("elementFormDefault"));
        mAttributeQualified = "qualified".equals(schemaEl.getAttribute("attributeFormDefault"));
        for (Element c = first(schemaEl); c != null; c = next(c)) {
            String n = c.getLocalName();
            try {
                if ("import".equals(n)) {
                    String ns = attr(c, "namespace");
                    String loc = attr(c, "schemaLocation");
                    SmSchema s = mLoader == null ? null : mLoader.importSchema(ns, loc, location);
                    mSchema.addImport(ns, loc, s);
                } else if ("include".equals(n) || "redefine".equals(n)) {
                    String loc = attr(c, "schemaLocation");
                    SmSchema s = mLoader == null ? null : mLoader.includeSchema(loc, location, mSchema.getNamespace());
                    if (s == null) {
                        error(c, "Cannot read included schema " + loc);
                    }
                    mSchema.addInclude(loc, s);
                } else if ("element".equals(n)) {
                    mSchema.addSchemaComponent(readElement(c, true));
                } else if ("complexType".equals(n) || "simpleType".equals(n)) {
                    mSchema.addSchemaComponent(readType(c));
                } else if ("attribute".equals(n)) {
                    mSchema.addSchemaComponent(readAttribute(c, true));
                } else if ("group".equals(n)) {
                    Element g = first(c, new String[] {"sequence", "choice", "all"});
                    MutableModelGroup mg = g == null ? new MutableModelGroup(SmModelGroup.SEQUENCE) : readGroup(g);
                    mg.setName(c.getAttribute("name"));
                    mg.setSchema(mSchema);
                    mSchema.addSchemaComponent(mg);
                } else if ("attributeGroup".equals(n)) {
                    AttributeModel am = new AttributeModel();
                    am.setName(c.getAttribute("name"));
                    am.setSchema(mSchema);
                    readAttributes(c, am);
                    mSchema.addSchemaComponent(am);
                }
            } catch (RuntimeException e) {
                error(c, e.toString());
            }
        }
        return mSchema;
    }

    /** Records an error for every reference of the schema that names nothing known. */
    public void checkReferences() {
        for (Iterator it = mCreated.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof MutableElement && ((MutableElement) o).isTypeUnresolved()
                    || o instanceof MutableType && ((MutableType) o).getDerivation() != MutableType.NONE && ((MutableType) o).getBaseType() == null
                    || o instanceof MutableParticle && ((MutableParticle) o).getTerm() == null) {
                mSchema.addError(new SmSchemaError("Unresolved reference in " + o + describe(o), mSchema.getLocation(), -1, -1, false));
            }
        }
    }

    private static String describe(Object o) {
        return o instanceof MutableParticle ? ": " + ((MutableParticle) o).getTermRef() : "";
    }

    private MutableElement readElement(Element el, boolean global) {
        MutableElement e = new MutableElement();
        e.setSchema(mSchema);
        e.setName(el.getAttribute("name"));
        if (!global) {
            String form = el.getAttribute("form");
            boolean q = form.length() > 0 ? "qualified".equals(form) : mElementQualified;
            if (!q) {
                e.setNamespace("");
            }
        }
        Element inline = first(el, new String[] {"complexType", "simpleType"});
        if (inline != null) {
            e.setType(readType(inline));
        } else if (el.hasAttribute("type")) {
            e.setTypeRef(qname(el, el.getAttribute("type")));
        } else {
            e.setType(XSDL.ANY_TYPE);
        }
        e.setNillable("true".equals(el.getAttribute("nillable")));
        if (el.hasAttribute("default")) {
            e.setDefaultValue(el.getAttribute("default"));
        }
        if (el.hasAttribute("fixed")) {
            e.setFixedValue(el.getAttribute("fixed"));
        }
        foreign(el, e);
        mCreated.add(e);
        return e;
    }

    private AttributeDecl readAttribute(Element el, boolean global) {
        AttributeDecl a = new AttributeDecl();
        a.setSchema(mSchema);
        a.setName(el.getAttribute("name"));
        if (!global) {
            String form = el.getAttribute("form");
            boolean q = form.length() > 0 ? "qualified".equals(form) : mAttributeQualified;
            if (!q) {
                a.setNamespace("");
            }
        }
        Element inline = first(el, new String[] {"simpleType"});
        if (inline != null) {
            a.setType(readType(inline));
        } else if (el.hasAttribute("type")) {
            a.setTypeRef(qname(el, el.getAttribute("type")));
        }
        if (el.hasAttribute("default")) {
            a.setDefaultValue(el.getAttribute("default"));
        }
        if (el.hasAttribute("fixed")) {
            a.setFixedValue(el.getAttribute("fixed"));
        }
        foreign(el, a);
        return a;
    }

    private MutableType readType(Element el) {
        MutableType t = new MutableType();
        t.setSchema(mSchema);
        if (el.hasAttribute("name")) {
            t.setName(el.getAttribute("name"));
        }
        foreign(el, t);
        mCreated.add(t);
        if ("simpleType".equals(el.getLocalName())) {
            t.setSimple(true);
            readSimpleContent(el, t);
            return t;
        }
        t.setMixed("true".equals(el.getAttribute("mixed")));
        for (Element c = first(el); c != null; c = next(c)) {
            String n = c.getLocalName();
            if ("simpleContent".equals(n) || "complexContent".equals(n)) {
                Element d = first(c, new String[] {"extension", "restriction"});
                if (d == null) {
                    continue;
                }
                int how = "extension".equals(d.getLocalName()) ? MutableType.EXTENSION : MutableType.RESTRICTION;
                if (d.hasAttribute("base")) {
                    t.setBaseTypeRef(qname(d, d.getAttribute("base")), how);
                }
                if ("simpleContent".equals(n)) {
                    readFacets(d, t);
                } else {
                    Element g = first(d, new String[] {"sequence", "choice", "all", "group"});
                    if (g != null) {
                        t.setContentModel(groupOf(g));
                    }
                }
                readAttributes(d, t);
            } else if ("sequence".equals(n) || "choice".equals(n) || "all".equals(n) || "group".equals(n)) {
                t.setContentModel(groupOf(c));
            }
        }
        readAttributes(el, t);
        if (t.getDerivation() == MutableType.NONE) {
            t.setBaseType(XSDL.ANY_TYPE, MutableType.RESTRICTION);
        }
        return t;
    }

    /** A group reference as the whole content becomes a one-particle sequence, so the content model is always a group. */
    private SmModelGroup groupOf(Element g) {
        return readGroup(g);
    }

    private void readSimpleContent(Element el, MutableType t) {
        Element r = first(el, new String[] {"restriction", "list", "union"});
        if (r == null) {
            t.setBaseType(XSDL.ANY_SIMPLE_TYPE, MutableType.RESTRICTION);
            return;
        }
        if (!"restriction".equals(r.getLocalName())) {
            t.setBaseType("list".equals(r.getLocalName()) ? XSDL.STRING : XSDL.ANY_SIMPLE_TYPE, MutableType.RESTRICTION);
            return;
        }
        Element inline = first(r, new String[] {"simpleType"});
        if (inline != null) {
            t.setBaseType(readType(inline), MutableType.RESTRICTION);
        } else if (r.hasAttribute("base")) {
            t.setBaseTypeRef(qname(r, r.getAttribute("base")), MutableType.RESTRICTION);
        }
        readFacets(r, t);
    }

    private void readFacets(Element r, MutableType t) {
        EnumerationFacet en = null;
        for (Element f = first(r); f != null; f = next(f)) {
            String n = f.getLocalName();
            if ("enumeration".equals(n)) {
                if (en == null) {
                    en = new EnumerationFacet();
                    t.addFacet(en);
                }
                en.addValue(f.getAttribute("value"), null);
            } else if (!"annotation".equals(n) && !"simpleType".equals(n) && !"attribute".equals(n)
                    && !"attributeGroup".equals(n) && !"anyAttribute".equals(n) && f.hasAttribute("value")) {
                t.addFacet(new Facet(n, f.getAttribute("value")));
            }
        }
    }

    private void readAttributes(Element el, MutableType t) {
        for (Element c = first(el); c != null; c = next(c)) {
            String n = c.getLocalName();
            if ("attribute".equals(n) || "attributeGroup".equals(n) || "anyAttribute".equals(n)) {
                readAttributes(el, t.ensureAttributeModel());
                return;
            }
        }
    }

    private void readAttributes(Element el, MutableModelGroup am) {
        for (Element c = first(el); c != null; c = next(c)) {
            String n = c.getLocalName();
            if ("attribute".equals(n)) {
                if ("prohibited".equals(c.getAttribute("use"))) {
                    continue;
                }
                MutableParticle p = new MutableParticle();
                if (c.hasAttribute("ref")) {
                    p.setTermRef(mSchema, SmComponent.ATTRIBUTE, qname(c, c.getAttribute("ref")));
                    mCreated.add(p);
                } else {
                    p.setTerm(readAttribute(c, false));
                }
                p.setMinOccurrence("required".equals(c.getAttribute("use")) ? 1 : 0);
                am.addParticle(p);
            } else if ("attributeGroup".equals(n) && c.hasAttribute("ref")) {
                AttributeModel g = (AttributeModel) mSchema.resolve(SmComponent.ATTRIBUTE_GROUP, qname(c, c.getAttribute("ref")));
                if (g != null) {
                    for (Iterator it = g.getParticles(); it.hasNext();) {
                        am.addParticle((SmParticle) it.next());
                    }
                } else {
                    error(c, "Unresolved attribute group " + c.getAttribute("ref"));
                }
            } else if ("anyAttribute".equals(n)) {
                MutableParticle p = new MutableParticle();
                p.setTerm(readWildcard(c));
                p.setMinOccurrence(0);
                am.addParticle(p);
            }
        }
    }

    private MutableModelGroup readGroup(Element g) {
        String n = g.getLocalName();
        if ("group".equals(n)) {
            MutableModelGroup holder = new MutableModelGroup(SmModelGroup.SEQUENCE);
            holder.setSchema(mSchema);
            holder.addParticle(particle(g));
            return holder;
        }
        MutableModelGroup mg = new MutableModelGroup("choice".equals(n) ? SmModelGroup.CHOICE
                : "all".equals(n) ? SmModelGroup.ALL : SmModelGroup.SEQUENCE);
        mg.setSchema(mSchema);
        for (Element c = first(g); c != null; c = next(c)) {
            String cn = c.getLocalName();
            if ("element".equals(cn) || "any".equals(cn) || "sequence".equals(cn) || "choice".equals(cn)
                    || "all".equals(cn) || "group".equals(cn)) {
                mg.addParticle(particle(c));
            }
        }
        return mg;
    }

    private MutableParticle particle(Element c) {
        MutableParticle p = new MutableParticle();
        String cn = c.getLocalName();
        if ("element".equals(cn)) {
            if (c.hasAttribute("ref")) {
                p.setTermRef(mSchema, SmComponent.ELEMENT, qname(c, c.getAttribute("ref")));
                mCreated.add(p);
            } else {
                p.setTerm(readElement(c, false));
            }
        } else if ("any".equals(cn)) {
            p.setTerm(readWildcard(c));
        } else if ("group".equals(cn)) {
            p.setTermRef(mSchema, SmComponent.MODEL_GROUP, qname(c, c.getAttribute("ref")));
            mCreated.add(p);
        } else {
            p.setTerm(readGroup(c));
        }
        String min = c.getAttribute("minOccurs");
        String max = c.getAttribute("maxOccurs");
        p.setMinOccurrence(min.length() == 0 ? 1 : Integer.parseInt(min.trim()));
        p.setMaxOccurrence(max.length() == 0 ? 1 : "unbounded".equals(max.trim()) ? Integer.MAX_VALUE : Integer.parseInt(max.trim()));
        return p;
    }

    private MutableWildcard readWildcard(Element c) {
        MutableWildcard w = new MutableWildcard();
        w.setSchema(mSchema);
        String pc = c.getAttribute("processContents");
        w.setProcessContents("lax".equals(pc) ? SmWildcard.LAX : "skip".equals(pc) ? SmWildcard.SKIP : SmWildcard.STRICT);
        String ns = c.hasAttribute("namespace") ? c.getAttribute("namespace").trim() : "##any";
        if ("##other".equals(ns)) {
            w.addAllowedNamespace("##any");
            w.addProhibitedNamespace(mSchema.getNamespace() == null ? "" : mSchema.getNamespace());
        } else {
            String[] parts = ns.split("\\s+");
            for (int i = 0; i < parts.length; i++) {
                String s = "##targetNamespace".equals(parts[i]) ? (mSchema.getNamespace() == null ? "" : mSchema.getNamespace())
                        : "##local".equals(parts[i]) ? "" : parts[i];
                w.addAllowedNamespace(s);
            }
        }
        return w;
    }

    /** The xs:appinfo and xs:documentation entries of the declaration, each as an element holding its text. */
    private static void annotation(Element el, ComponentBase c) {
        Element a = first(el, new String[] {"annotation"});
        if (a == null) {
            return;
        }
        Annotation an = new Annotation();
        for (Element e = first(a); e != null; e = next(e)) {
            ExpandedName n = new ExpandedName(XSDL.NAMESPACE, e.getLocalName());
            if ("appinfo".equals(e.getLocalName())) {
                an.addAppInfo(XiFactoryFactory.newInstance().createElement(n, e.getTextContent()));
            } else if ("documentation".equals(e.getLocalName())) {
                an.addDocumentation(XiFactoryFactory.newInstance().createElement(n, e.getTextContent()));
            }
        }
        c.setAnnotation(an);
    }

    private void foreign(Element el, ComponentBase c) {
        annotation(el, c);
        NamedNodeMap atts = el.getAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
            Attr a = (Attr) atts.item(i);
            String ns = a.getNamespaceURI();
            if (ns != null && !XSDL.NAMESPACE.equals(ns) && !"http://www.w3.org/2000/xmlns/".equals(ns)) {
                c.addMetaForeignAttribute(ns, a.getLocalName(), a.getValue());
            }
        }
    }

    private ExpandedName qname(Element ctx, String value) {
        String v = value.trim();
        int colon = v.indexOf(':');
        String prefix = colon < 0 ? null : v.substring(0, colon);
        String ns = ctx.lookupNamespaceURI(prefix);
        if (ns == null && prefix == null && mSchema.getNamespace() != null && ctx.lookupNamespaceURI(null) == null) {
            // No default namespace: an unprefixed name in a chameleon or no-namespace schema.
            ns = null;
        }
        return new ExpandedName(ns, colon < 0 ? v : v.substring(colon + 1));
    }

    private void error(Element at, String message) {
        mSchema.addError(new SmSchemaError(message + " (" + at.getLocalName() + ")", mSchema.getLocation(), -1, -1, false));
    }

    private static String attr(Element el, String name) {
        return el.hasAttribute(name) ? el.getAttribute(name) : null;
    }

    static Element first(Element el) {
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && XSDL.NAMESPACE.equals(n.getNamespaceURI())) {
                return (Element) n;
            }
        }
        return null;
    }

    static Element next(Element el) {
        for (Node n = el.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && XSDL.NAMESPACE.equals(n.getNamespaceURI())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element first(Element el, String[] names) {
        for (Element c = first(el); c != null; c = next(c)) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(c.getLocalName())) {
                    return c;
                }
            }
        }
        return null;
    }
}

// Stand-in for the maker's XML library class: checks an in-memory tree against the schemas of a namespace provider.
package com.tibco.xml.datamodel.helpers;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.SerializationContext;
import com.tibco.xml.data.primitive.XmlNodeKind;
import com.tibco.xml.data.primitive.values.XmlUntypedAtomicValue;
import com.tibco.xml.data.primitive.values.XsInteger;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Document;
import com.tibco.xml.datamodel.nodes.Element;
import com.tibco.xml.datamodel.nodes.XiNodeBase;
import com.tibco.xml.schema.SmAttribute;
import com.tibco.xml.schema.SmAttributeGroup;
import com.tibco.xml.schema.SmComponent;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmException;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmNamespace;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.SmParticleTerm;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.SmWildcard;
import com.tibco.xml.serialization.XmlContentSerializer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Each element is checked against its declaration: its children against the content model of its
 * type, its text against a simple type, its attributes against the attribute uses. Checked nodes get
 * their declaration and type. Errors go to the error handler when there is one, else the first is
 * thrown as a SAXException.
 */
public class XiValidator {
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private SmNamespaceProvider mProvider;
    private ErrorHandler mErrors;
    private String mSystemId;

    public XiValidator() {
    }

    public void validate(XiNode node, SmNamespaceProvider provider) throws SAXException {
        check(node, provider, null);
    }

    /** Validates, then sends the checked tree to the handler (which also gets the errors when it is an ErrorHandler). */
    public void validate(XiNode node, SmNamespaceProvider provider, XmlContentSerializer handler) throws SAXException {
        check(node, provider, handler instanceof ErrorHandler ? (ErrorHandler) handler : null);
        node.serialize(handler);
    }

    /** Validates, handing the errors to the handler (or throwing the first when it is null). */
    public void check(XiNode node, SmNamespaceProvider provider, ErrorHandler errors) throws SAXException {
        mProvider = provider;
        mErrors = errors;
        XiNode top = node.getRootNode();
        mSystemId = top instanceof Document ? ((Document) top).getSystemId() : null;
        XiNode root = node.getNodeKind() == XmlNodeKind.DOCUMENT ? XiChild.getFirstChild(node) : node;
        if (root == null) {
            error("The document has no element");
            return;
        }
        SmElement decl = globalElement(root.getName());
        if (decl == null) {
            error("No declaration found for element " + root.getName());
            return;
        }
        element(root, decl);
    }

    private SmElement globalElement(ExpandedName name) {
        SmNamespace ns = mProvider == null ? null : mProvider.getNamespace(name.getNamespaceURI());
        SmComponent c = ns == null ? null : ns.getComponent(SmComponent.ELEMENT, name.getLocalName());
        return c instanceof SmElement ? (SmElement) c : null;
    }

    private void error(String message) throws SAXException {
        SAXParseException e = new SAXParseException(message, null, mSystemId, -1, -1);
        if (mErrors == null) {
            throw e;
        }
        mErrors.error(e);
    }

    private void element(XiNode node, SmElement decl) throws SAXException {
        SmType type = decl.getType();
        if (node instanceof XiNodeBase) {
            ((XiNodeBase) node).setDeclaration(decl);
        }
        if (node instanceof Element) {
            ((Element) node).setType(type);
        }
        if (type == null) {
            return;
        }
        attributes(node, type);
        XiNode nil = node.getAttribute(new ExpandedName(XSI, "nil"));
        if (nil != null && "true".equals(nil.getStringValue().trim()) && decl.isNillable()) {
            return;
        }
        List<XiNode> kids = new ArrayList<XiNode>();
        for (XiNode c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeKind() == XmlNodeKind.ELEMENT) {
                kids.add(c);
            }
        }
        SmModelGroup model = type.getContentModel();
        if (model == null) {
            if (!kids.isEmpty()) {
                error("Element " + node.getName() + " may hold text only, not element " + kids.get(0).getName());
                return;
            }
            if (simpleValue(node, type, "element " + node.getName()) && isInteger(type.getValueType())) {
                node.setTypedValue(new XsInteger(node.getStringValue()));
            }
            return;
        }
        Set<Integer> ends = ends(model, 1, 1, kids, 0);
        if (!ends.contains(kids.size())) {
            int max = -1;
            for (Integer i : ends) {
                max = Math.max(max, i);
            }
            error(max < 0 || max >= kids.size()
                ? "Element " + node.getName() + " is missing required content"
                : "Element " + kids.get(max).getName() + " is not expected in " + node.getName());
            return;
        }
        for (XiNode k : kids) {
            SmElement d = findLocal(model, k.getName(), new HashSet<Object>());
            if (d == null) {
                d = globalElement(k.getName());
            }
            if (d != null) {
                element(k, d);
            }
        }
    }

    private boolean simpleValue(XiNode node, SmType type, String what) throws SAXException {
        try {
            type.validate(new XmlUntypedAtomicValue(node.getStringValue()), new Context(node));
            return true;
        } catch (SmException e) {
            error("Invalid value of " + what + ": " + e.getMessage());
            return false;
        }
    }

    private static boolean isInteger(String valueType) {
        return valueType != null && ("integer".equals(valueType) || "long".equals(valueType) || "int".equals(valueType)
            || "short".equals(valueType) || "byte".equals(valueType) || valueType.endsWith("Integer")
            || valueType.startsWith("unsigned"));
    }

    private void attributes(XiNode node, SmType type) throws SAXException {
        SmAttributeGroup group = type.getAttributeModel();
        Set<ExpandedName> declared = new HashSet<ExpandedName>();
        boolean wildcard = false;
        for (Iterator it = group == null ? null : group.getParticles(); it != null && it.hasNext();) {
            SmParticle p = (SmParticle) it.next();
            SmParticleTerm t = p.getTerm();
            if (t instanceof SmWildcard) {
                wildcard = true;
            } else if (t instanceof SmAttribute) {
                SmAttribute a = (SmAttribute) t;
                ExpandedName n = a.getExpandedName();
                declared.add(n);
                XiNode att = node.getAttribute(n);
                if (att == null) {
                    if (p.getMinOccurrence() > 0) {
                        error("Element " + node.getName() + " lacks required attribute " + n);
                    }
                } else {
                    if (att instanceof XiNodeBase) {
                        ((XiNodeBase) att).setDeclaration(a);
                    }
                    if (a.getType() != null) {
                        simpleValue(att, a.getType(), "attribute " + n);
                    }
                }
            }
        }
        if (!wildcard) {
            for (Iterator it = node.getAttributes(); it.hasNext();) {
                ExpandedName n = ((XiNode) it.next()).getName();
                if (!declared.contains(n) && !XSI.equals(n.getNamespaceURI())) {
                    error("Attribute " + n + " is not allowed on element " + node.getName());
                }
            }
        }
    }

    /** The positions in kids where matching the particle (min..max times) from pos can end. */
    private Set<Integer> ends(SmParticleTerm term, int min, int max, List<XiNode> kids, int pos) {
        Set<Integer> result = new HashSet<Integer>();
        if (min == 0) {
            result.add(pos);
        }
        Set<Integer> cur = new HashSet<Integer>();
        cur.add(pos);
        for (int i = 1; i <= max && !cur.isEmpty(); i++) {
            Set<Integer> next = new HashSet<Integer>();
            for (Integer c : cur) {
                next.addAll(termEnds(term, kids, c));
            }
            if (i > min) {
                next.removeAll(cur);
                next.removeAll(result);
            }
            cur = next;
            if (i >= min) {
                result.addAll(cur);
            }
        }
        return result;
    }

    private Set<Integer> termEnds(SmParticleTerm term, List<XiNode> kids, int pos) {
        Set<Integer> out = new HashSet<Integer>();
        if (term instanceof SmElement) {
            if (pos < kids.size() && kids.get(pos).getName().equals(term.getExpandedName())) {
                out.add(pos + 1);
            }
        } else if (term instanceof SmWildcard) {
            if (pos < kids.size() && allowed((SmWildcard) term, kids.get(pos).getName().getNamespaceURI())) {
                out.add(pos + 1);
            }
        } else if (term instanceof SmModelGroup) {
            SmModelGroup g = (SmModelGroup) term;
            List<SmParticle> ps = new ArrayList<SmParticle>();
            for (Iterator it = g.getParticles(); it.hasNext();) {
                ps.add((SmParticle) it.next());
            }
            if (g.getCompositor() == SmModelGroup.CHOICE) {
                for (SmParticle p : ps) {
                    out.addAll(ends(p.getTerm(), p.getMinOccurrence(), p.getMaxOccurrence(), kids, pos));
                }
            } else if (g.getCompositor() == SmModelGroup.ALL) {
                allEnds(ps, new boolean[ps.size()], kids, pos, out);
            } else {
                Set<Integer> cur = new HashSet<Integer>();
                cur.add(pos);
                for (SmParticle p : ps) {
                    Set<Integer> next = new HashSet<Integer>();
                    for (Integer c : cur) {
                        next.addAll(ends(p.getTerm(), p.getMinOccurrence(), p.getMaxOccurrence(), kids, c));
                    }
                    cur = next;
                }
                out.addAll(cur);
            }
        }
        return out;
    }

    private void allEnds(List<SmParticle> ps, boolean[] used, List<XiNode> kids, int pos, Set<Integer> out) {
        boolean done = true;
        for (int i = 0; i < ps.size(); i++) {
            if (!used[i] && ps.get(i).getMinOccurrence() > 0) {
                done = false;
            }
        }
        if (done) {
            out.add(pos);
        }
        for (int i = 0; i < ps.size(); i++) {
            if (!used[i]) {
                for (Integer e : termEnds(ps.get(i).getTerm(), kids, pos)) {
                    used[i] = true;
                    allEnds(ps, used, kids, e, out);
                    used[i] = false;
                }
            }
        }
    }

    private static boolean allowed(SmWildcard w, String ns) {
        for (Iterator it = w.getProhibitedNamespaces(); it != null && it.hasNext();) {
            Object p = it.next();
            if (p == null ? ns == null : p.equals(ns)) {
                return false;
            }
        }
        Iterator it = w.getAllowedNamespaces();
        if (it == null || !it.hasNext()) {
            return true;
        }
        while (it.hasNext()) {
            Object a = it.next();
            if ("##any".equals(a) || (a == null ? ns == null : a.equals(ns))) {
                return true;
            }
        }
        return false;
    }

    private static SmElement findLocal(SmParticleTerm term, ExpandedName name, Set<Object> seen) {
        if (term instanceof SmElement) {
            return name.equals(term.getExpandedName()) ? (SmElement) term : null;
        }
        if (term instanceof SmModelGroup && seen.add(term)) {
            for (Iterator it = ((SmModelGroup) term).getParticles(); it.hasNext();) {
                SmElement e = findLocal(((SmParticle) it.next()).getTerm(), name, seen);
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Resolves the prefixes of QName values from the declarations in scope at the node. */
    private static final class Context implements SerializationContext {
        private final XiNode mNode;

        Context(XiNode node) {
            mNode = node;
        }

        public String getPrefix(String namespaceURI) throws NamespaceNotFoundException {
            String p = mNode.getPrefixForNamespaceURI(namespaceURI);
            if (p == null) {
                throw new NamespaceNotFoundException(namespaceURI);
            }
            return p;
        }
    }
}

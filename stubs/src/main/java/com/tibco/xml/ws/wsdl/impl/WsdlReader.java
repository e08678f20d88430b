// Stand-in for the maker's XML library: reads a wsdl:definitions DOM element into a WSDL model.
package com.tibco.xml.ws.wsdl.impl;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.flavor.XSDL;
import com.tibco.xml.schema.parse.XsdReader;
import com.tibco.xml.ws.wsdl.WsMessageKind;
import com.tibco.xml.ws.wsdl.build.WsMutableBinding;
import com.tibco.xml.ws.wsdl.build.WsMutableExtensionElement;
import com.tibco.xml.ws.wsdl.build.WsMutableMessage;
import com.tibco.xml.ws.wsdl.build.WsMutableMessagePart;
import com.tibco.xml.ws.wsdl.build.WsMutableOperation;
import com.tibco.xml.ws.wsdl.build.WsMutableOperationMessage;
import com.tibco.xml.ws.wsdl.build.WsMutableOperationMessageReference;
import com.tibco.xml.ws.wsdl.build.WsMutableOperationReference;
import com.tibco.xml.ws.wsdl.build.WsMutablePort;
import com.tibco.xml.ws.wsdl.build.WsMutablePortType;
import com.tibco.xml.ws.wsdl.build.WsMutableService;
import com.tibco.xml.ws.wsdl.build.WsMutableWsdl;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapAddress;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapBinding;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapBody;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapHeader;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapOperation;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapStyle;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapUse;
import com.tibco.xml.ws.wsdl.helpers.DefaultFactory;
import com.tibco.xml.ws.wsdl.helpers.WsExtensionsRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WsdlReader {
    private final DefaultFactory mFactory = new DefaultFactory();
    private WsMutableWsdl mWsdl;

    /** Reads the definitions; inline schemas are read with the loader, and names they do not hold are asked of the provider. */
    public WsMutableWsdl read(Element defs, String location, XsdReader.Loader loader, SmNamespaceProvider provider) {
        mWsdl = mFactory.createWsdl(WsMutableWsdl.WSDL_NAMESPACE, defs.hasAttribute("name") ? defs.getAttribute("name") : null);
        mWsdl.setTargetNamespace(defs.getAttribute("targetNamespace"));
        mWsdl.setNamespaceProvider(provider);
        List readers = new ArrayList();
        for (Element c = first(defs, null); c != null; c = next(c, null)) {
            String n = c.getLocalName();
            if ("types".equals(n)) {
                for (Node s = c.getFirstChild(); s != null; s = s.getNextSibling()) {
                    if (s instanceof Element && XSDL.NAMESPACE.equals(s.getNamespaceURI()) && "schema".equals(s.getLocalName())) {
                        XsdReader r = new XsdReader(loader);
                        MutableSchema schema = r.read((Element) s, location, null);
                        schema.setNamespaceProvider(mWsdl);
                        mWsdl.addInternalSchema(schema);
                        readers.add(r);
                    }
                }
            } else if ("message".equals(n)) {
                WsMutableMessage m = mFactory.createMessage(mWsdl, c.getAttribute("name"));
                for (Element p = first(c, "part"); p != null; p = next(p, "part")) {
                    WsMutableMessagePart part = mFactory.createMessagePart(m, p.getAttribute("name"));
                    if (p.hasAttribute("element")) {
                        part.setElement(qname(p, p.getAttribute("element")));
                    } else if (p.hasAttribute("type")) {
                        part.setType(qname(p, p.getAttribute("type")));
                    }
                }
            } else if ("portType".equals(n)) {
                WsMutablePortType pt = mFactory.createPortType(mWsdl, c.getAttribute("name"));
                for (Element o = first(c, "operation"); o != null; o = next(o, "operation")) {
                    WsMutableOperation op = mFactory.createOperation(pt, o.getAttribute("name"));
                    for (Element m = first(o, null); m != null; m = next(m, null)) {
                        WsMessageKind kind = WsMessageKind.forName(m.getLocalName());
                        if (kind == null) {
                            continue;
                        }
                        WsMutableOperationMessage om = mFactory.createOperationMessage(op, m.hasAttribute("name") ? m.getAttribute("name") : null, kind);
                        if (m.hasAttribute("message")) {
                            om.setMessage(qname(m, m.getAttribute("message")));
                        }
                    }
                }
            } else if ("binding".equals(n)) {
                WsMutableBinding b = mFactory.createBinding(mWsdl, c.getAttribute("name"));
                if (c.hasAttribute("type")) {
                    b.setPortType(qname(c, c.getAttribute("type")));
                }
                extensions(c, b);
                for (Element o = first(c, "operation"); o != null; o = next(o, "operation")) {
                    WsMutableOperationReference op = mFactory.createOperationReference(b, o.getAttribute("name"));
                    extensions(o, op);
                    for (Element m = first(o, null); m != null; m = next(m, null)) {
                        WsMessageKind kind = WsMessageKind.forName(m.getLocalName());
                        if (kind != null) {
                            WsMutableOperationMessageReference r = mFactory.createOperationMessageReference(op,
                                    m.hasAttribute("name") ? m.getAttribute("name") : null, kind);
                            extensions(m, r);
                        }
                    }
                }
            } else if ("service".equals(n)) {
                WsMutableService s = mFactory.createService(mWsdl, c.getAttribute("name"));
                extensions(c, s);
                for (Element p = first(c, "port"); p != null; p = next(p, "port")) {
                    WsMutablePort port = mFactory.createPort(s, p.getAttribute("name"));
                    if (p.hasAttribute("binding")) {
                        port.setBinding(qname(p, p.getAttribute("binding")));
                    }
                    extensions(p, port);
                }
            }
        }
        for (Iterator it = readers.iterator(); it.hasNext();) {
            ((XsdReader) it.next()).checkReferences();
        }
        return mWsdl;
    }

    private void extensions(Element holder, WsComponentBase c) {
        for (Node n = holder.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || WsMutableWsdl.WSDL_NAMESPACE.equals(n.getNamespaceURI())) {
                continue;
            }
            Element e = (Element) n;
            WsMutableExtensionElement x = WsExtensionsRegistry.createSoapExtension(new ExpandedName(e.getNamespaceURI(), e.getLocalName()));
            if (x instanceof WsSoapBinding) {
                ((WsSoapBinding) x).setTransport(attr(e, "transport"));
                ((WsSoapBinding) x).setStyle(WsSoapStyle.forName(e.getAttribute("style")));
            } else if (x instanceof WsSoapOperation) {
                ((WsSoapOperation) x).setSoapAction(attr(e, "soapAction"));
                ((WsSoapOperation) x).setStyle(WsSoapStyle.forName(e.getAttribute("style")));
            } else if (x instanceof WsSoapBody) {
                WsSoapBody b = (WsSoapBody) x;
                if (e.hasAttribute("parts")) {
                    String p = e.getAttribute("parts").trim();
                    b.setParts(p.length() == 0 ? new String[0] : p.split("\\s+"));
                }
                b.setUse(WsSoapUse.forName(e.getAttribute("use")));
                b.setNamespace(attr(e, "namespace"));
            } else if (x instanceof WsSoapHeader) {
                WsSoapHeader h = (WsSoapHeader) x;
                if (e.hasAttribute("message")) {
                    h.setMessage(qname(e, e.getAttribute("message")));
                }
                h.setPart(attr(e, "part"));
                h.setUse(WsSoapUse.forName(e.getAttribute("use")));
                h.setNamespace(attr(e, "namespace"));
            } else if (x instanceof WsSoapAddress) {
                ((WsSoapAddress) x).setLocation(attr(e, "location"));
            } else {
                x = new WsMutableExtensionElement(e);
            }
            c.addExtensionElement(x);
        }
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static ExpandedName qname(Element ctx, String value) {
        String v = value.trim();
        int colon = v.indexOf(':');
        String prefix = colon < 0 ? null : v.substring(0, colon);
        return new ExpandedName(ctx.lookupNamespaceURI(prefix), colon < 0 ? v : v.substring(colon + 1));
    }

    private static Element first(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (isWsdl(n, name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element next(Element el, String name) {
        for (Node n = el.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (isWsdl(n, name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static boolean isWsdl(Node n, String name) {
        return n instanceof Element && WsMutableWsdl.WSDL_NAMESPACE.equals(n.getNamespaceURI())
                && (name == null || name.equals(n.getLocalName()));
    }
}

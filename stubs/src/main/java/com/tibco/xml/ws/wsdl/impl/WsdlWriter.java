// Stand-in for the maker's XML library: writes a WSDL model out as WSDL 1.1 text.
package com.tibco.xml.ws.wsdl.impl;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlNodeKind;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.impl.SchemaWriter;
import com.tibco.xml.ws.wsdl.WsComponent;
import com.tibco.xml.ws.wsdl.WsOperationMessage;
import com.tibco.xml.ws.wsdl.build.WsMutableBinding;
import com.tibco.xml.ws.wsdl.build.WsMutableExtensionElement;
import com.tibco.xml.ws.wsdl.build.WsMutableMessage;
import com.tibco.xml.ws.wsdl.build.WsMutableMessagePart;
import com.tibco.xml.ws.wsdl.build.WsMutableOperation;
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
import com.tibco.xml.ws.wsdl.helpers.WsExtensionsRegistry;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WsdlWriter {
    private static final String W = WsMutableWsdl.WSDL_NAMESPACE;
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    private final WsMutableWsdl mWsdl;
    private Document mDoc;
    private Element mRoot;

    public WsdlWriter(WsMutableWsdl wsdl) {
        mWsdl = wsdl;
    }

    public void write(Writer out) throws IOException {
        try {
            mDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            mDoc.appendChild(build());
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            t.transform(new DOMSource(mDoc), new StreamResult(out));
            out.flush();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            IOException io = new IOException("Cannot write WSDL " + mWsdl.getName() + ": " + e);
            io.initCause(e);
            throw io;
        }
    }

    private Element build() {
        mRoot = mDoc.createElementNS(W, "wsdl:definitions");
        mRoot.setAttributeNS(XMLNS, "xmlns:wsdl", W);
        if (mWsdl.getName() != null) {
            mRoot.setAttribute("name", mWsdl.getName());
        }
        if (mWsdl.getTargetNamespace() != null) {
            mRoot.setAttribute("targetNamespace", mWsdl.getTargetNamespace());
            mWsdl.ensureNamespaceDeclaration("tns", mWsdl.getTargetNamespace());
        }
        mWsdl.ensureNamespaceDeclaration("soap", WsExtensionsRegistry.SOAP_NAMESPACE);
        for (Iterator it = mWsdl.getNamespaceDeclarations().entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (!"wsdl".equals(e.getValue())) {
                mRoot.setAttributeNS(XMLNS, "xmlns:" + e.getValue(), (String) e.getKey());
            }
        }
        Iterator schemas = mWsdl.getSchemas();
        if (schemas.hasNext()) {
            Element types = w("types");
            mRoot.appendChild(types);
            while (schemas.hasNext()) {
                SchemaWriter sw = new SchemaWriter((SmSchema) schemas.next());
                types.appendChild(sw.toElement(mDoc));
            }
        }
        for (Iterator it = mWsdl.getMessages(); it.hasNext();) {
            WsMutableMessage m = (WsMutableMessage) it.next();
            Element me = named("message", m);
            for (Iterator p = m.getMessageParts(); p.hasNext();) {
                WsMutableMessagePart part = (WsMutableMessagePart) p.next();
                Element pe = named("part", part);
                if (part.getElementName() != null) {
                    pe.setAttribute("element", qname(part.getElementName()));
                } else if (part.getTypeName() != null) {
                    pe.setAttribute("type", qname(part.getTypeName()));
                }
                me.appendChild(pe);
            }
            mRoot.appendChild(me);
        }
        for (Iterator it = mWsdl.getPortTypes(); it.hasNext();) {
            WsMutablePortType pt = (WsMutablePortType) it.next();
            Element pte = named("portType", pt);
            for (Iterator o = pt.getOperations(); o.hasNext();) {
                WsMutableOperation op = (WsMutableOperation) o.next();
                Element oe = named("operation", op);
                for (Iterator m = op.getOperationMessages(); m.hasNext();) {
                    WsOperationMessage om = (WsOperationMessage) m.next();
                    Element ome = w(om.getKind().getName());
                    if (om.getLocalName() != null) {
                        ome.setAttribute("name", om.getLocalName());
                    }
                    if (om.getMessageName() != null) {
                        ome.setAttribute("message", qname(om.getMessageName()));
                    }
                    oe.appendChild(ome);
                }
                pte.appendChild(oe);
            }
            mRoot.appendChild(pte);
        }
        for (Iterator it = mWsdl.getBindings(); it.hasNext();) {
            WsMutableBinding b = (WsMutableBinding) it.next();
            Element be = named("binding", b);
            if (b.getPortTypeName() != null) {
                be.setAttribute("type", qname(b.getPortTypeName()));
            }
            extensions(b, be);
            for (Iterator o = b.getOperations(); o.hasNext();) {
                WsMutableOperationReference op = (WsMutableOperationReference) o.next();
                Element oe = named("operation", op);
                extensions(op, oe);
                for (Iterator m = op.getMessages(); m.hasNext();) {
                    WsMutableOperationMessageReference r = (WsMutableOperationMessageReference) m.next();
                    Element re = w(r.getKind().getName());
                    if (r.getLocalName() != null) {
                        re.setAttribute("name", r.getLocalName());
                    }
                    extensions(r, re);
                    oe.appendChild(re);
                }
                be.appendChild(oe);
            }
            mRoot.appendChild(be);
        }
        for (Iterator it = mWsdl.getServices(); it.hasNext();) {
            WsMutableService s = (WsMutableService) it.next();
            Element se = named("service", s);
            for (Iterator p = s.getPorts(); p.hasNext();) {
                WsMutablePort port = (WsMutablePort) p.next();
                Element pe = named("port", port);
                if (port.getBindingName() != null) {
                    pe.setAttribute("binding", qname(port.getBindingName()));
                }
                extensions(port, pe);
                se.appendChild(pe);
            }
            extensions(s, se);
            mRoot.appendChild(se);
        }
        return mRoot;
    }

    private Element w(String name) {
        return mDoc.createElementNS(W, "wsdl:" + name);
    }

    private Element named(String name, WsComponentBase c) {
        Element e = w(name);
        if (c.getLocalName() != null) {
            e.setAttribute("name", c.getLocalName());
        }
        if (c.getDocumentation() != null && c.getDocumentation().getStringValue() != null) {
            Element d = w("documentation");
            d.appendChild(mDoc.createTextNode(c.getDocumentation().getStringValue()));
            e.appendChild(d);
        }
        return e;
    }

    private String prefix(String ns) {
        if (W.equals(ns)) {
            return "wsdl";
        }
        Map decl = mWsdl.getNamespaceDeclarations();
        String p = (String) decl.get(ns);
        if (p == null) {
            mWsdl.ensureNamespaceDeclaration(null, ns);
            p = (String) decl.get(ns);
            mRoot.setAttributeNS(XMLNS, "xmlns:" + p, ns);
        }
        return p;
    }

    private String qname(ExpandedName n) {
        String ns = n.getNamespaceURI();
        if (ns == null || ns.length() == 0) {
            ns = null;
        }
        return ns == null ? n.getLocalName() : prefix(ns) + ":" + n.getLocalName();
    }

    private Element soap(String name) {
        return mDoc.createElementNS(WsExtensionsRegistry.SOAP_NAMESPACE, prefix(WsExtensionsRegistry.SOAP_NAMESPACE) + ":" + name);
    }

    private void extensions(WsComponent c, Element holder) {
        for (Iterator it = c.getExtensionElements(); it.hasNext();) {
            Object x = it.next();
            Element e;
            if (x instanceof WsSoapBinding) {
                WsSoapBinding b = (WsSoapBinding) x;
                e = soap("binding");
                opt(e, "style", b.getStyle());
                opt(e, "transport", b.getTransport());
            } else if (x instanceof WsSoapOperation) {
                WsSoapOperation o = (WsSoapOperation) x;
                e = soap("operation");
                if (o.getSoapAction() != null) {
                    e.setAttribute("soapAction", o.getSoapAction());
                }
                opt(e, "style", o.getStyle());
            } else if (x instanceof WsSoapBody) {
                WsSoapBody b = (WsSoapBody) x;
                e = soap("body");
                if (b.getParts() != null) {
                    StringBuffer s = new StringBuffer();
                    for (int i = 0; i < b.getParts().length; i++) {
                        s.append(i > 0 ? " " : "").append(b.getParts()[i]);
                    }
                    e.setAttribute("parts", s.toString());
                }
                opt(e, "use", b.getUse());
                opt(e, "namespace", b.getNamespace());
            } else if (x instanceof WsSoapHeader) {
                WsSoapHeader h = (WsSoapHeader) x;
                e = soap("header");
                if (h.getMessage() != null) {
                    e.setAttribute("message", qname(h.getMessage()));
                }
                opt(e, "part", h.getPart());
                opt(e, "use", h.getUse());
                opt(e, "namespace", h.getNamespace());
            } else if (x instanceof WsSoapAddress) {
                e = soap("address");
                opt(e, "location", ((WsSoapAddress) x).getLocation());
            } else if (x instanceof WsMutableExtensionElement && ((WsMutableExtensionElement) x).getDomElement() != null) {
                e = (Element) mDoc.importNode(((WsMutableExtensionElement) x).getDomElement(), true);
            } else if (x instanceof WsMutableExtensionElement && ((WsMutableExtensionElement) x).getNode() != null) {
                e = toDom(((WsMutableExtensionElement) x).getNode());
            } else {
                continue;
            }
            holder.appendChild(e);
        }
    }

    private static void opt(Element e, String name, Object value) {
        if (value != null) {
            e.setAttribute(name, value.toString());
        }
    }

    /** The element node as DOM, its names prefixed from the WSDL's declarations. */
    private Element toDom(XiNode n) {
        ExpandedName name = n.getName();
        String ns = name.getNamespaceURI();
        boolean hasNs = ns != null && ns.length() > 0;
        Element e = hasNs ? mDoc.createElementNS(ns, prefix(ns) + ":" + name.getLocalName()) : mDoc.createElementNS(null, name.getLocalName());
        for (Iterator it = n.getAttributes(); it.hasNext();) {
            XiNode a = (XiNode) it.next();
            ExpandedName an = a.getName();
            String ans = an.getNamespaceURI();
            if (ans != null && ans.length() > 0) {
                e.setAttributeNS(ans, prefix(ans) + ":" + an.getLocalName(), a.getStringValue());
            } else {
                e.setAttribute(an.getLocalName(), a.getStringValue());
            }
        }
        for (Iterator it = n.getChildren(); it.hasNext();) {
            XiNode c = (XiNode) it.next();
            if (c.getNodeKind() == XmlNodeKind.ELEMENT) {
                e.appendChild(toDom(c));
            } else if (c.getNodeKind() == XmlNodeKind.TEXT) {
                e.appendChild(mDoc.createTextNode(c.getStringValue()));
            }
        }
        if (!n.hasChildNodes() && !(n.getStringValue() == null || n.getStringValue().length() == 0) && e.getFirstChild() == null) {
            e.appendChild(mDoc.createTextNode(n.getStringValue()));
        }
        return e;
    }
}

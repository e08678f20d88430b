// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.helpers.DefaultFactory: builds WSDL descriptions and writes them out.
package com.tibco.xml.ws.wsdl.helpers;

import com.tibco.xml.ws.wsdl.WsComponent;
import com.tibco.xml.ws.wsdl.WsMessageKind;
import com.tibco.xml.ws.wsdl.WsWsdl;
import com.tibco.xml.ws.wsdl.build.WsMutableBinding;
import com.tibco.xml.ws.wsdl.build.WsMutableDocumentation;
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
import com.tibco.xml.ws.wsdl.impl.WsComponentBase;
import com.tibco.xml.ws.wsdl.impl.WsdlWriter;

import java.io.IOException;
import java.io.Writer;

public class DefaultFactory {
    public static DefaultFactory newInstance() {
        return new DefaultFactory();
    }

    /** A new WSDL of that name; only WSDL 1.1 (http://schemas.xmlsoap.org/wsdl/) is made. */
    public WsMutableWsdl createWsdl(String wsdlNamespace, String name) {
        if (wsdlNamespace != null && !WsMutableWsdl.WSDL_NAMESPACE.equals(wsdlNamespace)) {
            throw new IllegalArgumentException("Only WSDL 1.1 is supported: " + wsdlNamespace);
        }
        return new WsMutableWsdl(name);
    }

    public WsMutablePortType createPortType(WsMutableWsdl wsdl, String name) {
        WsMutablePortType p = new WsMutablePortType(wsdl, name);
        wsdl.addPortType(p);
        return p;
    }

    public WsMutableBinding createBinding(WsMutableWsdl wsdl, String name) {
        WsMutableBinding b = new WsMutableBinding(wsdl, name);
        wsdl.addBinding(b);
        return b;
    }

    public WsMutableMessage createMessage(WsMutableWsdl wsdl, String name) {
        WsMutableMessage m = new WsMutableMessage(wsdl, name);
        wsdl.addMessage(m);
        return m;
    }

    public WsMutableService createService(WsMutableWsdl wsdl, String name) {
        WsMutableService s = new WsMutableService(wsdl, name);
        wsdl.addService(s);
        return s;
    }

    public WsMutableMessagePart createMessagePart(WsMutableMessage message, String name) {
        WsMutableMessagePart p = new WsMutableMessagePart((WsMutableWsdl) message.getWsdl(), name);
        message.addPart(p);
        return p;
    }

    public WsMutableOperation createOperation(WsMutablePortType portType, String name) {
        WsMutableOperation o = new WsMutableOperation((WsMutableWsdl) portType.getWsdl(), name);
        portType.addOperation(o);
        return o;
    }

    public WsMutableOperationMessage createOperationMessage(WsMutableOperation operation, String name, WsMessageKind kind) {
        WsMutableOperationMessage m = new WsMutableOperationMessage((WsMutableWsdl) operation.getWsdl(), name, kind);
        operation.addMessage(m);
        return m;
    }

    public WsMutableOperationReference createOperationReference(WsMutableBinding binding, String name) {
        WsMutableOperationReference r = new WsMutableOperationReference(binding, name);
        binding.addOperation(r);
        return r;
    }

    public WsMutableOperationMessageReference createOperationMessageReference(WsMutableOperationReference operation, String name,
            WsMessageKind kind) {
        WsMutableOperationMessageReference r = new WsMutableOperationMessageReference((WsMutableWsdl) operation.getWsdl(), name, kind);
        operation.addMessage(r);
        return r;
    }

    public WsMutablePort createPort(WsMutableService service, String name) {
        WsMutablePort p = new WsMutablePort((WsMutableWsdl) service.getWsdl(), name);
        service.addPort(p);
        return p;
    }

    /** The documentation of the component, made when it has none. */
    public WsMutableDocumentation createDocumentation(WsComponent component) {
        WsComponentBase c = (WsComponentBase) component;
        if (c.getDocumentation() == null) {
            c.setDocumentation(new WsMutableDocumentation());
        }
        return c.getDocumentation();
    }

    /** Writes the WSDL as indented WSDL 1.1 text. */
    public void writeFormatted(WsWsdl wsdl, Writer out) throws IOException {
        new WsdlWriter((WsMutableWsdl) wsdl).write(out);
    }
}

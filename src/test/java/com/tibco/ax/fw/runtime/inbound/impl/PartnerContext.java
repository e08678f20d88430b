package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.runtime.web.ServletHttpTransport;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * An inbound context over a post as the HTTP listener hands it on, whose transaction and partner
 * directory (partners by name and by DUNS number) are the test's.
 */
class PartnerContext extends IBMessageContext {

    PartnerContext(String protocol, String query, Map<String, String> headers, byte[] body, String txn,
                   final IParticipant... partners) {
        super(transport(protocol, query, headers, body));
        mTransactionContext = new IBTransactionContext(protocol);
        mTransactionContext.setAuditContext(new AuditTransactionContext(txn));
        mConfigReader = (IConfigReader) proxy(IConfigReader.class, (m, a) -> {
            for (IParticipant p : partners) {
                if (m.getName().equals("getProfileByName") && p.getName().equals(a[0])
                    || m.getName().equals("getParticipantByDomainId") && "DUNS".equals(a[0])
                       && p.getEnabledProtocolByName(protocol).getDefaultDunsDomainId().getIdentity().equals(a[1])) {
                    return p;
                }
            }
            return null;
        });
    }

    private static ServletHttpTransport transport(String protocol, String query, Map<String, String> headers, byte[] body) {
        ServletHttpTransport t = new ServletHttpTransport("HTTP/1.1", protocol, "dmz");
        t.setType("HTTP");
        t.setRequestURI("/" + protocol + "?" + query);
        t.setHeaders(headers == null ? new HashMap<String, String>() : headers);
        t.setRawData(body);
        return t;
    }

    /** The handler the inbound service picks for this post. */
    IBMSH handler() {
        return new IBMSHService(this, com.tibco.ax.fw.util.TracerFactory.getTracer("PartnerContext")).mMSHHandler;
    }

    static IParticipant participant(String name, String duns) {
        IDomainId id = (IDomainId) proxy(IDomainId.class, (m, a) -> m.getName().equals("getIdentity") ? duns : null);
        IEnabledProtocol ep = (IEnabledProtocol) proxy(IEnabledProtocol.class,
            (m, a) -> m.getName().equals("getDefaultDunsDomainId") ? id : null);
        return (IParticipant) proxy(IParticipant.class, (m, a) -> m.getName().equals("getName") ? name
            : m.getName().equals("getEnabledProtocolByName") ? ep : null);
    }

    interface Answer {
        Object answer(Method m, Object[] a);
    }

    private static Object proxy(Class<?> type, Answer answer) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, a) ->
            m.getName().equals("equals") ? Boolean.valueOf(p == a[0]) : m.getName().equals("hashCode")
                ? Integer.valueOf(System.identityHashCode(p)) : answer.answer(m, a));
    }
}

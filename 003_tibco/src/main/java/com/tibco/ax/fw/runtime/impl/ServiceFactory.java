/*
 * Builds inbound and outbound MSH and BMH services and DMZ services for a message context. Each
 * MSH/BMH method gets a tracer for the process, looks up the RuntimeExtension for the context's
 * protocol name and lets that extension create the service; some paths add authentication,
 * delegation or a user hook. Failures follow one shape: a GtwyRuntimeException passes through
 * unchanged, and anything else is logged and rethrown as a GtwyRuntimeException with code "500",
 * with a message that depends on whether the extension lookup got that far.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.runtime.inbound.impl.IBBMHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.impl.OBBMHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBMSHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.util.UserHook;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.plugin.runtime.om.transport.gateway.OmFileDaemonTransport;

public class ServiceFactory implements RuntimeConstants {
    /**
     * Read once when the class loads; it may be null, so sCreateOBBMHService checks it before each
     * call.
     */
    private static UserHook sHook = RuntimeBootstrap.sGetUserHook();

    /**
     *
     * Method created to return the service which can be created by the ServiceFactory
     * @return array of service names
     */
    public final static String[] sGetSupportedServiceTypes() {
        // A new array is built on every call, so a caller changing it affects no other caller.
        String[] serviceTyes = { IBMSHService.class.getName(),
                                 OBMSHService.class.getName(),
                                         IBBMHService.class.getName(),
                                         OBBMHService.class.getName(),
                                         DMZService.class.getName()
        };
        return (serviceTyes);
    }

    /**
     *
     * Create a Inbound MSH Service Instance.
     */
    public final static IBMSHService sCreateIBMSHService(IBMessageContext context,
                                                         Long processId,
                                                         String processInstanceName)
        throws GtwyRuntimeException {
        // Add tracer variable for later use
        BCTrace trace = TracerFactory.getTracer(processId.longValue(), processInstanceName);
        IBMSHService reqService = null;
        RuntimeExtension extension = null;
        String protocolName = context.getProtocolName();
        try {
            // For a file daemon transport the protocol comes from inferProtocol instead of the
            // context's protocol name.
            extension = RuntimeExtension.sFetchExtension(inferProtocol(protocolName, context));
            // Order matters: the service is created, then authenticated with true passed, then the
            // extension may replace it with a delegate, which is what gets returned.
            reqService = extension.createIBMSHService(context, trace);

            extension.authenticate(reqService, true, trace);
            reqService = extension.delegateIBMSHService(reqService, trace);
        }
        catch (GtwyRuntimeException e) {
            // Rethrown as is so that the catch-all below does not wrap an already formed gateway
            // error in a second "500" error.
            throw e;
        }
        catch (AuthenticationException ex) {
            // Authentication failures become error code "401" carrying the original message.
            throw new GtwyRuntimeException("401", ex.getMessage(), ex);
        }
        catch (Exception ex) {
            String errorMsg;
            BCTraceLevel level;
            // extension is still null when the lookup threw, and also when it returned null and
            // the create call then failed with a NullPointerException; both cases are reported as
            // a missing extension, with the stack trace traced only at debug level.
            if (extension == null) {
                errorMsg =
                    "Runtime extension for protocol '" + protocolName +
                    "' not found. Please check your outbound Transport URL configuration.";
                level = BCTraceLevel.DEBUG;
            } else {
                errorMsg = "Error while creating inbound MSH service, " + context.toString();
                errorMsg += ", " + MiscUtil.extractFullCause(ex);
                level = BCTraceLevel.ERROR;
            }
            // The message is always written at error level; only the stack trace uses the level
            // chosen above.
            trace.error(errorMsg);
            trace.trace(level, ex);
            throw new GtwyRuntimeException("500", errorMsg, ex);
        }
        if (trace.isDebug()) {
            trace.debug("Inbound MSH Service created, type=" + reqService.getServiceID());
        }
        return reqService;
    }

    private static String inferProtocol(String protocol, IBMessageContext context) {
        // A file daemon transport supplies its own assumed business protocol, which overrides the
        // protocol name held by the context.
        if (context.getTransport() instanceof OmFileDaemonTransport) {
            return ((OmFileDaemonTransport) context.getTransport()).getAssumedBusinessProtocol();
        } else {
            return protocol;
        }
    }

    /**
     *
     * Create a Outbound MSH Service Instance.
     *
     */
    public final static OBMSHService sCreateOBMSHService(OBMessageContext context,
                                                         Long processId,
                                                         String processInstanceName)
        throws GtwyRuntimeException {
        // processId is unboxed before the try, so a null processId throws a NullPointerException
        // that is not wrapped; the other create methods behave the same way.
        BCTrace trace = TracerFactory.getTracer(processId.longValue(), processInstanceName);
        OBMSHService reqService = null;
        RuntimeExtension extension = null;
        String protocolName = context.getProtocolName();
        try {
            // Unlike the inbound MSH path, the protocol name is used as is and no authentication
            // or delegation step follows.
            extension = RuntimeExtension.sFetchExtension(protocolName);
            reqService = extension.createOBMSHService(context, trace);
        }
        catch (GtwyRuntimeException e) {
            throw e;
        }
        catch (Exception ex) {
            String errorMsg;
            BCTraceLevel level;
            if (extension == null) {
                errorMsg =
                    "Runtime extension for protocol '" + protocolName +
                    "' not found. Please check your outbound Transport URL configuration";
                level = BCTraceLevel.DEBUG;
            } else {
                errorMsg = "Error while creating outbound MSH service, " + context.toString();
                errorMsg += ", " + MiscUtil.extractFullCause(ex);
                level = BCTraceLevel.ERROR;
            }
            trace.error(errorMsg);
            trace.trace(level, ex);
            throw new GtwyRuntimeException("500", errorMsg, ex);
        }
        if (trace.isDebug()) {
            trace.debug("Outbound MSH Service created, type=" + reqService.getServiceID());
        }
        return reqService;
    }

    /**
     *
     * Create a Inbound BMH Service Instance.
     */
    public final static IBBMHService sCreateIBBMHService(IBMessageContext context,
                                                         Long processId,
                                                         String processInstanceName)
        throws GtwyRuntimeException {
        // Add tracer variable for later use
        BCTrace trace = TracerFactory.getTracer(processId.longValue(), processInstanceName);
        IBBMHService reqService = null;
        RuntimeExtension extension = null;
        String protocolName = context.getProtocolName();
        try {
            extension = RuntimeExtension.sFetchExtension(protocolName);
            reqService = extension.createIBBMHService(context, trace);
        }
        catch (GtwyRuntimeException e) {
            throw e;
        }
        catch (Exception ex) {
            String errorMsg;
            BCTraceLevel level;
            if (extension == null) {
                errorMsg =
                    "Runtime extension for protocol '" + protocolName +
                    "' not found. Please check your outbound Transport URL configuration";
                level = BCTraceLevel.DEBUG;
            } else {
                errorMsg = "Error while creating inbound BMH service, " + context.toString();
                errorMsg += ", " + MiscUtil.extractFullCause(ex);
                level = BCTraceLevel.ERROR;
            }
            trace.error(errorMsg);
            trace.trace(level, ex);
            throw new GtwyRuntimeException("500", errorMsg, ex);
        }
        if (trace.isDebug()) {
            trace.debug("Inbound BMH Service created type:" + reqService.getServiceID());
        }
        return reqService;
    }

    /**
     *
     * Create a Outbound BMH Service Instance.
     *
     */
    public final static OBBMHService sCreateOBBMHService(OBMessageContext context,
                                                         Long processId,
                                                         String processInstanceName)
        throws GtwyRuntimeException {
        BCTrace trace = TracerFactory.getTracer(processId.longValue(), processInstanceName);
        OBBMHService reqService = null;
        RuntimeExtension extension = null;
        String protocolName = context.getProtocolName();
        try {
            extension = RuntimeExtension.sFetchExtension(protocolName);
            // remove raw resend data from the transport
            Object rawResendMsg = context.getTransport().removeRawResendData();
            // The hook sees the context after the resend data has been taken off the transport but
            // before the service exists.
            if (sHook != null)
                sHook.onOBMessageContextCreate(context, trace);
            reqService = extension.createOBBMHService(context, rawResendMsg, trace);
            // The created service is authenticated with null as the second argument; a failure
            // here goes through the same catch-all as a creation failure.
            extension.authenticateService(reqService, null, trace);
        }
        catch (GtwyRuntimeException e) {
            throw e;
        }
        catch (Exception ex) {
            String errorMsg;
            BCTraceLevel level;
            if (extension == null) {
                // The hint points at the private process protocol identifier rather than the
                // transport URL used by the other paths.
                errorMsg =
                    "Runtime extension for protocol '" + protocolName +
                    "' not found. " +
                    "Please check your private process AESchema has the correct protocol identifier set.";
                level = BCTraceLevel.DEBUG;
            } else {
                errorMsg = "Error while creating outbound BMH service, " + context.toString();
                errorMsg += ", " + MiscUtil.extractFullCause(ex);
                level = BCTraceLevel.ERROR;
            }
            trace.error(errorMsg);
            trace.trace(level, ex);
            throw new GtwyRuntimeException("500", errorMsg, ex);
        }
        return reqService;
    }

    /**
     *
     * Create a DMZService Instance.
     *
     */
    public final static DMZService sCreateDMZService(GatewayTransport transport) {
        // Wraps the bare transport in a new inbound context and then builds the service exactly as
        // the other overload does.
        IBMessageContext messageContext = new IBMessageContext(transport);
        return new DMZService(messageContext);
    }

    /**
     *
     * Create a DMZService Instance.
     *
     */
    public final static DMZService sCreateDMZService(IBMessageContext messageContext) {
        DMZService reqService = null;
        reqService = new DMZService(messageContext);
        return (reqService);
    }
}

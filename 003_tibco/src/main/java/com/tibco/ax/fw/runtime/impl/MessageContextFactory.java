/*
 * Builds inbound and outbound message contexts by taking the transport's business protocol,
 * fetching the runtime extension for it and letting that extension create the context. Both
 * methods follow the same path, and any failure other than GtwyRuntimeException is logged and
 * rethrown wrapped in a GtwyRuntimeException with code "500". Only the inbound method adds a
 * perf-test timestamp and a debug line naming the created class.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.runtime.util.NanoTime;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.TracerFactory;

/**
 * A factory class to create MessageContext objects
 */
public class MessageContextFactory implements RuntimeConstants {

    /**
     * Create an IBMessageContext.
     *
     * @param ibTransport The transport to use
     *
     * @throws GtwyRuntimeException for any error
     *
     * @return an inbound message context.
     */
    public static IBMessageContext sCreateIBMessageContext(GatewayTransport ibTransport, Long caseID, String pProcessName) throws GtwyRuntimeException {
        RuntimeExtension ext = null;
        String protocol = null;
        IBMessageContext msgContext = null;

        // caseID must not be null, since it is unboxed here before the try block, so a null would
        // escape as a NullPointerException rather than a GtwyRuntimeException.
        BCTrace trace = TracerFactory.getTracer(caseID.longValue(), pProcessName);

        // The timestamp is written only when the runtime is DMZ-decoupled and the tracer is in
        // perf-test mode.
        if(RuntimeBootstrap.sIsDMZDecoupled()){
         	if(trace.isPerfTest()){
        		trace.trace(BCTraceLevel.PERFTEST,"received request from DMZ-start_time="+NanoTime.getNanoTime()+"nanoseconds");
        	}
        }

        try {
            protocol = ibTransport.getBusinessProtocol();
            ext = RuntimeExtension.sFetchExtension(protocol);
            msgContext = ext.createIBMessageContext(ibTransport);
        }
        catch (GtwyRuntimeException gtwyEx) {
            throw gtwyEx;
        }
        catch (Exception ex) {
            String m = null;
            BCTraceLevel level = null;
            // ext stays null when getBusinessProtocol or sFetchExtension throws, or when
            // sFetchExtension returns null so the create call throws a NullPointerException;
            // protocol may then be null and print as 'null'.
            if (ext == null) {
                m = "Runtime extension for protocol '" + protocol
                        + "' not found. Please check your outbound Transport URL configuration";
                level = BCTraceLevel.DEBUG;
            }
            else {
                m = "Error while creating inbound message context with transport=" + ibTransport.toString();
                if (ex.getMessage() != null) {
                    m += ", cause: " + ex.getMessage();
                }
                level = BCTraceLevel.ERROR;
            }
            trace.error(m);
            // The message is always logged at error level, but the stack trace is logged at debug
            // level for a missing extension and at error level otherwise.
            trace.trace(level, ex);
            throw new GtwyRuntimeException("500", m, ex);
        }
        if (trace.isDebug()) {
            trace.debug("IBMessageContext created type:" + msgContext.getClass().getName());
        }
        return msgContext;
    }

    /**
     * Create an OBMessageContext.
     *
     * @param obTransport The transport to use
     *
     * @throws GtwyRuntimeException for any error
     *
     * @return an outbound message context.
     */
    public static OBMessageContext sCreateOBMessageContext(BoTransport obTransport, Long caseID, String pProcessName)
            throws GtwyRuntimeException {

        RuntimeExtension ext = null;
        String protocol = null;
        OBMessageContext msgContext = null;

        // Same flow as the inbound method, without the DMZ timestamp and without the debug line
        // naming the created class.
        BCTrace trace = TracerFactory.getTracer(caseID.longValue(), pProcessName);

        try {
            protocol = obTransport.getBusinessProtocol();
            ext = RuntimeExtension.sFetchExtension(protocol);
            msgContext = ext.createOBMessageContext(obTransport);
        }
        catch (GtwyRuntimeException e) {
            throw e;
        }
        catch (Exception ex) {
            String m = null;
            BCTraceLevel level = null;
            if (ext == null) {
                // Unlike the inbound message, this one points to the private process schema's
                // protocol identifier as the likely cause.
                m = "Runtime extension for protocol '" + protocol
                        + "' not found. Please check your private process AESchema has the correct protocol identifier set.";
                level = BCTraceLevel.DEBUG;
            }
            else {
                m = "Error while creating outbound message context with transport=" + obTransport.toString();
                if (ex.getMessage() != null) {
                    m += ", cause: " + ex.getMessage();
                }
                level = BCTraceLevel.ERROR;
            }
            trace.error(m);
            trace.trace(level, ex);
            throw new GtwyRuntimeException("500", m, ex);
        }
        return msgContext;
    }

}

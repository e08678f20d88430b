/*
 * Static entry point for creating outbound and inbound transport objects. The actual work goes to
 * one ITransportFactory held in a static field. sInit takes that factory's class name from a
 * system property, or falls back to a built-in default class name, and instantiates it by
 * reflection. Each creation method first writes a PERFTEST timestamp when the trace has
 * performance testing enabled, then initializes the factory on first use, then forwards its
 * arguments unchanged.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.runtime.util.NanoTime;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.BufferPoint;

import java.io.Serializable;

public class TransportFactory implements RuntimeConstants {

    public static final String PROP_OM_TRANSPORT_FACTORY_IMPL_CLASS = "bc.runtime.transport.om.impl.classname";

    public static final String PROP_DEF_TRANSPORT_FACTORY_IMPL = "com.tibco.plugin.runtime.om.transport.OmTransportFactory";

    /**
     * Null until sInit runs; every creation method checks it and calls sInit on first use.
     */
    private static ITransportFactory sOmTransportFactory = null;

    /**
     * If the configured class cannot be instantiated, the error is fatal and there is no fallback.
     * Only an unset property, or an instance that is not an ITransportFactory, leads to the
     * default class. Calling this again replaces the current factory.
     */
    static public void sInit() {
        String omTransportFactoryName = System
                .getProperty(PROP_OM_TRANSPORT_FACTORY_IMPL_CLASS);
        Object impl = null;

        if (omTransportFactoryName != null) {
            try {
                impl = Class.forName(omTransportFactoryName).newInstance();
            } catch (Exception ex) {
                throw new GtwyRuntimeException("500",
                        "Fatal error while creating runtime Transport factory",
                        ex);
            }
        }

        // Example: the property names a class that instantiates but does not implement
        // ITransportFactory. impl is non-null but fails the check, so it is replaced by an
        // instance of the default class.
        if (impl != null && impl instanceof ITransportFactory) {
            // ok.
        } else {
            try {
                impl = Class
                        .forName(PROP_DEF_TRANSPORT_FACTORY_IMPL)
                        .newInstance();
            } catch (Exception ex) {
                throw new GtwyRuntimeException("500",
                        "Fatal error while creating runtime Transport factory",
                        ex);
            }
        }
        sOmTransportFactory = (ITransportFactory) impl;
    }

    public static final BoTransport sCreateJMSBoTransport(boolean isRequest,
            Object transportData, Serializable origMsgObj, BCTrace trace) {

        // trace must be non-null, since it is read before anything else.
        if (trace.isPerfTest()) {
            trace.trace(BCTraceLevel.PERFTEST,
                    "received request from private process-start_time="
                            + NanoTime.getNanoTime() + "nanoseconds");
        }
        if (sOmTransportFactory == null) {
            sInit();
        }

        return sOmTransportFactory.createJMSBoTransport(isRequest,
                transportData, origMsgObj, trace);
    }

    public static final BoTransport sCreateSOAPJMSBoTransport(boolean isRequest,
            Object transportData, byte [] dstPayload, BCTrace trace) {

        if (trace.isPerfTest()) {
            trace.trace(BCTraceLevel.PERFTEST,
                    "received SOAPJMS request from private process-start_time="
                            + NanoTime.getNanoTime() + "nanoseconds");
        }
        if (sOmTransportFactory == null) {
            sInit();
        }

        // Uses the same createJMSBoTransport call as sCreateJMSBoTransport and passes the payload
        // bytes as its third argument.
        return sOmTransportFactory.createJMSBoTransport(isRequest,
                transportData, dstPayload, trace);
    }

    public static final BoTransport sCreateRVBoTransport(boolean isRequest,
            Object origMsgObj, String rvOmSendSubject, BCTrace trace) {

        if (trace.isPerfTest()) {
            trace.trace(BCTraceLevel.PERFTEST,
                    "received request from private process-start_time="
                            + NanoTime.getNanoTime() + "nanoseconds");
        }
        if (sOmTransportFactory == null) {
            sInit();
        }

        return sOmTransportFactory.createRVBoTransport(isRequest, origMsgObj,
                rvOmSendSubject, trace);
    }

    public static final BoTransport sCreateBoTransport(String transport,
            boolean isRequest, Object origMsgObj, String rvOmSendSubject,
            BCTrace trace) {

        if (trace.isPerfTest()) {
            trace.trace(BCTraceLevel.PERFTEST,
                    "received request from private process-start_time="
                            + NanoTime.getNanoTime() + "nanoseconds");
        }
        if (sOmTransportFactory == null) {
            sInit();
        }

        return sOmTransportFactory.createBoTransport(transport, isRequest,
                origMsgObj, rvOmSendSubject, trace);
    }

    public static final GatewayTransport sCreateInboundTransport(
            String transport, Object origMsgObj,
            BufferPoint dstPayload, BCTrace trace) {

        // The perf trace marks a request from a trading partner rather than from a private
        // process.
        if (trace.isPerfTest()) {
            trace.trace(BCTraceLevel.PERFTEST,
                    "received request from trading partner-start_time="
                            + NanoTime.getNanoTime() + "nanoseconds");
        }
        if (sOmTransportFactory == null) {
            sInit();
        }

        return sOmTransportFactory.sCreateInboundTransport(transport,
                origMsgObj, dstPayload, trace);
    }
}

/*
 * Declares how the runtime builds transports: outbound BoTransport instances for a named protocol,
 * optionally with an agreement id, for JMS with application info, or for RV with a type, and an
 * inbound GatewayTransport built around a BufferPoint.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferPoint;

import java.io.Serializable;

public interface ITransportFactory {
	public BoTransport createBoTransport(String protName, boolean req_res, Object protProp, BCTrace tracer);
	public BoTransport createBoTransport(String protName, boolean req_res, Object protProp, String agreementId, BCTrace tracer);
	public BoTransport createJMSBoTransport(boolean req_res, Object protProp, Serializable appInfo,BCTrace tracer);
    public BoTransport createRVBoTransport(boolean req_res, Object protProp, String type, BCTrace tracer);
	public GatewayTransport sCreateInboundTransport(String inboundType, Object protProperty, BufferPoint blockingPoint, BCTrace tracer);
}

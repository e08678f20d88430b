package com.tibco.ax.fw.runtime.jmx.impl;

import com.tibco.ax.fw.jmx.model.ControllerBase;
import com.tibco.ax.fw.runtime.jmx.IInteriorController;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.util.BCTrace;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps running inbound and outbound totals and republishes each new total as a Double attribute.
 */
public final class InteriorController extends ControllerBase implements
		IInteriorController {

	private AtomicLong inboundReceived = new AtomicLong(0);
	private AtomicLong outboundSent = new AtomicLong(0);
	
	@Override
	public void register(JmxServiceContext ctx, BCTrace trace) {

	}

	public synchronized void addInboundReceived(long increase) {
		inboundReceived.addAndGet(increase);
		// The add, read and publish run as one step, so concurrent calls publish their totals
		// in order and the last one published is the current total. Example: 5 plus 3 publishes 8.0.
		String value = Long.valueOf(inboundReceived.get()).toString();
		Double inbound = Double.valueOf(value);
		setAttribute("inboundReceived", inbound);
	}
	
	public synchronized void addOutboundSent(long increase) {
		outboundSent.addAndGet(increase);
		String value = Long.valueOf(outboundSent.get()).toString();
		Double outbound = Double.valueOf(value);
		setAttribute("outboundSent", outbound);

	}

}

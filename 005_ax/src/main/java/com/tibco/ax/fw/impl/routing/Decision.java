/*
 * Carries the outcome of a smart routing lookup: the smart ID and CM name from the matched entry's
 * routing specification, that entry's serial, and the request that produced it. SmartTableImpl
 * builds one from the matched entry and the request, and recalc passes the stored request back to
 * a router for a fresh decision. The tracer is transient, so after deserialization it stays null
 * until getTracer recreates it.
 */
package com.tibco.ax.fw.impl.routing;

import com.tibco.ax.fw.cfg.common.ISmartRouteClient;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.cfg.routing.IRequest;
import com.tibco.ax.fw.cfg.routing.IRouteEntry;
import com.tibco.ax.fw.cfg.routing.IRoutingSpecs;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.Serializable;

public class Decision implements IDecision, Serializable
{
	private	String			mCmName;
	private	String			mSmartID;
	private	int				mSerial;
	private	Request			mReq;
	private transient BCTrace mLog = TracerFactory.dft();

	Decision(String id)
	{
		this(id, null);
	}

	/**
	 * A null entry means nothing matched: the smart ID becomes empty, the serial stays 0 and the
	 * CM name stays null. A matched entry must carry a routing specification with a smart ID,
	 * otherwise this throws. The request's hash code tags each message so that the log lines of
	 * one lookup can be linked.
	 */
	Decision(IRouteEntry re, IRequest req)
	{
		mReq = (Request)req;
		if (re == null)
		{
			mSmartID = "";
			return;
		}
		IRoutingSpecs rs = re.getRoutingSpec();
		String id = req.getID();
		mSerial = re.getSerial();
		String rid=req.hashCode()+"";
		if (rs==null)
			throw new B2BRuntimeException("Smart Routing: [#"+rid+"] Private route found but there's insufficient routing "+
										"information in entry. [Route entry #"+mSerial+
										(id==null?"":", Request ID: "+id)+"]");
		mSmartID = rs.getSmartID();
		mCmName = rs.getCmName();
		if (mSmartID==null)
			throw new B2BRuntimeException("Smart Routing: [#"+rid+"] Private route found but there's insufficient routing "+
										"information in entry. [Route entry #"+mSerial+
										(id==null?"":", Request ID: "+id)+"]");
		getTracer().debug("Smart Routing: [#"+rid+"] Private message "+(id==null?"":"["+id+"]")+" is being routed on entry ["+re.getSerial()+"] with Smart ID '"+rs.getSmartID()+"'");
	}

	Decision(String id, String cmname)
	{
		mSmartID = id;
		mCmName = cmname;
	}

	public String getCmName()
	{
		return mCmName;
	}

	/**
	 * Returns null when the decision holds no request, and this same decision when no router is
	 * given; otherwise it returns the router's answer for the stored request.
	 */
	public IDecision recalc(ISmartRouteClient router)
	{
		if (mReq==null)
			return null;

		if (router == null)
		{
			if (getTracer().isDebug())
				getTracer().debug("Smart Routing: Recalc was requested but the router was not available. The original decision is provided");
			return this;
		}

		Decision d = (Decision)router.getRoute(mReq);
		if (d == null)
			return null;
		return d;
	}

	public String getSmartID()
	{
		return mSmartID;
	}
	public int getEntrySerial()
	{
		return mSerial;
	}

	private BCTrace getTracer()
	{
		if (mLog==null)
			mLog = TracerFactory.dft();
		return mLog;
	}
}

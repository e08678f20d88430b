/*
 * Represents a routing request: a route entry whose fields describe an incoming message, plus an
 * optional ID for log messages. The RouteEntry checks reject '*' values when the object is of this
 * type, and setRoutingSpec throws on every call.
 */
package com.tibco.ax.fw.impl.routing;

import com.tibco.ax.fw.cfg.routing.IProtocolSpecs;
import com.tibco.ax.fw.cfg.routing.IRequest;
import com.tibco.ax.fw.util.B2BRuntimeException;

import java.util.Iterator;

public class Request extends RouteEntry implements IRequest
{
	private String mID;

	Request(String proto, String from, String to, String inited, String op)
	{
		super(proto, from, to, inited, op);
	}

	public void setProtocolSpecs(IProtocolSpecs p)
	{
		super.setProtocolSpecs(p);
	}

	public void setRoutingSpec(RoutingSpecs rs)
	{
		throw new B2BRuntimeException("A routing request may not set a routing specification.");
	}

	public String getID()
	{
		return mID; 
	}

	public void setID(String id)
	{
		mID=id;
	}

	/**
	 * Lists the base fields and every protocol specific pair; any exception while building the
	 * text yields a fixed placeholder instead.
	 */
	public String toString()
	{
		try
		{
			String  prot = "Protocol: "+this.getProt(),
				from = "From: "+this.getFrom(),
					to = "To: "+this.getTo(),
						dir = "Direction: "+this.getInited(),
						op = "Operation: "+this.getOp(), protocolspec="Protocol specific: ";

			IProtocolSpecs spec = this.getProtocolSpecs();
			Iterator it = null;
			if (spec != null)
			{
				for (it=spec.keySet().iterator(); it.hasNext();)
				{
					String key = (String)it.next();
					protocolspec+=key+": "+spec.get(key) + (it.hasNext() ? ", " : "");
				}
			}
			return prot+", "+from+", "+to+", "+dir+", "+op+", "+protocolspec+".";
		}
		catch (Exception e){return "<unrecognized content>";}
	}

}

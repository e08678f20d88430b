/*
 * Describes one routing rule: five base fields (protocol, from, to, direction, operation),
 * optional protocol specific pairs, and a routing specification that names the destination.
 * SmartTableImpl indexes entries by these fields. Request reuses this class for incoming messages,
 * and for requests '*' values are refused. Entries can be cloned or exported to an XML element.
 */
package com.tibco.ax.fw.impl.routing;

import com.tibco.ax.fw.cfg.routing.IProtocolSpecs;
import com.tibco.ax.fw.cfg.routing.IRouteEntry;
import com.tibco.ax.fw.cfg.routing.IRoutingSpecs;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.B2BRuntimeException;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

public class RouteEntry implements IRouteEntry
{
	public static final String 	PROTOCOL 	= "prot";
	public static final String 	FROM 		= "from";
	public static final String 	TO 			= "to";
	public static final String 	INITED 		= "inited";
	public static final String 	OPERATION 	= "op";

	private	String 	mProt, mFrom, mTo, mInited, mOp;
	/**
	 * Entries start enabled; the table leaves disabled entries out of its indexes.
	 */
	private	boolean inUse=true;
	private	IProtocolSpecs mPspec;
	private	IRoutingSpecs  mRspec;
	/**
	 * Set from outside; SmartTableImpl.conclude overwrites it with the table key of the entry it
	 * matches.
	 */
	private	int mSerial;

	public RouteEntry(String proto, String from, String to, String inited, String op)
	{
		verify(proto, from, to, inited, op);
	}

	/**
	 * All five values are required, and the message names the first null one in the order
	 * protocol, from, to, direction, operation. The instanceof test works inside the constructor
	 * because a request already has its runtime type when the superclass constructor runs.
	 */
	private void verify(String proto, String from, String to, String inited, String op)
	{
		if (proto==null || from==null ||
		       to==null || inited==null || op==null)
		{
			String field = null;
			if (proto==null)	  		field = "Protocol";	
			else if (from==null)		field = "From";
			else if (to==null)			field = "To";
			else if (inited==null)		field = "Direction";
			else if (op==null)			field = "Operation ID";
			throw new B2BRuntimeException("Field '"+field+"' may not specify an empty value.");
		}
		if (this instanceof Request)
		{
			if ("*".equals(proto) || "*".equals(from) || "*".equals(to) || 
				"*".equals(inited) || "*".equals(op))
				throw new B2BRuntimeException("Routing request may not specify '*' field values.");
		}
		mProt = proto;
		mFrom = from;
		mTo = to;
		mInited = inited;
		mOp = op;
	}

	/**
	 * Used by the setters: null is always refused, and a request also refuses a value that is '*'
	 * after trimming, whereas the constructor check compares without trimming.
	 */
	private void verify(String prop)
	{
		if (prop==null)
			throw new B2BRuntimeException("Entry may not specify 'null' field values.");
		if (this instanceof Request)
		{	
			if ("*".equals(prop.trim()))
				throw new B2BRuntimeException("Routing request may not specify '*' field values.");
		}
	}

	/**
	 * Replaces any existing specification with a new empty one and returns it so the caller can
	 * fill it.
	 */
	public IProtocolSpecs createProtocolSpec()
	{
		mPspec = new ProtocolSpecs();
		return mPspec;
	}

	public IRoutingSpecs createRoutingSpec()
	{
		mRspec = new RoutingSpecs();
		return mRspec;
	}

	public void setProtocolSpecs(IProtocolSpecs p)
	{
		mPspec = p;
	}

	public IProtocolSpecs getProtocolSpecs()
	{
		return mPspec;
	}

	public IRoutingSpecs getRoutingSpec()
	{
		return mRspec;
	}

	public void setRoutingSpecs(IRoutingSpecs rspec){mRspec=rspec;}

	public String getProt(){return mProt;}
	public String getFrom(){return mFrom;}
	public String getTo(){return mTo;}
	public String getInited(){return mInited;}
	public String getOp(){return mOp;}
	public void setProt(String prot){ verify(prot); mProt=prot;}
	public void setFrom(String from){ verify(from); mFrom=from;}
	public void setTo(String to){ verify(to); mTo=to;}
	public void setInited(String inited){ verify(inited); mInited=inited;}
	public void setOp(String op){ verify(op); mOp=op;}
	
	public void setSerial(int s){mSerial=s;}
	public int getSerial(){return mSerial;}
	public boolean isEnabled(){return inUse;}
	public void setEnabled(boolean enable){inUse = enable;}
	/**
	 * Copies the five base fields and clones both specifications, so both must be set before
	 * calling. The copy keeps the default serial 0 and stays enabled.
	 */
	public IRouteEntry cloneEntry()
	{
		RouteEntry re = new RouteEntry(mProt, mFrom, mTo, mInited, mOp);
		re.setProtocolSpecs(getProtocolSpecs().cloneSpecs());
		re.setRoutingSpecs(getRoutingSpec().cloneSpecs());
		return re;
	}
	

	/**
	 * Writes the serial, the enabled flag, the base fields and both routing values as attributes
	 * of an Entry element, so a routing specification is required. Each protocol specific pair
	 * becomes a Special child that holds its key and value. The element is appended to e only when
	 * e is not null, and it is returned in either case.
	 */
	public Element exp(Element e, XDesc descr)throws B2BException
	{
		Element entryElem = Utils.getExportRoot(e, "Entry");
		entryElem.setAttribute("_id", Integer.toString(getSerial()));
		entryElem.setAttribute("isEnabled", isEnabled()?"true":"false");
		entryElem.setAttribute("protocol", getProt());
		entryElem.setAttribute("from", getFrom());
		entryElem.setAttribute("to", getTo());
		entryElem.setAttribute("direction", getInited());
		entryElem.setAttribute("operation", getOp());
		entryElem.setAttribute("cmname", getRoutingSpec().getCmName());
		entryElem.setAttribute("smartid", getRoutingSpec().getSmartID());

		Element cpsElem = (Element)entryElem.appendChild(Utils.getExportRoot(entryElem, "Specials"));
		Iterator it = null;
		IProtocolSpecs ps = getProtocolSpecs();
		if (ps!=null)
			it = ps.entrySet().iterator();

		while ( it!=null && it.hasNext() )
		{
			Map.Entry me = (Map.Entry)it.next();
			Element eElem = (Element)cpsElem.appendChild(Utils.getExportRoot(entryElem, "Special"));
			eElem.setAttribute("_id", (String)me.getKey());
			eElem.setAttribute("value", (String)me.getValue());
		}
		if (e!=null)
			e.appendChild(entryElem);
		return entryElem;
	}
}

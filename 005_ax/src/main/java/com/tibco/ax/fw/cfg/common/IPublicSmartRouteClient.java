/*
 * Extends the public routing table with factories for operands and conditions, a no-argument edit,
 * release and undo cycle, and attribute lookup by transport type. It also adds XML export to a DOM
 * Element and import from a StAX XMLStreamReader, both of which throw B2BException.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.cfg.routing.pub.ICondition;
import com.tibco.ax.fw.cfg.routing.pub.IOperand;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;

public interface IPublicSmartRouteClient extends IPublicSmartRouteBase {
	
	/**
	 * A shared String constant that every implementer and caller sees under this name.
	 */
	public static final String DEFAULT_CLUSTER = "NO MATCHING RULES";
	
	/**
	 * Takes an int code, unlike the three typed factories below, which each take the operand value
	 * itself.
	 */
	public abstract IOperand createOperandByType(int type);
	public abstract IOperand createNumericOperand(float f);
	public abstract IOperand createBooleanOperand(boolean b);
	public abstract IOperand createStringOperand(String s);
	public abstract ICondition createCondition();
	
	/**
	 * edit, release and undo take no arguments, so whatever editing state they share must live in
	 * the implementing object.
	 */
	public abstract void edit();
	public abstract void release();
	public abstract void undo();
	public abstract IAttribute[] getAttributesByTransport(BCTransportType tt);
	public abstract IAttribute getAttribute(BCTransportType tt, String name);
	
	public abstract Element exp(Element theElement, XDesc theDesc)
			throws B2BException;
	/**
	 * Reads from a StAX XMLStreamReader but returns a DOM Element, so import and export use
	 * different XML APIs.
	 */
	public abstract Element imp(
			XMLStreamReader reader, IDesc desc) throws B2BException;
}

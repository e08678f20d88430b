/*
 * Declares the current value of one property, tied to its IPropertyDefinition and settable from a
 * plain object or from XML, with three overloads that export it to DOM Elements.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import org.w3c.dom.Element;

public interface IPropertyValue {
	public String getName();
	public void removeCurrentValue();
	public Object getValue();
	public void setValue(Object o);
	public IPropertyDefinition getDefinition();
	public boolean isOverridable();
	public boolean isSelfServicable();
	/**
	 * Both arguments are typed as Object, so the interface itself sets no rule on what XML node
	 * kinds may be passed.
	 */
	public void setValueFromXml(Object value, Object parent);
	public Element exp() throws B2BException;
	public Element exp(Element node) throws B2BException;
	public Element exp(Element node, XDesc desc) throws B2BException;
}

/*
 * Declares the contract for one configurable property: its identity and display text, value
 * flavor, defaults and list values, enumerated choices, text box size, and a set of visibility,
 * binding and self service flags, plus export into a DOM Element. The default value, list value
 * and enumerated object lookups come in overloads that may take an IRepository, an IStoreItem or
 * both, so a caller can ask with or without context. Of all the members, only export is declared
 * to throw B2BException.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import org.w3c.dom.Element;

public interface IPropertyDefinition {
	public boolean isSystemDefined();
	
	public String getDescription();
	public String getName();
	public String getDisplayName();
	public void setDisplayName(String name);
	public BCPropertyDataType getFlavor();
	public boolean isList();
	public boolean isEnum();
	
	
	/**
	 * These overloads pair a repository with an optional store item, and the forms below declare
	 * the same lookups for callers that hold no repository.
	 */
	public Object getDefaultValue(IRepository repository);
	public Object getDefaultValue(IRepository repository, IStoreItem item);
	
	public Object getDefaultValue();
	public Object getDefaultValue(IStoreItem item);
	
	
	public Object getListValue(IRepository repository, IStoreItem item);
	public Object getListValue(IStoreItem item);
	
	
	public void setDefaultValue(Object value);
	public String getEnumerationJavaClass();
	public String getInvokingJavaClass();
	public boolean hasObjectInvoker();
	public boolean hasInvokingMethod();
	
	public Object[] getEnumeratedObjects(IRepository repository);
	public Object[] getEnumeratedObjects(IRepository repository, IStoreItem item);
	
	public boolean hasEnumeratedObjects();
	
	public boolean isTextBox();
	public int getTextBoxHeight();
	public int getTextBoxWidth();
	public boolean isRequired();
	public boolean isEditable();
	public boolean isBindingOverridable();
	public boolean isSelfServicable();
	public void setSelfServiceable(boolean selfServiceable);
	public String getSelfServiceToolTip();
	public void setSelfServiceToolTip(String toolTip);
	public String getUiHint();
	public void setUiHint(String uiThint);
	public boolean isSelfServiceSettable();
	public void setSelfServiceSettable(boolean settable);
	public String getBelongsToProtocolMetaSetting();
	public void setBelongsToProtocolMetaSetting(String value);
	public boolean isHidden();
	public void setHidden(boolean o);
	public boolean isVisibleAtBindingTimeOnly();
	public boolean isInSummaryViewOnly();
	public boolean isInTransaction();
	public boolean getIsBindingModifier();
	public boolean isEnumsMultiSelect();
	public String getCollectionElementType();
	public boolean isDefinitionEditable();
	public boolean isSearchCaseInsensitive();
	public boolean isInSummaryDetailViewOnly();
	
	/**
	 * Takes the parent Element and an XDesc and returns an Element, and failures arrive as the
	 * checked B2BException, which callers must catch or declare.
	 */
	public Element exp(Element parent, XDesc desc) throws B2BException;
}

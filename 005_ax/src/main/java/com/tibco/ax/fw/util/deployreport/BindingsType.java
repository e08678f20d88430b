package com.tibco.ax.fw.util.deployreport;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for BindingsType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="BindingsType">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * &lt;sequence>
 * &lt;element name="Binding" type="{}BindingType" maxOccurs="unbounded"/>
 * &lt;/sequence>
 * &lt;attribute name="DisplayName" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 * &lt;/restriction>
 * &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
public class BindingsType {

	/**
	 * Null until getBinding first runs.
	 */
	protected List<BindingType> binding;
	/**
	 * Required by the schema, not enforced here; null until set.
	 */
	protected String displayName;

	/**
	 * Gets the value of the binding property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the binding property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getBinding().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link BindingType }
	 * 
	 * 
	 */
	public List<BindingType> getBinding() {
		// Created on first access so callers can add directly; the list accepts duplicate and null
		// bindings, and nothing filters them.
		if (binding == null) {
			binding = new ArrayList<BindingType>();
		}
		return this.binding;
	}

	/**
	 * Gets the value of the displayName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Sets the value of the displayName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDisplayName(String value) {
		this.displayName = value;
	}

}

package com.tibco.ax.fw.util.deployreport;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ServiceType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ServiceType">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * &lt;sequence maxOccurs="unbounded" minOccurs="0">
 * &lt;element name="NVPair" type="{}NameValuePair" maxOccurs="unbounded" minOccurs="0"/>
 * &lt;element name="Bindings" type="{}BindingsType"/>
 * &lt;element name="FTGroups" type="{}FTGroupsType"/>
 * &lt;/sequence>
 * &lt;attribute name="DisplayName" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 * &lt;/restriction>
 * &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
public class ServiceType {

	/**
	 * Null until getNVPair first runs; an empty list is valid, since the schema allows zero pairs.
	 */
	protected List<NameValuePair> nvPair;
	/**
	 * Null until set; the optional sequence means a service may have no bindings at all.
	 */
	protected BindingsType bindings;
	/**
	 * Also null until set, independent of bindings.
	 */
	protected FTGroupsType ftGroups;
	/**
	 * Required by the schema but not enforced here.
	 */
	protected String displayName;

	/**
	 * Gets the value of the nvPair property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the nvPair property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getNVPair().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link NameValuePair }
	 * 
	 * 
	 */
	public List<NameValuePair> getNVPair() {
		// Created lazily so callers can add pairs directly without a null check.
		if (nvPair == null) {
			nvPair = new ArrayList<NameValuePair>();
		}
		return this.nvPair;
	}

	/**
	 * Gets the value of the bindings property.
	 * 
	 * @return possible object is {@link BindingsType }
	 * 
	 */
	public BindingsType getBindings() {
		// Callers must check for null before reading the binding list.
		return bindings;
	}

	/**
	 * Sets the value of the bindings property.
	 * 
	 * @param value
	 *            allowed object is {@link BindingsType }
	 * 
	 */
	public void setBindings(BindingsType value) {
		// Stores the reference as given; nothing is copied.
		this.bindings = value;
	}

	/**
	 * Gets the value of the ftGroups property.
	 * 
	 * @return possible object is {@link FTGroupsType }
	 * 
	 */
	public FTGroupsType getFTGroups() {
		return ftGroups;
	}

	/**
	 * Sets the value of the ftGroups property.
	 * 
	 * @param value
	 *            allowed object is {@link FTGroupsType }
	 * 
	 */
	public void setFTGroups(FTGroupsType value) {
		this.ftGroups = value;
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

package com.tibco.ax.fw.util.deployreport;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for FTGroupsType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="FTGroupsType">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * &lt;sequence>
 * &lt;element name="Group" type="{}GroupType" maxOccurs="unbounded"/>
 * &lt;/sequence>
 * &lt;attribute name="DisplayName" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 * &lt;/restriction>
 * &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
public class FTGroupsType {

	/**
	 * Null until getGroup first runs.
	 */
	protected List<GroupType> group;
	/**
	 * Required by the schema but not enforced here.
	 */
	protected String displayName;

	/**
	 * Gets the value of the group property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the group property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getGroup().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link GroupType }
	 * 
	 * 
	 */
	public List<GroupType> getGroup() {
		// Created on first access so callers can add groups directly; nulls and duplicates are
		// kept as added.
		if (group == null) {
			group = new ArrayList<GroupType>();
		}
		return this.group;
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

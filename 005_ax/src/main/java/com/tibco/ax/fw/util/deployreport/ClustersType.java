package com.tibco.ax.fw.util.deployreport;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ClustersType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ClustersType">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * &lt;sequence>
 * &lt;element name="Cluster" type="{}ClusterType" maxOccurs="unbounded"/>
 * &lt;/sequence>
 * &lt;attribute name="DisplayName" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 * &lt;/restriction>
 * &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
public class ClustersType {

	/**
	 * Null until getCluster first runs.
	 */
	protected List<ClusterType> cluster;
	/**
	 * Required by the schema, not enforced here.
	 */
	protected String displayName;

	/**
	 * Gets the value of the cluster property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the cluster property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getCluster().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ClusterType }
	 * 
	 * 
	 */
	public List<ClusterType> getCluster() {
		// Created on first access so the getter never returns null; duplicates and nulls are
		// accepted as added.
		if (cluster == null) {
			cluster = new ArrayList<ClusterType>();
		}
		return this.cluster;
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

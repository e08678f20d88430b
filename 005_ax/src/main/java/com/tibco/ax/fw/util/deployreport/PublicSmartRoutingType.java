package com.tibco.ax.fw.util.deployreport;

/**
 * <p>Java class for PublicSmartRoutingType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="PublicSmartRoutingType">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * &lt;sequence>
 * &lt;element name="Clusters" type="{}ClustersType"/>
 * &lt;/sequence>
 * &lt;attribute name="DisplayName" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 * &lt;/restriction>
 * &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
public class PublicSmartRoutingType {

	/**
	 * The only child element; null until setClusters is called.
	 */
	protected ClustersType clusters;
	/**
	 * Required by the schema, not enforced here.
	 */
	protected String displayName;

	/**
	 * Gets the value of the clusters property.
	 * 
	 * @return possible object is {@link ClustersType }
	 * 
	 */
	public ClustersType getClusters() {
		// Callers must check for null before reaching into the cluster list.
		return clusters;
	}

	/**
	 * Sets the value of the clusters property.
	 * 
	 * @param value
	 *            allowed object is {@link ClustersType }
	 * 
	 */
	public void setClusters(ClustersType value) {
		// Shares the passed reference rather than copying it.
		this.clusters = value;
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

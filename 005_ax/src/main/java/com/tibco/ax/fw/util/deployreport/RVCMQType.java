package com.tibco.ax.fw.util.deployreport;

/**
 * <p>Java class for RVCMQType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="RVCMQType">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * &lt;sequence>
 * &lt;element name="NVPair" type="{}NameValuePair"/>
 * &lt;/sequence>
 * &lt;attribute name="DisplayName" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 * &lt;/restriction>
 * &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
public class RVCMQType {

	/**
	 * Exactly one pair per the schema; null until setNVPair is called.
	 */
	protected NameValuePair nvPair;
	/**
	 * Required by the schema but not checked here.
	 */
	protected String displayName;

	/**
	 * Gets the value of the nvPair property.
	 * 
	 * @return possible object is {@link NameValuePair }
	 * 
	 */
	public NameValuePair getNVPair() {
		return nvPair;
	}

	/**
	 * Sets the value of the nvPair property.
	 * 
	 * @param value
	 *            allowed object is {@link NameValuePair }
	 * 
	 */
	public void setNVPair(NameValuePair value) {
		// Replaces any earlier pair and shares the passed reference.
		this.nvPair = value;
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

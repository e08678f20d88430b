package com.tibco.ax.fw.util.deployreport;

/**
 * <p>Java class for PPRVType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="PPRVType">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * &lt;sequence>
 * &lt;element name="RV" type="{}ServiceDaemonType"/>
 * &lt;element name="RVCM" type="{}RVCMType"/>
 * &lt;element name="RVCMQ" type="{}RVCMQType"/>
 * &lt;/sequence>
 * &lt;attribute name="DisplayName" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 * &lt;/restriction>
 * &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
public class PPRVType {

	/**
	 * RV reuses ServiceDaemonType, the same type that holds the DMZ and interior settings
	 * elsewhere.
	 */
	protected ServiceDaemonType rv;
	/**
	 * Holds a list of pairs, while rvcmq holds a single pair.
	 */
	protected RVCMType rvcm;
	protected RVCMQType rvcmq;
	/**
	 * Required by the schema, not enforced here.
	 */
	protected String displayName;

	/**
	 * Gets the value of the rv property.
	 * 
	 * @return possible object is {@link ServiceDaemonType }
	 * 
	 */
	public ServiceDaemonType getRV() {
		// May be null; all three children start null until set.
		return rv;
	}

	/**
	 * Sets the value of the rv property.
	 * 
	 * @param value
	 *            allowed object is {@link ServiceDaemonType }
	 * 
	 */
	public void setRV(ServiceDaemonType value) {
		// Stores the reference without copying, so one daemon object set here and elsewhere is
		// shared.
		this.rv = value;
	}

	/**
	 * Gets the value of the rvcm property.
	 * 
	 * @return possible object is {@link RVCMType }
	 * 
	 */
	public RVCMType getRVCM() {
		return rvcm;
	}

	/**
	 * Sets the value of the rvcm property.
	 * 
	 * @param value
	 *            allowed object is {@link RVCMType }
	 * 
	 */
	public void setRVCM(RVCMType value) {
		this.rvcm = value;
	}

	/**
	 * Gets the value of the rvcmq property.
	 * 
	 * @return possible object is {@link RVCMQType }
	 * 
	 */
	public RVCMQType getRVCMQ() {
		return rvcmq;
	}

	/**
	 * Sets the value of the rvcmq property.
	 * 
	 * @param value
	 *            allowed object is {@link RVCMQType }
	 * 
	 */
	public void setRVCMQ(RVCMQType value) {
		this.rvcmq = value;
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

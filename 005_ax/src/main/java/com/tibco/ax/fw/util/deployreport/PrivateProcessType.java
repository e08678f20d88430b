package com.tibco.ax.fw.util.deployreport;

/**
 * <p>Java class for PrivateProcessType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="PrivateProcessType">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * &lt;sequence>
 * &lt;element name="JMS" type="{}JMSType"/>
 * &lt;element name="PPRV" type="{}PPRVType"/>
 * &lt;element name="OutBoundFilePooler" type="{}OutBoundFilePoolerType"/>
 * &lt;/sequence>
 * &lt;attribute name="DisplayName" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 * &lt;/restriction>
 * &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
public class PrivateProcessType {

	/**
	 * All three children start null; the schema expects each once, but nothing here checks for
	 * them.
	 */
	protected JMSType jms;
	/**
	 * PPRVType itself nests three more children, each of which may also be null.
	 */
	protected PPRVType pprv;
	protected OutBoundFilePoolerType outBoundFilePooler;
	/**
	 * Required by the schema but not checked here.
	 */
	protected String displayName;

	/**
	 * Gets the value of the jms property.
	 * 
	 * @return possible object is {@link JMSType }
	 * 
	 */
	public JMSType getJMS() {
		// Returns the held child itself, so edits made through it change this object.
		return jms;
	}

	/**
	 * Sets the value of the jms property.
	 * 
	 * @param value
	 *            allowed object is {@link JMSType }
	 * 
	 */
	public void setJMS(JMSType value) {
		// Stores the reference as given; nothing is copied.
		this.jms = value;
	}

	/**
	 * Gets the value of the pprv property.
	 * 
	 * @return possible object is {@link PPRVType }
	 * 
	 */
	public PPRVType getPPRV() {
		return pprv;
	}

	/**
	 * Sets the value of the pprv property.
	 * 
	 * @param value
	 *            allowed object is {@link PPRVType }
	 * 
	 */
	public void setPPRV(PPRVType value) {
		// Replaces the whole PPRV child rather than merging into it.
		this.pprv = value;
	}

	/**
	 * Gets the value of the outBoundFilePooler property.
	 * 
	 * @return possible object is {@link OutBoundFilePoolerType }
	 * 
	 */
	public OutBoundFilePoolerType getOutBoundFilePooler() {
		return outBoundFilePooler;
	}

	/**
	 * Sets the value of the outBoundFilePooler property.
	 * 
	 * @param value
	 *            allowed object is {@link OutBoundFilePoolerType }
	 * 
	 */
	public void setOutBoundFilePooler(OutBoundFilePoolerType value) {
		this.outBoundFilePooler = value;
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

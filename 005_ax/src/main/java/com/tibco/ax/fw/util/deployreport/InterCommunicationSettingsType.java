package com.tibco.ax.fw.util.deployreport;

/**
 * <p>Java class for InterCommunicationSettingsType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="InterCommunicationSettingsType">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * &lt;sequence>
 * &lt;element name="DMZSettings" type="{}ServiceDaemonType"/>
 * &lt;element name="InteriorSettings" type="{}ServiceDaemonType"/>
 * &lt;/sequence>
 * &lt;attribute name="DisplayName" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 * &lt;/restriction>
 * &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
public class InterCommunicationSettingsType {

	/**
	 * Both sides share the type ServiceDaemonType, so one instance can be set on both, and an edit
	 * through either side then shows on both.
	 */
	protected ServiceDaemonType dmzSettings;
	protected ServiceDaemonType interiorSettings;
	/**
	 * Required by the schema, not checked here.
	 */
	protected String displayName;

	/**
	 * Gets the value of the dmzSettings property.
	 * 
	 * @return possible object is {@link ServiceDaemonType }
	 * 
	 */
	public ServiceDaemonType getDMZSettings() {
		return dmzSettings;
	}

	/**
	 * Sets the value of the dmzSettings property.
	 * 
	 * @param value
	 *            allowed object is {@link ServiceDaemonType }
	 * 
	 */
	public void setDMZSettings(ServiceDaemonType value) {
		// Stores the reference without copying.
		this.dmzSettings = value;
	}

	/**
	 * Gets the value of the interiorSettings property.
	 * 
	 * @return possible object is {@link ServiceDaemonType }
	 * 
	 */
	public ServiceDaemonType getInteriorSettings() {
		return interiorSettings;
	}

	/**
	 * Sets the value of the interiorSettings property.
	 * 
	 * @param value
	 *            allowed object is {@link ServiceDaemonType }
	 * 
	 */
	public void setInteriorSettings(ServiceDaemonType value) {
		// Replaces the whole interior settings object; it does not merge with the one already
		// held.
		this.interiorSettings = value;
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

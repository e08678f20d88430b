package com.tibco.ax.fw.util.deployreport;

/**
 * <p>Java class for ApplicationType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ApplicationType">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * &lt;sequence>
 * &lt;element name="ApplicationArchive" type="{}ApplicationArchiveType"/>
 * &lt;element name="ApplicationParameters" type="{}ApplicationParametersType"/>
 * &lt;element name="ApplicationMode" type="{}NameValuePair"/>
 * &lt;element name="DomainName" type="{}NameValuePair"/>
 * &lt;element name="InterComponentCommunicationSettings" type="{}InterCommunicationSettingsType"/>
 * &lt;element name="InteriorAdvanceSettings" type="{}InterAdvanceSettingsType"/>
 * &lt;element name="PublicTransportParameters" type="{}PublicTransportParametersType"/>
 * &lt;element name="PublicSmartRouting" type="{}PublicSmartRoutingType"/>
 * &lt;element name="PrivateProcess" type="{}PrivateProcessType"/>
 * &lt;element name="Service" type="{}ServiceType"/>
 * &lt;/sequence>
 * &lt;attribute name="DisplayName" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 * &lt;/restriction>
 * &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
public class ApplicationType {

	/**
	 * Every child field starts null. The schema lists each element without minOccurs, so each is
	 * expected once, but nothing here checks that they are present.
	 */
	protected ApplicationArchiveType applicationArchive;
	protected ApplicationParametersType applicationParameters;
	/**
	 * A single pair, not a list; setApplicationMode replaces it.
	 */
	protected NameValuePair applicationMode;
	/**
	 * Also a single pair; a second domain entry would overwrite the first.
	 */
	protected NameValuePair domainName;
	/**
	 * The field name differs from its type name InterCommunicationSettingsType; the getter and
	 * setter follow the field name.
	 */
	protected InterCommunicationSettingsType interComponentCommunicationSettings;
	/**
	 * The field name says interior while the type is InterAdvanceSettingsType; keep both names
	 * when renaming.
	 */
	protected InterAdvanceSettingsType interiorAdvanceSettings;
	protected PublicTransportParametersType publicTransportParameters;
	protected PublicSmartRoutingType publicSmartRouting;
	protected PrivateProcessType privateProcess;
	protected ServiceType service;
	/**
	 * Required by the schema but unchecked here; null until set.
	 */
	protected String displayName;

	/**
	 * Gets the value of the applicationArchive property.
	 * 
	 * @return possible object is {@link ApplicationArchiveType }
	 * 
	 */
	public ApplicationArchiveType getApplicationArchive() {
		// Returns the held child itself, so edits made through it change this application.
		return applicationArchive;
	}

	/**
	 * Sets the value of the applicationArchive property.
	 * 
	 * @param value
	 *            allowed object is {@link ApplicationArchiveType }
	 * 
	 */
	public void setApplicationArchive(ApplicationArchiveType value) {
		// Stores the reference without copying; the same archive set on two applications is shared
		// by both.
		this.applicationArchive = value;
	}

	/**
	 * Gets the value of the applicationParameters property.
	 * 
	 * @return possible object is {@link ApplicationParametersType }
	 * 
	 */
	public ApplicationParametersType getApplicationParameters() {
		return applicationParameters;
	}

	/**
	 * Sets the value of the applicationParameters property.
	 * 
	 * @param value
	 *            allowed object is {@link ApplicationParametersType }
	 * 
	 */
	public void setApplicationParameters(ApplicationParametersType value) {
		this.applicationParameters = value;
	}

	/**
	 * Gets the value of the applicationMode property.
	 * 
	 * @return possible object is {@link NameValuePair }
	 * 
	 */
	public NameValuePair getApplicationMode() {
		return applicationMode;
	}

	/**
	 * Sets the value of the applicationMode property.
	 * 
	 * @param value
	 *            allowed object is {@link NameValuePair }
	 * 
	 */
	public void setApplicationMode(NameValuePair value) {
		this.applicationMode = value;
	}

	/**
	 * Gets the value of the domainName property.
	 * 
	 * @return possible object is {@link NameValuePair }
	 * 
	 */
	public NameValuePair getDomainName() {
		return domainName;
	}

	/**
	 * Sets the value of the domainName property.
	 * 
	 * @param value
	 *            allowed object is {@link NameValuePair }
	 * 
	 */
	public void setDomainName(NameValuePair value) {
		this.domainName = value;
	}

	/**
	 * Gets the value of the interComponentCommunicationSettings property.
	 * 
	 * @return possible object is {@link InterCommunicationSettingsType }
	 * 
	 */
	public InterCommunicationSettingsType getInterComponentCommunicationSettings() {
		// May be null when the setter was never called.
		return interComponentCommunicationSettings;
	}

	/**
	 * Sets the value of the interComponentCommunicationSettings property.
	 * 
	 * @param value
	 *            allowed object is {@link InterCommunicationSettingsType }
	 * 
	 */
	public void setInterComponentCommunicationSettings(
			InterCommunicationSettingsType value) {
		// Replaces the whole settings object rather than merging into the one already held.
		this.interComponentCommunicationSettings = value;
	}

	/**
	 * Gets the value of the interiorAdvanceSettings property.
	 * 
	 * @return possible object is {@link InterAdvanceSettingsType }
	 * 
	 */
	public InterAdvanceSettingsType getInteriorAdvanceSettings() {
		return interiorAdvanceSettings;
	}

	/**
	 * Sets the value of the interiorAdvanceSettings property.
	 * 
	 * @param value
	 *            allowed object is {@link InterAdvanceSettingsType }
	 * 
	 */
	public void setInteriorAdvanceSettings(InterAdvanceSettingsType value) {
		this.interiorAdvanceSettings = value;
	}

	/**
	 * Gets the value of the publicTransportParameters property.
	 * 
	 * @return possible object is {@link PublicTransportParametersType }
	 * 
	 */
	public PublicTransportParametersType getPublicTransportParameters() {
		return publicTransportParameters;
	}

	/**
	 * Sets the value of the publicTransportParameters property.
	 * 
	 * @param value
	 *            allowed object is {@link PublicTransportParametersType }
	 * 
	 */
	public void setPublicTransportParameters(
			PublicTransportParametersType value) {
		this.publicTransportParameters = value;
	}

	/**
	 * Gets the value of the publicSmartRouting property.
	 * 
	 * @return possible object is {@link PublicSmartRoutingType }
	 * 
	 */
	public PublicSmartRoutingType getPublicSmartRouting() {
		return publicSmartRouting;
	}

	/**
	 * Sets the value of the publicSmartRouting property.
	 * 
	 * @param value
	 *            allowed object is {@link PublicSmartRoutingType }
	 * 
	 */
	public void setPublicSmartRouting(PublicSmartRoutingType value) {
		this.publicSmartRouting = value;
	}

	/**
	 * Gets the value of the privateProcess property.
	 * 
	 * @return possible object is {@link PrivateProcessType }
	 * 
	 */
	public PrivateProcessType getPrivateProcess() {
		return privateProcess;
	}

	/**
	 * Sets the value of the privateProcess property.
	 * 
	 * @param value
	 *            allowed object is {@link PrivateProcessType }
	 * 
	 */
	public void setPrivateProcess(PrivateProcessType value) {
		this.privateProcess = value;
	}

	/**
	 * Gets the value of the service property.
	 * 
	 * @return possible object is {@link ServiceType }
	 * 
	 */
	public ServiceType getService() {
		return service;
	}

	/**
	 * Sets the value of the service property.
	 * 
	 * @param value
	 *            allowed object is {@link ServiceType }
	 * 
	 */
	public void setService(ServiceType value) {
		this.service = value;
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

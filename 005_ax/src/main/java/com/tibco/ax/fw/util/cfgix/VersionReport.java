package com.tibco.ax.fw.util.cfgix;

/**
 * The VersionReport class defines the structure of a version report. A 'version report'
 * describes the export and import version of a component. These components are
 * defined as Grm elements as depicted in the schema below:
 * 
 * <code>
 * <div><pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" elementFormDefault="qualified" attributeFormDefault="unqualified"&gt;
 * 	&lt;xs:element name="Grm"&gt;
 * 	  &lt;xs:complexType&gt;
 * 		&lt;xs:attribute name="name" type="xs:token" use="required"/&gt;
 * 		&lt;xs:attribute name="version" type="xs:token" use="required"/&gt;
 * 	  &lt;/xs:complexType&gt;
 * 	&lt;/xs:element&gt;
 * &lt;/xs:schema&gt;
 * </pre></div>
 * </code>
 */
public class VersionReport {

	/**
	 * Holds the Grm name, used as the key in SystemSource's version map.
	 */
	private String mProtocol;
	private String mExpVersion;
	/**
	 * May be null when the importing system reports no version for this protocol name.
	 */
	private String mImpVersion;

	/**
	 * @param protocol The Grm name of the component to report on.
	 * @param exportingVersion A string representing the exporting version.
	 * @param importingVersion A string representing the importing version.
	 */
	VersionReport(String protocol, String exportingVersion,
			String importingVersion) {
		// Package-private, so reports are only built within this package. The exporting version
		// comes from the Grm element's version attribute.
		super();
		mProtocol = protocol;
		mExpVersion = exportingVersion;
		mImpVersion = importingVersion;
	}

	/**
	 * Return the protocol name which this VersionReport pertains to.
	 * 
	 * @return The protocol name.
	 */
	public String getProtocol() {
		return mProtocol;
	}

	/**
	 * Setter for the protocol name which this versionReport pertains to.
	 * 
	 * @param protocol The protocol name.
	 */
	void setProtocol(String protocol) {
		// All setters are package-private, so code outside this package can only read a report.
		mProtocol = protocol;
	}

	/**
	 *  Return the exportingVersion attribute which this VersionReport pertains to.
	 * 
	 * @return The exportingVersion attribute.
	 */
	public String getExpVersion() {
		return mExpVersion;
	}

	/**
	 * Setter for the exportingVersion attribute which this versionReport
	 * pertains to.
	 * 
	 * @param expVersion The exportingVersion attribute.
	 */
	void setExpVersion(String expVersion) {
		mExpVersion = expVersion;
	}

	/**
	 *  Return the importingVersion attribute which this VersionReport pertains to.
	 * 
	 * @return The importingVersion attribute.
	 */
	public String getImpVersion() {
		return mImpVersion;
	}

	/**
	 * Setter for the importingVersion attribute which this versionReport
	 * pertains to.
	 * 
	 * @param impVersion The importingVersion attribute.
	 */
	void setImpVersion(String impVersion) {
		mImpVersion = impVersion;
	}
}

package com.tibco.ax.fw.util.deployreport;

/**
 * <p>Java class for PublicTransportParametersType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="PublicTransportParametersType">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * &lt;sequence>
 * &lt;element name="HTTPCA" type="{}EnablePortType"/>
 * &lt;element name="HTTPS" type="{}EnablePortType"/>
 * &lt;element name="HTTP" type="{}EnablePortType"/>
 * &lt;element name="Email" type="{}EamilType"/>
 * &lt;element name="File" type="{}FileType"/>
 * &lt;element name="FTP" type="{}EnableType"/>
 * &lt;element name="FTPS" type="{}EnableType"/>
 * &lt;element name="SSHFTP" type="{}EnableType"/>
 * &lt;/sequence>
 * &lt;attribute name="DisplayName" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 * &lt;/restriction>
 * &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
public class PublicTransportParametersType {

	/**
	 * The three HTTP-style entries share EnablePortType and hold lists of pairs.
	 */
	protected EnablePortType httpca;
	protected EnablePortType https;
	protected EnablePortType http;
	/**
	 * Email and file hold lists that may be empty; the schema allows zero pairs for both.
	 */
	protected EamilType email;
	protected FileType file;
	/**
	 * The three FTP-style entries share EnableType and hold exactly one pair each.
	 */
	protected EnableType ftp;
	protected EnableType ftps;
	protected EnableType sshftp;
	/**
	 * Required by the schema but not enforced; null until set.
	 */
	protected String displayName;

	/**
	 * Gets the value of the httpca property.
	 * 
	 * @return possible object is {@link EnablePortType }
	 * 
	 */
	public EnablePortType getHTTPCA() {
		// May be null; every transport child starts null until its setter runs.
		return httpca;
	}

	/**
	 * Sets the value of the httpca property.
	 * 
	 * @param value
	 *            allowed object is {@link EnablePortType }
	 * 
	 */
	public void setHTTPCA(EnablePortType value) {
		// Stores the reference as given; setting one object on two slots makes both slots share
		// it.
		this.httpca = value;
	}

	/**
	 * Gets the value of the https property.
	 * 
	 * @return possible object is {@link EnablePortType }
	 * 
	 */
	public EnablePortType getHTTPS() {
		return https;
	}

	/**
	 * Sets the value of the https property.
	 * 
	 * @param value
	 *            allowed object is {@link EnablePortType }
	 * 
	 */
	public void setHTTPS(EnablePortType value) {
		this.https = value;
	}

	/**
	 * Gets the value of the http property.
	 * 
	 * @return possible object is {@link EnablePortType }
	 * 
	 */
	public EnablePortType getHTTP() {
		return http;
	}

	/**
	 * Sets the value of the http property.
	 * 
	 * @param value
	 *            allowed object is {@link EnablePortType }
	 * 
	 */
	public void setHTTP(EnablePortType value) {
		this.http = value;
	}

	/**
	 * Gets the value of the email property.
	 * 
	 * @return possible object is {@link EamilType }
	 * 
	 */
	public EamilType getEmail() {
		return email;
	}

	/**
	 * Sets the value of the email property.
	 * 
	 * @param value
	 *            allowed object is {@link EamilType }
	 * 
	 */
	public void setEmail(EamilType value) {
		// The parameter type is EamilType; keep that exact name when calling this setter.
		this.email = value;
	}

	/**
	 * Gets the value of the file property.
	 * 
	 * @return possible object is {@link FileType }
	 * 
	 */
	public FileType getFile() {
		return file;
	}

	/**
	 * Sets the value of the file property.
	 * 
	 * @param value
	 *            allowed object is {@link FileType }
	 * 
	 */
	public void setFile(FileType value) {
		this.file = value;
	}

	/**
	 * Gets the value of the ftp property.
	 * 
	 * @return possible object is {@link EnableType }
	 * 
	 */
	public EnableType getFTP() {
		return ftp;
	}

	/**
	 * Sets the value of the ftp property.
	 * 
	 * @param value
	 *            allowed object is {@link EnableType }
	 * 
	 */
	public void setFTP(EnableType value) {
		// Replaces the single pair holder; it does not merge with the old one.
		this.ftp = value;
	}

	/**
	 * Gets the value of the ftps property.
	 * 
	 * @return possible object is {@link EnableType }
	 * 
	 */
	public EnableType getFTPS() {
		return ftps;
	}

	/**
	 * Sets the value of the ftps property.
	 * 
	 * @param value
	 *            allowed object is {@link EnableType }
	 * 
	 */
	public void setFTPS(EnableType value) {
		this.ftps = value;
	}

	/**
	 * Gets the value of the sshftp property.
	 * 
	 * @return possible object is {@link EnableType }
	 * 
	 */
	public EnableType getSSHFTP() {
		return sshftp;
	}

	/**
	 * Sets the value of the sshftp property.
	 * 
	 * @param value
	 *            allowed object is {@link EnableType }
	 * 
	 */
	public void setSSHFTP(EnableType value) {
		this.sshftp = value;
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

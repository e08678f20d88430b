package com.tibco.ax.fw.runtime.auth.props;

/**
 * AS2 Authentication properties, which is an extension of AuthProps.
 */
public class AS2Props extends AuthProps  {
	private String as2from;
	private String as2to;
	private String subject;
	private String user;
	private String pwd;
	
	/**
	 * Protocol is the only field with a setter; every other field is fixed once the constructor
	 * runs.
	 */
	private String protocol;

	public AS2Props(String as2from,String as2to,
			String subject,String user,String pwd,
			ProtectedProps pprop) {
		// Passes a null protocol, so getProtocol returns null until setProtocol is called.
		this(as2from,as2to,subject,user,pwd,pprop,null);
	}

	/**
	 * AS2 authentication properties constructor.
	 * @param as2from the as2 from information
	 * @param as2to the as2 to information
	 * @param subject the subject information
	 * @param user the as2 user name
	 * @param pwd the as2 password
	 * @param pprops the protected properties
	 * @param protocol the protocol e.g. AS2 over HTTP, AS2 over smtp
	 */
	public AS2Props(String as2from,String as2to,
			String subject,String user,String pwd, 
			ProtectedProps pprops,String protocol) {
		this.as2from =as2from;
		this.as2to = as2to;
		this.subject = subject;
		this.user = user;
		this.pwd = pwd;
		// This sets the field inherited from AuthProps, so getProtectedProps returns this value.
		this.pprops = pprops;
		this.protocol = protocol;
	}
	/**
	 * Gets as2 from field in the outgoing message
	 * @return as2 from String data
	 */
	public String getAs2From() {
		return as2from;
	}


	/**
	 * Gets the AS2 To
	 * @return as2 to field in the outgoing message
	 */
	public String getAs2To() {
		return as2to;
	}

	/**
	 * Gets subject from the outgoing message
	 * @return subject
	 */
	public String getSubject() {
		return subject;
	}


	/**
	 * Gets as2 user name
	 * @return as2 user name
	 */
	public String getUser() {
		return this.user;
	}

	/**
	 * Gets AS2 password
	 * @return as2 password
	 */
	public String getPassword() {
		return this.pwd;
	}

	//Protocol e.g. AS2 over HTTP, AS2 over smtp etc.. 
	
	/**
	 * Gets the protocol field
	 * @return protocol
	 */
	public String getProtocol() {
		return this.protocol;
	}

	/**
	 * Sets the Protocol
	 * @param protocol
	 */
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

}

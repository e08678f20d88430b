package com.tibco.ax.fw.runtime.auth.props;

import java.net.InetAddress;

/**
 * TwoFactorAuthProps extends UserPwdProps. It provides following two types fo Information.
 *  1. Low level internet address
 *  2. Whether the request is secure or not
 */
public class TwoFactorAuthProps extends UserPwdProps {

	private InetAddress address;
	/**
	 * The secure flag has no setter, so it keeps its constructor value.
	 */
	private boolean secure;
	private String tpName;
	private String hostName;
	
	/**
	 * TwoFactorAuthProps constructor
	 * @param tpName Trading Partner name
	 * @param user the user name
	 * @param pwd the password
	 * @param hostName the host name
	 * @param address the host address
	 * @param secure the host secure
	 */
	public TwoFactorAuthProps(String tpName,String user, String pwd,String hostName, 
			  InetAddress address, boolean secure) 
	{
		// This form leaves the inherited protected properties null.
		super(user,pwd);
		this.tpName = tpName;
		this.hostName = hostName;
		this.address=address;
		this.secure=secure;
	}
	
	/**
	 * Constructor for TwoFactorAuthProps
	 * @param tpName Trading Partner name
	 * @param user the user name
	 * @param pwd the password
	 * @param hostName the host name
	 * @param pprop the protected properties
	 * @param address the host address
	 * @param secure the host secure
	 */
	public TwoFactorAuthProps(String tpName,String user, String pwd,String hostName, 
			ProtectedProps pprop, InetAddress address, boolean secure)
	{
		// It differs from the other constructor only in passing the protected properties up to
		// UserPwdProps.
		super(user,pwd,pprop);
		this.tpName = tpName;
		this.hostName = hostName;
		this.address=address;
		this.secure=secure;
	}
	
	/**
	 * Returns low level internet address of the request
	 * @return the internet address
	 */
	public InetAddress getAddress() {
		return address;
	}

	/**
	 * Returns whether the request is secure
	 * @return true if the request is secure
	 */
	public boolean isSecure() {
		return secure;
	}
	
	/**
	 * Returns TP name
	 * @return the TP name
	 */
	public String getTPName() {
		return this.tpName;
	}
	
	/**
	 * Sets the host name
	 * @param hostName Host name
	 */
	public void setHostName(String hostName) {
		// Host name is the only field here that can change after construction.
		this.hostName = hostName;
	}
	
	/**
	 * @return the host name
	 */
	public String getHostName() {
		return hostName;
	}
	
}

package com.tibco.ax.fw.runtime.auth.props;

/**
 * This props are used by User/Pwd authentication schemes
 */
public class UserPwdProps extends AuthProps {

	private String user;
	private String pwd;
	/**
	 * Constructor for User Password Property
	 * @param user the user name
	 * @param pwd the password
	 */
	public UserPwdProps(String user,String pwd) {
		// This constructor leaves the inherited protected properties null, so getProtectedProps
		// returns null.
		this.user=user;
		this.pwd = pwd;
	}
	
	/**
	 * Constructor for user password property
	 * @param user the user name
	 * @param pwd the password
	 * @param pprop Protected properties ProtectedProps
	 */
	public UserPwdProps(String user,String pwd, ProtectedProps pprop) {
		this.user=user;
		this.pwd = pwd;
		// This sets the inherited field read by getProtectedProps.
		this.pprops=pprop;
	}
	
	/**
	 * Gets the user name
	 * @return the user name
	 */
	public String getUser() {
		return this.user;
	}
	
	/**
	 * Gets the user password
	 * @return the user password
	 */
	public String getPassword() {
		return this.pwd;
	}
}

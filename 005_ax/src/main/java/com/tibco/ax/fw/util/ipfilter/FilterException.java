package com.tibco.ax.fw.util.ipfilter;

import com.tibco.ax.fw.util.B2BException;

import java.net.InetAddress;

/**
 * Filter excpetion.<p>
 * Instances of this method allow somehow to provide information about the filter which triggered the test failure.
 * Filter source and value information are rendered by their <code>toString()</code> method.
 * @see com.tibco.ax.fw.util.ipfilter.IFilterEntry
 * @see com.tibco.ax.fw.util.ipfilter.FilterScope
 * @see com.tibco.ax.fw.util.ipfilter.FilterQOS
 */

public class FilterException extends B2BException {

	private static final long serialVersionUID = -9079390955168667566L;
	/**
	 * Both fields stay null unless the setters are called; none of the constructors fill them in.
	 */
	private IFilterEntry filter;
	private InetAddress address;
	
	/**
	 * @param s the message
	 * @param subexception the subexception
	 */
	public FilterException(String s, Exception subexception){
		super(s, subexception);
	}
	
	/**
	 * @param s the message
	 */
	public FilterException(String s){
		super(s);
	}
	
	/**
	 * @param subexception the subexception
	 */
	public FilterException(Exception subexception){
		super(subexception);
	}
	
	/**
	 * Gets the filter which caused the test to fail, if one did
	 * @return A filter entry, or null if there were no filters
	 * @see com.tibco.ax.fw.util.ipfilter.IFilterEntry
	 */
	public IFilterEntry getFailingFilter(){
		// This is null until setFailingFilter has been called, even when the exception came from a
		// filter test.
		return filter;
	}
	
	/**
	 * Sets the filter which caused the test to fail.  Called automatically by the framework.
	 * @param filter filter entry which caused the test to fail
	 * @see com.tibco.ax.fw.util.ipfilter.IFilterEntry
	 */
	public void setFailingFilter(IFilterEntry filter){
		this.filter = filter;
	}
	
	/**
	 * Gets the address which failed
	 * @return The address
	 * @see InetAddress
	 */
	public InetAddress getAddress(){
		// This is null until setAddress has been called.
		return address;
	}
	
	/**
	 * Sets the address which failed.  Called automatically by the framework.
	 * @param address the Address object
	 * @see InetAddress
	 */
	public void setAddress(InetAddress address){
		this.address = address;
	}
}

package com.tibco.ax.fw.runtime.auth.props;

/**
 * No authentication properties
 */
public class NoneProps extends AuthProps {

	
	
}

package com.tibco.ax.fw.runtime.auth.props;

import java.io.Serializable;

/**
 * Protected properties carried by an AuthProps along with the credentials. Nothing reads them
 * yet, so the class holds no values.
 */
public class ProtectedProps implements Serializable {

	private static final long serialVersionUID = 3504911273960412085L;
}

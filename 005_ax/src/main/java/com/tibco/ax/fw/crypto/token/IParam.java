package com.tibco.ax.fw.crypto.token;

import com.tibco.ax.fw.util.B2BException;

import java.io.Serializable;

/**
 * All parameters for a token must implement IParam
 */

public interface IParam {
	/**
	 * @return generic param
	 */
	public ParamName getParamName();
	/**
	 * @return typed value
	 */
	public Serializable getValue();
    /**
     * validates the parameter against a target
     * @param target
     * @return validated target
     * @throws B2BException
     */
    public Object validate(Object target) throws B2BException;
}

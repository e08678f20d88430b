/*
 * Base parameter pairing a ParamName with a Serializable value; the subclasses override validate
 * to check the value against a target.
 */
package com.tibco.ax.fw.crypto.token.impl;

import com.tibco.ax.fw.crypto.token.IParam;
import com.tibco.ax.fw.crypto.token.ParamName;
import com.tibco.ax.fw.util.B2BException;

import java.io.Serializable;

/**
 * Internal parameter implementation
 *
 */

public class Param implements IParam, Serializable{
	private ParamName pn;
	private Serializable p;
	
	private static final long serialVersionUID = -4985509678900025789L;

	/**
	 * constructor
	 * @param pn name
	 * @param p value
	 * @throws B2BException
	 */
	public Param(ParamName pn,Serializable p) throws B2BException {
		// Only open names are type checked, by exact class name, so a subclass of the expected
		// type is rejected and a null value throws NullPointerException here.
		if(pn.isOpen()){
			if(!pn.getType().getName().equals(p.getClass().getName())){
				throw new B2BException("Invalid type for parameter: "+pn.getName()+", expected type: "+ pn.getType());
			}
		}
		this.pn=pn;
		// Strings are trimmed after the type check and stored trimmed.
		if(p instanceof String){
			p=((String)p).trim();
		}
		this.p=p;
	}

	public ParamName getParamName() {
		return pn;
	}

	public Serializable getValue() {
		return p;
	}
	
	public String toString(){
		return pn.getName()+" => "+p;
	}

	/**
	 * The base parameter has no rule to apply and returns null; HostParam, IpParam and MacParam
	 * supply real checks.
	 */
	@Override
	public Object validate(Object target) throws B2BException {
        return null;
	}
}

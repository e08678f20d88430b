package com.tibco.ax.fw.crypto.token;

import com.tibco.ax.fw.crypto.token.impl.HostParam;
import com.tibco.ax.fw.crypto.token.impl.IpParam;
import com.tibco.ax.fw.crypto.token.impl.MacParam;
import com.tibco.ax.fw.crypto.token.impl.Param;
import com.tibco.ax.fw.util.B2BException;

import java.io.Serializable;

/**
 * Default parameter factory creates parameters, applies multi valued and type constraints
 */

public class ParamFactory{
	/**
	 * create a parameter
	 * @param pn parameter name
	 * @param value parameter
	 * @return parameter
	 * @throws B2BException 
	 */
	public static IParam createParam(ParamName pn,Serializable value) throws B2BException{
		// Mac, hostname and ip names get subclasses that check against a network interface; all
		// other names become a plain Param.
		if(pn==ParamName.NICMAC){
			return new MacParam(pn, value);
		}
		if(pn==ParamName.HOSTNAME){
			return new HostParam(pn, value);
		}
		if(pn==ParamName.IPADDRESS){
			return new IpParam(pn, value);
		}
		if(pn==ParamName.TOKEN_NAME){
			// A null or blank name becomes "Unnamed token". Otherwise only the first 64 chars are
			// kept, e.g. a 100-char name keeps 64, and Param trims afterwards.
			String v=(String)value;
			if(v==null || "".equals(v.trim())){
				v="Unnamed token";
			} else{
				v=((String)value).substring(0,Math.min(v.length(),64));
			}
			value=v;
		}
		return new Param(pn, value);
	}
	/**
	 * create a parameter
	 * @param pn parameter name
	 * @param type parameter type
	 * @param value parameter
	 * @return parameter
	 * @throws B2BException 
	 */
	public static IParam createParam(ParamName pn, ParamName type, Serializable value) throws B2BException{
		// The type argument is honoured only for the two bindings; for any other name it is
		// ignored.
		if(pn==ParamName.PUBLIC_BINDING || pn==ParamName.SYSTEM_BINDING){
			if(type==ParamName.HOSTNAME){
				return new HostParam(pn, value);
			}
			if(type==ParamName.IPADDRESS){
				return new IpParam(pn, value);
			}
		}		
		return createParam(pn, value);
	}
}

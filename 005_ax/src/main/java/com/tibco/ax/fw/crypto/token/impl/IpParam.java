/*
 * Validates an IP address policy against one network interface: the value is a comma-separated
 * list of addresses, and validate returns the first interface address whose text exactly equals an
 * entry. Any failure, including no match, becomes the same B2BException message.
 */
package com.tibco.ax.fw.crypto.token.impl;

import com.tibco.ax.fw.crypto.token.ParamName;
import com.tibco.ax.fw.util.B2BException;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Ip validation
 *
 */

public class IpParam extends Param{

	private static final long serialVersionUID = -3202420157585267626L;
	
	/**
	 * constructor
	 * @param pn name
	 * @param p value
	 * @throws B2BException
	 */
	public IpParam(ParamName pn, Serializable p) throws B2BException{
		super(pn, p);
	}

	@Override
	public Object validate(Object target) throws B2BException {
        try {
            String match = null;
            Map<String, String> ipMap = new HashMap<String, String>();
            String[] ips = ((String) getValue()).split(",");
            for (String ip : ips) {
                if (!"".equals(ip)) {
                    ipMap.put(ip.trim(), "");
                }
            }
            java.net.NetworkInterface nic = (java.net.NetworkInterface)target;
            Enumeration<InetAddress> adds = nic.getInetAddresses();
            while (adds.hasMoreElements()) {
                // Comparison is textual, so an entry matches only if written exactly as
                // getHostAddress formats it, which matters for IPv6 forms.
                String ip = adds.nextElement().getHostAddress();
                if (ipMap.get(ip) != null) {
                    match = ip;
                    break;
                }
            }
            if (match != null) {
                return match;
            }
            throw new B2BException("No matching ip address");
        } catch (B2BException be) {
            throw be;
        } catch (Exception e) {
            // A non-String value or a target that is not a NetworkInterface also ends here.
            throw new B2BException("No matching ip address");
        }
	}

}

/*
 * Validates a hostname policy against one network interface: the parameter value is a
 * comma-separated list of hostnames, and validate returns the first name of the interface's
 * addresses that exactly matches a list entry. Any failure, including a missing match, surfaces as
 * the same B2BException message.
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
 * hostname validation
 *
 */

public class HostParam extends Param{

	private static final long serialVersionUID = -4404896421565603599L;
	
	/**
	 * constructor
	 * @param pn
	 * @param p
	 * @throws B2BException
	 */
	public HostParam(ParamName pn, Serializable p) throws B2BException{
		super(pn, p);
	}

	@Override
	public Object validate(Object target) throws B2BException {
        try {
            String match = null;
            Map<String, String> hostMap = new HashMap<String, String>();
            // For the value "hostA, hostB" the keys become "hostA" and "hostB"; matching is exact
            // string equality after trimming.
            String[] hosts = ((String) getValue()).split(",");
            for (String host : hosts) {
                if (!"".equals(host)) {
                    hostMap.put(host.trim(), "");
                }
            }
            // The target must be a NetworkInterface; any other type lands in the generic catch
            // below.
            java.net.NetworkInterface nic = (java.net.NetworkInterface)target;
            Enumeration<InetAddress> adds = nic.getInetAddresses();
            while (adds.hasMoreElements()) {
                // getHostName may do a reverse lookup, so it can return the textual address
                // instead of a name when no name resolves.
                String hn = adds.nextElement().getHostName();
                if (hostMap.get(hn) != null) {
                    match = hn;
                    break;
                }
            }
            if (match != null) {
                return match;
            }
            throw new B2BException("No matching hostname");
        } catch (B2BException be) {
            throw be;
        } catch (Exception e) {
            throw new B2BException("No matching hostname");
        }
	}

}

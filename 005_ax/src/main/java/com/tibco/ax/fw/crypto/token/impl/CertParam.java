/*
 * Holds a List of encoded certificate byte arrays as its value and, on every getValue call, parses
 * them into a new X509Certificate array in the same order.
 */
package com.tibco.ax.fw.crypto.token.impl;

import com.tibco.ax.fw.crypto.token.ParamName;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.security.CertFactory;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Extended internal param implementation to convert byte[] to x509 cert chain
 */

public class CertParam extends Param{

	public CertParam(ParamName pn, Serializable p) throws B2BException {
		super(pn, p);
	}
	@SuppressWarnings("unchecked")
	@Override
	public Serializable getValue(){
		List<byte[]> certs=(List<byte[]>)super.getValue();
		X509Certificate[] cs=new X509Certificate[certs.size()];
		for(int i=0;i<certs.size();i++){
			try {
				// A certificate that fails to parse is skipped, leaving null at its index, so the
				// array length always equals the list size.
				cs[i]=CertFactory.createCert(new ByteArrayInputStream(certs.get(i))).getCertificate();
			} catch(Exception e) {
				//ignore
			}
		}
		return cs;
	}
}

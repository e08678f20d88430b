package com.tibco.ax.fw.runtime.util;

import com.tibco.security.Cert;
import com.tibco.security.CertChainVerifier;
import com.tibco.security.CertFactory;
import com.tibco.security.TrustedCerts;
import com.tibco.security.ssl.DefaultHostNameVerifier;
import com.tibco.share.bus.BusMsg;
import com.tibco.share.bus.BusMsgField;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;

/**
 * This class provides miscellaneous method to handle security-related APIs
 */
public class SecurityUtil {
	
	/**
	 * Perform client authentication
	 * 
	 * @param incomingClientCerts incoming client certificate(s)
	 * @param tpCert certificate of the trading partner
	 * @param trustedCAs list of trusted CAs
	 * @throws Exception if the certificates cannot be read or fail verification
	 */	
	public static void sClientAuthUtil(Object incomingClientCerts,
							Cert tpCert,
							 TrustedCerts trustedCAs) throws Exception
	{
		//Perform client cert authentication against the certs from the trading partner
		
		// Infer incoming certificates
		Cert[] inClientCerts = sInferClientCerts(incomingClientCerts);
		
		// The chain is validated against the trusted CAs first, and only a chain that passes
		// reaches the match against the partner's certificate. Any failure surfaces as an
		// exception, so returning normally means both checks passed.
		CertChainVerifier.validateAndCompleteChain(null,
		                                           inClientCerts,
		                                           trustedCAs,
		                                           null,
		                                           false,
		                                           null);
		
		new DefaultHostNameVerifier().verify(inClientCerts,tpCert,null);		 
	}
	
	/**
	 * Accepts a single X509Certificate, one encoded certificate as byte[], an Object[] of byte[]
	 * or other certificate objects, or a BusMsg whose fields each hold certificate bytes. Null or
	 * any other type is rejected with an exception.
	 */
	private static Cert[] sInferClientCerts(Object incomingClientCerts) throws Exception
	{
		Cert[] clientCertChain = null;
		
		if(incomingClientCerts instanceof X509Certificate)
		{
			clientCertChain=new Cert[1];
			clientCertChain[0]=CertFactory.createCert((X509Certificate)incomingClientCerts);
		}
		else if (incomingClientCerts instanceof byte[])
		{	
			ByteArrayInputStream bis = new ByteArrayInputStream((byte[])incomingClientCerts);
			
			clientCertChain = new Cert[1];
			clientCertChain[0] = CertFactory.createCert(bis);
		}
		else if(incomingClientCerts instanceof Object[])
		{
			Object[] incoming = (Object[])incomingClientCerts;
			clientCertChain = new Cert[incoming.length];
			for (int i =0; i< incoming.length; i++)
			{
				if (incoming[i] instanceof byte[])
					clientCertChain[i] = CertFactory.createCert(new ByteArrayInputStream((byte[])incoming[i]));
				else
					clientCertChain[i] = CertFactory.createCert(incoming[i]);
			}
		}
		else if (incomingClientCerts instanceof BusMsg)
		{
			BusMsg busRvMsg = (BusMsg)incomingClientCerts;
			
			// Create Cert[] from the BusRvMsg
			int numberOfCerts = busRvMsg.getNumFields();
			clientCertChain = new Cert[numberOfCerts];
			// Field order becomes chain order. Every field's data must be a byte[] or the cast
			// fails.
			for(int certIndex = 0; certIndex < numberOfCerts; certIndex ++ )
			{
				BusMsgField msgField = busRvMsg.getFieldByIndex(certIndex);
				Object certContent = msgField.data;
				
				Cert nextCert = CertFactory.createCert(new ByteArrayInputStream((byte[])certContent));
				clientCertChain[certIndex] = nextCert;
			}											
		}
		else
		{			
			throw new Exception("Invalid target client certificate");
		}

		return clientCertChain;					
	}
}

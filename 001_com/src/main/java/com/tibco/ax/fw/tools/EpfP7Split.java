/*
 * Splits a PKCS#7 bundle that holds two certificate chains into two separate PKCS#7 files. split
 * rebuilds a chain from every non-root certificate up to the self-signed root by verifying
 * signatures, keeps the longest in the first list and equal-length chains in the second. main then
 * picks which list is the signing chain from the first certificate's key usage and writes each
 * list to its output file.
 */
package com.tibco.ax.fw.tools;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sun.security.pkcs.PKCS7;

public class EpfP7Split
{
    public class UntrustedCertChainException extends Exception
    {
        public UntrustedCertChainException(String msg)
        {
            super(msg);
        }
    }

    /** Split the cert chains of an input P7 into two lists: the longest chain(s) and chains of equal length. */
    public void split(byte[] certContent, List chain1List, List chain2List) throws Exception
    {
        // The PKCS7 object is discarded, so its construction only checks the format. An
        // AXSecurityException while loading marks the input as not PKCS#7, and the method then
        // returns with both lists untouched.
        boolean pkcs7file=true;
        TrustedCerts p7=null;
        try
        {
            new PKCS7(certContent);
            p7=TrustedCertsFactory.createTrustedCerts(new ByteArrayInputStream(certContent), "PKCS7");
        }
        catch(AXSecurityException e)
        {
            pkcs7file=false;
        }
        Cert leafCert=null;
        Cert[] chain=null;
        
    	if (pkcs7file)
    	{
    		chain=p7.getCertificateList();
    		if (chain==null)
    		{
    			throw new Exception("No certificates were found in PKCS#7 input stream");
    		}
    		
    		if (chain.length==1)
    		{
    		    // A lone self-signed certificate has nothing to split, so both lists are left
    		    // unchanged.
    		    if (chain[0].getSubjectDN().equals(chain[0].getIssuerDN()))   // a single self-signed cert, nothing to split
    		    {
    		        return;
    		    }
    		}
    		
    		// find the root cert
    		Cert rootCert=null;
    		// principals holds every certificate so issuers can be looked up by DN while chains
    		// are built.
    		TrustedCerts principals=TrustedCertsFactory.createTrustedCerts();
    		int i;
    		for (i=0; i<chain.length; i++)
    		{
    		    if (chain[i].getSubjectDN().equals(chain[i].getIssuerDN())) // found one root
    		    {
    		        // At most one self-signed certificate is allowed; a second one throws. If
    		        // there is none, chains are still built and end where no issuer verifies.
    		        if (rootCert!=null)
    		        {
    		            throw new Exception("Error: certificates do not form a chain");
    		        }
    		        rootCert=chain[i];
    		    }
    			principals.addCertificate(chain[i]);
    		}

    		// starting from each non-root cert, build the sub-chain up to the root
    		
    		Cert cert=rootCert;
    		int chainLength=0;
    		for (i=0; i< chain.length; i++)
    		{
    		    Cert c=chain[i];
                if (c.getIssuerDN().equals(c.getSubjectDN())) continue; // this is a root cert
    		    
    			// build a sub-chain
    			ArrayList newChain=new ArrayList();
    			newChain.add(c);
    			boolean stop=false;
    			while (!stop)
    			{
    				// Candidates are looked up under c's issuer DN; a null result ends this chain.
    				Iterator issuers=principals.getCertificates(c.getIssuerDN().toString());
    				if (issuers==null)
    				{
    					break;
    				}
    				// stop is reset to true each round and becomes false only when a non-root
    				// issuer verifies. The chain therefore ends at the root, or where no candidate
    				// verifies c's signature.
    				stop=true;
    				while (issuers.hasNext())
    				{
        				try
        				{
		    				Cert issuer=(Cert)issuers.next();
		    				// verify throws if this key did not sign c; the empty catch moves on
		    				// to the next candidate.
		    				c.getCertificate().verify(issuer.getCertificate().getPublicKey());

		    				// found the issuer
		    				newChain.add(issuer);
		    				
		    				if (issuer.getSubjectDN().equals(issuer.getIssuerDN())) // found the root
		    				{
		    					stop=true;
		    					break;
		    				}
		    				
		    				stop=false;
		    				c=issuer;
							break;
        				}
        				catch(Exception verifyE)
        				{
        				}
    				}
    			}
    			
    			if (newChain.size()>chainLength)   // found something longer
    			{
    				chain1List.clear();
    				chain2List.clear();
    				chain1List.addAll(newChain);
    				chainLength=newChain.size();
    			}
    			else if (newChain.size()==chainLength)
    			{
    				chain2List.addAll(newChain);
    			}
    		}
    	}
	}

    public static void main(String[] argv)
    {
        try
        {
            if (argv.length<3)
            {
                System.err.println("EpfP7Split input.p7 output-signing.p7 output-encryption.p7");
                System.exit(1);
            }
            EpfP7Split e=new EpfP7Split();
            InputStream is=new FileInputStream(new File(argv[0]));
            // The buffer is sized from available() and filled by a single read.
            byte[] stuff=new byte[is.available()];
            int nRead=is.read(stuff);
            if (nRead>0)
            {
                Cert[] chain1=null, chain2=null;
                ArrayList chain1List=new ArrayList(), chain2List=new ArrayList();
                e.split(stuff, chain1List, chain2List);
                if (chain1List.isEmpty())
                {
                    System.err.println("No cert chain found in input P7.");
                    System.exit(1);
                }
                chain1=(Cert[])chain1List.toArray(new Cert[0]);
                if (!chain2List.isEmpty())
                {
                    chain2=(Cert[])chain2List.toArray(new Cert[0]);
                }
                // Without a second chain of equal length there is nothing to write, so the program
                // exits with status 1.
                if (chain2==null)
                {
                    System.err.println("Input P7 has only one certificate chain. No need to split it.");
                    System.exit(1);
                }
                
                TrustedCerts tc=TrustedCertsFactory.createTrustedCerts(chain1);
                X509Certificate cert1=chain1[0].getCertificate();
                // chain1[0] is the start of the longest chain. A missing key-usage extension, or
                // bit 0 (digitalSignature) set, counts as signing: chain1 goes to the second
                // argument and chain2 to the third; otherwise the outputs are swapped.
                if (cert1.getKeyUsage()==null || cert1.getKeyUsage()[0])     // this is signing cert
                {
                    tc.write(new FileOutputStream(new File(argv[1])), "PKCS7");
                    // write the second chain
                    tc=TrustedCertsFactory.createTrustedCerts(chain2);
                    tc.write(new FileOutputStream(new File(argv[2])), "PKCS7");
                }
                else
                {
                    tc.write(new FileOutputStream(new File(argv[2])), "PKCS7");
                    // write the second chain
                    tc=TrustedCertsFactory.createTrustedCerts(chain2);
                    tc.write(new FileOutputStream(new File(argv[1])), "PKCS7");
                }
                
                System.exit(0);
            }
            else
            {
                System.err.println("Unable to read input P7.");
                System.exit(1);
            }
        }
        catch(Exception ex)
        {
            // Errors print only their message, to stdout, and the program exits with status 1.
            System.out.println(ex.getMessage());
            System.exit(1);
        }
    }
}

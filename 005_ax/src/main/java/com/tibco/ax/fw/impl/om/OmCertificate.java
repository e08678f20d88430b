/*
 * Holds one stored certificate item and turns its stored bytes into a parsed Cert, which is cached
 * in mX509 and built on first use by mbgCert. Every accessor reads through that cache: the
 * subject-name getters, chain building against the shared trusted-certs cache, and export in DER,
 * PEM or PKCS7 form. store() splits incoming bytes into a leaf certificate and an optional PKCS7
 * part and saves them separately. onLoad() re-parses the content after the item is read back, and
 * security-library exceptions are rethrown wrapped in BCSecurityException.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.BCCertExportFormat;
import com.tibco.ax.fw.cfg.keys.BCTrustedCert;
import com.tibco.ax.fw.cfg.keys.ICertificate;
import com.tibco.ax.fw.store.SODataSource;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertChainVerifier;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;

import java.io.ByteArrayOutputStream;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Iterator;

public class OmCertificate
	extends 	OmKeyStoreItem
	implements 	ICertificate
{			
	public static final String CID = "C";	
	/**
	 * Cache of the parsed certificate. It stays null while the stored content is empty, so each
	 * later access tries the parse again.
	 */
	protected Cert mX509;
	
	public OmCertificate ()
	{
		this (CID);
	}
	
	protected OmCertificate (String cid)
	{
		super (cid);		
		// Items built without a parent default to the CERT trust group.
		setValue ("group", BCTrustedCert.CERT.toString());
	}

	public OmCertificate (OmStoreItem parent, BCTrustedCert group, String alias)	
	{
		this (parent, alias, CID);	
		setValue ("group", group.toString());
	}

	protected OmCertificate (OmStoreItem parent, String alias, String cid)	
	{
		super (parent, alias, cid);		
	}

	/**
	 *
	 * @see com.tibco.ax.fw.cfg.keys.ICertificateCredential#getTrustedCAs()
	 */
	@Override
	public Cert[] getTrustedCAs ()
	{
		return getTrustedCAs (false);
	}

	/**
	 * Returns the completed chain for this certificate, or an empty array when there is no
	 * certificate. With ignoreValidity set and a self-signed certificate, the chain is built with
	 * no trusted roots. The certificate itself must then match an entry in the trusted cache.
	 * Every other case is validated against that cache directly.
	 */
	public Cert[] getTrustedCAs (boolean ignoreValidity)
	{
		Cert [] fc = null;
		Cert  c = mbgCert();
		if (c != null)
		{			
			try 
			{
				// A self-signed certificate is detected by equal issuer and subject DNs. It only
				// takes this branch when validity is ignored; otherwise it goes through normal
				// validation.
				if (ignoreValidity && c.getIssuerDN().equals (c.getSubjectDN()))
				{				
					//self signed cert: build the chain without validity checks, then require it in the trusted cache
					fc = CertChainVerifier.completeAndVerifyChain (
						null,
						new Cert[] {c},
						null, //trusted roots
						null, //no validators
						false,
						null,
						true); //ignoreVal			
					
					TrustedCerts trusted = OmKSHelper.getTrustedCertsCache ();
					// The cache is looked up by subject name, but trust needs an entry equal to
					// this certificate, not just one with the same name.
					Iterator it = trusted.getCertificates (c.getSubjectDN().getName());
					Cert t;
					boolean ok = false;
					while (it.hasNext())
					{
						t = (Cert) it.next ();
						if (t.equals (c))
						{
							ok = true;
							break;
						}
					}					
					if (!ok)
						throw new BCSecurityException ("Untrusted, self signed certificate: " + c.getSubjectDN().getName());
				}
				else
				{
					fc = CertChainVerifier.validateAndCompleteChain (
							null,
							new Cert [] {c},
							OmKSHelper.getTrustedCertsCache(), //trusted roots
							null, //no validators
							false,
							null,
							ignoreValidity);
				}
			}
			catch (AXSecurityException e) 
			{
				throw new BCSecurityException (e);
			}
		}
		// Callers get an empty array rather than null when no certificate is stored.
		return fc == null ? new Cert [0]: fc;
	}
	
	@Override
	public X509Certificate [] getTrustedCertificates ()
	{
		try 
		{
			return CertUtils.convertCertificateList (getTrustedCAs ());
		}
		catch (BCRuntimeException e) 
		{
			// BCRuntimeException passes through unchanged; only AXSecurityException is wrapped.
			throw e;
		}
		catch (AXSecurityException e) 
		{
			throw new BCSecurityException (e);
		}
	}

	@Override
	public java.security.Principal getDistinguishedName ()
	{		
		// Assumes the stored content parses to a certificate, because getCert returns null when
		// the content is empty.
		return getCert().getSubjectDN();
	}
	
	@Override
	public java.security.cert.X509Certificate getCertificate ()
	{
		try 
		{
			return getCert().getCertificate();
		}
		catch (AXSecurityException e) 
		{
			throw new BCSecurityException (e);
		}
	}
	
	/** @see ICertificate */
	@Override
	public String getDNUserName ()
	{
		try 
		{
			// Reads the same CN value as getDNCommonName.
			return getCert().getRDNFromSubject ("CN");
		}
		catch (AXSecurityException e) 
		{
			throw new BCSecurityException (e);
		}
	}
	
	/** @see ICertificate */
	@Override
	public String getDNFriendlyName ()
	{
		// This credential type has no friendly name, so the call always throws.
		throw new  BCSecurityException ("Friendly name not available");
	}
	
	/** @see ICertificate */
	@Override
	public String getDNCommonName ()
	{
		try 
		{
			return getCert().getRDNFromSubject ("CN");
		}
		catch (AXSecurityException e) 
		{
			throw new BCSecurityException (e);
		}
	}
	
	/** @see ICertificate */
	@Override
	public String getDNState ()
	{
		try 
		{
			return getCert().getRDNFromSubject ("ST");
		}
		catch (AXSecurityException e) 
		{
			throw new BCSecurityException (e);
		}
	}
	
	/** @see ICertificate */
	@Override
	public String getDNOrganization ()
	{
		try 
		{
			return getCert().getRDNFromSubject ("O");
		}
		catch (AXSecurityException e) 
		{
			throw new BCSecurityException (e);
		}
	}
	
	/** @see ICertificate */
	@Override
	public String getDNOrganizationUnit ()
	{
		try 
		{
			return getCert().getRDNFromSubject ("OU");
		}
		catch (AXSecurityException e) 
		{
			throw new BCSecurityException (e);
		}
	}
	
	/** @see ICertificate */
	@Override
	public String getDNCountry ()
	{
		try 
		{
			return getCert().getRDNFromSubject ("C");
		}
		catch (AXSecurityException e) 
		{
			throw new BCSecurityException (e);
		}
	}
	
	/** @see ICertificate */
	@Override
	public String getDNLocality ()
	{
		try 
		{
			return getCert().getRDNFromSubject ("L");
		}
		catch (AXSecurityException e) 
		{
			throw new BCSecurityException (e);
		}
	}
	/**
	 * @see com.tibco.ax.fw.cfg.keys.ICertificate#exportCertificate(com.tibco.ax.fw.cfg.keys.BCCertExportFormat)
	 */
	@Override
	public byte[] exportCertificate (BCCertExportFormat format)
	{
		return exportCertificate (format, false);		
	}
	/**
	 * @see com.tibco.ax.fw.cfg.keys.ICertificate#exportCertificate(com.tibco.ax.fw.cfg.keys.BCCertExportFormat, boolean)
	 */
	@Override
	public byte[] exportCertificate (BCCertExportFormat format, boolean ignoreValidity)
	{
		byte[] byteArray = null;
		try 
		{
			// Formats are compared by identity; any format not listed here leaves the result null.
			if (BCCertExportFormat.DER_ENCODED_BINARY_X_509 == format)
				byteArray = getCertBytes();
			else if (BCCertExportFormat.BASE64_ENCODED_X_509 == format)
				byteArray = CertUtils.derToPem (getCertBytes(), "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
			else if (BCCertExportFormat.PKCS7_WITH_ALL_CERTS_IN_PATH == format)
			{
				// A PKCS7 blob saved by store() takes precedence over rebuilding the chain.
				byte[] content = getPKCS7Content();
				Cert c = mbgCert();
				if (content != null)
					byteArray = content;
				else if (c != null)
				{
					try
					{
						// An empty or missing chain leaves byteArray null instead of writing an
						// empty PKCS7.
						Cert[] fc = getTrustedCAs (ignoreValidity);
						if (!MiscUtil.isEmptyArray (fc))
						{						
							ByteArrayOutputStream bos = new ByteArrayOutputStream ();
							TrustedCertsFactory.createTrustedCerts (fc).write (bos, "PKCS7");
							byteArray = bos.toByteArray();
						}
					}
					catch (Exception e)
					{
						throw e;
					}					
				}
			}
			else if (BCCertExportFormat.PKCS7 == format)
			{
				byte[] content = getPKCS7Content();
				Cert c = mbgCert();
				if ( content!= null)
					byteArray = content;
				else if (c != null)
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
				    // The plain PKCS7 format wraps only this certificate, without its issuers.
				    TrustedCertsFactory.createTrustedCerts (new Cert [] {c}).write (baos, "PKCS7");
				    byteArray = baos.toByteArray();
				}
			}			
		}
		catch (BCRuntimeException e) 
		{
			// Runtime framework exceptions keep their type; every other failure, including I/O,
			// becomes a BCSecurityException.
			throw e;
		}
		catch (Exception e) 
		{
			throw new BCSecurityException (e);
		}
		return byteArray;
	}

	/** @see ICertificateCredential#getCert() */
	@Override
	public Cert getCert ()
	{
		return mbgCert();
	}	
		
	private Cert createCert ()
	{
		try 
		{
			byte [] b = getContent();
			// Empty content yields null rather than a parse error; other content is read through
			// CompressionUtil before parsing.
			mX509 = MiscUtil.isEmptyArray (b) ? null : CertFactory.createCert (CompressionUtil.getBytesAsStream(b));
		}
		catch (Exception e) 
		{
			throw new BCSecurityException (e);
		}

		return mX509;
	}
	
	/**
	 * @see com.tibco.ax.fw.impl.om.OmStoreItem#store(byte[])
	 */
	@Override
	public void store(byte[] content)
	{
		// The key-store helper comes from the connection for this item's store.
		SOStore store = SODataSource.dft().getConnection(m_ss);
		OmKSHelper key = (OmKSHelper)store.getProperty("ksHelper");						
		
		ByteArrayOutputStream leaf = new ByteArrayOutputStream();						
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();				
		// The split fills leaf with the end certificate and p7 with any PKCS7 content, and its
		// return value replaces the cached cert.
		mX509 = key.splitCertFromBytes (content, leaf, p7);
				
		// Only non-empty parts are saved. If no leaf part was found, the item content is not
		// stored at all.
		if (p7.size() > 0)
			setValue ("pkcs7Content", p7.toByteArray());
		if (leaf.size() > 0)
			super.store (leaf.toByteArray());
	}
	
	@Override
	public void onLoad ()
	{
		super.onLoad();
		// Refreshes the cache from the content just loaded, so accessors see the stored
		// certificate.
		createCert();
	}
	
	@Override
	public int hashCode()
	{			
		Cert c = mbgCert();
		// Uses the X.509 certificate's hash, or 0 when no certificate is stored.
		return c == null ? 0 : getCertificate ().hashCode ();
	}
	
	protected byte [] getCertBytes()
	{
		try 
		{
			Cert c = mbgCert();
			// Returns null instead of throwing when there is no certificate.
			return c == null ? null : c.getEncoded();
		}
		catch (AXSecurityException e) {
			throw new BCSecurityException (e);
		}
	}
	
	/**
	 * Parses on the first call. While the content is empty, every call re-runs createCert and
	 * returns null.
	 */
	private Cert mbgCert()
	{
		if (mX509 == null)
			createCert ();		
		return mX509;
	}
}

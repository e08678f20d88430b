/*
 * A certificate credential: a certificate item with its own class id, no trust group, and PKCS7 as
 * the default file type. It can be linked to a shadowing credential; setShadow qualifies that
 * shadow and records any failure in mQualifyError instead of throwing. exp writes the full chain
 * as compressed Base64 into an XML element.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.BCCertExportFormat;
import com.tibco.ax.fw.cfg.keys.BCCertFileType;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IKeyStoreItem;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.security.cert.CertificateExpiredException;
import java.util.Date;

import org.w3c.dom.Element;

public class OmCertificateCredential
	extends 	OmCertificate
	implements 	ICertificateCredential
{			
	public static final String CID = "CCRED";
	
	public OmCertificateCredential ()
	{
		super (CID);
		setValue ("group", null); //reset the group set by the superclass ctor
	}
	
	public OmCertificateCredential (OmStoreItem parent, String alias)	
	{
		super (parent, alias, CID);			
	}
	
	@Override
	public void onCreate ()
	{
		super.onCreate();
		// New credentials default to the PKCS7 file type.
		setValue ("fileType", BCCertFileType.PKCS7);
	}
	
	@Override
	public BCCredentialType getFlavor()
	{
		return BCCredentialType.CERTIFICATE;
	}
	
	@Override
	public void updateCert (Object source)
	{
		// The update itself is done by the key-store helper for this item's store.
		OmUtil.ks (m_ss).updateCertificateCredential (this, source);		
	}
	
	@Override
	public void setShadow (IKeyStoreItem cred, Date getby)
	{
		setShadow (cred, getby, false);
	}

	/* Links this credential to the shadowing one and qualifies the shadow;
	 * qualification errors are kept in mQualifyError instead of being thrown.
	 * */
	@Override
	public void setShadow (IKeyStoreItem cred, Date getby, boolean ignoreTime)
	{
		OmCertificateCredential dbc = null;		
		try
		{
			getby = getby == null ? null : getby;
			
			super.setShadow (cred, getby, ignoreTime);
			// Returning here skips the shdwid and shdwtime writes below, so a null shadow records
			// no link.
			if (cred == null)
				return;

			// A shadow that is not an OmCertificateCredential fails this cast. The generic handler
			// then records the error, and the link is still written below.
			dbc = (OmCertificateCredential) cred;																																			

			// Qualification is checked at the given time, or else at the stored shadow time.
			Date checktime = getby == null ? getShadowTime (): getby;
			OmKSHelper.qualifyShadow (this, dbc, checktime);
		}
		catch (CertificateExpiredException cee)
		{
			// Expiry is recorded as an error only when time checks are not ignored.
			if (!ignoreTime)
				mQualifyError = "Error in setting a shadow certificate credential: " + cee.getMessage();
		}
		catch (Exception e)
		{					
			String msg = null;
			// Uses the cause's message when there is one, since the wrapper's message may be less
			// specific.
			Throwable t = e.getCause();
			if (t != null)
				msg = t.getMessage();
			mQualifyError = "Error in setting a shadow credential: " + (msg != null ? msg: e.getMessage());
		}				
		// This runs even after a qualification failure, so the link is kept alongside the recorded
		// error.
		setValue ("shdwid", cred.getOidAsString());				
		if (getby != null)
			setValue ("shdwtime", String.valueOf (getby.getTime()));
	}

	@Override
	public Element exp(Element element, XDesc descr) throws B2BException
	{
		// The export root is named CertificateCredential.
		Element rootElem = getExportRoot(element, "CertificateCredential");

	try {
	String cont = null;

		// The export ignores validity so that expired chains are still written. Any failure is
		// traced and only leaves the content attribute unset (the import then skips the
		// credential), and the rest of the export continues.
		cont = CompressionUtil.toCompressedBase64(this.exportCertificate(BCCertExportFormat.PKCS7_WITH_ALL_CERTS_IN_PATH, true));
			// A missing export, for example when there is no certificate, is treated as a failure
			// so it is traced the same way.
			if (cont == null) { throw new BCSecurityException ("Content couldn't be built."); }
			rootElem.setAttribute("content", cont);
			
	    } catch (Exception e) {
	    	TracerFactory.getTracer().error("Unable to export certificate credential '" + getName() + "' " + e.getMessage() + ". Ignoring...");
	    }
	  
		// The shared attributes are exported whether or not the content step succeeded.
		defaultExport(rootElem, descr);
		
		// The root is attached only when a parent element is given; it is returned either way.
		if (element != null)
			element.appendChild(rootElem);
		
		return rootElem;
	}
}

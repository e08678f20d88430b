package com.tibco.ax.fw.runtime.outbound.transport.http;

import com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IEbicsTransport;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;

public class EbicsConfigWrapper extends TransportConfigWrapper {

	/**************************************************************
	 * The class EbicsConfigWrapper:
	 *
	 * This class is an object wrapper with get/set methods around the EBICS configuration
	 ****************************************************************/



	protected  ICertificateCredential mRemoteServerIdentity;

	protected boolean mRequiresClientAuth = false;
	protected boolean disableCache = false;
	protected IPrivateKeyCredential mPrivateKey;
	protected BCHttpsCiphersConstant mGrade;
	protected boolean wantNullCipher = false;
	protected String wantHighSec = "UNDEF";
  	protected TrustedCerts trusted;

  	private static IRepository handle = null;

  	static {
		try {
  			handle = RuntimeBootstrap.sGetInstance().getConfigHandle();
		} catch (Exception e) {

		}
  	}


  	/**
	 *	Create an EbicsConfigWrapper passing only the service url
	 */


	public EbicsConfigWrapper(String url) {
		super(url, BCTransportType.EBICS);
		init();

	}

	public EbicsConfigWrapper(String url, BCTransportType type) {
		super(url, type);
		init();
	}

	/**
	 *	Create an EbicsConfigWrapper passing in an IEbicsTransport (from the configuration)
	 */
	public EbicsConfigWrapper(MessageContext msgContext, IEbicsTransport trInfo) {
		super(msgContext, trInfo);
		mRemoteServerIdentity = trInfo.getRemoteServerIdentity();

	    try {
	    	//fall back to the authentication key of the sending participant
	        if (mPrivateKey == null) {
	            mPrivateKey = msgContext.getConfigReader().getProtocolBinding(msgContext
	                    .getFromParticipant(), msgContext.getToParticipant()).getView(msgContext
	                    .getFromParticipant()).getAuthenticationKey();
	        }
	    } catch (Exception e) {

	    }

		//get the trusted certificates
		init();
	}





    /*******************************************************************************
     *	Accessor Functions
     ****************************************************************************/

	public ICertificateCredential getRemoteServerIdentity() {
		return mRemoteServerIdentity;
	}

	public void setRemoteServerIdentity(ICertificateCredential id) {
		mRemoteServerIdentity = id;
	}
	public void setAuthenticationIdentity(IPrivateKeyCredential key) {
		mPrivateKey = key;
	}
	public TrustedCerts getTrustedCerts() {
		return trusted;
	}

	public void setTrustedCerts(TrustedCerts certs) {
		 trusted = certs;
	}

	 /**
	  *	This implementation of getRemoteServerIdentityId returns null
	  * if there is no Remote Server Identity.
	  * Otherwise it returns the remote server identity id.
	  */
	public String getRemoteServerIdentityId() {
	    return getRemoteServerIdentity() != null?getRemoteServerIdentity().getOidAsString():null;
	}

	public Cert getRemoteServerIdentityCert() {
	    return getRemoteServerIdentity() != null?getRemoteServerIdentity().getCert():null;
	}


	public boolean isSecure() {
		return true;
	}


	private void init() {

		if (handle != null) {

			setTrustedCerts(handle.getKeyStore().getTrustedCerts());

		}

	}



}

/*
 * Extends the FTP channel with FTPS settings: a secure mode, a server certificate credential and a
 * client private-key credential. Each credential is stored twice, in the inherited cert or key
 * slot and as a named property. exp does not call the FTP export but repeats its attributes under
 * an "FtpsTransport" element, then adds the secure mode and the credential names when they are
 * set.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCFtpConstant;
import com.tibco.ax.fw.cfg.common.BCFtpsConstant;
import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IFtpsTransport;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;

import org.w3c.dom.Element;

//
// Implements an FTPS Channel.
//
public class OmFtpsTransport extends OmFtpTransport implements	IFtpsTransport {

	/**
	 * The FTPS transport type's string form, passed by the public constructors as the component
	 * id.
	 */
	public static final String CID = BCTransportType.FTPS.toString();
		
	public OmFtpsTransport() { this(CID); }
	protected OmFtpsTransport(String cid) { super(cid); }
	
	public OmFtpsTransport(OmStoreItem p, String alias) { this(p, alias, CID); }
	protected OmFtpsTransport(OmStoreItem p, String alias, String cid) { 
		super(p,alias,cid); 
	}
			

	public BCTransportType getFlavor() { return BCTransportType.FTPS; }

    /**
     * Reads the inherited cert slot and casts it; whatever setRemoteServerIdentity stored there is
     * returned.
     */
    public ICertificateCredential getRemoteServerIdentity() {
		return (ICertificateCredential)getCert();
	}
	
	/**
	 * The credential must be an OmKeyStoreItem for the cast to pass; null passes and clears both
	 * the slot and the property.
	 */
	public void setRemoteServerIdentity(ICertificateCredential cred) { 
		this.setCert((OmKeyStoreItem)cred);
		setProperty("SSLServerCredentialName", cred);
	}
	
	public IPrivateKeyCredential getAuthenticationIdentity() {	
		return (IPrivateKeyCredential)getKey();
	}
	
	/**
	 * Same pattern as the server identity, but using the key slot and the
	 * "authenticationCredentialName" property.
	 */
	public void setAuthenticationIdentity(IPrivateKeyCredential cred) {
		this.setKey((OmKeyStoreItem)cred);	
		setProperty("authenticationCredentialName", cred);		
	}

	public void setSecureMode(BCFtpsConstant mode) { setProperty("secureMode",MiscUtil.nullToBlank(mode)); }	
	/**
	 * Returns null only when no "secureMode" property exists at all; a blank stored by
	 * setSecureMode(null) is still passed to fromString.
	 */
	public BCFtpsConstant getSecureMode() {  
        IPropertyValue pv = getPropertyByName("secureMode");
        return (pv==null)? null : BCFtpsConstant.fromString(asString("secureMode"));
	}

    /**
     * Any attribute added to the FTP export must also be added here, since this method rebuilds
     * the whole list rather than calling super.exp.
     */
    public Element exp(Element element, XDesc descr) throws B2BException {
		Element rootElem=getExportRoot(element,"FtpsTransport");

		rootElem.setAttribute("username",getUsername());
		rootElem.setAttribute("password",MiscUtil.encodeClearText(getPassword()));
		BCIOMaskOption mo = getMaskOption();
		if (mo!=null) rootElem.setAttribute("maskOption", mo.toString());		

	    BCFtpConstant m = getTransferMode();
		if (m!=null) rootElem.setAttribute("FtpTransferMode",m.toString());

		rootElem.setAttribute("FtpMaskProperties", getMaskProperties());

		OmUploadedFile ul = (OmUploadedFile)getScriptsFile();
		if (ul != null){
			rootElem.setAttribute("FtpScriptsFile", ul.getName());
		}

		// ftp get stuff
		rootElem.setAttribute("StartTime", Long.toString(getStartTime()));
		rootElem.setAttribute("EndTime", Long.toString(getEndTime()));
		rootElem.setAttribute("FtpGetPollingInterval", Long.toString(getPollingInterval()));
		rootElem.setAttribute("FtpGetIfFileDeleteOk", getDeleteRemoteFile() ? "true" : "false");
		rootElem.setAttribute("IncludeFileFullPath", getFullFilePath() ? "true" : "false");
		rootElem.setAttribute("retryCount", Long.toString(getRetryCount()));
		rootElem.setAttribute("retryInterval", Long.toString(getRetryInterval()));
		
		// pgp
		rootElem.setAttribute("requirePgpProcessing",isRequirePgpProcessing() ? "true":"false");
		rootElem.setAttribute("pgpInboundPolicy",getPgpInboundPolicy());
		rootElem.setAttribute("sign", getPgpSign() ? "true" : "false");
		rootElem.setAttribute("encrypt", getPgpEnc() ? "true" : "false");
		rootElem.setAttribute("compress", getPgpCompress() ? "true" : "false");
		rootElem.setAttribute("compressionAlgorithm", getPgpCompressionAlgo());
		rootElem.setAttribute("asciiArmour", getPgpAsciiArmor() ? "true" : "false");

		ul = getFile(); 
		if (ul != null) {
 			rootElem.setAttribute("_file", ul.getGUID());
 			descr.getFiles().put(ul.getGUID(), ul); 			
 		}			
		
		BCFtpsConstant sm = getSecureMode();
		if (sm != null) rootElem.setAttribute("secureMode", sm.toString());
		// Only the credential names are exported, and each attribute is left out when its
		// credential is unset.
		ICredential cred = getRemoteServerIdentity();
		if (cred != null ) rootElem.setAttribute("SSLServerCredentialName", cred.getName());
		cred = getAuthenticationIdentity();
		if (cred != null ) rootElem.setAttribute("authenticationCredentialName", cred.getName());
		// defaultExport runs after all specific attributes, and the element is appended to the
		// parent last, so it is attached only once it is complete.
		rootElem.setAttribute("FtpScriptsEngine", getScriptsEngine().toString());
		defaultExport(rootElem,descr);
		if (element!=null) element.appendChild(rootElem);

		return rootElem;
	}
}

/*
 * Models an FTPS transport as an FTP transport with TLS settings on top: a secure mode and two
 * key-store credentials, the remote server's certificate and the local private key used for
 * authentication. Each credential is kept twice, as the inherited cert or key reference that the
 * getters read and as a named property, so each setter writes both. exp writes the inherited FTP,
 * scheduling, retry and PGP settings plus these TLS fields as attributes of an FtpsTransport
 * element. It also registers any attached file with the export descriptor and then hands over to
 * defaultExport.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCFtpConstant;
import com.tibco.ax.fw.cfg.common.BCFtpsConstant;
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

public class OmFtpsTransport extends OmFtpTransport implements IFtpsTransport {

	/**
	 * Type id taken from the FTPS transport type; the no-argument and aliased constructors pass it
	 * on, while the protected ones let a subclass supply its own id.
	 */
	public static final String CID = BCTransportType.FTPS.toString();

	public OmFtpsTransport() {
		this(CID);
	}

	protected OmFtpsTransport(String cid) {
		super(cid);
	}

	public OmFtpsTransport(OmStoreItem parent, String alias) {
		this(parent, alias, CID);
	}

	protected OmFtpsTransport(OmStoreItem parent, String alias, String cid) {
		super(parent, alias, cid);
	}

	@Override
	public BCTransportType getFlavor() {
		return BCTransportType.FTPS;
	}

	@Override
	public ICertificateCredential getRemoteServerIdentity() {
		return (ICertificateCredential)getCert();
	}

	@Override
	public void setRemoteServerIdentity(ICertificateCredential cred) {
		// The cast means only key-store items are accepted; any other credential implementation
		// fails here with a ClassCastException before the property is set.
		setCert((OmKeyStoreItem)cred);
		setProperty("SSLServerCredentialName", cred);
	}

	@Override
	public IPrivateKeyCredential getAuthenticationIdentity() {
		return (IPrivateKeyCredential)getKey();
	}

	@Override
	public void setAuthenticationIdentity(IPrivateKeyCredential cred) {
		setKey((OmKeyStoreItem)cred);
		setProperty("authenticationCredentialName", cred);
	}

	@Override
	public void setSecureMode(BCFtpsConstant mode) {
		setProperty("secureMode", MiscUtil
				.nullToBlank(mode));
	}

	@Override
	public BCFtpsConstant getSecureMode() {
		IPropertyValue pv = getPropertyByName("secureMode");
		// The property lookup guards the parse: with no secureMode property stored the result is
		// null, otherwise the stored string is converted back to the constant.
		return pv == null ? null : BCFtpsConstant.fromString(asString("secureMode"));
	}

	@Override
	public Element exp(Element parent, XDesc caller) throws B2BException {
		Element me = getExportRoot(parent, "FtpsTransport");
		
		me.setAttribute("username", this.getUsername());
		// The password is written through MiscUtil.encodeClearText rather than as it is stored.
		me.setAttribute("password", MiscUtil.encodeClearText(this.getPassword()));
		me.setAttribute("maskOption", this.getMaskOption().toString());
		BCFtpConstant transferMode = this.getTransferMode();
		// Optional values such as the transfer mode, scripts file, secure mode and both
		// credentials only become attributes when set, so an absent attribute on export means the
		// value was null.
		if (transferMode != null) {
			me.setAttribute("FtpTransferMode", transferMode.toString());
		}
		me.setAttribute("FtpMaskProperties", this.getMaskProperties());
		OmUploadedFile upload = (OmUploadedFile)this.getScriptsFile();
		if (upload != null) {
			me.setAttribute("FtpScriptsFile", upload.getName());
		}
		me.setAttribute("StartTime", Long.toString(this.getStartTime()));
		me.setAttribute("EndTime", Long.toString(this.getEndTime()));
		me.setAttribute("FtpGetPollingInterval", Long.toString(this.getPollingInterval()));
		me.setAttribute("FtpGetIfFileDeleteOk", this.getDeleteRemoteFile() ? "true" : "false");
		me.setAttribute("IncludeFileFullPath", this.getFullFilePath() ? "true" : "false");
		me.setAttribute("retryCount", Long.toString(this.getRetryCount()));
		me.setAttribute("retryInterval", Long.toString(this.getRetryInterval()));
		me.setAttribute("requirePgpProcessing", this.isRequirePgpProcessing() ? "true" : "false");
		me.setAttribute("pgpInboundPolicy", this.getPgpInboundPolicy());
		me.setAttribute("sign", this.getPgpSign() ? "true" : "false");
		me.setAttribute("encrypt", this.getPgpEnc() ? "true" : "false");
		me.setAttribute("compress", this.getPgpCompress() ? "true" : "false");
		me.setAttribute("compressionAlgorithm", this.getPgpCompressionAlgo());
		me.setAttribute("asciiArmour", this.getPgpAsciiArmor() ? "true" : "false");
		upload = this.getFile();
		if (upload != null) {
			// The attachment is referenced by GUID and also put into the descriptor's file map
			// under that GUID, so the descriptor holds the file under the same key the attribute
			// names.
			me.setAttribute("_file", upload.getGUID());
			caller.getFiles().put(upload.getGUID(), upload);
		}
		BCFtpsConstant secureMode = this.getSecureMode();
		if (secureMode != null) {
			me.setAttribute("secureMode", secureMode.toString());
		}
		ICredential cred = this.getRemoteServerIdentity();
		if (cred != null) {
			me.setAttribute("SSLServerCredentialName", cred.getName());
		}
		cred = this.getAuthenticationIdentity();
		if (cred != null) {
			me.setAttribute("authenticationCredentialName", cred.getName());
		}
		
		defaultExport(me, caller);
		
		if (parent != null) {
			parent.appendChild(me);
		}
		return me;
	}

}

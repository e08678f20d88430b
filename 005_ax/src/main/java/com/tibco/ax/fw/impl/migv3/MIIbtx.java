/*
 * Gathers the string and ref name/value pairs of one inbound transport assoc, then applies them
 * when that assoc ends. realize finds the binding's inbound transport of the stated type and sets
 * its enabled flag. It then walks the remaining pairs, renaming FTP and file keys to property
 * names and turning some values into seconds, decoded passwords, mask options or uploaded files.
 * Each pair ends up on a typed setter, the email aliases, or a generic property, and most applied
 * settings are written to the report.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCNameUsedException;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmKeyStoreItem;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MIIbtx extends MISaxBase {
	public MIIbtx(String id, XmlHandlerBase backToHandler) {
		super(backToHandler);
		m_id = id;
	}

	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		String v = (String) atts.get("value");
		// A repeated name overwrites its earlier value, so only the last one reaches realize.
		if (("string".equals(ln) || "ref".equals(ln)) && !"assocType".equals(id)) {
			m_flds.put(id, v);
		}
	}

	protected void endXmle(String ln, String data) {
		if ("assoc".equals(ln)) {
			// realize must run before reset_assoc, while the fields gathered for this assoc are
			// still in m_flds.
			realize();
			reset_assoc(ln);
		}
	}

	private void realize() {
		IProtocolBindingView pbv = pb().getView(lp());
		// Removing transportType here keeps it out of the property loop below; an FTP type, in any
		// case, ends the method with nothing applied.
		String tt = (String) m_flds.remove("transportType");
		if ("FTP".equalsIgnoreCase(tt))
			return;
		
		boolean isFtpGet = false;
		boolean isFile = false;
		IChannelInfo ci = pbv.getInboundTransportByType(BCTransportType.fromString(tt));
		IHttpsTransport h = ci instanceof IHttpsTransport ? (IHttpsTransport) ci: null;
		// If the binding has no inbound transport of this type, none of the gathered fields are
		// applied.
		if (ci == null)
			return;
		isFtpGet = ci instanceof IFtpTransport;
		isFile = ci instanceof IFileTransport;
		
		// process transport level.
		String t = (String) m_flds.remove("transportEnabled");
		// Boolean.valueOf yields true only for "true" in any letter case, so a missing field
		// disables the transport.
		ci.setEnabled(Boolean.valueOf(t).booleanValue());
		 
		// The report line needs exactly lowercase "true".
		if ("true".equals(t)) {
			MIWriteToReport.printHeading2ln(tt,t);
		 }

		for (Iterator it = m_flds.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry me = (Map.Entry)it.next();
			String k = (String) me.getKey();
			String v = (String) me.getValue();
			Object o;
			// obj starts as the raw string and is replaced when a branch converts the value; it is
			// what the generic setters receive.
			Object obj = v;
			// The credential is looked up by name and set only on an HTTPS transport; in every
			// case the entry is consumed here.
			if ("authenticationCredentialName".equals(k)) {
				if (h != null) {
					if ((o = pp().getCredentialByName(v)) != null) {
						h.setRemoteServerIdentity((ICertificateCredential)o);	
						MIWriteToReport.printHeading2ln(k,v);
					}
				}
				
				continue;
			}
			
			// For FTP get transports the source names are mapped to property keys, and some values
			// are converted before the shared handling below.
			if (isFtpGet) {
				if ("ftpGetURL".equals(k))
					k ="URL";
				if ("ftpGetUserName".equals(k))
					k ="username";
				// Both polling interval spellings end up as the same property key.
				if ("pollingInterval".equals(k))
					k = "FtpGetPollingInterval";
				if ("ftpGetPollingInterval".equals(k))
					k = "FtpGetPollingInterval";
				if ("schedulerStartTime".equals(k)){
					k = "StartTime";
					obj = new Integer(hhmmToSecs(v));
				}
				if ("schedulerStopTime".equals(k)) {
					k = "EndTime";
					obj = new Integer(hhmmToSecs(v));
				}
				if ("ftpGetPassword".equals(k)) {
					k = "password";
					obj = decodePWD(v);
				}
				// Any value other than UploadScripts selects FILEMASK; the entry is consumed and
				// never reported.
				if ("maskOrScriptsOption".equals(k)) {
					BCIOMaskOption opt = BCIOMaskOption.FILEMASK;
					if ("UploadScripts".equals(v))
						 opt = BCIOMaskOption.SCRIPTS;
					
					if (ci instanceof IFtpTransport) {
						IFtpTransport ff = (IFtpTransport) ci;
						ff.setMaskOption(opt);
					}
					
					k = null;
					continue;
				}
				
				if ("ftpGetIfFileDeleteOk".equals(k))
					k = "FtpGetIfFileDeleteOk";
				if ("includeFileFullPath".equals(k))
					k = "IncludeFileFullPath";
				if ("ftpGetTransferMode".equals(k))
					k = "FtpTransferMode";
				// The mask text goes straight to the FTP transport and is not stored as a generic
				// property.
				if ("inputFtpFileMask".equals(k)) {
					k = "FtpMaskProperties";
					if (ci instanceof IFtpTransport) {
						IFtpTransport ff = (IFtpTransport) ci;
						ff.setMaskProperties(v);
					}
					continue;
				}
				
				// The name is resolved through findGUID and then the uploaded file catalog; an
				// empty result or no matching file leaves the scripts file unchanged.
				if ("uploadFtpScripts".equals(k)) {
					k = "FtpScriptsFile";
					v = findGUID(v);
					if (StringUtils.isNotEmpty(v)) {
						obj = repo().getCommonStore().getUploadedFileCatalog().getUploadedFileByName(v);
					} else {
						obj = null;
					}
					if (obj != null) {
						if (ci instanceof IFtpTransport) {
							IFtpTransport ff = (IFtpTransport) ci;
							ff.setScriptsFile((IUploadedFile) obj );
						}
					}
					continue;
				}
			} else if (isFile) {
				if ("maskOption".equals(k)) {
					BCIOMaskOption opt = BCIOMaskOption.FILEMASK;
					if ("UploadScripts".equals(v))
						 opt = BCIOMaskOption.SCRIPTS;
					
					if (ci instanceof IFileTransport) {
						IFileTransport ff = (IFileTransport) ci;
						ff.setMaskOption(opt);
					}
					
					k = null;
					continue;
				}

				// Empty mask text leaves the existing mask properties as they are.
				if ("FileMaskProperties".equals(k)) {
					if (StringUtils.isNotEmpty(v)) {
						if (ci instanceof IFileTransport) {
							IFileTransport ff = (IFileTransport) ci;
							ff.setFileMaskProperties(v);
						}
					}
					k = null;
					continue;
				}
				
				if ("FileScriptsFile".equals(k)) {
					k = "FileScriptsFile";
					v = findGUID(v);
					if (StringUtils.isNotEmpty(v)) {
						obj = repo().getCommonStore().getUploadedFileCatalog().getUploadedFileByName(v);
					} else {
						obj = null;
					}
					if (obj != null) {
						if (ci instanceof IFileTransport) {
							IFileTransport ff = (IFileTransport) ci;
							ff.setScriptsFile((IUploadedFile) obj);
						}
					} 
					continue;
				}

			}

			
			// Renaming routes this entry to the inbound email alias handling below.
			if ("validEmailAddresses".equals(k))
				k = "listOfAllowableEmailAliases";
			if (k != null && k.startsWith("__pwd__")==true) // ignore __pwd__ values for the passwords
				k = null;
			// The URL goes through setUrl; clearing k keeps it out of the generic setters and the
			// report.
			if ("URL".equals(k)) {
				ci.setUrl(v);
				v = ci.getUrl();
				k = null;
			}
			if (k != null) {
				if ("listOfAllowableEmailAliases".equals(k)) {
					if (obj instanceof String) {
						try {
							// A name already used elsewhere only produces a warning, and the loop
							// goes on with the next field.
							ep().setInboundEmailMonikers(obj.toString());
						} catch (BCNameUsedException e) {
							MIWriteToReport.printWarning("cannot set " + obj.toString() + " into inbound transport email Aliases. Caused: it's already existed in other protocol");
						}
					}
				} else {
					// Uploaded files, private keys and certificates go to their own setters by the
					// runtime type of obj; any other value, including an Integer or a decoded
					// password, becomes a named property.
					OmChannelInfo cc = (OmChannelInfo) ci;
					if (obj instanceof IUploadedFile)
						cc.setFile((OmUploadedFile) obj);
					else if (obj instanceof IPrivateKeyCredential)
						cc.setKey((OmKeyStoreItem) obj);
					else if (obj instanceof ICertificateCredential)
						cc.setCert((OmKeyStoreItem) obj);
					else 
						ci.setProperty(k, obj);
				}
				// Only the key "password" is masked in the report.
				MIWriteToReport.printHeading2ln(k, "password".equals(k) ? "********" : obj);
			}
		}

	}



	/**
	 * Filled by startXmle; realize removes transportType and transportEnabled before looping over
	 * what is left.
	 */
	private Map m_flds = new HashMap();
	private String m_id;
}

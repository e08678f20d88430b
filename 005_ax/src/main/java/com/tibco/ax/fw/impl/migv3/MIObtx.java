/*
 * Builds one transport channel from the settings of a single assoc element. startXmle stores each
 * string or ref name and value pair in m_flds, skipping assocType. When the assoc closes, realize
 * turns the id and fields into a channel added through ep() and binds it in the protocol binding
 * view of lp(). It then applies the remaining fields as AS2 ids, credentials, scripts files, mask
 * properties or plain channel properties. Keys are removed from m_flds as they are used, so they
 * never reach the property loop.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.common.ISmtpTransport;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MIObtx extends MISaxBase {

	public MIObtx(String id, XmlHandlerBase backToHandler) {
		super(backToHandler);
		m_id = id;
	}

	@Override
	protected void startXmle(String ln, Map atts) {
		String id = (String)atts.get("name");
		String value = (String)atts.get("value");
		if(("string".equals(ln) || "ref".equals(ln)) && !("assocType".equals(id))) {
			// A repeated name overwrites the earlier value, so the last one wins.
			m_flds.put(id, value);
		}
	}

	@Override
	protected void endXmle(String ln, String data) {
		if("assoc".equals(ln)) {
			realize();
			reset_assoc(ln);
		}
	}
	
	private void realize() {
		// name keeps the id as read, for the report and the RosettaNet prefix checks, while m_id
		// becomes the channel name.
		String name = m_id;
		// Replacement happens only when the first escape appears after the first character, so
		// a%2Eb becomes a.b, but an id starting with %2E stays as is.
		if( m_id != null && m_id.indexOf( "%2E" ) > 0 ){
		    m_id = StringUtil.strstr( m_id, "%2E", "." );
		}
		if("RosettaNet".equals(ep().getName())) {
			// RosettaNet entries whose id holds |testError after the first character are skipped
			// whole: no channel and no report line.
			if(m_id.indexOf("|testError") > 0) {
				return;
			}
			// Example: default_RNIF20|test|X becomes rnif20/test/X.
			m_id = StringUtil.strstr(m_id, "|", "/");
			m_id = StringUtil.strstr(m_id, "default_RNIF11", "rnif11");
			m_id = StringUtil.strstr(m_id, "default_RNIF20", "rnif20");
		}
		// transportType is removed so that the property loop never sets it on the channel.
		String transportType = (String)m_flds.remove("transportType");
		IChannelInfo channel = null;
		// A RosettaNet entry without a URL gets no channel; channel then stays null, and every
		// instanceof check below is false for it.
		if (!"RosettaNet".equals(ep().getName()) || !StringUtils.isEmpty((String)m_flds.get("URL"))) {
			channel = ep().addTransport(m_id, BCTransportType.fromString(transportType));
		}
		boolean http = channel instanceof IHttpTransport;
		IHttpsTransport httpsTransport = (channel instanceof IHttpsTransport)?(IHttpsTransport)channel:null;
		IProtocolBindingView bindingView = pb().getView(lp());
		
		String maskOption = (String)m_flds.remove("maskOption");
		

		if(ep().getName().equals("EZComm")) {
			if (channel instanceof ISmtpTransport) {
				ISmtpTransport smptTransport = (ISmtpTransport) channel;
				smptTransport.setSubject("tibXML:");
			}			
		}

		// Any non-empty mask option other than UploadScripts, in any letter case, gives FILEMASK;
		// it is applied only to file and FTP channels.
		if(StringUtils.isNotEmpty(maskOption)) {
			BCIOMaskOption opt = BCIOMaskOption.FILEMASK;
			if("UploadScripts".equalsIgnoreCase(maskOption)) {
				opt = BCIOMaskOption.SCRIPTS;
			}

			if (channel instanceof IFileTransport) {
				IFileTransport fileTransport = (IFileTransport) channel;
				fileTransport.setMaskOption(opt);
			} else if (channel instanceof IFtpTransport) {
				IFtpTransport ftpTransport = (IFtpTransport) channel;
				ftpTransport.setMaskOption(opt);
			}
		}

		MIWriteToReport.printHeading3(name);

		if(ep().getName().equals("RosettaNet")) {
			IChannelInfo primary = null;
			if(channel != null) {
				// The prefix checks use the original name, since m_id has already been rewritten
				// with slashes.
				if(name.startsWith("default_RNIF11|production|") || name.startsWith("default_RNIF20|production|")) {
					if((primary = bindingView.getPrimaryTransport()) != null) {
					    	String primaryName = primary.getName();
						// An existing primary is kept only when it is itself a RosettaNet
						// production channel; any other primary is replaced by this channel if it
						// has a URL.
						if(!(primaryName.startsWith("rnif11/production/") || primaryName.startsWith("rnif20/production/"))) primary = null;
					}
					if(primary == null) {
						if(StringUtils.isNotEmpty((String)m_flds.get("URL")))
							bindingView.setPrimaryTransport(channel);
					}
				}
				else if(name.startsWith("default_RNIF11|productionError|") || name.startsWith("default_RNIF20|productionError|")) {
					// The first production error channel with a URL becomes the error transport,
					// and later ones leave it unchanged.
					if(bindingView.getErrorTransport() == null) {
						if(StringUtils.isNotEmpty((String)m_flds.get("URL")))
							bindingView.setErrorTransport(channel);
					}
				}
				else if( (name.startsWith("default_RNIF11|test|") || name.startsWith("default_RNIF20|test|")) && bindingView.getBackupTransport() == null) {
					// Test channels fill the backup slot the same way: the first one with a URL
					// wins.
					if(StringUtils.isNotEmpty((String)m_flds.get("URL")))
						bindingView.setBackupTransport(channel);
				}
			}
		}
		else {
			// Outside RosettaNet the flag is removed so it is not set as a property; for
			// RosettaNet, isDefault stays in m_flds and goes through the loop like any other
			// field.
			String isDefault = (String)m_flds.remove("isDefault");
			if("true".equals(isDefault)) {
				bindingView.setPrimaryTransport(channel);
			}
		}
		// Each remaining field is reported and then handled by the first matching rule below;
		// fields not taken by a continue end up as channel properties.
		Iterator it = m_flds.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();
			// Stored escapes are undone, e.g. "a&quot;b" becomes a"b.
			value = StringUtil.strstr(value, "&quot;", "\"");
			value = StringUtil.strstr(value, "&bslash;", "\\");

			// AS2 identifiers are either referenced if they already exist or created and then used.

			if ("URL".equals(key) && channel != null)
			{
				// The value is read back after setting, so the report and later steps see the URL
				// as the channel holds it.
				channel.setUrl(value);
				value = channel.getUrl();
			}

			// Passwords and __pwd__ fields show as asterisks in the report.
			boolean secret = "password".equals(key) || (key != null && key.startsWith("__pwd__"));
			MIWriteToReport.printHeading3ln(key, secret ? "********" : value);

			if (http && StringUtils.isNotEmpty(value))
			{
				IDomainType domainType = repo().getPProfileStore().getDomainTypeCatalog().getDomainTypeByName("AS2_ID");
				String grammarName = ep().getGrammar().getName();

				IDomainId domainId;
				IEnabledProtocol lep;

				if ("httpAs2From".equals(key) || "HttpsAs2From".equals(key))
				{
					// Example: an AS2 id already held only by another profile makes isDomainIDUsed
					// true, so nothing is added and domainId stays the null lookup result; no
					// default is set then.
					domainId = lp().getDomainIdByName("AS2_ID", value);	//See if it exists under local participant
					if (!isDomainIDUsed(domainType,value))
						domainId = lp().addDomainId(domainType, value);
					
					// Besides the enabled protocol's default, the binding found by grammar name on
					// ba() gets the id and is marked to override the base.
					if ((lep = lp().getEnabledProtocolByName(grammarName)) != null && domainId != null)
					{
						lep.setDefaultAS2DomainId(domainId);	//Default the base EB
						IProtocolBindingView bindingView2 = ba().getBindingByName(grammarName).getView(lp());
						bindingView2.setAS2DomainIdentity(domainId);
						bindingView2.setOverrideBase(true);
					}
				}
				else if ("httpAs2To".equals(key) || "HttpsAs2To".equals(key))
				{
					domainId = pp().getDomainIdByName("AS2_ID", value); //Look up from the partner, then create the ID if it isn't used yet
					if (!isDomainIDUsed(domainType,value))
						domainId = pp().addDomainId(domainType, value);

					if (ep() != null && domainId != null)
						ep().setDefaultAS2DomainId(domainId); //sets the default AS2 id on the EB
				}
			}

			if("SSLServerCredentialName".equals(key)) {
				Object credential;
				// The server credential comes from pp() and the authentication credential from
				// lp(); each is set only on an HTTPS channel and only when it has the expected
				// credential type, and neither key becomes a property.
				if(httpsTransport != null && ((credential = pp().getCredentialByName(value)) instanceof ICertificateCredential)) {
					httpsTransport.setRemoteServerIdentity((ICertificateCredential)credential);
				}
				continue;
			}
			else if("authenticationCredentialName".equals(key)) {
				Object credential;
				if(httpsTransport != null && ((credential = lp().getCredentialByName(value)) instanceof IPrivateKeyCredential)) {
					httpsTransport.setAuthenticationIdentity((IPrivateKeyCredential)credential);
				}
				continue;
			}
			else if("FileScriptsFile".equals(key) || "FtpScriptsFile".equals(key)) {
				if(StringUtils.isNotEmpty(value)) {
					// The stored value goes through findGUID before the uploaded file is looked up
					// under that name; an unknown name sets nothing.
					value = findGUID(value);
					IUploadedFile uploadedFile = repo().getCommonStore().getUploadedFileCatalog().getUploadedFileByName(value);
					if(uploadedFile != null) {
						if(channel instanceof IFileTransport) {
							IFileTransport fileTransport = (IFileTransport)channel;
							fileTransport.setScriptsFile(uploadedFile);
						}
						else if(channel instanceof IFtpTransport) {
							IFtpTransport ftpTransport = (IFtpTransport)channel;
							ftpTransport.setScriptsFile(uploadedFile);
						}
					}
				}
				continue;
			}
			else if("FtpMaskProperties".equals(key) || "FileMaskProperties".equals(key)) {
				if(StringUtils.isNotEmpty(value)) {
					if(channel instanceof IFileTransport) {
						IFileTransport fileTransport = (IFileTransport)channel;
						fileTransport.setFileMaskProperties(value);
					}
					else if(channel instanceof IFtpTransport) {
						IFtpTransport ftpTransport = (IFtpTransport)channel;
						ftpTransport.setMaskProperties(value);
					}
				}
				continue;
			}
			else if(key.startsWith("__pwd__")) {
				key = null;
			}
			else if(key.equals("password")) {
				value = decodePWD(value);
			}
			// When setting a property throws, including when channel is null, the exception is
			// caught and the loop goes on with the remaining fields.
			try {
				if(key != null) {
					key = checkTxPropertyName(key);
					channel.setProperty(key, value);
				}
			} catch(Exception e) {
				// properties the channel can't take are skipped
			}
		}
	}

	//When passing in an AS2 ID, check whether it is already used by a profile, the local participant
	//or the partner; in any of these cases return true.

	private boolean isDomainIDUsed(IDomainType domainType, String value)
	{
		IParticipant participant = repo().getPProfileStore().getProfileByDomainId(domainType,value);
		if (participant != null)
			return true;

		if ((lp().getDomainIdByName(domainType.getName(), value) != null))
			return true;
		
		if ((pp().getDomainIdByName(domainType.getName(), value) != null))
			return true;

		return false;
	}
	
	/**
	 * Maps HTTPS property names onto their HTTP counterparts, e.g. HttpsCanSign to httpCanSign.
	 * The match is exact, so the leading letter case must be as listed, and any other key is
	 * returned unchanged.
	 */
	private String checkTxPropertyName(String key) {
		if("HttpsMimeSubject".equals(key)) {
			key = "httpMimeSubject";
		}
		else if("httpsIsNRRequired".equals(key)) {
			key = "httpIsNRRequired";
		}
		else if("HttpsCanSign".equals(key)) {
			key = "httpCanSign";
		}
		else if("HttpsCanEncrypt".equals(key)) {
			key = "httpCanEncrypt";
		}
		else if("HttpsCanCompress".equals(key)) {
			key = "httpCanCompress";
		}
		else if("HttpsCompressionChoice".equals(key)) {
			key = "httpCompressionChoice";
		}
		else if("HttpsRequestReceipt".equals(key)) {
			key = "httpRequestReceipt";
		}
		else if("HttpsReturnReceiptURL".equals(key)) {
			key = "httpReturnReceiptURL";
		}
		else if("httpsReceiptTimeout".equals(key)) {
			key = "httpReceiptTimeout";
		}
		return key;
	}
	
	private Map m_flds = new HashMap();
	private String m_id;
}

/*
 * Base for per-transport outbound settings: it keeps the channel URL, transport type, proxy, audit
 * handles and message context, and subclasses add their own configuration. sCreateConfigTrWrapper
 * picks the subclass from the channel's flavor. maskFilename expands filename masks using values
 * from the message context. The context-based constructor copies the audit handles from the
 * context; the URL/type constructor leaves the context, proxy and audit fields null.
 */
package com.tibco.ax.fw.runtime.transport;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IEbicsTransport;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.IFtpsTransport;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.common.IInboxTransport;
import com.tibco.ax.fw.cfg.common.ISfWsTransport;
import com.tibco.ax.fw.cfg.common.ISmtpTransport;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.outbound.transport.MaskGenerator;
import com.tibco.ax.fw.runtime.outbound.transport.file.FileConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.ftp.FtpPutConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.ftp.FtpsPutConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.http.EbicsConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpsConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.sfws.SfwsConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.smtp.SmtpConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.sshftp.SshFtpPutConfigWrapper;
import com.tibco.ax.fw.runtime.transport.recovery.RecoveryIdentifier;
import com.tibco.ax.fw.util.BCTrace;

import java.util.HashMap;

/**
 * Base class for transport config wrapper classes.
 *   
 */
public abstract class TransportConfigWrapper implements RuntimeConstants {
	
	protected String mUrl;
	protected BCTransportType mType;
	protected IProxyInfo mProxyInfo;
	protected ILogAccess mLogHandle;
	protected AuditTransactionContext mAuditContext;
	protected AuditTransactionEntry mAuditEntry;
	protected MessageContext mCtx;
	/**
	 * Management-message flag; both constructors start it false and only setMgmtMsg changes it.
	 */
	protected boolean bMgmtMsg;

	protected TransportConfigWrapper(String url,BCTransportType type) {
		
		bMgmtMsg = false;
		mUrl = url;
		mType = type;
	}
	
	/**
	 * trInfo supplies the URL, flavor and preferred proxy. msgContext must be non-null because
	 * setAuditInfo reads from it.
	 */
	protected TransportConfigWrapper(MessageContext msgContext, IChannelInfo trInfo) {
		
		bMgmtMsg = false;
		mCtx = msgContext; 
		mUrl = trInfo.getUrl();
		mType = trInfo.getFlavor();
		mProxyInfo = trInfo.getPreferredProxy();
		setAuditInfo(msgContext);
	}

	/**
	 * HTTP and AS2 HTTP share HttpConfigWrapper, and HTTPS, HTTPSCA, AS2 HTTPS and MFT external
	 * share HttpsConfigWrapper. INBOX reuses SfwsConfigWrapper. A flavor without a branch, or an
	 * FTP or FTPS channel not configured for PUT, returns null, so callers must check the result.
	 */
	public static TransportConfigWrapper sCreateConfigTrWrapper(MessageContext msgContext, IChannelInfo configTr, BCTrace trace) {
	
		TransportConfigWrapper wrapper = null;

		BCTransportType trFlavor = configTr.getFlavor();

		if (trFlavor.equals(BCTransportType.HTTP) || trFlavor.equals(BCTransportType.AS2_HTTP)) {
			
			wrapper = new HttpConfigWrapper(msgContext, (IHttpTransport) configTr);
		} else if (trFlavor.equals(BCTransportType.HTTPS) || trFlavor.equals(BCTransportType.HTTPSCA) || trFlavor.equals(BCTransportType.AS2_HTTPS)
				|| trFlavor.equals(BCTransportType.MFT_EXTERNAL)) {
			
			wrapper = new HttpsConfigWrapper(msgContext, (IHttpsTransport) configTr);
		} else if (trFlavor.equals(BCTransportType.FTP) && ((IFtpTransport) configTr).isConfiguredForPUT()) {

			// Reached only for the FTP flavor with PUT configured; the && in the condition keeps
			// the IFtpTransport cast from running on other flavors.
			wrapper = new FtpPutConfigWrapper(msgContext, (IFtpTransport) configTr, trace);
		} else if (trFlavor.equals(BCTransportType.FTPS) && ((IFtpsTransport) configTr).isConfiguredForPUT()) {
			
			wrapper = new FtpsPutConfigWrapper(msgContext, (IFtpsTransport) configTr, trace);			
		} else if (trFlavor.equals(BCTransportType.FILE)) {

			wrapper = new FileConfigWrapper(msgContext, (IFileTransport) configTr);
		} else if (trFlavor.equals(BCTransportType.SMTP) || trFlavor.equals(BCTransportType.AS1_EMAIL)) {
			
			wrapper = new SmtpConfigWrapper(msgContext, (ISmtpTransport) configTr);
		} else if (trFlavor.equals(BCTransportType.SSHFTP)) {
			
			wrapper = new SshFtpPutConfigWrapper(msgContext, (ISshFtpTransport) configTr, trace);
		} else if (trFlavor.equals(BCTransportType.SFWS)) {
			
			wrapper = new SfwsConfigWrapper(msgContext, (ISfWsTransport) configTr);
		} else if (trFlavor.equals(BCTransportType.EBICS)) {
		
			wrapper = new EbicsConfigWrapper(msgContext, (IEbicsTransport) configTr);
		} else if (trFlavor.equals(BCTransportType.INBOX)) {
			
				wrapper = new SfwsConfigWrapper(msgContext, (IInboxTransport) configTr);
			}

		return wrapper;
	}

	/**
	 * Puts HostName, TpName, TransactionID and OperationID from the message context into a token
	 * map and passes it with the filename to MaskGenerator.unmask. It needs mCtx, so wrappers
	 * built with the URL/type constructor cannot use it.
	 */
	public String maskFilename(String filename) {
		HashMap masks = new HashMap();
		String host = mCtx.getFromParticipantName();
		String partner = mCtx.getToParticipantName();

		masks.put("HostName", host);
		masks.put("TpName", partner);
		masks.put("TransactionID", mCtx.getTransactionID());

		String opid = mCtx.getOperationID();
		masks.put("OperationID", opid);

		//For filename mask extensions.
		if (filename.indexOf("ShortOperationID") != -1) {
			// The operation name is looked up only when the filename mentions ShortOperationID, so
			// other masks need no configuration read.
			String name = mCtx.getConfigReader().getOperationById(opid).getOperationName();
			masks.put("ShortOperationID", name);
		}

		return MaskGenerator.unmask(filename, masks);
	}
	
	public String getUrl(){	return mUrl; }

	public BCTransportType getType(){ return mType; }

	public IProxyInfo getProxyInfo(){ return mProxyInfo; }

	public void setProxyInfo(IProxyInfo proxyInfo){ mProxyInfo = proxyInfo; }

	/**
	 * Overwrites all three audit fields from msgContext. It can be called after construction,
	 * including on wrappers from the URL/type constructor, which never set these fields.
	 */
	public void setAuditInfo(MessageContext msgContext) {

		mLogHandle = msgContext.getAuditHandle();
		mAuditContext = msgContext.getAuditContext();
		mAuditEntry = msgContext.getAuditEntry();
	}
	
	/**
	 * Returns null instead of failing when no context was given; getRecoveryIdentifier below
	 * follows the same rule.
	 */
	public String getTransactionID(){ return mCtx == null ? null:mCtx.getTransactionID(); }

	public boolean isMgmtMsg(){	return bMgmtMsg; }

	public void setMgmtMsg(boolean mgmt){ bMgmtMsg = mgmt; }
	
	public RecoveryIdentifier getRecoveryIdentifier(){ return mCtx == null ? null:mCtx.getRecoveryIdentifier(); }

	public MessageContext getMessageContext() { return mCtx; }
}

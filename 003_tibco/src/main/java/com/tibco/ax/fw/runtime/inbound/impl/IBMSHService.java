/*
 * Receives an inbound partner message and steers it through the service stages. The constructor
 * works out a message service type from the gateway transport and picks a protocol handler (this
 * class for the plain cases). Each stage then delegates to that handler through IBMSH.
 * Pre-processing runs in passes keyed by the loop count: pass 0 counts and publishes the message
 * and schedules an asynchronous fetch or copy of a referenced file; pass 1 resolves partners, the
 * transaction context, audit checks and authentication; later passes let the handler build the
 * sync reply. The stages share the message context, mSyncReply and mDMZConfirmation, and report
 * progress as int hint bits. Failures are audited, raised as GtwyRuntimeException with a status
 * code, and turned into an ErrorReply by processError.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.be.BERuntimeExtension;
import com.tibco.ax.be.bean.BEMsgSubject;
import com.tibco.ax.fw.cfg.common.BCRepositoryConnException;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.opns.IProtocolSettingsMeta;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.IMessageAttachment;
import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.ediint.util.EDIINTFileUtil;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.auth.IServiceAuthenticator;
import com.tibco.ax.fw.runtime.auth.LdapAuthHelper;
import com.tibco.ax.fw.runtime.bcws.impl.BCWSRegistryFactory;
import com.tibco.ax.fw.runtime.bcws.impl.BCWsException;
import com.tibco.ax.fw.runtime.bcws.impl.ConfigStorePasswordRetriever;
import com.tibco.ax.fw.runtime.bcws.impl.HTTPUserNamePasswordAuthenticator;
import com.tibco.ax.fw.runtime.bcws.impl.IBAbstractWSHandler;
import com.tibco.ax.fw.runtime.impl.AbstractService;
import com.tibco.ax.fw.runtime.impl.AuthenticationException;
import com.tibco.ax.fw.runtime.impl.Confirmation;
import com.tibco.ax.fw.runtime.impl.ErrorReply;
import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.inbound.transport.EMAILTransport;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.MsgDataValidationError;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.transport.Transport;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.runtime.util.AdvisoryUtil;
import com.tibco.ax.fw.runtime.util.LostAndFound;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.runtime.util.SecurityUtil;
import com.tibco.ax.fw.runtime.util.bcediint.BCMIMEAccessImpl;
import com.tibco.ax.fw.runtime.web.ServletHttpTransport;
import com.tibco.ax.fw.soap.BCSOAPException;
import com.tibco.ax.fw.soap.SOAP;
import com.tibco.ax.fw.soap.SOAPFactory;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;
import com.tibco.ax.fw.util.FileUtil;
import com.tibco.ax.fw.util.INTStreamUtils;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.fcp.client.FCPClient;
import com.tibco.ax.fw.webengine.client.ClientException;
import com.tibco.ax.fw.webengine.client.IConstants;
import com.tibco.ax.fw.webengine.client.WebClient;
import com.tibco.pe.util.ThreadPool;
import com.tibco.plugin.runtime.om.transport.gateway.GSFileTransport;
import com.tibco.plugin.runtime.om.transport.gateway.OmFTPGetTransport;
import com.tibco.plugin.runtime.om.transport.gateway.OmFtpDaemonTransport;
import com.tibco.plugin.runtime.om.transport.gateway.OmHttpTransport;
import com.tibco.plugin.runtime.om.transport.gateway.OmPxDaemonTransport;
import com.tibco.plugin.runtime.om.transport.gateway.OmSshDaemonTransport;
import com.tibco.plugin.runtime.om.transport.gateway.OmTcmDaemonTransport;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.wsdl.WSDLException;
import javax.xml.soap.SOAPElement;

/**
 * Implements IBMSH itself so that it can serve as its own handler; every IBMSH method below is the
 * default used when no protocol-specific handler was chosen.
 */
public class IBMSHService extends AbstractService implements IBMSH,
		Serializable {

	static final long serialVersionUID = -2177472384694047573L;

	/**
	 * Set once by inferMsgServiceType. It is one of FILE, EMAIL, AS1, AS2_HTTP, AS2_HTTPS, HTTP,
	 * HTTPS, HTTPSCA, SFWS, SFWS_POLLED, SFTPD, FTPD, PX, TCM or FTP. cleanupService resets it to
	 * null, so no method that compares it may run after cleanup.
	 */
	protected String mMSType;

	/**
	 * Finer label used in error text. It equals mMSType unless set otherwise: AS2_HTTPSCA for AS2
	 * over HTTPSCA, the transport flavor for FTP, or the transport type for SFWS_POLLED.
	 */
	protected String mMSTypeFlavor;

	/**
	 * Target of all stage delegation. It may be this service itself; cleanupService sets it to
	 * null.
	 */
	protected IBMSH mMSHHandler;

	/*
	 * Member variable holding optional SyncReply that will be returned to 
	 * calling DMZ service
	 * To be used only when DMZ decoupled from messaging and business services.
	 */
	protected transient SyncReply mSyncReply;

	/*
	 * Member variable holding optional Confirmation received from the DMZ
	 * service in response to call toward transferMsg.
	 * To be used only when DMZ decoupled from messaging and business services.
	 */
	protected transient Confirmation mDMZConfirmation;

	/**
	 * Constructor.
	 * 
	 */
	public IBMSHService(IBMessageContext context, BCTrace trace) {
		// inferMsgServiceType must run before the dispatch below, because it is what sets mMSType.
		super(context, IBMSHService.class.getName());
		this.inferMsgServiceType(trace);

		// An AS2 message received over HTTPSCA is typed AS2_HTTPS, so it takes the AS2 branch and
		// not the HTTP one.
		if (this.mMSType.equals("AS1") || this.mMSType.equals("EMAIL")) {
			this.mMSHHandler = fetchEmailHandler();
		}
		else
			if (this.mMSType.equals("AS2_HTTP")
					|| this.mMSType.equals("AS2_HTTPS")) {
				this.mMSHHandler = fetchAS2Handler();
			}
			else
				if (this.mMSType.equals("HTTP") || this.mMSType.equals("HTTPS") || this.mMSType.equals("HTTPSCA")) {
					// Computed before the package check, but ignored when the query carries
					// package=naesb. The naesb value takes priority, so the result is read only
					// for other packages: 0 gives the MIME handler, 1 the SOAP handler, and -1 the
					// plain HTTP handler.
					int caqhResult = IBMSHService.isCAQHMessage(context);
					if(isNaesbPackage(context)){
						this.mMSHHandler = fetchNaesbHandler();
					}else{
						if(caqhResult == 0){
							this.mMSHHandler = fetchCAQHMimeHandler();
						}else if(caqhResult == 1){
							this.mMSHHandler = fetchCAQHSOAPHandler();
						}else{
							this.mMSHHandler = fetchHTTPHandler();
						}
					} 
				}
				else
					if (this.mMSType.equals("SFWS")) {
						// The web-service handler comes from the registry. If building it fails,
						// the ServiceException raised by fetchProtocolWSHandler leaves the
						// constructor.
						this.mMSHHandler = fetchBCWSHandler(trace);
					}
					else
						if (this.mMSType.equals("SFWS")) {
							this.mMSHHandler = fetchBCWSHandler(trace);
						}
						// For FileDaemon behavior
						else
							if (this.mMSType.equals("SFTPD") || this.mMSType.equals("FTPD")
									|| this.mMSType.equals("PX") || this.mMSType.equals("TCM")) {
								// All four file daemon types share one handler class, whatever the
								// transport.
								this.mMSHHandler = fetchFileDaemonHandler(trace);
							}
							// For Encrypted FTP behavior
							else
								if (this.mMSType.equals("FTP")) { // IOW trans type is
									// FTPGET
									this.mMSHHandler = IBPGPHandler.expectPGPMessage(context) ? fetchPGPHandler()
											: this;
								}
								else {
									// An FTP message gets the PGP handler only when
									// IBPGPHandler.expectPGPMessage says so. That case, and every
									// type without a branch here (such as FILE and SFWS_POLLED),
									// run with this service as its own handler.
									this.mMSHHandler = this;
								}
	} // end of IBMSHService constructor

	/**
	 * Called once per pass of the pre-processing stage. The pass number from getCurrentLoopCount
	 * selects the work, so the passes must arrive in order 0, 1, 2 and so on. Each pass stores its
	 * result with setCurrentHints and returns the stored value.
	 */
	protected int preProcessMsg(String execStateID, int prevHints) {
		// Starts at zero and is only OR-ed with single bits, so each setCurrentHints below
		// replaces the stored hints instead of adding to them.
		int hints = 0;

		BCTrace trace = getTracer(execStateID);
		if (mMessageContext != null) {
			// Refreshed on every pass before anything reads the transport type from the context.
			mMessageContext.setTransportType(getMsgServiceType());
		}

		try {
			// Raw transport type. It can differ from mMSType: for example, FTPGET becomes FTP, and
			// an HTTP request with AS2 headers becomes AS2_HTTP.
			String msgTrType = ((IBMessageContext) mMessageContext)
					.getTransport().getType();

			// Pass 0 handles receipt and file transfer, pass 1 handles validation and
			// authentication, and any later pass builds the sync reply.
			int loopCnt = this.getCurrentLoopCount(execStateID);
			if (loopCnt == 0) {
				// A failure to update the JMX counter is only logged; it never stops the message.
				try {
					if (JmxServiceContext.getInstance().isEnable()) {
						JmxServiceContext.getInstance().getInteriorController()
								.addInboundReceived(1);
					}
				} catch (Exception e) {
					trace.error(e);
					trace.error("Error: Cann't to count the inbound! ");
				}
				// Runs only on pass 0, so each message is published at most once. It runs before
				// pass 1 sets the operation ID and partners, so those header values may still be
				// null at this point.
				this.sendInboundMsg2Be(trace);

				if (trace.isDebug()) {
					trace.debug("DMZ - MSH job map: "
							+ this.mMessageContext.getRuntimeTransport()
									.getJobID() + " <==> "
							+ trace.getPrefix());
				}

				if (this.mSyncReply != null)
				{ // A SyncReply is already set, no downstream processing
					// A reply is already present, for example one set through setSyncReply. The
					// file transfer is skipped and the hints become 66, which is 0x40 and 0x02
					// together.
					setCurrentHints(execStateID, 66);
					return getCurrentHints(execStateID);
				}
				else // mSyncReply not set
				if (this.getMessageData().isMsgAReference()) {
					// The referenced file is fetched or copied asynchronously;
					// the original is deleted unless it came from a FILE transport
					boolean delorig = !"FILE".equals(msgTrType);
					// When decoupled, only the listed transport types are fetched over the
					// network; other types (EMAIL, FTPGET, SFWS_POLLED) schedule nothing here.
					// Otherwise every type except FTPGET is copied locally. delayExecution comes
					// before schedule so that the stage waits for the thread's callback.
					if (RuntimeBootstrap.sIsDMZDecoupled()) {
						if ("HTTP".equals(msgTrType) || 
								"HTTPS".equals(msgTrType)
								|| "HTTPSCA".equals(msgTrType)
								|| "FILE".equals(msgTrType) || 
								"SFWS".equals(msgTrType)
								|| "SFTPD".equals(msgTrType)
								|| "PX".equals(msgTrType) || "TCM".equals(msgTrType)
								|| "FTPD".equals(msgTrType)) {
							// Fetch msg from gateway server
							delayExecution(execStateID);
							// FetchFileThread downloads the payload through the gateway server's
							// tunnel. On success its handleResult points the message at the new
							// file and returns 32.
							schedule(new FetchFileThread(this, execStateID, delorig));
						}
					} else if (!"FTPGET".equals(msgTrType)) {
						delayExecution(execStateID);
						// CopyFileThread copies the referenced file into a local buffered file
						// and, when delorig is true, deletes the source.
						schedule(new CopyFileThread(this, execStateID, delorig));
					}

					// Determine if MSH should set or modify SyncReply
					if (this.mSyncReply != null) {
						// mSyncReply is checked again here because the error handlers of the
						// scheduled threads (handleFCPFromDMZError, handleCopyFileError) can
						// assign it. hints is still 0, so the stored hints become exactly 2.
						setCurrentHints(execStateID, hints | 2);
						// FILE replies are written back through the shared directory, so the reply
						// object is filled in for that transport.
						if (msgTrType.equals("FILE")) {
							populateSyncReplyForFileTransport(mSyncReply, trace);
						}
					} else if (!isHintSet(execStateID, 32)) {
						// Sets the hints to exactly 0x20, unless bit 32 is already present, in
						// which case the stored value is left as it is.
						setCurrentHints(execStateID, hints | 0x20);
					}
				} else { // Message is not a file reference
					// An inline payload needs no transfer, so the hints are set straight to 0x20.
					setCurrentHints(execStateID, hints = hints | 0x20);
				}
				return getCurrentHints(execStateID);

			} else
				if (loopCnt == 1) {
					// The default validateMessage throws instead of returning false, so with this
					// service as handler, proceed is true whenever the code gets this far.
					boolean proceed = mMSHHandler.validateMessage(execStateID,
							prevHints, trace);
					if (proceed) {
						// An operation ID already on the context wins. Otherwise the transport is
						// asked, with BC/1.0/Notify as the default.
						if (mMessageContext.getOperationID() == null) {
							mMessageContext.setOperationID(fetchOperationID(execStateID,
									prevHints));
						} // Set operation ID
						// Partners must be resolved first: the cancellation check, validation and
						// both authentication steps below all read them.
						prepareMessageContext(execStateID, prevHints, trace);

						// A cancelled transaction skips audit checks and authentication, but still
						// reaches the sync-reply step below.
						if (!cancelTransaction(execStateID, prevHints, trace)) {
							processGsInformation();
							// Checks the binding, the allowed transports and the operation, and
							// writes the RECEIVED_FROM_TP audit entry. It throws a 500
							// GtwyRuntimeException on the first failed check.
							validateAndLogMessageReceived(execStateID, prevHints,
									trace);

							// Basic authentication comes after validation, so a request from an
							// unknown or unbound partner fails with 500 before any 401 can be
							// produced.
							if(needHttpBasicAuthentication()){
								doHttpBasicAuthentication(
										(HttpTransport) ((IBMessageContext) mMessageContext)
												.getTransport(), trace);
							}
							
							// Client certificate authentication for HTTPSCA
							if (msgTrType.equals("HTTPSCA")) {
								// The test uses the raw transport type, so an AS2 message received
								// over HTTPSCA is also checked against the client certificate.
								doClientAuthentication(
										(HttpTransport) ((IBMessageContext) mMessageContext)
												.getTransport(), execStateID, prevHints, trace);
							}
						}
					}

					// Determine if MSH should set or modify SyncReply
					if (this.mSyncReply != null) {
						// Same reply handling as in pass 0. The sync reply may have been set
						// during this pass by handleDMZ paths or error handlers.
						setCurrentHints(execStateID, hints | 2);
						if (msgTrType.equals("FILE")) {
							populateSyncReplyForFileTransport(mSyncReply, trace);
						}
					} else if (!isHintSet(execStateID, 32)) {
						setCurrentHints(execStateID, hints | 0x20);
					}

				} else { // loopCnt >= 2
					// The handler's return value becomes the stored hints. The default
					// createAndSetSyncReply returns 8, which does not have bit 2 set, so FILE
					// population happens only when a handler reports a reply.
					hints = this.mMSHHandler.createAndSetSyncReply(execStateID, prevHints, trace);
					setCurrentHints(execStateID, hints);
					if (isHintSet(execStateID, 2)) {
						if ("FILE".equals(msgTrType))
							populateSyncReplyForFileTransport(mSyncReply, trace);
					}
				}

			// Reached only from pass 1 and later, because pass 0 returns earlier. It records the
			// FCP server address and, for stream-back transports, the gateway ID and the streaming
			// flag on the transaction context.
			if (this.mMessageContext.getCurrentTransactionContext() != null) {
				this.mMessageContext.getCurrentTransactionContext().setFcpHost(
						fetchDMZServerAddress());
				if(((IBMessageContext) mMessageContext).getTransport().isStreamBack()){
					TransactionContext tc = this.mMessageContext.getCurrentTransactionContext();
					tc.setGatewayID(((IBMessageContext) mMessageContext).getTransport().getGatewayID());
					tc.setCanStreamReply(true);
				}
			}
		} catch (GtwyRuntimeException gre) {
			throw gre; // Pass on
		} catch (BCRepositoryConnException rce) {
			throw rce; // Pass on
		} catch (Exception ex) {
			ex.printStackTrace();
			trace.error(ex);
			throw new GtwyRuntimeException(
					"Inbound MSH preprocessing failed", ex);
		}
		return getCurrentHints(execStateID);
	}// end preProcessMsg()

	/**
	 * Derives a short gateway identifier for the audit context. Every instanceof check is tested
	 * in turn, so a later match overwrites an earlier one. Any exception is printed and not
	 * rethrown, so this step cannot fail the message.
	 */
	private void processGsInformation() {
		try {
			AuditTransactionContext auditTransactionContext = this.mMessageContext
					.getAuditContext();
			String gsInstanceInfo = "N/A";
			// getTransport returns a GatewayTransport, so this first branch stores the unformatted
			// info for any non-null transport. The subclass checks below then replace it with a
			// host:port form.
			if (((IBMessageContext) mMessageContext).getTransport() instanceof GatewayTransport) {
				GatewayTransport transport = ((IBMessageContext) mMessageContext)
						.getTransport();
				gsInstanceInfo = transport.getGatewayInfo();
			}
			if (((IBMessageContext) mMessageContext).getTransport() instanceof HttpTransport) {
				HttpTransport transport = (HttpTransport) (((IBMessageContext) mMessageContext)
						.getTransport());
				gsInstanceInfo = transport.getGatewayInfo();
				gsInstanceInfo = formatGsInstanceInfo(gsInstanceInfo);
			}

			if (((IBMessageContext) mMessageContext).getTransport() instanceof OmFtpDaemonTransport) {
				OmFtpDaemonTransport transport = (OmFtpDaemonTransport) (((IBMessageContext) mMessageContext)
						.getTransport());
				// Daemon transports carry the sender address on their event instead of a gateway
				// URL.
				BcEvent e = transport.getEvent();
				gsInstanceInfo = e.getSenderAddress();
				gsInstanceInfo = formatGsInstanceInfo(gsInstanceInfo);
			}
			if (((IBMessageContext) mMessageContext).getTransport() instanceof OmSshDaemonTransport) {
				OmSshDaemonTransport transport = (OmSshDaemonTransport) (((IBMessageContext) mMessageContext)
						.getTransport());
				BcEvent e = transport.getEvent();
				gsInstanceInfo = e.getSenderAddress();
				gsInstanceInfo = formatGsInstanceInfo(gsInstanceInfo);
			}
			if (((IBMessageContext) mMessageContext).getTransport() instanceof OmPxDaemonTransport) {
				OmPxDaemonTransport transport = (OmPxDaemonTransport) (((IBMessageContext) mMessageContext)
						.getTransport());
				BcEvent e = transport.getEvent();
				gsInstanceInfo = e.getSenderAddress();
				gsInstanceInfo = formatGsInstanceInfo(gsInstanceInfo);
			}
			if (((IBMessageContext) mMessageContext).getTransport() instanceof OmTcmDaemonTransport) {
				OmTcmDaemonTransport transport = (OmTcmDaemonTransport) (((IBMessageContext) mMessageContext)
						.getTransport());
				BcEvent e = transport.getEvent();
				gsInstanceInfo = e.getSenderAddress();
				gsInstanceInfo = formatGsInstanceInfo(gsInstanceInfo);
			}
			if (((IBMessageContext) mMessageContext).getTransport() instanceof GSFileTransport) {
				GSFileTransport transport = (GSFileTransport) (((IBMessageContext) mMessageContext)
						.getTransport());
				gsInstanceInfo = transport.getGatewayInfo();
				gsInstanceInfo = formatGsInstanceInfo(gsInstanceInfo);
			}
			auditTransactionContext.setGSInstanceInfo(gsInstanceInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String formatGsInstanceInfo(String gsInstanceInfo) {
		String format = "N/A";
		if (gsInstanceInfo.startsWith("http")) {
			String[] parts = gsInstanceInfo.split("/");
			
			for (String part : parts) {
				if(part.contains(":") && !part.contains("http")){
					format = part;
				}
			}
		}
		return format;
	}
	
	/**
	 * Decided per request for the HTTP, HTTPS and HTTPSCA transport types, including AS2 received
	 * over them. With a protocol binding view for host, partner and protocol, the inbound
	 * transport configuration of the same type decides. Without one, authentication is required
	 * only when the client sent an Authorization header.
	 */
	protected boolean needHttpBasicAuthentication(){
		boolean result = false;

		IBMessageContext context = (IBMessageContext) mMessageContext;
		GatewayTransport transport = context.getTransport();  
		if("HTTP".equals(transport.getType()) || 
				"HTTPS".equals(transport.getType()) || 
				"HTTPSCA".equals(transport.getType())){
			IParticipant partner = context.getFromParticipant();
			IParticipant host = context.getToParticipant();
			String protocolName = context.getProtocolName();
			IProtocolBindingView protocolBindingView = getConfigReader().getProtocolBindingView(host, partner,
					protocolName);
			if (protocolBindingView != null) {
				IHttpTransport transportConfiguration = null;
				// get the one of HTTP HTTPS HTTPSCA 
				if ("HTTP".equals(transport.getType())) {
					transportConfiguration = (IHttpTransport)protocolBindingView
							.getInboundTransportByType(BCTransportType.HTTP);
				}else if ("HTTPS".equals(transport.getType())) {
					transportConfiguration = (IHttpTransport)protocolBindingView
							.getInboundTransportByType(BCTransportType.HTTPS);
				}else {
					transportConfiguration = (IHttpTransport)protocolBindingView
							.getInboundTransportByType(BCTransportType.HTTPSCA);
				}
				
				if(transportConfiguration.isInboundMessageNeedHTTPBasicAuthentication()){
					result = true;
				}
			}else{
				// no protocol binding, authenticate if an Authorization header was sent
				HttpTransport httpTransport = (HttpTransport) transport; 
				// Header names are looked up in lower case. The SOAPAction lookup in getDataStream
				// uses the same form.
				if(httpTransport.getHeader("authorization")  != null){
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Parses the Authorization header as "<scheme> <base64 of user:password>". The scheme is the
	 * text before the first space and must be Basic. The decoded text is split at its first colon:
	 * "a:b:c" gives user "a" and password "b:c". Every failure, including a rejected LDAP check,
	 * is audited and rethrown as a 401 GtwyRuntimeException.
	 */
	protected void doHttpBasicAuthentication(HttpTransport transport,
			BCTrace trace) throws Exception {
		try {
			String authorization = transport.getHeader("authorization");
			if (authorization == null) {
				throw new Exception("Authorization required .");
			}
			// A header with no space, such as "Basic" alone, has no credentials part and is
			// rejected.
			if (authorization.indexOf(" ") < 0) {
				throw new Exception("Authorization format invalid .");
			}
			// string the header field to get the authorization type
			// such as Basic , which is the only supported type in current
			// implementatin , Digest type is not supported now
			String authorizationType = authorization.substring(0, authorization
					.indexOf(" "));
			// The scheme name is compared without regard to case, so "basic" is taken too.
			if (!authorizationType.equalsIgnoreCase("Basic")) {
				throw new Exception(
						"Authorization type not supported , currently only support Basic type");
			}

			// string the header field to get the encode passed in string
			String encodedUserAndPassword = authorization.substring(authorization
					.indexOf(" ") + 1);

			// The credentials are decoded as UTF-8 bytes before the colon split.
			String decodedUserAndPassword = new String(Base64
					.decode(encodedUserAndPassword), "utf-8");

			if (decodedUserAndPassword.indexOf(":") < 0) {
				throw new Exception(
						"Authorization data , userId:password format invalid . be short of : ");
			}

			String userId = decodedUserAndPassword.substring(0,
					decodedUserAndPassword.indexOf(":"));

			String password = decodedUserAndPassword.substring(decodedUserAndPassword
					.indexOf(":") + 1);

			// When the sending partner is known, its name is passed along with the credentials.
			// Otherwise only the user ID and password are checked. Any failure is reduced to a
			// generic denial message.
			try {
				if (this.mMessageContext.getFromParticipant() != null) {
					LdapAuthHelper.authenticateExternal(getConfigReader().repo(),
							this.mMessageContext.getFromParticipant().getName(),
							userId, password);
				} else {
					LdapAuthHelper.authenticateExternal(getConfigReader().repo(),
							userId, password);
				}
			} catch (Exception e) {
				throw new Exception("Authorization denied . ");
			}

		} catch (Exception e) {
			// The received payload, read through the handler, is attached to the RECEIVED_FROM_TP
			// error entry. This happens before the 401 is raised, so the failure stays visible in
			// the audit.
			trace.error(e.getMessage());
			Object data = null;
			if(this.mMSHHandler != null){
				data = this.mMSHHandler.getMessageReceived(trace);
			}
			auditLogForError("RECEIVED_FROM_TP", e.getMessage(), data, trace);
			// as an authentication failure, which processError answers with 401 and a Basic challenge
			throw new GtwyRuntimeException("401", e.getMessage(), new AuthenticationException(e.getMessage(), e));
		}
		
	}
		
	/**
	 * Publishes a notice of the inbound message to the BE extension. It returns silently at the
	 * first gate that fails, in this order: a GS- plugin protocol, no BE extension, BE disabled
	 * globally, the INBOUND.MESSAGE subject missing or disabled, or the sending partner's
	 * enablePublishingToBE set to false. A send error is only traced at debug level.
	 */
	private void sendInboundMsg2Be(BCTrace trace) {
		//get the protocol name
		String protocolName = this.mMessageContext.getProtocolName();
		//get the type of protocol
		String plugin = BCUtils.gm2plugin(protocolName);
		//GS- plugin protocols are not published to BE
		if(plugin.startsWith("GS-")){
			return ;
		}
		if (!RuntimeExtension.sHasRuntimeExtension("BE")) {
			return;
		}
	
		//BE publishing must be enabled globally
		if (BERuntimeExtension.isGlobalEnabledBE() == false) {
			return;
		}
		BEMsgSubject ibMsgSubject = BERuntimeExtension.getSubjectByMsgType("INBOUND.MESSAGE");
		if(ibMsgSubject == null || !ibMsgSubject.isEnabled()){
			return;
		}
		//BE publishing must be enabled for the sending partner
		IParticipant partner = mMessageContext.getFromParticipant(); 
		// The partner gate applies only when the context already carries a from participant. This
		// runs before fetchParticipants, so with no participant the message is published.
		if(partner!=null){
			// Reads the partner's BE protocol property; the value is unboxed as a Boolean.
			boolean isTPPublish2BEEnabled = (Boolean) (partner.getEnabledProtocolByName("BE").getPropertyByName("enablePublishingToBE").getValue());
			
			if(!isTPPublish2BEEnabled){
				return;
			}	
		}
		
		//BE qualified for receive the msg, publish the msg
		boolean ibMsgQueue = "Queue".equals(ibMsgSubject.getType()); // "Topic" or "Queue"
		
		String ibMsgSubjectName = ibMsgSubject.getName();
	    HashMap data = new HashMap(); // Set header inside
		
	    IBMessageContext msgContext = (IBMessageContext) this.getMessageContext();
		
		msgContext.getTransport();
		
		//Put the operationID into header
		data.put("operationID", this.mMessageContext.getOperationID());
		data.put("standardID", this.mMessageContext.getProtocolName());
		data.put("transportType", this.mMessageContext.getTransportType());
		
		// A subject of type Queue is sent with certified queue QoS; any other type, such as Topic,
		// uses the default QoS.
		int	qos = (ibMsgQueue)? BoCommunicator.BO_COMM_QOS_CERTIFIED_QUEUE : BoCommunicator.BO_COMM_QOS_DEFAULT;

		try {
			// Built as a ResponderRequest carrying the header map. Smart-route information comes
			// from the base service.
			RequestMsgData dataSource = new RequestMsgData(data, this.mMessageContext, protocolName, "ResponderRequest", null, qos, this.getSmartRouteInformation(null, trace));
		    BoCommunicator.sSendMsg(dataSource, this.mMessageContext, null, trace, ibMsgSubjectName);

		}
		catch (MsgDataValidationError e) {
			if (trace.isDebug()) {
				trace.debug("Sent inbound message to BE with subject " + ibMsgSubjectName + " meet errors:" + e.getMessage());
			}
		}
		catch (RuntimeTransportException e) {
			if (trace.isDebug()) {
				trace.debug("Sent inbound message to BE with subject " + ibMsgSubjectName + " meet errors:" + e.getMessage());
			}
		}
	}
	
	/**
	 * Prepare messageContext for processAndRun
	 * 
	 * @param execStateID
	 * @param prevHints
	 * @param trace
	 * @throws GtwyException
	 */
	protected void prepareMessageContext(String execStateID, int prevHints,
			BCTrace trace) throws GtwyException {
		// Order matters: the transaction context lookup may rely on participants resolved by the
		// first call.
		fetchParticipants(execStateID, prevHints, trace);			// Participants
		fetchTransactionContext(execStateID, prevHints, trace);
	}

	/**
	 * Fetch Participants
	 * 
	 * @param execStateID
	 * @param prevHints
	 * @param trace
	 */
	protected void fetchParticipants(String execStateID, int prevHints,
			BCTrace trace) {
		// Fills in only the participants still missing on the context. A name already on the
		// context is looked up directly and must exist; otherwise the handler infers the
		// participant from the transport. The RuntimeException for an unknown name is wrapped by
		// preProcessMsg as a preprocessing failure.
		IPProfileStore pstore = mMessageContext.getParticipantStore();
		if (mMessageContext.getFromParticipant() == null) {
			String fromPartnerName = null;
			IParticipant fromPartner = null;
			if ((fromPartnerName = mMessageContext.getFromParticipantName()) == null) {
				fromPartner = mMSHHandler.fetchFromParticipant(pstore,
						execStateID, prevHints, trace);
			} else {
				fromPartner = pstore.getProfileByName(fromPartnerName);
				if (fromPartner == null)
					throw new RuntimeException("Partner '" + fromPartnerName
							+ "' not configured");
			}
			mMessageContext.setFromPartner(fromPartner);
		}

		if (mMessageContext.getToParticipant() == null) {
			String toPartnerName = null;
			IParticipant toPartner = null;
			if ((toPartnerName = mMessageContext.getToParticipantName()) == null){
				toPartner = mMSHHandler.fetchToParticipant(pstore,
						execStateID, prevHints, trace);

			} else {
				toPartner = pstore.getProfileByName(toPartnerName);
				if (toPartner == null)
					throw new RuntimeException("Partner '" + toPartnerName
							+ "' not configured");
			}			
			mMessageContext.setToPartner(toPartner);
		}
		// Authenticate at transport level when the message service type requires it
		if (this.doTransportAuth()) {
			authenticate(trace);
		}
	}

	/**
	 * Runs the base service's authenticator when one is present. If there is none, the message
	 * passes without a check. A rejection becomes a 401 carrying the AuthenticationException, from
	 * which processError builds a Basic challenge.
	 */
	private void authenticate(BCTrace trace) {
		// Runs the configured IServiceAuthenticator, if any
		IServiceAuthenticator auth = getAuthenticator();
		if (auth != null) {
			try {
				auth.authenticate(trace);
			} catch (AuthenticationException ae) {
				if (trace.isDebug()) {
					trace.debug("Authentication failed: "
							+ ae.getMessage());
				}
				throw new GtwyRuntimeException("401", "Authorization Required", ae);
			}
		}
	}
	
	/**
	 * Fetch TransactionContext
	 * 
	 * @param execStateID
	 * @param prevHints
	 * @param trace
	 * @throws GtwyException
	 */
	protected void fetchTransactionContext(String execStateID, int prevHints,
			BCTrace trace) throws GtwyException {
		// Does nothing after cleanupService has cleared the handler. The default
		// fetchHibernationID returns null, and the lookup is made with the lock flag from
		// lockOnResurrect.
		if (mMSHHandler == null)
			return;
		String hiberID = mMSHHandler.fetchHibernationID(execStateID, prevHints,
				trace);
		mMessageContext.retrieveTransactionContext(hiberID,
				lockOnResurrect(trace), trace);
	}

	/**
	 * Performs processing of the message received
	 * 
	 * @param execStateID
	 * @param prevHints
	 * @return
	 */
	protected int processMsg(String execStateID, int prevHints) {
		// For FTPGET transports, a message left by the PGP script is first audited as a pending
		// UNPACKAGE_MSG step. The DMZ confirmation is checked only on pass 0.
		boolean proceed = true;
		BCTrace trace = getTracer(execStateID);
		
		if(mMessageContext instanceof IBMessageContext){
			GatewayTransport transport = ((IBMessageContext) mMessageContext)
				.getTransport();
			if(transport instanceof OmFTPGetTransport){
				String pgpScriptMsg = ((OmFTPGetTransport) transport).getPgpScriptMsg();
				if(pgpScriptMsg!=null)
					auditLog("UNPACKAGE_MSG", "PENDING", pgpScriptMsg, null, trace);
			}
		}

		if (getCurrentLoopCount(execStateID) == 0) {
			// Check the confirmation from the DMZ service where one is expected
			if (this.expectDMZConfirmation()) {
				proceed = mMSHHandler.handleDMZConfirmation(execStateID,
						prevHints, trace);
			}
		}

		int hints = getCurrentHints(execStateID);

		// A message already marked failed, whether by the confirmation check or earlier, adds bit
		// 0x40 to the stored hints and skips the handler.
		if (this.mMessageContext.getMsgFailed()) {
			hints = hints | 0x40;
			proceed = false;
		}

		// The handler's result replaces the hints; a message that it marks failed (e.g. a PGP
		// file that does not decrypt) ends too.
		if (proceed) {
			hints = mMSHHandler.setAsyncReplyContext(execStateID, prevHints, trace);
			if (this.mMessageContext.getMsgFailed()) {
				hints = hints | 0x40;
			}
		}

		return hints;
	}

	/**
	 * Performs post-processing of the message received
	 * 
	 * @param execStateID
	 * @param prevHints
	 * @return
	 */
	protected int postProcessMsg(String execStateID, int prevHints) {
		// A cancelled transaction returns 64 without calling the handler; otherwise the handler's
		// post-processing result is returned.
		BCTrace trace = getTracer(execStateID);
		if (!cancelTransaction(execStateID, prevHints, trace))
			return mMSHHandler.postprocessMSH(execStateID, prevHints, trace);
		else
			return 64;
	}// end postprocess()

	/**
	 * Performs hibernation of the pending message
	 * 
	 * @param execStateID
	 * @return
	 */
	protected int hybernate(String execStateID) {
		// The default hybernateTransaction does no hibernation and returns 64.
		BCTrace trace = getTracer(execStateID);
		return hybernateTransaction(execStateID, trace);
	}// end hybernate()

	/**
	 * Performs error handling for errors occurred processing the message
	 * 
	 * @param execStateID
	 * @param ex
	 * @return
	 */
	protected ErrorReply processError(String execStateID, ServiceException ex) {
		// handleError builds the first reply. mustAckDMZ then decides whether any reply is
		// returned. An authentication failure replaces the reply with a 401 challenge. For
		// example, a 401 GtwyRuntimeException whose cause has realm "in" gives the header
		// WWW-Authenticate: Basic realm="in".
		ErrorReply reply = null;

		BCTrace trace = getTracer(execStateID);

		reply = handleError(execStateID, ex, trace);

		String type = ((IBMessageContext) mMessageContext).getTransport()
				.getType();

		if (mustAckDMZ()) {
			if (reply == null) {
				reply = createDefaultErrorReply(trace);
			}
		} else {
			// EMAIL, FTPGET and SFWS_POLLED have no DMZ caller waiting, so no error reply is
			// returned for them.
			if (reply != null)
				reply = null;
		}
		Throwable cause = ex.getCause();
		// Only the shape ServiceException, then GtwyRuntimeException, then AuthenticationException
		// is recognised. doHttpBasicAuthentication and authenticate both raise the inner part of
		// that chain.
		if (cause instanceof GtwyRuntimeException) {
			if (type.equals("HTTP") || type.equals("HTTPS") || type.equals("HTTPSCA")) {
				cause = cause.getCause();
				if (cause != null) {
					if (cause instanceof AuthenticationException) {
						AuthenticationException aex = (AuthenticationException) cause;
						Hashtable headers = new Hashtable();
						String challenge = "Basic";
						String realm = aex.getRealm();
						if (realm != null)
							challenge += " realm=\"" + realm.trim() + "\"";
						headers.put("WWW-Authenticate", challenge);
						reply = new ErrorReply("401", "Unauthorized",
								mMessageContext, headers);
					}
				}
			}
		}

		// mustAckDMZ is true for FILE, so the reply here is non-null: either the one from
		// handleError or the default error reply.
		if (type.equals("FILE")) {
			populateSyncReplyForFileTransport(reply, trace);
		}

		return reply;
	}// end processError()

	/**
	 * Clean up all allocated service handles
	 * 
	 * @param execStateID
	 * 
	 */
	protected void cleanupService(String execStateID) {
		// Releases per-message state. The sync reply and confirmation are cleared only when the
		// DMZ is decoupled. The message context is cleaned up when the BMH is decoupled or the
		// message failed; otherwise it is kept.
		BCTrace trace = getTracer(execStateID);

		this.mMSType = null;
		this.mMSHHandler = null;

		if (RuntimeBootstrap.sIsDMZDecoupled()) {
			this.mSyncReply = null;
			this.mDMZConfirmation = null;
		}

		if ((RuntimeBootstrap.sIsBMHDecoupled() || (this.mMessageContext != null && this.mMessageContext
				.getMsgFailed()))
				&& this.mMessageContext != null) {
			IBMessageContext ibMsgContext = (IBMessageContext) this.mMessageContext;
			ibMsgContext.cleanup();
			this.mMessageContext = null;
		}

		super.cleanupService(trace);
	}// end cleanupService()

	/**
	 * The handler factories are protected so that a subclass can substitute its own handler for a
	 * message type.
	 */
	protected IBMSH fetchEmailHandler() {
		return new IBEmailHandler(this);
	}

	protected IBMSH fetchAS2Handler() {
		return new IBAS2Handler(this);
	}

	protected IBMSH fetchHTTPHandler() {
		return new IBHTTPHandler(this);
	}

	protected IBMSH fetchPGPHandler() {
		return new IBPGPHandler(this);
	}

	protected IBMSH fetchNaesbHandler(){
		return new IBNaesbHandler(this);
	}
	
	protected IBMSH fetchCAQHMimeHandler(){
		return new IBCAQHMimeHandler(this);
	}
	
	protected IBMSH fetchCAQHSOAPHandler(){
		return new IBCAQHSOAPHandler(this);
	}
	
	/**
	 * The trace argument is not used; every daemon type gets the same handler.
	 */
	protected IBMSH fetchFileDaemonHandler(BCTrace trace) {
		return new IBSftpDaemonHandler(this);
	}

	/**
	 * Passed to the web-service registry together with getConstructorParams. The registry builds
	 * the handler with this service as the single constructor argument, so the two arrays must
	 * stay the same length and order.
	 */
	protected Object[] getConstructorValues() {
		Object[] values = { this };
		return values;
	}

	protected Class[] getConstructorParams() {
		Class[] ctrparams = { IBMSHService.class };
		return ctrparams;
	}

	// WSH case
	protected IBWSH fetchProtocolWSHandler(BCTrace trace) {
		// Chooses how the SFWS handler is built. If the registry says the operation consumes the
		// request as a stream, the handler is looked up by SOAPAction alone, without parsing the
		// body. Otherwise the SOAP body is parsed first. Failures go through getSOAPFault, which
		// marks the message failed and throws a 500 ServiceException.
		IBMessageContext msgContext = (IBMessageContext) getMessageContext();
		String soapAction = msgContext.getSOAPAction();
		IBAbstractWSHandler handler = null;
		InputStream is = null;

		try {
			SOAPFactory.getParserType().equals("StAX");

			// The lookup key is the protocol name plus the SOAPAction already on the context. No
			// body namespace is available on this path.
			if (BCWSRegistryFactory.getInstance().isServiceStreamConsumed(
					msgContext.getProtocolName(), soapAction,
					BCWSRegistryFactory.ServiceType.REQUEST)) {
				Object[] values = getConstructorValues();
				Class[] ctrparams = getConstructorParams();
				try {
					handler = (IBAbstractWSHandler) BCWSRegistryFactory
							.getInstance().getServiceHandler(soapAction, null,
									msgContext.getProtocolName(), ctrparams,
									values, null);
					handler.setStreamMsg(true);
				}
				catch (BCWsException e) {
					e.printStackTrace();
					getSOAPFault(e, trace);
				}
				catch (WSDLException e) {
					e.printStackTrace();
					getSOAPFault(new BCWsException("Server", e.getMessage(),
							null, e.getMessage(), e), trace);
				}
			}
			else {
				// Parses the SOAP message so that the body namespace can join the lookup key.
				handler = getWSHandler(trace);
			}

		}
		catch (BCWsException e) {
			throw e;
		}
		catch (ServiceException e) {
			throw e;
		}
		catch (Exception ex) {
			// Any other error gets the same treatment as getSOAPFault: it is recorded in
			// mException, the message is marked failed, and hints 160 are set for the preProcessor
			// and errorProcessor states before the throw.
			mException = new ServiceException("500", ex.getMessage(), ex);
			this.getMessageContext().setMsgFailed(true);
			setCurrentHints("preProcessor", 160);
			setCurrentHints("errorProcessor", 160);
			throw mException;
		}
		return handler;
	}

	/**
	 * createSOAPMsg must run first. Besides parsing, it copies the SOAPAction MIME header onto the
	 * context, and that value is read again for the registry lookup below.
	 */
	private IBAbstractWSHandler getWSHandler(BCTrace trace) throws Exception {
		SOAP soap = createSOAPMsg();
		String bodyNS = null;
		IBAbstractWSHandler handler = null;
		try {
			bodyNS = getBodyElementNS(soap);
		}
		catch (BCWsException e) {
			e.printStackTrace();
			try {
				// getSOAPFault always throws. The ServiceException is dropped here, but mException
				// and the failed flag it set remain, and the block below hands that error to the
				// handler.
				getSOAPFault(e, trace);
			}
			catch (ServiceException se) {
			}
		}
		try {
			Object[] values = getConstructorValues();
			Class[] ctrparams = getConstructorParams();
			IBMessageContext msgContext = (IBMessageContext) getMessageContext();
			String soapAction = msgContext.getSOAPAction();
			handler = (IBAbstractWSHandler) BCWSRegistryFactory.getInstance()
					.getServiceHandler(soapAction, bodyNS,
							msgContext.getProtocolName(), ctrparams, values,
							null);
			// Pass a previously recorded error on to the handler
			if (mException != null) {
				// An earlier error is passed to the handler as a BCWsException. A cause of any
				// other type is wrapped as a Client fault with the same message.
				Throwable cause = mException.getCause();
				if (cause != null) {
					BCWsException bwe = null;
					if (!(cause instanceof BCWsException)) {
						bwe = new BCWsException("Client", cause.getMessage(),
								null, cause.getMessage(), (Exception) cause);
					}
					else {
						bwe = (BCWsException) cause;
					}
					handler.setBCWsException(bwe);
				}
			}
		}
		catch (BCWsException e) {
			e.printStackTrace();
			getSOAPFault(e, trace);
			return handler;
		}
		catch (WSDLException e) {
			e.printStackTrace();
			getSOAPFault(new BCWsException("Server", e.getMessage(), null,
					e.getMessage(), e), trace);
			return handler;
		}
		// The parsed SOAP message is attached only when the registry lookup succeeded.
		handler.setSOAPMsg(soap);
		return handler;
	}

	/**
	 * Never returns normally. It builds a SOAP fault from the exception, records a 500
	 * ServiceException in mException, marks the message failed, sets hints 160 for the
	 * preProcessor and errorProcessor states, and throws.
	 */
	private void getSOAPFault(BCWsException bcw, BCTrace trace)
			throws ServiceException {
		SOAP soap = null;
		String replyStr = null;
		try {
			soap = SOAPFactory.createSOAP();
			soap.createSoapFault(bcw);
			replyStr = soap.toString();
			mException = new ServiceException("500", bcw.getFaultString(), bcw);
			this.getMessageContext().setMsgFailed(true);
			setCurrentHints("preProcessor", 160);
			setCurrentHints("errorProcessor", 160);
			throw mException;
		}
		catch (ServiceException e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Final, so subclasses can change how the SFWS handler is obtained only through
	 * fetchProtocolWSHandler.
	 */
	protected final IBWSH fetchBCWSHandler(BCTrace trace) {
		return fetchProtocolWSHandler(trace);
	}

	/**
	 * Retrieves the namespaceURI of the first bodyElement of the SOAP
	 * 
	 * @param soap
	 * @return
	 */
	private String getBodyElementNS(SOAP soap) {
		// Only the first body element is examined. An empty body yields null, and a SOAP access
		// error becomes a Server fault.
		String ns = null;
		try {
			Iterator iter = soap.getBodyElements();
			if (iter.hasNext()) {
				SOAPElement elem = (SOAPElement) iter.next();
				ns = elem.getNamespaceURI();
			}
		}
		catch (BCSOAPException e) {
			throw new BCWsException("Server", e.getMessage(), null,
					e.getMessage(), e);
		}
		return ns;
	}

	/**
	 * Create the SOAP object from data inputstream
	 * 
	 * @return
	 */
	private SOAP createSOAPMsg() {
		// Feeds the payload to the SOAP parser as a stream. A file reference is opened from disk,
		// a byte array is wrapped, a String is turned into bytes with the platform charset, and
		// any other object is passed on as it is. The file opened for a reference is closed in the
		// finally block once parsing has returned.
		SOAP soap = null;
		InputStream fis = null;
		try {
			IBMessageContext msgContext = (IBMessageContext) getMessageContext();
			MessageData md = msgContext.getBusinessMsg().getMessage();
			Object data = md.getMessage();
			if (md.isMsgAReference()) {
				fis = new FileInputStream(new File(md.getMsgReference()));
				data = fis;
			}
			if (data instanceof byte[]) {
				data = new ByteArrayInputStream((byte[]) data);
			}
			else if (data instanceof String) {
				data = new ByteArrayInputStream(((String) data).getBytes());
			}
			soap = SOAPFactory.parseSOAP(msgContext.getTransport(),
					(InputStream) data);
			String[] soapAction = soap.getMimeHeaders().getHeader("SOAPAction");
			if (soapAction != null && soapAction.length > 0) {
				// Quotes are stripped by tokenizing on the quote character: the header value
				// "\"urn:op\"" yields urn:op. An empty header value gives no token and leaves the
				// context unchanged.
				StringTokenizer token = new StringTokenizer(soapAction[0], "\"");
				if (token.hasMoreElements()) {
					msgContext.setSOAPAction(token.nextToken());
				}
			}
		}
		catch (Exception e) {

		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				}
				catch (IOException ioe) {
				}
			}
		}
		return soap;
	}

	private InputStream getDataStream() {
		SOAP soap = null;
		InputStream is = null;
		try {
			IBMessageContext msgContext = (IBMessageContext) getMessageContext();
			MessageData md = msgContext.getBusinessMsg().getMessage();
			Object data = md.getMessage();
			if (md.isMsgAReference()) {
				is = new FileInputStream(new File(md.getMsgReference()));
			}
			if (data instanceof byte[]) {
				is = new ByteArrayInputStream((byte[]) data);
			}
			else if (data instanceof String) {
				is = new ByteArrayInputStream(((String) data).getBytes());
			}
			else
				if (data instanceof InputStream) {
					is = (InputStream) data;
				}
			GatewayTransport transport = msgContext.getTransport();
			if (transport.getType().equals("HTTP")
					|| transport.getType().equals("HTTPS") || 
					transport.getType().equals("HTTPSCA") || transport.getType().equals("SFWS")) {
				HttpTransport httpTransport = (HttpTransport) transport;
				HashMap httpHeaders = httpTransport.getHeaders();
				// The transport's header map is read with lower-case keys, so the lookup name is
				// lower-cased first.
				String soapAction = (String) httpHeaders.get("SOAPAction"
						.toLowerCase());
				if (soapAction != null && soapAction.length() > 0) {
					StringTokenizer token = new StringTokenizer(soapAction,
							"\"");
					if (token.hasMoreElements()) {
						msgContext.setSOAPAction(token.nextToken());
					}
				}
			}
		}
		catch (Exception e) {

		}
		return is;
	}

	/*
	 * Authenticate the HTTP with Client certificate and also find out the X509
	 * certificate associated with the partner
	 * 
	 * @param transport transport type
	 * 
	 * @param execStateID exectionstateid of the engine thread
	 * 
	 * @param prevHints previous hints
	 * 
	 * @param trace BCTrace instance
	 */
	protected void doClientAuthentication(HttpTransport transport,
			String execStateID, int prevHints, BCTrace trace) {
		// Checks the client certificate of an HTTPSCA request. The binding between partner and
		// host must hold an enabled inbound HTTPSCA transport whose remote identity has a
		// certificate. The peer chain is then checked against that certificate and the trusted
		// store. Any failure is audited with its details, but the caller receives only a generic
		// 500 message.
		try {
			IParticipant partner = mMessageContext.getFromParticipant();
			String from = partner == null ? "unknown" : partner.getName();
			IParticipant host = mMessageContext.getToParticipant();
			IProtocolBinding binding = getConfigReader().getProtocolBinding(
					partner, host);
			IProtocolBindingView hostView = binding == null ? null : binding
					.getView(host);
			IHttpsTransport https = hostView == null ? null
					: (IHttpsTransport) hostView
							.getInboundTransportByType(BCTransportType.HTTPSCA);
			ICertificateCredential cc = null;
			Cert configuredPartnerCert = null;
			if (https == null || !https.isEnabled()) {
				throw new Exception(
						"Inbound HTTPS_CA not found or not allowed for participant '"
								+ from + "'");
			}
			else {
				cc = https.getRemoteServerIdentity();
				configuredPartnerCert = cc == null ? null : cc.getCert();
				if (configuredPartnerCert == null) {
					throw new Exception(
							"Credential for secure communication not found for participant '"
									+ from + "'");
				}
			}
			// Obtain the trusted certs from the config stores
			Object[] peerCertChain = transport.getPeerCertChain();
			// The trusted certificates come from the runtime configuration's key store, not from
			// the partner binding.
			TrustedCerts trustedCerts = RuntimeBootstrap.sGetInstance()
					.getConfigHandle().getKeyStore().getTrustedCerts();
			Exception firstError = null;
			Exception secondError = null;
			try {
				// If we have Client Certificate sent , do the authentication
				// with the trusted Certs
				SecurityUtil.sClientAuthUtil(peerCertChain,
						configuredPartnerCert, trustedCerts);

			}
			catch (Exception e) {
				firstError = e;
			}

			// If no original certificate exists, firstError is kept and reported. If the retry
			// fails, its error replaces the first one.
			if (firstError != null) {
				// Retry with the original of a shadow credential
				configuredPartnerCert = maybeGetOriginal(mMessageContext
						.getProtocolName(), cc, trace);
				try {
					if (configuredPartnerCert != null) {
						SecurityUtil.sClientAuthUtil(peerCertChain,
								configuredPartnerCert, trustedCerts);
						firstError = null;
					}
				}
				catch (Exception e) {
					firstError = null;
					secondError = e;
				}
			}

			// For example, when the configured shadow certificate fails but its still-valid
			// original passes, both errors are null and the success is audited.
			if (firstError != null || secondError != null) {
				if (firstError != null)
					throw firstError;
				if (secondError != null)
					throw secondError;
			}
			else {
				auditLog("CLIENT_AUTHENTICATION",
						"PENDING", "Client authenticated", null, trace);
			}

		}
		catch (Exception ex) {
			String pubErrorMsg = "Client authentication failed.";
			String errorMsg = pubErrorMsg + " Details: " + ex.getMessage();
			auditLogForError("CLIENT_AUTHENTICATION", errorMsg, null, trace);
			trace.error(errorMsg);
			trace.trace(ex);
			throw new GtwyRuntimeException("500", pubErrorMsg);
		}
	}

	/**
	 * determine Messages Service Type
	 *  
	 */
	private String inferMsgServiceType(BCTrace trace) {
		// Applies the checks in order, each one only while the type is still FILE. HTTP-family and
		// other gateway types come first, then e-mail, then FTPGET, which becomes FTP. For
		// example, an HTTPSCA request with an as2-from header gives AS2_HTTPS with the flavor
		// AS2_HTTPSCA. A FILE transport stays FILE.
		String msgType = "FILE";
		String msgTypeFlvr = null;
		Transport transport = ((IBMessageContext) getMessageContext())
				.getTransport();
		String transportType = transport.getType();

		msgType = checkForHTTPMessageType((GatewayTransport) transport);

		// AS2 received over HTTPS with client authentication
		if (msgType.equals("AS2_HTTPS") && transportType.equals("HTTPSCA")) {
			msgTypeFlvr = "AS2_HTTPSCA";
		}

		if (msgType.equals("FILE")) {
			msgType = checkForEmailMessage((GatewayTransport) transport, trace);
		}

		if (msgType.equals("FILE") && transportType.equals("FTPGET")) {
			msgType = "FTP";
			msgTypeFlvr = ((GatewayTransport) transport).getTransportFlavor();
		}
		
		if (msgType.equals("SFWS_POLLED")) {
			msgTypeFlvr = ((GatewayTransport) transport).getType();
		}

		this.mMSType = msgType;
		this.mMSTypeFlavor = msgTypeFlvr == null ? this.mMSType : msgTypeFlvr;
		return msgType;
	} // end inferMsgServiceType

	/**
	 * Decides whether processError returns a reply. Only EMAIL, FTPGET and SFWS_POLLED are
	 * excluded; every other transport type, FILE included, gets one.
	 */
	private boolean mustAckDMZ() {

		IBMessageContext ibMessageContext = (IBMessageContext) this.mMessageContext;

		Transport transport = ibMessageContext.getTransport();

		String type = transport.getType();

		// EMAIL, FTPGET and SFWS_POLLED messages are not acknowledged to the DMZ
		if (type.equals("EMAIL") || type.equals("FTPGET") 
				|| type.equals("SFWS_POLLED")) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Same exclusions as mustAckDMZ, plus FILE. A FILE message therefore gets an error reply but
	 * is not checked for a confirmation.
	 */
	protected boolean expectDMZConfirmation() {
		IBMessageContext ibMessageContext = (IBMessageContext) this.mMessageContext;

		Transport transport = ibMessageContext.getTransport();

		String type = transport.getType();

		if ("EMAIL".equals(type) ||
				"FTPGET".equals(type)) {
			return false;
		} else if ("FILE".equals(type)) {
			return false;
		} else if ("SFWS_POLLED".equals(type)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The default handler does not ask for the message to be persisted at the start.
	 */
	public boolean persistAtStart() {
		return false;
	} // end persistAtStart()

	/**
	 * Default validation: the transport must be able to name the sending partner. When it cannot,
	 * the error is audited with a message worded for FILE (directory structure) or for other
	 * transports, and a 500 is thrown. The method never returns false.
	 */
	public boolean validateMessage(String execStateID, int prevHints,
			BCTrace trace) {

		IBMessageContext tmpMsgContext = (IBMessageContext) this.mMessageContext;
		GatewayTransport gtwyTr = tmpMsgContext.getTransport();
		if (gtwyTr.inferFromPartner() == null) {

			String auditErrorMsg;
			String errorMsg;

			if (!"FILE".equals(gtwyTr.getType())) {
				auditErrorMsg = "Error fetching partner name from inbound message";
				errorMsg = auditErrorMsg + ", incoming transport details:"
						+ gtwyTr.toString();
			} else {
				auditErrorMsg = "Error determining partner name from directory structure";
				errorMsg = auditErrorMsg + ", incoming transport details:"
						+ gtwyTr.toString();
			}

			auditLogForError("RECEIVED_FROM_TP", auditErrorMsg,
					mMSHHandler.getMessageReceived(trace), trace);
			trace.error(errorMsg);
			GtwyRuntimeException gre = new GtwyRuntimeException("500", errorMsg);
			trace.trace(gre);
			throw gre;
		}
		return true;
	}

	/**
	 * The transport's inferred operation wins; otherwise BC/1.0/Notify is used.
	 * validateAndLogMessageReceived later rejects an operation the configuration does not define.
	 */
	protected String fetchOperationID(String execStateID, int prevHints) {
		// override in derived if desired, this is the default.
		String opID = null;
		opID = ((IBMessageContext) mMessageContext).getTransport()
				.inferOperationID();
		if (opID == null)
			opID = "BC/1.0/Notify";
		return opID;
	} // end fetchOperationID()

	/**
	 * Null means no hibernated transaction to resume.
	 */
	public String fetchHibernationID(String execStateID, int prevHints,
			BCTrace trace) {
		return null;
	}

	/**
	 * Resolves the partner named by the transport. A missing or inactive profile is audited with
	 * the received payload and raised as a 500.
	 */
	public IParticipant fetchFromParticipant(IPProfileStore pstore,
			String execStateID, int prevHints, BCTrace trace) {

		GatewayTransport gtwyTr = ((IBMessageContext) mMessageContext)
				.getTransport();
		String fromPartnerName = gtwyTr.inferFromPartner();
		IParticipant fromPartner = pstore.getProfileByName(fromPartnerName);

		if (fromPartner == null) {
			String errorMsg = "Partner " + fromPartnerName
					+ " not configured";
			trace.error(errorMsg);
			auditLogForError("RECEIVED_FROM_TP", errorMsg, mMSHHandler
					.getMessageReceived(trace), trace);
			GtwyRuntimeException gre = new GtwyRuntimeException("500",
					errorMsg);
			trace.trace(gre);
			throw gre;
		}
		if (!fromPartner.isActive()) {
			String errorMsg = "Partner '" + fromPartner.getName()
					+ "' not active";
			trace.error(errorMsg);
			auditLogForError("RECEIVED_FROM_TP",
					errorMsg, mMSHHandler
							.getMessageReceived(trace), trace);
			GtwyRuntimeException gre = new GtwyRuntimeException("500",
					errorMsg);
			trace.trace(gre);
			throw gre;
		}
		return fromPartner;
	}

	/**
	 * Infers the host participant from the inbound transport, falling back
	 * to the first participant of the store
	 * 
	 * @param pstore
	 * @param execStateID
	 * @param prevHints
	 * @param trace
	 * @return Participant
	 */
	public IParticipant fetchToParticipant(IPProfileStore pstore,
			String execStateID, int prevHints, BCTrace trace) {

		// Uses the host named by the transport. If no host is named, it falls back to the first
		// participant the store returns for a lookup with null criteria, so the chosen default
		// depends on the store's order. An empty store, an unknown name or an inactive host gives
		// a 500.
		GatewayTransport gtwyTransport = ((IBMessageContext) mMessageContext)
				.getTransport();
		String toPartnerName = gtwyTransport.inferToPartner();

		IParticipant toPartner = null;
		if (toPartnerName != null) {
			toPartner = pstore.getProfileByName(toPartnerName);
		} else {
			IParticipant[] hosts = pstore.getParticipantsByName(null, null);
			toPartner = hosts.length > 0 ? hosts[0] : null;
		}
		if (toPartner == null) {
			String errorMsg = null;
			if (toPartnerName != null) {
				errorMsg = "Host " + toPartnerName + " not configured";
			} else {
				errorMsg = "Default host not configured";
			}
			auditLogForError("RECEIVED_FROM_TP", errorMsg, mMSHHandler
					.getMessageReceived(trace), trace);
			trace.error(errorMsg);
			GtwyRuntimeException gre = new GtwyRuntimeException("500", errorMsg);
			trace.trace(gre);
			throw gre;
		}

		if (!toPartner.isActive()) {
			String errorMsg = "Host '" + toPartner.getName()
					+ "' not active";
			auditLogForError("RECEIVED_FROM_TP", errorMsg, mMSHHandler
					.getMessageReceived(trace), trace);
			trace.error(errorMsg);
			GtwyRuntimeException gre = new GtwyRuntimeException("500", errorMsg);
			trace.trace(gre);
			throw gre;
		}

		return toPartner;
	}

	/**
	 * Check if partner relationship active & enabled transport is allowed
	 * 
	 * @param execStateID
	 * @param prevHints
	 * @param trace
	 */

	protected void validateAndLogMessageReceived(String execStateID, int prevHints,
			BCTrace trace) {

		// Runs each check in turn and stops at the first failure. Every failure audits
		// RECEIVED_FROM_TP with the received data and throws a 500; most paths also pass the data
		// to sCleanupStream first.
		IConfigReader reader = mMessageContext.getConfigReader();
		IParticipant from = mMessageContext.getFromParticipant();
		IParticipant to = mMessageContext.getToParticipant();

		Object data = mMSHHandler.getMessageReceived(trace);
		
		// May fault exception due to any of the following conditions:
		// 1.) from participant not configured properly
		// 2.) to participant not configured properly
		// 3.) no protocol binding configured between the two
		// 4.) transport type not specified in protocol binding
		if (from == null || to == null) {
			String errMsg2 = "";
			// The hint appended to the error depends on the message type: e-mail address lists for
			// AS1 and EMAIL, AS2 identifiers for AS2.
			if ("AS1".equals(mMSType) || "EMAIL".equals(mMSType))
				errMsg2 = " Please check Valid Email Address List settings for Host and Trading Partner.";
			if ("AS2_HTTP".equals(mMSType) || "AS2_HTTPS".equals(mMSType))
				errMsg2 = " Please check AS2 Identifier settings for Host and Trading Partner.";

			String errorMsg = "Unable to determine Host or Trading Partner for message."
					+ errMsg2;
			auditLogForError("RECEIVED_FROM_TP", errorMsg, data, trace);
			trace.error(errorMsg);
			GtwyRuntimeException gre = new GtwyRuntimeException("500", errorMsg);
			trace.trace(gre);
			RuntimeUtils.sCleanupStream(data, true);
			throw gre;
		}
		// No further checks for these daemon transports
		if ("FTPD".equals(mMSType) || "SFTPD".equals(mMSType) ||
				"PX".equals(mMSType) || "TCM".equals(mMSType)
		) {
			// The daemon types, including TCM, skip the binding checks below.
			return;
		}
		Iterator enabledTrs = null;

		try {
			if (reader == null) {
				String errorMsg = "Fatal error while retrieving protocol binding for partner '"
						+ from.getName()
						+ "' and host '"
						+ to.getName()
						+ "', reader is null";
				auditLogForError("RECEIVED_FROM_TP", errorMsg, data, trace);
				trace.fatal(errorMsg);
				GtwyRuntimeException gre = new GtwyRuntimeException("500",
						errorMsg);
				trace.trace(gre);
				RuntimeUtils.sCleanupStream(data, true);
				throw gre;
			}

			IProtocolBinding binding = reader.getProtocolBinding(from, to);
			if (binding == null) {
				String errorMsg = "Error while retrieving protocol binding for partner '"
						+ from.getName() + "' and host '" + to.getName() + "'";
				auditLogForError("RECEIVED_FROM_TP", errorMsg, data, trace);
				trace.error(errorMsg);
				GtwyRuntimeException gre = new GtwyRuntimeException("500",
						errorMsg);
				trace.trace(gre);
				RuntimeUtils.sCleanupStream(data, true);
				throw gre;
			}

			IProtocolBindingView view = binding.getView(to);
			if (view == null) {
				String errorMsg = "Error while retrieving protocol binding view for partner '"
						+ from.getName() + "' and host '" + to.getName() + "'";
				auditLogForError("RECEIVED_FROM_TP", errorMsg, data, trace);
				trace.error(errorMsg);
				GtwyRuntimeException gre = new GtwyRuntimeException("500",
						errorMsg);
				trace.trace(gre);
				RuntimeUtils.sCleanupStream(data, true);
				throw gre;
			}

			// The map's keys are transport type names, compared below with BCTransportType names.
			Map ibTrMap = view.getAllowedInboundTransports();
			if (ibTrMap == null) {
				String errorMsg = "Error while retrieving allowed inbound transports for partner '"
						+ from.getName() + "'";
				auditLogForError("RECEIVED_FROM_TP", errorMsg, data, trace);
				trace.error(errorMsg);
				GtwyRuntimeException gre = new GtwyRuntimeException("500",
						errorMsg);
				trace.trace(gre);
				RuntimeUtils.sCleanupStream(data, true);
				throw gre;
			}

			Set keySet = ibTrMap.keySet();
			if (keySet == null) {
				String errorMsg = "Fatal error while retrieving allowed inbound transports for partner '"
						+ from.getName() + "', key set is null";
				auditLogForError("RECEIVED_FROM_TP", errorMsg, data, trace);
				trace.fatal(errorMsg);
				RuntimeUtils.sCleanupStream(data, true);
				throw new GtwyRuntimeException("500", errorMsg);
			}

			enabledTrs = keySet.iterator();

		}
		catch (GtwyRuntimeException exp) {
			throw exp;
		}
		catch (Exception ex) {
			String errorMsg = "Error while retrieving allowed inbound transports, details: "
					+ ex.getMessage();
			auditLogForError("RECEIVED_FROM_TP", errorMsg, data, trace);
			trace.trace(BCTraceLevel.ERROR, errorMsg, ex);
			throw new GtwyRuntimeException("500", errorMsg);
		}
		boolean allowed = false;

		// A labelled block: the first allowed transport that matches leaves it with allowed set to
		// true. The match uses mMSType, so an AS2 message received over HTTPSCA (typed AS2_HTTPS)
		// passes when HTTPS is allowed, even though the error text names AS2_HTTPSCA.
		check: if (enabledTrs != null) {

			String confTrType = null;
			while (enabledTrs.hasNext()) {

				// Allowed pairs: AS2_HTTP or HTTP with HTTP; AS2_HTTPS or HTTPS with HTTPS;
				// HTTPSCA with HTTPSCA; AS1 or EMAIL with SMTP; FILE with FILE; FTP with SSHFTP,
				// FTPS or FTP; SFWS, or SFWS_POLLED from the store, with SFWS. A type with no entry leaves allowed false.
				confTrType = (String) enabledTrs.next();

				// The message service type must match one of the allowed
				// inbound transports
				if (mMSType.equals("AS2_HTTP")
						&& confTrType.equals(BCTransportType.HTTP.toString())) {
					allowed = true;
					break check;
				}
				else
					if (mMSType.equals("AS2_HTTPS")
							&& confTrType.equals(BCTransportType.HTTPS
									.toString())) {
						allowed = true;
						break check;
					}
					else
						if (mMSType.equals("HTTP")
								&& confTrType.equals(BCTransportType.HTTP
										.toString())) {
							allowed = true;
							break check;
						} else if (mMSType.equals("HTTPS")
								&& confTrType.equals(BCTransportType.HTTPS
										.toString())) {
							allowed = true;
							break check;
						} else if (mMSType.equals("HTTPSCA")
								&& confTrType.equals(BCTransportType.HTTPSCA.toString())) {
							allowed = true;
							break check;
					}else
							if (mMSType.equals("AS1")
									&& confTrType.equals(BCTransportType.SMTP
											.toString())) {
								allowed = true;
								break check;
							}
							else
								if (mMSType.equals("EMAIL")
										&& confTrType
												.equals(BCTransportType.SMTP
														.toString())) {
									allowed = true;
									break check;
								}
								else
									if (mMSType.equals("FILE")
											&& confTrType
													.equals(BCTransportType.FILE
															.toString())) {
										allowed = true;
										break check;
									}
									else
										if (mMSType.equals("FTP")
												&& confTrType
														.equals(BCTransportType.SSHFTP
																.toString())) {
											allowed = true;
											break check;
										}
										else
											if (mMSType.equals("FTP")
													&& confTrType
															.equals(BCTransportType.FTPS
																	.toString())) {
												allowed = true;
												break check;
											}
											else
												if (mMSType.equals("FTP")
														&& confTrType
																.equals(BCTransportType.FTP
																		.toString())) {
													allowed = true;
													break check;
												}
												else
													if ((mMSType.equals("SFWS") || mMSType
															.equals("SFWS_POLLED"))
															&& confTrType
																	.equals(BCTransportType.SFWS
																			.toString())) {
														allowed = true;
														break check;
													}
			}
		}

		if (!allowed) {

			String errorMsg = "Partner '" + from.getName()
					+ "' not configured to send message on transport '"
					+ mMSTypeFlavor + "'";
			auditLogForError("RECEIVED_FROM_TP", errorMsg, data, trace);
			trace.error(errorMsg);
			GtwyRuntimeException gre = new GtwyRuntimeException("500", errorMsg);
			trace.trace(gre);
			RuntimeUtils.sCleanupStream(data, true);
			throw gre;
		}

		String opID = mMessageContext.getOperationID();
		// The default BC/1.0/Notify is named "Default operation" in the error so that it is not
		// mistaken for a partner-chosen operation.
		if (!reader.doesThisOperationExist(opID)) {
			String operStrg = "BC/1.0/Notify".equals(opID)? "Default operation " : "Operation ";
			String errorMsg = operStrg + opID
					+ " not configured for protocol "
					+ mMessageContext.getProtocolName();
			auditLogForError("RECEIVED_FROM_TP", errorMsg, data, trace);
			trace.error(errorMsg);
			GtwyRuntimeException gre = new GtwyRuntimeException("500", errorMsg);
			trace.trace(gre);
			RuntimeUtils.sCleanupStream(data, true);
			throw gre;
		}

		// This checks that the partner may invoke the operation toward this host, separately from
		// whether the operation exists at all.
		if (!reader.canInvoke(from, to, opID)) {
			String defaultS = "BC/1.0/Notify".equals(opID)? "default " : "";
			String errorMsg = "Partner '" + from.getName()
					+ "' not configured to send " + defaultS + "operation '"
					+ mMessageContext.getOperationID() + "'";
			auditLogForError("RECEIVED_FROM_TP", errorMsg, data, trace);
			trace.error(errorMsg);
			GtwyRuntimeException gre = new GtwyRuntimeException("500", errorMsg);
			trace.trace(gre);
			RuntimeUtils.sCleanupStream(data, true);
			throw gre;
		}

		String protocol = mMessageContext.getProtocolName();
		StringBuffer reasons = new StringBuffer(513);
		// The configuration reader writes its reasons into the buffer, and those reasons become
		// the audited error text verbatim.
		if (!reader.canTransact(from, to, protocol, reasons)) {
			String errorMsg = reasons.toString();
			auditLogForError("RECEIVED_FROM_TP", errorMsg, data, trace);
			trace.error(errorMsg);
			GtwyRuntimeException gre = new GtwyRuntimeException("500", errorMsg);
			trace.trace(gre);
			RuntimeUtils.sCleanupStream(data, true);
			throw gre;
		}

		// Reached only when every check passed. The daemon types return earlier, so they get no
		// entry from here.
		auditLog("RECEIVED_FROM_TP", "PENDING",
				"Message received from partner", data, trace);
	}

	/**
	 * Returns what the audit attaches as the received message. A reference gives its file path; an
	 * ISFMessage with attachments gives the first attachment's payload stream. Anything else,
	 * including an ISFMessage with no attachments, is returned as it is.
	 */
	public Object getMessageReceived(BCTrace trace) {
		MessageData msgData = mMessageContext.getBusinessMsg().getMessage();
		if (msgData.isMsgAReference()) {
			return msgData.getMsgReference();
		}
		Object data = msgData.getMessage();
		if (data instanceof ISFMessage) {
			// Use the payload of the first attachment
			List<IMessageAttachment> atts = ((ISFMessage) data).getAttachments();
			if (atts.size() > 0) {
				IMessageAttachment att = atts.get(0);
				data = att.getPayloadAsStream();
			}
		}
		return data;
	}

	/**
	 * The default handler sets no sync reply; 8 does not have bit 2 set, so preProcessMsg leaves
	 * any reply alone.
	 */
	public int createAndSetSyncReply(String execStateID, int prevHints,
			BCTrace trace) {
		return 8;
	}

	/*
	 * For FILE transports the referenced file is moved to a reply file in
	 * the shared directory
	 */
	public int setAsyncReplyContext(String execStateID, int prevHints,
			BCTrace trace) {

		// Uses the runtime transport, not the gateway transport. A FILE message held by reference
		// is moved to a shared-directory name built from the partner name, the message ID, "in"
		// and "REPLY", and the reference is updated only if the move succeeded. The UNPACKAGE_MSG
		// audit entry is written in every case.
		Transport transport = this.mMessageContext.getRuntimeTransport();
		String transportType = transport.getType();

		if ("FILE".equals(transportType)) {
			MessageData messageData = mMessageContext.getBusinessMsg()
					.getMessage();
			if (messageData.isMsgAReference()) {
				String oldFileName = messageData.getMsgReference();
				File oldFile = new File(oldFileName);
				String directory = RuntimeBootstrap.sGetInstance()
						.getSharedDir();
				String tpName = this.mMessageContext.getFromParticipantName();
				String msgId = this.mMessageContext.getMessageID();
				String newFileName = EDIINTFileUtil.sGenerateFileName(
						directory, tpName, msgId, "in",
						"REPLY");
				boolean success = false;
				try {
					success = RuntimeUtils.sMoveFile(oldFile, newFileName);
				}
				catch (Exception e) {
					trace.error(e);
				}
				if (success) {
					if (trace.isDebug()) {
						trace.debug("Successfully renamed file '" + oldFileName
								+ " to '" + newFileName + "'");
					}
					messageData.setMessage(newFileName, false);
				}
				else {
					trace.error("Error renaming file '" + oldFileName + "' to '"
							+ new File(newFileName).getAbsolutePath() + "'");
				}
			}
		}
		auditLog("UNPACKAGE_MSG", "PENDING", "Message unpackaged", null, trace);

		return 8;
	}

	public boolean handleDMZConfirmation(String execStateID, int prevHints,
			BCTrace trace) {

		// The audit state becomes ACK_TO_TP first, so later errors are filed under that step.
		setCurrentAuditState("ACK_TO_TP");

		String errorMsg = null;
		boolean failed = true;

		// Success requires a confirmation with code exactly "200". A null confirmation, or a code
		// such as "202", fails.
		if (mDMZConfirmation != null) {
			if (!"200".equals(mDMZConfirmation.getMsgCode())) {
				errorMsg = "Error sending acknowledgement to partner, details: "
						+ mDMZConfirmation.getMsg();
			}
			else {
				failed = false;
			}
		}
		else {
			errorMsg = "Error sending acknowledgement to partner, details: No confirmation received from DMZ";
		}

		// The failed flag set here is what makes processMsg add bit 0x40 and skip the handler.
		this.mMessageContext.setMsgFailed(failed);

		String status = failed ? "ERROR" : "PENDING";
		if (errorMsg != null) {
			trace.error(errorMsg);
			auditLogForError("ACK_TO_TP", errorMsg, null, trace);
		}
		else {
			auditLog("ACK_TO_TP",
					status, "Acknowledgement sent to partner", null, trace);
		}
		return !failed;
	}

	public int postprocessMSH(String execStateID, int prevHints, BCTrace trace) {
		return 8;
	}

	protected int hybernateTransaction(String execStateID, BCTrace trace) {
		return 64;
	}

	/**
	 * Exceptions are unwrapped one level. Causes other than GtwyRuntimeException are traced and
	 * audited here under the current audit state; a GtwyRuntimeException was already audited where
	 * it was raised. Every path marks the message failed. A gateway error gives a 500 sync reply
	 * with its message, and anything else gives the default error reply.
	 */
	protected ErrorReply handleError(String execStateID, Exception ex,
			BCTrace trace) {
		Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
		ErrorReply errorReply = null;

		if (!(cause instanceof GtwyRuntimeException)) {
			String message = "Error while processing inbound message, ";
			// Repository connection failures get their own prefix, followed by the full cause
			// chain from extractFullCause.
			if (cause instanceof BCRepositoryConnException) {
				message = "Error while accessing repository, ";
			}
			message += MiscUtil.extractFullCause(cause);
			trace.error(message);
			trace.error(ex);

			auditLogForError(mCurrentAuditState, message, mMSHHandler
					.getMessageReceived(trace), trace);
		}

		this.mMessageContext.setMsgFailed(true);

		if (cause instanceof GtwyRuntimeException && cause != null) {
			String msg = cause.getMessage() == null ? "Internal System Error"
					: "Internal System Error: " + cause.getMessage();
			errorReply = (ErrorReply) this.createDefaultErrorSyncReply("500",
					msg, trace);
		}
		else {
			errorReply = createDefaultErrorReply(trace);

		}

		return errorReply;
	}// end handleError()

	/**
	 * Writes a CANCELED audit entry that records the termination.
	 */
	protected void prepareToCancelTransaction(String opID, int prevHints,
			BCTrace trace) {
		String message = "Transaction Terminated";
		auditLog("CANCELED", "CANCELED", message, null, trace);
		if (trace.isDebug())
			trace.debug("'" + this.mMessageContext.getTransactionID() + "' "
					+ message);
	}

	/**
	 * Error path of FetchFileThread. It installs a 500 sync reply, marks the message failed and
	 * returns 2, the bit preProcessMsg treats as a reply being present.
	 */
	protected int handleFCPFromDMZError(Throwable t, BCTrace trace) {
		trace.error("ddtp server error, details: " + t.getMessage());
		trace.error(t);

		auditLogForError("RECEIVED_FROM_TP", t.getMessage(), mMSHHandler
				.getMessageReceived(trace), trace);

		mSyncReply = new SyncReply("500", "Internal System Error",
				this.mMessageContext, null);

		this.mMessageContext.setMsgFailed(true);

		return 2;
	}

	/**
	 * Same contract as handleFCPFromDMZError, for a local copy that failed.
	 */
	protected int handleCopyFileError(Throwable t, BCTrace trace) {
		trace.error("copy file error, details: " + t.getMessage());
		trace.error(t);

		auditLogForError("RECEIVED_FROM_TP", t.getMessage(), mMSHHandler
				.getMessageReceived(trace), trace);

		mSyncReply = new SyncReply("500", "Internal System Error",
				this.mMessageContext, null);

		this.mMessageContext.setMsgFailed(true);

		return 2;
	}

	/**
	 * Records the state as the current audit state as well. handleError uses that state when it
	 * audits an unexpected error.
	 */
	protected void auditLog(String state, String status, String description,
			Object data, BCTrace trace) {
		setCurrentAuditState(state);
		auditLog(state, status, description, data,
				null, null, this.mMessageContext.getMessageID(), false, trace);
	}

	/**
	 * Logs under the current audit state without changing it.
	 */
	public void auditDownloadStatus(String status, String description,
			Object data, BCTrace trace) {
		auditLog(mCurrentAuditState, status, description, data,
				null, null, this.mMessageContext.getMessageID(), false, trace);
	}

	/**
	 * Re-reads the transaction context through the handler's hibernation ID. The two fixed
	 * arguments do not matter to the default fetchHibernationID, which ignores both.
	 */
	public void syncTransactionContext(BCTrace trace) throws GtwyException {
		String execStateID = "dummy";
		int prevHints = 8;

		fetchTransactionContext(execStateID, prevHints, trace);
	}

	/**
	 * A 500 advisory is sent before the ERROR audit entry, and the state is recorded as current.
	 */
	protected void auditLogForError(String state, String errorMsg, Object data,
			BCTrace trace) {
		sendAdvisory("500", errorMsg, null, trace);
		setCurrentAuditState(state);
		auditLog(state, "ERROR", errorMsg, data, null, null, mMessageContext
				.getMessageID(), false, trace);
	}

	/**
	 * Read from the gateway transport; preProcessMsg copies it onto the transaction context.
	 */
	public String fetchDMZServerAddress() {
		IBMessageContext ibMsgContext = (IBMessageContext) this.mMessageContext;
		GatewayTransport gtwyTransport = ibMsgContext.getTransport();
		return gtwyTransport.getFcpServerAddress();
	}

	public String getMsgServiceType() {
		return this.mMSType;
	}

	/**
	 * A null reply leaves the reply context unset. If the protocol's runtime extension cannot be
	 * found, the reply is written to the lost-and-found log, with the message included as the
	 * configuration says, and a 500 is thrown.
	 */
	public void setReplyContext(String execStateID, MessageData reply,
			BCTrace trace) throws ServiceException {
		if (reply != null) {
			String protocolName = this.mMessageContext.getProtocolName();
			RuntimeExtension ext;
			try {
				ext = RuntimeExtension.sFetchExtension(protocolName);
			}
			catch (GtwyException e) {
				String errorMsg = "Could not fetch RuntimeExtension for protocol '"
						+ protocolName + "'";
				try {
					boolean includeMessage = this.mMessageContext.getConfigReader().getIncludeMessageIntoLog();

					LostAndFound.sLogIt(null, "ACK_TO_TP", errorMsg, reply,
							(IBMessageContext) this.mMessageContext,
							includeMessage, trace);
				}
				catch (B2BException ex) {
					trace.error(ex.getMessage());
					trace.trace(BCTraceLevel.DEBUG, ex);
				}
				GtwyRuntimeException gre = new GtwyRuntimeException("500",
						errorMsg);
				trace.trace(gre);
				throw gre;
			}
			mMsgReplyContext = ext.createIBMsgReplyContext(reply,
					(IBMessageContext) this.mMessageContext);
		}
	}

	/**
	 * Set by the DMZ side, and read by handleDMZConfirmation on pass 0 of processMsg.
	 */
	public void setDMZConfirmation(Confirmation confirmation) {
		this.mDMZConfirmation = confirmation;
	}

	public Confirmation getDMZConfirmation() {
		return this.mDMZConfirmation;
	}

	public SyncReply getSyncReply() {
		return this.mSyncReply;
	}

	/**
	 * A reply set before pass 0 makes preProcessMsg skip the file transfer. Both this field and
	 * the confirmation are transient, so neither is serialized with the service.
	 */
	public void setSyncReply(SyncReply reply) {
		this.mSyncReply = reply;
	}

	/**
	 * The transaction context is locked when it is resurrected.
	 */
	protected boolean lockOnResurrect(BCTrace trace) {
		return true;
	} // end lockOnResurrect()

	/*
	 * Returns "AS1" for EDI/XML e-mails, "EMAIL" for other e-mails and "FILE"
	 * otherwise
	 */
	public String checkForEmailMessage(GatewayTransport transport, BCTrace trace) {
		// The Content-Type prefixes are compared case-sensitively and parameters are ignored.
		// "application/edi-x12; charset=utf-8" gives AS1, and "text/plain" gives EMAIL. Without a
		// Content-Type header the message stays EMAIL and an error is traced.
		String msgType = "FILE";
		String transportType = transport.getType();

		if (transportType.equals("EMAIL")) {
			msgType = "EMAIL";
			String contentType = ((EMAILTransport) transport)
					.getHeader("content-type");
			if (contentType != null) {
				if (contentType.startsWith("application/edi-x12")
						|| contentType.startsWith("application/edifact")
						|| contentType.startsWith("application/edi-consent")
						|| contentType.startsWith("application/xml"))
				{
					msgType = "AS1";
				}
			}
			else {
				trace.error("Received an email without a Content-Type header");
			}
		}
		return msgType;
	}

	/**
	 * Non-HTTP types map to themselves when listed (SFWS, SFWS_POLLED, SFTPD, FTPD, PX, TCM);
	 * others, such as EMAIL, FTPGET or FILE, give FILE for the later checks. For HTTP types, a
	 * non-empty as2-to or as2-from header makes the message AS2; HTTPS and HTTPSCA both give
	 * AS2_HTTPS.
	 */
	public String checkForHTTPMessageType(GatewayTransport transport) {
		String msgType = "FILE";
		String transportType = transport.getType();

		if (!transportType.equals("HTTP") && 
				!transportType.equals("HTTPS") && !transportType.equals("HTTPSCA")) {
			if (transportType.equals("SFWS")) {
				msgType = "SFWS";
			} // for BCWS
			else if (transportType.equals("SFWS_POLLED")) {
				msgType = "SFWS_POLLED";
			} else
				if (transportType.equals("SFTPD")) {
					msgType = "SFTPD";
				}
				else
					if (transportType.equals("FTPD")) {
						msgType = "FTPD";
					}
					else
						if (transportType.equals("PX")) {
							msgType = "PX";
						} else
							if (transportType.equals("TCM")) {
								msgType = "TCM";
							}
		}
		else {
			String header_to = ((HttpTransport) transport).getHeader("as2-to");
			String header_from = ((HttpTransport) transport)
					.getHeader("as2-from");

			// AS2 headers present, so this is an AS2 message
			if ((header_to != null && !header_to.equals(""))
					|| (header_from != null && !header_from.equals(""))) {
				if (transportType.equals("HTTP")) {
					msgType = "AS2_HTTP";
				}
				else {
					msgType = "AS2_HTTPS";
				}
			}
			if (msgType.equals("FILE")) {
				if (transportType.equals("HTTP")) {
					msgType = "HTTP";
				}
				else if(transportType.equals("HTTPS")){
					msgType = "HTTPS";
				}
				else if(transportType.equals("HTTPSCA")){
					msgType = "HTTPSCA";
				}
			}
		}
		return msgType;
	}

	/**
	 * Every advisory from here carries the smart-route information of the base service.
	 */
	protected void sendAdvisory(String statusCode, String statusMsg,
			String details, BCTrace trace) {
		AdvisoryUtil.sSendErrorAdvisory(
				(IBMessageContext) this.mMessageContext, statusCode, statusMsg,
				details, this.getSmartRouteInformation(null, trace), trace);
	}

	/**
	 * Only plain HTTP, HTTPS and HTTPSCA messages have their transport headers merged into the
	 * content through MimeUtility.combine. If that fails, the error is traced and the result is
	 * null. Other types, AS2 included, return the content unchanged.
	 */
	protected Object combineMessage(IBMessageContext msgCxt, Object content,
			BCTrace trace) {
		Object msg = null;
		if (mMSType.equals("HTTP") || mMSType.equals("HTTPS") || mMSType.equals("HTTPSCA")) {
			Transport transport = ((IBMessageContext) getMessageContext())
					.getTransport();
			HashMap headers = ((HttpTransport) transport).getHeaders();
			InputStream inmsg = null;
			BufferedFileInputStream stream = null;
			try {
				stream = MimeUtility.combine(headers, content);
			}
			catch (Exception e) {
				trace.error(e);
			}
			msg = stream;
		}
		else {
			msg = content;
		}
		return msg;
	}

	/**
	 * Copies the referenced file in 4096-byte chunks into a buffered output file named after the
	 * source's file name. The path returned is the one the buffered stream reports. If the source
	 * no longer exists, a temporary file with that name is looked up instead. Errors become a
	 * GtwyException.
	 */
	private String copyFile(String oldFileName, BCTrace trace)
			throws GtwyException {
		BufferedFileInputStream bfis = null;
		BufferedFileOutputStream bfos = null;
		String newFileName = null;

		try {
			byte[] barray = new byte[4096];
			File ref = new File(oldFileName);
			String name = ref.getName();
			if (ref.exists()) {
				bfis = new BufferedFileInputStream(oldFileName);
				bfis.deleteOnGC(false);
				bfos = new BufferedFileOutputStream(name);
				bfos.setStreamSize(1);
				int n;
				while ((n = bfis.read(barray)) > 0) {
					bfos.write(barray, 0, n);
				}
				bfos.flush();
				newFileName = bfos.getFileName();
			}
			else {
				newFileName = INTStreamUtils.findTempFile(name);
			}
		}
		catch (Exception e) {
			throw new GtwyException("Error copying file", e);
		}
		finally {
			try {
				if (bfos != null) {
					bfos.close();
				}
				if (bfis != null) {
					bfis.close();
				}
			}
			catch (IOException e) {
				trace.error(e);
			}
		}
		return newFileName;
	}

	/**
	 * Replaces the payload with a file reference; the false argument is passed on to setMessage
	 * unchanged.
	 */
	private void updateFileReference(String newFileName) {
		mMessageContext.getBusinessMsg().getMessage().setMessage(newFileName,
				false);
	}

	/**
	 * Returns the still valid certificate of the original credential when
	 * the given credential is a shadow of it, otherwise null.
	 */
	protected Cert maybeGetOriginal(String protocolName, ICertificateCredential cc,
			BCTrace tracer) {
		// Returns null when there is no credential, when the protocol's extension uses shadow
		// credentials only, when the credential shadows nothing or itself, or when anything
		// throws. An expired or not-yet-valid original is caught through checkValidity. An
		// original whose certificate yields no X509 is returned without a validity check.
		Cert ret = null;
		try {
			if (cc == null ||
					RuntimeExtension.sFetchExtension(protocolName).useShadowCredOnly()) {
				return null;
			}
			ICertificateCredential orig = 
			(ICertificateCredential) cc.getShadowOf();
			if (orig == null) {
				return null;
			}
			if (cc.equals(orig))
				return null;
			ret = orig.getCert();
			X509Certificate x509 = (ret == null) ? null : ret.getCertificate();
			if (x509 != null) {
				x509.checkValidity();
			}
		}
		catch (Exception e) {
			ret = null;
		}
		return ret;
	}

	static HashMap sFcpClientCache = new HashMap();

	/**
	 * Runs on the callback thread pool and downloads a referenced payload from the gateway server.
	 * The result is written to a file of the same name in the shared directory.
	 */
	final class FetchFileThread extends MessageCallbackThread {
		private boolean mDeleteOriginal;

		private String mFCPHostName;

		private byte[] mFCPIpAddr;

		private int mFCPPort;

		private String mInputFileName;

		private String mOutputFileName;

		private BCTrace mTrace;

		public FetchFileThread(IBMSHService service, String execStateID,
				boolean deleteOriginal) {
			super(service, null, execStateID);
			this.mDeleteOriginal = deleteOriginal;
			this.mInputFileName = service.getMessageData().getMsgReference();
			String sharedDir = service.getSharedDir();
			// Backslashes are normalised before the name is taken: "in\\p1\\m7" becomes
			// "in/p1/m7", and the output file is "<sharedDir>/m7".
			this.mOutputFileName = sharedDir
					+ "/"
					+ new File(mInputFileName.replaceAll("\\\\", "/"))
							.getName();
			this.mTrace = service.getTracer(execStateID);
		}

		// Returns false if the payload is passed on as a stream instead of
		// being written to the output file
		private boolean fetchData() throws Exception {

			String id = mServiceHandle.getMessageData().getMsgReference();

			String url = ((IBMessageContext) mServiceHandle.getMessageContext())
					.getTransport().getFcpServerAddress();
			WebClient wc = new WebClient(IConstants.GET_TUNNEL, new URL(url
					+ id), null, IBMSHService.this.getTracer(mExecStateID));

			SyncReply reply = wc.perform();
			if (Integer.parseInt(reply.getStatusCode()) >= 300) {
				// delete temporary ID-generated copy
				File outputFile = new File(this.mOutputFileName);
				boolean dltd = outputFile.exists() ? outputFile.delete()
						: false;
				if (dltd && this.mTrace.isWarning()) {
					this.mTrace.warn("DDTP temporary file removed: "
							+ this.mOutputFileName);
				}
				String expl = reply.getStatusCode().equals("404") ? ", tunnel '"
						+ id + "' no longer available"
						: "";
				throw new ClientException("DDTP failure: "
						+ reply.getStatusCode() + " - " + reply.getStatusMsg()
						+ expl);
			}

			RuntimeExtension inst = RuntimeExtension
					.sFetchExtension(mServiceHandle.getMessageContext()
							.getProtocolName());
			final IProtocolSettingsMeta meta = inst.getGrammar() != null ? inst
					.getGrammar().getProtocolSettingsMeta() : null;
			boolean canStream = meta != null ? meta.canAcceptStreamingPayload()
					: false;
			boolean wantStream = meta != null ? meta
					.alwaysWantStreamingPayload() : false;

			InputStream is = reply.getReplyMsg().getMessageAsHandler()
					.getResponseAsStream();

			if (canStream && wantStream) {
				IBMSHService.this.streamingContent = true;
				mServiceHandle.getMessageData().setMessage(is);

				return false;
			}
			else {
				if (is == null) {
					return true;
				}
				InputStream body = is;
				byte[] buff = new byte[128 * 1024];
				int bytesRead;
				FileOutputStream fos = null;

				try {
					fos = new FileOutputStream(this.mOutputFileName);

					while ((bytesRead = body.read(buff)) != -1) {
						fos.write(buff, 0, bytesRead);
					}
					fos.close();
					body.close();
					return true;
				}
				catch (Exception e) {
					try {
						if (fos != null) {
							fos.close();
						}
						if (body != null) {
							body.close();
						}
						new File(this.mOutputFileName).delete();
						if (this.mTrace.isError()) {
							this.mTrace
									.error("DDTP temporary file removed. Tunnel operation aborted");
						}
					}
					catch (Exception cleanupError) {

					}
					throw e;
				}
			}
		}// end fetchData()

		/**
		 * Returns the output file path, or null when the payload was kept as a stream. A failure
		 * is reported through handleFCPFromDMZError and then rethrown wrapped in a
		 * RuntimeException; a ClientException's message is kept in the error text.
		 */
		public Object doUnitOfWork() {
			try {
				return fetchData() ? this.mOutputFileName : null;
			}
			catch (ClientException ce) {
				String errorMsg = "Data Port error connecting to Gateway Server: "
						+ ce.getMessage();
				GtwyException exp = new GtwyException("500", errorMsg, ce);
				((IBMSHService) this.mServiceHandle).handleFCPFromDMZError(exp,
						this.mTrace);
				throw new RuntimeException(exp);
			}
			catch (Exception e) {
				String errorMsg = "Data Port error connecting to Gateway Server";
				GtwyException exp = new GtwyException("500", errorMsg, e);
				((IBMSHService) this.mServiceHandle).handleFCPFromDMZError(exp,
						this.mTrace);
				throw new RuntimeException(exp);
			}
		}

		/**
		 * Returns -1 when the size cannot be read.
		 */
		protected long getRefSize() {
			try {
				return this.mServiceHandle.getMessageContext().getBusinessMsg()
						.getMessage().getRefSize();
			}
			catch (Exception e) {
				return -1;
			}
		}

		public int handleResult(Object result) {
			String newFileName = (String) result;
			IBMSHService.this.updateFileReference(newFileName);
			// 32 is the same bit that preProcessMsg tests with isHintSet.
			return 32;
		}

		public int handleError(Throwable error) {
			int hint = ((IBMSHService) mServiceHandle)
					.handleFCPFromDMZError(error, this.mTrace);
			// A zero hint from the service is replaced by 64, so an error always yields a non-zero
			// hint.
			return hint == 0 ? 64 : hint;
		}

		private void connect(FCPClient fcpClient) throws IOException {
			// The IP address is preferred when present; otherwise the connection uses the host
			// name.
			if (this.mFCPIpAddr != null) {
				if (this.mTrace.isDebug()) {
					this.mTrace.debug("Connecting to Gateway server at "
							+ "IP address: " + mFCPHostName + " on port: "
							+ this.mFCPPort);
				}
				fcpClient.connect(mFCPIpAddr, mFCPPort);
			}
			else {
				if (this.mTrace.isDebug()) {
					this.mTrace
							.debug("Connecting to Gateway server at "
									+ "host: " + mFCPHostName + " on port: "
									+ this.mFCPPort);
				}
				fcpClient.connect(mFCPHostName, mFCPPort);
			}
		}
	}

	/**
	 * Runs on the callback thread pool and copies a referenced file into a local buffered file.
	 * The MIME access layer is initialised on construction, before the copy thread runs.
	 */
	final class CopyFileThread extends MessageCallbackThread {
		private boolean mDeleteOriginal;

		private String mInputFileName;

		private BCTrace mTrace;

		private String mServiceType;

		public CopyFileThread(IBMSHService service, String execStateID,
				boolean deleteOriginal) {
			super(service, null, execStateID);
			this.mDeleteOriginal = deleteOriginal;
			this.mInputFileName = service.getMessageData().getMsgReference();
			this.mTrace = service.getTracer(execStateID);
			this.mServiceType = service.getMsgServiceType();

			BCMIMEAccessImpl.init();
		}

		public Object doUnitOfWork() {

			String newFileName = null;

			// An error is reported through handleCopyFileError and null is returned. Unlike
			// FetchFileThread, nothing is rethrown.
			try {
				// E-mail messages keep their original reference
				if (!"EMAIL".equals(mServiceType)
						&& !"AS1".equals(mServiceType))
				{
					newFileName = IBMSHService.this.copyFile(this.mInputFileName, this.mTrace);
					if (this.mDeleteOriginal) {
						// sDeleteFile returns null on success, "error" when the file could not be
						// removed, or the name the file was renamed to instead.
						String errFileName = FileUtil.sDeleteFile(
								this.mInputFileName, this.mTrace);
						if (errFileName != null) {
							if (errFileName.equals("error")) {
								this.mTrace.error("File '"
										+ this.mInputFileName
										+ "' could not be deleted");
							}
							else {
								this.mTrace.error("File '"
										+ this.mInputFileName
										+ "' could not be deleted, "
										+ "instead renamed to '" + errFileName
										+ "'");
							}
						}
						else {
							if (mTrace.isDebug()) {
								this.mTrace.debug("File '"
										+ this.mInputFileName + "' deleted");
							}
						}
					}
				}
				else {
					newFileName = this.mInputFileName;
				}
			}
			catch (Throwable e) {
				String errorMsg = "Error copying file, Original file Location: "
						+ this.mInputFileName;
				GtwyException exp = new GtwyException("500", errorMsg, e);
				((IBMSHService) this.mServiceHandle).handleCopyFileError(exp,
						this.mTrace);
			}

			return newFileName;
		}// end doUnitOfWork()

		public int handleResult(Object result) {
			String newFileName = (String) result;
			IBMSHService.this.updateFileReference(newFileName);
			return 32;
		}

		public int handleError(Throwable error) {
			((IBMSHService) this.mServiceHandle).handleCopyFileError(error,
					this.mTrace);
			return 64;
		}
	}

	protected static ThreadPool sProcessInboundThreadPool = null;

	/**
	 * Built lazily under the class lock so that only one pool exists. The size comes from the
	 * system property msh.process.inbound.threads, defaulting to "8": "16" gives 16, while "abc",
	 * "0" or "-2" all fall back to 8.
	 */
	protected synchronized static ThreadPool getProcessInboundThreadPool() {
		if (sProcessInboundThreadPool == null) {
			String threadsProperty = System.getProperty(
					"msh.process.inbound.threads", "8");
			int n = 0;
			try {
				n = Integer.parseInt(threadsProperty);
			}
			catch (Exception e) {
				n = 0;
			}
			if (n <= 0)
				n = 8;
			sProcessInboundThreadPool = new ThreadPool(n,
					"ProcessInboundTPOOL");
		}
		return sProcessInboundThreadPool;
	}
	
	/*
	 * SFWS delegates the decision to its handler; the file daemon transports
	 * always authenticate when a handler is present
	 */
	public boolean doTransportAuth() {
		// Called from fetchParticipants after both participants are set. Every type not listed
		// here returns false.
		boolean transportAuth = false;
		if (this.mMSType.equals("SFWS")) {
			if (this.mMSHHandler != null)
				transportAuth = ((IBWSH) this.mMSHHandler).doTransportAuth();
		}
		else if (this.mMSType.equals("SFTPD")) {
			if (this.mMSHHandler != null)
				transportAuth = true;
		}
		else if (this.mMSType.equals("FTPD")) {
			if (this.mMSHHandler != null)
				transportAuth = true;
		}
		else if (this.mMSType.equals("PX")) {
			if (this.mMSHHandler != null)
				transportAuth = true;
		}
		else if (this.mMSType.equals("TCM")) {
			if (this.mMSHHandler != null)
				transportAuth = true;
		}
		return transportAuth;
	}
	
	public HTTPUserNamePasswordAuthenticator getHTTPPasswordAuthenticator(
			String username) {
		// A handler that is not a web-service handler (including null, for which instanceof is
		// false) gets no authenticator. The password is looked up in the config store through that
		// handler.
		if (!(this.mMSHHandler instanceof IBWSH))
			return null;
		if (this.mMSHHandler != null) {
			HTTPUserNamePasswordAuthenticator au = new HTTPUserNamePasswordAuthenticator();
			au.setPasswordRetriever(new ConfigStorePasswordRetriever(
					(IBAbstractWSHandler) this.mMSHHandler));
			au.setUserName(username);
			return au;
		}
		return null;
	}
	
	/**
	 * True when the request's query has a package parameter equal to naesb, compared
	 * case-insensitively for both name and value. For a servlet transport the query is cut from
	 * the request URI: "/in?x=1&Package=NAESB" gives true, and a URI with no '?' or one at index 0
	 * gives false. Other transport classes are asked through inferFromQueryString; any other
	 * HttpTransport class gives false.
	 */
	public static boolean isNaesbPackage(IBMessageContext msgCxt){
		boolean result = false;
		
		if(msgCxt == null)
			return result;
		
		GatewayTransport transport = msgCxt.getTransport();
		if(transport == null)
			return result;
		
		String transportType = transport.getType();
		if(transportType.equals("HTTP") || transportType.equals("HTTPS") || transportType.equals("HTTPSCA")){
			if(!(transport instanceof HttpTransport))
				return result;
			
			String queryString = null;
			if(transport instanceof ServletHttpTransport){
				String uri = ((ServletHttpTransport)transport).getRequestURI();
				if(uri.indexOf("?") <= 0){
					return false;
				}
				queryString = uri.substring(uri.indexOf("?")+1);
				StringTokenizer st = new StringTokenizer(queryString, "&");
				String token = null;
				int idx = -1;
				while(st.hasMoreTokens()){
					token = st.nextToken();
					idx = token.indexOf("=");
					if(idx >= 0 && token.substring(0, idx).equalsIgnoreCase("package")){
						String packagetype = token.substring(idx+1, token.length());
						if(packagetype.equalsIgnoreCase("naesb")){
							result = true;
							return result;
						}
					}
				}
				
			}else if(transport instanceof OmHttpTransport){
				String packageType = ((OmHttpTransport)transport).inferFromQueryString("package"); 
				if(packageType != null && packageType.equalsIgnoreCase("naesb")){
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Parses the package query parameter like isNaesbPackage: caqh-mime gives 0, caqh-soap gives
	 * 1, and anything else gives -1. For a servlet transport, the first package parameter with a
	 * known value decides, so "?package=x&package=caqh-soap" gives 1.
	 */
	public static int isCAQHMessage(IBMessageContext msgCxt){
		int result = -1;
		
		if(msgCxt == null)
			return result;
		
		GatewayTransport transport = msgCxt.getTransport();
		if(transport == null)
			return result;
		
		String transportType = transport.getType();
		if(transportType.equals("HTTP") || transportType.equals("HTTPS") || transportType.equals("HTTPSCA")){
			if(!(transport instanceof HttpTransport))
				return result;
			
			String queryString = null;
			if(transport instanceof ServletHttpTransport){
				String uri = ((ServletHttpTransport)transport).getRequestURI();
				if(uri.indexOf("?") <= 0){
					return -1;
				}
				queryString = uri.substring(uri.indexOf("?")+1);
				StringTokenizer st = new StringTokenizer(queryString, "&");
				String token = null;
				int idx = -1;
				while(st.hasMoreTokens()){
					token = st.nextToken();
					idx = token.indexOf("=");
					if(idx >= 0 && token.substring(0, idx).equalsIgnoreCase("package")){
						String packagetype = token.substring(idx+1, token.length());
						if(packagetype.equalsIgnoreCase("caqh-mime")){
							result = 0;
							return result;
						}else if (packagetype.equalsIgnoreCase("caqh-soap")) {
							result = 1;
							return result;
						}
					}
				}
				
			}else if(transport instanceof OmHttpTransport){
				String packageType = ((OmHttpTransport)transport).inferFromQueryString("package"); 
				if(packageType != null && packageType.equalsIgnoreCase("caqh-mime")){
					result = 0;
				}
				if(packageType != null && packageType.equalsIgnoreCase("caqh-soap")){
					result = 1;
				}
			}
		}
		
		return result;
	}
	
	public void updateAuditForCAQH(ISFMessage storemsg, BCTrace trace){
	}
}

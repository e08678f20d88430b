/*
 * Handles one inbound SOAP web-service message from authentication through schema validation,
 * partner lookup and audit logging to the synchronous reply, leaving the abstract steps such as
 * postAuthenticated and createSOAPFault() to subclasses. A message is handled either as a parsed
 * SOAP object or, when the stream flag is set, through a stream wrapper that holds the captured
 * header text, body namespace and partner fields. validateMessage runs first: through
 * validateSOAPHeader it authenticates the user, then validates header and body against WSDL schema
 * fragments from the registry, recording the outcome in the shared fields mLastException and
 * mSoapStatus. createAndSetSyncReply later reads that status to send either the packaged response
 * or a fault reply carrying status 500.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBWSH;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.runtime.sfws.inbound.impl.SFWSAuditTransactionContext;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.soap.SOAP;
import com.tibco.ax.fw.soap.SOAPFactory;
import com.tibco.ax.fw.soap.SOAPValidator;
import com.tibco.ax.fw.soap.stax.BCSOAPStreamFactory;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLStreamException;
import javax.xml.validation.Schema;

import org.apache.axis.message.MessageElement;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public abstract class IBAbstractWSHandler implements IBWSH, IBCWSConstants, RuntimeConstants
{
	/**
	 * Only the service reference is non-transient, so after serialization the per-message state
	 * (SOAP object, stream wrapper, status, last exception) comes back as null or default values.
	 */
	private static final long serialVersionUID = 1298179255535922175L;
	protected IBMSHService mService;
	protected transient SOAP mSOAP = null;
	/**
	 * Set only for stream messages, by validateMessage once the first body child has been found;
	 * the stream-mode branches of validation and partner lookup read the XML stream wrapper from
	 * it.
	 */
	protected transient IBCWSDataWrapper mDataStreamWrapper = null;
	/**
	 * Stored through setSequencedQName; lookups in this class build their header and body QName
	 * map through getSequencedMap instead.
	 */
	protected transient HashMap<String, List<QName>> mSequencedQName;
	/**
	 * Last failure seen while handling the message; a non-null value makes validateMessage stop at
	 * once and is used as the content of the fault reply.
	 */
	protected transient BCWsException mLastException = null;
	/**
	 * Optional override; when null, getPwsRetriever falls back to a new config-store retriever.
	 */
	protected transient IPasswordRetriever mPwsRetriever = null;
	protected transient TransactionContext mTransactionContext;
	/**
	 * Namespace URI of the first body child, used as a key for registry lookups of request and
	 * response schemas.
	 */
	transient String mBodyNS;
	
	/**
	 * Set once by setUserAuthInformation; fetchFromParticipant and the audit context read the
	 * participant and user names from it.
	 */
	transient IUserAuthentication mUserAuth;
	/**
	 * Held as a Boolean, so isStreamSOAPMsg treats a null value as false.
	 */
	protected transient Boolean mbStream = Boolean.FALSE;
	/**
	 * Raw header XML captured from a stream message, validated as text in the stream branch of
	 * validateSOAPHeader.
	 */
	protected transient String mBCWSHeader = null;
	protected transient Integer mListCount = 0;
	
	public IBAbstractWSHandler( IBMSHService service )
	{
		mService = service;
	}
	
	/**
	 * Builds a fresh credentials object bound to this handler and returns it without storing it;
	 * storing happens only through setUserAuthInformation.
	 */
	public final IUserAuthentication fetchUserAuthInformation(String userName, String password)
	{
		UserAuthentication userAuth = new UserAuthentication(this);
		userAuth.setUsername(userName);
		userAuth.setPassword(password);
		return userAuth;
	}
	
	/**
	 * The first call stores the credentials; a later call with the same user name, compared
	 * null-safely by StringUtils.equals, keeps the first object, while a different name marks the
	 * message failed with a header fault.
	 */
	final void setUserAuthInformation(IUserAuthentication auth)
	{
		if (mUserAuth == null)
			mUserAuth = auth;
		else if (!StringUtils.equals(auth.getUsername(), mUserAuth.getUsername()))
		{
			// Since this method declares no checked exceptions yet throws BCWsException, that
			// exception type is unchecked, and callers see it propagate without catching it.
			this.mSoapStatus = ESOAPStatus.HEADERFAULT;
			this.mLastException = new BCWsException("Client",
                    "Authentication failed",null, "Authentication failed");
			this.mService.getMessageContext().setMsgFailed(true);
			throw this.mLastException;
		}
	}
	
	public final IUserAuthentication getMsgUserAuthInformation()
	{
		return mUserAuth;
	}	
	
	public int getListCount(){
		return this.mListCount;
	}
	
	public void setBCWsException( BCWsException e){
		mLastException = e;
	}
	
	public BCWsException getBCWsException(){
		return mLastException;
	}
	
    /**
     * Outcome of validation that selects the reply kind in createAndSetSyncReply: response for
     * NOFAULT, createSOAPFault for BODYFAULT, createSOAPHeaderFault otherwise.
     */
    public static enum ESOAPStatus
    {
        HEADERFAULT, BODYFAULT, NOFAULT
    };
    
    protected ESOAPStatus mSoapStatus = ESOAPStatus.NOFAULT;

	public SOAPMessage getSOAPMessage()
	{
		return mSOAP.getSOAPMessage();
	}

	public void setSOAPMsg( SOAP soap){
		mSOAP = soap;
	}
	
	public void setStreamMsg( boolean bStream){
		this.mbStream = bStream;
	}
	
	public boolean isStreamSOAPMsg(){
		return (mbStream == null) ? false : this.mbStream.booleanValue();
	}
	
	public String getBCWSHdrString(){
		return mBCWSHeader;
	}
	
	public void setBCWSHdrString( String hdrString){
		this.mBCWSHeader = hdrString;
	}
	
	public void setBodyNS( String bodyNS){
		this.mBodyNS = bodyNS;
	}
	
	public IBCWSDataWrapper getDataStream(){
		return this.mDataStreamWrapper;
	}
	
	public void setDataStream( BCWSDataWrapper dataStream){
		this.mDataStreamWrapper = dataStream;
	}
		

	public void setSequencedQName(
			HashMap<String, List<QName>> sequencedQName) {
		mSequencedQName = sequencedQName;
	}

	
	public void setService(IBMSHService service) {
		this.mService = service;		
	}

	
	public IBMSHService getService() {
		return mService;
	}
	
	/**
	 * Reads the WS-Security user name from the custom header, resolves the trading partner and its
	 * authentication mode, then checks the credentials with the retriever matching that mode. Any
	 * failure is recorded as a header fault and rethrown.
	 */
	protected final void authenticateUser(IBWSCallback handler, List schemaList, BCTrace trace)
	                                                                                  throws BCWsException
	{
		try
		{
			WSSEUsernamePasswordAuthenticator au = new WSSEUsernamePasswordAuthenticator();
			SOAPEnvelope envelope = handler.getSOAP().getSOAPEnvelope();
			// Only this custom header element is searched for the security token; without it the
			// mode stays at the default.
			SOAPHeaderElement bcheaderElement = Utils.getHeaderByNameAndActor(envelope,
			        new QName("http://www.tibco.com/2008/AX/BC/AbstractWebService", "BCSOAPHeaderInfo"), null, true,
			        trace);
			// Default authentication mode, kept when no header, no delimited user name or no mode
			// property is found.
			String authType = "UAC";
			if (bcheaderElement != null)
			{
				SOAPElement securityElement = Utils.locateChildSOAPElement(bcheaderElement,
				        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
				// Each lookup starts from the previous result, so the Username element is found
				// only in the path header, Security, UsernameToken, Username.
				SOAPElement usernameTokenElement = Utils.locateChildSOAPElement(securityElement,
				        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
				        "UsernameToken");
				SOAPElement userNameElement = Utils.locateChildSOAPElement(usernameTokenElement,
				        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Username");
				if (userNameElement != null)
				{
					String userName = userNameElement.getValue();
					// A user name without '#' is left to the retriever as it is and keeps the
					// default mode.
					int indx = userName.indexOf("#");
					if (indx != -1)
					{
						// user name is either "proxyAgent#partner#user" or "partner#user"
						String[] params = userName.split("#");
						String proxyAgentName = null;
						String tpName = null;
						// For "agentA#partnerB#user1" split gives three parts, so the proxy is
						// agentA and the partner partnerB; for "partnerB#user1" the two parts give
						// partner partnerB and no proxy.
						if (params.length == 3)
						{
							proxyAgentName = params[0];
							tpName = params[1];
						}
						else if (params.length == 2)
						{
							tpName = params[0];
						}
						IParticipant p = RuntimeBootstrap.sGetInstance().getConfigHandle().getPProfileStore()
						        .getProfileByName(tpName);
						IBMessageContext msgCont = (IBMessageContext) mService.getMessageContext();
						if (p == null)
						{
							// The partner ID is stored even on failure so the failed message can
							// still be attributed to the named partner.
							msgCont.setPartnerID(tpName);
							throw new BCWsException("Client", tpName + " not found. Authentication failed", null,
							        tpName + " not found. Authentication failed");
						}
						msgCont.getProtocolName();
						if (!p.isActive())
						{
							String errorMsg = "Partner '" + p.getName() + "' not active";
							trace.error(errorMsg);
							msgCont.setPartnerID(tpName);
							throw new BCWsException("Server", p.getName() + " is not Active.", null,
							        p.getName() + " not Active. Authentication failed");
						}
						msgCont.setFromPartner(p);
						IEnabledProtocol prot = null;
						IPropertyValue ipv = null;
						// With a proxy agent the mode is read from the proxy's enabled protocol
						// under the proxy property name; otherwise it comes from the partner's own
						// protocol entry.
						if (proxyAgentName != null)
						{
							IParticipant webParticipant = RuntimeBootstrap.sGetInstance().getConfigHandle()
							        .getPProfileStore().getProfileByName(proxyAgentName);
							prot = webParticipant.getEnabledProtocolByName(msgCont.getProtocolName());
							ipv = prot.getPropertyByName("ProxySFAuthenticationMode");
						}
						else
						{
							prot = p.getEnabledProtocolByName(msgCont.getProtocolName());
							ipv = prot.getPropertyByName("SFAuthenticationMode");
						}
						// A missing property keeps the default mode; a present one is converted
						// with toString.
						if (ipv != null)
						{
							authType = ipv.toString();
						}
					}
				}
			}
			// The factory is keyed by the mode, so the chosen mode decides how the password for
			// the user name is found and compared.
			au.setPasswordRetriever(BCWSUserPasswordAuthFactory.getInstance(authType).getRetriever(this, authType));
			au.setMsgCallbackHandler(handler);
			if (!au.authenticator())
			{
				throw new BCWsException("Client", "Authentication failed", null, "Authentication failed");
			}
			// Subclass hook, called only after the credentials check has passed.
			postAuthenticated();
		}
		catch (BCWsException bce)
		{
			mSoapStatus = ESOAPStatus.HEADERFAULT;
			mLastException = bce;
			mService.getMessageContext().setMsgFailed(true);
			throw bce;
		}
		catch (Exception e)
		{
			mSoapStatus = ESOAPStatus.HEADERFAULT;
			BCWsException bce = new BCWsException("Authentication failed", e);
			mService.getMessageContext().setMsgFailed(true);
			mLastException = bce;
			throw bce;
		}
	}
	
	@Override
	public abstract SOAPMessage createSOAPFault();
	

	/**
	 * Builds a new SOAP message holding a fault made from the given exception; the fault details
	 * come from the exception.
	 */
	@Override
	public SOAPMessage createSOAPHeaderFault(BCWsException exception)
	{
        SOAP soap = null;
        try
        {
            soap = SOAPFactory.createSOAP();
            soap.createSoapFault(exception);
        }
        catch (Exception e)
        {
            
        }
        SOAPMessage msg = soap.getSOAPMessage();
        return msg;
	}

	/**
	 * Sends the synchronous reply chosen by mSoapStatus and returns 2 on every path that does not
	 * throw. Without a fault it looks up the response message and schema lists for the SOAP
	 * action, body namespace and protocol, then has packageResponse build the reply.
	 */
	@Override
	public int createAndSetSyncReply(String execStateID, int prevHints, BCTrace trace)
	{
        int status = 2;
        IBMessageContext msgContext = (IBMessageContext) mService.getMessageContext();
		if (mSoapStatus.equals(ESOAPStatus.NOFAULT))
		{
			List schemaFragments = null;
			List msgList = null;
			// The callback handler carries the SOAP object, action, status and response lists into
			// packageResponse.
			IBWSMsgCallbackHandler msgCallbackhandle = new IBWSMsgCallbackHandler();
			msgCallbackhandle.setSOAPAction(msgContext.getSOAPAction());
			try
			{
				msgCallbackhandle.setSOAP(mSOAP);
				msgCallbackhandle.setSOAPStatus(mSoapStatus);
				BCWSRegistryFactory fact = BCWSRegistryFactory.getInstance();
				// Both registry lookups use the header and body QName sequence of the request, so
				// the response is matched to the operation that was received.
				msgList = fact.getResponseMessageList(getSequencedMap(), msgContext.getSOAPAction(),
						mBodyNS, msgContext.getProtocolName());
				schemaFragments = fact.getResponseSchemaList(getSequencedMap(), msgContext.getSOAPAction(), mBodyNS,
						msgContext.getProtocolName());
				msgCallbackhandle.setSchemaList(schemaFragments);
				msgCallbackhandle.setMessageList(msgList);
			}
			catch (BCWsException e1)
			{
				e1.printStackTrace();
				mLastException = e1;
				mSoapStatus = ESOAPStatus.HEADERFAULT;
				mService.getMessageContext().setMsgFailed(true);
				setErrorSyncReply(createSOAPHeaderFault(e1));
				return status;
			}
			catch (WSDLException e1)
			{
				// A WSDL error is turned into a Server fault, while a BCWsException keeps its own
				// fault code.
				e1.printStackTrace();
				BCWsException bce = new BCWsException("Server", e1.getMessage(), null, e1.getMessage(), e1);
				mLastException = bce;
				mSoapStatus = ESOAPStatus.HEADERFAULT;
				mService.getMessageContext().setMsgFailed(true);
				setErrorSyncReply(createSOAPHeaderFault(bce));
				return status;
			}
			// If the registry lookup throws, the message is marked failed and a header fault
			// reply is sent instead of the response.
			SyncReply reply = packageResponse(msgCallbackhandle, execStateID, prevHints, trace);
			// A failure to hand over the reply is rethrown with a fixed error code and the cause
			// message as parameter.
			try
			{
				mService.setSyncReply(reply);
            }
            catch (Exception e)
            {
                String errorCode = Utils.getErrorCode("BCWS-193420");
                String[] params = { e.getMessage() };
                String errorMsg = Utils.getErrorDescription("BCWS-193420", params);
                throw new BCWsException(errorCode, errorMsg, null, errorMsg, null);
            }
		}
        else if (mSoapStatus.equals(ESOAPStatus.BODYFAULT))
        {
        	SOAPMessage sf = null;
        	if ( mLastException != null ){
        		sf = createSOAPFault(mLastException);
        	}else{
        		sf = createSOAPFault();
        	}
        	setErrorSyncReply(sf);
        	return status;
        }
        else
        {
        	// Any remaining status is a header fault, built from the last recorded exception.
        	SOAPMessage sf = createSOAPHeaderFault(mLastException);
        	setErrorSyncReply(sf);
        	return status;
        }
		
		return status;
	}

	/**
	 * Looks up the sending partner by the participant name of the authenticated user, so
	 * authentication must have set mUserAuth first. A missing or inactive partner is traced and
	 * thrown as a runtime error with code 500.
	 */
	@Override
	public IParticipant fetchFromParticipant(IPProfileStore pstore, String execStateID,
	                                         int prevHints, BCTrace trace)
	{
		IParticipant participant = pstore.getProfileByName(mUserAuth.getParticipantName());
        if (participant == null)
		{
			String errorMsg = "Partner " + mUserAuth.getParticipantName() + " not configured";
			trace.error(errorMsg);
			GtwyRuntimeException gre = new GtwyRuntimeException("500", errorMsg);
			trace.trace(gre);
			throw gre;
		}
        if (!participant.isActive())
		{
			String errorMsg = "Partner '" + participant.getName() + "' not active";
			trace.error(errorMsg);
			GtwyRuntimeException gre = new GtwyRuntimeException("500", errorMsg);
			trace.trace(gre);
			throw gre;
		}
		return participant;
	}
	
	/**
	 * Always returns null.
	 */
	@Override
	public String fetchHibernationID(String execStateID, int prevHints, BCTrace trace)
	{
		
		return null;
	}

	/**
	 * In stream mode no SOAP header exists and null is passed on, so the partner is read from the
	 * stream wrapper instead. A SOAPException while reading the header yields null, while a
	 * missing or inactive partner propagates as a BCWsException.
	 */
	@Override
	public  IParticipant fetchToParticipant(IPProfileStore pstore, String execStateID,
	                                           int prevHints, BCTrace trace)
	{
	    try{
	    	
	    	SOAPHeader header = null;
	    	
	    	if ( !this.isStreamSOAPMsg()){
	    		header = mSOAP.getSOAPEnvelope().getHeader();
	    	}
        	
        	return updateContextWithPartnerInfo(pstore, header,trace);
	        }
        catch (SOAPException e)
        {
            return null;
        }
	}

	/**
	 * Writes one audit entry for the received message: it copies gateway details into a new
	 * transaction context, fills the summary from the message context and user, and logs the
	 * combined HTTP headers and payload when configured. The shared entry of the current context
	 * is borrowed and restored at the end.
	 */
	@Override
	public Object getMessageReceived(BCTrace trace)
	{
		IBMessageContext msgContext = (IBMessageContext) mService.getMessageContext();
		// This is a SOAP over HTTP message
		// We need to audit the complete payload of the http and then the soap action
		GatewayTransport transport = msgContext.getTransport();
		// The transport is cast to HTTP, so this method expects messages that arrived over HTTP.
		HashMap headers = ((HttpTransport) transport).getHeaders();
		
		BufferedFileInputStream stream = null;
		try
		{
			Object content = MessageContextUtil.sExtractDataFromMessageContext(msgContext, false, trace);
			// Audits HTTP headers plus payload as one stream. If extraction fails, the error is
			// traced, stream stays null and the entry is logged without a message.
			stream = MimeUtility.combine(headers, content);
		}
		catch (Exception e)
		{
			trace.error(e);
			trace.warn("Unable to extract the received message for the audit log");
		}
		mTransactionContext = new TransactionContext( "SFWS" );
		TransactionContext currentCtxt = msgContext.getCurrentTransactionContext();
        mTransactionContext.setDMZClosure(currentCtxt.getDMZClosure());
		mTransactionContext.setFcpHost(currentCtxt.getFcpHost() );
		mTransactionContext.setGatewayID( currentCtxt.getGatewayID() );
        mTransactionContext.setRequest(currentCtxt.isRequest());

		SFWSAuditTransactionContext sfwcontext = new SFWSAuditTransactionContext();
		sfwcontext
		          .cloneFrom( currentCtxt.getAuditContext() , mUserAuth != null ? mUserAuth.getUsername() : null);
		sfwcontext.setHostName(msgContext.getToParticipantName());
		sfwcontext.setTPName(msgContext.getFromParticipantName());
		sfwcontext.setTransactionID(msgContext.getUserTranID());
		mTransactionContext.setAuditContext( sfwcontext);

		mTransactionContext.setProtocolName("SFWS");
		AuditTransactionContext auditContext = mTransactionContext.getAuditContext();
		String service = msgContext.getSOAPAction();
		// Strips up to two leading path segments from the SOAP action: "x/y/op" becomes "op",
		// "y/op" becomes "op", and a value without '/' is used unchanged.
		if (service != null)
		{
			int idx = service.indexOf("/");
			if (idx != -1)
			{
				service = service.substring(idx + 1);
				int protidx = service.indexOf("/");
				if (protidx != -1)
					service = service.substring(protidx + 1);
			}
		}
		auditContext.setOperationID(service);
		auditContext.setSummaryField(AuditTransactionContext.PROTOCOL_NAME, "SFWS");
		AuditTransactionEntry entry = currentCtxt.getAuditEntry();
		entry.setTransactionSummary( mTransactionContext.getAuditContext());
		entry.setDescription("Message received from Partner " + msgContext.getFromParticipantName()
								+ " over " + "SFWS" + " Transport");
		// The original AUX2 value is saved so the finally block can restore it after this audit
		// write.
		String aux2 = (String) entry.getFieldValue("AUX2");
		entry.setAux2(currentCtxt.getOperationName());
		entry.setMessageID(msgContext.getUserTranID());
		mTransactionContext.setAuditEntry(entry);
		// Defaults to true, but any error while reading the setting switches it to false.
		boolean includeMessageFlag = true;
		try
		{
			includeMessageFlag = msgContext.getConfigReader().getIncludeMessageIntoLog();
		}
		catch (Throwable t)

		{
			trace.error(t);
			trace.warn("Unable to get 'include message into log' flag, defaulting to false");
			includeMessageFlag = false;
		}
		DbAccessFactory.getAuditLogHandle();
		try
		{
			// When the payload is not logged the stream is closed here, since no audit entry takes
			// it over.
			if ( includeMessageFlag )
			{
				entry.setMessage(stream);
            }
            else if ( stream != null )
            {
				try
				{
                    stream.close();
                }
                catch (IOException ioe)
                {
                }
            }
			mService.auditLog( auditContext, mTransactionContext.getAuditEntry());
		}
        catch (B2BException e)
        {
            e.printStackTrace();
        }
        finally
        {
			entry.removeMessage();
			entry.setTransactionSummary( currentCtxt.getAuditContext());
			entry.setAux2( aux2 );
		}
		
		return null;
	}
	
	/**
	 * Always returns false.
	 */
	@Override
	public boolean handleDMZConfirmation(String execStateID, int prevHints, BCTrace trace)
	{
		return false;
	}
	
	public abstract void postAuthenticated();
	@Override
	public abstract int postprocessMSH(String execStateID, int prevHints, BCTrace trace);
	@Override
	public abstract int setAsyncReplyContext(String execStateID, int prevHints, BCTrace trace);
	/**
	 * Runs validation once per message and returns false when processing must stop. A recorded
	 * exception fails it immediately. Stream messages are parsed first to capture the header text,
	 * body namespace and data wrapper; then header and body are validated in that order against
	 * their schema fragments.
	 */
	@Override
	public final boolean validateMessage(String execStateID, int prevHints, BCTrace trace)
	{
		boolean bproceed = true;
		RuntimeBootstrap.sGetInstance().getConfigHandle();
		
		IBMessageContext msgContext = (IBMessageContext) mService.getMessageContext();
		
		IBWSMsgCallbackHandler msgCallbackhandle = null;
		
		// An earlier failure, such as a user name mismatch, has already recorded the fault, so
		// validation is skipped and a header fault is left for the reply.
		if (mLastException != null)
	    {
			mService.getMessageContext().setMsgFailed(true);
			mSoapStatus = ESOAPStatus.HEADERFAULT;
			return false;

	    }
		
		
		InputStream is = null;
		// process for stream msgs
		if ( isStreamSOAPMsg() ){
		    try
            {
                is = getInputDataStream();
                IBCWSXMLStreamWrapper xmif = new BCWSXMLStreamWrapper(
                                BCSOAPStreamFactory.getInstance().getStreamReader(is), "SFUploadMessage");
                // The header must be parsed before the first body child can be read, because the
                // stream reader moves only forward.
                xmif.parseSOAPHeader();
                String bcwsHdr = xmif.getBCWSStreamHeader();
                QName bodyNS = xmif.getFirstSOAPBodyChildElement();
                // Without a body child no wrapper is created and the stream is closed; the stream
                // validation below then finds no data stream.
                if ( bodyNS != null ){
                    try
                    {
                        BCWSDataWrapper wrapper = new BCWSDataWrapper( is , xmif );
                        setDataStream( wrapper);
                        setBCWSHdrString( bcwsHdr);
						setBodyNS( bodyNS.getNamespaceURI());
						
                    }
                    catch (BCWsException e)
                    {
                        e.printStackTrace();
                        closeStream(is);
                    }
                }
                else
                {
                    closeStream(is);
                }
            }catch (XMLStreamException e){
                e.printStackTrace();
                closeStream(is);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                closeStream(is);
            }
		}
		
		try {
		    // In stream mode the header schemas are looked up with the wrapper's QName map, but
		    // the body schemas with a null map, unlike the parsed branch, which passes the map
		    // both times.
		    if ( isStreamSOAPMsg() ){
		        
		        List schList = fetchWSDLSchemaFragments(getSequencedMap(), msgContext.getSOAPAction(), this.mBodyNS, true);
		        msgCallbackhandle = new IBWSMsgCallbackHandler();
		        msgCallbackhandle.setSchemaList(schList);
		        msgCallbackhandle.setSOAPAction(msgContext.getSOAPAction());
		        msgCallbackhandle.setSOAP(mSOAP);
		        msgCallbackhandle.setSOAPStatus(ESOAPStatus.NOFAULT);
		        msgCallbackhandle.setWSStreamBased(true);
		        // Stream validation works on the wrapper parsed above, so that parsing step must
		        // come before this point.
		        msgCallbackhandle.setStreamWrapper(this.getDataStream().getXMLStreamWrapper());
		        if (!validateSOAPHeader( msgCallbackhandle, execStateID, prevHints, trace)) 
	            {
		            bproceed = false;
	            }
		        schList = fetchWSDLSchemaFragments(null, msgContext.getSOAPAction(), this.mBodyNS, false);
		        msgCallbackhandle.setSchemaList(schList);
				if (!validateSOAPBody(msgCallbackhandle, execStateID, prevHints, trace))
				{
					bproceed = false;
				}
		    }else{
		        // The body namespace is taken from the parsed body here because parsed messages
		        // have not set it yet, and the schema lookups need it.
		        mBodyNS = getBodyElementNS();
			
		    List schList = fetchWSDLSchemaFragments(getSequencedMap(), msgContext.getSOAPAction(), this.mBodyNS, true);
			msgCallbackhandle = new IBWSMsgCallbackHandler();
			msgCallbackhandle.setSchemaList(schList);
			msgCallbackhandle.setSOAPAction(msgContext.getSOAPAction());
			msgCallbackhandle.setSOAP(mSOAP);
			msgCallbackhandle.setSOAPStatus(ESOAPStatus.NOFAULT);
			if (!validateSOAPHeader( msgCallbackhandle, execStateID, prevHints, trace)) 
		        {
				bproceed = false;
			}
			schList = fetchWSDLSchemaFragments(getSequencedMap(), msgContext.getSOAPAction(), this.mBodyNS, false);
			msgCallbackhandle.setSchemaList(schList);
			if (!validateSOAPBody(msgCallbackhandle, execStateID, prevHints, trace))
			{
				bproceed = false;
			}
		    }
		}
		catch ( BCWsException bwe ){
			mLastException = bwe;
			mService.getMessageContext().setMsgFailed(true);
			bproceed = false;
			mSoapStatus = ESOAPStatus.HEADERFAULT;
			if ( msgCallbackhandle != null){
				msgCallbackhandle.setBCWSException(bwe);
                msgCallbackhandle.setSOAPStatus(mSoapStatus);
		    }
			// not proceeding: the reply is the header fault (createAndSetSyncReply)
		}
		catch ( Exception e)
		{
			// Any other error becomes a Server fault with the cause message, handled like a header
			// failure.
			BCWsException bwe = new BCWsException("Server", e.getMessage(), null, e.getMessage(), e);
			mLastException = bwe;
			mService.getMessageContext().setMsgFailed(true);
			mSoapStatus = ESOAPStatus.HEADERFAULT;
			bproceed = false;
			e.printStackTrace();
			if ( msgCallbackhandle != null){
				msgCallbackhandle.setBCWSException(bwe);
                msgCallbackhandle.setSOAPStatus(mSoapStatus);
		    }
		}


		return bproceed;

	}

    /**
     * Returns the first child <code>SOAPElement</code> of a
     * <code>SOAPElement</code> for which the namespace URI
     * and local name are as specified.
     *
     * @param parent the parent SOAP element
     * @param childNsUri the namespace URI of the child element
     * @param childLocalName the local name of the child element
     * @return the child element, or <code>null</code> if there is
     * no such child element
     */
    public static SOAPElement locateChildSOAPElement(SOAPElement parent,
            String childNsUri, String childLocalName)
    {
        // Children that are not SOAPElements, such as text nodes, are skipped; childNsUri must not
        // be null because equals is called on it.
        Iterator childIter = parent.getChildElements();
        while (childIter.hasNext())
        {
            Object child = childIter.next();
            if (!(child instanceof SOAPElement))
            {
                continue;
            }
            SOAPElement childElement = (SOAPElement) child;
            Name childName = childElement.getElementName();

            if (childNsUri.equals(childName.getURI()) &&
                    childLocalName.equals(childName.getLocalName()))
            {
                return childElement;
            }
        }
        return null;
    }

    /**
     * Returns all the child <code>SOAPElement</code>s of a
     * <code>SOAPElement</code> for which the namespace URI
     * and local name are as specified.
     *
     * @param parent the parent SOAP element
     * @param childNsUri the namespace URI of the child elements
     * @param childLocalName the local name of the child elements
     * @return all the children element, or empty list if there is
     * no such children element
     */
    public static List<SOAPElement> locateChildSOAPElements(SOAPElement parent,
            String childNsUri, String childLocalName)
    {
    	// Unlike locateChildSOAPElement, the scan does not stop at the first match; matches keep
    	// document order.
    	List<SOAPElement> arrayList = new ArrayList<SOAPElement>();
        Iterator childIter = parent.getChildElements();
        while (childIter.hasNext())
        {
            Object child = childIter.next();
            if (!(child instanceof SOAPElement))
            {
                continue;
            }
            SOAPElement childElement = (SOAPElement) child;
            Name childName = childElement.getElementName();

            if (childNsUri.equals(childName.getURI()) &&
                    childLocalName.equals(childName.getLocalName()))
            {
            	arrayList.add(childElement);
            }
        }
        return arrayList;
    }
	
	/**
	 * Authenticates the user, then validates the header against every schema fragment in list
	 * order and stores the user transaction ID in the message context. Parsed messages validate
	 * the first SOAPHeaderElement and read the ID from the custom header; stream messages validate
	 * the captured header text and take the ID from the stream wrapper.
	 */
	@Override
	public boolean validateSOAPHeader(IBWSCallback handler, String execStateID, int prevHints, BCTrace trace)
	                                                                                     throws BCWsException
	{
		SOAPHeader header = null;
		try
		{
			
			String txnID = null;
			if (!this.isStreamSOAPMsg())
			{
				handler.getSOAP();
		        header = mSOAP.getSOAPEnvelope().getHeader();
		        List schemaFragments = handler.getSchemaList();
			authenticateUser( handler,schemaFragments, trace);
			// The retriever is expected to store credentials through setUserAuthInformation; if
			// none were stored, authentication counts as failed even though the check passed.
			if (this.getMsgUserAuthInformation() == null)
			{
					this.mSoapStatus = ESOAPStatus.HEADERFAULT;
					this.mLastException = new BCWsException("Client",
	                        "Authentication failed",null, "Authentication failed");
				this.mService.getMessageContext().setMsgFailed(true);
				throw this.mLastException;
			}
		        Iterator itr = header.getChildElements();
		        SOAPElement elem = null;
		        while (itr.hasNext())
		        {
		            Object nextNode = itr.next();
		            // Only the first header element is validated, so further header blocks are not
		            // checked here.
		            if (nextNode instanceof SOAPHeaderElement)
		            {
		                elem = (SOAPElement) nextNode;
					break;
				}
			}
				
			if (elem != null)
			{
					Schema valschema = null;
		            elem.getNamespaceURI();
					BCWSRegistryFactory.SchemaMap schMap = null;
					for (int i = 0; i < schemaFragments.size(); i++)
		            {
						schMap = (BCWSRegistryFactory.SchemaMap) schemaFragments.get(i);
						valschema = schMap.getValidationSchema();
						SOAPValidator.validate(valschema, elem);
					}
					// The transaction ID is read only when a header element was found; otherwise
					// null is stored.
					txnID = this.updateContextWithUserTransID(header, trace);
					
				}
			IBMessageContext msgContext = (IBMessageContext) mService.getMessageContext();
				msgContext.setUserTranID(txnID);

			return true;
		}
		else{
			
			List schemaFragments = handler.getSchemaList();
			authenticateUser( handler,schemaFragments, trace);
			if (this.getMsgUserAuthInformation() == null)
			{
					this.mSoapStatus = ESOAPStatus.HEADERFAULT;
					this.mLastException = new BCWsException("Client",
	                        "Authentication failed",null, "Authentication failed");
				this.mService.getMessageContext().setMsgFailed(true);
				throw this.mLastException;
			}
			
			Schema valschema = null;
			
			BCWSRegistryFactory.SchemaMap schMap = null;
			
			for (int i = 0; i < schemaFragments.size(); i++)
            {
				schMap = (BCWSRegistryFactory.SchemaMap) schemaFragments.get(i);
				valschema = schMap.getValidationSchema();
				SOAPValidator.validate(valschema, new StringReader(mBCWSHeader));
				// The ID is read inside the loop, so with an empty fragment list it stays null.
				txnID = this.mDataStreamWrapper.getXMLStreamWrapper().getTransactionID();
			}
			IBMessageContext msgContext = (IBMessageContext) mService.getMessageContext();
			msgContext.setUserTranID(txnID);
			
			return true;
		}
			}
		catch (Exception e)
		{
			trace.error("Error " + e.getMessage());
			BCWsException bce = null;
			if ( e instanceof  BCWsException){
			  bce = (BCWsException) e;
			}else{
				bce = new BCWsException("Client", e.getMessage(), null, e.getMessage(), e);  
			}
			this.mLastException = bce;
			mSoapStatus = ESOAPStatus.HEADERFAULT;
			String txnID = this.updateContextWithUserTransID(header, trace);
			IBMessageContext msgContext = (IBMessageContext) mService.getMessageContext();
			msgContext.setUserTranID(txnID);
			handler.setBCWSException(bce);
			handler.setSOAPStatus(mSoapStatus);
			throw bce;
		}
	}

	/**
	 * Validates the first body element of a parsed message, or the captured body text without
	 * content of a stream message, against every schema fragment. Any failure becomes a Client
	 * fault with status BODYFAULT, stored both here and on the callback handler, and is rethrown.
	 */
	@Override
	public boolean validateSOAPBody(IBWSCallback handler, String execStateID, int prevHints, BCTrace trace)
	                                                                                   throws BCWsException
	{

		try
		{

			if (!isStreamSOAPMsg())
			{
				SOAP soap = handler.getSOAP();
				List schemaFragments = handler.getSchemaList();

				Iterator itr = soap.getSOAPBody().getChildElements();
				SOAPElement elem = null;
				while (itr.hasNext())
				{
					Object nextNode = itr.next();
					if (nextNode instanceof SOAPBodyElement)
					{
						elem = (SOAPElement) nextNode;
						break;
					}
				}
				// An empty body passes without validation.
				if (elem != null)
				{
					Schema valschema = null;
					elem.getNamespaceURI();
					BCWSRegistryFactory.SchemaMap schMap = null;
					for (int i = 0; i < schemaFragments.size(); i++)
					{
						schMap = (BCWSRegistryFactory.SchemaMap) schemaFragments.get(i);
						valschema = schMap.getValidationSchema();
						SOAPValidator.validate(valschema, elem);
					}
				}
				return true;
			}
			else
			{
					
				List schemaFragments = handler.getSchemaList();
				BCWSRegistryFactory.SchemaMap schMap = null;
				Schema valschema = null;
				IBCWSXMLStreamWrapper wrapper = mDataStreamWrapper.getXMLStreamWrapper();
				String noContentBody = wrapper.getBCWSStreamBodyNoContent();
				for (int i = 0; i < schemaFragments.size(); i++)
				{
					schMap = (BCWSRegistryFactory.SchemaMap) schemaFragments.get(i);
					valschema = schMap.getValidationSchema();
					SOAPValidator.validate(valschema, new StringReader(noContentBody));
				}
				
				return true;
			}
		}
		catch (Exception e)
		{
			trace.error("Error " + e.getMessage());
			BCWsException bce = new BCWsException("Client", e.getMessage(), null, e.getMessage(), e);
			this.mLastException = bce;
			mSoapStatus = ESOAPStatus.BODYFAULT;
			handler.setBCWSException(bce);
            handler.setSOAPStatus(mSoapStatus);
			throw bce;
		}
	}

	/**
	 * Asks the registry for schema fragments by QName sequence, SOAP action, body namespace and
	 * protocol; callers pass true before header validation and false before body validation. A
	 * WSDL error is printed and null is returned.
	 */
	private List fetchWSDLSchemaFragments(Map<String, List<QName>> sequencedMap, String soapAction,
	                                      String bodyNS, boolean bLookUpHeader) throws BCWsException
	{
		try
		{
			return BCWSRegistryFactory.getInstance().getSchemaList(sequencedMap, soapAction, bodyNS,
			                                                       this.mService.getMessageContext()
			                                                                    .getProtocolName(),
			                                                       bLookUpHeader);
		}
		catch (WSDLException e)
		{
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Resolves a partner from the hostInfo block of the custom header, by partnerName if present,
	 * otherwise by Domain and ID together. Lookup errors are only traced, so a broken header ends
	 * in the not-configured error.
	 */
	private IParticipant updateContextWithHostInfo(IPProfileStore ppstore, SOAPHeader header,
	                                               BCTrace trace)
	{
		IParticipant participant = null;
		String fromPartnerName = null;
        try
        {
            SOAPElement hdr = locateChildSOAPElement(header,
                    "http://www.tibco.com/2008/AX/BC/AbstractWebService", "BCSOAPHeaderInfo");
            if (hdr != null)
            {
                SOAPElement hdrInfo = locateChildSOAPElement(hdr,
                        "http://www.tibco.com/2008/AX/BC/AbstractWebService", "headerInfo");
                if (hdrInfo != null)
                {
                    SOAPElement hostInfo = locateChildSOAPElement(hdrInfo,
                            "http://www.tibco.com/2008/AX/BC/AbstractWebService", "hostInfo");
                    if (hostInfo != null)
                    {

                        SOAPElement host = locateChildSOAPElement(hostInfo,
                                "http://www.tibco.com/2008/AX/BC/AbstractWebService", "partnerName");
                        if (host != null && host.getValue() != null)
                        {
                            participant = ppstore.getProfileByName(host.getValue());
                            fromPartnerName = host.getValue();
                        }
                        else
                        {
                            host = locateChildSOAPElement(hostInfo, "http://www.tibco.com/2008/AX/BC/AbstractWebService", "ID");
                            String hostID = null;
                            String hostDomain = null;
                            if (host != null && host.getValue() != null)
                            {
                                hostID = host.getValue();
                            }
                            host = locateChildSOAPElement(hostInfo, "http://www.tibco.com/2008/AX/BC/AbstractWebService", "Domain");
                            if (host != null && host.getValue() != null)
                            {
                                hostDomain = host.getValue();
                            }
                            // On this path fromPartnerName stays null, so a failed Domain and ID
                            // lookup reports "Partner null not configured".
                            participant = ppstore.getProfileByDomainId(hostDomain, hostID);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            trace.error("Error " + e.getMessage());
        }
		if (participant == null)
		{
			String errorMsg = "Partner " + fromPartnerName + " not configured";
			trace.error(errorMsg);
			GtwyRuntimeException gre = new GtwyRuntimeException("500", errorMsg);
			trace.trace(gre);
			throw gre;
		}
        if (!participant.isActive())
		{
			String errorMsg = "Partner '" + participant.getName() + "' not active";
			trace.error(errorMsg);
			GtwyRuntimeException gre = new GtwyRuntimeException("500", errorMsg);
			trace.trace(gre);
			throw gre;
		}

		return participant;
	}

	/**
	 * Resolves the partner that the message names and checks that it is active. Stream messages
	 * use the partner fields of the stream wrapper; parsed messages walk the partnerInfo block of
	 * the custom header. Failures record a Client header fault, mark the message failed and throw.
	 */
	private IParticipant updateContextWithPartnerInfo(IPProfileStore ppstore, SOAPHeader header, BCTrace trace)
	{
		IParticipant participant = null;
		String fromPartnerName = null;
		
		if (isStreamSOAPMsg())
		{
			IBCWSXMLStreamWrapper wrapper = mDataStreamWrapper.getXMLStreamWrapper();
            // An empty or null partner name falls back to the Domain and ID lookup.
            if ( !StringUtils.isEmpty(wrapper.getPartnerName())) 
			{
				participant = ppstore.getProfileByName(wrapper.getPartnerName());
				fromPartnerName = wrapper.getPartnerName();
			}
			else
			{
				String hostDomain = null;
				String hostID = null;
				hostDomain = wrapper.getPartnerDomain();
				hostID = wrapper.getPartnerID();
				participant = ppstore.getProfileByDomainId( hostDomain, hostID);
			}
		}
		else
		{
		try
		{
				SOAPElement hdr = locateChildSOAPElement(header,
                    "http://www.tibco.com/2008/AX/BC/AbstractWebService", "BCSOAPHeaderInfo");
			if (hdr != null)
			{
				SOAPElement hdrInfo = locateChildSOAPElement(hdr,
                        "http://www.tibco.com/2008/AX/BC/AbstractWebService", "headerInfo");
				if (hdrInfo != null)
				{
						SOAPElement hostInfo = locateChildSOAPElement(hdrInfo,
                                "http://www.tibco.com/2008/AX/BC/AbstractWebService", "partnerInfo");
					if (hostInfo != null)
					{
							SOAPElement host = locateChildSOAPElement(hostInfo,
                                    "http://www.tibco.com/2008/AX/BC/AbstractWebService", "partnerName");
						// A partnerName element takes precedence; ID and Domain are read only when
						// it is missing or has no value.
						if (host != null && host.getValue() != null)
						{
							participant = ppstore.getProfileByName(host.getValue());
							fromPartnerName = host.getValue();
						}
						else
						{
								host = locateChildSOAPElement(hostInfo,
                                        "http://www.tibco.com/2008/AX/BC/AbstractWebService", "ID");
							String hostID = null;
							String hostDomain = null;
							if (host != null && host.getValue() != null)
							{
								hostID = host.getValue();
							}
								host = locateChildSOAPElement(hostInfo,
                                        "http://www.tibco.com/2008/AX/BC/AbstractWebService", "Domain");
							if (host != null && host.getValue() != null)
							{
								hostDomain = host.getValue();
							}
							participant = ppstore.getProfileByDomainId( hostDomain, hostID );
						}
					}
				}
			}
		}
		catch (Exception e)
		{
				trace.error("Error " + e.getMessage());
		}
		}
		if (participant == null)
		{
			String errorMsg = "Partner " + fromPartnerName + " not configured";
			trace.error(errorMsg);
			BCWsException bcws = new BCWsException("Client", errorMsg, null, errorMsg);
			trace.trace(bcws);
			mSoapStatus = ESOAPStatus.HEADERFAULT;
			this.mLastException = bcws;
			mService.getMessageContext().setMsgFailed(true);
			throw bcws;
		}
        if (!participant.isActive())
		{
			String errorMsg = "Partner '" + participant.getName() + "' not active";
			trace.error(errorMsg);
			BCWsException bcws = new BCWsException("Client", errorMsg, null, errorMsg);
			trace.trace(bcws);
			mSoapStatus = ESOAPStatus.HEADERFAULT;
			this.mLastException = bcws;
			mService.getMessageContext().setMsgFailed(true);
			throw bcws;
		}

		return participant;

	}

    /**
     * Returns the text of the transactionID element under the custom header info, or null when any
     * element on the path is missing or an error occurs, including a null header.
     */
    private String updateContextWithUserTransID(SOAPHeader header, BCTrace trace)
    {
        String txnID = null;
        try
        {
            SOAPElement hdr = locateChildSOAPElement(header,
                    "http://www.tibco.com/2008/AX/BC/AbstractWebService", "BCSOAPHeaderInfo");
            if (hdr != null)
            {
                SOAPElement hdrInfo = locateChildSOAPElement(hdr,
                        "http://www.tibco.com/2008/AX/BC/AbstractWebService", "headerInfo");
                if (hdrInfo != null)
                {
                    SOAPElement txnInfo = locateChildSOAPElement(hdrInfo,
                            "http://www.tibco.com/2008/AX/BC/AbstractWebService", "transactionID");
                    if (txnInfo != null && txnInfo.getValue() != null)
                    {
                        txnID = txnInfo.getValue();
                    }
                }
            }
        }
        catch (Exception e)
        {
        	
        }
		return txnID;
	}
	
	/**
	 * Does not cache the fallback: with no retriever set, each call builds a new config-store
	 * retriever.
	 */
	private IPasswordRetriever getPwsRetriever()
	{
		if (mPwsRetriever == null)
		{
			return new ConfigStorePasswordRetriever(this);
		}
		else
		{
			return mPwsRetriever;
		}
	}
	
	/**
	 * Returns the namespace of the first element child of the body, or null when the body has no
	 * element child or cannot be read.
	 */
	private String getBodyElementNS()
	{
		String ns = null;
		
		try
		{
			SOAPBody bod = mSOAP.getSOAPEnvelope().getBody();
	        Iterator iter = bod.getChildElements();
	        while (iter.hasNext()) 
			{
	            Object nextElem = iter.next();
				if (nextElem instanceof SOAPElement)
				{
					SOAPElement elem = (SOAPElement)nextElem;
					ns = elem.getNamespaceURI();
					break;
				}
	        }
        
		}
		catch (SOAPException e)
		{
			return null;
		}

		return ns;
	}
	
	/**
	 * Always returns true.
	 */
	@Override
	public boolean doTransportAuth()
	{
		return true;
	}
	
	/**
	 * Builds the map that the registry uses to pick schemas: key "Header" lists the QNames of
	 * header children and "Body" those of body children, each in document order with prefixes
	 * kept. For a header holding Security then BCSOAPHeaderInfo, the "Header" list has those two
	 * QNames in that order. Stream messages return the map held by the stream wrapper instead.
	 */
	protected Map<String, List<QName>> getSequencedMap()
	{
	    if ( this.isStreamSOAPMsg()){
	        return getDataStream().getXMLStreamWrapper().getSequencedQName();
	    }
	    Map<String, List<QName>> sequencedMap = new HashMap<String, List<QName>>();
	    Iterator headerIter =  mSOAP.getSOAPHeader().getChildElements();
	    
	    List<QName> valueList = new ArrayList<QName>();
	    while ( headerIter.hasNext() )
	    {
	        Object nextElem = headerIter.next();
	        if ( !(nextElem instanceof SOAPElement))
	        	continue;
	        
	        SOAPElement hdrElem = (SOAPElement) nextElem;
	        
	        QName value = new QName(hdrElem.getNamespaceURI(), hdrElem.getLocalName(), hdrElem.getPrefix());
	        valueList.add(value);
	    }
	    
	    sequencedMap.put("Header", valueList);
	    
	    valueList = new ArrayList<QName>();
	    
        Iterator bodyIter =  mSOAP.getSOAPBody().getChildElements();
	    while ( bodyIter.hasNext() )
	    {
	        Object nextElem = bodyIter.next();
	        if ( !(nextElem instanceof SOAPElement))
	        	continue;
	        
	        SOAPElement bodyElem = (SOAPElement) nextElem;
	        
	        QName value = new QName(bodyElem.getNamespaceURI(), bodyElem.getLocalName(), bodyElem.getPrefix());
	        valueList.add(value);
	    }

	    sequencedMap.put("Body", valueList);
	    
	    return sequencedMap;
	}
	
	/**
	 * Sends the fault as the synchronous reply with status 500 and a text/xml content type. The
	 * envelope is cast to the Axis MessageElement to serialize it, so the fault must come from an
	 * Axis-based SOAP message.
	 */
	protected void setErrorSyncReply( SOAPMessage sf){
    	try
		{
			String replyStr = ((MessageElement)sf.getSOAPPart().getEnvelope()).getAsString();
			SyncReply reply = new SyncReply("500", "Error", mService
			                                                            .getMessageContext(), null);
			reply.setReplyMsg(replyStr);
	        reply.setHeader("Content-Type", "text/xml");
			mService.setSyncReply(reply);
        }
        catch (Exception e)
        {
            // A failure to serialize or hand over the reply is rethrown with a fixed error code
            // and the cause message as parameter.
            String errorCode = Utils.getErrorCode("BCWS-193420");
            String[] params = { e.getMessage() };
            String errorMsg = Utils.getErrorDescription("BCWS-193420", params);
            throw new BCWsException(errorCode, errorMsg, null, errorMsg, null);
        }
	}
	
	/**
	 * Close errors are ignored so cleanup never hides the original failure.
	 */
	private static void closeStream(InputStream is)
	{
		if (is != null)
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	/**
	 * Opens the raw message for stream parsing: a file when the message is a reference, or the
	 * byte array, string or stream held as data. The type checks run after the reference check, so
	 * a byte[], String or InputStream payload takes precedence over the file. Strings are encoded
	 * with the platform default charset; any error returns null.
	 */
	private InputStream getInputDataStream(){
		
		SOAP soap = null;
		InputStream is = null;
		try {
		    IBMessageContext msgContext = (IBMessageContext) mService.getMessageContext();
		    MessageData md = msgContext.getBusinessMsg().getMessage();
		    Object data = md.getMessage();
		    if (md.isMsgAReference())
		    {
		      is = new FileInputStream(new File(md.getMsgReference()));
		    }
		    if ((data instanceof byte[]))
		    {
		      is = new ByteArrayInputStream((byte[])data);
		    }
		    else if ((data instanceof String))
		    {
		      is = new ByteArrayInputStream(((String)data).getBytes());
		    }
		    else if ((data instanceof InputStream))
		    {
		      is = (InputStream)data;
		    }

		}catch ( Exception e){
		}
		
		return is;
	}
	
	 /**
	  * Parse error policy: errors whose message mentions mustUnderstand or actor are ignored,
	  * other errors and all fatal errors are rethrown, and warnings are dropped.
	  */
	 private class MustUnderstandErrorHandler implements ErrorHandler
	    {
	        public MustUnderstandErrorHandler()
	        {
	        }

	        public void error(SAXParseException exception) throws SAXException
	        {
	            String msg = exception.getMessage();
	            if (!msg.contains("mustUnderstand") && !msg.contains("actor") )
	            {
                    throw exception;
	            }
	        }

	        public void fatalError(SAXParseException exception) throws SAXException
	        {
	            throw exception;
	        }

	        public void warning(SAXParseException exception) throws SAXException
	        {
	        }
	    }

}

package com.tibco.ax.ebxml.runtime;

import com.tibco.ax.ebms3.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessageFactory;
import com.tibco.ax.ebms3.hibernate.EBMS3Hibernation;
import com.tibco.ax.ebms3.hibernate.EBMS3MessageHibernation;
import com.tibco.ax.ebms3.runtime.EBMS3AuditTransactionContext;
import com.tibco.ax.ebms3.runtime.EBMS3BoMarshaller;
import com.tibco.ax.ebms3.runtime.EBMS3Constants;
import com.tibco.ax.ebms3.runtime.EBMS3DupDetectAccessImpl;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBBMHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMSHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgReplyContext;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3PulledMsgReplyContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBBMHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMSHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMsgContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3SyncReplyContext;
import com.tibco.ax.ebms3.runtime.pullmsgsfws.PullSFMessageAccess;
import com.tibco.ax.ebms3.security.WSSHeaderElement;
import com.tibco.ax.ebms3.util.EBMS3Packager;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.ebxml.hibernate.EBXMLHibernation;
import com.tibco.ax.ebxml.hibernate.MessageHibernation;
import com.tibco.ax.ebxml.messageorder.ConverQueDBAccess;
import com.tibco.ax.ebxml.messageorder.MsgQueDBAccess;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBBMHService;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMSHService;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgReplyContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBBMHService;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMSHService;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMsgContext;
import com.tibco.ax.ebxml.status.StatusDBAccess;
import com.tibco.ax.ebxml.util.EBXMLMimeTempFileSystem;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.db.ISFMsgStatusConstants;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.mime.SMIMEUtil;
import com.tibco.ax.fw.runtime.hibernation.HiberResponse;
import com.tibco.ax.fw.runtime.impl.EngineDataInterface;
import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBBMHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.inbound.impl.PulledMsgReplyContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.impl.OBBMHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBMSHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.runtime.poller.cancel.CancelImpl;
import com.tibco.ax.fw.runtime.poller.cancel.ICancel;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.MsgDataValidationError;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.transport.interComponent.InterCompCommunicator;
import com.tibco.ax.fw.runtime.transport.interComponent.InterComponentException;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.INTStreamUtils;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * @file EBXMLRuntimeExtension.java
 */

/**
 * ebXML runtime extension
 *
 */
public class EBXMLRuntimeExtension extends RuntimeExtension implements EBXMLConstants, EBMS3Constants
{

	// Time to wait before a message hibernation is alerted again, in milliseconds
	public static final int TIME_TO_WAIT = 180000;

	/**
	 * Byte size threshold for file-referenced content. It is set once in the constructor, passed
	 * to the stream utilities by init, and copied into EBMS3Util's static field so ebMS3 utility
	 * code uses the same limit.
	 */
	protected long         fileSizeThresHold;
	/**
	 * Tracer for this extension's own debug lines; the hibernation alert methods use the tracer
	 * their caller passes in instead.
	 */
	BCTrace bcTracer =  TracerFactory.getTracer();

	/**
	 * Constructor
	 */
	public EBXMLRuntimeExtension()
	{

		// The bootstrap singleton must already be initialised, because its configuration handle is
		// the only source of the protocol properties read below.
		RuntimeBootstrap bootstrap = RuntimeBootstrap.sGetInstance();
		IRepository repo = bootstrap.getConfigHandle();

		IConfigReader reader = repo.getReader("ebXML");

		// Properties are read for the "ebXML" protocol name even when this extension serves ebMS3,
		// so one threshold setting covers both.
		Map pprops = reader.getProtocolProperties("ebXML");
		// 5000000 is the default passed to sGetInt for the "ebxml.fileref.threshold" property; for
		// example, a configured value of 2000000 gives a threshold of 2,000,000 bytes.
		fileSizeThresHold = EBXMLUtil.sGetInt(pprops.get("ebxml.fileref.threshold"),5000000);
		// A negative value is replaced by the same 5000000 default, so the threshold is never
		// below zero. A value of zero is kept unchanged.
		if (fileSizeThresHold < 0)
			fileSizeThresHold = 5000000;

		// Pulled store-and-forward access is initialised here in the constructor rather than in
		// init, so it exists as soon as the extension object does.
		PullSFMessageAccess.init();
		// This is a static field, so the extension instance created last sets the value that all
		// ebMS3 utility code sees.
		EBMS3Util.fileSizeThresHold = fileSizeThresHold;
		bcTracer.debug("ebxml.fileref.threshold is set to "+fileSizeThresHold);

	}

	/**
	 * Create an AuditTransactionContext
	 * @param toPartnerName The receiving party's name
	 * @param fromPartnerName The sending party's name
	 * @param MessageDirection The message direction: inbound/outbound
	 * @param OperationID The operation's identifier
	 * @param ClosureID The closure of the operation
	 * @return AuditTransactionContext The created audit transaction context
	 */
	public AuditTransactionContext createAuditTransactionContext(String toPartnerName,
	String fromPartnerName,
	int MessageDirection,
	String OperationID,
	String ClosureID)
	{
		// The concrete audit context type depends only on this extension's protocol name and not
		// on the arguments: "ebXML" gives the ebXML type and "ebMS3" gives the ebMS3 type.
		AuditTransactionContext ac = null;
		if (mProtocolName.equals("ebXML")){
			ac = new EBXMLAuditTransactionContext();
		}else{
   			if (mProtocolName.equals("ebMS3")) {
	   			ac = new EBMS3AuditTransactionContext();
			}
		}

		// Protocol name, version and installation name come from inherited fields, so every
		// context this extension creates carries the same three values.
		ac.setProtocolName( mProtocolName );
		ac.setProtocolVersion( mProtocolVersion );
		ac.setInstallationName( mInstanceName );

		ac.setOperationID( OperationID );
		// The closure identifier is stored in the first auxiliary audit field.
		ac.setAUX1( ClosureID );

		// Direction value 2 is the only value this code treats as host-initiated. Every other
		// value marks the trading partner as the initiator.
		if( MessageDirection == 2 )
		{
			ac.setHostInitiates( true );
		}
		else
		{
			ac.setHostInitiates( false );
		}

		// Host and partner roles follow the direction. By default the receiver is the host, but
		// for direction 2 the sender is the host. For example, from "HostA" to "TP1" with
		// direction 2 gives host HostA and partner TP1, while the same call with direction 1 gives
		// host TP1 and partner HostA.
		String hostName = toPartnerName;
		String partnerName = fromPartnerName;
		if( MessageDirection == 2 )
		{
			hostName = fromPartnerName;
			partnerName = toPartnerName;
		}

		// A null name leaves the host name and ID unset rather than storing null in them; the same
		// string serves as both name and ID.
		if( hostName != null )
		{
			ac.setHostName( hostName );
			ac.setHostID( hostName );
		}

		// The same rule applies to the trading partner: its name doubles as its ID, and both are
		// set only when the name is non-null.
		if( partnerName != null )
		{
			ac.setTPName( partnerName );
			ac.setTPID( partnerName );
		}


		return ac;
	}


	/**
	 * Initialize database and other resources (PP related) in Runtime
	 * @param bm The business protocol grammar
	 * @param engineInterface The group of Java interfaces used for communicating with the PP
	 * @param configHandle The configuration repository
	 */
	@Override
	public void init(
	IProtocolGrammar bm,
	EngineDataInterface engineInterface,
	IRepository configHandle)
	{

		// Base initialisation runs before any of the protocol-specific resources below are set up.
		super.init(bm, engineInterface, configHandle);


		// The shared directory holds file-referenced content. A blank value (null, empty or
		// whitespace only, as StringUtils.isBlank checks) falls back to the JVM temporary
		// directory.
		String dir = RuntimeBootstrap.sGetInstance().getSharedDir();

		if (StringUtils.isBlank(dir))
			dir = System.getProperties().getProperty("java.io.tmpdir");
		// Published statically so ebMS3 utility code works in the same directory chosen here.
		EBMS3Util.sharedDir = dir;

		// Uses the threshold the constructor computed, so the stream utilities and the
		// file-reference limit agree on the same byte size.
		INTStreamUtils.initialize(dir,
			fileSizeThresHold,
			-1,
			false);
		// Logged with the same threshold value as the constructor's message, so the two lines can
		// be compared in a trace.
		bcTracer.debug("INTStreamUtils.initialize ebxml.fileref.threshold is set to "+fileSizeThresHold);

		// Initialize class to access status DB

		StatusDBAccess.init();

		// Initialise class to access conversations DB.
		ConverQueDBAccess.init();
		// These are static init calls made in a fixed order after the status and conversation
		// stores. A second call to init runs them all again.
		MsgQueDBAccess.init();
		// Duplicate-detection access is initialised for both protocols, whichever one this
		// extension serves.
		EBXMLDupDetectAccessImpl.init();
		EBMS3DupDetectAccessImpl.init();
		//Initilize the SMIME Utility
		SMIMEUtil.init();

		// Initialize int.mime file system

		try
		{
			// The object is created only for its constructor's side effect. An IOException there
			// becomes an unchecked BCRuntimeException, so init fails when the shared file
			// directory cannot be used.
			new EBXMLMimeTempFileSystem();
		}
		catch( IOException ioe )
		{
			// The original IOException is kept as the cause, so its message and stack remain
			// available to whoever catches this.
			throw new BCRuntimeException( "Cannot access shared file directory", ioe );
		}

		//Instantiate TransformerFactory with the specific impl.
		String saxImpl="com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";
		// This sets a JVM-wide system property, so every later TransformerFactory.newInstance call
		// anywhere in the process gets the JDK's internal XSLTC implementation named above, not
		// only calls made from this extension.
		System.setProperty("javax.xml.transform.TransformerFactory", saxImpl);
	}


	/**
	 * Encode data to a TibrvMsgField[]
	 * @param reqType The request type
	 * @param dataValues The data to be encoded
	 */
	public Object encodeTibrvMsg( String reqType, Map dataValues ) throws Exception
	{
		// Only the exact string "ebXML" selects the ebXML marshaller. "ebMS3", null and any other
		// name all use the ebMS3 marshaller; because the literal is the receiver of equals, a null
		// protocol name does not throw.
		if( "ebXML".equals(mProtocolName) )
			return EBXMLBoMarshaller.encodeTibrv( reqType, dataValues );
		else if( "ebMS3".equals(mProtocolName) )
			return EBMS3BoMarshaller.encodeTibrv( reqType, dataValues );
		else
			return EBMS3BoMarshaller.encodeTibrv( reqType, dataValues );
	}

	/**
	 * @param transport The BO transport
	 * @return The created OBMessageContext
	 */
	public OBMessageContext createOBMessageContext(BoTransport transport)
	{
		// Obtain the edition of the protocol: ebxml or ebms
		if ("ebXML".equals (transport.getBusinessProtocol ())) return new
				EBXMLOBMsgContext(transport);
		else if("ebMS3".equals(transport.getBusinessProtocol()))
			return new EBMS3OBMsgContext(transport);
		// Reached for any business protocol other than "ebXML" or "ebMS3", including null, so
		// unknown protocols get an ebMS3 context.
		return new EBMS3OBMsgContext(transport);
	}

	/**
	 * @return The created IBMessageContext
	 */
	public IBMessageContext createIBMessageContext(GatewayTransport gtwyTransport)
	{
		// Same selection as createOBMessageContext: only "ebXML" gets the ebXML inbound context,
		// and every other name gets an ebMS3 one.
		if ("ebXML".equals (gtwyTransport.getBusinessProtocol ())) return new
				EBXMLIBMsgContext(gtwyTransport);
		else if("ebMS3".equals(gtwyTransport.getBusinessProtocol()))
			return new EBMS3IBMsgContext(gtwyTransport);
		return new EBMS3IBMsgContext(gtwyTransport);
	}

	/**
	 * creates OB BMH service for ebxml or ebms3
	 *
	 * @param msgContext OB msg context
	 * @param hibernation hibernation
	 * @parma tracer BCTracer
	 * @return OBBMHService
	 */
	public OBBMHService createOBBMHService(OBMessageContext msgContext,
	Object hibernation,
	BCTrace tracer)
	{
		// The runtime type is checked before the protocol name, so an EBXMLOBMsgContext or any
		// context reporting "ebXML" gets the ebXML service. The ebMS3 instanceof branch and the
		// final else both return the ebMS3 service.
		if (msgContext instanceof EBXMLOBMsgContext || "ebXML".equals(msgContext.getProtocolName()))
			return new EBXMLOBBMHService(msgContext, hibernation, tracer);
		else if (msgContext instanceof EBMS3OBMsgContext)
			return new EBMS3OBBMHService(msgContext, hibernation, tracer);
		else
			return new EBMS3OBBMHService(msgContext, hibernation, tracer);
	}

	/**
	 * creates OB MSH service for ebxml or ebms3
	 *
	 * @param msgContext OB msg context
	 * @parma tracer BCTracer
	 * @return OBMSHService
	 */
	public OBMSHService createOBMSHService(OBMessageContext msgContext,
	BCTrace tracer)
	{
		// Besides the checks made in createOBBMHService, an EBXMLIBMsgReplyContext passed as the
		// outbound context also selects the ebXML MSH service.
		if ( msgContext instanceof EBXMLOBMsgContext || msgContext instanceof EBXMLIBMsgReplyContext || "ebXML".equals(msgContext.getProtocolName()))
			return new EBXMLOBMSHService(msgContext, tracer);
		else if (msgContext instanceof EBMS3OBMsgContext)
			return new EBMS3OBMSHService(msgContext, tracer);
		else
			return new EBMS3OBMSHService(msgContext, tracer);
	}

	/**
	 * creates IB MSH service for ebxml or ebms3
	 *
	 * @param msgContext IB msg context
	 * @parma tracer BCTracer
	 * @return IBMSHService
	 */
	public IBMSHService createIBMSHService(IBMessageContext msgContext,
	BCTrace tracer)
	{
		// Inbound services are chosen by runtime type only, with no protocol-name check. Any
		// context that is not an EBXMLIBMsgContext gets the ebMS3 service.
		if (msgContext instanceof EBXMLIBMsgContext)
			return new EBXMLIBMSHService(msgContext, tracer);
		else if (msgContext instanceof EBMS3IBMsgContext)
			return new EBMS3IBMSHService(msgContext, tracer);
		else
			return new EBMS3IBMSHService(msgContext, tracer);
	}

	/**
	 * creates IB BMH service for ebxml or ebms3
	 *
	 * @param msgContext IB msg context
	 * @parma tracer BCTracer
	 * @return IBBMHService
	 */
	public IBBMHService createIBBMHService(IBMessageContext msgContext,
	BCTrace tracer)
	{
		// Uses the same type-only rule as createIBMSHService, so the MSH and BMH services made for
		// one inbound context always belong to the same protocol.
		if (msgContext instanceof EBXMLIBMsgContext)
			return new EBXMLIBBMHService(msgContext, tracer);
		else if (msgContext instanceof EBMS3IBMsgContext)
			return new EBMS3IBBMHService(msgContext, tracer);
		else
			return new EBMS3IBBMHService(msgContext, tracer);
	}


	/**
	 * Create B2BLib transaction context for hibernation.
	 */
	public TransactionContext createTransactionContext(MessageContext ctxt, BCTrace trace){
		// The new context is tagged with the message context's protocol name. Any name other than
		// "ebXML" yields an EBMS3TransactionContext that carries that other name.
		if("ebXML".equals (ctxt.getProtocolName())){
			return new EBXMLTransactionContext(ctxt.getProtocolName());
		}else if("ebMS3".equals (ctxt.getProtocolName())){
			return new EBMS3TransactionContext(ctxt.getProtocolName());
		}else
			return new EBMS3TransactionContext(ctxt.getProtocolName());
	}

	/**
	 * Process the transaction cancelling
	 * @param tx The transaction
	 * @param trace The tracer used to trace this method
	 */
	protected void prepareToCancelTransaction(TransactionContext tx, BCTrace trace)
	{
		// Cancellation is always audited as outbound, whatever the transaction's actual direction.
		String dir = "outbound";
		String message = "Transaction Terminated";
		// Anything that is not an EBXMLTransactionContext is cast to EBMS3TransactionContext, so
		// callers must pass one of these two types or a ClassCastException follows.
		if(tx instanceof EBXMLTransactionContext){
			EBXMLTransactionContext ebxmltx = (EBXMLTransactionContext) tx;
			// The CANCELED audit entry is written before the hibernation is removed, so the entry
			// already exists if the removal throws.
			EBXMLUtil.auditLog("CANCELED", "CANCELED", "Canceled!", null, null, null, null, ebxmltx, dir, trace);
			ebxmltx.removeHibernation(trace);
		}
		else{
			EBMS3TransactionContext ebms3tx = (EBMS3TransactionContext) tx;
			EBMS3Util.auditLog("CANCELED", "CANCELED", "Canceled!", null, null, null, null, ebms3tx, dir, trace);
			ebms3tx.removeHibernation(trace);
		}
		if (trace.isDebug())
			trace.debug("'" + tx.getTransactionID() + "' " + message);
	}

	/**
	 * Check whether the transaction should be cancelled
	 * @param tx The transaction
	 * @param trace The tracer used to trace this method
	 * @return Boolean  indicating whether the transaction is cancelled
	 */
	protected boolean cancelTransaction(TransactionContext tx, BCTrace trace)
	{
		// Returns false without touching the transaction when cancelling is disabled or when no
		// cancel request exists for its ID.
		boolean cancel = false;
		String transID = tx.getTransactionID();
		if (CancelImpl.isEnabled()) {
	         ICancel iCancel = CancelImpl.sGetInstance();
	         // On a pending request the transaction is audited and its hibernation removed first,
	         // then the request is marked complete. A true result therefore tells the caller the
	         // transaction hibernation has already been dealt with and must not be processed
	         // further.
	         if(iCancel.checkForCancel(transID)) {
	            // Terminate the transaction
	            prepareToCancelTransaction(tx, trace);
	            iCancel.cancelComplete(transID);
	            cancel = true;
	         }
	    }

		return cancel;
	}

	/**
	 * Process an Hibernation Alert
	 * @param message The alert message
	 * @param trace The tracer used to trace this method
	 */
	public IBMsgReplyContext
		processHiberAlertMessage(Serializable message, BCTrace trace)
	{

		// The alert is handed to a ProcessBatch together with this extension. The method returns
		// null in every case, so callers never receive a reply context from it.
		ProcessBatch pb = new ProcessBatch();
		pb.Start(this, message, trace);
		return null;

	}


	/**
	 *  Called to process an outbound hiberate alert message
	 *  @param message The incoming message
	 *  @param trace The debug tracer object
	 */
	public IBMsgReplyContext outProcessHiberAlertMessage(
		Serializable message,
		BCTrace trace)
	{

		// The message must be a HiberResponse. This cast happens before the try block, so any
		// other type throws ClassCastException before the cleanup in the catch below can run.
		HiberResponse hr = (HiberResponse)message;
		String hibKey = hr.getHiberKey();
		// The response may carry the transaction context directly. When it does not, the context
		// is loaded from the ebXML hibernation store by key inside the try block.
		TransactionContext tr = hr.getTransactionContext();

		try {
			if (tr == null)
				tr = EBXMLHibernation.fetchHiberTransaction(hibKey, trace);

			// A message hibernation is checked against its parent transaction. If the transaction
			// hibernation still exists, the message's alert is pushed back by TIME_TO_WAIT (180000
			// ms, which is three minutes); otherwise the message's files and its hibernation
			// record are deleted.
			if (tr instanceof MessageHibernation) {
				MessageHibernation mh = (MessageHibernation)tr;

				TransactionContext tc = null;

				try{

				tc = EBXMLHibernation.fetchHiberTransaction(mh.getTransactionID(), trace);
				} catch(B2BException ex) {
					tc = null;
				}

				if(tc == null) { // The Hibernation requesting to be alerted for is not
								   // a valid record
							// Files relating to message (if any) should beremoved

					EBXMLHibernation.cleanupFiles((OBMessageContext)mh.getPackageMessage(), trace);
					// The package message's files are cleaned up before the record stored under
					// the alert key is deleted.
					EBXMLHibernation.deleteHibernation(hibKey ,trace);
				} else {
					EBXMLHibernation.updateHibernation(hibKey, mh, TIME_TO_WAIT, trace);
				}
			}
			else if (tr instanceof EBMS3MessageHibernation){
				EBMS3MessageHibernation mh = (EBMS3MessageHibernation)tr;

				TransactionContext tc = null;

				try{

				tc = EBMS3Hibernation.fetchHiberTransaction(mh.getTransactionID(), trace);
				} catch(B2BException ex) {
					tc = null;
				}

				if(tc == null) { // The Hibernation requesting to be alerted for is not
								   // a valid record
							// Files relating to message (if any) should beremoved

					EBMS3Hibernation.cleanupFiles((OBMessageContext)mh.getPackageMessage(), trace);
					EBMS3Hibernation.deleteHibernation(hibKey ,trace);
				} else {
					EBMS3Hibernation.updateHibernation(hibKey, mh, TIME_TO_WAIT, trace);
				}
			}
			else if (tr instanceof EBXMLTransactionContext)
			{
				// Handles an expired transaction hibernation. A pending cancel request ends
				// processing at once; otherwise the stop status hint decides between a resend, an
				// error report or plain removal.
				EBXMLTransactionContext trContext = (EBXMLTransactionContext)tr;
				String errorCode = null;
				String errorMsg = null;
				String details = null;
				String direction = "outbound";

				if (cancelTransaction(trContext, trace))
					return null ;
				// Hints 2, 128, 2048, 8192 and 8388608 form the resend group. Each acts only if
				// the transaction has neither reached that status (hasStatusHint) nor moved past
				// it (isAfterStatusHint). A hint that matches no case leaves the record untouched.
				switch (trContext.getStopStatusHint()) {
					case 2 :
					case 128 :
					case 2048 :
					case 8192 :
					case 8388608 :
						{
							if (!trContext.hasStatusHint(trContext.getStopStatusHint())){

								if (!trContext.isAfterStatusHint(
										trContext.getStopStatusHint())){
									//process the replyMsg or ackMsg that host initial or synchronous mode
									boolean isEnd = false;
									String state;
									// Maps the hint to the audit state. 128 and 2048 give
									// RECEIPT_SENT_TO_TP, 8192 gives RESPONSE_SENT_TO_TP, and
									// 8388608 gives EXCEPTION_SENT_TO_TP with isEnd set, so its
									// retry audit is logged as ERROR rather than PENDING. Hint 2
									// falls to REQUEST_SENT_TO_TP.
									switch (trContext.getStopStatusHint()) {
										case 128 :
											state = "RECEIPT_SENT_TO_TP";
											break;
										case 2048 :
											state = "RECEIPT_SENT_TO_TP";
											break;
										case 8192:
											state = "RESPONSE_SENT_TO_TP";
											break;
										case 8388608 :
											state = "EXCEPTION_SENT_TO_TP";
											isEnd = true;
											break;
										default:
											state = "REQUEST_SENT_TO_TP";
									}
									// Retries are exhausted once the current count reaches the
									// maximum. For example, with a maximum of 3, counts 0 to 2
									// resend, while count 3 reports EBXML-173303 and removes the
									// hibernation.
									if (trContext.getCurrentCount() >= trContext.getMaxRetryCount()) {
										// Max. Retry has been reached
										trContext.increaseRetryCount();
										String [] params = {Integer.toString(trContext.getMaxRetryCount())};
										errorCode = EBXMLUtil.getErrorCode("EBXML-173303");
										errorMsg = EBXMLUtil.getErrorDescription("EBXML-173303", params);
										details = "Max retry times reached!";
										// The error helper also removes the duplicate-detection
										// entry and sends an advisory and an error response before
										// the hibernation is removed below.
										ebXMLAuditLogForError(state, errorCode, errorMsg,
											details, direction, trContext, trace);

										// Remove transaction hibernation
										trContext.removeHibernation(trace);
									}
									else {
										// prepare ebXMLAuditlog
										String [] params = {"Async", "Acknowledgement"};
										// Retry path: the attempt is audited as pending with the
										// async-acknowledgement error text before the message is
										// sent again.
										errorCode = EBXMLUtil.getErrorCode("EBXML-173301");
										errorMsg = EBXMLUtil.getErrorDescription("EBXML-173301", params);
										details = "Retry!";
										// Send the message again
										MessageHibernation mh = null;
										try {
											// The stored message is loaded before any logging. If
											// it cannot be loaded, the outer catch removes the
											// transaction hibernation without writing an audit
											// entry.
											mh = EBXMLHibernation.fetchHiberMessage (
												trContext.getMessageHibernationID(), trace);
											ebXMLAuditLog(state, errorCode, errorMsg, details,
												direction, trContext, trace, isEnd);
											try {
												// The count is raised before the resend, so the next
												// alert sees this attempt. The retry flag is set
												// only on ebXML reply or outbound contexts.
												trContext.increaseRetryCount();
												Object packageMessage = mh.getPackageMessage();
												if (packageMessage instanceof EBXMLIBMsgReplyContext ){
													((EBXMLIBMsgReplyContext)packageMessage).setRetry(true);
												}else if (packageMessage instanceof EBXMLOBMsgContext ){
													((EBXMLOBMsgContext)packageMessage).setRetry(true);
												}
												// The hibernation is re-armed with the transaction's
												// own wait time before the resend, so a resend that
												// gets no answer raises another alert.
												EBXMLHibernation.updateHibernation (hibKey,
													trContext, trContext.getTimeToWait(), trace);
												// The resend goes through the same BMH-to-MSH
												// hand-off as a first send. The package message must
												// be an OBMessageContext here, or the cast throws
												// and the outer catch handles it.
												InterCompCommunicator.sSimulateBMHToMSHMessage (
														(OBMessageContext) packageMessage);

											}
											catch (B2BException ex) {
												// A B2BException while re-arming or resending is
												// reported as an error in state PACKAGED_REQUEST
												// with code EBXML-173701 and the exception's
												// message.
												state = "PACKAGED_REQUEST";
												String [] reason = {ex.getMessage()};
												errorCode = EBXMLUtil.getErrorCode("EBXML-173701");
												errorMsg = EBXMLUtil.getErrorDescription("EBXML-173701", reason);
												ebXMLAuditLogForError(state, errorCode, errorMsg, null,
													direction, trContext, trace);
											}
										}
										catch (B2BException ex) {
											//Remove the hibernation data
											trContext.removeHibernation(trace);
										}
									}
								}
							}
							break;
						}


					// Hints 4 and 16384 mean the wait for a receipt has ended. Unless that status
					// was reached, the timeout is reported as an error in WAIT_TP_RECEIPT and the
					// hibernation is removed, with no retry.
					case 4 :
					case 16384 :
						{
							if (!trContext.hasStatusHint(trContext.getStopStatusHint())){
								String state = "WAIT_TP_RECEIPT";
								String [] params = {"Async", "Receipt Acknowledgement"};
								errorCode = EBXMLUtil.getErrorCode("EBXML-173301");
								errorMsg = EBXMLUtil.getErrorDescription("EBXML-173301", params);
								details = "Time to Wait for Receipt Acknowledgement Signal reached!";
								ebXMLAuditLogForError(state, errorCode, errorMsg,
									details, direction, trContext, trace);

								// Remove transaction hibernation
								trContext.removeHibernation(trace);
							}
							break;
						}

					// Hint 16: the response wait time has passed without the status being reached.
					// It is reported with EBXML-173304 and an empty parameter array.
					case 16:
					{
							if (!trContext.hasStatusHint(trContext.getStopStatusHint())){
							String state = "WAIT_TP_RESPONSE";
							String [] params = {};
							errorCode = EBXMLUtil.getErrorCode("EBXML-173304");
							errorMsg = EBXMLUtil.getErrorDescription("EBXML-173304", params);
							details = "Max. Response Wait Time[TimeToPerform] reached!";
							ebXMLAuditLogForError(state, errorCode, errorMsg,
								details, direction, trContext, trace);

							// Remove transaction hibernation
							trContext.removeHibernation(trace);
							}

							break;
					}
					// Hint 65536 removes the hibernation with no audit entry or advisory, whether
					// or not the status was reached.
					case 65536 :
						{
							trContext.removeHibernation(trace);
							break;
						}

					case 131072 :
						{
							if (!trContext.hasStatusHint(trContext.getStopStatusHint())){
								String state = "WAIT_PP_RESPONSE";
								// This case concerns the wait for the private process's response,
								// so the advisory and audit entry switch to the inbound direction.
								direction = "inbound";
								String [] params = {"response"};
								errorCode = EBXMLUtil.getErrorCode("EBXML-173611");
								errorMsg = EBXMLUtil.getErrorDescription("EBXML-173611", params);
								details = "Max. Private Process Response Wait Time reached!";
								ebXMLAuditLogForError(state, errorCode, errorMsg,
									details, direction, trContext, trace);

								// Remove transaction hibernation
								trContext.removeHibernation(trace);
							}
							break;
						}
				}
			}
			else if (tr instanceof EBMS3TransactionContext) {
				// Mirrors the ebXML branch with ebMS3 codes. The resend group here is only hints
				// 2, 8192 and 8388608, and how it is handled depends on the operation type.
				EBMS3TransactionContext trContext = (EBMS3TransactionContext)tr;
				String errorCode = null;
				String errorMsg = null;
				String details = null;
				String direction = "outbound";

				if (cancelTransaction(trContext, trace))
					return null ;
				switch (trContext.getStopStatusHint()) {
					case 2 :
					case 8192 :
					case 8388608 : {
							if (!trContext.hasStatusHint(trContext.getStopStatusHint())){
								if (!trContext.isAfterStatusHint(trContext.getStopStatusHint())){
									//process the replyMsg or ackMsg that host initial or synchronous mode
									boolean isEnd = false;
									String state;
									// Same state mapping as the ebXML branch, without the two
									// receipt hints.
									switch (trContext.getStopStatusHint()) {
										case 8192:
											state = "RESPONSE_SENT_TO_TP";
											break;
										case 8388608 :
											state = "EXCEPTION_SENT_TO_TP";
											isEnd = true;
											break;
										default:
											state = "REQUEST_SENT_TO_TP";
									}
									// For a pull operation, the inbound message hibernation
									// (looked up by getIbMsgHiberID rather than the message
									// hibernation ID) supplies the pulled message context.
									if (trContext.getOperationInfo().getOperationType().equals("pullTransaction")) {

										EBMS3MessageHibernation mh = EBMS3Hibernation.fetchHiberMessage(trContext.getIbMsgHiberID(), trace);
										EBMS3IBMsgContext tmpContext = (EBMS3IBMsgContext)mh.getPackageMessage();
										// If a receipt was requested, its absence is reported as
										// an error. Otherwise the pull is treated as finished: it
										// is audited as COMPLETED with the EBMS3-170204
										// description and the hibernation is removed.
										if (trContext.isRequestAckRequested())
											handPullMissingReceipt(tmpContext, trContext,state, errorCode, errorMsg, details, direction, trace);
										else{
											//以非同步方式发送Pull Request的情况
											details = EBMS3Util.getLogDescription("EBMS3-170204", null);
											EBMS3Util.auditLog(tmpContext,
																state,
																"COMPLETED",
																details,
																null, null, null, "", false, trace);
											trContext.removeHibernation(trace);
										}
									}
									else if ("pushAndPullTransaction".equals(trContext.getOperationInfo().getOperationType())){
										/**
										 * Push and Pull 的情况只有标识位为1的时候出错才需要处理
										 */
										if (trContext.getPushPullState() == 1) {
											// For push-and-pull, any push-pull state other than 1
											// leaves the hibernation record as it is.
											handPushMissingReceipt(trContext, hibKey, state, errorCode, errorMsg, details, direction, isEnd, trace);

										}
									}
										/**
									 * 其他正常Operation或者pull中发送replay或者exception
									 */
									else {
										// Every other operation type takes the push path, which
										// either resends or fails.
										handPushMissingReceipt(trContext, hibKey, state, errorCode, errorMsg, details, direction, isEnd, trace);
									}
								}
							}
							break;
						}
					case 4:
					// The receipt timeout is reported as in the ebXML branch, but with code
					// EBMS3-173301.
					case 16384 : {
							if (!trContext.hasStatusHint(trContext.getStopStatusHint())){
							String state = "WAIT_TP_RECEIPT";
							String [] params = {"Async", "Receipt Acknowledgement"};
							errorCode = EBMS3Util.getErrorCode("EBMS3-173301");
							errorMsg = EBMS3Util.getErrorDescription("EBMS3-173301", params);
							details = "Time to Wait for Receipt Acknowledgement Signal reached!";
							ebMS3AuditLogForError(state, errorCode, errorMsg,
								details, direction, trContext, trace);

							// Remove transaction hibernation
							trContext.removeHibernation(trace);
						}
						break;
					}

					// Response timeout handled as in the ebXML branch, using code EBMS3-173304.
					case 16:{
							if (!trContext.hasStatusHint(trContext.getStopStatusHint())){
							String state = "WAIT_TP_RESPONSE";
							String [] params = {};
							errorCode = EBMS3Util.getErrorCode("EBMS3-173304");
							errorMsg = EBMS3Util.getErrorDescription("EBMS3-173304", params);
							details = "Max. Response Wait Time[TimeToPerform] reached!";
							ebMS3AuditLogForError(state, errorCode, errorMsg,
								details, direction, trContext, trace);

							// Remove transaction hibernation
							trContext.removeHibernation(trace);
						}
						break;
					}
					case 65536 :{
						trContext.removeHibernation(trace);
						break;
					}
					case 131072 :{
							if (!trContext.hasStatusHint(trContext.getStopStatusHint())){
							String state = "WAIT_PP_RESPONSE";
							direction = "inbound";
							String [] params = {"response"};
							errorCode = EBMS3Util.getErrorCode("EBMS3-173611");
							errorMsg = EBMS3Util.getErrorDescription("EBMS3-173611", params);
							details = "Max. Private Process Response Wait Time reached!";
							ebMS3AuditLogForError(state, errorCode, errorMsg,
								details, direction, trContext, trace);

							// Remove transaction hibernation
							trContext.removeHibernation(trace);
							// Unlike the ebXML branch, the record under the alert key is also
							// deleted explicitly after the transaction hibernation is removed.
							EBMS3Hibernation.deleteHibernation(hibKey ,trace);
						}
						break;
					}
				}
			}
		}
		catch (Exception ex) {
			// Any exception is printed and traced, and then the key is deleted from both stores. A
			// B2BException from the ebXML delete skips the ebMS3 delete.
			ex.printStackTrace ();
			trace.error (ex);
			try {
				EBXMLHibernation.deleteHibernation(hibKey, trace);
				EBMS3Hibernation.deleteHibernation(hibKey, trace);
			}
			catch (B2BException e) {
				trace.error (e);
			}

		}
		// Alert handling never produces a reply context.
		return null;

	}

	/**
	 * Sends the advisory and then writes the audit entry; isEnd chooses status ERROR over PENDING,
	 * and the parent ID is always null. Unlike ebXMLAuditLogForError, it sends no error response
	 * and keeps the duplicate-detection entry.
	 */
	private void ebXMLAuditLog(String state, String statusCode, String statusMsg,
		String details, String direction, EBXMLTransactionContext trContext,
		BCTrace trace, boolean isEnd)
	{
		String parentID = null;

		EBXMLUtil.sendAdvisory(statusCode, statusMsg, details,
			direction, trContext, trace);

			if (isEnd)
				EBXMLUtil.auditLog(state, "ERROR", statusMsg, details, null,
					parentID, null, trContext, direction, trace);
			else
				EBXMLUtil.auditLog(state, "PENDING", statusMsg, details, null,
					parentID, null, trContext, direction, trace);

	}

	/**
	 * ebMS3 counterpart of ebXMLAuditLog, using EBMS3Util for the advisory and the audit entry.
	 */
	private void ebMS3AuditLog(String state, String statusCode, String statusMsg,
		String details, String direction, EBMS3TransactionContext trContext,
		BCTrace trace, boolean isEnd)
	{
		String parentID = null;

		EBMS3Util.sendAdvisory(statusCode, statusMsg, details,
			direction, trContext, trace);

			if (isEnd)
				EBMS3Util.auditLog(state, "ERROR", statusMsg, details, null,
					parentID, null, trContext, direction, trace);
			else
				EBMS3Util.auditLog(state, "PENDING", statusMsg, details, null,
					parentID, null, trContext, direction, trace);

	}

	/**
	 * Error path, in this order: drop the duplicate-detection entry, send the advisory, send an
	 * error response or acknowledgement, then write an ERROR audit entry.
	 */
	private void ebXMLAuditLogForError(String state, String statusCode, String statusMsg,
		String details, String direction, EBXMLTransactionContext trContext,
		BCTrace trace)
	{
		trContext.removeDuptransactionEntry(trace);
		String parentID = null;

		EBXMLUtil.sendAdvisory(statusCode, statusMsg, details,
			direction, trContext, trace);

		// An ebXML MSH responds to a message with an unrecoverable error at
		// the ebXML MSH-to-MSH level, with an ebXML error message;
		// otherwise an ebXML acknowledgment message is returned
		if (trContext.getMessageHibernationID() != null) {
			// The stored package message is passed on as context only when it is a MessageContext.
			// Otherwise, or when loading it fails, the error response is sent with a null context.
			try {
				MessageHibernation mh = EBXMLHibernation.fetchHiberMessage(
					trContext.getMessageHibernationID(), trace);
				Object packageMessage = mh.getPackageMessage();
				if(packageMessage instanceof MessageContext){
					EBXMLUtil.sendResponderOrAckForError (statusCode, statusMsg,
						(MessageContext)packageMessage, trContext, null, trace);
				}else {
					EBXMLUtil.sendResponderOrAckForError (statusCode, statusMsg, null, trContext, null, trace);
				}
			}
			catch (B2BException e) {
				EBXMLUtil.sendResponderOrAckForError (statusCode, statusMsg, null, trContext, null, trace);
			}
		}
		else {
			EBXMLUtil.sendResponderOrAckForError (statusCode, statusMsg, null, trContext, null, trace);
		}

		EBXMLUtil.auditLog(state, "ERROR", statusMsg, details, null,
			parentID, null, trContext, direction, trace);

	}

	/**
	 * ebMS3 counterpart of ebXMLAuditLogForError, following the same order of steps.
	 */
	private void ebMS3AuditLogForError(String state, String statusCode, String statusMsg,
		String details, String direction, EBMS3TransactionContext trContext,
		BCTrace trace)
	{
		trContext.removeDuptransactionEntry(trace);
		String parentID = null;

		EBMS3Util.sendAdvisory(statusCode, statusMsg, details,
			direction, trContext, trace);

		// An ebXML MSH responds to a message with an unrecoverable error at
		// the ebXML MSH-to-MSH level, with an ebXML error message;
		// otherwise an ebXML acknowledgment message is returned
		if (trContext.getMessageHibernationID() != null) {
			// Same fallback as the ebXML version: a failed lookup or a package message that is not
			// a MessageContext sends the error response with a null context.
			try {
				EBMS3MessageHibernation mh = EBMS3Hibernation.fetchHiberMessage(
					trContext.getMessageHibernationID(), trace);
				Object packageMessage = mh.getPackageMessage();
				if(packageMessage instanceof MessageContext){
					EBMS3Util.sendResponderOrAckForError (statusCode, statusMsg,
					(MessageContext)packageMessage, trContext, null, trace);
				}else {
					EBMS3Util.sendResponderOrAckForError (statusCode, statusMsg, null, trContext, null, trace);
				}
			}
			catch (B2BException e) {
				EBMS3Util.sendResponderOrAckForError (statusCode, statusMsg, null, trContext, null, trace);
			}
		}
		else {
			EBMS3Util.sendResponderOrAckForError (statusCode, statusMsg, null, trContext, null, trace);
		}

		EBMS3Util.auditLog(state, "ERROR", statusMsg, details, null,
			parentID, null, trContext, direction, trace);

	}

	/**
	 *  Creates an IB msg reply context
	 *
	 */
	@Override
	public IBMsgReplyContext createIBMsgReplyContext(MessageData responseMessage,
														IBMessageContext InMessageContext)
	{
		// The reply context type follows the inbound context's protocol name; any name other than
		// "ebXML" gets the ebMS3 reply context.
		if ("ebXML".equals (InMessageContext.getProtocolName())){

			return  new EBXMLIBMsgReplyContext(responseMessage, InMessageContext);
		}else if ("ebMS3".equals (InMessageContext.getProtocolName())){
			return new EBMS3IBMsgReplyContext(responseMessage, InMessageContext);
		}else
			return new EBMS3IBMsgReplyContext(responseMessage, InMessageContext);

	}


	/**
	   *  Creates a pulled msg reply context for an OB message
	   *
	   */
	  public PulledMsgReplyContext createOBMsgReplyContext(MessageData responseMessage, OBMessageContext msgContext)
	  {
	  	// ebXML uses the base PulledMsgReplyContext. Any other name gets the ebMS3 subclass.
	  	if ("ebXML".equals (msgContext.getProtocolName())){
	  		return new PulledMsgReplyContext(responseMessage, msgContext);
	  	}else if ("ebMS3".equals (msgContext.getProtocolName())){
	  		return new EBMS3PulledMsgReplyContext(responseMessage, msgContext);
	  	}else
	  	 return new EBMS3PulledMsgReplyContext(responseMessage, msgContext);
	  }

	/**
	 * Resend-or-fail logic for an ebMS3 push whose receipt did not arrive. The errorCode, errorMsg
	 * and details parameters are reassigned before use in both branches, so only state, direction
	 * and isEnd are used as passed in.
	 */
	private void handPushMissingReceipt(EBMS3TransactionContext trContext,
			String hibKey,
			String state,
			String errorCode,
			String errorMsg,
			String details,
			String direction,
			boolean isEnd,
			BCTrace trace){
		   // Same limit rule as the ebXML path: a count at or above the maximum reports
		   // EBMS3-173303 and stops retrying.
		   if (trContext.getCurrentCount() >= trContext.getMaxRetryCount()) {
					// Max. Retry has been reached
					trContext.increaseRetryCount();
					String [] params = {Integer.toString(trContext.getMaxRetryCount())};
					errorCode = EBMS3Util.getErrorCode("EBMS3-173303");
					errorMsg = EBMS3Util.getErrorDescription("EBMS3-173303", params);
					details = "Max retry times reached!";
					// For a non-pulled outbound message, this first error report is followed by a
					// second one carrying the ebMS missingReceipt error EBMS:0301, so one timeout
					// can produce two error entries.
					ebMS3AuditLogForError(state, errorCode, errorMsg,
						details, direction, trContext, trace);
					//-----------------------------------------
					// 这里需要加入MissingReceipt的Business Error
					//-----------------------------------------
					EBMS3MessageHibernation mh = null;
					try{
						mh = EBMS3Hibernation.fetchHiberMessage(
							trContext.getMessageHibernationID(), trace);
						Object packageMessage = mh.getPackageMessage();
						// Only an outbound context not marked to be pulled gets the missingReceipt
						// report. A pulled message or any other package type gets only the first
						// report.
						if (packageMessage instanceof EBMS3OBMsgContext && !((EBMS3OBMsgContext)packageMessage).isToBePulled()){

								EBMS3OBMsgContext messageContext = ((EBMS3OBMsgContext)packageMessage);
								//-------------------------------
								//   Fill up the missingReceiptError block to ACK Message business error
								// -----------------------------
								String code = "EBMS:0301";
								String shortDes = "missingReceipt";
								String severity = "failure";
								String category = "Communication";
								String origin = "ebMS";
								// A null message ID shows as "N/A" in the reference field, while
								// the first parameter carries the raw ID.
								String refId = messageContext.getMessageID() == null?"N/A":messageContext.getMessageID();
								// The previous error description becomes the detail and
								// description fields of the missingReceipt block.
								String detail = errorMsg == null? "N/A": errorMsg;
								String des = errorMsg == null? "N/A": errorMsg;

								//-------------------------------------
								//prepare the param
								// =====================================
								String params1[] = {messageContext.getMessageID(), code, shortDes, severity, category, origin, refId, detail, des};

								errorCode = EBMS3Util.getErrorCode("EBMS3-173624");
								errorMsg = EBMS3Util.getErrorDescription("EBMS3-173624",params1);
								details = "The Receipt has not been received!";
								//Audit log
								ebMS3AuditLogForError(state, errorCode, errorMsg,
									details, direction, trContext, trace);
							}

					}catch(Exception ex){ex.printStackTrace();}

					// Remove transaction hibernation
					trContext.removeHibernation(trace);
				}
				else {
					// prepare ebXML Audit log
					String [] params = {"", "MSH Receipt"};
					// Retry path. The first parameter is empty here, where the ebXML path passes
					// "Async".
					errorCode = EBMS3Util.getErrorCode("EBMS3-173301");
					errorMsg = EBMS3Util.getErrorDescription("EBMS3-173301", params);
					details = "Retry!";
					// Send the message again

					EBMS3MessageHibernation mh = null;
					try {
						mh = EBMS3Hibernation.fetchHiberMessage(
							trContext.getMessageHibernationID(), trace);
						// The retry is audited before the resend; when isEnd is set the entry's
						// status is ERROR.
						ebMS3AuditLog(state, errorCode, errorMsg, details,
							direction, trContext, trace, isEnd);
						try {
							trContext.increaseRetryCount();
							Object packageMessage = mh.getPackageMessage();
							// An ebMS3 reply context, or an outbound context not marked to be
							// pulled, is flagged as a retry before the resend.
							if (packageMessage instanceof EBMS3IBMsgReplyContext){
								((EBMS3IBMsgReplyContext)packageMessage).setRetry(true);

								}
							else if (packageMessage instanceof EBMS3OBMsgContext && !((EBMS3OBMsgContext)packageMessage).isToBePulled()){
								((EBMS3OBMsgContext)packageMessage).setRetry(true);
							}
							// The hibernation is re-armed with the transaction's wait time first,
							// so a resend that gets no answer raises another alert.
							EBMS3Hibernation.updateHibernation (hibKey,
								trContext, trContext.getTimeToWait(), trace);
							InterCompCommunicator.sSimulateBMHToMSHMessage (
									(OBMessageContext) packageMessage);

						}
						catch (B2BException ex) {
							// A B2BException while re-arming or resending is reported in state
							// PACKAGED_REQUEST with code EBMS3-173701 and the exception's message.
							state = "PACKAGED_REQUEST";
							String [] reason = {ex.getMessage()};
							errorCode = EBMS3Util.getErrorCode("EBMS3-173701");
							errorMsg = EBMS3Util.getErrorDescription("EBMS3-173701", reason);
							ebMS3AuditLogForError(state, errorCode, errorMsg, null,
								direction, trContext, trace);
						}
					}
					catch (B2BException ex) {
						//Remove the hibernation data
						trContext.removeHibernation(trace);
					}
					catch (InterComponentException ice) {
						// An InterComponentException from the resend is not caught by the inner
						// B2BException handler, so it arrives here and the hibernation is removed
						// without an audit entry.
						trContext.removeHibernation(trace);
					}
				}

	}

	/**
	 * Reports a pulled message whose requested receipt never arrived. It logs EBMS3-173305, then
	 * the missingReceipt error EBMS:0301 for the pulled message, sets the pulled message back to
	 * PENDING in the pull store and removes the hibernation.
	 */
	private void handPullMissingReceipt(EBMS3IBMsgContext tmpContext, EBMS3TransactionContext trContext,
		String state, String errorCode, String errorMsg, String details, String direction, BCTrace trace){
			errorCode = EBMS3Util.getErrorCode("EBMS3-173305");
			errorMsg = EBMS3Util.getErrorDescription("EBMS3-173305", null);
			// The details equal the error text here. The errorCode, errorMsg and details passed in
			// are overwritten and never used.
			details = errorMsg;
			ebMS3AuditLogForError(state, errorCode, errorMsg,
				details, direction, trContext, trace);
			//-------------------------------
			//   Fill up the missingReceiptError block to ACK Message business error
			// -----------------------------
			String code = "EBMS:0301";
			String shortDes = "missingReceipt";
			String severity = "failure";
			String category = "Communication";
			String origin = "ebMS";
			String refId = tmpContext.getMessageID() == null?"N/A":tmpContext.getMessageID();
			String detail = errorMsg == null? "N/A": errorMsg;
			String des = errorMsg == null? "N/A": errorMsg;

			//-------------------------------------
			//prepare the param
			// =====================================
			String params[] = {tmpContext.getMessageID(), code, shortDes, severity, category, origin, refId, detail, des};

			errorCode = EBMS3Util.getErrorCode("EBMS3-173624");
			errorMsg = EBMS3Util.getErrorDescription("EBMS3-173624",params);
			details = "The Receipt has not been received!";
			//Audit log
			ebMS3AuditLogForError(state, errorCode, errorMsg,
				details, direction, trContext, trace);
			// Set the pulled message back to pending status.
			try{
				// The transaction ID comes from the message hibernation, not from trContext. Any
				// failure here, including the cast below, is only logged, and the hibernation is
				// still removed afterwards.
				EBMS3MessageHibernation msghb =
					 EBMS3Hibernation.fetchHiberMessage(
						trContext.getMessageHibernationID(), trace);
				String transID = msghb.getTransactionID();
				ISFMessageAccess access = PullSFMessageAccess.getInstance();
				PullSFMessageAccess sfAccess = (PullSFMessageAccess)access;
				sfAccess.updatePulledMsgInfo(transID, ISFMsgStatusConstants.ISFMsgStatus.PENDING);

			}catch(Exception e){trace.error(e);e.printStackTrace();}

			// Remove transaction hibernation
			trContext.removeHibernation(trace);

	}

	/**
	 * 这里传递过来的messageContext为一个push的message带有pull标识
	 * @param mMessageContext
	 * @param hiID
	 * @param trace
	 */
	private void sendPullRequestForPushPull(EBMS3OBMsgContext mMessageContext, String hiID, BCTrace trace) {
		// Turns a push message flagged for pull into a pull request, sends it synchronously,
		// handles the pulled reply and removes the hibernation. Any exception is rethrown as a
		// RuntimeException with the original as its cause.
		EBMS3OBMsgContext messageContext = mMessageContext;
				EBMS3TransactionContext trContext = (EBMS3TransactionContext) messageContext.getCurrentTransactionContext();
			// Sets the transaction to push-pull state 1, the only push-pull state the alert
			// handler acts on, and records the given hibernation ID.
			trContext.setPushPullState(1);
			trContext.setMessageHibernationID(hiID);
		// Host-initiated transactions get current status 1; all others get 1024.
		if (trContext.isHostInitiated()){
			trContext.setCurrentStatus(1);
		}
		else{
			trContext.setCurrentStatus(1024);
		}

		// Build message header
		AbstractMessage message = null;
		try{
			// Message type 0 is set on both the source context and the new pull context.
			messageContext.setMsgType(0);

			message = EBMS3MessageFactory.createPullRequestMessage(messageContext, 2);
			// The subject is read before the business message is replaced, then copied onto the
			// new message data so the outgoing message keeps it.
			String subject = mMessageContext.getBusinessMsg().getMessage().getSubject();
			///----------------------
			// 设置SOAP信封的Subject
			MessageData msgData = new MessageData (message);
			msgData.setContentType("application/soap+xml");
			messageContext.getBusinessMsg().setMessage(msgData);
			messageContext.getBusinessMsg().getMessage().setSubject(subject);
			messageContext.getBusinessMsg().getMessage().setContentType("application/soap+xml");
			// Packaging runs after the business message has been swapped for the pull request. The
			// SOAP bytes are read after packaging and become the content of the message data.
			EBMS3Packager.packageSOAPMessage(mMessageContext, trace);
			byte[] msgByte = message.getSoapAsByteArray();
			msgData.setMessage(msgByte);
			msgData.setContentType("application/soap+xml");

			// Create a new message context
			EBMS3OBMsgContext pullRequestMsgContent = new EBMS3OBMsgContext(
					messageContext, msgData);
			pullRequestMsgContent.setMsgType(0);
			//以同步方式发送数据
			// Send the Pull request to the MSH component via serialisation
			SyncReply syncReplyRes = InterCompCommunicator.sSimulateBMHToMSHMessage(pullRequestMsgContent);

			// The synchronous reply's message must be an EBMS3SyncReplyContext; otherwise the cast
			// throws and the catch rethrows it unchecked.
			EBMS3SyncReplyContext context =(EBMS3SyncReplyContext) syncReplyRes.getReplyMsg().getMessage();

			// The reply is processed before the hibernation is removed, so a failure there leaves
			// the hibernation in place.
			handleSyncReply(pullRequestMsgContent, context, syncReplyRes, trContext, trace);

			// Remove transaction hibernation
			trContext.removeHibernation(trace);
		}catch(Exception e){
			throw new RuntimeException(e.getMessage(), e);
		}

	}



	/**
	 * Builds a pull request as a map of fields and sends it to the private process over the
	 * certified-queue channel rather than to the MSH. A send failure is only logged at debug
	 * level.
	 */
	private void sendPullRequest(EBMS3OBMsgContext mMessageContext, String hiID, BCTrace trace) throws MsgDataValidationError, GtwyException{

		EBMS3OBMsgContext messageContext = mMessageContext;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) messageContext.getCurrentTransactionContext();
		// Same push-pull state, hibernation ID and current status setup as
		// sendPullRequestForPushPull.
		trContext.setPushPullState(1);
		trContext.setMessageHibernationID(hiID);
	if (trContext.isHostInitiated()){
		trContext.setCurrentStatus(1);
	}
	else{
		trContext.setCurrentStatus(1024);
	}
		/**
		 * 准备相关的参数
		 */
		java.util.HashMap msgMap = new HashMap();
		// The map keys are the field names the request data carries to the private process; the
		// message ID is a fresh RFC 2822 ID.
		msgMap.put("standardID", "ebMS3");
		//messageID
		msgMap.put("messageID", com.tibco.ax.fw.mime.BCMimeMessage.getRFC2822MsgID());
		//trading Partner，接收通道
		msgMap.put("tpName",mMessageContext.getTpName());
		//MPC
		msgMap.put("mpc",messageContext.getMpc());
		//Closure
		msgMap.put("closure","<B2BClosure><systemClosure>-bEi43K4JRONEUYCBWQcftlEbtQ</systemClosure></B2BClosure>");
		//operationID
		msgMap.put("operationID","tibco.com/EBMS Pull Request/1.0/Pull Request");
		//AuthorizationToken
		java.util.HashMap token = new HashMap();
		// Both tokens must be present on the message context. Passwords are stored as byte arrays
		// in the platform default charset.
		token.put("userName",messageContext.getAuthorizationToken().getUser());
		token.put("password",messageContext.getAuthorizationToken().getPassword().getBytes());
		msgMap.put("authorizationToken",token);

		//AuthenticationToken
		java.util.HashMap tokenca = new HashMap();
		tokenca.put("userName",messageContext.getAuthenticationToken().getUser());
		tokenca.put("password",messageContext.getAuthenticationToken().getPassword().getBytes());
		msgMap.put("authenticationToken",tokenca);


		//Hibernation ID
		msgMap.put("HibernationID",messageContext.getMessageID());

		/**
		 * 获得路由转发信息
		 */
		IDecision mDecision=null;
		// Routing information is looked up through the extension registered for "ebMS3"; if none
		// is registered, mDecision stays null.
		RuntimeExtension s = RuntimeExtension.sFetchExtension("ebMS3");
		if(s!=null){
			String tpName = mMessageContext.getTpName();
			String opID = mMessageContext.getOperationID();
			mMessageContext.getHostID();
			mDecision = s.getSmartRouteInformation(
					null,
					mMessageContext.getDirection(),
					tpName,
					messageContext.getFromParticipantName(),
					opID);

		}
		/**
		 * 构造发送的数据体
		 */
		EBXMLRequestMsgData ebRequest = new EBXMLRequestMsgData(
		msgMap,
		mMessageContext,
		"ebMS3",
		"InitiatorRequest",
		"INITIATOR.REQUEST",
		BoCommunicator.BO_COMM_QOS_CERTIFIED_QUEUE,
		null);
		//send the request to the private process
		try {
			// Any exception from the send is caught and only traced at debug level, so the caller
			// is never told that the send failed.
			BoCommunicator.sSendMsg(ebRequest, mMessageContext, trace);
		} catch (Exception e) {
			trace.debug("Error when sending alert notification: "+e.getMessage());
		}
	}





	/**
	 * Order matters: the pulled message goes to the private process first, then the receipt goes
	 * to the partner, then the COMPLETED audit entry is written. A receipt failure throws a
	 * RuntimeException and skips the audit entry.
	 */
	private void handleSyncReply(EBMS3OBMsgContext pullRequestMsgContent,
		EBMS3SyncReplyContext eb3ReplyContent, SyncReply syncReply, EBMS3TransactionContext trContext, BCTrace trace) {
		sendPulledBoMsgToPP(eb3ReplyContent, syncReply, trContext, trace);

		//send pulled message receipt
		sendPulledMsgReceipt(pullRequestMsgContent, eb3ReplyContent, trContext, trace);

		String state = "RESPONSE_SENT_TO_PP";
		String des = EBMS3Util.getLogDescription("EBMS3-170163", null);
		// A duplicated pull is audited with the DUP_ prefix, giving DUP_RESPONSE_SENT_TO_PP.
		if (pullRequestMsgContent.isDuplicated())
			state = "DUP_"+state;
		EBMS3Util.auditLog(pullRequestMsgContent,
				state,
				"COMPLETED",
				des,
				null,
				"InitiatorResponse",
				null,
				"-1",
				true,
				trace);
	}

	/**
	 * Send the pulled message to the private process
	 * @return Message data
	 */
	public Object sendPulledBoMsgToPP(EBMS3SyncReplyContext messageContext,
		SyncReply syncReply, EBMS3TransactionContext trContext,
		BCTrace trace)
	{
		RequestMsgData formattedBoMsg = null ;
		Object sendedData = null;
		String statusMsg = "Sent pulled Message to PP";
		// The reply context serves both as the message context and as the response source, with
		// status "200" and the fixed status text.
		formattedBoMsg = EBMS3Util.formatResponseBoMsgData(messageContext,
			trContext, messageContext, null, "200", statusMsg, trace) ;

		// A null formatted message means nothing is sent and null is returned. A transport failure
		// is traced and also leaves the result null.
		if( formattedBoMsg != null )
		try {
			sendedData = BoCommunicator.sSendMsg (formattedBoMsg, messageContext, null, trace);
		}
		catch (RuntimeTransportException ex) {
			String errorMsg = "Error sending inbound message to private process, details: "
				+ ex.getMessage () ;
			trace.error (errorMsg);
			trace.error (ex);
		}
		return sendedData;
	}

	private void sendPulledMsgReceipt(EBMS3OBMsgContext pullRequestMsgContent,
		EBMS3SyncReplyContext syncReplyCont, EBMS3TransactionContext trContext, BCTrace trace)
	{
		// Host-initiated transactions get current status 32; all others get 1024. A fresh RFC 2822
		// message ID then becomes the hibernation ID.
		if (trContext.isHostInitiated())
			trContext.setCurrentStatus(32);
		else
			trContext.setCurrentStatus(1024);
		trContext.setHibernationID( com.tibco.ax.fw.mime.BCMimeMessage.getRFC2822MsgID() );

		// Build message header
		AbstractMessage message = null;
		MessageData md = null;
		try {
			// The receipt is built from the synchronous reply that delivered the pulled message.
			message = EBMS3MessageFactory.createMSHReceipt (syncReplyCont, 2);

			// Sign message if necessary
			if (trContext.isRequestNrMshReceipt()) {
				// Build a list with header elements to be signed
				Vector<WSSHeaderElement> elemsToBeSigned = new Vector<WSSHeaderElement>();
				// When a non-repudiation receipt is requested, only the ebMS3 Messaging header, in
				// the OASIS ebMS 3.0 core namespace, is signed.
				WSSHeaderElement ebmsMessageElem = new WSSHeaderElement("Messaging",
					"http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
				elemsToBeSigned.add(ebmsMessageElem);

				// Sign message
				message.signMessage(syncReplyCont, elemsToBeSigned);
			}

			// The reply's own business message data is reused and overwritten with the receipt
			// bytes. This is why handleSyncReply must send the pulled message to the private
			// process before this method runs.
			md = syncReplyCont.getBusinessMsg().getMessage();
			byte[] msgByte = message.getSoapAsByteArray();
			md.setMessage(msgByte);
			md.setContentType("application/soap+xml");

			// Create a new message context
			EBMS3OBMsgContext receiptMsgContent = new EBMS3OBMsgContext(
				pullRequestMsgContent, md);
			// Message type 1, where the pull request used type 0.
			receiptMsgContent.setMsgType(1);

			// Send the receipt to the MSH component
			InterCompCommunicator.sSimulateBMHToMSHMessage(receiptMsgContent);
		}
		catch (Exception e) {
			// Any failure is traced and rethrown unchecked, which stops handleSyncReply before its
			// audit entry.
			trace.error (e);
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}

/*
 * Packages an EBMS3 message in two stages held together by the MessageContext. packageSOAPMessage
 * takes the AbstractMessage stored in the context's business message. It adds WSS username tokens,
 * compresses, adds SAML assertions, signs and encrypts as the message and transaction flags
 * demand, then writes the SOAP bytes back into the context's MessageData. packageMimeMessage wraps
 * the message in an EBMS3OBMimeMessage, requiring a partner certificate when encryption applies to
 * attachments. packageOutboundMessage and packageInboundMessage run SOAP packaging, then MIME
 * packaging with no attachments or message object, and return the context's MessageData.
 */
package com.tibco.ax.ebms3.util;

import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebms3.ebxmltags.runtime.MSHReceiptMessage;
import com.tibco.ax.ebms3.hibernate.EBMS3Hibernation;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.ErrorListException;
import com.tibco.ax.ebms3.runtime.exception.InternalErrorException;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgReplyContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMimeMessage;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMsgContext;
import com.tibco.ax.ebms3.security.WSSHeaderElement;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.outbound.OBMimeMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.util.BCTrace;

import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class EBMS3Packager {

	private static final int HINT_CONTINUE = 8;
	private static final int HINT_END = 64;

	private EBMS3Packager() {
	}

	/**
	 * Resolves the outbound doc-exchange info for the context and returns the certificate held by
	 * the credential from BCConfigHelper.getOBTPCertificate, or null when no such credential is
	 * configured.
	 */
	private static Object getCert(MessageContext mMessageContext) {
		Object tpCert = null;
		IDocExchange dInfo = null;
		dInfo = BCConfigHelper.getOBDocExchangeInfo(mMessageContext);
		ICertificateCredential tpCredential = BCConfigHelper.getOBTPCertificate(dInfo);
		if (tpCredential != null)
			tpCert = tpCredential.getCert();
		return tpCert;
	}

	@Deprecated
	private static X509Certificate[] getSignInfoX509Cert(MessageContext mMessageContext) {
		return null;
	}

	/**
	 * The doc-exchange lookup depends on the context kind: an OBMessageContext is passed as is,
	 * and any other context is cast to IBMessageContext. Returns null when no private key
	 * credential is found.
	 */
	@Deprecated
	private static PrivateKey getSigningKey(MessageContext mMessageContext) {
		IDocExchange dInfo = null;
		if (mMessageContext instanceof OBMessageContext) {
			dInfo = BCConfigHelper.getOBDocExchangeInfo(mMessageContext);
		} else {
			dInfo = BCConfigHelper.getOBDocExchangeInfo((IBMessageContext) mMessageContext);
		}
		IPrivateKeyCredential privateKeyCredential = BCConfigHelper.getSigningKey(dInfo);
		if (privateKeyCredential != null)
			return privateKeyCredential.getSigningKey();
		return null;
	}

	/**
	 * Initialises the MIME wrapper, then picks normal or synchronous-response packaging by whether
	 * mHeaders is null. In the sync case the response headers are copied into mHeaders, so the
	 * caller's table receives output.
	 */
	public static OBMimeMessage packageMimeMessage(IMIMEConfig config, MessageContext mMessageContext,
			String mMsType, Hashtable mHeaders, BCTrace mTrace, List attachments, Object obMsg) {
		EBMS3OBMimeMessage mimeMsg = new EBMS3OBMimeMessage(config, obMsg, attachments);
		mimeMsg.initMessage(mTrace, mMsType);

		Object tpCert = null;
		if (config.encryptMessage()) {
			// A certificate is looked up only when encryption is configured and at least one
			// attachment exists; otherwise tpCert stays null and is passed on as null. For
			// example, encryptMessage true with an empty list skips the lookup.
			if (attachments != null && attachments.size() > 0) {
				tpCert = getCert(mMessageContext);
				// A missing certificate raises InternalErrorException with code EBMS3-173502,
				// using the service and request action name as description arguments, so the
				// current transaction context must be an EBMS3TransactionContext here.
				if (tpCert == null) {
					String[] error = new String[4];
					
					error[0] = "";
					error[1] = ((EBMS3TransactionContext) mMessageContext.getCurrentTransactionContext())
							.getOperationInfo().getService();
					error[2] = ((EBMS3TransactionContext) mMessageContext.getCurrentTransactionContext())
					.getOperationInfo().getRequestAction().getActionName();
					error[3] = "Cert for encrypt not configured please check your security setting";
					throw new InternalErrorException(EBMS3Util
							.getErrorCode("EBMS3-173502"), EBMS3Util
							.getErrorDescription("EBMS3-173502", error));
				}
			}
		}
		if (mHeaders == null) {
			mimeMsg.packageMessage(tpCert);
		} else {
			mimeMsg.packageSyncResponseMessage(tpCert);
			// Every sync-response header entry is put into mHeaders, replacing values of keys
			// already present.
			MaptoTable(mimeMsg.getSyncResponseHeader(), mHeaders);
		}
		return mimeMsg;
	}

	/**
	 * Package the SOAP message held in the context: adds WSS username tokens and SAML
	 * assertions, compresses, signs and encrypts as configured, and stores the result
	 * back into the context's message data.
	 * 
	 * @param context
	 *            - The message context with all the state information
	 * @param trace
	 * @return the message type
	 * @throws Exception
	 */
	public static String packageSOAPMessage(MessageContext context, BCTrace trace) throws Exception {
		AbstractMessage message = null;
		try {
			// The context's MessageData must carry an AbstractMessage; any other type throws
			// ClassCastException, which the generic catch traces and rethrows.
			message = (AbstractMessage) context.getBusinessMsg().getMessage().getMessage();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			message.packageMessage(baos);
			EBMS3OBMsgContext msgContext = null;
			// Deal with WSS username token security
			boolean isPullingOfTwoway = false;
			// Username tokens are handled only for outbound EBMS3 contexts; for other contexts
			// msgContext stays null, which later limits the SAML rules for signals.
			if (context instanceof EBMS3OBMsgContext) {
				msgContext = (EBMS3OBMsgContext) context;
				EBMS3TransactionContext trx = (EBMS3TransactionContext) msgContext.getCurrentTransactionContext();

				// A two-way pull is recognised when the operation is two-way push-and-pull, the
				// transaction is host-initiated and the push/pull state is 3; such a message is
				// then treated like a pull request.
				isPullingOfTwoway = trx.getOperationInfo().isTwoWayPushAndPull() && trx.isHostInitiated()
						&& trx.getPushPullState() == 3;
				// Pull requests get an "ebms" token unless isATOOrSBRSAMLSecurityNeeded holds. In
				// that case the token is added only when NR is needed and
				// EBMS3Util.sIsAddusernameToken4PullAction allows it. A second token with null and
				// false follows when the matching username authentication flag is set.
				if ("pullTransaction".equals(msgContext.getOperationType()) || isPullingOfTwoway) {
					if (!message.isATOOrSBRSAMLSecurityNeeded()) {
						message.addWSSUserToken(context, "ebms", true);
					} else if (message.isATOOrSBRSAMLSecurityNeeded() && message.isNRNeeded()
							&& EBMS3Util.sIsAddusernameToken4PullAction(context)) {
						message.addWSSUserToken(context, "ebms", true);
					}
					if (isPullingOfTwoway) {
						if (trx.getResponseAction().isRequireTWPullReqUsernameAuthen()) {
							message.addWSSUserToken(context, null, false);
						}
					} else if (message.isUsernameAuthenNeeded())
						message.addWSSUserToken(context, null, false);
				} else {
					// For other outbound two-way push-and-pull messages, the flag checked depends
					// on direction: the request action's when host-initiated, otherwise the
					// response action's. All remaining exchanges use the message's own
					// isUsernameAuthenNeeded.
					if (trx.getOperationInfo().isTwoWayPushAndPull()) {
						if (trx.isHostInitiated()) {
							if (trx.getRequestAction().isRequireUsernameAuthen()) {
								message.addWSSUserToken(context, null, false);
							}
						} else {
							if (trx.getResponseAction().isRequireTWPullRespUsernameAuthen()) {
								message.addWSSUserToken(context, null, false);
							}
						}
					} else if (message.isUsernameAuthenNeeded())
						message.addWSSUserToken(context, null, false);
				}
			}
			if (message.isCompressNeeded()) {
				message.CompressAttachments();
			}
			Boolean isSignal = message.isSignal();
			// ATO or SBR SAML security requires NR
			if (message.isATOOrSBRSAMLSecurityNeeded() && !message.isNRNeeded() &&
					(!isSignal || (msgContext != null
							&& ("pullTransaction".equals(msgContext.getOperationType()) || isPullingOfTwoway)))) {
				// Reached when ATO/SBR SAML security is needed but NR is off, and the message is
				// either not a signal or is a signal sent as a pull request or two-way pull. For
				// example, a signal in an ordinary push skips this check; the ErrorListException
				// goes to the catch below.
				String errorcode = EBMS3Util
						.getErrorCode("EBMS3-173133");
				String errormsg = EBMS3Util.getErrorDescription(
						"EBMS3-173133", null);
				throw new ErrorListException(errorcode, errormsg);
			}
			// ATO or SBR SAML security with NR: add SAML assertions
			if (message.isATOOrSBRSAMLSecurityNeeded() && message.isNRNeeded() &&
					(!isSignal || (msgContext != null
							&& ("pullTransaction".equals(msgContext.getOperationType()) || isPullingOfTwoway)))) {
				// The condition matches the one above except that isNRNeeded is true here, so for
				// a given message at most one of the error and the SAML assertion step applies.
				message.addSAML2Assertions(context);
			}
			// signature
			Boolean isReceipt = false;
			if(message instanceof MSHReceiptMessage){
				isReceipt = true;
			}
			// A non-receipt with NR is signed only without ATO/SBR SAML security, which is covered
			// by the SAML step instead. The list to sign holds just the Messaging header in the
			// ebMS v3 core namespace.
			if (message.isNRNeeded() && !message.isATOOrSBRSAMLSecurityNeeded() && !isReceipt) {
				Vector<WSSHeaderElement> elemsToBeSigned = new Vector<WSSHeaderElement>();
				WSSHeaderElement ebmsMessageElem = new WSSHeaderElement("Messaging",
						"http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
				elemsToBeSigned.add(ebmsMessageElem);
				message.signMessage(context, elemsToBeSigned);
			}
			
			// receipts are signed whenever NR is needed
			if (message.isNRNeeded() && isReceipt) {
				Vector<WSSHeaderElement> elemsToBeSigned = new Vector<WSSHeaderElement>();
				WSSHeaderElement ebmsMessageElem = new WSSHeaderElement("Messaging",
						"http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
				elemsToBeSigned.add(ebmsMessageElem);
				message.signMessage(context, elemsToBeSigned);
			}

			// encryption
			if (!message.isSignal()) {
				if (message.isEncryptionNeeded()) {
					message.encryptMessage(context, null);
				}
			}
			// The security results are copied onto the concrete context type. Only the outbound
			// context also records compression, and a context of any other type records none of
			// these flags.
			if (context instanceof EBMS3OBMsgContext) {
				EBMS3OBMsgContext messageContext = (EBMS3OBMsgContext) context;
				messageContext.setSigned(message.isSigned());
				messageContext.setEncrypted(message.isEncrypted());
				messageContext.setCompressed(message.isCopmpressed());
			} else if (context instanceof EBMS3IBMsgContext) {
				EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) context;
				messageContext.setSigned(message.isSigned());
				messageContext.setEncrypted(message.isEncrypted());
			} else if (context instanceof EBMS3IBMsgReplyContext) {
				EBMS3IBMsgReplyContext messageContext = (EBMS3IBMsgReplyContext) context;
				messageContext.setSigned(message.isSigned());
				messageContext.setEncrypted(message.isEncrypted());
			}
			// The packaged SOAP bytes replace the MessageData content, which
			// packageOutboundMessage and packageInboundMessage return.
			MessageData md = context.getBusinessMsg().getMessage();
			md.setMessage(message.getSoapAsByteArray());
			
			//post action	
			message.postPackageMessage(context);
			
			// The message type is read before the local references are cleared, and it is the
			// method's result.
			String messageType = message.getMessageType();
			EBMS3Message msg = message.getMessage();
			Object body = msg.getBodyElement();
			body = null;
			msg = null;
			message = null;
			return messageType;
		}catch (ErrorListException errorListEx){	
			// When a two-way pull (host-initiated, push/pull state 3) fails with
			// ErrorListException, the pull is marked complete and the hibernation record is
			// refreshed with its timeout before rethrowing; other contexts rethrow directly.
			if (context instanceof EBMS3OBMsgContext) {
				EBMS3OBMsgContext msgContext = (EBMS3OBMsgContext) context;
				EBMS3TransactionContext trx = (EBMS3TransactionContext) msgContext.getCurrentTransactionContext();
				if (trx.getOperationInfo().isTwoWayPushAndPull() 
						&& trx.isHostInitiated()
						&& trx.getPushPullState() == 3) {
					// mark the pull of the two-way exchange complete
					trx.setPullComplete(true);
					EBMS3Hibernation.updateHibernation(trx.getHibernationID(), trx, trx
							.getHibernationTimeout().longValue(), trace);
				}
	    	}
			throw errorListEx;
		}catch (Exception e){
			// Any other exception is logged to the trace and rethrown unchanged.
			trace.error(e);
			throw e;
		}
		
		
	}

	/**
	 * SOAP packaging must run first because it writes the secured SOAP bytes into the MessageData
	 * that is returned; an exception there stops before MIME packaging.
	 */
	public static MessageData packageOutboundMessage(IMIMEConfig config, MessageContext mMessageContext,
			String mMsType, Hashtable mHeaders, BCTrace mTrace) throws Exception {

		packageSOAPMessage(mMessageContext, mTrace);

		packageMimeMessage(config, mMessageContext, mMsType, mHeaders, mTrace, null, null);

		return mMessageContext.getBusinessMsg().getMessage();
	}

	/**
	 * Same sequence as packageOutboundMessage; an inbound context adds no username tokens and only
	 * gets its signed and encrypted flags set.
	 */
	public static MessageData packageInboundMessage(IMIMEConfig config, MessageContext mMessageContext,
			String mMsType, Hashtable mHeaders, BCTrace mTrace) throws Exception {
		packageSOAPMessage(mMessageContext, mTrace);

		packageMimeMessage(config, mMessageContext, mMsType, mHeaders, mTrace, null, null);

		return mMessageContext.getBusinessMsg().getMessage();
	}

	/**
	 * Shallow copy of every map entry into the table; Hashtable throws NullPointerException for a
	 * null key or value.
	 */
	private static void MaptoTable(HashMap map, Hashtable table) {
		Iterator headerIterator = map.entrySet().iterator();
		while (headerIterator.hasNext()) {
			Map.Entry e = (Map.Entry) headerIterator.next();
			table.put(e.getKey(), e.getValue());
		}
	}
}

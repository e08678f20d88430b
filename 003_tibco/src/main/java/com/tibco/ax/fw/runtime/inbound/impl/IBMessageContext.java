/*
 * Wraps an inbound message received on a gateway transport as a message context: the constructor
 * takes the protocol, message and ID from the transport, then derives the operation ID and user
 * from it. The SOAP action is read lazily from HTTP headers. The correlation ID is set either by
 * the caller or, for polled SFWS transports, when the transaction context is created.
 * cleanup(boolean) releases the message's stream and files, then the transport, then base state.
 * The authenticator list, SOAP action, body namespace and user transaction ID are transient, so
 * they are not serialized.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.bcws.impl.IUserNamePasswordAuthenticator;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.runtime.transport.Transport;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.FileUtil;
import com.tibco.plugin.runtime.om.transport.gateway.OmSfwsTransport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * This class provides methods to access event header information and the event context of an
 * inbound message.
 */

public class IBMessageContext extends MessageContext implements RuntimeConstants, Serializable {

	static final long                                               serialVersionUID	= -6149175348321257280L;

	protected GatewayTransport                                      mTransport;

	protected String                                                mCorrelationID;

	/**
	 * Field initializers do not run on deserialization, so readObject recreates this list.
	 */
	protected transient ArrayList<IUserNamePasswordAuthenticator>	authenticatorList	= new ArrayList<IUserNamePasswordAuthenticator>();

	protected transient String                                      mSOAPAction;

	protected transient String                                      mbodyNS;

	protected transient String                                      mUserTransactionID;

	private String                                                  mUser;

	public IBMessageContext(GatewayTransport transport) {
		super(transport.getBusinessProtocol(), transport.getMessage(), transport.getMessageID(),
		        "com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext", 1);
		mTransport = transport;
		// The overridden inferOperationID reads mTransport, so the field must be assigned first.
		mOperationID = inferOperationID();
		mUser = transport.inferUser();
	}

	@Override
	protected BusinessMessage createBusinessMsg(Object message) {
		// A MessageData is reused as is; any other payload is wrapped in a new MessageData.
		return new BusinessMessage(message instanceof MessageData ? (MessageData) message
		        : new MessageData(message));
	}

	public Transport getRuntimeTransport() {
		return mTransport;
	}

	public GatewayTransport getTransport() {
		return mTransport;
	}

	public String getUser() {
		return mUser;
	}

	public final void setDmzClosure(String closure) {
		mTransactionContext.setDMZClosure(closure);
	}

	@Override
	protected String inferOperationID() {
		String opID = null;
		opID = mTransport.inferOperationID();
		if (opID == null) {
			// Used when the transport yields no operation ID.
			opID = "BC/1.0/Notify";
		}
		return opID;
	}

	@Override
	public void cleanup() {
		super.cleanup();
	}

	@Override
	public void cleanup(boolean deleteRef) {
		// Order matters: message resources are released while the transport is still referenced,
		// then the transport is cleaned and dropped, and the base state is cleared last.
		BusinessMessage businessMessage = getBusinessMsg();
		MessageData messageData = null;

		if(businessMessage != null){
			messageData = businessMessage.getMessage();
		}

		/*
		 * Delete the reference file only if the message failed and is a reference.
		 */
		if (getMsgFailed() && messageData != null && messageData.isMsgAReference()) {
			String fileName = messageData.getMsgReference();
			FileUtil.sDeleteFile(fileName, null);
		}

		if (messageData != null) {
			Object obj = messageData.getMessage();
			if (obj != null) {
				if (obj instanceof java.io.InputStream) {
					// Exceptions from closing or deleting the stream are swallowed so the
					// remaining cleanup still runs.
					try {
						((java.io.InputStream) obj).close();
						MimeUtility.checkAndDeleteStream(obj);
					} catch (Exception ex) {
					}
				}
			}
			if (messageData.isRef2Mem()) {
				String ref = messageData.getKnownReference();
				if (ref != null) {
					File f = new File(ref);
					f.delete();
				}
			}
		}
		if (mTransport != null) mTransport.cleanup(deleteRef);
		// Once cleanup has run, getTransport and getRuntimeTransport return null.
		mTransport = null;
		super.doBasicCleanup();
	}

	public void setCorrelationID(String cid) {
		mCorrelationID = cid;
	}

	public String getCorrelationID() {
		return mCorrelationID;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		authenticatorList = new ArrayList<IUserNamePasswordAuthenticator>();
	}

	/**
	 * Override toString() in Object
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.toString());

		if (mTransport != null) buf.append(" transport data=" + mTransport.toString());
		return buf.toString();
	}
	
	public void addUserNamePasswordAuthenticator(
			IUserNamePasswordAuthenticator au) {
		authenticatorList.add(au);
	}

	public void removeUserNamePasswordAuthenticator(
			IUserNamePasswordAuthenticator au) {
		authenticatorList.remove(au);
	}

	public boolean HasUserNamePasswordAuthenticator() {
		return !(authenticatorList.isEmpty());
	}

	/**
	 * Returns null rather than an empty iterator when no authenticator is registered, so callers
	 * must null-check.
	 */
	public Iterator<IUserNamePasswordAuthenticator> getUserNamePasswordAuthenticators() {
		if (HasUserNamePasswordAuthenticator()) {
			return authenticatorList.iterator();
		}
		return null;
	}
	
	public void setSOAPAction(String action) {
		mSOAPAction = action;
	}

	public String getSOAPAction() {
		// If nothing is found, the field stays null and the header lookup is repeated on every
		// call.
		if (mSOAPAction == null) {
			initSOAPAction();
		}
		return mSOAPAction;
	}

	private void initSOAPAction() {
		// The cast below depends on every transport of these four types being an HttpTransport.
		if(mTransport.getType().equals("HTTP") || mTransport.getType().equals("HTTPS") || mTransport.getType().equals("HTTPSCA") || mTransport.getType().equals("SFWS")) {
			HttpTransport httpTransport = (HttpTransport) mTransport;
			HashMap httpHeaders = httpTransport.getHeaders();
			// The key is looked up in lower case, so the header map must hold lower-case names.
			String soapAction = (String) httpHeaders.get("SOAPAction".toLowerCase());
			if(soapAction != null && soapAction.length() > 0 ) {
				// With the quote as delimiter, the first token is the value without surrounding
				// quotes, e.g. "urn:a#Op" (with quotes) becomes urn:a#Op; a value made only of
				// quotes yields no token and leaves the action unset.
				StringTokenizer token = new StringTokenizer(soapAction, "\"");
			      if (token.hasMoreElements()) {
			    	  setSOAPAction(token.nextToken());
			      }
			}
		}
	}

	public void setUserTranID(String tranID) {
		mUserTransactionID = tranID;
	}
	
	public String getUserTranID() {
		return mUserTransactionID;
	}

	/**
	 * Called on receipt of the message. For a polled SFWS transport, a response is marked as
	 * not being a request and the correlation id is taken from the transport.
	 */
	public void createTransactionContext(BCTrace trace) {
		// The base call builds mTransactionContext, which must exist before setRequest is called
		// on it below.
		super.createTransactionContext(trace);
		if(mTransport instanceof OmSfwsTransport) {
			OmSfwsTransport sfws = (OmSfwsTransport) mTransport;
			// For SFWS_POLLED, the correlation ID is always copied from the transport; only the
			// Response action type marks the context as not a request.
			if(sfws.getType().equals("SFWS_POLLED")) {
				if("Response".equals(sfws.getActionType()))
					mTransactionContext.setRequest(false);
				setCorrelationID(sfws.getCorrelationID());
			}
		}
	}
}

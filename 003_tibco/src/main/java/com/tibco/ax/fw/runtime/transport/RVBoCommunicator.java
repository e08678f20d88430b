/*
 * Sends back office requests over the bus. A request's data becomes a TibrvMsg, built either by
 * the message meta data or by the protocol's marshaller; it is given its tracking id and subject
 * and then sent on the communicator's transport. Transports are static and shared: sInit stores
 * the channel settings, the plain transport is opened on first use, and each certified
 * communicator adds its own certified transport to a list that sShutdown destroys. Request-reply
 * callouts always use the plain transport and wait for the reply up to a timeout.
 */
package com.tibco.ax.fw.runtime.transport;

import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.runtime.impl.IBOMarshaller;
import com.tibco.ax.fw.runtime.transport.interComponent.InterCompCommunicator;
import com.tibco.ax.fw.runtime.transport.interComponent.RelayRequest;
import com.tibco.ax.fw.runtime.transport.interComponent.RelayResponse;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.aemeta.BoMarshaller;
import com.tibco.ax.fw.util.aemeta.ComplexElemData;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Back office communicator over the bus. Messages go out in the AE wire format built by the
 * element meta data (ComplexElemData.createRVMsg) or by the protocol's marshaller; certified
 * communicators send through a certified transport, one per protocol, the others through the
 * plain transport shared by all. The serialized message is returned as resend data.
 */
public class RVBoCommunicator extends BoCommunicator {

	/**
	 * Set by sInit and cleared by sShutdown; while it is null, no transport can be created.
	 */
	private static ITibrvTransport sTransportInfo = null;
	private static TibrvRvdTransport sRvdTransport = null;
	/**
	 * Every certified transport created, kept so that sShutdown can destroy them; guarded by the
	 * class lock.
	 */
	private static List sCmTransports = new ArrayList();

	/**
	 * The transport this communicator sends on, either the shared plain one or its own certified
	 * one. It stays null until initialize or the first send.
	 */
	private TibrvTransport mTransport;

	protected RVBoCommunicator() {
		super();
	}

	protected RVBoCommunicator(int qos) {
		super(qos);
	}

	/**
	 * Keeps the configured back office channel; the transports are created on first use.
	 */
	protected static synchronized void sInit(ITibrvTransport transport) {
		sTransportInfo = transport;
	}

	/**
	 * Certified transports are destroyed before the plain transport they were created from. After
	 * this, sInit must be called again before any transport can be created.
	 */
	public static synchronized void sShutdown() {
		for (int i = 0; i < sCmTransports.size(); i++) {
			((TibrvCmTransport) sCmTransports.get(i)).destroy();
		}
		sCmTransports.clear();
		if (sRvdTransport != null) {
			sRvdTransport.destroy();
			sRvdTransport = null;
		}
		sTransportInfo = null;
	}

	/**
	 * Opens the library if it is not yet open, then creates the plain transport once from the
	 * configured service, network and daemon. Later calls return the same instance.
	 */
	private static synchronized TibrvRvdTransport sGetRvdTransport() throws BoTransportException {
		if (sTransportInfo == null) {
			throw new BoTransportException("Back office bus transport is not configured");
		}
		try {
			if (sRvdTransport == null) {
				if (!Tibrv.isValid()) {
					Tibrv.open();
				}
				sRvdTransport = new TibrvRvdTransport(sTransportInfo.getService(),
						sTransportInfo.getNetwork(), sTransportInfo.getDaemon());
			}
			return sRvdTransport;
		} catch (TibrvException e) {
			throw new BoTransportException("Error creating back office bus transport", e);
		}
	}

	/**
	 * Certified QOS gets the protocol's certified transport, any other the plain transport.
	 */
	protected void initialize(String protocolName, BCTrace trace) throws BoTransportException {
		// Only the default QOS, set by the constructor, uses the shared plain transport.
		if (mQOS == BO_COMM_QOS_DEFAULT) {
			initializeTransport(trace);
		} else {
			initializeCMTransport(protocolName, trace);
		}
	}

	protected void initializeTransport(BCTrace trace) throws BoTransportException {
		mTransport = sGetRvdTransport();
	}

	/**
	 * The certified name and ledger of the channel get the protocol appended, so each protocol
	 * has its own ledger.
	 */
	protected void initializeCMTransport(String protocolName, BCTrace trace) throws BoTransportException {
		// For example, certified name "app.cm" with protocol "orders" gives "app.cm.orders", and
		// ledger path L becomes "L.orders". With no configured name, the protocol alone is the
		// name; with no ledger path, null is passed.
		TibrvRvdTransport rvd = sGetRvdTransport();
		String cmName = sTransportInfo.getQualifiedCMName();
		cmName = (cmName == null) ? protocolName : cmName + "." + protocolName;
		String ledger = sTransportInfo.getQualifiedCMLedgerFilePath();
		if (ledger != null) {
			ledger = ledger + "." + protocolName;
		}
		try {
			// Created outside the class lock, then registered under it so that sShutdown sees it.
			TibrvCmTransport cm = new TibrvCmTransport(rvd, cmName, true, ledger, false);
			synchronized (RVBoCommunicator.class) {
				sCmTransports.add(cm);
			}
			mTransport = cm;
		} catch (TibrvException e) {
			throw new BoTransportException("Error creating certified back office transport " + cmName, e);
		}
		trace.info("Certified back office transport " + cmName + " created");
	}

	/**
	 * A communicator whose initialize was not called falls back to the plain transport here.
	 */
	private TibrvTransport getTransport(BCTrace trace) throws BoTransportException {
		if (mTransport == null) {
			initializeTransport(trace);
		}
		return mTransport;
	}

	/**
	 * Any failure other than a transport exception, such as one while building the message, is
	 * wrapped into a BoTransportException naming the request type. Transport exceptions pass
	 * through unchanged.
	 */
	protected Object sendMsg(RequestMsgData dataSource, ComplexElemData msgMetaData, String route,
			BoInterceptor interceptor, BCTrace trace) throws RuntimeTransportException {
		if (msgMetaData == null) {
			throw new BoTransportException("No message meta data for " + dataSource.getReqIType());
		}
		try {
			return send(msgMetaData.createRVMsg(dataSource.getData()), dataSource, route, trace);
		} catch (RuntimeTransportException e) {
			throw e;
		} catch (Exception e) {
			throw new BoTransportException("Error creating bus message for " + dataSource.getReqIType(), e);
		}
	}

	/**
	 * Returns null when the marshaller has no bus encoding for the message, so the element meta
	 * data is used instead.
	 */
	protected Object sendMsg(RequestMsgData dataSource, IBOMarshaller marshaller, String route,
			BoInterceptor interceptor, BCTrace trace) throws RuntimeTransportException {
		Object msg;
		try {
			msg = marshaller.encodeTibrvMsg(dataSource.getReqIType(), dataSource.getData());
		} catch (Exception e) {
			throw new BoTransportException("Error creating bus message for " + dataSource.getReqIType(), e);
		}
		// Any result that is not a TibrvMsg, null included, sends nothing and returns null.
		return (msg instanceof TibrvMsg) ? send((TibrvMsg) msg, dataSource, route, trace) : null;
	}

	/**
	 * The bytes are taken after the tracking id and subject are set and before sending, so the
	 * resend data carries both. A failed send raises BoRawTransportException holding the message;
	 * errors while setting fields or serializing become BoTransportException.
	 */
	private byte[] send(TibrvMsg msg, RequestMsgData dataSource, String route, BCTrace trace)
			throws RuntimeTransportException {
		try {
			BoMarshaller.setTrackingID(msg, dataSource.getTrackingID());
			msg.setSendSubject(route);
			byte[] resendBytes = msg.getAsBytes();
			try {
				getTransport(trace).send(msg);
			} catch (TibrvException t) {
				throw new BoRawTransportException("Error sending bus message", t, new BoRvRawMessage(msg));
			}
			if (trace.isDebug()) {
				trace.debug("Sent bus message to back office on subject '" + route + "'");
			}
			return resendBytes;
		} catch (TibrvException e) {
			throw new BoTransportException("Error sending bus message", e);
		}
	}

	/**
	 * Marks the stored message as resent (or, for the initiator request and responder response,
	 * adds the scheduler action and user) and sends it again.
	 */
	protected void resendMsg(IDecision decision, byte[] resendData, String route, String suffix,
			String actionString, String username, String ppMsgName, BCTrace trace)
			throws RuntimeTransportException {
		try {
			// Rebuilds the message from the bytes that send returned. Only a nested message in
			// AE_DATA is changed; otherwise the message goes out again as it was, on the given
			// route.
			TibrvMsg msg = new TibrvMsg(resendData);
			Object o = msg.get(AE_DATA);
			if (o instanceof TibrvMsg) {
				TibrvMsg data = (TibrvMsg) o;
				// For every other suffix the data gets resend=true. For these two suffixes it gets
				// the scheduler action when one is given and the user when non-empty, and no
				// resend flag.
				if (!StringUtils.equals("INITIATOR.REQUEST", suffix)
						&& !StringUtils.equals("RESPONDER.RESPONSE", suffix)) {
					data.update("resend", Boolean.TRUE);
				} else {
					if (actionString != null) {
						data.update("schedulerAction", actionString);
					}
					if (username != null && username.length() > 0) {
						data.update("resendUsername", username);
					}
				}
			}
			msg.setSendSubject(route);
			try {
				getTransport(trace).send(msg);
			} catch (TibrvException t) {
				throw new BoRawTransportException("Error while sending rv message", t, new BoRvRawMessage(msg));
			}
		} catch (TibrvException e) {
			throw new BoTransportException("Failed to resend bus message, details:" + e.getMessage(), e);
		}
	}

	protected ReplyMsgData userCallout(RequestReplyMsgData dataSource, ComplexElemData msgMetaData,
			String route, BCTrace trace) throws RuntimeTransportException {
		try {
			TibrvMsg msg = msgMetaData.createRVMsg(dataSource.getData());
			msg.setSendSubject(route);
			// The wait duration is divided by 1000.0, so it is in milliseconds while the call
			// takes seconds: 2500 waits 2.5 seconds. A null reply means the timeout passed.
			TibrvMsg reply = sGetRvdTransport().sendRequest(msg, dataSource.getWaitDuration() / 1000.0);
			if (reply == null) {
				throw new BoTransportException("No reply from back office on subject '" + route + "'");
			}
			// The reply is decoded with the meta data of the response type, not the request type,
			// and the resulting map is returned with status 200.
			ComplexElemData elemData = sFetchMsgMetaData(dataSource.getProtocolName(),
					dataSource.getResponseType());
			HashMap msgDataMap = elemData.createCanonicalMsg(reply);
			return new ReplyMsgData("200", "OK", msgDataMap);
		} catch (RuntimeTransportException e) {
			throw e;
		} catch (Exception e) {
			throw new BoTransportException("Error in back office callout", e);
		}
	}

	/**
	 * Relay callouts use the inter-component relay layout: standard id and opaque data out,
	 * status and data back.
	 */
	protected RelayResponse userCallout(RelayRequest relayRequest, double responseTimeout,
			String destination, BCTrace trace) {
		// Never throws. No reply within the timeout, or any exception, becomes a 500
		// RelayResponse, and missing status fields in a reply default to 200 and OK.
		try {
			TibrvMsg msg = new TibrvMsg();
			msg.add(InterCompCommunicator.IC_MSGATT_STDID, relayRequest.getRelayProtocol());
			msg.add(InterCompCommunicator.IC_MSGATT_DATA, relayRequest.getRelayByteData(), TibrvMsg.OPAQUE);
			msg.setSendSubject(destination);
			TibrvMsg reply = sGetRvdTransport().sendRequest(msg, responseTimeout);
			if (reply == null) {
				return new RelayResponse("500", "No response from user callout on " + destination);
			}
			String statusCode = (String) reply.get(InterCompCommunicator.IC_MSGATT_STCODE);
			String statusMsg = (String) reply.get(InterCompCommunicator.IC_MSGATT_STMSG);
			Object data = reply.get(InterCompCommunicator.IC_MSGATT_DATA);
			return new RelayResponse(statusCode == null ? "200" : statusCode,
					statusMsg == null ? "OK" : statusMsg, (byte[]) data);
		} catch (Exception exp) {
			String errorMsg = "Error getting response from User, details=" + exp.getMessage();
			trace.error(errorMsg);
			trace.error(exp);
			return new RelayResponse("500", errorMsg);
		}
	}

	/**
	 * Wraps a message whose send failed; getRawMessageBytes gives null when the message cannot be
	 * serialized.
	 */
	public class BoRvRawMessage extends BoRawMessage {
		protected BoRvRawMessage(TibrvMsg msg) {
			super(msg);
		}

		public TibrvMsg getRawMessage() {
			return (TibrvMsg) rawMsg;
		}

		public byte[] getRawMessageBytes() {
			try {
				return ((TibrvMsg) rawMsg).getAsBytes();
			} catch (TibrvException e) {
				return null;
			}
		}
	}
}

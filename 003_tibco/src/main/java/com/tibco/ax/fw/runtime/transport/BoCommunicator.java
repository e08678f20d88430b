package com.tibco.ax.fw.runtime.transport;

import com.tibco.ax.be.BERuntimeExtension;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.ISmartRouteClient;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.UtilFactory;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.runtime.impl.EngineDataInterface;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.IBOMarshaller;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.poller.resend.ResendData;
import com.tibco.ax.fw.runtime.transport.interComponent.RelayRequest;
import com.tibco.ax.fw.runtime.transport.interComponent.RelayResponse;
import com.tibco.ax.fw.runtime.util.UserHook;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.aemeta.AESchemaConstants;
import com.tibco.ax.fw.util.aemeta.ComplexElemData;
import com.tibco.ax.fw.util.aemeta.ComplexType;
import com.tibco.ax.fw.util.aemeta.SimpleType;
import com.tibco.ax.tibbr.TibbrRuntimeExtension;
import com.tibco.ax.tibbr.TibbrSender;
import com.tibco.ax.tibbr.bean.TibbrConfig;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmMetaForeignAttribute;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.parse.SmParseSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;

/**
 * Abstract class to manage sending of messages to/from the backoffice.
 *
 *
 */
public abstract class BoCommunicator implements RuntimeConstants,
		AESchemaConstants {
	/**
	 * The default QOS for Backoffice Turnaround comms 
	 */
	public static int BO_COMM_QOS_DEFAULT = 1;
	
	/**
	 * The QOS for certified backoffice comms 
	 */
	public static int BO_COMM_QOS_CERTIFIED = 2;
	
	/**
	 * The guaranteed QOS for backoffice comms 
	 */
	public static int BO_COMM_QOS_CERTIFIED_QUEUE = 3;

	protected static final String USER_EXIT_SUFFIX = "USER.CALLOUT";

	protected static boolean sIsInited = false;
	protected static UserHook sHook;
	protected static ISmartRouteClient sRouter;

	// Map of <protocolName> -> Map of <element name> -> ComplexElemData
	protected static HashMap sProtocolSchemaMetaDataMap = new HashMap();
	
	protected static Map mAeInfoMap;

	protected int mQOS;

	/**
	 * Method to send a communicator message to the backoffice
	 * 
	 * @param dataSource
	 *            The source of the message data
	 * @param trace
	 *            Context for logging
	 * @throws RuntimeTransportException
	 */
	public static Object sSendMsg(RequestMsgData dataSource, BCTrace trace)
			throws RuntimeTransportException {
		return sSendMsg(dataSource, null, null, trace);
	}

	/**
	 * Method to send a communicator message to the backoffice
	 * 
	 * @param dataSource
	 *            The source of the message data
	 * @param msgContext
	 *            Contextual information for the message (optional)
	 * @param trace
	 *            Context for logging
	 * @throws RuntimeTransportException
	 */
	public static Object sSendMsg(RequestMsgData dataSource,
			MessageContext msgContext, BCTrace trace)
			throws RuntimeTransportException {
		return sSendMsg(dataSource, msgContext, null, trace);
	}

	/**
	 * Method to send a communicator message to the backoffice
	 * 
	 * @param dataSource
	 *            The source of the message data
	 * @param msgContext
	 *            Contextual information for the message (optional)
	 * @param interceptor
	 * @param trace
	 *            Context for logging
	 * @throws RuntimeTransportException
	 */
	public static Object sSendMsg(RequestMsgData dataSource,
			MessageContext msgContext, BoInterceptor interceptor,
			BCTrace trace) throws RuntimeTransportException {
		return sSendMsg(dataSource, msgContext, interceptor, trace, null);
	}

	/**
	 * Method to send a communicator message to the backoffice
	 * 
	 * @param dataSource
	 *            The source of the message data
	 * @param msgContext
	 *            Contextual information for the message (optional)
	 * @param interceptor
	 * @param trace
	 *            Context for logging
	 * @param beSubject
	 *            Subject for BE. The destination is built from the protocol
	 *            and suffix if null
	 * @throws RuntimeTransportException
	 */
	public static Object sSendMsg(RequestMsgData dataSource,
			MessageContext msgContext, BoInterceptor interceptor,
			BCTrace trace, String beSubject) throws RuntimeTransportException {

		String protocolName;
		if (msgContext == null)
			protocolName = null;
		else
			protocolName = msgContext.getProtocolName();

		// The data source may be replaced by a SOAP/JMS wrapper here, so this must run before any
		// getter below reads from it.
		dataSource = maybeUpgradeDataSource(dataSource, msgContext);

		String interactionType = dataSource.getReqIType();
		int qos = dataSource.getQOS();
		// A protocol set on the message context takes precedence over the one on the data source.
		if (StringUtils.isEmpty(protocolName)) {
			protocolName = dataSource.getProtocolName();
		}
		Object object = null;
		// no protocol to use => we won't send
		if (StringUtils.isEmpty(protocolName)) {
			// With no protocol from either the context or the data source, nothing is sent and
			// null is returned. The user hook and Tibbr are not notified.
			return object;
		}
		// Get the correct backoffice communicator
		BoCommunicator comm = BoCommFactory.sGetBoCommunicator(protocolName,
				interactionType, qos, dataSource, trace);
		// Build the destination to send to
		String destination = comm.createBoDestination(protocolName,
				dataSource.getReqISuffix());
		if (beSubject != null) {
			destination = beSubject;
		}

		// This must run before either send, because it sets the BE and Tibbr flags on the data
		// source that the communicator and TibbrSender read.
		loadTpVisibility(dataSource, msgContext);

		// Get the message meta data
		ComplexElemData msgMetaData = null;
		// Send the message
		try {
			RuntimeExtension ext = null;
			// A failure to fetch the extension is treated the same as having none, so the schema
			// metadata path below is used.
			try {
				ext = RuntimeExtension.sFetchExtension(protocolName);
			} catch (Exception e) {
			    //it is OK to have this exception here
				ext = null;
			}
			if (ext != null) {
				object = comm.sendMsg(dataSource, ext, destination, interceptor, trace);
			}

		} catch (Exception e) {
			throw new RuntimeTransportException(
					"Error while BO message construction", e);
		}

		// The schema metadata path runs when there is no runtime extension for the protocol, or
		// when the extension send returned null.
		if (object == null) {
			try {
				// An empty interaction type gives null metadata. A protocol with no loaded schema,
				// or an unknown message, raises MsgDataValidationError, which is rethrown as a
				// BoTransportException with an empty message.
				msgMetaData = sFetchMsgMetaData(protocolName, interactionType);
				object = comm.sendMsg(dataSource, msgMetaData, destination, interceptor, trace);
			} catch (MsgDataValidationError e) {
				throw new BoTransportException("", e);
			}
		}

		// if any user hook has been specified, distribute the outbound
		// message notification
		if (sHook == null)
			sHook = RuntimeBootstrap.sGetUserHook();
		if (sHook != null)
			sHook.onBoMessageSent(msgContext, dataSource, trace);

		if (RuntimeExtension.sHasRuntimeExtension("Tibbr")
				&& TibbrRuntimeExtension.isTibbrHostInitiated()) {
			TibbrSender sender = new TibbrSender(msgContext, dataSource, trace);
			sender.send();
		}
		return object;
	}
	
	private static void loadTpVisibility(RequestMsgData dataSource,
			MessageContext msgContext) {
		if (msgContext == null)
			return;
		
		int direction = msgContext.getDirection();
		IParticipant partner = null;
		// A direction value of 1 takes the sending participant; every other value takes the
		// receiving one.
		if (1 == direction) {
			partner = msgContext.getFromParticipant();
		} else {
			partner = msgContext.getToParticipant();
		}

		if (partner != null) {
			String tpName = partner.getName();
			if (RuntimeExtension.sHasRuntimeExtension("BE")
					&& BERuntimeExtension.isGlobalEnabledBE()) {
				// This defaults to FALSE when the partner has no BE protocol or no
				// enablePublishingToBE property.
				Boolean isTpVisible4BE = Boolean.FALSE;
				IEnabledProtocol be = partner
						.getEnabledProtocolByName("BE");
				if (be != null) {
					IPropertyValue enablePublishingToBE = be
							.getPropertyByName("enablePublishingToBE");
					if (enablePublishingToBE != null)
						isTpVisible4BE = (Boolean) enablePublishingToBE.getValue();
				}
				dataSource.setTpVisible4BE(isTpVisible4BE);
			}

			if (RuntimeExtension.sHasRuntimeExtension("Tibbr")
					&& TibbrRuntimeExtension.isTibbrHostInitiated()) {
				IEnabledProtocol tibbr = partner.getEnabledProtocolByName("Tibbr");
				TibbrConfig config = null;
				// The config stays null when the partner has no Tibbr protocol, which clears any
				// earlier value on the data source.
				if (tibbr != null) {
					Boolean enabled = (Boolean) tibbr.getPropertyByName("enablePartnerRelatedErrorPosting").getValue();
					String prefix = (String) tibbr.getPropertyByName("subjectPrefix").getValue();
					String protocolStr = (String) tibbr.getPropertyByName("errorPostingEnabledProtocols").getValue();
					config = new TibbrConfig(enabled, prefix, tpName, protocolStr);
				}
				dataSource.setTibbrConfig(config);
			}
		} else {
			// Without a partner, the message is marked visible to BE whenever BE is globally
			// enabled.
			if (RuntimeExtension.sHasRuntimeExtension("BE")
					&& BERuntimeExtension.isGlobalEnabledBE()) {
				dataSource.setTpVisible4BE(Boolean.valueOf(true));
			}
		}
	}

	private static RequestMsgData maybeUpgradeDataSource(RequestMsgData ds,
			final MessageContext ctx) throws MsgDataValidationError {
		// The upgrade applies only when the configured transport type is JMS.
		if (!"JMS".equals(BoCommFactory.sGetCfgdTransportType()))
			return ds;
		// Wrap when the context asks for SOAP/JMS and the data source is not already a
		// SOAPJMSRequestMsgData, or when the data source itself reports SOAP/JMS.
		if ((!(ds instanceof SOAPJMSRequestMsgData) && ctx != null && ctx
				.isSoapJms()) || ds.isSoapJms()) {
			// The message info is looked up by the data source's protocol and suffix, so that
			// protocol must be present in mAeInfoMap.
			IPrivProcMessageInfo mi = getMessageInfoForSuffix(ds
					.getProtocolName(), ds.getReqISuffix());
			ds = new SOAPJMSRequestMsgData(ds.getData(), ctx, mi, ds.getQOS(),
					ds.getSIDData());
			// The SOAP action comes from the operation ID. If that ID does not parse as a URI, the
			// action is left unset.
			try {
				((SOAPJMSRequestMsgData) ds).setSoapAction(new URI(ds
						.getOperationID()));
			} catch (Exception ex) {
			}
			// The context keeps the same message info that was used for the wrapper.
			if (ctx != null)
				ctx.setPPMsgInfo(mi);
		}
		return ds;
	}

	/**
	 * Method to resend a communicator message to the backoffice
	 * 
	 * @param resendData
	 *            The source of the message data
	 * @param trace
	 *            Context for logging
	 * @throws RuntimeTransportException
	 */
	public static void sResendMsg(ResendData resendData, BCTrace trace)
			throws RuntimeTransportException {
		try {
			String protocolName = resendData.getProtocolName();
			String interactionType = resendData.getInteractionType();

			Object resendDataData = resendData.getData();
			// get data to send to backoffice
			byte[] resendBytes = null;
			// Resend data is accepted only as an InputStream, which is read to the end, or as a
			// byte array. Null and any other type are rejected.
			if (resendDataData instanceof InputStream) {
				resendBytes = inputStreamToByteArray((InputStream) resendDataData);
			} else if (resendDataData instanceof byte[]) {
				resendBytes = (byte[]) resendDataData;
			} else {
				if (resendDataData == null)
					throw new RuntimeTransportException(
							"No resend data is available, resending message is not possible.");
				throw new RuntimeTransportException(
						"Encountered unexpected type for resend data: "
								+ resendDataData.getClass().getName());
			}
			// Get the correct backoffice communicator
			int qos = BO_COMM_QOS_CERTIFIED; // regardless previous qos
			BoCommunicator comm = BoCommFactory.sGetBoCommunicator(protocolName,
					interactionType, qos, resendData, trace);
			// Build the destination to send to
			String reqSuffix = sGetDefaultSuffix(protocolName, interactionType);
			String destination = comm.createBoDestination(protocolName,
					reqSuffix);
			IDecision smartRouteDecision = null;
            // For these two suffixes no routing decision is passed on. For all others, a stored
            // decision is recalculated against the current smart router.
            if (!StringUtils.equals("INITIATOR.REQUEST", reqSuffix) &&
                !StringUtils.equals("RESPONDER.RESPONSE", reqSuffix)) {
                // recalculate the smart routing decision except for these suffixes
                smartRouteDecision = resendData.getSmartDecision();
                smartRouteDecision = (smartRouteDecision == null) ? null : smartRouteDecision
                        .recalc(sRouter);
            }
			// send message to backoffice
			comm.resendMsg(smartRouteDecision, resendBytes, destination, reqSuffix,
					resendData.getSchedulerAction(), resendData.getUsername(),
				    resendData.getPPMsgName(), trace);
		} catch (IOException e) {
			// Only IOException from reading the stream is wrapped here. Other exceptions pass
			// through unchanged.
			throw new RuntimeTransportException("Error resending", e);
		}
	}
	
	/**
	 * The communicator is still chosen by the resend data's protocol, while the destination uses
	 * the protocol and suffix given by the caller.
	 */
	public static void sResendMsg(ResendData resendData, String protocol, String reqSuffix, BCTrace trace)
			throws RuntimeTransportException {
		try {
			String protocolName = resendData.getProtocolName();
			String interactionType = resendData.getInteractionType();

			Object resendDataData = resendData.getData();
			// get data to send to backoffice
			byte[] resendBytes = null;
			if (resendDataData instanceof InputStream) {
				resendBytes = inputStreamToByteArray((InputStream) resendDataData);
			} else if (resendDataData instanceof byte[]) {
				resendBytes = (byte[]) resendDataData;
			} else {
				if (resendDataData == null)
					throw new RuntimeTransportException(
							"No resend data is available, resending message is not possible.");
				throw new RuntimeTransportException(
						"Encountered unexpected type for resend data: "
								+ resendDataData.getClass().getName());
			}
			// Get the correct backoffice communicator
			int qos = BO_COMM_QOS_CERTIFIED; // regardless previous qos
			BoCommunicator comm = BoCommFactory.sGetBoCommunicator(protocolName,
					interactionType, qos, resendData, trace);
			// Build the destination to send to
			String destination = comm.createBoDestination(protocol,
					reqSuffix);
			IDecision smartRouteDecision = null;
			if (!StringUtils.equals("INITIATOR.REQUEST", reqSuffix) &&
				!StringUtils.equals("RESPONDER.RESPONSE", reqSuffix)) {
				// recalculate the smart routing decision except for these suffixes
				smartRouteDecision = resendData.getSmartDecision();
				smartRouteDecision = (smartRouteDecision == null) ? null : smartRouteDecision
						.recalc(sRouter);
			}
			// send message to backoffice
			comm.resendMsg(smartRouteDecision, resendBytes, destination, reqSuffix,
					resendData.getSchedulerAction(), resendData.getUsername(),
				    resendData.getPPMsgName(), trace);
		} catch (IOException e) {
			throw new RuntimeTransportException("Error resending", e);
		}
	}

	/**
	 * Sends a request message to the backoffice and returns a reply message
	 * 
	 * @param dataSource
	 *            The source of the message data
	 * @param trace
	 *            Context for logging
	 * @return The reply message
	 * @throws RuntimeTransportException
	 */
	public static ReplyMsgData sUserExit(RequestReplyMsgData dataSource, BCTrace trace)
			throws RuntimeTransportException {

		String protocolName = dataSource.getProtocolName();
		String interactionType = dataSource.getReqIType();
		int qos = dataSource.getQOS();
		BoCommunicator comm = BoCommFactory.sGetBoCommunicator(protocolName,
				interactionType, qos, trace);
		String destination = comm.createBoDestination(protocolName, dataSource
				.getReqISuffix());

		// Get the message meta data
		ComplexElemData msgMetaData = null;
		try {
			msgMetaData = sFetchMsgMetaData(protocolName, interactionType);

		} catch (MsgDataValidationError e) {
			throw new BoTransportException("", e);
		}

		return comm.userCallout(dataSource, msgMetaData, destination, trace);
	}

	public static RelayResponse sUserExit(RelayRequest relayRequest, BCTrace trace)
			throws RuntimeTransportException {

		String protocolName = relayRequest.getRelayProtocol();
		int qos = BO_COMM_QOS_DEFAULT;
		String suffix = USER_EXIT_SUFFIX;

		// Relay callouts always use the default QOS and the fixed USER.CALLOUT suffix on the relay
		// protocol.
		BoCommunicator comm = BoCommFactory.sCreateTransport(null, qos, trace);
		String destination = comm.createBoDestination(protocolName, suffix);

		return comm.userCallout(relayRequest, relayRequest.getResponseDuration(),
				destination, trace);
	}

	/**
	 * Method to send a communicator message to the backoffice
	 * 
	 * @param dataSource
	 *            The source of the message data
	 * @param msgMetaData
	 * @param route
	 *            The destination for message delivery
	 * @param interceptor
	 * @param trace
	 *            Context for logging
	 * @throws RuntimeTransportException
	 */
	protected abstract Object sendMsg(RequestMsgData dataSource,
			ComplexElemData msgMetaData, String route,
			BoInterceptor interceptor, BCTrace trace)
			throws RuntimeTransportException;

	/**
	 * Method to send a communicator message to the backoffice using the
	 * marshaller of a runtime extension
	 * 
	 * @param dataSource
	 *            The source of the message data
	 * @param marshaller
	 * @param route
	 *            The destination for message delivery
	 * @param interceptor
	 * @param trace
	 *            Context for logging
	 * @throws RuntimeTransportException
	 */
	protected abstract Object sendMsg(RequestMsgData dataSource,
			IBOMarshaller marshaller, String route, BoInterceptor interceptor, BCTrace trace)
			throws RuntimeTransportException;

	/**
	 * Method to resend a communicator message to the backoffice
	 * 
	 * @param decision
	 *            Routing decision for futher delivery
	 * @param resendData
	 *            The source of the message data
	 * @param route
	 *            The destination for message delivery
	 * @param suffix
	 *            The suffix used to build the route
	 * @param actionString
	 *            The scheduler action
	 * @param trace
	 *            Context for logging
	 * @throws RuntimeTransportException
	 */
	protected abstract void resendMsg(IDecision decision, byte[] resendData, String route,
			String suffix, String actionString, String username, String ppMsgName, BCTrace trace)
			throws RuntimeTransportException;

	/**
	 * Method to request/reply message to the backoffice
	 * 
	 * @param dataSource
	 *            The source of the message data
	 * @param msgMetaData
	 * @param route
	 *            The destination for message delivery
	 * @param trace
	 *            Context for logging
	 * @return The reply message
	 * @throws RuntimeTransportException
	 */
	protected abstract ReplyMsgData userCallout(RequestReplyMsgData dataSource,
			ComplexElemData msgMetaData, String route, BCTrace trace)
			throws RuntimeTransportException;

	protected abstract RelayResponse userCallout(RelayRequest relayRequest,
			double responseTimeout, String destination, BCTrace trace);

	/**
	 * One time Initialization method Initialization function which creates the
	 * appropriate runtime transport handle as specified by the configuration.
	 * 
	 * @param configHandle
	 *            - Configuration access handle
	 * @param trace
	 *            - Context for logging
	 */
	public synchronized static void sInit(IRepository configHandle,
			EngineDataInterface engineData, BCTrace trace) {
		// sIsInited is set only after every step succeeds, so a failed initialization can be
		// retried by a later call.
		if (sIsInited) {
			return; // make sure it happens only once
		}
		try {

			// The hook and smart router are fetched before the schemas load. A failure in either
			// aborts initialization.
			sHook = RuntimeBootstrap.sGetUserHook();
			sRouter = RuntimeBootstrap.sGetInstance().getSmartRouteMgr();

			// part 1: load protocol schemas
			sLoadProtocolSchemas(configHandle, trace);

			// part 2: init the BoCommFactory
			BoCommFactory.sInit(configHandle, engineData, trace);

		} catch (GtwyRuntimeException ex) {
			// Gateway runtime errors pass through unchanged. Any other exception is logged as
			// fatal and wrapped.
			throw ex;
		} catch (Exception ex) {
			String errMsg = "Fatal Error while initializing backoffice communication "
					+ "factory, detailed error=" + ex.toString();
			trace.fatal(errMsg);
			throw new GtwyRuntimeException(errMsg, ex);
		}

		sIsInited = true;
	}

	/**
	 * This clears the schemas and the init flag so sInit can run again. sHook, sRouter and
	 * mAeInfoMap are kept.
	 */
	public synchronized static void sShutdown() {
		sProtocolSchemaMetaDataMap.clear();
		sIsInited = false;
		BoCommFactory.sShutdown();
	}

	/**
	 * Method to get default suffix for the protocol
	 * 
	 * @param protocolName
	 * @param iType
	 * @return suffix name
	 */
	public static String sGetDefaultSuffix(String protocolName,
			String iType)
	{

		// The returned suffix is the neutral suffix for the map key, which is an element or type
		// name, whose message name equals iType. If several entries match, HashMap iteration order
		// decides which one is used.
		String neutralSuffixName = null;

		// Get the message metaData object that corresponds to the message
		// name/protocol
		HashMap protocolMsgMetaDataMap = (HashMap) sProtocolSchemaMetaDataMap
				.get(protocolName);
		if (protocolMsgMetaDataMap != null) {

			// Iterate through the list of messages defined for the protocol
			Iterator metaDataList = protocolMsgMetaDataMap.keySet().iterator();

			String key = null;
			ComplexElemData eachMetaData = null;
			String localName;

			// Search through list till the specified message type name is found
			while (metaDataList.hasNext()) {
				// Get the next message definition from the list
				key = (String) metaDataList.next();
				eachMetaData = (ComplexElemData) protocolMsgMetaDataMap
						.get(key);

				localName = eachMetaData.getMsgName();

				if (localName != null && localName.equals(iType)) {
					neutralSuffixName = key;
					break;
				}
			}

		}

		// return the default neutral suffix
		return neutralSuffixName != null ? UtilFactory.dft().getMessageSuffix(
				neutralSuffixName) : null;
	}

	/**
	 * Method to get destination prefix
	 * 
	 * @return destination prefix
	 */
	public String getDestinationPrefix() {
		return BoCommFactory.sGetDestinationPrefix();
	}

	/**
	 * Method to get backoffice route for the specific protocol and suffix
	 * 
	 * @param protocol
	 * @param subjectSuffix
	 * @return backoffice route for the specific protocol and suffix
	 */
	public String createBoDestination(String protocol, String subjectSuffix) {
		return BoCommFactory.sCreateBoDestination(protocol, subjectSuffix);
	}

	/**
     * Method to fetch the elements meta data from internal structures
     * 
     * @param protocolName -
     *            Backoffice Protocol to look inside for message
     * @param msgName -
     *            Name of the message to fetch
     * @return The element meta data construct, or null if the message name is empty
     * @throws MsgDataValidationError if the protocol or message is not found
     */
    public static ComplexElemData sFetchMsgMetaData(String protocolName,
            String msgName) throws MsgDataValidationError {
        // Only the empty string gives null. A null msgName matches nothing and ends in the
        // not-found error below.
        if ("".equals(msgName)) {
            return null;
        }
        // Get the message metaData object that corresponds to the message name/protocol
        ComplexElemData metaData = null;
        HashMap protocolMsgMetaDataMap = 
            (HashMap) sProtocolSchemaMetaDataMap.get(protocolName);
        if (protocolMsgMetaDataMap != null) {
            // Iterate through the list of messages defined for the protocol
            Iterator metaDataList = protocolMsgMetaDataMap.values().iterator();
            
            ComplexElemData eachMetaData = null;
            String localName;
            // Search through list till the specified message type name is found
            while (metaDataList.hasNext()) {
                // Get the next message definition from the list
                eachMetaData = (ComplexElemData) metaDataList.next();
                // Is the name we searched for matching the name of this object?
                localName = eachMetaData.getMsgName();
                if (localName != null && localName.equals(msgName)) {
                    metaData = eachMetaData;
                    break;
                }
            }
            // Check that we really found a definition for the specified message type
            if (metaData == null) {
                throw new MsgDataValidationError("Message definition for message="
                        + msgName + " not found in loaded schema for protocol "
                        + protocolName);
            }
        } else {
            throw new MsgDataValidationError("No message schema found for protocol=" 
                    + protocolName);
        }

        return metaData;
    }

	/**
	 * Protected constructor
	 */
	protected BoCommunicator(int qos) {
		mQOS = qos;
	}

	/**
	 * Protected constructor
	 */
	protected BoCommunicator() {
		// A QOS of -1 marks the QOS as unspecified.
		mQOS = -1;
	}
	
	protected BoCommunicator(Map aeSchemas) {
		mQOS = -1;
		// mAeInfoMap is static, so every construction with a map replaces the schema info used by
		// all communicators and by the static lookups below.
		mAeInfoMap = aeSchemas;
	}

	protected BoCommunicator(int qos, Map aeSchemas) {
		mQOS = qos;
		mAeInfoMap = aeSchemas;
	}
	
	public static SmSchema getSchema(String protocol)
	{
		// The protocol must be present in mAeInfoMap, and mAeInfoMap must have been set through a
		// constructor.
		AeInfoItem aei = (AeInfoItem) mAeInfoMap.get(protocol);
		return aei.getFilteredAeSchema();
	}

	public static IPrivProcMessageInfo getMessageInfoForSuffix(String protocol, String suffix)
	{
		AeInfoItem aei = (AeInfoItem) mAeInfoMap.get(protocol);
		return (IPrivProcMessageInfo) aei.getSuffixMap().get(suffix);
	}

	public static IPrivProcMessageInfo getMessageInfoForName(String protocol, String name)
	{
		AeInfoItem aei = (AeInfoItem) mAeInfoMap.get(protocol);
		return (IPrivProcMessageInfo) aei.getNameMap().get(name);
	}

	// PRIVATE METHODS

	/**
	 * Method to fetch the element meta data for each published message for each
	 * plugin within a protocol and create internal structures to hold the data.
	 * 
	 * @param configHandle -
	 *            Configuration access handle.
	 * @param trace -
	 *            Context for logging
	 * @throws GtwyRuntimeException
	 */
	private static void sLoadProtocolSchemas(IRepository configHandle, BCTrace trace) {
		// Get the list of plugin configurations from the configuration handle
		Iterator plugins = configHandle.getOperationStore().getPlugins()
				.values().iterator();

		IProtocolGrammar grammar = null;
		IPluginInfo pluginInfo = null;
		// The map is rebuilt from scratch on every load, so protocols that no longer have a
		// grammar drop out.
		sProtocolSchemaMetaDataMap = new HashMap();
		SmSchema pSchema = null;
		HashMap protocolMetaDataMap = null;

		// Iterate through each of the protocols and process the
		// appropriate grammars
		String protocolName = null;
		while (plugins.hasNext()) {
			try {
				// Get the next plugin and then the grammars defined
				pluginInfo = (IPluginInfo) plugins.next();
				Iterator grammars = pluginInfo.getGrammars().values()
						.iterator();
				while (grammars.hasNext()) {
					grammar = (IProtocolGrammar) grammars.next();
					protocolName = grammar.getName();
					// Do not initialize grammars for GatewayServerFile and HTTP
					// protocol
					if ("GatewayServerFile".equals(protocolName)
							|| "GatewayServerHTTP".equals(protocolName)) {
						continue;
					}
					// Get the AESchema string
					byte[] aeSchema = grammar.getAeSchemaBytes();
					// Check that there is an AESchema specified
					if (aeSchema == null) {
						trace.debug("No AESchema defined for grammar "
								+ grammar.getName() + " skipping loading this "
								+ "AESchema");
						continue;
					}
					// Get an input stream for the string byte array
					InputStream schemaStream = new ByteArrayInputStream(aeSchema);
					// Pass this input stream into the AESchema parser and obtain
					// the
					// schema to further use
					try {
						// A parse failure aborts the whole load, because the GtwyRuntimeException
						// it raises is rethrown below.
						pSchema = SmParseSupport
								.parseSchema(new InputSource(schemaStream));
					} catch (Exception ex) {
						String errorMsg = "Error fetching the required "
								+ "AE schema for protocol:" + protocolName
								+ ", plugin:" + pluginInfo.getName();
						trace.fatal(errorMsg);
						trace.error(ex);
						throw new GtwyRuntimeException();
					}

					protocolMetaDataMap = new HashMap();
					
					// Iterate through each root element defined in the schema
					SmElement msgSchema = null;
					ComplexElemData msgMetaData = null;
					Iterator pMsgList = pSchema.getComponents(1);
					while (pMsgList.hasNext()) {
						msgSchema = (SmElement) pMsgList.next();
						String rootTypeName = msgSchema.getType().getName();
						Object prevTypeData = protocolMetaDataMap.get(rootTypeName);
						msgMetaData = sCreateElemMetaData(msgSchema,
								protocolMetaDataMap, trace);
						// A root element's own type is kept only under the element name below.
						if (rootTypeName != null) {
							if (prevTypeData != null) {
								protocolMetaDataMap.put(rootTypeName, prevTypeData);
							} else {
								protocolMetaDataMap.remove(rootTypeName);
							}
						}
						// Root elements are keyed by element name, while nested complex types go
						// into the same map keyed by type name from sCreateElemMetaData, so both
						// kinds are searched by sFetchMsgMetaData and sGetDefaultSuffix. A root
						// element whose name equals an earlier type name replaces that entry.
						protocolMetaDataMap.put(msgSchema.getName(), msgMetaData);
					}

					// Store the messages metaData
					sProtocolSchemaMetaDataMap.put(protocolName,
							protocolMetaDataMap);
					pSchema = null;
					protocolMetaDataMap = null;
				}

			} catch (GtwyRuntimeException exp) {
				// Any other error skips the remaining grammars of the current plugin only.
				// Grammars already stored for that plugin stay in the map.
				throw exp;
			} catch (Throwable exception) {
				// We couldn't load the protocol grammar; log it and go on
				// with the next plugin
				trace.fatal("Error initializing installed protocol, name="
						+ pluginInfo.getName() + ", " + exception.getMessage());
			}
		}
	}

	public static Map aeInfoMap() {
		return mAeInfoMap;
	}

	/**
	 * Method to walk through the schema hierarchy and create the element meta
	 * data tree for future bridges to search
	 * 
	 * @param elementSchema -
	 *            Schema top level element to receive the tree of
	 * @param trace -
	 *            Context for logging
	 * @return - Meta data instance for this element
	 */
	private static ComplexElemData sCreateElemMetaData(
			SmElement elementSchema, HashMap protocolMsgMap, BCTrace trace) {
		// Wrap this element type into our own structure
		SmType elemSchemaType = elementSchema.getType();
		String typeNms = elemSchemaType.getNamespace();
		String nmspc = elementSchema.getNamespace();
		ComplexElemData elemMetaData = new ComplexElemData(elemSchemaType
				.getName());
		elemMetaData.setNamespace(elementSchema.getNamespace());
		// Register the named type before walking its children so that a type containing itself
		// resolves to this instance.
		if (elemSchemaType.getName() != null) {
			protocolMsgMap.put(elemSchemaType.getName(), elemMetaData);
		}

		// Handle attribute information
		Iterator typeAttribList = elemSchemaType.getMetaForeignAttributes();
		SmMetaForeignAttribute typeAttrib = null;
		while (typeAttribList.hasNext()) {
			typeAttrib = (SmMetaForeignAttribute) typeAttribList.next();
			elemMetaData.setAttribute(typeAttrib.getName(), typeAttrib
					.getValue());
		}

		// Obtain handle to the contained group of children
		SmModelGroup childElementGroup = elemSchemaType.getContentModel();
		if (childElementGroup != null) {
			SmParticle childParticle = null;
			SmElement childElement = null;
			String typeValue = null;
			int minOccurs = 0;
			SimpleType childSimpleType = null;
			Object retrievedComplexElemData = null;
			ComplexType childComplexType = null;
			ComplexElemData childComplexElemData = null;
			String childElemNms = null;
			String childNmspc = null;
			String childName = null;
			String childTypeName = null;

			// Walk children elements
			Iterator childElementList = childElementGroup.getParticles();
			while (childElementList.hasNext()) {
				// Get access to this child element data
				childParticle = (SmParticle) childElementList.next();
				childElement = (SmElement) childParticle.getTerm();
				typeValue = childElement.getType().getValueType();
				minOccurs = childParticle.getMinOccurrence();
				childElemNms = childElement.getType().getNamespace();
				childNmspc = childElement.getNamespace();
				childName = childElement.getName();
				childTypeName = childElement.getType().getName();
				// Dispatch if this is a complex or simple element
				if (childElemNms.startsWith("http://www.w3.org/")) {
					// This is a simple type element
					childSimpleType = new SimpleType(typeValue, minOccurs);
					childSimpleType.setNamespaceURI(childNmspc);
					elemMetaData.addChild(childElement.getName(),
							childSimpleType);
				} else {
					// This is a complex type element, handled by recursion
				    //
				    // See if the complex element type has already been processed
				    retrievedComplexElemData = 
				        protocolMsgMap.get(childElement.getType().getName());
                    if (retrievedComplexElemData != null) {
                    		childComplexElemData = (ComplexElemData) retrievedComplexElemData;
                    } else {
                        childComplexElemData = 
                            sCreateElemMetaData(childElement, protocolMsgMap, trace);
                        protocolMsgMap.put(childElement.getType().getName(), 
                                childComplexElemData);
                    }
					childComplexType = new ComplexType(childComplexElemData,
							typeValue, minOccurs);
					childComplexType.setNamespaceURI(childNmspc);
					elemMetaData.addChild(childElement.getName(),
							childComplexType);
					// Only complex children record a maximum occurrence.
					childComplexType.setMaxOccurances(childParticle
							.getMaxOccurrence());

					// Handle attribute information
					Iterator attribList = childElement.getMetaForeignAttributes();
					SmMetaForeignAttribute attrib = null;
					while (attribList.hasNext()) {
						attrib = (SmMetaForeignAttribute) attribList.next();
						childComplexType.setAttribute(attrib.getName(), attrib
								.getValue());
					}
					
					// Prefixes collected under a nested complex type are passed up to its parent.
					elemMetaData.appendToPrefixList(childComplexElemData.getPrefixList());
				}
			}
		}

		return elemMetaData;
	}
	
    private static byte[] inputStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The stream is read until read returns 0 or -1. It is not closed here, so closing stays
        // with the caller.
        byte[] buff = new byte[4*1024+1];
        int len;
        while ((len = is.read(buff)) > 0) {
            baos.write(buff, 0, len);
        }
        return baos.toByteArray();
    }
    
    /**
     * This is a non-static inner class, so every instance needs an enclosing BoCommunicator.
     */
    public abstract  class BoRawMessage {
    	protected Object rawMsg;
		protected BoRawMessage(Object msg)
		{
			rawMsg = msg;
		}
		public abstract Object getRawMessage();
		public abstract byte[] getRawMessageBytes();
	}

}

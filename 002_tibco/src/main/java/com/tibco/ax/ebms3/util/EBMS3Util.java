/*
 * Helpers for the ebMS3 protocol runtime, used by the inbound, outbound and reply message paths.
 * They find which configured operation and action a partner message maps to, by going through the
 * business agreement, its ebMS3 binding and, when allowed, the whole operation grammar. They turn
 * generic runtime states into protocol audit states, add the DUP_ and RESEND_ forms, and write
 * audit and non-repudiation entries through the framework log handles. They build the
 * business-object messages sent to the private process (responder requests, initiator responses,
 * acks and advisories), each wrapped in a RequestMsgData with a smart-route decision. Static state
 * is limited to a lazily cached internationalizer and the NR log handle. The rest are XML, file
 * and property helpers.
 */
package com.tibco.ax.ebms3.util;

import com.tibco.ax.ebms3.EBMS3Exception;
import com.tibco.ax.ebms3.bo.EBMS3Advisory;
import com.tibco.ax.ebms3.bo.EBMS3InitiatorResponse;
import com.tibco.ax.ebms3.bo.EBMS3ResponderAck;
import com.tibco.ax.ebms3.bo.EBMS3ResponderRequest;
import com.tibco.ax.ebms3.ebxmltags.AgreementRef;
import com.tibco.ax.ebms3.ebxmltags.Description;
import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.PartInfo;
import com.tibco.ax.ebms3.ebxmltags.PartProperties;
import com.tibco.ax.ebms3.ebxmltags.Property;
import com.tibco.ax.ebms3.ebxmltags.Schema;
import com.tibco.ax.ebms3.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessageFactory;
import com.tibco.ax.ebms3.hibernate.EBMS3Hibernation;
import com.tibco.ax.ebms3.hibernate.EBMS3MessageHibernation;
import com.tibco.ax.ebms3.messages.EBMS3Messages;
import com.tibco.ax.ebms3.opinfo.EBMS3Action;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3AuditTransactionContext;
import com.tibco.ax.ebms3.runtime.EBMS3Constants;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.EBMS3RuntimeException;
import com.tibco.ax.ebms3.runtime.exception.InternalErrorException;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgReplyContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMsgContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3SyncReplyContext;
import com.tibco.ax.ebxml.hibernate.EBXMLHibernation;
import com.tibco.ax.ebxml.hibernate.MessageHibernation;
import com.tibco.ax.ebxml.status.IStatusAccess;
import com.tibco.ax.ebxml.status.StatusDBAccess;
import com.tibco.ax.ebxml.status.StatusTransEntry;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.ISmartRouteClient;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.UtilFactory;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.cfg.routing.IRequest;
import com.tibco.ax.fw.cfg.routing.PrivateRequestInfo;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.BadDBConnectionException;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.db.NRLogAccessImpl;
import com.tibco.ax.fw.db.NRTransactionEntry;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.impl.AbstractService;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.poller.resend.ResendData;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.MsgDataValidationError;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.util.AdvisoryUtil;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.DebugAdvisoryUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.FileUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.msgs.IIntler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * EBMS3 util class
 */

public class EBMS3Util implements EBMS3Constants, RuntimeConstants {

	/**
	 * Internationalizer used by the get*Description methods. Each of those methods assigns the
	 * result of getI18N() to it, so it stays null only until the first description lookup.
	 */
	private static IIntler ebms3I18N = null;

	/**
	 * Marker added when baseAuditLog shortens a description. Its length is subtracted first, so a
	 * shortened description is exactly 255 characters long.
	 */
	private static final String MORE = "<MORE>...";

	/**
	 * Fallback for names, domains, IDs, operation types and message types that cannot be found. It
	 * is also the initial value of getEBMS3MsgType's result.
	 */
	private static final String UNKNOWN = "<Unknown>";

	/**
	 * Stored as the audit description when no description is given.
	 */
	private static final String NONE = "<None>";

	/**
	 * NR database access handle. nrTransactionExist stores the result of getNRAccess here, so
	 * later calls reuse it instead of asking the factory again.
	 */
	private static NRLogAccessImpl nrAccess = null;

	public static String sharedDir = null;
	public static long fileSizeThresHold;

	/**
	 * Prefix that getMsgDupState adds to audit states of duplicated or retried messages. It also
	 * checks for this prefix so that a state is never prefixed twice.
	 */
	public static final String DUP_PREFIX = "DUP_";

	static void init() {
	}

	/**
	 * @summary get I18N error message string.
	 */
	private static IIntler getI18N() {
		// The factory internationalizer is returned without being stored here. The callers assign
		// it to ebms3I18N, and after that this branch is skipped.
		if (ebms3I18N == null) {
			return UtilFactory.dft().getInternationalizer();
		} else {
			return ebms3I18N;
		}
	}

	/**
	 * To get the operation type for the message context.
	 * 
	 * @param mMessageContext
	 *            the messgae context.
	 * @return the operation type String.
	 */
	public static String getOperationType(MessageContext mMessageContext) {
		// Looks up the context's operation ID in that context's own config reader. Returns null
		// when the reader knows no such operation.
		IConfigReader configReader = mMessageContext.getConfigReader();
		String operationID = mMessageContext.getOperationID();
		IOperationInfo opInfo = configReader.getOperationById(operationID);
		if (opInfo != null) {
			return opInfo.getOperationType();
		}
		return null;
	}

	// accepts IPropertyDefinition or IPropertyValue

	public static boolean sGetBoolean(Object o, boolean defv) {
		// A property definition yields its default value and a property value yields its actual
		// value. The IPropertyValue test comes second, so an object that implements both types
		// uses its value. Any other object, or null, gives defv. Only the text "true" in any case
		// counts as true: "TRUE" gives true, while "yes" or "1" give false.
		Object obj = null;
		if (o instanceof IPropertyDefinition) {
			obj = ((IPropertyDefinition) o).getDefaultValue();
		}
		if (o instanceof IPropertyValue) {
			obj = ((IPropertyValue) o).getValue();
		}
		return (obj == null) ? defv : "true".equalsIgnoreCase(obj.toString());
	}

	// accepts IPropertyDefinition or IPropertyValue

	public static String sGetString(Object o, String defv) {
		// Same source rules as sGetBoolean. A missing value gives defv; anything else is returned
		// through toString().
		Object obj = null;
		if (o instanceof IPropertyDefinition) {
			obj = ((IPropertyDefinition) o).getDefaultValue();
		}
		if (o instanceof IPropertyValue) {
			obj = ((IPropertyValue) o).getValue();
		}
		return (obj == null) ? defv : obj.toString();
	}

	// accepts IPropertyDefinition or IPropertyValue

	public static int sGetInt(Object o, int defv) {
		// Same source rules as sGetBoolean. The text is passed straight to Integer.parseInt, so
		// "42" gives 42, but " 42" or "4.2" throw NumberFormatException instead of returning defv.
		Object obj = null;
		if (o instanceof IPropertyDefinition) {
			obj = ((IPropertyDefinition) o).getDefaultValue();
		}
		if (o instanceof IPropertyValue) {
			obj = ((IPropertyValue) o).getValue();
		}
		return (obj == null) ? defv : Integer.parseInt(obj.toString());
	}

	/**
	 * Returns the raw default value or actual value, with no conversion. Any other type of object
	 * gives null.
	 */
	public static Object sGet(Object o) {
		Object obj = null;
		if (o instanceof IPropertyDefinition) {
			obj = ((IPropertyDefinition) o).getDefaultValue();
		}
		if (o instanceof IPropertyValue) {
			obj = ((IPropertyValue) o).getValue();
		}
		return obj;
	}

	public static final boolean hasNoValue(String szBuf) {
		// True for null and for "", but false for whitespace-only text such as " ".
		return szBuf == null || szBuf.length() == 0;
	}

	public static final boolean hasValue(String szBuf) {
		return szBuf != null && szBuf.length() > 0;
	}

	public static final boolean hasSpaces(String szBuf) {
		// Null or empty text gives false. Only the plain space character counts, so "a\tb" gives
		// false.
		if (!hasValue(szBuf))
			return false;

		return (szBuf.indexOf(" ") < 0) ? false : true;
	}

	public static EBMS3OperationInfo resolveWhatOperationToUse(
			IParticipant sender, IParticipant receiver, String serviceType,
			String service, String actionCode, String pmode, int direction)
			throws EBMS3Exception {

		// All agreement checks and matching happen in resolveWhatActionToUse. This method only
		// wraps the matched action, and returns null when nothing matches.
		IActionInfo ai = resolveWhatActionToUse(sender, receiver, serviceType,
				service, actionCode, pmode);

		if (ai == null)
			return null;

		// The operation info is built from the matched action's operation path and the given
		// direction. The last flag is true only when the action's type name is exactly "request".
		EBMS3OperationInfo opInfo = new EBMS3OperationInfo(sender, receiver, ai
				.getOperation().getPath(), direction,
				"request".equals(ai.getActionTypeName()));
		return opInfo;
	}

	public static boolean checkTransport(String msType, IParticipant sender,
			IParticipant receiver) {

		// Looks up the agreement between the two participants, then its ebMS3 binding, then that
		// binding's view as seen from the receiver. If any of these is missing, the method stops
		// with an InternalErrorException.
		IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
		IBizAgreement ba = (IBizAgreement) repo.getPProfileStore()
				.getBizAgreementCatalog().getAgreementByParticipants(sender,
						receiver);
		IProtocolBinding pb = (ba == null) ? null : (IProtocolBinding) ba
				.getBindingByName("ebMS3");
		IProtocolBindingView view = (pb == null) ? null : pb.getView(receiver);
		if (view == null) {
			throw new InternalErrorException("Error.EBMS3Util.MissingAgrOrPro, "
					+ "Please check Business Agreement setting or Partners");
		}
		// The keys of this map are transport type names. Only the keys are read, and a missing map
		// is treated as a configuration error.
		Map ibTrMap = view.getAllowedInboundTransports();
		if (ibTrMap == null)
			throw new InternalErrorException("Error.EBMS3Util.MissingTransport");

		Set keySet = ibTrMap.keySet();
		if (keySet == null) {
			String errorMsg = "Fatal error while retrieving allowed inbound transports for partner '"
					+ sender.getName() + "', key set is null";
			throw new InternalErrorException("500", errorMsg);
		}

		Iterator enabledTrs = keySet.iterator();
		if (enabledTrs != null) {
			String confTrType = null;
			// Returns true on the first allowed inbound transport that fits msType. AS2_HTTP and
			// HTTP need HTTP. AS2_HTTPS and HTTPS need HTTPS. HTTPSCA needs HTTPSCA. AS1 and EMAIL
			// need SMTP. FILE needs FILE. FTP accepts SSHFTP, FTPS or FTP. An msType outside this
			// list never fits, so the method returns false.
			while (enabledTrs.hasNext()) {
				confTrType = (String) enabledTrs.next();
				if ((msType.equals("AS2_HTTP") && confTrType
						.equals(BCTransportType.HTTP.toString()))
						|| (msType.equals("AS2_HTTPS") && confTrType
								.equals(BCTransportType.HTTPS.toString()))
						|| (msType.equals("HTTP") && confTrType
								.equals(BCTransportType.HTTP.toString()))
						|| (msType.equals("HTTPS") && confTrType
								.equals(BCTransportType.HTTPS.toString()))
						|| (msType.equals("HTTPSCA") && confTrType
								.equals(BCTransportType.HTTPSCA.toString()))
						|| (msType.equals("AS1") && confTrType
								.equals(BCTransportType.SMTP.toString()))
						|| (msType.equals("EMAIL") && confTrType
								.equals(BCTransportType.SMTP.toString()))
						|| (msType.equals("FILE") && confTrType
								.equals(BCTransportType.FILE.toString()))
						|| (msType.equals("FTP") && confTrType
								.equals(BCTransportType.SSHFTP.toString()))
						|| (msType.equals("FTP") && confTrType
								.equals(BCTransportType.FTPS.toString()))
						|| (msType.equals("FTP") && confTrType
								.equals(BCTransportType.FTP.toString()))) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isAllowAll(IParticipant sender,
			IParticipant receiver, String serviceType, String service,
			String actionCode) {

		// This method reads the binding named "ebXML" and takes its view from the sender's side.
		// When the agreement, the binding or the view is missing, it returns false instead of
		// throwing.
		IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
		IBizAgreement ba = (IBizAgreement) repo.getPProfileStore()
				.getBizAgreementCatalog().getAgreementByParticipants(sender,
						receiver);
		IProtocolBinding pb = (ba != null) ? (IProtocolBinding) ba
				.getBindingByName("ebXML") : null;
		IProtocolBindingView pbv = (pb != null) ? pb.getView(sender) : null;
		if (pbv == null)
			return false;

		boolean allowAll = pb.isAllowAllOps();
		return allowAll;
	}

	public static PrivateKey getSigningKey(MessageContext mMessageContext) {
		// The document exchange comes from the context type. An inbound context uses its outbound
		// document exchange info. A synchronous reply context uses the host's binding view. Any
		// other context leaves dInfo null, and it is still passed to BCConfigHelper.getSigningKey.
		IDocExchange dInfo = null;
		if (mMessageContext instanceof IBMessageContext) {
			dInfo = BCConfigHelper
					.getOBDocExchangeInfo((IBMessageContext) (mMessageContext));
		} else if (mMessageContext instanceof EBMS3SyncReplyContext) {
			// synchronous reply: use the host's outbound doc exchange
			IProtocolBindingView pview = BCConfigHelper
					.getIBHostProtocolBindingView(mMessageContext);
			if (pview != null) {
				dInfo = pview.getOutboundDocExchange();
			}
		}

		IPrivateKeyCredential privateKeyCredential = BCConfigHelper
				.getSigningKey(dInfo);

		// Null when no private key credential is configured for the chosen document exchange.
		if (privateKeyCredential != null) {
			return privateKeyCredential.getSigningKey();
		}

		return null;
	}

	public static Object getEncryptionCert(MessageContext mMessageContext) {
		// Uses the same document-exchange selection as getSigningKey, then returns the trading
		// partner's certificate object, or null when no credential is configured.
		Object tpCert = null;
		IDocExchange dInfo = null;
		if (mMessageContext instanceof IBMessageContext) {
			dInfo = BCConfigHelper
					.getOBDocExchangeInfo((IBMessageContext) (mMessageContext));
		} else if (mMessageContext instanceof EBMS3SyncReplyContext) {
			// synchronous reply: use the host's outbound doc exchange
			IProtocolBindingView pview = BCConfigHelper
					.getIBHostProtocolBindingView(mMessageContext);
			if (pview != null) {
				dInfo = pview.getOutboundDocExchange();
			}
		}

		ICertificateCredential tpCredential = BCConfigHelper.getOBTPCertificate(dInfo);

		if (tpCredential != null) {
			tpCert = tpCredential.getCert();
		}
		return tpCert;
	}

	public static IActionInfo resolveWhatActionToUse(IParticipant sender,
			IParticipant receiver, String serviceType, String service,
			String actionCode, String pmode) throws EBMS3Exception {
		// A null service type is treated as "", so the exact equals() checks below can match
		// operations configured with an empty service type.
		if (serviceType == null)
			serviceType = "";

		// Resolution runs in two stages. Stage one searches the operations bound in the
		// agreement's ebMS3 binding. Stage two runs only if nothing matched and the binding allows
		// all operations; it then searches every operation in the ebMS3 grammar.
		IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
		IBizAgreement ba = (IBizAgreement) repo.getPProfileStore()
				.getBizAgreementCatalog().getAgreementByParticipants(sender,
						receiver);
		IProtocolBinding pb = (ba == null) ? null : (IProtocolBinding) ba
				.getBindingByName("ebMS3");

		IProtocolBindingView pbv = (pb == null) ? null : pb.getView(sender);
		// An agreement that is missing, marked invalid, or outside its validity dates (see
		// checkBizAgreement) is rejected before the view is checked. The error names the sender as
		// partner and the receiver as host.
		if (ba == null || !checkBizAgreement(ba)) {
			throw new EBMS3Exception("Partner: " + sender.getName()
					+ ", and Host: " + receiver.getName()
					+ ", do not have a valid Business Agreement");
		}
		if (pbv == null)
			throw new EBMS3Exception("Error.EBMS3Util.MissingAgrOrPro");

		boolean allowAll = pb.isAllowAllOps();

		Map ops = pbv.getAllOperations();
		// An empty operation map without allow-all ends the search at once with null, so nothing
		// is looked up in the grammar.
		if (MiscUtil.isEmptyMap(ops) && !allowAll)
			return null;

		IOperationInfo oi = null;
		IActionInfo ai = null;
		// stage1: lookup the configured operations...
		if (ops != null) {
			// use the first operation whose action code and service
			// (and, for overrides, service type and pmode) match
			Iterator it = ops.values().iterator();
			while (it.hasNext()) {
				IOperationBinding ob = (IOperationBinding) it.next();
				// A cheap first filter: the binding's display name must contain the action code as
				// a substring. For example, a display name "Order_Submit" passes for code
				// "Submit". The action lookup on the next lines makes the real decision.
				if (ob.getDisplayName() == null
						|| ob.getDisplayName().indexOf(actionCode) < 0)
					continue; // done with this operation
				oi = ob.getOperation();

				ai = oi.getActionByCode(actionCode);
				if (ai == null)
					continue;

				// The service is compared, ignoring case, against the operation's own "Service
				// Information.service" property.
				boolean matchService = service.equalsIgnoreCase(oi
						.getProperties().get("Service Information.service")
						.toString());
				// A binding with no override and a matching service is accepted at once. The break
				// keeps oi and ai as the result.
				if (!ob.isOperationInfoOverridden() && matchService)
					break;

				// at this point, we have an override...
				Map overriddenProps = ob.getOverridingOperationInfo();
				if (overriddenProps != null) {
					IPropertyValue oiService = (IPropertyValue) overriddenProps
							.get("Service Information.service");
					IPropertyValue oiServiceType = (IPropertyValue) overriddenProps
							.get("Service Information.serviceType");
					IPropertyValue oiPMode = (IPropertyValue) overriddenProps
							.get("Service Information.pmode");
					// When the request action's requireATO/SBRSAMLSecurity property is true, the
					// pmode check is skipped for this operation.
					boolean disabledPModeValidation = false;
					IActionInfo reqAction = oi.getRequestAction();
					if (reqAction != null) {
						Map reqValues = reqAction.getValues();
						IPropertyValue reqATO = (IPropertyValue) reqValues
								.get("requireATO/SBRSAMLSecurity");
						if (reqATO != null) {
							disabledPModeValidation = ((Boolean) reqATO
									.getValue()).booleanValue();
						}
					}
					// The override's service and service type must equal the incoming values
					// exactly, with case counted. Pmode then passes if checking is disabled, no
					// pmode is configured, the configured pmode is empty, or it equals the
					// incoming pmode. For example, a configured pmode "pm1" with an incoming null
					// pmode fails.
					if (oiService.getValue().equals(service)
							&& oiServiceType.getValue().equals(serviceType)) {
						if (disabledPModeValidation
								|| oiPMode == null
								|| ((String) oiPMode.getValue()).length() == 0
								|| (pmode != null && oiPMode != null && pmode
										.equals(oiPMode.getValue())))
							break;
					}
					// A failed override clears ai, so the loop goes on to the next binding instead
					// of returning this action.
					ai = null;
				}
			}
		}
		// end stage1

		// stage 2: we need to lookup allow-all operations...
		if (ai == null && allowAll) {
			oi = null;
			// The allow-all search reads the operation grammar registered as "ebMS3". A missing
			// grammar or a missing root directory is reported as an EBMS3Exception.
			IProtocolGrammar pg = repo.getOperationStore().getGrammarByName("ebMS3");
			if (pg == null)
				throw new EBMS3Exception(
						EBMS3Messages.getString(
								"Error.EBXMLOperationDesc.UnableToLocateGrammar",
								"ebMS3"));
			IInterfaceDir root = pg.getRootDir();
			if (root == null)
				throw new EBMS3Exception(
						EBMS3Messages
								.getString("Tracer.Warn.EBXMLOperationDesc.FailedToLoadOperation"));
			// this is a 4-level nested structure...
			// root --> organizations --> processes --> versions --> operations
			// below, we'll de-nest this structure. for conceptual details,
			// see IInterfaceDir
			// and IOperationInfo

			Iterator it1 = root.getDirs().values().iterator(); // organizations
			while (it1.hasNext()) {
				IInterfaceDir organzationDir = (IInterfaceDir) it1.next();
				// get processes
				Iterator it2 = organzationDir.getDirs().values().iterator();
				while (it2.hasNext()) {
					IInterfaceDir processDir = (IInterfaceDir) it2.next();
					// get versions
					Iterator it3 = processDir.getDirs().values().iterator();
					while (it3.hasNext()) {
						IInterfaceDir versionDir = (IInterfaceDir) it3.next();
						// get operations
						Iterator it4 = versionDir.getOperations().values()
								.iterator();
						while (it4.hasNext()) {
							oi = (IOperationInfo) it4.next();
							// Operations without the requested action code are skipped without
							// reading their properties.
							ai = (IActionInfo) oi.getActionByCode(actionCode);
							if (ai == null)
								continue;

							// match property values

							IPropertyValue oiService = (IPropertyValue) oi
									.getProperties().get(
											"Service Information.service");
							IPropertyValue oiServiceType = (IPropertyValue) oi
									.getProperties().get(
											"Service Information.serviceType");
							IPropertyValue oiPMode = (IPropertyValue) oi
									.getProperties().get(
											"Service Information.pmode");
							// Same rule as in stage one: when the request action's
							// requireATO/SBRSAMLSecurity flag is true, pmode checking is turned
							// off for this operation.
							boolean disabledPModeValidation = false;
							IActionInfo reqAction = oi.getRequestAction();
							if (reqAction != null) {
								Map reqValues = reqAction.getValues();
								IPropertyValue reqATO = (IPropertyValue) reqValues
										.get("requireATO/SBRSAMLSecurity");
								if (reqATO != null) {
									disabledPModeValidation = ((Boolean) reqATO
											.getValue()).booleanValue();
								}
							}

							if (oiService.getValue().equals(service)
									&& oiServiceType.getValue().equals(
											serviceType)) {
								// The same pmode rule as stage one, written as a rejection test.
								// The operation is dropped only when checking is on, a non-empty
								// pmode is configured, and the incoming pmode is missing or
								// different. The first operation that passes is returned directly,
								// in the grammar's iteration order.
								if (!disabledPModeValidation
										&& oiPMode != null
										&& ((String) oiPMode.getValue())
												.length() != 0
										&& (pmode == null || oiPMode == null || !pmode
												.equals(oiPMode.getValue())))
									ai = null;
								else
									return ai;
							} else {
								ai = null;
							}
						} // while walking operations

					} // while walking versions

				} // while walking processes

			} // while walking organizations
		} // if, stage2: operation discovery

		// Null when neither stage found a match. Otherwise this is the action accepted by a break
		// in stage one.
		return ai;
	}

	public static Object readFile(String file, String encodingOrBinary)
			throws IOException {
		// Null encoding reads the file as text with the platform default charset and returns a
		// String.
		if (encodingOrBinary == null) {
			FileReader fr = new FileReader(file);
			char[] carray = new char[4096];
			StringBuffer sb = new StringBuffer(4096);
			int n;
			// The file is read in 4096-character chunks. read() returns -1 at end of file, so ">
			// 0" stops the loop there.
			while ((n = fr.read(carray)) > 0)
				sb.append(carray, 0, n);
			fr.close();
			return sb.toString();
		} else if (encodingOrBinary.equalsIgnoreCase("binary")) {
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] barray = new byte[4096];
			int n;
			while ((n = fis.read(barray)) > 0)
				bos.write(barray, 0, n);
			fis.close();
			bos.close();

			return bos.toByteArray();
		} else {
			// Any other value is used as a charset name, and the result is a String. An unknown
			// name is turned into an unchecked RuntimeException carrying the name.
			try {
				Reader reader = new InputStreamReader(new FileInputStream(file),
						encodingOrBinary);
				char[] carray = new char[4096];
				StringBuffer sb = new StringBuffer(4096);
				int n;
				while ((n = reader.read(carray)) > 0) {
					sb.append(carray, 0, n);
				}
				reader.close();
				return sb.toString();
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Unsupported encoding met: "
						+ e.getMessage());
			}
		}
	}

	public static boolean memberOf(String s, String[] group) {
		// Comparison ignores case. A blank s, a null group or an empty group always gives false,
		// so a null state never matches.
		if (StringUtils.isNotBlank(s) && !(MiscUtil.isEmptyArray(group))) {
			for (int i = 0; i < group.length; i++)
				if (s.equalsIgnoreCase(group[i]))
					return true;
		}
		return false;
	}

	// decides whether a state/status pair gets a non-repudiation log entry
	public static boolean includeNREntry(String state, String status) {
		// Status is compared ignoring case. An error is kept unless its state is HTTP_FAILURE or
		// EBXML_TERMINATED. For example, ("PACKAGED_REQUEST", "error") gives true, and
		// ("HTTP_FAILURE", "ERROR") gives false.
		if ("ERROR".equalsIgnoreCase(status)) {
			// error entries are stored unless it is an HTTP failure or a
			// terminated exchange
			return !memberOf(state, new String[] { "HTTP_FAILURE",
					"EBXML_TERMINATED" });
		} else {
			// return yes only in these situations for nonERROR messages
			boolean storeMsg = memberOf(
					state,
					new String[] { "REQUEST_SENT_TO_TP",
							"DUP_REQUEST_SENT_TO_TP", "RESPONSE_SENT_TO_TP",
							"DUP_RESPONSE_SENT_TO_TP", "REQUEST_FROM_TP",
							"DUP_REQUEST_FROM_TP", "RESPONSE_FROM_TP",
							"DUP_RESPONSE_FROM_TP", "RECEIPT_FROM_TP",
							"DUP_RECEIPT_FROM_TP", "RECEIPT_SENT_TO_TP",
							"DUP_RECEIPT_SENT_TO_TP", "RECEIPT_SENT_TO_TP",
							"DUP_RECEIPT_SENT_TO_TP", "RECEIPT_FROM_TP",
							"DUP_ACK_FROM_TP", "PULL_RESPONSE_FROM_TP" });
			return storeMsg;
		}
	}

	public static void setupNR(String state, String status,
			String description, MessageContext msgC, BCTrace trace,
			boolean hostInitiates, EBMS3SyncReplyContext syncReply)
			throws Exception {
		// The status parameter is matched exactly here. ERROR and COMPLETED calls never create NR
		// entries, whatever includeNREntry would say.
		if (status.equals("ERROR") || status.equals("COMPLETED")) {

			return;
		}
		if (msgC == null) {
			return;
		}
		String messageId;
		AuditTransactionEntry entry = msgC.getAuditEntry();

		if (msgC instanceof EBMS3OBMsgContext) {
			EBMS3OBMsgContext obMsgCxt = (EBMS3OBMsgContext) msgC;
			// Outbound retries are skipped.
			if (obMsgCxt.isRetry()) {
				return;
			}
		}

		// This filter uses the status already stored in the context's audit entry, not the status
		// parameter.
		if (!includeNREntry(state, entry.getStatus())) {
			return;
		}

		EBMS3TransactionContext ebxmlTrans = (EBMS3TransactionContext) msgC
				.getCurrentTransactionContext();
		// The NR switch on the transaction is applied last, at "ok && nrEnable". Every state rule
		// below only decides whether the operation's actions ask for NR.
		boolean nrEnable = ebxmlTrans.isNrEnabled();

		EBMS3OperationInfo opInfo = ((EBMS3TransactionContext) msgC
				.getCurrentTransactionContext()).getOperationInfo();
		EBMS3Action requestAction = opInfo.getRequestAction();
		boolean requestRequireNr = requestAction.isRequireNr();
		boolean requestRequireNrAck = requestAction.getRequireNrMshReceipt();

		boolean responseRequireNr = false;
		boolean responseRequireNrAck = false;
		boolean responseRequireNrReceipt = false;
		String opType = opInfo.getOperationType();
		// Response actions are read only for pull and two-way transactions. For other operation
		// types the response flags stay false, so response states produce no NR entry.
		if (opType.equals("pullTransaction")
				|| opType.equals("twoWayTransaction")) {
			EBMS3Action responseAction = opInfo.getResponseAction();
			responseRequireNr = responseAction.isRequireNr();
			responseRequireNrAck = responseAction.getRequireNrMshReceipt();
		}

		boolean ok = false;
		// The state groups below do not overlap, so at most one assignment sets ok. A state that
		// is in none of them leaves ok false.
		if ("REQUEST_SENT_TO_TP".equals(state)
				|| "DUP_REQUEST_SENT_TO_TP".equals(state)) {
			ok = requestRequireNr;
		}

		if ("RESPONSE_SENT_TO_TP".equals(state)
				|| ("DUP_RESPONSE_SENT_TO_TP".equals(state))) {
			ok = responseRequireNr;
		}

		if ("REQUEST_FROM_TP".equals(state) || "DUP_REQUEST_FROM_TP".equals(state)) {
			ok = requestRequireNr;
		}

		if ("RESPONSE_FROM_TP".equals(state)
				|| "DUP_RESPONSE_FROM_TP".equals(state)) {
			ok = responseRequireNr;
		}
		// For a pulled response, the deciding flag is the transaction's request for a signed MSH
		// receipt.
		if ("PULL_RESPONSE_FROM_TP".equals(state)) {
			ok = ebxmlTrans.isRequestNrMshReceipt();
		}

		if (ebxmlTrans != null) {
			if ("RECEIPT_FROM_TP".equals(state)
					|| "RECEIPT_SENT_TO_TP".equals(state)
					|| "DUP_RECEIPT_SENT_TO_TP".equals(state)
					|| "DUP_ACK_FROM_TP".equals(state)) {
				// Receipts are logged only when the transaction both requested an ack and has it
				// marked as signed.
				ok = (ebxmlTrans.isAckSigned() && ebxmlTrans.isAckRequested());
			}
		}

		ok = ok && nrEnable;

		if (!ok) {
			return;
		}

		NRTransactionEntry nr_entry = DbAccessFactory
				.createNRTransactionEntry();
		ILogAccess log = msgC.getAuditHandle();
		MessageData msgData = msgC.getBusinessMsg().getMessage();
		Object binData = null;
		// A message held as a file reference is opened as a stream. If opening fails, the file
		// name itself is logged as the message content and the error is traced.
		if (msgData.isMsgAReference()) {
			String fileName = msgData.getMsgReference();
			try {
				binData = new BufferedFileInputStream(fileName, false);
			} catch (Exception ex) {

				binData = fileName;
				String errorMsg = "Error NR Log in get Message Reference , details: "
						+ ex.getMessage();

				trace.error(errorMsg);
				trace.error(ex);
			}

		} else {

			binData = msgData.getMessage();

		}
		if (log != null && binData != null) {
			// Starts from the context's message ID. An inbound ebMS3 context replaces it with its
			// current message ID when that is set.
			messageId = msgC.getMessageID();

			if (msgC instanceof EBMS3OBMsgContext) {
			}
			if (msgC instanceof EBMS3IBMsgContext) {
				String tempMsgId = ((EBMS3IBMsgContext) msgC)
						.getCurrentMessageID();
				if (tempMsgId != null) {
					messageId = tempMsgId;
				}
			}

			if (msgC instanceof IBMsgReplyContext) {
			}
			nr_entry.setMessageID(messageId);

			nr_entry.setMessage(binData);

			AuditTransactionContext audit = msgC.getAuditContext();
			// The first write uses the context's audit context. On failure, it retries once with a
			// fresh context that carries only the same context ID (see getNRTransactionContext).
			// If the retry also fails, the stream is closed and the retry's exception is rethrown.
			try {
				log.nrLog(audit, nr_entry);
			} catch (Exception e) {
				// retry with a fresh audit context
				try {
					audit = getNRTransactionContext(msgC.getAuditContext());
					log.nrLog(audit, nr_entry);
				} catch (Exception e1) {
					trace.error("Failed to NR: " + auditInfo(audit));
					if (binData instanceof BufferedFileInputStream) {
						try {
							((BufferedFileInputStream) binData).close();
						} catch (Exception e2) {
							trace.error(e2);
						}
					}
					throw e1;
				}
			}

		}

		// Releases the file stream after a successful write. On the failure path the stream was
		// already closed before the rethrow, so this line is not reached twice.
		if (binData != null) {
			if (binData instanceof BufferedFileInputStream) {
				try {
					((BufferedFileInputStream) binData).close();
				} catch (Exception e) {
					String errorMsg = "Error close BufferedFileInputStream in NRLog, details: "
							+ e.getMessage();
					trace.error(errorMsg);
					trace.error(e);
				}

			}
		}

	}

	private static String auditInfo(AuditTransactionContext audit) {
		// Builds the one-line identity summary traced when an NR write fails. A null context gives
		// an empty string.
		StringBuffer bf = new StringBuffer(1024);
		if (audit != null) {
			bf.append("Installation= ").append(audit.getInstallationName())
					.append(",").append("Protocol= ")
					.append(audit.getProtocolName()).append(",")
					.append("Version= ").append(audit.getProtocolVersion())
					.append("Host= ").append(audit.getHostName()).append(",")
					.append("Host= ").append(audit.getHostDomain()).append("/")
					.append(audit.getHostID()).append(",").append("TP= ")
					.append(audit.getTPName()).append(",").append("TP= ")
					.append(audit.getTPDomain()).append("/")
					.append(audit.getTPID()).append(",").append("OP= ")
					.append(audit.getOperationID()).append(",")
					.append("Mode= ").append(audit.getUsageMode()).append(",")
					.append("State= ").append(audit.getState()).append(",")
					.append("Status= ").append(audit.getStatus()).append(",")
					.append("HostInit= ").append(audit.getHostInitiates())
					.append(",");
		}
		return bf.toString();
	}

	public static String getRFC2822MsgID() {
		// Delegates to the MIME helper. createPong and createStatusResponse also use it for new
		// hibernation IDs.
		return BCMimeMessage.getRFC2822MsgID();

	}

	public static Object inferContent(HashMap attachment) {

		// maybe can't infer the content here
		byte[] content = new byte[0];

		// "content" takes priority. A byte[] is used as is, and a String is encoded with the
		// platform default charset. Any other type gives an empty array.
		if (attachment.get("content") != null) {
			Object obj = attachment.get("content");
			if (obj instanceof byte[]) {
				content = (byte[]) obj;
			} else if (obj instanceof String) {
				content = ((String) obj).getBytes();
			}
		} else if (attachment.get("fileReference") != null) {
			// With no content, a "fileReference" entry becomes a File object. The file is not read
			// here, so the caller must handle a File result as well as a byte[].
			try {
				return (Object) new File((String) attachment
						.get("fileReference"));
			} catch (Exception ex) {
				ex.printStackTrace();
				return content;
			}

		}
		// An attachment with neither entry gives an empty byte array, never null.
		return content;
	}

	public static String inferContentType(HashMap attachment) {
		String cType = (String) attachment.get("content-type");
		// An explicit non-blank "content-type" wins. Otherwise the type is guessed from the
		// in-memory content, or from the referenced file if there is no content. Failures are
		// printed, and the result may then be null or blank.
		if (StringUtils.isBlank(cType)) {
			try {
				if (attachment.get("content") != null) {
					Object attachmentContent = attachment.get("content");
					if (attachmentContent instanceof String) {
						cType = RuntimeUtils
								.sInferContentType(((String) attachmentContent)
										.getBytes());
					} else if (attachmentContent instanceof byte[]) {
						cType = RuntimeUtils
								.sInferContentType((byte[]) attachmentContent);
					}
				} else if (attachment.get("fileReference") != null) {
					File f = new File((String) attachment.get("fileReference"));
					cType = RuntimeUtils.sInferContentType(f);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cType;
	}

	public static HashMap inferPartInfo(HashMap attachment) {
		// Only a nested HashMap under "PartInfo" is returned. A missing entry or any other type
		// gives null.
		Object partInfoObj = attachment.get("PartInfo");
		if (partInfoObj instanceof HashMap) {
			return (HashMap) partInfoObj;
		}
		return null;
	}

	public static String getAttachmentName(int index, String contentType) {
		String attachment = "attachment";
		String[] str = null;
		// Builds "attachment" plus the index and the content subtype. For example, (2,
		// "application/xml") gives "attachment2.xml". A type without "/" gives plain "attachment".
		// Everything after the first slash is kept, so "text/plain; charset=x" gives
		// "attachment1.plain; charset=x".
		if (StringUtils.isNotBlank(contentType)) {
			str = StringUtils.split(contentType, "/");
		}

		if (str != null && str.length > 1) {
			attachment += index + "." + str[1];
		}
		return attachment;
	}

	public static String getLogDescription(String msgCode, String[] params) {
		String logDesc = "";
		// Caches the internationalizer for the following lookups.
		ebms3I18N = EBMS3Util.getI18N();
		if (params != null && params.length > 0) {

			// Escapes backslashes and dollar signs in the caller's array in place, before the text
			// is formatted. Calls without parameters skip the escaping and use the bundle text as
			// it is.
			preProcessStr(params);
			logDesc = ebms3I18N.getAuditMsg("EBMS3Audit", msgCode, params);
		} else {
			logDesc = ebms3I18N.getAuditMsg("EBMS3Audit", msgCode);
		}
		return logDesc;
	}

	/**
	 * @summary get EBMS3 detail error description using an error code.
	 */
	public static String getErrorDescription(String errorCode, String[] params) {
		String errorDesc = "";
		ebms3I18N = EBMS3Util.getI18N();
		if (params != null && params.length > 0) {
			preProcessStr(params);
			errorDesc = ebms3I18N.getErrorMsg("EBMS3Error", errorCode, params);
		} else {
			errorDesc = ebms3I18N.getErrorMsg("EBMS3Error", errorCode);
		}
		return errorDesc;
	}

	/**
	 * @summary get EBMS3 short error message for SOAP Fault.
	 */
	public static String getErrorCode(String errorCode) {
		// Drops the first eight characters, so "ABCDEFGH0042" gives "0042". A code shorter than
		// eight characters throws StringIndexOutOfBoundsException.
		return errorCode.substring(8, errorCode.length());
	}

	/**
	 * @summary get EBMS3 debug message
	 */
	public static String getDebugDescription(String debugCode, String[] params) {
		String desc = "";
		// Same lookup and escaping as getLogDescription, but against the EBMS3Debug bundle.
		ebms3I18N = EBMS3Util.getI18N();
		if (params != null && params.length > 0) {
			preProcessStr(params);
			desc = ebms3I18N.getDebugMsg("EBMS3Debug", debugCode, params);
		} else {
			desc = ebms3I18N.getDebugMsg("EBMS3Debug", debugCode);
		}
		return desc;
	}

	/**
	 * @summary get EBMS3 warn message
	 */
	public static String getWarnDescription(String code, String[] params) {
		String desc = "";
		// Same lookup and escaping as getLogDescription, but against the EBMS3Warn bundle.
		ebms3I18N = EBMS3Util.getI18N();
		if (params != null && params.length > 0) {
			preProcessStr(params);
			desc = ebms3I18N.getWarnMsg("EBMS3Warn", code, params);
		} else {
			desc = ebms3I18N.getWarnMsg("EBMS3Warn", code);
		}
		return desc;
	}

	/**
	 * @summary get EBMS3 Info message
	 */
	public static String getInfoDescription(String code, String[] params) {
		String desc = "";
		// Same lookup and escaping as getLogDescription, but against the EBMS3Info bundle.
		ebms3I18N = EBMS3Util.getI18N();
		if (params != null && params.length > 0) {
			preProcessStr(params);
			desc = ebms3I18N.getInfoMsg("EBMS3Info", code, params);
		} else {
			desc = ebms3I18N.getInfoMsg("EBMS3Info", code);
		}
		return desc;
	}

	/**
	 * To get the EBMS message type of the msgContext
	 * 
	 * @param msgContext
	 *            the message context
	 * @return the EBMS message type
	 */
	public static String getEBMS3MsgType(MessageContext msgContext) {
		MessageData msgData = msgContext.getBusinessMsg().getMessage();
		String msgType = UNKNOWN;
		int tempMsgType = -1;
		// Inbound ebMS3 contexts name their numeric message type: 0 is Request, 1 is MshAck, 2 is
		// Receipt, 4 is Error and 6 is Exception. Every other value, such as 3 or 5, is named
		// Response.
		if (msgContext instanceof EBMS3InboundMsgInterface) {
			tempMsgType = ((EBMS3InboundMsgInterface) (msgContext))
					.getMessageType();
			if (tempMsgType == 0) {
				msgType = "Request";
			} else if (tempMsgType == 1) {
				msgType = "MshAck";
			} else if (tempMsgType == 2) {
				msgType = "Receipt";
			} else if (tempMsgType == 4) {
				msgType = "Error";
			} else if (tempMsgType == 6) {
				msgType = "Exception";
			} else {
				msgType = "Response";
			}
		}

		// Outbound contexts use the message subject instead. Because this test comes second, it
		// wins for a context that passes both tests, and the result may be null if the subject is
		// unset.
		if (msgContext instanceof OBMessageContext) {
			msgType = msgData.getSubject();
		}
		return msgType;
	}

	public static boolean getEBXMLMsgDup(MessageContext msgContext) {
		// Inbound messages use their duplicate flag. Outbound and inbound-reply contexts use their
		// retry flag. Any other context counts as not duplicated.
		boolean isDup = false;

		if (msgContext instanceof EBMS3IBMsgContext) {
			isDup = ((EBMS3IBMsgContext) msgContext).isDuplicated();
		}
		if (msgContext instanceof EBMS3OBMsgContext) {
			isDup = ((EBMS3OBMsgContext) msgContext).isRetry();
		}
		if (msgContext instanceof EBMS3IBMsgReplyContext) {
			isDup = ((EBMS3IBMsgReplyContext) msgContext).isRetry();
		}
		return isDup;
	}

	public static String getEBXMLState(String state, MessageContext msgContext) {
		String ebXMLState = state;
		// A null state is returned unchanged. Otherwise the generic state is renamed by message
		// type and then given a DUP_ prefix when needed.
		if (state == null) {
			return ebXMLState;
		}
		String msgType = getEBMS3MsgType(msgContext);

		if (msgType != null) {
			// Input states are matched ignoring case. States not listed for a message type pass
			// through unchanged. For example, a Request with "SEND_TO_TP" becomes
			// "REQUEST_SENT_TO_TP", while "ROUTED" stays "ROUTED".
			if (msgType.equals("Receipt")) {
				if (state.equalsIgnoreCase("SEND_TO_TP")) {
					ebXMLState = "RECEIPT_SENT_TO_TP";
				}
				if (state.equalsIgnoreCase("PACKAGE_MSG")) {
					ebXMLState = "PACKAGED_RECEIPT";
				}
				if (state.equalsIgnoreCase("RECEIVED_FROM_TP")) {
					ebXMLState = "RECEIPT_FROM_TP";
				}
			} else if (msgType.equals("MshAck")) {
				if (state.equalsIgnoreCase("SEND_TO_TP")) {
					ebXMLState = "RECEIPT_SENT_TO_TP";
				}
				if (state.equalsIgnoreCase("PACKAGE_MSG")) {
					ebXMLState = "PACKAGED_RECEIPT";
				}
				if (state.equalsIgnoreCase("RECEIVED_FROM_TP")) {
					ebXMLState = "RECEIPT_FROM_TP";
				}
			} else if (msgType.equals("Request")) {
				if (state.equalsIgnoreCase("RECEIVED_FROM_PP")) {
					ebXMLState = "REQUEST_FROM_PP";
				}
				if (state.equalsIgnoreCase("SEND_TO_TP")) {
					ebXMLState = "REQUEST_SENT_TO_TP";
				}
				if (state.equalsIgnoreCase("PACKAGE_MSG")) {
					ebXMLState = "PACKAGED_REQUEST";
				}
				if (state.equalsIgnoreCase("RECEIVED_FROM_TP")) {
					ebXMLState = "REQUEST_FROM_TP";
				}
			} else if (msgType.equals("Response")) {
				if (state.equalsIgnoreCase("RECEIVED_FROM_PP")) {
					ebXMLState = "RESPONSE_FROM_PP";
				}
				if (state.equalsIgnoreCase("SEND_TO_TP")) {
					ebXMLState = "RESPONSE_SENT_TO_TP";
				}
				if (state.equalsIgnoreCase("PACKAGE_MSG")) {
					ebXMLState = "PACKAGED_RESPONSE";
				}
				if (state.equalsIgnoreCase("RECEIVED_FROM_TP")) {
					ebXMLState = "RESPONSE_FROM_TP";
				}
			} else if (msgType.equals("Error")) {
				if (state.equalsIgnoreCase("SEND_TO_TP")) {
					ebXMLState = "ERROR_SENT_TO_TP";
				}
				if (state.equalsIgnoreCase("RECEIVED_FROM_TP")) {
					ebXMLState = "ERROR_FROM_TP";
				}
			} else if (msgType.equals("Exception")) {
				if (state.equalsIgnoreCase("RECEIVED_FROM_PP")) {
					ebXMLState = "EXCEPTION_FROM_PP";
				}
				if (state.equalsIgnoreCase("SEND_TO_TP")) {
					ebXMLState = "EXCEPTION_SENT_TO_TP";
				}
				if (state.equalsIgnoreCase("PACKAGE_MSG")) {
					ebXMLState = "PACKAGED_EXCEPTION";
				}
				if (state.equalsIgnoreCase("RECEIVED_FROM_TP")) {
					ebXMLState = "EXCEPTION_FROM_TP";
				}
			}
			// Runs only when a message type was found. For a duplicate, "REQUEST_SENT_TO_TP"
			// becomes "DUP_REQUEST_SENT_TO_TP". With a null subject on an outbound context, the
			// state is returned without DUP_ handling.
			ebXMLState = getMsgDupState(msgContext, ebXMLState);
		}
		return ebXMLState;
	}

	public static String getLogAckDescription(String state, String description,
			MessageContext msgContext) {
		String desp = description;
		if (state == null) {
			return desp;
		}
		// The only parameter is the destination URL of an outbound context, or "<Unknown>". Only
		// the packaging, receipt-sent and response codes use it.
		String[] params = sGetDescriptionParams(msgContext);
		// States are matched exactly, with case counted. A state with no entry here keeps the
		// description passed in.
		if (state.equals("PACKAGED_RECEIPT")) {

			desp = getLogDescription("EBMS3-170190", params);
		} else if (state.equals("RECEIPT_SENT_TO_TP")) {

			desp = getLogDescription("EBMS3-170191", params);
		} else if (state.equals("PACKAGED_REQUEST")) {

			desp = getLogDescription("EBMS3-170156", params);
		} else if (state.equals("PACKAGED_RESPONSE")) {
			EBMS3TransactionContext txContext = (EBMS3TransactionContext) msgContext
					.getCurrentTransactionContext();
			// A packaged response for a synchronous two-way exchange gets its own description,
			// without the URL. Every other packaged response gets the URL form. The transaction
			// context and its request action must be present.
			if ("synchronous".equals(txContext.getRequestAction()
					.getResponseReplyPattern())
					&& txContext.getOperationInfo().isTwoWayTransaction()) {
				desp = getLogDescription("EBMS3-170231", null);
			} else {
				desp = getLogDescription("EBMS3-170164", params);
			}

		} else if (state.equals("PACKAGED_EXCEPTION")) {

			desp = getLogDescription("EBMS3-170154", params);
		} else if (state.equals("DUP_RECEIPT_TO_TP")) {

			desp = getLogDescription("EBMS3-170207", null);
		} else if (state.equals("DUP_ACK_TO_TP")) {

			desp = getLogDescription("EBMS3-170196", null);
		} else if (state.equals("DUP_REQUEST_TO_TP")) {

			desp = getLogDescription("EBMS3-170206", null);
		} else if (state.equals("DUP_RESPONSE_TO_TP")) {

			desp = getLogDescription("EBMS3-170195", null);
		} else if (state.equals("DUP_EXCEPTION_TO_TP")) {

			desp = getLogDescription("EBMS3-170210", null);
		} else if (state.equals("RECEIPT_FROM_TP")) {

			desp = getLogDescription("EBMS3-170189", null);
		} else if (state.equals("DUP_RECEIPT_FROM_TP")) {

			desp = getLogDescription("EBMS3-170197", null);
		} else if (state.equals("DUP_ACK_FROM_TP")) {

			desp = getLogDescription("EBMS3-170205", null);
		} else if (state.equals("DUP_REQUEST_FROM_TP")) {

			desp = getLogDescription("EBMS3-170194", null);
		} else if (state.equals("DUP_RESPONSE_FROM_TP")) {

			desp = getLogDescription("EBMS3-170192", null);
		} else if (state.equals("DUP_EXCEPTION_FROM_TP")) {

			desp = getLogDescription("EBMS3-170211", null);
		}
		return desp;
	}

	public static void sOBSendErrorAdvisory(OBMessageContext msgCxt,
			String statusCode, String statusMsg, String details,
			IDecision smartIdData, BCTrace trace) {

		// A decoupled DMZ component sends no advisories.
		if (RuntimeBootstrap.sIsDMZComponent()
				&& RuntimeBootstrap.sIsDMZDecoupled()) {
			return;
		}
		String standardID = msgCxt.getProtocolName();
		if (standardID != null) {
			EBMS3Advisory advisory = new EBMS3Advisory();
			EBMS3TransactionContext tCtxt = (EBMS3TransactionContext) (msgCxt
					.getCurrentTransactionContext());
			EBMS3OperationInfo opInfo = null;
			int msgDirection = msgCxt.getDirection();
			// Direction 1 means the host is the receiver and the partner the sender. Any other
			// direction swaps these roles.
			String hostName = (msgDirection == 1) ? msgCxt
					.getToParticipantName()
					: msgCxt.getFromParticipantName();
			String tpName = (msgDirection == 1) ? msgCxt
					.getFromParticipantName()
					: msgCxt.getToParticipantName();
			String hostDomain = UNKNOWN;
			String hostId = UNKNOWN;
			String tpDomain = UNKNOWN;
			String tpId = UNKNOWN;
			String messageID = msgCxt.getMessageID();
			// Only ebMS3 outbound contexts supply domains and IDs. Other contexts keep "<Unknown>"
			// unless they are inbound reply contexts with a transaction context.
			if (msgCxt instanceof EBMS3OBMsgContext) {
				hostDomain = ((EBMS3OBMsgContext) msgCxt).getHostDomain();
				hostId = ((EBMS3OBMsgContext) msgCxt).getHostID();
				tpDomain = ((EBMS3OBMsgContext) msgCxt).getTpDomain();
				tpId = ((EBMS3OBMsgContext) msgCxt).getTpID();
				advisory.setTrackingID(((EBMS3OBMsgContext) msgCxt)
						.getTrackingID());
			}
			if ((Object) msgCxt instanceof IBMsgReplyContext && tCtxt != null) {
				hostDomain = tCtxt.getHostDomain();
				hostId = tCtxt.getHostId();
				tpDomain = tCtxt.getTpDomain();
				tpId = tCtxt.getTpId();
			}

			// When a transaction context exists, its agreement reference value is used as the CPA
			// ID, along with its conversation, closure and tracking ID. Its tracking ID replaces
			// the one taken from the outbound context above.
			if (tCtxt != null) {
				opInfo = tCtxt.getOperationInfo();
				AgreementRef aRef = new AgreementRef();
				aRef.setValue(tCtxt.getAgreementRefValue());
				aRef.setType(tCtxt.getAgreementRefType());
				String specID = null;
				if (aRef != null) {
					specID = aRef.getValue();
				}
				advisory.setCpaID(specID);
				advisory.setConversationID(tCtxt.getConversationID());
				advisory.setClosure(tCtxt.getClosure());
				advisory.setTrackingID(tCtxt.getTrackingID());
			} else {
				advisory.setClosure(msgCxt.getClosureID());
			}
			String protocolName = msgCxt.getProtocolName();
			advisory.setStatusCode(statusCode);
			advisory.setStatusMsg(statusMsg);
			advisory.setStandardID(protocolName);
			advisory.setTPName(tpName);

			// With no operation info, only the context's operation ID is reported.
			if (opInfo != null) {
				advisory.setOperationID(opInfo.getOpID());
				advisory.setOrganization(opInfo.getOrgnization());
				advisory.setBusinessProcess(opInfo.getBusinessProcess());
				advisory.setBusinessProcessVersion(opInfo
						.getBusinessProcessVersion());
				advisory.setTransactionName(opInfo.getTransactionName());
				advisory.setService(opInfo.getService());
				advisory.setServiceType(opInfo.getServiceType());
			} else {
				advisory.setOperationID(msgCxt.getOperationID());
			}
			advisory.setMessageID(messageID);
			advisory.setDetails(details);
			if (tCtxt != null) {
				// A negative initiator sequence number means none is known, so the field is left
				// unset.
				if (tCtxt.getInitiatorSequenceNo() >= 0) {
					advisory.setSequenceNo(Integer.toString(tCtxt
							.getInitiatorSequenceNo()));
				}
			}

			advisory.addFromTP(1, tpName, tpDomain,
					tpId, "tradingPartner");

			advisory.addToTP(1, hostName, hostDomain,
					hostId);
			// Error debug details are added to the advisory's data source before it is sent with
			// the "ERROR" type.
			DebugAdvisoryUtil.sPopulateErrorAdvisoryInfo(advisory
					.getAEDataSource(), msgCxt);
			AdvisoryUtil.sSendAdvisory(advisory
					.getAEDataSource(), msgCxt, standardID, "Advisory",
					"ERROR", smartIdData, trace);
		} else {
			trace
					.error("No protocol name found to generate Advisory message");
		}
	}

	public static void sIBSendErrorAdvisory(IBMessageContext msgCxt,
			String statusCode, String statusMsg, String details,
			IDecision smartIdData, BCTrace trace) {

		if (RuntimeBootstrap.sIsDMZComponent()
				&& RuntimeBootstrap.sIsDMZDecoupled()) {
			return;
		}
		// The context must be an EBMS3IBMsgContext. Any other inbound context fails on this cast
		// with ClassCastException.
		EBMS3Advisory advisory = new EBMS3Advisory();
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) msgCxt;
		EBMS3TransactionContext tCtxt = (EBMS3TransactionContext) messageContext
				.getCurrentTransactionContext();
		EBMS3OperationInfo opInfo = null;
		if (tCtxt != null) {
			opInfo = tCtxt.getOperationInfo();
			AgreementRef aRef = new AgreementRef();
			aRef.setValue(tCtxt.getAgreementRefValue());
			aRef.setType(tCtxt.getAgreementRefType());
			String specID = null;
			if (aRef != null) {
				specID = aRef.getValue();
			}
			advisory.setCpaID(specID);
			advisory.setConversationID(tCtxt.getConversationID());
			advisory.setClosure(tCtxt.getClosure());
			advisory.setTrackingID(tCtxt.getTrackingID());
		}
		String protocolName = messageContext.getProtocolName();
		advisory.setStatusCode(statusCode);
		advisory.setStatusMsg(statusMsg);
		advisory.setStandardID(protocolName);
		// The advisory's TP name is the message's receiving participant. The from and to entries
		// below still come from the message's own sender and receiver fields.
		if (messageContext.getToParticipant() != null) {
			advisory.setTPName(messageContext.getToParticipant().getName());
		}

		if (opInfo != null) {
			advisory.setOperationID(opInfo.getOpID());
			advisory.setOrganization(opInfo.getOrgnization());
			advisory.setBusinessProcess(opInfo.getBusinessProcess());
			advisory.setBusinessProcessVersion(opInfo
					.getBusinessProcessVersion());
			advisory.setTransactionName(opInfo.getTransactionName());
			advisory.setService(opInfo.getService());
			advisory.setServiceType(opInfo.getServiceType());
		}

		advisory.setAction(messageContext.getAction());
		advisory.setMessageID(messageContext.getMessageID());

		advisory.setDetails(details);

		// Sequence number and extra info come from the inbound message itself, not from the
		// transaction.
		if (messageContext.getSequenceNo() >= 0) {
			advisory.setSequenceNo(Integer.toString(messageContext
					.getSequenceNo()));
		}
		advisory.setExtraInfo(messageContext.getExtraInfo());

		advisory.addFromTP(1, (messageContext
				.getFromParticipant() == null) ? null : messageContext
				.getFromParticipant().getName(), messageContext.getFromDomain(),
				messageContext.getFromID(), "tradingPartner");
		advisory.addToTP(1, (messageContext
				.getToParticipant() == null) ? null : messageContext
				.getToParticipant().getName(), messageContext.getToDomain(),
				messageContext.getToID());
		DebugAdvisoryUtil.sPopulateErrorAdvisoryInfo(advisory
				.getAEDataSource(), msgCxt);

		AdvisoryUtil.sSendAdvisory(advisory.getAEDataSource(), msgCxt,
				protocolName, "Advisory", "ERROR",
				smartIdData, trace);
	}

	public static void sOBSendErrorAdvisorySync(
			EBMS3InboundMsgInterface msgCxt, String statusCode,
			String statusMsg, String details, IDecision smartIdData,
			BCTrace trace) {

		if (RuntimeBootstrap.sIsDMZComponent()
				&& RuntimeBootstrap.sIsDMZDecoupled()) {
			return;
		}
		EBMS3Advisory advisory = new EBMS3Advisory();
		EBMS3InboundMsgInterface messageContext = (EBMS3InboundMsgInterface) msgCxt;
		EBMS3TransactionContext tCtxt = null;
		String protocolName = "";
		// Only inbound ebMS3 contexts and synchronous reply contexts supply a transaction context
		// and a protocol name. Other implementations leave them null and "", and no advisory is
		// sent at the end.
		if (msgCxt instanceof EBMS3IBMsgContext) {
			tCtxt = (EBMS3TransactionContext) ((EBMS3IBMsgContext) messageContext)
					.getCurrentTransactionContext();
			protocolName = ((EBMS3IBMsgContext) messageContext)
					.getProtocolName();
		} else if (msgCxt instanceof EBMS3SyncReplyContext) {
			tCtxt = (EBMS3TransactionContext) ((EBMS3SyncReplyContext) messageContext)
					.getCurrentTransactionContext();
			protocolName = ((EBMS3SyncReplyContext) messageContext)
					.getProtocolName();
		}

		EBMS3OperationInfo opInfo = null;
		if (tCtxt != null) {
			opInfo = tCtxt.getOperationInfo();
			AgreementRef aRef = new AgreementRef();
			aRef.setValue(tCtxt.getAgreementRefValue());
			aRef.setType(tCtxt.getAgreementRefType());
			String specID = null;
			if (aRef != null) {
				specID = aRef.getValue();
			}
			advisory.setCpaID(specID);
			advisory.setConversationID(tCtxt.getConversationID());
			advisory.setClosure(tCtxt.getClosure());
			advisory.setTrackingID(tCtxt.getTrackingID());
		}

		advisory.setStatusCode(statusCode);
		advisory.setStatusMsg(statusMsg);
		advisory.setStandardID(protocolName);
		// For this advisory, the message's sender is reported as the TP.
		if (messageContext.getFromParticipant() != null) {
			advisory.setTPName(messageContext.getFromParticipant().getName());
		}

		if (opInfo != null) {
			advisory.setOperationID(opInfo.getOpID());
			advisory.setOrganization(opInfo.getOrgnization());
			advisory.setBusinessProcess(opInfo.getBusinessProcess());
			advisory.setBusinessProcessVersion(opInfo
					.getBusinessProcessVersion());
			advisory.setTransactionName(opInfo.getTransactionName());
			advisory.setService(opInfo.getService());
			advisory.setServiceType(opInfo.getServiceType());
		}

		advisory.setAction(messageContext.getAction());
		advisory.setMessageID(messageContext.getMessageID());

		advisory.setDetails(details);

		if (messageContext.getSequenceNo() >= 0) {
			advisory.setSequenceNo(Integer.toString(messageContext
					.getSequenceNo()));
		}
		advisory.setExtraInfo(messageContext.getExtraInfo());

		advisory.addFromTP(1,
				(messageContext.getFromParticipant() == null) ? null
						: messageContext.getFromParticipant().getName(),
				messageContext.getFromDomain(), messageContext.getFromID(),
				"tradingPartner");
		advisory.addToTP(1,
				(messageContext.getToParticipant() == null) ? null
						: messageContext.getToParticipant().getName(),
				messageContext.getToDomain(), messageContext.getToID());

		// Debug details are added only for inbound contexts. Synchronous replies are sent without
		// them.
		if (msgCxt instanceof EBMS3IBMsgContext) {

			DebugAdvisoryUtil.sPopulateErrorAdvisoryInfo(advisory
					.getAEDataSource(), (EBMS3IBMsgContext) msgCxt);

			AdvisoryUtil.sSendAdvisory(advisory.getAEDataSource(),
					(EBMS3IBMsgContext) msgCxt, protocolName,
					"Advisory", "ERROR", smartIdData,
					trace);

		} else if (msgCxt instanceof EBMS3SyncReplyContext) {
			AdvisoryUtil.sSendAdvisory(advisory.getAEDataSource(),
					(EBMS3SyncReplyContext) msgCxt, protocolName,
					"Advisory", "ERROR", smartIdData,
					trace);
		}

	}

	public static RequestMsgData formatRequestBoMsgData(
			MessageContext messageContext,
			EBMS3InboundMsgInterface ibMsgContext, AbstractService service,
			String execStateID, int prevHints, BCTrace trace) {

		RequestMsgData requestData = null;
		BusinessMessage bizMsg = ibMsgContext.getBusinessMsg();
		MessageData msgData = bizMsg.getMessage();
		EBMS3ResponderRequest resReq = new EBMS3ResponderRequest();

		EBMS3TransactionContext tCtxt = (EBMS3TransactionContext) messageContext
				.getCurrentTransactionContext();
		// The transaction context must be present. Its operation info is read before any null
		// check, and its agreement and conversation values are used unconditionally below.
		EBMS3OperationInfo opInfo = tCtxt.getOperationInfo();
		String protocolName = messageContext.getProtocolName();
		// If the inbound message was hibernated, the stored copy becomes the source of all fields
		// below. Its sequence number is first copied into the caller's context.
		if (tCtxt != null && tCtxt.getIbMsgHiberID() != null) {
			try {
				MessageHibernation mh = EBXMLHibernation.fetchHiberMessage(
						tCtxt.getIbMsgHiberID(), trace);
				EBMS3InboundMsgInterface tmpContext = (EBMS3InboundMsgInterface) ((EBMS3IBMsgContext) mh
						.getPackageMessage());
				ibMsgContext.setSequenceNo(tmpContext.getSequenceNo());
				ibMsgContext = tmpContext;
			} catch (B2BException e) {
				trace.error(e);
			}
		}
		// Only a non-blank MPC is set on the request.
		String mpc = ibMsgContext.getMpc();
		if(StringUtils.isNotBlank(mpc))
			resReq.setMPC(mpc);
		resReq.setStandardID(protocolName);
		
		// The TP name is the service's receiving participant. Service, service type and action
		// name come from the operation's request action, not from the message.
		resReq.setTPName(service.getToParticipant().getName());
		resReq.setOperationID(ibMsgContext.getOperationID());
		resReq.setOrganization(ibMsgContext.getOrgnization());
		resReq.setBusinessProcess(ibMsgContext.getBusinessProcess());
		resReq.setBusinessProcessVersion(ibMsgContext
				.getBusinessProcessVersion());
		resReq.setTransactionName(ibMsgContext.getTransactionName());

		resReq.setService(opInfo.getService());
		resReq.setServiceType(opInfo.getServiceType());
		resReq.setAction(opInfo.getRequestAction().getActionName());
		AgreementRef aRef = new AgreementRef();
		aRef.setValue(tCtxt.getAgreementRefValue());
		aRef.setType(tCtxt.getAgreementRefType());
		String specID = null;
		if (aRef != null) {
			specID = aRef.getValue();
		}
		resReq.setCpaID(specID);
		resReq.setConversationID(tCtxt.getConversationID());
		resReq.setMessageID(ibMsgContext.getMessageID());

		resReq.addFromTP(1,
				(ibMsgContext.getFromParticipant() == null) ? null
						: ibMsgContext.getFromParticipant().getName(),
				ibMsgContext.getFromDomain(), ibMsgContext.getFromID(),
				"fromTP");
		resReq.addToTP(1, tCtxt.getHostName(),
				tCtxt.getHostDomain(), tCtxt.getHostId());
		resReq.setFromRole(ibMsgContext.getFromRole());
		resReq.setToRole(ibMsgContext.getToRole());
		// The remaining time to live is given in whole minutes, rounded toward zero. For example,
		// 150,000 ms left gives 2, and an expiry already passed gives a negative number.
		resReq.setTimeToLive((int) (((ibMsgContext.getTimeToLive()) - System
				.currentTimeMillis()) / (60 * 1000)));
		if (ibMsgContext.getSequenceNo() >= 0) {
			resReq.setSequenceNo(Integer.toString(ibMsgContext.getSequenceNo()));
		}

		MessageData messageData = ibMsgContext.getBusinessMsg().getMessage();

		if (messageData != null) {
			// A payload file reference takes priority over the in-memory payload. The binary
			// payload is added independently of both.
			if (ibMsgContext.getPayloadFileRef() != null) {
				resReq.setRequestFile(ibMsgContext.getPayloadFileRef());
			} else if (ibMsgContext.getPayload() != null) {
				resReq.setRequest(ibMsgContext.getPayload());
			}

			if (ibMsgContext.getBinaryPayload() != null) {
				resReq.setBinaryRequest(ibMsgContext
						.getBinaryPayload());
			}
		}

		String closure = tCtxt.getClosure();
		resReq.setClosure(closure);

		HashMap msgProps = ibMsgContext.getMsgProps();
		if (msgProps != null) {
			resReq.addMessageProperties(msgProps);
		}

		HashMap payloadInfo = ibMsgContext.getPayloadInfo();
		if (ibMsgContext.getBusinessMsg().getIBAdditionalMsgData() != null) {
			List attachments = (List) ibMsgContext.getBusinessMsg()
					.getIBAdditionalMsgData().get("bc-attachments");
			// Each attachment is paired with its part info by content ID. A matched entry is
			// removed from payloadInfo, so addPayloadInfo below sees only the part infos left over
			// for the payload. That is why this loop must run first.
			if (attachments != null && attachments.size() > 0) {
				HashMap attachmentPartInfo = new HashMap();
				for (int i = 0, s = attachments.size(); i < s; i++) {
					BCAttachmentData value = (BCAttachmentData) attachments
							.get(i);
					String cid = value.contentID();
					Object result = null;
					if (payloadInfo != null) {
						result = removePartInfoByID(payloadInfo, cid);
					}
					if (result != null) {
						attachmentPartInfo.put(cid, result);
					}
				}
				resReq.addAttachment(attachments, attachmentPartInfo);
			}
		}
		
		long timestamp = ibMsgContext.getTimeStamp();
		// Non-positive timestamps are not reported. For example, 1000 ms is formatted in GMT as
		// "1970-01-01T00:00:01.000Z".
		if(timestamp>0){
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			TimeZone zone = TimeZone.getTimeZone("GMT");
			fmt.setTimeZone(zone);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timestamp);
			String timestampstr=fmt.format(cal.getTime());
			resReq.setTimestamp(timestampstr);
		}

		resReq.addPayloadInfo(payloadInfo);

		// Debug details are added only when the bc.ediint.insituEnabled property is true and the
		// context is inbound.
		if (PropertyUtil.sGetBCPropertyAsBoolean(
				"bc.ediint.insituEnabled", false)) {
			if (messageContext instanceof IBMessageContext) {
				DebugAdvisoryUtil.sPopulateDebugInfo(resReq.getAEDataSource(),
						(IBMessageContext) messageContext);
			}
		}

		String errorMsg = null;
		try {
			// The message is sent with certified quality of service and is routed by the service's
			// smart-route information. A validation error is traced and then rethrown as
			// EBMS3RuntimeException.
			requestData = new RequestMsgData(resReq.getAEDataSource(),
					messageContext, messageContext.getProtocolName(),
					"ResponderRequest", null,
					BoCommunicator.BO_COMM_QOS_CERTIFIED, service
							.getSmartRouteInformation(null, trace));
		} catch (MsgDataValidationError ex) {
			errorMsg = "Internal error while constructing msg to be sent to private process, details: "
					+ ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
			throw new EBMS3RuntimeException(null, errorMsg, ex);
		}
		return requestData;
	}

	private static Object removePartInfoByID(HashMap payloadInfo, String cid) {
		// Removes and returns the first part info whose "href" equals cid exactly, with case
		// counted. Returning at once after remove() means the iterator is never advanced on the
		// changed map.
		Iterator iter = payloadInfo.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			Object partInfoObj = payloadInfo.get(key);
			if (partInfoObj instanceof HashMap) {
				HashMap partInfo = (HashMap) partInfoObj;
				String href = (String) partInfo.get("href");
				if (StringUtils.equals(cid, href)) {
					return payloadInfo.remove(key);
				}

			}
		}
		return null;
	}

	public static String getCurentTime(long date) {
		// Formats epoch milliseconds as UTC text. For example, 0 gives "1970-01-01T00:00:00.000Z".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(new SimpleTimeZone(0,"GMT+0"));
		return sdf.format(new Date(date));
	}
	
	public static RequestMsgData formatResponseBoMsgData(
			MessageContext messageContext, EBMS3TransactionContext trContext,
			EBMS3InboundMsgInterface ibMsgContext, AbstractService service,
			String statusCode, String statusMsg, BCTrace trace) {
		RequestMsgData requestData = null;
		EBMS3InitiatorResponse iniRes = new EBMS3InitiatorResponse();
		MessageData msgData = null;
		BusinessMessage bizMsg = null;
		if (ibMsgContext != null) {
			bizMsg = ibMsgContext.getBusinessMsg();
			msgData = bizMsg.getMessage();
		}

		EBMS3OperationInfo opInfo = null;
		String protocolName = null;
		// Without a transaction context, header values come from the message context, and only
		// ebMS3 outbound contexts add tracking, conversation and closure. With one, all of these
		// come from the transaction.
		if (trContext == null) {
			opInfo = null;
			protocolName = messageContext.getProtocolName();
			iniRes.setTPName(messageContext.getToParticipantName());
			if (messageContext instanceof EBMS3OBMsgContext) {
				EBMS3OBMsgContext obMsgContext = (EBMS3OBMsgContext) messageContext;
				iniRes.setTrackingID(obMsgContext.getTrackingID());
				iniRes.setConversationID(obMsgContext.getConversationID());
				iniRes.setClosure(obMsgContext.getClosure());
				iniRes.setTrackingID(obMsgContext.getTrackingID());
			}
		} else {
			opInfo = trContext.getOperationInfo();
			protocolName = trContext.getProtocolName();
			iniRes.setTPName(trContext.getToPartnerName());
			iniRes.setTrackingID(trContext.getTrackingID());
			iniRes.setConversationID(trContext.getConversationID());
			iniRes.setClosure(trContext.getClosure());
			iniRes.setTrackingID(trContext.getTrackingID());
		}
		
		iniRes.setStatusCode(statusCode);
		iniRes.setStatusMsg(statusMsg);
		iniRes.setStandardID(protocolName);
		
		// An ebMS3 outbound context sets the message ID and MPC first. If an inbound message is
		// given, its values overwrite both below.
		if(messageContext instanceof EBMS3OBMsgContext)
		{
			iniRes.setMessageID(((EBMS3OBMsgContext)messageContext).getMessageID());
			String mpc=((EBMS3OBMsgContext)messageContext).getMpc();
			if(StringUtils.isNotBlank(mpc))
				iniRes.setMPC(mpc);
		}

		if (ibMsgContext != null) {
			// As in formatRequestBoMsgData, a hibernated inbound message replaces the given one as
			// the field source. Its sequence number is copied into the caller's context first.
			if (trContext != null && trContext.getIbMsgHiberID() != null) {
				try {
					EBMS3MessageHibernation mh = EBMS3Hibernation
							.fetchHiberMessage(trContext.getIbMsgHiberID(),
									trace);
					EBMS3InboundMsgInterface tmpContext = (EBMS3InboundMsgInterface) ((EBMS3IBMsgContext) mh
							.getPackageMessage());
					
					ibMsgContext.setSequenceNo(tmpContext.getSequenceNo());
					ibMsgContext = tmpContext;
				} catch (B2BException e) {
					trace.error(e);
				}
			}
			// Operation identity comes from the transaction's operation info when there is one.
			// Otherwise it comes from the inbound message.
			if (opInfo != null) {
				iniRes.setOperationID(opInfo.getOpID());
				iniRes.setOrganization(opInfo.getOrgnization());
				iniRes.setBusinessProcess(opInfo.getBusinessProcess());
				iniRes.setBusinessProcessVersion(opInfo
						.getBusinessProcessVersion());
				iniRes.setTransactionName(opInfo.getTransactionName());
			}

			else {
				iniRes.setOperationID(ibMsgContext.getOperationID());
				iniRes.setOrganization(ibMsgContext.getOrgnization());
				iniRes.setBusinessProcess(ibMsgContext.getBusinessProcess());
				iniRes.setBusinessProcessVersion(ibMsgContext
						.getBusinessProcessVersion());
				iniRes.setTransactionName(ibMsgContext.getTransactionName());
			}
			// For a status-request transaction, the status message is replaced with text naming
			// the reported status and the referenced message ID. A non-zero response timestamp
			// adds the time in UTC.
			if (trContext != null && trContext.isStatusRequest()) {
				if (ibMsgContext.getStatusResponseTS() != 0) {
					statusMsg = "Received Asynchronous response message. StatusRequest result is '"
							+ ibMsgContext.getStatusResponseStatus()
							+ "' for message id '"
							+ ibMsgContext.getStatusResponseRefMessageId()
							+ "' at time '"
							+ getCurentTime(ibMsgContext
									.getStatusResponseTS()) + "' from TP";
				} else {
					statusMsg = "Received Asynchronous response message. StatusRequest result is '"
							+ ibMsgContext.getStatusResponseStatus()
							+ "' for message id '"
							+ ibMsgContext.getStatusResponseRefMessageId()
							+ "' from TP";
				}
				iniRes.setStatusMsg(statusMsg);
			}
			long timestamp = ibMsgContext.getTimeStamp();
			if(timestamp>0){
				iniRes.setTimestamp(timestamp2String(timestamp));
			}
			
			String mpc = ((EBMS3InboundMsgInterface) (ibMsgContext)).getMpc();
			if (StringUtils.isNotBlank(mpc))
				iniRes.setMPC(mpc);

			iniRes.setService(ibMsgContext.getService());
			iniRes.setServiceType(ibMsgContext.getServiceType());
			iniRes.setAction(ibMsgContext.getAction());
			// The CPA ID is the inbound message's agreement reference value. Only when that is
			// null does the transaction's value take its place.
			String cAPId = ibMsgContext.getAgreementRefValue();
			if (cAPId == null && trContext != null) {
				AgreementRef trARef = new AgreementRef();
				trARef.setValue(trContext.getAgreementRefValue());
				trARef.setType(trContext.getAgreementRefType());
				if (trARef != null) {
					iniRes.setCpaID(trARef.getValue());
				}
			} else {
				iniRes.setCpaID(cAPId);
			}

			// Attachment part infos are split from payload part infos the same way, and in the
			// same order, as in formatRequestBoMsgData.
			HashMap payloadInfo = ibMsgContext.getPayloadInfo();
			if (ibMsgContext.getBusinessMsg() != null && ibMsgContext.getBusinessMsg().getIBAdditionalMsgData() != null) {
				List attachments = (List) ibMsgContext.getBusinessMsg()
						.getIBAdditionalMsgData().get("bc-attachments");
				if (attachments != null && attachments.size() > 0) {
					HashMap attachmentPartInfo = new HashMap();
					for (int i = 0, s = attachments.size(); i < s; i++) {
						BCAttachmentData value = (BCAttachmentData) attachments
								.get(i);
						String cid = value.contentID();
						Object result = null;
						if (payloadInfo != null) {
							result = removePartInfoByID(payloadInfo, cid);
						}
						if (result != null) {
							attachmentPartInfo.put(cid, result);
						}
					}
					iniRes.addAttachment(attachments, attachmentPartInfo);
				}
			}

			HashMap msgProps = ibMsgContext.getMsgProps();
			if (msgProps != null) {
				iniRes.addMessageProperties(msgProps);
			}
			iniRes.addPayloadInfo(payloadInfo);
			iniRes.addFromTP(
					1,
					(ibMsgContext.getFromParticipant() == null) ? null
							: ibMsgContext.getFromParticipant().getName(),
					ibMsgContext.getFromDomain(), ibMsgContext.getFromID(),
					"fromTP");
			// The receiving (host) entry is added only when a transaction context exists.
			if (trContext != null) {
				iniRes.addToTP(1, trContext
						.getHostName(), trContext.getHostDomain(), trContext
						.getHostId());
			}
			iniRes.setFromRole(ibMsgContext.getFromRole());
			iniRes.setToRole(ibMsgContext.getToRole());
			iniRes.setBusinessDocumentName(ibMsgContext
					.getBusinessDocumentName());
			iniRes.setMessageID(ibMsgContext.getMessageID());

			if (ibMsgContext.getSequenceNo() >= 0) {
				iniRes.setSequenceNo(Integer.toString(ibMsgContext
						.getSequenceNo()));
			}

			// File reference and in-memory payload are both passed on when both are present.
			if (ibMsgContext.getPayloadFileRef() != null) {
				iniRes.setResponseFile(ibMsgContext.getPayloadFileRef());
			}
			if (ibMsgContext.getPayload() != null) {
				iniRes.setResponse(ibMsgContext.getPayload());
			}
			if (ibMsgContext.getBinaryPayload() != null) {
				iniRes.setBinaryRequest(ibMsgContext
						.getBinaryPayload());
			}

			// The time to live is given in whole minutes remaining and is never negative. An
			// expired message reports 0.
			if (ibMsgContext.getTimeToLive() > System.currentTimeMillis()) {
				iniRes.setTimeToLive((int) (((ibMsgContext.getTimeToLive()) - System
						.currentTimeMillis()) / (60 * 1000)));
			} else {
				iniRes.setTimeToLive(0);
			}
		} else {
			// With no inbound message, identity, service, action and roles come from the operation
			// info. The responder is the sender and the initiator the receiver. Partner entries
			// are added only for notify operations.
			if (opInfo != null) {
				iniRes.setOperationID(opInfo.getOpID());
				iniRes.setOrganization(opInfo.getOrgnization());
				iniRes.setBusinessProcess(opInfo.getBusinessProcess());
				iniRes.setBusinessProcessVersion(opInfo
						.getBusinessProcessVersion());
				iniRes.setTransactionName(opInfo.getTransactionName());
				iniRes.setService(opInfo.getService());
				iniRes.setServiceType(opInfo.getServiceType());
				iniRes.setAction(opInfo.getRequestAction().getActionName());
				iniRes.setFromRole(opInfo.getRespondingRole());
				iniRes.setToRole(opInfo.getInitiatingRole());
				if (trContext != null) {
					AgreementRef aRef = new AgreementRef();
					aRef.setValue(trContext.getAgreementRefValue());
					aRef.setType(trContext.getAgreementRefType());
					String specID = null;
					if (aRef != null) {
						specID = aRef.getValue();
					}
					iniRes.setCpaID(specID);

					if (opInfo.isNotify()) {
						iniRes.addToTP(1, trContext
								.getHostName(), trContext.getHostDomain(),
								trContext.getHostId());

						iniRes.addFromTP(1,
								trContext.getToPartnerName(), trContext
										.getTpDomain(), trContext.getTpId(),
								"fromTP");
					}

				}
			}
		}

		// Copies the transaction's correlation ID onto an inbound context before the message is
		// built.
		if (messageContext instanceof IBMessageContext && trContext != null) {
			((IBMessageContext) messageContext).setCorrelationID(trContext
					.getCorrelationID());
		}

		String errorMsg = null;
		try {
			if (service != null) {
				requestData = new RequestMsgData(iniRes.getAEDataSource(),
						messageContext, protocolName,
						"InitiatorResponse", null,
						BoCommunicator.BO_COMM_QOS_CERTIFIED, service
								.getSmartRouteInformation(null, trace));
			} else {
				// no service: resolve the route from the transaction context
				String direction = "inbound";
				requestData = new RequestMsgData(iniRes.getAEDataSource(),
						messageContext, protocolName,
						"InitiatorResponse", null,
						BoCommunicator.BO_COMM_QOS_CERTIFIED,
						getSmartRouteInformation(null, trContext, direction,
								trace));
			}
		} catch (MsgDataValidationError ex) {
			errorMsg = "Internal error while constructing msg to be sent to private process, details: "
					+ ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
			throw new EBMS3RuntimeException(null, errorMsg, ex);
		}
		return requestData;
	}

	public static RequestMsgData formatAdvisoryInfoBoMsgData(
			MessageContext messageContext,
			EBMS3InboundMsgInterface ibMsgContext, AbstractService service,
			String advisoryType, String execStateID, int prevHints,
			BCTrace trace) {

		RequestMsgData requestData = null;
		EBMS3Advisory advisory = new EBMS3Advisory();
		EBMS3TransactionContext tCtxt = (EBMS3TransactionContext) messageContext
				.getCurrentTransactionContext();
		EBMS3OperationInfo opInfo = null;
		if (tCtxt != null) {
			opInfo = tCtxt.getOperationInfo();
		}
		String protocolName = messageContext.getProtocolName();

		advisory.setStandardID(protocolName);
		// The TP name is the receiving participant's name. When there is none, the transaction's
		// partner name is used, so a transaction context is then required.
		String tpname = messageContext.getToParticipant() == null ? ""
				: messageContext.getToParticipant().getName();
		advisory
				.setTPName(tpname.equals("") ? messageContext
						.getCurrentTransactionContext().getToPartnerName()
						: tpname);
		if (opInfo != null) {
			advisory.setOperationID(opInfo.getOpID());
		}

		// Transaction, service and action fields come from the inbound message. Only the operation
		// ID comes from the operation info.
		advisory.setTransactionName(ibMsgContext.getTransactionName());
		advisory.setService(ibMsgContext.getService());
		advisory.setServiceType(ibMsgContext.getServiceType());
		advisory.setAction(ibMsgContext.getAction());
		if (tCtxt != null) {
			AgreementRef aRef = new AgreementRef();
			aRef.setValue(tCtxt.getAgreementRefValue());
			aRef.setType(tCtxt.getAgreementRefType());
			String specID = null;
			if (aRef != null) {
				specID = aRef.getValue();
			}
			advisory.setCpaID(specID);
			advisory.setConversationID(tCtxt.getConversationID());
			advisory.setTrackingID(tCtxt.getTrackingID());
			advisory.setTransactionID(tCtxt.getTransactionID());
			advisory.setClosure(tCtxt.getClosure());
		}
		advisory.setMessageID(ibMsgContext.getMessageID());
		advisory.setTransportType(ibMsgContext.getTransportType());
		advisory.setMessageType(ibMsgContext.getMessageTypes());

		String errorMsg = null;
		try {
			// Advisories use default quality of service rather than certified, and the given
			// advisory type. The service must be non-null.
			requestData = new RequestMsgData(advisory.getAEDataSource(),
					messageContext, messageContext.getProtocolName(),
					"Advisory", advisoryType,
					BoCommunicator.BO_COMM_QOS_DEFAULT, service
							.getSmartRouteInformation(null, trace));
		} catch (MsgDataValidationError ex) {
			errorMsg = "Internal error while constructing msg to be sent to private process, details: "
					+ ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
			throw new EBMS3RuntimeException(null, errorMsg, ex);
		}
		return requestData;
	}

	public static RequestMsgData formatAdvisoryBoMsgData(
			MessageContext messageContext,
			EBMS3InboundMsgInterface ibMsgContext, AbstractService service,
			String statusCode, String statusMsg, String advisoryType,
			String execStateID, int prevHints, BCTrace trace) {

		RequestMsgData requestData = null;
		EBMS3Advisory advisory = new EBMS3Advisory();
		EBMS3TransactionContext tCtxt = (EBMS3TransactionContext) messageContext
				.getCurrentTransactionContext();
		EBMS3OperationInfo opInfo = null;
		if (tCtxt != null) {
			opInfo = tCtxt.getOperationInfo();
		}
		String protocolName = messageContext.getProtocolName();

		advisory.setStatusCode(statusCode);
		advisory.setStatusMsg(statusMsg);
		advisory.setStandardID(protocolName);
		if (tCtxt != null) {
			// The TP name and all correlation values are set only when a transaction context
			// exists. Organization, process, service and action always come from the inbound
			// message.
			advisory.setTPName(tCtxt.getTpName());
			AgreementRef aRef = new AgreementRef();
			aRef.setValue(tCtxt.getAgreementRefValue());
			aRef.setType(tCtxt.getAgreementRefType());
			String specID = null;
			if (aRef != null) {
				specID = aRef.getValue();
			}
			advisory.setCpaID(specID);
			advisory.setConversationID(tCtxt.getConversationID());
			advisory.setTrackingID(tCtxt.getTrackingID());
			advisory.setTransactionID(tCtxt.getTransactionID());
			advisory.setClosure(tCtxt.getClosure());
		}
		if (opInfo != null) {
			advisory.setOperationID(opInfo.getOpID());
		}

		advisory.setOrganization(ibMsgContext.getOrgnization());
		advisory.setBusinessProcess(ibMsgContext.getBusinessProcess());
		advisory.setBusinessProcessVersion(ibMsgContext
				.getBusinessProcessVersion());
		advisory.setTransactionName(ibMsgContext.getTransactionName());
		advisory.setService(ibMsgContext.getService());
		advisory.setServiceType(ibMsgContext.getServiceType());
		advisory.setAction(ibMsgContext.getAction());

		advisory.setMessageID(ibMsgContext.getMessageID());
		if (ibMsgContext.getSequenceNo() >= 0) {
			advisory.setSequenceNo(Integer
					.toString(ibMsgContext.getSequenceNo()));
		}

		// The message's own details and extra info are passed on unchanged.
		advisory.setDetails(ibMsgContext.getDetails());
		advisory.setExtraInfo(ibMsgContext.getExtraInfo());

		advisory.addFromTP(1,
				(ibMsgContext.getFromParticipant() == null) ? null
						: ibMsgContext.getFromParticipant().getName(),
				ibMsgContext.getFromDomain(), ibMsgContext.getFromID(),
				"tradingPartner");
		advisory.addToTP(1,
				(ibMsgContext.getToParticipant() == null) ? null
						: ibMsgContext.getToParticipant().getName(),
				ibMsgContext.getToDomain(), ibMsgContext.getToID());

		// Debug details are added only when the bc.ediint.insituEnabled property is true and the
		// context is inbound.
		if (PropertyUtil.sGetBCPropertyAsBoolean(
				"bc.ediint.insituEnabled", false)) {
			if (messageContext instanceof IBMessageContext) {
				DebugAdvisoryUtil.sPopulateDebugInfo(advisory
						.getAEDataSource(), (IBMessageContext) messageContext);
			}
		}

		String errorMsg = null;
		try {
			requestData = new RequestMsgData(advisory.getAEDataSource(),
					messageContext, messageContext.getProtocolName(),
					"Advisory", advisoryType,
					BoCommunicator.BO_COMM_QOS_DEFAULT, service
							.getSmartRouteInformation(null, trace));
		} catch (MsgDataValidationError ex) {
			errorMsg = "Internal error while constructing msg to be sent to private process, details: "
					+ ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
			throw new EBMS3RuntimeException(null, errorMsg, ex);
		}
		return requestData;
	}

	/**
	 * Extracts smart route information and resolves route if it is possible.
	 * 
	 * @param protocolSpecificFlds
	 *            protocol dependent fields (can be null)
	 * @param trContext
	 *            transaction context
	 * @param direction
	 *            message direction
	 * @param trace
	 * @return IDecision resolved route (can be null)
	 */
	public static IDecision getSmartRouteInformation(
			HashMap protocolSpecificFlds, EBMS3TransactionContext trContext,
			String direction, BCTrace trace) {
		// Returns null when there is no route manager, no transaction context, or a null protocol,
		// partner or operation ID. Any Throwable during lookup is traced and also gives null. The
		// direction string is passed to the route request as given.
		IDecision decision = null;
		ISmartRouteClient base = RuntimeBootstrap.sGetInstance()
				.getSmartRouteMgr();
		if (base != null) {
			if (trContext != null) {
				try {
					String protocolName = trContext.getProtocolName();
					String fromName;
					String toName;
					String opId;
					
					if(direction.equals("outbound"))
					{
						fromName = trContext.getFromPartnerName();
						toName = trContext.getToPartnerName();
					}
					else
					{
						fromName = trContext.getFromPartnerName();
						toName = trContext.getToPartnerName();
					}
					opId = trContext.getOperationInfo().getOpID();
					if (protocolName != null && fromName != null
							&& toName != null && opId != null) {
						IRequest smartReq = base.createRequest(protocolName,
								fromName, toName, direction, opId);
						// Protocol-specific fields, when present, are added to the route request
						// before the route is resolved.
						if (protocolSpecificFlds != null) {
							smartReq.createProtocolSpec().put(
									protocolSpecificFlds);
						}
						decision = base.getRoute(smartReq);
					}
				} catch (Throwable t) {
					trace.error(t);
					trace
							.warn("Unable to get smart route information, defaulting to none");
				}
			}
		}
		return decision;
	}

	public static RequestMsgData formatAdvisoryBoMsgData(
			EBMS3TransactionContext trContext, String statusCode,
			String statusMsg, String advisoryType, String direction,
			BCTrace trace) {

		RequestMsgData requestData = null;
		EBMS3Advisory advisory = new EBMS3Advisory();
		EBMS3OperationInfo opInfo = null;
		// All identity values come from the transaction: the partner is the sender and the host
		// the receiver. The request message ID serves as the advisory's message ID.
		if (trContext != null) {
			opInfo = trContext.getOperationInfo();
			advisory.setTPName(trContext.getTpName());
			advisory.addFromTP(1, trContext
					.getTpName(), trContext.getTpDomain(), trContext.getTpId(),
					"tradingPartner");
			advisory.addToTP(1, trContext
					.getHostName(), trContext.getHostDomain(), trContext
					.getHostId());
			AgreementRef aRef = new AgreementRef();
			aRef.setValue(trContext.getAgreementRefValue());
			aRef.setType(trContext.getAgreementRefType());
			String specID = null;
			if (aRef != null) {
				specID = aRef.getValue();
			}
			advisory.setCpaID(specID);
			advisory.setConversationID(trContext.getConversationID());
			advisory.setMessageID(trContext.getRequestMessageID());
			advisory.setTrackingID(trContext.getTrackingID());
			advisory.setTransactionID(trContext.getTransactionID());
			advisory.setClosure(trContext.getClosure());

			advisory.setStandardID(trContext.getProtocolName());
		}

		advisory.setStatusCode(statusCode);
		advisory.setStatusMsg(statusMsg);
		if (opInfo != null) {

			advisory.setOperationID(opInfo.getOpID());
			advisory.setOrganization(opInfo.getOrgnization());
			advisory.setBusinessProcess(opInfo.getBusinessProcess());
			advisory.setBusinessProcessVersion(opInfo
					.getBusinessProcessVersion());
			advisory.setTransactionName(opInfo.getTransactionName());
			advisory.setService(opInfo.getService());
			advisory.setServiceType(opInfo.getServiceType());
			advisory.setAction(opInfo.getRequestAction().getActionName());
		}

		String errorMsg = null;
		try {
			// This RequestMsgData has no message context. The protocol name is read from trContext
			// outside the null check, so a transaction context is required.
			requestData = new RequestMsgData(advisory.getAEDataSource(),
					trContext.getProtocolName(), "Advisory",
					advisoryType, BoCommunicator.BO_COMM_QOS_DEFAULT,
					getSmartRouteInformation(null, trContext, direction, trace));
		} catch (MsgDataValidationError ex) {
			errorMsg = "Internal error while constructing msg to be sent to private process, details: "
					+ ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
			throw new EBMS3RuntimeException(null, errorMsg, ex);
		}
		return requestData;
	}

	/**
	 * Sends an error advisory to the private process
	 * 
	 * @param statusCode
	 * @param statusMsg
	 * @param details
	 * @param direction
	 * @param trContext
	 * @param trace
	 */
	public static void sendAdvisory(String statusCode, String statusMsg,
			String details, String direction,
			EBMS3TransactionContext trContext, BCTrace trace) {
		RequestMsgData formattedBoMsg = null;
		try {
			// Always sends an "ERROR" advisory. Transport failures are traced and not thrown.
			formattedBoMsg = formatAdvisoryBoMsgData(trContext, statusCode,
					statusMsg, "ERROR", direction, trace);
			BoCommunicator.sSendMsg(formattedBoMsg, null, null, trace);
		} catch (RuntimeTransportException e) {
			trace.error(e);
		}
	}

	/**
	 * Extracts necessary information from the transaction context and writes
	 * an audit log.
	 * 
	 * @param state
	 *            execution state
	 * @param status
	 * @param description
	 * @param data
	 *            message data (could be null)
	 * @param resendType
	 *            null, not a resend job any other value should be resend type
	 * @param parentID
	 *            parent ID to be written
	 * @param aux1
	 *            aux1 to be written
	 * @param trContext
	 *            transaction context
	 * @param direction
	 *            message direction
	 * @param trace
	 */
	public static void auditLog(String state, String status,
			String description, Object data, String resendType,
			String parentID, String aux1, EBMS3TransactionContext trContext,
			String direction, BCTrace trace) {
		// Cancelled transactions write no audit entry.
		if (trContext.isCanceled()) {
			// ignore Cancellation
			return;
		}
		boolean includeMessage = false;
		Object auditData = (includeMessage) ? data : null;

		AuditTransactionContext auditContext = trContext.getAuditContext();
		AuditTransactionEntry auditEntry = trContext.getAuditEntry();
		// AUX1 is set from the aux1 parameter. It is then replaced below by the initiator sequence
		// number, or "N/A" when that number is -1.
		auditContext.setAUX1(aux1);

		if (parentID != null) {
			auditContext.setParentID(parentID);
		}
		if (resendType != null && auditData != null) {
			// Add resend header information to the log content.
			auditData = RuntimeUtils.updateForResend(auditData, trContext
					.getTransactionID());
			ResendData rdata = new ResendData(trContext.getProtocolName(),
					resendType);
			if (!"InitiatorRequest".equals(resendType)) {
				rdata.setSmartDecision(getSmartRouteInformation(null, trContext,
						direction, trace));
			}
			auditEntry.setResendData(rdata);
		} else {
			auditEntry.setResendData(null);
		}
		String protocolVersion = null;
		int msgDirection;
		// "outbound" maps to direction 2 and any other value to 1. This only decides the direction
		// text of the error advisory sent when the database connection fails.
		if (direction.equals("outbound")) {
			msgDirection = 2;
		} else {
			msgDirection = 1;
		}
		auditContext.setAUX1(trContext.getInitiatorSequenceNo() + "");
		if (trContext.getInitiatorSequenceNo() == -1) {
			auditContext.setAUX1("N/A");
		}

		String hostName = trContext.getHostName();
		String tpName = trContext.getTpName();
		String hostDomain = trContext.getHostDomain();
		String hostId = trContext.getHostId();
		String tpDomain = trContext.getTpDomain();
		String tpId = trContext.getTpId();

		// set up some defaults
		state = (state != null) ? state : UNKNOWN;

		EBMS3OperationInfo opInfo = trContext.getOperationInfo();
		String opType = ((opInfo != null) ? opInfo.getOperationType()
				: UNKNOWN);

		// One-way operations are audited as "message" states instead of request states. Packaging
		// and arrival from the private process also get fixed descriptions unless the status is
		// ERROR.
		if (opType.equalsIgnoreCase("oneWayTransaction")) {
			if (state.equalsIgnoreCase("REQUEST_FROM_PP")) {
				state = "MESSAGE_FROM_PP";
				if (!status.equals("ERROR")) {
					description = getLogDescription("EBMS3-170200", null);
				}
			}

			if (state.equalsIgnoreCase("PACKAGED_REQUEST")) {
				state = "PACKAGED_MESSAGE";
				if (!status.equals("ERROR")) {
					description = getLogDescription("EBMS3-170201", null);
				}
			}

			if (state.equalsIgnoreCase("REQUEST_SENT_TO_TP")) {
				state = "MESSAGE_SENT_TO_TP";
			}

			if (state.equalsIgnoreCase("DUP_REQUEST_TO_TP")) {
				state = "DUP_MESSAGE_SENT_TO_TP";
			}
		}

		// Resends are marked by prefixing the final state. For example, "MESSAGE_SENT_TO_TP"
		// becomes "RESEND_MESSAGE_SENT_TO_TP".
		if (trContext.isResend()) {
			state = "RESEND_" + state;
		}

		try {
			String messageId = "N/A";
			// A transaction already marked as failed is always logged with ERROR, whatever status
			// was passed.
			if (trContext.isErrorOccur()) {
				status = "ERROR";
			}
			// This overload logs "N/A" as the message ID, the conversation ID as the document ID,
			// and the transaction's host-initiated flag. No DUP_ handling is applied.
			baseAuditLog(auditContext, auditEntry, trContext.getProtocolName(),
					protocolVersion, state, status, description, hostName,
					hostDomain, hostId, tpName, tpDomain, tpId, messageId,
					trContext.getConversationID(), trContext.getOperationInfo()
							.getOpID(), trContext.isHostInitiated(), auditData,
					trace);
		} catch (BadDBConnectionException e) {
			// send an error advisory
			String dirStr = (msgDirection == 1) ? "Inbound"
					: "Outbound";
			String details = "Error writing to audit log, "
					+ MiscUtil.extractFullCause(e);

			AdvisoryUtil.sSendErrorAdvisory(trContext.getProtocolName(),
					dirStr, null, trContext.getOperationInfo().getOpID(),
					trContext.getTransactionID(), hostName, tpName,
					"500",
					"Internal System Error", details, null,
					trace);
		} catch (B2BException e) {
			// Rethrow runtime exception to the transport layer.
			trace.error(e);
			String errorMsg = "Error writing to audit log for protocol '"
					+ trContext.getProtocolName() + "', "
					+ MiscUtil.extractFullCause(e);
			throw new GtwyRuntimeException(errorMsg, e);
		}
	}

	public static int getMessageType(EBMS3InboundMsgInterface ibMsgContext) {
		// Returns a numeric message type. With no message ID it is 5. With no RefToMessageID it is
		// 0, or 3 for a synchronous reply. With a ref, the action decides: Acknowledgment under
		// the ebXML message service is 1, ReceiptAcknowledgment is 2, MessageError is 4, Exception
		// is 6, and anything else is 3.
		if (ibMsgContext.getMessageID() == null) {
			return 5;
		}
		if (ibMsgContext.getRefToMessageID() == null) {
			if (ibMsgContext instanceof EBMS3SyncReplyContext)
				return 3;
			return 0;
		} else {
			if ("urn:oasis:names:tc:ebxml-msg:service"
					.equals(ibMsgContext.getService())
					&& "Acknowledgment".equals(ibMsgContext.getAction()))
				return 1;
			else if ("ReceiptAcknowledgment".equals(ibMsgContext.getAction()))
				return 2;
			else if ("MessageError".equals(ibMsgContext.getAction()))
				return 4;
			else if ("Exception".equals(ibMsgContext.getAction()))
				return 6;
			else
				return 3;
		}
	}

	/**
	 * Finds current action from transaction context.
	 * 
	 * @param trContext
	 *            transaction context
	 * @return EBMS3Action
	 */
	public static EBMS3Action getCurrentProcessAction(
			EBMS3TransactionContext trContext) {
		EBMS3OperationInfo opInfo = trContext.getOperationInfo();
		EBMS3Action action = null;
		if (opInfo != null) {
			// The transaction's request-processing flag picks the request action, otherwise the
			// response action. With no operation info the result is null.
			if (trContext.isProcessRequest()) {
				action = opInfo.getRequestAction();
			} else {
				action = opInfo.getResponseAction();
			}
		}
		return action;
	}

	/**
	 * Creates pong message for the given transaction context.
	 * 
	 * @param msgContext
	 *            message context
	 * @param trContext
	 *            transaction context
	 * @return MessageData
	 * @throws EBMS3BuildException
	 */
	public static MessageData createPong(MessageContext msgContext,
			EBMS3TransactionContext trContext) throws EBMS3BuildException {
		EBMS3OperationInfo opInfo = trContext.getOperationInfo();
		// Changes the transaction: its current status becomes 4096 and it gets a new RFC 2822
		// style hibernation ID. An operation info whose configuration object was dropped is
		// restored first.
		trContext.setCurrentStatus(4096);
		String closure = trContext.getClosure();
		trContext.setHibernationID(BCMimeMessage.getRFC2822MsgID());
		if (opInfo.getIOperationInfo() == null) {
			opInfo.resurrect();
		}
		// The pong is built as a request-type message. The result carries the incoming message's
		// subject and is marked as a SOAP 1.2 message.
		opInfo.setMessageType("Request");
		AbstractMessage message = null;
		try {
			message = EBMS3MessageFactory.createPongMessage(msgContext);
		} catch (EBMS3BuildException e) {
			throw e;
		}

		MessageData md = new MessageData();
		md.setMessage(message);
		md.setSubject(msgContext.getBusinessMsg().getMessage().getSubject());
		md.setContentType("application/soap+xml");
		return md;
	}

	public static MessageData createStatusResponse(MessageContext msgContext,
			String refMessageId, EBMS3TransactionContext trContext)
			throws EBMS3BuildException {
		EBMS3OperationInfo opInfo = trContext.getOperationInfo();
		trContext.setCurrentStatus(4096);

		trContext.setHibernationID(BCMimeMessage.getRFC2822MsgID());
		StatusTransEntry status;
		IStatusAccess isa = StatusDBAccess.getInstance();
		try {
			// Looks up the stored status of the referenced message, using "" when no ID is given.
			// A lookup failure reports "NotRecognized", with whatever timestamp a new
			// StatusTransEntry holds.
			status = isa.retrieveStatusInfo((refMessageId == null) ? ""
					: refMessageId);
		} catch (B2BException e1) {
			status = new StatusTransEntry();
			status.setStatus("NotRecognized");
		}

		opInfo.setMessageType("Request");
		AbstractMessage message = null;
		try {
			message = EBMS3MessageFactory.createStatusResponseMessage(
					msgContext, status.getStatus(), status.getTs(),
					refMessageId);
		} catch (EBMS3BuildException e) {
			throw e;
		}

		MessageData md = new MessageData();
		md.setMessage(message);
		md.setSubject(msgContext.getBusinessMsg().getMessage().getSubject());
		md.setContentType("application/soap+xml");
		return md;
	}

	public static RequestMsgData createResponderAck(String statusCode,
			String statusMsg, MessageContext messageContext,
			EBMS3TransactionContext trContext, AbstractService service,
			BCTrace trace) {
		String errorMsg = null;
		RequestMsgData requestData = null;
		EBMS3OperationInfo opInfo = null;
		if (trContext != null) {
			opInfo = trContext.getOperationInfo();
		}
		// No transaction or no operation info means no ack. The caller gets null and must handle
		// it.
		if (opInfo == null) {
			return null;
		}

		String protocolName = trContext.getProtocolName();

		EBMS3ResponderAck rAck = new EBMS3ResponderAck();
		rAck.setStandardID(protocolName);
		rAck.setStatusCode(statusCode);
		rAck.setStatusMsg(statusMsg);
		// The message ID comes from the transaction's hibernation ID when there is no context.
		// Otherwise it comes from the outbound, inbound or inbound-reply ebMS3 context, which also
		// gives its sender as TP name. Any other context type leaves both unset.
		if (messageContext == null) {
			rAck.setMessageID(trContext.getHibernationID());
		} else if (messageContext instanceof EBMS3OBMsgContext) {
			EBMS3OBMsgContext obMsgContext = (EBMS3OBMsgContext) messageContext;
			IParticipant partner = obMsgContext.getFromParticipant();
			String name = null;
			if (partner != null) {
				name = partner.getName();
			}
			rAck.setTPName(name);
			rAck.setMessageID(obMsgContext.getMessageID());
		} else if (messageContext instanceof EBMS3IBMsgContext) {
			EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) messageContext;
			IParticipant partner = ibMsgContext.getFromParticipant();
			String name = null;
			if (partner != null) {
				name = partner.getName();
			}
			rAck.setTPName(name);
			rAck.setMessageID(ibMsgContext.getMessageID());
		} else if (messageContext instanceof EBMS3IBMsgReplyContext) {
			EBMS3IBMsgReplyContext obMsgContext = (EBMS3IBMsgReplyContext) messageContext;
			IParticipant partner = obMsgContext.getFromParticipant();
			String name = null;
			if (partner != null) {
				name = partner.getName();
			}
			rAck.setTPName(name);
			rAck.setMessageID(obMsgContext.getMessageID());
		}

		// A negative responder sequence number leaves the field unset.
		if (trContext.getResponderSequenceNo() >= 0) {
			rAck.setSequenceNo(Integer.toString(trContext
					.getResponderSequenceNo()));
		}

		rAck.setOperationID(opInfo.getOpID());
		rAck.setOperationType(opInfo.getOperationType());

		rAck.setOrganization(opInfo.getOrgnization());
		rAck.setBusinessProcess(opInfo.getBusinessProcess());
		rAck.setBusinessProcessVersion(opInfo.getBusinessProcessVersion());
		rAck.setTransactionName(opInfo.getTransactionName());

		AgreementRef aRef = new AgreementRef();
		aRef.setValue(trContext.getAgreementRefValue());
		aRef.setType(trContext.getAgreementRefType());
		String specID = null;
		if (aRef != null) {
			specID = aRef.getValue();
		}
		rAck.setCpaID(specID);
		rAck.setConversationID(trContext.getConversationID());
		rAck.setTrackingID(trContext.getTrackingID());
		rAck.setClosure(trContext.getClosure());

		rAck.addFromTP(1, trContext.getTpName(),
				trContext.getTpDomain(), trContext.getTpId(), "tradingPartner");

		rAck.addToTP(1, trContext.getHostName(),
				trContext.getHostDomain(), trContext.getHostId());

		try {
			if (service != null) {
				requestData = new RequestMsgData(rAck.getAEDataSource(),
						messageContext, protocolName,
						"ResponderAck", "RESPONDER.ACK",
						BoCommunicator.BO_COMM_QOS_CERTIFIED, service
								.getSmartRouteInformation(null, trace));
			} else {
				// Without a service, outbound contexts route as "outbound" and everything else,
				// including a null context, as "inbound".
				String direction;
				if (messageContext instanceof OBMessageContext) {
					direction = "outbound";
				} else {
					direction = "inbound";
				}
				requestData = new RequestMsgData(rAck.getAEDataSource(),
						messageContext, protocolName,
						"ResponderAck", "RESPONDER.ACK",
						BoCommunicator.BO_COMM_QOS_CERTIFIED,
						getSmartRouteInformation(null, trContext, direction,
								trace));
			}
		} catch (MsgDataValidationError ex) {
			errorMsg = "Internal error while constructing msg to be sent to private process, details: "
					+ ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
			throw new EBMS3RuntimeException(null, errorMsg, ex);
		}
		return requestData;

	}

	/**
	 * Maps the current transaction status to an audit state.
	 * 
	 * @param trContext
	 * @param isOutbound
	 */

	public static String getCurrentAuditState(
			EBMS3TransactionContext trContext, boolean isOutbound) {
		String state = "";

		// Numeric transaction statuses map to audit states. Host-initiated transactions use
		// statuses 1, 64 and 32; partner-initiated ones use 512, 1024 and 4096. Any other status
		// gives "".
		if (trContext.isHostInitiated()) {
			switch (trContext.getCurrentStatus()) {
			case 1:
				if (isOutbound) {
					state = "PACKAGED_REQUEST";
				} else {
					// Inbound status 1 means a receipt when either a request ack or a response ack
					// was requested. Otherwise it means the partner's response.
					if (trContext.isRequestAckRequested()) {
						state = "RECEIPT_FROM_TP";
					} else if (trContext.isResponseAckRequested()) {
						state = "RECEIPT_FROM_TP";
					} else {// no ack requested
						state = "RESPONSE_FROM_TP";
					}
				}
				break;
			case 64:
				if (isOutbound) {
					state = "PACKAGED_RECEIPT";
				} else {
					state = "RECEIPT_FROM_TP";
				}
				break;
			case 32:
				state = "PACKAGED_RECEIPT";
				break;
			default:
				break;
			}
		} else {
			switch (trContext.getCurrentStatus()) {
			case 512:
				state = "PACKAGED_RECEIPT";
				break;
			case 1024:
				if (isOutbound) {
					state = "PACKAGED_RECEIPT";
				} else {
					state = "RECEIPT_FROM_TP";
				}
				break;
			case 4096:
				if (isOutbound) {
					state = "PACKAGED_RESPONSE";
				} else {
					state = "RECEIPT_FROM_TP";
				}
				break;
			default:
				break;
			}
		}
		return state;
	}

	public static void sendResponderOrAckForError(String errorCode,
			String errorMsg, MessageContext messageContext,
			EBMS3TransactionContext trContext, AbstractService service,
			BCTrace trace) {
		// Convenience form with no explicit inbound context. The full overload then derives one
		// when needed.
		sendResponderOrAckForError(errorCode, errorMsg, messageContext,
				trContext, null, service, trace);
	}

	public static void sendResponderOrAckForError(String errorCode,
			String errorMsg, MessageContext messageContext,
			EBMS3TransactionContext trContext,
			EBMS3InboundMsgInterface ibMsgContext, AbstractService service,
			BCTrace trace) {
		RequestMsgData msgData = null;

		try {
			// With a transaction, its host-initiated flag picks the branch. Without one, an
			// outbound context counts as host-initiated. Host-initiated exchanges report the error
			// to the private process as an initiator response.
			if ((trContext == null) ? (messageContext instanceof OBMessageContext)
					: trContext.isHostInitiated()) {
				if (ibMsgContext == null) {
					if (messageContext == null) {
						ibMsgContext = null;
					} else if (messageContext instanceof EBMS3InboundMsgInterface) {
						ibMsgContext = (EBMS3InboundMsgInterface) messageContext;
					} else if (messageContext instanceof EBMS3OBMsgContext) {
						// For an outbound context, a synchronous reply context is built on the
						// same transaction. Operation and process names are copied onto it, so the
						// response carries the operation's identity.
						EBMS3OBMsgContext obMsgContext = (EBMS3OBMsgContext) messageContext;
						ibMsgContext = new EBMS3SyncReplyContext(obMsgContext
								.getCurrentTransactionContext());
						ibMsgContext.setOperationID(obMsgContext
								.getOperationID());
						ibMsgContext.setBusinessProcess(obMsgContext
								.getBusinessProcess());
						ibMsgContext.setBusinessProcessVersion(obMsgContext
								.getBusinessProcessVersion());
						ibMsgContext.setTransactionName(obMsgContext
								.getTransactionName());
					} else {
						ibMsgContext = null;
					}
				}

				msgData = formatResponseBoMsgData(messageContext, trContext,
						ibMsgContext, service, errorCode, errorMsg, trace);
			} else {
				// Partner-initiated exchanges get a responder ack only in the response phase of an
				// operation with a response action. Pings and status requests are excluded.
				if (trContext != null && !trContext.isProcessRequest()
						&& trContext.getOperationInfo() != null
						&& trContext.getOperationInfo().getResponseAction() != null
						&& !trContext.isPing()
						&& !trContext.isStatusRequest()) {
					msgData = createResponderAck(errorCode, errorMsg,
							messageContext, trContext, service, trace);
				}

			}
			// When no message was built, nothing is sent.
			if (msgData == null) {
				return;
			}
			// A one-way transaction's message is built but not sent. This test reads the
			// transaction's operation info, which must be present when a transaction is given.
			if (trContext == null || !trContext.getOperationInfo().isOneWayTransaction()) {
				BoCommunicator.sSendMsg(msgData, messageContext, null, trace);
			}
		} catch (RuntimeTransportException e) {
			trace.error(e);
		}
	}

	public static void auditLog(MessageContext mMessageContext, String state,
			String status, String description, Object data,
			String resendType, String parentID, String aux1,
			boolean hostInitiates, BCTrace trace) {
		// A null context writes nothing.
		if (mMessageContext == null) {
			return;
		}
		// The message body is logged only when the configuration allows it. The flag falls back to
		// false on any lookup failure.
		boolean includeMessage = getIncludeMessageFlag(mMessageContext, trace);
		Object auditData = (includeMessage) ? data : null;

		// Lost transaction contexts, for example during inbound error handling, are created here.
		// This keeps the casts and reads below from failing.
		if (mMessageContext.getCurrentTransactionContext() == null) {
			// this is required in case the context has been lost e.g. audit
			// during inbound errors
			mMessageContext.createTransactionContext(trace);
		}
		EBMS3TransactionContext transCxt = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		AuditTransactionContext auditContext = mMessageContext
				.getAuditContext();
		AuditTransactionEntry auditEntry = mMessageContext.getAuditEntry();
		if (transCxt.isCanceled()) {
			// ignore Cancellation
			return;
		}
		// AUX1 holds the initiator sequence number, or "N/A" for -1.
		auditContext.setAUX1(transCxt.getInitiatorSequenceNo() + "");
		if (transCxt.getInitiatorSequenceNo() == -1) {
			auditContext.setAUX1("N/A");
		}
		if (parentID != null) {
			auditContext.setParentID(parentID);
		}
		if (resendType != null && auditData != null) {
			// Add resend header information to the log content.
			auditData = RuntimeUtils.updateForResend(auditData,
					mMessageContext.getTransactionID());
			ResendData rdata = new ResendData(mMessageContext.getProtocolName(),
					resendType);
			// InitiatorRequest resends get no route decision. Other resend types resolve one from
			// the message context.
			if (!"InitiatorRequest".equals(resendType))
				rdata
						.setSmartDecision(getSmartRouteInformation(
								mMessageContext, null, trace));
			auditEntry.setResendData(rdata);
		} else {
			auditEntry.setResendData(null);
		}
		String protocolVersion = null;

		// Direction 1 means the host is the receiver. Otherwise the host is the sender.
		int msgDirection = mMessageContext.getDirection();
		String hostName = (msgDirection == 1) ? mMessageContext
				.getToParticipantName()
				: mMessageContext.getFromParticipantName();
		String tpName = (msgDirection == 1) ? mMessageContext
				.getFromParticipantName()
				: mMessageContext.getToParticipantName();
		String hostDomain = UNKNOWN;
		String hostId = UNKNOWN;
		String tpDomain = UNKNOWN;
		String tpId = UNKNOWN;
		String messageID = mMessageContext.getMessageID();
		// The MPC is "default" unless an ebMS3 outbound context has a non-empty one. An empty
		// outbound MPC is normalised back to "default". It only appears in the MESSAGE_STORED
		// description.
		String mpc="default";
		if (mMessageContext instanceof EBMS3OBMsgContext) {
			hostDomain = ((EBMS3OBMsgContext) mMessageContext).getHostDomain();
			hostId = ((EBMS3OBMsgContext) mMessageContext).getHostID();
			tpDomain = ((EBMS3OBMsgContext) mMessageContext).getTpDomain();
			tpId = ((EBMS3OBMsgContext) mMessageContext).getTpID();
			mpc=((EBMS3OBMsgContext) mMessageContext).getMpc();
			if(mpc.equals(""))
				mpc="default";
		}
		// Inbound messages take domains and IDs from their own headers. The current message ID
		// replaces the context's when set.
		if (mMessageContext instanceof EBMS3IBMsgContext) {
			hostDomain = ((EBMS3IBMsgContext) mMessageContext).getToDomain();
			hostId = ((EBMS3IBMsgContext) mMessageContext).getToID();
			tpDomain = ((EBMS3IBMsgContext) mMessageContext).getFromDomain();
			tpId = ((EBMS3IBMsgContext) mMessageContext).getFromID();
			String tempMsgId = ((EBMS3IBMsgContext) mMessageContext)
					.getCurrentMessageID();
			if (tempMsgId != null) {
				messageID = tempMsgId;
			}
		}
		if (mMessageContext instanceof IBMsgReplyContext) {
			hostDomain = transCxt.getHostDomain();
			hostId = transCxt.getHostId();
			tpDomain = transCxt.getTpDomain();
			tpId = transCxt.getTpId();
		}
		// These checks run in order, so later matches overwrite earlier ones. A synchronous reply
		// takes the names as well as domains and IDs from the transaction.
		if (mMessageContext instanceof EBMS3SyncReplyContext) {
			hostName = transCxt.getHostName();
			tpName = transCxt.getTpName();
			hostDomain = transCxt.getHostDomain();
			hostId = transCxt.getHostId();
			tpDomain = transCxt.getTpDomain();
			tpId = transCxt.getTpId();
		}

		// set up some defaults
		state = (state != null) ? state : UNKNOWN;

		EBMS3OperationInfo opInfo = transCxt.getOperationInfo();
		String opId = UNKNOWN;
		// The operation ID falls back to the context's own when the transaction has no operation
		// info.
		if (opInfo != null) {
			opId = opInfo.getOpID();
		} else {
			opId = mMessageContext.getOperationID();
		}

		String opType = ((opInfo != null) ? opInfo.getOperationType()
				: UNKNOWN);

		// One-way operations are logged with push-message state names. Most of them also get a
		// fixed description unless the status is ERROR.
		if (opType.equalsIgnoreCase("oneWayTransaction")) {
			if (state.equalsIgnoreCase("REQUEST_FROM_PP")) {
				state = "PUSH_MESSAGE_FROM_PP";
				// The fixed description is skipped for a transaction recovered from a checkpoint,
				// so the caller's description is kept.
				if (!status.equals("ERROR") && !transCxt.isCheckPointRecovered()) {
					description = getLogDescription("EBMS3-170200", null);
				}
			}

			if (state.equalsIgnoreCase("PACKAGED_REQUEST")) {
				state = "PACKAGED_MESSAGE";
				if (!status.equals("ERROR")) {

					// for one way pull
					if (mMessageContext instanceof EBMS3OBMsgContext) {
						// the message waits to be pulled by the TP
						if (((EBMS3OBMsgContext) mMessageContext).isToBePulled()) {
							String[] params = new String[] { mMessageContext
									.getToParticipantName() };
							description = getLogDescription("EBMS3-170227",
									params);
						}
					} else {
						String[] params = EBMS3Util
								.sGetDescriptionParams(mMessageContext);
						description = getLogDescription("EBMS3-170201", params);
					}
				}
			}

			if (state.equalsIgnoreCase("REQUEST_SENT_TO_TP")) {
				state = "MESSAGE_SENT_TO_TP";
				if (!status.equals("ERROR")) {
					description = getLogDescription("EBMS3-170202", null);
				}
			}
			if (state.equalsIgnoreCase("DUP_REQUEST_SENT_TO_TP")) {
				state = "DUP_MESSAGE_SENT_TO_TP";
				if (!status.equals("ERROR")) {
					description = getLogDescription("EBMS3-170202", null);
				}
			}
			if ((state.equalsIgnoreCase("RESPONSE_SENT_TO_PP"))) {
				if (!status.equals("ERROR")) {

					description = getLogDescription("EBMS3-170193", null);
				}
			}
			if ((state.equalsIgnoreCase("MESSAGE_STORED"))) {
				if (!status.equals("ERROR")) {
					String[] param = new String[] { mpc };
					description = getLogDescription("EBMS3-170223", param);
				}
			}

			if (state.equalsIgnoreCase("ADVISORY_SENT_TO_PP")) {
				if (!status.equals("ERROR")) {
					if (status.equals("COMPLETED")) {
						description = getLogDescription("EBMS3-170193", null);
					} else {
						description = getLogDescription("EBMS3-170153", null);
					}

				}
			}

			if (state.equalsIgnoreCase("DUP_REQUEST_TO_TP")) {
				state = "DUP_MESSAGE_SENT_TO_TP";
			}
		}

		// Two-way advisories get a completed or pending description unless the status is ERROR.
		if ((opType.equalsIgnoreCase("twoWayTransaction"))
				&& state.equalsIgnoreCase("ADVISORY_SENT_TO_PP")) {

			if (!status.equals("ERROR")) {
				if (status.equals("COMPLETED")) {
					description = getLogDescription("EBMS3-170193", null);
				} else {
					description = getLogDescription("EBMS3-170153", null);
				}

			}
		}
		// push/pull exchanges: record the response action in aux3
		if((opInfo!=null)&&(opInfo.isTwoWayPushAndPull())&&(
				( 4==transCxt.getPushPullState()) || 
				( 3==transCxt.getPushPullState()))){
			auditEntry.setAux3(opInfo.getResponseAction().getActionName());
		}
		if((opInfo!=null)&&(opInfo.isTwoWayPushAndPull())&&
				( 2==transCxt.getPushPullState() || 3==transCxt.getPushPullState())){
			auditEntry.setAux3(opInfo.getResponseAction().getActionName());
		}
		// Messages passed to the private process are logged under the transaction's request
		// message ID, with the request action and service in AUX3 and AUX4.
		if ((state.equalsIgnoreCase("REQUEST_SENT_TO_PP"))) {
			if (transCxt != null) {
				messageID = transCxt.getRequestMessageID();
				if (opInfo != null) {
					auditEntry.setAux3(opInfo.getRequestAction().getActionName());
					auditEntry.setAux4(opInfo.getService());
				}
			}
		} else if ((state.equalsIgnoreCase("RESPONSE_SENT_TO_PP"))) {
			if (transCxt != null) {
				// Responses use the transaction's response message ID when it is not blank. The
				// response action is recorded only when no error occurred, and one-way operations
				// fall back to the context's message ID.
				if(transCxt.getResponseMessageID()!=null && !transCxt.getResponseMessageID().trim().equals(""))
				messageID = transCxt.getResponseMessageID();
				if (opInfo != null) {
					if((opInfo.getResponseAction()!=null)&&(!status.equals("ERROR"))&&(!transCxt.isErrorOccur())){
						auditEntry.setAux3(opInfo.getResponseAction().getActionName());
						auditEntry.setAux4(opInfo.getService());
					}
					if(opInfo.getOperationType().equals("oneWayTransaction"))
					{
						messageID=mMessageContext.getMessageID();
					}
				}
			}
		}
		
		// The RESEND_ prefix is added before DUP_ handling. getMsgDupState only recognises states
		// by their own prefixes and suffixes, so it leaves RESEND_ states unchanged.
		if (transCxt.isResend()) {
			state = "RESEND_" + state;
		}

		// The conversation ID is taken from the transaction, then from an inbound context, and is
		// otherwise "<Unknown>".
		String conversationId = UNKNOWN;
		if (transCxt.getConversationID() != null) {
			conversationId = transCxt.getConversationID();
		} else if (mMessageContext instanceof EBMS3IBMsgContext) {
			conversationId = ((EBMS3IBMsgContext) mMessageContext)
					.getConversationID();
		}

		// Status-request responses get their description replaced. Errors reported by the partner
		// get the partner's error text appended.
		description = getStatusRequestDescription(status, state, opInfo,
				mMessageContext, description);

		description = getErrorFromTPDescription(status, state, mMessageContext,
				description);

		try {
			if (transCxt.isErrorOccur()) {
				status = "ERROR";
			}
			// Acks to the private process are logged without the message body and under the
			// current message's ID.
			if (state.equals("ACK_TO_PP")) {
				auditData = null; // do not set B2B message in UI
				messageID = mMessageContext.getMessageID(); // set the message
														// id with the current
														// message id
				if (status.equals("ERROR")) {
					description = getLogDescription("EBMS3-170212", null);
				}

			}
			// responder reply to a ping or status request: use the hibernation ID as message ID
			if((transCxt !=null)&&(transCxt.isPing()||transCxt.isStatusRequest())&&
					mMessageContext instanceof IBMsgReplyContext  && opInfo!=null && opInfo.getRequestAction()!=null && opInfo.getRequestAction().getSyncMode().equals("responseOnly") ){
				messageID = transCxt.getHibernationID();
			}
			
			state = getMsgDupState(mMessageContext, state);
			baseAuditLog(auditContext, auditEntry, mMessageContext
					.getProtocolName(), protocolVersion, state, status,
					description, hostName, hostDomain, hostId, tpName,
					tpDomain, tpId, messageID, conversationId, opId,
					hostInitiates, auditData, trace);
		} catch (BadDBConnectionException e) {
			// send an error advisory
			String dirStr = (msgDirection == 1) ? "Inbound"
					: "Outbound";
			String details = "Error writing to audit log, "
					+ MiscUtil.extractFullCause(e);

			AdvisoryUtil.sSendErrorAdvisory(mMessageContext.getProtocolName(),
					dirStr, null, mMessageContext.getOperationID(),
					mMessageContext.getTransactionID(), hostName, tpName,
					"500",
					"Internal System Error", details, null,
					trace);
		} catch (B2BException e) {
			// Rethrow runtime exception to the transport layer.
			trace.error(e);
			String errorMsg = "Error writing to audit log for protocol '"
					+ mMessageContext.getProtocolName() + "', "
					+ MiscUtil.extractFullCause(e);
			throw new GtwyRuntimeException(errorMsg, e);
		}
	}

	/**
	 * provide correct state for message type and duplication status
	 * 
	 * @param msgContext
	 * @param state
	 * @return
	 */
	private static String getMsgDupState(MessageContext msgContext, String state) {
		// Only duplicated or retried messages are changed, and a state that already starts with
		// DUP_ is left alone. PACKAGED_ states are renamed: "PACKAGED_REQUEST" becomes
		// "DUP_REQUEST_TO_TP". States ending in FROM_TP, SENT_TO_TP or SENT_TO_PP get the plain
		// prefix: "RECEIPT_FROM_TP" becomes "DUP_RECEIPT_FROM_TP". All other states are unchanged.
		boolean msgIsDup = EBMS3Util.getEBXMLMsgDup(msgContext);// check whether
																// the message
																// is a
																// duplication
		if (msgIsDup) {
			// if the message is duplicated, make sure the state contains DUP_
			if (state.startsWith("PACKAGED_")) {
				if (!state.startsWith(DUP_PREFIX)) {
					state = DUP_PREFIX
							+ state.replaceAll("PACKAGED_", "").trim()
							+ "_TO_TP";
				}
			} else if (state.endsWith("FROM_TP")) {
				// duplicate received from tp: prefix the state with DUP_
				if (!state.startsWith(DUP_PREFIX)) {
					state = DUP_PREFIX + state.trim();
				}
			} else if (state.endsWith("SENT_TO_TP")) {
				// duplicate sent to tp: prefix the state with DUP_
				if (!state.startsWith(DUP_PREFIX)) {
					state = DUP_PREFIX + state.trim();
				}
			} else if (state.endsWith("SENT_TO_PP")) {
				// duplicate sent to private process: prefix the state with
				// DUP_
				if (!state.startsWith(DUP_PREFIX)) {
					state = DUP_PREFIX + state.trim();
				}
			}
		}
		return state;
	}

	/**
	 * Extracts include message flag from business context
	 * 
	 * @param mMessageContext
	 * @param trace
	 * @return boolean includeMessageFlag
	 */
	private static boolean getIncludeMessageFlag(
			MessageContext mMessageContext, BCTrace trace) {
		boolean includeMessageFlag;
		try {
			// Any Throwable from the config reader is traced and treated as false, so auditing
			// goes on without the message body.
			includeMessageFlag = mMessageContext.getConfigReader()
					.getIncludeMessageIntoLog();
		} catch (Throwable t) {
			trace.error(t);
			trace
					.warn("Unable to get 'include message into log' flag, defaulting to false");
			includeMessageFlag = false;
		}
		return includeMessageFlag;
	}

	/**
	 * Extracts smart route information and resolves route if it is possible.
	 * 
	 * @param mMessageContext
	 *            MessageContext
	 * @param protocolSpecificFlds
	 *            protocol dependent fields (could be null)
	 * @param trace
	 *            BCTrace
	 * @return IDecision resolved route (could be null)
	 */
	private static IDecision getSmartRouteInformation(
			MessageContext mMessageContext, HashMap protocolSpecificFlds,
			BCTrace trace) {
		IDecision decision = null;
		ISmartRouteClient base = RuntimeBootstrap.sGetInstance()
				.getSmartRouteMgr();
		if (base != null) {
			try {
				// When private route info is given, it supplies the partners and direction. A
				// missing protocol or operation ID then falls back to the message context.
				PrivateRequestInfo pri = getPrivateSmartRouteInfo();
				String protocolName;
				String fromName;
				String toName;
				String opId;
				String direction;
				if (pri == null) {
					protocolName = mMessageContext.getProtocolName();
					fromName = mMessageContext.getFromParticipantName();
					toName = mMessageContext.getToParticipantName();
					opId = mMessageContext.getOperationID();
					// Direction is "inbound" unless the context's direction is 2 or the business
					// message is a transport ack. Those cases route as "outbound".
					direction = (mMessageContext.getDirection() != 2 && !mMessageContext
							.getBusinessMsg().isTransportAck()) ? "inbound"
							: "outbound";
				} else {
					protocolName = pri.getProtocol();
					fromName = pri.getFrom();
					toName = pri.getTo();
					opId = pri.getOperation();
					direction = pri.getInited();
					protocolName = (protocolName == null) ? mMessageContext
							.getProtocolName() : protocolName;
					opId = (opId == null) ? mMessageContext.getOperationID()
							: opId;
				}
				// All four route keys must be non-null. Otherwise no route is requested and null
				// is returned.
				if (protocolName != null && fromName != null && toName != null
						&& opId != null) {
					IRequest smartReq = base.createRequest(protocolName,
							fromName, toName, direction, opId);
					if (protocolSpecificFlds != null) {
						smartReq.createProtocolSpec()
								.put(protocolSpecificFlds);
					}
					decision = base.getRoute(smartReq);
				}
			} catch (Throwable t) {
				trace.error(t);
				trace
						.warn("Unable to get smart route information, defaulting to none");
			}
		}
		return decision;
	}

	/**
	 * Private routing information is not available here.
	 * 
	 * @return always null
	 */
	private static PrivateRequestInfo getPrivateSmartRouteInfo() {
		return null;
	}

	/**
	 * Gives which key info type should be build in the signature of the
	 * outgoing message
	 * 
	 * @return key info type flag
	 */
	public static int getDsigKeyInfoType(MessageContext mMessageContext) {
		// Outbound messages read the setting from the receiving partner and inbound messages from
		// the sending partner. Any other context type throws. The participant must have the ebMS3
		// protocol enabled.
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		IParticipant participant = null;
		if (mMessageContext instanceof OBMessageContext) {
			participant = mMessageContext.getToParticipant();
		} else if (mMessageContext instanceof IBMessageContext) {
			participant = mMessageContext.getFromParticipant();
		} else {
			throw new InternalErrorException("failed to decide the participant");
		}

		OmPropertyValue omPropertyValue = (OmPropertyValue) participant
				.getEnabledProtocolByName("ebMS3").getProperties().get(
						"dsigKeyInfoType");

		// A missing setting or "None" gives 1. X509Cert gives 16, X509Chain gives 256 and KeyValue
		// gives 4096. Any other text gives 4368, which equals 16 + 256 + 4096.
		if (omPropertyValue == null)
			return 1;

		String keyInfoType = omPropertyValue.getStringValue();
		if (keyInfoType.equalsIgnoreCase("None"))
			return 1;
		else if (keyInfoType.equalsIgnoreCase("X509Cert"))
			return 16;
		else if (keyInfoType.equalsIgnoreCase("X509Chain"))
			return 256;
		else if (keyInfoType.equalsIgnoreCase("KeyValue"))
			return 4096;
		else
			return 4368;
	}

	public static String getdsigAlgorithm(MessageContext mMessageContext) {
		// Always reads the receiving participant's ebMS3 setting. "DSA-SHA1" in any case selects
		// the XML-DSig DSA-SHA1 URI. Anything else, including a missing setting, selects RSA-SHA1.
		IParticipant participant = mMessageContext
				.getToParticipant();

		OmPropertyValue omPropertyValue = (OmPropertyValue) participant
				.getEnabledProtocolByName("ebMS3").getProperties().get(
						"dsigAlgorithm");

		if (omPropertyValue == null)
			return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

		String algorithm = omPropertyValue.getStringValue();
		if (algorithm.equalsIgnoreCase("DSA-SHA1"))
			return "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
		else
			return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

	}

	/**
	 * get the messsage as byte[] array
	 * 
	 * @param stream
	 *            , InputStream
	 */
	public static byte[] getStreamAsByteArray(InputStream stream)
			throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		// Reads one byte per call until -1. The stream is not closed, so the caller still owns it.
		int nextValue = stream.read();
		while (-1 != nextValue) {
			byteStream.write(nextValue);
			nextValue = stream.read();
		}

		return byteStream.toByteArray();
	}

	/**
	 * Base writer for audit log data.
	 * 
	 * @param protocolName
	 *            protocol name
	 * @param protocolVersion
	 *            protocol version
	 * @param auditState
	 *            audit/execution state
	 * @param auditStatus
	 *            audit/execution status
	 * @param description
	 *            describe action/results
	 * @param hostName
	 *            host name
	 * @param hostDomain
	 *            host domain
	 * @param tpName
	 *            TP name
	 * @param tpDomain
	 *            TP domain
	 * @param messageID
	 *            message ID
	 * @param documentID
	 *            document ID
	 * @param operationID
	 *            operation ID
	 * @param data
	 *            message to store (could be null)
	 * @param hostInitiates
	 *            is host initiate the interaction.
	 * @throws B2BException
	 */
	private static void baseAuditLog(AuditTransactionContext auditContext,
			AuditTransactionEntry auditEntry, String protocolName,
			String protocolVersion, String auditState, String auditStatus,
			String description, String hostName, String hostDomain,
			String hostID, String tpName, String tpDomain, String tpID,
			String messageID, String documentID, String operationID,
			boolean hostInitiates, Object data, BCTrace trace)
			throws B2BException {
		// A decoupled DMZ component writes no audit entries.
		if (RuntimeBootstrap.sIsDMZComponent()
				&& RuntimeBootstrap.sIsDMZDecoupled()) {
			return;
		}
		String auditDescription = description;
		Object auditMessage = data;
		// AUX2 must not be null. A blank AUX2 is stored as "N/A".
		if (auditContext.getAUX2().trim().equals("")) {
			auditContext.setAUX2("N/A");
		}
		auditContext.setInstallationName(RuntimeBootstrap.sGetServerName());
		auditContext.setProtocolName(protocolName);
		auditContext.setProtocolVersion(protocolVersion);
		// Every missing identity value is stored as "<Unknown>". The document ID argument fills
		// the context's transaction ID.
		auditContext.setHostName((hostName != null) ? hostName : UNKNOWN);
		auditContext
				.setHostDomain((hostDomain != null) ? hostDomain : UNKNOWN);
		auditContext.setHostID((hostID != null) ? hostID : UNKNOWN);
		auditContext.setTPName((tpName != null) ? tpName : UNKNOWN);
		auditContext.setTPDomain((tpDomain != null) ? tpDomain : UNKNOWN);
		auditContext.setTPID((tpID != null) ? tpID : UNKNOWN);
		auditContext.setHostInitiates(hostInitiates);
		auditContext
				.setTransactionID((documentID != null) ? documentID : UNKNOWN);
		auditContext
				.setOperationID((operationID != null) ? operationID : UNKNOWN);
		if (auditState != null) {
			auditEntry.setState(auditState);
		}
		auditEntry.setStatus((auditStatus != null) ? auditStatus : UNKNOWN);
		auditEntry.setMessageID((messageID != null) ? messageID : UNKNOWN);
		// Descriptions over 255 characters are cut. For example, 300 characters become the first
		// 246 plus the 9-character "<MORE>...", 255 in total. When no message data was given, the
		// full description is stored as the message instead.
		if (auditDescription != null && auditDescription.length() > 255) {
			// truncate long descriptions and keep the full text as message
			auditDescription = auditDescription.substring(0, 255
					- (MORE.length()));
			auditDescription = auditDescription + MORE;
			if (auditMessage == null) {
				auditMessage = description;
			}
		}

		auditEntry.setDescription((auditDescription != null) ? auditDescription
				: NONE);

		// A message type the audit entry cannot store only causes a warning. The entry is still
		// written without it.
		if (auditMessage != null) {
			try {
				auditEntry.setMessage(auditMessage);
			} catch (BCRuntimeException e) {
				trace.warn("Attempt to write an unsupported data type '"
						+ auditMessage.getClass().getName()
						+ "' to audit log");
			}
		}

		// Write audit data to DB.
		ILogAccess logHandle = DbAccessFactory.getAuditLogHandle();
		// The entry is written through the shared audit log handle. Database errors reach the
		// public auditLog methods as B2BException.
		logHandle.auditLog(auditContext, auditEntry);
		if (trace.isDebug()) {
			trace.debug("Wrote to audit log: " + protocolName + " " + auditState
					+ " " + auditStatus + " " + auditDescription);
		}
	}

	public static boolean sIsRunModeQa(MessageContext messageContext) {
		IConfigReader configReader = messageContext.getConfigReader();
		// Reads a flag from the ebMS3 protocol properties. A missing property gives false.
		Map pprops = configReader.getProtocolProperties("ebMS3");
		return EBMS3Util.sGetBoolean(pprops.get("ebxml.run.mode.qa"), false);
	}

	public static boolean sIsIBAckDupElimWaived(MessageContext messageContext) {
		// Same lookup as sIsRunModeQa, for the inbound ack duplicate-elimination waiver.
		IConfigReader configReader = messageContext.getConfigReader();
		Map pprops = configReader.getProtocolProperties("ebMS3");
		return EBMS3Util
				.sGetBoolean(pprops.get("ebms3.ib.ack.dupElim.waived"), false);
	}

	public static boolean sIsOBAckDupElimWaived(MessageContext messageContext) {
		// Same lookup as sIsRunModeQa, for the outbound ack duplicate-elimination waiver.
		IConfigReader configReader = messageContext.getConfigReader();
		Map pprops = configReader.getProtocolProperties("ebMS3");
		return EBMS3Util
				.sGetBoolean(pprops.get("ebms3.ob.ack.dupElim.waived"), false);
	}

	public static boolean sIsIBFileSimulatingEnabled(MessageContext messageContext) {
		// Same lookup as sIsRunModeQa, for turning on inbound file simulation.
		IConfigReader configReader = messageContext.getConfigReader();
		Map pprops = configReader.getProtocolProperties("ebMS3");
		return EBMS3Util
				.sGetBoolean(pprops.get("ebms3.ib.filesimulation.enabled"), false);
	}
	
	public static String sGetIBFileSimulatingFilename(MessageContext messageContext) {
		// Returns the simulation file path as text, or null when it is not configured.
		IConfigReader configReader = messageContext.getConfigReader();
		Map pprops = configReader.getProtocolProperties("ebMS3");
		return EBMS3Util.sGetString(pprops
				.get("ebms3.ib.filesimulation.filepath"), null);
	}
	
	public static boolean sIsAttachmentsEncExcluded(MessageContext messageContext) {
		// Same lookup as sIsRunModeQa, for leaving attachments out of encryption.
		IConfigReader configReader = messageContext.getConfigReader();
		Map pprops = configReader.getProtocolProperties("ebMS3");
		return EBMS3Util
				.sGetBoolean(pprops.get("ebms3.attachments.encryption.excluded"), false);
	}

	public static boolean sIsAttachmentsSigExcluded(MessageContext messageContext) {
		// Same lookup as sIsRunModeQa, for leaving attachments out of the signature.
		IConfigReader configReader = messageContext.getConfigReader();
		Map pprops = configReader.getProtocolProperties("ebMS3");
		return EBMS3Util
				.sGetBoolean(pprops.get("ebms3.attachments.signature.excluded"), false);
	}
	
	public static boolean sIsAddusernameToken4PullAction(
			MessageContext messageContext) {
		IConfigReader configReader = messageContext.getConfigReader();
		Map pprops = configReader.getProtocolProperties("ebMS3");
		return EBMS3Util.sGetBoolean(pprops
				.get("ebms3.qatools.addUsernameTokenForSAMLPullAction"), false);
	}

	public static String sGetkeyExchangeAlgorithm() {
		String keyExchangeAlgorithm = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
		// The setting is read from the ebXML reader's ebXML properties. Short names in any case
		// map to XML Encryption key-transport URIs: "rsa-1_5", "rsa-oaep" and "rsa-oaep-mgf1p".
		// Any other text, including the full URI used as the default, gives RSA 1.5.
		IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
		IConfigReader configReader = repo.getReader("ebXML");
		Map pprops = configReader.getProtocolProperties("ebXML");
		String setting = EBMS3Util.sGetString(pprops
				.get("ebms3.ob.keyExchange.algo"), "http://www.w3.org/2001/04/xmlenc#rsa-1_5");
		if (setting.equalsIgnoreCase("rsa-1_5"))
			keyExchangeAlgorithm = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
		else if (setting.equalsIgnoreCase("rsa-oaep"))
			keyExchangeAlgorithm = "http://www.w3.org/2009/xmlenc11#rsa-oaep";
		else if (setting.equalsIgnoreCase("rsa-oaep-mgf1p"))
			keyExchangeAlgorithm = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";

		return keyExchangeAlgorithm;
	}

	public static String sGetEncryptionAlgorithm(String encryptAlg) {
		String encryptionAlgorithm = null;
		// The three AES-GCM URIs from XML Encryption 1.1 are returned unchanged, without reading
		// any configuration.
		if (encryptAlg
				.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#aes128-gcm")
				|| encryptAlg
						.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#aes192-gcm")
				|| encryptAlg
						.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#aes256-gcm")) {
			encryptionAlgorithm=encryptAlg;
			return encryptionAlgorithm;
		}
		IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
		IConfigReader configReader = repo.getReader("ebXML");
		Map pprops = configReader.getProtocolProperties("ebXML");
		Boolean setting = EBMS3Util.sGetBoolean(pprops
				.get("ebms3.encryptionAlgorithm.replaceAESXXX-cbcWithAESXXX-gcm"), false);
		// When the ebXML replace flag is set, AES-128, -192 and -256 CBC URIs are swapped for the
		// GCM URI of the same key size. Any other value, or an unset flag, returns the input
		// unchanged.
		if (setting) {
			if (encryptAlg
					.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes128-cbc"))
				encryptionAlgorithm = "http://www.w3.org/2009/xmlenc11#aes128-gcm";
			else if (encryptAlg
					.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes192-cbc"))
				encryptionAlgorithm = "http://www.w3.org/2009/xmlenc11#aes192-gcm";
			else if (encryptAlg
					.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes256-cbc"))
				encryptionAlgorithm = "http://www.w3.org/2009/xmlenc11#aes256-gcm";
			else
				encryptionAlgorithm=encryptAlg;
		}
		else
			encryptionAlgorithm=encryptAlg;
		return encryptionAlgorithm;
	}

	public static String[] sGetDescriptionParams(MessageContext msgContext) {
		// Always returns one parameter: the destination transport URL of an outbound context,
		// otherwise "<Unknown>".
		String[] params = new String[1];
		params[0] = UNKNOWN; // default
		if (msgContext != null) {
			if (msgContext instanceof OBMessageContext) {
				TransportConfigWrapper transport = ((OBMessageContext) msgContext)
						.getDestTransport();
				if (transport != null) {
					params[0] = transport.getUrl();
				}
			}
		}
		return params;
	}

	public static String sGetTpURL(MessageContext messageContext) {
		String url = UNKNOWN;
		IConfigReader reader = messageContext.getConfigReader();
		IParticipant from = messageContext.getFromParticipant();
		IParticipant to = messageContext.getToParticipant();
		IChannelInfo primaryTr = null;
		// Any failure while resolving the destination is ignored, and the result stays
		// "<Unknown>".
		try {
			primaryTr = reader.resolveDestination(from, to, messageContext
					.getOperationID());
			if (primaryTr != null) {
				url = primaryTr.getUrl();
			}
		} catch (Exception e) {
		}
		return url;
	}

	public static String sGetTpURL(EBMS3TransactionContext trans) {
		String url = UNKNOWN;
		IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
		IConfigReader reader = repo.getReader("ebMS3");
		// Looks up the host and TP by name in the ebMS3 reader. Unless exactly two participants
		// come back, the result is "<Unknown>". The first is used as sender and the second as
		// receiver.
		IParticipant[] parts = reader.getParticipantsByName(trans.getHostName(),
				trans.getTpName());
		if (parts == null || parts.length != 2) {
			return url;
		}
		IParticipant from;
		IParticipant to;
		String opId = UNKNOWN;
		from = parts[0];
		to = parts[1];
		if (trans.getOperationInfo() != null) {
			opId = trans.getOperationInfo().getOpID();
		}
		IChannelInfo primaryTr = null;
		try {
			primaryTr = reader.resolveDestination(from, to, opId);
			if (primaryTr != null) {
				url = primaryTr.getUrl();
			}
		} catch (Exception e) {
		}
		return url;
	}

	private static AuditTransactionContext getNRTransactionContext(
			AuditTransactionContext audit) {
		AuditTransactionContext retAudit = null;
		// The new context carries only the original context ID. setupNR uses it for its single
		// retry, and a null input gives null.
		if (audit != null) {
			retAudit = new AuditTransactionContext(audit.getContextID());
		}
		return retAudit;
	}

	private static void preProcessStr(String[] params) {
		// Escapes each parameter in the caller's array in place, and turns nulls into "".
		// Backslashes are doubled first; then each "$" becomes "\$". For example, C:\a$b becomes
		// C:\\a\$b. Reversing the order would double the backslashes added for "$".
		for (int i = 0; i < params.length; i++) {
			String srcStr = params[i];
			if (srcStr == null)
				srcStr = "";
			String temp = "";
			int index;
			while (srcStr.indexOf("\\") >= 0) {
				index = srcStr.indexOf("\\");
				temp = temp + srcStr.substring(0, index) + "\\\\";
				srcStr = srcStr.substring(index + 1, srcStr.length());
			}
			params[i] = temp + srcStr;
			srcStr = params[i];
			temp = "";
			while (srcStr.indexOf("$") >= 0) {
				index = srcStr.indexOf("$");
				temp = temp + srcStr.substring(0, index) + "\\$";
				srcStr = srcStr.substring(index + 1, srcStr.length());
			}
			params[i] = temp + srcStr;
		}
	}

	private static NRLogAccessImpl getNRAccess() {
		// Returns the cached handle when set, otherwise a new "nr" handle from the factory. The
		// cache is filled only by nrTransactionExist.
		if (nrAccess == null) {
			return (NRLogAccessImpl) DbAccessFactory
					.getDbAccessHandle("nr");
		} else {
			return nrAccess;
		}
	}

	private static boolean nrTransactionExist(String transactionId,
			BCTrace trace) {
		boolean ok = false;
		ResultSet res = null;
		Statement stm = null;
		Connection con = null;
		try {
			nrAccess = getNRAccess();
			DBConnectionEntry connEntry = nrAccess.getDBConnection();
			con = (Connection) connEntry.getConnection();
			// Counts a transaction as present when at least one NR row has its trimmed ID. Query
			// and connection errors are traced and give false.
			String sql = "SELECT * FROM BC_NR_TRANSACTIONS where BC_TRANS_ID = ?";
			String transId = transactionId.trim();
			PreparedStatement pstm = (con == null) ? null : con.prepareStatement(sql);
			stm = pstm;
			if (pstm != null) {
				pstm.setString(1, transId);
			}
			res = (pstm == null) ? null : pstm.executeQuery();
			if (res != null && res.first()) {
				ok = true;
			}
		} catch (SQLException e1) {
			trace.error("Failed to NR: " + e1.getMessage()
					+ ". Transaction is " + transactionId);
		} catch (B2BException e2) {
			trace.error("Failed to NR: " + e2.getMessage()
					+ ". Transaction is " + transactionId);
		} finally {
			// Each resource is closed separately and quietly, so a null or failing close never
			// hides the result.
			try {
				res.close();
			} catch (Exception e) {
			}
			try {
				stm.close();
			} catch (Exception e) {
			}
			try {
				con.close();
			} catch (Exception e) {
			}
		}
		return ok;
	}

	private static void handleEBXMLAuditTransactionContext(
			AuditTransactionContext audit, BCTrace trace) {
		// The NR logging flag is set only while the state is read or changed, and the finally
		// block clears it on every path.
		if (nrTransactionExist(audit.getContextID(), trace)) {
			// change to NRing state
			if (audit instanceof EBMS3AuditTransactionContext) {
				EBMS3AuditTransactionContext tempAuditContext = (EBMS3AuditTransactionContext) audit;
				tempAuditContext.setNRLogging(true);
				try {
					int nrState = tempAuditContext.getState();
					if (nrState == 0) {
						tempAuditContext.changeState();
					}
				} finally {
					tempAuditContext.setNRLogging(false);
				}
			}
		} else {
			// set state to non-NRING state
			if (audit instanceof EBMS3AuditTransactionContext) {
				EBMS3AuditTransactionContext tempAuditContext = (EBMS3AuditTransactionContext) audit;
				tempAuditContext.setNRLogging(true);
				try {
					int nrState = tempAuditContext.getState();
					if (nrState != 0) {
						tempAuditContext = new EBMS3AuditTransactionContext();
						tempAuditContext.setTransID(audit.getContextID());
					}
				} finally {
					tempAuditContext.setNRLogging(false);
				}
			}
		}
	}

	private static String getStatusRequestDescription(String status,
			String state, EBMS3OperationInfo opInfo,
			MessageContext mMessageContext, String description) {
		String[] params;
		String desc = description;
		// for status request get the status code from audit message and
		// timestamps
		if (!status.equals("ERROR") && state.equals("RESPONSE_FROM_TP")
				&& opInfo != null && opInfo.isStatusRequest()) {
			if (mMessageContext instanceof EBMS3IBMsgContext) {
				if (((EBMS3IBMsgContext) mMessageContext).getStatusResponseTS() != 0) {
					params = new String[4];
					params[0] = "Asynchronous";
					params[1] = ((EBMS3IBMsgContext) mMessageContext)
							.getStatusResponseStatus();
					params[2] = ((EBMS3IBMsgContext) mMessageContext)
							.getStatusResponseRefMessageId();
					params[3] = getCurentTime(((EBMS3IBMsgContext) mMessageContext)
							.getStatusResponseTS());

					desc = getLogDescription("EBMS3-170213", params);
				} else {
					params = new String[3];
					params[0] = "Asynchronous";
					params[1] = ((EBMS3IBMsgContext) mMessageContext)
							.getStatusResponseStatus();
					params[2] = ((EBMS3IBMsgContext) mMessageContext)
							.getStatusResponseRefMessageId();

					desc = getLogDescription("EBMS3-170214", params);
				}
			} else if (mMessageContext instanceof EBMS3SyncReplyContext) {
				if (((EBMS3SyncReplyContext) mMessageContext)
						.getStatusResponseTS() != 0) {
					params = new String[4];
					params[0] = "synchronous";
					params[1] = ((EBMS3SyncReplyContext) mMessageContext)
							.getStatusResponseStatus();
					params[2] = ((EBMS3SyncReplyContext) mMessageContext)
							.getStatusResponseRefMessageId();
					params[3] = getCurentTime(((EBMS3SyncReplyContext) mMessageContext)
							.getStatusResponseTS());

					desc = getLogDescription("EBMS3-170213", params);
				} else {
					params = new String[3];
					params[0] = "synchronous";
					params[1] = ((EBMS3SyncReplyContext) mMessageContext)
							.getStatusResponseStatus();
					params[2] = ((EBMS3SyncReplyContext) mMessageContext)
							.getStatusResponseRefMessageId();
					desc = getLogDescription("EBMS3-170214", params);
				}
			}
		}
		return desc;
	}

	private static String getErrorFromTPDescription(String status,
			String state, MessageContext mMessageContext, String description) {
		String desc = description;
		// for errors from the TP append the error description reported by the
		// TP
		if ((status.equals("ERROR") || status.equals("PENDING"))
				&& state.equals("ERROR_FROM_TP")) {
			if (mMessageContext instanceof EBMS3IBMsgContext) {
				if (StringUtils
						.isNotBlank(((EBMS3IBMsgContext) mMessageContext)
								.getErrorDescription())) {
					desc = description
							+ ((EBMS3IBMsgContext) mMessageContext)
									.getErrorDescription();
				}
			} else if (mMessageContext instanceof EBMS3SyncReplyContext) {
				if (StringUtils
						.isNotBlank(((EBMS3SyncReplyContext) mMessageContext)
								.getErrorDescription())) {
					desc = description
							+ ((EBMS3SyncReplyContext) mMessageContext)
									.getErrorDescription();
				}

			}
		}
		return desc;
	}

	public static boolean checkBizAgreement(IBizAgreement agreement) {

		// Valid means flagged valid, with now not before the start and not after the end. A null
		// start or end leaves that side open.
		if (agreement.isValid()) {
			Date startDate = agreement.getValidStart();
			Date endDate = agreement.getValidEnd();
			Date now = new Date();
			if (startDate != null) {
				if (startDate.after(now)) {
					return false;
				}
			}
			if (endDate != null) {
				if (endDate.before(now)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public static boolean checkBizAgreement(IParticipant host,
			IParticipant partner) {

		// Resolves the agreement through the ebMS3 reader's binding for the pair. A missing
		// reader, binding or agreement gives false.
		IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
		
		// Get the ebMS3 interface reader.
		IConfigReader reader = repo.getReader("ebMS3");
		if (reader == null)
			return false;
		// Get the protocol binding.
		IProtocolBinding pb = reader.getProtocolBinding(host, partner);

		if (pb == null)
			return false;
		// Get the business agreement.
		IBizAgreement ba = reader.getProtocolBinding(host, partner)
				.getAgreement();
		// Check the agreement status to decide if we are doing anything valid.
		if (ba == null) {
			return false;
		} else {
			return checkBizAgreement(ba);
		}
	}

	//
	// org.w3c.dom.Element helpers
	//
	public static String w3cElement2String(Element el)
	{
		// Serialises the element with a default transformer and converts the bytes with the
		// platform charset. Only an XML declaration directly followed by CRLF is removed.
		// Transformer errors are printed and give null.
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer t = null;
		String str = null;
		try {
			t = tf.newTransformer();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			t.transform(new DOMSource(el), new StreamResult(bos));
			str = bos.toString();
			str = str.replaceAll("<\\?(.)*\\?>\r\n", "");
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return str;
	}

	public static boolean isElementExistWithId(Element element, String id) {
		// A null element or blank ID gives false. Otherwise the element's serialised text is
		// searched without a next line.
		if (element != null
				&& !org.apache.commons.lang.StringUtils.isBlank(id)) {
			String docString = w3cElement2String(element);
			return isTextXmlExistWithId(docString, null, id);
		}

		return false;
	}

	public static boolean isFileContentExistWithId(String fileName, String id) {
		File file = new File(fileName);
		if (!file.exists()) {
			return false;
		}

		BufferedReader br = null;
		try {
			String sLine = null;
			String sPrevLine = null;

			// Each line is checked together with the previous non-blank line, so an ID split
			// across two lines is still found. The last non-blank line is checked alone at the
			// end. Read errors are printed and give false.
			br = new BufferedReader(new FileReader(file));

			while ((sLine = br.readLine()) != null) {
				if (StringUtils.isNotBlank(sPrevLine)
						&& StringUtils.isNotBlank(sLine)
						&& isTextXmlExistWithId(sPrevLine, sLine, id)) {
					return true;
				}
				if (StringUtils.isNotBlank(sLine)) {
					sPrevLine = sLine;
				}

			}
			if (StringUtils.isNotBlank(sPrevLine)
					&& isTextXmlExistWithId(sPrevLine, null, id)) {
				return true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
					br = null;
				} catch (IOException e) {

				}
			}
		}

		return false;
	}

	// the id is matched as text after " id=" or ":id=", not as an XML ID
	public static boolean isTextXmlExistWithId(String xmlText, String nextLine,
			String id) {
		// Markers are found in a lower-cased copy, but the ID is compared against the original
		// text, with case counted. A leading "#" is removed from the ID, and the ID must not be
		// null.
		String lcDocStr = xmlText.toLowerCase();
		if (StringUtils.isNotBlank(id)) {
			if (id.startsWith("#")) {
				id = id.substring(1);
			}
		}
		int fromIndex = 0;
		// find if there's any element with the ID
		while (true) {

			// " id=" is searched first. ":id=" is used only when no " id=" follows fromIndex.
			int idx = lcDocStr.indexOf(" id=", fromIndex);
			if (idx < 0) {
				idx = lcDocStr.indexOf(":id=", fromIndex);
			}

			// The offset 5 skips the four marker characters and the opening quote. In <a Id="x1">,
			// the marker is at 2, so text 7..9 is read and "x1" matches. Only id.length()
			// characters are compared, so "x1" also matches a value "x10".
			int startIndex = idx + 5;
			int endIndex = idx + 5 + id.length();
			if (idx >= 0) {
				if (startIndex < lcDocStr.length()
						&& endIndex <= lcDocStr.length()) {
					String targetId = xmlText.substring(startIndex, endIndex);
					if (id.equals(targetId)) {
						return true;
					}
				} else if (startIndex < lcDocStr.length()
						&& endIndex > lcDocStr.length()) {
					if (StringUtils.isNotBlank(nextLine)) {
						String targetId = xmlText.substring(startIndex);
						// the id continues on the next line
						int nexLineLen = endIndex - lcDocStr.length();
						targetId += nextLine.substring(0, nexLineLen);
						if (id.startsWith(targetId)) {
							return true;
						}
					}

				}

				// Moves the search past the compared text. The loop ends once neither marker is
				// found.
				fromIndex = idx + 5 + id.length();
			}
			if (idx == -1) {
				break;
			}
		}

		return false;
	}

	public static Element wrapWithRootNode(Element content, String id)
			throws ParserConfigurationException, SAXException, IOException {
		if (StringUtils.isNotBlank(id)) {
			// Makes a "data" element in the content's own document and moves the content under it.
			// The ID, without a leading "#", becomes its id attribute only when not blank.
			if (id.startsWith("#")) {
				id = id.substring(1);
			}
		}
		Document doc = content.getOwnerDocument();
		Element el = doc.createElement("data");
		if (StringUtils.isNotBlank(id)) {
			el.setAttribute("id", id);
		}

		el.appendChild(content);
		return el;
	}

	public static String getDefaultEncoding() {
		String defaultJavaCharset;
		try {
			// Uses the file.encoding system property, defaulting to "UTF-8".
			defaultJavaCharset = System.getProperty("file.encoding", "UTF-8");
		} catch (SecurityException sex) {
			// When reading the property is not allowed, a reader on a dummy stream reports the
			// platform's default encoding name instead.
			class NullInputStream extends InputStream {
				public int read() {
					return 0;
				}
			}
			InputStreamReader reader = new InputStreamReader(
					new NullInputStream());
			defaultJavaCharset = reader.getEncoding();
			if (defaultJavaCharset == null) {
				defaultJavaCharset = "UTF-8";
			}
		}
		return defaultJavaCharset;
	}

	public static String saveToSharedFolder(Object content, String tpName) {
		// The file goes under the shared temp directory, in a TP-name folder and a yyyyMMdd folder
		// for the current day. Folders are created when missing.
		String basedir = PropertyUtil.sGetBCSharedTempDir();
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String tmpdir = basedir + File.separator + tpName + File.separator
				+ date;
		File dir = new File(tmpdir);
		boolean created = false;
		if (dir.isDirectory() && dir.exists()) {
			created = true;
		} else {
			created = dir.mkdirs();
		}

		File file = null;
		String fileName = null;
		if (created) {
			try {
				// The file gets a unique name of the form bc.ebXML.<random>.dat. The result is its
				// absolute path, or null when the folders could not be created or the copy failed.
				file = File.createTempFile("bc.ebXML.", ".dat", dir);
				fileName = file.getAbsolutePath();
				FileUtil.copy2File(content, fileName);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return fileName;
	}

	public static String timestamp2String(long millis) {
		// Same UTC ISO-style format as getCurentTime. For example, 1000 gives
		// "1970-01-01T00:00:01.000Z".
		DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		TimeZone zone = TimeZone.getTimeZone("GMT");
		fmt.setTimeZone(zone);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		String timestampstr = fmt.format(cal.getTime());
		return timestampstr;
	}
	
	public static PartInfo verifyAndBuildPayloadInfo(HashMap payloadPartInfo,
			String msg, boolean isXmlDoc) throws ParserConfigurationException,
			SAXException, IOException {

		HashMap partProperties = (HashMap) payloadPartInfo
				.get("PartProperties");
		String href = (String) payloadPartInfo.get("href");
		String description = (String) payloadPartInfo
				.get("Description");
		HashMap schema = (HashMap) payloadPartInfo
				.get("Schema");
		PartInfo partInfo = new PartInfo();
		boolean hasHrefRelatedId = false;
		// The href always starts with "#", so "p1" becomes "#p1". It is checked with the same text
		// search that the file and element lookups use.
		if (href != null) {
			if (!href.startsWith("#")) {
				href = "#" + href;
			}
			partInfo.setHref(href);

			// verify the element with the id is included in the xml doc
			if (isTextXmlExistWithId(msg, null, href)) {
				hasHrefRelatedId = true;
			}

		}

		// For XML documents, an href with no matching id in the message fails with
		// EBMS3RuntimeException. For other documents, the href is set without checking.
		if (isXmlDoc) {
			if (href != null && !hasHrefRelatedId) {
				throw new EBMS3RuntimeException(
						"Counldn't find any element with id:" + href);
			}
		}

		if (description != null) {
			Description des = new Description();
			// Descriptions are always tagged as en-US.
			des.setLang("en-US");
			des.setValue(description);
			partInfo.setDescription(des);
		}

		// A schema is built only when its location is not blank. Version and namespace are added
		// only when not blank. An empty location sets a null schema.
		if (schema != null) {
			Schema sch = null;
			String location = (String) schema
					.get("location");
			if (StringUtils.isNotBlank(location)) {
				sch = new Schema();
				sch.setLocation(location);

				String version = (String) schema
						.get("version");
				if (StringUtils.isNotBlank(version)) {
					sch.setVersion(version);
				}

				String namespace = (String) schema
						.get("namespace");
				if (StringUtils.isNotBlank(namespace)) {
					sch.setNamespace(namespace);
				}
			}
			partInfo.setSchema(sch);
		}

		// Every entry of the nested "Property" map becomes one Property, in the map's iteration
		// order. Without that map, null part properties are set.
		if (partProperties != null) {
			PartProperties partProps = null;
			HashMap properties = (HashMap) partProperties
					.get("Property");

			if (properties != null) {
				partProps = new PartProperties();
				partInfo.setPartProperties(partProps);
				Iterator<Map.Entry<String, String>> iter = (Iterator<Map.Entry<String, String>>) properties
						.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String name = entry.getKey();
					String value = entry.getValue();
					Property prop = new Property();
					prop.setName(name);
					prop.setValue(value);
					partProps.getProperty().add(prop);
				}
			}
			partInfo.setPartProperties(partProps);

		}
		return partInfo;
	}

	public static PartInfo buildAttachmentPartInfo(HashMap partInfoMap) {
		PartInfo partInfo = new PartInfo();
		HashMap partProperties = (HashMap) partInfoMap
				.get("PartProperties");
		String href = (String) partInfoMap.get("href");
		String description = (String) partInfoMap
				.get("Description");
		HashMap schema = (HashMap) partInfoMap
				.get("Schema");
		// A non-blank href always starts with "cid:", so "a1" becomes "cid:a1". A blank href is
		// left unset.
		if (StringUtils.isNotBlank(href)) {
			if (!href.startsWith("cid:")) {
				href = "cid:" + href;
			}
			partInfo.setHref(href);
		}

		if (description != null) {
			Description des = new Description();
			des.setLang("en-US");
			des.setValue(description);
			partInfo.setDescription(des);
		}
		// Schema and property handling follow the same rules as verifyAndBuildPayloadInfo.
		if (schema != null) {
			Schema sch = null;
			String location = (String) schema
					.get("location");
			if (StringUtils.isNotBlank(location)) {
				sch = new Schema();
				sch.setLocation(location);

				String version = (String) schema
						.get("version");
				if (StringUtils.isNotBlank(version)) {
					sch.setVersion(version);
				}

				String namespace = (String) schema
						.get("namespace");
				if (StringUtils.isNotBlank(namespace)) {
					sch.setNamespace(namespace);
				}
			}
			partInfo.setSchema(sch);
		}

		if (partProperties != null) {
			PartProperties partProps = null;
			HashMap properties = (HashMap) partProperties
					.get("Property");

			if (properties != null) {
				partProps = new PartProperties();
				partInfo.setPartProperties(partProps);
				Iterator<Map.Entry<String, String>> iter = (Iterator<Map.Entry<String, String>>) properties
						.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String name = entry.getKey();
					String value = entry.getValue();
					Property prop = new Property();
					prop.setName(name);
					prop.setValue(value);
					partProps.getProperty().add(prop);
				}
			}
			partInfo.setPartProperties(partProps);
		}
		return partInfo;
	}

	public static Object getPartInfoByCID(String cid, HashMap partInfos) {
		// Returns the first part info whose "href" equals cid exactly, without removing it, or
		// null. Entries that are not maps are skipped.
		Iterator iter = partInfos.values().iterator();
		while (iter.hasNext()) {
			Object partInfoObj = iter.next();
			if (partInfoObj instanceof HashMap) {
				HashMap partInfo = (HashMap) partInfoObj;
				String pHref = (String) partInfo
						.get("href");
				if (StringUtils.equals(cid, pHref)) {
					return partInfo;
				}
			}
		}
		return null;
	}

	public static void printDocument(Document doc, OutputStream out)
			throws IOException, TransformerException {

		// Writes the document as indented UTF-8 XML with a declaration, using a four-space indent
		// amount.
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

		transformer.transform(new DOMSource(doc), new StreamResult(
				new OutputStreamWriter(out, "UTF-8")));
	}
        
        public static OutputStream printDocument(Document doc)
			throws IOException, TransformerException {
                // Same output settings as the stream version, but the bytes are collected in
                // memory and the buffer itself is returned.
                ByteArrayOutputStream out = new ByteArrayOutputStream( );
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

		transformer.transform(new DOMSource(doc), new StreamResult(
				new OutputStreamWriter(out, "UTF-8")));
                return out;
	}
	
	public static String removeXmlEncoding(String msg) {
		// Only a leading XML declaration is changed. Each whitespace-separated token containing
		// "encoding=" is dropped. For example, <?xml version="1.0" encoding="UTF-8"?><a/> becomes
		// <?xml version="1.0" ?><a/>.
		if (msg.startsWith("<?")) {
			int endIndex = msg.indexOf("?>");
			if (endIndex > 0) {
				String tail = msg.substring(endIndex);
				String header = msg.substring(0, endIndex);
				String[] headerParts = header.split("\\s+");
				header = "";
				for (int i = 0, len = headerParts.length; i < len; i++) {
					String part = headerParts[i];
					if (!part.contains("encoding=")) {
						header += part + " ";
					}
				}
				msg = header + tail;
			}
		}
		return msg;
	}


}

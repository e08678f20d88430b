/*
 * Static helpers for the ebXML runtime. They match an incoming service, service type and action
 * code to a configured operation and action. They read protocol properties, map generic processing
 * states to ebXML audit states and their text, and write audit and non-repudiation log entries.
 * They also build the request, response, acknowledgement and advisory data that goes to private
 * processes. Most methods read from a MessageContext or EBXMLTransactionContext and look up the
 * business agreement and ebXML protocol binding in the repository held by RuntimeBootstrap. Both
 * auditLog overloads work out state, status, description and host and partner identity, then hand
 * off to baseAuditLog, which fills the shared audit context and entry and writes them. The
 * get*Description methods cache the internationalizer they use in a static field.
 */
package com.tibco.ax.ebxml.util;

import com.tibco.ax.ebxml.EBXMLException;
import com.tibco.ax.ebxml.bo.EBXMLAdvisory;
import com.tibco.ax.ebxml.bo.EBXMLInitiatorResponse;
import com.tibco.ax.ebxml.bo.EBXMLResponderAck;
import com.tibco.ax.ebxml.bo.EBXMLResponderRequest;
import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessageFactory;
import com.tibco.ax.ebxml.hibernate.EBXMLHibernation;
import com.tibco.ax.ebxml.hibernate.MessageHibernation;
import com.tibco.ax.ebxml.messages.EBXMLMessages;
import com.tibco.ax.ebxml.opinfo.EBXMLAction;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLAuditTransactionContext;
import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.EBXMLRuntimeException;
import com.tibco.ax.ebxml.runtime.exception.InternalErrorException;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgReplyContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMsgContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext;
import com.tibco.ax.ebxml.status.IStatusAccess;
import com.tibco.ax.ebxml.status.StatusDBAccess;
import com.tibco.ax.ebxml.status.StatusTransEntry;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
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
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.msgs.IIntler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * Implements the two constant interfaces so their constants can be used here without
 * qualification; every member is static, so the class is only used through its static methods.
 */
public class EBXMLUtil implements EBXMLConstants, RuntimeConstants
{
	/**
	 * Cached internationalizer; it stays null until the first get*Description call stores the
	 * result of getI18N here, and later calls reuse it.
	 */
	private static IIntler ebxmlI18N = null;
	/**
	 * Returns the cached internationalizer or, while none is cached, a fresh one from the utility
	 * factory; it does not store the result itself, the get*Description callers do.
	 */
	private static IIntler getI18N()
	{
		if(ebxmlI18N == null)
			return UtilFactory.dft().getInternationalizer();
		else 
			return ebxmlI18N;
	}
	
	/**
	 * Marker appended by baseAuditLog when it cuts a description to the 255-character column
	 * limit; its 9 characters are counted inside that limit.
	 */
	private static final String MORE = "<MORE>...";
	/**
	 * Placeholder written into audit fields, advisories and URLs when the real value is missing.
	 */
	private static final String UNKNOWN = "<Unknown>";
	/**
	 * Description written to the audit entry when none is given.
	 */
	private static final String NONE = "<None>";

	/**
	 * Looks the context's operation ID up in its own config reader and returns that operation's
	 * type string, or null when the ID is not configured.
	 */
	public static String getOperationType(MessageContext mMessageContext)
	{
		IConfigReader configReader = mMessageContext.getConfigReader();
		String operationID = mMessageContext.getOperationID();
		IOperationInfo opInfo = configReader.getOperationById(operationID);
		if (opInfo != null)
		{
			return opInfo.getOperationType();
		}
		return null;
	}
	
	/**
	 * Reads a boolean from a property definition (its default value) or a property value (its
	 * value); if the object is both, the value wins because it is checked second. Null or any
	 * other type gives defv. For example a value of "TRUE" gives true, while "yes" or "1" gives
	 * false, because only a case-insensitive "true" counts.
	 */
	public static boolean sGetBoolean(Object o, boolean defv)
	{
		Object obj = null;
		if (o instanceof IPropertyDefinition) obj = ((IPropertyDefinition) o).getDefaultValue();
		if (o instanceof IPropertyValue) obj = ((IPropertyValue) o).getValue();
		return (obj == null) ? defv : "true".equalsIgnoreCase(obj.toString());
	}
	
	/**
	 * Same lookup as sGetBoolean but returns the value's toString, or defv when there is no value.
	 */
	public static String sGetString(Object o, String defv) 
	{
		Object obj = null;
		if (o instanceof IPropertyDefinition) obj = ((IPropertyDefinition) o).getDefaultValue();
		if (o instanceof IPropertyValue) obj = ((IPropertyValue) o).getValue();
		return (obj == null) ? defv : obj.toString();
	}

	/**
	 * Same lookup, parsed with Integer.parseInt; a value that is not a plain decimal integer, such
	 * as " 5" or "5.0", throws NumberFormatException instead of falling back to defv.
	 */
	public static int sGetInt(Object o, int defv)
	{
		Object obj = null;
		if (o instanceof IPropertyDefinition) obj = ((IPropertyDefinition) o).getDefaultValue();
		if (o instanceof IPropertyValue) obj = ((IPropertyValue) o).getValue();
		return (obj == null) ? defv : Integer.parseInt(obj.toString());
	}
	
	/**
	 * Raw form of the same lookup: the default value of a definition, the value of a property
	 * value, or null for anything else.
	 */
	public static Object sGet(Object o)
	{
		Object obj = null;
		if (o instanceof IPropertyDefinition) obj = ((IPropertyDefinition) o).getDefaultValue();
		if (o instanceof IPropertyValue) obj = ((IPropertyValue) o).getValue();
		return obj;
	}

    /**
     * True only for null or a zero-length string; a string of blanks counts as having a value.
     */
    public static final boolean hasNoValue(String szBuf)
    {
        if (szBuf == null || szBuf.length() == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Exact negation of hasNoValue.
     */
    public static final boolean hasValue(String szBuf)
    {
        if (szBuf == null || szBuf.length() <= 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Looks only for the space character; tabs and other whitespace do not count, and null or
     * empty input gives false.
     */
    public static final boolean hasSpaces(String szBuf)
    {
        int ind;

        if (!hasValue(szBuf))
        {
            return false;
        }
        ind = szBuf.indexOf(" ");
        if (ind < 0)
            return false;
        else
            return true;
    }

    /**
     * Wraps resolveWhatActionToUse. When an action matches, it builds an EBXMLOperationInfo from
     * that action's operation path and the given direction, with the last flag true only when the
     * action type name is "request". It returns null, not an exception, when no action matches.
     */
    public static EBXMLOperationInfo resolveWhatOperationToUse(IConfigReader configReader, IParticipant sender,
    		IParticipant receiver, String serviceType, String service, String actionCode, int direction)
    	throws EBXMLException
    {

    	// Any EBXMLException about a missing or invalid agreement or a missing grammar comes from
    	// this call and passes through unchanged.
    	IActionInfo ai = resolveWhatActionToUse(configReader, sender, receiver, serviceType, service, actionCode);
    	if (ai==null) {
    		return null;
    	}
    	EBXMLOperationInfo opInfo = new EBXMLOperationInfo(sender, receiver,
    			ai.getOperation().getPath(), direction, "request".equals(ai.getActionTypeName()));

    	return opInfo;
    }
    
	/**
	 * Decides whether the ebXML binding between the two participants allows an inbound transport
	 * that fits the given message transport type name. It throws InternalErrorException when the
	 * agreement, binding or view is missing, and returns false when no allowed transport fits.
	 */
	public static boolean checkTransport(String msType, IParticipant sender, IParticipant receiver)
	{
		IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
		
		// get current configuration and set down
		IBizAgreement ba = repo.getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(
				sender, receiver);
		// The agreement may carry several protocol bindings; only the one named "ebXML" is
		// consulted.
		IProtocolBinding pb = (ba == null) ? null : ba.getBindingByName("ebXML");
		
		// the host's view holds the transports it takes messages on; a signal or response to the
		// host's own message carries the participants of its transaction, the host first
		IProtocolBindingView view = (pb == null) ? null : pb.getView(
				receiver.getFlavor() == BCParticipantCategory.PARTNER ? sender : receiver);
		// A missing agreement, a missing binding and a missing view all end in this same
		// exception, because each null carries through the conditional lookups above.
		if (view == null) {
			throw new InternalErrorException("Error.EBXMLUtil.MissingAgrOrPro");
		}
		
		// The map's keys are the transport type names the view accepts inbound; only the keys are
		// read, the values are ignored.
		Map ibTrMap = view.getAllowedInboundTransports();
		if (ibTrMap == null) {
			throw new InternalErrorException("Error.EBXMLUtil.MissingTransport");
		}
		// Null key set is treated as a fatal configuration error with status 500 rather than as
		// "no transports".
		Set keySet = ibTrMap.keySet();
		if(keySet == null){
			String errorMsg = "Fatal error while retrieving allowed inbound transports for partner '"
				+ sender.getName() + "', key set is null";
			throw new InternalErrorException("500",errorMsg);
		}
		Iterator enabledTrs = keySet.iterator();
		if (enabledTrs != null)
		{
			String confTrType = null;
			while (enabledTrs.hasNext())
			{
				confTrType = (String) enabledTrs.next();
				// Table from message transport type to allowed transport: AS2_HTTP and HTTP both
				// need HTTP, AS2_HTTPS and HTTPS need HTTPS, AS1 and EMAIL need SMTP, and FTP is
				// satisfied by any of SSHFTP, FTPS or FTP. For example msType "FTP" with only FTPS
				// allowed returns true on that key. The method returns at the first key that fits.
				if (((msType.equals("AS2_HTTP") && confTrType.equals(BCTransportType.HTTP.toString()))
					|| 
					(msType.equals("AS2_HTTPS") && confTrType.equals(BCTransportType.HTTPS.toString()))
					||
					(msType.equals("HTTP") && confTrType.equals(BCTransportType.HTTP.toString()))
					|| 
					(msType.equals("HTTPS") && confTrType.equals(BCTransportType.HTTPS.toString()))
					||
					(msType.equals("HTTPSCA") && confTrType.equals(BCTransportType.HTTPSCA.toString()))
					||
					(msType.equals("AS1") && confTrType.equals(BCTransportType.SMTP.toString()))
					||
					(msType.equals("EMAIL") && confTrType.equals(BCTransportType.SMTP.toString()))
					||
					(msType.equals("FILE") && confTrType.equals(BCTransportType.FILE.toString()))
					||
					(msType.equals("FTP") && confTrType.equals(BCTransportType.SSHFTP.toString()))
					||
					(msType.equals("FTP") && confTrType.equals(BCTransportType.FTPS.toString()))
					||
					(msType.equals("FTP") && confTrType.equals(BCTransportType.FTP.toString())) ))
				{
					return true;
				}
			}
		}
		// Reached when no allowed transport fits or when msType is not one of the names in the
		// table above.
		return false;
	}
	/**
	 * Reports the binding's allow-all-operations flag. It returns false whenever the agreement,
	 * the ebXML binding or the sender's view of it is missing, even if allow-all is set.
	 */
	public static boolean isAllowAll(IParticipant sender, IParticipant receiver, String serviceType, String service,
    		String actionCode)
	{
		IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
		
		//get current configuration and set down
		IBizAgreement ba = repo.getPProfileStore()
					.getBizAgreementCatalog().getAgreementByParticipants(sender, receiver);
		IProtocolBinding pb = (ba != null) ? ba.getBindingByName("ebXML") : null;

		//The check for pb==null is not necessary since in that case pbv = null
		IProtocolBindingView pbv = (pb != null) ? pb.getView(sender) : null;
		if (pbv == null) {
			return false;
		}
		// The flag comes from the binding itself, not from the sender's view; the view is only
		// used as a presence check.
		boolean allowAll = pb.isAllowAllOps();
	
		return allowAll;
	}
	
	/**
	 * Finds the private signing key for an outgoing message. Inbound contexts use the outbound
	 * document-exchange settings for the reply, and sync-reply contexts use the host binding
	 * view's outbound exchange. Any other context type leaves dInfo null, and BCConfigHelper is
	 * still called with that null.
	 */
	public static PrivateKey getSigningKey(MessageContext mMessageContext)
	{
        //get current configuration and set down
		IDocExchange dInfo = null;
		if ( mMessageContext instanceof IBMessageContext )
		{
			dInfo = BCConfigHelper.getOBDocExchangeInfo( (IBMessageContext) mMessageContext );
		}
		else if( mMessageContext instanceof EBXMLSyncReplyContext)
		{
			IProtocolBindingView pview = BCConfigHelper.getIBHostProtocolBindingView( mMessageContext );

			if (pview != null)
			{
				dInfo = pview.getOutboundDocExchange();
			}
		}
        // Returns null when the helper finds no signing credential for the chosen exchange
        // settings.
        IPrivateKeyCredential privateKeyCredential = BCConfigHelper.getSigningKey( dInfo );
        if ( privateKeyCredential != null )
        {
			return privateKeyCredential.getSigningKey();
		}
		return null;
	}
	
	/**
	 * Mirrors getSigningKey but fetches the partner's encryption certificate credential. It
	 * returns the certificate as a plain Object, or null when no credential is configured.
	 */
	public static Object getEncryptionCert(MessageContext mMessageContext)
	{	
		Object tpCert = null;
		
        //get current configuration and set down
		IDocExchange dInfo = null;
		if ( mMessageContext instanceof IBMessageContext )
		{
			dInfo = BCConfigHelper.getOBDocExchangeInfo( (IBMessageContext) mMessageContext );
		}
		else if (mMessageContext instanceof EBXMLSyncReplyContext)
		{
			IProtocolBindingView pview = BCConfigHelper.getIBHostProtocolBindingView( mMessageContext );
			if ( pview != null )
			{
				dInfo = pview.getOutboundDocExchange();
			}
		}
        ICertificateCredential tpCredential = BCConfigHelper
        														.getOBTPCertificate( dInfo );
        if ( tpCredential != null )
        {
        	tpCert = tpCredential.getCert();        	
        }
		return tpCert;
	}
	
	/**
	 * Two-pass search for the action that an incoming service, service type and action code refer
	 * to. The first pass covers only the operations bound in the sender's view. The second runs
	 * only when allow-all is set and the first found nothing, and it walks the whole ebXML grammar
	 * tree. Returns null when neither pass matches.
	 */
	public static IActionInfo resolveWhatActionToUse(IConfigReader configReader, IParticipant sender,
	    IParticipant receiver, String serviceType, String service, String actionCode)
    	throws EBXMLException
    {
		// A null service type becomes empty, so the equality tests below cannot hit null and only
		// match an operation whose configured service type equals the empty string.
		if (serviceType == null)
			serviceType = "";
        // Agreement, binding and view are resolved the same way as in checkTransport, but here the
        // view is always the sender's.
        IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();

        // get current configuration and set down
        IBizAgreement ba = repo.getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(sender, receiver);
        IProtocolBinding pb = (ba == null) ? null : ba.getBindingByName("ebXML");

        // The check for pb==null is not necessary since in that case pbv = null
        IProtocolBindingView pbv = (pb == null) ? null : pb.getView(sender);
        // The agreement's validity window is checked before the view, so an expired or
        // not-yet-valid agreement fails with a message naming the sender as partner and the
        // receiver as host.
        if (!checkBizAgreement(ba))
            throw new EBXMLException("Partner: " + sender.getName() + ", and Host: "
                + receiver.getName() + ", do not have a valid Business Agreement");
        if (pbv == null)
        {
            throw new EBXMLException("Error.EBXMLUtil.MissingAgrOrPro");
        }
        // The binding's allow-all flag decides whether the grammar-wide second pass may run.
        boolean allowAll = pb.isAllowAllOps();
        Map ops = pbv.getAllOperations();

        // With no bound operations and allow-all off there is nothing to search, so the method
        // gives up at once.
        if (MiscUtil.isEmptyMap(ops) && !allowAll)
            return null;

        // find out what operation (and action) this is

        IOperationInfo oi = null;
        IActionInfo ai = null;
        IOperationBinding ob;
        IPropertyValue oiService;
        IPropertyValue oiServiceType;
        if (ops != null)
        {
            Iterator it = ops.values().iterator();
            while (it.hasNext())
            {
                ob = (IOperationBinding) it.next();
                oi = ob.getOperation();
                // A candidate must first have an action with this code; only then are its service
                // and service type compared.
                ai = oi.getActionByCode(actionCode);
                if (ai != null)
                {
                    oiService = (IPropertyValue) oi.getProperties().get("Service Infomation.service");
                    oiServiceType = (IPropertyValue) oi.getProperties().get("Service Infomation.serviceType");
                    // Service must always match. Service type is skipped when the relaxed inbound
                    // service-type property is on. For example, action "A", service "S", type "T"
                    // against an operation with action A, service S and type "U" matches only in
                    // relaxed mode.
                    if (service.equals(oiService.getValue())
                        && (sIsIBServiceTypeCheckRelaxed(configReader) || serviceType.equals(oiServiceType.getValue()))) // test for relax mode
                        // If we are here, we have
                        // found the operation and action
                        // we are looking for
                        break;
                    else
                        ai = null; // keep on looking
                }
            }
        }

        // If we haven't found it yet and allowAll is set then we have to keep looking through
        // the whole ebxml protocol tree looking for an operation that matches our actionCode

        if (ai == null && allowAll)
        {

            // Resets the operation left over from the first pass before walking the grammar.
            oi = null;
            // The second pass needs the ebXML grammar in the operation store; without it an
            // EBXMLException is thrown rather than returning null.
            IProtocolGrammar pg = repo.getOperationStore().getGrammarByName("ebXML");
            if (pg == null)
            {
                throw new EBXMLException(EBXMLMessages.getString("Error.EBXMLOperationDesc.UnableToLocateGrammar",
                    "ebXML"));
            }
            IInterfaceDir root = pg.getRootDir();
            if (root == null)
            {
                throw new EBXMLException(EBXMLMessages
                    .getString("Tracer.Warn.EBXMLOperationDesc.FailedToLoadOperation"));
            }
            // Operations are read only from directories exactly three levels below the grammar
            // root; operations stored at any other depth are never found by this pass.
            Iterator orgIt = root.getDirs().values().iterator();
            while(orgIt.hasNext()){
                IInterfaceDir organzationDir = (IInterfaceDir) orgIt.next();
                Iterator processIt = organzationDir.getDirs().values().iterator();
                while(processIt.hasNext()){
                    IInterfaceDir processDir = (IInterfaceDir) processIt.next();
                    Iterator versionIt = processDir.getDirs().values().iterator();
                    while(versionIt.hasNext()){
                        IInterfaceDir versionDir = (IInterfaceDir) versionIt.next();
                        Iterator opIt = versionDir.getOperations().values().iterator();
                        while(opIt.hasNext()){
                            oi = (IOperationInfo) opIt.next();
                            ai = oi.getActionByCode(actionCode);
                            if (ai != null)
                            {
                                // Same service and service-type rule as the first pass; the first
                                // match in the maps' iteration order is returned directly.
                                if (service.equals(((IPropertyValue)oi.getProperties().get("Service Infomation.service")).getValue())
                                    && (sIsIBServiceTypeCheckRelaxed(configReader) || serviceType.equals(((IPropertyValue)oi.getProperties().get("Service Infomation.serviceType")).getValue())))
                                    return ai;	// We found the operation and action we were looking for
                                else
                                    ai = null; // keep on looking
                            }
                        }
                    }
                }
            }
        }
        // Either the match from the first pass or null, since the second pass returns as soon as
        // it matches.
        return ai;
    }
	
	/**
	 * Reads a whole file into memory. A null mode reads text with the platform default charset.
	 * "binary" in any letter case returns a byte array. Any other string is used as a charset
	 * name, and an unknown charset becomes a RuntimeException.
	 */
	public static Object readFile(String file, String encodingOrBinary)
	    throws java.io.IOException
	{
		// if no encodingOrBinary is specified, assumed it is ASCII text file
		// if "binary" is specified, return binary data
		// for any other string, it is treated as the encoding type
		
		if (encodingOrBinary == null)
		{
			// FileReader decodes with the platform default charset, so the result can differ
			// between machines for non-ASCII content.
			FileReader fr = new FileReader(file);
			char [] carray = new char[4096];
			int n;
			StringBuffer sb = new StringBuffer(4096);
			
			try
			{
				// A read into a non-empty buffer returns -1 only at end of file, so the loop stops
				// there; text is gathered in chunks of up to 4096 characters.
				while ((n = fr.read(carray)) > 0)
				{
					sb.append(carray, 0, n);
				}
			}
			finally
			{
				fr.close();
			}
			
			return sb.toString();
		}
		else if (encodingOrBinary.equalsIgnoreCase("binary"))
		{
			// The stream is closed in the finally block even if a read fails; the byte buffer
			// needs no real closing.
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte [] barray = new byte[4096];
			int n;
			
			try
			{
				while ((n = fis.read(barray)) > 0)
				{
					bos.write(barray, 0, n);
				}
			}
			finally
			{
				fis.close();
			}
			bos.close();
			
			return bos.toByteArray();
		}
		else // any other string is treated as the encoding type
		{
			Reader reader = null;
			FileInputStream fis = null;
			
			try
			{
				fis = new FileInputStream(file);
				// An unknown charset name makes this constructor throw
				// UnsupportedEncodingException, which the catch below turns into an unchecked
				// RuntimeException carrying the charset error text.
				reader = new InputStreamReader(fis, encodingOrBinary);

				char [] carray = new char[4096];
				int n;
				StringBuffer sb = new StringBuffer(4096);
				
				while((n = reader.read(carray)) > 0)
				{
					sb.append(carray, 0, n);
				}
				// The reader is closed on the normal path only; the finally block closes the
				// underlying file stream on every path, including failures.
				reader.close();
				
				return sb.toString();
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				throw new RuntimeException("Unsupported encoding met: " + e.getMessage());
			}
			finally
			{
				if (fis != null)
					fis.close();
			}
		}
	}
	
	/**
	 * Case-insensitive membership test. A blank s, or a null or empty group, always gives false.
	 * For example "ack_from_tp" is a member of a group containing "ACK_FROM_TP".
	 */
	public static boolean memberOf(String s, String[] group)
	{
		if (StringUtils.isNotBlank(s) && !MiscUtil.isEmptyArray(group))
		{
			for (int i = 0; i < group.length; i++)
			{
				if (s.equalsIgnoreCase(group[i]))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Decides whether a state is logged for non-repudiation. With status ERROR, every state except
	 * the two listed qualifies. Otherwise only the listed sent and received request, response,
	 * receipt and ack states, with or without the DUP_ prefix, qualify. For example status PENDING
	 * with state PACKAGED_REQUEST gives false.
	 */
	public static boolean includeNREntry(String state, String status)
	{
		// determine if the state need to be logged into NR table
		if ("ERROR".equalsIgnoreCase(status))
		{
			return (!EBXMLUtil.memberOf(state,
			        new String[] {"HTTP_FAILURE","EBXML_TERMINATED"}));
		}
		else
		{
			boolean storeMsg = EBXMLUtil.memberOf(state,
			        new String[] {"REQUEST_SENT_TO_TP", "DUP_REQUEST_SENT_TO_TP",
			        "RESPONSE_SENT_TO_TP", "DUP_RESPONSE_SENT_TO_TP",
			        "REQUEST_FROM_TP", "DUP_REQUEST_FROM_TP",
			        "RESPONSE_FROM_TP", "DUP_RESPONSE_FROM_TP",
			        "RECEIPT_FROM_TP", "DUP_RECEIPT_FROM_TP",
			        "RECEIPT_SENT_TO_TP", "DUP_RECEIPT_SENT_TO_TP",
			        "ACK_SENT_TO_TP", "DUP_ACK_SENT_TO_TP",
			        "ACK_FROM_TP", "DUP_ACK_FROM_TP"});
			return storeMsg;
		}
	}

	/**
	 * Writes a non-repudiation record for the current message when the state, the operation's NR
	 * settings and the transaction's NR switch all call for it. The message body is read from a
	 * file reference or taken in memory. A failed write is retried once with a plain audit
	 * context, and a second failure is rethrown.
	 */
	public static void setupNR(String state, String status, String description, MessageContext msgC,
	                           BCTrace trace, boolean hostInitiates, EBXMLSyncReplyContext syncReply)
	    throws Exception
	{

		// The status argument only drives these early exits; the state check below uses the status
		// stored in the audit entry instead.
		if (status.equals("ERROR") || status.equals("COMPLETED"))
		{
			return;
		}

		if (msgC == null)
		{
			return;
		}

		// determine if the state need to be logged into NR table

		AuditTransactionEntry entry = msgC.getAuditEntry();
		// includeNREntry sees the audit entry's status, so its ERROR branch applies only when that
		// stored status is ERROR while the status argument is not.
		if (!includeNREntry(state, entry.getStatus()))
			return;

		EBXMLTransactionContext ebxmlTrans = (EBXMLTransactionContext) msgC
		    .getCurrentTransactionContext();

		boolean nrEnable = ebxmlTrans.isNrEnabled();

		EBXMLOperationInfo opInfo = ((EBXMLTransactionContext) msgC.getCurrentTransactionContext())
		    .getOperationInfo();

		EBXMLAction requestAction = opInfo.getRequestAction();
		boolean requestRequireNr = requestAction.isRequireNr();
		String requestRequireNrAck = requestAction.getRequireNrAck();
		boolean requestRequireNrReceipt = requestAction.isRequireNrReceipt();
		// Response settings keep these "off" defaults unless the operation type is
		// requestResponse, so one-way operations never log responses for NR.
		boolean responseRequireNr = false;
		String responseRequireNrAck = "never";
		boolean responseRequireNrReceipt = false;
		String opType = opInfo.getOperationType();
		if (opType.equals("requestResponse"))
		{
			EBXMLAction responseAction = opInfo.getResponseAction();
			responseRequireNr = responseAction.isRequireNr();
			responseRequireNrAck = responseAction.getRequireNrAck();
			responseRequireNrReceipt = responseAction.isRequireNrReceipt();
		}

		// indicate if NR need to be stored into DB. Let's start
		// with false as safe as possible
		boolean ok = false;
		// Requests sent to and received from the partner use the request action's NR flag, and the
		// response states below use the response action's flag; any other state leaves ok false.
		if ("REQUEST_SENT_TO_TP".equals(state) || "DUP_REQUEST_SENT_TO_TP".equals(state))
		{
			ok = requestRequireNr;
		}

		if ("RESPONSE_SENT_TO_TP".equals(state) || "DUP_RESPONSE_SENT_TO_TP".equals(state))
		{
			ok = responseRequireNr;
		}

		if ("REQUEST_FROM_TP".equals(state) || "DUP_REQUEST_FROM_TP".equals(state))
		{
			ok = requestRequireNr;
		}

		if ("RESPONSE_FROM_TP".equals(state) || "DUP_RESPONSE_FROM_TP".equals(state))
		{
			ok = responseRequireNr;
		}

		if (ebxmlTrans != null)
		{
			// Receipts follow the request or response action's receipt flag, depending on whether
			// the transaction is processing the request side.
			if ("RECEIPT_FROM_TP".equals(state) || "RECEIPT_SENT_TO_TP".equals(state)
			        || "DUP_RECEIPT_SENT_TO_TP".equals(state) || "DUP_RECEIPT_FROM_TP".equals(state))
			{
				if (ebxmlTrans.isProcessRequest())
				{
					ok = requestRequireNrReceipt;
				}
				else
				{
					ok = responseRequireNrReceipt;
				}
			}

			if ("ACK_FROM_TP".equals(state) || "ACK_SENT_TO_TP".equals(state)
			        || "DUP_ACK_SENT_TO_TP".equals(state) || "DUP_ACK_FROM_TP".equals(state))
			{
				// Acks are only logged when the ack was both requested and signed.
				ok = ebxmlTrans.isAckSigned() && ebxmlTrans.isAckRequested();
			}
		}

		// The transaction-wide NR switch overrides every per-state decision. Example: state
		// DUP_RESPONSE_FROM_TP with the response action requiring NR writes a record only if this
		// switch is also on.
		ok = ok && nrEnable;

		if (!ok)
		{
			// do nothing
			return;
		}

		NRTransactionEntry nr = DbAccessFactory.createNRTransactionEntry();
		ILogAccess log = msgC.getAuditHandle();
		MessageData msgData = msgC.getBusinessMsg().getMessage();
		Object binData = null;
		// A message held as a file reference is opened as a stream. If opening fails, the file
		// name string is logged as the NR data instead and the error is traced, so the write still
		// goes ahead.
		if (msgData.isMsgAReference())
		{
			String fileName = msgData.getMsgReference();
			try
			{
				binData = new BufferedFileInputStream(fileName, false);
			}
			catch (Exception ex)
			{
				binData = fileName;
				String errorMsg = "Error NR Log in get Message Reference " + ", details: "
				        + ex.getMessage();
				trace.error(errorMsg);
				trace.error(ex);
			}
		}
		else
		{
			binData = msgData.getMessage();
		}
		try
		{
		// Nothing is written when the context has no audit handle or no data was found.
		if (log != null && binData != null)
		{
			String messageId = msgC.getMessageID();
			if (msgC instanceof EBXMLOBMsgContext) { 
				// use message in msgcontext.
			}
			// Inbound ebXML contexts prefer their current message ID when it is set, so the record
			// carries the ID of the message actually being processed.
			if (msgC instanceof EBXMLIBMsgContext)
			{
				String tempMsgId = ((EBXMLIBMsgContext) msgC).getCurrentMessageID();
				if (tempMsgId != null)
				{
					messageId = tempMsgId;
				}
			}
			if (msgC instanceof IBMsgReplyContext)
			{
			}
			nr.setMessageID(messageId);
			nr.setMessage(binData);

			AuditTransactionContext audit = msgC.getAuditContext();
            // The first write uses the context's own audit context. If it throws, the error is
            // traced and the write is retried once with a plain AuditTransactionContext built from
            // the same context ID. A second failure is traced with the audit summary and rethrown
            // to the caller.
            try {
                log.nrLog(audit, nr);
            } catch (Exception e) {

                try {
                    trace.error(e);
                    audit = getNRTransactionContext(msgC.getAuditContext());
                    log.nrLog(audit, nr);
                } catch (Exception e1) {
                    trace.error("Failed to NR: " + auditInfo(audit));
                    throw e1;
                }
            }
		}

		}
		finally
		{
		// Runs on every path, so a stream opened for a file reference is closed even when the NR
		// write throws; close errors are only traced.
		if (binData != null && binData instanceof BufferedFileInputStream)
		{
			try
			{
				((BufferedFileInputStream)binData).close();
			}
			catch (Exception e)
			{
				String errorMsg = "Error close BufferedFileInputStream in NRLog, details: " + e.getMessage();
				trace.error(errorMsg);
				trace.error(e);
			}
		}
		}
	}

    /**
     * Builds a one-line summary of the audit context's identity fields for error traces; it
     * returns an empty string for a null context.
     */
    private static String auditInfo(AuditTransactionContext audit) {
        StringBuffer bf = new StringBuffer(1024);
        if (audit != null) {
            bf.append("Installation= ").append(audit.getInstallationName())
                .append(",").append("Protocol= ").append(
                audit.getProtocolName()).append(",").append("Version= ").append(
                audit.getProtocolVersion()).append("Host= ").append(
                audit.getHostName()).append(",").append("Host= ")
                .append(audit.getHostDomain()).append("/").append(
                audit.getHostID()).append(",").append("TP= ").append(
                audit.getTPName()).append(",").append("TP= ")
                .append(audit.getTPDomain()).append("/").append(
                audit.getTPID()).append(",").append("OP= ").append(
                audit.getOperationID()).append(",").append("Mode= ").append(
                audit.getUsageMode()).append(",").append("State= ").append(
                audit.getState()).append(",").append("Status= ").append(
                audit.getStatus()).append(",").append("HostInit= ").append(
                audit.getHostInitiates()).append(",");
        }
        return bf.toString();
    }
	/**
	 * Delegates to the MIME layer so ebXML message IDs share that layer's RFC 2822 style.
	 */
	public static String getRFC2822MsgID()
	{
		return BCMimeMessage.getRFC2822MsgID();
	}

	/**
	 * Returns the content of an attachment as a byte[], or a File if the attachment only has a
	 * file reference. Xml content is not parsed.
	 * 
	 * @param attachment
	 * @return Object
	 */
	@SuppressWarnings("unchecked")
    public static Object inferContent(HashMap attachment)
	{
		// Starts from an empty array, which is returned when neither key is present. It is also
		// returned when "content" holds some type other than byte[] or String; in that case
		// "fileReference" is not looked at.
		byte[] content = new byte[0];
		if (attachment.get("content") != null)
		{
			Object obj = attachment.get("content");
			if (obj instanceof byte[])
				content = (byte[])obj;
            else if (obj instanceof String)
            {
                // String content is encoded with the platform default charset.
                content = ((String) obj).getBytes();
            }
		}
		else if (attachment.get("fileReference") != null)
		{
			// A file reference that is not a String throws ClassCastException here; it is printed
			// and the empty array is returned.
			try
			{
				return new File((String) attachment.get("fileReference"));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return content;
	}

	/**
	 * infer the content type of a attachment
	 * 
	 * @param attachment
	 * @return String
	 */
	@SuppressWarnings("unchecked")
    public static String inferContentType(HashMap attachment)
	{
		// try to infer the content type
		String cType = (String) attachment.get("content-type");
		// An explicit, non-blank "content-type" entry always wins; inference runs only when it is
		// missing or blank.
		if (org.apache.commons.lang.StringUtils.isBlank(cType))
		{
			try
			{
				// Inline content takes precedence over a file reference, matching the order used
				// by inferContent.
				if (attachment.get("content") != null)
				{
					Object attachmentContent = attachment.get("content");
					if (attachmentContent instanceof String)
					{
						cType = RuntimeUtils.sInferContentType(((String) attachmentContent)
						        .getBytes());
					}
					else if (attachmentContent instanceof byte[])
					{
						cType = RuntimeUtils.sInferContentType((byte[]) attachmentContent);
					}
				}
				else if (attachment.get("fileReference") != null)
				{
					// For a file reference the type is inferred from the file itself, so an
					// IOException is possible; it is printed and cType stays blank.
					File f = new File((String) attachment.get("fileReference"));
					cType = RuntimeUtils.sInferContentType(f);
				}
			}
			catch (java.io.IOException ex)
			{
				ex.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return cType;
	}

	/**
	 * Builds a file-like name from the subtype of a MIME type. For example index 2 with
	 * "application/xml" gives "attachment2.xml". A type with no slash gives just "attachment",
	 * without the index.
	 */
	public static String getAttachmentName(int index, String contentType)
	{
		String attachment = "attachment";
		String[] parts = org.apache.commons.lang.StringUtils.split(contentType, "/");
		if (parts.length > 1)
		{
			attachment = attachment + index + "." + parts[1];
		}
		return attachment;
	}

	/***************************************************************************
	 * Gets the log description from the I18N for the given log code and parameters.
	 * 
	 * @param msgCode The specified log code
	 * @param params The message parameters.
	 * @return String The log description
	 **************************************************************************/
	public static String getLogDescription(String msgCode, String[] params)
	{
		String logDesc = "";
		// Stores the internationalizer in the static cache so later calls skip the factory lookup.
		ebxmlI18N = getI18N();
		if (params != null && params.length > 0)
		{
			// Escapes the caller's array in place, so its elements are changed after the call;
			// only non-empty parameter arrays take this path.
			preProcessStr(params);
			logDesc = ebxmlI18N.getAuditMsg("EBXMLAudit", msgCode, params);
		}
		else
		{
			logDesc = ebxmlI18N.getAuditMsg("EBXMLAudit", msgCode);
		}
       
		return logDesc;
	}

	/**
	 * Looks the code up in the "EBXMLError" bundle, escaping non-empty parameters in place first;
	 * a null or empty array uses the lookup without parameters.
	 */
	public static String getErrorDescription(String errorCode, String[] params)
	{
		String errorDesc = "";
		ebxmlI18N = getI18N();
		if (params != null && params.length > 0)
		{
			preProcessStr(params);
			errorDesc = ebxmlI18N.getErrorMsg("EBXMLError", errorCode, params);
		}
		else
		{
			errorDesc = ebxmlI18N.getErrorMsg("EBXMLError", errorCode);
		}
		return errorDesc;
	}

	/**
	 * Drops the first eight characters of the code. For example "ABCDEFGH123" gives "123". A code
	 * shorter than eight characters throws StringIndexOutOfBoundsException.
	 */
	public static String getErrorCode(String errorCode)
	{
		return errorCode.substring(8, errorCode.length());
	}

	/**
	 * Same pattern as getErrorDescription, using the "EBXMLDebug" bundle.
	 */
	public static String getDebugDescription(String debugCode, String[] params)
	{
		String desc = "";
		ebxmlI18N = getI18N();
		if (params != null && params.length > 0)
		{
			preProcessStr(params);
			desc = ebxmlI18N.getDebugMsg("EBXMLDebug", debugCode, params);
		}
		else
		{
			desc = ebxmlI18N.getDebugMsg("EBXMLDebug", debugCode);
		}
		return desc;
	}
	
	/**
	 * Same pattern, using the "EBXMLWarn" bundle.
	 */
	public static String getWarnDescription(String code, String[] params)
	{
		String desc = "";
		ebxmlI18N = getI18N();
		if (params != null && params.length > 0)
		{
			preProcessStr(params);
			desc = ebxmlI18N.getWarnMsg("EBXMLWarn", code, params);
		}
		else
		{
			desc = ebxmlI18N.getWarnMsg("EBXMLWarn", code);
		}
		return desc;
	}
	
	/**
	 * Same pattern, using the "EBXMLInfo" bundle.
	 */
	public static String getInfoDescription(String code, String[] params)
	{
		String desc = "";
		ebxmlI18N = getI18N();
		
		if (params != null && params.length > 0)
		{
			preProcessStr(params);
			desc = ebxmlI18N.getInfoMsg("EBXMLInfo", code, params);
		}
		else
		{
			desc = ebxmlI18N.getInfoMsg("EBXMLInfo", code);
		}
		return desc;
	}

	/**
	 * Get EBXML message type.
	 * 
	 * @param msgContext MessageContext
	 * @return message type
	 */
	public static String getEBXMLMsgType(MessageContext msgContext)
	{
		// The message data is read for every context, although only the outbound branch uses its
		// subject.
		MessageData msgData = msgContext.getBusinessMsg().getMessage();
		String msgType = UNKNOWN;
		int tempMsgType = -1;

		// Inbound contexts map the numeric type from getMessageType: 0 Request, 1 MshAck, 2
		// Receipt, 4 Error, 6 Exception. Every other value, including 3 and 5, is reported as
		// Response.
		if (msgContext instanceof EBXMLInboundMsgInterface)
		{
			tempMsgType = ((EBXMLInboundMsgInterface)msgContext).getMessageType();
			if (tempMsgType == 0)
			{
				msgType = "Request";
			}
			else if (tempMsgType == 1)
			{
				msgType = "MshAck";
			}
			else if (tempMsgType == 2)
			{
				msgType = "Receipt";
			}
			else if (tempMsgType == 4)
			{
				msgType = "Error";
			}
			else if (tempMsgType == 6)
			{
				msgType = "Exception";
			}
			else
			{
				msgType = "Response";
			}
		}
		// Checked after the inbound branch, so a context of both kinds reports the message
		// subject. A context of neither kind reports the UNKNOWN placeholder.
		if (msgContext instanceof OBMessageContext)
		{
			msgType = msgData.getSubject();
		}
		return msgType;
	}

	/**
	 * Each matching type overwrites the previous result, so for a context matching several types
	 * the last check wins. Inbound messages count duplicate detection; outbound and inbound-reply
	 * contexts count retries.
	 */
	public static boolean getEBXMLMsgDup(MessageContext msgContext)
	{
		boolean isDup = false;

		if (msgContext instanceof EBXMLIBMsgContext)
		{
			isDup = ((EBXMLIBMsgContext)msgContext).isDuplicated();
		}
		if (msgContext instanceof EBXMLOBMsgContext)
		{
			isDup = ((EBXMLOBMsgContext)msgContext).isRetry();
		}
		if (msgContext instanceof EBXMLIBMsgReplyContext)
		{
			isDup = ((EBXMLIBMsgReplyContext)msgContext).isRetry();
		}

		return isDup;
	}

	/**
	 * Transform the state status in msgContext.getAuditEntry().getState().
	 * 
	 * @param state:request, response, MPC_ERROR,etc.
	 * @param msgContext MessageContext
	 * @return new ebXML state
	 */
	public static String getEBXMLState(String state, MessageContext msgContext)
	{
		// A null state is returned as is, before the context is examined.
		String ebXMLState = state;
		if (state == null)
		{
			return ebXMLState;
		}
		// The message type picks the ebXML name for a generic state. States not listed for that
		// type pass through unchanged; for example Error has no PACKAGE_MSG mapping.
		String msgType = getEBXMLMsgType(msgContext);
		if (msgType != null)
		{
			if (msgType.equals("Receipt"))
			{
				if (state.equalsIgnoreCase("SEND_TO_TP"))
				{
					ebXMLState = "RECEIPT_SENT_TO_TP";
				}
				if (state.equalsIgnoreCase("PACKAGE_MSG"))
				{
					ebXMLState = "PACKAGED_RECEIPT";
				}
				if (state.equalsIgnoreCase("RECEIVED_FROM_TP"))
				{
					ebXMLState = "RECEIPT_FROM_TP";
				}
			}
			else if (msgType.equals("MshAck"))
			{
				if (state.equalsIgnoreCase("SEND_TO_TP"))
				{
					ebXMLState = "ACK_SENT_TO_TP";
				}
				if (state.equalsIgnoreCase("PACKAGE_MSG"))
				{
					ebXMLState = "PACKAGED_ACK";
				}
				if (state.equalsIgnoreCase("RECEIVED_FROM_TP"))
				{
					ebXMLState = "ACK_FROM_TP";
				}
			}
			else if (msgType.equals("Request"))
			{
				if (state.equalsIgnoreCase("RECEIVED_FROM_PP"))
				{
					ebXMLState = "REQUEST_FROM_PP";
				}
				if (state.equalsIgnoreCase("SEND_TO_TP"))
				{
					ebXMLState = "REQUEST_SENT_TO_TP";
				}
				if (state.equalsIgnoreCase("PACKAGE_MSG"))
				{
					ebXMLState = "PACKAGED_REQUEST";
				}
				if (state.equalsIgnoreCase("RECEIVED_FROM_TP"))
				{
					ebXMLState = "REQUEST_FROM_TP";
				}
			}
			else if (msgType.equals("Response"))
			{
				if (state.equalsIgnoreCase("RECEIVED_FROM_PP"))
				{
					ebXMLState = "RESPONSE_FROM_PP";
				}
				if (state.equalsIgnoreCase("SEND_TO_TP"))
				{
					ebXMLState = "RESPONSE_SENT_TO_TP";
				}
				if (state.equalsIgnoreCase("PACKAGE_MSG"))
				{
					ebXMLState = "PACKAGED_RESPONSE";
				}
				if (state.equalsIgnoreCase("RECEIVED_FROM_TP"))
				{
					ebXMLState = "RESPONSE_FROM_TP";
				}
			}
			else if (msgType.equals("Error"))
			{
				if (state.equalsIgnoreCase("SEND_TO_TP"))
				{
					ebXMLState = "ERROR_SENT_TO_TP";
				}
				if (state.equalsIgnoreCase("RECEIVED_FROM_TP"))
				{
					ebXMLState = "ERROR_FROM_TP";
				}
			}
			else if (msgType.equals("Exception"))
			{
				if (state.equalsIgnoreCase("RECEIVED_FROM_PP"))
				{
					ebXMLState = "EXCEPTION_FROM_PP";
				}
				if (state.equalsIgnoreCase("SEND_TO_TP"))
				{
					ebXMLState = "EXCEPTION_SENT_TO_TP";
				}
				if (state.equalsIgnoreCase("PACKAGE_MSG"))
				{
					ebXMLState = "PACKAGED_EXCEPTION";
				}
				if (state.equalsIgnoreCase("RECEIVED_FROM_TP"))
				{
					ebXMLState = "EXCEPTION_FROM_TP";
				}
			}
			// Duplicates or retries get a DUP_ form. A packaged state becomes DUP_<type>_TO_TP, so
			// a duplicate Request at PACKAGE_MSG becomes DUP_REQUEST_TO_TP. Received and sent
			// states just gain the prefix, so a duplicate Receipt at RECEIVED_FROM_TP becomes
			// DUP_RECEIPT_FROM_TP. The startsWith checks keep a state from being prefixed twice.
			boolean msgIsDup = getEBXMLMsgDup(msgContext);
			if (msgIsDup)
			{
				if (ebXMLState.startsWith("PACKAGED_"))
				{
					if (!ebXMLState.startsWith("DUP_"))
					{
						ebXMLState = "DUP_"
						        + ebXMLState.replaceAll("PACKAGED_", "").trim() + "_TO_TP";
					}
				}
				else if (ebXMLState.endsWith("FROM_TP"))
				{
					if (!ebXMLState.startsWith("DUP_"))
					{
						ebXMLState = "DUP_" + ebXMLState.trim();
					}
				}
				else if (ebXMLState.endsWith("SENT_TO_TP"))
				{
					if (!ebXMLState.startsWith("DUP_"))
					{
						ebXMLState = "DUP_" + ebXMLState.trim();
					}
				}
			}
		}
		return ebXMLState;
	}

	/**
	 * Gets the audit log description for the given ebXML state.
	 * 
	 * @param state ebXML state
	 * @param description default description
	 * @param msgContext MessageContext
	 * @return the description for the state
	 */
	public static String getLogAckDescription(String state, String description,
	    MessageContext msgContext)
	{

		// Picks the audit text for packaged and duplicate states; any state not listed keeps the
		// given description, and a null state returns it at once.
		String desp = description;
		if (state == null)
		{
			return desp;
		}
		// Parameters hold the destination URL of an outbound context; only the packaged states use
		// them, and the duplicate states look up their text without parameters.
		String[] params = sGetDescriptionParams(msgContext);
		if (state.equals("PACKAGED_RECEIPT"))
		{
			desp = EBXMLUtil.getLogDescription("EBXML-170158", params);
		}
		if (state.equals("PACKAGED_ACK"))
		{
			desp = EBXMLUtil.getLogDescription("EBXML-170190", params);
		}
		if (state.equals("PACKAGED_REQUEST"))
		{
			desp = EBXMLUtil.getLogDescription("EBXML-170156", params);
		}
		if (state.equals("PACKAGED_RESPONSE"))
		{
			desp = EBXMLUtil.getLogDescription("EBXML-170164", params);
		}
		if (state.equals("PACKAGED_EXCEPTION"))
		{
			desp = EBXMLUtil.getLogDescription("EBXML-170154", params);
		}
		if (state.equals("DUP_RECEIPT_TO_TP"))
		{
			desp = EBXMLUtil.getLogDescription("EBXML-170207", null);
		}
		if (state.equals("DUP_ACK_TO_TP"))
		{
			desp = EBXMLUtil.getLogDescription("EBXML-170196", null);
		}
		if (state.equals("DUP_REQUEST_TO_TP"))
		{
			desp = EBXMLUtil.getLogDescription("EBXML-170206", null);
		}
		if (state.equals("DUP_RESPONSE_TO_TP"))
		{
			desp = EBXMLUtil.getLogDescription("EBXML-170195", null);
		}
		if (state.equals("DUP_EXCEPTION_TO_TP"))
		{
			desp = EBXMLUtil.getLogDescription("EBXML-170210", null);
		}
		if (state.equals("DUP_RECEIPT_FROM_TP"))
		{
			desp = EBXMLUtil.getLogDescription("EBXML-170197", null);
		}
		if (state.equals("DUP_ACK_FROM_TP"))
		{
			desp = EBXMLUtil.getLogDescription("EBXML-170205", null);
		}
		if (state.equals("DUP_REQUEST_FROM_TP"))
		{
			desp = EBXMLUtil.getLogDescription("EBXML-170194", null);
		}
		if (state.equals("DUP_RESPONSE_FROM_TP"))
		{
			desp = EBXMLUtil.getLogDescription("EBXML-170192", null);
		}
		if (state.equals("DUP_EXCEPTION_FROM_TP"))
		{
			desp = EBXMLUtil.getLogDescription("EBXML-170211", null);
		}
		return desp;
	}

	/**
	 * Sends an ERROR advisory for an outbound failure. Identity and transaction details come from
	 * the outbound context, the transaction context or the operation info, whichever is present.
	 * Nothing is sent in a decoupled DMZ component, and only a trace error is written when the
	 * context has no protocol name.
	 */
	public static void sOBSendErrorAdvisory(OBMessageContext msgCxt, String statusCode,
	                                        String statusMsg, String details, IDecision smartIdData,
	                                        BCTrace trace)
	{
		// no need to generate advisory for decoupled DMZ components
		if (RuntimeBootstrap.sIsDMZComponent() && RuntimeBootstrap.sIsDMZDecoupled())
			return;

		String standardID = msgCxt.getProtocolName();

		if (standardID != null)
		{

			EBXMLAdvisory advisory = new EBXMLAdvisory();
			EBXMLTransactionContext tCtxt = (EBXMLTransactionContext) msgCxt
			    .getCurrentTransactionContext();

			EBXMLOperationInfo opInfo = null;
			int msgDirection = msgCxt.getDirection();

			// Direction 1 means the host is the receiver, so host is the "to" side and the partner
			// the "from" side; any other direction swaps them.
			String hostName = (msgDirection == 1) ? msgCxt
			    .getToParticipantName() : msgCxt.getFromParticipantName();
			String tpName = (msgDirection == 1) ? msgCxt
			    .getFromParticipantName() : msgCxt.getToParticipantName();

			String hostDomain = UNKNOWN;
			String hostId = UNKNOWN;
			String tpDomain = UNKNOWN;
			String tpId = UNKNOWN;
			String messageID = msgCxt.getMessageID();

			// Domains and IDs default to the UNKNOWN placeholder and are filled from the outbound
			// context when it is the ebXML outbound type.
			if (msgCxt instanceof EBXMLOBMsgContext)
			{
				hostDomain = ((EBXMLOBMsgContext)msgCxt).getHostDomain();
				hostId = ((EBXMLOBMsgContext)msgCxt).getHostID();
				tpDomain = ((EBXMLOBMsgContext)msgCxt).getTpDomain();
				tpId = ((EBXMLOBMsgContext)msgCxt).getTpID();
				advisory.setTrackingID(((EBXMLOBMsgContext)msgCxt).getTrackingID());
			}

			// For inbound reply contexts the transaction's host and partner details replace those
			// values.
			if (tCtxt != null && (Object) msgCxt instanceof IBMsgReplyContext)
			{
				hostDomain = tCtxt.getHostDomain();
				hostId = tCtxt.getHostId();
				tpDomain = tCtxt.getTpDomain();
				tpId = tCtxt.getTpId();
			}

			// With a transaction context, its tracking ID replaces the one taken from the outbound
			// context; without one, the closure falls back to the context's closure ID.
			if (tCtxt != null)
			{
				opInfo = tCtxt.getOperationInfo();
				advisory.setCpaID(tCtxt.getSpecificationID());
				advisory.setConversationID(tCtxt.getConversationID());
				advisory.setClosure(tCtxt.getClosure());
				advisory.setTrackingID(tCtxt.getTrackingID());
			}
			else
			{
				advisory.setClosure(msgCxt.getClosureID());
			}

			String protocolName = msgCxt.getProtocolName();
			advisory.setStatusCode(statusCode);
			advisory.setStatusMsg(statusMsg);
			advisory.setStandardID(protocolName);
			advisory.setTPName(tpName);
			// Without operation info only the operation ID from the context is known, so the
			// organization and process fields stay unset.
			if (opInfo != null)
			{
				advisory.setOperationID(opInfo.getOpID());
				advisory.setOrganization(opInfo.getOrgnization());
				advisory.setBusinessProcess(opInfo.getBusinessProcess());
				advisory.setBusinessProcessVersion(opInfo.getBusinessProcessVersion());
				advisory.setTransactionName(opInfo.getTransactionName());
				advisory.setService(opInfo.getService());
				advisory.setServiceType(opInfo.getServiceType());
			}
			else
			{
				advisory.setOperationID(msgCxt.getOperationID());
			}
			advisory.setMessageID(messageID);
			advisory.setDetails(details);

			// Sequence numbers below zero mean "none" and are left out; auditLog records such a
			// value as N/A.
			if (tCtxt != null && tCtxt.getInitiatorSequenceNo() >= 0)
			{
				advisory.setSequenceNo(Integer.toString(tCtxt.getInitiatorSequenceNo()));
			}
			// The advisory always names the partner as sender and the host as receiver, whatever
			// the message direction.
			advisory.addFromTP(1, tpName, tpDomain, tpId,
			    "tradingPartner");
			advisory.addToTP(1, hostName, hostDomain, hostId);

			// Add debug info
			DebugAdvisoryUtil.sPopulateErrorAdvisoryInfo(advisory.getAEDataSource(), msgCxt);
			
			// Debug details were added to the same data source above, so they go out with the
			// advisory.
			AdvisoryUtil.sSendAdvisory(advisory.getAEDataSource(), msgCxt, standardID, "Advisory",
			    "ERROR", smartIdData, trace);

		}
		else
		{
			trace.error("No protocol name found to generate Advisory message");
		}
	}

	/**
	 * Inbound counterpart of the error advisory. The context must really be an EBXMLIBMsgContext:
	 * the cast below throws ClassCastException for any other IBMessageContext. Nothing is sent in
	 * a decoupled DMZ component.
	 */
	public static void sIBSendErrorAdvisory(IBMessageContext msgCxt, String statusCode,
	                                        String statusMsg, String details, IDecision smartIdData,
	                                        BCTrace trace)
	{
		// no need to generate advisory for decoupled DMZ components
		if (RuntimeBootstrap.sIsDMZComponent() && RuntimeBootstrap.sIsDMZDecoupled())
			return;

		EBXMLAdvisory advisory = new EBXMLAdvisory();
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) msgCxt;
		EBXMLTransactionContext tCtxt = (EBXMLTransactionContext) messageContext
		    .getCurrentTransactionContext();

		EBXMLOperationInfo opInfo = null;
		// Without a transaction context the CPA, conversation, closure, tracking ID and operation
		// fields stay unset, but the advisory is still sent.
		if (tCtxt != null)
		{
			opInfo = tCtxt.getOperationInfo();
			advisory.setCpaID(tCtxt.getSpecificationID());
			advisory.setConversationID(tCtxt.getConversationID());
			advisory.setClosure(tCtxt.getClosure());			
			advisory.setTrackingID(tCtxt.getTrackingID());

		}
		String protocolName = messageContext.getProtocolName();
		advisory.setStatusCode(statusCode);
		advisory.setStatusMsg(statusMsg);
		advisory.setStandardID(protocolName);

		// PartnerName is the name of participant configured in CPA .
		if (messageContext.getToParticipant() != null)
		{
			advisory.setTPName(messageContext.getToParticipant().getName());
		}
		if (opInfo != null)
		{
			advisory.setOperationID(opInfo.getOpID());
			advisory.setOrganization(opInfo.getOrgnization());
			advisory.setBusinessProcess(opInfo.getBusinessProcess());
			advisory.setBusinessProcessVersion(opInfo.getBusinessProcessVersion());
			advisory.setTransactionName(opInfo.getTransactionName());
			advisory.setService(opInfo.getService());
			advisory.setServiceType(opInfo.getServiceType());
		}
		advisory.setAction(messageContext.getAction());
		advisory.setMessageID(messageContext.getMessageID());
		advisory.setDetails(details);
		// The sequence number comes from the inbound message itself, not from the transaction's
		// initiator sequence.
		if (messageContext.getSequenceNo() >= 0)
		{
			advisory.setSequenceNo(Integer.toString(messageContext.getSequenceNo()));
		}
		advisory.setExtraInfo(messageContext.getExtraInfo());
		// Participant names are null-safe; domains and IDs come straight from the message headers.
		advisory.addFromTP(1, messageContext.getFromParticipant() == null
		        ? null
		        : messageContext.getFromParticipant().getName(), messageContext.getFromDomain(),
		    messageContext.getFromID(), "tradingPartner");
		advisory.addToTP(1, messageContext.getToParticipant() == null
		        ? null
		        : messageContext.getToParticipant().getName(), messageContext.getToDomain(),
		    messageContext.getToID());
		
		DebugAdvisoryUtil.sPopulateErrorAdvisoryInfo(advisory.getAEDataSource(), msgCxt);

		AdvisoryUtil.sSendAdvisory(advisory.getAEDataSource(), msgCxt, protocolName, "Advisory",
		    "ERROR", smartIdData, trace);
	}

	/**
	 * Error advisory for a failed synchronous reply. It accepts an inbound context or a sync-reply
	 * context and reads the transaction context and protocol name from whichever it is. For any
	 * other implementation the advisory is built but never sent, and the protocol name stays
	 * empty.
	 */
	public static void sOBSendErrorAdvisorySync(EBXMLInboundMsgInterface msgCxt, String statusCode,
	                                            String statusMsg, String details,
	                                            IDecision smartIdData, BCTrace trace)
	{
		// no need to generate advisory for decoupled DMZ components
		if (RuntimeBootstrap.sIsDMZComponent() && RuntimeBootstrap.sIsDMZDecoupled())
			return;
		
		EBXMLAdvisory advisory = new EBXMLAdvisory();
		EBXMLInboundMsgInterface messageContext = msgCxt;
		EBXMLTransactionContext tCtxt = null;
		String protocolName = "";
		// Only these two concrete types have a transaction context here; for others tCtxt stays
		// null and the transaction fields are skipped.
		if (msgCxt instanceof EBXMLIBMsgContext)
		{
			tCtxt = (EBXMLTransactionContext) ((EBXMLIBMsgContext) messageContext)
			    .getCurrentTransactionContext();
			protocolName = ((EBXMLIBMsgContext) messageContext).getProtocolName();
		}
		else if (msgCxt instanceof EBXMLSyncReplyContext)
		{
			tCtxt = (EBXMLTransactionContext) ((EBXMLSyncReplyContext) messageContext)
			    .getCurrentTransactionContext();
			protocolName = ((EBXMLSyncReplyContext) messageContext).getProtocolName();
		}

		EBXMLOperationInfo opInfo = null;
		if (tCtxt != null)
		{
			opInfo = tCtxt.getOperationInfo();
			advisory.setCpaID(tCtxt.getSpecificationID());
			advisory.setConversationID(tCtxt.getConversationID());
			advisory.setClosure(tCtxt.getClosure());			
			advisory.setTrackingID(tCtxt.getTrackingID());
		}
		advisory.setStatusCode(statusCode);
		advisory.setStatusMsg(statusMsg);
		advisory.setStandardID(protocolName);

		// PartnerName is the name of participant configured in CPA
		if (messageContext.getFromParticipant() != null)
		{
			advisory.setTPName(messageContext.getFromParticipant().getName());
		}
		if (opInfo != null)
		{
			advisory.setOperationID(opInfo.getOpID());
			advisory.setOrganization(opInfo.getOrgnization());
			advisory.setBusinessProcess(opInfo.getBusinessProcess());
			advisory.setBusinessProcessVersion(opInfo.getBusinessProcessVersion());
			advisory.setTransactionName(opInfo.getTransactionName());
			advisory.setService(opInfo.getService());
			advisory.setServiceType(opInfo.getServiceType());
		}
		advisory.setAction(messageContext.getAction());
		advisory.setMessageID(messageContext.getMessageID());
		advisory.setDetails(details);
		if (messageContext.getSequenceNo() >= 0)
		{
			advisory.setSequenceNo(Integer.toString(messageContext.getSequenceNo()));
		}
		advisory.setExtraInfo(messageContext.getExtraInfo());
		advisory.addFromTP(1, messageContext.getFromParticipant() == null
		        ? null
		        : messageContext.getFromParticipant().getName(), messageContext.getFromDomain(),
		    messageContext.getFromID(), "tradingPartner");
		advisory.addToTP(1, messageContext.getToParticipant() == null
		        ? null
		        : messageContext.getToParticipant().getName(), messageContext.getToDomain(),
		    messageContext.getToID());
		// Debug details are added only for inbound contexts; a sync-reply advisory goes out
		// without them.
		if (msgCxt instanceof EBXMLIBMsgContext) {
			DebugAdvisoryUtil.sPopulateErrorAdvisoryInfo(advisory.getAEDataSource(), (EBXMLIBMsgContext)msgCxt);
			
			AdvisoryUtil.sSendAdvisory(advisory.getAEDataSource(), (EBXMLIBMsgContext) msgCxt, protocolName,
					"Advisory", "ERROR", smartIdData, trace);
		}
		else if (msgCxt instanceof EBXMLSyncReplyContext) {
			AdvisoryUtil.sSendAdvisory(advisory.getAEDataSource(), (EBXMLSyncReplyContext) msgCxt, protocolName,
					"Advisory", "ERROR", smartIdData, trace);
		}
	}

	/**
	 * Formats and returns an RequestMsgData instance that can be used to send state from
	 * BCEBXMLIBMsgContext to private processes
	 * 
	 * @param messageContext
	 * @param service
	 * @param execStateID
	 * @param prevHints
	 * @param trace
	 * @return RequestMsgData instance thet can be passed along to private processes
	 */
	public static RequestMsgData formatRequestBoMsgData(MessageContext messageContext,
	                                                    EBXMLInboundMsgInterface ibMsgContext,
	                                                    AbstractService service, String execStateID,
	                                                    int prevHints, BCTrace trace)
	{

		// Builds the ResponderRequest that hands an inbound partner request to a private process.
		// Operation and CPA fields come from the transaction context, and message fields come from
		// the inbound context. When the transaction points at a hibernated inbound message, that
		// stored message is used instead.
		RequestMsgData requestData = null;
		BusinessMessage bizMsg = ibMsgContext.getBusinessMsg();
		MessageData msgData = (MessageData) bizMsg.getMessage();
		EBXMLResponderRequest resReq = new EBXMLResponderRequest();
		EBXMLTransactionContext tCtxt = (EBXMLTransactionContext) messageContext
			.getCurrentTransactionContext();
		// The transaction context and its operation info are required; both are dereferenced
		// without null checks.
		EBXMLOperationInfo opInfo = tCtxt.getOperationInfo();
		String protocolName = messageContext.getProtocolName();
		// The hibernated message supplies the fields below, but its sequence number is first
		// copied onto the caller's context so the caller keeps it too. A fetch failure is traced
		// and the current context is used instead.
		if (tCtxt.getIbMsgHiberID() != null)
		{
			try
			{
				MessageHibernation mh = EBXMLHibernation.fetchHiberMessage(
						tCtxt.getIbMsgHiberID(), trace);
				EBXMLInboundMsgInterface tmpContext = (EBXMLIBMsgContext) mh.getPackageMessage();
				ibMsgContext.setSequenceNo(tmpContext.getSequenceNo());
				ibMsgContext = tmpContext;
			}
			catch (B2BException e)
			{
				trace.error(e);
			}
		}
		resReq.setStandardID(protocolName);
		// The partner name comes from the service's target participant, not from the message
		// headers.
		resReq.setTPName(service.getToParticipant().getName());
		resReq.setOperationID(ibMsgContext.getOperationID());
		resReq.setOrganization(ibMsgContext.getOrgnization());
		resReq.setBusinessProcess(ibMsgContext.getBusinessProcess());
		resReq.setBusinessProcessVersion(ibMsgContext.getBusinessProcessVersion());
		resReq.setTransactionName(ibMsgContext.getTransactionName());
		resReq.setService(opInfo.getService());
		resReq.setServiceType(ibMsgContext.getServiceType());
		resReq.setAction(opInfo.getRequestAction().getActionName());
		resReq.setCpaID(tCtxt.getSpecificationID());
		resReq.setConversationID(tCtxt.getConversationID());
		resReq.setMessageID(ibMsgContext.getMessageID());
		resReq.addFromTP(1, ibMsgContext.getFromParticipant() == null
				? null
				: ibMsgContext.getFromParticipant().getName(), ibMsgContext.getFromDomain(),
				ibMsgContext.getFromID(), "fromTP");
		resReq.addToTP(1, tCtxt.getHostName(), tCtxt.getHostDomain(),
				tCtxt.getHostId());
		resReq.setFromRole(ibMsgContext.getFromRole());
		resReq.setToRole(ibMsgContext.getToRole());
		// Time to live is sent as whole minutes remaining, using integer division. For example
		// 150000 ms ahead gives 2. An already expired message gives zero or a negative value here,
		// unlike formatResponseBoMsgData, which clamps it to 0.
		resReq.setTimeToLive((int) ((ibMsgContext.getTimeToLive() - System.currentTimeMillis()) / 60000));
		if (ibMsgContext.getSequenceNo() >= 0)
		{
			resReq.setSequenceNo(Integer.toString(ibMsgContext.getSequenceNo()));
		}
		// Both the text payload and the binary payload are passed on; either may be unset.
		resReq.setRequest(ibMsgContext.getPayload());
		resReq.setBinaryRequest(ibMsgContext.getBinaryPayload());
		String closure = tCtxt.getClosure();

		resReq.setClosure(closure);

		if (ibMsgContext.getBusinessMsg().getIBAdditionalMsgData() != null)
		{
			// Attachments gathered during inbound processing are kept under the "bc-attachments"
			// key of the additional message data; an empty list is not added.
			List attachments = (List)ibMsgContext.getBusinessMsg().getIBAdditionalMsgData().get("bc-attachments");
			if(attachments != null && attachments.size() > 0) 
			{
				resReq.addAttachment(attachments);
			}
		}
		//Add InsituTracking information
		if(PropertyUtil.sGetBCPropertyAsBoolean("bc.ediint.insituEnabled", false) &&
				messageContext instanceof IBMessageContext) {
			DebugAdvisoryUtil.sPopulateDebugInfo(resReq.getAEDataSource(), (IBMessageContext) messageContext);
		}
		
		String errorMsg = null;
		try
		{
			// Sent with certified quality of service; a validation error is traced and rethrown as
			// an unchecked EBXMLRuntimeException.
			requestData = new RequestMsgData(resReq.getAEDataSource(), messageContext, messageContext
					.getProtocolName(), "ResponderRequest", null,
					BoCommunicator.BO_COMM_QOS_CERTIFIED, service.getSmartRouteInformation(null,
							trace));
		}
		catch (MsgDataValidationError ex)
		{
			errorMsg = "Internal error while constructing msg to be sent to private process"
				+ ", details: " + ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
			throw new EBXMLRuntimeException(null, errorMsg, ex);
		}
		return requestData;
	}

	/**
	 * Formats the given time as a UTC timestamp.
	 * 
	 * @return String
	 */
	public static String getCurentTime(long date)
	{
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
		// zone is forced to UTC with millisecond precision, so epoch millis 0 formats as the start
		// of the Unix epoch followed by ".000Z".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(new SimpleTimeZone(0, "GMT+0"));
		return sdf.format(new Date(date));
	}

	/**
	 * Formats and returns an RequestMsgData instance that can be used to send state from
	 * BCEBXMLIBMsgContext to private processes
	 * 
	 * @param messageContext
	 * @param trContext
	 * @param ibMsgContext
	 * @param service
	 * @param statusCode
	 * @param statusMsg
	 * @param trace
	 * @return RequestMsgData instance thet can be passed along to private processes
	 */
	public static RequestMsgData formatResponseBoMsgData(MessageContext messageContext,
	                                                     EBXMLTransactionContext trContext,
	                                                     EBXMLInboundMsgInterface ibMsgContext,
	                                                     AbstractService service, String statusCode,
	                                                     String statusMsg, BCTrace trace)
	{

		// Builds the InitiatorResponse that delivers a partner's response, or an error status, to
		// the private process that started the exchange. The transaction context, the inbound
		// context and the message context each fill whatever fields they can, so any of the first
		// two may be null.
		RequestMsgData requestData = null;
		EBXMLInitiatorResponse iniRes = new EBXMLInitiatorResponse();
		MessageData msgData = null;

		if (ibMsgContext != null)
		{
			BusinessMessage bizMsg = ibMsgContext.getBusinessMsg();
			msgData = (MessageData) bizMsg.getMessage();
		}
		EBXMLOperationInfo opInfo = null;
		String protocolName = null;
		// Without a transaction context, protocol and partner come from the message context;
		// conversation, closure and tracking ID are only known when that context is an outbound
		// ebXML one.
		if (trContext == null)
		{
			opInfo = null;
			protocolName = messageContext.getProtocolName();
			iniRes.setTPName(messageContext.getToParticipantName());
			if (messageContext instanceof EBXMLOBMsgContext) {
				EBXMLOBMsgContext obMsgContext = (EBXMLOBMsgContext) messageContext;
				iniRes.setTrackingID(obMsgContext.getTrackingID());
				iniRes.setConversationID(obMsgContext.getConversationID());
				iniRes.setClosure(obMsgContext.getClosure());
				iniRes.setTrackingID(obMsgContext.getTrackingID());
			}
		}
		else
		{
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
		// An outbound context's message ID is set first, but any inbound context processed below
		// replaces it with the response's own ID.
		if (messageContext instanceof EBXMLOBMsgContext) {
			iniRes.setMessageID(((EBXMLOBMsgContext) messageContext).getMessageID());
		}
		if (ibMsgContext != null)
		{
			// As in formatRequestBoMsgData, a hibernated inbound message replaces the given one
			// after its sequence number is copied back.
			if (trContext != null && trContext.getIbMsgHiberID() != null)
			{
				try
				{
					MessageHibernation mh = EBXMLHibernation.fetchHiberMessage(trContext
					    .getIbMsgHiberID(), trace);
					EBXMLInboundMsgInterface tmpContext = (EBXMLIBMsgContext)mh.getPackageMessage();
					ibMsgContext.setSequenceNo(tmpContext.getSequenceNo());
					ibMsgContext = tmpContext;
				}
				catch (B2BException e)
				{
					trace.error(e);
				}
			}

			// Operation info, when known, is preferred over the inbound headers for the operation
			// and process fields.
			if (opInfo != null)
			{
				iniRes.setOperationID(opInfo.getOpID());
				iniRes.setOrganization(opInfo.getOrgnization());
				iniRes.setBusinessProcess(opInfo.getBusinessProcess());
				iniRes.setBusinessProcessVersion(opInfo.getBusinessProcessVersion());
				iniRes.setTransactionName(opInfo.getTransactionName());
			}
			else
			{
				iniRes.setOperationID(ibMsgContext.getOperationID());
				iniRes.setOrganization(ibMsgContext.getOrgnization());
				iniRes.setBusinessProcess(ibMsgContext.getBusinessProcess());
				iniRes.setBusinessProcessVersion(ibMsgContext.getBusinessProcessVersion());
				iniRes.setTransactionName(ibMsgContext.getTransactionName());
			}
			// For status-request transactions the caller's status message is replaced by a summary
			// of the partner's status response; the timestamp is included only when it is
			// non-zero.
			if (trContext != null && trContext.isStatusRequest())
			{
				if (ibMsgContext.getStatusResponseTS() != 0)
				{
					statusMsg = "Received Asynchronous response message. "
					        + "StatusRequest result is '"
					        + ibMsgContext.getStatusResponseStatus() + "' for message id '"
					        + ibMsgContext.getStatusResponseRefMessageId() + "' at time '"
					        + getCurentTime(ibMsgContext.getStatusResponseTS()) + "' from TP";
				}
				else
				{
					statusMsg = "Received Asynchronous response message. "
					        + "StatusRequest result is '"
					        + ibMsgContext.getStatusResponseStatus() + "' for message id '"
					        + ibMsgContext.getStatusResponseRefMessageId() + "' from TP";
				}
				iniRes.setStatusMsg(statusMsg);
			}
			iniRes.setService(ibMsgContext.getService());
			iniRes.setServiceType(ibMsgContext.getServiceType());
			iniRes.setAction(ibMsgContext.getAction());

			// The CPA ID from the message is used unless it is null and a transaction context
			// exists, in which case the agreement's specification ID stands in.
			if (ibMsgContext.getCAPId() == null && trContext != null)
			{
				iniRes.setCpaID(trContext.getSpecificationID());
			}
			else
			{
				iniRes.setCpaID(ibMsgContext.getCAPId());
			}

			//extract all the attachment objects from the responseMsg and add them as attachments
			// to the OB.
			if(ibMsgContext.getBusinessMsg() != null && ibMsgContext.getBusinessMsg().getIBAdditionalMsgData() != null) { 
				List attachments = (List)ibMsgContext.getBusinessMsg().getIBAdditionalMsgData().get("bc-attachments");				
				if(attachments != null && attachments.size() > 0) 
				{
						iniRes.addAttachment(attachments);
				}
			}
			
			iniRes.addFromTP(1,
			    ibMsgContext.getFromParticipant() == null ? null : ibMsgContext
			        .getFromParticipant().getName(), ibMsgContext.getFromDomain(), ibMsgContext
			        .getFromID(), "fromTP");
			if (trContext != null)
			{
				// Without a host name in the transaction, the inbound message's "to" role is used
				// as the host name.
				iniRes.addToTP(1, trContext.getHostName() == null
						? ibMsgContext.getToRole()
						: trContext.getHostName(), trContext.getHostDomain(), trContext.getHostId());
			}
			iniRes.setFromRole(ibMsgContext.getFromRole());
			iniRes.setToRole(ibMsgContext.getToRole());
			iniRes.setBusinessDocumentName(ibMsgContext.getBusinessDocumentName());
			iniRes.setMessageID(ibMsgContext.getMessageID());
			if (ibMsgContext.getSequenceNo() >= 0)
			{
				iniRes.setSequenceNo(Integer.toString(ibMsgContext.getSequenceNo()));
			}
			iniRes.setResponse(ibMsgContext.getPayload());
			iniRes.setBinaryRequest(ibMsgContext.getBinaryPayload());
			// Expired messages get 0 minutes instead of a negative value.
			if (ibMsgContext.getTimeToLive() > System.currentTimeMillis())
			{
				iniRes.setTimeToLive((int) ((ibMsgContext.getTimeToLive() - System
				        .currentTimeMillis()) / 60000));
			}
			else
			{
				//
				// The msg has been in the msg store for too long.
				//
				iniRes.setTimeToLive(0);
			}
		}
		else
		{
			// With no inbound message, typically an error before any response arrived, fields come
			// from operation info. Partner and host are added only for notify operations, since
			// the transaction context carries them there.
			if (opInfo != null)
			{
				iniRes.setOperationID(opInfo.getOpID());
				iniRes.setOrganization(opInfo.getOrgnization());
				iniRes.setBusinessProcess(opInfo.getBusinessProcess());
				iniRes.setBusinessProcessVersion(opInfo.getBusinessProcessVersion());
				iniRes.setTransactionName(opInfo.getTransactionName());
				iniRes.setService(opInfo.getService());
				iniRes.setServiceType(opInfo.getServiceType());
				iniRes.setAction(opInfo.getRequestAction().getActionName());
				iniRes.setFromRole(opInfo.getRespondingRole());
				iniRes.setToRole(opInfo.getInitiatingRole());
				if (trContext != null)
				{
					iniRes.setCpaID(trContext.getSpecificationID());
					//Reply to async notify send from host
					if (opInfo.isNotify())
					{
						iniRes.addToTP(1, trContext.getHostName(),
						    trContext.getHostDomain(), trContext.getHostId());
						iniRes.addFromTP(1, trContext.getToPartnerName(),
						    trContext.getTpDomain(), trContext.getTpId(), "fromTP");
					}
				}
			}
		}
		// Copies the transaction's correlation ID onto the inbound context so the private process
		// can pair the response with its request.
		if (messageContext instanceof IBMessageContext && trContext != null)
		{
			((IBMessageContext) messageContext).setCorrelationID(trContext.getCorrelationID());

		}
		String errorMsg = null;
		try
		{
			// With a service its routing decision is used. Without one, typically an inbound
			// processing error, routing is worked out from the transaction context as inbound.
			if (service != null)
			{
				requestData = new RequestMsgData(iniRes.getAEDataSource(), messageContext,
				    protocolName, "InitiatorResponse", null,
				    BoCommunicator.BO_COMM_QOS_CERTIFIED, service.getSmartRouteInformation(null,
				        trace));
			}
			else
			// In the case of error in inbound processing this is needed
			{
				String direction = "inbound";
				requestData = new RequestMsgData(iniRes.getAEDataSource(), messageContext,
				    protocolName, "InitiatorResponse", null,
				    BoCommunicator.BO_COMM_QOS_CERTIFIED, getSmartRouteInformation(null, trContext,
				        direction, trace));

			}
		}
		catch (MsgDataValidationError ex)
		{
			errorMsg = "Internal error while constructing msg to be sent to private process"
			        + ", details: " + ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
			throw new EBXMLRuntimeException(null, errorMsg, ex);
		}
		return requestData;
	}

	/**
	 * Formats and returns an RequestMsgData instance that can be used to send state from
	 * BCEBXMLIBMsgContext to private processes
	 * 
	 * @param messageContext
	 * @param service
	 * @param execStateID
	 * @param prevHints
	 * @param trace
	 * @return RequestMsgData instance thet can be passed along to private processes
	 */
	public static RequestMsgData formatAdvisoryInfoBoMsgData(MessageContext messageContext,
	                                                         EBXMLInboundMsgInterface ibMsgContext,
	                                                         AbstractService service, String advisoryType,
	                                                         String execStateID, int prevHints,
	                                                         BCTrace trace)
	{

		// Builds an informational advisory about an inbound message for a private process, using
		// default rather than certified quality of service. The message context must have a "to"
		// participant and the service must not be null; both are dereferenced directly.
		RequestMsgData requestData = null;
		EBXMLAdvisory advisory = new EBXMLAdvisory();
		EBXMLTransactionContext tCtxt = (EBXMLTransactionContext) messageContext
			.getCurrentTransactionContext();
		EBXMLOperationInfo opInfo = null;
		if (tCtxt != null)
		{
			opInfo = tCtxt.getOperationInfo();
		}		
		String protocolName = messageContext.getProtocolName();
		advisory.setStandardID(protocolName);
		advisory.setTPName(messageContext.getToParticipant().getName());
		if (opInfo != null)
		{
			advisory.setOperationID(opInfo.getOpID());
		}
		// Transaction, service and action fields come from the inbound message, while operation
		// and CPA fields need the transaction context.
		advisory.setTransactionName(ibMsgContext.getTransactionName());
		advisory.setService(ibMsgContext.getService());
		advisory.setServiceType(ibMsgContext.getServiceType());
		advisory.setAction(ibMsgContext.getAction());
		if (tCtxt != null)
		{
			advisory.setCpaID(tCtxt.getSpecificationID());
			advisory.setConversationID(tCtxt.getConversationID());
			advisory.setTrackingID(tCtxt.getTrackingID());
			advisory.setTransactionID(tCtxt.getTransactionID());

			advisory.setClosure(tCtxt.getClosure());
		}
		advisory.setMessageID(ibMsgContext.getMessageID());
		advisory.setTransportType(ibMsgContext.getTransportType());
		advisory.setMessageType(ibMsgContext.getMessageTypes());
		String errorMsg = null;
		try
		{
			requestData = new RequestMsgData(advisory.getAEDataSource(), messageContext,
			    messageContext.getProtocolName(),
			    "Advisory", 
			    advisoryType, BoCommunicator.BO_COMM_QOS_DEFAULT,
			    service.getSmartRouteInformation(null, trace));
		}
		catch (MsgDataValidationError ex)
		{
			errorMsg = "Internal error while constructing msg to be sent to private process"
			        + ", details: " + ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
			throw new EBXMLRuntimeException(null, errorMsg, ex);
		}
		return requestData;
	}

	/**
	 * Formats and returns an RequestMsgData instance that can be used to send state from
	 * BCEBXMLIBMsgContext to private processes
	 * 
	 * @param messageContext
	 * @param service
	 * @param execStateID
	 * @param prevHints
	 * @param trace
	 * @return RequestMsgData instance thet can be passed along to private processes
	 */
	public static RequestMsgData formatAdvisoryBoMsgData(MessageContext messageContext,
	                                                     EBXMLInboundMsgInterface ibMsgContext,
	                                                     AbstractService service, String statusCode,
	                                                     String statusMsg, String advisoryType,
	                                                     String execStateID, int prevHints,
	                                                     BCTrace trace)
	{

		// Builds a status advisory, carrying the given status code and message, about an inbound
		// message. The partner name comes from the transaction context; process, action, sequence,
		// details and extra info come from the inbound message. It is sent with default quality of
		// service through the service's routing decision.
		RequestMsgData requestData = null;
		EBXMLAdvisory advisory = new EBXMLAdvisory();
		EBXMLTransactionContext tCtxt = (EBXMLTransactionContext) messageContext
			.getCurrentTransactionContext();
		EBXMLOperationInfo opInfo = null;
		if (tCtxt != null)
		{
			opInfo = tCtxt.getOperationInfo();
		}
		String protocolName = messageContext.getProtocolName();
		advisory.setStatusCode(statusCode);
		advisory.setStatusMsg(statusMsg);
		advisory.setStandardID(protocolName);
		
		if (tCtxt != null) 
		 {
			 advisory.setTPName(tCtxt.getTpName());
			 advisory.setCpaID(tCtxt.getSpecificationID());
			 advisory.setConversationID(tCtxt.getConversationID());
			 advisory.setTrackingID(tCtxt.getTrackingID());
			 advisory.setTransactionID(tCtxt.getTransactionID());

			 advisory.setClosure(tCtxt.getClosure());
		 }
		 
		if (opInfo != null)
		{
			advisory.setOperationID(opInfo.getOpID());
		}
		advisory.setOrganization(ibMsgContext.getOrgnization());
		advisory.setBusinessProcess(ibMsgContext.getBusinessProcess());
		advisory.setBusinessProcessVersion(ibMsgContext.getBusinessProcessVersion());
		advisory.setTransactionName(ibMsgContext.getTransactionName());
		advisory.setService(ibMsgContext.getService());
		advisory.setServiceType(ibMsgContext.getServiceType());
		advisory.setAction(ibMsgContext.getAction());
		advisory.setMessageID(ibMsgContext.getMessageID());
		if (ibMsgContext.getSequenceNo() >= 0)
		{
			advisory.setSequenceNo(Integer.toString(ibMsgContext.getSequenceNo()));
		}
		advisory.setDetails(ibMsgContext.getDetails());
		advisory.setExtraInfo(ibMsgContext.getExtraInfo());
		advisory.addFromTP(1, ibMsgContext.getFromParticipant() == null
		        ? null
		        : ibMsgContext.getFromParticipant().getName(), ibMsgContext.getFromDomain(),
		    ibMsgContext.getFromID(), "tradingPartner");
		advisory.addToTP(1, ibMsgContext.getToParticipant() == null
		        ? null
		        : ibMsgContext.getToParticipant().getName(), ibMsgContext.getToDomain(),
		    ibMsgContext.getToID());
		
		//Add InsituTracking information
		if(PropertyUtil.sGetBCPropertyAsBoolean("bc.ediint.insituEnabled", false) &&
				messageContext instanceof IBMessageContext) {
			// Debug details are added only when the insitu property is on and the context is
			// inbound, as in formatRequestBoMsgData.
			DebugAdvisoryUtil.sPopulateDebugInfo(advisory.getAEDataSource(), (IBMessageContext) messageContext);
		}
		
		String errorMsg = null;
		try
		{
			requestData = new RequestMsgData(advisory.getAEDataSource(), messageContext,
				messageContext.getProtocolName(),
				"Advisory", 
			    advisoryType, BoCommunicator.BO_COMM_QOS_DEFAULT,
			    service.getSmartRouteInformation(null, trace));
		}
		catch (MsgDataValidationError ex)
		{
			errorMsg = "Internal error while constructing msg to be sent to private process"
			        + ", details: " + ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
			throw new EBXMLRuntimeException(null, errorMsg, ex);
		}
		return requestData;
	}

	/**
	 * Resolves the smart route decision for the given transaction context.
	 * 
	 * @param protocolSpecificFlds
	 * @param trContext
	 * @param direction
	 * @param trace
	 * @return the route decision, or null if none could be resolved
	 */
	public static IDecision getSmartRouteInformation(HashMap protocolSpecificFlds,
	                                                 EBXMLTransactionContext trContext,
	                                                 String direction, BCTrace trace)
	{

		// Returns null when there is no smart-route manager, no transaction context, or any of
		// protocol, sender, receiver or operation ID is null. Any Throwable, including one from a
		// transaction without operation info, is traced and also gives null.
		IDecision decision = null;
		ISmartRouteClient base = RuntimeBootstrap.sGetInstance().getSmartRouteMgr();

		if (base != null && trContext != null)
		{
			try
			{
				String protocolName = trContext.getProtocolName();
				String fromName, toName;
				// Both branches read the same sender and receiver names, so direction only affects
				// the request through the value passed to createRequest.
				if (direction.equals("outbound"))
				{
					fromName = trContext.getFromPartnerName();
					toName = trContext.getToPartnerName();
				}
				else
				{
					fromName = trContext.getFromPartnerName();
					toName = trContext.getToPartnerName();
				}
				String opId = trContext.getOperationInfo().getOpID();

				if (protocolName != null && fromName != null && toName != null && opId != null)
				{
					IRequest smartReq = base.createRequest(protocolName, fromName, toName,
					    direction, opId);

					// add protocol specific fields -- if any
					if (protocolSpecificFlds != null)
					{
						// Extra protocol-specific fields, when given, are attached to the request
						// before routing is resolved.
						smartReq.createProtocolSpec().put(protocolSpecificFlds);
					}

					decision = base.getRoute(smartReq);
				}
			}
			catch (Throwable t)
			{
				trace.error(t);
				trace.warn("Unable to get smart route information, defaulting to none");
			}
		}
		return decision;
	}

	/**
	 * Formats and returns a RequestMsgData instance that can be used to send warning/error
	 * information to private processes.
	 * 
	 * @param trContext
	 * @param statusCode
	 * @param statusMsg
	 * @param advisoryType
	 * @param direction
	 * @param trace
	 * @return advisory RequestMsgData instance
	 */
	public static RequestMsgData formatAdvisoryBoMsgData(EBXMLTransactionContext trContext,
	                                                     String statusCode, String statusMsg,
	                                                     String advisoryType, String direction,
	                                                     BCTrace trace)
	{

		// Builds an error advisory from the transaction context alone, for failures where no
		// message context is available. The advisory names the partner as sender and the host as
		// receiver, and its message ID is the request message ID. Routing is resolved in the given
		// direction.
		RequestMsgData requestData = null;
		EBXMLAdvisory advisory = new EBXMLAdvisory();
		EBXMLOperationInfo opInfo = null;
		if (trContext != null)
		{
			opInfo = trContext.getOperationInfo();
			advisory.setTPName(trContext.getTpName());
			advisory.addFromTP(1, trContext.getTpName(), trContext
			    .getTpDomain(), trContext.getTpId(), "tradingPartner");
			advisory.addToTP(1, trContext.getHostName(), trContext
			    .getHostDomain(), trContext.getHostId());

			advisory.setCpaID(trContext.getSpecificationID());
			advisory.setConversationID(trContext.getConversationID());
			advisory.setMessageID(trContext.getRequestMessageID());
			advisory.setTrackingID(trContext.getTrackingID());
			advisory.setTransactionID(trContext.getTransactionID());

			advisory.setClosure(trContext.getClosure());
			advisory.setStandardID(trContext.getProtocolName());
		}
		advisory.setStatusCode(statusCode);
		advisory.setStatusMsg(statusMsg);
		if (opInfo != null)
		{
			advisory.setOperationID(opInfo.getOpID());
			advisory.setOrganization(opInfo.getOrgnization());
			advisory.setBusinessProcess(opInfo.getBusinessProcess());
			advisory.setBusinessProcessVersion(opInfo.getBusinessProcessVersion());
			advisory.setTransactionName(opInfo.getTransactionName());
			advisory.setService(opInfo.getService());
			advisory.setServiceType(opInfo.getServiceType());
			advisory.setAction(opInfo.getRequestAction().getActionName());
		}
		String errorMsg = null;
		try
		{
			// This form of RequestMsgData takes no message context, so it relies entirely on the
			// protocol name and routing decision passed here.
			requestData = new RequestMsgData(advisory.getAEDataSource(), trContext
			    .getProtocolName(), "Advisory", advisoryType,
			    BoCommunicator.BO_COMM_QOS_DEFAULT, getSmartRouteInformation(null, trContext,
			        direction, trace));
		}
		catch (MsgDataValidationError ex)
		{
			errorMsg = "Internal error while constructing msg to be sent to private process"
			        + ", details: " + ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
			throw new EBXMLRuntimeException(null, errorMsg, ex);
		}
		return requestData;
	}

	/**
	 * sends advisory message to private process.
	 * 
	 * @param statusCode
	 * @param statusMsg
	 * @param details
	 * @param direction
	 * @param trContext
	 * @param trace
	 */
	public static void sendAdvisory(String statusCode, String statusMsg, String details,
	                                String direction, EBXMLTransactionContext trContext,
	                                BCTrace trace)
	{
		// Transport failures while sending are only traced; a validation error from building the
		// message still comes out as EBXMLRuntimeException.
		try
		{
			RequestMsgData formattedBoMsg = formatAdvisoryBoMsgData(trContext, statusCode,
			    statusMsg, "ERROR", direction, trace);
			BoCommunicator.sSendMsg(formattedBoMsg, null, null, trace);
		}
		catch (RuntimeTransportException e)
		{
			trace.error(e);
		}
	}

	/**
	 * Makes an entry into the audit log. If an error occurs while writing to the log, it
	 * instantiates an advisory object and prints to the log using AdvisoryUtil.sSendErrorAdvisory()
	 * 
	 * @param state
	 * @param status
	 * @param description
	 * @param data
	 * @param resendType
	 * @param parentID
	 * @param aux1
	 * @param trContext
	 * @param direction
	 * @param trace
	 */
	public static void auditLog(String state, String status, String description, Object data,
	                            String resendType, String parentID, String aux1,
	                            EBXMLTransactionContext trContext, String direction, BCTrace trace)
	{
		// Audit entry built from the transaction context alone. It renames notify states, prefixes
		// resends, forces ERROR when the transaction has flagged an error, and writes through
		// baseAuditLog with message ID "N/A". If the database connection fails, an error advisory
		// is sent instead of throwing; any other logging failure becomes GtwyRuntimeException.
		boolean includeMessage = false;
		Object auditData = includeMessage ? data : null;
		// The audit context and entry belong to the transaction context and are changed in place,
		// so their values carry over to later audit writes for that transaction.
		AuditTransactionContext auditContext = trContext.getAuditContext();
		AuditTransactionEntry auditEntry = trContext.getAuditEntry();
		auditContext.setAUX1(aux1);

		if (parentID != null)
		{
			auditContext.setParentID(parentID);
		}
		if (resendType != null && auditData != null)
		{
			auditData = RuntimeUtils.updateForResend(auditData, trContext.getTransactionID());
			ResendData rdata = new ResendData(trContext.getProtocolName(), resendType);
			// create decision..only necessary if it is not inbound
			if (!"InitiatorRequest".equals(resendType))
			{
				rdata.setSmartDecision(getSmartRouteInformation(null, trContext, direction, trace));

			}
			auditEntry.setResendData(rdata);
		}
		else
		{
			auditEntry.setResendData(null);
		}
		String protocolVersion = null;
		int msgDirection;
		// The numeric direction is only used to label the error advisory sent when the database
		// connection fails.
		if (direction.equals("outbound"))
		{
			msgDirection = 2;
		}
		else
		{
			msgDirection = 1;
		}

		// AUX1 ends up holding the initiator sequence number, or "N/A" for -1, replacing the value
		// set from aux1 above.
		auditContext.setAUX1(trContext.getInitiatorSequenceNo()+"");
		if(trContext.getInitiatorSequenceNo()==-1)
			auditContext.setAUX1("N/A");
		
		String hostName = trContext.getHostName();
		String tpName = trContext.getTpName();
		String hostDomain = trContext.getHostDomain();
		String hostId = trContext.getHostId();
		String tpDomain = trContext.getTpDomain();
		String tpId = trContext.getTpId();
		state = state != null ? state : UNKNOWN;

		EBXMLOperationInfo opInfo = trContext.getOperationInfo();
		String opType = (opInfo != null) ? opInfo.getOperationType() : UNKNOWN;
		// Notify operations log NOTIFICATION names in place of the REQUEST ones; the replacement
		// text is looked up only when the status is not ERROR.
		if (opType.equalsIgnoreCase("notify"))
		{
			if (state.equalsIgnoreCase("REQUEST_FROM_PP"))
			{
				state = "NOTIFICATION_FROM_PP";
				if (!status.equals("ERROR"))
					description = EBXMLUtil.getLogDescription("EBXML-170200", null);
			}
			if (state.equalsIgnoreCase("PACKAGED_REQUEST"))
			{
				state = "PACKAGED_NOTIFICATION";
				if (!status.equals("ERROR"))
					description = EBXMLUtil.getLogDescription("EBXML-170201", null);
			}
			if (state.equalsIgnoreCase("REQUEST_SENT_TO_TP"))
			{
				state = "NOTIFICATION_SENT_TO_TP";
			}
			if (state.equalsIgnoreCase("DUP_REQUEST_TO_TP"))
			{
				state = "DUP_NOTIFICATION_TO_TP";
			}
		}
		
		// For retry
		if(trContext.isResend()){
			state = "RESEND_"+state;
		}

		try
		{
			String messageId = "N/A";
			// A transaction that has flagged an error is always logged as ERROR, whatever status
			// was passed in.
			if(trContext.isErrorOccur())
				status = "ERROR";			
			baseAuditLog(auditContext, auditEntry, trContext.getProtocolName(), protocolVersion,
			    state, status, description, hostName, hostDomain, hostId, tpName, tpDomain, tpId,
			    messageId, trContext.getConversationID(), (opInfo != null) ? opInfo.getOpID() : null, trContext.isHostInitiated(),
			    auditData, trace);
		}
		catch (BadDBConnectionException e)
		{
			// audit log should always be able to be written to...alert the administrator
			String dirStr = (msgDirection == 1) ? "Inbound" : "Outbound";
			String details = "Error writing to audit log, " + MiscUtil.extractFullCause(e);
			AdvisoryUtil.sSendErrorAdvisory(trContext.getProtocolName(), dirStr, null, trContext
			    .getOperationInfo().getOpID(), trContext.getTransactionID(), hostName, tpName,
			    "500", "Internal System Error", details,
			    null, trace);
		}
		catch (B2BException e)
		{
			trace.error(e);
			String errorMsg = "Error writing to audit log for protocol '"
			        + trContext.getProtocolName() + "', " + MiscUtil.extractFullCause(e);
			throw new GtwyRuntimeException(errorMsg, e);
		}
	}

	/**
	 * Classifies an inbound message into the numeric codes read by getEBXMLMsgType. No message ID
	 * gives 5, and no reference to an earlier message gives 0 (a new request). Otherwise the
	 * action decides. For example a message referring to another with action "MessageError" gives
	 * 4, and an unrecognised action gives 3.
	 */
	public static int getMessageType(EBXMLInboundMsgInterface ibMsgContext)
	{
		if (ibMsgContext.getMessageID() == null)
		{
			return 5;
		}
		if (ibMsgContext.getRefToMessageID() == null)
		{
			return 0;
		}
		else if (ibMsgContext.getService().equals("urn:oasis:names:tc:ebxml-msg:service")
		    && ibMsgContext.getAction().equals("Acknowledgment"))
			return 1;
		else if (ibMsgContext.getAction().equals("ReceiptAcknowledgment"))
			return 2;
		else if (ibMsgContext.getAction().equals("MessageError"))
			return 4;
		else if (ibMsgContext.getAction().equals("Exception"))
			return 6;
		else
		{
			return 3;
		}
	}

	/**
	 * Returns the request or response action of the transaction's operation, depending on which
	 * side is being processed; null when the operation info is missing.
	 */
	public static EBXMLAction getCurrentProcessAction(EBXMLTransactionContext trContext)
	{
		EBXMLOperationInfo opInfo = trContext.getOperationInfo();

		EBXMLAction action = null;
		if (opInfo != null)
		{
			if (trContext.isProcessRequest())
			{
				action = opInfo.getRequestAction();
			}
			else
			{
				action = opInfo.getResponseAction();
			}
		}
		return action;
	}

	/**
	 * Constructs a pong response so that this server can echo a ping request
	 * 
	 * @param msgContext current message context
	 * @param trContext current transaction context
	 * @return MessageData that contains the constructed Pong message
	 */
	public static MessageData createPong(MessageContext msgContext, EBXMLTransactionContext trContext)
	    throws EBXMLBuildException
	{
		// Prepares the transaction and builds the synchronous Pong reply to a Ping. The message is
		// built by the message factory from the incoming context and wrapped as text/xml, keeping
		// the subject of the incoming message.
		EBXMLOperationInfo opInfo = trContext.getOperationInfo();
		
		// Status 4096 is the value getCurrentAuditState reports as PACKAGED_RESPONSE for an
		// outbound step on the responding side.
		trContext.setCurrentStatus(4096);
		String closure = trContext.getClosure();

		// Generate a message persistence id
		trContext.setHibernationID(BCMimeMessage.getRFC2822MsgID());

		// Operation info whose configuration object is not loaded is rebuilt before the factory
		// reads it.
		if (opInfo.getIOperationInfo() == null)
		{
			opInfo.resurrect();
		}
		// The operation's message type is set to "Request" before the Pong is built.
		opInfo.setMessageType("Request");

		AbstractMessage message = null;
		try
		{
			message = EBXMLMessageFactory.createPongMessage(msgContext);
		}
		catch (EBXMLBuildException e)
		{
			throw e;
		}

		MessageData md = new MessageData();
		md.setMessage(message);
		md.setSubject(msgContext.getBusinessMsg().getMessage().getSubject());
		md.setContentType("text/xml");

		return md;
	}
	
	/**
	 * Constructs a status response to statusrequest 
	 * 
	 * @return MessageData that contains the constructed status response message
	 */
	public static MessageData createStatusResponse(MessageContext msgContext, String refMessageId, EBXMLTransactionContext trContext)
	    throws EBXMLBuildException
	{
		// Builds the reply to a status request, carrying the stored status and timestamp of the
		// referenced message. If the status lookup throws B2BException, the reply reports
		// "NotRecognized".
		EBXMLOperationInfo opInfo = trContext.getOperationInfo();
		
		trContext.setCurrentStatus(4096);

		// Generate a message persistence id
		trContext.setHibernationID(BCMimeMessage.getRFC2822MsgID());

		// look up message status in message store database
		StatusTransEntry status;
		IStatusAccess isa = StatusDBAccess.getInstance();
		try{
			// A null reference ID is looked up as the empty string.
			status = isa.retrieveStatusInfo(refMessageId == null ? "" : refMessageId);
		}catch(B2BException e){
			status = new StatusTransEntry();
			status.setStatus("NotRecognized");
		}
		opInfo.setMessageType("Request");

		AbstractMessage message = null;
		try
		{
			message = EBXMLMessageFactory.createStatusResponseMessage(msgContext, status.getStatus(), status.getTs(), refMessageId);
		}
		catch (EBXMLBuildException e)
		{
			throw e;
		}

		MessageData md = new MessageData();
		md.setMessage(message);
		md.setSubject(msgContext.getBusinessMsg().getMessage().getSubject());
		md.setContentType("text/xml");

		return md;
	}
	
	/**
	 * Builds the ResponderAck that tells a private process how the response it supplied was
	 * handled. It returns null when the transaction context or its operation info is missing.
	 * Which participant and message ID are used depends on the concrete context type.
	 */
	public static RequestMsgData createResponderAck(String statusCode, String statusMsg,
	                                                MessageContext messageContext,
	                                                EBXMLTransactionContext trContext,
	                                                AbstractService service, BCTrace trace)
	{

		String errorMsg = null;
		RequestMsgData requestData = null;
		EBXMLOperationInfo opInfo = null;

		if (trContext != null)
		{
			opInfo = trContext.getOperationInfo();
		}

		if (opInfo == null)
		{
			//
			// We have not been able to resolve the operation information
			//
			return null;
		}

		// construct and send out responderAck
		String protocolName = trContext.getProtocolName();
		EBXMLResponderAck rAck = new EBXMLResponderAck();
		rAck.setStandardID(protocolName);
		rAck.setStatusCode(statusCode);
		rAck.setStatusMsg(statusMsg);
		// With no message context the transaction's hibernation ID stands in as the message ID and
		// no partner name is set.
		if (messageContext == null)
		{
			rAck.setMessageID(trContext.getHibernationID());
		}
		else if (messageContext instanceof EBXMLOBMsgContext)
		{
			EBXMLOBMsgContext obMsgContext = (EBXMLOBMsgContext) messageContext;
			rAck.setTPName(obMsgContext.getToParticipant().getName());
			rAck.setMessageID(obMsgContext.getMessageID());
		}
		else if (messageContext instanceof EBXMLIBMsgContext)
		{
			EBXMLIBMsgContext ibMsgContext = (EBXMLIBMsgContext) messageContext;
			rAck.setTPName(ibMsgContext.getFromParticipant().getName());
			rAck.setMessageID(ibMsgContext.getMessageID());
		}
		else if (messageContext instanceof EBXMLIBMsgReplyContext)
		{
			EBXMLIBMsgReplyContext obMsgContext = (EBXMLIBMsgReplyContext) messageContext;
			rAck.setTPName(obMsgContext.getToParticipant().getName());
			rAck.setMessageID(obMsgContext.getMessageID());
		}
		// Uses the responder sequence number, unlike the other builders, which use the initiator's
		// or the message's; negative values are left out.
		if (trContext.getResponderSequenceNo() >= 0)
		{
			rAck.setSequenceNo(Integer.toString(trContext.getResponderSequenceNo()));
		}
		rAck.setOperationID(opInfo.getOpID());
		rAck.setOperationType(opInfo.getOperationType());
		rAck.setOrganization(opInfo.getOrgnization());
		rAck.setBusinessProcess(opInfo.getBusinessProcess());
		rAck.setBusinessProcessVersion(opInfo.getBusinessProcessVersion());
		rAck.setTransactionName(opInfo.getTransactionName());
		rAck.setCpaID(trContext.getSpecificationID());
		rAck.setConversationID(trContext.getConversationID());
		rAck.setTrackingID(trContext.getTrackingID());
		rAck.setClosure(trContext.getClosure());
		rAck.addFromTP(1,
		    trContext.getTpName(),
		    trContext.getTpDomain(),
		    trContext.getTpId(),
		    "tradingPartner"
		);
		rAck.addToTP(1,
		    trContext.getHostName(),
		    trContext.getHostDomain(),
		    trContext.getHostId()
		);

		try
		{
			if (service != null)
			{
				requestData = new RequestMsgData(rAck.getAEDataSource(), messageContext,
				    protocolName, "ResponderAck",
				    "RESPONDER.ACK", BoCommunicator.BO_COMM_QOS_CERTIFIED,
				    service.getSmartRouteInformation(null, trace));
			}
			else
			// In the case of error in inbound processing this is needed
			{
				// Without a service, routing is resolved from the transaction context, as outbound
				// for outbound contexts and as inbound otherwise.
				String direction;
				if (messageContext instanceof OBMessageContext)
					direction = "outbound";
				else
					direction = "inbound";

				requestData = new RequestMsgData(rAck.getAEDataSource(), messageContext,
				    protocolName, "ResponderAck",
				    "RESPONDER.ACK", BoCommunicator.BO_COMM_QOS_CERTIFIED,
				    getSmartRouteInformation(null, trContext, direction, trace));
			}
		}
		catch (MsgDataValidationError ex)
		{
			errorMsg = "Internal error while constructing msg to be sent to private process"
			        + ", details: " + ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
			throw new EBXMLRuntimeException(null, errorMsg, ex);
		}
		return requestData;
	}

	/**
	 * Derives the audit state from the transaction's current status code and side. Example: a
	 * host-initiated transaction at status 1 on an inbound step with an ack requested gives
	 * ACK_FROM_TP. Unlisted codes give an empty string.
	 */
	public static String getCurrentAuditState(EBXMLTransactionContext trContext, boolean isOutbound)
	{
		String state = "";
		if (trContext.isHostInitiated())
		{
			switch (trContext.getCurrentStatus())
			{
				case 1:
					if (isOutbound)
						state = "PACKAGED_REQUEST";
					else if (trContext.isRequestAckRequested())
						state = "ACK_FROM_TP";
					else if (trContext.isReceiptAckRequired())
						state = "RECEIPT_FROM_TP";
					else
						state = "RESPONSE_FROM_TP";
					break;
				case 8:
					if (isOutbound)
						state = "PACKAGED_ACK";
					else
						state = "RESPONSE_FROM_TP";
					break;
				case 32:
					// Status 32 maps to PACKAGED_ACK in both directions.
					state = "PACKAGED_ACK";
					break;
				case 64:
					if (isOutbound)
						state = "PACKAGED_RECEIPT";
					else
						state = "ACK_FROM_TP";
					break;
			}
		}
		else
		{
			switch (trContext.getCurrentStatus())
			{
				case 512:
					state = "PACKAGED_ACK";
					break;
				case 1024:
					if (isOutbound)
						state = "PACKAGED_RECEIPT";
					else
						state = "ACK_FROM_TP";
					break;
				case 4096:
					if (isOutbound)
						state = "PACKAGED_RESPONSE";
					else
						state = "ACK_FROM_TP";
					break;
				case 32768:
					if (isOutbound)
						state = "PACKAGED_RECEIPT";
					else
						state = "ACK_FROM_TP";
					break;
			}
		}
		return state;
	}

	/**
	 * Convenience overload for callers that have no separate inbound context.
	 */
	public static void sendResponderOrAckForError(String errorCode, String errorMsg,
	                                              MessageContext messageContext,
	                                              EBXMLTransactionContext trContext,
	                                              AbstractService service, BCTrace trace)
	{
		sendResponderOrAckForError(errorCode, errorMsg, messageContext, trContext,
		    null, service, trace);
	}

	/**
	 * Reports a processing error to the private process. A host-initiated exchange gets an
	 * InitiatorResponse carrying the error. A responding exchange that is not processing the
	 * request gets a ResponderAck, unless the operation has no response action or is a ping or
	 * status request. In any other case nothing is sent. Transport failures are only traced.
	 */
	public static void sendResponderOrAckForError(String errorCode, String errorMsg,
	                                              MessageContext messageContext,
	                                              EBXMLTransactionContext trContext,
	                                              EBXMLInboundMsgInterface ibMsgContext,
	                                              AbstractService service, BCTrace trace)
	{
		RequestMsgData msgData = null;

		try
		{
			// Without a transaction context, an exchange counts as host-initiated exactly when the
			// message context is outbound.
			boolean isHostInitiated = (trContext == null)
			        ? (messageContext instanceof OBMessageContext) : trContext.isHostInitiated();

			if (isHostInitiated)
			{
				if (ibMsgContext == null)
				{
					if (messageContext == null)
					{
						ibMsgContext = null;
					} // consider OBMessageContext...inbound message has been done, and the reply
            		// fails
					else if (messageContext instanceof EBXMLInboundMsgInterface)
					{
						ibMsgContext = (EBXMLInboundMsgInterface) messageContext;
					}
					else if (messageContext instanceof EBXMLOBMsgContext)
					{
						EBXMLOBMsgContext obMsgContext = (EBXMLOBMsgContext) messageContext;
						// When the outbound reply itself failed, a sync-reply context is built
						// from the outbound context so the error response can carry the operation
						// and process fields. Its "to" role is set to the outbound sender's name.
						ibMsgContext = new EBXMLSyncReplyContext(obMsgContext
						    .getCurrentTransactionContext());
						ibMsgContext.setOperationID(obMsgContext.getOperationID());
						((EBXMLSyncReplyContext) ibMsgContext).setBusinessProcess(obMsgContext
						    .getBusinessProcess());
						((EBXMLSyncReplyContext) ibMsgContext).setBusinessProcessVersion(obMsgContext
						    .getBusinessProcessVersion());
						((EBXMLSyncReplyContext) ibMsgContext).setTransactionName(obMsgContext
						    .getTransactionName());
						((EBXMLSyncReplyContext) ibMsgContext).setToRole(obMsgContext
						    .getFromParticipantName());
					}
					else
					{
						ibMsgContext = null;
					}
				}
				msgData = formatResponseBoMsgData(messageContext, trContext, ibMsgContext, service,
				    errorCode, errorMsg, trace);
			}
			else if (trContext != null && !trContext.isProcessRequest())
			{
				if(( trContext.getOperationInfo() != null) &&(trContext.getOperationInfo().getResponseAction() != null) && !(trContext.isPing()) && !(trContext.isStatusRequest()))
					msgData = createResponderAck(errorCode, errorMsg, messageContext, trContext,
						service, trace);
			}

			if (msgData != null)
			{
				BoCommunicator.sSendMsg(msgData, messageContext, null, trace);
			}

		}
		catch (RuntimeTransportException e)
		{
			trace.error(e);
		}
	}

	/**
	 * Makes an entry into the audit log. If an error occurs while writing to the log, it
	 * instantiates an advisory object and prints to the log using the faultHandler
	 * 
	 * @param state
	 * @param status
	 * @param description
	 * @param data
	 * @param resendType
	 * @param parentID
	 * @param aux1
	 * @param hostInitiates
	 * @param trace
	 */
	public static void auditLog(MessageContext mMessageContext, String state, String status,
	                            String description, Object data, String resendType,
	                            String parentID, String aux1, boolean hostInitiates, BCTrace trace)
	{
		// Audit entry built from a message context. The message data is included only if the
		// config says so, a missing transaction context is created first, and state, message ID
		// and aux fields are adjusted for notify, private-process delivery, acks, resends, ping
		// and status requests. A null context writes nothing.
		if (mMessageContext == null)
		{
			return;
		}

		boolean includeMessage = getIncludeMessageFlag(mMessageContext, trace);
		Object auditData = includeMessage ? data : null;

		if (mMessageContext.getCurrentTransactionContext() == null)
		{
			// Audit fields below are read from the transaction context, so one is created when the
			// message arrives without one.
			mMessageContext.createTransactionContext(trace);
		}

		EBXMLTransactionContext transCxt = (EBXMLTransactionContext) mMessageContext
		    .getCurrentTransactionContext();
		AuditTransactionContext auditContext = mMessageContext.getAuditContext();
		AuditTransactionEntry auditEntry = mMessageContext.getAuditEntry();

		// aux1 field holds the sequence no.
		auditContext.setAUX1(transCxt.getInitiatorSequenceNo()+"");
		if(transCxt.getInitiatorSequenceNo()==-1)
			auditContext.setAUX1("N/A");
		if (parentID != null)
		{
			auditContext.setParentID(parentID);
		}

		// Resend data is kept only when the message is included in the log and a resend type is
		// given; otherwise any earlier resend data on the entry is cleared.
		if (resendType != null && auditData != null)
		{
			// the message data contained within 'data' is being
			// stored so that in case it fails, it can be
			// resent by an admin user to BC...this hash contains
			// the data that must be transformed into the original
			// business document that the user sent to BC
			auditData = RuntimeUtils.updateForResend(auditData, mMessageContext
			    .getTransactionID());
			ResendData rdata = new ResendData(mMessageContext.getProtocolName(), resendType);

			// InitiatorRequest is always in-process...don't create decision.
			if (!"InitiatorRequest".equals(resendType))
			{
				// Routing for the resend is resolved through the private overload, which reads
				// everything from the message context.
				rdata.setSmartDecision(getSmartRouteInformation(mMessageContext, null, trace));
			}
			auditEntry.setResendData(rdata);
		}
		else
		{
			auditEntry.setResendData(null);
		}

		String protocolVersion = null;

		int msgDirection = mMessageContext.getDirection();
		// Direction 1 means the host received the message, so host is the "to" side; otherwise
		// host is the sender.
		String hostName = (msgDirection == 1)
		        ? mMessageContext.getToParticipantName()
		        : mMessageContext.getFromParticipantName();
		String tpName = (msgDirection == 1)
		        ? mMessageContext.getFromParticipantName()
		        : mMessageContext.getToParticipantName();

		String hostDomain = UNKNOWN;
		String hostId = UNKNOWN;
		String tpDomain = UNKNOWN;
		String tpId = UNKNOWN;
		String messageID = mMessageContext.getMessageID();

		if (mMessageContext instanceof EBXMLOBMsgContext)
		{
			hostDomain = ((EBXMLOBMsgContext) mMessageContext).getHostDomain();
			hostId = ((EBXMLOBMsgContext) mMessageContext).getHostID();
			tpDomain = ((EBXMLOBMsgContext) mMessageContext).getTpDomain();
			tpId = ((EBXMLOBMsgContext) mMessageContext).getTpID();
		}

		// The type checks run in order and a later match overwrites an earlier one; sync-reply
		// contexts take both names and identifiers from the transaction context.
		if (mMessageContext instanceof EBXMLIBMsgContext)
		{
			hostDomain = ((EBXMLIBMsgContext) mMessageContext).getToDomain();
			hostId = ((EBXMLIBMsgContext) mMessageContext).getToID();
			tpDomain = ((EBXMLIBMsgContext) mMessageContext).getFromDomain();
			tpId = ((EBXMLIBMsgContext) mMessageContext).getFromID();
			String tempMsgId = ((EBXMLIBMsgContext) mMessageContext).getCurrentMessageID();
			if (tempMsgId != null)
			{
				messageID = tempMsgId;
			}
		}
		if (mMessageContext instanceof IBMsgReplyContext)
		{
			hostDomain = transCxt.getHostDomain();
			hostId = transCxt.getHostId();
			tpDomain = transCxt.getTpDomain();
			tpId = transCxt.getTpId();
		}

		if (mMessageContext instanceof EBXMLSyncReplyContext)
		{
			hostName = transCxt.getHostName();
			tpName = transCxt.getTpName();
			
			hostDomain = transCxt.getHostDomain();
			hostId = transCxt.getHostId();
			tpDomain = transCxt.getTpDomain();
			tpId = transCxt.getTpId();			
		}

		state = state != null ? state : UNKNOWN;

		EBXMLOperationInfo opInfo = transCxt.getOperationInfo();

		String opId = UNKNOWN;

		// The operation ID from operation info is preferred; the context's own operation ID is the
		// fallback.
		if (opInfo != null)
		{
			opId = opInfo.getOpID();
		}
		else
		{
			opId = mMessageContext.getOperationID();
		}

		String opType = (opInfo != null) ? opInfo.getOperationType() : UNKNOWN;
		// Notify operations log NOTIFICATION names. The notification-from-private-process text is
		// not set when the transaction was recovered from a checkpoint, so the caller's
		// description is kept.
		if (opType.equalsIgnoreCase("notify"))
		{
			if (state.equalsIgnoreCase("REQUEST_FROM_PP"))
			{
				state = "NOTIFICATION_FROM_PP";
				if (!status.equals("ERROR") && !transCxt.isCheckPointRecovered())
				{
					description = EBXMLUtil.getLogDescription("EBXML-170200", null);
				}
				
			}
			if (state.equalsIgnoreCase("PACKAGED_REQUEST"))
			{
				state = "PACKAGED_NOTIFICATION";
				if (!status.equals("ERROR"))
				{
					String[] params = sGetDescriptionParams(mMessageContext);
					description = EBXMLUtil.getLogDescription("EBXML-170201", params);
				}
			}
			if (state.equalsIgnoreCase("REQUEST_SENT_TO_TP"))
			{
				state = "NOTIFICATION_SENT_TO_TP";
				if (!status.equals("ERROR")) {
					description = EBXMLUtil.getLogDescription("EBXML-170202", null);
				}	
			}
			if (state.equalsIgnoreCase("DUP_REQUEST_SENT_TO_TP")) {
				state = "DUP_NOTIFICATION_SENT_TO_TP";
				if (!status.equals("ERROR")) {
					description = EBXMLUtil.getLogDescription("EBXML-170202", null);
				}	
			}

			if (state.equalsIgnoreCase("DUP_REQUEST_TO_TP"))
			{
				state = "DUP_NOTIFICATION_TO_TP";
			}
		}

		// Delivery of a request to a private process is logged under the request message ID, with
		// the request action name and service in aux3 and aux4.
		if (state.equalsIgnoreCase("REQUEST_SENT_TO_PP")) {
			// assign corresponding incomming message_id
			if (transCxt != null)
			{
				messageID = transCxt.getRequestMessageID();
				if (opInfo != null) {
					auditEntry.setAux3(opInfo.getRequestAction().getActionName());
					auditEntry.setAux4(opInfo.getService());
				}
			}
		}
		else if (state.equalsIgnoreCase("RESPONSE_SENT_TO_PP"))
		{
			// Delivery of a response uses the response message ID when one is set. Aux3 and aux4
			// are filled only for successful responses, and notify operations switch back to the
			// context's message ID.
			if (transCxt != null)
			{
				// assign corresponding response message_id
				if (transCxt.getResponseMessageID() != null
				        && !transCxt.getResponseMessageID().trim().equals(""))
				{
					messageID = transCxt.getResponseMessageID();
				}
				if (opInfo != null)
				{
					if (opInfo.getResponseAction() != null){
						if (!status.equals("ERROR") && !transCxt.isErrorOccur() ) {
							auditEntry.setAux3(opInfo.getResponseAction().getActionName());
							auditEntry.setAux4(opInfo.getService());
						}								
					}
				
					if (opInfo.getOperationType().equals("notify"))
					{
						messageID = mMessageContext.getMessageID();
					}
				}
			}
		}
		// For retry
		if(transCxt.isResend()){
			state = "RESEND_"+state;
		}
				
		// The transaction's conversation ID is preferred; inbound messages supply their own as a
		// fallback, and otherwise the UNKNOWN placeholder is logged.
		String conversationId = UNKNOWN;
		if (transCxt.getConversationID() != null) {
			conversationId = transCxt.getConversationID();
		}
		else if (mMessageContext instanceof EBXMLIBMsgContext) {
			conversationId = ((EBXMLIBMsgContext) mMessageContext).getConversationID();
		}
		
		// Both description adjustments run before the error flag can force status to ERROR, so
		// they see the status as passed in.
		description = getStatusRequestDescription(status, state, opInfo, mMessageContext, description);
		description = getErrorFromTPDescription(status, state, mMessageContext, description);
		try
		{
			if(transCxt.isErrorOccur())
				status = "ERROR";
			// Ack-to-private-process entries never carry message data and always use the context's
			// message ID.
			if (state.equals("ACK_TO_PP")) {
				auditData = null;
				messageID = mMessageContext.getMessageID();
				if (status.equals("ERROR")) {
					description = EBXMLUtil.getLogDescription("EBXML-170212", null);
				}
			}

			// Ping and status-request replies sent synchronously, with sync mode "responseOnly",
			// are logged under the hibernation ID set when the reply was built.
			if (transCxt != null && (transCxt.isPing() || transCxt.isStatusRequest()) && (mMessageContext instanceof IBMsgReplyContext)
					&& opInfo != null && opInfo.getRequestAction() != null
					&& opInfo.getRequestAction().getSyncMode().equals("responseOnly")) {
				messageID = transCxt.getHibernationID();
			}
			baseAuditLog(auditContext, auditEntry, mMessageContext.getProtocolName(),
			    protocolVersion, state, status, description, hostName, hostDomain, hostId, tpName,
			    tpDomain, tpId, messageID, conversationId, opId, 
			    hostInitiates, auditData, trace);
		}
		catch (BadDBConnectionException e)
		{
			// audit log should always be able to be written to...alert the administrator
			String dirStr = (msgDirection == 1) ? "Inbound" : "Outbound";
			String details = "Error writing to audit log, " + MiscUtil.extractFullCause(e);
			AdvisoryUtil.sSendErrorAdvisory(mMessageContext.getProtocolName(), dirStr, null,
			    mMessageContext.getOperationID(), mMessageContext.getTransactionID(), hostName,
			    tpName, "500", "Internal System Error",
			    details, null, trace);
		}
		catch (B2BException e)
		{
			trace.error(e);
			String errorMsg = "Error writing to audit log for protocol '"
			        + mMessageContext.getProtocolName() + "', " + MiscUtil.extractFullCause(e);
			throw new GtwyRuntimeException(errorMsg, e);
		}
	}

	/**
	 * Reads the config flag for including message data in the audit log; any Throwable is traced
	 * and the flag defaults to false.
	 */
	private static boolean getIncludeMessageFlag(MessageContext mMessageContext, BCTrace trace)
	{
		boolean includeMessageFlag = false;
		try
		{
			includeMessageFlag = mMessageContext.getConfigReader().getIncludeMessageIntoLog();
		}
		catch (Throwable t)
		{
			trace.error(t);
			trace.warn("Unable to get 'include message into log' flag, defaulting to false");
		}
		return includeMessageFlag;
	}

	/**
	 * Routing decision built from the message context. Direction is inbound unless the message
	 * direction is 2 or the message is a transport ack. The result is null when the manager is
	 * missing or any key field is null; any Throwable is traced and also gives null.
	 */
	private static IDecision getSmartRouteInformation(MessageContext mMessageContext,
	                                                  HashMap protocolSpecificFlds, BCTrace trace)
	{
		IDecision decision = null;
		ISmartRouteClient base = RuntimeBootstrap.sGetInstance().getSmartRouteMgr();

		if (base != null)
		{
			try
			{
				// decide whether this is a from private or from TP
				// if from TP it will also determine where to from PP (and from role to...)
				PrivateRequestInfo pri = getPrivateSmartRouteInfo();

				String protocolName;
				String fromName;
				String toName;
				String opId;
				String direction;

				if (pri == null)
				{
					protocolName = mMessageContext.getProtocolName();
					fromName = mMessageContext.getFromParticipantName();
					toName = mMessageContext.getToParticipantName();
					opId = mMessageContext.getOperationID();
					direction = (mMessageContext.getDirection() != 2 && !(mMessageContext.getBusinessMsg().isTransportAck())) ? "inbound"
					        : "outbound";
				}
				else
				{
					protocolName = pri.getProtocol();
					fromName = pri.getFrom();
					toName = pri.getTo();
					opId = pri.getOperation();
					direction = pri.getInited();

					//
					// Assure that we are backwards compatible
					//

					protocolName = (protocolName == null) ? mMessageContext.getProtocolName()
					        : protocolName;

					opId = (opId == null) ? mMessageContext.getOperationID() : opId;
				}

				if (protocolName != null && fromName != null && toName != null && opId != null)
				{
					IRequest smartReq = base.createRequest(protocolName, fromName, toName,
					    direction, opId);

					// add protocol specific fields -- if any
					if (protocolSpecificFlds != null)
					{
						smartReq.createProtocolSpec().put(protocolSpecificFlds);
					}

					decision = base.getRoute(smartReq);
				}
			}
			catch (Throwable t)
			{
				trace.error(t);
				trace.warn("Unable to get smart route information, defaulting to none");
			}
		}
		return decision;
	}
	
	/**
	 * Always returns null.
	 */
	private static PrivateRequestInfo getPrivateSmartRouteInfo()
	{
		return null;
	}

	/**
	 * Maps the partner's ebXML "dsigKeyInfoType" property to a key-info code: None 1, X509Cert 16,
	 * X509Chain 256, KeyValue 4096. The partner is the receiver for outbound contexts and the
	 * sender for inbound ones. Any other value gives 4368, which is 16 + 256 + 4096. A missing
	 * property gives 1.
	 */
	public static int getDsigKeyInfoType(MessageContext mMessageContext)
	{

		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
		    .getCurrentTransactionContext();

		IParticipant participant;
		if (mMessageContext instanceof OBMessageContext)
		{
			participant = mMessageContext.getToParticipant();

		}
		else if (mMessageContext instanceof IBMessageContext)
		{
			participant = mMessageContext.getFromParticipant();
		}
		else
		{
			// Any context that is neither inbound nor outbound has no partner to read from, so the
			// method throws here.
			throw new InternalErrorException("failed to decide the participant");
		}
		OmPropertyValue omPropertyValue = (OmPropertyValue) participant.getEnabledProtocolByName(
		    "ebXML").getProperties().get("dsigKeyInfoType");
		if (omPropertyValue == null)
		{
			return 1;
		}
		String keyInfoType = omPropertyValue.getStringValue();
		if (keyInfoType.equalsIgnoreCase("None"))
		{
			return 1;
		}

		if (keyInfoType.equalsIgnoreCase("X509Cert"))
		{
			return 16;
		}

		if (keyInfoType.equalsIgnoreCase("X509Chain"))
		{
			return 256;
		}
		if (keyInfoType.equalsIgnoreCase("KeyValue"))
		{
			return 4096;
		}

		return 4368;
	}

	/**
	 * Returns the XML-DSig signature algorithm URI for the receiving participant: DSA-SHA1 in any
	 * letter case selects the DSA form. A missing or any other value selects the RSA-SHA1 form.
	 */
	public static String getdsigAlgorithm(MessageContext mMessageContext)
	{

		IParticipant participant = mMessageContext.getToParticipant();

		OmPropertyValue omPropertyValue = (OmPropertyValue) participant.getEnabledProtocolByName(
		    "ebXML").getProperties().get("dsigAlgorithm");
		if (omPropertyValue == null)
		{
			return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		}
		String algorithm = omPropertyValue.getStringValue();
		if (algorithm.equalsIgnoreCase("DSA-SHA1"))
		{
			return "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
		}
		else
		{
			return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		}

	}

	/**
	 * Returns a byte array representation of an input stream
	 * 
	 * @param stream Input stream to be read
	 * @throws IOException if reading data from stream fails
	 */
	public static byte[] getStreamAsByteArray(InputStream stream) throws IOException
	{
		// Reads one byte at a time until end of stream and leaves the stream open for the caller
		// to close.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		int nextValue = stream.read();
		while (-1 != nextValue)
		{
			byteStream.write(nextValue);
			nextValue = stream.read();
		}
		return byteStream.toByteArray();
	}

	/**
	 * Common writer behind both auditLog methods. It fills the audit context and entry in place,
	 * putting the UNKNOWN or NONE placeholders in any null field, and writes through the audit log
	 * handle. It does nothing in a decoupled DMZ component.
	 */
	private static void baseAuditLog(AuditTransactionContext auditContext,
	                                 AuditTransactionEntry auditEntry, String protocolName,
	                                 String protocolVersion, String auditState, String auditStatus,
	                                 String description, 
	                                 String hostName, String hostDomain, String hostID,
	                                 String tpName, String tpDomain, String tpID, String messageID,
	                                 String documentID, String operationID, boolean hostInitiates,
	                                 Object data, BCTrace trace) throws B2BException
	{
		if (RuntimeBootstrap.sIsDMZComponent() && RuntimeBootstrap.sIsDMZDecoupled())
			return;
		
		String auditDescription = description;
		Object auditMessage = data;
		
		// default aux2 to 'N/A' when it is empty
		if(auditContext.getAUX2().trim().equals(""))
			auditContext.setAUX2("N/A");

		auditContext.setInstallationName(RuntimeBootstrap.sGetServerName());
		auditContext.setProtocolName(protocolName);
		auditContext.setProtocolVersion(protocolVersion);
		auditContext.setHostName(hostName != null ? hostName : UNKNOWN);
		auditContext.setHostDomain(hostDomain != null ? hostDomain : UNKNOWN);
		auditContext.setHostID(hostID != null ? hostID : UNKNOWN);
		auditContext.setTPName(tpName != null ? tpName : UNKNOWN);
		auditContext.setTPDomain(tpDomain != null ? tpDomain : UNKNOWN);
		auditContext.setTPID(tpID != null ? tpID : UNKNOWN);
		auditContext.setHostInitiates(hostInitiates); // pass this info (since it is derived for later
							// audit states)
		auditContext.setTransactionID((documentID != null ? documentID : UNKNOWN));
		auditContext.setOperationID(operationID != null ? operationID : UNKNOWN);

		if (auditState != null)
		{
			auditEntry.setState(auditState);
		}
		auditEntry.setStatus(auditStatus != null ? auditStatus : UNKNOWN);
		auditEntry.setMessageID(messageID != null ? messageID : UNKNOWN);

		// Descriptions over 255 characters are cut to 246 characters plus the 9-character marker,
		// 255 in all. For example a 300-character description keeps its first 246 characters.
		if (auditDescription != null && auditDescription.length() > 255)
		{
			auditDescription = auditDescription.substring(0, 255
			        - MORE.length());
			auditDescription = auditDescription + MORE;

			// When no message data is logged, the full, uncut description is stored in the message
			// column instead, so its text is not lost.
			if (auditMessage == null)
			{
				// put the long description into the message
				// column
				auditMessage=description; 
			}
		}
		auditEntry.setDescription(auditDescription != null ? auditDescription : NONE);

		if (auditMessage != null)
		{
			try
			{
				// An unsupported data type only produces a warning; the entry is still written
				// without the message.
				auditEntry.setMessage(auditMessage);
			}
			catch (BCRuntimeException e)
			{
				trace.warn("Attempt to write an unsupported data type '"
				        + auditMessage.getClass().getName() + "' to audit log");
			}
		}
		
		ILogAccess logHandle = (ILogAccess) DbAccessFactory.getAuditLogHandle();
		logHandle.auditLog(auditContext, auditEntry);

		if (trace.isDebug())
		{
			trace.debug("Wrote to audit log: " + protocolName + " " + auditState + " "
			        + auditStatus + " " + auditDescription);
		}
	}

	/**
	 * Each of these property checks reads the ebXML protocol properties through sGetBoolean and
	 * defaults to false when the property is missing.
	 */
	public static boolean sIsRunModeQa(MessageContext messageContext)
	{
		IConfigReader configReader = messageContext.getConfigReader();
		Map pprops = configReader.getProtocolProperties("ebXML");
		return sGetBoolean(pprops.get("ebxml.run.mode.qa"), false);
	}

	public static boolean sIsIBAckDupElimWaived(MessageContext messageContext)
	{
		IConfigReader configReader = messageContext.getConfigReader();
		Map pprops = configReader.getProtocolProperties("ebXML");
		return sGetBoolean(pprops.get("ebxml.ib.ack.dupElim.waived"), false);
	}

	public static boolean sIsOBAckDupElimWaived(MessageContext messageContext) {
		IConfigReader configReader = messageContext.getConfigReader();
		Map pprops = configReader.getProtocolProperties("ebXML");
		return sGetBoolean(pprops.get("ebxml.ob.ack.dupElim.waived"), false);
	}
	
	/**
	 * Checks whether BC can use byte sequence for Binary attachment
	 * 
	 * @return boolean
	 */
	public static boolean sIsBinaryEnabledToUseBytesSequence(IConfigReader configReader) {
		Map pprops = configReader.getProtocolProperties("ebXML");
		return sGetBoolean(pprops.get("bc.protocol.ebxml.binaryEnabled"), false);
	}


	/**
	 * When true, callers may relax checking of the sync-reply setting on synchronous responses.
	 */
	public static boolean sIsSyncReplyCheckRelaxed(IConfigReader configReader)
	{
		Map pprops = configReader.getProtocolProperties("ebXML");
		return sGetBoolean(pprops.get("ebxml.syncresponse.syncreply.check.relaxed"), false);
	}

	/**
	 * When true, resolveWhatActionToUse ignores the service type and matches on action code and
	 * service only.
	 */
	public static boolean sIsIBServiceTypeCheckRelaxed(IConfigReader configReader)
	{
		Map pprops = configReader.getProtocolProperties("ebXML");
		return sGetBoolean(pprops.get("ebxml.ib.servicetype.check.relaxed"), false);
	}

	public static boolean sIsOBReferenceRoleAttributePopulate(MessageContext messageContext) {
		IConfigReader configReader = messageContext.getConfigReader();
		Map pprops = configReader.getProtocolProperties("ebXML");
		return sGetBoolean(pprops.get("ebxml.ob.reference.role.populate"),false);
	}
	
	/**
	 * Always returns a one-element array. It holds the outbound destination URL when that is
	 * known, and the UNKNOWN placeholder otherwise.
	 */
	public static String[] sGetDescriptionParams(MessageContext msgContext)
	{
		String[] params = { UNKNOWN };
		if (msgContext != null && msgContext instanceof OBMessageContext)
		{
			TransportConfigWrapper transport = ((OBMessageContext) msgContext).getDestTransport();
			if (transport != null)
			{
				params[0] = transport.getUrl();
			}
		}
		return params;
	}

	/**
	 * Resolves the partner destination for the context's operation and returns its URL. Any
	 * exception is swallowed and the UNKNOWN placeholder is returned.
	 */
	public static String sGetTpURL(MessageContext messageContext)
	{
		String url = UNKNOWN;
		IConfigReader reader = messageContext.getConfigReader();
		IParticipant from = messageContext.getFromParticipant();
		IParticipant to = messageContext.getToParticipant();
		IChannelInfo primaryTr = null;
		try
		{
			primaryTr = reader.resolveDestination(from, to, messageContext.getOperationID());
			if (primaryTr != null)
			{
				url = primaryTr.getUrl();
			}
		}
		catch (Exception e)
		{
		}
		return url;
	}

	public static String sGetTpURL(EBXMLTransactionContext trans)
	{
		String url = UNKNOWN;
		IConfigReader reader = RuntimeBootstrap.sGetInstance().getConfigHandle().getReader(
		    "ebXML");
		// Host and partner are looked up by name; anything other than exactly two participants
		// leaves the URL unknown.
		IParticipant[] parts = reader.getParticipantsByName(trans.getHostName(), trans.getTpName());
		if (parts != null && parts.length == 2)
		{
			IParticipant from = parts[0];
			IParticipant to = parts[1];
			String opId = UNKNOWN;
			if (trans.getOperationInfo() != null)
			{
				opId = trans.getOperationInfo().getOpID();
			}
			IChannelInfo primaryTr = null;
			try
			{
				primaryTr = reader.resolveDestination(from, to, opId);
				if (primaryTr != null)
				{
					url = primaryTr.getUrl();
				}
			}
			catch (Exception e)
			{
			}
		}

		return url;
	}

	/**
	 * Both branches build a plain AuditTransactionContext with the same context ID, so setupNR's
	 * retry does not use the ebXML audit subtype.
	 */
	private static AuditTransactionContext getNRTransactionContext(AuditTransactionContext audit)
	{
		AuditTransactionContext retAudit = null;
		if (audit != null)
		{
			if (audit instanceof EBXMLAuditTransactionContext)
			{
				retAudit = new AuditTransactionContext(audit.getContextID());
			}
			else
			{
				retAudit = new AuditTransactionContext(audit.getContextID());
			}
		}
		return retAudit;
	}

	// Escapes backslashes and dollar signs in the message parameters.
	private static void preProcessStr(String[] params)
	{
		// Backslashes are doubled before dollar signs are escaped, so the backslashes added for
		// dollars are not doubled again. For example a$b\c becomes a\$b\\c. A null element throws
		// NullPointerException.
		for (int i = 0; i < params.length; i++)
		{

			String temp = "";
			String srcStr = params[i];
			int index;

			while (true)
			{
				if (srcStr.indexOf("\\") >= 0)
				{
					index = srcStr.indexOf("\\");
					temp = temp + srcStr.substring(0, index) + "\\\\";
					srcStr = srcStr.substring(index + 1, srcStr.length());
				}
				else
				{
					break;
				}
			}
			params[i] = temp + srcStr;

			srcStr = params[i];
			temp = "";
			while (true)
			{
				if (srcStr.indexOf("$") >= 0)
				{
					index = srcStr.indexOf("$");
					temp = temp + srcStr.substring(0, index) + "\\$";
					srcStr = srcStr.substring(index + 1, srcStr.length());
				}
				else
				{
					break;
				}
			}
			params[i] = temp + srcStr;
		}
	}
	
	/**
	 * Cached NR database access, set only by nrTransactionExist; until then getNRAccess fetches a
	 * new handle on each call.
	 */
	private static NRLogAccessImpl nrAccess;

	private static NRLogAccessImpl getNRAccess()
	{
		if (nrAccess == null)
		{
			return (NRLogAccessImpl) DbAccessFactory
			        .getDbAccessHandle("nr");
		}
		else
			return nrAccess;
	}

	/**
	 * Checks whether the NR transactions table holds a row for the trimmed transaction ID. SQL and
	 * B2B errors are traced and give false. Result set, statement and connection are each closed
	 * in their own try, so one failed close does not skip the others.
	 */
	private static boolean nrTransactionExist(String transactionId, BCTrace trace)
	{

		boolean ok = false;
		java.sql.Connection con = null;
		java.sql.PreparedStatement stm = null;
		java.sql.ResultSet res = null;
		try
		{
			nrAccess = getNRAccess();
			DBConnectionEntry connEntry = nrAccess.getDBConnection();

			con = (java.sql.Connection) connEntry.getConnection();
			String sql = "SELECT * FROM BC_NR_TRANSACTIONS where BC_TRANS_ID = ?";
			String transId = transactionId.trim();

			if (con != null)
			{
				stm = con.prepareStatement(sql);
				stm.setString(1, transId);
			}
			if (stm != null)
			{
				res = stm.executeQuery();
			}
			if (res != null)
			{
				if (res.first())
				{
					ok = true;
				}
			}

		}
		catch (java.sql.SQLException e1)
		{
			trace.error("Failed to NR: " + e1.getMessage() + ". Transaction is " + transactionId);
		}
		catch (B2BException e2)
		{
			trace.error("Failed to NR: " + e2.getMessage() + ". Transaction is " + transactionId);
		}
		finally
		{
			try
			{
				if (res != null)
					res.close();
			}
			catch (Exception e)
			{
				//do nothing
			}
			try
			{
				stm.close();
			}
			catch (Exception e)
			{
				//do nothing
			}
			try
			{
				con.close();
			}
			catch (Exception e)
			{
				//do nothing
			}
		}

		return ok;
	}

	/**
	 * When an NR row exists for the audit context's ID, an ebXML audit context in state 0 is moved
	 * on with changeState. NR logging is switched on around that step and always switched off
	 * again.
	 */
	private static void handleEBXMLAuditTransactionContext(AuditTransactionContext audit,
	                                                       BCTrace trace)
	{

		if (nrTransactionExist(audit.getContextID(), trace))
		{
			if (audit instanceof EBXMLAuditTransactionContext)
			{
				EBXMLAuditTransactionContext tempAuditContext = (EBXMLAuditTransactionContext) audit;
				tempAuditContext.setNRLogging(true);
				try
				{
					int nrState = tempAuditContext.getState();
					if (nrState == 0)
					{
						tempAuditContext.changeState();
					}
				}
				finally
				{
					tempAuditContext.setNRLogging(false);
				}
			}
		}
		else
		{
			// When no NR row exists and the state is non-zero, a new ebXML context is built with
			// the same ID, but it is only used inside this block.
			if (audit instanceof EBXMLAuditTransactionContext)
			{
				EBXMLAuditTransactionContext tempAuditContext = (EBXMLAuditTransactionContext) audit;
				tempAuditContext.setNRLogging(true);
				try
				{
					int nrState = tempAuditContext.getState();
					if (nrState != 0)
					{
						tempAuditContext = new EBXMLAuditTransactionContext();
						tempAuditContext.setTransID(audit.getContextID());
					}
				}
				finally
				{
					tempAuditContext.setNRLogging(false);
				}
			}
		}

	}

	/**
	 * Replaces the description of a successful RESPONSE_FROM_TP entry for status-request
	 * operations. It reports the partner's status and referenced message ID, and adds the
	 * timestamp only when that is non-zero. It tags the entry asynchronous for inbound contexts
	 * and synchronous for sync-reply contexts.
	 */
	private static String getStatusRequestDescription(String status, String state, EBXMLOperationInfo opInfo, MessageContext mMessageContext, String description) {
		String desc = description;
		if (!status.equals("ERROR") && state.equals("RESPONSE_FROM_TP")) {
			if ( (opInfo != null) && (opInfo.isStatusRequest()) ) {
				if ((mMessageContext instanceof EBXMLIBMsgContext)) {
					if (((EBXMLIBMsgContext)mMessageContext).getStatusResponseTS() != 0) {
						String[] params = new String[] { "Asynchronous", ((EBXMLIBMsgContext)mMessageContext).getStatusResponseStatus(), ((EBXMLIBMsgContext)mMessageContext).getStatusResponseRefMessageId(), EBXMLUtil.getCurentTime(((EBXMLIBMsgContext)mMessageContext).getStatusResponseTS()) };
						desc = EBXMLUtil.getLogDescription("EBXML-170213", params);
					} else {
						String[] params = new String[] { "Asynchronous", ((EBXMLIBMsgContext)mMessageContext).getStatusResponseStatus(), ((EBXMLIBMsgContext)mMessageContext).getStatusResponseRefMessageId() };
						desc = EBXMLUtil.getLogDescription("EBXML-170214", params);
					}
				}
				else if ((mMessageContext instanceof EBXMLSyncReplyContext)) {
					if (((EBXMLSyncReplyContext)mMessageContext).getStatusResponseTS() != 0) {
						String[] params = new String[] { "synchronous", ((EBXMLSyncReplyContext)mMessageContext).getStatusResponseStatus(), ((EBXMLSyncReplyContext)mMessageContext).getStatusResponseRefMessageId(), EBXMLUtil.getCurentTime(((EBXMLSyncReplyContext)mMessageContext).getStatusResponseTS()) };
						desc = EBXMLUtil.getLogDescription("EBXML-170213", params);
					} else {
						String[] params = new String[] { "synchronous", ((EBXMLSyncReplyContext)mMessageContext).getStatusResponseStatus(), ((EBXMLSyncReplyContext)mMessageContext).getStatusResponseRefMessageId() };
						desc = EBXMLUtil.getLogDescription("EBXML-170214", params);
					}
				}
			}
		}
		return desc;
	}
	
	/**
	 * For ERROR_FROM_TP entries with status ERROR or PENDING, appends the partner's error
	 * description, when it is not blank, to the given description.
	 */
	private static String getErrorFromTPDescription(String status, String state, MessageContext mMessageContext, String description) {
		String desc = description;
		if ((status.equals("ERROR") || status.equals("PENDING")) && state.equals("ERROR_FROM_TP")) {
			if (mMessageContext instanceof EBXMLIBMsgContext) {
				if (StringUtils.isNotBlank(((EBXMLIBMsgContext)mMessageContext).getErrorDescription())) {
					desc = description + ((EBXMLIBMsgContext)mMessageContext).getErrorDescription();
				}
			}
			else if (mMessageContext instanceof EBXMLSyncReplyContext) {
				if (StringUtils.isNotBlank(((EBXMLSyncReplyContext)mMessageContext).getErrorDescription())) {
					desc = description + ((EBXMLSyncReplyContext)mMessageContext).getErrorDescription();
				}
			}
		}
		return desc;
	}
	
	/**
	 * An agreement is usable only when present, flagged valid, and inside its validity window at
	 * the moment of the call. A null start or end bound leaves that side open.
	 */
	public static boolean checkBizAgreement(IBizAgreement agreement)
	{
		if (agreement != null && agreement.isValid())
		{
			Date startDate = agreement.getValidStart();
			Date endDate = agreement.getValidEnd();
			Date now = new Date();
			if (startDate != null && startDate.after(now))
			{
				return false;
			}
			else if (endDate != null && endDate.before(now))
			{
				return false;
			}
			else
				return true;
		}
		return false;

	}
	
	/**
	 * Looks up the ebXML binding between host and partner and checks its agreement. A missing
	 * reader, binding or agreement gives false.
	 */
	public static boolean checkBizAgreement(IParticipant host, IParticipant partner)
	{
		IConfigReader reader = RuntimeBootstrap.sGetInstance().getConfigHandle().getReader(
		    "ebXML");

		if (reader == null)
		{
			return false;
		}

		IProtocolBinding pb = reader.getProtocolBinding(host, partner);
		if (pb == null)
		{
			return false;
		}
		IBizAgreement ba = reader.getProtocolBinding(host, partner).getAgreement();
		if (ba == null)
		{
			return false;
		}
		return checkBizAgreement(ba);
	}
}

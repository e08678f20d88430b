/*
 * Validates ebMS3 protocol configuration: enabled-protocol settings, participant domain
 * identities, interface nodes, single operations and business-agreement protocol bindings. The
 * public check methods of IProtocolChecker are the entry points. Each one creates or receives a
 * CheckStatus and passes it down to private chk/verify helpers. A helper returns a boolean and, as
 * a side effect, sets the error flag and appends a readable message. Property values are looked up
 * in maps by string keys and cast straight to Boolean, Integer or String, so missing keys or
 * unexpected types raise exceptions, which several callers catch and print. The static
 * twoWayResponseMode is shared state: request-action checks write it and later response-action
 * checks read it, so requests must be checked before responses.
 */
package com.tibco.ax.ebms3.admin;

import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IActionTypeMeta;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.BCSigningAlgo;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.routing.IRouteEntry;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.om.OmOperationInfo;
import com.tibco.ax.gui.bcwebadmin.checker.CheckStatus;
import com.tibco.ax.gui.bcwebadmin.checker.IProtocolChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.xml.utils.URI;

/**
 * Stateless apart from the static twoWayResponseMode, so one instance can serve any number of
 * checks, but that static field links consecutive checks.
 */
public class EBMS3ProtocolChecker implements IProtocolChecker {

    /**
     * Only its length is used: it fixes DUNS_LENGTH at 9 characters for the plain "duns" check
     * mode.
     */
    public static final String DUNS_ZERO = "000000000";

    /**
     * Derived as 9 from DUNS_ZERO; verifyDUNS requires exactly this many digit characters when the
     * configured mode is "duns".
     */
    public static final int DUNS_LENGTH = DUNS_ZERO.length();

    /**
     * Thirteen characters long; only its length is used, via DUNS_LENGTH_PLUS.
     */
    public static final String DUNS_ZERO_PLUS = "0000000000000";

    /**
     * Derived as 13; used by verifyDUNS when the configured mode is "duns+4".
     */
    public static final int DUNS_LENGTH_PLUS = DUNS_ZERO_PLUS.length();

    /**
     * Two spaces placed between service, service type and action name when building a uniqueness
     * key. For example, "urn:a", "" and "Order" become "urn:a" + two spaces + "" + two spaces +
     * "Order", which is four spaces between the service and the action.
     */
    public static final String UNIQUE_SERVICE_SPLIT = "  ";
    
    /**
     * Used as the message prefix for request-action checks. It is also compared in chkRcptAckNR to
     * decide when the request's reply pattern should be recorded, so it must stay distinct from
     * RESPONSE_ACTION_TAB_NAME.
     */
    public static final String REQUEST_ACTION_TAB_NAME =" Request Action -";
    
    /**
     * Message prefix for response-action checks; passing this instead of the request prefix means
     * chkRcptAckNR only reads twoWayResponseMode and never overwrites it.
     */
    public static final String RESPONSE_ACTION_TAB_NAME = " Response Action -";
    
    /**
     * Static and mutable, so it is shared by every instance and every call. chkRcptAckNR
     * overwrites it with the request action's responseReplyPattern and then compares it with
     * "synchronous" when checking either action. A response check that runs without a preceding
     * request check sees whatever value the last request check left behind. Before any request
     * check the value is "asynchronous".
     */
    public static String twoWayResponseMode = "asynchronous";

    public EBMS3ProtocolChecker() {
    }

    /**
     * Performs no validation and returns null instead of a CheckStatus, so whoever calls it must
     * accept a null result for business agreements.
     */
    public CheckStatus checkBizAgreement(IRepository repo, IBizAgreement agreement) {
        return null;
    }

    /**
     * No checks are made for business locations; null is returned rather than an empty
     * CheckStatus.
     */
    public CheckStatus checkBizLocation(IRepository repo, IBizLocation location) {
        return null;
    }

    /**
     * No checks are made for credentials; the result is null.
     */
    public CheckStatus checkCredential(IRepository repo, ICredential credential) {
        return null;
    }

    /**
     * Validates the profile's enabled ebMS3 protocol. The default domain identity must exist. DUNS
     * and URI identities are checked for format, and partner profiles must carry a non-empty
     * AgreementRef (specificationID). Domain types other than "DUNS" and "URI" pass without
     * checks. The returned status has no error when every applicable check passes.
     */
    public CheckStatus checkEnabledProtocol(IRepository repo, IEnabledProtocol prot) {
        CheckStatus cs = new CheckStatus();

        // The reader is needed only for the "ebxml.duns.check" protocol property that verifyDUNS
        // consults.
        IConfigReader reader = repo.getReader("ebMS3");
        IDomainId dom = prot.getDefaultDomainId();

        Map props = prot.getProperties();

        // Without a default identity none of the other checks can run, so only this single error
        // is reported.
        if (dom == null) {
            cs.setError(true);
            cs.appendToErrorList("Invalid default domain identity");
        } else {
            // Domain type names are compared case-sensitively, so a type named "duns" would skip
            // the DUNS format check.
            if ("DUNS".equals(dom.getDomainType().getName())) {
                verifyDUNS(dom.getIdentity(), reader, cs);
            }
            if ("URI".equals(dom.getDomainType().getName())) {
                verifyURI(dom.getIdentity(), cs);
            }
            
            // AgreementRef is required only when the profile flavor's string form matches
            // BCParticipantCategory.PARTNER; other flavors skip verifyCPAID entirely.
            String partnerType = prot.getProfile().getFlavor().toString();
            if (partnerType != null
                    && partnerType.equals(BCParticipantCategory.PARTNER.toString())) {
                verifyCPAID(props, cs);
            }
        }

        return cs;
    }

    /**
     * Returns null as soon as the node's own schemaDefinitionReference holds an uploaded file or a
     * non-empty string, because a node-level schema satisfies the requirement. Otherwise each
     * operation of the node is passed to chkSchemaInfo. That method returns true without
     * inspecting anything, so the returned CheckStatus ends up with no messages.
     */
    public CheckStatus checkNode(IRepository repo, IInterfaceDir node) {
        CheckStatus cs = new CheckStatus();
        
        Map itfProp = node.getProperties();
        Object specLocVersion = null;
        // The key may be absent or hold a null value; both leave specLocVersion null, which falls
        // through to the per-operation loop.
        IPropertyValue specLocVersionI = (IPropertyValue) itfProp.get("schemaDefinitionReference");
        if (specLocVersionI != null)
            specLocVersion = specLocVersionI.getValue();
        
        if (specLocVersion instanceof IUploadedFile)
        {
            return null;
        }
        
        // An empty string is treated the same as no reference, so the operations still get
        // checked.
        if (specLocVersion instanceof String && hasValue((String)specLocVersion))
        {
            return null;
        }
        
        // A null operations map or an empty one skips the loop and yields a status without errors.
        Map operationList = node.getOperations();
        if (operationList != null) {//Need to check every operation in this node
            Collection operationCollection = operationList.values();
            if (operationCollection.size() > 0) {
                // The cast below requires every map value to be an OmOperationInfo; any other
                // IOperationInfo implementation raises ClassCastException here.
                OmOperationInfo[] opInfoList = new OmOperationInfo[operationCollection.size()];
                Object[] opjList = operationCollection.toArray();
                for (int i=0; i < opjList.length; i++) {
                    opInfoList[i] = new OmOperationInfo();
                    opInfoList[i] = (OmOperationInfo)opjList[i];
                }
                
                IOperationInfo opInfo = null;
                // Null entries in the copied array are skipped rather than reported.
                for (int i=0; i < opInfoList.length; i++) {
                    opInfo = opInfoList[i];
                    if (opInfo != null)
                    {
                        chkSchemaInfo(opInfo, cs);
                    }
                }
            }
        }
        return cs;
    }

    /**
     * Runs the structural checks first through chkOperationInfo_ex; if they fail, it returns
     * before any request or response property is looked at. The request action is checked before
     * the response action on purpose: the request pass records twoWayResponseMode, which the
     * response pass compares against. A null opInfo returns an empty status.
     */
    public CheckStatus checkOperation(IRepository repo, IOperationInfo opInfo) {
        CheckStatus cs = new CheckStatus();
        if (opInfo != null) {
            // When this returns false, the messages it appended are already in cs, so the early
            // return still reports them.
            if (!chkOperationInfo_ex(repo, opInfo, cs))
                return cs;
            // Actions are optional at this point; a missing action or a null value map simply
            // skips its checks.
            IActionInfo requestAction = opInfo.getRequestAction();
            if (requestAction != null) {
                Map requestValues = requestAction.getValues();
                if (requestValues != null)
                    chkActionRequest(opInfo, requestValues, cs);
            }
            IActionInfo responseAction = opInfo.getResponseAction();
            if (responseAction != null) {
                Map responseValues = responseAction.getValues();
                if (responseValues != null)
                    chkActionResponse(opInfo, responseValues, cs);
            }
        }
        return cs;
    }

    /**
     * Runs the operation-level checks in a fixed order, and most of them stop the sequence on
     * failure. First it checks that the operation type has the actions it needs, then that the
     * service is a URI, then service/action uniqueness, schema presence, synchronous-reply-mode
     * rules, the pull endpoint URL and the operation-level AgreementRef. Apart from the service
     * URI check, each step can only lower bOK, and bOK never becomes true again once false.
     */
    private boolean chkOperationInfo_ex(IRepository repo, IOperationInfo opInfo,
            CheckStatus cs) {
        boolean bOK = true;
        if (opInfo != null) {
            String szOpType = opInfo.getOperationType();
            // The operation type must be non-null; equals is called on it directly. Types other
            // than "requestResponse" and "notify" skip the action-presence checks.
            if (szOpType.equals("requestResponse")) {
                bOK &= chkActionNameInReqRes(opInfo, cs);
                if (!bOK)
                    return false;
            }
            
            if (szOpType.equals("notify")) {
                bOK &= chkActionNameInNotify(opInfo, cs);
                if (!bOK)
                    return false;
            }
        }
        // Any exception inside chkServiceIsURI, such as a missing service property, is only
        // printed; bOK keeps its earlier value, so the operation is not failed for it.
        if (opInfo != null) {
            try {
                bOK &= chkServiceIsURI(opInfo.getProperties(), cs);
            } catch (Exception e) {
              e.printStackTrace();  
            }
        }
        if (!bOK)
            return false;

        // Compares this operation's service/service-type/action keys against every other operation
        // in the ebMS3 configuration.
        bOK &= chkUniqueServiceActionCombo(repo, opInfo, cs);
        if (!bOK)
            return false;

        // chkSchemaInfo always returns true, so this step never stops the sequence.
        bOK &= chkSchemaInfo(opInfo, cs);
        if (!bOK)
            return false;
        
        // The results of the synchronous-reply-mode checks are folded into bOK without an
        // immediate return. A failure here therefore still lets the endpoint URL check run and add
        // its own message, and the method returns false right after it.
        if (opInfo != null) {
            String szOpType = opInfo.getOperationType();
            
            if (szOpType.equals("requestResponse"))
                bOK &= chkSRMresponseOnlyInReqRes(opInfo, cs);
            
            if (szOpType.equals("notify"))
                bOK &= chkSRMresponseOnlyInNotify(opInfo, cs);
        }

        // The endpoint URL check only looks at the response action's pull-request endpoint;
        // operations without a response action pass.
        if (opInfo!= null) {
            bOK &= chkServiceEndpointURLIsURI(opInfo, cs);
            if (!bOK) 
                return false;
        }
        
        // Last check: an operation-level AgreementRef without a type must parse as a URI.
        if (opInfo != null) {
            bOK &= chkAgreementRefAtOpLevelIsURI(opInfo.getProperties(), cs);
            if (!bOK)
                return false;
        }

        return bOK;
    }

    /**
     * A requestResponse operation must have both actions resolved. Either one missing produces a
     * single combined message and returns false.
     */
    private boolean chkActionNameInReqRes(IOperationInfo op, CheckStatus cs) {
        boolean bOK = true;

        IActionInfo req = op.getRequestAction();
        IActionInfo resp = op.getResponseAction();
        
        if (req == null || resp == null) {
            cs.setError(true);
            cs.appendToErrorList("Failed to find request and response action, " +
                    "check if request action and reponse name have same name.");
            bOK = false;
        }

        return bOK;
    }

    /**
     * A notify operation needs only its request action; a missing one yields false with one
     * message.
     */
    private boolean chkActionNameInNotify(IOperationInfo op, CheckStatus cs) {
        boolean bOK = true;
        
        IActionInfo req = op.getRequestAction();
        if (req == null) {
            cs.setError(true);
            cs.appendToErrorList("Failed to find request action, " +
                    "check name of request action.");
            bOK = false;
        }
        return bOK;
    }

    /**
     * Checks every domain identity of the participant: DUNS identities against the configured
     * digit-count mode and URI identities by parsing. When the ebMS3 protocol's agreementRefType
     * is empty or has a null value, its specificationID must also parse as a URI. Any exception in
     * the AgreementRef part is only printed to standard output, and the status is returned without
     * that check. This happens, for example, when the participant has no "ebMS3" protocol enabled
     * or the property is missing.
     */
    public CheckStatus checkParticipant(IRepository repoEditable, IParticipant participant) {
        CheckStatus cs = new CheckStatus();

        IConfigReader reader = repoEditable.getReader("ebMS3");

        // The cast below assumes every value of the domain identity map is an IDomainId.
        Collection domainIdList = participant.getDomainIdentities().values();
        Object[] domainIdObjList = domainIdList.toArray();

        for (int i = 0; i < domainIdObjList.length; i++) {
            IDomainId dom = (IDomainId) domainIdObjList[i];
            if ("DUNS".equals(dom.getDomainType().getName())) {
                verifyDUNS(dom.getIdentity(), reader, cs);
            }
            
            if ("URI".equals(dom.getDomainType().getName())) {
                verifyURI(dom.getIdentity(), cs);
            }
        }

        // getEnabledProtocolByName or getPropertyByName returning null leads to a
        // NullPointerException, which the outer catch turns into a printed message instead of a
        // check error.
        try {
            IPropertyValue agreementRefType = participant
                    .getEnabledProtocolByName("ebMS3").getPropertyByName("agreementRefType");
            String type = (agreementRefType.getValue() == null) ? "" : agreementRefType
                    .getValue().toString();

            // A non-empty type means the AgreementRef may be any string, so the URI parse is
            // applied only when no type is set.
            if (type == null || type.equals("")) {
                IPropertyValue specificationID = participant
                        .getEnabledProtocolByName("ebMS3").getPropertyByName("specificationID");

                String agreementRef = (specificationID.getValue() == null) ? "" : specificationID
                        .getValue().toString();

                // The URI constructor is used only for validation; any exception it throws is
                // reported as an invalid AgreementRef.
                try {
                    new URI(agreementRef);
                } catch (Exception ex) {
                    cs.setError(true);
                    cs.appendToErrorList("AgreementRef '" + agreementRef
                            + "' should be a valid URI when the Type is empty.");
                }
            }
        } catch (Exception e) {
            System.out.println("This operation can not be check by checkParticipant."
                    + " Reason:" + e.getMessage());
        }
        return cs;
    }

    /**
     * Adds its findings to the caller's CheckStatus instead of returning a new one. It first
     * checks the agreement's ebMS3 view settings: the outbound digest algorithm must not be MD5,
     * and an overriding second view needs an AgreementRef. It then walks every configured
     * operation twice. The first pass treats the host (company A) as the invoker; the second
     * treats the partner (company B) as the invoker. In each pass, overridden action properties
     * are checked, and a trailer line naming the operation and tab follows any failures for that
     * operation.
     */
    public void checkProtocolBinding(IRepository repo, IProtocolBinding pBinding, CheckStatus cs) {
        String opID = "";
        IConfigReader reader = repo.getReader("ebMS3");
        String[] opList = reader.getAllOperationIds();
        
        List<String> errMsgs = new ArrayList<String>();
        // Assumes the agreement has an "ebMS3" binding; getBindingByName returning null would
        // throw here, since nothing in this method catches it.
        IProtocolBindingView[] views = pBinding.getAgreement().getBindingByName("ebMS3").getViews();
        if (views != null && views.length > 0) {
            // Only views[0] is examined for the signer algorithm; the comparison with MD5's name
            // ignores case.
            String algorithm = views[0].getOutboundDocExchange().getSigner().getAlgorithm().
                    toString();
            if (algorithm.equalsIgnoreCase(BCSigningAlgo.MD5.toString())) {
                cs.setError(true);
                cs.appendToErrorList("Tab 'Document Security' Property 'Digest Algorithm'" +
                        " can not be " +BCSigningAlgo.MD5.toString()  + " .");
            }
            
            // The second view's AgreementRef is checked only when it overrides the base view;
            // otherwise the base settings apply and are not rechecked here.
            if (views.length > 1 && views[1] != null && views[1].isOverrideBase()) {
                verifyCPAID(views[1].getProperties(), cs);
            }
        }
        
        
        // The host pass runs first. Its request checks go through chkRcptAckNR with the request
        // prefix, which leaves twoWayResponseMode holding the reply pattern of the last request
        // action checked. The partner pass below then compares response receipts against that
        // value.
        for (int i = 0; i < opList.length; i++) {// every operation, host as invoker
            boolean noErrorFlagHost = true;
            opID = opList[i]; 
            Map overriddenReqAction = null;
            Map overriddenRespAction = null;
        
            // Arguments are in host-to-partner order (company A, then company B). A null binding
            // means nothing is overridden for this operation, and the operation is skipped without
            // messages.
            IOperationBinding mOpBindingHost = reader.getBindingAsInvoker(
            		pBinding.getAgreement().getCompanyA(),
            		pBinding.getAgreement().getCompanyB(), 
            		opID); 
            IOperationInfo opinfo = reader.getOperationById(opID);
            String opType = opinfo.getOperationType();
            
            if (mOpBindingHost != null){
                // chkSchemaInfoInBinding returns true without inspecting the binding, so this
                // never clears the flag.
                if (mOpBindingHost.isOperationInfoOverridden()) {
                    noErrorFlagHost &= chkSchemaInfoInBinding(mOpBindingHost, opinfo, cs);
                }
                // Action checks apply only when the binding overrides actions; the operation's own
                // action values are not checked in this method.
                if (mOpBindingHost.isActionsOverridden()) {
                    // Operation types other than the three listed leave overriddenReqAction null.
                    // In that case chkActionRequestInBinding gets a null map, and every helper it
                    // calls returns true for a null map.
                    if (opType.equals("oneWayTransaction")) {
                        overriddenReqAction = mOpBindingHost.getOverridingActionInfo(
                                "request");
                        if (overriddenReqAction == null) {
                            cs.setError(true);
                            cs.appendToErrorList("\n\tFailed to find request action.");
                            noErrorFlagHost = false;
                        }
                    }
                    // For two-way transactions a missing request override is not reported here. A
                    // null request map just makes the request checks pass.
                    if (opType.equals("twoWayTransaction")) {
                        overriddenReqAction = mOpBindingHost.getOverridingActionInfo(
                                "request");
                        overriddenRespAction = getRelativeActionInBinding(
                        		pBinding, repo, opID, "response");
                    }
                    // A missing request override is reported for pull transactions but still
                    // passed on as null, so only this one message is produced.
                    if (opType.equals("pullTransaction")) {
                        overriddenReqAction = mOpBindingHost.getOverridingActionInfo(
                                "request");
                        if (overriddenReqAction == null) {
                            cs.setError(true);
                            cs.appendToErrorList("\n\tFailed to find request action.");
                            noErrorFlagHost = false;
                        }
                    }
                    // Runs for every operation whose actions are overridden, even after a
                    // missing-action error. With a null map it adds nothing and returns true.
                    noErrorFlagHost &= chkActionRequestInBinding(overriddenReqAction, cs);
                }
            }
            // The trailer is appended after that operation's own messages so they read as one
            // group in the error list.
            if(!noErrorFlagHost ) {
                    cs.appendToErrorList("All errors above are about operation '" + opID + "' in tab 'Host can initiate'.");
                    cs.appendToErrorList("=======================================================================================================");
            }
        }
        
        
        // The partner pass mirrors the host pass with the company order reversed and checks only
        // response-side overrides.
        for (int i = 0; i < opList.length; i++) {// every operation, partner as invoker
            boolean noErrorFlagPartner = true;
            opID = opList[i]; 
            Map overriddenRespAction = null;
            Map overriddenReqAction = null;
            
            // Company B is passed first here, so the binding describes the partner initiating the
            // operation.
            IOperationBinding mOpBindingParter = reader.getBindingAsInvoker(
            		pBinding.getAgreement().getCompanyB(),
            		pBinding.getAgreement().getCompanyA(),
            		opID);
            IOperationInfo opinfo = reader.getOperationById(opID);
            String opType = opinfo.getOperationType();
            
            if (mOpBindingParter != null){
                if (mOpBindingParter.isOperationInfoOverridden()) {
                    noErrorFlagPartner &= chkSchemaInfoInBinding(mOpBindingParter, opinfo, cs);
                }
                
                // One-way transactions have no response, so no branch below sets a response map
                // for them; the null map then passes the response checks.
                if (mOpBindingParter.isActionsOverridden()) {
                    // The response map comes from the partner's own override. A null result is not
                    // reported here and simply passes the checks.
                    if (opType.equals("twoWayTransaction")) {
                        overriddenRespAction = mOpBindingParter.getOverridingActionInfo(
                                "response");
                        overriddenReqAction = getRelativeActionInBinding(
                        		pBinding, repo, opID, "request");
                    }
                    // Pull transactions take the response override directly; there is no
                    // missing-action message in this pass.
                    if (opType.equals("pullTransaction")) {
                        overriddenRespAction = mOpBindingParter.getOverridingActionInfo(
                                "response");
                    }
                    // The response checks compare receipt settings against twoWayResponseMode as
                    // set by the host pass above.
                    noErrorFlagPartner &= chkActionResponseInBinding(overriddenRespAction, cs);
                }
            }
            
            if(!noErrorFlagPartner ) {
                cs.appendToErrorList("All errors above are about operation '" + opID + "' in tab 'Partner can initiate'.");
                cs.appendToErrorList("=======================================================================================================");
            }
        }
    }

    /**
     * Route entries are not validated; the given status is left untouched.
     */
    public void checkRouteEntry(IRepository repo, IRouteEntry routeEntry, CheckStatus cs) {
    }

    
    /**
     * Server settings are not validated; null is returned in place of a status.
     */
    public CheckStatus checkServerSettings(IRepository repo, IServerInfo serverInfo) {
        return null;
    }


    /**
     * Reads the DUNS check mode from the ebMS3 protocol properties and validates the identity
     * against it. In mode "duns" the identity must be exactly 9 characters and all digits. In mode
     * "duns+4" it must be exactly 13 digits. Any other mode, including the default "none", accepts
     * anything. Mode names are compared ignoring case. The input is returned unchanged, and
     * callers ignore the return value. The identity must be non-null, because length() is called
     * on it for both checked modes.
     */
    private String verifyDUNS(String duns, IConfigReader reader, CheckStatus cs) {
        // The mode is read from the configuration on every call, so a changed protocol property
        // takes effect on the next check.
        String dunsCheck = getDunsProp(reader);

        // Example: mode "duns" with "12345678A" passes the length test (9 characters) and then
        // fails at index 8, where 'A' is not a digit; one message is added and the loop stops.
        if (dunsCheck.equalsIgnoreCase("duns")) {
            if (duns.length() != DUNS_LENGTH) {
                cs.setError(true);
                cs.appendToErrorList("invalid DUNS number: " + duns + ", should be 9 digits.");
                return duns;
            }

            // Character.isDigit also accepts non-ASCII digits, so any Unicode decimal digits pass
            // this loop.
            for (int i = 0; i < DUNS_LENGTH; i++) {
                if (!Character.isDigit(duns.charAt(i))) {
                    cs.setError(true);
                    cs.appendToErrorList("invalid DUNS number: " + duns + ", should be 9 digits.");
                    break;
                }
            }
        }
        // Example: mode "duns+4" with "123456789" fails the 13-character length test and returns
        // before any digit test.
        if (dunsCheck.equalsIgnoreCase("duns+4")) {
            if (duns.length() != DUNS_LENGTH_PLUS) {
                cs.setError(true);
                cs.appendToErrorList("invalid DUNS number: " + duns + ", should be 13 digits.");
                return duns;
            }
            for (int i = 0; i < DUNS_LENGTH_PLUS; i++) {
                if (!Character.isDigit(duns.charAt(i))) {
                    cs.setError(true);
                    cs.appendToErrorList("invalid DUNS number: " + duns + ", should be 13 digits.");
                    return duns;
                }
            }
            return duns;
        }
        return duns;
    }
    
    /**
     * Any exception from org.apache.xml.utils.URI parsing is reported as an invalid URI. The
     * string is returned as given, and callers ignore it.
     */
    private String verifyURI(String uri, CheckStatus cs) {
    	try {
			new URI(uri);
		}
		catch(Exception ex) {
			cs.setError(true);
			cs.appendToErrorList("uri '" + uri + "' must be a valid URI.");
		}		
    	return uri;
    }

    /**
     * sGetString returns "none" when the property is absent or its value is null, so with no
     * configuration no DUNS format is enforced. The protocol property map itself must not be null.
     */
    private String getDunsProp(IConfigReader reader) {
        Map pprops = reader.getProtocolProperties("ebMS3");
        // The value is matched case-insensitively against "duns" and "duns+4" by verifyDUNS; any
        // other text disables the check.
        String cfg_dunsCheck = sGetString(pprops.get("ebxml.duns.check"), "none");

        return cfg_dunsCheck;
    }

    /*
     * Roles.initiatingRole & Roles.respondingRole must both be entered or none
     * entered; if both are entered they must differ.
     */
    private boolean chkRolesInBinding(Map values, CheckStatus cs) {
        // Both role properties must be present in the map, and their values must be Strings or
        // null; a missing key raises NullPointerException. An empty string counts as not entered.
        // The same-value test is case-sensitive, so "Buyer" and "buyer" are accepted as different
        // roles.
        boolean bOK = true;
        if (values != null) {
            IPropertyValue iniRoleI = (IPropertyValue) values.get("Roles.initiatingRole");
            String szInitRole = (String) iniRoleI.getValue();

            IPropertyValue respRoleI = (IPropertyValue) values.get("Roles.respondingRole");
            String szRspRole = (String) respRoleI.getValue();

            boolean bInit = hasValue(szInitRole);
            boolean bRsp = hasValue(szRspRole);
            // Example: initiating "buyer" with responding "" gives true XOR false, so the
            // both-or-none error is recorded; both "buyer" fails the next test instead.
            if (bInit ^ bRsp) {
                cs
                        .setError(true);
                cs.appendToErrorList(" Property '" + iniRoleI.getName() + "' and Property '"
                        + respRoleI.getName() + "' must either both be entered or none are entered.");
                bOK &= false;
            }
            // Both tests can fail only separately, because XOR and both-entered are mutually
            // exclusive; at most one message is added.
            if (bInit && bRsp && szInitRole.equals(szRspRole)) {
                cs.setError(true);
                cs.appendToErrorList(" Property '" + iniRoleI.getName() + "' and Property '"
                        + respRoleI.getName() + "' cannot have the same value.");
                bOK &= false;
            }
        }
        return bOK;
    }

    /**
     * Applies the same both-or-none and must-differ rules to an operation's own properties. When
     * neither role is entered, each existing action also must not require the
     * receipt-acknowledgement signal. A null operation or property map passes.
     */
    private boolean chkRoles(IOperationInfo op, CheckStatus cs) {
        boolean bOK = true;
        if (op != null) {
            Map values = op.getProperties();
            if (values != null) {
                IPropertyValue iniRoleI = (IPropertyValue) values.get("Roles.initiatingRole");
                String szInitRole = (String) iniRoleI.getValue();

                IPropertyValue respRoleI = (IPropertyValue) values.get("Roles.respondingRole");
                String szRspRole = (String) respRoleI.getValue();

                boolean bInit = hasValue(szInitRole);
                boolean bRsp = hasValue(szRspRole);
                if (bInit ^ bRsp) {
                    cs
                            .setError(true);
                    cs.appendToErrorList(" Property '" + iniRoleI.getName()
                            + "' and Property '" + respRoleI.getName()
                            + "' must either both be entered or none are entered.");
                    bOK &= false;
                }
                if (bInit && bRsp && szInitRole.equals(szRspRole)) {
                    cs.setError(true);
                    cs.appendToErrorList(" Property '" + iniRoleI.getName()
                            + "' and Property '" + respRoleI.getName()
                            + "' cannot have the same value.");
                    bOK &= false;
                }
                // With no roles at all, chkRoleReceiptAck fails any action whose
                // Signal.requireReceiptAcknowledgementSignal is selected, since that signal needs
                // roles to be defined.
                if (!bInit && !bRsp) {
                    IActionInfo actReq = op.getRequestAction();
                    if (actReq != null) {
                        bOK &= chkRoleReceiptAck(
                                        actReq,
                                        iniRoleI.getName(),
                                        respRoleI.getName(),
                                        "Signal.requireReceiptAcknowledgementSignal",
                                        cs);
                    }
                    IActionInfo actRsp = op.getResponseAction();
                    if (actRsp != null) {
                        bOK &= chkRoleReceiptAck(
                                        actRsp,
                                        iniRoleI.getName(),
                                        respRoleI.getName(),
                                        "Signal.requireReceiptAcknowledgementSignal",
                                        cs);
                    }
                }
            }
        }
        return bOK;
    }

    /**
     * Checks an overridden request action from a binding: matching non-repudiation flags and the
     * MSH receipt rule, non-negative retry count and receipt wait time, and non-negative
     * timeToPerform. Each check has its own try, so an exception in one, such as a missing key or
     * a value of another type, only prints a line and skips that check. bOK keeps its value in
     * that case. A null map makes all three return true.
     */
    private boolean chkActionRequestInBinding(Map values, CheckStatus cs){
        boolean bOK = true;
        String actionName = REQUEST_ACTION_TAB_NAME;
        // This must run before the retries and wait-time checks only for message order; it is also
        // the call that records twoWayResponseMode for later response checks.
        try {
            bOK &= chkRcptAckNR(actionName, 
                    "Receipt.mshReceiptRequired",
                    "requireNonRepudiationOfRequest",
                    "Receipt.requireNonRepudiationOfMSHReceipt", 
                    values, cs);
        } catch (Exception e) {
            System.out.println("This operation can not be check by " +
                    "chkActionRequestInBinding-chkRcptAckNR.");
        }
                
        try {
        bOK &= chkReqRetriesAndInterval(actionName, 
                                        "Receipt.maximumNumberOfRetries", 
                                        "Receipt.timeToWaitForMSHReceipt", 
                                        values, cs);
        } catch (Exception e) {
            System.out.println("This operation can not be check by " +
                "chkActionRequestInBinding-chkReqRetriesAndInterval.");
        }
        
        try {
        bOK &= chkReqMaxResponseWaitTime(actionName, 
                                         "timeToPerform", 
                                         values, cs);
        } catch (Exception e) {
            System.out.println("This operation can not be check by " +
                    "chkActionRequestInBinding-chkReqMaxResponseWaitTime.");
        }
        return bOK;
    }
    
    /**
     * Same three checks as the binding variant, applied to an operation's own request action
     * values.
     */
    private boolean chkActionRequest(IOperationInfo opInfo, Map values, CheckStatus cs) {
        boolean bOK = true;
        String actionName = REQUEST_ACTION_TAB_NAME;

        // Operations of type pushAndPullTransaction skip all request checks and report success.
        if ("pushAndPullTransaction".equals(opInfo.getOperationType())) {
            return bOK;
        }
       
        try {
            bOK &= chkRcptAckNR(actionName, "Receipt.mshReceiptRequired",
                    "requireNonRepudiationOfRequest", "Receipt.requireNonRepudiationOfMSHReceipt",
                    values, cs);
        } catch (Exception e) {
            System.out.println("This operation can not be check by chkActionRequest-chkRcptAckNR.");
        }
        
        try {
        
        bOK &= chkReqRetriesAndInterval(actionName, "Receipt.maximumNumberOfRetries",
                "Receipt.timeToWaitForMSHReceipt", values, cs);
        
        } catch (Exception e) {
            System.out.println("This operation can not be check by chkActionRequest-chkReqRetriesAndInterval.");
        }
        
        try {
        
        bOK &= chkReqMaxResponseWaitTime(actionName,
                "timeToPerform", values, cs);
        } catch (Exception e) {
            System.out.println("This operation can not be check by chkActionRequest-chkReqMaxResponseWaitTime.");
        }

	return bOK;
    }
    
    /**
     * Checks an overridden response action from a binding. It uses the response non-repudiation
     * key and checks maxPrivateProcessResponseWaitTime where the request variant checks
     * timeToPerform. Because the response prefix is passed, twoWayResponseMode is only read here.
     * Exceptions are caught per check exactly as in the request variant.
     */
    private boolean chkActionResponseInBinding(Map values, CheckStatus cs){
        boolean bOK = true;
        String actionName = RESPONSE_ACTION_TAB_NAME;
        try {
        bOK &= chkRcptAckNR(actionName, 
                "Receipt.mshReceiptRequired",
                "requireNonRepudiationOfResponse",
                "Receipt.requireNonRepudiationOfMSHReceipt", 
                values, cs);
        } catch (Exception e) {
            System.out.println("This operation can not be check by " +
                    "chkActionResponseInBinding-chkRcptAckNR.");
        }
        
        try {
        bOK &= chkReqRetriesAndInterval(actionName, 
                "Receipt.maximumNumberOfRetries", 
                "Receipt.timeToWaitForMSHReceipt", 
                values, cs);
        } catch (Exception e) {
            System.out.println("This operation can not be check by " +
                "chkActionResponseInBinding-chkReqRetriesAndInterval.");
        }
        
        try {
        // Zero is accepted; only negative wait times are reported.
        bOK &= chkResMaxPPResponseWaitTime(actionName, 
                                    "maxPrivateProcessResponseWaitTime", 
                                    values, cs);
        }  catch (Exception e) {
            System.out.println("This operation can not be check by " +
                    "chkActionResponseInBinding-chkResMaxPPResponseWaitTime.");
        }
        return bOK;
    }
    
    /**
     * Checks an operation's own response action. An empty or null action code skips everything and
     * passes. The literal default code "response" is an error that stops further checks. Otherwise
     * the receipt, retry, wait-time and polling checks run, each isolated by its own try.
     */
    private boolean chkActionResponse(IOperationInfo opInfo, Map values, CheckStatus cs) {
        boolean bOK = true;
        String actionName = RESPONSE_ACTION_TAB_NAME;

        String szActionName = opInfo.getResponseAction().getActionCode();

        // The caller already checked that getResponseAction() is non-null, so getActionCode is
        // safe to call here.
        if (hasNoValue(szActionName)) {
            return bOK;
        }

        // The comparison trims the code, so " response " is rejected too; the message shows the
        // untrimmed code.
        if (szActionName.trim().equals("response")) {
            cs.setError(true);
            cs.appendToErrorList(szActionName + " Name cannot have the default value of 'response'.");

            return false;
        }
        
        try {
        bOK &= chkRcptAckNR(actionName, "Receipt.mshReceiptRequired",
                "requireNonRepudiationOfResponse", "Receipt.requireNonRepudiationOfMSHReceipt",
                values, cs);
        } catch (Exception e) {
            System.out.println("This operation can not be check by " +
                    "chkActionResponse-chkRcptAckNR.");
        }
        
        try {
        bOK &= chkReqRetriesAndInterval(actionName, "Receipt.maximumNumberOfRetries",
                "Receipt.timeToWaitForMSHReceipt", values, cs);
        } catch (Exception e) {
            System.out.println("This operation can not be check by " +
                "chkActionResponse-chkReqRetriesAndInterval.");
        }
        
        try {
        bOK &= chkResMaxPPResponseWaitTime(actionName,
                "maxPrivateProcessResponseWaitTime", values, cs);
        } catch (Exception e) {
            System.out.println("This operation can not be check by " +
                    "chkActionResponse-chkResMaxPPResponseWaitTime.");
        }
        
        try {
        bOK &= chkResPollingParameters(actionName, "Pull Request.pullIntervalIncrement",
                values, cs);
        } catch (Exception e) {
            System.out.println("This operation can not be check by " +
                    "chkActionResponse-chkResPollingParameters.");
        }

        return bOK;
    }

    /**
     * When the acknowledgement flag (a Boolean property) is true, the duration property (an
     * Integer) must be greater than zero. With the flag false the duration is not read. A null
     * values map passes. Example: flag true with duration 0 gives nNum 0, so bAddMsg is true and
     * one error is added; a duration of 30 passes.
     */
    private boolean isValidAckCombo(String actionName, String szAckName, String szDurationName,
            Map values, CheckStatus cs) {
        boolean bOK = true;
        if (values != null) {
            IPropertyValue szAckReqI = (IPropertyValue) values.get(szAckName);
            // A missing key or a null value raises NullPointerException here, and nothing in this
            // method catches it.
            boolean szAckReq = ((Boolean) szAckReqI.getValue()).booleanValue();
            if (szAckReq) {
                IPropertyValue szDurationI = (IPropertyValue) values.get(szDurationName);
                String szDuration = ((Integer) szDurationI.getValue()).toString();
                boolean bAddMsg = false;
                // The duration string comes from Integer.toString, so the empty case and the parse
                // failure below depend only on that conversion.
                if (hasNoValue(szDuration)) {
                    bAddMsg = true;
                } else {
                    try {
                        Integer nNum = new Integer(szDuration);
                        bAddMsg = (nNum.intValue() <= 0);
                    } catch (NumberFormatException ex) {
                        bOK = false;
                        cs.setError(true);
                        cs.appendToErrorList(actionName + " Property '" + szDurationI.getName()
                                + "' must have a value greater than 0 when Property '"
                                + szAckReqI.getName() + "' is selected.");
                    }
                }
                if (bAddMsg) {
                    bOK = false;
                    cs.setError(true);
                    cs.appendToErrorList(actionName + " Property '" + szDurationI.getName()
                            + "' must have a value greater than 0 when Property '"
                            + szAckReqI.getName() + "' is selected.");
                }
            }
        }
        return bOK;
    }

    /**
     * Business document names may not contain the space character. Null or empty names pass, and
     * tabs or other whitespace are not looked for. Only a missing key in a non-null map throws.
     */
    private boolean chkBizDocName(String actionName, String szFieldName, Map values, CheckStatus cs) {
        if (values != null) {
            IPropertyValue szFieldNameI = (IPropertyValue) values.get(szFieldName);
            String szDocName = (String) szFieldNameI.getValue();
            // hasSpaces already returns false for null or empty names, so those never produce this
            // error.
            if (hasSpaces(szDocName)) {
                cs.setError(true);
                cs.appendToErrorList(actionName + "' Property '" + szFieldNameI.getName()
                        + "': Cannot contain any spaces.");
                return false;
            }
        }
        return true;
    }

    /**
     * Fails only when the MSH acknowledgement property (a String) equals "never" and the
     * non-repudiation property (a Boolean), converted to text, equals EBXMLConstants.EB_ATTR_TRUE.
     * Every other combination passes, and a null map passes.
     */
    private boolean chkMSHAckNR(String actionName, String szMshAckField, String szMshNRField,
            Map values, CheckStatus cs) {
        if (values != null) {
            IPropertyValue szAckI = (IPropertyValue) values.get(szMshAckField);
            String szAck = (String) szAckI.getValue();
            IPropertyValue szNRI = (IPropertyValue) values.get(szMshNRField);
            String szNR = ((Boolean) szNRI.getValue()).toString();
            // hasValue on the Boolean's text is always true, because Boolean.toString never yields
            // an empty string; the deciding tests are the two equals calls.
            if (hasValue(szAck) && hasValue(szNR) && szAck.equals("never")
                    && szNR.equals(EBXMLConstants.EB_ATTR_TRUE)) {
                cs.setError(true);
                cs.appendToErrorList("" + actionName + " Property '" + szNRI.getName()
                        + "' should not be selected when Property '" + szAckI.getName()
                        + "' has a value of '" + "never" + "'.");
                return false;
            }
        }
        return true;
    }

    /**
     * Parameter order matters: the first key is the MSH receipt mode (a String), and the next two
     * are Boolean flags that must be equal. Example: requireNonRepudiationOfRequest true with
     * Receipt.requireNonRepudiationOfMSHReceipt false gives "true" versus "false", so the method
     * reports a mismatch and returns false. It returns before the reply pattern is recorded.
     */
    private boolean chkRcptAckNR(String actionName, String szMshAckField, String szAckField,
            String szNRField, Map values, CheckStatus cs) {
        if (values != null) {
            IPropertyValue szAckI = (IPropertyValue) values.get(szAckField);
            String szAck = ((Boolean) szAckI.getValue()).toString();
            IPropertyValue szNRI = (IPropertyValue) values.get(szNRField);
            String szNR = ((Boolean) szNRI.getValue()).toString();

            // Both strings come from Boolean.toString, so the hasValue tests always hold and only
            // the inequality decides.
            if (hasValue(szAck) && hasValue(szNR) && !szAck.equals(szNR)) {
                cs.setError(true);
                cs.appendToErrorList(actionName + " Property '" + szNRI.getName() + "' and '"
                        + szAckI.getName() + "' should have same state (selected or unselected). ");
                return false;
            }
            
            // the request action's reply pattern is remembered for the following checks
            if (REQUEST_ACTION_TAB_NAME.equals(actionName)) { 
                // The request action map must contain responseReplyPattern; a missing key throws,
                // and the caller's catch then skips the MSH receipt rule as well.
                IPropertyValue responseReplyModeI = (IPropertyValue) values.get(
                        "responseReplyPattern");
                String responseReplyMode = (String) responseReplyModeI.getValue();
                twoWayResponseMode = responseReplyMode;
            }
            
            // This lookup needs a non-null String value; equals is called on it without a null
            // check.
            IPropertyValue szMshAckI = (IPropertyValue) values.get(szMshAckField);
            String szMshAck = (String) szMshAckI.getValue();
            
            // Any receipt mode other than "always" passes regardless of reply pattern, for example
            // "never" or "perMessage".
            if (!szMshAck.equals("always")) {
                
                return true;
            } else {
                // Example: a request recorded "synchronous" and this action has
                // Receipt.mshReceiptRequired "always", so an error is added. The same holds for a
                // response action checked afterwards, since it reads the recorded value.
                if ("synchronous".equals(twoWayResponseMode)) {
                    cs.setError(true);
                    cs.appendToErrorList(actionName + " Tab '" + 
                            "Receipt ' Property " +
                            "' Require MSH Receipt " + 
                            "' cannot be " + "'always'" + " when " + 
                            "Request Action - Tab '" + 
                            "General ' Property '"+
                             " Response Reply Pattern " + 
                             "' has a value of '" + "synchronous" + "'.");
                    return false;
                } else {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Only negatives fail, so timeToPerform 0 passes and -1 produces the "Max. Response Wait Time
     * (min.)" message. The property must hold an Integer; a null value throws NullPointerException
     * to the caller's catch.
     */
    private boolean chkReqMaxResponseWaitTime(String actionName, String szReqMaxResponseWaitTimeField,
            Map values, 
            CheckStatus cs) {
        if (values != null) {
            IPropertyValue szInternalI = (IPropertyValue) values.get(szReqMaxResponseWaitTimeField);
            Integer szInternal = (Integer)szInternalI.getValue();
            // Unboxing a null Integer here throws; callers wrap this method in try blocks for that
            // reason.
            if (szInternal.intValue() < 0  ) {
                cs.setError(true);
                cs.appendToErrorList(actionName + " Property '" + 
                        "Max. Response Wait Time (min.)" +
                        "' must be natural number .");
                return false;
            }
        }
        return true;
    }
    
    /**
     * Same non-negative rule as chkReqMaxResponseWaitTime, but the message uses the property's
     * display name from the map instead of a fixed label.
     */
    private boolean chkResMaxPPResponseWaitTime(String actionName, String szResMaxPPResponseWaitTimeField,Map values, 
            CheckStatus cs) {
        if (values != null) {
            IPropertyValue szInternalI = (IPropertyValue) values.get(
                    szResMaxPPResponseWaitTimeField);
            Integer szInternal = (Integer)szInternalI.getValue();
            if (szInternal.intValue() < 0  ) {
                cs.setError(true);
                cs.appendToErrorList(actionName + " Property '" + szInternalI.getName() +
                        "' must be natural number .");
                return false;
            }
        }
        return true;
    }
    
    /**
     * Four pull settings must each be strictly positive and are tested in a fixed order. The order
     * is the initial interval (from the given key), then the fixed keys for the maximum interval,
     * the retry count and the pull response wait time. The first failure returns, so at most one
     * message is produced per call. Example: initial interval 5 and maximum interval 0 report
     * "Maximum Polling Interval" and never read the retry count.
     */
    private boolean chkResPollingParameters(String actionName, String pullIntervalStr, Map values, 
            CheckStatus cs) {
        if (values != null) {
            IPropertyValue szInternalI = (IPropertyValue) values.get(
                    pullIntervalStr);
            Integer szInternal = (Integer)szInternalI.getValue();
            // Unlike the other wait-time checks, zero fails here because of the <= comparison.
            if (szInternal.intValue() <= 0  ) {
                cs.setError(true);
                cs.appendToErrorList(actionName + " Property '" + 
                        "Initial Polling Interval" +
                        "' must be natural number .");
                return false;
            }
            
            // The key is fixed rather than passed in, so the map must contain this pull-request
            // property, or the unboxing throws.
            IPropertyValue maxPullingInterval = (IPropertyValue) values.get("Pull Request.maxPullingInterval");
            Integer maxInterval = (Integer)maxPullingInterval.getValue();
            if (maxInterval.intValue() <= 0 ) {
                cs.setError(true);
                cs.appendToErrorList(actionName + " Property '" + 
                        "Maximum Polling Interval" +
                        "' must be natural number .");
                return false;
            } 
            
            IPropertyValue maxRetryCount = (IPropertyValue) values.get("Pull Request.retrytimes");
            Integer maxRetry = (Integer)maxRetryCount.getValue();
            if (maxRetry.intValue() <= 0 ) {
                cs.setError(true);
                cs.appendToErrorList(actionName + " Property '" + 
                        "Maximum Polling Times" +
                        "' must be natural number .");
                return false;
            } 
            
            IPropertyValue maxPullWaitTIME = (IPropertyValue) values.get("Pull Response.maxPrivateProcessResponseWaitTime");
            Integer maxPullWait = (Integer)maxPullWaitTIME.getValue();
            if (maxPullWait.intValue() <= 0 ) {
                cs.setError(true);
                cs.appendToErrorList(actionName + " Property '" + 
                        "Max. Private Process Response Wait Time" +"' must be natural number .");
                return false;
            } 
        }
        return true;
    }
    
    /**
     * The wait-time property must be non-negative; an exception there propagates to the caller's
     * catch. The retry count must then also be non-negative. Any exception while reading the retry
     * count is printed, and true is returned, so a missing retries property counts as a pass.
     * Example: interval 0 and retries -1 pass the first test and fail the second.
     */
    private boolean chkReqRetriesAndInterval(String actionName, String szRetriesField,String szInternalField, Map values,
            CheckStatus cs) {
        Integer szInternal;
        if (values != null) {
            IPropertyValue szInternalI = (IPropertyValue) values.get(szInternalField);
             szInternal = (Integer)szInternalI.getValue();
            // Checking the interval first means a negative interval hides any problem with the
            // retry count in the same call.
            if (szInternal.intValue() < 0  ) {
                cs.setError(true);
                cs.appendToErrorList(actionName + " Property '" + szInternalI.getName() +
                        "' must be natural number .");
                return false;
            }
            
            // Reaching this block means the interval passed; both exits below return, so the final
            // return true is reached only for a null map.
            try {
                IPropertyValue szRetriesI = (IPropertyValue) values.get(szRetriesField);
                Integer szRetries = (Integer)szRetriesI.getValue();
                if (szRetries.intValue() >= 0 )
                    return true;
                else {
                    cs.setError(true);
                    cs.appendToErrorList(actionName + " Property '" + 
                            szRetriesI.getName() + "' must be natural number .");
                    return false;
                }
            } catch (Exception e) {
                System.out.println("This operation can not be check by " +
                        "chkReqRetriesAndInterval-szRetries.");
                // Returning true after an exception treats an unreadable retry count as valid
                // instead of reporting it.
                return true;
            }
            
        }
        
        return true;
    }

    /**
     * Returns true without reading the binding or the operation, so overridden operation info
     * never fails the schema check.
     */
    private boolean chkSchemaInfoInBinding(IOperationBinding opBinding,
            IOperationInfo opinfo,
            CheckStatus cs) {
        return true;
    }
    
    
    /**
     * Returns true without reading the operation. Every caller, checkNode and chkOperationInfo_ex,
     * therefore sees a pass, and no schema message is added.
     */
    private boolean chkSchemaInfo(IOperationInfo op, CheckStatus cs) {
        return true;
    }
    /**
     * Decides whether a document schema is configured when business document names are set. A name
     * on the request (or on the response for requestResponse) requires a schema reference on the
     * relevant actions. As a fallback, the parent interface component's schemaDefinitionReference
     * is accepted. If neither is present and the component's grammar loads, one error naming the
     * properties to set is added. A grammar load failure gets its own message instead. A null
     * operation returns false.
     */
    private boolean chkSchemaInfo_impl(IOperationInfo op, CheckStatus cs) {
        boolean ret = false;
        if (op != null) {
            String szOpType = op.getOperationType();
            boolean isRR = false;
            if (szOpType.equals("requestResponse"))
                isRR = true;
            Map valuesOfReqAction = op.getRequestAction().getValues();
            IPropertyValue szReqBizDocNameI = (IPropertyValue) valuesOfReqAction
                    .get("Document.businessDocumentName");
            String szReqBizDocName = (String) szReqBizDocNameI.getValue();
            String szRespBizDocName = null;
            if (isRR) {
                Map valuesOfRespAction = op.getResponseAction().getValues();
                IPropertyValue szRespBizDocNameI = (IPropertyValue) valuesOfRespAction
                        .get("Document.businessDocumentName");
                szRespBizDocName = (String) szRespBizDocNameI.getValue();
            } else
                szRespBizDocName = null;

            // For non-requestResponse types the response name is forced to null, so only the
            // request's document name decides whether a schema is needed.
            if (hasNoValue(szReqBizDocName) && hasNoValue(szRespBizDocName)) {
                return true;
            }
            boolean reqDocExist = false;
            Object specReqLoc = null;
            IPropertyValue specReqLocI = (IPropertyValue) valuesOfReqAction
                    .get("Document.schemaDefinitionReference");
            if (specReqLocI != null)
                specReqLoc = specReqLocI.getValue();
            // A reference counts as present when it is an uploaded file or a non-empty string;
            // whitespace-only strings count as present, because hasValue does not trim.
            if (specReqLoc instanceof IUploadedFile)
                reqDocExist = true;
            else if (specReqLoc instanceof String && hasValue((String) specReqLoc))
                reqDocExist = true;

            boolean respDocExist = false;
            IPropertyValue specRespLocI = null;
            // For operations that are not requestResponse the response side is treated as
            // satisfied, so only the request reference matters.
            if (isRR) {
                Object specRespLoc = null;
                Map valuesOfRespAction = op.getResponseAction().getValues();
                specRespLocI = (IPropertyValue) valuesOfRespAction
                        .get("Document.schemaDefinitionReference");
                if (specRespLocI != null)
                    specRespLoc = specRespLocI.getValue();
                if (specRespLoc instanceof IUploadedFile)
                    respDocExist = true;
                else if (specRespLoc instanceof String && hasValue((String) specRespLoc))
                    respDocExist = true;
            } else
                respDocExist = true;

            // Example: requestResponse with an uploaded request schema and an empty response
            // reference fails this test and falls back to the component-level reference below.
            if (reqDocExist && respDocExist) {
                return true;
            }
            // The parent component must be non-null, and its property map must be non-null,
            // because both are dereferenced without checks.
            IInterfaceComponent ic = op.getParentComponent();
            Map itfProp = ic.getProperties();
            Object specLocVersion = null;
            IPropertyValue specLocVersionI = (IPropertyValue) itfProp.get("schemaDefinitionReference");
            if (specLocVersionI != null)
                specLocVersion = specLocVersionI.getValue();
            
            if (specLocVersion instanceof IUploadedFile)
            {
                return true;
            }
            
            // An empty component-level string is not accepted, so the method continues to the
            // grammar probe and error.
            if (specLocVersion instanceof String && hasValue((String)specLocVersion))
                return true;
            
            
            try {// only checks that the grammar definition can be loaded
                ic.getGrammar();
            } catch (Exception ex) {
                cs.setError(true);
                cs.appendToErrorList("\nFailed to get grammar definition for "
                        + ic.getName() + ".");
                return false;
            }
            
            // Reaching here means the grammar loaded, but no schema location was configured
            // anywhere, so the operation is still reported as an error.
            cs.setError(true);
            if (isRR) {
                cs.appendToErrorList(op.getDisplayName()
                        + ": Document validation is required - "
                        + "schema location must be configured for either "
                        + "Properties '" + specReqLocI.getName() + "' at the "
                        + "Request Action tab and " + "'"
                        + specRespLocI.getName() + "' at the Response Action "
                        + "tab or Property '" + specLocVersionI.getName()
                        + "' at the Version node level.");

            } else {
                cs.appendToErrorList(op.getDisplayName()
                        + ": Document validation is required - "
                        + "schema location must be configured for either "
                        + "Property '" + specReqLocI.getName() + "' at the "
                        + "Notify " + "Request Action tab or Property '"
                        + specLocVersionI.getName() + "' at the Version node level.");
            }
            return false;

        }
        return ret;
    }

    /**
     * Returns true without examining the action values.
     */
    private boolean chkReqTimeout(String actionName, Map valuesOfAction, CheckStatus cs) {
        boolean bOK = true;
        return true;
    }

    /**
     * Returns true without examining the action values.
     */
    private boolean chkRspTimeout(String actionName, Map valuesOfAction, CheckStatus cs) {
        boolean bOK = true;
        return true;
    }

    /**
     * Returns true regardless of the duration, interval and retry-time properties named by the
     * arguments.
     */
    private boolean chkPersistDurationAndRetryTimes(String actionName, Map valuesOfAction,
            String durationProp, String intervalProp, String retryTimesProp, CheckStatus cs) {
        boolean bOK = true;
        return true;
    }

    /**
     * Returns -1 for a null or empty string and otherwise the parsed value. Non-numeric text
     * throws NumberFormatException from the Integer constructor, and a whitespace-only string
     * reaches the parser and throws too. Because -1 is the sentinel, the overloads below cannot
     * tell a real negative input from a missing one.
     */
    private int str2int(String szVal) {
        int nVal = -1;
        if (hasValue(szVal)) {
            // The Integer is unboxed into the int result.
            nVal = new Integer(szVal);
        }
        return nVal;
    }

    /**
     * Example: str2int("", 7) gives -1 and then 7; str2int("-3", 7) also gives 7, since any
     * negative counts as missing; str2int("12", 7) gives 12.
     */
    private int str2int(String szVal, int defVal) {
        int nVal = str2int(szVal);
        if (nVal < 0) {
            nVal = defVal;
        }
        return nVal;
    }

    /**
     * The fallback string is parsed the same way, so a missing value with a missing default still
     * yields -1.
     */
    private int str2int(String szVal, String szDefVal) {
        int nVal = str2int(szVal);
        if (nVal < 0) {
            nVal = str2int(szDefVal);
        }
        return nVal;
    }

    /**
     * Requires val1 strictly greater than val2; equal values fail. Example: val1 5 and val2 5 add
     * a message naming both values, the tab derived from each key by getTabName, and the display
     * names of the two properties.
     */
    private boolean isGreater(String actionName, int val1, int val2, String prop1, String prop2,
            IPropertyValue proValue1, IPropertyValue proValue2, CheckStatus cs) {
        boolean bOK = true;
        // The property values are used only for their display names, so both must be non-null when
        // the comparison fails.
        if (val1 <= val2) {
            bOK = false;
            cs.setError(true);
            cs.appendToErrorList(actionName + " Value (" + val1 + ") of Tab '" + getTabName(prop1)
                    + "' Property '" + proValue1.getName() + "' must be greater than the value ("
                    + val2 + ") of Tab '" + getTabName(prop2) + "' Property '"
                    + proValue2.getName() + "'.");
        }
        return bOK;
    }

    /**
     * Maps a property key to its tab name, which is the text before the first dot. Example:
     * "Signal.ackRequested" gives "Signal", while "synchronousReplyMode" and ".x" both give
     * "General", because the dot is missing or sits at index 0.
     */
    private String getTabName(String szName) {
        int ndx = szName.indexOf('.');
        // ndx 0 means an empty prefix, which would be a useless tab name, so it falls back to
        // "General" like a missing dot.
        if (ndx <= 0) {
            return "General";
        }
        return szName.substring(0, ndx);
    }

    /**
     * Needs both actions and checks that each action type can be loaded before reading values. A
     * grammar failure is reported separately from a missing action. The loaded metadata is not
     * used further; the calls only trigger the failure early.
     */
    private boolean chkSRMresponseOnlyInReqRes(IOperationInfo op, CheckStatus cs) {
        IActionInfo req = op.getRequestAction();
        IActionInfo rsp = op.getResponseAction();
        if (req != null && rsp != null) {
            {// test if we can get action defs.
                try {
                    // Loading the type of both actions in one try means the message cannot say
                    // which of the two failed.
                    IActionTypeMeta reqMeta = req.getActionType();
                    IActionTypeMeta rspMeta = rsp.getActionType();
                } catch (Exception ex) {
                    cs.setError(true);
                    cs.appendToErrorList("\nFailed to get action grammar definition for "
                            + "either request or response.");
                    return false;
                }
            }
            // Both value maps must be non-null, because the _ex method calls get on them directly.
            Map pldReq = req.getValues();
            Map pldRsp = rsp.getValues();
            boolean bOK = chkSRMresponseOnlyInReqRes_ex(pldReq, pldRsp, cs);
            return bOK;
        }
        cs.setError(true);
        cs.appendToErrorList("\n\tFailed to find request or response action.");
        return false;
    }

    /**
     * Only applies when the request's synchronousReplyMode is "responseOnly". In that case the
     * request must not select the receipt-acknowledgement business signal. The response's
     * synchronousReplyMode must be "none", its Signal.ackRequested must be empty or "never", and
     * its receipt-acknowledgement signal must not be selected. All four failures accumulate in one
     * call. Any other request mode, or an empty one, passes.
     */
    private boolean chkSRMresponseOnlyInReqRes_ex(Map pldReq, Map pldRsp, CheckStatus cs) {
        boolean bOK = true;
        IPropertyValue reqSyncModeI = (IPropertyValue) pldReq.get("synchronousReplyMode");
        String reqSyncMode = (String) reqSyncModeI.getValue();
        // Example: request mode "responseOnly" with response mode "mshSignalsOnly" adds the "must
        // have the value of 'none'" message and keeps checking the remaining response properties.
        if (hasValue(reqSyncMode) && reqSyncMode.equals("responseOnly")) {
            bOK &= chkSRMBizSignal("synchronousReplyMode",
                    "Signal.requireReceiptAcknowledgementSignal", pldReq, cs);
            IPropertyValue szRspSRMI = (IPropertyValue) pldRsp.get("synchronousReplyMode");
            String szRspSRM = (String) szRspSRMI.getValue();
            // The response's synchronousReplyMode must be a non-null String; unlike the request
            // value it is not tested with hasValue first.
            if (!szRspSRM.equals("none")) {
                cs.setError(true);
                cs.appendToErrorList(" Response Action - Tab '" + getTabName("synchronousReplyMode")
                        + "' Property '" + szRspSRMI.getName() + "' must have the value of '"
                        + "none" + "' when Request Action - Tab '"
                        + getTabName("synchronousReplyMode") + "' Property '"
                        + reqSyncModeI.getName() + "' has a value of '" + "responseOnly" + "'.");
                bOK &= false;
            }
            IPropertyValue szValI = (IPropertyValue) pldRsp.get("Signal.ackRequested");
            String szVal = (String) szValI.getValue();
            // An empty or null ackRequested passes here; only a set value other than "never"
            // fails.
            if (hasValue(szVal) && !szVal.equals("never")) {
                cs.setError(true);
                cs.appendToErrorList(" Response Action - Tab '"
                        + getTabName("Signal.ackRequested") + "' Property '" + szValI.getName()
                        + "' must have the value of '" + "never" + "' when Request Action - Tab '"
                        + getTabName("synchronousReplyMode") + "' Property '"
                        + reqSyncModeI.getName() + "' has a value of '" + "responseOnly" + "'.");
                bOK &= false;
            }

            szValI = (IPropertyValue) pldRsp.get("Signal.requireReceiptAcknowledgementSignal");
            szVal = ((Boolean) szValI.getValue()).toString();
            // The response signal flag is a Boolean property, compared in string form with
            // EBXMLConstants.EB_ATTR_TRUE.
            if (hasValue(szVal) && szVal.equals(EBXMLConstants.EB_ATTR_TRUE)) {
                cs.setError(true);
                cs.appendToErrorList(" Response Action - Tab '"
                        + getTabName("Signal.requireReceiptAcknowledgementSignal") + "' Property '"
                        + szValI.getName() + "' cannot be selected when Request Action "
                        + "- Tab '" + getTabName("synchronousReplyMode") + "' Property '"
                        + reqSyncModeI.getName() + "' has a value of '" + "responseOnly" + "'.");
                bOK &= false;
            }
        }
        return bOK;
    }

    /**
     * Notify variant: the request action must exist and its type must load. Then only the
     * request-side business-signal rule for "responseOnly" is applied, because a notify has no
     * response action to constrain.
     */
    private boolean chkSRMresponseOnlyInNotify(IOperationInfo op, CheckStatus cs) {
        IActionInfo req = op.getRequestAction();
        {
            if (req == null) {
                cs.setError(true);
                cs.appendToErrorList("\n\tFailed to find request action.");
                return false;
            }

            try {// test if we can get action defs.
                IActionTypeMeta reqMeta = req.getActionType();
            } catch (Exception ex) {
                cs.setError(true);
                cs.appendToErrorList("\nFailed to get action grammar definition for  request.");
                return false;
            }
        }
        // The request's values map must be non-null, because the _ex method reads it without a
        // check.
        Map pldReq = req.getValues();
        boolean bOK = chkSRMresponseOnlyInNotify_ex(pldReq, cs);
        return bOK;
    }

    /**
     * Applies only the request-side rule: a "responseOnly" request must not select the
     * receipt-acknowledgement signal.
     */
    private boolean chkSRMresponseOnlyInNotify_ex(Map pldReq, CheckStatus cs) {
        boolean bOK = true;
        IPropertyValue reqSyncModeI = (IPropertyValue) pldReq.get("synchronousReplyMode");
        String reqSyncMode = (String) reqSyncModeI.getValue();
        if (hasValue(reqSyncMode) && reqSyncMode.equals("responseOnly")) {
            bOK &= chkSRMBizSignal("synchronousReplyMode",
                    "Signal.requireReceiptAcknowledgementSignal", pldReq, cs);
        }
        return bOK;
    }

    /**
     * Fails when the Boolean property named by szPropName is selected. The message always states
     * "responseOnly", which holds because both callers invoke this only after seeing that value.
     * Both keys must be present, because their display names and value are read unconditionally.
     */
    private boolean chkSRMBizSignal(String szSRMName, String szPropName, Map valuesOfAction,
            CheckStatus cs) {
        IPropertyValue srmNameI = (IPropertyValue) valuesOfAction.get(szSRMName);
        IPropertyValue propNameI = (IPropertyValue) valuesOfAction.get(szPropName);
        String szProp = ((Boolean) propNameI.getValue()).toString();
        // The value is the text of a Boolean, so hasValue is always true, and the comparison with
        // EBXMLConstants.EB_ATTR_TRUE decides.
        if (hasValue(szProp) && szProp.equals(EBXMLConstants.EB_ATTR_TRUE)) {
            {
                String tabSRM = getTabName(szSRMName);
                String tabName = getTabName(szPropName);
                cs.setError(true);
                cs.appendToErrorList(" Request Action - Tab '" + tabName + "' Property '"
                        + propNameI.getName() + "' cannot be selected (as it is a Business "
                        + "Signal) when Tab '" + tabSRM + "' Property '" + srmNameI.getName()
                        + "' has a value of '" + "responseOnly" + "'.");
                return false;
            }
        }
        return true;
    }

    /**
     * Used only when no roles are entered. It fails whenever the action selects the given signal
     * flag, because that signal needs roles. The action type is loaded only to name it in the
     * message, and a load failure gives a separate message. A null action or a cleared flag needs
     * no roles here: the null action is reported as empty, and the cleared flag passes.
     */
    private boolean chkRoleReceiptAck(IActionInfo act, String lblInitRole, String lblRspRole,
            String szField, CheckStatus cs) {
        if (act == null) {
            cs.setError(true);
            cs.appendToErrorList("Action Info empty.");
            return false;
        }

        Map values = act.getValues();
        if (values != null) {
            IPropertyValue szFieldValI = (IPropertyValue) values.get(szField);
            String szFieldVal = ((Boolean) szFieldValI.getValue()).toString();
            // The signal flag must be a Boolean property present in the map; a missing key throws
            // NullPointerException here.
            if (hasValue(szFieldVal) && szFieldVal.equals(EBXMLConstants.EB_ATTR_TRUE)) {
                IActionTypeMeta actType = null;
                try {
                    actType = act.getActionType();
                } catch (Exception ex) {
                    cs.setError(true);
                    cs.appendToErrorList("\nFailed to get action grammar definition for "
                            + act.getName() + " action.");
                    return false;
                }
                // There is no path where a selected flag passes: the method either reports the
                // grammar failure or this role error.
                cs.setError(true);
                cs.appendToErrorList(" Property '" + lblInitRole + "' and " + "Property '"
                        + lblRspRole + "' cannot be empty when " + actType.getName()
                        + " Action - Tab '" + getTabName(szField) + "' Property '"
                        + szFieldValI.getName() + "' is selected.");
                return false;
            }
        }
        return true;
    }

    /**
     * The parameter is the operation's property map. When Service Information.serviceType is empty
     * or null, the service must be non-empty after trimming and must parse as a URI. A set service
     * type disables the check. A null map returns false without a message. Missing keys throw, and
     * the caller's catch prints the stack trace.
     */
    private boolean chkServiceIsURI(Map opInfo, CheckStatus cs) {
        boolean bOK = true;
        if (opInfo != null) {
            IPropertyValue serviceI = (IPropertyValue) opInfo.get("Service Information.service");
            String szService = (String) serviceI.getValue();

            IPropertyValue serviceTypeI = (IPropertyValue) opInfo.get("Service Information.serviceType");
            String szServiceType = (String) serviceTypeI.getValue();

            // Only the type decides whether URI rules apply; any non-empty service type accepts
            // any service string.
            if (hasNoValue(szServiceType)) {

                if (szService != null) {
                    szService = szService.trim();
                }

                // Trimming first means a whitespace-only service is reported as empty; the message
                // shows the trimmed value.
                if (hasNoValue(szService)) {
                    cs.setError(true);
                    cs.appendToErrorList(" Service information > Service value '" + szService
                            + "' must be a valid URI when there is no Service Type specified.");
                    bOK = false;
                } else {
                    try {
                        new URI(szService);
                    } catch (Exception ex) {
                        cs.setError(true);
                        cs.appendToErrorList(" Service information > Service value '"
                                + szService
                                + "' must be a valid URI when there is no Service Type specified.");
                        bOK = false;
                    }
                }
            }

        } else {
            bOK = false;
        }
        return bOK;
    }

    /**
     * Builds uniqueness keys for this operation from service, service type and action name. A
     * notify gives one key and a requestResponse gives two, while other types give none. It
     * rejects a requestResponse whose request and response share a name. It then compares the keys
     * of every other configured operation against these. Example: this operation has service
     * "urn:x", no type and action "Order", and another notify uses action "order" with the same
     * service. The keys match ignoring case, and the other operation's name is reported.
     */
    private boolean chkUniqueServiceActionCombo(IRepository repo, IOperationInfo op,
            CheckStatus cs) {
        boolean bOK = true;
        Map opInfo = op.getProperties();
        if (opInfo != null) {
            String szService = sGetString(opInfo.get("Service Information.service"), "");
            String szServiceType = sGetString(opInfo.get("Service Information.serviceType"), "");
            String szOpId = op.getOperationId();
            String szOpType = op.getOperationType();

            // Holds at most two keys, one per action of this operation; keys of other operations
            // are compared against it and never added.
            ArrayList szOpServiceList = new ArrayList();

            // Operation types other than "notify" and "requestResponse" leave the list empty, so
            // nothing can clash with them.
            if (szOpType.equals("notify")) {
                IActionInfo req = op.getRequestAction();
                if (actionIsEmpty(req, cs)) {
                    return false;
                }

                String szActionName = req.getName();
                szOpServiceList.add(getServiceActionCombo(szService, szServiceType, szActionName));
            }

            if (szOpType.equals("requestResponse")) {
                IActionInfo req = op.getRequestAction();
                if (actionIsEmpty(req, cs)) {
                    return false;
                }
                String szActionName = req.getName();
                szOpServiceList.add(getServiceActionCombo(szService, szServiceType, szActionName));

                IActionInfo rsp = op.getResponseAction();
                if (actionIsEmpty(rsp, cs)) {
                    return false;
                }
                szActionName = rsp.getName();
                szOpServiceList.add(getServiceActionCombo(szService, szServiceType, szActionName));

                // Action names are compared case-sensitively here, but the cross-operation
                // comparison below ignores case.
                if (req.getName().equals(rsp.getName())) {
                    cs.setError(true);
                    cs
                            .appendToErrorList(" Request and Response action names cannot be the same.");
                    bOK &= false;
                    return bOK;
                }
            }

            // The same operation store is scanned on every call, so validating each operation
            // costs one pass over all operations.
            IConfigReader reader = repo.getReader("ebMS3");
            String[] opIds = reader.getAllOperationIds();

            for (int i = 0; i < opIds.length; i++) {
                // Operation ids are compared ignoring case, so an id that differs from this one
                // only in case is treated as the same operation and skipped.
                if (!szOpId.equalsIgnoreCase(opIds[i])) {
                    IOperationInfo tempOp = reader.getOperationById(opIds[i]);

                    Map tempOpInfo = tempOp.getProperties();

                    if (tempOpInfo != null) {
                        String tempService = sGetString(tempOpInfo
                                .get("Service Information.service"), "");
                        String tempServiceType = sGetString(tempOpInfo
                                .get("Service Information.serviceType"), "");

                        String opType = tempOp.getOperationType();

                        // A notify among the other operations with no request action stops the
                        // whole scan with false and an "Action Info empty." message.
                        if (opType.equals("notify")) {
                            IActionInfo req = tempOp.getRequestAction();
                            if (actionIsEmpty(req, cs)) {
                                return false;
                            }
                            String actionName = req.getName();

                            boolean isDup = isDupService(szOpServiceList, tempService,
                                    tempServiceType, actionName, tempOp, cs);
                            bOK &= isDup;
                        }

                        // Both actions of another requestResponse are compared, so a clash with
                        // either of its action names is reported.
                        if (opType.equals("requestResponse")) {
                            IActionInfo req = tempOp.getRequestAction();

                            if (actionIsEmpty(req, cs)) {
                                return false;
                            }

                            String actionName = req.getName();
                            boolean isDup = isDupService(szOpServiceList, tempService,
                                    tempServiceType, actionName, tempOp, cs);

                            bOK &= isDup;

                            IActionInfo rsp = tempOp.getResponseAction();

                            if (actionIsEmpty(rsp, cs)) {
                                return false;
                            }

                            actionName = rsp.getName();
                            isDup = isDupService(szOpServiceList, tempService, tempServiceType,
                                    actionName, tempOp, cs);

                            bOK &= isDup;
                        }
                    }
                }
            }
        } else {
            bOK &= false;
        }
        return bOK;
    }

    /**
     * Returns false when the candidate key equals any key in the list, ignoring case; it adds one
     * message per call, naming the clashing operation. True means no clash, and a null list also
     * returns true.
     */
    private boolean isDupService(ArrayList szOpServiceList, String tempService,
            String tempServiceType, String actionName, IOperationInfo tempOp, CheckStatus cs) {
        boolean ret = true;

        String temp = getServiceActionCombo(tempService, tempServiceType, actionName);

        if (szOpServiceList != null) {
            for (int i = 0; i < szOpServiceList.size(); i++) {
                String service = (String) szOpServiceList.get(i);

                // Keys come from getServiceActionCombo, so differences only in surrounding
                // whitespace or letter case do not make two keys distinct.
                if (service.equalsIgnoreCase(temp)) {
                    cs.setError(true);
                    cs.appendToErrorList(" Combined value of Service (" + tempService + ")"
                            + ", Service Type (" + tempServiceType + ")" + " and Action ("
                            + actionName + ") are already defined by transaction '"
                            + tempOp.getName() + "'.");
                    ret = false;
                    return ret;
                }
            }
        } else {
            return ret;
        }
        return ret;
    }

    /**
     * Returns true and records "Action Info empty." when the action is null, letting callers abort
     * with a single line.
     */
    private boolean actionIsEmpty(IActionInfo req, CheckStatus cs) {
        boolean ret = false;

        if (req == null) {
            cs.setError(true);
            cs.appendToErrorList("Action Info empty.");
            ret = true;
        }

        return ret;
    }

    /**
     * Reads a definition's default value or a property value's current value. If the object
     * implements both interfaces, the current value wins because it is checked second. Any other
     * object or null gives defv. Example: a value of "TRUE" yields true, and "yes" yields false.
     */
    private boolean sGetBoolean(Object prop, boolean defv) {
        Object obj = null;
        if (prop instanceof IPropertyDefinition)
            obj = ((IPropertyDefinition) prop).getDefaultValue();
        // This assignment overrides the default-value assignment above for objects that are both a
        // definition and a value.
        if (prop instanceof IPropertyValue)
            obj = ((IPropertyValue) prop).getValue();
        return obj == null ? defv : "true".equalsIgnoreCase(obj.toString());
    }

    /**
     * Same source rules as sGetBoolean; the value's toString is returned, and a missing or null
     * value gives defv. Callers rely on the "" default to avoid nulls later in trim calls.
     */
    private String sGetString(Object prop, String defv) {
        Object obj = null;
        if (prop instanceof IPropertyDefinition)
            obj = ((IPropertyDefinition) prop).getDefaultValue();
        if (prop instanceof IPropertyValue)
            obj = ((IPropertyValue) prop).getValue();
        return obj == null ? defv : obj.toString();
    }

    /**
     * A non-numeric value throws NumberFormatException from parseInt; only a missing or null value
     * falls back to defv.
     */
    private int sGetInt(Object prop, int defv) {
        Object obj = null;
        if (prop instanceof IPropertyDefinition)
            obj = ((IPropertyDefinition) prop).getDefaultValue();
        if (prop instanceof IPropertyValue)
            obj = ((IPropertyValue) prop).getValue();
        // Example: a value of "30" gives 30, null gives defv, and "30 " with a trailing space
        // throws.
        return obj == null ? defv : Integer.parseInt(obj.toString());
    }

    /**
     * Returns the raw object instead of a converted one, so it is null for any unsupported input.
     */
    private Object sGet(Object prop) {
        Object obj = null;
        if (prop instanceof IPropertyDefinition)
            obj = ((IPropertyDefinition) prop).getDefaultValue();
        if (prop instanceof IPropertyValue)
            obj = ((IPropertyValue) prop).getValue();
        return obj;
    }

    /**
     * No trimming is done: " " counts as having a value.
     */
    private boolean hasNoValue(String szBuf) {
        return (szBuf == null || szBuf.length() == 0);
    }

    /**
     * The exact complement of hasNoValue; whitespace-only strings return true.
     */
    private boolean hasValue(String szBuf) {
        return (szBuf != null && szBuf.length() > 0);
    }

    /**
     * Looks only for the space character; tabs and other whitespace are not detected.
     */
    private boolean hasSpaces(String szBuf) {
        if (!hasValue(szBuf)) {
            return false;
        }
        return (szBuf.indexOf(" ") >= 0);
    }

    /**
     * Rejects "XMLEncryption" (compared ignoring case) as the Document.encryptDocument value when
     * the default host's ebMS3 view uses an outbound encryption algorithm whose name contains
     * "RC2-". Without such a view, the algorithm string stays empty and the check passes. A null
     * operation or property map passes too.
     */
    private boolean chkDocumentValidation(IRepository repo, IOperationInfo op, CheckStatus cs) {
        boolean bOK = true;
        if (op != null) {
            Map values = op.getProperties();
            if (values != null) {
                IPropertyValue encryptDocI = (IPropertyValue) values.get("Document.encryptDocument");
                String encryptDoc = (String) encryptDocI.getValue();

                String outboundEncryAlgorithm = "";

                IConfigReader reader = repo.getReader("ebMS3");
                // The host is passed as both parties, so the view is the host's own default ebMS3
                // binding rather than one for a specific partner.
                IProtocolBindingView view = reader.getProtocolBindingView(reader.getDefaultHost(),
                        reader.getDefaultHost(), "ebMS3");
                if (view != null) {
                        outboundEncryAlgorithm = view.getOutboundDocExchange().getEncrypter().
                            getAlgorithm().toString();
                }
                
                // The Document.encryptDocument value must be a non-null String, because
                // equalsIgnoreCase is called on it.
                if (encryptDoc.equalsIgnoreCase("XMLEncryption") &&
                        outboundEncryAlgorithm.indexOf("RC2-") != -1) {
                    cs.setError(true);
                    cs.appendToErrorList("tp property 'Encrypt Document' can not be " +
                            "XMLEncryption" + " " +
                            "if Business Agreement Tab 'Document Security' " +
                            "Property 'Encryption Algorithm' is RC2.");
                    bOK = false;
                }
            }
        }
        return bOK;
    }
    
    /**
     * Same encryption rule as chkDocumentValidation, but the algorithm comes from views[0] of the
     * agreement's ebMS3 binding, and the document setting comes from the given values map.
     */
    private boolean chkDocumentValidationInBinding(IProtocolBinding pBinding, Map values, 
          CheckStatus cs) {
        boolean bOK = true;
        if (values != null) {
                IPropertyValue encryptDocI = (IPropertyValue) values.get("Document.encryptDocument");
                String encryptDoc = (String) encryptDocI.getValue();
                
                String outboundEncryAlgorithm = "";
                IProtocolBindingView[] views = pBinding.getAgreement().getBindingByName("ebMS3").getViews();
                // With no views the algorithm stays empty, so "XMLEncryption" passes.
                if (views != null && views.length > 0 ) {
                        outboundEncryAlgorithm = views[0].getOutboundDocExchange().getEncrypter().
                            getAlgorithm().toString();
                }
                
                if (encryptDoc.equalsIgnoreCase("XMLEncryption") &&
                        outboundEncryAlgorithm.indexOf("RC2-") != -1) {
                    cs.setError(true);
                    cs.appendToErrorList("tp property 'Encrypt Document' can not be " +
                            "XMLEncryption" + " " +
                            "if Business Agreement Tab 'Document Security' " +
                            "Property 'Encryption Algorithm' is RC2.");
                    bOK = false;
                }
        }
        return bOK;
    }
    
    
    /**
     * Trims each part and joins them with UNIQUE_SERVICE_SPLIT. Example: " urn:x ", "", "Order"
     * give "urn:x", two spaces, "", two spaces, "Order". All three arguments must be non-null,
     * because trim is called on each.
     */
    private String getServiceActionCombo(String szService, String szServiceType,
            String szActionName) {
        String ret = szService.trim() + UNIQUE_SERVICE_SPLIT + szServiceType.trim() +
                    UNIQUE_SERVICE_SPLIT + szActionName.trim();
        return ret;
    }

    /**
     * Passes when specificationID has text after trimming. A missing property, a null value or
     * whitespace alone is reported as an empty AgreementRef. The map itself must be non-null.
     */
    private boolean verifyCPAID(Map props, CheckStatus cs) {
        boolean bOK = true;
        String specId = sGetString(props.get("specificationID"), "");

        // sGetString never returns null here because of the "" default, so trim is safe to call.
        if (hasNoValue(specId.trim())) {
            bOK = false;
            cs.setError(true);
            cs.appendToErrorList("Partner AgreementRef must not be empty.");
        }

        return bOK;
    }
    
    /**
     * A missing property gives the default -1 and is therefore reported as negative; zero passes.
     * A non-numeric value makes sGetInt throw.
     */
    private boolean verifyHostExpireQueue(Map props, CheckStatus cs) {
        boolean bOK = true;
        
        // The -1 default makes a missing setting indistinguishable from an explicit -1.
        int expireDays = sGetInt(props.get("expireQueue"), -1);
        if (expireDays < 0) {
            bOK = false;
            cs.setError(true);
            cs.appendToErrorList(" 'Queued Conversation Expiry Period' " +
                    "must not be negative.");
        } 
        
        return bOK;
    }
    
    /**
     * Records this operation's service/type/action keys in a set supplied by the caller, so keys
     * from earlier calls are seen by later ones. HashSet.add returns false for a key already
     * present; the comparison is exact and case-sensitive, unlike isDupService. A null property
     * map is reported as empty operation info.
     */
    private boolean chkUniqueServiceActionComboInBinding(IOperationInfo op, Map opInfo,
            HashSet set, CheckStatus cs) {
        boolean bOK = true;
        if (opInfo != null) {
            String szService = sGetString(opInfo.get("Service Information.service"), "");
            String szServiceType = sGetString(opInfo.get("Service Information.serviceType"), "");
            String szOpId = op.getOperationId();
            String szOpType = op.getOperationType();
            
            String szActionName = "";

            if (szOpType.equals("notify")) {
                IActionInfo req = op.getRequestAction();
                if (actionIsEmpty(req, cs)) {
                    return false;
                }

                szActionName = req.getName();
                // Every add runs even after a clash, so all keys of this operation enter the set;
                // bOK only remembers whether any add found a duplicate.
                bOK &= set.add(getServiceActionCombo(szService, szServiceType, szActionName));
            }

            if (szOpType.equals("requestResponse")) {
                IActionInfo req = op.getRequestAction();
                if (actionIsEmpty(req, cs)) {
                    return false;
                }
                szActionName = req.getName();
                bOK &= set.add(getServiceActionCombo(szService, szServiceType, szActionName));

                IActionInfo rsp = op.getResponseAction();
                if (actionIsEmpty(rsp, cs)) {
                    return false;
                }
                szActionName = rsp.getName();
                bOK &= set.add(getServiceActionCombo(szService, szServiceType, szActionName));
            }
            
            // The message shows szActionName as last assigned, which for requestResponse is the
            // response action name, even when only the request key clashed.
            if (!bOK) {
                cs.setError(true);
                cs.appendToErrorList(szOpId + ": " + 
                        "Combined value of Service (" + szService + ")" +
                        ", Service Type (" + szServiceType + ")" + " and Action (" + 
                        szActionName + ") are already defined.");
            }
        } else {
            cs.setError(true);
            cs.appendToErrorList("operation Info empty.");
            bOK &= false;
        }
        return bOK;
    }
    
    
    /**
     * Returns the action values to use for one side of an operation in a binding. It starts from
     * the operation's own request or response values, then replaces them with the overriding
     * values when the relevant binding overrides actions and the operation type is
     * "requestResponse". Response overrides come from the partner-invoked binding (B to A), and
     * request overrides from the host-invoked one (A to B). Any actionName other than "request" or
     * "response" returns null.
     */
    private Map getRelativeActionInBinding(IProtocolBinding pBinding, IRepository repo,
            String opID, String actionName) {
        IConfigReader reader = repo.getReader("ebMS3");
        IOperationBinding mOpBindingParter = null;
        IOperationInfo opinfo = reader.getOperationById(opID);
        String opType = opinfo.getOperationType();
        Map overriddenAction = null;
        // If the operation has no response action and nothing is overridden, null is returned.
        if (actionName.equals("response")) {
            if (opinfo.getResponseAction() != null) {
                overriddenAction = opinfo.getResponseAction().getValues();
            }
            mOpBindingParter = reader.getBindingAsInvoker(
            		pBinding.getAgreement().getCompanyB(),
            		pBinding.getAgreement().getCompanyA(), opID);
            // The override may itself be null if the binding has no "response" action override;
            // that null replaces the base values.
            if (mOpBindingParter != null && mOpBindingParter.isActionsOverridden()) {
                if (opType.equals("requestResponse"))
                    overriddenAction = mOpBindingParter.getOverridingActionInfo(
                            "response");
            }
        }
        
        // Request resolution uses the host-to-partner direction, matching the host pass in
        // checkProtocolBinding.
        if (actionName.equals("request")) {
            if (opinfo.getRequestAction() != null) {
                overriddenAction = opinfo.getRequestAction().getValues();
            }
            mOpBindingParter = reader.getBindingAsInvoker(
            		pBinding.getAgreement().getCompanyA(),
            		pBinding.getAgreement().getCompanyB(), opID);
            if (mOpBindingParter != null &&mOpBindingParter.isActionsOverridden()) {
                if (opType.equals("requestResponse"))
                    overriddenAction = mOpBindingParter.getOverridingActionInfo(
                            "request");
            }
        }
        return overriddenAction;
    }
    
    /**
     * Only the response action's Pull Request.responseEndPointURL is checked. A missing response
     * action, a missing property, or an empty value passes. A set value must parse as a URI after
     * trimming. A null operation returns false without a message, and a null response value map
     * throws.
     */
    private boolean chkServiceEndpointURLIsURI(IOperationInfo opInfo, 
            CheckStatus cs) {
        boolean bOK = true;
        if (opInfo != null) {
            IActionInfo respAction = opInfo.getResponseAction();
            if (respAction != null) {
                Map respValues = respAction.getValues();
                
                IPropertyValue responseURL = (IPropertyValue) respValues.get("Pull Request.responseEndPointURL");
                
                // A missing key is treated as "not a pull operation" and passes.
                if (responseURL == null) {
                    return true;
                }
                String resURLValue = (String) responseURL.getValue();
                
                // The trimmed text is parsed, but the message shows the raw value, including any
                // surrounding spaces.
                if (hasValue(resURLValue)) {
                    try {
                        new URI(resURLValue.trim());
                    } catch (Exception ex) {
                        cs.setError(true);
                        cs.appendToErrorList(" Service information > " +
                                "Service Endpoint URL For Pull Request '" + resURLValue + "' must be a valid URI");
                        bOK = false;
                    }
                }
            }    
        } else {
            bOK = false;
        }
        return bOK;
    }
    
    /**
     * Checks the operation-level AgreementRef: when Service Information.agreementRefType is empty
     * or null and specificationID has text, the trimmed value must parse as a URI. If either
     * property is missing, the method passes. A null map returns false without a message.
     */
    private boolean chkAgreementRefAtOpLevelIsURI(Map opInfo , CheckStatus cs) {
        boolean bOK = true;
        
        if (opInfo != null) {
            IPropertyValue typeProp = (IPropertyValue) opInfo.get(
                    "Service Information.agreementRefType");
            IPropertyValue valueProp = (IPropertyValue) opInfo.get(
                    "Service Information.specificationID");
            
            // Both keys must be present for the rule to apply; one missing key is treated as
            // nothing to check.
            if (typeProp == null || valueProp == null ) {
                return true;
            }
            
            String type = (String) typeProp.getValue();
            String value = (String) valueProp.getValue();
            
            // StringUtils.isEmpty treats null as empty, so a null type with a value like "not a
            // uri" still goes through the URI parse.
            if (StringUtils.isEmpty(type) && StringUtils.isNotEmpty(value) ) {
                try {
                    new URI(value.trim());
                } catch (Exception ex) {
                    cs.setError(true);
                    cs.appendToErrorList(" Service information > AgreementRef" +
                            " '" + value + "' " +
                            "must be a valid URI");
                    bOK = false;
                }
            }
        } else {
            bOK = false;
        }
        return bOK;
    }
}

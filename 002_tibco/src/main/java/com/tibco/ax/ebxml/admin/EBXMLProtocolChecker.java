/*
 * Validates ebXML configuration objects: enabled-protocol settings, participant domain identities,
 * interface version nodes, operations with their request and response actions, and the
 * per-agreement protocol bindings. Each public check either builds a CheckStatus or fills one
 * passed in. It then calls private chk and verify helpers that flag problems with setError(true)
 * and appendToErrorList, and most helpers also return a boolean that callers fold together with
 * &=. Operation checks run as ordered gates that stop at the first failing group. Binding checks
 * walk every operation id known to the ebXML reader twice, once per initiating direction. Settings
 * are read from Maps of IPropertyValue keyed by dotted names, and the text before the dot is
 * reused as the tab name in error messages.
 */
package com.tibco.ax.ebxml.admin;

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
import java.util.Map;

import org.apache.xml.utils.URI;

/**
 * EBXML check implement
 */
public class EBXMLProtocolChecker implements IProtocolChecker{

	/**
	 * Only the length of this string matters: it gives DUNS_LENGTH = 9, the exact digit count
	 * verifyDUNS demands when the check mode is "duns".
	 */
	public static final String DUNS_ZERO = "000000000";
	public static final int DUNS_LENGTH = DUNS_ZERO.length();
	/**
	 * Thirteen characters long, so DUNS_LENGTH_PLUS = 13, the digit count verifyDUNS demands when
	 * the check mode is "duns+4".
	 */
	public static final String DUNS_ZERO_PLUS = "0000000000000";
	public static final int DUNS_LENGTH_PLUS = DUNS_ZERO_PLUS.length();
	/**
	 * Two spaces join the trimmed parts of a combo. For example, service "urn:svc", an empty
	 * service type and action "Order" give "urn:svc" + "  " + "" + "  " + "Order", which is
	 * "urn:svc    Order" with four spaces.
	 */
	public static final String UNIQUE_SERVICE_SPLIT="  "; // separator between Service, Service Type and Action in a combo
	/**
	 * Prefix put in front of request-side error messages. Its leading space lets it follow other
	 * text directly.
	 */
	public static final String REQUEST_ACTION_TAB_NAME=" Request Action -";
	public static final String RESPONSE_ACTION_TAB_NAME=" Response Action -";	
	
	/**
	 * Performs no business-agreement validation and returns null instead of a CheckStatus.
	 */
	public CheckStatus checkBizAgreement(IRepository repoEditable,
			IBizAgreement ba) {
		return null;
	}

	/**
	 * Performs no location validation and returns null.
	 */
	public CheckStatus checkBizLocation(IRepository repoEditable,
			IBizLocation baseline) {
		return null;
	}

	/**
	 * Performs no credential validation and returns null.
	 */
	public CheckStatus checkCredential(IRepository repoEditable, ICredential credential) {
		return null;
	}

	/**
	 * Checks the protocol's default domain identity, then the properties that depend on whether
	 * the profile is a partner or the host. It returns one CheckStatus that collects every
	 * message.
	 */
	public CheckStatus checkEnabledProtocol(IRepository repoEditable,
			IEnabledProtocol prot) {
		CheckStatus cs = new CheckStatus();
		
		// The reader is needed only by verifyDUNS, to look up which DUNS format is enforced.
		IConfigReader reader = repoEditable.getReader("ebXML");
		
		IDomainId dom = prot.getDefaultDomainId();
		Map props = prot.getProperties();
		// Without a default domain identity, none of the other checks run and only this one error
		// is reported.
		if(dom==null){
			cs.setError(true);
			cs.appendToErrorList("Invalid default domain identity");
		}else{
        	// The domain type name picks the format check. Types other than "DUNS" and "URI" are
        	// accepted as they are.
        	if("DUNS".equals(dom.getDomainType().getName())) {
        		verifyDUNS(dom.getIdentity(),reader,cs);	
	        }
	    	if("URI".equals(dom.getDomainType().getName())){
	    		verifyURI(dom.getIdentity(),cs);	
	    	}
	    		    	
	    	// The profile flavor is compared as text with the BCParticipantCategory names. A
	    	// partner needs a non-empty specificationID, and the host needs a non-negative
	    	// expireQueue. Any other flavor adds no further checks.
	    	String partnerType = prot.getProfile().getFlavor().toString();
	    	if(partnerType!=null){
	    		if(partnerType.equals(BCParticipantCategory.PARTNER.toString())){	    				    				   			
	    			verifyCPAID(props,cs);
	    		}
	    		
	    		if(partnerType.equals(BCParticipantCategory.HOST.toString())){	    				    				   			
	    			verifyHostExpireQueue(props,cs);
	    		}
	    	}	    			    	
		}	
		
		return cs;
	}

	/**
	 * Checks a version node of an interface. If the node itself names a schema, the method returns
	 * null. Otherwise every operation under the node goes through chkSchemaInfo, and all messages
	 * go into one status.
	 */
	public CheckStatus checkNode(IRepository repoEditable, IInterfaceDir node) {
		CheckStatus cs = new CheckStatus();
		Map itfProp = node.getProperties();
		Object specLocVersion = null;
		
		// At the version level the key has no "Document." prefix, unlike the per-action key used
		// in chkSchemaInfo_impl.
		IPropertyValue specLocVersionI = (IPropertyValue)itfProp.get("schemaDefinitionReference");
		if ( specLocVersionI!=null ) {
			specLocVersion = specLocVersionI.getValue();
		}
		/* a schema configured at the version node makes further checks unnecessary */
			if (specLocVersion instanceof IUploadedFile) {
				return null;
			}
			else if (specLocVersion instanceof String && hasValue((String)specLocVersion))
			{
				return null;
			}
			
		 //this version does not have schema info
			Map operationList = node.getOperations();
			OmOperationInfo[] opInfoList = null;
			// A null or empty operation map yields an empty status with no errors.
			if(operationList != null){
				Collection operationCollection = operationList.values();
				if(operationCollection.size() > 0){
					opInfoList =new OmOperationInfo[operationCollection.size()] ;
					Object[] opjList = operationCollection.toArray();
					for(int i=0;i < opjList.length;i++){
						opInfoList[i] = new OmOperationInfo();
						// Each map value is cast to OmOperationInfo, so a value of any other type
						// throws ClassCastException here.
						opInfoList[i] = (OmOperationInfo)opjList[i];
					}
					
					for(int i = 0;i < opInfoList.length;i++) {
						IOperationInfo opInfo = opInfoList[i];
						if (opInfo != null){
			 				// The boolean result is ignored; only the messages added to cs are
			 				// kept.
			 				chkSchemaInfo(opInfo,cs);
			 			}
					}
				}
			}
		return cs;
	}

	/**
	 * Runs the operation-level gates first. Action-level checks run only if every gate passes, so
	 * they never see an operation that lacks its actions or has a bad service.
	 */
	public CheckStatus checkOperation(IRepository repoEditable,
			IOperationInfo opInfo) {
		CheckStatus cs = new CheckStatus();
		if (opInfo != null) {
			if (!chkOperationInfo_ex(repoEditable,opInfo,cs)) {
				// The status is returned with whatever the failing gate recorded.
				return cs;
			}
			IActionInfo requestAction = opInfo.getRequestAction();
			if(requestAction != null){
				Map requestValues = requestAction.getValues();
				if(requestValues != null){
					// The request action's values get the full request rule set, including the
					// business document name check.
					chkActionRequest(opInfo,requestValues,cs);
				}
			}
			IActionInfo responseAction = opInfo.getResponseAction();
			if(responseAction != null){
				Map responseValues = responseAction.getValues();
				if(responseValues != null){
					// The response checks add to the same status, so request and response messages
					// appear in that order.
					chkActionResponse(opInfo,responseValues,cs);
				}
			}
		}
		return cs;
	}

	/**
	 * Runs ordered gates, each returning false at once on failure. The gates are: actions exist
	 * for the operation type, the service is a URI, the service/type/action combo is unique,
	 * schema locations are present, and the synchronous reply mode is consistent. Each gate needs
	 * the earlier ones to pass, because later ones call getName or getValues on the actions.
	 */
	private boolean chkOperationInfo_ex(IRepository repoEditable,IOperationInfo opInfo,CheckStatus cs) {
		boolean bOK = true;
 		if (opInfo != null){
 			String szOpType = opInfo.getOperationType();
			// Only the exact strings "requestResponse" and "notify" get an action-presence check.
			// Other operation types skip this gate.
			if(szOpType.equals("requestResponse")) {
 				bOK &= chkActionNameInReqRes(opInfo, cs); // check if action name is correct
 				if(!bOK){
 					return false;
 				}
 			}	
			if(szOpType.equals("notify")) {
 				bOK &= chkActionNameInNotify(opInfo, cs); // check if action name is correct
 				if(!bOK){
 					return false;
 				}
 			}
 		}
 		
 		if (opInfo != null) {
 			// If the properties map is null, chkServiceIsURI returns false without adding a
 			// message.
 			bOK &= chkServiceIsURI(opInfo.getProperties(), cs); // check if service value is URI format
 		}
 		if(!bOK){
 			return false;
 		}
 		
		// Compares this operation's combos with every other operation in the ebXML reader.
		bOK &= chkUniqueServiceActionCombo(repoEditable,opInfo,cs); // check if service,service type, action combo is unique
		if(!bOK){
			return false;
		}		
		
		// Checks schema locations only when document validation is switched on.
		bOK &= chkSchemaInfo(opInfo,cs);// chk  document validation check
		if(!bOK){
			return false;
		}		 
		
		// The reply-mode check comes last, and its result is what the method returns when all
		// earlier gates passed.
		if (opInfo != null) {
			String szOpType = opInfo.getOperationType();
 			if(szOpType.equals("requestResponse")) {
 				bOK &= chkSRMresponseOnlyInReqRes(opInfo, cs);
 			}
 			if(szOpType.equals("notify")) {
 				bOK &= chkSRMresponseOnlyInNotify(opInfo, cs);
 			}
 		}
		
		return bOK;
 	} 
	
	/**
	 * check whether both request and response action can be found
	 * @param op	operationInfo object
	 * @param cs		CheckStatus object
	 * @return		whether both actions were found
	 */ 
 	private boolean  chkActionNameInReqRes(IOperationInfo op, CheckStatus cs) {
 		boolean bOK = true;
 		IActionInfo   req = op.getRequestAction();
 		IActionInfo   resp = op.getResponseAction();
 		// A single message covers a missing request, a missing response, or both.
 		if (req == null || resp== null ) {
 			cs.setError(true);
 			cs.appendToErrorList("Failed to find request and response action, check if request action and reponse name have same name.");
			bOK = false;
 		}
 		return bOK;
 	}
 	
	/**
	 * check whether the request action of a notify operation can be found
	 * @param op	operationInfo object
	 * @param cs		CheckStatus object
	 * @return		whether the request action was found
	 */  	
 	private boolean  chkActionNameInNotify(IOperationInfo op, CheckStatus cs) {
 		boolean bOK = true;
 		IActionInfo   req = op.getRequestAction();
 		// A notify operation has no response action, so only the request must be present.
 		if (req == null ) {
 			cs.setError(true);
 			cs.appendToErrorList("Failed to find request action, check name of request action.");
 			bOK = false;
 		}
 		return bOK;
 	}	
 	
 	
	/**
	 * Checks every domain identity of the participant with the same DUNS and URI rules used for
	 * the default domain in checkEnabledProtocol.
	 */
	public CheckStatus checkParticipant(IRepository repoEditable, IParticipant p) {
		CheckStatus cs = new CheckStatus();
		
		IConfigReader reader = repoEditable.getReader("ebXML");
		// A participant with no identities gives a status with no errors.
		Collection domainIdList = p.getDomainIdentities().values();
		Object[] domainIdObjList =domainIdList.toArray();
		for(int i=0;i<domainIdObjList.length;i++){
			IDomainId dom = (IDomainId)domainIdObjList[i];		
	    	if("DUNS".equals(dom.getDomainType().getName())) {
	    		verifyDUNS(dom.getIdentity(),reader,cs);	
		    }
	    	if("URI".equals(dom.getDomainType().getName())){
	    		verifyURI(dom.getIdentity(),cs);
	    	}
		}
	 return cs;
	}

	/**
	 * Fills the caller's cs instead of returning a status. It first checks the signing algorithm
	 * of the first binding view and, when the second view overrides the base, the partner
	 * specification ID. Then it makes two passes over all operation ids: host-initiated (companyA
	 * invoking companyB) and partner-initiated (companyB invoking companyA).
	 */
	public void checkProtocolBinding(IRepository repoEditable,
	        IProtocolBinding pBinding, CheckStatus cs) {
	    // Holds the operation id of the current pass, for the closing message of that operation.
	    String opID = "" ;
	    IConfigReader reader = repoEditable.getReader("ebXML");
	    String[] opList = reader.getAllOperationIds() ;
	    // Collects ids whose request/response reply-mode pairing was already checked in the host
	    // pass, so the partner pass can skip repeating it.
	    ArrayList opListInHostCanIni = new ArrayList();
	    IProtocolBindingView[] views = pBinding.getAgreement().getBindingByName("ebXML").getViews();
	    if(views != null && views.length > 0){
	    	//check the self machine digest algorithm
	    	String algorithm = views[0].getOutboundDocExchange().getSigner().getAlgorithm().toString();
	    	// The comparison ignores case. Any signer algorithm whose name matches
	    	// BCSigningAlgo.MD5 is rejected.
	    	if(algorithm.equalsIgnoreCase(BCSigningAlgo.MD5.toString())){
	    		cs.setError(true);
				cs.appendToErrorList("Tab 'Document Security' Property 'Digest Algorithm' can not be " + BCSigningAlgo.MD5.toString() + " .");
	    	}
	    	// The second view is checked only when it overrides the base. verifyCPAID then
	    	// requires a non-empty specificationID in that view's properties.
	    	if (views.length > 1 && views[1]!=null && views[1].isOverrideBase()) {
	    		  verifyCPAID(views[1].getProperties(),cs);
	    	    }
	    }              
	    for(int i = 0 ; i < opList.length; i++) {
	        // Tracks errors for this operation only. It decides whether the closing lines naming
	        // the operation are appended.
	        boolean noErrorFlagHost = true ;
	        opID = opList[i] ;
	        // companyA comes first here, so this finds the override used when the host initiates.
	        IOperationBinding mOpBindingHost = reader.getBindingAsInvoker(pBinding.getAgreement().getCompanyA(), 
	                pBinding.getAgreement().getCompanyB(), opID) ;
	        IOperationInfo opinfo = reader.getOperationById(opID) ;
	        String opType = opinfo.getOperationType();
	        Map overriddenReqAction = null;
	        Map overriddenRespAction = null ;
	        // if mOpBindingHost is not null, it means this operation is overridden
	        if (mOpBindingHost != null) {
	        	if (mOpBindingHost.isOperationInfoOverridden()){
	        		// The validation flags come from the binding override, but the schema
	        		// locations are still read from the base operation opinfo.
	        		noErrorFlagHost &= chkSchemaInfoInBinding(mOpBindingHost,opinfo,cs);
	        	}
	        	if (mOpBindingHost.isActionsOverridden()) {
		        	if(opType.equals("notify")) {
			        	//check request action synchronousReplyMode 
			        	overriddenReqAction = mOpBindingHost.getOverridingActionInfo("notify");
			        	if (overriddenReqAction !=null)
			        	{
			        		// Only the business-signal rule applies to a notify request in
			        		// responseOnly mode. The id is then recorded as already checked.
			        		noErrorFlagHost &= chkSRMresponseOnlyInNotify_ex(overriddenReqAction,cs);
				            opListInHostCanIni.add(opID);
			        	}
						else
						{
		                    cs.setError(true);
		                    cs.appendToErrorList("\n\tFailed to find notify action.");			
		                    noErrorFlagHost = false;						
						}
		        	}
		        	if(opType.equals("requestResponse")) {
		                //check whether host can initiate SRM
	        			overriddenReqAction = mOpBindingHost.getOverridingActionInfo("request");
		        		overriddenRespAction = getRelativeActionInBinding(pBinding, repoEditable,opID,"response");
		        		if(overriddenReqAction != null && overriddenRespAction != null)
		        		{
			                //verify sync reply mode
			                noErrorFlagHost &= chkSRMresponseOnlyInReqRes_ex(overriddenReqAction,overriddenRespAction,cs);
			                // Recording the id lets the partner pass skip this same pairing.
			                opListInHostCanIni.add(opID);
						}else{
		                    cs.setError(true);
		                    cs.appendToErrorList("\n\tFailed to find request or response action.");			
		                    noErrorFlagHost = false;
						}
		        	}
		        	
	                //verify the request action within the binding
	                noErrorFlagHost &= chkActionRequestInBinding(overriddenReqAction, cs);  
		        }
	        }
	        
	        // The closing lines tie the preceding messages to the operation id and the "Host can
	        // initiate" tab.
	        if (!noErrorFlagHost)	                
	        {
	            cs.appendToErrorList("All errors above are about operation '"+opID+"' in tab 'Host can initiate'.");
	            cs.appendToErrorList("=======================================================================================================") ;
	        }	      
	    }
	    for(int i = 0 ; i < opList.length; i++) {
	        boolean noErrorFlagPartner = true ;
	        opID = opList[i] ;
	        // The company order is reversed from the host pass, so this finds the override used
	        // when the partner initiates.
	        IOperationBinding mOpBindingParter = reader.getBindingAsInvoker(pBinding.getAgreement().getCompanyB(), 
	                pBinding.getAgreement().getCompanyA(), opID) ;
	        IOperationInfo opinfo = reader.getOperationById(opID) ;
	        String opType = opinfo.getOperationType();
            // In this pass only requestResponse operations get action checks. A notify override
            // here gets only the schema check.
            Map overriddenRespAction = null;
            Map overriddenReqAction = null;
	        if (mOpBindingParter != null) {
	            // if mOpBindingParter is not null, it means this operation is overridden
	            if (mOpBindingParter.isOperationInfoOverridden()) {
	                //valid document options
	                noErrorFlagPartner &= chkSchemaInfoInBinding(mOpBindingParter,opinfo,cs);
	            }
	            if (mOpBindingParter.isActionsOverridden()) {
		        	if(opType.equals("requestResponse")) {
		        		//check response action synchronousReplyMode 
		        		overriddenRespAction = mOpBindingParter.getOverridingActionInfo("response");
	        			// The response is the partner override, and the request is the host
	        			// override if one exists, otherwise the base request values.
	        			overriddenReqAction = getRelativeActionInBinding(pBinding, repoEditable,opID,"request");
		        		if(overriddenReqAction != null && overriddenRespAction != null)
		        		{
			                //already checked in the host loop
			        		if(!opListInHostCanIni.contains(opID))
			        		{
					            //verify sync reply mode
					            noErrorFlagPartner &= chkSRMresponseOnlyInReqRes_ex(overriddenReqAction,overriddenRespAction,cs);
			        		}
						}else{
		                    cs.setError(true);
		                    cs.appendToErrorList("\n\tFailed to find request or response action.");			
		                    noErrorFlagPartner = false;
						}		        		
		                //verify the response action within the binding
		                noErrorFlagPartner &= chkActionResponseInBinding(overriddenRespAction, cs);                
		        	}
	            }
	        }

	        if (!noErrorFlagPartner)	                
	        {
	            cs.appendToErrorList("All errors above are about operation '"+opID+"' in tab 'Partner can initiate'.");
	            cs.appendToErrorList("=======================================================================================================") ;
	        }	      
	    }
	}

	/**
	 * Route entries need no ebXML checks, and cs is left untouched.
	 */
	public void checkRouteEntry(IRepository repoEditable,
			IRouteEntry routeEntry, CheckStatus cs) {
		//do nothing.
	}
	
	/**
	 * Performs no server-settings validation and returns null.
	 */
	public CheckStatus checkServerSettings(IRepository repoEditable,
			IServerInfo serverInfo) {
		return null;
	}

	/**
	 * The format rule comes from the repository's ebxml.duns.check setting, compared ignoring
	 * case. "duns" requires exactly 9 digits, "duns+4" exactly 13, and any other value, including
	 * the default "none", accepts any identity. The input is returned unchanged; the result is
	 * only the messages in cs.
	 */
	private String verifyDUNS(String duns,IConfigReader reader,CheckStatus cs){
		String dunsCheck=getDunsProp(reader);
		if(dunsCheck.equalsIgnoreCase("duns")){
			// Length is checked before the digit scan, so charAt never runs past the end. For
			// example, "12345678" in duns mode fails here with length 8.
			if( (duns.length()) != DUNS_LENGTH) {
				cs.setError(true);
				cs.appendToErrorList("invalid DUNS number: " + duns + ", should be 9 digits.");
				return duns;
			}
			for(int i=0;i<DUNS_LENGTH;i++){
				// Character.isDigit also accepts non-ASCII Unicode digits. For example,
				// "12345678A" passes the length test but fails at index 8.
				if( !Character.isDigit(duns.charAt(i))) {
					cs.setError(true);
					cs.appendToErrorList("invalid DUNS number: " + duns + ", should be 9 digits.");
					// Stopping at the first bad character keeps it to one message per identity.
					break;
				}
			}
		}
		//check for duns+4
		if (dunsCheck.equalsIgnoreCase("duns+4")) {
			if( (duns.length()) != DUNS_LENGTH_PLUS) {
				cs.setError(true);
				cs.appendToErrorList("invalid DUNS number: " + duns + ", should be 13 digits.");
				return duns;
			}
			for(int i=0;i<DUNS_LENGTH_PLUS;i++){
				if( !Character.isDigit(duns.charAt(i))) {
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
	 * Any exception from constructing the xml-utils URI counts as invalid and produces one
	 * message. The string is returned unchanged.
	 */
	private String verifyURI(String uri, CheckStatus cs) {
		 try {
	            new URI(uri);
	        } catch (Exception ex) {
	            cs.setError(true);
	            cs.appendToErrorList("uri '" + uri + "' must be a valid URI.");
	        }
		
		return uri;
	}
	
	/**
	 * sGetString returns "none" when the setting is absent or its value is null, which turns off
	 * all DUNS format checks.
	 */
	private String getDunsProp(IConfigReader reader){
		Map pprops = reader.getProtocolProperties("ebXML");
		String cfg_dunsCheck = sGetString(pprops.get("ebxml.duns.check"), "none");
		return cfg_dunsCheck;
	}
	
 	/**
 	 * check whether request and the response roles are matching
	 * Property 'Request Role' and  Property 'Response Role' must either both be entered or none are entered.
	 * Property 'Request Role' and Property 'Response Role' cannot have the same value.
	 * @param values	operation properties
	 * @param cs		CheckStatus object
	 * @return		whether the roles are matching or not
	 */
 	private boolean chkRolesInBinding(Map values,CheckStatus cs) {
 		boolean bOK = true;
 		if (values != null) {
	 		String szInitRole;
	 		IPropertyValue iniRoleI = (IPropertyValue)values.get("Roles.initiatingRole");
	 		szInitRole = (String)iniRoleI.getValue();
	 		
	 		String szRspRole;
	 		IPropertyValue respRoleI = (IPropertyValue)values.get("Roles.respondingRole");
	 		szRspRole = (String)respRoleI.getValue();
	 		
	 		boolean bInit = hasValue(szInitRole);
	 		boolean bRsp  = hasValue(szRspRole);
	 		// XOR is true when exactly one role is filled. For example, initiating "Buyer" with an
	 		// empty responding role is an error, while two empty roles pass.
	 		if (bInit^bRsp) {
	 			cs.setError(true);
	 			cs.appendToErrorList(" Property '" +iniRoleI.getName()+"' and Property '" +respRoleI.getName()+"' must either both be entered or none are entered.");
	 			bOK &= false;
	 		}
	 		// Reached with both filled. The comparison is case-sensitive, so "Buyer" and "buyer"
	 		// are treated as different roles.
	 		if (bInit && bRsp && szInitRole.equals(szRspRole)) {
	 			cs.setError(true);
	 			cs.appendToErrorList(" Property '" +iniRoleI.getName()+"' and Property '" +respRoleI.getName()+"' cannot have the same value.");
	 			bOK &= false;
	 		}
 		}
 		return bOK;
 	}
 	
 	
	/**
	 * check whether request and the response roles are matching
	 * Property 'Request Role' and  Property 'Response Role' must either both be entered or none are entered.
	 * Property 'Request Role' and Property 'Response Role' cannot have the same value.
	 * @param op	operationInfo object
	 * @param cs		CheckStatus object
	 * @return		whether the roles are matching or not
	 */
 	private boolean chkRoles(IOperationInfo op, CheckStatus cs) {
 		boolean bOK = true;
 		if (op != null) {
	 		Map values = op.getProperties();
	 		if (values != null) {
		 		String szInitRole;
		 		IPropertyValue iniRoleI = (IPropertyValue)values.get("Roles.initiatingRole");
		 		szInitRole = (String)iniRoleI.getValue();
		 		
		 		String szRspRole;
		 		IPropertyValue respRoleI = (IPropertyValue)values.get("Roles.respondingRole");
		 		szRspRole = (String)respRoleI.getValue();
		 		
		 		boolean bInit = hasValue(szInitRole);
		 		boolean bRsp  = hasValue(szRspRole);
		 		if (bInit^bRsp) {
		 			cs.setError(true);
		 			cs.appendToErrorList(" Property '" +iniRoleI.getName()+"' and Property '" +respRoleI.getName()+"' must either both be entered or none are entered.");
		 			bOK &= false;
		 		}
		 		if (bInit && bRsp && szInitRole.equals(szRspRole)) {
		 			cs.setError(true);
		 			cs.appendToErrorList(" Property '" +iniRoleI.getName()+"' and Property '" +respRoleI.getName()+"' cannot have the same value.");
		 			bOK &= false;
		 		}
		 		// With no roles at all, any action that requires a receipt acknowledgement signal
		 		// adds an error through chkRoleReceiptAck, and each such action is reported
		 		// separately.
		 		if (!bInit && !bRsp) {
		 			IActionInfo actReq = op.getRequestAction();
		 			if (actReq != null) 
		 				bOK &= chkRoleReceiptAck(actReq,iniRoleI.getName(),respRoleI.getName(),"Signal.requireReceiptAcknowledgementSignal",cs);
		 			IActionInfo actRsp = op.getResponseAction();
		 			if (actRsp != null) 
		 				bOK &= chkRoleReceiptAck(actRsp,iniRoleI.getName(),respRoleI.getName(),"Signal.requireReceiptAcknowledgementSignal",cs);
		 		}
	 		}
 		}
 		return bOK;
 	}
 	
 
	/**
	 * check the overridden request action values of a binding
	 */
 	private boolean chkActionRequestInBinding(Map values, CheckStatus cs) {
 		boolean bOK = true;
 	    String actionName=REQUEST_ACTION_TAB_NAME;
 		// With &= the right-hand call always runs, so all four rules are evaluated and every
 		// broken rule is reported, not just the first. Unlike chkActionRequest, the business
 		// document name is not checked here.
 		bOK &= isValidAckCombo(actionName,"Signal.requireReceiptAcknowledgementSignal","Signal.timeToWaitForReceiptAcknowledgementSignal",values,cs);
 		bOK &= chkMSHAckNR(actionName, "Signal.ackRequested","Signal.requireNonRepudiationOfMSHAcknowledgement",values,cs);
 		bOK &= chkRcptAckNR(actionName, "Signal.requireReceiptAcknowledgementSignal","Signal.requireNonRepudiationOfReceipt",values,cs);
 		bOK &= chkReqTimeout(actionName,values,cs);
 		return bOK;
 	}

 	/**
 	 * Applies the request-side rules to an operation's own request action: acknowledgement
 	 * duration, document name without spaces, MSH and receipt non-repudiation, and the timeout
 	 * limits.
 	 */
 	private boolean chkActionRequest(IOperationInfo opInfo,Map values, CheckStatus cs) {
 		boolean bOK = true;
 	    String actionName=REQUEST_ACTION_TAB_NAME;
 		bOK &= isValidAckCombo(actionName,"Signal.requireReceiptAcknowledgementSignal","Signal.timeToWaitForReceiptAcknowledgementSignal",values,cs);
 		bOK &= chkBizDocName(actionName,"Document.businessDocumentName",values,cs);
 		bOK &= chkMSHAckNR(actionName, "Signal.ackRequested","Signal.requireNonRepudiationOfMSHAcknowledgement",values,cs);
 		bOK &= chkRcptAckNR(actionName, "Signal.requireReceiptAcknowledgementSignal","Signal.requireNonRepudiationOfReceipt",values,cs);
 		bOK &= chkReqTimeout(actionName,values,cs);
 		return bOK;
 	}

	/**
	 * check the overridden response action values of a binding
	 */
 	private boolean chkActionResponseInBinding(Map values, CheckStatus cs) {
 		boolean bOK = true;
 	    String actionName=RESPONSE_ACTION_TAB_NAME;
 		bOK &= isValidAckCombo(actionName,"Signal.requireReceiptAcknowledgementSignal","Signal.timeToWaitForReceiptAcknowledgementSignal",values,cs);
 		bOK &= chkMSHAckNR(actionName, "Signal.ackRequested","Signal.requireNonRepudiationOfMSHAcknowledgement",values,cs);
 		bOK &= chkRcptAckNR(actionName, "Signal.requireReceiptAcknowledgementSignal","Signal.requireNonRepudiationOfReceipt",values,cs);
 		bOK &= chkRspTimeout(actionName,values,cs);
 		return bOK;
 	}

 	/**
 	 * Checks the response action's own values. Response checks are skipped when the action code is
 	 * empty, and fail at once when the code is the default "response".
 	 */
 	private boolean chkActionResponse(IOperationInfo opInfo,Map values, CheckStatus cs) {
 		boolean bOK = true;
 	    String actionName=RESPONSE_ACTION_TAB_NAME;
 	    String szActionName = opInfo.getResponseAction().getActionCode();
 	    //do not perform duplicated action check so far.
 	    if(hasNoValue(szActionName)){
 	    	return bOK;
 	    }
 	    // The code is trimmed before comparing, so " response " is also rejected. The message
 	    // shows the untrimmed code.
 	    if(szActionName.trim().equals("response")){
 	    	cs.setError(true);
 			cs.appendToErrorList(szActionName + " Name cannot have the default value of 'response'.");
			bOK = false;
 	    	return bOK;
 	    }
 		
 		bOK &= isValidAckCombo(actionName,"Signal.requireReceiptAcknowledgementSignal","Signal.timeToWaitForReceiptAcknowledgementSignal",values,cs);
		bOK &= chkBizDocName(actionName,"Document.businessDocumentName",values,cs);
 		bOK &= chkMSHAckNR(actionName, "Signal.ackRequested","Signal.requireNonRepudiationOfMSHAcknowledgement",values,cs);
 		bOK &= chkRcptAckNR(actionName, "Signal.requireReceiptAcknowledgementSignal","Signal.requireNonRepudiationOfReceipt",values,cs);
 		bOK &= chkRspTimeout(actionName,values,cs);
 		return bOK;
 	}
 	
	/**
	 * When the acknowledgement is required, the duration value must be > 0
	 * @param actionName
	 * @param szAckName
	 * @param szDurationName
	 * @param values
	 * @param cs
	 * @return
	 */
	private boolean isValidAckCombo(String actionName, String szAckName, String szDurationName,Map values, CheckStatus cs) {
	    boolean bOK = true;
	    if (values != null) {
		    IPropertyValue szAckReqI = (IPropertyValue)values.get(szAckName);
		    // The acknowledgement flag must be a Boolean. When it is false, the duration is not
		    // looked at.
		    boolean szAckReq = (Boolean)szAckReqI.getValue();
		    if (szAckReq) {
			    IPropertyValue szDurationI = (IPropertyValue)values.get(szDurationName);
			    // The Integer duration is turned into text and parsed back, so only its sign
			    // decides the outcome. For example, 0 or -5 is rejected and 30 passes.
			    String szDuration = ((Integer)szDurationI.getValue()).toString();
		        boolean bAddMsg = false;
		        if (hasNoValue(szDuration)) {
		        	bAddMsg = true;
		        }
		        else {
	        		try {
	        			Integer nNum = new Integer(szDuration);
	        			bAddMsg = (nNum.intValue()<=0);
	        		}
	        		catch (NumberFormatException ex) {
	        			bOK = false;
	        			cs.setError(true);
	        			cs.appendToErrorList(actionName+ " Property '" + szDurationI.getName()+"' must have a value greater than 0 when Property '" +szAckReqI.getName()+"' is selected.");
	        		}
		        }
		        if (bAddMsg) {
		        	 bOK = false;
		        	 cs.setError(true);
		        	 cs.appendToErrorList(actionName+ " Property '" + szDurationI.getName()+"' must have a value greater than 0 when Property '" +szAckReqI.getName()+"' is selected.");
		        }
		    }
	    }
	    return bOK;
	}
	
	/**
	 * Cannot contain any spaces
	 * @param actionName
	 * @param szFieldName
	 * @param values
	 * @param cs
	 * @return
	 */
	private boolean chkBizDocName(String actionName,String szFieldName,Map values, CheckStatus cs) {
		if (values != null) {
		    IPropertyValue szFieldNameI = (IPropertyValue)values.get(szFieldName);
		    String  szDocName = (String)szFieldNameI.getValue();
			// hasSpaces looks only for the ' ' character, so null or empty names pass and names
			// containing only tabs are accepted.
			if (hasSpaces(szDocName)) {
					cs.setError(true);
		 			cs.appendToErrorList(actionName+"' Property '"+szFieldNameI.getName()+"': Cannot contain any spaces.");
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Non-repudiation of the MSH acknowledgement must be 'never' when the acknowledgement is 'never'
	 * @param actionName
	 * @param szMshAckField
	 * @param szMshNRField
	 * @param values
	 * @param cs
	 * @return
	 */
private boolean chkMSHAckNR(String actionName, String szMshAckField,String szMshNRField,Map values,CheckStatus cs) {
	if (values != null) {
		IPropertyValue szAckI = (IPropertyValue)values.get(szMshAckField);
 		String  szAck = (String)szAckI.getValue();
 		IPropertyValue szNRI = (IPropertyValue)values.get(szMshNRField);
 		String  szNR = (String)szNRI.getValue();
 		// The rule applies only when both values are non-empty, and "never" is matched
 		// case-sensitively. For example, acknowledgement "never" with non-repudiation "always"
 		// fails, while acknowledgement "always" accepts any non-repudiation value.
 		if (hasValue(szAck) && hasValue(szNR)) {
 			if (szAck.equals("never") &&
 				!szNR.equals("never")) {
                cs.setError(true);
                cs.appendToErrorList(actionName+" Property '" +szNRI.getName()+"' must have a value of '" +"never"+"' when Property '" +szAckI.getName()+"' has a value of '" +"never"+"'.");
                return false;
 			}
 		}
	}
	return true;
}
	
	/**
	 * Cannot be checked if 'Require Receipt Acknowledgement' is not checked
	 * @param actionName
	 * @param szAckField
	 * @param szNRField
	 * @param values
	 * @param cs
	 * @return
	 */
	private boolean chkRcptAckNR(String actionName, String szAckField,String szNRField,Map values, CheckStatus cs) {
		if (values != null) {
			IPropertyValue szAckI = (IPropertyValue)values.get(szAckField);
	 		// Both flags are Booleans turned into "true"/"false" text, so hasValue is always true.
	 		// The rule fails only when the acknowledgement text equals EB_ATTR_FALSE and the
	 		// non-repudiation text equals EB_ATTR_TRUE.
	 		String  szAck = ((Boolean)szAckI.getValue()).toString();
	 		IPropertyValue szNRI = (IPropertyValue)values.get(szNRField);
	 		String  szNR = ((Boolean)szNRI.getValue()).toString();
	 		if (hasValue(szAck) && hasValue(szNR)) {
	 			if (szAck.equals(EBXMLConstants.EB_ATTR_FALSE) &&
	 					 szNR.equals(EBXMLConstants.EB_ATTR_TRUE)) {
	                cs.setError(true);
	                cs.appendToErrorList(actionName+" Property '" +szNRI.getName()+"' cannot be selected when Property '" +szAckI.getName()+"' is not selected.");
	                return false;
	 			}
	 		}
		}
		return true;
	}
	/**
	 * Same as chkSchemaInfo, but the two validation flags come from the binding's overriding
	 * operation info. A null binding gives false, and with both flags off the result is true with
	 * no message.
	 */
	private boolean chkSchemaInfoInBinding(IOperationBinding opBinding, IOperationInfo opinfo, CheckStatus cs){
		boolean ret = false;
		if(opBinding != null){
			boolean validateDoc =false;
			Map valuesOfop = opBinding.getOverridingOperationInfo();
			
			IPropertyValue validateOutDocI = (IPropertyValue)valuesOfop.get("Document.validateOutgoingDocument");
			boolean validateOutDoc = (Boolean)validateOutDocI.getValue();
	 		IPropertyValue validateInDocI = (IPropertyValue)valuesOfop.get("Document.validateIncomingDocument");
			boolean validateInDoc = (Boolean)validateInDocI.getValue();
			
			validateDoc = validateOutDoc || validateInDoc;
			if(!validateDoc){
				return true;
			}
		    return  chkSchemaInfo_impl(opinfo,cs);
		}
		
		return ret;
	}
	/**
	 * Looks for schema locations only if outgoing or incoming document validation is on for the
	 * operation. A null operation gives false without a message.
	 */
	private boolean chkSchemaInfo(IOperationInfo op, CheckStatus cs ){
		boolean ret = false;
		if(op != null){
			boolean validateDoc =false;
			Map valuesOfop = op.getProperties();
			
			IPropertyValue validateOutDocI = (IPropertyValue)valuesOfop.get("Document.validateOutgoingDocument");
			boolean validateOutDoc = (Boolean)validateOutDocI.getValue();
	 		IPropertyValue validateInDocI = (IPropertyValue)valuesOfop.get("Document.validateIncomingDocument");
			boolean validateInDoc = (Boolean)validateInDocI.getValue();
			
			validateDoc = validateOutDoc || validateInDoc;
			if(!validateDoc){
				return true;
			}
		    return  chkSchemaInfo_impl(op,cs);
		}
		
		return ret;
	}
	/**
	 * Checks that a schema location is configured when document validation is required
	 * @param op		: interface operation
	 * @param cs		: CheckStatus object
	 * @return
	 */
	private boolean chkSchemaInfo_impl(IOperationInfo op, CheckStatus cs ) {
		boolean ret = false;
		if(op != null){
			String szOpType=op.getOperationType();
			boolean isRR=false;
			// Only the exact text "requestResponse" counts as request/response. Every other type
			// is handled like notify, with no response action read.
			if(szOpType.equals("requestResponse")){  
				isRR=true;
			}
			// The request action must exist here, since its values are read without a null check.
			Map valuesOfReqAction = op.getRequestAction().getValues();
			IPropertyValue szReqBizDocNameI = (IPropertyValue)valuesOfReqAction.get("Document.businessDocumentName");
			String szReqBizDocName = (String)szReqBizDocNameI.getValue();
			
			String szRespBizDocName = null;
			if(isRR){  
				Map valuesOfRespAction = op.getResponseAction().getValues();
				IPropertyValue szRespBizDocNameI = (IPropertyValue)valuesOfRespAction.get("Document.businessDocumentName");
				szRespBizDocName = (String)szRespBizDocNameI.getValue();
			}else{
				szRespBizDocName =null;
			}
		    
			/**
			 * if all biz doc name is empty, schema location is optional
			 */
			if(hasNoValue(szReqBizDocName)&&hasNoValue(szRespBizDocName)){
				return true;
			}
			
			/**
			 * At the end, schema document could be got from one of request/response Action node or version node
			 */    			
			/**
			 * chk if schema document in request Action node is got
			 */
			boolean reqDocExist = false;
			Object specReqLoc = null;
			IPropertyValue specReqLocI = (IPropertyValue)valuesOfReqAction.get("Document.schemaDefinitionReference");
			if ( specReqLocI!=null ) {
				specReqLoc = specReqLocI.getValue();
			}
			// An uploaded file or a non-empty string both count as a configured schema. A null or
			// empty value does not.
			if (specReqLoc instanceof IUploadedFile) {
				reqDocExist = true;
			}else if (specReqLoc instanceof String && hasValue((String)specReqLoc)){
				reqDocExist = true;
			}
			
			/**
			 * chk if schema document in response Action node is got
			 */
			boolean respDocExist = false;
			IPropertyValue specRespLocI = null;
			if(isRR){  //for RR, chk if schema document in response Action node is got
				Object specRespLoc = null;
				Map valuesOfRespAction = op.getResponseAction().getValues();
				specRespLocI = (IPropertyValue)valuesOfRespAction.get("Document.schemaDefinitionReference");
				if ( specRespLocI!=null )
					specRespLoc = specRespLocI.getValue();
				if (specRespLoc instanceof IUploadedFile) {
					respDocExist = true;
				}else if (specRespLoc instanceof String && hasValue((String)specRespLoc)){
					respDocExist = true;
				}
			}else{   //for notify, respDocExist is set to true
				// Notify has no response side, so only the request location has to be present.
				respDocExist = true;
			}
			
			if(reqDocExist&&respDocExist){
				return true;
			}
			
			/**
			 * chk if schema document in version node is got
			 */
			IInterfaceComponent ic = op.getParentComponent();
			Map itfProp = ic.getProperties();
			Object specLocVersion = null;
			IPropertyValue specLocVersionI = (IPropertyValue)itfProp.get("schemaDefinitionReference");
			if ( specLocVersionI!=null ) {
				specLocVersion = specLocVersionI.getValue();
			}
			// The version node's setting is the fallback when the action nodes do not cover every
			// required document.
			if (specLocVersion instanceof IUploadedFile) {
				return true;
			}else if (specLocVersion instanceof String && hasValue((String)specLocVersion)){
				return true;
			}			
			
			// The grammar itself is not used. The call only detects a failure, which is reported
			// instead of the missing-location message.
			try {
			    ic.getGrammar();
			}
			catch (Exception ex) {
				cs.setError(true);
				cs.appendToErrorList("\nFailed to get grammar definition for " + ic.getName()+".");
				return false;
			}			
			
			// The message names the action-level and version-level properties that could be filled
			// in to satisfy the rule.
			cs.setError(true);
			if(isRR){  //request response
				cs.appendToErrorList(op.getDisplayName()+": Document validation is required - "
						+"schema location must be configured for either "
						+"Properties '"+specReqLocI.getName()+"' at the Request Action tab and "
						+"'"+specRespLocI.getName()+"' at the Response Action tab or Property '"
						+specLocVersionI.getName()+"' at the Version node level.");
			}else{    //notify
				cs.appendToErrorList(op.getDisplayName()+": Document validation is required - "
						+"schema location must be configured for either "
						+"Property '"+specReqLocI.getName()+"' at the Notify Request Action tab or Property '"
						+specLocVersionI.getName()+"' at the Version node level.");		
			}				
			return false;
		}		
		return ret;
	}
	
	
	/**
	 * persistDuration > timeToLive and persistDuration > retry interval * (retries + 1)
	 * @param actionName
	 * @param valuesOfAction
	 * @param cs
	 * @return
	 */
	private boolean chkReqTimeout(String actionName, Map valuesOfAction, CheckStatus cs) {
	    boolean bOK = true;
	    if (valuesOfAction == null) {
	    	return bOK;
	    }
	    // Each value is read as an Integer and then as text, and str2int swaps any negative number
	    // for the property definition's default. For example, a persistDuration of -1 with a
	    // default of 300 is treated as 300.
	    IPropertyValue persistDurationI = (IPropertyValue)valuesOfAction.get("persistDuration");
	    String persistDuration= ((Integer)persistDurationI.getValue()).toString();
	    IPropertyDefinition pd = persistDurationI.getDefinition();
	    int nPersistDuration= str2int(persistDuration,((Integer)pd.getDefaultValue()).intValue());
	    
	    IPropertyValue timeToLiveI = (IPropertyValue)valuesOfAction.get("timeToLive");
	    String timeToLive= ((Integer)timeToLiveI.getValue()).toString();
	    pd = timeToLiveI.getDefinition();
	    int nTimeToLive= str2int(timeToLive,((Integer)pd.getDefaultValue()).intValue());	    
	    
	    // Both rules run and are reported separately. For example, persistDuration 60, timeToLive
	    // 30, retry interval 10 and 5 retries pass the first rule (60 > 30) but fail the second
	    // (60 <= 10 * 6).
	    bOK &= isGreater(actionName, nPersistDuration,nTimeToLive, "persistDuration", "timeToLive",persistDurationI,timeToLiveI, cs);
	    bOK &= chkPersistDurationAndRetryTimes(actionName,valuesOfAction,"persistDuration","Signal.timeToWaitForMSHAcknowledgement","Signal.maximumNumberOfRetries",cs);
	    return bOK;
	}
	/**
	 * persistDuration > timeToLive and persistDuration > retry interval * (retries + 1)
	 * @param actionName
	 * @param valuesOfAction
	 * @param cs
	 * @return
	 */
	private boolean chkRspTimeout(String actionName, Map valuesOfAction, CheckStatus cs) {
	    boolean bOK = true;	    
	    if (valuesOfAction == null) {
	    	return bOK;
	    }
	    
	    // Same steps and property names as chkReqTimeout. Only the calling action tab differs,
	    // through actionName.
	    IPropertyValue persistDurationI = (IPropertyValue)valuesOfAction.get("persistDuration");
	    String persistDuration= ((Integer)persistDurationI.getValue()).toString();
	    IPropertyDefinition pd = persistDurationI.getDefinition();
	    int nPersistDuration= str2int(persistDuration,((Integer)pd.getDefaultValue()).intValue());
	    
	    IPropertyValue timeToLiveI = (IPropertyValue)valuesOfAction.get("timeToLive");
	    String timeToLive= ((Integer)timeToLiveI.getValue()).toString();
	    pd = timeToLiveI.getDefinition();
	    int nTimeToLive= str2int(timeToLive,((Integer)pd.getDefaultValue()).intValue());	 
       
	    bOK &= isGreater(actionName, nPersistDuration,nTimeToLive, "persistDuration", "timeToLive",persistDurationI,timeToLiveI, cs);
	    bOK &= chkPersistDurationAndRetryTimes(actionName,valuesOfAction,"persistDuration","Signal.timeToWaitForMSHAcknowledgement","Signal.maximumNumberOfRetries",cs);
	    	    
	    return bOK;
	}
	
	/**
	 * The three property names come from the caller, and each negative value falls back to the
	 * default in its property definition.
	 */
	private boolean chkPersistDurationAndRetryTimes(String actionName,Map valuesOfAction,String durationProp,String intervalProp,String retryTimesProp,CheckStatus cs ){
		boolean bOK = true;
	    IPropertyValue persistDurationI = (IPropertyValue)valuesOfAction.get(durationProp);
	    String persistDuration= ((Integer)persistDurationI.getValue()).toString();
	    IPropertyDefinition pd = persistDurationI.getDefinition();
	    int nPersistDuration= str2int(persistDuration,((Integer)pd.getDefaultValue()).intValue());
	    
  	    IPropertyValue retryIntervalI = (IPropertyValue)valuesOfAction.get(intervalProp);
	    String retryInterval= ((Integer)retryIntervalI.getValue()).toString();
	    pd = retryIntervalI.getDefinition();
	    int nRetryInterval= str2int(retryInterval,((Integer)pd.getDefaultValue()).intValue());
      
  	    IPropertyValue retryTimesI = (IPropertyValue)valuesOfAction.get(retryTimesProp);
	    String retryTimes= ((Integer)retryTimesI.getValue()).toString();
	    pd = retryTimesI.getDefinition();
	    int nRetryTimes= str2int(retryTimes,((Integer)pd.getDefaultValue()).intValue());	    

	    // Strictly greater is required: a duration equal to interval times (retries + 1) fails.
	    // For example, 60 against 10 * (5 + 1) = 60.
	    if (nPersistDuration <= nRetryInterval * (nRetryTimes+1)) {
	    	cs.setError(true);
			cs.appendToErrorList(actionName+" Value ("+nPersistDuration+") of Tab '"+getTabName(durationProp)+"' Property '"+persistDurationI.getName()+"' must be greater than the value ("+nRetryInterval+") of Tab '"+getTabName(intervalProp)+"' Property '"+retryIntervalI.getName()+"' * (" +
					"the value ("+nRetryTimes+") of Tab '"+getTabName(retryTimesProp)+"' Property '"+retryTimesI.getName()+"' + 1).");
		 			bOK = false;	    	
	    } 	    
	    
	    return bOK;
	}
	
	/**
	 * null or empty text gives -1. Any other text goes through Integer parsing, so non-numeric
	 * text throws NumberFormatException to the caller.
	 */
	private int str2int(String szVal) {
	    int nVal = -1;
	    if (hasValue(szVal)) {
	    	nVal = (new Integer(szVal)).intValue();
	    }
	    return nVal;
	}
	
	private int str2int(String szVal,int defVal) {
	    int nVal = str2int(szVal);
	    // Every negative result, whether -1 for empty text or a real negative such as "-5", is
	    // replaced by defVal.
	    if (nVal < 0)
	    	nVal = defVal;
	    return nVal;
	}	 
	
	private int str2int(String szVal,String szDefVal) {
	    int nVal = str2int(szVal);
	    // If the default text is also empty, the result stays -1.
	    if (nVal < 0)
	    	nVal = str2int(szDefVal);
	    return nVal;
	}	  	
	
	private boolean isGreater(String actionName, int val1,int val2,String prop1,String prop2,IPropertyValue proValue1,IPropertyValue proValue2,CheckStatus cs){
		boolean bOK = true;
		// Equal values fail. The message places the two values and their tabs side by side.
		if (val1 <= val2) {
	    	cs.setError(true);
			cs.appendToErrorList(actionName+ " Value ("+val1+") of Tab '"+getTabName(prop1)+"' Property '"+proValue1.getName()+"' must be greater than the value ("+val2+") of Tab '"+getTabName(prop2)+"' Property '"+proValue2.getName()+"'.");
		 			bOK = false;
	    }
	    return bOK; 
	}
	
	private String getTabName(String szName) {
		// The text before the first dot is the tab. For example, "Signal.ackRequested" gives
		// "Signal", while "persistDuration" (no dot) and ".x" (dot at index 0) both give
		// "General".
		int ndx = szName.indexOf('.');
		if (ndx <= 0) return "General";
		return szName.substring(0, ndx);
	}
	
	
	/**
	 * check the synchronous reply mode constraints of a request/response operation.
	 * @param op	operationInfo object
	 * @param cs		CheckStatus object
	 * @return		whether the synchronous reply mode settings are valid
	 */
	
	 	private boolean  chkSRMresponseOnlyInReqRes(IOperationInfo op,CheckStatus cs) {
			IActionInfo  req =op.getRequestAction();
			IActionInfo  rsp = op.getResponseAction();

			if(req != null && rsp != null){
				// getActionType is called only to show that the action grammar can be loaded. Its
				// results are discarded.
				try {
				    req.getActionType();
				    rsp.getActionType();
				}
				catch (Exception ex) {
					cs.setError(true);
					cs.appendToErrorList("\nFailed to get action grammar definition for either request or response.");
					return false;
				}				
				Map pldReq = req.getValues();
				Map pldRsp = rsp.getValues();
				boolean bOK = chkSRMresponseOnlyInReqRes_ex(pldReq, pldRsp, cs);
				return bOK;
			}
	        // Reached when either action is null.
	        cs.setError(true);
	        cs.appendToErrorList("\n\tFailed to find request or response action.");			
			return false;
 	}
 	
	 	/**
	 	 * Rules apply only when the request's synchronousReplyMode is exactly "responseOnly". Then
	 	 * the request must not require a receipt acknowledgement, the response mode must be
	 	 * "none", the response ackRequested must be empty or "never", and the response must not
	 	 * require a receipt acknowledgement. All four are evaluated, and other modes return true.
	 	 */
	 	private boolean  chkSRMresponseOnlyInReqRes_ex(Map pldReq, Map pldRsp,CheckStatus cs) {
			String szValue;
			boolean bOK = true;
			IPropertyValue reqSyncModeI = (IPropertyValue)pldReq.get("synchronousReplyMode");
			String reqSyncMode = (String)reqSyncModeI.getValue(); 
			if(hasValue(reqSyncMode)&&reqSyncMode.equals("responseOnly"))
			{
				//no business signal receipt acknowledgement in tab 'request'
				bOK &=chkSRMBizSignal("synchronousReplyMode","Signal.requireReceiptAcknowledgementSignal",pldReq,cs); 
				//check synchronousReplyMode  in tab 'response' can only be none
				IPropertyValue szRspSRMI = (IPropertyValue)pldRsp.get("synchronousReplyMode");
				String szRspSRM = (String)szRspSRMI.getValue();
				// The response mode must be exactly "none", compared case-sensitively.
				if(!szRspSRM.equals("none")){
				    cs.setError(true);
					cs.appendToErrorList(RESPONSE_ACTION_TAB_NAME+" Tab '"+getTabName("synchronousReplyMode")+"' Property '"+szRspSRMI.getName()+"' must have the value of '" +"none"+"' when"+REQUEST_ACTION_TAB_NAME+" Tab '"+getTabName("synchronousReplyMode")+"' Property '"+reqSyncModeI.getName()+"' has a value of '"+"responseOnly"+"'.");
					bOK &= false;						
				}				
				//no requestRecipientAcknowledgement(MSH ack)
				IPropertyValue szValI = (IPropertyValue)pldRsp.get("Signal.ackRequested");				
				szValue = (String)szValI.getValue();
				if(hasValue(szValue) && !szValue.equals("never")){
				    cs.setError(true);
					cs.appendToErrorList(RESPONSE_ACTION_TAB_NAME+" Tab '"+getTabName("Signal.ackRequested")+"' Property '"+szValI.getName()+"' must have the value of '" +"never"+"' when"+REQUEST_ACTION_TAB_NAME+" Tab '"+getTabName("synchronousReplyMode")+"' Property '"+reqSyncModeI.getName()+"' has a value of '"+"responseOnly"+"'.");
					bOK &= false;
				}
				
				//no requestorAcknowledgement(receiptAcknowledgement)
				szValI = (IPropertyValue)pldRsp.get("Signal.requireReceiptAcknowledgementSignal");
				szValue = ((Boolean)szValI.getValue()).toString();
				// Boolean text is compared with EB_ATTR_TRUE, and a match is an error.
				if (hasValue(szValue) && (szValue.equals(EBXMLConstants.EB_ATTR_TRUE))){
				 	cs.setError(true);
					 cs.appendToErrorList(RESPONSE_ACTION_TAB_NAME +" Tab '"+getTabName("Signal.requireReceiptAcknowledgementSignal")+"' Property '" +szValI.getName()+"' cannot be selected when"+REQUEST_ACTION_TAB_NAME+" Tab '"+getTabName("synchronousReplyMode")+"' Property '"+reqSyncModeI.getName()+"' has a value of '"+"responseOnly"+"'.");
					 bOK &= false;
				}
			}
			return bOK;
	 	}
	 	
	 	/**
	 	 * Notify counterpart of chkSRMresponseOnlyInReqRes. It needs only the request action and
	 	 * its loadable grammar before checking the reply mode.
	 	 */
	 	private boolean  chkSRMresponseOnlyInNotify(IOperationInfo op,CheckStatus cs) {
			IActionInfo  req =op.getRequestAction();

			if(req == null){
		        cs.setError(true);
		        cs.appendToErrorList("\n\tFailed to find request action.");			
				return false;
			}
			try {
			    req.getActionType();
			}
			catch (Exception ex) {
				cs.setError(true);
				cs.appendToErrorList("\nFailed to get action grammar definition for  request.");
				return false;
			}			
 			Map pldReq = req.getValues();
 			boolean bOK = chkSRMresponseOnlyInNotify_ex(pldReq, cs);
			return bOK;
	 	}
	 	
	 	private boolean  chkSRMresponseOnlyInNotify_ex(Map pldReq, CheckStatus cs) {
			boolean bOK = true;
			IPropertyValue reqSyncModeI = (IPropertyValue)pldReq.get("synchronousReplyMode");
			String reqSyncMode = (String)reqSyncModeI.getValue(); 
			// For notify, the only responseOnly rule is the business-signal restriction on the
			// request itself.
			if(hasValue(reqSyncMode)&&reqSyncMode.equals("responseOnly"))
			{
				//no business signal receipt acknowledgement in tab 'request'
				bOK &=chkSRMBizSignal("synchronousReplyMode","Signal.requireReceiptAcknowledgementSignal",pldReq,cs);
			}
			return bOK;
	 	}
	 	
	 	
	/**
	 * Returns false with one message when the named Boolean flag is true. Both callers pass
	 * request values, which is why the message uses the request tab prefix and the "responseOnly"
	 * mode.
	 */
	private boolean chkSRMBizSignal(String szSRMName,String szPropName,Map valuesOfAction,CheckStatus cs) { 
		 	IPropertyValue srmNameI = (IPropertyValue)valuesOfAction.get(szSRMName);
	 		IPropertyValue propNameI = (IPropertyValue)valuesOfAction.get(szPropName);
	 		String szProp = ((Boolean)propNameI.getValue()).toString();
	 		if (hasValue(szProp) && szProp.equals(EBXMLConstants.EB_ATTR_TRUE)) {
		    	String tabSRM = getTabName(szSRMName);
		    	String tabName = getTabName(szPropName);
	                cs.setError(true);
	                cs.appendToErrorList(REQUEST_ACTION_TAB_NAME+" Tab '"+tabName+"' Property '" +propNameI.getName()+"' cannot be selected (as it is a Business Signal) when Tab '"+tabSRM+"' Property '"+srmNameI.getName()+"' has a value of '"+"responseOnly"+"'.");                    
	                return false;
	 		}
		 return true;	
	}
	 	
	/**
	 * Used when neither role is entered. Requiring a receipt acknowledgement on the action is then
	 * an error, because it needs both roles. The action type is loaded only to name the action in
	 * the message.
	 */
	private boolean chkRoleReceiptAck(IActionInfo act,String lblInitRole, String lblRspRole,String szField,CheckStatus cs) {
	 		if (act == null) {
	    	    cs.setError(true);
	 		    cs.appendToErrorList("Action Info empty.");
		 		return false;
	 		}
	 		Map values = act.getValues();
	 		if (values!=null) {
		 		IPropertyValue szFieldValI = (IPropertyValue)values.get(szField);
		 		String  szFieldVal = ((Boolean)szFieldValI.getValue()).toString();
		 		// A false flag returns true without touching the action grammar.
		 		if (hasValue(szFieldVal) && szFieldVal.equals(EBXMLConstants.EB_ATTR_TRUE)) {
		 			IActionTypeMeta actType = null;
		 			try {
		 			    actType = act.getActionType();
		 			}
		 			catch (Exception ex) {
		 				cs.setError(true);
		 				cs.appendToErrorList("\nFailed to get action grammar definition for " + act.getName()+" action.");
		 				return false;
		 			}		 			
		 			
			 		cs.setError(true);
		 	        cs.appendToErrorList(" Property '" +lblInitRole+"' and "+"Property '" +lblRspRole+"' cannot be empty when "+actType.getName()+" Action - Tab '"+getTabName(szField)+"' Property '" +szFieldValI.getName()+"' is selected.");
			 		return false;		 			
		 		}
	 		}
	 		return true;
	}
	
	/**
	 * A URI is required only when the service type is empty. With a service type set, any service
	 * text is accepted. A null properties map returns false with no message.
	 */
	private boolean chkServiceIsURI(Map opInfo,CheckStatus cs) {
		boolean bOK = true;
		if(opInfo != null){
			IPropertyValue serviceI = (IPropertyValue)opInfo.get("Service Infomation.service");
			String szService= (String)serviceI.getValue();
				
			IPropertyValue serviceTypeI = (IPropertyValue)opInfo.get("Service Infomation.serviceType");
			String szServiceType= (String)serviceTypeI.getValue();
				
			
			if (hasNoValue(szServiceType)) {
				// Trimming first means a service of only spaces counts as empty and is reported.
				if (szService != null) szService = szService.trim();
				if (hasNoValue(szService)) {
					cs.setError(true);
                    cs.appendToErrorList(" Service information > Service value '" + szService +"' must be a valid URI when there is no Service Type specified.");
                    bOK = false;
				} else {
					try{
						new URI(szService);
					}catch(Exception ex){
						cs.setError(true);
	                     cs.appendToErrorList(" Service information > Service value '" + szService +"' must be a valid URI when there is no Service Type specified.");
	                     bOK = false;
					}
				}
			}
		}else{
			bOK = false;
		}
		
		return bOK;
	}	  

	/**
	 * Builds the trimmed service/type/action combos of this operation. Then it compares every
	 * other operation's combos with them, ignoring case. It stops with false as soon as any
	 * operation lacks a needed action, or when this operation's request and response share a name.
	 */
	private boolean chkUniqueServiceActionCombo(IRepository repoEditable,IOperationInfo op,CheckStatus cs) {
		boolean bOK = true;
		Map opInfo = op.getProperties();
		if(opInfo != null){
			// A missing or null service or type becomes "", so getServiceActionCombo never
			// receives null from here.
			String szService = sGetString(opInfo.get("Service Infomation.service"), "");
			String szServiceType = sGetString(opInfo.get("Service Infomation.serviceType"), "");			
			String szOpId =  op.getOperationId();
			String szOpType = op.getOperationType();
			ArrayList szOpServiceList = new ArrayList();
			if (szOpType.equals("notify")) {
				IActionInfo req = op.getRequestAction();
				if(actionIsEmpty(req,cs)){
					return false;
				}
				// Combos use the action's name, not its action code. For example, service "urn:a",
				// type "" and action "Order" give "urn:a    Order".
				String szActionName = req.getName();
				szOpServiceList.add(getServiceActionCombo(szService,szServiceType,szActionName));
			}
			if (szOpType.equals("requestResponse")) {
				IActionInfo req = op.getRequestAction();
				if(actionIsEmpty(req,cs)){
					return false;
				}
				String szActionName = req.getName();
				szOpServiceList.add(getServiceActionCombo(szService,szServiceType,szActionName));
				IActionInfo rsp = op.getResponseAction();
				if(actionIsEmpty(rsp,cs)){
					return false;
				}
				szActionName = rsp.getName();
				szOpServiceList.add(getServiceActionCombo(szService,szServiceType,szActionName));
				
				// check also for request and response action name
				if (req.getName().equals(rsp.getName())) {
					 cs.setError(true);
		                cs.appendToErrorList(" Request and Response action names cannot be the same.");
		                bOK &= false;
		                return bOK;
				}
			}
			IConfigReader reader = repoEditable.getReader("ebXML");
			String[] opIds = reader.getAllOperationIds();
			for (int i=0; i<opIds.length; i++) {
				// The operation is skipped by id ignoring case, so it is never compared with
				// itself.
				if (!szOpId.equalsIgnoreCase(opIds[i])) {
					IOperationInfo tempOp = reader.getOperationById(opIds[i]);
					Map tempOpInfo = tempOp.getProperties();
					if (tempOpInfo != null) {
						String tempService = sGetString(tempOpInfo.get("Service Infomation.service"), "");
						String tempServiceType = sGetString(tempOpInfo.get("Service Infomation.serviceType"), "");
						
						String opType = tempOp.getOperationType();
						if (opType.equals("notify")) {
							IActionInfo req = tempOp.getRequestAction();
							if(actionIsEmpty(req,cs)){
								return false;
							}
							String actionName = req.getName();
							boolean isDup = isDupService(szOpServiceList,tempService, tempServiceType, actionName, tempOp,cs);
							// isDupService returns false on a match, so bOK drops to false. The
							// loop keeps going, so every clashing operation gets its own message.
							bOK &= isDup;
							
						}
						
						if (opType.equals("requestResponse")) {
							IActionInfo req = tempOp.getRequestAction();
							if(actionIsEmpty(req,cs)){
								return false;
							}
							String actionName = req.getName();
							boolean isDup = isDupService(szOpServiceList,tempService, tempServiceType, actionName, tempOp,cs);
							bOK &= isDup;
							
							IActionInfo rsp = tempOp.getResponseAction();
							if(actionIsEmpty(rsp,cs)){
								return false;
							}
							actionName = rsp.getName();
							isDup = isDupService(szOpServiceList,tempService, tempServiceType, actionName, tempOp,cs);
							bOK &= isDup;
						}
					}
				}
			}
		}else{  // a error case, no need to continue
			bOK &= false;
		}
		
		return bOK;
	}
	
	/**
	 * Returns true unless the other operation's combo matches one in the list, ignoring case. On
	 * the first match it adds one message naming that operation and returns false. A null list
	 * gives true.
	 */
	private boolean isDupService(ArrayList szOpServiceList, String tempService,String tempServiceType,String actionName, IOperationInfo tempOp, CheckStatus cs) {
		boolean ret = true;
		String temp = getServiceActionCombo(tempService,tempServiceType, actionName);
		
		if(szOpServiceList != null){
			for(int i = 0;i<szOpServiceList.size();i++){
				String service = (String)szOpServiceList.get(i);
				if (service.equalsIgnoreCase(temp)) {
					cs.setError(true);
	                cs.appendToErrorList(" Combined value of Service (" + tempService + ")" + ", Service Type (" + tempServiceType + ")" + " and Action (" + actionName + ") are already defined by transaction '" + tempOp.getName() + "'.");
	                ret = false;
	                return ret;
				}
			}
			return ret;
		}else{
			return ret;
		}
	}
	
	/**
	 * Returns true after recording an error when the action is null, and false otherwise with no
	 * message.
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
     * Reads a default value from an IPropertyDefinition or a current value from an IPropertyValue.
     * A null result, or any other object, gives defv. Otherwise the result is true only for "true"
     * in any letter case.
     */
    private boolean sGetBoolean(Object o, boolean defv) {
        Object obj = null;
        if (o instanceof IPropertyDefinition) {
            obj = ((IPropertyDefinition)o).getDefaultValue();
        }
        if (o instanceof IPropertyValue) {
            obj = ((IPropertyValue)o).getValue();
        }
        return (obj==null)?(defv):("true".equalsIgnoreCase(obj.toString()));
    }

    /**
     * Same lookup as sGetBoolean, returning the value's toString, or defv when nothing is found.
     */
    private String sGetString(Object o, String defv) {
        Object obj = null;
        if (o instanceof IPropertyDefinition) {
            obj = ((IPropertyDefinition)o).getDefaultValue();
        }
        if (o instanceof IPropertyValue) {
            obj = ((IPropertyValue)o).getValue();
        }
        return (obj==null)?(defv):(obj.toString());
    }

    /**
     * Same lookup. A found value is parsed with Integer.parseInt, so non-numeric text throws
     * NumberFormatException.
     */
    private int sGetInt(Object o, int defv) {
        Object obj = null;
        if (o instanceof IPropertyDefinition) {
            obj = ((IPropertyDefinition)o).getDefaultValue();
        }
        if (o instanceof IPropertyValue) {
            obj = ((IPropertyValue)o).getValue();
        }
        return (obj==null)?(defv):(Integer.parseInt(obj.toString()));
    }

    /**
     * Same lookup, returning the raw object, or null when nothing is found.
     */
    private Object sGet(Object o) {
        Object obj = null;
        if (o instanceof IPropertyDefinition) {
            obj = ((IPropertyDefinition)o).getDefaultValue();
        }
        if (o instanceof IPropertyValue) {
            obj = ((IPropertyValue)o).getValue();
        }
        return obj;
    }	
    
    /**
     * Only null or zero length count as empty, so "  " has a value here.
     */
    private boolean hasNoValue(String szBuf) {
		return (szBuf==null||szBuf.length()==0);
    }
    
    private boolean hasValue(String szBuf) {
		return (szBuf!=null&&szBuf.length()>0);
    }
    
    /**
     * null or empty text has no spaces. Otherwise any ' ' anywhere counts.
     */
    private boolean hasSpaces(String szBuf) {
    	if (!hasValue(szBuf)) return false;
		return (szBuf.indexOf(" ") >= 0);
    }
    
    /**
     * Rejects XMLEncryption, matched ignoring case, when the outbound encryption algorithm of the
     * default host's own ebXML binding view contains "RC2-". Without that view the algorithm is ""
     * and the check passes.
     */
    private boolean chkDocumentValidation(IRepository repoEditable,IOperationInfo op, CheckStatus cs){
    	boolean bOK=true;
    	if (op != null) {    	
    		Map values = op.getProperties();
    		if (values != null) {
    			String encryptDoc;
    			IPropertyValue encryptDocI = (IPropertyValue)values.get("Document.encryptDocument");
    			encryptDoc = (String)encryptDocI.getValue();
    			
    			String outboundEncryAlgorithm = "";
    			IConfigReader reader =repoEditable.getReader("ebXML");
    			IProtocolBindingView view=reader.getProtocolBindingView(reader.getDefaultHost(),reader.getDefaultHost(), "ebXML");
    			if(view != null){
    				outboundEncryAlgorithm = view.getOutboundDocExchange().getEncrypter().getAlgorithm().toString();
    			}
    			if (encryptDoc.equalsIgnoreCase("XMLEncryption") && outboundEncryAlgorithm.indexOf("RC2-")!=-1) {
					cs.setError(true);
					cs.appendToErrorList("tp property 'Encrypt Document' can not be XMLEncryption if Business Agreement Tab 'Document Security' Property 'Encryption Algorithm' is RC2.");
					bOK=false;
				}

    		}
    	}
    	return bOK;
    }
    
    /**
     * Same rule as chkDocumentValidation, but the algorithm comes from the first view of the
     * agreement's ebXML binding.
     */
    private boolean chkDocumentValidationInBinding(IProtocolBinding pBinding, Map values, CheckStatus cs){
    	boolean bOK=true;
    	if (values != null) {
			String encryptDoc;
			IPropertyValue encryptDocI = (IPropertyValue)values.get("Document.encryptDocument");
				encryptDoc = (String)encryptDocI.getValue();
			
			String outboundEncryAlgorithm = "";
			IProtocolBindingView[] views = pBinding.getAgreement().getBindingByName("ebXML").getViews();

			if(views != null && views.length > 0){
				outboundEncryAlgorithm = views[0].getOutboundDocExchange().getEncrypter().getAlgorithm().toString();
			}
			if (encryptDoc.equalsIgnoreCase("XMLEncryption") && outboundEncryAlgorithm.indexOf("RC2-")!=-1) {
				cs.setError(true);
				cs.appendToErrorList("tp property 'Encrypt Document' can not be XMLEncryption if Business Agreement Tab 'Document Security' Property 'Encryption Algorithm' is RC2.");
				bOK=false;	
			}

    	}
    	return bOK;
    }
    
    private String getServiceActionCombo(String szService,String szServiceType, String szActionName) {
    	// Each part is trimmed, so a null part throws NullPointerException. Callers in this class
    	// pass values defaulted to "".
    	return szService.trim() + UNIQUE_SERVICE_SPLIT + szServiceType.trim() + UNIQUE_SERVICE_SPLIT + szActionName.trim();
    }    
    
    /**
     * specificationID is trimmed before testing, so a missing entry, a null value or "  " all
     * produce the error.
     */
    private boolean verifyCPAID(Map props, CheckStatus cs){
    	boolean bOK=true;
    	String specId=sGetString(props.get("specificationID"),"");
    	if(hasNoValue(specId.trim())){
    		bOK=false;
    		cs.setError(true);
	        cs.appendToErrorList("Partner Specification ID must not be empty.");	
    	}
    	
    	return bOK;
    }
    
    private boolean verifyHostExpireQueue(Map props, CheckStatus cs){
    	boolean bOK=true;
    	// A missing or null entry becomes -1 and is reported as negative. 0 passes and -3 fails.
    	int expireDays=sGetInt(props.get("expireQueue"), -1);
    	if(expireDays<0){
    		bOK=false;
    		cs.setError(true);
	        cs.appendToErrorList(" 'Queued Conversation Expiry Period' must not be negative.");	
    	}
    	
    	return bOK;
    }
    
    /**
     * Shares the caller's HashSet across calls. set.add returns false for a combo already present,
     * matched case-sensitively. One message per operation names the last action examined, even if
     * the duplicate was an earlier one.
     */
    private boolean chkUniqueServiceActionComboInBinding(IOperationInfo op, Map opInfo, HashSet set, CheckStatus cs) {
		boolean bOK = true;
		if(opInfo != null){
			String szService = sGetString(opInfo.get("Service Infomation.service"), "");
			String szServiceType = sGetString(opInfo.get("Service Infomation.serviceType"), "");			
			String szOpId =  op.getOperationId();
			String szOpType = op.getOperationType();
			String szActionName = "";
			if (szOpType.equals("notify")) {
				IActionInfo req = op.getRequestAction();
				if(actionIsEmpty(req,cs)){
					return false;
				}
				szActionName = req.getName();
				bOK &= set.add(getServiceActionCombo(szService,szServiceType,szActionName));
			}
			if (szOpType.equals("requestResponse")) {
				IActionInfo req = op.getRequestAction();
				if(actionIsEmpty(req,cs)){
					return false;
				}
				szActionName = req.getName();
				bOK &= set.add(getServiceActionCombo(szService,szServiceType,szActionName));
				IActionInfo rsp = op.getResponseAction();
				if(actionIsEmpty(rsp,cs)){
					return false;
				}
				szActionName = rsp.getName();
				bOK &= set.add(getServiceActionCombo(szService,szServiceType,szActionName));
				
			}
			if(!bOK){
				cs.setError(true);
                cs.appendToErrorList(szOpId + ": " + "Combined value" + " of Service (" + szService + ")" + ", Service Type (" + szServiceType + ")" + " and Action (" + szActionName + ") are already defined.");				
			}
		}else{  // a error case
			cs.setError(true);
		    cs.appendToErrorList("operation Info empty.");
			bOK &= false;
		}
		
		return bOK;
	}

	/**
	 * Starts from the base operation's action values and replaces them with a binding override
	 * only for requestResponse operations. A "response" lookup uses the partner-initiated binding
	 * (companyB invoking companyA), and a "request" lookup uses the host-initiated one. Any other
	 * actionName, or a missing base action with no override, gives null.
	 */
	private Map getRelativeActionInBinding(IProtocolBinding pBinding,IRepository repoEditable, String opID,String actionName) {
		IConfigReader reader = repoEditable.getReader("ebXML");
		IOperationBinding mOpBindingParter = null;
		IOperationInfo opinfo = reader.getOperationById(opID) ;
	    String opType = opinfo.getOperationType();
	    Map overriddenAction = null;
		if(actionName.equals("response")){
	    	if(null!=opinfo.getResponseAction()){
	    		overriddenAction = opinfo.getResponseAction().getValues();   	
	    	}
	        mOpBindingParter = reader.getBindingAsInvoker(pBinding.getAgreement().getCompanyB(), 
	                pBinding.getAgreement().getCompanyA(), opID) ; 
	        if(mOpBindingParter !=null){
				if (mOpBindingParter.isActionsOverridden()) {
			    	if(opType.equals("requestResponse")) {
						overriddenAction = mOpBindingParter.getOverridingActionInfo("response");  
			    	}
				}
	        }
	    }
        if(actionName.equals("request")){
	    	if(null !=opinfo.getRequestAction()){
	    		overriddenAction = opinfo.getRequestAction().getValues();   
	    	}
	        mOpBindingParter = reader.getBindingAsInvoker(pBinding.getAgreement().getCompanyA(), 
	                pBinding.getAgreement().getCompanyB(), opID) ;
	        if(mOpBindingParter !=null ){	        
		    	if (mOpBindingParter.isActionsOverridden()) {
			    	if(opType.equals("requestResponse")) {
						overriddenAction = mOpBindingParter.getOverridingActionInfo("request");        
			    	}
		    	}
	        }
	    }		
		
		return overriddenAction;
	}

}

/*
 * Reads one interface operation from a SAX stream of migration input and builds the matching
 * operation, with its actions, in the interface directory on top of the directory stack. startXmle
 * gathers "string" entries into m_props and "ref" entries into m_refs, and opens child handlers
 * for the actions, implementers and allowedInvokers associations. When the enclosing "object"
 * element closes, realize() turns the gathered values into an operation, renaming keys per
 * protocol according to the grammar name (cXML, ebXML, EZComm, RosettaNet, EDI-X12). ebXML
 * operations found to be notifications are recorded in a static map that all instances share and
 * that getNotifies exposes.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.ITransactionTypeMeta;
import com.tibco.ax.fw.impl.om.OmActionInfo;
import com.tibco.ax.fw.impl.om.OmOperationInfo;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;

public class MIIntfInfo extends MISaxBase {
	/**
	 * The top of dirs is the directory the operation is added to, and id becomes the operation
	 * name; the heading is written to the report as soon as the element starts.
	 */
	public MIIntfInfo(String id,XmlHandlerBase backToHandler,Stack dirs,IProtocolGrammar g) {
		super(backToHandler);
		m_dirs = dirs;
		m_g = g;
		m_id = id;
		MIWriteToReport.printHeading1ln(id);
	}
	/**
	 * The name attribute is the key and the value attribute the value, so a repeated name
	 * overwrites the earlier entry. Child handlers get this instance as the handler to return to,
	 * and any other assoc name is ignored.
	 */
	protected void startXmle(String ln,Map atts) {
		String id = (String)atts.get("name");
		String v = (String)atts.get("value");
		if ("string".equals(ln)) {
			m_props.put(id,v);
		} else if ("ref".equals(ln)) {
			m_refs.put(id,v);
		} else if ("assoc".equals(ln)) {
			if ("actions".equals(id)) {
				m_acts = new MIIntfInfoActions(this);
			} else if ("implementers".equals(id)) {
				m_i = new MIIntfUser(this);
			} else if ("allowedInvokers".equals(id)) {
				m_a = new MIIntfUser(this);
			}
		}
	}

	private IProtocolGrammar m_g;

	/**
	 * Only the closing "object" element triggers the build; all other end tags are ignored here.
	 */
	protected void endXmle(String ln,String data) {
		if ("object".equals(ln)) {
			realize();
			reset_object(ln);
		}
	}

	private void realize() {
		// Removing operationType keeps it out of m_props, which is later passed to maybeSetProps;
		// with no type, no operation is built at all.
		String t = (String)m_props.remove("operationType");
		if (t == null) {
			return;
		}

		if (t.equalsIgnoreCase("syncRequestResponse") && "cXML".equalsIgnoreCase(m_g.getName())) {
			t = "requestResponse";
		}
		// For ebXML, a response action with no action code turns the operation into a notify, and
		// its path-qualified ID is stored in the shared map with a null value.
		if("ebXML".equalsIgnoreCase(m_g.getName()) && isNotify()){
			t = "notify";
			m_notifylist.put(populateOPID(), null);
		}

		ITransactionTypeMeta meta = m_g.getTransactionTypesMeta().getTransactionByName(t);
		IInterfaceDir dir = (IInterfaceDir)m_dirs.peek();
		OmOperationInfo oi = (OmOperationInfo)dir.getOperationByName(m_id);
		// An existing operation is replaced only if the directory is editable; otherwise the
		// existing one is reused with its old type, and meta is unused.
		if (oi == null) {
			oi = (OmOperationInfo)dir.addOperation(meta,m_id);
		} else if (dir.isEditable()) {
			dir.removeOperationByName(m_id);
			oi = (OmOperationInfo)dir.addOperation(meta,m_id);
		}
		String desc = (String)m_props.remove("description");
		// Descriptions are cut to 255 characters, so a 300-character text keeps characters 0 to
		// 254.
		if (desc != null && desc.length() > 255) {
			desc = desc.substring(0,255);
		}
		oi.setDescription(desc);
		Map props = oi.getProperties();
		MIWriteToReport.printHeading2ln(oi.getOperationId());

		// EZComm notify operations take Encryption and DSig from the first action's encrypt and
		// nonRepudiationRequired values, which may be null.
		if ("EZComm".equalsIgnoreCase(m_g.getName()) && oi.getOperationType().equals("notify")) {
			MIIntfInfoAction act = (MIIntfInfoAction)m_acts.acts().get(0);
			Map ps = act.props();
			m_props.put("Encryption", ps.get("encrypt"));
			m_props.put("DSig", ps.get("nonRepudiationRequired"));
		}
                
		// RosettaNet migration
		if ("RosettaNet".equalsIgnoreCase(m_g.getName())) {
			String str = null;
			// "RNIF 20 Only" maps to "RNIF 20" and "RNIF 11 Only" to "RNIF 11", and any other
			// value to "Any". The old keys are read with get, so they stay and are passed on too.
			if ((str=(String)m_props.get("RNIFVersion"))!= null) {
				if ("RNIF 20 Only".equals(str)) {
					str = "RNIF 20";
				} else if ("RNIF 11 Only".equals(str)) {
					str = "RNIF 11";
				} else {
					str = "Any";
				}
				m_props.put("DefaultRNIFVersion",str);
			}

			// These copies add grouped keys alongside the original keys, with %2E standing for the
			// group separator.
			if ((str=(String)m_props.get("SendParsedXML"))!= null) {
				m_props.put("Private Process%2ESendParsedXML",str);
			}
			if ((str=(String)m_props.get("PayloadEncryption"))!= null) {
				m_props.put("RNIF 2_0%2EPayloadEncryption",str);
			}
			if ((str=(String)m_props.get("PrivateProcessWaitTime"))!= null) {
				m_props.put("Private Process%2EPrivateProcessWaitTime",str);
			}
		}
		// EDI-X12 migration
				if ("EDI-X12".equals(m_g.getName())) {
					String str = null;
					if ((str = (String)m_refs.get("HIPAA%2EErrorSeverityConfig"))!= null && (StringUtils.isNotEmpty(str))) {
						m_refs.put("Guideline%2EErrorSeverityConfig", str);
					}
					if ((str = (String)m_refs.get("HIPAA%2ErequestErrorSeverityConfig"))!= null && (StringUtils.isNotEmpty(str))) {
						m_refs.put("Guideline%2ErequestErrorSeverityConfig", str);
					}
					if ((str = (String)m_refs.get("HIPAA%2EresponseErrorSeverityConfig"))!= null && (StringUtils.isNotEmpty(str))) {
						m_refs.put("Guideline%2EresponseErrorSeverityConfig", str);
					}
				}
		
		
		
		//Migrate the service and type to service infomation	
		if ("ebXML".equals(m_g.getName())) {

			// The five ebXML keys are moved to dotted group names, and a key that is absent still
			// produces an entry with a null value.
			String service = (String) m_props.remove("service");
			String serviceType = (String) m_props.remove("serviceType");
			String initiatingRole = (String) m_props.remove("initiatingRole");
			String respondingRole = (String) m_props.remove("respondingRole");
			String isConfidential = (String) m_props.remove("isConfidential");
			m_props.put("Service Infomation.service", service);
			m_props.put("Service Infomation.serviceType", serviceType);
			m_props.put("Roles.initiatingRole", initiatingRole);
			m_props.put("Roles.respondingRole", respondingRole);

			// parseBoolean is true only for "true" in any case, so a null or any other value gives
			// "NONE".
			if (Boolean.parseBoolean(isConfidential)) {
				m_props.put("Document.encryptDocument", "SMIME");
			} else {
				m_props.put("Document.encryptDocument", "NONE");
			}
			
			
			String validateOutgoingDocument = null;
			String validateIncomingDocument = null;
			
			// The source key is spelled with a capital G and is renamed only when present.
			if (m_props.containsKey("validateOutGoingDocument")) {
				validateOutgoingDocument = (String ) m_props.remove("validateOutGoingDocument"); 
				m_props.put("Document.validateOutgoingDocument", validateOutgoingDocument);
			}
			if (m_props.containsKey("validateIncomingDocument")) {
				validateIncomingDocument = (String ) m_props.remove("validateIncomingDocument"); 
				m_props.put("Document.validateIncomingDocument", validateIncomingDocument);
			}

		}	
		
		// Every operation, whatever its protocol, gets tibXMLMsg set to "true".
		m_props.put("tibXMLMsg", "true");	
		
		maybeSetProps(m_props,props);
		maybeSetRefs(m_refs,props);
		List lst = m_acts.acts();
		for (int i = 0; i < lst.size(); i++) {
			MIIntfInfoAction act = (MIIntfInfoAction)lst.get(i);

			// The role and service codes captured by MIIntfInfoAction are written into existing
			// entries of props, so those four entries must be present.
			if("RosettaNet".equals(m_g.getName())&&("request".equals(act.m_id) ||
					"notify".equals(act.m_id))){
				IPropertyValue pv = (IPropertyValue)props.get("fromRole");
				pv.setValue(act.fromRole);
				pv = (IPropertyValue)props.get("toRole");
				pv.setValue(act.toRole);
				pv = (IPropertyValue)props.get("fromService");
				pv.setValue(act.fromService);
				pv = (IPropertyValue)props.get("toService");
				pv.setValue(act.toService);
			}

			Map ps = act.props();
			Map rs = act.refs();
			
			
			
			// ebXML processing runs only for actions that carry at least one prop or ref.
			if ("ebXML".equals(m_g.getName()) && (ps.size() > 0 || rs.size() > 0)) {

				
				// After an operation becomes a notify, its request action is renamed so that the
				// action lookup by type finds the notify action.
				if(m_isNotify && "request".equals(act.m_id)){
					act.m_id = "notify";
				}
				
				// Each signal setting is removed and re-added under its new name, so an absent
				// setting becomes a null entry.
				String syncReplyMode = (String) ps.remove("syncReplyMode");
				String isNonRepudiationRequired = (String) ps.remove("isNonRepudiationRequired");
				String duplicateElimination = (String) ps.remove("duplicateElimination");
				String eretryInterval = (String) ps.remove("Signal%2EretryInterval");
				String retries = (String) ps.remove("Signal%2Eretries");
				String signAck = (String) ps.remove("Signal%2EsignAck");
				String isReceiptAckRequired = (String) ps.remove("Signal%2EisReceiptAckRequired");
				String timeToAckReceipt = (String) ps.remove("Signal%2EtimeToAckReceipt");
				String isNonRepudiationReceiptRequired = (String) ps.remove("Signal%2EisNonRepudiationReceiptRequired");
				
				// This key uses a literal dot, unlike the %2E keys used elsewhere in this block.
				if("response".equals(act.m_id) && rs.containsKey("Document%2EdocSpecLocation")){
					String docSpecLocation = (String) rs.remove("Document%2EdocSpecLocation");
					rs.put("Document.schemaDefinitionReference", docSpecLocation);
				}				
				ps.put("synchronousReplyMode", syncReplyMode) ;
				ps.put("requireNonRepudiationOfRequest", isNonRepudiationRequired) ;
				ps.put("eliminateDuplicateMessage", duplicateElimination) ;
				ps.put("Signal%2EtimeToWaitForMSHAcknowledgement", eretryInterval) ;
				ps.put("Signal%2EmaximumNumberOfRetries", retries) ;
				ps.put("Signal%2ErequireNonRepudiationOfMSHAcknowledgement", signAck) ;
				ps.put("Signal%2ErequireReceiptAcknowledgementSignal", isReceiptAckRequired) ;
				ps.put("Signal%2EtimeToWaitForReceiptAcknowledgementSignal", timeToAckReceipt) ;
				ps.put("Signal%2ErequireNonRepudiationOfReceipt", isNonRepudiationReceiptRequired) ;
				
				// Response actions can carry up to three documents, numbered 1 to 3, which are
				// merged into one.
				if(act.m_id.equals("response")){				
					
					String maxPPWait = (String) ps.remove("maxPPWait");
					ps.put("maxPrivateProcessResponseWaitTime", maxPPWait);
					
				   	String doc1name = (String)ps.remove("Document1%2EbusinessDocumentName");
					String doc2name =  (String)ps.remove("Document2%2EbusinessDocumentName");
					String doc3name =  (String)ps.remove("Document3%2EbusinessDocumentName");
					
					String  ul = "_";
					
					// Non-blank names are joined with "_" and blank ones skipped. For example,
					// "PO", blank and "Inv" give "PO_Inv", and all blank gives "".
					String  docname =  StringUtils.isNotBlank(doc1name)? 
									   (StringUtils.isNotBlank(doc2name)?(StringUtils.isNotBlank(doc3name)?
											   doc1name+ul+doc2name+ul+doc3name:doc1name+ul+doc2name):
									   (StringUtils.isNotBlank(doc3name)?doc1name+ul+doc3name:doc1name
									   		)):
									   (StringUtils.isNotBlank(doc2name))?(StringUtils.isNotBlank(doc3name)?
							                   doc2name+ul+doc3name:doc2name):
							                   (StringUtils.isNotBlank(doc3name))?doc3name:"";
								ps.put("Document.businessDocumentName", docname); 
					
					String root1name = (String)ps.remove("Document1%2EdocSpecElementName");
					String root2name = (String)ps.remove("Document2%2EdocSpecElementName");
					String root3name = (String)ps.remove("Document3%2EdocSpecElementName");
					
					String colon = ":";
					
					// Root element names are merged the same way, joined with ":".
					String  rootelmtname =  StringUtils.isNotBlank(root1name)?
							(StringUtils.isNotBlank(root2name)?(StringUtils.isNotBlank(root3name)?
									root1name+colon+root2name+colon+root3name:root1name+colon+root2name):
									(StringUtils.isNotBlank(root3name)?root1name+colon+root3name:root1name
									)):									
									(StringUtils.isNotBlank(root2name))?(StringUtils.isNotBlank(root3name)?
											root2name+colon+root3name:root2name):
											(StringUtils.isNotBlank(root3name))?root3name:"";
													
				    ps.put("Document%2ErootXMLElementName", rootelmtname);				
				    
				    // Each document's location is removed from both refs and props, so neither old
				    // key survives even when it is not used.
				    String ref1name = (String)rs.remove("Document1%2EdocSpecLocation");
				    String ref2name = (String)rs.remove("Document2%2EdocSpecLocation");
				    String ref3name = (String)rs.remove("Document3%2EdocSpecLocation");
				    
				    String ref1namestr = (String) ps.remove("Document1%2EdocSpecLocation");
				    String ref2namestr = (String) ps.remove("Document2%2EdocSpecLocation");
				    String ref3namestr = (String) ps.remove("Document3%2EdocSpecLocation");
				    
				    // A schema reference is set only when the joined name equals a single
				    // document's name. "PO" alone with ref1 set gives a ref, while "PO_Inv"
				    // matches no document and sets nothing. The ref form is preferred over the
				    // string form.
				    if(!docname.equals("")&& ul.indexOf(docname)==-1){
				    	if(docname.equals(doc1name)&&(StringUtils.isNotBlank(ref1name)||StringUtils.isNotBlank(ref1namestr))){
				    		if(StringUtils.isNotBlank(ref1name)){
				    			rs.put("Document%2EschemaDefinitionReference", ref1name);
				    		}else if(StringUtils.isNotBlank(ref1namestr)){
				    			ps.put("Document%2EschemaDefinitionReference", ref1namestr);
				    		}
						}else if(docname.equals(doc2name)&&(StringUtils.isNotBlank(ref2name)||StringUtils.isNotBlank(ref2namestr))){
							if(StringUtils.isNotBlank(ref2name)){
								rs.put("Document%2EschemaDefinitionReference", ref2name);
				    		}else if(StringUtils.isNotBlank(ref2namestr)){
				    			ps.put("Document%2EschemaDefinitionReference", ref2namestr);
				    		}
						}else if(docname.equals(doc3name)&&(StringUtils.isNotBlank(ref3name)||StringUtils.isNotBlank(ref3namestr))){
							if(StringUtils.isNotBlank(ref3name)){
								rs.put("Document%2EschemaDefinitionReference", ref3name);
				    		}else if(StringUtils.isNotBlank(ref3namestr)){
				    			ps.put("Document%2EschemaDefinitionReference", ref3namestr);
				    		}
						}	    	
				    }									
				}else{
					// Request and notify actions have a single document. Here the string location
					// takes precedence over the ref, the reverse of the response case.
					String businessDocName = (String) ps.remove("Document%2EbusinessDocumentName");
				    String docSpecElementName = (String) ps.remove("Document%2EdocSpecElementName");
				    String shcemaReference = (String) rs.remove("Document%2EdocSpecLocation");		
				    String shcemaURL = (String) ps.remove("Document%2EdocSpecLocation");
				  
				
			        
				    ps.put("Document%2ErootXMLElementName", docSpecElementName);
				    ps.put("Document%2EbusinessDocumentName", businessDocName);	
				    
				    
				    if(StringUtils.isNotBlank(shcemaURL)){
				    	ps.put("Document%2EschemaDefinitionReference", shcemaURL);
					}else if(StringUtils.isNotBlank(shcemaReference)){
						rs.put("Document%2EschemaDefinitionReference", shcemaReference);
					}				   				    
				}	
			 }
			
			// Each tibXML-named value is copied to its EZComm name only when non-empty, and the
			// original key stays.
			if ("EZComm".equals(m_g.getName()) && (ps.size() > 0 || rs.size() > 0)) {
				String str = null;
				String tibXMLProp = "encrypt";
				String EZCommProp = "Encryption";
				setEZCommProp(ps, tibXMLProp, EZCommProp);
				
				tibXMLProp = "nonRepudiationRequired";
				EZCommProp = "DSig";
				setEZCommProp(ps, tibXMLProp, EZCommProp);
				
				tibXMLProp = "actionDocType";
				EZCommProp = "XMLDocType";
				setEZCommProp(ps, tibXMLProp, EZCommProp);
				
				tibXMLProp = "isSentAsIs";
				EZCommProp = "PIPInfo";
				setEZCommProp(ps, tibXMLProp, EZCommProp);
				
				ps.put("tibXMLMsg", "true");
				
				// The target key for the validation type depends on the action: request, response
				// or notify.
				tibXMLProp = "XMLValidationType";
				if ("request".equals(act.m_id)) {
					EZCommProp = "ValidateRequest";
				} else if ("response".equals(act.m_id)) {
					EZCommProp = "ValidateResponse";
				} else if ("notify".equals(act.m_id)) {
					EZCommProp = "XMLDocumentValidation";
				}
				 // str holds the validation type as found, which may be null or empty, and selects
				 // the schema key below.
				 str = setEZCommProp(ps, tibXMLProp, EZCommProp);
				
				tibXMLProp = "actionSchemaName";
				// The schema name goes under XSD or DTD to match the validation type; for any
				// other type it is not copied.
				if ("XSD".equals(str)) {
					EZCommProp = "XSD";
				} else if ("DTD".equals(str)) {
					EZCommProp = "DTD";
				} else {
					EZCommProp = null;
				}
				if (EZCommProp != null && rs.size() > 0) {
					str = setEZCommProp(rs, tibXMLProp, EZCommProp);
				}
				if (EZCommProp != null) {
					str = setEZCommProp(ps, tibXMLProp, EZCommProp);
				}
				
				tibXMLProp = "maxRspWait";
				EZCommProp = "maxRequestWaitTime";
				str = setEZCommProp(ps, tibXMLProp, EZCommProp);
			}
			
			

			// If "notify" has converted from "request-response", then we 
			// do not need action "response"
			//
			if (m_isNotify && "response".equals(act.id())) {
				continue;
			}

			OmActionInfo ai = (OmActionInfo)oi.getActionByType(act.id());
			MIWriteToReport.printHeading2ln(act.id());
			// actionCode is taken out of the values, and any non-null code, including an empty
			// one, renames the action code.
			t = (String)ps.remove("actionCode");
			if (t != null) {
				ai.renameActionCode(t);
			}
			// From here on, props holds this action's values rather than the operation's
			// properties.
			props = ai.getValues();
			maybeSetProps(ps,props);
			maybeSetRefs(rs,props);
			// The description is read with get, so it has also been passed as a value through
			// maybeSetProps.
			String description = (String) ps.get("description");
			if (description != null) {
				 ai.setDescription(description);
			}
			
		}
	}

	/**
	 * Returns what is under tibXMLProp, null when absent, and copies it only when non-empty; the
	 * initial "" is always overwritten.
	 */
	private static String setEZCommProp(Map ps, String tibXMLProp,
			String EZCommProp) {
		String str = "";
		if ((str = (String)ps.get(tibXMLProp)) != null && StringUtils.isNotEmpty(str)) {
			ps.put(EZCommProp, str);
		}
		return str;
	}

	/**
	 * Returns the live static map, which keeps entries across all operations parsed in this JVM.
	 * Keys are operation paths and values are null.
	 */
	public static HashMap getNotifies() {
		return m_notifylist;
	}
	
	/**
	 * Returns true when any response action has a null or empty actionCode. This class never
	 * resets the flag once it is set.
	 */
	private boolean isNotify(){
		
		List list = m_acts.acts();
		for(int i=0;i<list.size();i++){
			MIIntfInfoAction act = (MIIntfInfoAction)list.get(i);
			if("response".equals(act.m_id)){
				Map ps = act.props();
				String actionCode = (String)ps.get("actionCode");
				if("".equals(actionCode) || actionCode == null){
					m_isNotify = true;
				}
			}
		}	
		return m_isNotify;
	}

	/**
	 * Joins directory names from the bottom of the stack up, skipping any named "/". For example,
	 * the stack "/", "ax", "orders" with id "PO" gives "ax/orders/PO".
	 */
	private String populateOPID(){		
		String operationID = "";
		String name = "";
		String split = "/";

		for(int i=0;i<m_dirs.size();i++){
			IInterfaceDir dir = (IInterfaceDir)m_dirs.get(i);
			name = dir.getName();
			if(!"/".equals(name)){
				operationID += name + split;
			}
		}
		operationID += m_id;

		return operationID;
	}

	private Stack m_dirs;

	/**
	 * Raw name-to-value entries from this operation's string elements; realize renames and removes
	 * entries in place before they are applied.
	 */
	private Map m_props = new HashMap();
	private Map m_refs = new HashMap();

	private MIIntfUser m_i;
	private MIIntfUser m_a;
	private MIIntfInfoActions m_acts;
	private String m_id;
	private boolean m_isNotify = false;
	/**
	 * Static, so it is shared by every instance and never cleared by this class.
	 */
	private static HashMap m_notifylist = new HashMap();
}

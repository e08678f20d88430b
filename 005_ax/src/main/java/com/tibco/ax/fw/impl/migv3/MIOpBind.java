/*
 * Turns one parsed operation-binding element into an operation binding on a protocol binding view.
 * startXmle gathers plain string attributes into m_props. For the overridingOperationInfo and
 * actions associations it starts MIOpBind_OPI and MIOpBind_Actions handlers, which collect their
 * own maps. When an assoc closes, realize finds the operation in the enabled protocol's grammar
 * and adds or reuses its binding. It then renames legacy keys for each grammar and pushes the
 * operation and action overrides into the binding's maps. realize reads m_opi and m_acts directly,
 * so both associations are expected before it runs.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.common.BCNameUsedException;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MIOpBind extends MISaxBase
{
	public MIOpBind(String id, XmlHandlerBase backToHandler)
	{
		super(backToHandler);
		m_id = id;
	}

	/**
	 * A string element records a name/value pair, and a repeated name keeps the last value. An
	 * assoc named overridingOperationInfo or actions starts a child handler for the nested
	 * elements.
	 */
	protected void startXmle(String ln, Map atts)
	{
		String id = (String)atts.get("name");
		String v = (String)atts.get("value");
		if ("assoc".equals(ln)) {
			if ("overridingOperationInfo".equals(id)) {
				m_opi = new MIOpBind_OPI(this);	
			} else if ("actions".equals(id)) {
				m_acts = new MIOpBind_Actions(this);
			}
		} else if ("string".equals(ln)) {
			m_props.put(id, v);
		}
	}

	protected void endXmle(String ln, String data)
	{
		// Every closing assoc that reaches this handler runs realize before reset_assoc, so the
		// binding is built from whatever has been collected up to that point.
		if ("assoc".equals(ln)) {
			realize();
			reset_assoc(ln);
		}
	}

	private void realize()
	{
        // The control flags are taken out of m_props so that only ordinary properties remain. A
        // missing flag yields null, which counts as false below.
        String opOverridden = (String) m_props.remove("isOperationInfoOverriden");
        String actsOverridden = (String) m_props.remove("isActionsOverriden");
		String localTPCLient = (String) m_props.remove("localTPCLient");
		String obdx = (String) m_props.remove("outboundDocExchangeName");
		String ibdx = (String) m_props.remove("inboundDocExchangeName");
		String obtx = (String) m_props.remove("outboundTransportName");
		IProtocolGrammar grammar = ep().getGrammar();
		IProtocolBindingView pbv;
		// Only a case-insensitive "true" for localTPCLient selects the view for lp(); anything
		// else, including null, uses pp().
		if ("true".equalsIgnoreCase(localTPCLient)) {
			pbv = pb().getView(lp());
		} else {
			pbv = pb().getView(pp());
		}	
		String op = decodeForDot(m_id);
		String gn = ep().getName();
		//This code retrieves out the binding group modifier
		int start = 0;
		String groupM = null;
		// The bracketed part is cut out as the group modifier only for the two EDI grammars, and
		// only when "[" is past the first character. For example, "850[G1]" gives start 3, end 6,
		// groupM "G1" and op "850".
		if  (("EDI-X12".equals(gn) || "EDI-EDIFACT".equals(gn))&& (start = op.indexOf("[")) > 0) {
			int end = op.indexOf("]");
			groupM = op.substring(start + 1, end);
			// A "|" after the first character sends the modifier through StringUtil.strstr with
			// "|" and ":".
			if (groupM != null && groupM.indexOf("|") > 0)   
				groupM = StringUtil.strstr(groupM, "|", ":");
			op = op.substring(0, start) + op.substring(end + 1);
		}	
		IOperationInfo oi = (IOperationInfo)grammar.getInterfaceComponentByPath(op);
		IOperationBinding ob = null;
		// An operation the grammar does not know aborts this binding's import with an exception.
		if (oi == null)
			throw new BCImportExportException("Missing operation: " + op);
		if (!"EDI-X12".equals(gn) && !"EDI-EDIFACT".equals(gn))
		{
			if ("EZComm".equals(gn))
			{
				//Operations whose name is already used are skipped for EZComm
				try
				{
					ob =  pbv.addOperationToInvoke(oi);
				}
				catch(BCNameUsedException ex)
				{
					MIWriteToReport.printWarning("Operation by the name " + oi.getPath() + " already exists. In BC 5.2, operations are not case sensitive. Skipping the import of this operation.");
				}
				// For EZComm, allow-all-ops is switched off whether or not the add succeeded. When
				// the name was already used, ob stays null and nothing more is done for this
				// operation.
				if (pb() != null && pb().isAllowAllOps())
					pb().setAllowAllOps(false);
				if (ob == null)
					return;
			}
			else
				ob = pbv.addOperationToInvoke(oi);
		}
        else
        {
        	// Once the modifier is stripped, several ids can share one path, so an existing
        	// binding is reused rather than added again.
        	if ((ob = pbv.getOperationByPath(op)) == null)
        		ob = pbv.addOperationToInvoke(oi);
        	if (groupM != null) 
        	{
        		IPropertyValue proV = (IPropertyValue)ob.getOverridingOperationInfo().get("bindingGroupModifier");
        		Object value = proV == null ? null : proV.getValue();
        		// The modifier is appended only when the current value is a List. The operation is
        		// then marked overridden, whatever the imported flag said.
        		if (value instanceof List) 
        		{
        			List al = (List) value;
        			al.add(groupM);
        			proV.setValue(al);
        			opOverridden = "true";
        		}
        	}
        }
        ob.setOperationInfoOverridden("true".equalsIgnoreCase(opOverridden));
        ob.setActionsOverridden("true".equalsIgnoreCase(actsOverridden));
        
        MIWriteToReport.printHeading3(op);       
		// m is the binding's overriding operation map; it receives the collected operation
		// properties and references further down.
		Map m = ob.getOverridingOperationInfo();
		if ("RosettaNet".equals(ep().getName())) {
        	//Map the old RosettaNet property names to the new ones
        	if ( m_opi.props().containsKey("ToRoleClassificationCode"))
        		m_opi.props().put("toRole", m_opi.props().remove("ToRoleClassificationCode"));
        	if ( m_opi.props().containsKey("FromRoleClassificationCode"))
        		m_opi.props().put("fromRole", m_opi.props().remove("FromRoleClassificationCode"));
        	if ( m_opi.props().containsKey("FromBusinessServiceCode"))
        		m_opi.props().put("fromService", m_opi.props().remove("FromBusinessServiceCode"));
        	if ( m_opi.props().containsKey("ToBusinessServiceCode"))
        		m_opi.props().put("toService", m_opi.props().remove("ToBusinessServiceCode"));
	// "RNIF 20 Only" and "RNIF 11 Only" lose their suffix. Any other value becomes "Any".
	if ( m_opi.props().containsKey("RNIFVersion"))
		{
			String tmp =  (String) m_opi.props().remove("RNIFVersion");
			if ("RNIF 20 Only".equals(tmp))
				tmp= "RNIF 20";
			else if ("RNIF 11 Only".equals(tmp))
				tmp = "RNIF 11";
			else
				tmp = "Any";
			m_opi.props().put("DefaultRNIFVersion", tmp); 
		}
        	//Disable allow all ops
        	if (pb() != null) pb().setAllowAllOps(false);
        	
			String str;
			// A non-empty route id is joined with the CM name as "route|||name". Unlike the
			// renames above, the source keys are kept.
			if ((str = (String)m_opi.props().get("Private Process%2EPrivateProcessRouteID")) != null && StringUtils.isNotEmpty(str)) 
			{
				String str2 = (String)m_opi.props().get("Private Process%2EPrivateProcessCMName");
				m_opi.props().put("Private Process%2EPP_Settings_Label", str + "|||" + str2);
			}
			// These copies keep the original keys, so both the old and the new key stay in the
			// map.
			if ((str = (String)m_opi.props().get("SendParsedXML")) != null)
				m_opi.props().put("Private Process%2ESendParsedXML", str);
			if ((str = (String)m_opi.props().get("PayloadEncryption")) != null)
				m_opi.props().put("RNIF 2_0%2EPayloadEncryption", str);
			if ((str = (String)m_opi.props().get("PrivateProcessWaitTime")) != null)
				m_opi.props().put("Private Process%2EPrivateProcessWaitTime", str);
        }
        if ("EDI-X12".equals(gn)) 
        {
        	//Copy the HIPAA error severity references to the Guideline ones
        	String str;
			if ((str = (String)m_opi.refs().get("HIPAA%2EErrorSeverityConfig")) != null && StringUtils.isNotEmpty(str)) 
			{
				m_opi.refs().put("Guideline%2EErrorSeverityConfig", str);
			}
			if ((str = (String)m_opi.refs().get("HIPAA%2ErequestErrorSeverityConfig")) != null && StringUtils.isNotEmpty(str)) 
			{
				m_opi.refs().put("Guideline%2ErequestErrorSeverityConfig", str);
			}
			if ((str = (String)m_opi.refs().get("HIPAA%2EresponseErrorSeverityConfig")) != null && StringUtils.isNotEmpty(str))
			{
				m_opi.refs().put("Guideline%2EresponseErrorSeverityConfig", str);
			}
        }
		// Properties and references are handed over with m only after all renaming, so the final
		// key set is what gets passed on.
		maybeSetProps(m_opi.props(), m);
		maybeSetRefs(m_opi.refs(), m);
		List lst = m_acts.acts();
		// Actions are applied in document order, and each one gets its own overriding action map
		// from the binding.
		for (int i = 0; i < lst.size(); i++) {
			MIOpBind_Action act = (MIOpBind_Action)lst.get(i);
			if ("ebXML".equals(gn)) {
				// For ebXML the binding is fetched again by path, and added if missing, before its
				// action map is taken.
				if ((ob = pbv.getOperationByPath(op)) == null)
					ob = pbv.addOperationToInvoke(oi);
				String actid = null;
				String opid = decodeForDot(m_id);
				// For operations whose decoded id is a key of MIIntfInfo.getNotifies(), the
				// response action is skipped and every other action is stored under "notify".
				if (MIIntfInfo.getNotifies().containsKey(opid)) {
					if ("response".equals(act.id())) {
						continue;
					}
					else {
						actid = "notify";
					}
				} else {
						actid = act.id();
				}
				m = ob.getOverridingActionInfo(actid);
			}
			else
				m = ob.getOverridingActionInfo(act.id());
			// EZComm copies maxRspWait to maxRequestWaitTime and keeps the original key as well.
			if ("EZComm".equals(gn) && act.props().get("maxRspWait") != null)
				act.props().put("maxRequestWaitTime", act.props().get("maxRspWait"));
			maybeSetProps(act.props(), m);
			maybeSetRefs(act.refs(), m);
		}
		// The description records three names as "1=<out>%2E2=<in>%2E3=<transport>", with an empty
		// or null name left blank. For example, out "A", in null and transport "T" give
		// "1=A%2E2=%2E3=T".
		StringBuffer buf = new StringBuffer(512);
		buf.append("1=");
		if(StringUtils.isNotEmpty(obdx))
			buf.append(obdx);
		buf.append("%2E");
		buf.append("2=");
		if(StringUtils.isNotEmpty(ibdx))
			buf.append(ibdx);
		buf.append("%2E");
		buf.append("3=");
		if(StringUtils.isNotEmpty(obtx))
		{
			buf.append(obtx);
			// Only a non-empty outbound transport name marks the transport as overridden.
			ob.setTransportOverridden(true);
		}	
		ob.setDescription(buf.toString());
	}

	/**
	 * Holds the plain string attributes of the operation element, keyed by name; realize removes
	 * its control flags from here.
	 */
	private Map m_props = new HashMap();
	/**
	 * The operation id as received; it is decoded with decodeForDot before being used as a grammar
	 * path.
	 */
	private String m_id;
	private MIOpBind_OPI m_opi;
	private MIOpBind_Actions m_acts;
}

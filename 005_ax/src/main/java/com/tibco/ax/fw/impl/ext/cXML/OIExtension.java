/*
 * Resolves cXML document types and DTD schemas for an operation. Root elements come from the
 * "actionDocType" property of the action that getActionDoctype picks: the request action for
 * input, the response action for output. DTDs are uploaded files on the parent interface
 * directory, chosen by the operation's "validationDTD" name. XSD schemas are never supplied.
 */
package com.tibco.ax.fw.impl.ext.cXML;

import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.impl.om.OmOInfo;
import com.tibco.ax.fw.util.MiscUtil;

import java.util.Map;

public class OIExtension {
	
	public static String getInputRootElement(OmOInfo op) {
		return getActionDoctype(op, 1);
	}
	public static String getOutputRootElement(OmOInfo op) {
		return getActionDoctype(op, -1);
	}

	public static IUploadedFile getXSDInputSchemaURI(OmOInfo op){
		return null;
	}
	public static IUploadedFile getXSDOutputSchemaURI(OmOInfo op){
		return null;
	}

	public static IUploadedFile getDTDOutputSchemaURI(OmOInfo op){
		// One-way operations have no output document, so they have no output DTD.
		if (op.isNotify()) return null;
		return getDTD(op);
	}
	public static IUploadedFile getDTDInputSchemaURI(OmOInfo op){
		return getDTD(op);
	}

	/**
	 * dir > 0 selects the request action and any other value selects the response action. With
	 * exactly one action, the request action serves both directions; with zero or more than two
	 * actions the result is null.
	 */
	public static String getActionDoctype(OmOInfo op, int dir) {
		IOperationInfo oi = op.getOI();
		IActionInfo ai = null;
		// decide what is the action if it is sync op: it is request action for IN data and response action for OUT data
		// if the op is notify(1-way): get the action if size of actions is 1
		Map actions = oi.getActions();
		if (actions != null && actions.size() > 0) {
			if (actions.size() == 1) {
				ai = oi.getRequestAction();
			} else if (actions.size() == 2) {
				if (dir > 0) ai = oi.getRequestAction();
				else ai = oi.getResponseAction();
			}
		}
		IPropertyValue pv = ai==null ? null:ai.getValueByName("actionDocType");
		String dt = pv==null?null:MiscUtil.nullToBlank(pv.getValue());
		return dt;		
	}

	private static IUploadedFile getDTD(OmOInfo op) {
		IOperationInfo oi = op.getOI();
		// The operation's "validationDTD" name decides which interface-directory property holds
		// the uploaded DTD.
		IPropertyValue pv = oi==null ? null:((IPropertyValue)oi.getProperties().get("validationDTD"));
		String dtd = pv==null?null:MiscUtil.nullToBlank(pv.getValue());
		
		IInterfaceDir dir = null;
		dir = oi==null ? null : ((IInterfaceDir)oi.getParentComponent());
		
		pv = null;
		if (dir != null) {
			Map props = dir.getProperties();
			// Names are compared ignoring case, so "catalog.DTD" reads "catalogdtd". A null or
			// unrecognized name falls back to the generic "dtd" property.
			if ("PaymentRemittance.dtd".equalsIgnoreCase(dtd)) pv = (IPropertyValue)props.get("paymentremittancedtd");
			else if ("InvoiceDetail.dtd".equalsIgnoreCase(dtd)) pv = (IPropertyValue)props.get("invoicedetaildtd");
			else if ("Catalog.dtd".equalsIgnoreCase(dtd)) pv = (IPropertyValue)props.get("catalogdtd");
			else if ("Fulfill.dtd".equalsIgnoreCase(dtd)) pv = (IPropertyValue)props.get("fulfilldtd");
			else pv = (IPropertyValue)props.get("dtd");
		}
		
		return pv==null?null:((IUploadedFile)pv.getValue());
	}
	
}

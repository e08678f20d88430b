/*
 * Answers ebXML operation questions by reading named properties from the operation's actions.
 * getActionPropValue picks the request action for input (dir 1) or the response action for output
 * (dir -1), and every other method reads its property through it. The response timeout comes from
 * the request action's "timeToPerform". The schema-reference and root-element properties are
 * turned into XSD uploads and param infos.
 */
package com.tibco.ax.fw.impl.ext.ebXML;

import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IOParamInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.impl.om.OmOInfo;
import com.tibco.ax.fw.impl.om.OmOParamInfo;

import java.util.Map;

public class OIExtension {
	private static final String DOC_ROOT_ELEMENT_NAME = "Document.rootXMLElementName";
	private static final String DOC_SCHEMA_DEF_REF = "Document.schemaDefinitionReference";
	private static final String TIME_TO_PERFORM = "timeToPerform";

	/**
	 * An operation with exactly one action counts as one-way; zero actions or several actions give
	 * FALSE.
	 */
	public static Boolean isNotify(OmOInfo op) {
		IOperationInfo oi = op.getOI();
		Map actions = oi.getActions();
		if (actions != null && actions.size() > 0) {
			if (actions.size() == 1) return Boolean.TRUE;
		}
		return Boolean.FALSE;		
	}

	public static int getResponseTimeout(OmOInfo op) {
		
		int timeout = 0;
		
		// The timeout is read from the request action even though it governs the response, because
		// dir is 1.
		IPropertyValue pv = (IPropertyValue)getActionPropValue(op, TIME_TO_PERFORM, 1);
		Object obj = pv==null ? null:pv.getValue();

		if (obj==null) return 0;
		
		try {
			// A value that is not an integer, such as "abc", counts as unset and yields 0.
			// Positive seconds become milliseconds, so "30" returns 30000, while 0 and negative
			// values pass through unchanged.
			timeout = Integer.parseInt(obj.toString());
		} catch (NumberFormatException ex) {
			timeout = 0;
		}
		// seconds to milliseconds
		return timeout<=0 ? timeout: timeout*1000;
	}

	public static IUploadedFile getXSDInputSchemaURI(OmOInfo op){

		IPropertyValue pv = (IPropertyValue)getActionPropValue(op, DOC_SCHEMA_DEF_REF, 1);
		Object obj = pv==null ? null:pv.getValue();

		return (obj instanceof IUploadedFile) ? (IUploadedFile)obj : null;
	}

	public static IOParamInfo[] getInputParamInfos(OmOInfo op) {
		IPropertyValue pv = (IPropertyValue)getActionPropValue(op, DOC_ROOT_ELEMENT_NAME, 1);
		String re = pv==null ? null:((String)pv.getValue());
		String rootElements[] = null;
		// The root-element property may list several names separated by ':'. For example,
		// "Order:Invoice" gives two params, and both share the operation's input XSD.
		if(re != null)	rootElements = re.split(":");
		IOParamInfo[] ret = null;
		if(rootElements !=null){
			ret = new IOParamInfo[rootElements.length];
			for(int i=0; i < rootElements.length; i++){				
				ret[i] = new OmOParamInfo(false, true, rootElements[i],	null, op.getXSDInputSchemaURI());
			}
		}else{
			// With no root-element property, the operation gets an empty param array rather than
			// null.
			ret = new IOParamInfo[0];
		}
		return ret;
	}

	public static IUploadedFile getXSDOutputSchemaURI(OmOInfo op){

		IPropertyValue pv = (IPropertyValue)getActionPropValue(op, DOC_SCHEMA_DEF_REF, -1);
		Object obj = pv==null ? null:pv.getValue();

		return (obj instanceof IUploadedFile) ? (IUploadedFile)obj : null;
	}
	
	public static IOParamInfo[] getOutputParamInfos(OmOInfo op) {

		IPropertyValue pv = (IPropertyValue)getActionPropValue(op, DOC_ROOT_ELEMENT_NAME, -1);
		String re = pv==null ? null:((String)pv.getValue());
		String rootElements[] = null;
		// Split the same way as for input, but each output param carries the output XSD.
		if(re != null)	rootElements = re.split(":");
		IOParamInfo[] ret = null;
		if(rootElements !=null){
			ret = new IOParamInfo[rootElements.length];
			for(int i=0; i < rootElements.length; i++){				
				ret[i] = new OmOParamInfo(false, true, rootElements[i],	null, op.getXSDOutputSchemaURI());
			}
		}else{
			ret = new IOParamInfo[0];
		}
		return ret;
	}

	/**
	 * Returns the raw property object, which every caller here casts to IPropertyValue. With one
	 * action, the request action serves both directions; with zero or more than two actions the
	 * result is null.
	 */
	public static Object getActionPropValue(OmOInfo op, String propName, int dir) {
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
		return ai==null ? null : ai.getValueByName(propName);
	}
	
}

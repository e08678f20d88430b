/*
 * Derives per-operation XML settings from an OmOInfo: the operation id, the request and response
 * root element names, and schema files. getActionPropValue chooses the request or response action
 * from the action count and the sign of dir, then reads one named property. The input schema
 * getters use _isNotify, which is true for exactly one action, to pick XMLDocumentValidation over
 * ValidateRequest. They return the operation's XSD or DTD input file only when that value equals
 * "XSD" or "DTD".
 */
package com.tibco.ax.fw.impl.ext.PartnerSelfservice;

import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.impl.om.OmOInfo;
import com.tibco.ax.fw.util.MiscUtil;

import java.util.Map;

public class OIExtension {

    public static Boolean isNotify(OmOInfo op) {
        return Boolean.FALSE; 
    }

    /**
     * Only a map with exactly one action yields TRUE; null, empty and multi-action maps yield
     * FALSE.
     */
    public static Boolean _isNotify(OmOInfo op) {
        IOperationInfo oi = op.getOI();
        IActionInfo ai = null;
        Map actions = oi.getActions();
        if (actions != null && actions.size() > 0) {
            if (actions.size() == 1) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
    
    public static String getOperationId(OmOInfo op) {
        return op.getOI().getOperationId();
    }

    public static String getInputRootElement(OmOInfo op) {
        return (String)getActionPropValue(op, "XMLDocType", 1);
    }

    public static String getOutputRootElement(OmOInfo op) {
        // For a single-action operation dir is ignored and the request action's XMLDocType is
        // returned.
        return (String)getActionPropValue(op, "XMLDocType", -1);
    }

    public static IUploadedFile getXSDInputSchemaURI(OmOInfo op) {

        String validationType = "XSD";
        if (_isNotify(op)) {
            validationType = (String)getActionPropValue(op, "XMLDocumentValidation", 1);
        } else {
            validationType = (String)getActionPropValue(op, "ValidateRequest", 1);
        }
        // The comparison is exact and case-sensitive; null, blank or any other value returns null.
        if (validationType != null && validationType.equals("XSD")) {
            return op._getXSDInputSchemaURI();
        }
        return null;
    }

    public static IUploadedFile getDTDInputSchemaURI(OmOInfo op) {
        String validationType = "XSD";
        if (_isNotify(op)) {
            validationType = (String)getActionPropValue(op, "XMLDocumentValidation", 1);
        } else {
            validationType = (String)getActionPropValue(op, "ValidateRequest", 1);
        }
        if (validationType != null && validationType.equals("DTD")) {
            return op._getDTDInputSchemaURI();
        }
        return null;
    }

    public static IUploadedFile getXSDOutputSchemaURI(OmOInfo op) {
        String validationType = "XSD";
        if (_isNotify(op)) {
            validationType = (String)getActionPropValue(op, "XMLDocumentValidation", -1);
        } else {
            validationType = (String)getActionPropValue(op, "ValidateResponse", -1);
        }
        return null;
    }

    public static IUploadedFile getDTDOutputSchemaURI(OmOInfo op) {
        String validationType = "XSD";
        if (_isNotify(op)) {
            validationType = (String)getActionPropValue(op, "XMLDocumentValidation", -1);
        } else {
            validationType = (String)getActionPropValue(op, "ValidateResponse", -1);
        }
        return null;
    }
    
    /**
     * One action gives the request action; two give the request action for dir above zero and the
     * response action otherwise; any other count gives null. A missing property also gives null,
     * while a found value is passed through MiscUtil.nullToBlank before it is returned.
     */
    public static Object getActionPropValue(OmOInfo op, String propName, int dir) {
        IOperationInfo oi = op.getOI();
        IActionInfo ai = null;
        Map actions = oi.getActions();
        if (actions != null && actions.size() > 0) {
            if (actions.size() == 1) {
                ai = oi.getRequestAction();
            } else if (actions.size() == 2) {
                if (dir > 0) {
                    ai = oi.getRequestAction();
                } else {
                    ai = oi.getResponseAction();
                }
            }
        }
        IPropertyValue pv = ai == null ? null : ai.getValueByName(propName);
        String dt = pv == null ? null : MiscUtil.nullToBlank(pv.getValue());
        return dt;
    }
}

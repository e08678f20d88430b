/*
 * Derives per-operation XML settings from an OmOInfo: the operation id, the request and response
 * root element names, and which XSD or DTD schema file applies in each direction.
 * getActionPropValue is the shared lookup; it picks the request or response action and reads one
 * named property from it. The schema getters first ask _isNotify whether the operation has exactly
 * one action. That decides whether the validation choice is read from XMLDocumentValidation or
 * from ValidateRequest/ValidateResponse, and the getters return the operation's own schema file
 * only when that choice matches the file kind.
 */
package com.tibco.ax.fw.impl.ext.Ebics;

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
     * An action map that is null, empty or holds two or more entries gives FALSE; only a single
     * action counts as notify.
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
        // With a single action the request action is read even for output, so both root elements
        // then come from the same action.
        return (String)getActionPropValue(op, "XMLDocType", -1);
    }

    public static IUploadedFile getXSDInputSchemaURI(OmOInfo op) {

        // The initial "XSD" is replaced by whichever branch runs, so a missing property ends in
        // null rather than XSD.
        String validationType = "XSD";
        if (_isNotify(op)) {
            validationType = (String)getActionPropValue(op, "XMLDocumentValidation", 1);
        } else {
            validationType = (String)getActionPropValue(op, "ValidateRequest", 1);
        }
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
        // The match is exact and case-sensitive; null, blank or any other value returns null.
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
        if (validationType != null && validationType.equals("XSD")) {
            return op._getXSDOutputSchemaURI();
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
        if (validationType != null && validationType.equals("DTD")) {
            return op._getDTDOutputSchemaURI();
        }
        return null;
    }
    
    /**
     * A dir above zero picks the request action and zero or below picks the response action, but
     * only for exactly two actions. One action always means the request action, and no actions or
     * three or more leave ai null, so the result is null. Example: two actions, dir -1 and
     * propName ValidateResponse return the response action's value as a String.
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

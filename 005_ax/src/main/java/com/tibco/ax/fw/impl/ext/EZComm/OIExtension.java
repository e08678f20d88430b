/*
 * Maps EZComm operation metadata onto the action properties of the operation. Root elements come
 * from XMLDocType, and the validation settings decide whether op's XSD or DTD schema getters are
 * exposed. getActionPropValue is the shared lookup: it chooses the request action for input (dir >
 * 0) or the response action for output, depending on how many actions exist. An operation with
 * exactly one action counts as notify-style in _isNotify, which switches which validation property
 * is read.
 */
package com.tibco.ax.fw.impl.ext.EZComm;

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
   * True exactly when the operation has one action; a null or empty map, or two or more actions,
   * gives false.
   */
  public static Boolean _isNotify(OmOInfo op) {
    IOperationInfo oi = op.getOI();
    IActionInfo ai = null;
    Map actions = oi.getActions();
    if (actions != null && actions.size() > 0 && actions.size() == 1)
      return Boolean.TRUE;
    return Boolean.FALSE;

  }

  public static String getOperationId(OmOInfo op) {
    return op.getOI().getOperationId();
  }

  public static String getInputRootElement(OmOInfo op) {
    return (String) getActionPropValue(op, "XMLDocType", 1);
  }

  public static String getOutputRootElement(OmOInfo op) {
    return (String) getActionPropValue(op, "XMLDocType", -1);
  }

  /**
   * The validation type comes from XMLDocumentValidation for a single-action operation, and from
   * ValidateRequest otherwise. op's XSD schema is returned only when the type equals "XSD". The
   * initial "XSD" is overwritten on both paths.
   */
  public static IUploadedFile getXSDInputSchemaURI(OmOInfo op) {
    String validationType = "XSD";
    if (_isNotify(op))
      validationType = (String) getActionPropValue(op,
          "XMLDocumentValidation", 1);
    else
      validationType = (String) getActionPropValue(op, "ValidateRequest", 1);
    if ("XSD".equals(validationType))
      return op._getXSDInputSchemaURI();
    return null;
  }

  /**
   * Same lookup as getXSDInputSchemaURI, but op's DTD schema is returned only when the type is
   * "DTD".
   */
  public static IUploadedFile getDTDInputSchemaURI(OmOInfo op) {
    String validationType = "XSD";
    if (_isNotify(op))
      validationType = (String) getActionPropValue(op,
          "XMLDocumentValidation", 1);
    else
      validationType = (String) getActionPropValue(op, "ValidateRequest", 1);
    if ("DTD".equals(validationType))
      return op._getDTDInputSchemaURI();
    return null;
  }

  /**
   * Uses dir -1, so with two actions the response action's ValidateResponse decides. With one
   * action, the request action's XMLDocumentValidation decides.
   */
  public static IUploadedFile getXSDOutputSchemaURI(OmOInfo op) {
    String validationType = "XSD";
    if (_isNotify(op))
      validationType = (String) getActionPropValue(op,
          "XMLDocumentValidation", -1);
    else
      validationType = (String) getActionPropValue(op, "ValidateResponse", -1);
    if ("XSD".equals(validationType))
      return op._getXSDOutputSchemaURI();
    return null;
  }

  public static IUploadedFile getDTDOutputSchemaURI(OmOInfo op) {
    String validationType = "XSD";
    if (_isNotify(op))
      validationType = (String) getActionPropValue(op,
          "XMLDocumentValidation", -1);
    else
      validationType = (String) getActionPropValue(op, "ValidateResponse", -1);
    if ("DTD".equals(validationType))
      return op._getDTDOutputSchemaURI();
    return null;
  }

  /**
   * With one action, the request action serves both directions; with two, dir > 0 picks the
   * request action and any other dir picks the response action. Zero actions, more than two, or a
   * missing property give null. The value passes through MiscUtil.nullToBlank, and callers cast
   * the result to String.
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
    IPropertyValue pv = (ai == null) ? null : ai.getValueByName(propName);
    String dt = pv == null ? null : MiscUtil.nullToBlank(pv.getValue());
    return dt;
  }
}

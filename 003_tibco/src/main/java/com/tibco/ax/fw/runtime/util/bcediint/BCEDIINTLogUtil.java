package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.EDIINTLogUtil;
import com.tibco.ax.fw.ediint.util.IEDIINTLog;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.util.AdvisoryUtil;
import com.tibco.ax.fw.util.BCTrace;

import java.util.HashMap;

/**
 * Utilities for EDIINT logging.
 */
public class BCEDIINTLogUtil
{

  private BCEDIINTLogUtil() {}   // prevent instantiation

  /*
   * Error logging methods.
   */

  /**
   * Log an activity error, and send a paired EDIINT advisory.
   *
   * @param logger              A previously initialized logger.
   * @param msgCxt              Message context.
   * @param ecode               The error code.
   * @param estate              The error state.
   * @param edesc               The error description.
   * @param smartIdData         The smart ID data for advisory.
   * @param trace               The trace object.
   */
  public static void logErrorSendAdvisory(IEDIINTLog logger, IBMessageContext msgCxt, String ecode,
      String estate, String edesc, IDecision smartIdData, BCTrace trace)
  {
    // "699" is the fallback code when none is given; state and description are passed through even
    // if null.
    String errcode = "699";
    if (ecode != null) {
      errcode = ecode;
    }
    // The activity is logged before the advisory is sent.
    EDIINTLogUtil.logError(logger, estate, edesc, trace);
    AdvisoryUtil.sSendErrorAdvisory(msgCxt, errcode, estate, edesc, smartIdData, trace);
  }

  /**
   * Log a security error activity error, and send a paired EDIINT advisory.
   */
  public static void logSecErrorSendAdvisory(IEDIINTLog logger, IBMessageContext msgCxt,
      String ecode, String estate, String edesc, IDecision smartIdData, BCTrace trace)
  {
    String errcode = "699";
    if (ecode != null) {
      errcode = ecode;
    }
    EDIINTLogUtil.logSecError(logger, estate, edesc, trace);
    AdvisoryUtil.sSendErrorAdvisory(msgCxt, errcode, estate, edesc, smartIdData, trace);
  }

  /**
   * Log a captured EDIINTException and send EDIINT advisory.
   * 
   * @param ex
   *          Captured EDIINTEXception.
   */
  public static void logExceptionSendAdvisory(IEDIINTLog logger, IBMessageContext msgCxt,
      EDIINTException ex, IDecision smartIdData, BCTrace trace)
  {
    if (ex != null) {
      // The error info map must be non-null. A value of the wrong type throws ClassCastException,
      // and a missing security flag takes the non-security path.
      HashMap errorInfo = ex.getErrorInfo();
      String ecode = (String) errorInfo.get("EDIINT-error_code");
      String estate = (String) errorInfo.get("EDIINT-error-state");
      String edesc = (String) errorInfo.get("EDIINT-error_description");
      Boolean secErr = (Boolean) errorInfo.get("EDIINT-error-security-related");
      if ((secErr != null) && secErr.booleanValue()) {
        logSecErrorSendAdvisory(logger, msgCxt, ecode, estate, edesc, smartIdData, trace);
      } else {
        logErrorSendAdvisory(logger, msgCxt, ecode, estate, edesc, smartIdData, trace);
      }
    }
  }

  /**
   * Log data captured from a returned EDIINTException and send EDIINT advisory.
   * 
   * @param errorInfo
   *          Captured EDIINTEXception error data.
   */
  public static void logErrorInfoSendAdvisory(IEDIINTLog logger, IBMessageContext msgCxt,
      HashMap errorInfo, IDecision smartIdData, BCTrace trace)
  {
    // A null map logs nothing and sends no advisory.
    if (errorInfo == null) {
      return;
    }
    String ecode = (String) errorInfo.get("EDIINT-error_code");
    String estate = (String) errorInfo.get("EDIINT-error-state");
    String edesc = (String) errorInfo.get("EDIINT-error_description");
    Boolean secErr = (Boolean) errorInfo.get("EDIINT-error-security-related");
    if ((secErr != null) && secErr.booleanValue()) {
      logSecErrorSendAdvisory(logger, msgCxt, ecode, estate, edesc, smartIdData, trace);
    } else {
      logErrorSendAdvisory(logger, msgCxt, ecode, estate, edesc, smartIdData, trace);
    }
  }

  /*
   * MDN receipt logging and advisory sending methods.
   */

  /**
   * Log an MDN receipt, and send a paired EDIINT advisory.
   * 
   * @param mdnrcpt
   *          The message receipt.
   */
  public static void logMDNReceipt(IEDIINTLog logger, IBMessageContext msgCxt, String status,
      String state, String desc, Object mdnrcpt, IDecision smartIdData, BCTrace trace)
  {
    // For MDN receipts, the advisory is sent before the log entry is written.
    AdvisoryUtil.sSendMDNAlert(msgCxt, state, desc, mdnrcpt, smartIdData, trace);
    EDIINTLogUtil.logMessage(logger, status, state, desc, mdnrcpt, trace);
  }

  /**
   * Log an MDN error receipt, and send a paired EDIINT advisory.
   * 
   * @param mdnrcpt
   *          The message receipt
   */
  public static void logMDNErrorReceipt(IEDIINTLog logger, IBMessageContext msgCxt, String status,
      String state, String desc, Object mdnrcpt, IDecision smartIdData, BCTrace trace)
  {
    AdvisoryUtil.sSendMDNAlertError(msgCxt, state, desc, mdnrcpt, smartIdData, trace);
    EDIINTLogUtil.logMessage(logger, status, state, desc, mdnrcpt, trace);
  }

  /**
   * Log an in situ MDN receipt, and send a paired EDIINT advisory.
   */
  public static void logInsituMDNReceipt(IEDIINTLog logger, IBMessageContext msgCxt, String status,
      String state, String desc, Object mdnrcpt, String signed, String rtype, String transport,
      String fname, IDecision smartIdData, BCTrace trace)
  {
    // In-situ variants send through DebugAdvisoryUtil with the extra signed, type, transport and
    // file name fields.
    DebugAdvisoryUtil.sSendMDNAlert(msgCxt, state, desc, mdnrcpt, signed, rtype, transport, fname,
        smartIdData, trace);
    EDIINTLogUtil.logMessage(logger, status, state, desc, mdnrcpt, trace);
  }

  /**
   * Log an in situ MDN error receipt, and send a paired EDIINT advisory.
   */
  public static void logInsituMDNErrorReceipt(IEDIINTLog logger, IBMessageContext msgCxt,
      String status, String state, String desc, Object mdnrcpt, String signed, String rtype,
      String transport, String fname, IDecision smartIdData, BCTrace trace)
  {
    DebugAdvisoryUtil.sSendMDNAlertError(msgCxt, state, desc, mdnrcpt, signed, rtype, transport,
        fname, smartIdData, trace);
    EDIINTLogUtil.logMessage(logger, status, state, desc, mdnrcpt, trace);
  }

}

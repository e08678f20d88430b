package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.runtime.hibernation.BCHibernator;
import com.tibco.ax.fw.runtime.hibernation.HiberResponse;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Utility class for managing MDN hibernation state in databases.
 */
public class BCMDNUtil
{

  /*
   * Hibernation utilities.
   */

  /**
   * Get an hibernation instance.
   *
   * @param needLock                    Whether a lock is required for hibernation.
   * @param trace                       Trace object.
   * @return                            The (lockable) hibernator, null if failed.
   */
  public static BCHibernator sGetHibernatorInstance(boolean needLock, BCTrace trace) {
    // Returns null on failure after tracing the error, so callers must check for null.
    BCHibernator hiber = null;
    try {
      hiber = new BCHibernator(needLock, trace);
    } catch (Exception ex) {
      String errMsg = "Error accessing hibernation table. ";
      String exMsg = ex.getMessage();
      if (exMsg != null) {
        errMsg += exMsg;
      }
      trace.error(errMsg);
    }
    return hiber;
  }

  /**
   * Get MDN hibernation data.
   *
   * @return                        The hibernated data, or null.
   */
  public static HiberResponse sGetHibernationEntry(BCHibernator hiber, String mdnId, BCTrace trace) {
    HiberResponse response = null;
    // A null hibernator or ID returns null without touching the table.
    if ((hiber != null) && (mdnId != null)) {
      try {
        response = hiber.resurrect(mdnId, trace);
      } catch (Exception ex) {
        // ignore and try again
      }
      // A failed or empty resurrect is followed by one rollback and one retry.
      if (response == null) {
        // Retry fetch in case of corrupted data
        Exception ex = null;
        try {
          hiber.rollback(mdnId, trace);
          response = hiber.resurrect(mdnId, trace);
        } catch (Exception ex2) {
          ex = ex2;
        }

        // If the entry still cannot be read, it is removed so later lookups do not keep failing on
        // it. Errors from the removal are ignored.
        if (response == null) {
          if (trace.isDebug()) {
            String errMsg = "Hibernation entry could not be retrieved for ID: " + mdnId + ". ";
            String exMsg = (ex != null) ? ex.getMessage() : null;
            if (exMsg != null) {
              errMsg += exMsg;
            }
            trace.debug(errMsg);
          }
          // Remove -- will be unachievable otherwise. Hope it was already locked.
          try {
            hiber.remove(mdnId, trace);
          } catch (Exception ex3) {
            // pass
          }
        }
      }
    }
    return response;
  }

  /**
   * Remove hibernation table entry.
   *
   * @param mdnId                     The MDN ID.
   */
  public static void sRemoveHibernationEntry(BCHibernator hiber, String mdnId, BCTrace trace) {
    // Failures are traced only at debug level and never thrown.
    if ((hiber != null) && (mdnId != null)) {
      try {
        hiber.remove(mdnId, trace);
        if (trace.isDebug()) {
          String msg = "Removed hibernation entry for MDN ID: " + mdnId;
          trace.debug(msg);
        }
      } catch (Exception ex) {
        if (trace.isDebug()) {
          String errMsg = "Error removing hibernation entry for MDN ID: " + mdnId + ". ";
          String exMsg = ex.getMessage();
          if (exMsg != null) {
            errMsg += exMsg;
          }
          trace.debug(errMsg);
        }
      }
    }
  }


}

/*
 * Describes one entry of an audit transaction. The setters store state, status, message ID,
 * description, the repairable flag and four auxiliary values as entry fields under column-name
 * keys, through the inherited setTransactionEntryField. The entry can also carry an alert, set by
 * setAlert or its severity shortcuts, and resend data; both are held as members. copy and clone
 * hand these to another entry along with whatever the inherited copy transfers.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.alert.AlertEntry;
import com.tibco.ax.fw.util.B2BException;

public class AuditTransactionEntry extends TransactionEntry {
  protected static String STATE = "STATE";
  protected static String STATUS = "STATUS";
  protected static String MESSAGE_ID = "USER_MESSAGE_ID";
  protected static String DESCRIPTION = "DESCRIPTION";
  protected static String IS_REPAIRABLE = "IS_REPAIRABLE";
  protected static String RESEND_FLAG = "RESEND";

  protected static String PP_TRANSPORT_TYPE = "PP_TRANSPORT_TYPE";

  protected static String AUX6 = "AUX6";
  protected static String AUX7 = "AUX7";
  protected static String AUX8 = "AUX8";
  protected static String AUX9 = "AUX9";

  protected static String RESEND_TABLE_NAME = "BC_RESEND_BIN";

  IResendData mResendData = null;
  /**
   * Set to true by every setAlert call and never reset in this class; copy passes it on.
   */
  protected boolean bAlert = false;
  protected AlertEntry mAlertEntry;

  public AuditTransactionEntry() {
    // Entries built without a name use the DB access name "audit"; clone relies on this
    // constructor.
    this("audit");
  }

  public AuditTransactionEntry(String DBAccessName) {
    super(DBAccessName);
    // Set for every audit entry whichever constructor is used, because the no-argument one
    // delegates here.
    bHasBinMsgSize = true;
  }

  public void setAlert(String user, String severity, String advisory) {
    bAlert = true;

    // A null user falls back to "SystemAdmin"; each call replaces any earlier alert entry.
    if (null == user) {
      user = "SystemAdmin";
    }
    mAlertEntry = new AlertEntry(user, severity, advisory);
  }

  public void setInfoAlert(String user, String advisory) {
    this.setAlert(user, "Information", advisory);
  }

  public void setWarnAlert(String user, String advisory) {
    this.setAlert(user, "Warning", advisory);
  }

  public void setErrorAlert(String user, String advisory) {
    this.setAlert(user, "Error", advisory);
  }
  
  public void setState(String state) {
    setTransactionEntryField(STATE, state);
  }
  public void setStatus(String status) {
    setTransactionEntryField(STATUS, status);
  }

  public String getStatus() {
    return (String) getFieldValue(STATUS);
  }

  public void setMessageID(String messageid) {
    setTransactionEntryField(MESSAGE_ID, messageid);
  }

  public void setDescription(String description) {
    setTransactionEntryField(DESCRIPTION, description);
  }

  public void setIsRepairable(boolean isRepairable) {
    // Stored as a Boolean object, unlike the String values of the other setters.
    setTransactionEntryField(IS_REPAIRABLE, new Boolean(isRepairable));
  }

  public void setResendData(IResendData resendData) {
    mResendData = resendData;
  }

  /**
   * Returns whatever setResendData stored, or null if nothing was set or removeResendData has run.
   */
  public IResendData getResendData() throws B2BException {
    return mResendData;
  }

  protected void removeResendData() {
    mResendData = null;
  }

  public void setAux6(String arg) {
    setTransactionEntryField(AUX6, arg);
  }

  public void setAux7(String arg) {
    setTransactionEntryField(AUX7, arg);
  }

  public void setAux8(String arg) {
    setTransactionEntryField(AUX8, arg);
  }
  
  public void setAux9(String arg) {
    setTransactionEntryField(AUX9, arg);
  }

  protected synchronized TransactionEntry copy(TransactionEntry toEntry) {
    // Inherited fields are copied first; the audit members follow only when the target is itself
    // an AuditTransactionEntry.
    super.copy(toEntry);
    if (toEntry instanceof AuditTransactionEntry) {
      AuditTransactionEntry toAuditEntry = (AuditTransactionEntry) toEntry;
      toAuditEntry.bAlert = this.bAlert;
      if(mAlertEntry != null) {
        // The alert is copied into a new AlertEntry, so the two entries do not share one, while
        // mResendData below is shared by reference. When this entry has no alert, the target keeps
        // whatever alert it already had.
        toAuditEntry.mAlertEntry = (AlertEntry) mAlertEntry.copy(new AlertEntry());
      }
      toAuditEntry.mResendData = this.mResendData;
    }
    return toEntry;
  }

    protected Object clone() {
    // A new entry on the "audit" DB access, filled in by copy.
    return copy(new AuditTransactionEntry());
  }

  /** status constants **/
  /** The message has been successfully processed **/
  public static final String STATUS_COMPLETE = "COMPLETE";
  /** The message is waiting for some acknowledgement from another process **/
  public static final String STATUS_PENDING = "PENDING";
  /** An unrecoverable error has occurred **/
  public static final String STATUS_ERROR = "ERROR";
  /** An error has occurred but may be recoverable (message can be retried). **/
  public static final String STATUS_REPAIRABLE = "REPAIRABLE";
  /** Indicates that processing of the message was canceled by a user **/
  public static final String STATUS_CANCELED = "CANCELED";

  /** Indicates that processing was successful but one or more errors were recorded. **/
  public static final String STATUS_COMPLETED_WITH_ERRORS = "COMPLETED WITH ERRORS";

}

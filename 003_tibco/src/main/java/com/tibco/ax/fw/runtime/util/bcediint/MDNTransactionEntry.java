/*
 * Holds one MDN row as named columns on the inherited transaction-entry store; each getter and
 * setter reads or writes one column by name. RECORD_TIME is written as the current time plus a
 * timeout given in minutes, and MDN_OVERDUE_STATUS is limited to one character. MDNAccessImpl's
 * alert query compares against both of these columns.
 */
package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.db.TransactionEntry;
import com.tibco.ax.fw.util.B2BException;

import java.sql.Timestamp;
import java.util.Date;

public class MDNTransactionEntry extends TransactionEntry {

   static final long serialVersionUID = -1937426268620086047L;

   public MDNTransactionEntry() {
        super("MDN");
   }

   /**
    * MESSAGE_ID
    */
   public String getMessageId() {
       // Each getter casts the stored column value to its type, so a value of any other type
       // raises ClassCastException.
       return (String) getFieldValue("MESSAGE_ID");
   }

   public void setMessageID(String messageID) {
       setTransactionEntryField("MESSAGE_ID", messageID);
   }

   /**
     * PROTOCOL
     */
   public String getProtocol() {
       return (String) getFieldValue("PROTOCOL");
   }

   public void setProtocol(String protocol) {
       setTransactionEntryField("PROTOCOL", protocol);
   }

   /**
     * OPERATION_ID
     */
   public String getOperationID() {
       return (String) getFieldValue("OPERATION_ID");
   }

   public void setOperationID(String operationID) {
       setTransactionEntryField("OPERATION_ID", operationID);
   }

   /**
     * TRANSACTION_ID
     */
   public String getTransactionID() {
       return (String) getFieldValue("TRANSACTION_ID");
   }

   public void setTransactionID(String transactionID) {
       setTransactionEntryField("TRANSACTION_ID", transactionID);
   }

   /**
    * HOST_NAME
    */
   public String getHostName() {
       return (String) getFieldValue("HOST_NAME");
   }

   public void setHostName(String hostName) {
       setTransactionEntryField("HOST_NAME", hostName);
   }

   /**
    * TRADING_PARTNER
    */
   public String getTradingPartner() {
       return (String) getFieldValue("TRADING_PARTNER");
   }

   public void setTradingPartner(String tradingPartner) {
       setTransactionEntryField("TRADING_PARTNER", tradingPartner);
   }

   /**
    * MESSAGE_MIC
    */
   public String getMessageMIC() {
       return (String) getFieldValue("MESSAGE_MIC");
   }
   public void setMessageMIC(String messageMIC) {
       setTransactionEntryField("MESSAGE_MIC", messageMIC);
   }

    /**
     * MDN_OVERDUE_STATUS
     */
   public String getOverdueStatus() {

        return (String) getFieldValue("MDN_OVERDUE_STATUS");
   }

   public void setOverdueStatus(String status) throws B2BException {
         // The status must be at most one character, such as the "P" that getMDNAlerts matches; a
         // null status throws NullPointerException from length().
         if (status.length() > 1)
             throw new B2BException("Overdue status length geater than 1");

         setTransactionEntryField("MDN_OVERDUE_STATUS", status);
    }

    /**
     * RECORD_TIME
     */

   public Date getRecordDate() {

         // Throws NullPointerException if RECORD_TIME was never set; otherwise returns a plain
         // Date with the same millisecond value.
         Timestamp ts = (Timestamp) getFieldValue("RECORD_TIME");
         Date dt = new Date(ts.getTime());
         return dt;
   }

   /**
    * Stores the current time plus a timeout given in minutes as a string. The string is parsed as
    * a float and truncated, so "1.5" counts as 1 minute (60000 ms) and "30" gives 1800000 ms. A
    * null string adds no offset, so the current time is stored; a non-numeric string throws
    * NumberFormatException.
    */
   public void setRecordDate(String mdnTimeout) {

          long timeout = 0;

          if (mdnTimeout != null) {
             Float f = new Float(mdnTimeout);
             int i = f.intValue();
             // The arithmetic is done in long, so large minute values do not overflow.
             timeout = i * 60L * 1000L;
          }

          long current = (new Date()).getTime() + timeout;

          Date currentDate = new Date(current);
          Timestamp ts = new Timestamp(currentDate.getTime());
          setTransactionEntryField("RECORD_TIME", ts);
   }

}

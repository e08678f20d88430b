package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;

/**
 * Contains read methods for a single NR transaction entry
 */
public class NRLogViewTransactionEntry extends LogViewTransactionDetail {
  /**
   * create new NR log view entry
   * @throws B2BException on db error
   */
  public NRLogViewTransactionEntry()
    throws B2BException {
    // Uses the NRLOGVIEW access name in place of the LOGVIEW default.
    super( "NRLOGVIEW" );
  }

  /**
   * get value of AUX1 field in database
   * @return value of AUX1 field in database
   */
  public String getAUX1() {
    // Each AUX getter casts to String, so a non-string value throws ClassCastException.
    return (String)getFieldValue(AUX1);
  }

  /**
   * get value of AUX2 field in database
   * @return value of AUX2 field in database
   */
  public String getAUX2() {
    return (String)getFieldValue(AUX2);
  }

  /**
   * get value of AUX3 field in database
   * @return value of AUX3 field in database
   */
  public String getAUX3() {
    return (String)getFieldValue(AUX3);
  }

  /**
   * get value of AUX4 field in database
   * @return value of AUX4 field in database
   */
  public String getAUX4() {
    return (String)getFieldValue(AUX4);
  }

  /**
   * get value of AUX5 field in database
   * @return value of AUX5 field in database
   */
  public String getAUX5() {
    return (String)getFieldValue(AUX5);
  }
  
  /**
   * get signature from aux bin table
   * @return signature object
   * @throws B2BException on error
   */
  public Object getSignature() throws B2BException {
    // Loads the aux bin value from the database on every call before reading it. The key must
    // equal the one used in NRTransactionEntry.setSignature.
    dbAccess.getAuxBinMessage(this, "BC_NR_BIN_SIGNATURE");
    return getAuxBinValue("BC_NR_BIN_SIGNATURE");
  }

  /**
   * get validation certificate from aux bin table
   * @return validation certificate object
   * @throws B2BException on error
   */
  public Object getValiCert() throws B2BException {
    // Same load-then-read pattern, keyed by BC_NR_BIN_VALICERT.
    dbAccess.getAuxBinMessage(this, "BC_NR_BIN_VALICERT");
     return getAuxBinValue("BC_NR_BIN_VALICERT");
  }

  /**
   * get signing credential object from aux bin table
   * @return signing credential object
   * @throws B2BException on error
   */
  public Object getSigningCredential() throws B2BException {
    // Same load-then-read pattern, keyed by BC_NR_BIN_SIGCRED.
    dbAccess.getAuxBinMessage(this, "BC_NR_BIN_SIGCRED");
    return getAuxBinValue("BC_NR_BIN_SIGCRED");
  }

  /**
   * get encryption credential from aux bin table
   * @return encryption credential object
   * @throws B2BException on error
   */
  public Object getEncryptionCredential() throws B2BException {
    // Same load-then-read pattern, keyed by BC_NR_BIN_EDCRED.
    dbAccess.getAuxBinMessage(this, "BC_NR_BIN_EDCRED");
    return getAuxBinValue("BC_NR_BIN_EDCRED");
  }
}

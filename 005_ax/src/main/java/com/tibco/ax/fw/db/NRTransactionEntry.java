/*
 * A transaction entry created under the "nr" access name. The message ID is stored as a plain
 * field, while the signature, validation certificate and both credentials are stored as auxiliary
 * binary table entries under BC_NR_BIN_* keys.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;

/**
 * Transaction entry for NR log services.
 *
 */
public class NRTransactionEntry extends TransactionEntry {
  /**
   * Protected, so only the package or subclasses can create these entries.
   */
  protected NRTransactionEntry() throws B2BException{
    super("nr");
  }

  public void setMessageID(String messageid){
    setTransactionEntryField(MESSAGE_ID, messageid);
  }

  public void setSignature(Object signature) throws B2BException{
    setAuxBinTableEntry("BC_NR_BIN_SIGNATURE", signature);
  }

  public void setValiCert(Object valicert) throws B2BException{
    setAuxBinTableEntry("BC_NR_BIN_VALICERT", valicert);
  }

  public void setSigningCredential(Object SigningCredential) throws B2BException{
    setAuxBinTableEntry("BC_NR_BIN_SIGCRED", SigningCredential);
  }

  public void setEncryptionCredential(Object encryptionCredential) throws B2BException{
    setAuxBinTableEntry("BC_NR_BIN_EDCRED", encryptionCredential);
  }

  protected static String MESSAGE_ID = "USER_MESSAGE_ID";
}

/*
 * Keeps the summary fields of one audit transaction in the inherited field map. Each field is
 * stored under one of the string keys declared below and read back through typed getters that cast
 * the stored value. The context ID is kept apart from those fields, in mTransactionID, and is
 * either a newly generated hex UUID or the ID passed to the constructor. While NR logging is on,
 * getState and changeState work on mNRState instead of the inherited state, and
 * summaryFieldModified keeps the two in step once mNRState has left 0. clone rebuilds a separate
 * context from the current values.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;

/**
 * Audit variant of TransactionContext. While NR logging is enabled, the state is tracked
 * separately in mNRState (0 = new, 1 = active, 2 = finished).
 */
public class AuditTransactionContext extends TransactionContext implements Cloneable {

  /**
   * Keys for the summary field map. The getter and setter of each field pass the same key to
   * getFieldValue and setSummaryField, so changing a key changes what both of them read and write.
   */
  public static String PROTOCOL_NAME = "PROTOCOL_NAME";
  public static String TRANSACTION_ID = "USER_TRANS_ID";
  public static String OPERATION_ID = "OPERATION_ID";
  public static String TRADING_PARTNER_NAME = "TPNAME";
  public static String TRADING_PARTNER_DOMAIN = "TPDOMAIN";
  public static String TRADING_PARTNER_ID = "TPID";
  public static String HOST_NAME = "HOSTNAME";
  public static String HOST_DOMAIN = "HOSTDOMAIN";
  public static String HOST_ID = "HOSTID";
  public static String HOST_INITIATES = "HOST_INITIATES";

  /**
   * Keys for protocol, installation and start-date fields; STARTDATE is written as a
   * java.sql.Timestamp rather than a String.
   */
  public static String USAGE_MODE = "USAGE_MODE";
  public static String PROTOCOL_VERSION = "PROTOCOL_VERSION";
  public static String INSTALLATION_NAME = "INSTALLATION_NAME";
  public static String TIMESTAMP = "TS";
  public static String STARTDATE = "STARTDATE";
  public static String GS_TYPE = "GS_TYPE";
  public static String GS_INSTANCE_INFO = "GS_INSTANCE_INFO";

  /**
   * EXTERNAL_USER and the forty keys AUX1 to AUX40 each back one getter and setter pair further
   * down.
   */
  public static String EXTERNAL_USER = "EXTERNAL_USER";
  public static String AUX1 = "AUX1";
  public static String AUX2 = "AUX2";
  public static String AUX3 = "AUX3";
  public static String AUX4 = "AUX4";
  public static String AUX5 = "AUX5";
  public static String AUX6 = "AUX6";
  public static String AUX7 = "AUX7";
  public static String AUX8 = "AUX8";
  public static String AUX9 = "AUX9";
  public static String AUX10= "AUX10";
  public static String AUX11= "AUX11";
  public static String AUX12= "AUX12";
  public static String AUX13= "AUX13";
  public static String AUX14= "AUX14";
  public static String AUX15= "AUX15";
  public static String AUX16= "AUX16";
  public static String AUX17= "AUX17";
  public static String AUX18= "AUX18";
  public static String AUX19= "AUX19";
  public static String AUX20= "AUX20";
  public static String AUX21= "AUX21";
  public static String AUX22= "AUX22";
  public static String AUX23= "AUX23";
  public static String AUX24= "AUX24";
  public static String AUX25= "AUX25";
  public static String AUX26= "AUX26";
  public static String AUX27= "AUX27";
  public static String AUX28= "AUX28";
  public static String AUX29= "AUX29";
  public static String AUX30= "AUX30";
  public static String AUX31= "AUX31";
  public static String AUX32= "AUX32";
  public static String AUX33= "AUX33";
  public static String AUX34= "AUX34";
  public static String AUX35= "AUX35";
  public static String AUX36= "AUX36";
  public static String AUX37= "AUX37";
  public static String AUX38= "AUX38";
  public static String AUX39= "AUX39";
  public static String AUX40= "AUX40";

  public static String RESEND_USERNAME = "RESEND_USERNAME";
  /**
   * Protected key for the parent transaction ID, used in this class only by setParentID and
   * getParentID.
   */
  protected static String BC_PARENT_TRANS_ID = "PARENT_ID";

  private static final long serialVersionUID = -6481214202797204198L;

  /**
   * When true, getState and changeState use mNRState instead of the inherited state; both
   * constructors start it as false.
   */
  protected boolean mbNRLogging ;
  /**
   * Stays 0 after the no-argument constructor until changeState runs with NR logging on; while it
   * is 0, summaryFieldModified leaves it alone.
   */
  protected int mNRState;

  public AuditTransactionContext() {
    // A fresh hex UUID becomes the context ID; unlike the other constructor, this one does not
    // touch the inherited mState.
    mTransactionID = UUIDHexGenerator.newUUID();
    
    mbNRLogging = false;
    mNRState = 0;
  }

  /**
   * Creates a context for an existing transaction, already in the active state.
   *
   * @param transactionId The id of the transaction.
   */
  public AuditTransactionContext(String transactionId) {
    // The given ID is adopted as is, and both mNRState and the inherited mState start at 1.
    mTransactionID = transactionId;

    mbNRLogging = false;
    mNRState = 1;
    mState = 1;
  }

  /**
   * Protected, so only this package and subclasses can switch NR logging; clone uses this setter
   * to carry the flag over to the copy.
   */
  protected void setNRLogging(boolean bNRLogging) {
    mbNRLogging = bNRLogging;
  }

  protected boolean getNRLogging() {
    return mbNRLogging;
  }

  @Override
  protected void summaryFieldModified() {
    // The inherited handling runs first, so super.getState() below sees any state it sets. While
    // mNRState is 0 it stays 0; otherwise it takes the inherited state. For example, mNRState 1
    // with an inherited state of 2 gives mNRState 2.
    super.summaryFieldModified();
    if (mNRState != 0) {
      mNRState = super.getState();
    }
  }

  @Override
  public int getState() {
    // Because getState is overridden, any superclass code that calls getState() also gets mNRState
    // while NR logging is on.
    return (mbNRLogging)? mNRState : super.getState();
  }

  @Override
  protected void changeState() {
    // With NR logging on, states 0 and 2 both move to 1, 1 and any other value stay as they are,
    // and the inherited changeState is not called at all. With it off, only the inherited
    // transition runs.
    if (mbNRLogging) {
      if (mNRState == 1)
        return;
      else if (mNRState == 0)
        mNRState = 1;
      else if (mNRState == 2)
        mNRState = 1;
    } else
      super.changeState();
  }

  /**
   * Sets the parent of this transaction.
   */
  public void setParentID(String parentID) {
    // Kept as a summary field like the other setters' values, not in a separate member.
    setSummaryField(BC_PARENT_TRANS_ID, parentID);
  }

  /**
   * Returns the ID of the parent transaction.
   */
  protected String getParentID() {
    // Protected while the setter is public, so code outside the package can write the parent ID
    // but cannot read it back through this class.
    return (String) getFieldValue(BC_PARENT_TRANS_ID);

  }

  public String getContextID() {
    // The context ID is mTransactionID. It is separate from the USER_TRANS_ID summary field
    // handled by getTransactionID and setTransactionID.
    return mTransactionID;
  }

  public String getContextIDFieldName() {
    return "BC_TRANS_ID";
  }

  protected void setContextID(String contextID) {
    mTransactionID = contextID;
  }

  public String getProtocolName() {
    // Like the other String getters, this casts the stored value, so a non-String value under this
    // key raises ClassCastException.
    return (String) getFieldValue(PROTOCOL_NAME);
  }

  public void setProtocolName(String protocolName) {
    setSummaryField(PROTOCOL_NAME, protocolName);
  }

  public String getTPName() {
    return (String) getFieldValue(TRADING_PARTNER_NAME);
  }

  public void setTPName(String tpName) {
    setSummaryField(TRADING_PARTNER_NAME, tpName);
  }

  public String getTPDomain() {
    return (String) getFieldValue(TRADING_PARTNER_DOMAIN);
  }

  public void setTPDomain(String tpDomain) {
    setSummaryField(TRADING_PARTNER_DOMAIN, tpDomain);
  }

  public String getTPID() {
    return (String) getFieldValue(TRADING_PARTNER_ID);
  }

  public void setTPID(String tpID) {
    setSummaryField(TRADING_PARTNER_ID, tpID);
  }

  public String getTransactionID() {
    // Reads the USER_TRANS_ID field, not the context ID held in mTransactionID.
    return (String) getFieldValue(TRANSACTION_ID);
  }

  public void setTransactionID(String transactionID) {
    setSummaryField(TRANSACTION_ID, transactionID);
  }

  public String getOperationID() {
    return (String) getFieldValue(OPERATION_ID);
  }

  public void setOperationID(String operationID) {
    setSummaryField(OPERATION_ID, operationID);
  }
  
  public String getHostName() {
    return (String) getFieldValue(HOST_NAME);
  }

  public void setHostName(String hostname) {
    setSummaryField(HOST_NAME, hostname);
  }
  
  public String getHostDomain() {
    return (String) getFieldValue(HOST_DOMAIN);
  }

  public void setHostDomain(String hostDomain) {
    setSummaryField(HOST_DOMAIN, hostDomain);
  }

  public String getHostID() {
    return (String) getFieldValue(HOST_ID);
  }

  public void setHostID(String hostID) {
    setSummaryField(HOST_ID, hostID);
  }

  public String getGSType() {
    return (String) getFieldValue(GS_TYPE);
  }

  public void setGSType(String gsType) {
    setSummaryField(GS_TYPE, gsType);
  }

  public String getGSInstanceInfo() {
    return (String) getFieldValue(GS_INSTANCE_INFO);
  }

  public void setGSInstanceInfo(String gsInstanceInfo) {
    setSummaryField(GS_INSTANCE_INFO, gsInstanceInfo);
  }

  public String getExternalUser() {
    return (String) getFieldValue(EXTERNAL_USER);
  }

  public void setExternalUser(String externalUser) {
    setSummaryField(EXTERNAL_USER, externalUser);
  }
  
  public boolean getHostInitiates() {
    // setHostInitiates stores "true" or "false". Boolean.valueOf gives true only for "true" in any
    // letter case, so a null or any other value reads as false.
    String value = (String) getFieldValue(HOST_INITIATES);
    return Boolean.valueOf(value).booleanValue();
  }

  public void setHostInitiates(boolean value) {
    setSummaryField(HOST_INITIATES, String.valueOf(value));
  }

  public String getUsageMode() {
    return (String) getFieldValue(USAGE_MODE);
  }

  
  public void setUsageMode(String usageMode) {
    setSummaryField(USAGE_MODE, usageMode);
  }

  public Date getStartDate() {
    // The checks run in order. A DbAccess.DBFunction value, null or the empty string give null. A
    // java.sql.Date or Timestamp becomes a java.util.Date with the same milliseconds. Anything
    // else goes through JDBCUtil.handleOracleTS, and the result is treated as a Timestamp.
    Object startDate = getFieldValue(STARTDATE);
    if (startDate instanceof DbAccess.DBFunction) {
      return null;
    }

    if (startDate == null || startDate.equals(""))
      return null;

    if (startDate instanceof java.sql.Date)
      return new Date(((java.sql.Date) startDate).getTime());

    if (startDate instanceof java.sql.Timestamp)
      return new Date(((java.sql.Timestamp) startDate).getTime());

    try {
      // An SQLException from the conversion is printed and the method falls through to return
      // null, so callers cannot tell a failed conversion from a missing date.
      startDate = JDBCUtil.handleOracleTS(startDate);

      return new Date(((java.sql.Timestamp) startDate).getTime());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return null;
  }

  public void setStartDate(Date startDate) {
    // Stored as a java.sql.Timestamp, so a value set here takes the Timestamp branch of
    // getStartDate: 1000 ms in gives a Date of 1000 ms back. A null argument throws
    // NullPointerException here.
    setSummaryField(STARTDATE, new java.sql.Timestamp(startDate.getTime()));
  }


  public String getProtocolVersion() {
    return (String) getFieldValue(PROTOCOL_VERSION);
  }

  public void setProtocolVersion(String protocolVersion) {
    setSummaryField(PROTOCOL_VERSION, protocolVersion);
  }

  public String getInstallationName() {
    return (String) getFieldValue( INSTALLATION_NAME );
  }

  public void setInstallationName(String installationName) {
    setSummaryField(INSTALLATION_NAME, installationName);
  }

  /** Auxiliary String Data Elements **/


public String getAUX1() {
  	// Every AUXn getter and setter from here to AUX40 reads or writes the summary field under the
  	// key with the same number, using the same String cast as the other getters.
  	return (String) getFieldValue(AUX1);
}
public void setAUX1(String value) {
      setSummaryField(AUX1,value);
}
public String getAUX2() {
   	return (String) getFieldValue(AUX2);
}
public void setAUX2(String value) {
	    setSummaryField(AUX2,value);
}
public String getAUX3() {
  	return (String) getFieldValue(AUX3);
  }
  public void setAUX3(String value) {
  	setSummaryField(AUX3,value);
  }
  public String getAUX4() {
  	return (String) getFieldValue(AUX4);
  }
  public void setAUX4(String value) {
	    setSummaryField(AUX4,value);
  }
public String getAUX5() {
  	return (String) getFieldValue(AUX5);
  }
  public void setAUX5(String value) {
  	setSummaryField(AUX5,value);
  }
  public String getAUX6() {
  	return (String) getFieldValue(AUX6);
  }
  public void setAUX6(String value) {
	    setSummaryField(AUX6,value);
      }
public String getAUX7() {
  	return (String) getFieldValue(AUX7);
  }
  public void setAUX7(String value) {
  	setSummaryField(AUX7,value);
  }
  public String getAUX8() {
  	return (String) getFieldValue(AUX8);
  }
  public void setAUX8(String value) {
	    setSummaryField(AUX8,value);
}
  public String getAUX9() {
  	return (String) getFieldValue(AUX9);
  }
  public void setAUX9(String value) {
  	setSummaryField(AUX9,value);
  }
public String getAUX10() {
  	return (String) getFieldValue(AUX10);
}
public void setAUX10(String value) {
      setSummaryField(AUX10,value);
}
public String getAUX11() {
   	return (String) getFieldValue(AUX11);
}
public void setAUX11(String value) {
	    setSummaryField(AUX11,value);
}
public String getAUX12() {
  	return (String) getFieldValue(AUX12);
  }
  public void setAUX12(String value) {
  	setSummaryField(AUX12,value);
  }
  public String getAUX13() {
  	return (String) getFieldValue(AUX13);
  }
  public void setAUX13(String value) {
	    setSummaryField(AUX13,value);
  }
public String getAUX14() {
  	return (String) getFieldValue(AUX14);
  }
  public void setAUX14(String value) {
  	setSummaryField(AUX14,value);
  }
  public String getAUX15() {
  	return (String) getFieldValue(AUX15);
  }
  public void setAUX15(String value) {
	    setSummaryField(AUX15,value);
  }
public String getAUX16() {
  	return (String) getFieldValue(AUX16);
}
public void setAUX16(String value) {
      setSummaryField(AUX16,value);
}
public String getAUX17() {
   	return (String) getFieldValue(AUX17);
}
public void setAUX17(String value) {
	    setSummaryField(AUX17,value);
}
public String getAUX18() {
  	return (String) getFieldValue(AUX18);
  }
  public void setAUX18(String value) {
  	setSummaryField(AUX18,value);
  }
  public String getAUX19() {
  	return (String) getFieldValue(AUX19);
  }
  public void setAUX19(String value) {
	    setSummaryField(AUX19,value);
  }
public String getAUX20() {
  	return (String) getFieldValue(AUX20);
  }
  public void setAUX20(String value) {
  	setSummaryField(AUX20,value);
  }
  public String getAUX21() {
  	return (String) getFieldValue(AUX21);
  }
  public void setAUX21(String value) {
	    setSummaryField(AUX21,value);
  }
public String getAUX22() {
  	return (String) getFieldValue(AUX22);
}
public void setAUX22(String value) {
      setSummaryField(AUX22,value);
}
public String getAUX23() {
   	return (String) getFieldValue(AUX23);
}
public void setAUX23(String value) {
	    setSummaryField(AUX23,value);
}
public String getAUX24() {
  	return (String) getFieldValue(AUX24);
  }
  public void setAUX24(String value) {
  	setSummaryField(AUX24,value);
  }
  public String getAUX25() {
  	return (String) getFieldValue(AUX25);
  }
  public void setAUX25(String value) {
	    setSummaryField(AUX25,value);
  }
public String getAUX26() {
  	return (String) getFieldValue(AUX26);
  }
  public void setAUX26(String value) {
  	setSummaryField(AUX26,value);
  }
  public String getAUX27() {
  	return (String) getFieldValue(AUX27);
  }
  public void setAUX27(String value) {
	    setSummaryField(AUX27,value);
  }
public String getAUX28() {
  	return (String) getFieldValue(AUX28);
}
public void setAUX28(String value) {
      setSummaryField(AUX28,value);
}
public String getAUX29() {
   	return (String) getFieldValue(AUX29);
}
public void setAUX29(String value) {
	    setSummaryField(AUX29,value);
}
public String getAUX30() {
  	return (String) getFieldValue(AUX30);
  }
  public void setAUX30(String value) {
  	setSummaryField(AUX30,value);
  }
  public String getAUX31() {
  	return (String) getFieldValue(AUX31);
  }
  public void setAUX31(String value) {
	    setSummaryField(AUX31,value);
  }
public String getAUX32() {
  	return (String) getFieldValue(AUX32);
}
public void setAUX32(String value) {
      setSummaryField(AUX32,value);
}
public String getAUX33() {
   	return (String) getFieldValue(AUX33);
}
public void setAUX33(String value) {
	    setSummaryField(AUX33,value);
}
public String getAUX34() {
  	return (String) getFieldValue(AUX34);
  }
  public void setAUX34(String value) {
  	setSummaryField(AUX34,value);
  }
  public String getAUX35() {
  	return (String) getFieldValue(AUX35);
  }
  public void setAUX35(String value) {
	    setSummaryField(AUX35,value);
  }
public String getAUX36() {
  	return (String) getFieldValue(AUX36);
  }
  public void setAUX36(String value) {
  	setSummaryField(AUX36,value);
  }
  public String getAUX37() {
  	return (String) getFieldValue(AUX37);
  }
  public void setAUX37(String value) {
	    setSummaryField(AUX37,value);
  }
public String getAUX38() {
  	return (String) getFieldValue(AUX38);
}
public void setAUX38(String value) {
      setSummaryField(AUX38,value);
}
public String getAUX39() {
   	return (String) getFieldValue(AUX39);
}
public void setAUX39(String value) {
	    setSummaryField(AUX39,value);
}
public String getAUX40() {
  	return (String) getFieldValue(AUX40);
  }
  public void setAUX40(String value) {
  	setSummaryField(AUX40,value);
  }

  /**
   * Builds the copy with the no-argument constructor, whose generated UUID is then overwritten
   * with this context's ID. super.clone() is not called, so only the members copied here carry
   * over, and dbAccess is shared by reference.
   */
  public Object clone() {
    AuditTransactionContext tctx = new AuditTransactionContext();
    tctx.setNRLogging(mbNRLogging);
    tctx.mNRState = mNRState;
    tctx.mTransactionID = mTransactionID;
    tctx.dbAccess = dbAccess;
    // Hashtable.clone copies the table but not its keys and values. Adding or removing fields in
    // one context therefore leaves the other unchanged, while the stored objects themselves are
    // shared.
    tctx.setSummaryFieldMap((Hashtable) getSummaryFieldMap().clone());
    tctx.setNoWaitLog(isNoWaitLog());
    // This is the overridden getState, so with NR logging on, the copy's inherited state is set
    // from mNRState.
    tctx.setState(getState());
    return tctx;
  }


}

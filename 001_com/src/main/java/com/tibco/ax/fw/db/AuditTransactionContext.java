/*
 * Holds the summary fields of one audit transaction on top of the inherited TransactionContext
 * state handling. Typed getters and setters read and write each value through getFieldValue and
 * setSummaryField under the string keys declared at the end of the class. Booleans are stored as
 * "true"/"false" text and the start date as a Timestamp. Two ids are kept: mTransactionID is the
 * context id, reported under the BC_TRANS_ID field name, while USER_TRANS_ID holds a
 * caller-supplied id. A second state, mNRState, sits beside the inherited one: when NR logging is
 * on, getState and changeState use it instead, and summaryFieldModified keeps it in step with the
 * base state once it is non-zero.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;

/**
 *  Audit transaction context
 */
public class AuditTransactionContext extends TransactionContext implements Cloneable{

	private static final long serialVersionUID = -6481214202797204198L;
	/**
	 * When true, getState and changeState work on mNRState and leave the inherited state alone.
	 */
	protected boolean mbNRLogging;
	/**
	 * Separate state used while NR logging is on; the shown code uses 0, 1 and 2, starting at 0
	 * for a freshly generated id and 1 for a supplied one.
	 */
	protected int mNRState;
	
	/**
	 * A new context gets a freshly generated hex UUID as its context id, with NR logging off and
	 * NR state 0.
	 */
	public AuditTransactionContext(){
		super();
		mTransactionID = UUIDHexGenerator.newUUID();
		mbNRLogging = false;
		mNRState = 0;
	}
	/**
	 * Creates a context for an existing transaction id.
	 * @param txnID
	 */
	public AuditTransactionContext(String txnID) {
		super();
		mTransactionID = txnID;
		mbNRLogging = false;
		mNRState = 1;
		// The inherited state is set to the same value, so both states report 1 whichever one
		// getState reads.
		mState = mNRState;
	}	
	/**
	 * Switches which state getState and changeState use; clone calls it to carry the flag over.
	 */
	protected void setNRLogging(boolean bNRLogging){
		mbNRLogging = bNRLogging;
	}
	protected boolean getNRLogging(){
		return mbNRLogging;
	}	
	@Override
	protected void summaryFieldModified() {
		super.summaryFieldModified();
		if (mNRState != 0){
			mNRState = super.getState();
		}
	}
	@Override
	public int getState() {
		if (mbNRLogging){
			return mNRState;
		}else{
			return super.getState();
		}
	}	
	@Override
	protected void changeState(){
		// In NR mode both 0 and 2 move to 1, 1 stays 1, and any other value is left unchanged; the
		// base changeState is not called at all in this mode.
		if (mbNRLogging){
			if (mNRState == 1){
				return ;
			}else if (mNRState == 0){
				mNRState = 1;
			}else if (mNRState == 2){
				mNRState = 1;
			}
		}
		else{
			super.changeState();
		}
	}
	/**
	 * Stored as an ordinary summary field under the protected PARENT_ID key.
	 */
	public void setParentID(String sParentID){
		setSummaryField(BC_PARENT_TRANS_ID, sParentID);
	}
	protected String getParentID(){
		return (String)getFieldValue(BC_PARENT_TRANS_ID);
	}
	@Override
	public String getContextID() {
		return mTransactionID;
	}
	@Override
	public String getContextIDFieldName() {
		// Field name under which the context id is reported. It differs from the "USER_TRANS_ID"
		// key used by get/setTransactionID.
		return "BC_TRANS_ID";
	}
	@Override
	protected void setContextID(String aTransactionID) {
		mTransactionID = aTransactionID;
	}
	public String getProtocolName() {
		return (String) getFieldValue(PROTOCOL_NAME);
	}
	public void setProtocolName(String aProtocolName) {
		setSummaryField(PROTOCOL_NAME, aProtocolName);
	}
	public String getTPName() {
		return (String) getFieldValue(TRADING_PARTNER_NAME);
	}
	public void setTPName(String aTPName) {
		setSummaryField(TRADING_PARTNER_NAME, aTPName);
	}
	public String getTPDomain() {
		return (String) getFieldValue(TRADING_PARTNER_DOMAIN);
	}
	public void setTPDomain(String aTPDomain) {
		setSummaryField(TRADING_PARTNER_DOMAIN, aTPDomain);
	}
	public String getTPID() {
		return (String) getFieldValue(TRADING_PARTNER_ID);
	}
	public void setTPID(String aTPID) {
		setSummaryField(TRADING_PARTNER_ID, aTPID);
	}
	/**
	 * Reads the caller-supplied id kept in the summary fields, which is independent of the context
	 * id set in the constructors.
	 */
	public String getTransactionID() {
		return (String) getFieldValue(TRANSACTION_ID);
	}
	public void setTransactionID(String aTransactionID) {
		setSummaryField(TRANSACTION_ID, aTransactionID);
	}
	public String getOperationID() {
		return (String) getFieldValue(OPERATION_ID);
	}
	public void setOperationID(String aOperationID) {
		setSummaryField(OPERATION_ID, aOperationID);
	}
	public String getHostName() {
		return (String) getFieldValue(HOST_NAME);
	}
	public void setHostName(String aHostName) {
		setSummaryField(HOST_NAME, aHostName);
	}
	public String getHostDomain() {
		return (String) getFieldValue(HOST_DOMAIN);
	}
	public void setHostDomain(String aHostDomain) {
		setSummaryField(HOST_DOMAIN, aHostDomain);
	}
	public String getHostID() {
		return (String) getFieldValue(HOST_ID);
	}
	public void setHostID(String aHostID) {
		setSummaryField(HOST_ID, aHostID);
	}
	public String getGSType() {
		return (String) getFieldValue(GS_TYPE);
	}
	public void setGSType(String aGSType) {
		setSummaryField(GS_TYPE, aGSType);
	}
	public String getGSInstanceInfo() {
		return (String) getFieldValue(GS_INSTANCE_INFO);
	}
	public void setGSInstanceInfo(String aGSInstanceInfo) {
		setSummaryField(GS_INSTANCE_INFO, aGSInstanceInfo);
	}
	public String getExternalUser() {
		return (String) getFieldValue(EXTERNAL_USER);
	}
	public void setExternalUser(String aExternalUser) {
		setSummaryField(EXTERNAL_USER, aExternalUser);
	}
	/**
	 * The flag is kept as text, so only a case-insensitive "true" yields true. A missing value
	 * gives false, because Boolean.valueOf(null) is false.
	 */
	public boolean getHostInitiates() {
		String value = (String) getFieldValue(HOST_INITIATES);
		return Boolean.valueOf(value);
	}
	public void setHostInitiates(boolean s) {
		setSummaryField(HOST_INITIATES, String.valueOf(s));
	}
	public String getUsageMode() {
		return (String) getFieldValue(USAGE_MODE);
	}
	public void setUsageMode(String s) {
		setSummaryField(USAGE_MODE, s);
	}
	/**
	 * The start date may come back in several shapes depending on how the field was filled. Each
	 * shape is turned into a java.util.Date with the same millisecond value, or into null.
	 */
	public Date getStartDate() {
		Object d = getFieldValue(STARTDATE);
		// A DBFunction placeholder carries no date value, so null is returned.
		if (d instanceof DbAccess.DBFunction) return null; // not support DbFunction type 
		// A missing value or an empty string both count as no date.
		if (d == null || d.equals("")) return null;
        if (d instanceof java.sql.Date) {
        	return new Date(((java.sql.Date)d).getTime());
        }
		if (d instanceof Timestamp) {
			return new Date(((Timestamp)d).getTime());
		}
		// Any other type goes through the two JDBCUtil helpers in turn, and the result is then
		// cast to Timestamp. An SQLException from either helper is printed and gives null.
		try {
			d = JDBCUtil.handleOracleTS(d);
			d = JDBCUtil.handleMySQLTS(d);
			return new Date(((Timestamp)d).getTime());
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

	}
	/**
	 * The date is stored as a Timestamp built from its milliseconds; a null argument throws
	 * NullPointerException.
	 */
	public void setStartDate(Date aStartDate) {
		setSummaryField(STARTDATE, new Timestamp(aStartDate.getTime()));
	}
	public String getProtocolVersion() {
		return (String) getFieldValue(PROTOCOL_VERSION);
	}
	public void setProtocolVersion(String aProtocolVersion) {
		setSummaryField(PROTOCOL_VERSION, aProtocolVersion);
	}
	public String getInstallationName() {
		return (String) getFieldValue(INSTALLATION_NAME);
	}
	public void setInstallationName(String aInstallationName) {
		setSummaryField(INSTALLATION_NAME, aInstallationName);
	}
	
	/**
	 * AUX1 to AUX40 are forty free-form string slots, each read and written under the key of the
	 * same name. A stored value that is not a String makes the getter throw ClassCastException.
	 */
	public String getAUX1() {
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
	 * Builds the copy by hand rather than through super.clone. The copy shares dbAccess with the
	 * original but gets its own copy of the summary field map.
	 */
	@Override
	public Object clone() {
		// The default constructor generates a new UUID, which is overwritten just below with this
		// context's id.
		AuditTransactionContext tctx = new AuditTransactionContext();
		tctx.setNRLogging(mbNRLogging);
		tctx.mNRState = mNRState;
		tctx.mTransactionID = mTransactionID;
		tctx.dbAccess = dbAccess;
		// Hashtable.clone is shallow, so the two contexts share the value objects, but adding or
		// removing keys in one does not affect the other.
		tctx.setSummaryFieldMap((Hashtable)(getSummaryFieldMap().clone()));
		tctx.setNoWaitLog(isNoWaitLog());		
		// getState is called after the NR flag has been set. With NR logging on, the copy's
		// inherited state is therefore set from mNRState rather than from this context's base
		// state.
		tctx.setState(getState());
		return tctx;
	}

	/**
	 * Keys of the summary fields. They are public, static and not final, so any code can reassign
	 * them, and that changes which field every accessor uses.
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
	public static String USAGE_MODE = "USAGE_MODE";
	public static String PROTOCOL_VERSION = "PROTOCOL_VERSION";
	public static String INSTALLATION_NAME = "INSTALLATION_NAME";
	public static String TIMESTAMP = "TS";
	public static String STARTDATE = "STARTDATE";
	public static String GS_TYPE = "GS_TYPE";
	public static String GS_INSTANCE_INFO = "GS_INSTANCE_INFO";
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
	public static String AUX10 = "AUX10";
	public static String AUX11 = "AUX11";
	public static String AUX12 = "AUX12";
	public static String AUX13 = "AUX13";
	public static String AUX14 = "AUX14";
	public static String AUX15 = "AUX15";
	public static String AUX16 = "AUX16";
	public static String AUX17 = "AUX17";	
	public static String AUX18 = "AUX18";
	public static String AUX19 = "AUX19";
	public static String AUX20 = "AUX20";
	public static String AUX21 = "AUX21";	
	public static String AUX22 = "AUX22";
	public static String AUX23 = "AUX23";
	public static String AUX24 = "AUX24";
	public static String AUX25 = "AUX25";
	public static String AUX26 = "AUX26";
	public static String AUX27 = "AUX27";
	public static String AUX28 = "AUX28";
	public static String AUX29 = "AUX29";
	public static String AUX30 = "AUX30";
	public static String AUX31 = "AUX31";
	public static String AUX32 = "AUX32";
	public static String AUX33 = "AUX33";	
	public static String AUX34 = "AUX34";
	public static String AUX35 = "AUX35";
	public static String AUX36 = "AUX36";
	public static String AUX37 = "AUX37";	
	public static String AUX38 = "AUX38";
	public static String AUX39 = "AUX39";
	public static String AUX40 = "AUX40";
	
	public static String RESEND_USERNAME = "RESEND_USERNAME";	
	/**
	 * Key of the parent transaction id, reached only through setParentID and getParentID.
	 */
	protected static String BC_PARENT_TRANS_ID = "PARENT_ID";

}

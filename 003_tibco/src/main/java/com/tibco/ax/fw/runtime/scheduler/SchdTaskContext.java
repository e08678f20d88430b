/*
 * Holds one scheduler task row as a field map inherited from TransactionContext, with typed
 * getters and setters keyed by the task table's column names. The task ID is kept in the inherited
 * mTransactionID, not in the field map, and a fresh UUID hex string is assigned at construction,
 * so every new context has an ID before any setter runs. setContextID or setTaskID replace that
 * ID, for example when an existing row is loaded. Each column setter writes through
 * setSummaryField only for a non-null argument, so passing null leaves any earlier value in place
 * rather than clearing it. Getters cast whatever getFieldValue returns, so the stored value must
 * already have the getter's type.
 */
package com.tibco.ax.fw.runtime.scheduler;

import com.tibco.ax.fw.db.TransactionContext;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.io.Serializable;
import java.util.Date;

/**
 * Context information of a scheduled task.  
 *
 */
public class SchdTaskContext extends TransactionContext implements Serializable
{
	/**
	 * Explicit serial version for the Serializable contract, so Java serialization uses this fixed
	 * value instead of deriving one from the class shape.
	 */
	static final long serialVersionUID = -6267284075608324608L;
	// Column names of the scheduler task table
	public static String SCHDTASK_TASKID            = "TASKID";
	public static String SCHDTASK_PROTOCOLNAME      = "PROTOCOLNAME";
	public static String SCHDTASK_PROTOCOLVERSION   = "PROTOCOLVERSION";
	public static String SCHDTASK_INSTALLATIONNAME  = "INSTALLATIONNAME";
	public static String SCHDTASK_TASKNAME          = "TASKNAME";
	public static String SCHDTASK_TASKTYPE          = "TASKTYPE";
	public static String SCHDTASK_TASKINFO          = "TASKINFO";
	public static String SCHDTASK_HOSTNAME          = "HOSTNAME";
	public static String SCHDTASK_TPNAME            = "TPNAME";
	public static String SCHDTASK_SCHEDULERINFO     = "SCHEDULERINFO";
	public static String SCHDTASK_STATUS            = "STATUS";
	public static String SCHDTASK_NEXTSTARTTIME     = "NEXTSTARTTIME";
	/**
	 * MAXNUMTX and TXCOUNT are handled as Integer values by their accessors, while NEXTSTARTTIME
	 * and TS are handled as Date values; every other column in this list is read back as a String.
	 */
	public static String SCHDTASK_MAXNUMTX			= "MAXNUMTX";
	public static String SCHDTASK_TXCOUNT			= "TXCOUNT";
	public static String SCHDTASK_TS			    = "TS";
	/**
	 * HANDLER is shared by two accessor pairs, getTaskHandler/setTaskHandler and
	 * getHandler/setHandler, so a value written through either pair is returned by both getters.
	 */
	public static String SCHDTASK_HANDLER			= "HANDLER";
	public static String SCHDTASK_LOGID             = "LOGCONTEXTID";
	/**
	 * AUX1 through AUX40 are generic string columns; each has its own getter and setter pair
	 * further down, and all of them follow the same null-skipping rule as the named columns.
	 */
	public static String SCHDTASK_AUX1              = "AUX1";
	public static String SCHDTASK_AUX2              = "AUX2";
	public static String SCHDTASK_AUX3              = "AUX3";
	public static String SCHDTASK_AUX4              = "AUX4";
	public static String SCHDTASK_AUX5              = "AUX5";
	public static String SCHDTASK_AUX6              = "AUX6";
	public static String SCHDTASK_AUX7              = "AUX7";
	public static String SCHDTASK_AUX8              = "AUX8";
	public static String SCHDTASK_AUX9              = "AUX9";
	public static String SCHDTASK_AUX10             = "AUX10";
	public static String SCHDTASK_AUX11             = "AUX11";
	public static String SCHDTASK_AUX12             = "AUX12";
	public static String SCHDTASK_AUX13             = "AUX13";
	public static String SCHDTASK_AUX14             = "AUX14";
	public static String SCHDTASK_AUX15             = "AUX15";
	public static String SCHDTASK_AUX16             = "AUX16";
	public static String SCHDTASK_AUX17             = "AUX17";
	public static String SCHDTASK_AUX18             = "AUX18";
	public static String SCHDTASK_AUX19             = "AUX19";
	public static String SCHDTASK_AUX20             = "AUX20";
	public static String SCHDTASK_AUX21             = "AUX21";
	public static String SCHDTASK_AUX22             = "AUX22";
	public static String SCHDTASK_AUX23             = "AUX23";
	public static String SCHDTASK_AUX24             = "AUX24";
	public static String SCHDTASK_AUX25             = "AUX25";
	public static String SCHDTASK_AUX26             = "AUX26";
	public static String SCHDTASK_AUX27             = "AUX27";
	public static String SCHDTASK_AUX28             = "AUX28";
	public static String SCHDTASK_AUX29             = "AUX29";
	public static String SCHDTASK_AUX30             = "AUX30";
	public static String SCHDTASK_AUX31             = "AUX31";
	public static String SCHDTASK_AUX32             = "AUX32";
	public static String SCHDTASK_AUX33             = "AUX33";
	public static String SCHDTASK_AUX34             = "AUX34";
	public static String SCHDTASK_AUX35             = "AUX35";
	public static String SCHDTASK_AUX36             = "AUX36";
	public static String SCHDTASK_AUX37             = "AUX37";
	public static String SCHDTASK_AUX38             = "AUX38";
	public static String SCHDTASK_AUX39             = "AUX39";
	public static String SCHDTASK_AUX40             = "AUX40";
	
	
	public SchdTaskContext()
	{
		// Generates the task ID up front from a new UUID hex string, so a context built for
		// insertion already carries a unique key; setContextID or setTaskID overwrite it when the
		// ID is known.
		mTransactionID = UUIDHexGenerator.newUUID();
	}
	
	/**
	 * Only calls the inherited implementation, adding no behavior of its own; a subclass that
	 * overrides this method must still call super to keep the base state handling.
	 */
	@Override
	protected void changeState() 
	{
		super.changeState();
	}

	
	/**
	 * Reports TASKID as the column that holds the context's identifier, which is the same value
	 * that getContextID and getTaskID return from mTransactionID.
	 */
	public String getContextIDFieldName()
	{
	    return SCHDTASK_TASKID;
	}
	
	/**
	 * Context ID and task ID are one value: this setter and setTaskID both overwrite
	 * mTransactionID, and unlike the column setters they store null if null is passed.
	 */
	public void setContextID(String contextID)
	{
		mTransactionID = contextID;
	}
	
	public String getContextID()
	{
		return mTransactionID;
	}
	
	/**
	 * Writes the same mTransactionID as setContextID, so whichever of the two is called last
	 * determines the ID.
	 */
	public void setTaskID(String taskID)
	{
		mTransactionID = taskID;
	}
	
	public String getTaskID()
	{
		return mTransactionID;
	}

	public String getProtocolName()
	{
		return (String)getFieldValue(SCHDTASK_PROTOCOLNAME);
	}

	/**
	 * Null is ignored rather than stored, so a caller cannot clear PROTOCOLNAME through this
	 * method; the same rule holds for every column setter in this class.
	 */
	public void setProtocolName(String protocolName)
	{
		if (protocolName != null) {
			setSummaryField(SCHDTASK_PROTOCOLNAME, protocolName);
		}
	}
	
	public String getProtocolVersion()
	{
		return (String)getFieldValue(SCHDTASK_PROTOCOLVERSION);
	}
	
	public void setProtocolVersion(String protocolVersion)
	{
		if (protocolVersion != null) {
			setSummaryField(SCHDTASK_PROTOCOLVERSION, protocolVersion);
		}
	}

	public String getInstallationName()
	{
		return (String)getFieldValue(SCHDTASK_INSTALLATIONNAME);
	}

	public void setInstallationName(String installationName)
	{
		if (installationName != null) {
			setSummaryField(SCHDTASK_INSTALLATIONNAME, installationName);
		}
	}

	public String getTaskName()
	{
		return (String)getFieldValue(SCHDTASK_TASKNAME);
	}
	
	public void setTaskName(String taskName)
	{
		if (taskName != null) {
			setSummaryField(SCHDTASK_TASKNAME, taskName);
		}
	}
	
	public String getTaskType()
	{
		return (String)getFieldValue(SCHDTASK_TASKTYPE);
	}
	
	public void setTaskType(String taskType)
	{
		if (taskType != null) {
			setSummaryField(SCHDTASK_TASKTYPE, taskType);
		}
	}

	public String getTaskInfo()
	{
		return (String)getFieldValue(SCHDTASK_TASKINFO);
	}

	public void setTaskInfo(String taskInfo)
	{
		if (taskInfo != null) {
			setSummaryField(SCHDTASK_TASKINFO, taskInfo);
		}
	}
	
	public String getHostName()
	{
		return (String)getFieldValue(SCHDTASK_HOSTNAME);
	}
	
	public void setHostName(String hostName)
	{
		if (hostName != null) {
			setSummaryField(SCHDTASK_HOSTNAME, hostName);
		}
	}

	public String getTpName()
	{
		return (String)getFieldValue(SCHDTASK_TPNAME);
	}
	
	public void setTpName(String tpName)
	{
		if (tpName != null) {
			setSummaryField(SCHDTASK_TPNAME, tpName);
		}
	}

	public String getSchedulerInfo()
	{
		return (String)getFieldValue(SCHDTASK_SCHEDULERINFO);
	}
	
	public void setSchedulerInfo(String schedulerInfo)
	{
		if (schedulerInfo != null) {
			setSummaryField(SCHDTASK_SCHEDULERINFO, schedulerInfo);
		}
	}

	/**
	 * STATUS is a free String here; this class checks no set of allowed values before storing it.
	 */
	public String getStatus()
	{
		return (String)getFieldValue(SCHDTASK_STATUS);
	}
	
	public void setStatus(String status)
	{
		if (status != null) {
			setSummaryField(SCHDTASK_STATUS, status);
		}
	}

	/**
	 * Casts to Date, so a NEXTSTARTTIME stored as another type, such as a String, raises
	 * ClassCastException here; a missing value returns null.
	 */
	public Date getNextStartTime()
	{
		return (Date)getFieldValue(SCHDTASK_NEXTSTARTTIME);
	}
	
	public void setNextStartTime(Date nextStartTime)
	{
		if (nextStartTime != null) {
			setSummaryField(SCHDTASK_NEXTSTARTTIME, nextStartTime);
		}
	}
	
	public Date getTS()
	{
		return (Date)getFieldValue(SCHDTASK_TS);
	}
	
	/**
	 * Stores the given time under TS exactly as passed; the current clock is not read here, so the
	 * caller supplies the timestamp.
	 */
	public void setTS(Date currTime)
	{
		if (currTime != null) {
			setSummaryField(SCHDTASK_TS, currTime);
		}
	}
	
	/**
	 * Casts straight to Integer, unlike getTxnCount, so a MAXNUMTX value held as a Long would
	 * raise ClassCastException rather than being converted.
	 */
	public Integer getMaxNumTxn()
	{
		return (Integer)getFieldValue(SCHDTASK_MAXNUMTX);
	}
	
	public void setMaxNumTxn(Integer maxNumTxn)
	{
		if (maxNumTxn != null) {
			setSummaryField(SCHDTASK_MAXNUMTX, maxNumTxn);
		}
	}

	/**
	 * Accepts either Integer or Long for TXCOUNT, narrowing a Long with intValue, and returns null
	 * for a missing value or any other type such as a String. A Long of 7 comes back as 7, but a
	 * Long of 3000000000 exceeds the int range and wraps to -1294967296.
	 */
	public Integer getTxnCount()
	{
		Object value = getFieldValue(SCHDTASK_TXCOUNT);
		
		if ((value instanceof Integer))
			return (Integer)value;
		else if ((value instanceof Long))
			return new Integer(((Long)value).intValue());
		else
			return null;
	}

	
	public void setTxnCount(Integer txnCount)
	{
		if (txnCount != null) {
			setSummaryField(SCHDTASK_TXCOUNT, txnCount);
		}
	}

	/**
	 * Reads the same HANDLER column as getHandler; setTaskHandler's parameter is a handler class
	 * name, so the column holds a class name when written through that path.
	 */
	public String getTaskHandler()
	{
		return (String)getFieldValue(SCHDTASK_HANDLER);
	}
	
	public void setTaskHandler(String handlerClassName)
	{
		if (handlerClassName != null) {
			setSummaryField(SCHDTASK_HANDLER, handlerClassName);
		}
	}
	
	public String getHandler()
	{
		return (String)getFieldValue(SCHDTASK_HANDLER);
	}
	
	public void setHandler(String handler)
	{
		if (handler != null) {
			setSummaryField(SCHDTASK_HANDLER, handler);
		}
	}

	/**
	 * LOGCONTEXTID column, read as a String and written with the same rule that a null argument
	 * leaves the stored value unchanged.
	 */
	public String getLogContextID() {
		return (String)getFieldValue(SCHDTASK_LOGID);
	}
	
	public void setLogContextID(String logID)
	{
		if (logID != null) {
			setSummaryField(SCHDTASK_LOGID, logID);
		}
	}

	
	/**
	 * The auxiliary getters from here to AUX40 all cast to String, so a non-String value stored
	 * under an AUX column raises ClassCastException when read.
	 */
	public String getAux1() {
		return (String)getFieldValue(SCHDTASK_AUX1);
	}
	
	public void setAux1(String aux1)
	{
		if (aux1 != null) {
			setSummaryField(SCHDTASK_AUX1, aux1);
		}
	}
	
	public String getAux2() {
		return (String)getFieldValue(SCHDTASK_AUX2);
	}
	
	public void setAux2(String aux2)
	{
		if (aux2 != null) {
			setSummaryField(SCHDTASK_AUX2, aux2);
		}
	}

	public String getAux3() {
		return (String)getFieldValue(SCHDTASK_AUX3);
	}
	
	public void setAux3(String aux3)
	{
		if (aux3 != null) {
			setSummaryField(SCHDTASK_AUX3, aux3);
		}
	}	

	public String getAux4() {
		return (String)getFieldValue(SCHDTASK_AUX4);
	}
	
	public void setAux4(String aux4)
	{
		if (aux4 != null) {
			setSummaryField(SCHDTASK_AUX4, aux4);
		}
	}	

	public String getAux5() {
		return (String)getFieldValue(SCHDTASK_AUX5);
	}
	
	public void setAux5(String aux5)
	{
		if (aux5 != null) {
			setSummaryField(SCHDTASK_AUX5, aux5);
		}
	}	

	public String getAux6() {
		return (String)getFieldValue(SCHDTASK_AUX6);
	}
	/**
	 * From AUX6 onward the setters name their parameter aux, but they behave like the earlier
	 * ones: a non-null value goes to the matching AUX column and null leaves it unchanged.
	 */
	public void setAux6(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX6, aux);
		}
	}
	public String getAux7() {
		return (String)getFieldValue(SCHDTASK_AUX7);
	}
	public void setAux7(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX7, aux);
		}
	}
	public String getAux8() {
		return (String)getFieldValue(SCHDTASK_AUX8);
	}
	public void setAux8(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX8, aux);
		}
	}
	public String getAux9() {
		return (String)getFieldValue(SCHDTASK_AUX9);
	}
	public void setAux9(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX9, aux);
		}
	}
	public String getAux10() {
		return (String)getFieldValue(SCHDTASK_AUX10);
	}
	public void setAux10(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX10, aux);
		}
	}
	public String getAux11() {
		return (String)getFieldValue(SCHDTASK_AUX11);
	}
	public void setAux11(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX11, aux);
		}
	}
	public String getAux12() {
		return (String)getFieldValue(SCHDTASK_AUX12);
	}
	public void setAux12(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX12, aux);
		}
	}
	public String getAux13() {
		return (String)getFieldValue(SCHDTASK_AUX13);
	}
	public void setAux13(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX13, aux);
		}
	}
	public String getAux14() {
		return (String)getFieldValue(SCHDTASK_AUX14);
	}
	public void setAux14(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX14, aux);
		}
	}
	public String getAux15() {
		return (String)getFieldValue(SCHDTASK_AUX15);
	}
	public void setAux15(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX15, aux);
		}
	}
	public String getAux16() {
		return (String)getFieldValue(SCHDTASK_AUX16);
	}
	public void setAux16(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX16, aux);
		}
	}
	public String getAux17() {
		return (String)getFieldValue(SCHDTASK_AUX17);
	}
	public void setAux17(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX17, aux);
		}
	}
	public String getAux18() {
		return (String)getFieldValue(SCHDTASK_AUX18);
	}
	public void setAux18(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX18, aux);
		}
	}
	public String getAux19() {
		return (String)getFieldValue(SCHDTASK_AUX19);
	}
	public void setAux19(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX19, aux);
		}
	}
	public String getAux20() {
		return (String)getFieldValue(SCHDTASK_AUX20);
	}
	public void setAux20(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX20, aux);
		}
	}
	public String getAux21() {
		return (String)getFieldValue(SCHDTASK_AUX21);
	}
	public void setAux21(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX21, aux);
		}
	}
	public String getAux22() {
		return (String)getFieldValue(SCHDTASK_AUX22);
	}
	public void setAux22(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX22, aux);
		}
	}
	public String getAux23() {
		return (String)getFieldValue(SCHDTASK_AUX23);
	}
	public void setAux23(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX23, aux);
		}
	}
	public String getAux24() {
		return (String)getFieldValue(SCHDTASK_AUX24);
	}
	public void setAux24(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX24, aux);
		}
	}
	public String getAux25() {
		return (String)getFieldValue(SCHDTASK_AUX25);
	}
	public void setAux25(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX25, aux);
		}
	}
	public String getAux26() {
		return (String)getFieldValue(SCHDTASK_AUX26);
	}
	public void setAux26(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX26, aux);
		}
	}
	public String getAux27() {
		return (String)getFieldValue(SCHDTASK_AUX27);
	}
	public void setAux27(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX27, aux);
		}
	}
	public String getAux28() {
		return (String)getFieldValue(SCHDTASK_AUX28);
	}
	public void setAux28(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX28, aux);
		}
	}
	public String getAux29() {
		return (String)getFieldValue(SCHDTASK_AUX29);
	}
	public void setAux29(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX29, aux);
		}
	}
	public String getAux30() {
		return (String)getFieldValue(SCHDTASK_AUX30);
	}
	public void setAux30(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX30, aux);
		}
	}
	public String getAux31() {
		return (String)getFieldValue(SCHDTASK_AUX31);
	}
	public void setAux31(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX31, aux);
		}
	}
	public String getAux32() {
		return (String)getFieldValue(SCHDTASK_AUX32);
	}
	public void setAux32(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX32, aux);
		}
	}
	public String getAux33() {
		return (String)getFieldValue(SCHDTASK_AUX33);
	}
	public void setAux33(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX33, aux);
		}
	}
	public String getAux34() {
		return (String)getFieldValue(SCHDTASK_AUX34);
	}
	public void setAux34(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX34, aux);
		}
	}
	public String getAux35() {
		return (String)getFieldValue(SCHDTASK_AUX35);
	}
	public void setAux35(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX35, aux);
		}
	}
	public String getAux36() {
		return (String)getFieldValue(SCHDTASK_AUX36);
	}
	public void setAux36(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX36, aux);
		}
	}
	public String getAux37() {
		return (String)getFieldValue(SCHDTASK_AUX37);
	}
	public void setAux37(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX37, aux);
		}
	}
	public String getAux38() {
		return (String)getFieldValue(SCHDTASK_AUX38);
	}
	public void setAux38(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX38, aux);
		}
	}
	public String getAux39() {
		return (String)getFieldValue(SCHDTASK_AUX39);
	}
	public void setAux39(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX39, aux);
		}
	}
	/**
	 * AUX40 is the last auxiliary column; adding another needs a new constant plus its own getter
	 * and setter pair, since no accessor here takes a column index.
	 */
	public String getAux40() {
		return (String)getFieldValue(SCHDTASK_AUX40);
	}
	public void setAux40(String aux)
	{
		if (aux != null) {
			setSummaryField(SCHDTASK_AUX40, aux);
		}
	}
}

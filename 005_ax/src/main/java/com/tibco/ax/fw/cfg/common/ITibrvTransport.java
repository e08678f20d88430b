/*
 * Declares channel settings: a QoS type, a subject list, service and network, daemon host and
 * port, and a group of Cm and Cmq values covering name, ledger and ledger directory,
 * prerequisites, scheduler weight, heartbeat and activation, and worker weight and tasks.
 */
package com.tibco.ax.fw.cfg.common;

public interface ITibrvTransport extends IChannelInfo {

	public BCTibrvQosType getQos();

	public void setQos(BCTibrvQosType qos);

	/**
	 * Subjects come back as an array and grow one at a time through addSubject, and no remove or
	 * replace method is declared.
	 */
	public String[] getSubjects();

	public void addSubject(String value);

	public String getService();

	public void setService(String value);

	public String getNetwork();

	public void setNetwork(String network);

	public String getDaemonHost();

	public void setDaemonHost(String host);

	/**
	 * The daemon port is a String, like the host, so any numeric checks are left to the caller.
	 */
	public String getDaemonPort();

	public void setDaemonPort(String port);

	/**
	 * getDaemon, getQualifiedCMLedgerFilePath and getQualifiedCMName have no setters here, so they
	 * can only be read through this interface.
	 */
	public String getDaemon();

	public String getQualifiedCMLedgerFilePath();

	public String getQualifiedCMName();

	public String getCmName();

	public void setCmName(String cmname);

	public String getCmLedger();

	public void setCmLedger(String cmledger);

	public String getCmPrereqs();

	public void setCmPrereqs(String cmprereqs);

	public int getCmqSchedulerWeight();

	public void setCmqSchedulerWeight(int cmqschedweight);

	public int getCmqSchedulerHeartbeat();

	public void setCmqSchedulerHeartbeat(int cmqschedhrtbt);

	public int getCmqSchedulerActivation();

	public void setCmqSchedulerActivation(int cmqschedactv);

	public int getCmqWorkerWeight();

	public void setCmqWorkerWeight(int cmqworkweight);

	public void setCmLedgerFileDir(String value);

	public String getCmLedgerFileDir();

	public int getCmqWorkerTasks();

	public void setCmqWorkerTasks(int cmqworktask);

}

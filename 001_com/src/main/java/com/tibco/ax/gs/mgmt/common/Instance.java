/*
 * Holds one gateway server instance's stored status (state, saved state, fault-tolerance state,
 * alerts and token name) and wraps a JMXRemoteClient to act on that instance remotely. Each remote
 * operation opens a JMX connection to hostName and jmxPort, makes one call, and disconnects in a
 * finally block, so no connection stays open between calls. InstanceIterator builds these objects
 * from runtime-database rows and fills the status fields through the setters.
 */
package com.tibco.ax.gs.mgmt.common;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.util.B2BException;

import java.io.IOException;
import java.util.Map;

import javax.management.AttributeList;

public class Instance
{
	String state;
	String savedState; 
	String ftState;
	String jmxPort;
	String hostName;
	String types;
	String sid;
	String tokenName;//Token name of the instance
	/**
	 * Maps a GSConstants type name to its alert text; only non-empty columns are stored, so a
	 * missing key means that type has no alert.
	 */
	Map alerts;
	/**
	 * Starts as true, and no method in this class changes it.
	 */
	boolean connectionOK = true;
	JMXRemoteClient jmxclient;
	/**
	 * Stays null until fetchAttributes or setAttributeList assigns it.
	 */
	AttributeList attributeList;
	
	/**
	 * No connection is made here; the host and port are only stored until connect runs.
	 */
	public Instance(String host, String port, IRepository repo) {
		hostName = host;
		jmxPort = port;
		jmxclient = new JMXRemoteClient(repo);
		jmxclient.setbCanBeMornitoring(true);
	}
	
	/**
	 * The IOException is wrapped in a B2BException, so callers handle a single checked type.
	 */
	public void connect() throws B2BException {
		try {
			jmxclient.connect(hostName, jmxPort); 
		}
		catch (IOException e) {
			throw new B2BException("Could not establish JMX connection.", e);
		}
	}
	
	public void disconnect() throws B2BException {
		try {
			jmxclient.disconnect(); 
		}
		catch (IOException e) {
			throw new B2BException("Could not disconnect JMX connection.", e);
		}
	}
	

	/**
	 * If connect fails, the exception is thrown before the try, so no disconnect is attempted;
	 * once connected, disconnect runs even when start throws.
	 */
	public void start(String type, String gsGroup) throws B2BException {
		connect();
		try {
			jmxclient.start(type, gsGroup);
		} finally {
			disconnect();
		}
	}
	
	public void stop(String type) throws B2BException {
		connect();
		try {
			jmxclient.stop(type);
		} finally {
			disconnect();
		}
	}

	public String getRuntimeInfo(String type) throws B2BException {
		connect();
		String ret;
		try {
			ret = jmxclient.getRuntimeInfo(type);
		} finally {
			disconnect();
		}
		return ret;
	}

	public void shutdown() throws B2BException {
		connect();
		try {
			jmxclient.shutdown();
		} finally {
			disconnect();
		}
	}
	
	/**
	 * Only the "inboundReceived" attribute is requested; if the fetch throws, the earlier
	 * attributeList is kept because the assignment never happens.
	 */
	public void fetchAttributes(String type) throws B2BException {
		connect();
		try {
			attributeList = jmxclient.fetchAttributes(type,new String[] {"inboundReceived"});
		} finally {
			disconnect();
		}
	}

	public Map getAlerts() {
		return alerts;
	}

	public void setAlerts(Map alerts) {
		this.alerts = alerts;
	}

	public String getTokenName() {
		return tokenName;
	}

	public void setTokenName(String tokenName) {
		this.tokenName = tokenName;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getSavedState() {
		return savedState;
	}

	public void setSavedState(String savedState) {
		this.savedState = savedState;
	}

	public String getFtState() {
		return ftState;
	}

	public void setFtState(String ftState) {
		this.ftState = ftState;
	}

	public String getJmxPort() {
		return jmxPort;
	}

	public void setJmxPort(String jmxPort) {
		this.jmxPort = jmxPort;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public AttributeList getAttributeList() {
		return attributeList;
	}

	public void setAttributeList(AttributeList attributeList) {
		this.attributeList = attributeList;
	}

	public String getTypes() {
		return types;
	}

	public void setTypes(String types) {
		this.types = types;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}
}

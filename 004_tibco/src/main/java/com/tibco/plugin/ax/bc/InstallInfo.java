/*
 * Wraps a BCInstallationInfo and maps each protocol name to a ProtocolInfo built with a reference
 * back to this object. computeProtoNames fills that map with every installed protocol and then
 * derives a sorted name set. getProtoNames returns null until that step has succeeded.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.plugin.ax.client.BCInstallationInfo;
import com.tibco.plugin.ax.client.BCProtocolInfo;

import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

public class InstallInfo implements B2BPluginConstants {
	public InstallInfo(BCInstallationInfo ii) {
		mInstallationInfo = ii;
	}
	
	public BCInstallationInfo getInstallInfo() { 
		return mInstallationInfo; 
	}
	
	public ProtocolInfo getProtoInfo(String stdName) {
		return (ProtocolInfo) mProtocolMap.get(stdName);
	}
	
	public TreeSet getProtoNames() { return mProtocolNameList; }
	
	/**
	 * The map is replaced before filling, so a failure midway leaves it partly filled and the name
	 * set null.
	 */
	public void computeProtoNames() throws B2BException {
		mProtocolNameList = null;
		mProtocolMap = new TreeMap();
		
		try {
			Object []keys = mInstallationInfo.getProtocolNames().toArray();
			if(keys != null) { 
				for(int i=0; i<keys.length; i++) {
					addProtocol((String) keys[i], null);
				}
			}
			
			mProtocolNameList = new TreeSet(mProtocolMap.keySet());
		} catch(B2BException bex) { throw bex; }
		  catch(Exception ex) { 
				ex.printStackTrace();
				throw new B2BException("BW-BCPLUGIN-100401", ex); 
		}
	}
	
	/**
	 * An unknown name is rejected with B2BException. A known name replaces any entry already
	 * stored under it.
	 */
	public void addProtocol(String name, List selected) throws B2BException {
		try {
			BCProtocolInfo protInfo = mInstallationInfo.getProtocol(name);
			
			if(protInfo == null) {
				throw new Exception("Invalid protocol = "+name);
			}
			
			mProtocolMap.put(name, new ProtocolInfo(this, protInfo, selected));
		} catch(Exception ex) { 
			ex.printStackTrace();
			throw new B2BException("BW-BCPLUGIN-100401", ex); 
		}
	}
	
	protected BCInstallationInfo 	mInstallationInfo;
	protected TreeSet	   			mProtocolNameList;
	
	protected TreeMap 	   			mProtocolMap = new TreeMap();
}

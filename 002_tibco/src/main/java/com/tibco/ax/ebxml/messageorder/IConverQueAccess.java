/*
 * Defines the conversation-queue operations that ConverQueDBAccess implements, each keyed by
 * conversation ID.
 */
package com.tibco.ax.ebxml.messageorder;

import com.tibco.ax.fw.util.B2BException;

public interface IConverQueAccess {
	public ConverQueTransEntry[] pollConverQue(int maxEntries) throws B2BException;	
	//store(...)
	public void storeConverQueInfo(ConverQueTransEntry transEntry) throws B2BException;
	//retrieve(..)
	public ConverQueTransEntry retrieveConverQueInfo(String conversationID) throws B2BException;
	//remove(..)
	public void removeConverQueInfo(String conversationID) throws B2BException;
	
	/**
	 * In ConverQueDBAccess, -1 and null arguments leave the matching value unchanged.
	 */
	public void updateConverQue(String conversationID, int nextToTP, int lastToPP, String status, Long expiration) throws B2BException;
	
	/**
	 * In ConverQueDBAccess this inserts only when no entry exists for the ID.
	 */
	public void storeConverQueInfo(String conversationID, int nextToTP, int lastToPP, String status, Long expiration) throws B2BException;
	
	public String retrieveConverQueStatus(String conversationID) throws B2BException;
	
	/**
	 * ConverQueDBAccess returns -1 for both sequence-number lookups when no entry exists.
	 */
	public int retrieveConverQueNoNextToTP(String conversationID) throws B2BException;
	
	public int retrieveConverQueNoLastToPP(String conversationID) throws B2BException;

}

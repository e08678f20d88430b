/*
 * Receives Rendezvous messages on one listener and passes each one to registered B2BCB callbacks,
 * which are indexed first by a filter and then by a key. The listener's callback mMsgCB parses
 * each message into an MTree. receiveMessage then tries every filter, and handleKey turns each
 * filter into a key taken from the message data and invokes the matching callbacks. Registration,
 * unregistration and dispatch all change or read the same two-level map under mSubLock, so they
 * never interleave.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.sdk.MTree;
import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvCmQueueTransport;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvTransport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class BCMessageSub implements B2BPluginConstants  {
	protected Object mSubLock = new Object();
	
	/**
	 * Field initializers such as mMsgCB and mTrace run before this body, so createMsgListener
	 * already has the callback it attaches.
	 */
	public BCMessageSub(B2BaeInfo msgInfo, B2BTransport tx, HashMap rvsubs) throws B2BException {
		mTX = tx; mMsgInfo = msgInfo; mRvSubs = rvsubs;
		mMsgSub = createMsgListener();
	}
	
	TibrvListener getListener() { return mMsgSub; }
	
	protected void registerForMessage(B2BCB pCB) {
		registerForMessage("<!!FILTERALL!!>", "<!!KEYALL!!>", pCB);
	}
	
	/**
	 * Callbacks are stored as filter to TreeMap of key to ArrayList. A callback added twice is
	 * stored twice and runs twice per matching message. Calls with a null callback, or with a
	 * filter or key flagged by B2BUtil.nol, are ignored.
	 */
	protected void registerForMessage(String filter, String key, B2BCB pCB) { 
		synchronized(mSubLock) {
			if(B2BUtil.nol(filter) || 
					B2BUtil.nol(key) || pCB == null) 
				return;
					
			// Get the filter based map
			TreeMap filterMap = (TreeMap) mMsgSubs.get(filter);
			if(filterMap == null) {
				filterMap = new TreeMap();
				mMsgSubs.put(filter, filterMap);
			}
			
			// Get the list for callbacks.
			ArrayList cbList = (ArrayList) filterMap.get(key);
			if(cbList == null) {
				cbList = new ArrayList();
				filterMap.put(key, cbList);
			}
			
			// Register the callback
			cbList.add(pCB);
		}
	}
	
	public void unregisterForMessage(B2BCB pCB) {
		unregisterForMessage("<!!FILTERALL!!>", "<!!KEYALL!!>", pCB);
	}

	public void unregisterForMessage(String filter, String key) {
		unregisterForMessage(filter, key, null);
	}
	
	/**
	 * With a null callback, every callback under the key is closed and the key is dropped.
	 * Otherwise only the given callback is closed and its first occurrence removed. The filter map
	 * stays in place even when it becomes empty.
	 */
	public void unregisterForMessage(String filter, String key,
			B2BCB pCB) 
	{
		synchronized(mSubLock) {
			if(B2BUtil.nol(filter) || 
					B2BUtil.nol(key))
				return;
					
			// Get the filter based map
			TreeMap filterMap = (TreeMap) mMsgSubs.get(filter);
			if(filterMap == null) { return; }
			
			// Get the list for callbacks.
			ArrayList cbList = (ArrayList) filterMap.get(key);
			if(cbList == null) { return; }
			
			// Without a given callback, unregister
			// all the callbacks for this key.
			if(pCB == null) {
				for(int i=0; i<cbList.size(); i++) {
					B2BCB cb = (B2BCB) cbList.get(i);
					cb.close(); cb = null;
				}
				
				cbList.clear();
				
				filterMap.remove(key);
				
				return;
			}
			
			// Unregister
			pCB.close();
			cbList.remove(pCB);
			pCB = null;
		}
	}
	
	/**
	 * Here key is the filter taken from mMsgSubs. The catch-all filter maps to the catch-all key.
	 * Any other filter is passed with the message data to getValueForKey, and the result becomes
	 * the lookup key. Callbacks under "*" run first, then those under the exact key: for a filter
	 * yielding "42", the lists at "*" and "42" both run. Returns true when at least one callback
	 * ran.
	 */
	protected boolean handleKey(TibrvEventData med, String key, TreeMap keyMap) 
		throws B2BException 
	{
		if(keyMap.size() == 0) { 
			return false; 
		}
		
		if("<!!FILTERALL!!>".equals(key))
			key = "<!!KEYALL!!>";
		else {
			key = (String) mMsgInfo.getValueForKey(med.mData, key);
		}
		
		// A message with no value for this filter is not handled by this filter only; other
		// filters still get their turn.
		if(B2BUtil.nol(key)) { 
			if (mTrace.isDebug()) {
				mTrace.debug("BC Subscriber was not found "+
						"for message with id '"+med.mMsg.hashCode()+
						"'."); 
			}
			return false; 
		}
		
		ArrayList all = new ArrayList();
		ArrayList cbListWild = (ArrayList) keyMap.get("*");
		ArrayList cbList = (ArrayList) keyMap.get(key);
		
		// Support '*' for key match.
		if(cbListWild != null) {
			if(cbListWild != null)
				all.addAll(cbListWild);
			
			if(cbList != null) {
				all.addAll(cbList);
			}
			
			cbList = all;
		}
		
		if(cbList == null || cbList.size() == 0 ) {
			return false;
		}
		
		for(int i=0; i<cbList.size(); i++) {
			B2BCB cb = (B2BCB) cbList.get(i);
			
			cb.onMsg(med);
		}
		
		return true;
	}
	
	/**
	 * Every filter is tried even after one matches, so a single message can reach callbacks under
	 * several filters. Callbacks run while mSubLock is held.
	 */
	protected boolean receiveMessage(TibrvEventData med) throws B2BException {
		if(!med.isRelevantEvent(mMsgInfo.getSubject())) {
			if (mTrace.isDebug()) {
				mTrace.debug("BC Subscriber was not found "+
						"for message with id '"+med.mMsg.hashCode()+
						"'."); 
			}
			return false; 
		}
			
		boolean yes = false;
		synchronized(mSubLock) {
			Iterator itr = mMsgSubs.entrySet().iterator();
			while(itr.hasNext()) {
				Map.Entry ent = (Map.Entry) itr.next();
				String key = (String) ent.getKey();
				TreeMap map = (TreeMap) ent.getValue();
				
				if(handleKey(med, key, 
						map)) 
				{
					yes = true;
				}
			}
			
			return yes;
		}
	}
	
	/**
	 * A smart listener already held by the transport is reused as is. Certified transports get a
	 * TibrvCmListener on the generic subject, with explicit confirmation unless auto-confirm is
	 * on. Other transports get a plain TibrvListener on the specific subject.
	 */
	protected TibrvListener createMsgListener() throws B2BException {
		TibrvTransport rv = mTX.getSub();
		TibrvListener listener = null;
		
		if(mMsgInfo.madeSmart()) {
			TibrvListener reglist = mTX.getSmartListener(mMsgInfo);
			if(reglist != null) { return reglist; }
		}

		try {
			if (rv instanceof TibrvCmTransport ||
				rv instanceof TibrvCmQueueTransport
			) {
				String subject = mMsgInfo.getGenericSubject();
				
				listener = new TibrvCmListener(mTX.getQ(),
						mMsgCB,
						(TibrvCmTransport) rv, subject, null);
					
				if (!mTX.getAutoConfirm()){
					((TibrvCmListener) listener).setExplicitConfirm();
				}
				
		        if (mTrace.isDebug()) {
		        	TibrvTransport t = listener.getTransport();
		        	String tt = (t instanceof TibrvCmQueueTransport) ?
		        			"CMQ" : "CM";
		        				
		        	mTrace.debug(tt + " listener is created on '"+
		        		listener.getSubject()+"'."); 
		        }
			} else {				
				listener = new TibrvListener(mTX.getQ(),  
					  	  mMsgCB, 
					  	  rv, 
						  mMsgInfo.getSubject(), 
						  null);
				
		        if (mTrace.isDebug()) {
		        	mTrace.debug("Reliable RV Listener is created on '"+
			        		mMsgInfo.getSubject()+"'."); 
		        }
			}
		} catch(TibrvException nex) { 
			mTrace.debug("Error during creating listener '"+
					mMsgInfo.getSubject()+
					"'. Releasing transport...");
			
			if(rv != null) rv.destroy();
			mTX.stop();
			
			throw new B2BException("BW-BCPLUGIN-100601", nex); 
		}
		
		return listener;
	}
	
	/**
	 * Runs on whichever thread dispatches the listener's queue. A message without an MTree under
	 * "^data^" is rejected. That rejection, like any other exception, is printed and swallowed
	 * here.
	 */
	public TibrvMsgCallback mMsgCB = new TibrvMsgCallback(){  
		public void onMsg(TibrvListener l, TibrvMsg msg)  { 
			if (mTrace.isDebug()) {
				mTrace.debug("Message received on subject '"+l.getSubject()+
						"' with id '"+msg.hashCode()+"': "+msg); 
			}
			boolean yes = false;
			
			try {
				MTree tree = new MTree("", msg);
				
				Object data = tree.getValue("^data^");
				
				if(data == null || !(data instanceof MTree)) {
					mTrace.debug("Malformed message on eventsource '"+
							mMsgInfo.getName()+"' with id '"+msg.hashCode()+"'.");
					throw new B2BException("BW-BCPLUGIN-100301", mMsgInfo.getName());
				}
				
				yes = receiveMessage(new TibrvEventData(l, msg, tree));
				
				if (mTrace.isDebug()) {
					if(yes) mTrace.debug("Message dispatched successfully with id '"+msg.hashCode()+"'."); 
					else mTrace.debug("Message ignored with id '"+msg.hashCode()+"'."); 
				}
			} catch(Exception ex) { ex.printStackTrace(); }
		}  
	};
	
	protected B2BaeInfo  	mMsgInfo;
    protected B2BTransport  mTX;
	protected TibrvListener mMsgSub;
    /**
     * Filter string to TreeMap of key to ArrayList of B2BCB, guarded by mSubLock.
     */
    protected HashMap 		mMsgSubs = new HashMap();
	protected HashMap		mRvSubs;
	
	protected B2BTracer 	mTrace = B2BTracer.getTracer();
}

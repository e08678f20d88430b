/*
 * Polls two database queues used for ebXML message ordering, removes or expires their entries, and
 * at startup can launch background jobs that refresh security tokens. onInit gets both queue
 * access handles and, if any host profile turns on automatic token update, builds a class loader
 * from the SDK jars and starts one thread per qualifying host. Each onPollEvent first removes
 * polled conversation entries, then marks message entries still "Waiting" as "Timeout" and runs
 * error handling for each one. It returns the next delay in seconds. onCleanup drops the handles
 * and, if a token timer exists, cancels it and clears the static init flag.
 */
package com.tibco.ax.ebxml.messageorder;

import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.db.BadDBConnectionException;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.poller.Poller;
import com.tibco.ax.fw.runtime.poller.PollerConfigurationError;
import com.tibco.ax.fw.runtime.poller.PollerRuntimeException;
import com.tibco.ax.fw.saml.sbr.SBRClassLoader;
import com.tibco.ax.fw.saml.sbr.SBRSAMLUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;

public class MessageOrderPoller extends Poller implements RuntimeConstants {
	private static final long serialVersionUID = 901962942493215330L;
	/**
	 * Both queue handles are set in onInit and cleared in onCleanup; onPollEvent skips a queue's
	 * section while its handle is null.
	 */
	private IConverQueAccess mConverQueAccess;
    private IMsgQueAccess mMsgQueAccess;
    /**
     * Prefixes for the log and advisory text; the full cause chain of the exception is appended to
     * them.
     */
    private String mDbConnErrStr = "MessageOrder Poller: DB connection failure, details: ";
    private String mDbErrorStr = "MessageOrder Poller: DB Access related error, details: ";
    /**
     * Cap on queue entries fetched per poll, returned unchanged by getMaxMsgPerPoll.
     */
    private static final int DEFAULT_POLL_MAX_MSG_PER_POLL = 500;
    /**
     * In milliseconds; getPollingInterval divides by 1000, so this default becomes 300 seconds.
     */
    private static final int DEFAULT_MSG_ORDER_POLL_INTERVAL = 300000;
    /**
     * Returned by isEnabled; nothing in this class changes it, so each section runs whenever its
     * handle is set.
     */
    private boolean wasEnabled = true;
    /**
     * Fetched on first use in getPollingInterval, then cached for later polls.
     */
    private IConfigReader configReader;
    
    /* (non-Javadoc)
     * @see com.tibco.ax.fw.runtime.poller.Poller#onCleanup()
     */
    protected void onCleanup() {
    	mConverQueAccess = null;
    	mMsgQueAccess = null;
        // timer and isInitTimer are static, so this stops token refresh for every instance. It
        // also lets a later onInit set it up again.
        if (timer != null) {
        	timer.cancel();
        	timer.purge();
        	timer = null;
        	isInitTimer = false;
        }
    }
    
    /* (non-Javadoc)
     * @see com.tibco.ax.fw.runtime.poller.Poller#onError(com.tibco.ax.fw.runtime.poller.PollerRuntimeException, com.tibco.ax.fw.util.BCTrace)
     */
    protected long onError(PollerRuntimeException ex, BCTrace trace) {
    	// Logs the error and raises an advisory, then returns the configured interval so the next
    	// poll waits the normal delay.
    	final String errorMsg = "Runtime exception occured in MessageOrderPoller, " + ex.getMessage();
        trace.error(errorMsg);
        sendPollerAdvisory(errorMsg, trace);
        return getPollingInterval(trace);
    }
    
    /**
     * Static guard so the token-refresh setup in onInit runs once per class, not once per poller
     * instance.
     */
    private static volatile boolean isInitTimer = false;
    /**
     * Set in onInit before startSDKTheadToUpdateToken runs. The token threads use it to load the
     * task class and as their context class loader.
     */
    private SBRClassLoader sbrClassLoder;
    
    /**
     * Walks the host profiles and skips any host that is inactive, has no ebMS3 protocol, or whose
     * token-update property is missing or "false" in any case. Any other value lets the host
     * through. Each remaining host gets its own thread that loads the SDK timer task by
     * reflection, fetches a first token, and schedules the task on the shared timer.
     */
    @SuppressWarnings("unchecked")
	private void startSDKTheadToUpdateToken(final BCTrace trace) {
    	//start SDK thread to update security token
    	trace.info("MessageOrderPoller:startSDKTheadToUpdateToken Start Automatically Update Security Token service ...");
		//get host profiles map
		Map<String, IParticipant> hosts=RuntimeBootstrap.sGetInstance().getConfigHandle().getPProfileStore().getHostProfiles();		
		// No host map means no threads are started.
		if(hosts==null) return;	
		for(IParticipant host : hosts.values()){
			//for each active host with automatic security token update enabled, start thread.
			try{
					if (!host.isActive()) continue;				
					final IEnabledProtocol ebms3Protocol = host.getEnabledProtocolByName("ebMS3");
					
					if(ebms3Protocol==null)	continue;	
					
					IPropertyValue value = ebms3Protocol.getPropertyByName("SAML.atoSBRAutoUpdateSecurityToken");
					if(value==null ||value.getValue().toString().equalsIgnoreCase("false")) continue;	//if not checked, not update token
							
					final String hostName=host.getName();				
					trace.info("MessageOrderPoller:startSDKTheadToUpdateToken Start Automatically Update Security Token service for Host: " + host);
				
					// Token work runs on its own thread, so a slow token fetch does not hold up
					// onInit.
					Thread thread = new Thread(new Runnable(){
						public void run() {			
							try{
								//start Update Timer service
								Class clazz = sbrClassLoder.loadClass("com.tibco.ax.fw.saml.sbr.BCSTMUpdateTimerTask");
								Constructor<?> constructor = clazz.getConstructor(new Class[]{String.class});
								Object taskObj = constructor.newInstance(new Object[]{hostName});
								
								//get shedule interval
								Method ttfMethod = clazz.getMethod("getMinutesTimeToLive");
								Object ttl = ttfMethod.invoke(taskObj, null);
								
								Method expireMethod = clazz.getMethod("getMinutesBeforeExpires");
								Object expire = expireMethod.invoke(taskObj, null);										
							
								// Refresh ahead of expiry: a 60-minute time to live with 5 minutes
								// before expiry gives a 55-minute period. Both values are read
								// through toString and then parsed as long.
								long period = Long.parseLong(ttl.toString()) - Long.parseLong(expire.toString());
								
								trace.debug("update STS token every " + period +" minutes");
								//initiate token before scheduling timer class
								Method initTokenMethod = clazz.getMethod("getAndSaveToken");
								// A token is fetched now, so one exists before the first scheduled
								// run, which comes one full period later.
								initTokenMethod.invoke(taskObj, null);
								
								//activate timer thread
								synchronized (MessageOrderPoller.class) {
								if (timer == null) {
									timer = new Timer();
								}
								// Minutes to milliseconds: 55 becomes 3,300,000 ms for both the
								// first delay and the repeat. The task must be a TimerTask, or the
								// cast fails. Timer rejects a negative delay or a period that is
								// not positive; the catch below handles that.
								timer.schedule((TimerTask)taskObj, period*60*1000, period*60*1000);	
								}
								
							}catch(Throwable e){
								trace.info("MessageOrderPoller:startSDKTheadToUpdateToken Start Automatically Update Security Token service failed!");
								trace.error(e);
							}
						}
					});
					
				thread.setName("Auto_Update_S_T_S_For_"+host);
				// Code in the SDK that looks up classes through the context loader will find the
				// SDK jars.
				thread.setContextClassLoader(sbrClassLoder);
				thread.start();
			}catch(Exception e){ e.printStackTrace(); }	
			//if one host's enable failed, don't affect other hosts' enable		
		}
	}
    
    /* (non-Javadoc)
     * @see com.tibco.ax.fw.runtime.poller.Poller#onInit(com.tibco.ax.fw.util.BCTrace)
     */
    protected void onInit(BCTrace trace) throws PollerConfigurationError {
    	//Initialize ConversationOrder Database Services
    	mConverQueAccess =  (IConverQueAccess)DbAccessFactory.getDbAccessHandle("ConversationQueueEBXML");
    	//Initialize MessageOrder Database Services
    	mMsgQueAccess =  (IMsgQueAccess)DbAccessFactory.getDbAccessHandle(IMsgQueConstants.MSG_QUEUE_NAME);
    	
    	//start SDK thread to query and update security token
    	try {
    		// Scans every host first; the jar loading and thread startup below happen only if some
    		// host has the property set to true.
    		boolean needAutoUpdateToken = needAutoUpdateToken();
    		URL []urls=null;

			if(needAutoUpdateToken){
				if(!isInitTimer){
					// The flag is set before setup, so it stays true even if the steps below fail.
					// Only onCleanup clears it, and only when a timer exists.
					isInitTimer = !isInitTimer;
					 
					// Adds text/plain and text/xml content handlers, but only when the default
					// command map is a MailcapCommandMap.
					CommandMap mimeMap = CommandMap.getDefaultCommandMap();
					if (mimeMap instanceof MailcapCommandMap) {
						MailcapCommandMap mc = (MailcapCommandMap) mimeMap; 
						mc.addMailcap("text/plain;;x-java-content-handler=com.tibco.ax.fw.mime.DefaultTextHandler"); 
				        mc.addMailcap("text/xml;;x-java-content-handler=com.tibco.ax.fw.mime.DefaultTextHandler"); 
					}
					
					trace.info("MessageOrderPoller:onInit Initialize Automatically Update Security Token service ...");
					//get ATO sDK classpath					
					List<File> files = new ArrayList<File>();	
					
					// A missing classpath property makes toString throw; the outer catch logs that
					// and token refresh is skipped.
					Object atoSbrClasspath=SBRSAMLUtil.getEBProtocolProperty("ebms3.ato.sbr.sdk.classpath");
					//load the SDK jars found on that classpath
					files.addAll(SBRSAMLUtil.loadJarsFromURI(atoSbrClasspath.toString()));
					
					//convet file array to urls
					int s = files.size();
					trace.debug("ATO/SBR jar number: "+s);
					
					// With no jars found, the token service is only logged as failed and no
					// threads start.
					if(s > 0){
						urls = new URL[s];
						for(int i=0;i<s;i++){
							try {
								// A file whose URL is malformed leaves its array slot null and the
								// loop goes on.
								urls[i] = files.get(i).toURI().toURL();
								trace.info("MessageOrderPoller:onInit class load: "+urls[i]);
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
						}
						
						trace.info("MessageOrderPoller:onInit class load total: "+urls.length);
						// The current context loader becomes the parent of the SDK class loader.
						ClassLoader cl = Thread.currentThread().getContextClassLoader();
						//with it, create SBRClassLoader
						sbrClassLoder =  SBRClassLoader.getInstance(urls,cl);
						
						//start SDK thread to update security token
						startSDKTheadToUpdateToken(trace);
						
						// Puts the loader captured before setup back as this thread's context
						// loader.
						Thread.currentThread().setContextClassLoader(cl);
					}else{
						trace.info("MessageOrderPoller:onInit Initialize Automatically Update Security Token service failed by The ATO/SBR SDK classpath! ");
					}
				}
			}else {
				trace.info("MessageOrderPoller:onInit Not enable Automatically Update Security Token service! ");
			}
		} catch (Throwable e) {
			e.printStackTrace();
			trace.error(e);
		}
	}

    
    /**
     * Returns true at the first host whose ebMS3 property parses as true; Boolean.parseBoolean
     * accepts only "true", in any case. A host without ebMS3 or without the property throws a
     * NullPointerException, which is swallowed, and the next host is checked. This check does not
     * look at whether a host is active.
     */
    private boolean needAutoUpdateToken() {
		/**
		 * get all host profiles
		*/
		Map<String, IParticipant> hosts=RuntimeBootstrap.sGetInstance().getConfigHandle().getPProfileStore().getHostProfiles();
			
		for(IParticipant host : hosts.values()){
			try{
				Map properties = host.getEnabledProtocolByName("ebMS3").getProperties();
				Object isChecked = properties.get("SAML.atoSBRAutoUpdateSecurityToken");
				
				if(!Boolean.parseBoolean(isChecked.toString()))
					continue;
				else
					return true;
			}catch(Exception e){
			}
		}
		
		return false;
	}

	/* (non-Javadoc)
     * @see com.tibco.ax.fw.runtime.poller.Poller#onPollEvent(com.tibco.ax.fw.util.BCTrace)
     */
    protected long onPollEvent(BCTrace trace) {
    	// 300 seconds is returned only when both handles are null; otherwise the configured
    	// interval replaces it.
    	long pollInterval = 300; 
    	//Update Conversation Queue Information
    	if (mConverQueAccess != null) {
    		// The interval is read from configuration on every poll, so a changed setting applies
    		// on the next cycle.
    		pollInterval = getPollingInterval(trace);
    	    if (isEnabled(trace)) {
    	    	ConverQueTransEntry[] converQues = null;
    	    	
    	    	try {
    	    		converQues = mConverQueAccess.pollConverQue(getMaxMsgPerPoll(trace));
    	    	} catch (BadDBConnectionException e) {
				  String errorMsg = mDbConnErrStr +
						MiscUtil.extractFullCause(e);
					trace.error(errorMsg);
					trace.trace(e);
					sendPollerAdvisory(errorMsg, trace);
					// A failed fetch returns at once, so the message-queue section is also skipped
					// this cycle.
					return pollInterval;
    	    	} catch (B2BException e) {
    	    		String errorMsg = mDbErrorStr +
    						MiscUtil.extractFullCause(e);
    					trace.error(errorMsg);
    					trace.trace(e);
    					sendPollerAdvisory(errorMsg, trace);
    					return pollInterval;
				}
    	    	// Each polled conversation is removed by its ID; if one removal fails, it is
    	    	// logged and the loop goes on to the next.
    	    	for(int i=0;i<converQues.length;++i) {
    	    		ConverQueTransEntry transDetail = converQues[i];             
    	    		String converID = transDetail.getConversationID();
    	    		try {
    	    			mConverQueAccess.removeConverQueInfo(converID);
    	    		} catch (B2BException e) {
    	    			 String errorMsg = mDbConnErrStr +
    					  MiscUtil.extractFullCause(e);
    					trace.error(errorMsg);
    					trace.trace(e);
    					sendPollerAdvisory(errorMsg, trace);
    	    		}
    	    	}
    	    	if (trace.isDebug()) {
    				trace.debug("MessageOrder Poller completed. Next poll is expected in " +
    					pollInterval + " seconds.");
    			}
    	    } else {
    	    	if (trace.isDebug()) {
    				trace.debug("MessageOrder Poller not enabled. Next poll is expected in " +
    					pollInterval + " seconds.");
    			}
    	    }
    	}
    	
    	// Update Message Queue Information
    	if (mMsgQueAccess != null) {
    		pollInterval = getPollingInterval(trace);
    	    if (isEnabled(trace)) {
    	    	MsgQueTransEntry[] msgQues = null;
    	    	try {
    	    		msgQues = mMsgQueAccess.pollMsgQue(getMaxMsgPerPoll(trace));
    	    	} catch (BadDBConnectionException e) {
				  String errorMsg = mDbConnErrStr +
						MiscUtil.extractFullCause(e);
					trace.error(errorMsg);
					trace.trace(e);
					sendPollerAdvisory(errorMsg, trace);
					return pollInterval;
    	    	} catch (B2BException e) {
    	    		String errorMsg = mDbErrorStr +
    						MiscUtil.extractFullCause(e);
    					trace.error(errorMsg);
    					trace.trace(e);
    					sendPollerAdvisory(errorMsg, trace);
    					return pollInterval;
				}
    	    	// Only entries with status "Waiting" (any case) are acted on; entries with any
    	    	// other status are left as they are.
    	    	for(int i=0;i<msgQues.length;++i) {
    	    		MsgQueTransEntry transDetail = msgQues[i];
    	    		
    	    		String converID = transDetail.getConversationID();
    	    		String seqNO = transDetail.getSeqNO().toString();
    	    		String msgType = transDetail.getMsgType();
    	    		String msgStatus = transDetail.getStatus();
    	    		try {
    	    			if (msgStatus.equalsIgnoreCase("Waiting")) {
    	    				// The sequence number's text is parsed back to int for the update.
    	    				mMsgQueAccess.updateMsgQue(converID, Integer.parseInt(seqNO),
    	    						msgType, "Timeout");
    	    				
    	    				// Runs only after the status update succeeds; if the update throws,
    	    				// the catch below logs it and this entry gets no handling.
    	    				handleTimeoutMessage(transDetail, trace); 
    	    			}
    	    		} catch (B2BException e) {
    	    			 String errorMsg = mDbConnErrStr +
    					  MiscUtil.extractFullCause(e);
    					trace.error(errorMsg);
    					trace.trace(e);
    					sendPollerAdvisory(errorMsg, trace);
    	    		}
    	    	}
    	    	if (trace.isDebug()) {
    				trace.debug("MessageOrder Poller completed. Next poll is expected in " +
    					pollInterval + " seconds.");
    			}
    	    } else {
    	    	if (trace.isDebug()) {
    				trace.debug("MessageOrder Poller not enabled. Next poll is expected in " +
    					pollInterval + " seconds.");
    			}
    	    }
    	}
    	
		// Holds the interval read most recently, from the message-queue section when that handle
		// is set.
		return pollInterval;
    }
    
    /**
     * Reads "ebxml.sequence.pollInterval" in milliseconds from the ebXML protocol properties and
     * falls back to 300000 when the value is missing or not positive. Integer division to seconds
     * truncates, so 90500 becomes 90.
     */
    private long getPollingInterval(BCTrace trace) {
    	if (configReader == null) {
    		configReader = RuntimeBootstrap.sGetInstance().getConfigHandle().getReader("ebXML");	
    	}
    	Map pprops = configReader.getProtocolProperties("ebXML");
    	long intervalMillsSecond = EBXMLUtil.sGetInt(pprops.get("ebxml.sequence.pollInterval"), DEFAULT_MSG_ORDER_POLL_INTERVAL);
    	
    	if (intervalMillsSecond <= 0) intervalMillsSecond = DEFAULT_MSG_ORDER_POLL_INTERVAL;
    	
    	long interval = intervalMillsSecond / 1000;
    	
    	return interval;
    }
    
    private boolean isEnabled(BCTrace trace) {
    	return wasEnabled;
    }
    
    private int getMaxMsgPerPoll(BCTrace trace) { 
    	return DEFAULT_POLL_MAX_MSG_PER_POLL; 
    }
    
    /**
     * Rebuilds the stored message context from the queue entry and removes its
     * duplicate-transaction entry. It then sends an error advisory and a responder or
     * acknowledgement, both with the error code and text for key EBXML-173618, and writes an ERROR
     * audit record. The casts require ebXML inbound and transaction contexts. A B2BException is
     * logged and raised as a poller advisory; other exceptions pass to the caller.
     */
    private void handleTimeoutMessage(final MsgQueTransEntry msgEntry,
			BCTrace trace) {
    	try{
    		QueueMsgContext queueMsgContext = mMsgQueAccess.retrieveQueueMsgContext(msgEntry);
    		MessageContext mMessageContext= queueMsgContext.getMsgContext(); 
    		
    		EBXMLTransactionContext trContext = (EBXMLTransactionContext)mMessageContext.getCurrentTransactionContext();
			// remove transaction entry
    		trContext.removeDuptransactionEntry(trace);		
    		
			// send error advisory
			String errorCode = EBXMLUtil.getErrorCode("EBXML-173618");
			String errorMsg = EBXMLUtil.getErrorDescription("EBXML-173618", null);
			
    		EBXMLUtil.sIBSendErrorAdvisory((IBMessageContext)mMessageContext, errorCode, errorMsg, null, null, trace);
        	EBXMLUtil.sendResponderOrAckForError(errorCode, errorMsg, mMessageContext, trContext, null, trace);
        	 
        	// The aux fields must be set before auditLog so the audit record includes them.
        	String state = getState(mMessageContext);
        	boolean hostInitiates = getHostInitiates(mMessageContext);
        	setAuditAuxFields(mMessageContext);
        	EBXMLUtil.auditLog(mMessageContext, state, "ERROR", errorMsg, 
        			null, null, null,
        			((EBXMLIBMsgContext)mMessageContext).getSequenceNo()+"", hostInitiates, trace);  
    	} catch (B2BException e) {
	       String errorMsg = mDbErrorStr
			+ MiscUtil.extractFullCause(e);
			trace.error(errorMsg);
			trace.trace(e);
			sendPollerAdvisory(errorMsg, trace);
    	}
	}
    
    /*audit state for the timed-out message: request sent to partner unless the host initiated the transaction*/
	private String getState(MessageContext messageContext){
		// The two checks are complementary: a transaction the host did not initiate yields
		// REQUEST_SENT_TO_PP, and one the host initiated yields RESPONSE_SENT_TO_PP.
		String msgType = null;
		if(!((EBXMLTransactionContext) messageContext.getCurrentTransactionContext()).isHostInitiated()) msgType = "RESPONDER.REQUEST";
		if(((EBXMLTransactionContext) messageContext.getCurrentTransactionContext()).isHostInitiated()) msgType = "INITIATOR.RESPONSE";
		
		if (msgType.equalsIgnoreCase("RESPONDER.REQUEST")) 
			return "REQUEST_SENT_TO_PP";
		else
			return "RESPONSE_SENT_TO_PP";
	}
    
    private void setAuditAuxFields (MessageContext mMessageContext){
        // The aux fields are filled only when the transaction context, audit context and audit
        // entry are all present; otherwise the entry is left unchanged. aux2 gets the closure,
        // aux3 the action, aux4 the service and aux5 the CAP id.
        if(mMessageContext.getCurrentTransactionContext() != null && mMessageContext.getAuditContext() != null && mMessageContext.getAuditEntry() != null){
			mMessageContext.getAuditEntry().setAux2(((EBXMLTransactionContext)mMessageContext.getCurrentTransactionContext()).getClosure());
        	mMessageContext.getAuditEntry().setAux3(((EBXMLIBMsgContext)mMessageContext).getAction());
        	mMessageContext.getAuditEntry().setAux4(((EBXMLIBMsgContext)mMessageContext).getService());
        	mMessageContext.getAuditEntry().setAux5(((EBXMLIBMsgContext)mMessageContext).getCAPId());
   		}
	}

	private boolean getHostInitiates(MessageContext mMessageContext){
   		boolean hostInitiates = false;
		// A null context gives false; otherwise the result is the transaction's host-initiated
		// flag.
		if(mMessageContext != null && ((EBXMLTransactionContext)((IBMessageContext)mMessageContext).getCurrentTransactionContext()).isHostInitiated()) hostInitiates = true;
   			
    	return hostInitiates;
	}

	
	/**
	 * Static and shared by all instances and token threads. It is created on first need under the
	 * class lock and cancelled and set to null in onCleanup.
	 */
	private static Timer timer;
}

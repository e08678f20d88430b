/*
 * Runs a request-send activity over either a Rendezvous or a JMS transport, chosen by whichever of
 * mRvTransport or mJMSTransport is set. Configuration (onSetConfigParms, getInputClass,
 * getOutputClass) fixes the request and response params and their schemas. eval encodes the input,
 * stamps a transaction or closure id, may register a reply listener and suspend the job, and then
 * sends. A reply reaches the activity controller through B2BReplyCBImpl, and postEval removes the
 * listener and decodes the reply through buildSyncResponse. Per-job state is kept in mSyncID
 * (listener registrations) and mRecovery (ids restored by onRestart), both keyed by
 * ProcessContext.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.core.CheckpointActivity;
import com.tibco.pe.core.Groupable;
import com.tibco.pe.errors.CommonCode;
import com.tibco.pe.plugin.ActivityController;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ConfigError;
import com.tibco.pe.plugin.ConfigErrorsHelper;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.pe.plugin.ProcessDefinitionContext;
import com.tibco.plugin.ax.bc.transports.jms.BCJMSCallback;
import com.tibco.plugin.ax.bc.transports.jms.JMSEventData;
import com.tibco.sdk.MTree;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.SmElement;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.jms.Message;

public class B2BSendRequestActivity extends B2BActivityBase implements Groupable
{
	public B2BSendRequestActivity()
	{
		super();
		
		// Key 1 names the request side and key 2 the response side; onSetConfigParms later
		// replaces mOP with the param built by B2BReceiveResponseEventSource.
		mIP = new B2BParam( "BCInitiatorRequest", 1);
		mOP = new B2BParam( "BCInitiatorResponse", 2);
		
	} // end of B2BSendRequestActivity constructor
	
	public String getResourceType()
	{
		return "ae.activities.SendRequest";
	}	
	
	//------------------------------------------------------------------------------
	
	public SmElement getConfigClass()
	{
		SmElement sme = null;
		
		try
		{
			sme = new B2BServerSharedConfig().getConfigClass("SendRequestConfig");
		}
		catch( Exception ex )
		{
			setConfigError(new ConfigError(2,ex.getLocalizedMessage()));
		}

		return sme;
		
	} // end of getConfigClass()
	
	//------------------------------------------------------------------------------
	
	protected void onSetConfigParms(RepoAgent ra, ProcessDefinitionContext pdc) throws B2BException
	{
		super.onSetConfigParms(ra,pdc);

		XiNode cpa                    = getConfigParms();
		// These flags drive waitForReply, getOutputClass and eval; responseWaitTime is in seconds
		// and is scaled by getTimeOut.
		mAutoGenerateTransactionID    = B2BUtil.getBoolean(cpa,"generateTranID");
		mAsynchronousOperation        = B2BUtil.getBoolean(cpa,"asyncRequest");
		mWaitForResponseInterval      = B2BUtil.getLong(cpa,"responseWaitTime");
		mResend                       = B2BUtil.getBoolean(cpa,"resendlastonrecovery");		
		
		String sharedCfg              = XiChild.getString(cpa,B2BUtil.toEN("sharedB2BConfig"));
		XiNode cfg                    = B2BUtil.getConfigInfo(B2BUtil.getSharedConfig(ra, sharedCfg));
		XiNode ae                     = null;
		// With no resolvable shared config, the method returns quietly when B2BUtil.nol accepts
		// the configured name and throws otherwise; either way mOP stays as the constructor set
		// it.
		if( null == cfg )
		{
			if( B2BUtil.nol(sharedCfg) )
			{
				return;
			}
			
			throw new B2BException("BW-BCPLUGIN-100001");
		}
		
		B2BaeInfo aei                 = null;
		// The response param is given the request side's context, so both sides share one
		// B2BbcInfo.
		B2BbcInfo bci                 = mIP.info().getContext();
		if( null != (ae=B2BUtil.getAeInfo(cfg,mOP.key())) )
		{
			aei = new B2BaeInfo(ra,cfg,ae);
		}

		// The event source is built only to obtain the response param and to load its output,
		// header and body schemas. The async case with a generated id needs a different output
		// shape, and the source is dropped afterwards.
		B2BReceiveResponseEventSource evs = new B2BReceiveResponseEventSource(mParsePayload?0:1);
		mOP   = evs.getParam(2);
		mOP.set(aei,bci);
		mFiltered = mOP.info().getFiltered();
		if( mAsynchronousOperation && mAutoGenerateTransactionID )
		{
			evs.getOutputClassForAsyncResponse();
		}
		else
		{
			evs.getOutputClass();
		}
		evs.getHeaderClass();
		evs.getBodyClass();
		evs = null;
		
	} // end of onSetConfigParms()
	
	//------------------------------------------------------------------------------
	
	/**
	 * Get the input class
	 */
	public SmElement getInputClass()
	{
        try
        {
			// Slot 0 holds the input schema; the method returns whatever slot 0 holds, even when
			// loading failed and a config error was recorded.
			mIP.set(0,getSchema("SendRequestInput",1,-1));
		}
		catch( Exception ex )
		{
			setConfigError(new ConfigError(2,ex.getLocalizedMessage()));
		}

        return mIP.get(0);

	} // end of getInputClass()

	//------------------------------------------------------------------------------

	/**
	 * Get the output class
	 */
	public SmElement getOutputClass()
	{
        // No output is offered when no reply is awaited, unless a transaction id is generated for
        // a non-notify operation; eval then returns a shell carrying that id.
        if( !waitForReply() && (!mAutoGenerateTransactionID || getIsNotify()) )
        {
            return null;
        }		
		
        try
        {
			// Hint 2 selects the async response shape, which matches the output class chosen in
			// onSetConfigParms; otherwise -1 is passed.
			int hint = mAsynchronousOperation && mAutoGenerateTransactionID?2:-1;
			mOP.set(0,getSchema("ReceiveResponseOutput",2,hint));
		}
		catch( Exception ex )
		{
			setConfigError(new ConfigError(2,ex.getLocalizedMessage()));
		}

        return mOP.get(0);

	} // end of getOutputClass()

	//------------------------------------------------------------------------------

	public XiNode eval(ProcessContext pc, XiNode inputData) throws ActivityException
	{
		XiNode ret          = super.eval(pc,inputData);
		NotifyTarget nt     = null;
		
		// An id stored by onRestart is consumed once, so a recovered job reuses its earlier
		// transaction id instead of getting a new GUID.
		Object saved = mRecovery.get(pc);
		if( null != saved )
		{
			mRecovery.remove(pc);
		}
		
		String tid = null == saved?B2BCodec.getGUID():(String)saved;
		TibrvMsg ms0 = null;
		Map jms = null;
		final boolean waitreply = waitForReply();
		if( mRvTransport != null )
		{	
			ms0 = B2BCodec.encode(inputData,this,1);
			// For Rendezvous the id is written into the encoded message; jiggleMessage returns tid
			// unchanged.
			tid = jiggleMessage(ms0,tid);
		}
		else if( mJMSTransport != null )
		{
			final B2BaeInfo aeinfo = mIP.info(); 
			// Correlation is set on both sides before encoding so that xmlEncode can use it, and
			// it is set again once the closure has been combined.
			aeinfo.setCorrelation(tid);
			mOP.info().setCorrelation(tid);
			// On a recovered job with mResend off, the message is not re-encoded, so jms stays
			// null when it reaches sendJMS.
			if( null == saved || mResend )
			{
				jms = B2BCodec.xmlEncode(inputData, this, 1, aeinfo);
				final String cc = (String) jms.get(aeinfo.getClosureFld());
				// When a reply is awaited, the reply key becomes B2BUtil.newClosure of the id and
				// the message's closure-field value.
				tid = waitreply?B2BUtil.newClosure(tid, cc):tid;
				aeinfo.setCorrelation(tid);
				mOP.info().setCorrelation(tid);
			}
		}
		
		if( waitreply )
		{
			// Registration comes before the send so that a fast reply is not missed. For JMS,
			// mayPostpone is true, so register returns before touching mSyncID.
			register(pc,tid,true);
			
			ActivityController rc = pc.getActivityController();
			// The job is suspended until setReady is called or the timeout expires; the default of
			// 86400 s gives 86,400,000 ms.
			rc.setPending(getTimeOut());
		}

		if( mRvTransport != null )
		{
			final BCMessagePub pub = mRvTransport.getMessageSender(mIP.key());
			if( null != pub )
			{    
				pub.send(ms0);

				if( mTrace.isDebug() )
				{
					if( null != ms0 )
					{
						mTrace.debug("Message sent on subject '" + ms0.getSendSubject() + "'" + (waitreply?" with sync id '" + tid + "'":"") + ": "  + ms0);
					}
				}
			}
		}
		else if( mJMSTransport != null )
		{
			final String subject = mIP.info().getNeutralSubject();
			
			//---- Check if we need to save message for replay ----
			if( null == saved || mResend )
			{
				if( waitreply ) // log if we expect to get a reply from the server
				{
					// Only fresh or resent requests that expect a reply are checkpointed. The
					// RecoveryID carries the id so that onRestart can restore it.
					final CheckpointActivity chkp = new CheckpointActivity();
					
					context.saveForRestart( pc, new RecoveryID(tid) );
					
					chkp.eval(pc, inputData);
				}
			}

			// Only a send that waits for a reply passes the id. The NotifyTarget that comes back
			// is handed to updateReply.
			nt = sendJMS( jms, subject, waitreply?tid:null, pc );
		}

		// A fire-and-forget send with a generated id still returns a response shell holding tid;
		// notify operations get no shell.
		if( !waitreply && mAutoGenerateTransactionID )
		{
			final B2BaeInfo      ae    = mOP!=null?mOP.info():null;
			final B2BbcInfo      bc    = ae!=null?ae.getContext():null;
			if( null != bc && !bc.getIsNotify() )
			{
				ret = B2BCodec.constructSyncResponseShell(this, 2, tid);
			}
		}

		updateReply(nt,ret);
		
		return ret;
		
	} // end of eval()

	//------------------------------------------------------------------------------

	public XiNode postEval(ProcessContext p, Object reply) throws ActivityException
	{
		// A NotifyTarget already carries its reply. Anything else is a transport event or an
		// exception from B2BReplyCBImpl, and in both cases the listener is removed first.
		if(reply instanceof NotifyTarget)
			return ((NotifyTarget) reply).getReply();
		
		unregister(p,false);
		
		if( reply instanceof B2BException )
		{
			throw new B2BException("BW-BCPLUGIN-100104",(B2BException)reply);
		}
		
		return onMsg(p, null, reply);
	
	} // end of postEval()

	//------------------------------------------------------------------------------

	public boolean timedOut(ProcessContext pc, XiNode inputData) throws ActivityException, Exception
	{
		return true;

	} // end of timedOut()

	//------------------------------------------------------------------------------

	public boolean cancelled(ProcessContext pc) throws ActivityException
	{
		// Only jobs with an entry in mSyncID had a listener registered. Passing true tells
		// unregister that this is a timeout, and that flag reaches the JMS callback's close.
		final SynCTX synctx = (SynCTX)mSyncID.get(pc);
		if( null != synctx )
		{
            mTrace.debug("Timed out requestor task with key: " + synctx.id);
            unregister(pc,true);
        }
        else
        {
			mTrace.debug("Timed out requestor task with job id: " + pc.getName());
        }
        
        return true;
        
    } // end of cancelled()

	//------------------------------------------------------------------------------

	protected long getTimeOut()
	{
		// Converts seconds to milliseconds, so 30 becomes 30000.
		return mWaitForResponseInterval * 1000;

	} // end of getTimeOut()

	//------------------------------------------------------------------------------

	protected boolean getIsNotify()
	{
		// Notify mode is read from the request side's context; a missing info or context counts as
		// not notify.
		final B2BaeInfo ae = mIP.info();
		final B2BbcInfo bc = ae!=null?ae.getContext():null;
		return null!=bc?bc.getIsNotify():false;

	} // end of getIsNotify()

	//------------------------------------------------------------------------------

	protected void register(ProcessContext pc, String id, boolean mayPostpone) throws B2BException
	{
		// synctx stays null on the Rendezvous path; only the JMS path stores its callback so that
		// unregister can close it.
		Object synctx = null;
		final B2BReplyCBImpl cb = new B2BReplyCBImpl(pc.getActivityController());
		if( mRvTransport != null )
		{
			final BCMessageSub sub = mRvTransport.getMessageReceiver(mOP.key(),null);
			if( null != sub )
			{
				// The listener is keyed by the closure id, so only a reply carrying this job's id
				// reaches cb.
				sub.registerForMessage("<<closureTransactionID>>",id,cb);
			}
		}
		else if( mJMSTransport != null )
		{
			// JMS registration is deferred when the caller allows it
			if( mayPostpone )
			{
				return;
			}

			final BCJMSCallback bccb = new BCJMSCallback("<<closureTransactionID>>",id,cb,mOP.info());
			mJMSTransport.registerBCProcessor(bccb);
			synctx = bccb;
		}

		// Entries are one per job; a second register for the same ProcessContext replaces the
		// first.
		mSyncID.put(pc,new SynCTX(id,synctx));
		
	} // end of register()
	
	//------------------------------------------------------------------------------

	protected void unregister(ProcessContext pc,boolean timeout) throws ActivityException
	{
		final SynCTX synctx = (SynCTX)mSyncID.get(pc);
		if( null == synctx )
		{
			return;
		}
		
		final String id = synctx.id;
		
		// The entry is removed before transport cleanup, so a later call for the same job returns
		// early.
		mSyncID.remove(pc);

		mTrace.debug("Unregistering sync listener: " + id);

		if( mRvTransport != null )
		{
			final BCMessageSub sub = mRvTransport.getMessageReceiver(mOP.key(),null);
			if( null != sub )      
			{
				sub.unregisterForMessage("<<closureTransactionID>>",id);
			}
		}
		if( mJMSTransport != null )
		{
			// The callback is closed with the timeout flag before it is unregistered from the
			// transport.
			final BCJMSCallback bccb = (BCJMSCallback) synctx.ctx;
			if( null != bccb )
			{
				bccb.close(timeout);
				mJMSTransport.unregisterBCProcessor(bccb);
			}
		}
		
	} // end of unregister()
	
	//------------------------------------------------------------------------------

	class B2BReplyCBImpl implements B2BCB
	{
		private ActivityController mCtl;
		
		public B2BReplyCBImpl(ActivityController actCntrlr)
		{
			mCtl = actCntrlr;
		}
		
		public void onMsg(JMSEventData msg)
		{
			onMsg((Object)msg);
		}
		
		public void onMsg(TibrvEventData med)
		{
			onMsg((Object)med);
		}
		
		/**
		 * Both typed overloads funnel into this method. If setReady fails, the failure is wrapped
		 * and delivered instead, so the job resumes with a B2BException that postEval rethrows as
		 * BW-BCPLUGIN-100104.
		 */
		protected void onMsg(Object evtdata)
		{
			try
			{
				mCtl.setReady(evtdata);
			}
			catch( Exception ex )
			{
				try
				{
					mCtl.setReady(new B2BException("BW-BCPLUGIN-100105",ex));
				}
				catch( Exception ex1 )
				{
					ex1.printStackTrace();
				}
				
				ex.printStackTrace();
			}
			
		} // end of onMsg()
		
		public void close()
		{
			mCtl = null;
			
		} // end of close()
		
	} // end of B2BReplyCBImpl class
	
	//------------------------------------------------------------------------------

	protected boolean waitForReply()
	{
		// A reply is awaited only for a synchronous, non-notify operation.
		if( mAsynchronousOperation || getIsNotify() )
		{
			return false;
		}
		
		return true;

	} // end of waitForReply()

	//------------------------------------------------------------------------------

	protected String jiggleMessage(TibrvMsg msg, String tid)
		throws B2BException
	{
		try
		{
			// All field edits are made inside the nested ^data^ message, not the outer envelope.
			TibrvMsg ms0       = (TibrvMsg)msg.get("^data^");
			String fld         = mIP.info().getMessageIDFld();
			String mid         = null;

			//---- Do we have an explicit messsageID field ? ----
			if( B2BUtil.hsl(fld) )
			{
				//---- Did we ask the Service Agent to generate a TID ? ----
				Object obj;
				if( null != (obj=ms0.get(fld)) )
				{
					mid = obj.toString();
				}

				// With auto-generation, the configured message ID field is overwritten with tid;
				// otherwise any value supplied by the caller stays.
				if( mAutoGenerateTransactionID )
				{
					ms0.removeField(fld);
					ms0.add(fld,tid);
				}
			}

			//---- Do we need to set the correlation ID ? ----
			fld = mIP.info().getClosureFld();

			//---- Are we using request reply ? ---
			if(waitForReply() )
			{
				//---- Is the sync parm set to a field that doesn't exist ? ----
				if( B2BUtil.nol(fld) )
				{
					throw new B2BException("BW-BCPLUGIN-100008","closureFld");
				}

				Object obj;
				if( null != (obj=ms0.get(fld)) )
				{
					mid = obj.toString();
				}
				else
				{
					mid = null;
				}
				ms0.removeField(fld);
				// The old value is folded in: with tid g and field value c, the field becomes
				// B2BUtil.newClosure(g, c), and with no value it becomes newClosure(g, null).
				ms0.add(fld,B2BUtil.newClosure(tid,mid));
			}

			//---- Add any XML default fields ----
			B2BUtil.addDefaultFields(getConfigParms(),mIP.info(),ms0);
		}
		catch( TibrvException ex )
		{
			throw new B2BException("BW-BCPLUGIN-100602",ex);
		}

		return tid;

	} // end of jiggleMessage()

	//------------------------------------------------------------------------------

	protected XiNode onMsg(ProcessContext p, XiNode inputData, Object reply)
		throws B2BException
	{
		return buildSyncResponse(p, inputData, reply);

	} // end of onMsg()

	//------------------------------------------------------------------------------

	protected XiNode buildSyncResponse(ProcessContext p, XiNode inputData, Object replyevent)
		throws B2BException
	{
		if( mRvTransport != null )
		{
			// Rendezvous replies must carry an MTree; otherwise the error names the class found,
			// or null.
			final Object reply = ((TibrvEventData)replyevent).mData; 
			if(!(reply instanceof MTree))
			{
				final String err = reply==null?"null":reply.getClass().getName();
				throw new B2BException("BW-BCPLUGIN-100701",err);
			}

			final XiNode ret = B2BCodec.decode(this,(MTree)reply,mOP.info().getAeSchema(),mOP.get(0),mOP.get(1),mOP.get(2),mOP.info().getPayloadFld());
			// Hidden-field filtering is best effort: any failure leaves the decoded tree as it is.
			try
			{
				B2BUtil.filterHidden(ret,mFiltered,mOP.get(1).getName(),mOP.get(0).getNamespace() ); 
			}
			catch( Exception ex )
			{
				;
			}
			// The reply event is recorded as the event context under this activity's key for the
			// job.
			p.setEventContext(p.getContextKey(getName()),new B2BEventContext((TibrvEventData)replyevent));

			return ret;
		}
		//---------------------------------------------------------------------
		else if( mJMSTransport != null )
		{
			final Object reply = ((JMSEventData)replyevent).getMessage(); 

			XiNode resp = null;
			final Message m = (Message)reply;
			resp = B2BCodec.xmlDecode(
							this, 
							m, 
							mOP.info().getAeSchema(), 
							mOP.get(0), 
							mOP.get(1), 
							mOP.get(2), 
							mOP.info());
			try 
			{
				B2BUtil.filterHidden(resp,mFiltered,mOP.get(1).getName(),mOP.get(0).getNamespace() ); 
			} 
			catch (Exception ex) 
			{
			}
			
			p.setEventContext(p.getContextKey(getName()),new B2BEventContext((JMSEventData)replyevent));
			
			return resp;
		}
		else 
		{
			// Reached only when neither transport was set.
			throw new B2BException("Transport failed to initialize.");
		}
	} // end of buildSyncResponse()

	//------------------------------------------------------------------------------
	
	public void onRestart(ProcessContext pCtx, Serializable saved)
	{
		// The id is stashed per job for eval to reuse as the transaction id; saved objects of any
		// other type are ignored.
		if(saved instanceof RecoveryID)
		{
			final String id = ((RecoveryID) saved).getID();
			mRecovery.put(pCtx, id);
			logMsg("Recovering on job: " + pCtx.getName() + " for correlation: " + id);
		}
	} // end of onRestart()

	//------------------------------------------------------------------------------

	static
	{        
		// Registers the message and property bundles once, at class load, so error codes such as
		// BW-BCPLUGIN-100001 and the activity's resources resolve.
		ConfigErrorsHelper.addResourceBundle("BCPLUGIN", "com.tibco.plugin.ax.bc.MessageCode");
		ConfigErrorsHelper.addResourceBundle("COMMON", CommonCode.COMMON_MESSAGE_PACKAGE);
		ConfigErrorsHelper.addPropertiesBundle("ae.activities.SendRequest", "com.tibco.plugin.ax.bc.Resources");
	}

	//------------------------------------------------------------------------------

	protected long                          mWaitForResponseInterval = 86400;

	protected boolean                       mAutoGenerateTransactionID = false;

	protected boolean                       mAsynchronousOperation = false;
	
	protected boolean                       mUseNewApi = true;
	
	/**
	 * When true, a recovered JMS job re-encodes and re-checkpoints its request instead of skipping
	 * both.
	 */
	protected boolean                       mResend;
	
	/**
	 * Maps each job to an id restored by onRestart; eval removes the entry on first use.
	 */
	protected Map                           mRecovery    = new Hashtable();

	/**
	 * Maps each job to its SynCTX: the id plus, for JMS, the callback to close.
	 */
	protected Map                           mSyncID      = new Hashtable();
	
	/**
	 * The list passed to filterHidden when decoding replies.
	 */
	protected List                          mFiltered;
	
	//------------------------------------------------------------------------------
	
} // end of B2BSendRequestActivity

package com.tibco.plugin.ax.bc;

import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.Activity;
import com.tibco.pe.plugin.ActivityContext;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ConfigError;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.pe.plugin.ProcessDefinitionContext;
import com.tibco.plugin.PluginException;
import com.tibco.plugin.ax.bc.transports.jms.B2BJMSMsgProducer;
import com.tibco.plugin.ax.bc.transports.jms.B2BJMSTransport;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

// activity base class supporting BCPP
// services like send message without replay etc.
class B2BActivityBase extends Activity
	implements B2BTask, B2BPluginConstants
{
	// whether parse payload or not 
	protected boolean mParsePayload = true;
	
	// the input message description
	protected B2BParam mIP;
	
	// the output message description
	protected B2BParam mOP;
	
	// transport for sending RV documents
	protected B2BTransport mRvTransport;
	
	// jms tranasport for sending JMS messages
	protected B2BJMSTransport mJMSTransport;
	
	// typr of the PPTransport
	protected int mPPTransport;
	
	// namespace of the activity schema
	protected String mURI;
	
	// list of possible configuration exceptions
	protected ArrayList mConfigErrors;
	
	// process context
	protected ProcessContext mPCtx;
	
	// JMS reconnect data
	protected boolean mReconnect = false;
	/**
	 * Reconnect duration in minutes. sendJMS multiplies it by 60*1000, so 5 gives a 300000 ms
	 * pending time.
	 */
	protected int mReconnDuration = 0;
	
	// is this instance destroyed yet
	protected boolean mDestroyed = false;
	
	// tracer
	protected B2BTracer mTrace;

	protected RepoAgent mRepo;
	
	// protocol UUID to be used for workflow
	protected String mStandardID;
	
	protected B2BActivityBase()
	{
	}
	
	public ConfigError[] getConfigErrors()
	{
		// Returns null rather than an empty array when no error has been registered.
		return mConfigErrors == null
			? null
			: (ConfigError[])mConfigErrors.toArray(new ConfigError[0]);
	}
	
	// rv and jms listeners use this method for obtaining the I/O parameter info
	public B2BParam			getParam(int type)				{ return type == 2 ? mOP : mIP; }
	
	// init method to support late initialisation without config call
	public void				init(ActivityContext ctx) throws ActivityException { super.init(ctx); }
	
	// get info about shared config instance, create transport as needed (only once)
	// NOTE: a null process context or null input data is rejected
	public XiNode eval(ProcessContext pc, XiNode data)
		throws ActivityException
	{
		if (pc == null || data == null)
			throw new B2BException("BW-BCPLUGIN-100103");

		// A transport is created only on the first call. If the transport type is neither 1 nor 2,
		// both fields stay null and every call reads the configuration again.
		if (mRvTransport != null || mJMSTransport != null)
			return null;
			
		mPCtx = pc;
		
		// get shared configuration and pertinent transport
		XiNode cpa  = getConfigParms();
		String scfg = XiChild.getString(cpa, B2BUtil.toEN("sharedB2BConfig"));
		XiNode cfg  = B2BUtil.getConfigInfo(B2BUtil.getSharedConfig(mRepo, scfg));
		
		// create the transport: 1 = RV, 2 = JMS
		mPPTransport = B2BUtil.getPPTransport(cfg);
		try
		{
			if (mPPTransport == 1)
				mRvTransport = B2BTransport.getTransport(mRepo, cfg);
			else if (mPPTransport == 2)
			{
				mJMSTransport = B2BJMSTransport.getTransport(mRepo, cfg, context.getEngineContext(), this);
			}
		} catch (B2BException ex) {
			// B2BExceptions pass through unchanged. Any other failure is wrapped as
			// BW-BCPLUGIN-100601.
			throw ex;
		} catch (Exception ex) {
			throw new B2BException("BW-BCPLUGIN-100601", ex);	
		}
		// Always returns null, so this activity produces no output document.
		return null;		
	}

	// sets up tracer, namespace and the activity configuration
	public void setConfigParms(XiNode data, RepoAgent ra, ProcessDefinitionContext pdc)
		throws ActivityException
	{
		// set d/t and initialize the mURI
		super.setConfigParms(data, ra);
		mTrace = B2BTracer.setTracer(ra);
		mURI = getURI();
		
		try
		{
			B2BUtil.maybeRegisterObjectFactory(ra);
			// Cleared before each setup so errors from an earlier configuration are dropped.
			mConfigErrors = null;
			onSetConfigParms(ra, pdc);
		}
		catch (B2BException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new B2BException("BW-BCPLUGIN-100702", null, ex);
		} 
	}

	// elaborate one-time setup stuff that was not done at instantiation
	protected void onSetConfigParms(RepoAgent ra, ProcessDefinitionContext pdc) throws B2BException
	{
		mRepo = ra;
		
		// info about the shared configuration instance
		XiNode cpa  = getConfigParms();
		String scfg = XiChild.getString(cpa, B2BUtil.toEN("sharedB2BConfig"));
		String opn  = XiChild.getString(cpa, B2BUtil.toEN("operationName"));
		// info about the shared configuration instance
		XiNode cfg  = B2BUtil.getConfigInfo(B2BUtil.getSharedConfig(ra, scfg));
		if (cfg != null)
		{
			// intialize activity standard schema
			mStandardID = XiChild.getString(cfg, B2BUtil.toEN("bc_protocol"));
			// load up AE schema
			if (BCSchemaStore.getInstance().getSchema(B2BUtil.aeSchemaGUID(mStandardID)) == null)
			{
				BCSchemaStore.getInstance().loadAESchema(cfg);
			}
		}

		// mIP is never assigned in this class. It must already be set whenever a configuration is
		// found, or this throws NullPointerException.
		XiNode ae = cfg != null ? B2BUtil.getAeInfo(cfg, mIP.key()) : null;
		XiNode bc = cfg != null ? B2BUtil.getBcInfo(cfg, opn) : null;
			
		// A missing configuration is accepted silently only when B2BUtil.nol(scfg) holds. A
		// configuration name that resolves to nothing throws BW-BCPLUGIN-100001.
		if (cfg == null)
		{
			if (B2BUtil.nol(scfg))
				return;
			throw new B2BException("BW-BCPLUGIN-100001");
		} 
		
		if (ae == null)
			throw new B2BException("BW-BCPLUGIN-100005");
		
		// whether parse payload into xml or not
		mParsePayload = B2BUtil.getBoolean(cpa, "parsePayload");
			
		// reconnect settings
		try {
			// Both settings are optional. If a read fails, the remaining fields keep their
			// previous values, which default to false and 0.
			mReconnect = XiChild.getBoolean(cfg, B2BUtil.toEN("attemptreconnect"));
			mReconnDuration = XiChild.getInt(cfg, B2BUtil.toEN("attemptreconnectduration"));
		} catch (Exception ex) {
			// no prob
		}
		
		// finally initialize our parameters
		mIP.set(new B2BaeInfo(ra, cfg, ae), bc != null ? new B2BbcInfo(ra, cfg, bc) : null);
	}	

	// return schema for given root-element and direction
	public SmElement getSchema(String root, int dir, int op)
		throws B2BException
	{
		// dir 2 selects the output parameter and any other value selects the input. The parse flag
		// picks variant 0 when parsed and 1 when not.
		B2BParam pm = dir == 2 ? mOP : mIP;
		B2BaeInfo ae = pm != null ? (B2BaeInfo)pm.info() : null;
		return (ae == null) ? null : ae.getIOClass(root,	mParsePayload ? 0 : 1, op);
	}

	// overwrite in subclasses
	public void destroy()
		throws Exception
	{
		// make sure we're marked as closed
		mDestroyed = true;
		// mDestroyed is set first. The finally block clears both transports even if the release
		// throws, so a later eval would create a new transport.
		try
		{
			// release transports
			if (mJMSTransport != null)
				mJMSTransport.stop(3);
			else if (mRvTransport != null)
			{	
				XiNode cpa  = getConfigParms();
				String scfg = XiChild.getString(cpa, B2BUtil.toEN("sharedB2BConfig"));
				XiNode cfg  = B2BUtil.getConfigInfo(repoAgent, scfg);
				// release transport from pool instance
				B2BTransport.releaseTransport(cfg);
			}
		}
		finally
		{
			mRvTransport  = null;
			mJMSTransport = null;
		}
	}
	
	// returns whether this instance has been destroyed
	public boolean isDestroyed()
	{
		return mDestroyed;
	}
	
	// these should map to the IN and OUT plugin parms, need not do anything
	public SmElement getInputClass()	
	{ 
		return null;
	}
	
	// return the header class
	public SmElement	getHeaderClass(int idx)
	{ 
		B2BParam pam = idx == 2 ? mOP : mIP;
		SmElement top = idx == 2 ? getOutputClass() : getInputClass();
		// For the input side getInputClass returns null, so slot 1 is reset to null unless a
		// subclass overrides getInputClass.
		if (pam != null)
			pam.set(1, getSE(top, pam.key()));
		return pam != null ? pam.get(1) : null; 
	}
	
	// return the body class
	public SmElement 	getBodyClass(int idx)
	{ 
		B2BParam pam = idx == 2 ? mOP : mIP;
		SmElement top = idx == 2 ? getOutputClass() : getInputClass();
		if (pam != null)
			pam.set(2, getSE(top, "body"));
		return pam != null ? pam.get(2) : null; 
	}
	
	// try to retrieve inner element
	protected SmElement getSE(SmElement root, String name)
	{
		SmModelGroup smg = root != null 
			? root.getType().getContentModel() 
			: null;
		// Returns null when there is no content model or when B2BUtil.hsl rejects the name.
		if (smg == null || !B2BUtil.hsl(name))
			return null;
			
		Iterator itr = smg.getParticles();
		while(itr.hasNext())
		{
			// Only direct particles of the top content model are searched, and the first name
			// match wins.
			SmElement fld = (SmElement)((SmParticle)itr.next()).getTerm();
			if (fld != null && name.equals(fld.getName()))
				return fld;
		}
		return null;
	}
	
	// Returns the set of AE paths determined by the schema for the Activity,
	// or an empty array if no input AE info is present.
	public String[] getAEPaths()
	{
		B2BaeInfo ae = mIP != null ? (B2BaeInfo)mIP.info() : null;
		return ae != null
			? BCSchemaStore.getInstance().getAePaths(mStandardID)
			: new String[0]; 
	}

	// return whether the payload part of the input should be parsed
	// || the same state for the output
	public boolean isParsed()
	{ 
		return mParsePayload; 
	}
	
	// return the whole AE schema or null if not existant, input or output
	public SmElement getAESchema(int dir)
		throws B2BException
	{
		B2BParam pm = dir == 2 ? mOP : mIP;
		B2BaeInfo ae = pm != null ? (B2BaeInfo)pm.info() : null;
		return ae != null ? ae.getAeSchema() : null;
	}
		
	// return the name of the schema field that will hold the parsed payload data or null if not any,
	// input or output
	public String getPayloadTag(int dir)
	{
		B2BParam pm = dir == 2 ? mOP : mIP;
		B2BaeInfo ae = pm != null ? (B2BaeInfo)pm.info() : null;
		return ae != null ? ae.getPayloadFld() : null;
	}
	
	// register a config error with this component for further reference
	protected void setConfigError(ConfigError err)
	{
		if (mConfigErrors == null)
			mConfigErrors = new ArrayList(4);
		mConfigErrors.add(err);
	}
	
	protected static volatile SmElement[] mErrors;
	public SmElement[] getErrorClasses()
	{
		// Unsynchronized first check. initErrors checks again under the class lock so the array is
		// built only once.
		if (mErrors == null)
			initErrors();
		
		return mErrors;
	}

	// initialize our list of BC-related exceptions
	protected static synchronized void initErrors()
	{
		if (mErrors != null) // was done concurrently
			return;

		// now load up the error instance
		SmElement[] errs = new SmElement[1];
		errs[0] = B2BExceptionsLoader.getInstance().getElement();
		mErrors = errs;
	}

	// traces through the activity context
	protected void logMsg(String msg)
	{
		if (context == null || !context.isTracing())
			return;
		context.trace(getName() + ": " + msg);
	}

	// common (bc)send message method for Activity and Pool classes
	protected NotifyTarget sendJMS(Map jms, String subj, String sid, ProcessContext pc)
		throws PluginException
	{
		NotifyTarget nt = null;
		try
		{
			// With a sync id, register runs before the send. Its default here does nothing.
			if (sid != null)
				register(pc, sid, false);
			B2BJMSMsgProducer sender = (B2BJMSMsgProducer)mJMSTransport.getJMSProcessorOnSubject(subj);
			// If there is no producer for the subject or jms is null, nothing is sent and null is
			// returned.
			if (sender != null && jms != null)
			{
				sender.send(jms, sid != null ? sid : null);
				if (mTrace.isDebug())
					mTrace.debug("Message sent on destination '" + sender.getSubject() + "'"
						+ (sid != null ? " with sync id '" + sid + "'" : "")
						+ ": " + jms);
			}
		}
		catch (Exception ex)
		{
			// Without reconnect, any send failure becomes BW-BCPLUGIN-100603. With reconnect, the
			// failure is turned into a returned ReconnData target.
			if (!isReconnect())
				throw new B2BException("BW-BCPLUGIN-100603", ex);
			if (sid == null)
			{
				int dur = getReconnectDuration();
				if (dur <= 0) dur = 1;
				// A send without a sync id keeps the job pending for at least one minute. Duration
				// 0 gives 60000 ms and 5 gives 300000 ms.
				pc.getActivityController().setPending(dur*60*1000);
			}
			else try { unregister(pc, false); } catch (Exception ign) {}
			
			// The target keeps the message, subject, sync id and process context for a later
			// retry.
			nt = new ReconnData(this, jms, subj, sid, pc);
		}
		return nt;
	}

	//
	// future methods
	//
		
	// whether we should wait for jms reply or not
	protected boolean waitForReply() { return false; }
	// maybe configure reply to be sent at this correlation id
	protected void register(ProcessContext pc, String sid, boolean wait)
		throws B2BException
	{
	}

	protected void unregister(ProcessContext pc, boolean resume)
		throws ActivityException
	{
	}
	//
	// future methods
	//

	protected boolean isReconnect() {
		return mReconnect;
	}
	protected int getReconnectDuration() {
		return mReconnDuration;
	}

	protected void updateReply(NotifyTarget target, XiNode xi)
	{
		if (target == null)
			return;
		target.setReply(xi);
		// Requires mJMSTransport to be set. A null target is ignored above.
		mJMSTransport.wantsNotify(target);
	}	
	
}

/*
 * Receives business messages over JMS or Rendezvous, as chosen by the shared B2B configuration,
 * decodes each one into an XML event and passes it to the engine. setConfigParms must run first:
 * it loads the shared configuration and schema and stores the AE and BC info in mOP. activate then
 * starts the transport, and the onMsg callbacks decode each message, strip hidden fields and call
 * context.newEvent. For JMS, deactivation runs on its own thread. A generation counter, bumped by
 * activate and destroy under mDeactivationLock, cancels any deactivation that is still pending.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.model.ProcessModel;
import com.tibco.pe.model.ProcessStarterDefinition;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ConfigError;
import com.tibco.pe.plugin.EventSource;
import com.tibco.pe.plugin.EventSourceContext;
import com.tibco.pe.plugin.ProcessDefinitionContext;
import com.tibco.plugin.ax.bc.transports.jms.B2BJMSTransport;
import com.tibco.plugin.ax.bc.transports.jms.JMSEventData;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class B2BEventSource extends EventSource
        implements
            B2BTask,
            B2BCB,
            B2BPluginConstants {

    protected B2BEventSource() {
    }

	public void activate() throws ActivityException {
        // Bumping the generation under the lock makes any deactivation thread queued by
        // onDeactivate return without acting, so it cannot shut down the processor this call is
        // about to start or restart.
        synchronized (mDeactivationLock) {
            mDeactivationGen++;
        }
        // A Rendezvous source that is already running needs nothing more. A JMS source keeps
        // mRvTransport null, so it falls through to the restart branch below.
        if (beenActive() && mRvTransport != null)
            return;

        // mOP and its AE info must have been set, normally by onSetConfigParm. After destroy
        // clears mOP, this check throws until mOP is set again.
        if (mOP == null || mOP.info() == null)
            throw new B2BException("BW-BCPLUGIN-100005"); 

        XiNode cpa = getConfigParms();

        final String sharedCfg = XiChild
                .getString(cpa, B2BUtil.toEN("sharedB2BConfig"));

        final XiNode cfg = B2BUtil.getConfigInfo(B2BUtil.getSharedConfig(
                repoAgent, sharedCfg));
        
        mDestroyed = false;

        // Derived from both the task parameters and the shared configuration. isSmart treats an
        // empty result as not smart.
        mSmartID = B2BUtil.getEffectiveSmartID(cpa, cfg);
        mFiltered  = mOP.info().getFiltered();

        try {
            // 2: JMS, 1: Rendezvous
            int pp = B2BUtil.getPPTransport(cfg);
            // The first activation obtains the JMS transport and starts its connection. Later
            // activations, while mBeenActive is still true, only reactivate this task's BC
            // processor on the existing transport. A value other than 1 or 2 starts no transport,
            // but the task is still marked active.
            if (pp == 2) {
                if (!beenActive()) {
                    mJMSTransport = B2BJMSTransport.getTransport(repoAgent,
                            cfg, context.getEngineContext(), this);
                    // Known smart IDs are filled in only when the transport has none yet. If
                    // precollectSmartIDs fails it returns null, so a later first activation tries
                    // again.
                    if (mJMSTransport.getKnownIDs() == null) {
                        mJMSTransport.setKnownIDs(precollectSmartIDs());
                    }
                    onActivate();
                    if (mTrace.isDebug()) {
                        mTrace
                                .debug("JMS transport has successfully started for task '"
                                        + getName() + "'.");
                    }
                } else {
                    mJMSTransport.reactivateBCProcessor(mOP.info(), true);
                    if (mTrace.isDebug()) {
                        mTrace
                                .debug("JMS transport has successfully restarted for task '"
                                        + getName() + "'.");
                    }
                }
            } else if (pp == 1) {
                mRvTransport = B2BTransport.getTransport(
                        repoAgent, cfg, this);
                onActivate();
                if (mTrace.isDebug()) {
                    mTrace
                            .debug("Rendezvous transport has successfully started for task '"
                                    + getName() + "'.");
                }
            }
            // mBeenActive stays true until destroy resets it, and that is what sends later JMS
            // activations down the restart path.
            mActive = true; // set to be active already but not deactivate or
            // destroy
            if (!mBeenActive)
                mBeenActive = true;

        } catch (B2BException e) {
            // Either failure marks the source destroyed before propagating. A B2BException is
            // rethrown unchanged, and anything else is wrapped under code BW-BCPLUGIN-100702.
            onDestroy();
            throw e;
        } catch (Exception e) {
            onDestroy();
			throw new B2BException("BW-BCPLUGIN-100702", e);
        }
    }

    @SuppressWarnings("unchecked")
	private Map precollectSmartIDs() {
    	try{
	        Map ids = new TreeMap();
	        String xsharedCfg;
	        String smid;
	        String rsctype;
	        XiNode xcfg;
	        XiNode xsharedinfo;
	        Iterator it = repoAgent.getObjectProvider().getObjects();
	        while (it.hasNext()){
	        	Object o = it.next();
	        	if (o instanceof ProcessModel){
	        		try{
	        			ProcessModel pm = (ProcessModel)o;
	        			ProcessStarterDefinition psd =  pm.getProcessStarter(); 
	        			if (null != psd){
	        				rsctype = psd.getResourceType();
	        				if ("ae.eventsources.ResponderRequest".equals(rsctype) ||
	        					"ae.eventsources.ReceiveResponse".equals(rsctype) ||
	        					"ae.eventsources.ReceiveMiscMsg".equals(rsctype)){
	        					xcfg = psd.getProperties();
	        					xsharedCfg = XiChild.getString(xcfg, B2BUtil
	        			                                .toEN("sharedB2BConfig"));
	        					xsharedinfo = B2BUtil.getConfigInfo(B2BUtil.getSharedConfig(repoAgent, xsharedCfg));
	        					smid = B2BUtil.getEffectiveSmartID(xcfg, xsharedinfo);
	        					ids.put(smid, "");
	        				}
	        			}
	        		}catch (Exception x){
	        		}
	        	}
	        }
	        return ids;
    	}catch(Exception x){
    		return null;
    	}
    }

    public void deactivate() {
        onDeactivate();
    }

    /**
     * The generation bump cancels a pending deactivation thread. The finally block clears the
     * transports, mOP and mBeenActive even if stopping fails, so any later activation starts from
     * scratch.
     */
    public void destroy() {
        synchronized (mDeactivationLock) {
            mDeactivationGen++;
        }
        try {
            onDestroy();
            XiNode cpa = getConfigParms();
            String sharedCfg = XiChild.getString(cpa, B2BUtil
                    .toEN("sharedB2BConfig"));

            // The shared configuration is read again here because releaseTransport identifies the
            // Rendezvous transport by it.
            XiNode cfg = B2BUtil.getConfigInfo(B2BUtil.getSharedConfig(
                    repoAgent, sharedCfg));
            if (mJMSTransport != null) {
                mJMSTransport.stop(3);
            } else if (mRvTransport != null) {
                B2BTransport.releaseTransport(cfg);
            }
        } catch (Exception e) {
        } finally {
            mRvTransport = null;
            mJMSTransport = null;
            mOP = null;
            mBeenActive = false;
        }
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public boolean isActive() {
        return mActive;
    }

    protected boolean beenActive() {
        return mBeenActive;
    }

    /**
     * Only JMS needs its connection started explicitly; the Rendezvous path has nothing to do
     * here.
     */
    protected void onActivate() throws ActivityException {
        try {
            if (mJMSTransport != null)
                mJMSTransport.startConnection(3);
        } catch (Exception e) {
			throw new B2BException("BW-BCPLUGIN-100702", e);
        }
    }

    /**
     * The JMS transport, its AE info and the current generation are captured now, and the thread
     * acts only if the generation is unchanged. Example: deactivate captures 3, activate bumps the
     * counter to 4, and the thread sees 3 != 4 and returns. Because the thread holds the lock
     * while deactivating, a concurrent activate or destroy waits at its bump until deactivation
     * finishes. Errors are logged, not thrown.
     */
    protected void onDeactivate() {
        try {
            mActive = false;
            if (mJMSTransport != null) {
                final B2BJMSTransport transport = mJMSTransport;
                final B2BaeInfo info = mOP.info();
                final int gen;
                synchronized (mDeactivationLock) {
                    gen = mDeactivationGen;
                }
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            synchronized (mDeactivationLock) {
                                if (gen != mDeactivationGen)
                                    return;
                                transport.deactivateBCProcessor(info,
                                        true);
                            }
                        } catch (Exception e) {
                            mTrace.error(e);
                        }
                    }
                };
                (new Thread(r)).start();
            }
        } catch (Throwable e) {
            mTrace.error(e);
        }
    }

    protected void onDestroy() throws ActivityException {
        mDestroyed = true;
    }

    public String getSmartID() {
        return mSmartID;
    }

    public boolean isSmart() {
        // Only an empty string counts as not smart; a null mSmartID returns true.
        if ("".equals(mSmartID))
            return false;
        return true;
    }

    /**
     * The message is decoded against the AE schema and the output, header and body elements, then
     * hidden fields are filtered out. On failure the message is dropped and the error is printed
     * and recorded as a ConfigError instead of being thrown.
     */
    public void onMsg(JMSEventData msgEventData) {
        try {
            XiNode rec = B2BCodec.xmlDecode(this, msgEventData.getMessage(),
                    getAESchema(2), 
                    getOutputClass(), getHeaderClass(), getBodyClass(), mOP.info());
			
			B2BUtil.filterHidden(rec, mFiltered, getHeaderClass().getName(), getOutputClass().getNamespace());

            context.newEvent(rec, new B2BEventContext(msgEventData));
        } catch (Exception e) {
            e.printStackTrace();
            setConfigError(new ConfigError(2, e
                    .getLocalizedMessage()));
        }
    }

    /**
     * Like the JMS variant, but it decodes the raw Rendezvous data using the payload field from
     * the AE info.
     */
    public void onMsg(TibrvEventData msgEventData) {
        try {
            XiNode eventData = B2BCodec.decode(this, msgEventData.mData,
                    getAESchema(2), 
                    getOutputClass(), getHeaderClass(), getBodyClass(), mOP.info().getPayloadFld());
			
			B2BUtil.filterHidden(eventData, mFiltered, getHeaderClass().getName(), getOutputClass().getNamespace());

			context.newEvent(eventData, new B2BEventContext(msgEventData));
        } catch (Exception e) {
            setConfigError(new ConfigError(2, e
                    .getLocalizedMessage()));
        }
    }

    public void close() {
    }

    protected void setConfigError(ConfigError err) {
        // The list is created lazily, so getConfigErrors returns null, not an empty array, until
        // the first error is recorded.
        if (mConfigErrors == null)
            mConfigErrors = new ArrayList(4);
        mConfigErrors.add(err);
    }

    public ConfigError[] getConfigErrors() {
        return (ConfigError[]) (mConfigErrors == null ? null : mConfigErrors
                .toArray(new ConfigError[0]));
    }

    public B2BParam getParam(int flow) {
        // Only flow 2 has a parameter; any other flow gets null.
        return (flow == 2 ? mOP : null);
    }

    public Object getPartnerInfo() {
        return getConfigParms();
    }

    public SmElement getSchema(String element) throws B2BException {
        B2BaeInfo ae = mOP != null ? mOP.info() : null;
        // parsePayload selects mode 0 when true and mode 1 when false. The result is null when mOP
        // or its info is unset.
        return ae != null ? ae.getIOClass(element, mParsePayload ? 0 : 1, -1) : (SmElement) null;
    }

    protected SmElement getHeaderSE(SmElement root) {
        return getSE(root, mOP.key());
    }

    protected SmElement getBodySE(SmElement root) {
        return getSE(root, "body");
    }

    /**
     * Returns the first element particle of root's content model whose name equals tag. Returns
     * null when root is null, its type has no content model, or nothing matches.
     */
    protected SmElement getSE(SmElement root, String tag) {
        SmModelGroup smg = root != null ? root.getType().getContentModel()
                : null;
        if (smg != null) {
            Iterator itr = smg.getParticles();
            while (itr.hasNext()) {
                SmElement fld = (SmElement) ((SmParticle) itr.next()).getTerm();
                if (fld != null && tag.equals(fld.getName())) {
                    return fld;
                }
            }
        }
        return null;
    }

    /**
     * Records the parameters, installs the tracer and the object factory, and resets earlier
     * config errors before onSetConfigParm reads the shared configuration.
     */
    public void setConfigParms(XiNode data, RepoAgent ra,
            ProcessDefinitionContext pdc) throws ActivityException {
        super.setConfigParms(data, ra);
        mTrace = B2BTracer.setTracer(ra);
        B2BUtil.maybeRegisterObjectFactory(ra);
        mURI = getURI();
        mConfigErrors = null;
        onSetConfigParm(ra, pdc);
    }

    public void init(EventSourceContext context) throws ActivityException {
        super.init(context);
    }

    /**
     * The AE schema for the protocol is loaded into BCSchemaStore only if it is not already there.
     * AE info is looked up by mOP's key and BC info by operation name, so mOP must exist before
     * this runs whenever the shared configuration resolves.
     */
    protected void onSetConfigParm(RepoAgent ra, ProcessDefinitionContext pdc)
            throws B2BException {
        XiNode cpa = getConfigParms();
        mTrace = B2BTracer.getTracer();

        // load b2b shared info.
        String sharedCfg = XiChild.getString(cpa, B2BUtil
                .toEN("sharedB2BConfig"));
        String operationName = XiChild.getString(cpa, B2BUtil
                .toEN("operationName"));
        XiNode cfg = B2BUtil
                .getConfigInfo(B2BUtil.getSharedConfig(ra, sharedCfg));

        if (cfg != null) {
            mStandardID = XiChild.getString(cfg, B2BUtil.toEN("bc_protocol"));
            if (BCSchemaStore.getInstance().getSchema(B2BUtil.aeSchemaGUID(mStandardID)) == null){
                BCSchemaStore.getInstance().loadAESchema(cfg);
            }
        }

        // load AE info
        XiNode ae = cfg != null ? B2BUtil.getAeInfo(cfg, mOP.key()) : null;
        XiNode bc = cfg != null ? B2BUtil.getBcInfo(cfg, operationName) : null;

        // An empty shared-config name means the task is unconfigured and returns quietly with mOP
        // left unset. A name that does not resolve is an error.
        if (cfg == null){
            if (B2BUtil.nol(sharedCfg)) {
                // config not set, simply return.
                return;
            } else {
				throw new B2BException("BW-BCPLUGIN-100001");
            }
        }

        if (ae == null)
			throw new B2BException("BW-BCPLUGIN-100005");

        // The operation name "*" accepts a missing BC entry; any other name must match one.
        if (bc == null && !"*".equals(operationName))
			throw new B2BException("BW-BCPLUGIN-100004");

        mParsePayload = B2BUtil.getBoolean(cpa, "parsePayload");
        mOP.set(new B2BaeInfo(ra, cfg, ae), new B2BbcInfo(ra, cfg, bc));
    }

    public SmElement getAESchema(int flow) throws B2BException {
        B2BaeInfo ae = mOP != null ? mOP.info() : null;
        return ae != null ? ae.getAeSchema() : null;
    }

    public SmElement getHeaderClass() {
        if (mOP != null)
            mOP.set(1, getHeaderSE(getOutputClass()));
        return mOP.get(1);
    }

    public SmElement getBodyClass() {
        if (mOP != null)
            mOP.set(2, getBodySE(getOutputClass()));
        return mOP.get(2);
    }

    protected void logMsg(String message) {
        if (context != null && context.isTracing())
            context.trace(getName() + ": " + message);
    }

    public boolean isParsed() {
        return mParsePayload;
    }

    protected void setParseBodyStyle(int bodyStyle) {
        // A body style of 1 means the payload is not parsed; any other value parses it.
        mParsePayload = (bodyStyle != 1);
    }

    /**
     * Chooses the schema mode in getSchema and is overwritten from the "parsePayload" parameter
     * during configuration.
     */
    protected boolean mParsePayload = true;

    protected String mURI;

    protected B2BParam mOP;

    protected ArrayList mConfigErrors;

    protected boolean mActive = false; // not deactivated or destroyed or not
                                        // activated
    protected boolean mDestroyed = false; // not destroyed or never been

    protected boolean mBeenActive = false; // been active at least once

    protected String mStandardID;

    protected B2BTransport mRvTransport;

    protected B2BJMSTransport mJMSTransport;

    protected String mSmartID;

    protected B2BTracer mTrace;

	protected List mFiltered;

    /**
     * Guards mDeactivationGen and serializes the deferred JMS deactivation against activate and
     * destroy.
     */
    private final Object mDeactivationLock = new Object();

    private int mDeactivationGen;
}

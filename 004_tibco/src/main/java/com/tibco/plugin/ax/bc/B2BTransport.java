/*
 * Keeps one set of Rendezvous transports per configured identity in a static registry, shares it
 * among callers and reference-counts it. getTransport creates the entry on first request and then
 * calls lockTransport. On the first lock, start opens Tibrv if needed, creates the queue, builds
 * the transports for the chosen quality of service, creates the subscribers and publishers, and
 * launches the dispatcher threads. releaseTransport undoes one lock, and the count falling to zero
 * stops the resources and drops the entry. Smart event sources are queued by evalSmartEvent and
 * turned into per-smart-ID subscribers on each later lock.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.bw.store.RepoAgent;
import com.tibco.plugin.ax.bc.transports.IB2BTransport;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvCmQueueTransport;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Shared RV transport resources that have only to be created once per
 * identity, and then retrieved using a lookup in the subcomponents that
 * require them.
 */
public class B2BTransport implements IB2BTransport, B2BPluginConstants {

	/**
	 * Maps the fragment's identity string to its shared instance. The static synchronized methods
	 * guard it, but start and stop also change it.
	 */
	private static Hashtable transportsByIdentity = new Hashtable();

	protected static synchronized B2BTransport getTransport(RepoAgent mRepo,
			XiNode mConfigFragment) throws B2BException {
		// Same lookup with no smart event source to register.
		return getTransport(mRepo, mConfigFragment, null);
	}

	/**
	 * The finally block runs after the return value is chosen, so each successful call adds one
	 * reference. If lockTransport throws while starting, that exception replaces the return. The
	 * new instance is put in the registry before it is started, and a failed start removes it
	 * again.
	 */
	protected static synchronized B2BTransport getTransport(RepoAgent mRepo,
			XiNode mConfigFragment, B2BEventSource smt) throws B2BException {
		if (mConfigFragment == null) {
			throw new B2BException(
					"BW-BCPLUGIN-100002");
		}
		// Transport name is used, not the binding id. Partners with the same
		// identity,
		// can use the same transport instances.
		String name = XiChild.getString(mConfigFragment, B2BUtil
				.toEN("identity"));

		// Attempt to create the transport resources.
		B2BTransport ans = (B2BTransport) transportsByIdentity.get(name);
		try {
			if (ans == null) {
				transportsByIdentity
						.put(name, ans = new B2BTransport(mRepo,
								mConfigFragment));
			}
			return ans;
		} finally {
			// ans stays null only when the constructor threw, and then there is nothing to lock.
			if (ans != null) {
				if (smt != null) {
					// Must come before lockTransport, because createSmartHandlers drains the
					// pending smart events during the lock.
					ans.evalSmartEvent(smt);
				}
				ans.lockTransport();
			}
		}
	}

	/**
	 * Each call balances one getTransport. unLockTransport stops the resources when the count
	 * reaches zero, and only then is the identity removed here. A later getTransport for the same
	 * identity therefore builds a fresh instance.
	 */
	protected static synchronized void releaseTransport(XiNode mConfigFragment) {
		// Last one out, turns off the lights.
		String name = XiChild.getString(mConfigFragment, B2BUtil
				.toEN("identity"));
		// Returns without touching the registry when B2BUtil.hsl rejects the identity.
		if (!B2BUtil.hsl(name)) {
			return;
		}
		B2BTransport ans = (B2BTransport) transportsByIdentity.get(name);
		if (ans != null) {
			ans.unLockTransport();
			// Remove it only when no longer referenced.
			if (ans.getRefCount() == 0) {
				transportsByIdentity.remove(name);
			}
		}
	}

	/**
	 * Values of mQOS. It starts at -1 when the setting matches none of them, and validateInt
	 * rejects that value.
	 */
	private static final int QOS_RELIABLE = 1;
	private static final int QOS_CERTIFIED = 2;
	private static final int QOS_DISTRIBUTED_QUEUE = 3;
	protected String mTransportName;
	protected XiNode mConfigFragment;
	protected String mService, mDaemon, mNetwork;
	protected String mCmName, mCmLedger;
	protected boolean mCmRequireOldMsgs = true, mCmSyncLedger = true,
			mCmAutoConfirm = true;
	protected String mDqName;
	protected int mDqWWeight, mDqWTasks, mDqSWeight;
	protected double mDqSHeartbeat, mDqSActivation, mDqCompleteTime;
	protected B2BaeInfo[] mAeOPs;
	/**
	 * Slot 0 is handed out by getSub and slot 1 by getPub. For reliable and certified delivery
	 * both slots hold the same object.
	 */
	protected TibrvTransport[] mTransports = new TibrvTransport[2];
	protected TibrvQueue mRvQ;
	protected Hashtable mBcMsgSub = new Hashtable();
	protected Hashtable mBcMsgPub = new Hashtable();
	/**
	 * Two levels: the info name maps to a Hashtable, which maps smart ID to BCMessageSub.
	 */
	protected Hashtable mBcSmartMsgSub = new Hashtable();
	/**
	 * Pending smart sources, each mapped to its smart ID, and guarded by mSmartLock until
	 * createSmartHandlers consumes them.
	 */
	protected Hashtable mSmartEvents = new Hashtable();
	protected Object mSmartLock = new Object();
	protected boolean mCmInProc, mUseNewApi;
	/**
	 * mDispCount is the number of dispatcher threads. The constructor raises it to at least 4.
	 */
	protected int mQOS = -1, mTransportRefCount = 0, mDispCount = 4;
	protected RepoAgent mRepo;
	/**
	 * Stays empty unless the constructor parses anticipated listener names.
	 */
	protected Object[] mCmPreregs = new Object[0];

	/**
	 * Reads all settings from the fragment, expanding global variables through mRepo. The
	 * repository must therefore be assigned before the first expandGV call.
	 */
	protected B2BTransport(RepoAgent mRepo, XiNode mConfigFragment)
			throws B2BException {
		this.mConfigFragment = mConfigFragment;
		if (mConfigFragment == null) {
			throw new B2BException(
					"BW-BCPLUGIN-100002");
		}
		this.mRepo = mRepo;
		mTransportName = XiChild.getString(this.mConfigFragment, B2BUtil
				.toEN("identity"));
		mService = expandGV(XiChild.getString(this.mConfigFragment, B2BUtil
				.toEN("bc_service")));
		mNetwork = expandGV(XiChild.getString(this.mConfigFragment, B2BUtil
				.toEN("bc_network")));
		mDaemon = expandGV(XiChild.getString(this.mConfigFragment, B2BUtil
				.toEN("bc_daemon")));
		mUseNewApi = B2BUtil.getBoolean(this.mConfigFragment, "useNewApi");
		String qosType = expandGV(XiChild.getString(this.mConfigFragment,
				B2BUtil.toEN("bc_useReliableMessaging")));

		// "false" and "true" are the old boolean forms of Certified and Reliable.
		if ("Distributed-Queue".equals(qosType)) {
			mQOS = QOS_DISTRIBUTED_QUEUE;
		} else if ("Certified".equals(qosType)
				|| "false".equals(qosType)) {
			mQOS = QOS_CERTIFIED;
		} else if ("Reliable".equals(qosType)
				|| "true".equals(qosType)) {
			mQOS = QOS_RELIABLE;
		}

		// Certified-messaging settings are read for every non-reliable QOS, including the
		// unmatched -1.
		if (!isReliable()) {
			mCmName = expandGV(XiChild.getString(this.mConfigFragment, B2BUtil
					.toEN("bc_cmName")));
			mCmInProc = B2BUtil.getBoolean(this.mConfigFragment,
					"bc_useProcessBasedLedger");
			// The ledger file name is read only when the ledger is not process based.
			if (!mCmInProc) {
				mCmLedger = expandGV(XiChild.getString(this.mConfigFragment,
						B2BUtil.toEN("bc_ledgerFileName")));
			}
			mCmAutoConfirm = B2BUtil.getBoolean(this.mConfigFragment,
					"bc_cmAutoConfirm");
			String registeredListeners = expandGV(XiChild.getString(
					this.mConfigFragment, B2BUtil.toEN("bc_anticipatedCmName")));
			mCmPreregs = getPreRegNames(registeredListeners);
			// The second argument to each B2BUtil.getInt call is 100, 1, 100, 5, 15 or 0. The
			// integer results are widened when stored into the double fields.
			if (mQOS == QOS_DISTRIBUTED_QUEUE) {
				mDqName = expandGV(XiChild.getString(this.mConfigFragment,
						B2BUtil.toEN("bc_dqName")));
				mDqWWeight = B2BUtil
						.getInt(
								expandGV(XiChild.getString(this.mConfigFragment,
										B2BUtil.toEN("bc_dqWorkerWeight"))), 100);
				mDqWTasks = B2BUtil
						.getInt(
								expandGV(XiChild.getString(this.mConfigFragment,
										B2BUtil.toEN("bc_dqWorkerTasks"))), 1);
				mDqSWeight = B2BUtil
						.getInt(
								expandGV(XiChild.getString(this.mConfigFragment,
										B2BUtil.toEN("bc_dqSchedulerWeight"))), 100);
				mDqSHeartbeat = B2BUtil
						.getInt(
								expandGV(XiChild.getString(this.mConfigFragment,
										B2BUtil.toEN("bc_dqSchedulerHeartbeat"))), 5);
				mDqSActivation = B2BUtil
						.getInt(
								expandGV(XiChild.getString(this.mConfigFragment,
										B2BUtil.toEN("bc_dqSchedulerActivation"))), 15);
				mDqCompleteTime = B2BUtil
						.getInt(
								expandGV(XiChild.getString(this.mConfigFragment,
										B2BUtil.toEN("bc_dqWorkerCompleteTime"))), 0);
			}
		}

		// Without the new API, the QOS is re-derived from which names are empty, and the later
		// checks win. For example, "Distributed-Queue" with neither a queue name nor a CM name
		// ends as reliable.
		if (!mUseNewApi) {
			if (B2BUtil.nol(mDqName)) {
				mQOS = QOS_CERTIFIED;
			}
			if (B2BUtil.nol(mCmLedger)) {
				mCmInProc = true;
			}
			if (B2BUtil.nol(mCmName)) {
				mQOS = QOS_RELIABLE;
			}
		}
		mDispCount = B2BUtil.getInt(this.mConfigFragment, "bc_dispCount");
		// For example, a configured count of 2 becomes 4 dispatcher threads.
		if (mDispCount < 4) {
			mDispCount = 4;
		}
	}

	protected B2BTracer getTracer() {
		return mTrace;
	}

	protected boolean isReliable() {
		return mQOS == QOS_RELIABLE;
	}

	/**
	 * Builds a multi-line diagnostic dump of the connection and QOS settings for tracing.
	 */
	protected String toDetailedString() {
		StringBuffer ans = new StringBuffer(512);

		ans.append("\nmTransportName        = ").append(mTransportName);
		ans.append("\nmService              = ").append(mService);
		ans.append("\nmDaemon               = ").append(mDaemon);
		ans.append("\nmNetwork              = ").append(mNetwork);
		ans.append("\nmCmRequireOldMsgs     = ").append(mCmRequireOldMsgs);
		ans.append("\nmCmSyncLedger         = ").append(mCmSyncLedger);
		ans.append("\nmTransportRefCount    = ").append(mTransportRefCount);
		ans.append("\nmDispCount            = ").append(mDispCount);
		ans.append("\nQOS                   = ").append(mQOS);
		ans.append("\ncm-name               = ").append(mCmName);
		ans.append("\ncm-in-memory          = ").append(mCmInProc);
		ans.append("\ncm-ledger             = ").append(mCmLedger);
		ans.append("\ncm-autoconfirm        = ").append(mCmAutoConfirm);
		ans.append("\ndq-name               = ").append(mDqName);
		ans.append("\ndq-w-weight           = ").append(mDqWWeight);
		ans.append("\ndq-w-tasks            = ").append(mDqWTasks);
		ans.append("\ndq-s-weight           = ").append(mDqSWeight);
		ans.append("\ndq-s-heartbeat        = ").append(mDqSHeartbeat);
		ans.append("\ndq-s-activation       = ").append(mDqSActivation);
		return ans.toString();
	}

	/**
	 * A smart source is found through the two-level smart map by name and then smart ID. Any other
	 * source uses the plain subscriber map by name.
	 */
	protected BCMessageSub getMessageReceiver(String aName, B2BEventSource smt) {
		if (smt != null && smt.isSmart()) {
			if (smt.isSmart()) {
				Hashtable ans = (Hashtable) mBcSmartMsgSub.get(aName);
				return (BCMessageSub) ans.get(smt.getSmartID());
			} else {
				return null;
			}
		} else {
			return (BCMessageSub) mBcMsgSub.get(aName);
		}
	}

	/**
	 * Finds the subscriber by the info's name and smart ID. It returns null when no subscriber
	 * exists for that smart ID.
	 */
	TibrvListener getSmartListener(B2BaeInfo info) {
		Hashtable ans = (Hashtable) mBcSmartMsgSub.get(info.getName());
		BCMessageSub msgsub = (BCMessageSub) ans.get(info.getSmartID());
		if (msgsub == null) {
			return null;
		} else {
			return msgsub.getListener();
		}
	}

	protected BCMessagePub getMessageSender(String aName) {
		return (BCMessagePub) mBcMsgPub.get(aName);
	}

	/**
	 * The QOS must be positive, and the prefix and installation name must be non-empty. Certified
	 * and distributed-queue delivery also need a CM name, plus a ledger file unless the ledger is
	 * process based. A queue name equal to the CM name is reported by passing null.
	 */
	protected void validateRequiredFields() throws B2BException {
		validateInt("bc_useReliableMessaging", mQOS);
		validateString("bc_prefix", expandGV(XiChild
				.getString(mConfigFragment, B2BUtil
						.toEN("bc_prefix"))));
		validateString("bc_installationName", expandGV(XiChild
				.getString(mConfigFragment, B2BUtil
						.toEN("bc_installationName"))));

		if (QOS_CERTIFIED == mQOS || QOS_DISTRIBUTED_QUEUE == mQOS) {
			validateString("bc_cmName", mCmName);
			if (!mCmInProc) {
				validateString("bc_ledgerFileName", mCmLedger);
			}
			if (QOS_DISTRIBUTED_QUEUE == mQOS) {
				validateString("bc_dqName", mDqName);
				if (mCmName.equals(mDqName)) {
					validateString("bc_dqName", null);
				}
				validateInt("bc_dqWorkerWeight", mDqWWeight);
				validateInt("bc_dqWorkerTasks", mDqWTasks);
				validateInt("bc_dqSchedulerWeight", mDqSWeight);
				validateDouble("bc_dqSchedulerHeartbeat", mDqSHeartbeat);
				validateDouble("bc_dqSchedulerActivation", mDqSActivation);
				// Activation must exceed heartbeat. For example, heartbeat 5 with activation 5
				// fails, reported by passing 0.0.
				if (mDqSActivation <= mDqSHeartbeat) {
					validateDouble("bc_dqSchedulerActivation", 0.0);
				}
			}
		}
	}

	/**
	 * Splits a comma list and trims each token, dropping empty ones. For example, " a, ,b" gives
	 * ["a", "b"]. Input rejected by B2BUtil.nol gives an empty array.
	 */
	protected Object[] getPreRegNames(String aNameList) {
		Object[] ans = new Object[0];
		if (B2BUtil.nol(aNameList)) {
			return ans;
		}
		Vector mBwExNames = new Vector();
		StringTokenizer toks = new StringTokenizer(aNameList, ",");
		while (toks.hasMoreTokens()) {
			String nxtTok;
			if ((nxtTok = toks.nextToken()) == null) {
				continue;
			}
			nxtTok = nxtTok.trim();
			if (nxtTok.length() < 1) {
				continue;
			}
			mBwExNames.add(nxtTok);
		}
		if (mBwExNames.size() < 1) {
			return ans;
		}
		return mBwExNames.toArray();
	}

	/**
	 * The queue and transports are created before the subscribers and publishers, which receive
	 * this object. The dispatcher threads each start on mRvQ last.
	 */
	protected void start() throws B2BException {
		try {
			if (!Tibrv.isValid()) {
				Tibrv.open();
			}
			mRvQ = new TibrvQueue();
			createTransports();
			createMsgReceiversAndSenders();
			for (int i = 0; i < mDispCount; i++) {
				new Thread(new DefaultDispatcher(mRvQ)).start();
			}
		} catch (B2BException rve) {
			// A B2BException removes only this identity from the registry, while any other
			// exception clears the whole registry.
			mTrace.debug("Failed to create RV transport: " + rve.getMessage());
			transportsByIdentity.remove(mTransportName);
			throw rve;
		} catch (Exception rve) {
			transportsByIdentity.clear();
			throw new B2BException(
					"BW-BCPLUGIN-100702", rve);
		}
	}

	/**
	 * Each info marked as coming from BC gets a subscriber, and every other info gets a publisher.
	 * Both are keyed by name, so a repeated name replaces the earlier entry.
	 */
	protected void createMsgReceiversAndSenders() throws B2BException {
		B2BaeInfo[] mBwExNames = B2BUtil.getAeInfoIncludeMisc(mRepo,
				mConfigFragment);
		if (!B2BUtil.hsi(mBwExNames)) {
			return;
		}
		for (int i = 0; i < mBwExNames.length; i++) {
			if (mBwExNames[i].getIsFromBC()) {
				BCMessageSub nxtSubscriber = new BCMessageSub(mBwExNames[i],
						this, null);
				mBcMsgSub.put(mBwExNames[i].getName(), nxtSubscriber);
			} else {
				BCMessagePub nxtPublisher = new BCMessagePub(mBwExNames[i],
						this);
				mBcMsgPub.put(mBwExNames[i].getName(), nxtPublisher);
			}
		}
	}

	/**
	 * A controlled link stops every registered transport and empties the registry. Otherwise only
	 * this instance is stopped and its identity removed.
	 */
	protected void stop(boolean mControlledLink) {
		if (mControlledLink) {
			Iterator keySet = transportsByIdentity.keySet().iterator();
			while (keySet.hasNext()) {
				B2BTransport b2bTransport = (B2BTransport) transportsByIdentity
						.get(keySet.next());
				if (b2bTransport == null) {
					continue;
				}
				stop(b2bTransport);
			}
			transportsByIdentity.clear();
		} else {
			stop();
			transportsByIdentity.remove(mTransportName);
		}
	}

	protected void stop() {
		stop(this);
	}

	/**
	 * Destroys the queue first, then both transports. It then resets the reference count and
	 * discards pending smart events.
	 */
	protected synchronized void stop(B2BTransport toStop) {
		if (toStop.mRvQ != null) {
			toStop.mRvQ.destroy();
		}
		if (toStop.mTransports[0] != null) {
			toStop.mTransports[0].destroy();
		}
		if (toStop.mTransports[1] != null) {
			toStop.mTransports[1].destroy();
		}
		mRvQ = null;
		mTransportRefCount = 0;
		toStop.mTransports[0] = null;
		toStop.mTransports[1] = null;
		toStop.mSmartEvents.clear();
		mRepo = null;
		mCmPreregs = null;
	}

	/**
	 * Only the lock that takes the count from 0 to 1 starts the transports. Every lock then builds
	 * the smart handlers for events queued so far.
	 */
	protected synchronized void lockTransport() throws B2BException {
		mTransportRefCount++;
		if (mTransportRefCount == 1) {
			start();
		}
		createSmartHandlers();
	}

	/**
	 * An empty smart ID is ignored. Because the source is the key, registering the same source
	 * again replaces its entry.
	 */
	protected void evalSmartEvent(B2BEventSource aAESource) {
		String smartID = aAESource.getSmartID();
		if (!"".equals(smartID)) {
			synchronized (mSmartLock) {
				mSmartEvents.put(aAESource, smartID);
			}
		}
	}

	/**
	 * Each pending source makes its info smart. At most one subscriber is then created per name
	 * and smart ID, and an existing one is kept. Clearing the pending set afterwards means each
	 * event is handled once.
	 */
	protected void createSmartHandlers() throws B2BException {
		synchronized (mSmartLock) {
			Set keys = mSmartEvents.keySet();
			Iterator it = keys.iterator();
			while (it.hasNext()) {
				B2BEventSource key = (B2BEventSource) it.next();
				B2BaeInfo info = key.getParam(2).info();
				info.makeSmart(key.getSmartID());
				String liKey = info.getName();
				String roKey = info.getSmartID();
				Hashtable smartListeners = (Hashtable) mBcSmartMsgSub
						.get(liKey);
				if (smartListeners == null) {
					smartListeners = new Hashtable();
					mBcSmartMsgSub.put(info.getName(), smartListeners);
				}
				if (smartListeners.get(roKey) == null) {
					smartListeners.put(roKey, new BCMessageSub(info, this, null));
				}
				if (mTrace.isDebug()) {
					mTrace.debug("Smart listener is created with ID '" + roKey
							+ "'.");
				}
			}
			mSmartEvents.clear();
		}
	}

	/**
	 * The count never drops below zero. Reaching zero stops the resources without removing the
	 * registry entry.
	 */
	protected synchronized void unLockTransport() {
		if (mTransportRefCount == 0) {
			return;
		}
		mTransportRefCount--;
		if (mTransportRefCount == 0) {
			stop();
		}
	}

	protected int getRefCount() {
		return mTransportRefCount;
	}

	/**
	 * Both slots are built on a single rvd transport. Reliable delivery uses it directly, and
	 * certified delivery wraps it once in a CM transport. A distributed queue puts a CM queue
	 * transport in slot 0 and a separate CM transport in slot 1. An unmatched QOS fills neither
	 * slot.
	 */
	protected TibrvTransport[] createTransports() throws B2BException {
		TibrvRvdTransport transport = null;
		try {
			transport = new TibrvRvdTransport(mService, mNetwork, mDaemon,
					"LICENSE_TICKET_PLACEHOLDER");
			if (mQOS == QOS_RELIABLE || mQOS == QOS_CERTIFIED) {
				mTransports[0] = transport;
				if (mQOS == QOS_CERTIFIED) {
					mTransports[0] = new TibrvCmTransport(transport, mCmName,
							mCmRequireOldMsgs, mCmLedger, mCmSyncLedger, null);
				}
				mTransports[1] = mTransports[0];
			}
			if (mQOS == QOS_DISTRIBUTED_QUEUE) {
				mTransports[0] = new TibrvCmQueueTransport(transport, mDqName,
						mDqWWeight, mDqWTasks, mDqSWeight, mDqSHeartbeat,
						mDqSActivation);
				((TibrvCmQueueTransport) mTransports[0])
						.setCompleteTime(mDqCompleteTime);
				mTransports[1] = new TibrvCmTransport(transport, mCmName,
						mCmRequireOldMsgs, mCmLedger, mCmSyncLedger, null);
			}
			return mTransports;
		} catch (TibrvException rve) {
			// A Rendezvous failure here tears down every registered transport before the error is
			// raised.
			stop(true);
			throw new B2BException("BW-BCPLUGIN-100601", rve);
		}
	}

	protected double getTimeLimit() {
		return 0.0;
	}

	/**
	 * Rejects a value that B2BUtil.nol flags. The error carries the field name.
	 */
	protected String validateString(String name, String aValue)
			throws B2BException {
		if (B2BUtil.nol(aValue)) {
			throw new B2BException("BW-BCPLUGIN-100101", name);
		}
		return aValue;
	}

	/**
	 * Rejects zero and negative values. The error carries the field name.
	 */
	protected int validateInt(String name, int aValue) throws B2BException {
		if (aValue <= 0) {
			throw new B2BException("BW-BCPLUGIN-100101", name);
		}
		return aValue;
	}

	protected double validateDouble(String name, double aValue)
			throws B2BException {
		if (aValue <= 0) {
			throw new B2BException("BW-BCPLUGIN-100101", name);
		}
		return aValue;
	}

	protected TibrvTransport getPub() {
		return mTransports[1];
	}

	protected TibrvTransport getSub() {
		return mTransports[0];
	}

	protected Object[] getPreregs() {
		return mCmPreregs;
	}

	protected TibrvQueue getQ() {
		return mRvQ;
	}

	protected boolean getAutoConfirm() {
		return mCmAutoConfirm;
	}

	/**
	 * Field initializers run before the constructor body, so the tracer is already set during
	 * construction.
	 */
	protected B2BTracer mTrace = B2BTracer.getTracer();

	/**
	 * Relies on mRepo, which stop sets to null.
	 */
	protected String expandGV(String v) {
		return B2BUtil.expandGV(mRepo, v);
	}
}

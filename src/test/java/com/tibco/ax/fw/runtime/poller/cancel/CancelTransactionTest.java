package com.tibco.ax.fw.runtime.poller.cancel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.LogViewImpl;
import com.tibco.ax.fw.runtime.impl.BmhRuntime;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.tibrv.TibrvRvdTransport;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J24: transactions cancelled from the log view are picked up by the cancel poller, so the
 * runtime's cancel check answers true for a pending one; a completed one is dropped from the
 * cancel list, and a cancel the runtime has completed is no longer reported.
 */
public class CancelTransactionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void cancelledTransactionIsReportedUntilCompleted() throws Exception {
		BmhRuntime.sRunAlone(Job.class, tmp.getRoot());
	}

	/** The job, in a runtime of its own */
	public static class Job {
		@Rule
		public TemporaryFolder tmp = new TemporaryFolder();

		private TibrvRvdTransport mPeer;

		@Before
		public void setUp() throws Exception {
			mPeer = BmhRuntime.sStart("canceltx", tmp.getRoot(), "bc.tx.terminator.enabled");
		}

		@After
		public void tearDown() {
			BmhRuntime.sStop(mPeer);
		}

		/** A transaction as the audit log holds it */
		static AuditTransactionContext logged(String status) throws Exception {
			AuditTransactionContext context = DbAccessFactory.createAuditTransactionContext();
			BmhRuntime.sExecute("INSERT INTO BC_TRANSACTIONS (BC_TRANS_ID, PROTOCOL_NAME, STATUS) VALUES ('"
					+ context.getContextID() + "', 'BE', '" + status + "')");
			return context;
		}

		@Test
		public void cancelledTransactionIsReportedUntilCompleted() throws Exception {
			AuditTransactionContext pending = logged("PENDING");
			AuditTransactionContext done = logged("COMPLETED");
			IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
			LogViewImpl.init(repo);
			Vector list = new Vector();
			list.add(pending);
			list.add(done);
			new LogViewImpl(repo.getSystemStore().getServerInfo().getMonAndLog().getAudit().getJdbcInfo()).cancel("BE", list);

			CancelPoller poller = BmhRuntime.sPoller(CancelPoller.class);
			poller.execute();
			ICancel cancel = CancelImpl.sGetInstance();
			assertTrue(cancel.checkForCancel(pending.getContextID()));
			assertFalse(cancel.checkForCancel(done.getContextID()));

			cancel.cancelComplete(pending.getContextID());
			poller.execute();
			assertFalse(cancel.checkForCancel(pending.getContextID()));
		}
	}
}

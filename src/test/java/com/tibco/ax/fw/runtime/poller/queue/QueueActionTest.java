package com.tibco.ax.fw.runtime.poller.queue;

import static org.junit.Assert.assertEquals;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.LogViewImpl;
import com.tibco.ax.fw.db.QueueTransactionEntry;
import com.tibco.ax.fw.db.TransactionEntry;
import com.tibco.ax.fw.runtime.impl.BmhRuntime;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J24: a queued entry that the log view marks for sending is handed by the queue action poller to
 * its protocol's component as a send request on the misc-message subject (a bus listener here),
 * once: the action is taken off the poller table.
 */
public class QueueActionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void queuedEntryMarkedForSendIsSentOnce() throws Exception {
		BmhRuntime.sRunAlone(Job.class, tmp.getRoot());
	}

	/** The job, in a runtime of its own */
	public static class Job {
		@Rule
		public TemporaryFolder tmp = new TemporaryFolder();

		private TibrvRvdTransport mPeer;

		@Before
		public void setUp() throws Exception {
			mPeer = BmhRuntime.sStart("qaction", tmp.getRoot(), "bc.queue.poller.enabled");
			BmhRuntime.sExecute("INSERT INTO BC_QUEUE (BC_TRANS_ID, PROTOCOL_NAME, STATUS, BININDEX) VALUES ('q1', 'BE', 'PENDING', 7)");
		}

		@After
		public void tearDown() {
			BmhRuntime.sStop(mPeer);
		}

		@Test
		public void queuedEntryMarkedForSendIsSentOnce() throws Exception {
			final List<QActionRequest> sent = new CopyOnWriteArrayList<QActionRequest>();
			TibrvQueue queue = new TibrvQueue();
			new TibrvListener(queue, new TibrvMsgCallback() {
				public void onMsg(TibrvListener l, TibrvMsg msg) {
					try {
						sent.add((QActionRequest) RuntimeUtils.sGetObjectFromBytes((byte[]) msg.get("data")));
						TibrvMsg reply = new TibrvMsg();
						reply.add("statusCode", "OK");
						reply.add("statusMsg", msg.get("standardID"));
						reply.setSendSubject(msg.getReplySubject());
						mPeer.send(reply);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, mPeer, BmhRuntime.MISC_SUBJECT, null);
			new TibrvDispatcher(queue);

			QueueActionPoller poller = BmhRuntime.sPoller(QueueActionPoller.class);
			QueueTransactionEntry entry = DbAccessFactory.createQueueTransactionEntry();
			entry.setQueueID("q1");
			entry.setTransactionEntryField(TransactionEntry.BININDEX, new Long(7));
			Vector entries = new Vector();
			entries.add(entry);
			IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
			LogViewImpl.init(repo);
			new LogViewImpl(repo.getSystemStore().getServerInfo().getMonAndLog().getAudit().getJdbcInfo()).queueSend(entries);

			poller.execute();
			poller.execute();
			assertEquals(1, sent.size());
			assertEquals(QActionRequest.SEND, sent.get(0).getActionType());
			assertEquals("q1", sent.get(0).getQueueID());
			queue.destroy();
		}
	}
}

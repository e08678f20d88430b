package com.tibco.ax.fw.runtime.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.runtime.impl.BmhRuntime;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J25: a task registered through Scheduler for a near time is not sent while it is not yet due;
 * once due, the scheduler poller sends it to the misc-message subject (a bus listener here, in
 * the handling component's place) on each poll until its handler moves it on.
 */
public class ScheduledTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void nearTaskIsSentWhenDue() throws Exception {
		BmhRuntime.sRunAlone(Job.class, tmp.getRoot());
	}

	/** The job, in a runtime of its own */
	public static class Job {
		@Rule
		public TemporaryFolder tmp = new TemporaryFolder();

		private TibrvRvdTransport mPeer;

		@Before
		public void setUp() throws Exception {
			mPeer = BmhRuntime.sStart("schdtask", tmp.getRoot(), "bc.task.scheduler.enabled");
		}

		@After
		public void tearDown() {
			BmhRuntime.sStop(mPeer);
		}

		@Test
		public void nearTaskIsSentWhenDue() throws Exception {
			final List<SchdTaskContext> sent = new CopyOnWriteArrayList<SchdTaskContext>();
			TibrvQueue queue = new TibrvQueue();
			new TibrvListener(queue, new TibrvMsgCallback() {
				public void onMsg(TibrvListener l, TibrvMsg msg) {
					try {
						sent.add((SchdTaskContext) RuntimeUtils.sGetObjectFromBytes((byte[]) msg.get("data")));
						TibrvMsg reply = new TibrvMsg();
						reply.add("statusCode", "OK");
						reply.add("statusMsg", "");
						reply.setSendSubject(msg.getReplySubject());
						mPeer.send(reply);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, mPeer, BmhRuntime.MISC_SUBJECT, null);
			new TibrvDispatcher(queue);

			SchedulerPersist persist = SchedulerPersist.getInstance();
			Scheduler.RegisterSchdTask(persist, Scheduler.TASK_HANDLER_ACK_CHECKER, "BE", 1500);
			// a second registration for the same handler is ignored
			Scheduler.RegisterSchdTask(persist, Scheduler.TASK_HANDLER_ACK_CHECKER, "BE", 1500);
			SchdTaskPoller poller = BmhRuntime.sPoller(SchdTaskPoller.class);

			poller.execute();
			assertEquals(0, sent.size());

			Thread.sleep(2600);
			assertEquals(60000L, poller.pollEvent(1L, "test"));
			for (int i = 0; i < 100 && sent.isEmpty(); i++) {
				Thread.sleep(50);
			}
			poller.execute();
			assertEquals(2, sent.size());
			assertEquals(Scheduler.TASK_HANDLER_ACK_CHECKER, sent.get(0).getHandler());
			assertEquals(sent.get(0).getTaskID(), sent.get(1).getTaskID());
			assertTrue(persist.queryDueTasks("inst1").size() == 1);
			queue.destroy();
		}
	}
}

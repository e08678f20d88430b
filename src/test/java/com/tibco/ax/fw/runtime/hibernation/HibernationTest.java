package com.tibco.ax.fw.runtime.hibernation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.runtime.impl.BmhRuntime;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.tibrv.TibrvRvdTransport;

import java.util.Date;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J27: a conversation hibernated through BCHibernator on the runtime's default (database) store
 * is resumed by its key with its context, once until rolled back, and not after removal; one
 * whose expiration has passed is reported by the alerts.
 */
public class HibernationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void conversationResumesByKeyAndExpires() throws Exception {
		BmhRuntime.sRunAlone(Job.class, tmp.getRoot());
	}

	/** The job, in a runtime of its own */
	public static class Job {
		@Rule
		public TemporaryFolder tmp = new TemporaryFolder();

		private TibrvRvdTransport mPeer;

		@Before
		public void setUp() throws Exception {
			mPeer = BmhRuntime.sStart("hiber", tmp.getRoot());
		}

		@After
		public void tearDown() {
			BmhRuntime.sStop(mPeer);
		}

		@Test
		public void conversationResumesByKeyAndExpires() throws Exception {
			BCTrace trace = TracerFactory.dft();
			TransactionContext live = new TransactionContext("BE");
			live.setOperationName("Notify/Order");
			live.setFromPartnerName("Acme");
			BCHibernator hiber = new BCHibernator(false, trace);
			hiber.hibernate(new HiberRequest("conv-live", new Long(60000L), live), trace);
			hiber.hibernate(new HiberRequest("conv-old", new Long(1L), new TransactionContext("BE")), trace);
			Thread.sleep(20);

			HiberResponse resumed = hiber.resurrect("conv-live", "BE", trace);
			assertEquals("Notify/Order", resumed.getTransactionContext().getOperationName());
			assertEquals("Acme", resumed.getTransactionContext().getFromPartnerName());

			// a resumed conversation is resumed again only after a rollback; once removed it is gone
			try {
				hiber.resurrect("conv-live", "BE", trace);
				fail("resumed twice");
			} catch (HibernationException expected) {
			}
			hiber.rollback("conv-live", trace);
			hiber.resurrect("conv-live", "BE", trace);
			hiber.remove("conv-live", trace);
			try {
				hiber.resurrect("conv-live", "BE", trace);
				fail("resumed after removal");
			} catch (HiberContextNotFoundException expected) {
			}

			Vector expired = hiber.alerts(new Date(), trace);
			assertEquals(1, expired.size());
			assertEquals("conv-old", ((HiberResponse) expired.get(0)).getHiberKey());
		}
	}
}

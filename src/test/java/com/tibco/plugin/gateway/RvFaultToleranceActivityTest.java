/*
 * Drives fault tolerance members through RvFaultToleranceActivity: create makes a member with the
 * sCreateRvFT method and returns its token. run starts a daemon thread that keeps calling runRvFT
 * with that token and queues each output that has an activate element. The test polls those queues
 * with timeouts to see which member is activated and when. A second test expects a
 * FaultToleranceActivity lock request with a non-numeric expiry to throw.
 */
package com.tibco.plugin.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tibco.ax.fw.runtime.impl.RvFaultTolerance;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * Two members of one fault tolerance group on the bus, made and run through
 * RvFaultToleranceActivity (sCreateRvFT, then runRvFT as the host's process loops on it). The
 * heavier member is activated and the other waits; once the active one stops running, the other
 * is activated.
 */
public class RvFaultToleranceActivityTest {
	/**
	 * Root element of every RvFaultToleranceActivity input, whichever method the activity is
	 * configured for.
	 */
	static final ExpandedName IN = ExpandedName.makeName("www.tibco.com/plugin/gateway/RvFaultToleranceActivityInput",
			"RvFaultToleranceInputRoot");

	@Test
	public void otherMemberTakesOverWhenActiveOneStops() throws Exception {
		String daemon;
		// Binding port 0 and then closing the socket yields a free local port for the daemon
		// address, e.g. "tcp:54321"; the port is free only until something else binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			daemon = "tcp:" + s.getLocalPort();
		}
		final ProcessContext pc = new ProcessContext(1, "FaultTolerance");
		// Both members share one context and one daemon; their weights of 2 and 1 make the first
		// member the heavier.
		String first = create(pc, daemon, 2), second = create(pc, daemon, 1);
		BlockingQueue<XiNode> firstActions = new ArrayBlockingQueue<XiNode>(10);
		BlockingQueue<XiNode> secondActions = new ArrayBlockingQueue<XiNode>(10);
		AtomicBoolean firstStopped = new AtomicBoolean();
		Thread firstJob = run(pc, first, firstActions, firstStopped);
		run(pc, second, secondActions, new AtomicBoolean());

		// The heavier member has up to 10 seconds to be activated, with heartbeatInterval 0.1 and
		// activationInterval 0.5 as set in create.
		XiNode action = firstActions.poll(10, TimeUnit.SECONDS);
		assertNotNull("heavier member not activated", action);
		assertEquals("true", XiChild.getString(action, ExpandedName.makeName("activate")));
		// For 1.5 seconds, three activation intervals of 0.5, the second member must report no
		// action while the first one is active.
		assertNull("second member activated beside the first", secondActions.poll(1500, TimeUnit.MILLISECONDS));

		// Setting the flag ends the loop at its next check, and any exception the interrupt causes
		// in eval also ends the thread through its catch.
		firstStopped.set(true);
		firstJob.interrupt();
		// After the first member stops, the second member has up to 10 seconds to report its
		// activation.
		action = secondActions.poll(10, TimeUnit.SECONDS);
		assertNotNull("second member did not take over", action);
		assertEquals("true", XiChild.getString(action, ExpandedName.makeName("activate")));
	}

	/** A lock request through FaultToleranceActivity whose expiry is no number fails the activity. */
	@Test(expected = ActivityException.class)
	public void lockRequestWithUnreadableExpiryFails() throws Exception {
		FaultToleranceActivity act = new FaultToleranceActivity();
		XiNode config = XiFactoryFactory.newInstance().createDocument().appendElement(ExpandedName.makeName("config"));
		XiChild.appendString(config, ExpandedName.makeName("Method"), "sAcquireLock");
		act.setConfigParms(config, null);
		act.getInputClass();
		XiNode doc = XiFactoryFactory.newInstance().createDocument();
		XiNode in = doc.appendElement(ExpandedName.makeName("www.tibco.com/plugin/gateway/FaultToleranceActivityInput",
				"FaultToleranceInputRoot"));
		// An expiryTime of "10s" has a unit suffix, so it is not a plain number, and eval must
		// throw ActivityException.
		XiChild.appendString(in, ExpandedName.makeName("expiryTime"), "10s");
		XiChild.appendString(in, ExpandedName.makeName("waitSeconds"), "2");
		act.eval(new ProcessContext(1, "FaultTolerance"), doc);
	}

	/** @return the token of a new member, made through the activity */
	private static String create(ProcessContext pc, String daemon, int weight) throws Exception {
		XiNode doc = doc();
		XiNode in = XiChild.getFirstChild(doc);
		// The array holds name and value pairs, and the loop steps by 2 to append each pair as a
		// string child of the input root, so its length must be even.
		String[] values = { "service", "7500", "daemon", daemon, "groupName", "interior", "weight",
				String.valueOf(weight), "heartbeatInterval", "0.1", "activationInterval", "0.5" };
		for (int i = 0; i < values.length; i += 2) {
			XiChild.appendString(in, ExpandedName.makeName(values[i]), values[i + 1]);
		}
		XiNode out = XiChild.getFirstChild(activity("sCreateRvFT").eval(pc, doc));
		// The token of the new member is in the output element named after RvFaultTolerance's
		// class name.
		return XiChild.getString(out, ExpandedName.makeName(RvFaultTolerance.class.getName()));
	}

	/** Runs the member as the host's process does, handing on each action, until stopped. */
	private static Thread run(final ProcessContext pc, String token, final BlockingQueue<XiNode> actions,
			final AtomicBoolean stopped) throws Exception {
		final RvFaultToleranceActivity act = activity("runRvFT");
		final XiNode doc = doc();
		XiChild.appendString(XiChild.getFirstChild(doc), ExpandedName.makeName(RvFaultTolerance.class.getName()), token);
		Thread t = new Thread() {
			public void run() {
				// Each pass calls eval again with the same input document, until the stop flag is
				// set.
				while (!stopped.get()) {
					try {
						XiNode out = XiChild.getFirstChild(act.eval(pc, doc));
						// Only outputs that have an activate element are queued; all other outputs
						// are dropped.
						if (XiChild.getChild(out, ExpandedName.makeName("activate")) != null) {
							// add throws once the queue already holds 10 outputs, and the catch
							// below then ends the thread.
							actions.add(out);
						}
					} catch (Exception e) {
						// Any failure ends the thread quietly; the test sees it only as the
						// absence of further actions.
						return;
					}
				}
			}
		};
		// Daemon threads do not keep the JVM alive, which matters for the second member's loop,
		// which is never stopped.
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static RvFaultToleranceActivity activity(String method) throws Exception {
		RvFaultToleranceActivity act = new RvFaultToleranceActivity();
		XiNode config = XiFactoryFactory.newInstance().createDocument().appendElement(ExpandedName.makeName("config"));
		XiChild.appendString(config, ExpandedName.makeName("Method"), method);
		act.setConfigParms(config, null);
		act.getInputClass();
		return act;
	}

	private static XiNode doc() {
		XiNode doc = XiFactoryFactory.newInstance().createDocument();
		doc.appendElement(IN);
		return doc;
	}
}

package com.tibco.ax.fw.runtime.transport.interComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.cfg.ConfigStoreVersion;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IInterCommInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.runtime.impl.EngineProperties;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J04: on a runtime started as the BMH component, a relay request goes over the bus to the MSH
 * component's relay subject (here a bus listener in the MSH host's place), and the MSH's answer
 * comes back as the relay response; a message type that is not relayed is refused, and after a
 * restart of the runtime the relay takes the bus of the new start.
 */
public class InterCompCommunicatorTest {
	static final String URL = "jdbc:hsqldb:mem:intercomp;hsqldb.write_delay=false;hsqldb.tx=mvcc";

	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	private static int sBoBusPort;
	private TibrvRvdTransport mMsh;
	private TibrvQueue mQueue;

	@BeforeClass
	public static void install() throws Exception {
		final Properties p = new Properties();
		p.put("bc.repo.db.driver", "org.hsqldb.jdbc.JDBCDriver");
		p.put("bc.repo.db.url", URL);
		p.put("bc.repo.db.user", "SA");
		p.put("bc.repo.db.password", "");
		p.put("bc.log.dir", sTmp.getRoot().getPath());
		new ConfigStoreVersion();
		ConfigurationRepository.init(p);
		InstallBC.init(true, "org.hsqldb.jdbc.JDBCDriver", URL, "SA", "", sTmp.getRoot().getPath(), "inst1", "AX.BC",
				6, 2, 0, "v1", InstallBC.class.getClassLoader());
		// the back office bus, which the BMH joins at start, on a bus of this test
		sBoBusPort = freePort();
		IRepository r = ConfigurationRepository.dft().openForEdit(null);
		IInterCommInfo ic = ((IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo()))
				.getIntercomponentsInfo();
		((ITibrvTransport) ic.getBmhOutToPrivProc(BCTransportType.TIBRV)).setDaemonPort(String.valueOf(sBoBusPort));
		r.apply();
		r.close();
		ConfigurationRepository.finz();
	}

	/** Starts the runtime as the BMH, and the MSH's part: it answers a relay with what it carried. */
	private void start(int busPort) throws Exception {
		final Properties engine = new Properties();
		engine.setProperty("gatewayProperties/server/installationName", "inst1");
		engine.setProperty("gatewayProperties/server/prefix", "AX.BC");
		engine.setProperty("gatewayProperties/server/isBMH", "true");
		engine.setProperty("gatewayProperties/server/bc.repo.db.driver", "org.hsqldb.jdbc.JDBCDriver");
		engine.setProperty("gatewayProperties/server/bc.repo.db.url", URL);
		engine.setProperty("gatewayProperties/server/bc.repo.db.user", "SA");
		engine.setProperty("gatewayProperties/server/bc.repo.db.password", "");
		engine.setProperty("gatewayProperties/transports/Intercomponent/bmh/relay-ssuffix", "RELAY");
		engine.setProperty("gatewayProperties/transports/Intercomponent/msh/service", "7601");
		engine.setProperty("gatewayProperties/transports/Intercomponent/msh/daemon", "tcp:" + busPort);
		RuntimeBootstrap.sInit(new EngineProperties(engine, "bmh"));
		mMsh = new TibrvRvdTransport("7601", null, "tcp:" + busPort);
		mQueue = new TibrvQueue();
		new TibrvListener(mQueue, new TibrvMsgCallback() {
			public void onMsg(TibrvListener l, TibrvMsg msg) {
				try {
					String data = (String) RuntimeUtils.sGetObjectFromBytes((byte[]) msg.get("data"));
					TibrvMsg reply = new TibrvMsg();
					reply.add("statusCode", "200");
					reply.add("statusMsg", msg.get("msgType") + " for " + msg.get("standardID"));
					reply.add("data", RuntimeUtils.sGetBytesFromObject(data.toUpperCase()), TibrvMsg.OPAQUE);
					reply.setSendSubject(msg.getReplySubject());
					mMsh.send(reply);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, mMsh, "AX.BC.inst1.RELAY", null);
		new TibrvDispatcher(mQueue);
	}

	@After
	public void stop() {
		if (mQueue != null) {
			mQueue.destroy();
			mMsh.destroy();
		}
		RuntimeBootstrap.sShutdown(null);
	}

	@Test
	public void relayRequestAnsweredByPeer() throws Exception {
		start(sBoBusPort);
		RelayResponse resp = InterCompCommunicator.sendInterCompRequest(new RelayRequest("advisory", "EZComm", 10.0),
				InterCompCommunicator.IC_RELAY);
		assertEquals("200", resp.getStatusCode());
		assertEquals("Relay for EZComm", resp.getStatusMsg());
		assertEquals("ADVISORY", resp.getResponseDataObject());
		try {
			InterCompCommunicator.sendInterCompRequest(new RelayRequest("x", "EZComm", 1.0), "Other");
			fail("unsupported message type relayed");
		} catch (InterComponentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not supported"));
		}
	}

	@Test
	public void relayAfterRestartGoesOverTheNewBus() throws Exception {
		start(sBoBusPort);
		stop();
		start(freePort());
		RelayResponse resp = InterCompCommunicator.sendInterCompRequest(new RelayRequest("again", "EZComm", 10.0),
				InterCompCommunicator.IC_RELAY);
		assertEquals("AGAIN", resp.getResponseDataObject());
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}

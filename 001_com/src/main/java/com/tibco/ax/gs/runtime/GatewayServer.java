package com.tibco.ax.gs.runtime;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.runtime.impl.EngineDataInterface;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.poller.file.FilePoller;
import com.tibco.ax.fw.runtime.poller.file.FilePollerConfig;
import com.tibco.ax.fw.runtime.transport.daemons.ResourceFactory;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.ConfigParam;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.DaemonConfig;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.IDaemon;
import com.tibco.ax.fw.runtime.transport.interComponent.InterCompCommunicator;
import com.tibco.ax.fw.runtime.util.FileFilterList;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.UUIDHexGenerator;
import com.tibco.ax.fw.webengine.app.AppEnv;
import com.tibco.ax.fw.webengine.app.AppProp;
import com.tibco.ax.fw.webengine.app.IClusterDeploymentInfo;
import com.tibco.ax.fw.webengine.app.IDeploymentInfo;
import com.tibco.ax.fw.webengine.app.WebEngine;
import com.tibco.ax.fw.webengine.dmz.DMZConfig;
import com.tibco.ax.fw.webengine.wrappers.http.App;
import com.tibco.plugin.runtime.om.transport.gateway.GSFileTransport;
import com.tibco.tibrv.TibrvMsg;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;

/**
 * The DMZ gateway server: starts the gateway runtime as a DMZ component (repository and the bus
 * link to the interior), builds the DMZ configuration and the web engine with the "/dmz"
 * application on the DMZ ports of the repository (HTTPS with the transports' host keys) and the
 * "/ddtp" tunnel server on the port of gatewayProperties/server/fcpHostPort, and activates it.
 * <p>
 * Usage: {@code GatewayServer <engine properties file>}; the file holds the engine properties
 * that RuntimeBootstrap reads (repository, server name, intercomponent settings), and
 * {@code gs.home}, {@code gs.host} where the defaults (working directory, localhost) don't fit.
 */
public class GatewayServer implements IDeploymentInfo, EngineDataInterface, RuntimeConstants {
	public static final String PROP_HOME = "gs.home";
	public static final String PROP_HOST = "gs.host";
	/**
	 * gs.daemon.SFTPD.port, gs.daemon.FTPD.port: the ports of the hosted SFTP and FTP daemons;
	 * gs.daemon.SFTPD.group, gs.daemon.FTPD.group: the gateway server group each serves
	 */
	public static final String PROP_DAEMON = "gs.daemon.";

	private Properties mProps;
	private WebEngine mEngine;
	private List<IDaemon> mDaemons = new ArrayList<IDaemon>();
	private FilePoller mFilePoller;
	private BCTrace mTrace = TracerFactory.getTracer("GatewayServer");

	public GatewayServer(Properties props) {
		mProps = props;
		mProps.setProperty(PROP_ISDMZ, "true");
	}

	/**
	 * Builds and activates the DMZ web engine.
	 */
	public void start() throws Exception {
		RuntimeBootstrap.sInit(this);
		IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
		DMZConfig cfg = new DMZConfig(repo, this, mTrace);
		List<AppProp> apps = new ArrayList<AppProp>();
		AppProp dmz = new App(repo).getApplication();
		if (dmz != null) {
			apps.add(dmz);
		}
		// the tunnel server: its listener is the DMZ listener's tunnel provider
		apps.add(new com.tibco.ax.fw.webengine.wrappers.ddtp.App(Integer.parseInt(cfg.getDdtpEndpoint()[1].trim()),
				0, 0, null, null).getApplication());
		// the secure ports' server keys are the host identities of the DMZ HTTPS transports
		IDmzInfo dmzInfo = repo.getSystemStore().getServerInfo().getDmzInfo();
		IHttpsTransport https = (IHttpsTransport) dmzInfo.getTransportByName("HTTPS");
		IHttpsTransport httpsCa = (IHttpsTransport) dmzInfo.getTransportByName("HTTPSCA");
		AppEnv env = new AppEnv(cfg, this, mProps.getProperty(PROP_HOST, "localhost"), null, apps,
				https.getHostIdentity(), httpsCa.getHostIdentity(), httpsCa.isEnabled(), false, null,
				https.getCipherGrade(), mTrace);
		env.setStartAllConnectors(true);
		mEngine = new WebEngine(env);
		ResourceFactory.setProviderSupport(mEngine);
		mEngine.activate();
		// the hosted file daemons of the enabled SFTPD and FTPSD transports that have a port: the
		// SFTP daemon (SFTPD) and the FTP daemon (FTPD)
		for (String type : new String[] { "SFTPD", "FTPD" }) {
			IChannelInfo t = dmzInfo.getTransportByName("FTPD".equals(type) ? "FTPSD" : type);
			String port = mProps.getProperty(PROP_DAEMON + type + ".port");
			if (t != null && t.isEnabled() && port != null) {
				IDaemon daemon = ResourceFactory.createDaemon(type);
				DaemonConfig dc = new DaemonConfig(Integer.parseInt(port.trim()), null);
				dc.setTrace(mTrace);
				// the gateway server group that the daemon serves, named in its partners' events
				String group = mProps.getProperty(PROP_DAEMON + type + ".group");
				if (group != null) {
					dc.setParamsfromGS(new ConfigParam<Object>(Collections.<String, Object> singletonMap("gsGroup",
							group.trim())));
				}
				daemon.configure(dc);
				daemon.start();
				mDaemons.add(daemon);
			}
		}
		// the partners' files dropped below the enabled FILE transport's directory
		IFileTransport files = (IFileTransport) dmzInfo.getTransportByName("FILE");
		if (files != null && files.isEnabled()) {
			startFileIntake(files, cfg);
		}
		mTrace.info("DMZ gateway server started: " + getInstanceName());
	}

	public void stop() throws Exception {
		for (IDaemon daemon : mDaemons) {
			daemon.stop();
		}
		mDaemons.clear();
		if (mFilePoller != null) {
			mFilePoller.stop();
		}
		if (mEngine != null) {
			mEngine.dispose();
			mEngine = null;
		}
		RuntimeBootstrap.sShutdown(mTrace);
	}

	/**
	 * Polls the FILE transport's directory tree (files as &lt;protocol&gt;/&lt;partner&gt;/[&lt;operation&gt;/]&lt;file&gt;)
	 * every polling interval (seconds) for its file mask, and hands each file on one at a time.
	 */
	private void startFileIntake(final IFileTransport files, final DMZConfig cfg) {
		final File root = new File(files.getDirToMonitor());
		String mask = files.getFileMaskProperties();
		final BlockingQueue<File> queue = new LinkedBlockingQueue<File>();
		mFilePoller = new FilePoller(new FilePollerConfig(root, StringUtils.isBlank(mask) ? null : new FileFilterList(
				mask), true, Math.max(1, files.getPollingInterval()) * 1000, 0), queue, mTrace);
		Thread t = new Thread("FileIntake") {
			public void run() {
				while (true) {
					try {
						send(queue.take(), root, files.getDeleteFileFlag(), cfg);
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						mTrace.error(e);
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		mFilePoller.start();
	}

	/**
	 * A partner's file, as the gateway server's FILE transport, sent to the interior MSH, which
	 * acknowledges its receipt; the file is then deleted as the transport's delete flag says. A file
	 * that is not acknowledged stays and is sent again at the next poll.
	 */
	private void send(File file, File root, boolean delete, DMZConfig cfg) throws Exception {
		TibrvMsg reply;
		try {
			GSFileTransport transport = new GSFileTransport(file, root.getPath(), new MessageData(Files.readAllBytes(file
					.toPath()), file.getPath(), file.getPath()), UUIDHexGenerator.newUUID(), cfg.getTunnelProvider()
					.getSenderAddress(), mTrace);
			TibrvMsg msg = new TibrvMsg();
			msg.add(InterCompCommunicator.IC_MSGATT_DMZCLOSURE, "");
			msg.add(InterCompCommunicator.IC_MSGATT_GTWYTRNSPT, transport.serialize());
			msg.add(InterCompCommunicator.IC_MSGATT_RESPONDHINT, InterCompCommunicator.IC_MSGATT_RESPOND);
			msg.setSendSubject(cfg.getDmzRv().getDmzMshSubject(transport.getClusterName()));
			reply = cfg.getDmzRv().getTransport().sendRequest(msg,
					RuntimeBootstrap.getDmzMshShortWaitDuration() / 1000.0);
		} catch (Exception e) {
			mFilePoller.shrinkCache(file);
			throw e;
		}
		if (reply == null || !InterCompCommunicator.IC_MSGATT_RESPONSE_OK.equals(reply
				.get(InterCompCommunicator.IC_MSGATT_RESPONSE))) {
			mFilePoller.shrinkCache(file);
			throw new GtwyRuntimeException("The interior did not acknowledge " + file);
		}
		if (delete && !file.delete()) {
			mTrace.error("Failed to delete file '" + file + "'");
		}
	}

	public WebEngine getWebEngine() {
		return mEngine;
	}

	// EngineDataInterface: the engine properties

	public String getProperty(String name) {
		return mProps.getProperty(name);
	}

	public String getProperty(String name, String defaultValue) {
		return mProps.getProperty(name, defaultValue);
	}

	public int getInteger(String name, int defaultValue) {
		String value = mProps.getProperty(name);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	// IDeploymentInfo

	public String getInstanceName() {
		return RuntimeBootstrap.sGetServerName();
	}

	public String getHomeDir() {
		return mProps.getProperty(PROP_HOME, System.getProperty("user.dir"));
	}

	public String getTempDir() {
		return System.getProperty("java.io.tmpdir");
	}

	public String getWebRootPath() {
		return getHomeDir();
	}

	public boolean isDistributable() {
		return false;
	}

	public IClusterDeploymentInfo getClusterDeploymentInfo() {
		return null;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: GatewayServer <engine properties file>");
			System.exit(-1);
		}
		Properties props = new Properties();
		InputStream in = new FileInputStream(new File(args[0]));
		try {
			props.load(in);
		} finally {
			in.close();
		}
		final GatewayServer server = new GatewayServer(props);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					server.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// the engine's threads are daemons: the server runs until the JVM is ended
		Thread.sleep(Long.MAX_VALUE);
	}
}

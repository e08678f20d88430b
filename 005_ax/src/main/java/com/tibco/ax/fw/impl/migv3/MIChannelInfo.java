/*
 * Collects the string and ref attributes of one channel assoc element. When that assoc closes, it
 * copies the relevant values into the repository's DMZ transports or inter-component TIBRV
 * settings, chosen by transport type and channel id, and writes each applied setting to the
 * migration report. Strings named ASSOCTYPE or starting with __pwd__ are dropped while collecting.
 * A property key that is absent reads as null and goes to the setters unchanged, except where a
 * MiscUtil helper is given a fallback.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.common.ISmtpTransport;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.cfg.systems.IInterCommInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MIChannelInfo extends MISaxBase {

	/**
	 * tt picks the transport branch in realize; id narrows some branches, such as file-1 and the
	 * rvcm or dmz prefixes.
	 */
	public MIChannelInfo(String id, XmlHandlerBase backToHandler,
			BCTransportType tt) {
		super(backToHandler);
		m_id = id;
		m_tt = tt;
	}

	protected void startXmle(String ln, Map attributes) {
		String id = (String) attributes.get(NAME);
		String v = (String) attributes.get(VALUE);
		if (STRING.equals(ln)) {
			if (ASSOCTYPE.equals(id) || id.startsWith("__pwd__")) {

			} else {
				// A later string with the same name overwrites the earlier value in the HashMap.
				m_props.put(id, v);
			}
		} else if (REF.equals(ln)) {
			m_refs.put(id, v);
		}
	}

	protected void endXmle(String ln, String cdata) {

		// realize runs on the closing assoc, after all nested string and ref elements have been
		// collected; other closing elements are ignored.
		if (ASSOC.equals(ln)) {
			realize();
			reset_assoc(ln);
		}

	}

	private void realize() {
		// Every branch works from the repository's server info: DMZ transports come from its DMZ
		// info, and TIBRV settings from its inter-component info.
		IServerInfo si = repo().getSystemStore().getServerInfo();
		IDmzInfo dmz = si.getDmzInfo();
		// HTTP applies httpPort and httpEnabled to the transport named HTTP, with false passed as
		// the enabled fallback.
		if (BCTransportType.HTTP == m_tt) {
			IHttpTransport t = (IHttpTransport) dmz.getTransportByName("HTTP");

			t.setPort((String) m_props.get("httpPort"));
			t.setEnabled(MiscUtil.getAsBoolean((String) m_props
					.get("httpEnabled"), false));
			// logger
			MIWriteToReport.printHeading2("Http Transport");
			MIWriteToReport.printHeading2ln("name=" + t.getName());
			MIWriteToReport.printHeading2ln("port=" + t.getPort());
			MIWriteToReport.printHeading2ln("enabled=" + new Boolean(t.isEnabled()));
		} else if (BCTransportType.FILE == m_tt && "file-1".equals(m_id)) {
			IFileTransport t = (IFileTransport) dmz.getTransportByName("FILE");
			// The fallback passed to getAsLong is 5 * 60L = 300.
			t.setPollingInterval(MiscUtil.getAsLong((String) m_props
					.get("pollingIntervalForFile"), 5 * 60L));
			t.setEnabled(MiscUtil.getAsBoolean((String) m_props
					.get("fileEnabled"), false));
			t.setDirToMonitor((String) m_props.get("fileToMonitorForFile"));
			t.setDeleteFlag(MiscUtil.getAsBoolean((String) m_props
					.get("deleteFlagForFilePoller"), false));
			// logger
			MIWriteToReport.printHeading2("File Transport");
			MIWriteToReport.printHeading2ln("name=" + t.getName());
			MIWriteToReport.printHeading2ln("interval=" + new Long(t.getPollingInterval()));
			MIWriteToReport.printHeading2ln("enabled=" + new Boolean(t.isEnabled()));
			MIWriteToReport.printHeading2ln("dirToMonitor=" + t.getDirToMonitor());
			MIWriteToReport.printHeading2ln("deleteFileFlag=" + new Boolean(t.getDeleteFileFlag()));
		} else if (BCTransportType.FTP == m_tt) {
			IFtpTransport t = (IFtpTransport) dmz.getTransportByName("FTP");
			t.setEnabled(MiscUtil.getAsBoolean((String) m_props
					.get("ftpgetEnabled"), false));
			// logger
			MIWriteToReport.printHeading2("Ftp Transport");
			MIWriteToReport.printHeading2ln("name=" + t.getName());
			MIWriteToReport.printHeading2ln("enabled=" + new Boolean(t.isEnabled()));
		} else if (BCTransportType.HTTPS == m_tt) {
			// requireClientAuthenticationForHttps picks the target: true selects the HTTPSCA
			// transport, otherwise HTTPS, so one channel updates only one of them.
			boolean ca = MiscUtil.getAsBoolean((String) m_props
					.get("requireClientAuthenticationForHttps"), false);
			IKeyStore ks = repo().getKeyStore();
			IHttpsTransport t;
			if (ca)
				t = (IHttpsTransport) dmz.getTransportByName("HTTPSCA");
			else
				t = (IHttpsTransport) dmz.getTransportByName("HTTPS");
			t.setEnabled(MiscUtil.getAsBoolean((String) m_props
					.get("httpsEnabled"), false));
			t.setPort((String) m_props.get("httpsPort"));
			String cn = (String) m_props.get("hostHttpsServerIdentityId");
			// The host identity is looked up by name only when hostHttpsServerIdentityId is
			// non-empty; otherwise the transport keeps its current identity.
			if (StringUtils.isNotEmpty(cn))
				t.setHostIdentity((IPrivateKeyCredential) ks
						.getCredentialByName(lp(), cn, true));
			// logger
			MIWriteToReport.printHeading2("https Transport");
			MIWriteToReport.printHeading2ln("name=" + t.getName());
			MIWriteToReport.printHeading2ln("enabled=" + new Boolean(t.isEnabled()));
			MIWriteToReport.printHeading2ln("port=" + t.getPort());
			// The identity line is printed only when an identity is set.
			if (t.getHostIdentity() != null)
				MIWriteToReport.printHeading2ln("hostIdentity=" + t.getHostIdentity().getName());
		} else if (BCTransportType.SMTP == m_tt) {

			ISmtpTransport t = (ISmtpTransport) dmz.getTransportByName("EMAIL");
			// The PWD value goes through decodePWD before setPassword, and the report prints a
			// mask instead of it.
			String pwd = (String) m_props.get(PWD);

			t.setEnabled(MiscUtil.getAsBoolean((String) m_props
					.get("smtpEnabled"), false));
			t.setPop3((String) m_props.get("smtpPopServer"));
			t.setPollingInterval(MiscUtil.getAsLong((String) m_props
					.get("pollingIntervalForSmtp"), 5 * 60L));
			t.setUserName((String) m_props.get("username"));
			pwd = decodePWD(pwd);
			t.setPassword(pwd);
			// logger
			MIWriteToReport.printHeading2("smtp Transport");
			MIWriteToReport.printHeading2ln("name=" + t.getName());
			MIWriteToReport.printHeading2ln("password=*****");
			MIWriteToReport.printHeading2ln("enabled=" + new Boolean(t.isEnabled()));
			MIWriteToReport.printHeading2ln("pop3=" + t.getPop3());
			MIWriteToReport.printHeading2ln("pollingInterval=" + new Long(t.getPollingInterval()));
			MIWriteToReport.printHeading2ln("username=" + t.getUsername());
		} else if (BCTransportType.TIBRV == m_tt) {
			IInterCommInfo ici = si.getIntercomponentsInfo();
			ITibrvTransport t = null;
			// TIBRV channels split by id prefix. rvcm sets the BmhPrivProc service and the
			// BmhOutToPrivProc transport. dmz sets the DmzMsh and MshBmh services, the DMZ config
			// and the BmhOutToMsh transport. Any other id changes nothing.
			if (m_id.startsWith("rvcm")) {
				ici.setBmhPrivProcCommonService((String) m_props.get(SERVICE));
				t = (ITibrvTransport) ici
						.getBmhOutToPrivProc(BCTransportType.TIBRV);
				// cm_prereqs should be "initiator,responder"
				StringBuffer b = StringUtil.sb(256);
				// Each listener gets "" as its fallback, and the two are always joined by one
				// comma; for example, a and b give "a,b".
				b.append(MiscUtil.getAsString(
						(String) m_props.get("initiatorListener"), ""));
				b.append(",");
				b.append(MiscUtil.getAsString(
						(String) m_props.get("responderListener"), ""));
				t.setCmPrereqs(b.toString());
				String n = (String) m_props.get(NETWORK);
				String dh = (String) m_props.get(D_HOST);
				String dp = (String) m_props.get(D_PORT);
				// The report reads the daemon host, port, service and network back from t, not
				// from the props just applied.
				ici.setBmhConfig(n, dh, dp);

				MIWriteToReport.printHeading2("bmh to pp Transport");
				MIWriteToReport.printHeading2ln("daemon host, " + t.getDaemonHost());
				MIWriteToReport.printHeading2ln("daemon port, " + t.getDaemonPort());
				MIWriteToReport.printHeading2ln("service, " + t.getService());
				MIWriteToReport.printHeading2ln("network, " + t.getNetwork());

			} else if (m_id.startsWith("dmz")) {
				// One service value feeds both the DmzMsh and MshBmh settings and is printed in
				// both report sections.
				String s = (String) m_props.get(SERVICE); 
				ici.setDmzMshCommonService(s);
				ici.setMshBmhCommonService(s);
				
				String n = (String) m_props.get("dmzNetwork");
				String dh = (String) m_props.get("dmzDaemonHost");
				String dp = (String) m_props.get("dmzDaemonPort");
				// network, daemon host, daemon port
				ici.setDmzConfig(n, dh, dp);

				MIWriteToReport.printHeading2("dmz to msh Transport");
				MIWriteToReport.printHeading2ln("daemonhost, " + dh);
				MIWriteToReport.printHeading2ln("daemonport, " + dp);
				MIWriteToReport.printHeading2ln("service, " + s);
				MIWriteToReport.printHeading2ln("network, " + n);

				// n, dh and dp are reused for the second link, now read from the network,
				// daemonHost and daemonPort keys and set directly on the BmhOutToMsh transport.
				n = (String) m_props.get("network");
				dh = (String) m_props.get("daemonHost");
				dp = (String) m_props.get("daemonPort");

				ITibrvTransport it = ici.getBmhOutToMsh();
				it.setNetwork(n);
				it.setDaemonHost(dh);
				it.setDaemonPort(dp);

				MIWriteToReport.printHeading2("msh to dmz Transport");
				MIWriteToReport.printHeading2ln("damone host, " + dh);
				MIWriteToReport.printHeading2ln("damone port, " + dp);
				MIWriteToReport.printHeading2ln("service, " + s);
				MIWriteToReport.printHeading2ln("network, " + n);

			}

		}

	}

	/**
	 * Per-instance maps, filled by startXmle and read when the assoc closes.
	 */
	private Map m_props = new HashMap();
	private Map m_refs = new HashMap();

	private String m_id;
	private BCTransportType m_tt;

}

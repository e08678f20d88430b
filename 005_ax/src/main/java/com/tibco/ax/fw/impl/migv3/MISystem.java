/*
 * Migrates the server settings of one installation while the XML for its system object is parsed.
 * The constructor locks the server info, records the installation name in its description and
 * calls markHost. Recognised string and assoc elements are handled directly or passed to
 * sub-handlers. At the end of the object, deferred database mappings are stored and document
 * handling is reset.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MISystem extends MISaxBase {

	public MISystem(String installname, XmlHandlerBase backToHandler) {
		super(backToHandler);
		m_id = installname;
		iniz();
		MIWriteToReport.printHeading0("Migrating Server Setting"); // todo localize 
	}

	private void iniz() {
		ISystemStore ss = repo().getSystemStore();
		IServerInfo si = (IServerInfo) ss.lockForEdit(ss.getServerInfo());
		si.setDescription("Migrated from installation: " + m_id);// todo localize
		markHost();
	}

	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		String v = (String) atts.get("value");

		if ("string".equals(ln)) {
			// Only the subjectPrefix string is used, and it sets the server's prefix. Other string
			// elements are ignored.
			if ("subjectPrefix".equals(id)) // subject prefix
				repo().getSystemStore().getServerInfo().setPrefix(v);
		} else if ("assoc".equals(ln)) {
			if ("channelGroups".equals(id)) { // channelGroups
				MIWriteToReport.printHeading1("Migrating Channel group"); // todo localize
				new MIChannelGroups(this);
			} else if ("partnerExpress".equals(id)) { // partnerExpress tbd
			} else if ("dmzInfo".equals(id)) { // dmzInfo
				MIWriteToReport.printHeading1("Migrating DMZ"); // todo localize
				new MIDmzInfo(this);
			} else if ("dbMappings".equals(id)) { // dbMappings
				// The dbMappings handler is kept rather than discarded so its mappings can be
				// resolved and stored only once the whole object has been parsed.
				m_dbms = new MIDbMaps(this);
			} else if ("jdbcInfos".equals(id)) { // jdbcInfos
				MIWriteToReport.printHeading1("Migrating JDBC Info"); //todo localize
				new MIJdbcInfos(this);
			} else if ("monitoringAndLog".equals(id)) { // monitoringAndLog
				MIWriteToReport.printHeading1("Migrating Logs Info"); // todo localize
				new MIMonAndLog(this);
			} else if ("certValidation".equals(id)) { // cert validation tbd
			} else if ("proxyInfos".equals(id)) { // proxy infos
				MIWriteToReport.printHeading1("Migrating Proxy Info"); // todo localize
				new MIProxyInfos(this);
			}
		}
	}

	protected void endXmle(String ln, String data) {
		if ("object".equals(ln)) {
			if (m_dbms!=null)
				m_dbms.resolveAndStore();

			// The handler is reset at the object's end tag, after the deferred mappings are
			// stored.
			resetDocumentHandler();
		}
	}

	private MIDbMaps m_dbms;

	private String m_id;
}

/*
 * Holds a server's monitoring-and-logging settings: two boolean flags (log with message, audit NR)
 * kept as store values, and a set of named database mappings kept under the "dbms" relation, each
 * bound to JDBC info. The runtime, NR and audit accessors fetch mappings by the names of
 * BCDbMapConstant values. exp writes the flags as attributes and each mapping under one DbEntries
 * child. imp reads the same layout back, resolving each entry's JDBC name through the server
 * descriptor.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCDbMapConstant;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.systems.IDBMapping;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IMonitoringAndLog;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OmMonAndLog extends OmStoreItem implements IMonitoringAndLog
{
	/**
	 * Serves both as the store moniker and as the export root element name, which imp reads back
	 * as the literal "MonAndLog".
	 */
	public static final String MONIKER = "MonAndLog";
	protected static final String DFN = "_monandlog_";
	public static final String AUDITNR = "auditNR";
	public static final String LOGWITHMSG = "logWithMsg";
	public static final String R_DBMS = "dbms";

	public static String getGlobalMoniker()
	{
		return MONIKER;
	}

	protected String getMoniker()
	{
		return MONIKER;
	}

	public OmMonAndLog()
	{
		super(getGlobalMoniker());
	}

	public OmMonAndLog(OmServerInfo serverInfo)
	{
		super(serverInfo, getGlobalMoniker(), DFN);
	}

	public IServerInfo getServerInfo()
	{
		// The cast relies on the parent being an OmServerInfo, as the second constructor sets it;
		// an item built with the no-argument constructor has whatever parent the base class gives
		// it.
		return (OmServerInfo) getParent();
	}

	public boolean getLogWithMsg()
	{
		return getValueAsBoolean(LOGWITHMSG);
	}

	public void setLogWithMsg(boolean logWithMsg)
	{
		setValue(LOGWITHMSG, new Boolean(logWithMsg));
	}

	public void setAuditNR(boolean auditNR)
	{
		setValue(AUDITNR, new Boolean(auditNR));
	}

	public boolean getAuditNR()
	{
		return getValueAsBoolean(AUDITNR);
	}

	public Map getDBMaps()
	{
		return rel(R_DBMS).getItems();
	}

	public IDBMapping getDBMapByName(String name)
	{
		return (IDBMapping) geti(R_DBMS, name);
	}

	public IDBMapping addDBMap(String name, IJdbcInfo jdbcInfo)
	{
		// The cast relies on the "dbms" relation creating OmDBMapping items. imp removes any
		// mapping of the same name before calling this.
		OmDBMapping db = (OmDBMapping) addi(R_DBMS, name);
		db.setJdbcInfo(jdbcInfo);
		return db;
	}

	public void removeDBMapByName(String name)
	{
		deli(R_DBMS, name);
	}

	public void removeDBMap(IDBMapping dbMap)
	{
		// A null argument does nothing; otherwise removal goes by name.
		if (dbMap != null)
		{
			removeDBMapByName(dbMap.getName());
		}
	}

	public void removeDBMaps()
	{
		delItems(R_DBMS);
	}

	public IDBMapping getRuntime()
	{
		// All three lookups go through getDBMapByName with the constant's string form, so they
		// return whatever that gives for an absent name.
		return getDBMapByName(BCDbMapConstant.RUNTIME.toString());
	}

	public IDBMapping getNR()
	{
		return getDBMapByName(BCDbMapConstant.NR.toString());
	}

	public IDBMapping getAudit()
	{
		return getDBMapByName(BCDbMapConstant.AUDIT.toString());
	}

	public void onCreate()
	{
		// New items start with both flags on.
		setValue(AUDITNR, Boolean.TRUE);
		setLogWithMsg(true);
	}

	public Element exp(Element element, XDesc descr) throws B2BException
	{
		Element rootElem = getExportRoot(element,
				OmMonAndLog.MONIKER);
		rootElem.setAttribute("logWithMsg", (getLogWithMsg() ? "true" : "false"));
		rootElem.setAttribute(AUDITNR, (getAuditNR() ? "true" : "false"));

		// Every mapping exports into this single DbEntries element, in the iteration order of
		// getDBMaps.
		Element entry = (Element) rootElem.appendChild(getExportRoot(rootElem, "DbEntries"));
		for (Iterator monIt = getDBMaps().values().iterator(); monIt.hasNext();)
		{
			IStoreItem w = (IStoreItem) monIt.next();
			w.exp(entry, descr);
		}

		// With a null parent the root is returned detached, so the caller must attach it.
		if (element != null)
		{
			element.appendChild(rootElem);
		}
		return rootElem;
	}

	public void imp(XMLStreamReader reader, IDesc descr) throws B2BException
	{
		Element impElem = getImportRoot(reader, "MonAndLog", true);
		// Boolean.valueOf yields true only for "true" in any letter case, so logWithMsg is always
		// overwritten on import.
		boolean withMsg = Boolean.valueOf(impElem.getAttribute("logWithMsg"));
		setLogWithMsg(withMsg);
		// auditNR changes only when the attribute is present; otherwise it keeps its current
		// value, which is true after onCreate.
		if (impElem.hasAttribute(AUDITNR))
			setAuditNR(Boolean.valueOf(impElem.getAttribute(AUDITNR)).booleanValue());
		NodeList dbEntries = impElem.getElementsByTagName("DbEntries");
		// Without a DbEntries element the existing mappings stay untouched.
		if (dbEntries.getLength() == 0)
			return;
		// Only the first DbEntries element is read, and getElementsByTagName matches DbEntry at
		// any depth below it.
		NodeList entries = ((Element) dbEntries.item(0)).getElementsByTagName("DbEntry");
		for (int x = 0; x < entries.getLength(); x++)
		{
			Element ent = (Element) entries.item(x);
			String jdbcName = ent.getAttribute("jdbc");
			// The descriptor is cast to IServerInfo so the entry's JDBC name can be resolved
			// against the server's JDBC definitions.
			IJdbcInfo ji = (jdbcName == null) ? null : ((IServerInfo) descr.getDescriptor()).getJdbcInfoByName(jdbcName);
			String id = ent.getAttribute("_id");
			// An entry whose id already exists replaces that mapping, while mappings not named in
			// the import stay, so the import overwrites per entry rather than clearing the set.
			IDBMapping dbm = getDBMapByName(id);
			if (dbm != null)
				removeDBMap(dbm);
			addDBMap(id, ji);
		}
	}
}

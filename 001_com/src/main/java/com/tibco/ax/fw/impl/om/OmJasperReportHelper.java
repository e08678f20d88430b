/*
 * Manages JasperReport store items owned by the helper's anchor: looks them up by oid, by name or
 * by attribute filters, and creates, renames, removes, imports and exports them. Filtered lookups
 * go through the inner JasperQueryProfile, which builds an AND query over the report type, scoped
 * to the anchor's oid. Export collects reports and writes each one's content into a
 * JasperReports.xml target, then records totals in a module descriptor. Import reads that file
 * back, creating each report missing by name or locking an existing one for edit before
 * overwriting its attributes. Both walks report progress to a trace and a log pane and flush the
 * repository periodically.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCBadParamException;
import com.tibco.ax.fw.cfg.common.BCNameUsedException;
import com.tibco.ax.fw.cfg.common.IAdjustableStoreItemList;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.pprofiles.IJasperReport;
import com.tibco.ax.fw.cfg.pprofiles.IJasperReportStore;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.ModuleDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.OIDList;
import com.tibco.ax.fw.store.OIDNameMap;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.cfgix.ConfigIX;
import com.tibco.ax.fw.util.cfgix.Logger;
import com.tibco.ax.fw.util.cfgix.Source;
import com.tibco.ax.fw.util.cfgix.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class OmJasperReportHelper extends OmHelper implements
		IJasperReportStore {

	public final static String CID = "jrHelper";

	public OmJasperReportHelper(SOStore sos) {
		super(sos);
	}

	@Override
	public IAdjustableStoreItemList getPACatalogListForIds(OIDList oids) {
		// Builds the list over the JasperReport type moniker, so only the given oids of that type
		// are wrapped; no owner scoping is applied here.
		return new OmAdjustableStoreItemList(sos(), OmJasperReport
				.getGlobalMoniker(), oids);
	}

	@Override
	public void lockForDelete(IContextItem ci){
		super.lockForDelete(ci);
	}

	@Override
	public IContextItem lockForEdit(IContextItem ci){
		return super.lockForEdit(ci);
	}
	@Override
	public OIDList getJasperReportOids() {
		// No name, type, default or status filter, so this lists every report owned by the anchor,
		// unsorted.
		return new JasperQueryProfile(null, null, null, null)
				.getAsOIDList(SOStore.SORT_NID_NONE);
	}
	@Override
	public OIDList getJasperReportOids(String filter, int sortFlags){
		return new JasperQueryProfile(filter, null, null, null)
		.getAsOIDList(sortFlags);
	};
	@Override
	public OIDList getJasperReportOids(String filter, int sortFlags, String isDefault){
		// isDefault is compared as a string value, such as "no", the value addJasperReport stores
		// for new reports.
		return new JasperQueryProfile(filter, null, isDefault, null)
		.getAsOIDList(sortFlags);
	}

	/**
	 * Despite the name, the map holds report objects keyed by name, not oids; the "no" default
	 * filter limits export to reports that are not marked as default.
	 */
	public Map getAllJasperReportOidsForCSXExport() {
		return new JasperQueryProfile(null, null,
				"no", null)
				.getAsObjMap(); 
		// Only return non-default reports
	}


	public IJasperReport getJasperReportByOid(String oid) {
		if (oid == null) {
			return null;
		}
		// Matches on oid alone, with no owner condition, unlike getJasperReportByName.
		MUserDefined ud = MModel.dft().getTypeByName(
				OmJasperReport.getGlobalMoniker());
		MProperty oidProperty = ud.getPropertyByName("oid");
		QSelect qry = sos().createQuery();
		QSelector sel = qry.and();
		sel.add(oidProperty, oid);
		return (IJasperReport) sos().findObjectBy(ud, qry);
	}
	public IJasperReport getJasperReportByName(String nid) {
		if (nid == null) {
			return null;
		}
		MUserDefined ud = MModel.dft().getTypeByName(
				OmJasperReport.getGlobalMoniker());
		// Name lookup is scoped to reports whose ownerOid is the anchor's oid, so the same name
		// under another owner is not found; addJasperReport and the import path rely on this for
		// duplicate checks.
		MProperty ownerOidProperty = ud.getPropertyByName("ownerOid");
		MProperty nidProperty = ud.getPropertyByName("nid");
		QSelect qry = sos().createQuery();
		QSelector sel = qry.and();
		sel.add(ownerOidProperty, getAnchor().getOidAsString());
		sel.add(nidProperty, nid);
		return (IJasperReport) sos().findObjectBy(ud, qry);
	}
	
	/**
	 * The by-type, by-status and by-default lookups return owner-scoped oid lists, unsorted, with
	 * the other filters left open.
	 */
	public List getJasperReportByType(String type) {
		return new JasperQueryProfile(null, type, null, null)
			.getAsOIDList(SOStore.SORT_NID_NONE);
	}
	public List getJasperReportByStatus(String status) {
		return new JasperQueryProfile(null, null, null, status)
	    	.getAsOIDList(SOStore.SORT_NID_NONE);
	}
	public List getJasperReportByIsDefault(String isdft) {
	    return new JasperQueryProfile(null, null, isdft, null)
	    	.getAsOIDList(SOStore.SORT_NID_NONE);
	}
	/**
	 * A null report is ignored silently, while an empty name is rejected; the name is trimmed
	 * before any comparison, so " A " renaming "A" is a no-op.
	 */
	public void renameJasperReport(IJasperReport um, String newName) {
		if (um == null) {
			return;
		}
		if (StringUtils.isEmpty(newName)) {
			throw new BCBadParamException("renameJasperReport", newName);
		}
		newName = newName.trim();
		if (um.getName().equals(newName)){
			return;
		}
		// A change of case only, such as "abc" to "ABC", skips the collision lookup entirely;
		// otherwise any other report already holding the new name blocks the rename.
		if (!um.getName().equalsIgnoreCase(newName)) {
			OmStoreItem ii = (OmStoreItem) getJasperReportByName(newName);
			if (ii == null || um.equals(ii)) {
			} else {
				throw new BCNameUsedException(newName);
			}
		}
		((OmJasperReport) um).setName(newName);
	}
	/**
	 * Holds one prepared query and the type it targets; the constructor arguments fix the query,
	 * and the getAs methods run it against the store each time they are called.
	 */
	private class JasperQueryProfile {
		private QSelect query;
		private MUserDefined ud;
		
		public JasperQueryProfile(String nid, String type, String isdft, String status) {
			init(nid, type, isdft, status);
		}
		public JasperQueryProfile(String jrGlobalID){
			init(jrGlobalID);
		}
		/**
		 * Oid pattern search with no owner condition; an empty or null id adds no condition, so
		 * the query selects every report.
		 */
		private void init(String jrGlobalID) {			
			ud = MModel.dft().getTypeByName(OmJasperReport.getGlobalMoniker());
			MProperty oidProperty = ud.getPropertyByName("oid");
			query = sos().createQuery();
			QSelector sel = query.and();
			// Stars become percent signs and one leading and one trailing percent sign are
			// stripped, all with match strategy 1; for example "*ab*" is searched as "ab". A lone
			// "*" is instead passed on as "%".
			if(StringUtils.isNotEmpty(jrGlobalID)&&!StringUtils.equals(jrGlobalID, "*")) {
				jrGlobalID = StringUtils.replaceChars(jrGlobalID, '*', '%');
				if (jrGlobalID.startsWith("%")) {
					jrGlobalID = StringUtils.removeStart(jrGlobalID, "%");
				}
				if (jrGlobalID.endsWith("%")) {
					jrGlobalID = StringUtils.removeEnd(jrGlobalID, "%");
				}
				sel.add(oidProperty,jrGlobalID, 1);
			} else if(StringUtils.isNotEmpty(jrGlobalID)&&StringUtils.equals(jrGlobalID, "*")){
				jrGlobalID = StringUtils.replaceChars(jrGlobalID, '*', '%');
				sel.add(oidProperty,jrGlobalID, 1);
			}
		}
		private void init(String nid, String type, String isdft, String status) {
			ud = MModel.dft().getTypeByName(OmJasperReport.getGlobalMoniker());
			query = sos().createQuery();
			QSelector sel = query.and();
			// Every profile query is limited to the anchor's reports; each null filter below is
			// simply left out of the AND.
			sel.add(ud.getPropertyByName("ownerOid"), getAnchor().getOidAsString());
			if (type != null) {
				sel.add(ud.getPropertyByName("type"), type);
			}
			if (isdft != null) {
				sel.add(ud.getPropertyByName("isDefault"), isdft);
			}
			if (status != null) {
				sel.add(ud.getPropertyByName("status"), status);
			}
			// An empty name or a lone "*" adds no name condition, so all names match.
			if (StringUtils.isNotEmpty(nid) && !StringUtils.equals(nid, "*")) {
				nid = StringUtils.replaceChars(nid, '*', '%');
				// Match strategy derived from the wildcard position
				int strategy = 1;
				if (nid.startsWith("%") && nid.endsWith("%")) {
					strategy = 1;
					nid = StringUtils.removeStart(nid, "%");
					nid = StringUtils.removeEnd(nid, "%");
				} else if (nid.startsWith("%")) {
					nid = StringUtils.removeStart(nid, "%");
					strategy = 11;
				} else if (nid.endsWith("%")) {
					nid = StringUtils.removeEnd(nid, "%");
					strategy = 10;
				}
				QSelector selOr = sel;
				selOr.add(ud.getPropertyByName("nid"), nid, strategy);
			}
		}
		public OIDNameMap getAsNameMap() {
			OIDNameMap map = sos().mapStoreOIDNames(ud, query);
			return map;
		}
		public OIDList getAsOIDList(int sort) {
			OIDList olist = sos().listStoreOIDs(ud, query, sort);
			return olist;
		}

		/**
		 * Loads each listed report by oid and keys it by name; an oid that no longer resolves is
		 * skipped, and a later report whose name is an equal key in this map replaces the earlier
		 * entry.
		 */
		public Map getAsObjMap() {
			OIDList oids = getAsOIDList(SOStore.SORT_NID_NONE);
			Map map = MiscUtil.newNocaseMap();
			for (int i = 0; i < oids.size(); ++i) {
				IJasperReport jr = getJasperReportByOid((String) oids.get(i));
				if(jr!=null){
					map.put(jr.getName(), jr);
				}				
			}
			return map;
		}
	}
	/**
	 * A null name becomes "Unnamed"; the name is trimmed and must be free under the anchor. The
	 * new report starts as type given, default "no", status "Enabled", and the locked copy from
	 * lockForEdit is what the caller receives and must edit.
	 */
	public IJasperReport addJasperReport(String name, String type) {
		name = (name == null ? "Unnamed" : name.trim());
		IJasperReport old = getJasperReportByName(name);
		if (old != null) {
			throw new BCNameUsedException(name);
		}
		OmJasperReport jr = new OmJasperReport(getAnchor(), name);
		jr.bind(sos().ss());
		jr.setReportType(type);
		jr.setDeafult("no");
		jr.setStatus("Enabled");
		jr.onCreate();
		jr = (OmJasperReport) lockForEdit(jr);
		return jr;
	}
	public void imp(javax.xml.stream.XMLStreamReader reader) throws B2BException {
		// Starts a stand-alone import with a fresh IDesc(5); the reader must already be positioned
		// where the JasperReports root can be found.
		imp(reader, new IDesc(5));
	}
	/**
	 * Reads the JasperReports.xml file from the JasperReports folder under the configuration's
	 * temp directory; a zero module total returns at once, before any log line is written.
	 */
	public void imp(ConfigIX cfg, IDesc descr) throws B2BException {
		String jrTrace = null;
		Logger.LogPane jrLog = descr.getLogpane().init(1);
		descr.setType(5);
		File contentFolder = new File(cfg.getTempDir(), "JasperReports");
		try {
			long total = descr.getModuleDesc().getTotal();
			if (total == 0) {
				return;
			}
			int totalReports = ((Long) descr.getModuleDesc().get("total"))
					.intValue();
			jrTrace = "Importing " + total + " JasperReport(s)... ";
			descr.getTrace().info(jrTrace);
			jrLog.getLine(0).set(jrTrace);
			if (totalReports > 0) {
				Source source = new Source(cfg, contentFolder,
						"JasperReports.xml");
				try {
				javax.xml.stream.XMLStreamReader reader = source.getNextSourceFile();
				// The imported counter in the descriptor starts at 0 here; the reader-based import
				// reads it back as an Integer.
				descr.setDescriptor(0);
				imp(reader, descr);
				} finally {
					// Runs even if the nested import throws, so the source is always finished
					// before the error is wrapped below.
					source.finish();
				}
			}
			jrTrace = "JasperReport import completed: " + total
					+ " JasperReport(s).";
			descr.getTrace().info(jrTrace);
			jrLog.getLine(0).set(jrTrace, "");
		} catch(Exception e) {
			jrLog.getLine(0).set("JasperReport(s) import failed: " + e.getMessage());
			throw new B2BException(e);
		}
	}
	public void exp(ConfigIX cfg) throws B2BException {
		exp(cfg, null);
	}
	/**
	 * A null array exports every non-default report; a given array exports exactly those reports,
	 * whatever their default flag.
	 */
	public void exp(ConfigIX cfg, IJasperReport[] jrs) throws B2BException {
		try {
			Target target = cfg.getTarget("JasperReports");
			XDesc desc = new XDesc(5);
			desc.setDescriptor(jrs);
			desc.setTrace(cfg.getTrace());
			desc.setLogpane(cfg.getLogger().bookPane());
			desc.setTarget(target);
			// Passing a null parent means report.exp builds its own content for the target; the
			// target is marked finished only after the whole walk succeeds.
			exp(null, desc);
			target.setFinished();
		} catch (B2BException b) {
			// An export error already wrapped is rethrown as is, so it is not wrapped twice.
			throw b;
		} catch (Exception e) {
			throw new B2BException(e);
		}
	}
	/**
	 * Requires the descriptor to carry a target; the descriptor's payload is read as an
	 * IJasperReport array, null meaning all non-default reports.
	 */
	public Element exp(Element parent, XDesc desc) throws B2BException {

		Target target = desc.getTarget();
		if (target == null) {
			throw new B2BException("Export sink doesn't exist");
		}
		Logger.LogPane jrLog = desc.getLogpane().init(3);

		int exported = 0;
		Iterator walk = null;
		int total = 0;
		String defaultMsg = "Accessing reports...";
		int totalReports = 0;
		int exportedReports = 0;
		try {
			List jrList = new LinkedList();
			IJasperReport[] fReports = (IJasperReport[]) desc.getDescriptor();
			if (fReports == null) {
				defaultMsg = "Accessing reports...";
				jrLog.getLine(0).set(defaultMsg);
				desc.getTrace().info(defaultMsg);
				Iterator walk2 = this.getAllJasperReportOidsForCSXExport()
						.values().iterator();
				while (walk2.hasNext()) {
					jrList.add(walk2.next());
				}
				walk = jrList.iterator();
				totalReports = jrList.size();
				total = jrList.size();
				defaultMsg = "Exporting " + total + " JasperReport(s)...";
			} else {
				for (IJasperReport jr : fReports) {
					jrList.add(jr);
				}
				walk = jrList.iterator();
				totalReports = jrList.size();
				total = jrList.size();
				defaultMsg = "Exporting " + total + " JasperReport(s)...";
			}
			desc.getTrace().info(defaultMsg);
			jrLog.getLine(0).set(defaultMsg);
			desc.updateTimer(0);
			target.addFile("JasperReports.xml");
			String msg = null;
			// A report whose export throws is logged and skipped, yet still counted, so exported
			// always ends equal to total and the walk continues with the next report.
			while (walk.hasNext()) {
				IJasperReport report = (IJasperReport) walk.next();
				try {
					target.addContent(report.exp(parent, desc));
				} catch (Exception e) {
					desc.getTrace().info(
							"-- Failed to process jasperReport: "
									+ report.getName() + ": " + e.getMessage()
									+ ". Skipping...");
					if (desc.getTrace().isDebug()) {
						desc.getTrace().error(e);
					}
				}
				++exported;
				++exportedReports;
				// Progress is reported only when the descriptor's five-step timer fires, to the
				// trace and to both pane lines.
				if (desc.updateTimer(5)) {
					processStatus(desc.getTrace(), exported, total);
					processPaneStatus(jrLog, 0, exported, total, null, false);
					processPaneStatus(jrLog, 1, exported, total, "JasperReports",
							true);
				}
				releaseCache(exported);
			}
			target.closeFile();

			msg = "JasperReport(s) export completed: " + total
					+ " JasperReport(s)";
			desc.getTrace().info(msg);
			jrLog.getLine(0).set(msg);
			processPaneStatus(jrLog, 1, total, total, "JasperReports", true);

			// The module descriptor stores the totals that the import side reads back through
			// getModuleDesc.
			ModuleDesc md = new ModuleDesc();
			md.put("total", total);
			md.put("JasperReport", exported);
			target.setRootModuleDesc(md);
		} catch (Exception x) {
			jrLog.getLine(0).set("JasperReport(s) export failed: "
					+ x.getMessage());
			processPaneStatus(jrLog, 1, exportedReports, totalReports,
					"JasperReport(s)", true);
			throw new B2BException(x);
		}
		return parent;
	}
	/**
	 * Walks each JasperReport element after the JasperReports root; existing reports, found by the
	 * _id attribute as name, are locked for edit and retyped only when their type string differs.
	 */
	public void imp(javax.xml.stream.XMLStreamReader reader, IDesc client) throws B2BException {
		int imported = ((Integer) client.getDescriptor()).intValue();
		long total = client.getModuleDesc().getTotal();
		Utils.getImportRoot(reader, "JasperReports");
		
		client.updateTimer(0);
		
		Element impElem = null;
		while ((impElem = Utils.getImportRoot(reader, "JasperReport")) != null) {
			String nid = impElem.getAttribute("_id");
			String type = impElem.getAttribute("type");
			IJasperReport report = this.getJasperReportByName(nid);
			if (report == null) {
				report = this.addJasperReport(nid, type);
			} else {
				boolean retype = !report.getReportType().toString().equals(type);
				try {
					report = (IJasperReport) lockForEdit(report);
				} catch (Exception e) {
					throw new BCRuntimeException(
							"Unable to lock JasperReport store for updating: "
									+ e.getMessage());
				}
				if (retype) {
					((OmJasperReport) report).setReportType(type);
				}
			}
			getAnchor();
			report.setDeafult(impElem.getAttribute("isDefault"));
			report.setDescription(impElem.getAttribute("desc"));
			
			report.setStatus(impElem.getAttribute("status"));
			
			// Splits the comma list into a List and stores it Java-serialized in aux2; "a,b" gives
			// [a, b], and an empty attribute gives one empty string. A failure here is logged and
			// the report import goes on.
			try {
				String filters = impElem.getAttribute("filters");
				String delim = ",";
				String[] list = filters.split(delim);
				List<String> filtersList = new ArrayList<String>(Arrays.asList(list));
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject((Object)filtersList);
				report.setAux2(baos.toByteArray());
			} catch (Exception fe) {
				client.getTrace().info("Failed to import the filters for jasper reports");
				fe.printStackTrace();
			}			
			
			try {
				// The report reads its own nested content from the same reader, which must come
				// before the uploaded file named by the _file GUID can be found and attached.
				report.imp(reader, client);
				try {
					String atManagedfile = impElem.getAttribute("_file");
					if (atManagedfile != null) {
						// Attach the uploaded file
						IUploadedFile uf = report.getUploadedFileByGuid(atManagedfile);
						if (uf != null) {
							report.onAddFile((OmUploadedFile)uf);
						}
					}
				} catch (Exception e) {
					client
					.getTrace().info("-- Failed to add uploaded file to JasperReport: " + report.getName() + ": " + e.getMessage() + ". Skipping...");
		
					if (client.getTrace().isError())
					client.getTrace().error(e);
		
				}
			} catch (Exception e) {
				client
						.getTrace().info("-- Failed to process JasperReport: " + report.getName() + ": " + e.getMessage() + ". Skipping...");
				
				if (client.getTrace().isError())
					client.getTrace().error(e);
				
			}

			// The running count is written back into the descriptor so a later call continues from
			// it rather than from zero.
			++imported;
			if (client.updateTimer(5)) {
				this.processStatus(client.getTrace(), imported, total);
				client.getLogpane().getLine(0).set(null,
						Utils.getPercent(imported, total));
			}
			client.cleanup();
			client.setDescriptor(new Integer(imported));
			// Every 1500th report, such as the 1500th and 3000th, applies and flushes the
			// repository to bound pending changes.
			if (imported % 1500 == 0) {
				String msg = "Committing data...";
				client.getTrace().info("-- " + msg);
				client.getLogpane().getLine(0).set(null, msg);
				client.getRepo().apply();
				client.getRepo().flush();
			}
		}
	}

	/**
	 * Logs a line such as "[300/1200]" after the percentage from Utils.getPercent.
	 */
	private void processStatus(BCTrace trace, long current, long total0) {
		trace.info("-- Processing jasperReports at: "
				+ Utils.getPercent(current, total0) + " [" + current + "/"
				+ total0 + "]");

	}

	private void processPaneStatus(Logger.LogPane ll, int line, long current,
			long total0, String caption, boolean isChild) throws B2BException {
		ll.getLine(line).set(
				(isChild ? "-- " : "") + caption + " "
						+ Utils.getPercent(current, total0));
	}

	/**
	 * Flushes the anchor's repository at each multiple of 300 processed reports, such as 300 and
	 * 600; other counts do nothing.
	 */
	private void releaseCache(int limit) {
		if (limit % 300 == 0) {
			getAnchor().getItemStore().getRepository().flush();
		}
	}

	/**
	 * Unknown names are ignored; a found report is only locked for delete here, not removed from
	 * the store directly.
	 */
	public void removeJasperReportByName(String nid) {
		IJasperReport report = (IJasperReport) this.getJasperReportByName(nid);
		if (report != null) {
			this.lockForDelete(report);
		}
	}

}

/*
 * Describes one package component: an export-side object carries the exporter's version info node,
 * while an import-side object compares two protocol-to-version maps through VersionReport objects.
 * Chunks of XML, metadata strings and a description are gathered with addChunk and read back by
 * package-internal code, and the static postfix getters supply the suffixes for the component's
 * text entries.
 */
package com.tibco.ax.fw.util.cfgix;

import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.util.smartmigration.ISmartMigrator;
import com.tibco.xml.datamodel.XiNode;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ObjectIX implements ISmartMigrator {
	/**
	 * Suffixes added to a name to form the component's text entries, exposed through the static
	 * getters at the end of the class.
	 */
	private final static String PFX_DESC = ".description.txt";

	private final static String PFX_EXPT = ".exporter.txt";

	private final static String PFX_VRSN = ".vi.txt";

	private final static String PFX_XMLD = ".xml.txt";

	private final static String PFX_CPID = ".id.txt";

	private final static String PFX_META = ".meta.txt";

	private XiNode mExportingVersionInfo;

	private String mExporter;

	private Vector mIXChunks = new Vector();

	private Map mExportingMap;

	private Map mImportingMap;

	private List mPluginDeltas;

	private String mCurrentDesc;

	private String mID;
	
	private IPluginInfo pi;

	/**
	 * Export-side constructor; it leaves both version maps null, so getReport and getReportForAll
	 * need the other constructor.
	 */
	ObjectIX(XiNode exportingVi, String exporter) {
		mExportingVersionInfo = exportingVi;
		mExporter = exporter;
	}

	ObjectIX(Map em, Map im, String exporter) {
		mExportingMap = em;
		mImportingMap = im;
		mExporter = exporter;
	}

	void setDescription(String s) {
		// Null is stored as an empty string, so the getter returns no null once a value has been
		// set.
		mCurrentDesc = s == null ? "" : s;
	}

	void setID(String id) {
		mID = id == null ? "" : id;
	}

	public String getID() {
		return mID;
	}

	public String getDescription() {
		return mCurrentDesc;
	}

	void addChunk(String xml, String[] metas, String desc) {
		mIXChunks.add(new IXChunk(xml, metas, desc));
	}

	public String getExporter() {
		return mExporter;
	}

	public void setExporter(String exporter) {
		mExporter = exporter;
	}

	Vector getChunks() {
		return mIXChunks;
	}

	XiNode getExportingVersionInfo() {
		return mExportingVersionInfo;
	}

	/**
	 * Both maps must be set; a protocol missing from either map reports an empty version, so one
	 * found only in the importing map gets an exporting version of "".
	 */
	public VersionReport getReport(String protocol) {
		String ev = (String) mExportingMap.get(protocol);
		String iv = (String) mImportingMap.get(protocol);

		ev = ev == null ? "" : ev;
		iv = iv == null ? "" : iv;

		return new VersionReport(protocol, ev, iv);
	}

	/**
	 * Keys from both maps go into one HashMap, so a protocol present in both is reported once; the
	 * returned map can't be modified.
	 */
	public Map getReportForAll() {
		HashMap all = new HashMap();
		Set s1 = mExportingMap.keySet();
		Set s2 = mImportingMap.keySet();
		Set[] sets = { s1, s2 };

		for (int i = 0; i < sets.length; i++) {
			Iterator it = sets[i].iterator();

			while (it.hasNext()) {
				String p = (String) it.next();

				all.put(p, getReport(p));
			}
		}

		return Collections.unmodifiableMap(all);
	}
	
	public IPluginInfo getPluginInfo() {
		return this.pi;
	}
	
	public void setPluginInfo(IPluginInfo pi) {
		this.pi = pi;
	}

	class IXChunk {
		private String mXml;

		private String[] mMetas;

		private String mDesc;

		IXChunk(String xml, String[] metas, String desc) {
			mXml = xml;
			mMetas = metas;
			mDesc = desc;
		}

		String[] getMetas() {
			return mMetas;
		}

		String getXml() {
			return mXml;
		}

		String getDescription() {
			return mDesc;
		}
	}

	/**
	 * Lists the compdir subdirectory of temp; File.listFiles returns null if that directory is
	 * missing.
	 */
	File[] getReferences(File temp) {
		File dir = new File(temp, "compdir");

		return dir.listFiles();
	}

	public List getPluginDeltas() {
		return mPluginDeltas;
	}

	public void setPluginDeltas(List deltas) {
		mPluginDeltas = deltas;
	}

	public static String getDescPostfix() {
		return PFX_DESC;
	}

	public static String getExporterPostfix() {
		return PFX_EXPT;
	}

	public static String getVersionPostfix() {
		return PFX_VRSN;
	}

	public static String getXmlPostfix() {
		return PFX_XMLD;
	}

	public static String getIdPostfix() {
		return PFX_CPID;
	}

	public static String getMetaPostfix() {
		return PFX_META;
	}
}

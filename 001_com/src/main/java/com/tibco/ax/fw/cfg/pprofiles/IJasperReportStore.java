/*
 * Declares a store of report items. It lists their oids, optionally filtered by type, activity and
 * default flag, and finds reports by oid, name, type, status or default flag. It also adds and
 * renames reports and imports or exports them.
 */
package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IAdjustableStoreItemList;
import com.tibco.ax.fw.cfg.common.IStore;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.store.OIDList;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.cfgix.ConfigIX;

import java.util.List;

import javax.xml.stream.XMLStreamReader;

public interface IJasperReportStore extends IStore {

	public abstract OIDList getJasperReportOids();

	public abstract OIDList getJasperReportOids(String type, int maxCount);

	/**
	 * isactive is an int while isdefault is a String, matching the String default flag on
	 * IJasperReport.
	 */
	public abstract OIDList getJasperReportOids(String type, int isactive, String isdefault);

	public abstract IJasperReport getJasperReportByOid(String oid);

	public abstract IJasperReport getJasperReportByName(String name);

	public abstract IAdjustableStoreItemList getPACatalogListForIds(OIDList oidlist);

	public abstract List getJasperReportByType(String type);

	public abstract List getJasperReportByStatus(String status);

	public abstract List getJasperReportByIsDefault(String isdefault);

	public abstract void renameJasperReport(IJasperReport report, String newname);

	public abstract IJasperReport addJasperReport(String reporttype, String name);

	/**
	 * Import reads from an XML stream reader or a ConfigIX, optionally with an IDesc, and export
	 * writes all reports or a chosen array; every form may throw B2BException.
	 */
	public abstract void imp(XMLStreamReader reader) throws B2BException;

	public abstract void imp(XMLStreamReader reader, IDesc desc) throws B2BException;

	public abstract void imp(ConfigIX cix, IDesc desc) throws B2BException;

	void exp(ConfigIX cix) throws B2BException;

	public abstract void exp(ConfigIX cix, IJasperReport[] targetlist) throws B2BException;

}

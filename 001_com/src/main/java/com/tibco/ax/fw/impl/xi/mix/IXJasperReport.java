/*
 * Holds an array of IJasperReport objects given at construction and returns it through getReports.
 * Every other method has an empty body or returns null, so the class carries reports but takes no
 * part in property exchange, import results, logging, repository handling or delta checks.
 */
package com.tibco.ax.fw.impl.xi.mix;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IJasperReport;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.cfgix.Logger;
import com.tibco.ax.fw.util.cfgix.ObjectIX;
import com.tibco.ax.fw.util.smartmigration.IContextHolder;
import com.tibco.ax.fw.util.smartmigration.IMigrateable;
import com.tibco.ax.fw.util.smartmigration.ISmartMigrator;
import com.tibco.ax.fw.util.smartmigration.MetaDeltaException;
import com.tibco.ax.fw.util.smartmigration.ObjectLocator;
import com.tibco.ax.fw.util.smartmigration.ProcessedParticle;

import java.io.OutputStream;
import java.util.List;

public class IXJasperReport implements IMigrateable, ISmartMigrator, BCConstants {
	/**
	 * Stored as passed and returned as the same reference by getReports, so changes a caller makes
	 * to the array show through here.
	 */
	private IJasperReport[] mReports;
	/**
	 * Leaves mReports null, so getReports returns null for an instance built this way.
	 */
	public IXJasperReport() {
	}
	public IXJasperReport(IJasperReport[] reports) {
		mReports = reports;
	}
	public IJasperReport[] getReports() {
		return mReports;
	}
	public void provideObjectProperty(ProcessedParticle part,
			ObjectLocator location, IContextHolder context) {
	}

	public void receivedObjectProperty(ProcessedParticle part,
			ObjectLocator location, IContextHolder context, ObjectIX objectInfo) {
	}

	public String getMetaReference() {
		return null;
	}

	public String getRoot() {
		return null;
	}

	public String getID() {
		return null;
	}

	public String getDescription() {
		return null;
	}

	public ClassLoader getClassLoader() {
		return null;
	}

	public OutputStream sendImportResultsTo() {
		return null;
	}

	public void completedComponentImport(ObjectIX obj) {
	}

	public void completedComponentExport(ObjectIX obj) {
	}

	public void handleDeltaAdvisory(ProcessedParticle pp, ObjectLocator location, IContextHolder context, ObjectIX objectInfo, MetaDeltaException mde) {
	}

	public void setRepoHandler(IRepository repo) {
	}

	public void setLogger(Logger logger) {
	}

	/**
	 * The body is empty, so no B2BException is ever thrown and any compareList passes.
	 */
	public void testPluginDeltaTolerance(List compareList) throws B2BException {
	}

}

/*
 * Tells the smart-migration framework which ebXML properties need migrating and rewrites those
 * that do. Only protocol-level properties are flagged, and only when moving from a 5.x export into
 * a 6.x import. The action-override, binding-view and operation-override checks always answer
 * false. Each process method for an individual property value delegates to migrateProperty, which
 * reports false. The one change actually made is therefore replacing the plugin's i18n.bundle
 * property with a fixed list of ebXML and ebMS3 resource bundles.
 */
package com.tibco.ax.ebxml.admin;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.impl.xi.mix.IXInterface;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.cfgix.VersionReport;
import com.tibco.ax.fw.util.smartmigration.IMigrationController;
import com.tibco.ax.fw.util.smartmigration.SmartMigrationException;

import java.util.List;
import java.util.Map;

public class EBXMLMigrationController implements IMigrationController
{
	
	private BCTrace mTrace = TracerFactory.dft();

	public String getInterfaceHandler(String protocol, String export, String importFile)
	{
		// Returns the same interface handler class name for every protocol and file pair.
		return IXInterface.class.getCanonicalName();
	}
	public boolean needActionOverridePropertyMigration(String pro, VersionReport ver)
	{
		return false;
	}
	public boolean needBindingViewPropertyMigration(String pro, VersionReport ver)
	{
		return false;
	}
	public boolean needOperationOverridePropertyMigration(String pro, VersionReport ver)
	{
		return false;
	}
	public boolean needProtocolPropertyMigration(String pro, VersionReport ver)
	{
		return needPropertyMigration(pro, ver);
	}
	
	/**
	 * True when the export version starts with "5." and the import version with "6.". For example,
	 * "5.3.2" into "6.1.0" gives true, while "6.0.1" into "6.1.0" gives false. A null version
	 * throws NullPointerException.
	 */
	private boolean needPropertyMigration(String pro, VersionReport ver)
	{
		String ev = ver.getExpVersion();
		String iv = ver.getImpVersion();
		if (((ev.startsWith("5.") || ev.startsWith("5.1")) && 
				(iv.startsWith("6.")))
		) 
		{
			return true;
		}
		return false;
	}
	
	public boolean processActionOverrideProperty(String pro, IPropertyValue pv, String id,
		String value, String xpathp, List propg)
	{
		return migrateProperty(pro, pv, id, value, xpathp, propg);
	}
	
	public boolean processBindingViewProperty(String pro, IPropertyValue pv, String id,
		String value, String xpathp, List propg)
	{
		return migrateProperty(pro, pv, id, value, xpathp, propg);
	}
	
	public boolean processOperationOverrideProperty (String pro, IPropertyValue pv, String id,
		String value, String xpathp, List propg)
	{
		return migrateProperty(pro, pv, id, value, xpathp, propg);
	}
	
	public boolean processPluginProperty(IPluginInfo pi, IPropertyDefinition pd, String pro,
		String id, String value, BCPropertyDataType pt, List propg, Map props)
		throws SmartMigrationException
	{
		// Acts only on i18n.bundle, and only when the plugin's protocol properties already define
		// it; everything else returns false.
		if ("i18n.bundle".equals(pro) &&
			pi.getProtocolProperties().getProperties().containsKey(pro))
		{
			// The incoming id is overwritten by twelve comma-separated bundle paths, six ebXML and
			// six ebMS3.
			id = "com/tibco/ax/ebxml/resource/EBXMLAudit,"+
				 "com/tibco/ax/ebxml/resource/EBXMLTrace,"+
				 "com/tibco/ax/ebxml/resource/EBXMLDebug,"+
				 "com/tibco/ax/ebxml/resource/EBXMLError,"+
				 "com/tibco/ax/ebxml/resource/EBXMLInfo,"+
				 "com/tibco/ax/ebxml/resource/EBXMLWarn,"+
				 "com/tibco/ax/ebms3/resource/EBMS3Audit,"+
				 "com/tibco/ax/ebms3/resource/EBMS3Trace,"+
				 "com/tibco/ax/ebms3/resource/EBMS3Debug,"+
				 "com/tibco/ax/ebms3/resource/EBMS3Error,"+
				 "com/tibco/ax/ebms3/resource/EBMS3Info,"+
				 "com/tibco/ax/ebms3/resource/EBMS3Warn";
			pi.getProtocolProperties().setPropertyValueByName(pro, id);
			// Returning true tells the caller this property was handled here.
			return true;
		}
		return false;
	}
	public boolean processProtocolProperty(String pro, IPropertyValue pv, String id,
		String value, String xpathp, List propg)
	{
		return migrateProperty(pro, pv, id, value, xpathp, propg);
	}
	
	/**
	 * Returns false for every input, so each process method that delegates here reports the
	 * property as not migrated.
	 */
	private boolean migrateProperty(String pro, IPropertyValue pv, String id,
			String value, String xpathp, List<String> propg)
	{
		boolean stat = false;

		return stat;
	}

}

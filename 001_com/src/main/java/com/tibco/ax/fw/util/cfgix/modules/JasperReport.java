/*
 * Module that holds an array of Jasper report definitions, which may be null, and is tagged
 * TYPE_JASPER_REPORT when constructed.
 */
package com.tibco.ax.fw.util.cfgix.modules;

import com.tibco.ax.fw.cfg.pprofiles.IJasperReport;

public class JasperReport extends IXModule
{	
	private IJasperReport [] reports = null;

	public JasperReport()
	{
		this(null);
	}
	
	public JasperReport( IJasperReport [] reports )
	{
		setType( IXModule.TYPE_JASPER_REPORT);	
		this.reports = reports;	
	}
	
	public IJasperReport [] getReports()
	{
		return reports;
	}
}

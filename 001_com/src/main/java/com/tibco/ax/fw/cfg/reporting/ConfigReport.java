package com.tibco.ax.fw.cfg.reporting;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.impl.om.OmUserAuthContext;

import java.util.List;

/**
 * Query front end over a configuration repository. select names what to return, and from gives a
 * path with bracketed filters.
 */
public class ConfigReport {
	
	private IRepository repo;
	
	public ConfigReport(IRepository repo)
	{
		this.repo = repo;
	}
	
	public Table query(String select, String from)
	{		
		return null;
	}
	
	public static void main(String[] args) throws Exception
	{
		ConfigReport rep = new ConfigReport(ConfigurationRepository.dft().open(new OmUserAuthContext("","")) );
		
		Table tableActive = rep.query("IParticipant[name]","IParticipant[isActive=true]");
		Table tableActiveCount = rep.query("COUNT(IParticipant)","IParticipant[isActive=true]");
		// In paths, a slash steps into child items and brackets filter on properties or names.
		Table tableProtocolInstances = rep.query("IParticipant[name]","IParticipant/IEnabledProtocol[EZComm]");
		Table tableProtocolInstancesWithPRoperty = rep.query("IParticipant[name]","IParticipant/IEnabledProtocol[EZComm]/Properties[AllowOverrideFilename=true]");
		Table tableBAPartner1Partner1ANdPartner2 = rep.query("IBizAgreement[CompanyA]","IBizAgreement[CompanyA=Intel, CompanyB=QualComm]/IProtocolBinding[EZComm]");
		Table tableProtocolBindingsENabled = rep.query("IBizAgreement[CompanyA, CompanyB]","IBizAgreement[CompanyA=*, CompanyB=*]/IProtocolBinding[EZComm]/IProtocolBindingView[partner]/IOperationBinding[BC/1.0/Notify]");
		
		// Only the rows of the first query are printed.
		List<Row> rows = tableActive.getRows();
		
		for(Row row : rows)
		{
			Object[] values = row.getValues();
			// Prints each value followed by a comma, trailing one included, e.g. "a,b,".
			for(Object val : values) System.out.print(val+",");
			System.out.println();
		}				
	}
}

/*
 * Declares five permission flags, each a Boolean with a getter and a setter, so a flag can be
 * true, false or left unset as null.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

/** PermSetting interface.
 */
public interface IPermSettings {
	
	public Boolean canRead();
	public void setCanRead(Boolean b);
	
	public Boolean canCreate();
	public void setCanCreate(Boolean b);
	
	public Boolean canUpdate();
	public void setCanUpdate(Boolean b);
	
	public Boolean canDelete();
	public void setCanDelete(Boolean b);
	
	public Boolean canReadLogReport();
	public void setCanReadLogReport(Boolean b);

}

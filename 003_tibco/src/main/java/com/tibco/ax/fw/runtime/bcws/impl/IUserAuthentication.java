/*
 * Exposes a user's credentials, identifiers and participant name, plus two lists of permission
 * settings, through getters only.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

import java.util.List;

/** Authentication information of a user.
 */
public interface IUserAuthentication {
	
	public String getUsername();
	
	public String getPassword();
	
	public String getUserOid();
	
	public String getParticipantName();
	
	public String getParticipantOid();
	public List<IPermSettings> getPASetting();
	public List<IPermSettings> getBASetting();

}

/*
 * Builds a user manager that looks up an external user in the repository's UAC store on every call
 * and returns the name of that user's trading partner.
 */
package com.tibco.ax.tcm.share.common.user;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.tcm.service.ISServiceUserManager;

/**
 * Gives the self-service user manager of a repository; external users are the UAC store's.
 */
public class SServiceUserManagerFactory {

	public static ISServiceUserManager getInstance(final IRepository repo) {
		return new ISServiceUserManager() {
			public String getTPNameByExternalUserName(String userName) throws Exception {
				IUser user = repo.getUACStore().getExternalUser(userName);
				if (user == null)
					throw new Exception("External user '" + userName + "' does not exist");
				IParticipant tp = user.getPartner();
				// An unknown user is an error, while a known user with no partner returns null.
				return tp == null ? null : tp.getName();
			}
		};
	}
}

/*
 * Holds one store user's authorization state: a category, a partner id, an external id, a super
 * flag, a per-thread counter for the UAC check, and a map from function names to read/write bit
 * masks. The constructors set the three descriptive fields through init, and the two-argument form
 * marks the user as system defined. setAccess fills the mask map, and canRead and canWrite test
 * bits in it. The counter is kept per thread, so each switch-off must be matched by a switch-on on
 * the same thread before the check is on again.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.uac.BCUserCategory;
import com.tibco.ax.fw.store.SOUser;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class OmUserAuthContext extends SOUser implements IUserAuthContext {

	private boolean isSuperSuper = false;
	private BCUserCategory type;
	private String partnerOid;
	private String externalOid;
		
	public OmUserAuthContext() {
		super();
	}
	
	public OmUserAuthContext(String user, String password) {
		super(user, password);
		init(BCUserCategory.SYSTEM_DEFINED, null, null);
	}
	
	public OmUserAuthContext(String user, String password, BCUserCategory type, String partnerOid, String externalOid) {
		super(user, password);
		init(type, partnerOid, externalOid);
	}

	public String getFullUserName() {
		// Joins the category's string, the partner id if it is not empty, and m_id with
		// underscores: partner "P7" and id "u1" give "<category>_P7_u1", with no partner
		// "<category>_u1", and a null category puts "UNKNOWNTYPE" first.
		return (type == null ? "UNKNOWNTYPE" : type.toString()) + (StringUtils.isEmpty(partnerOid) ? "" : "_" + partnerOid) + "_" + m_id;
	}

	private void init(BCUserCategory type, String partnerOid, String externalOid) {
		this.type = type;
		this.partnerOid = partnerOid;
		this.externalOid = externalOid;
	}
	
	// Per-thread counter: each switch-off decrements it, each switch-on increments it;
	// the UAC check is on while the value is not negative.
	private ThreadLocal<Integer> context = new ThreadLocal<Integer>();
		
	/**
	 * On a thread's first call this stores 0, so each new thread starts with the check on.
	 */
	private Integer getUACCheckSwitchStatus() {
		Integer val = context.get();
		if (val == null) {
			val = new Integer(0);
			context.set(val);
		}
		return val;
	}
	
	public boolean isUACCheckSwitchedOn() {
		// Example: one switch-off makes the value -1 (off), a nested second makes -2, and one
		// switch-on brings it back only to -1, which is still off.
		return getUACCheckSwitchStatus().intValue() >= 0;
	}

	public void switchOffUACCheck() {
		Integer val = getUACCheckSwitchStatus();
		context.set(val = val.intValue() - 1);
	}
	
	public void switchOnUACCheck() {
		Integer val = getUACCheckSwitchStatus();
		// Example: from 0, a switch-on gives 1, so one later switch-off only drops it to 0 and the
		// check stays on.
		context.set(val = val.intValue() + 1);
	}

	
	/**
	 * Blank names are ignored, and the new mask replaces any earlier mask for that function rather
	 * than adding to it.
	 */
	public void setAccess(String function, boolean canRead, boolean canWrite) {
		if (StringUtils.isBlank(function))
			return;
		
		String[] f = new String[0];		
		int n = 0;
		
		if (canWrite)
			n |= ACL_WRITE;
		if (canRead)
			n |= ACL_READ;
		
		// "*" gives the same mask to every function in this fixed list.
		if ("*".equals(function))
			f = new String[] {"User Management", "Users", "Groups", "Participants", "BizAgreements", "Operation Editor", "Log Viewer", "Reports", "System Settings", "Gateway"};
		else
			f = new String[] {function};
		
		for (int i = 0; i < f.length; i++) {
			m_acls.put(f[i], new Integer(n));
		}
	}
	
	public boolean canWrite(String function) {
		// While no access has been set, every function is allowed; once any entry exists, a
		// function with no entry gets mask 0 and is refused.
		return m_acls.isEmpty() ? true : (((getACLs(function) & ACL_WRITE) == ACL_WRITE));
	}
	
	public boolean canRead(String function) {
		return m_acls.isEmpty() ? true : (((getACLs(function) & ACL_READ) == ACL_READ));
	}

	private int getACLs(String function) {
		// A blank or unknown function name gives mask 0.
		Integer n = StringUtils.isBlank(function) ? null : (Integer) m_acls.get(function);
		int nn = (n == null) ? 0 : n.intValue();
		return nn;
	}
	
	private static void main(String[] args) {
		OmUserAuthContext u = new OmUserAuthContext("a", "b");
		u.setAccess("a", true, true);
		int i = 0;
	}
	
	public boolean isSuperSuper() {
		// Also true for the one user whose m_id equals this fixed string, whatever the flag holds.
		return isSuperSuper || "bcengine-userid=402880e60aab9dcd010aaba023cb03a9".equals(m_id);
	}

	public void setSuperSuper(boolean isSuper) {
		isSuperSuper = isSuper;
	}
	
	public BCUserCategory getCategory() {
		return type;
	}
	
	public void setCategory(BCUserCategory type) {
		this.type = type;
	}

	
	public void setPartnerOid(String partnerOid) {
		this.partnerOid = partnerOid;
	}

	public String getPartnerOid() {
		return partnerOid;
	}

	
	/**
	 * Read and write are separate bits, so a mask of 3 grants both.
	 */
	private static final int ACL_WRITE = 1;
	private static final int ACL_READ = 2;

	private Map m_acls = new HashMap();

	public String getExternalOid() {
		return externalOid;
	}

	public void setExternalOid(String externalOid) {
		this.externalOid = externalOid;
	}

}

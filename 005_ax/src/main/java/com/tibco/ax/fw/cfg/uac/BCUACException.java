package com.tibco.ax.fw.cfg.uac;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.util.BCRuntimeException;

  /**
 * This exception is thrown when an access to a 
 * configuration item fails because of a non-existing 
 * or insufficient access permission.<br>
 * It wraps all the information needed to identify the target
 * of the operation and the action.
 */
@SuppressWarnings("serial")
public class BCUACException extends BCRuntimeException { 
	
    private MDynaObj obj;
    private BCUACAction action;
	
	/**
	 * Constructs the exception caused by the insufficient 
	 * access permissions of a user.
     * 
     * @param obj the configuration item
     * @param action the type of operation
	 */
	public BCUACException(MDynaObj obj, BCUACAction action) {
		// obj must not be null here, because getName falls through to obj.getName(). getName has
		// to be static because it runs inside the super call, before the fields are set.
		super("Authorization failed: do not have enough permissions assigned to [" + 
            action + "] the configuration item [" + getName(obj) + "]");
		this.obj = obj;
		this.action = action;
	}

	/**
	 * Constructs the exception caused by a method-level 
	 * insufficient access permissions.
	 *
	 *  @param desc the description of the cause
	 */	
	public BCUACException(String desc) {
		super(desc);
		// action is left null by this constructor as well.
		this.obj = null;
	}
    

	/**
	 *  Constructs the exception caused by a method-level
     *  insufficient access permissions to perform an
     *  action on a specific configuration item.
	 *
	 * @param desc the description of the cause
     * @param obj the configuration item that is the target for the action
     * @param action the action that requested
	 */	
	public BCUACException(String desc, MDynaObj obj, BCUACAction action) {
		super(desc);
		this.obj = obj;
		this.action = action;
	}
    
	/**
	 * Returns the configuration item that is the target for the requested action.
     * 
	 * @return the configuration item that is the target for the requested action
	 */	
	public MDynaObj getObject() {
		return obj;
	}

	/**
	 * Returns the requested action.
	 * 
	 * @return the requested action
	 */	
	public BCUACAction getAction() {
		return action;
	}

    /**
     * A participant shows its name. An agreement shows "companyA-companyB" or a host-partner name.
     * Anything else shows obj.getName().
     */
    private static String getName(MDynaObj obj)
    {
        if (obj instanceof IParticipant)
        {
            return ((IParticipant) obj).getName();
        }
        else if (obj instanceof IBizAgreement)
        {
            IBizAgreement ba = (IBizAgreement) obj;
            if (ba.getCompanyA() != null && ba.getCompanyB() != null)
            {
                return ((IBizAgreement) obj).getCompanyA().getName() + "-" + 
                    ((IBizAgreement) obj).getCompanyB().getName();
            }
            else if (obj.isNew())
            {
                // try to access the participants
                String alias = obj.getName();
                String display = "Business Agreement";
                try
                {
                    IRepository rep = (IRepository)obj.ss();
                    // The alias is read as partnerOid, "%2E", hostOid, so "p1%2Eh1" gives partner
                    // "p1" and host "h1". Without "%2E", idx is -1 and substring throws, and the
                    // catch keeps "Business Agreement".
                    int idx = alias.indexOf("%2E");
                    String partnerOid = alias.substring(0, idx);
                    String hostOid = alias.substring(idx + "%2E".length());
                    
                    // ensure access to the participants
                    rep.getUAC().switchOffUACCheck();
                    try
                    {
                        IParticipant partner = rep.getPProfileStore().getProfileByOid(partnerOid);
                        IParticipant host = rep.getPProfileStore().getProfileByOid(hostOid);
                        
                        // The host comes first here, the reverse of the alias order. A null
                        // profile throws, and the generic name is kept.
                        display = host.getName() + "-" + partner.getName();
                    }
                    finally
                    {
                        // Runs on every path out of the lookup, so the check is switched back on
                        // even when a profile lookup throws.
                        rep.getUAC().switchOnUACCheck();
                    }
                }
                catch (Exception ex)
                {
                    // keep the generic display name
                }
                return display;
            }
            else
            {
                return ((IBizAgreement)obj).getDisplayName();
            }
        }
        
        return obj.getName();
    }
}

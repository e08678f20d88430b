/*
 * An exception for authorization failures on a configuration object, which can carry the object
 * and the attempted action for callers to inspect. The two-argument constructor builds its message
 * from a display name chosen by object kind: a participant's name, an agreement's two company
 * names joined by a hyphen, or, for a new agreement, participant names looked up from the oids
 * encoded in its name.
 */
package com.tibco.ax.fw.cfg.uac;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.util.BCRuntimeException;

public class BCUACException extends BCRuntimeException
{
    
    /**
     * Stays null, along with action, when only the message constructor is used.
     */
    private MDynaObj obj;
    private BCUACAction action;

    /**
     * Constructs an instance of <code>BCUACException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public BCUACException(String msg)
    {
        super(msg);
    }
    
    public BCUACException(MDynaObj obj, BCUACAction action)
    {
        // getName is static because an instance method cannot be called inside the argument to
        // super.
        super("Authorization failed: do not have enough permissions assigned to [" + action + "] the configuration item [" + getName(obj) + "]");
        this.obj = obj;
        this.action = action;
    }
    
    public BCUACException(String msg, MDynaObj obj, BCUACAction action)
    {
        super(msg);
        this.obj = obj;
        this.action = action;
    }
    
    public MDynaObj getObject()
    {
        return obj;
    }
    
    public BCUACAction getAction()
    {
        return action;
    }
    
    private static String getName(MDynaObj obj)
    {        
        if (obj instanceof IParticipant)
            return ((IParticipant)obj).getName();
        else if (obj instanceof IBizAgreement)
        {
            IBizAgreement ba = (IBizAgreement)obj;
            // Both companies must be set, otherwise the name falls to the new or display-name path
            // below.
            if (ba.getCompanyA() != null && ba.getCompanyB() != null)
                return ((IBizAgreement)obj).getCompanyA().getName() + "-" + ((IBizAgreement)obj).getCompanyB().getName();
            if (obj.isNew())//for new biz agreement, obj's name is the two participant oids joined by "%2E"
            {
                String displayName;
                String alias = obj.getName();
                displayName = "Business Agreement";
                try
                {
                    IRepository repo = (IRepository)obj.ss();
                    // For alias "P1%2EH1", partner is "P1" and host is "H1". With no separator,
                    // indexOf gives -1, substring throws, and the catch keeps "Business
                    // Agreement".
                    int index = alias.indexOf("%2E");
                    String partnerOid = alias.substring(0, index);
                    String hostOid = alias.substring(index + "%2E".length());
                    // Lookups run with checks off so they cannot raise another authorization
                    // failure. The finally block turns checks back on even when a lookup throws.
                    repo.getUAC().switchOffUACCheck();
                    try {
                    IParticipant partner = repo.getPProfileStore().getProfileByOid(partnerOid);
                    IParticipant host = repo.getPProfileStore().getProfileByOid(hostOid);
                    // Host comes first, although its oid is second in the alias.
                    displayName = host.getName() + "-" + partner.getName();
                    } finally {
                        repo.getUAC().switchOnUACCheck();
                    }
                }
                catch(Exception e)
                {
                    // keep the generic display name
                }
                return displayName;
            }
            else
            {
                return ((IBizAgreement)obj).getDisplayName();
            }
        }
        else
            return obj.getName(); 
    }
}

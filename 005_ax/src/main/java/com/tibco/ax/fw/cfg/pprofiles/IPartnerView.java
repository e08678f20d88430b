package com.tibco.ax.fw.cfg.pprofiles;

/**
 * Partner View related functionality.
 */
public interface IPartnerView
{

 	/**
     * Gets the current registration status of the profile
     *
     */
     public abstract String getRegistrationStatus();
   
    /**
     * Sets the registration status of the profile
     *
     */
    public abstract void setRegistrationStatus(String registrationstatus);
    
    
    /**
     * Get last login time
     *
     */
     public abstract String getLoginTime();
   
    /**
     * Sets last login time
     *
     */
    public abstract void setLoginTime(String logintime);
    
    
    /**
     * Get last login user
     *
     */
     public abstract String getLoginUser();
   
    /**
     * Sets last login user
     *
     */
    public abstract void setLoginUser(String loginuser);
    
    /**
     * Get user ID
     *
     */
     public abstract String getUserID();
   
    /**
     * Sets user ID
     *
     */
    public abstract void setUserID(String UserID);

    
     /**
     * Get user Name
     *
     */
     public abstract String getUserName();
   
    /**
     * Sets user name
     *
     */
   public abstract void setUserName(String username);
   
   
    /**
     * Gets reminder days
     *
     */
     public abstract String getReminderDays();
   
    /**
     * Sets reminder days
     *
     */
   public abstract void setReminderDays(String reminderdays);
   
   
       /**
     * Gets hibernation Key
     *
     */
     public abstract String getHibernationKey();
   
    /**
     * Sets hibernation key
     *
     */
   public abstract void setHibernationKey(String hibernationkey);
   
   	
    /**
     * Gets TCM URL which is to be set by partner
     *
     */
     public abstract String getTcmUrl();
   
    /**
     * Sets TCM URL which is to be set by partner
     *
     */
   public abstract void setTcmUrl(String tcmUrl);
}

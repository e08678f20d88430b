/*
 * Holds the identity of a virtual file system user: user name, host, group and repository, all
 * fixed at construction. EnabledProtocolListHandler uses the group as the sending participant's
 * profile name and the host as the receiving one.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSUser;

public class DefaultVFSUser implements IVFSUser
{
   private String mHost;
   private String mUser;
   private String mGroup;
   private IRepository mReop;

   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSUser#belongs(java.lang.String)
    */
   public boolean belongs(String groupName)
   {      
      // Returns false for any group name, including the user's own group.
      return false;
   }

   public DefaultVFSUser(String user,String host,String group,IRepository repo)
   {
      mHost = host;
      mUser = user;
      mGroup = group;
      mReop = repo;
   }
   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSUser#getHost()
    */
   public String getHost()
   {
      return mHost;
   }

   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSUser#getUser()
    */
   public String getUser()
   {
      return mUser;
   }

   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSUser#getGroup()
    */
   public String getGroup()
   {
      return mGroup;
   }

   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSUser#getAccessType()
    */
   public Object getAccessType()
   {
      // Always null; EnabledProtocolListHandler uses this value as the key into a binding's
      // inbound transport map.
      return null;
   }
}

/*
 * Produces the protocol directories shown below inbox and outbox for the current user. Both
 * methods resolve two participants from the repository's profile store, with the user's group as
 * the sending side and the host as the receiving side, and then the agreement between them. list
 * returns one directory per binding whose grammar supports the INBOX transport, named by grammar
 * name; getFile resolves a single binding by name. Results are read from the repository on each
 * call; nothing is cached.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSUser;

import java.util.ArrayList;
import java.util.Iterator;

public class EnabledProtocolListHandler extends AbstractListHandler
{

   public EnabledProtocolListHandler(String pathSegementName)
   {
      // The builder passes "ENABLEPROTOCOL", the name of the level these entries belong to.
      super(pathSegementName);
   }

   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IListHandler#list(int, com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry, com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder)
    */
   public IEntry[] list(int subLevel,IEntry owner, IVFSBuilder vfs) throws VFSException, EntryNotFoundException
   {
      IVFSUser user = vfs.getUser();
      
      IRepository repo = (IRepository)vfs.getStorage();
      ArrayList<IEntry> list = new ArrayList<IEntry>();
      IPProfileStore ppStore = repo.getPProfileStore();
      IParticipant fromParticipant = ppStore.getProfileByName(user.getGroup());
      IParticipant toParticipant = ppStore.getProfileByName(user.getHost());
      IBizAgreement agr = repo.getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(fromParticipant, toParticipant);

      // The iterator is null when there is no agreement, the agreement is invalid, or the sending
      // participant is inactive; the loop then does not run and an empty array results.
      for(Iterator it = (agr!=null && agr.isValid() && fromParticipant.isActive()) ? agr.getBindings().values().iterator() : null;
          it != null && it.hasNext();) 
      {
         IProtocolBinding pb = (IProtocolBinding)it.next();
         IChannelInfo ch = (IChannelInfo)agr.getBindingByName(pb.getName()).getView(toParticipant).getInboundTransports().get(user.getAccessType());
         {
            boolean found = false;
            // A linear scan that stops at the first INBOX transport found.
            BCTransportType[] supportTransports = pb.getGrammar().getProtocolSettingsMeta().getSupportedTransports();
            for(BCTransportType transport : supportTransports)
            {
               if(transport == BCTransportType.INBOX)
               {
                  found = true;
                  break;
               }
            }
            if(found)
               list.add(EntryFactory.getInstance().createSystemDirEntry(pb.getGrammar().getName(), owner,vfs));               
         }
      }
      // Never returns null: no matching binding gives an empty array.
      if(list.size() == 0)
         return new IEntry[0];
      return list.toArray(new IEntry[0]);
   }

   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IListHandler#getFile(java.lang.String, int, com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry, boolean, com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder)
    */
   public IEntry getFile(String protocolName, int subLevel, IEntry owner, boolean attributesOnly, IVFSBuilder vfs) throws VFSException, EntryNotFoundException
   {
      IVFSUser user = vfs.getUser();
      IRepository repo = (IRepository)vfs.getStorage();
      ArrayList<IEntry> list = new ArrayList<IEntry>();
      IPProfileStore ppStore = repo.getPProfileStore();
      IParticipant fromParticipant = ppStore.getProfileByName(user.getGroup());
      IParticipant toParticipant = ppStore.getProfileByName(user.getHost());
      IBizAgreement agr = repo.getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(fromParticipant, toParticipant);
      // The same three conditions as list apply; protocolName is matched against binding names.
      IProtocolBinding pb = agr!=null && agr.isValid() && fromParticipant.isActive() ? agr.getBindingByName(protocolName) : null;
      if(pb != null)
      {
         IChannelInfo ch = (IChannelInfo)agr.getBindingByName(pb.getName()).getView(toParticipant).getInboundTransports().get(user.getAccessType());
         {
            // The entry takes the grammar's name, not the protocolName argument, so the two can
            // differ.
            IEntry entry = EntryFactory.getInstance().createSystemDirEntry(pb.getGrammar().getName(), owner,vfs);             
            return entry;
         }               
      }
      // Returned when there is no agreement, it is invalid, the sender is inactive, or no binding
      // has that name; the INBOX transport check made in list is not applied here.
      return null;
   }

}

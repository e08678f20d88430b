/*
 * Builds the virtual file tree a user sees: a root with inbox and outbox, then enabled protocols,
 * operations and files. The constructor stores the user and repository and calls init. init
 * registers five path segments whose sequence numbers 0 to 4 are the levels DefaultSystemPath
 * looks up, and creates the root with its two fixed children. The remaining methods answer the
 * tree's queries: listing by path, handler per level, path parsing, owner names, and modification
 * dates taken from the repository. A process-wide DBLock built from the runtime JDBC settings is
 * shared through getDBLock.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.impl.om.OmInstallationInfo;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.transport.daemons.AccessDeniedException;
import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IConstants;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IPathHandler;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegment;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegmentHandler;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSUser;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.DBLock;

import java.util.Date;

public class DefaultVFSBuilder extends AbstractVFSBuilder implements IConstants
{
   /**
    * Shared by every instance; it stays null if the static initializer's attempt failed.
    */
   private static DBLock mDBLock;
   private IRepository mRepo;
   /**
    * Set true by init, so composed protocol names are spread across several path parts rather than
    * dot-joined in one.
    */
   private boolean mOperationSplit;
   static
   {
      try
      {
         // Runs once at class load; a B2BException is only printed, leaving the lock null for
         // getDBLock to retry.
         mDBLock =  new DBLock(RuntimeBootstrap.sGetInstance().getConfigHandle().getSystemStore().getServerInfo().getMonAndLog().getRuntime().getJdbcInfo());
      }
      catch (B2BException e)
      {
         e.printStackTrace();
      }
   }
   
   public DefaultVFSBuilder(IVFSUser user,IRepository repo) throws VFSException
   {
      // mUser and mRoot are not declared in this class; list handlers read the user back through
      // vfs.getUser().
      mUser = user;
      mRepo = repo;
      init();
   }

   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder#init()
    */
   public void init() throws VFSException 
   {
      // Its fixed member list is filled with inbox and outbox only after the root entry exists
      // below.
      FixedSetListHander rootHandler = new FixedSetListHander("INBOX-OUTBOX");
      int seq = 0;
      // Each seq++ yields 0 to 4 in order, and these are the level numbers used by
      // getPathSegmentBySequenceNumber, getPathSegmentHandler and the level check in
      // getSystemCreationDate; each list handler is given the next segment's name, chaining the
      // levels.
      addPathSegement(new DefaultPathSegment(seq++,"ROOT", false ,rootHandler));    
      addPathSegement(new DefaultPathSegment(seq++,"INBOX-OUTBOX", false, new EnabledProtocolListHandler("ENABLEPROTOCOL")));    
      // The only composed level; its ComposedPathSegmentHandler decides how many path parts one
      // protocol name spans.
      addPathSegement(new DefaultPathSegment(seq++,"ENABLEPROTOCOL", true,  new OperationListHandler("OPERATION"),new ComposedPathSegmentHandler()));    
      addPathSegement(new DefaultPathSegment(seq++,"OPERATION", false, new SFWSListHandler("SF FILE")));
      addPathSegement(new DefaultPathSegment(seq++,"SF FILE",  false,  new NoneSetListHandler()));
      // The root is named "/" and has no parent.
      mRoot = EntryFactory.getInstance().createSystemDirEntry("/", null,this);
      IEntry inboxEntry = EntryFactory.getInstance().createSystemDirEntry("inbox", mRoot, this);
      IEntry outboxEntry = EntryFactory.getInstance().createSystemDirEntry("outbox", mRoot,this);
      rootHandler.add(inboxEntry);
      rootHandler.add(outboxEntry);
      // Read by DefaultSystemPath.next through isComposedPathSplited.
      mOperationSplit  = true;
   }

   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder#list(java.lang.String)
    */
   public IEntry[] list(String name) throws VFSException, EntryNotFoundException, AccessDeniedException 
   {
      // A null lookup result is passed back as null rather than raised as an exception.
      IEntry e = find(name);
      if(e == null)
         return null;
      return e.list(0);
   }

   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder#getPathSegmentHandler(int)
    */
   public IPathSegmentHandler getPathSegmentHandler(int level) throws VFSException
   {
      IPathSegment ps = getPathSegmentBySequenceNumber(level);
      // An unregistered level becomes a VFSException instead of a null return.
      if(ps == null)
         throw new VFSException("faile to get path segment handler at level " + level);
      return ps.getPathSegmentHandler();
   }

   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder#getPathHandler(java.lang.String)
    */
   public IPathHandler getPathHandler(String path) throws VFSException
   {
      // Each call returns a fresh cursor positioned before the first part.
      return new DefaultSystemPath(path,this);
   }

   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder#getSystemDate()
    */
   public Date getSystemDate()
   {
      return new Date();
   }

   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder#getSystemOwner()
    */
   public String getSystemOwner()
   {
      // Every entry reports the same fixed owner, and the group below is the same value.
      return "root";
   }

   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder#getSystemOwnerGroup()
    */
   public String getSystemOwnerGroup()
   {
      return "root";
   }

   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder#isComposedPathSplited()
    */
   public boolean isComposedPathSplited()
   {
      return mOperationSplit;
   }

   /**
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder#getStorage()
    */
   public Object getStorage()
   {
      return mRepo;
   }

   /**
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder#getRoot()
    */
   public IEntry getRoot()
   {
      return mRoot;
   }
   
   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder#getSystemCreationDate(com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry)
    */
   public Date getSystemCreationDate(IEntry entry)
   {
      if(entry != null)
      {
         // From level 2 down, the date is the last modification of the grammar of the enclosing
         // protocol directory.
         if(entry.getLevel() >= 2)
         {
            IEntry enabledProtocol = null;
            try
            {
               enabledProtocol = entry.getParentEntryByName("ENABLEPROTOCOL");
               if(enabledProtocol != null)
               {               
                  String protocolName = enabledProtocol.getName();
                  // Protocol directories are named by grammar name in EnabledProtocolListHandler,
                  // so that name serves as the reader key.
                  return mRepo.getReader(protocolName).getGrammar().getLastModified();
               }
            }
            catch (EntryNotFoundException e)
            {
               // Errors are only printed and fall through to the current time.
               e.printStackTrace();
            }
            catch (VFSException e)
            {
               e.printStackTrace();
            }           
         }
         else
         {
            // Levels 0 and 1 use the first entry of the "BC" plugin history; an empty history
            // gives null and so the current time.
            OmInstallationInfo installationInfo = mRepo.getProductRegistry().getPluginHistory("BC").isEmpty() ? null : (OmInstallationInfo)mRepo.getProductRegistry().getPluginHistory("BC").get(0);
            if(installationInfo != null)
               return installationInfo.getLastModified();            
         }
      }
      // Fallback for a null entry, no protocol ancestor, empty history, or a caught exception.
      return new Date();
   }

   /**
    * Builds the lock again if the static initializer failed, and throws B2BException if that
    * attempt fails too.
    */
   public static DBLock getDBLock() throws B2BException
   {
      // The class lock lets concurrent first callers build at most one lock.
      synchronized (DefaultVFSBuilder.class)
      {
         if (mDBLock == null)
            mDBLock = new DBLock(RuntimeBootstrap.sGetInstance().getConfigHandle().getSystemStore().getServerInfo().getMonAndLog().getRuntime().getJdbcInfo());
      }
      return mDBLock;
   }

}

/*
 * Moves the server's access-mode settings, the current category type and the LDAP properties,
 * between the repository and a migration stream, in both directions. On export,
 * provideObjectProperty is called per particle: the ServerProperties node captures the server
 * info, the AccessMode node puts the access mode into the shared context and writes currMode, and
 * each Property node reads that access mode back from the context and writes its value attribute.
 * Import mirrors this through receivedObjectProperty, first locking the server info for editing,
 * and completedComponentImport applies and unlocks the changes. setRepoHandler must be called
 * before any particle is processed, because both startExport and startImport read from mRepo.
 */
package com.tibco.ax.fw.impl.xi.mix;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IAccessMode;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.cfgix.Logger;
import com.tibco.ax.fw.util.cfgix.ObjectIX;
import com.tibco.ax.fw.util.smartmigration.IContextHolder;
import com.tibco.ax.fw.util.smartmigration.IMigrateable;
import com.tibco.ax.fw.util.smartmigration.ISmartMigrator;
import com.tibco.ax.fw.util.smartmigration.MetaDeltaException;
import com.tibco.ax.fw.util.smartmigration.ObjectLocator;
import com.tibco.ax.fw.util.smartmigration.ProcessedParticle;

import java.io.OutputStream;
import java.util.List;

/**
 * Exports and imports the server access mode properties.
 */
public class IXServerProperties implements IMigrateable, ISmartMigrator, BCConstants
{
  //-----------------------------------------------------------------
  
  private IRepository         mRepo;
  private BCTrace             mTrace = TracerFactory.getTracer ();
  /**
   * Set at the ServerProperties node and used by every later AccessMode node, so that node must be
   * processed first.
   */
  private IServerInfo         mSI;
  private Logger              mLogger;

  /*Meta-information stuff*/
  public static final String          ACC_MODE = "AccessMode";
  /**
   * Attribute name under which the access mode's current category type is written on export and
   * read on import.
   */
  public static final String          CURR_MODE = "currMode";
  public static final String          SERVER_PROPS = "ServerProperties";

  //-----------------------------------------------------------------
  public IXServerProperties ()
  {
    /* Do nothing.*/
  }
  
  //-----------------------------------------------------------------
  public IXServerProperties (Logger logger)
  {
    mLogger = logger;
  }
  
 //-----------------------------------------------------------------
  public void provideObjectProperty (ProcessedParticle pp, ObjectLocator xpath, IContextHolder context)
  {
    startExport (pp, xpath, context);
    populateAccessMode (pp, xpath, context);  
  }
 //-----------------------------------------------------------------
  private void startExport (ProcessedParticle pp, ObjectLocator xpath, IContextHolder context)
  {
    // Only the ServerProperties root node loads the server info; every other path returns without
    // changing it.
    if(!xpath.matches("/BC/"+SERVER_PROPS))
      return;
    
    mSI = mRepo.getSystemStore().getServerInfo();  
  }
  
//-----------------------------------------------------------------
  private void populateAccessMode(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context)
  {
    IAccessMode am = null;
    if(xpath.matches("/BC/"+SERVER_PROPS+"/"+ACC_MODE))
    {
      // Only the first AccessMode occurrence loads the access mode and stores it in the context,
      // where later Property particles find it.
      if(xpath.isFirst())
      {
        IServerProperties sp = mSI.getBcProperties();
        am = sp.getAccessMode();
        context.setObject(am);
        //populate attribute for deployment mode
        pp.putAttribute(CURR_MODE,am.getCurrentCategoryType());
      }
    }
    else if(xpath.matches("/BC/"+SERVER_PROPS+"/"+ACC_MODE+"/LOXSI/XSI"))
    { 
      String attrName = pp.getAttribute("_id");
      if("LDAP".equals(attrName)) 
      {
        am = (IAccessMode) context.getObject();
      } 
    }
    else if(xpath.matches("/BC/"+SERVER_PROPS+"/"+ACC_MODE+"/LOXSI/XSI/propertyListDefinition/Property"))
    {      
      String attrName = pp.getAttribute("_id");
      am = (IAccessMode) context.getObject();
      
      // Each _id is matched exactly, and a Property with any other _id gets no value attribute.
      if ("enableLdapAuthentication".equals(attrName))
      {        
        // Booleans are written as "true" or "false", the same form the import compares against.
        pp.putAttribute("value",(am.isLDAPEnabled())?"true":"false");      
      }
      else if("ldapHost".equals(attrName))
      { 
        pp.putAttribute("value", am.getLDAPHost());
      }
      
      else if("ldapPort".equals(attrName))
      { 
        pp.putAttribute("value", String.valueOf(am.getLDAPPort()));
      }
      
      else if("ldapUseSecure".equals(attrName))
      { 
        pp.putAttribute("value", (am.useLDAPSecure())?"true":"false");
      }
      
      else if("ldapDirBaseDN".equals(attrName))
      { 
        pp.putAttribute("value", am.getLDAPBaseDN());
      }
      
      else if("ldapTrustedServerCerts".equals(attrName))
      { 
        pp.putAttribute("value", am.getLDAPTrusterServeCerts());
      }
      
      else if("ldapSearchableAttributesListDN".equals(attrName))
      { 
        pp.putAttribute("value", am.getLDAPSearchableAttrsDN());
      }        
    }//end else if 
  }//end populateAccessMode 
//-----------------------------------------------------------------
  
  
  //-----------------------------------------------------------------
  public void receivedObjectProperty (ProcessedParticle pp, ObjectLocator xpath, IContextHolder context, ObjectIX obi)
  {
    startImport (pp, xpath, context, obi);
    receiveAccessMode (pp, xpath, context, obi);
  }

  //-----------------------------------------------------------------
  private void startImport (ProcessedParticle pp, ObjectLocator xpath, IContextHolder context, ObjectIX obi)
  {
    if(xpath.matches("/BC/"+SERVER_PROPS))
    {
      ISystemStore system = mRepo.getSystemStore();
      // The server info is locked only when it is not already held locked, so a second
      // ServerProperties node does not try to lock it again.
      if(mSI == null || !mSI.isLocked())
      {
        try
        {
          mSI = (IServerInfo)system.lockForEdit(system.getServerInfo());
        }
        catch(Exception e)
        {
          // Any failure to lock is rethrown unchecked with the original message, which stops the
          // import.
          throw new BCRuntimeException("Unable to lock installation for updating: " + e.getMessage());  
        }
      }
      // Key-store validity checks stay off until completedComponentImport turns them back on.
      mRepo.getKeyStore().setIgnoreValidity(true);
    }
  }
//-------------------------------------------------
//AccessMode  
  private void receiveAccessMode(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context, ObjectIX obi)
  {
    IAccessMode am = null;
    if(xpath.matches("/BC/"+SERVER_PROPS+"/"+ACC_MODE))
    {
      // As on export, only the first AccessMode occurrence loads the access mode into the context
      // that the Property branch reads from.
      if(xpath.isFirst())
      {
        IServerProperties sp = mSI.getBcProperties();
        am = sp.getAccessMode();
        context.setObject(am);
        //set deployment mode
        am.setCurrentCategoryType(pp.getAttribute(CURR_MODE));
      }
    }
    else if(xpath.matches("/BC/"+SERVER_PROPS+"/"+ACC_MODE+"/LOXSI/XSI/propertyListDefinition/Property"))
    {      
      String attrName = pp.getAttribute("_id");
      am = (IAccessMode) context.getObject();
      
      if ("enableLdapAuthentication".equals(attrName))
      {      
        String v = pp.getAttribute("value");
        // Any value other than the exact string "true", including null, turns LDAP authentication
        // off.
        am.setLDAPEnabled("true".equals(v));
      }
      else if("ldapHost".equals(attrName))
      { 
        am.setLDAPHost(pp.getAttribute("value"));
      }
      
      else if("ldapPort".equals(attrName))
      { 
        // A missing or non-numeric port makes Integer.parseInt throw NumberFormatException; for
        // example "389" sets 389, while "" throws.
        am.setLDAPPort(Integer.parseInt(pp.getAttribute("value")));
      }
      
      else if("ldapUseSecure".equals(attrName))
      { 
        am.setLDAPSecure( "true".equals(pp.getAttribute("value")));
      }
      
      else if("ldapDirBaseDN".equals(attrName))
      { 
        am.setLDAPBaseDN(pp.getAttribute("value"));
      }
      
      else if("ldapTrustedServerCerts".equals(attrName))
      {
        am.setLDAPTrusterServeCerts(pp.getAttribute("value"));
      }
       
      else if("ldapSearchableAttributesListDN".equals(attrName))
      {
        am.setLDAPSearchableAttrsDN(pp.getAttribute("value"));
      }      
    }//end else if 
  }  
//-------------------------------------------------
  //-----------------------------------------------------------------
  
  public String getMetaReference ()
  {
    // Classpath resource holding the stub meta description that the migrator walks for this
    // component.
    return "com/tibco/ax/fw/impl/resource/stubs.accmode.xml";
  }

  public String getRoot ()
  {
    return null;
  }

  public String getID ()
  {
    return "ServerAccessMode-01";
  }

  public String getDescription ()
  {
    return "Server AccessMode Props export";
  }

  public ClassLoader getClassLoader ()
  {
    return null;
  }

  public OutputStream sendImportResultsTo()
  {
    return null;  
  }
  //-----------------------------------------------------------------
  public void completedComponentImport (ObjectIX obj)
  {
    // Changes are applied and locks released only if an import actually reached the
    // ServerProperties node and loaded the server info.
    if (mSI != null)
    {
      mRepo.apply (true);
      mRepo.unlockItems();
      mRepo.getKeyStore().setIgnoreValidity(false);
    }
  }
  //-----------------------------------------------------------------
  public void completedComponentExport (ObjectIX obj)
  {
    // Clearing the repository means setRepoHandler must be called again before this instance
    // handles another run.
    mRepo = null;
  }
  //-----------------------------------------------------------------
  public void handleDeltaAdvisory (ProcessedParticle pp, ObjectLocator location, IContextHolder context, ObjectIX obi, MetaDeltaException mde)
  {
    // Delta advisories go through the normal import path, so a particle reported as changed is
    // applied like any other.
    receivedObjectProperty(pp, location, context, obi);
  }
  //-----------------------------------------------------------------
  public void setRepoHandler (IRepository repo)
  {
    mRepo = repo;
  }

  
  public void testPluginDeltaTolerance (List list) throws B2BException
  {
   
  }
  
  /////////////////////////////////////////////////////////////////////
  public void setLogger (Logger logger)
  {
    mLogger = logger;
    
  }
  
} //IXServerProperties

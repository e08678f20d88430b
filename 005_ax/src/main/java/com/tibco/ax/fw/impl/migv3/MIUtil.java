/*
 * Tracks which migration steps have finished, with one flag per step in memory and one entry per
 * step in the system store's migration info catalog. Each step has a fixed key, "0" to "9" plus
 * "99", and "-1" marks the whole migration as done. The constructor reads the catalog through
 * lookMigInfo. The setters update a flag and, only when it is set to true, the stored entry.
 * setCompleted picks a setter by key.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.migration.IMigrationInfo;
import com.tibco.ax.fw.cfg.migration.IMigrationInfoCatalog;

import java.util.Date;

public class MIUtil
{
  public MIUtil()
  {
    lookMigInfo();
  }
  /**
   * Clears every flag except mAllDone, which only lookMigInfo assigns.
   */
  private void init(){
	m1stTimeMigration=false;
    mRole  = false;
    mFiles = false;
    mIntfs = false;
    mGrms  = false;
    mCerts = false;
    mHost  = false;
    mSys   = false;
    mProps = false;
    mTp    = false;
    mUsers = false;
    mCfgProps=false;
  }

  /**
   * The key must be a String. For example, "4" calls setGrms(done), while any other key, including
   * "-1", throws an Exception.
   */
  public void setCompleted(Object o, boolean done)
           throws Exception
  {
    String name = (String)o;
    if ("0".equals(name))
        setUsers(done);
    else if ("1".equals(name))
        setRole(done);
    else if ("2".equals(name))
        setFiles(done);
    else if ("3".equals(name))
        setIntfs(done);
    else if ("4".equals(name))
        setGrms (done);
    else if ("5".equals(name))
        setCerts(done);
    else if ("6".equals(name))
        setHost (done);
    else if ("7".equals(name))
        setSys  (done);
    else if ("8".equals(name))
        setProps(done);
    else if ("9".equals(name))
        setTp   (done);
    else if ("99".equals(name))
        setCfgProps  (done);
    else
      throw new Exception("doing MIUtil.setCompleted(), what is this object??? " + o);

  }

  /**
   * mCfgProps is not part of this check, so the result can be true while the "99" step is still
   * open.
   */
  public boolean isAllDone()
  {
    return (mRole && mFiles && mIntfs &&
            mGrms && mCerts && mHost  &&
            mSys && mProps && mTp && mUsers);
  }

  /**
   * Reflects the "-1" entry as lookMigInfo read it; setAllDone does not change this flag.
   */
  public boolean isAllCompleted()
  {
    return mAllDone;
  }

  public void setAllDone()
  {
    setMeCompleteInfo("-1","Migration is DONE",true);
  }

  public boolean isMigCfgProps()
  {
    return mCfgProps;
  }
  public void setCfgProps(boolean b)
  {
    mCfgProps = b;
    setMeCompleteInfo("99","CFGPROPS",b);
  }

  public boolean isMigRole()
  {
    return mRole;
  }
  public void setRole(boolean b)
  {
    mRole = b;
    setMeCompleteInfo("1","ROLES",b);
  }

  public boolean isMigFiles()
  {
    return mFiles;
  }
  public void setFiles(boolean b)
  {
    mFiles = b;
    setMeCompleteInfo("2","FILES",b);
  }

  public boolean isMigIntfs()
  {
    return mIntfs;
  }
  public void setIntfs(boolean b)
  {
    mIntfs = b;
    setMeCompleteInfo("3","INTFS",b);
  }

  public boolean isMigGrms()
  {
    return mGrms;
  }
  public void setGrms(boolean b)
  {
    mGrms = b;
    setMeCompleteInfo("4","GRMS",b);
  }

  public boolean isMigCerts()
  {
    return mCerts;
  }
  public void setCerts(boolean b)
  {
    mCerts = b;
    setMeCompleteInfo("5","CERTS",b);
  }

  public boolean isMigHost()
  {
    return mHost;
  }
  public void setHost(boolean b)
  {
    mHost = b;
    setMeCompleteInfo("6","HOST",b);
  }

  public boolean isMigSys()
  {
    return mSys;
  }
  public void setSys(boolean b)
  {
    mSys = b;
    setMeCompleteInfo("7","SYS",b);
  }

  public boolean isMigProps()
  {
    return mProps;
  }
  public void setProps(boolean b)
  {
    mProps = b;
    setMeCompleteInfo("8","PROPS",b);
  }

  public boolean isMigTp()
  {
    return mTp;
  }
  public void setTp(boolean b)
  {
    mTp = b;
    setMeCompleteInfo("9","RTPS",b);
  }

  public boolean isMigUsers()
  {
    return mUsers;
  }
  public void setUsers(boolean b)
  {
    mUsers = b;
    setMeCompleteInfo("0","Users",b);
  }
  
  public boolean is1stTimeMigration()
  {
    return m1stTimeMigration;
  }
  public void setM1stTimeMigration(boolean b)
  {
    m1stTimeMigration = b;
  }

  /**
   * Returns false when the catalog has no entry for the name; for "-1" it also keeps the entry's
   * last-modified date for completedDate.
   */
  public boolean getMeInfo(String name,String displayName){
  	IMigrationInfo migInfo = mMigCatalog.getInfoByName(name);
  	
    if(migInfo==null)
   		return false;  
   	if (name.equalsIgnoreCase("-1")){
   		mlastModified=migInfo.getLastModified();  		
     }
    return migInfo.isCompleted();
  }
  
  /**
   * Passing false stores nothing, so a finished step can't be cleared in the catalog this way.
   * When no entry comes back from lockForEdit, a new one is added with the OldVersion and
   * NewVersion strings and the display name.
   */
  public void setMeCompleteInfo(String name,String displayName, boolean completed){
  	if(completed==false)
  		return;
  	IMigrationInfo migInfo = mMigCatalog.getInfoByName(name);
	migInfo= (IMigrationInfo)MISaxBase.repo().getSystemStore().lockForEdit(migInfo);
	if (migInfo==null){    	   	
  		migInfo =  mMigCatalog.addInfo(OldVersion,NewVersion,name);
  		migInfo.setDisplayName(displayName);
  	}
  	migInfo.setCompleted(completed); 
  }
  
  public void lookMigInfo()
  {
    // Starts from all step flags false, so an early return below leaves them false.
    init();
    try{      
      mMigCatalog =  MISaxBase.repo().getSystemStore().getMigrationInfoCatalog();
      try{
      	// An empty catalog means no step was ever recorded, so this counts as a first-time
      	// migration and no step is read.
      	if(mMigCatalog.getInfos().size()==0){
      		m1stTimeMigration=true;
      		return;
      	} 	  
      	// When the whole migration is recorded as done, the single steps are not read.
      	if(mAllDone= getMeInfo("-1","Migration is DONE.")) //ALL done
      		return;
      }catch (Exception e) {
      	// Reaches the outer handler below, which prints the message and exits the JVM with status
      	// 1.
      	throw new Exception("BC 5.0.0 is not installed properly. Casued: BC tables are missing.");
 	  }
 
  	  // Each flag takes its stored completion state, or false where the key has no entry.
  	  mUsers = getMeInfo("0","Users");
      mRole  = getMeInfo("1","ROLES");
      mFiles = getMeInfo("2","FILES");
      mIntfs = getMeInfo("3","INTFS");
      mGrms  = getMeInfo("4","GRMS");
	  mCerts = getMeInfo("5","CERTS");
	  mHost  = getMeInfo("6","HOST");
	  mSys   = getMeInfo("7","SYS");
	  mProps = getMeInfo("8","PROPS");
	  mTp    = getMeInfo("9","RTPS");
		mCfgProps   = getMeInfo("99","CFGPROPS");
    }catch (Exception e) {
    	System.out.println(e.getMessage());
		if (MIWriteToReport.isInternal)
      	e.printStackTrace();
      	System.exit(1);
    	}
  }
  
  /**
   * Requires getMeInfo to have found the "-1" entry; otherwise mlastModified is null and toString
   * throws a NullPointerException.
   */
  public String completedDate()
  {
    return mlastModified.toString();
  }

  private boolean mRole  = false;
  private boolean mFiles = false;
  private boolean mIntfs = false;
  private boolean mGrms  = false;
  private boolean mCerts = false;
  private boolean mHost  = false;
  private boolean mSys   = false;
  private boolean mProps = false;
  private boolean mTp    = false;
  private boolean mUsers = false;
  private boolean mAllDone = false;
  private boolean mCfgProps = false;
  private boolean m1stTimeMigration = false;
  /**
   * Version strings set on the entries that setMeCompleteInfo creates.
   */
  private String OldVersion = "3.x";
  private String NewVersion = "5.0"; 
  private IMigrationInfoCatalog mMigCatalog;
  private Date mlastModified;
}

package com.tibco.ax.fw.saml.sbr;

import com.tibco.ax.fw.alert.AlertDBAccess;
import com.tibco.ax.fw.cfg.common.BCDatabaseType;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.RepositoryException;
import com.tibco.ax.fw.cfg.factory.UACFactory;
import com.tibco.ax.fw.cfg.uac.BCUserCategory;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.ILogConstants;
import com.tibco.ax.fw.db.LogViewImpl;
import com.tibco.ax.fw.db.LogViewTransactionDetail;
import com.tibco.ax.fw.db.LogViewTransactionSummary;
import com.tibco.ax.fw.util.DBLock;
import com.tibco.ax.fw.util.DBLockTransEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Common helper class for clients which need to access PI 
 * repository.<br>
 * This helper supports Read-Only or Edit: <br>
 * {@link #openForRead() }
 * {@link #openForEdit() } <br>
 * or closing the repository-<br>
 * {@link #commit() } 
 * {@link #disconnect() } 
 * {@link #rollback() } <br>
 */
public class RepositoryHelper
{
    /**
     * Created lazily by the first open call and set back to null by disconnect, so the next open
     * builds a new ConfigurationRepository from the shared static props.
     */
    protected ConfigurationRepository m_cfg;
    protected IRepository m_rp;
    
    private String m_user = "repo-testdriver";
    private String m_password = null;
    private BCUserCategory type = null;
    private String partnerOid = null;
    
    /**
     * Shared by all instances and set only once, by the first init call; settings passed to later
     * init calls or constructors have no effect.
     */
    private static Properties props=null;
    
    public static BCUserCategory DEFAULT_USERTYPE = BCUserCategory.ADMIN;
    
    public RepositoryHelper(File propFile)
    { init(propFile); }
    
    public RepositoryHelper(Properties props)
    { init(props); }
    
    public RepositoryHelper(String db_driver, String db_url, String db_uid, String db_pwd)
    { init(db_driver, db_url, db_uid, db_pwd); }
    
    public void setUser(String userName, String password)
    {
        setUser(userName, password, DEFAULT_USERTYPE, null);
    }
    
    public void setUser(String userName, String password, BCUserCategory type, String partnerOid)
    {
        m_user = userName;
        m_password = password;
        this.type = type;
        this.partnerOid = partnerOid;
    }
    
    /**
     * Opens repository for Read.
     * Use {@link #disconnect()} to close the repository.
     * @return IRepository
     */
    public IRepository openForRead()
    {
        // On RepositoryException the trace is printed and null is returned.
        try
        {
            if(m_cfg == null)
            { m_cfg = new ConfigurationRepository(props);  }
            IUserAuthContext uac = UACFactory.dft().createContext(m_user);
            m_rp = m_cfg.open(uac);
        }
        catch(RepositoryException e)
        { e.printStackTrace(); m_rp = null; }
        return m_rp;
    }
    
    /**
     * Opens repository for Edit.  
     * Use {@link #disconnect()}, {@link #rollback()} or {@link #commit()}  
     * to close the repository.
     * @return IRepository 
     */
    public IRepository openForEdit()
    {
        // Failure handling is the same as openForRead: the trace is printed and null is returned.
        try
        {
            if(m_cfg == null)
            { m_cfg = new ConfigurationRepository(props);  }
            m_rp = m_cfg.openForEdit( UACFactory.dft().createContext( m_user) );
        }
        catch(RepositoryException e)
        { e.printStackTrace(); m_rp = null; }
        return m_rp;
    }
    
    
    public static void init(File propFile)
    {
        // If the file is missing or unreadable, the message is printed and init returns without
        // setting the shared props.
        Properties props = new Properties();
        try
        {
            InputStream is = new FileInputStream(propFile);
            try
            {
                props.load(is);
            }
            finally
            {
                is.close();
            }
        }
        catch(FileNotFoundException e)
        { 
            System.out.println("File not found: "+propFile);
            return;
        }
        catch(IOException e)
        {
            System.out.println("Failed to reading file: "+propFile+", " +e);
            return;
        }
        
        init(props);
    }
    
    
    public static void init(String db_driver, String db_url, String db_uid, String db_pwd)
    {
        Properties props = new Properties();
        
        // Properties rejects null values, so all four arguments must be non-null or this throws
        // NullPointerException.
        props.put("bc.repo.db.driver", db_driver);
        props.put("bc.repo.db.url", db_url);
        props.put("bc.repo.db.user", db_uid);
        props.put("bc.repo.db.password", db_pwd);
        
        init(props);
    }
    
    
    
    public static void init(Properties _props)
    {
        // The first call wins; every later call returns here without touching the pool or lock
        // setup.
        if(props != null)
        {
        	return;
        }
        
        // Set after the setup steps, so if they throw, a later init call can run them again.
        initConnectionPool(_props);
        initDbLock(_props);
        
        props = _props;
        
    }
    
    private static void initConnectionPool(Properties props)
    {
        // Only the driver has a default. System.setProperty throws NullPointerException on a null
        // value, so a missing url, user or password makes init throw.
        String driverClass = props.getProperty("bc.repo.db.driver", "com.mysql.jdbc.Driver");
        String jdbcURL = props.getProperty("bc.repo.db.url", null);
        String userName = props.getProperty("bc.repo.db.user", null);
        String password = props.getProperty("bc.repo.db.password", null);
        
        // Copies the repository database settings to the tcm.userdb system properties, so that
        // code reading them uses the same database.
        System.setProperty("tcm.userdb.jdbcurl", jdbcURL);
        System.setProperty("tcm.userdb.jdbcdriver", driverClass);
        System.setProperty("tcm.userdb.jdbcusername", userName);
        System.setProperty("tcm.userdb.jdbcpassword", password);
    }    
    
    private static void initDbLock(Properties props)
    {
        String driverClass = props.getProperty("bc.repo.db.driver", "com.mysql.jdbc.Driver");
        String jdbcURL = props.getProperty("bc.repo.db.url", null);
        String userName = props.getProperty("bc.repo.db.user", null);
        String password = props.getProperty("bc.repo.db.password", null);

        try
        {
        	// The log directory, database id and vendor are taken from props, with fixed defaults
        	// when they are not given.
        	String logDir = props.getProperty("bc.log.dir", "c:/logs");
            // The order matters. _init sets up ConfigurationRepository before dft() is opened, and
            // DBLock must be registered before its handle is fetched.
            _init(props.getProperty("bc.repo.db.id", "test"), userName, password, driverClass, jdbcURL, props.getProperty("bc.repo.db.vendor", BCDatabaseType.MSSQL.toString()), logDir);
            IRepository sConfigHandle = ConfigurationRepository.dft().open(UACFactory.dft().createContext("bcengine-userid="+ "402880e60aab9dcd010aaba023cb03a9"));
            DbAccessFactory.init(sConfigHandle);
            DbAccessFactory.registerDbAccessImpl("LOGVIEW", LogViewImpl.class.getName(), ILogConstants.AUDIT_PARAMS, null, 
                    LogViewTransactionSummary.class.getName(), LogViewTransactionDetail.class.getName());
            AlertDBAccess.init();
            DbAccessFactory.registerDbAccessImpl("DBLock", DBLock.class.getName(), DBLock.DBLOCK_PARAMS, DBLock.DBLOCK_PARAMS, null,
                DBLockTransEntry.class.getName());
            
            DBLock lck = (DBLock) DbAccessFactory.getDbAccessHandle("DBLock");
            DBLock.setRuntimeLocker(lck);
            
        }
        catch( Exception e)
        {
        	e.printStackTrace();
        	Throwable t = e.getCause();
        	if( t != null )
        	{
        		t.printStackTrace();
        	}
        }
    }


    
    
    /**
     * Log directory and database id are set only when non-empty. uid, pwd, jdbcDriver and jdbcUrl
     * must be non-null, because setProperty rejects nulls.
     */
    public static void _init(String dbname, String uid, String pwd, String jdbcDriver, String jdbcUrl, String dbType, String logDir) throws RepositoryException
    {
        Properties props = new Properties();
        
        if(logDir!=null && logDir.length()>0)
        { props.setProperty("bc.log.dir", logDir); }
        
        if(dbname!=null && dbname.length()>0)
        { props.setProperty("bc.repo.db.id", dbname); }
        
        props.setProperty("bc.repo.db.user", uid);
        props.setProperty("bc.repo.db.password", pwd);
        
        props.setProperty("bc.repo.db.driver", jdbcDriver);
        props.setProperty("bc.repo.db.url", jdbcUrl);
        
        props.setProperty("bc.repo.db.vendor", BCDatabaseType.fromString(dbType).toString());
        
        ConfigurationRepository.init(props);
    }

    /**
     * Disconnect this toolset from the repository. After this operation, you will
     * need to open again for any new operation.
     */
    public void disconnect()
    {
        try
        {
            // Without a prior open, m_cfg is null. The NullPointerException is caught here and
            // only printed.
            m_cfg.destroy();
            m_cfg = null;
        }
        catch(Exception e)
        { e.printStackTrace(); }
    }
    
    /**
     * Commit the repository. All updates to the repository are applied
     * and the locked items are released.
     */
    public void commit()
    {
        try
        {
            // unlockItems runs even when apply throws, and the exception from apply still reaches
            // the caller.
            m_rp.apply();
        }
        finally
        {
            m_rp.unlockItems();
        }
    }
    
    /**
     * Rollback the repository. All updates to the repository are undone
     * and the locked items are released.
     */
    public void rollback()
    {
        // undo and unlockItems have separate try blocks, so items are unlocked even if undo fails.
        // Neither failure reaches the caller.
        try
        {
            m_rp.undo();
        }
        catch(Exception e)
        { e.printStackTrace(); }

        try
        {
            m_rp.unlockItems();
        }
        catch(Exception e)
        { e.printStackTrace(); }
    }

}

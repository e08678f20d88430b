/*
 * Manages file-based HSQLDB databases through JDBC. createDB connects as sa with an empty
 * password, adds an admin user and issues SHUTDOWN. closeDB connects and shuts the database down.
 * dropDB deletes the files that share the path prefix. main runs start, which drops and then
 * recreates a database at a fixed path.
 */
package com.tibco.ax.fw.util;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Support for working with the embedded HSQLDB
 * 
 *
 */
public class InProcDatabase {

    public static final String JDBC_DRIVER = "org.hsqldb.jdbcDriver";
    /**
     * dbPath is appended to this prefix, so "/temp/zz/zz" gives "jdbc:hsqldb:file:/temp/zz/zz".
     */
    public static final String JDBC_URL = "jdbc:hsqldb:file:";

    public static void main(String[] args) {
        int rc = -1;
        try {
            new InProcDatabase().start(args);
            rc = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Exit code is 0 only when start returns normally, otherwise -1.
        System.exit(rc);
    }

    public void start(String[] args) throws Exception {
    	// Dropping first means createDB starts with no existing files at this path.
    	dropDB("/temp/zz/zz");
    	
    	createDB("/temp/zz/zz", "tibco", "tibco");
    }
    
    public static String createDB(String dbPath, String user, String pwd)
    {
    	
    	String url = JDBC_URL + dbPath;
    	Connection c1 = null;
    	try{
    		
            Class.forName(JDBC_DRIVER);
            c1 = DriverManager.getConnection(url, "sa", "");
            c1.setAutoCommit(false);
            Statement s = c1.createStatement();
            // user is double-quoted as an identifier and pwd single-quoted as a literal.
            s.execute("CREATE USER \"" + user + "\" PASSWORD '" +  pwd + "' ADMIN");
            s.close();
            s = c1.createStatement();
            s.execute("SHUTDOWN");
            s.close();
            c1.close();
   		
	}
	catch(Exception e)
	{
	  	e.printStackTrace();
	  	if (c1 != null) {
	  		shutdown(c1);
	  		try { c1.close(); } catch (Exception ex) {}
	  	}
	}
	
	
	// The URL is returned even when creation failed, because the exception is caught above.
	return url;
    	
    }
    
    public static String closeDB(String dbPath, String user, String pwd)
    {
    	
    	String url = JDBC_URL + dbPath;
    	try{
    		
            Class.forName(JDBC_DRIVER);
            Connection c1 = DriverManager.getConnection(url, "sa", "");
            shutdown(c1);
            c1.close();
        	
	}
	catch(Exception e)
	{
	  	e.printStackTrace();
	}
	
	
	return url;
    	
    }
    
    public static void shutdown(Connection c) 
    {
    	Statement stmt = null;
        
        try {
            c.setAutoCommit(true);
            stmt = c.createStatement();
            stmt.execute("SHUTDOWN");
        } catch (Exception e) {
          
        } finally {
        	try {
        		// stmt is still null if createStatement threw; the resulting exception is
        		// swallowed here.
        		stmt.close();
        	} catch (Exception ex) {}
        }
        
        
    }
    
    // Deletes the database files belonging to the given database path.
    public static void dropDB(String dbPath)
    {
    	 // Each delete has its own try, so a failure on one file does not stop the rest;
    	 // File.delete returns false for a missing file.
    	 try{new File(dbPath+".properties").delete();}catch(Exception e){}
         try{new File(dbPath+".script").delete();}catch(Exception e){}
         try{new File(dbPath+".data").delete();}catch(Exception e){}
         try{new File(dbPath+".lck").delete();}catch(Exception e){}
         try{new File(dbPath+".log").delete();}catch(Exception e){}
         try{new File(dbPath+".backup").delete();}catch(Exception e){}
    }
}

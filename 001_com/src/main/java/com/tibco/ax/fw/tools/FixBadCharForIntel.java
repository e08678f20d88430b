package com.tibco.ax.fw.tools;

import com.tibco.ax.fw.util.DBConnectionPoolManager;
import com.tibco.ax.fw.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Purpose: 
 * 
 * to scan the collaboration configstore and replace the non-xml friendly character 
 * 0x1F with the encoded value %2E.
 * 
 *
 */
public class FixBadCharForIntel
{
  /**
   * real run.
   */
  public static void main(String[] args)
  {
    // Exit status is 0 on success, -1 when arguments are missing and -2 when the run throws.
    int rc = 0;

    // Arguments are driver, url, user and password, in that order. Anything past the fourth is
    // ignored.
    if ((args != null) && (args.length >= 4))
    {
      rc = start(args);
    }
    else
    {
      rc = usage();
    }
    

    System.exit(rc);
  }

  
///////////////////////////
  
  /**
   * real start. This will create an connection to the config store
   * using the given settings. This is the entrance of the process.
   */
  private static int start(String[] args)
  {
    int rc = 0;
    Connection con = null;
    
    try
    {
      con = connect(args);
      
      // do the cleanup.
      clean(con);

      System.out.println("done.");
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      rc = -2;
    }
    finally
    {
      try
      {
        // If connect failed, con is still null, and the exception raised here is swallowed by the
        // catch below.
        con.close();
      }
      catch (Exception e)
      {
        // no-op
      }
    }
    
    return rc;
  }
  
  
  /**
   * Clean up the old bc_opb and and bc_biz_agreement.
   * 
   * Pass 1) - set bc_opb.description=NULL.
   * 
   * Pass 2) - replace all 0x1F in objnid with '%2E'
   * 
   * @throws Exception
   */
  private static void clean(Connection con)
  throws Exception
  {
    // for bc_opb cleanup
    int r1 = clean1(con);
    
    // clear bc agreement.
    //
    Map map = clean2(con);
    
    // The rows to update come from the map read in clean2. If that read failed, the run stops
    // before any row is updated.
    int r2 = clean3(con, map);
    
    System.out.println("Updated [" + r1 + "] rows of BC_OPB");
    System.out.println("Updated [" + r2 + "] rows of BC_BIZAGREEMENT");
  }
  
  
  /**
   * Clear the bc_opb description column
   * 
   * @throws Exception
   */
  private static int clean1(Connection con)
  throws Exception
  {
    PreparedStatement stmt = null;
    
    // There is no WHERE clause, so the description of every row is cleared.
    String sql = "update BC_OPB set DESCRIPTION = NULL";
    
    int rows = 0;
    
    try
    {
      stmt = con.prepareStatement(sql);
      
      rows = stmt.executeUpdate();
      
      con.commit();
    }
    catch (Exception e)
    {
      // Failures are printed, not rethrown, so the caller still goes on to the later passes.
      if (!con.getAutoCommit())
      {
        con.rollback();
      }
      
      e.printStackTrace();
    }
    finally
    {
      try { stmt.close(); } catch (Exception e) { /* no-op */ }
    }
    
    return rows;
  }
  
  
  /**
   * Collect all bc agreement id.
   * 
   * @return The map filled with objoid->objnid mapping.
   * 
   * @throws Exception
   */
  private static Map clean2(Connection con)
  throws Exception
  {
    PreparedStatement stmt = null;
    
    String sql = "select objoid, objnid from BC_BIZAGREEMENT";
    
    ResultSet rs = null;
    
    Map idMap = new HashMap();
    
    try
    {
      stmt = con.prepareStatement(sql);
      
      rs = stmt.executeQuery();
      
      while (rs.next())
      {
        String oid = rs.getString(1);
        String nid = rs.getString(2);
        
        // A repeated objoid keeps the last objnid read.
        idMap.put(oid, nid);
      }
      
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw e;
    }
    finally
    {
      if (rs != null)
      {
        try { rs.close(); } catch (Exception e) { /* no-op */ }
      }
      
      try { stmt.close(); } catch (Exception e) { /* no-op */ }
      
      try
      {
        // Nothing was written here. With auto-commit off, this rollback only ends the read
        // transaction before the updates start.
        if (!con.getAutoCommit())
        {
          con.rollback();
        }
      }
      catch (Exception e)
      {
        // no-op
      }
    }
    
    return idMap;
  }
  
  
  /**
   * replace all 0x1F with "%2E" in bc agreement.
   * 
   * @throws Exception
   */
  private static int clean3(Connection con, Map idMap)
  throws Exception
  {
    PreparedStatement stmt = null;
    
    String sql = "update BC_BIZAGREEMENT set objnid= ? where objoid = ?";
    
    String XMLSEP = new String(new char[] {'\u001f'});
    
    int rows = 0;
    
    try
    {
      Iterator it = idMap.keySet().iterator();
      
      while (it.hasNext())
      {
        String oid = (String) it.next();
        String nid = (String) idMap.get(oid);
        
        // The row is written back even when nid holds no 0x1F, so the count covers every matched
        // objoid, not only the changed ones.
        nid = StringUtil.strstr(nid, XMLSEP, "%2E");
        
        stmt = con.prepareStatement(sql);
        
        stmt.setString(1, nid);
        stmt.setString(2, oid);
        
        rows += stmt.executeUpdate();
        
        stmt.close();
      }
      
      // There is one commit after the loop, so with auto-commit off the updates succeed or roll
      // back together.
      con.commit();
    }
    catch (Exception e)
    {
      if (!con.getAutoCommit())
      {
        con.rollback();
      }
      
      e.printStackTrace();
      throw e;
    }
    finally
    {
      try { stmt.close(); } catch (Exception e) { /* no-op */ }
    }
    
    return rows;
  }
  
  
  /**
   * connect to the config store using the specified parameterised settings.
   * 
   * @throws Exception
   */
  private static Connection connect(String[] args)
  throws Exception
  {
    System.out.println("Connecting to DB:");
    System.out.println("Url:      " + args[1]);
    System.out.println("Driver:   " + args[0]);
    System.out.println("User:     " + args[2]);
    // The password is never echoed.
    System.out.println("Password: ********");
    
  
    return DBConnectionPoolManager.createConnection(args[0], args[1], args[2], args[3]);
  }
  
  
  private static int usage()
  {
    System.out.println("usage: FixBadCharForIntel <driver> <url> <user> <password>");
    System.out.println("");
    System.out.println("This program will scan the configstore and clean out the non-xml friendly character 0x1F");
    System.out.println("");
    
    return -1;
  }
}

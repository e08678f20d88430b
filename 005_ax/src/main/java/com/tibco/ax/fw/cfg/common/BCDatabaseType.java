/*
 * Supported database kinds. Unlike most enumerations here, each constant starts with a lowercase
 * literal id, so lookups work before the schema is read. iniz later overwrites those ids with the
 * schema's values.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 *  /xsd:schema/xsd:simpleType[@name='DatabaseTypes']
 */
public final class BCDatabaseType  extends BCEnumeration
{  
  
  public static final BCDatabaseType MSSQL      = new BCDatabaseType("mssql");
  public static final BCDatabaseType MYSQL      = new BCDatabaseType("mysql");  
  public static final BCDatabaseType ORACLE     = new BCDatabaseType("oracle");
  public static final BCDatabaseType DB2        = new BCDatabaseType("db2");
  public static final BCDatabaseType HSQLDB     = new BCDatabaseType("hsqldb");
 
  private static final String STYPE = "DatabaseTypes";

  /**
   * Ids come back in alphabetical order of constant name (DB2, HSQLDB, MSSQL, MYSQL, ORACLE), not
   * in declaration order.
   */
  public static String[] getListOfEnums()
  {
    return (new String[]
    { 
      DB2.toString(),
      HSQLDB.toString(),
      MSSQL.toString(), 
      MYSQL.toString(),     
      ORACLE.toString()
    });
  }
  /**
   * returns the constant whose id matches the given string, ignoring case,
   * or null if none matches.
   */
  public static BCDatabaseType fromString(String s)
  {
    if(cmp(MYSQL,s))
    {
      return(MYSQL);
    }
    else if(cmp(MSSQL,s))
    {
      return(MSSQL);
    }    
    else if(cmp(ORACLE,s))
    {
      return(ORACLE);
    }
    else if(cmp(DB2,s))
    {
      return(DB2);
    }
    else if(cmp(HSQLDB,s))
    {
      return(HSQLDB);
    }
    else
    {
      return(null);
    }
  }
  /**
   * This constructor is public, so callers can build extra instances. Because equality is by id
   * ignoring case, new BCDatabaseType("MySQL") equals MYSQL while MYSQL still holds "mysql".
   */
  public BCDatabaseType(String id) {
    mID = id;
  }
  
  private BCDatabaseType() {
	  // hide this constructor from outside access
  }

  public static void iniz(IConfigSchema xsd) {
    MSSQL.set(xsd,STYPE,"CID_MSSQL");
    MYSQL.set(xsd,STYPE,"CID_MYSQL");
    ORACLE.set(xsd,STYPE,"CID_ORA");
    DB2.set(xsd, STYPE, "CID_DB2");
    HSQLDB.set(xsd, STYPE, "CID_HSQLDB");
  }
  
}

package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;

/**
 * <p>Title: Business Connect Framework </p>
 * <p>Description: This class is used to 
 * denote the JDBC connection is not valid or cannot be instantiated.  </p>
 *
 */
public class BadDBConnectionException extends B2BException {

  protected String jdbcURL = null;

  public BadDBConnectionException(Exception subexception) {
    super(subexception);
  }
  
  public BadDBConnectionException(Exception subexception, String url) {
    super(subexception);
    jdbcURL = url;
  }

  public String getJDBCUrl() {
    return jdbcURL;
  }

}

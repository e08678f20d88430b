/*
 * Declares an existence check and a string resolve for a named, typed object in a database schema.
 */
package com.tibco.ax.fw.util;

import java.sql.SQLException;

public interface DBDDLResolver {

   public boolean checkExistence( String dbName, String schema, String name, String type )
          throws SQLException;
   
   public String resolve( String dbName, String schema, String name, String type, String statement )
          throws SQLException;
}

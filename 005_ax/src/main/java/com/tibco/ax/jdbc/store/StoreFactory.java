/*
 * Picks a store by URL prefix: a "jdbc:bc:as" URL yields an AsStore given the rest after
 * "jdbc:bc:as:", so "jdbc:bc:as:xyz" passes "xyz"; any other URL, or null, yields null.
 */
package com.tibco.ax.jdbc.store;

import com.tibco.ax.jdbc.store.as.AsStore;

import java.sql.SQLException;
import java.util.Properties;

public class StoreFactory {

	public static IJdbcStore getJdbcStore(String connectUrl, Properties properties) throws SQLException {
		if ( connectUrl != null
				&& connectUrl.startsWith("jdbc:bc:as")) {
			
			String asUrl = connectUrl.substring("jdbc:bc:as:".length());
			IJdbcStore store = new AsStore(asUrl, properties);
			return store;
		} 
		
		return null;
	}
	
}

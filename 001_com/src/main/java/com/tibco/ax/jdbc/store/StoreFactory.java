/*
 * Picks a store by URL prefix and passes it the rest of the URL; a null or unmatched URL yields
 * null.
 */
package com.tibco.ax.jdbc.store;

import com.tibco.ax.jdbc.store.as.AsStore;
import com.tibco.ax.jdbc.store.dynamodb.DynamoDbStore;

import java.sql.SQLException;
import java.util.Properties;

public class StoreFactory {
	public static IJdbcStore getJdbcStore(String connectUrl, Properties properties) throws SQLException {
		if(connectUrl != null) {
			if(connectUrl.startsWith("jdbc:bc:as")) {
				// Math.min keeps the index in range for a bare "jdbc:bc:as" with no colon, which
				// gives an empty URL.
				String asUrl = connectUrl.substring(Math.min("jdbc:bc:as:".length(), connectUrl.length()));
				return new AsStore(asUrl, properties);
			}
			
			if(connectUrl.startsWith("jdbc:bc:dynamodb")) {
				String dynamoDbUrl = connectUrl.substring(Math.min("jdbc:bc:dynamodb:".length(), connectUrl.length()));
				return new DynamoDbStore(dynamoDbUrl, properties);
			}	
		}
		return null;
	}
}

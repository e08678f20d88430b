/*
 * Starts DynamoDbServer on a port the system picks, sets SDK credentials as system properties, and
 * has SchemaGenerator create the entity tables for customer cust1 at that endpoint before any
 * connection. A connection with no user fails with "Empty customer id"; one with cust1 as user
 * inserts, updates, deletes and selects on bc_participant, then updates one column from another.
 * The server is stopped in finally.
 */
package com.tibco.ax.jdbc.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.dynamodb.DynamoDbServer;
import com.tibco.ax.jdbc.store.dynamodb.SchemaGenerator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

/**
 * SQL through java.sql.DriverManager and a "jdbc:bc:dynamodb:" URL, whose rest is the
 * endpoint: DynamoDbStore reads and writes the rows of the entity tables that SchemaGenerator
 * made, over the SDK's HTTP protocol, on the DynamoDB stand-in.
 */
public class DriverOnDynamoDbTest {

	@Test(timeout = 60000)
	public void insertSelectUpdateDeleteOnDynamoDb() throws Exception {
		// The AWS SDK reads these system properties as its access key and secret key.
		System.setProperty("aws.accessKeyId", "local");
		System.setProperty("aws.secretKey", "local");
		DynamoDbServer server = new DynamoDbServer(0);
		try {
			String endpoint = "http://127.0.0.1:" + server.getPort();
			Properties props = new Properties();
			// The same customer id is passed as the user to getConnection below.
			props.setProperty("bc.repo.db.user", "cust1");
			new SchemaGenerator(endpoint, props).generateSchema();

			try {
				DriverManager.getConnection("jdbc:bc:dynamodb:" + endpoint);
				fail("a connection without a customer id is made");
			} catch (SQLException e) {
				assertEquals("Empty customer id", e.getMessage());
			}
			// cust1 as the user supplies the customer id; the password is empty.
			Connection conn = DriverManager.getConnection("jdbc:bc:dynamodb:" + endpoint, "cust1", "");
			Statement st = conn.createStatement();
			assertEquals(1, st.executeUpdate("insert into bc_participant(objoid, objnid, display_name) values('p1', 'n1', 'Acme')"));
			st.executeUpdate("insert into bc_participant(objoid, objnid, display_name) values('p2', 'n2', 'Bolt')");
			assertEquals(1, st.executeUpdate("update bc_participant set display_name = 'Acme Ltd' where objoid = 'p1'"));
			assertEquals(1, st.executeUpdate("delete from bc_participant where display_name = 'Bolt'"));

			// After Bolt is deleted only p1 is left; lastmodified was never inserted, yet it must
			// come back set.
			ResultSet rs = st.executeQuery("select objoid, display_name, lastmodified from bc_participant");
			assertTrue(rs.next());
			assertEquals("p1", rs.getString(1));
			assertEquals("Acme Ltd", rs.getString(2));
			assertNotNull(rs.getTimestamp(3));
			assertFalse(rs.next());

			// a column set from another column takes each row's own value; ordered by the first column
			st.executeUpdate("insert into bc_participant(objoid, objnid, display_name) values('p3', 'n0', 'Cog')");
			// Both rows, p1 and p3, are updated with no where clause, so the count is 2, and each
			// display_name becomes that row's own objnid.
			assertEquals(2, st.executeUpdate("update bc_participant set display_name = objnid"));
			// display_name n0 (p3) sorts before n1 (p1).
			rs = st.executeQuery("select objoid, display_name from bc_participant order by display_name, objoid");
			assertTrue(rs.next());
			assertEquals("p3 n0", rs.getString(1) + " " + rs.getString(2));
			assertTrue(rs.next());
			assertEquals("p1 n1", rs.getString(1) + " " + rs.getString(2));
			conn.close();
		} finally {
			server.stop();
		}
	}
}

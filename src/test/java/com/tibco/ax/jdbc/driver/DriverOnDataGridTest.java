/*
 * Takes the BusinessConnect metaspace this process already holds, or connects to it, defines a
 * space keyed by a string ID, then runs SQL over a connection from the jdbc:bc:as: URL. The first
 * test goes through plain and batched prepared inserts, a filtered and ordered select, an update,
 * a counted select with a parameter, a delete by LIKE, and the messages and code of parse errors.
 * The second checks IN lists, ENDS LIKE, nested parentheses, BETWEEN with quoted bounds, and the
 * JDBC types reported for LONG and DOUBLE fields. SQL names tables and columns in lower case
 * against spaces and fields defined in upper case.
 */
package com.tibco.ax.jdbc.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.as.space.ASCommon;
import com.tibco.as.space.FieldDef;
import com.tibco.as.space.MemberDef;
import com.tibco.as.space.Metaspace;
import com.tibco.as.space.SpaceDef;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Test;

/**
 * SQL through java.sql.DriverManager and the "jdbc:bc:as:" URL on a data-grid space, which
 * the data server defines (tables cannot be created through the driver).
 */
public class DriverOnDataGridTest {

	/**
	 * The JUnit timeout fails the test after 20 seconds instead of letting it hang.
	 */
	@Test(timeout = 20000)
	public void insertSelectUpdateDeleteOnAGridSpace() throws Exception {
		// Reuses a metaspace this process already holds, as after the other test, and connects
		// only when there is none.
		Metaspace grid = ASCommon.getMetaspace("BusinessConnect");
		if (grid == null) {
			grid = Metaspace.connect("BusinessConnect", MemberDef.create());
		}
		SpaceDef def = SpaceDef.create("CUSTOMER");
		def.putFieldDef(FieldDef.create("ID", FieldDef.FieldType.STRING));
		def.putFieldDef(FieldDef.create("NAME", FieldDef.FieldType.STRING).setNullable(true));
		def.putFieldDef(FieldDef.create("AGE", FieldDef.FieldType.INTEGER).setNullable(true));
		def.setKey(new String[] {"ID"});
		grid.defineSpace(def);

		Connection conn = DriverManager.getConnection("jdbc:bc:as:tcp://localhost:50000");
		Statement st = conn.createStatement();
		assertEquals(1, st.executeUpdate("insert into customer(id, name, age) values('c1', 'Tom', 31)"));
		st.executeUpdate("insert into customer(id, name, age) values('c2', 'Ann', 25)");
		PreparedStatement ps = conn.prepareStatement("insert into customer(id, name, age) values(?, ?, ?)");
		ps.setString(1, "c3");
		ps.setString(2, "Bob");
		ps.setInt(3, 47);
		ps.addBatch();
		// The batch holds one row, so executeBatch returns a single count of 1.
		assertArrayEquals(new int[] {1}, ps.executeBatch());

		// With Tom 31, Ann 25 and Bob 47, age > 30 keeps Tom and Bob and name != 'Bob' drops Bob,
		// so Tom is the only row.
		ResultSet rs = st.executeQuery("select name, age from customer where age > 30 and name != 'Bob' order by age");
		assertTrue(rs.next());
		assertEquals("Tom", rs.getString("name"));
		// Column 2 by position is age, the second name in the select list.
		assertEquals(31, rs.getInt(2));
		assertFalse(rs.next());

		assertEquals(1, st.executeUpdate("update customer set age = 26 where id = 'c2'"));
		// After Ann becomes 26, age < 30 matches Ann and name = 'Bob' matches Bob, so the count is
		// 2; Tom at 31 fails both.
		PreparedStatement count = conn.prepareStatement("select count(*) from customer where age < ? or name = 'Bob'");
		count.setInt(1, 30);
		rs = count.executeQuery();
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));

		// The count of 1 and the rows left, c3 and c1, show that 'an' with no wildcard removed Ann
		// alone.
		assertEquals(1, st.executeUpdate("delete from customer where name like 'an'"));
		rs = st.executeQuery("select * from customer order by id desc");
		assertTrue(rs.next());
		// ID is read back under the upper-case field name though the select used *.
		assertEquals("c3", rs.getString("ID"));
		assertTrue(rs.next());
		assertEquals("c1", rs.getString("ID"));
		assertFalse(rs.next());

		try {
			st.executeQuery("select from customer");
			fail("select without columns is parsed");
		} catch (SQLException e) {
			assertEquals("Parse error:empty select columns", e.getMessage());
			// Parse errors carry error code 1 as well as the message.
			assertEquals(1, e.getErrorCode());
		}
		try {
			// The value list is never closed, so the parser stops at the missing ")".
			st.executeUpdate("insert into customer(id, name) values('c4', 'Eve'");
			fail("unclosed value list is parsed");
		} catch (SQLException e) {
			assertEquals("Parse error:expected )", e.getMessage());
		}
		conn.close();
	}

	@Test(timeout = 20000)
	public void whereConditionsAndColumnTypesOnAGridSpace() throws Exception {
		Metaspace grid = ASCommon.getMetaspace("BusinessConnect");
		if (grid == null) {
			grid = Metaspace.connect("BusinessConnect", MemberDef.create());
		}
		SpaceDef def = SpaceDef.create("ITEM");
		def.putFieldDef(FieldDef.create("ID", FieldDef.FieldType.STRING));
		def.putFieldDef(FieldDef.create("NAME", FieldDef.FieldType.STRING).setNullable(true));
		def.putFieldDef(FieldDef.create("QTY", FieldDef.FieldType.LONG).setNullable(true));
		def.putFieldDef(FieldDef.create("PRICE", FieldDef.FieldType.DOUBLE).setNullable(true));
		def.setKey(new String[] {"ID"});
		grid.defineSpace(def);

		Connection conn = DriverManager.getConnection("jdbc:bc:as:tcp://localhost:50000");
		Statement st = conn.createStatement();
		// 5000000000 is above Integer.MAX_VALUE (2147483647), so QTY, a LONG field, must hold it
		// as a 64-bit value.
		st.executeUpdate("insert into item(id, name, qty, price) values('i1', 'Blue pen', 5000000000, 1.5)");
		st.executeUpdate("insert into item(id, name, qty, price) values('i2', 'Ink', 7, 2.25)");
		st.executeUpdate("insert into item(id, name, qty, price) values('i3', 'Red pen', 3, 0.5)");

		// a quoted list value with a space, ENDS LIKE, a bracket right inside a bracket, quoted BETWEEN bounds
		ResultSet rs = st.executeQuery("select id from item where name in ('Blue pen', 'Ink') order by id");
		assertTrue(rs.next());
		assertEquals("i1", rs.getString(1));
		assertTrue(rs.next());
		assertEquals("i2", rs.getString(1));
		assertFalse(rs.next());
		// ENDS LIKE 'pen' keeps i1 (Blue pen) and i3 (Red pen); BETWEEN '1' and '4' keeps i3 with
		// qty 3 and drops i1 with 5000000000, so only i3 is left.
		rs = st.executeQuery("select id, qty, price from item where ((name ends like 'pen') and qty between '1' and '4')");
		assertTrue(rs.next());
		assertEquals("i3", rs.getString(1));
		assertFalse(rs.next());

		// Columns 2 and 3 of this result are qty and price, defined as LONG and DOUBLE.
		ResultSetMetaData md = rs.getMetaData();
		assertEquals(Types.BIGINT, md.getColumnType(2));
		assertEquals(Types.DOUBLE, md.getColumnType(3));
		conn.close();
	}
}

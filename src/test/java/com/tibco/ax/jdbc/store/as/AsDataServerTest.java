package com.tibco.ax.jdbc.store.as;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tibco.as.space.ASCommon;
import com.tibco.as.space.Metaspace;

import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J06: AsDataServer.main defines one space per model entity and seeds it from its data store; a
 * JDBC client of the driver reads and writes the entity rows (space "BC_" + the entity's table) while it runs. The server stops on
 * enter, and a new run recovers the rows written before from the data store. The data-grid
 * stand-in keeps its members in one JVM, so both run here.
 */
public class AsDataServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void serverSeedsSpacesThatAClientReadsAndWritesAndRecoversThem() throws Exception {
		Metaspace other = ASCommon.getMetaspace("BusinessConnect");
		if (other != null) {
			other.closeAll();
		}
		String store = tmp.newFolder("store").getPath();
		InputStream stdin = System.in;
		try {
			run(store);
		} finally {
			System.setIn(stdin);
		}
	}

	private static void run(String store) throws Exception {
		PipedOutputStream enter = new PipedOutputStream();
		Thread server = start(store, enter);
		Connection conn = DriverManager.getConnection("jdbc:bc:as:tcp://localhost:50000");
		Statement st = conn.createStatement();
		assertEquals(1, st.executeUpdate("insert into bc_bc_participant(objoid, objnid, display_name) values('p1', 'n1', 'Acme')"));
		enter.write('\n');
		enter.flush();
		server.join();
		assertTrue(new File(store, "BusinessConnect_BC_BC_PARTICIPANT.tuples").isFile());

		enter = new PipedOutputStream();
		server = start(store, enter);
		conn = DriverManager.getConnection("jdbc:bc:as:tcp://localhost:50000");
		ResultSet rs = conn.createStatement().executeQuery("select display_name from bc_bc_participant where objoid = 'p1'");
		assertTrue(rs.next());
		assertEquals("Acme", rs.getString(1));
		assertFalse(rs.next());
		enter.write('\n');
		enter.flush();
		server.join();
	}

	/** Runs AsDataServer.main on its own thread, reading "enter" from the pipe, until its spaces answer. */
	private static Thread start(final String store, PipedOutputStream enter) throws Exception {
		System.setIn(new PipedInputStream(enter));
		Thread t = new Thread() {
			public void run() {
				try {
					AsDataServer.main(new String[] { "tcp://localhost:50000", store });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		while (true) {
			Metaspace ms = ASCommon.getMetaspace("BusinessConnect");
			try {
				if (ms != null && ms.getSpace("BC_BC_PARTICIPANT").isReady()) {
					break;
				}
			} catch (Exception notYet) {
				// spaces not defined yet
			}
			Thread.sleep(50);
		}
		return t;
	}
}

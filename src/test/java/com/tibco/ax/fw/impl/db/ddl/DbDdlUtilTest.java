package com.tibco.ax.fw.impl.db.ddl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * The config store schema installed on a fresh embedded HSQLDB through DbDdlUtil.initDB,
 * which runs the HSQLDB script that DbDdlUtil resolves and then writes the metadata model.
 */
public class DbDdlUtilTest {
    static final String DRIVER = "org.hsqldb.jdbc.JDBCDriver";
    static final String URL = "jdbc:hsqldb:mem:ddlutil;hsqldb.write_delay=false;hsqldb.tx=mvcc";

    static int count(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "SA", ""); ResultSet r = c.createStatement().executeQuery(sql)) {
            r.next();
            return r.getInt(1);
        }
    }

    @Test
    public void initDBCreatesSchemaAndModel() throws Exception {
        assertFalse(DbDdlUtil.testInstall(DRIVER, URL, "SA", ""));
        DbDdlUtil.initDB(DRIVER, URL, "SA", "");
        assertTrue(DbDdlUtil.testInstall(DRIVER, URL, "SA", ""));
        // the schema is there but no product is installed yet
        assertFalse(DbDdlUtil.testBC(DRIVER, URL, "SA", ""));
        assertTrue(count("select count(*) from META_CLASS") > 0);
        assertTrue(count("select count(*) from META_PROPERTY") > 0);
        assertEquals(0, count("select count(*) from BC_PARTICIPANT"));
    }
}

package com.tibco.ax.fw.util.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.db.ddl.InstallRuntimeDDL;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A live and an archive database on MariaDB (the "mysql" vendor; server and its mysql and
 * mysqldump clients from the OS packages that .ci/run installs), each with the runtime, audit and
 * NR tables that InstallRuntimeDDL makes. DbArchiver.main, run from its working directory as the
 * command line runs it, moves the ebXML and EDIFACT transactions up to -before into the archive and
 * purges them from the live tables, their messages and message binaries with them; a later one stays.
 * The user-activity log up to that date goes the same way, with its details.
 */
public class DbArchiverTest {
    static final String DRIVER = "com.mysql.cj.jdbc.Driver";

    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    static Process sServer;
    static File sSocket;
    static String sUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        File data = new File(sTmp.getRoot(), "data");
        sSocket = new File(sTmp.getRoot(), "mysql.sock");
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process init = new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + data,
                "--auth-root-authentication-method=normal", "--skip-test-db", "--user=root")
                .redirectErrorStream(true).redirectOutput(new File(sTmp.getRoot(), "install.log")).start();
        assertEquals(0, init.waitFor());
        sServer = new ProcessBuilder("mariadbd", "--no-defaults", "--datadir=" + data, "--socket=" + sSocket,
                "--port=" + port, "--bind-address=127.0.0.1", "--user=root",
                "--pid-file=" + new File(sTmp.getRoot(), "mysql.pid"))
                .redirectErrorStream(true).redirectOutput(new File(sTmp.getRoot(), "server.log")).start();
        sUrl = "jdbc:mysql://127.0.0.1:" + port + "/";
        Class.forName(DRIVER);
        for (int i = 0; ; i++) {
            try (Connection c = DriverManager.getConnection(sUrl, "root", ""); Statement s = c.createStatement()) {
                s.execute("CREATE DATABASE bclive");
                s.execute("CREATE DATABASE bcarch");
                s.execute("CREATE USER 'bc'@'localhost' IDENTIFIED BY 'bcpwd'");
                s.execute("GRANT ALL ON *.* TO 'bc'@'localhost'");
                break;
            } catch (java.sql.SQLException notYet) {
                if (i == 60) throw notYet;
                Thread.sleep(500);
            }
        }
        for (String db : new String[] { "bclive", "bcarch" }) {
            InstallRuntimeDDL.initBCDDLs(true, DRIVER, sUrl + db, "root", "", DbArchiverTest.class.getClassLoader());
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (sServer != null) {
            sServer.destroy();
            sServer.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    public void archivesAndPurgesTransactionsUpToTheDate() throws Exception {
        String old = "2020-03-01 10:00:00";
        insert("INSERT INTO BC_TRANSACTIONS (BC_TRANS_ID, PROTOCOL_NAME, STATUS, TS) VALUES (?, ?, ?, ?)",
                new Object[] { "old", "ebXML", "COMPLETED", old }, new Object[] { "new", "ebXML", "COMPLETED", "2025-03-01 10:00:00" },
                new Object[] { "edifact", "EDIFACT", "COMPLETED", old });
        insert("INSERT INTO BC_MESSAGES (BC_TRANS_ID, BININDEX, STATUS, TS) VALUES (?, ?, ?, ?)", new Object[] { "old", 1, "COMPLETED", old });
        insert("INSERT INTO BC_MESSAGES_BIN (BININDEX, BINVAL) VALUES (?, ?)", new Object[] { 1, "msg" });
        insert("INSERT INTO BC_NR_TRANSACTIONS (BC_TRANS_ID, PROTOCOL_NAME, STATUS, TS) VALUES (?, ?, ?, ?)",
                new Object[] { "old", "ebXML", "COMPLETED", old });
        insert("INSERT INTO BC_UACLOG (ID, OPERATION_TIME) VALUES (?, ?)", new Object[] { "1", old });
        insert("INSERT INTO BC_UACLOG_DETAIL (ID, LOG_ID, OPERATION_TIME) VALUES (?, ?, ?)", new Object[] { "1", "1", old });
        File work = sTmp.newFolder("archive");
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), DbArchiver.class.getName()));
        cmd.addAll(Arrays.asList("-protocol", "ebXML,EDIFACT", "-fromowner", "", "-fromuser", "bc", "-frompwd", "bcpwd",
                "-fromsvr", "", "-fromdb", "bclive", "-toowner", "", "-touser", "bc", "-topwd", "bcpwd", "-tosvr", "",
                "-todb", "bcarch", "-before", "2021-01-01 00:00:00", "-after", "2019-01-01 00:00:00",
                "-dbvendor", "mysql", "-executabledir", "", "-no_delete_on_export", "false", "-onlycompleted", "true",
                "-debug", "false", "-overwrite", "false", "-special", "", "-doonly", "", "-specialonly", "false"));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(work).redirectErrorStream(true)
                .redirectOutput(new File(work, "out.txt"));
        // the clients reach the test's server through its socket, named in the user's option file
        Files.write(new File(work, ".my.cnf").toPath(), ("[client]\nsocket=" + sSocket + "\n").getBytes("UTF-8"));
        pb.environment().put("HOME", work.getPath());
        Process p = pb.start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        String log = read(new File(work, "log.txt"));
        assertTrue(log + read(new File(work, "error.txt")) + read(new File(work, "out.txt")), log.contains("Archiving process completed successfully."));

        assertEquals("new", rows("bclive", "SELECT BC_TRANS_ID FROM BC_TRANSACTIONS"));
        assertEquals("", rows("bclive", "SELECT BC_TRANS_ID FROM BC_NR_TRANSACTIONS"));
        assertEquals("", rows("bclive", "SELECT BC_TRANS_ID FROM BC_MESSAGES"));
        assertEquals("0", rows("bclive", "SELECT COUNT(*) FROM BC_MESSAGES_BIN"));
        assertEquals("0", rows("bclive", "SELECT COUNT(*) FROM BC_UACLOG"));
        assertEquals("0", rows("bclive", "SELECT COUNT(*) FROM BC_UACLOG_DETAIL"));
        assertEquals("edifact,old", rows("bcarch", "SELECT BC_TRANS_ID FROM BC_TRANSACTIONS ORDER BY BC_TRANS_ID"));
        assertEquals("old", rows("bcarch", "SELECT BC_TRANS_ID FROM BC_MESSAGES"));
        assertEquals("old", rows("bcarch", "SELECT BC_TRANS_ID FROM BC_NR_TRANSACTIONS"));
        assertEquals("1", rows("bcarch", "SELECT ID FROM BC_UACLOG"));
    }

    /** Inserts the rows into the live database, their values as the statement's parameters */
    static void insert(String sql, Object[]... rows) throws Exception {
        try (Connection c = DriverManager.getConnection(sUrl + "bclive", "root", ""); PreparedStatement s = c.prepareStatement(sql)) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    s.setObject(i + 1, row[i]);
                }
                s.execute();
            }
        }
    }

    /** The first column of the query's rows, joined by commas */
    static String rows(String db, String sql) throws Exception {
        StringBuilder b = new StringBuilder();
        try (Connection c = DriverManager.getConnection(sUrl + db, "root", ""); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                b.append(b.length() == 0 ? "" : ",").append(rs.getString(1));
            }
        }
        return b.toString();
    }

    static String read(File f) throws IOException {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "(no " + f.getName() + ")";
    }
}

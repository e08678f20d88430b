package com.tibco.ax.fw.util.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.db.ddl.InstallRuntimeDDL;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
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
 * J44: a live and an archive database on MariaDB (the "mysql" vendor; server and its mysql and
 * mysqldump clients from the OS packages that .ci/run installs), each with the runtime, audit and
 * NR tables that InstallRuntimeDDL makes. DbArchiver.main, run from its working directory as the
 * command line runs it, moves the ebXML transactions up to -before into the archive and purges
 * them from the live tables, their messages and message binaries with them; a later one stays.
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
        try (Connection c = DriverManager.getConnection(sUrl + "bclive", "root", ""); Statement s = c.createStatement()) {
            s.execute("INSERT INTO BC_TRANSACTIONS (BC_TRANS_ID, PROTOCOL_NAME, STATUS, TS) VALUES"
                    + " ('old', 'ebXML', 'COMPLETED', '2020-03-01 10:00:00'), ('new', 'ebXML', 'COMPLETED', '2025-03-01 10:00:00')");
            s.execute("INSERT INTO BC_MESSAGES (BC_TRANS_ID, BININDEX, STATUS, TS) VALUES ('old', 1, 'COMPLETED', '2020-03-01 10:00:00')");
            s.execute("INSERT INTO BC_MESSAGES_BIN (BININDEX, BINVAL) VALUES (1, 'msg')");
            s.execute("INSERT INTO BC_NR_TRANSACTIONS (BC_TRANS_ID, PROTOCOL_NAME, STATUS, TS) VALUES"
                    + " ('old', 'ebXML', 'COMPLETED', '2020-03-01 10:00:00')");
        }
        File work = sTmp.newFolder("archive");
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), DbArchiver.class.getName()));
        cmd.addAll(Arrays.asList("-protocol", "ebXML", "-fromowner", "", "-fromuser", "bc", "-frompwd", "bcpwd",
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

        assertEquals("new", ids("bclive", "BC_TRANSACTIONS"));
        assertEquals("", ids("bclive", "BC_NR_TRANSACTIONS"));
        assertEquals("", ids("bclive", "BC_MESSAGES"));
        assertEquals("0", count("bclive", "BC_MESSAGES_BIN"));
        assertEquals("old", ids("bcarch", "BC_TRANSACTIONS"));
        assertEquals("old", ids("bcarch", "BC_MESSAGES"));
        assertEquals("old", ids("bcarch", "BC_NR_TRANSACTIONS"));
    }

    static String ids(String db, String table) throws Exception {
        StringBuilder b = new StringBuilder();
        try (Connection c = DriverManager.getConnection(sUrl + db, "root", ""); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT BC_TRANS_ID FROM " + table + " ORDER BY BC_TRANS_ID")) {
            while (rs.next()) {
                b.append(b.length() == 0 ? "" : ",").append(rs.getString(1));
            }
        }
        return b.toString();
    }

    static String count(String db, String table) throws Exception {
        try (Connection c = DriverManager.getConnection(sUrl + db, "root", ""); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getString(1);
        }
    }

    static String read(File f) throws IOException {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "(no " + f.getName() + ")";
    }
}

/*
 * Checks both migration paths against a throwaway repository that has a single host profile.
 * MigratorEx runs in-process on small hand-written configuration XML files, and MISmartRoutingEx
 * runs in a child JVM against a database server started locally. The temporary folder and sProps
 * are shared by every test. setUp leaves ConfigurationRepository finalized, so any test that reads
 * the repository calls init first and finz when it is done. The in-process path checks the
 * migrated partner, its city and its agreement with the host, and it expects a truncated file to
 * throw. The child-JVM path checks the smart-routing entry written for a source route id.
 */
package com.tibco.ax.fw.impl.migv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.cfg.factory.TestRepository;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.routing.IRouteEntry;
import com.tibco.ax.fw.runtime.impl.BmhRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Trading partners of a configuration in the older repository form migrated into an
 * installed repository by MigratorEx, each bound to the host by an agreement, and the older
 * private-process filters migrated into smart-routing entries by MISmartRoutingEx's main.
 */
public class MigratorExTest {
    /**
     * Holds the log folder, the installed repository, the input files, the migration reports and
     * the database directory for the whole class; JUnit deletes it after the last test.
     */
    @ClassRule
    public static TemporaryFolder sDir = new TemporaryFolder();

    /**
     * Connection properties returned by TestRepository.install; tests clone them before handing
     * them to code that may add or change keys.
     */
    static Properties sProps;

    @BeforeClass
    public static void setUp() throws Exception {
        sProps = TestRepository.install("migv3", sDir.newFolder("logs").getPath());
        // Host1 must exist before any partner is migrated, because the first test looks up the
        // agreement between Host1 and the migrated partner.
        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        r.getPProfileStore().addHostProfile("Host1", true);
        r.apply();
        r.close();
        // Finalizing here makes every test start from an explicit init, either with sProps or with
        // a changed clone.
        ConfigurationRepository.finz();
    }

    @AfterClass
    public static void tearDown() {
        // Runs again after the tests, so the repository is released even when a test failed before
        // its own finz.
        ConfigurationRepository.finz();
    }

    @Test
    public void migratesTradingPartners() throws Exception {
        File cdata = sDir.newFile("repo.xml");
        FileOutputStream out = new FileOutputStream(cdata);
        // The smallest tree the partner task reads: one object, Acme, under
        // ax/deployments/BC/tradingPartners, holding isEnabled set to true and a City value that
        // the test reads back below.
        out.write(("<repository><dir name=\"ax\"><dir name=\"deployments\"><dir name=\"BC\">"
            + "<dir name=\"tradingPartners\"><object name=\"Acme\">"
            + "<string name=\"isEnabled\" value=\"true\"/><string name=\"City\" value=\"Palo Alto\"/>"
            + "</object></dir></dir></dir></dir></repository>").getBytes("UTF-8"));
        out.close();
        migratePartners(cdata, "migration.out");

        // Needed because setUp and migratePartners leave the repository finalized.
        ConfigurationRepository.init(sProps);
        IRepository r = ConfigurationRepository.dft().open(null);
        try {
            IPProfileStore ps = r.getPProfileStore();
            IParticipant acme = ps.getProfileByName("Acme");
            assertNotNull(acme);
            assertTrue(acme.isActive());
            assertEquals("Palo Alto", acme.getMainLocation().getCity());
            // A non-null result shows that migration bound the new partner to the host made in
            // setUp.
            assertNotNull(ps.getBizAgreementCatalog().getAgreementByParticipants(ps.getProfileByName("Host1"), acme));
        } finally {
            r.close();
            // Closing before finz releases the session first, so the next test's init starts
            // clean.
            ConfigurationRepository.finz();
        }
    }

    /** Runs the trading-partner task of the migration on the given configuration file. */
    static void migratePartners(File cdata, String report) throws Exception {
        // The report writer must be opened before start; closing it in finally also covers the
        // cut-off test, where start throws.
        MIWriteToReport.initPrintWriter(new File(sDir.getRoot(), report).getPath(), false);
        // The map carries just the RTPS key, with a null value, so the run is limited to the
        // trading-partner task.
        TreeMap tasks = new TreeMap();
        tasks.put(MigratorEx.RTPS, null);
        try {
            // The clone keeps any property changes made by the migration out of the shared sProps.
            new MigratorEx().start((Properties) sProps.clone(), cdata, tasks);
        } finally {
            MIWriteToReport.closePrintWriter();
        }
    }

    /** A configuration file cut off before its end fails the migration instead of passing as done. */
    @Test(expected = BCImportExportException.class)
    public void failsOnCutOffConfiguration() throws Exception {
        File cdata = sDir.newFile("cut.xml");
        FileOutputStream out = new FileOutputStream(cdata);
        // The text ends inside the open Beta object, with no closing tags, so the parser reaches
        // end of input mid-document.
        out.write(("<repository><dir name=\"ax\"><dir name=\"deployments\"><dir name=\"BC\">"
            + "<dir name=\"tradingPartners\"><object name=\"Beta\">").getBytes("UTF-8"));
        out.close();
        migratePartners(cdata, "cut.out");
    }

    /**
     * MISmartRoutingEx.main, as a user runs it, with the source and target databases on MariaDB
     * (the "mysql" vendor): exits 0 after a migration, and not 0 when the source is not there.
     */
    @Test
    public void mainMigratesSmartRoutingFilters() throws Exception {
        String server = BmhRuntime.sStartLogDb(sDir.newFolder("db"));
        server = server.substring(0, server.lastIndexOf('/') + 1);
        String port = server.substring(server.lastIndexOf(':') + 1, server.length() - 1);
        try {
            // The server accepts root with an empty password. bccs is the target store and bcsrc
            // is the source the tool reads.
            try (Connection c = DriverManager.getConnection(server, "root", ""); Statement st = c.createStatement()) {
                st.execute("create database bccs");
                st.execute("create database bcsrc");
                // the two tables of the older private-process filter store that the tool reads
                st.execute("create table bcsrc.bc_pp_filter_info (ppid varchar(32), fromtpid varchar(64), totpid varchar(64),"
                    + " locationid varchar(64), direction varchar(16), interfacename varchar(64), interfaceversion varchar(16),"
                    + " protocolversion varchar(16), protocolname varchar(64), pptrackingid varchar(64), pppreregisteredname varchar(64))");
                st.execute("create table bcsrc.bc_pp_routeid_map (ppid varchar(32), routeid varchar(64))");
                // Row p1 has an empty locationid and the literal string 'NULL' as its tracking id;
                // the assertions below expect both to come out of the migration as "*".
                st.execute("insert into bcsrc.bc_pp_filter_info values ('p1', 'Acme', 'Host1', '', 'INBOUND', 'Orders', '1.0',"
                    + " '', 'Tibbr', 'NULL', 'cm1')");
                // route7 is the value the test later matches against each entry's smartid.
                st.execute("insert into bcsrc.bc_pp_routeid_map values ('p1', 'route7')");
            }
            // The target properties point the repository at the bccs database on the same server,
            // with the same root user.
            Properties target = (Properties) sProps.clone();
            target.put("bc.repo.db.driver", "com.mysql.jdbc.Driver");
            target.put("bc.repo.db.url", server + "bccs");
            target.put("bc.repo.db.user", "root");
            ConfigurationRepository.init(target);
            // Installs the configuration store schema into bccs so the child process has a target
            // to write into.
            InstallBC.init(true, "com.mysql.jdbc.Driver", server + "bccs", "root", "", target.getProperty("bc.log.dir"),
                "inst1", "AX.BC", 6, 2, 0, "v1", InstallBC.class.getClassLoader());
            // The repository is released before the child JVM runs and re-opened only after it
            // exits.
            ConfigurationRepository.finz();

            assertEquals(0, runMain(port, "bcsrc"));
            ConfigurationRepository.init(target);
            IRepository r = ConfigurationRepository.dft().open(null);
            try {
                IRouteEntry e = null;
                // Scans every smart-route entry for the one whose smartid is route7. If several
                // match, the last one wins; if none matches, e stays null and the next assertion
                // fails.
                for (Object o : r.getSystemStore().getSmartRouteClient().getAllEntries().values())
                    if ("route7".equals(((IRouteEntry) o).getRoutingSpec().get("smartid")))
                        e = (IRouteEntry) o;
                assertNotNull(e);
                assertEquals("Tibbr", e.getProt());
                assertEquals("*", e.getProtocolSpecs().get("ppTrackingID"));
                assertEquals("*", e.getProtocolSpecs().get("locationID"));
            } finally {
                r.close();
                ConfigurationRepository.finz();
            }
            // The second run names a source database that was never created, so the tool must
            // report failure through its exit code.
            assertNotEquals(0, runMain(port, "nosuchdb"));
        } finally {
            // The database server is stopped even if an assertion above fails.
            BmhRuntime.sStopLogDb();
        }
    }

    /**
     * Runs MISmartRoutingEx.main in a fresh JVM with this test's class path and returns its exit
     * code. Target settings are the bc.repo.db and db arguments, and source settings use the src.
     * prefix; both point at the same local server and port. Standard error and standard output are
     * merged into a new temporary file.
     */
    private static int runMain(String port, String srcDb) throws Exception {
        File out = sDir.newFile();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Ddir=" + sDir.getRoot(), "-cp",
            System.getProperty("java.class.path"), MISmartRoutingEx.class.getName(), "bc.repo.db.user=root",
            "bc.repo.db.password=", "bc.repo.db.vendor=mysql", "db=bccs", "db.port=" + port, "db.serverName=127.0.0.1",
            "src.db.user=root", "src.db.password=", "src.db.vendor=mysql", "src.db=" + srcDb, "src.db.port=" + port,
            "src.db.serverName=127.0.0.1").redirectErrorStream(true).redirectOutput(out).start();
        // waitFor returns false on timeout, which fails here; otherwise exitValue would throw on a
        // process that is still running.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return p.exitValue();
    }
}

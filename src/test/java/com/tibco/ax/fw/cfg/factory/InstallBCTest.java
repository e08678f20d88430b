/*
 * Installs the product into a fresh in-memory HSQLDB store with overwrite on, then checks the
 * installed versions. It also checks that a second install with overwrite off, or with an older
 * product, leaves version 6 in place. The props and install helpers are also used by the other
 * repository test classes. The tests share one installed store and the default repository that
 * install initialises; tearDown releases that repository.
 */
package com.tibco.ax.fw.cfg.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.cfg.ConfigStoreVersion;
import com.tibco.ax.fw.cfg.common.BCInstallationException;
import com.tibco.ax.fw.cfg.common.ISmartRouteClient;
import com.tibco.ax.fw.cfg.routing.IRouteEntry;
import com.tibco.ax.fw.impl.db.ddl.DbDdlUtil;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The product installed into a fresh embedded HSQLDB config store the way InstallBC.main
 * does it (repository init, then InstallBC.init with overwrite), and an older version refused
 * over it when overwrite is off.
 */
public class InstallBCTest {
    /**
     * HSQLDB's JDBC driver class, also used for the direct connections in
     * ConfigurationRepositoryTest.
     */
    static final String DRIVER = "org.hsqldb.jdbc.JDBCDriver";
    static final String URL = "jdbc:hsqldb:mem:installbc;hsqldb.write_delay=false;hsqldb.tx=mvcc";

    @ClassRule
    public static TemporaryFolder sLogs = new TemporaryFolder();

    /**
     * Builds the repository properties for any URL. SA with an empty password is HSQLDB's default
     * administrator account.
     */
    static Properties props(String url, String logDir) {
        Properties p = new Properties();
        p.put("bc.repo.db.driver", DRIVER);
        p.put("bc.repo.db.url", url);
        p.put("bc.repo.db.user", "SA");
        p.put("bc.repo.db.password", "");
        p.put("bc.log.dir", logDir);
        return p;
    }

    /** The steps of InstallBC.main for "inst1 6 2 0", without its System.exit. */
    static void install(Properties p) throws Exception {
        new ConfigStoreVersion();
        ConfigurationRepository.init(p);
        // true turns overwrite on. The version 6, 2, 0 and the build v1 are what
        // installsProductAndPlugins expects to read back as "6.2.0 v1".
        InstallBC.init(true, p.getProperty("bc.repo.db.driver"), p.getProperty("bc.repo.db.url"),
            p.getProperty("bc.repo.db.user"), p.getProperty("bc.repo.db.password"), p.getProperty("bc.log.dir"),
            "inst1", "AX.BC", 6, 2, 0, "v1", InstallBC.class.getClassLoader());
    }

    @BeforeClass
    public static void setUp() throws Exception {
        install(props(URL, sLogs.getRoot().getPath()));
    }

    @AfterClass
    public static void tearDown() {
        ConfigurationRepository.finz();
    }

    @Test
    public void installsProductAndPlugins() throws Exception {
        assertTrue(DbDdlUtil.testBC(DRIVER, URL, "SA", ""));
        BCProductInfo bc = InstallBC.detectBC(DRIVER, URL, "SA", "");
        // The version is rebuilt from the detected parts in the form major.minor.patch build.
        assertEquals("6.2.0 v1", bc.getMajor() + "." + bc.getMinor() + "." + bc.getPatch() + " " + bc.getBuild());
        // The HTTP plugin's product row is detected separately and carries the same major version
        // as the main product.
        BCProductInfo http = DbDdlUtil.detectBCProduct(DRIVER, URL, "SA", "", new BCProductInfo(BCProductInfo.PROD_GS_HTTP));
        assertEquals(6, http.getMajor());
    }

    @Test
    public void olderVersionRefusedWithoutOverwrite() throws Exception {
        BCProductInfo older = new BCProductInfo("BC");
        // Version 5 is older than the installed 6, so this install is expected to be refused.
        older.setMajorVersion(5);
        older.setBuild("v0");
        try {
            InstallBC.init(older, DRIVER, URL, "SA", "", sLogs.getRoot().getPath(), "inst1", "AX.BC", InstallBC.class.getClassLoader());
            fail("installed over a newer product");
        } catch (BCInstallationException e) {
            // the wrapper keeps the mismatch's message only
            assertTrue(e.getMessage(), e.getMessage().contains("existing BC installation detected"));
        }
        // The refused install leaves the stored product at major version 6.
        assertEquals(6, InstallBC.detectBC(DRIVER, URL, "SA", "").getMajor());
    }

    @Test
    public void existingInstallKeptWithoutOverwrite() throws Exception {
        // With overwrite off, the 5.0.0 install returns without an exception and leaves version 6
        // in place.
        InstallBC.init(false, DRIVER, URL, "SA", "", sLogs.getRoot().getPath(), "inst1", "AX.BC", 5, 0, 0, "v0",
            InstallBC.class.getClassLoader());
        assertEquals(6, InstallBC.detectBC(DRIVER, URL, "SA", "").getMajor());
    }

    /** A private smart route for one operation, saved and read back, takes no request without an operation. */
    @Test
    public void smartRouteMatchesTheOperation() throws Exception {
        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        ISmartRouteClient router = r.getSystemStore().getSmartRouteClient();
        // edit must come before the changes, and release follows apply.
        router.edit();
        // The three "*" positions line up with Host1, Partner1 and INITIATOR in the requests
        // below; only the protocol and the operation are fixed.
        IRouteEntry re = router.createEntry("X12", "*", "*", "*", "BC/1.0/Notify");
        // The smartid value is what getSmartID returns for a matching request.
        re.createRoutingSpec().put("smartid", "notify");
        router.addEntry(re);
        r.apply();
        router.release();
        r.close();
        r = ConfigurationRepository.dft().open(null);
        try {
            router = r.getSystemStore().getSmartRouteClient();
            assertEquals("notify", router.getRoute(router.createRequest("X12", "Host1", "Partner1", "INITIATOR", "BC/1.0/Notify")).getSmartID());
            // A request with an empty operation matches no entry and gets the empty smart ID.
            assertEquals("", router.getRoute(router.createRequest("X12", "Host1", "Partner1", "INITIATOR", "")).getSmartID());
        } finally {
            r.close();
        }
    }
}

/*
 * Tests the DMZ export of an installed repository. setUp installs a product into an in-memory
 * HSQLDB store. The test then has prepareDmzCStore read that store through a RepoSystemJdbc and
 * return a zip stream, unpacks the stream with installDmzCStore under a new home folder, and opens
 * the resulting HSQLDB file database as the default repository. java.io.tmpdir is redirected to a
 * temporary folder for the class and restored afterwards.
 */
package com.tibco.ax.fw.cfg.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;

import java.io.File;
import java.util.Properties;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DMZ part of an installed repository exported into an embedded HSQLDB database, zipped,
 * and installed into bcHome/dmzdb with every JdbcInfo pointed at it.
 */
public class DmzUtilTest {
    @ClassRule
    public static TemporaryFolder sDir = new TemporaryFolder();

    static Properties sProps;
    /**
     * The original java.io.tmpdir, put back in tearDown.
     */
    static String sTmp;

    @BeforeClass
    public static void setUp() throws Exception {
        sTmp = System.getProperty("java.io.tmpdir");
        // the tool appends its folder names to java.io.tmpdir as they are
        System.setProperty("java.io.tmpdir", sDir.newFolder("tmp").getPath() + "/");
        sProps = TestRepository.install("dmzsrc", sDir.newFolder("logs").getPath());
        // TestRepository.install leaves the default repository initialised on the in-memory store,
        // so finz clears it before the test calls init on the DMZ file database.
        ConfigurationRepository.finz();
    }

    @AfterClass
    public static void tearDown() {
        ConfigurationRepository.finz();
        System.setProperty("java.io.tmpdir", sTmp);
    }

    @Test
    public void exportsAndInstallsDmzStore() throws Exception {
        ZipInputStream zip = DmzUtil.prepareDmzCStore(new RepoSystemJdbc(sProps.getProperty("bc.repo.db.driver"),
            sProps.getProperty("bc.repo.db.url"), "SA", ""));
        File home = sDir.newFolder("bchome");
        DmzUtil.installDmzCStore(home, zip);
        // HSQLDB keeps a file database named dmz in dmz.script, so this file shows that the
        // unpacked database landed in dmzdb.
        assertTrue(new File(home, "dmzdb/dmz.script").isFile());

        // The file URL names the database just unpacked, and the bc account replaces SA for it.
        Properties p = InstallBCTest.props("jdbc:hsqldb:file:" + new File(home, "dmzdb/dmz").getPath(), sDir.getRoot().getPath());
        p.put("bc.repo.db.user", "bc");
        p.put("bc.repo.db.password", "bc");
        ConfigurationRepository.init(p);
        IRepository r = ConfigurationRepository.dft().open(null);
        try {
            IServerInfo si = r.getSystemStore().getServerInfo();
            // At least one JDBC info must exist, so that the loop below cannot pass without
            // checking anything.
            assertTrue(si.getJdbcInfos().size() > 0);
            for (Object o : si.getJdbcInfos().values())
                assertEquals(p.getProperty("bc.repo.db.url"), ((IJdbcInfo) o).getJdbcUrl());
        } finally {
            r.close();
            ConfigurationRepository.finz();
        }
    }
}

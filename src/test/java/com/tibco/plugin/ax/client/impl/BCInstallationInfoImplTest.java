/*
 * Writes an installation into an in-memory HSQLDB store through ConfigurationRepository and
 * InstallBC, adds one host and one partner profile, commits and finalises the repository. It then
 * opens BCInstallationInfoImpl on the same URL and credentials and reads the name, prefix and
 * partner names back. The repository must be finalised before the reader opens, and the finally
 * block closes the reader and finalises once more.
 */
package com.tibco.plugin.ax.client.impl;

import static org.junit.Assert.assertEquals;

import com.tibco.ax.fw.cfg.ConfigStoreVersion;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The headless part of the design-time forms: the installation the shared-resource editor
 * connects to is read from the repository, with its name, prefix and trading partners.
 */
public class BCInstallationInfoImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsTheInstallationAndItsPartners() throws Exception {
        String driver = "org.hsqldb.jdbc.JDBCDriver";
        // Each test class uses its own in-memory database name, so these tables stay apart from
        // other tests' stores in the same JVM.
        String url = "jdbc:hsqldb:mem:installinfo;hsqldb.write_delay=false;hsqldb.tx=mvcc";
        Properties p = new Properties();
        p.put("bc.repo.db.driver", driver);
        p.put("bc.repo.db.url", url);
        p.put("bc.repo.db.user", "SA");
        p.put("bc.repo.db.password", "");
        p.put("bc.log.dir", tmp.getRoot().getPath());
        new ConfigStoreVersion();
        ConfigurationRepository.init(p);
        // inst1 and AX.BC here are exactly the values getInstallationName and getPrefix must
        // return below.
        InstallBC.init(true, driver, url, "SA", "", tmp.getRoot().getPath(), "inst1", "AX.BC", 6, 2, 0, "v1",
            InstallBC.class.getClassLoader());
        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        IPProfileStore ps = r.getPProfileStore();
        ps.addHostProfile("Host1", true);
        ps.addPartnerProfile("Partner1").setActive(true);
        r.apply();
        r.close();
        // The edits are applied and the repository finalised before BCInstallationInfoImpl
        // connects on its own.
        ConfigurationRepository.finz();

        BCInstallationInfoImpl info = new BCInstallationInfoImpl();
        info.initialize(url, driver, "SA", "", false);
        try {
            assertEquals("inst1", info.getInstallationName());
            assertEquals("AX.BC", info.getPrefix());
            List tps = info.getTPNames();
            // The test does not rely on the order of getTPNames, so it sorts the list first. The
            // result must hold the host profile as well as the partner profile.
            Collections.sort(tps);
            assertEquals(Arrays.asList("Host1", "Partner1"), tps);
        } finally {
            info.close();
            ConfigurationRepository.finz();
        }
    }
}

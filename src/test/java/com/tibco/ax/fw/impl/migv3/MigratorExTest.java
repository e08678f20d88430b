package com.tibco.ax.fw.impl.migv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.common.ISmartRouteClient;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.TestRepository;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.routing.IRouteEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J41: trading partners of a configuration in the older repository form migrated into an
 * installed repository by MigratorEx, each bound to the host by an agreement, and the older
 * private-process filters migrated into smart-routing entries by MISmartRoutingEx.
 */
public class MigratorExTest {
    @ClassRule
    public static TemporaryFolder sDir = new TemporaryFolder();

    static Properties sProps;

    @BeforeClass
    public static void setUp() throws Exception {
        sProps = TestRepository.install("migv3", sDir.newFolder("logs").getPath());
        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        r.getPProfileStore().addHostProfile("Host1", true);
        r.apply();
        r.close();
        ConfigurationRepository.finz();
    }

    @AfterClass
    public static void tearDown() {
        ConfigurationRepository.finz();
    }

    @Test
    public void migratesTradingPartners() throws Exception {
        File cdata = sDir.newFile("repo.xml");
        FileOutputStream out = new FileOutputStream(cdata);
        out.write(("<repository><dir name=\"ax\"><dir name=\"deployments\"><dir name=\"BC\">"
            + "<dir name=\"tradingPartners\"><object name=\"Acme\">"
            + "<string name=\"isEnabled\" value=\"true\"/><string name=\"City\" value=\"Palo Alto\"/>"
            + "</object></dir></dir></dir></dir></repository>").getBytes("UTF-8"));
        out.close();
        MIWriteToReport.initPrintWriter(new File(sDir.getRoot(), "migration.out").getPath(), false);
        TreeMap tasks = new TreeMap();
        tasks.put(MigratorEx.RTPS, null);
        try {
            new MigratorEx().start((Properties) sProps.clone(), cdata, tasks);
        } finally {
            MIWriteToReport.closePrintWriter();
        }

        ConfigurationRepository.init(sProps);
        IRepository r = ConfigurationRepository.dft().open(null);
        try {
            IPProfileStore ps = r.getPProfileStore();
            IParticipant acme = ps.getProfileByName("Acme");
            assertNotNull(acme);
            assertTrue(acme.isActive());
            assertEquals("Palo Alto", acme.getMainLocation().getCity());
            assertNotNull(ps.getBizAgreementCatalog().getAgreementByParticipants(ps.getProfileByName("Host1"), acme));
        } finally {
            r.close();
            ConfigurationRepository.finz();
        }
    }

    @Test
    public void migratesSmartRoutingFilters() throws Exception {
        Properties src = new Properties();
        src.put("bc.repo.db.driver", "org.hsqldb.jdbc.JDBCDriver");
        src.put("bc.repo.db.url", "jdbc:hsqldb:mem:migv3src");
        src.put("bc.repo.db.user", "SA");
        src.put("bc.repo.db.password", "");
        Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:migv3src", "SA", "");
        Statement st = c.createStatement();
        // the two tables of the older private-process filter store that the tool reads
        st.execute("create table bc_pp_filter_info (ppid varchar(32), fromtpid varchar(64), totpid varchar(64),"
            + " locationid varchar(64), direction varchar(16), interfacename varchar(64), interfaceversion varchar(16),"
            + " protocolversion varchar(16), protocolname varchar(64), pptrackingid varchar(64), pppreregisteredname varchar(64))");
        st.execute("create table bc_pp_routeid_map (ppid varchar(32), routeid varchar(64))");
        st.execute("insert into bc_pp_filter_info values ('p1', 'Acme', 'Host1', '', 'INBOUND', 'Orders', '1.0',"
            + " '', 'Tibbr', 'NULL', 'cm1')");
        st.execute("insert into bc_pp_routeid_map values ('p1', 'route7')");
        st.close();

        MIWriteToReport.initPrintWriter(new File(sDir.getRoot(), "smart.out").getPath(), false);
        try {
            new MISmartRoutingEx().start(src, (Properties) sProps.clone());
        } finally {
            MIWriteToReport.closePrintWriter();
            c.close();
        }

        ConfigurationRepository.init(sProps);
        IRepository r = ConfigurationRepository.dft().open(null);
        try {
            ISmartRouteClient client = r.getSystemStore().getSmartRouteClient();
            IRouteEntry e = null;
            for (Object o : client.getAllEntries().values())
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
    }
}

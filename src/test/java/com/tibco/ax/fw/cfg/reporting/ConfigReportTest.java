/*
 * Runs configuration report queries over a repository that setUp installs and fills with a host,
 * an active partner with the BCRemote protocol enabled, an inactive partner and an agreement
 * between the host and the active partner. A single read session is shared by the queries and
 * closed in tearDown. Each query takes a selection of columns first and a filter second. The rows
 * helper turns the returned Table into lists so that results can be compared as text.
 */
package com.tibco.ax.fw.cfg.reporting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.TestRepository;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Configuration report queries over an installed repository: a property filter, a count, a
 * path into enabled protocols, and agreements selected by their parties.
 */
public class ConfigReportTest {
    @ClassRule
    public static TemporaryFolder sDir = new TemporaryFolder();

    /**
     * The one read session all queries use; it is opened at the end of setUp.
     */
    static IRepository sRepo;

    @BeforeClass
    public static void setUp() throws Exception {
        TestRepository.install("cfgreport", sDir.getRoot().getPath());
        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        IPProfileStore ps = r.getPProfileStore();
        IParticipant host = ps.addHostProfile("Host1", true);
        IParticipant p1 = ps.addPartnerProfile("Partner1");
        p1.setActive(true);
        // Looks up the BCRemote grammar installed with the product.
        p1.addEnabledProtocol(r.getOperationStore().getGrammarByName("BCRemote"));
        ps.addPartnerProfile("Partner2").setActive(false);
        // Host1 becomes CompanyA and Partner1 becomes CompanyB, as the query in the test reads
        // them back.
        ps.getBizAgreementCatalog().addAgreement(host, p1);
        r.apply();
        r.close();
        sRepo = ConfigurationRepository.dft().open(null);
    }

    @AfterClass
    public static void tearDown() {
        sRepo.close();
        ConfigurationRepository.finz();
    }

    /**
     * Each row becomes a list of its values, so a one-column result prints as, for example,
     * [[Partner1]].
     */
    static List<List<Object>> rows(Table t) {
        List<List<Object>> out = new ArrayList<List<Object>>();
        for (Row r : t.getRows())
            out.add(Arrays.asList(r.getValues()));
        return out;
    }

    @Test
    public void queriesByFilterCountPathAndParties() {
        ConfigReport rep = new ConfigReport(sRepo);
        List<List<Object>> active = rows(rep.query("IParticipant[name]", "IParticipant[isActive=true]"));
        assertEquals(true, active.contains(Arrays.asList((Object) "Partner1")));
        assertEquals(false, active.contains(Arrays.asList((Object) "Partner2")));
        // COUNT with the same filter returns one row whose single value must equal the number of
        // active rows listed above.
        assertArrayEquals(new Object[] {active.size()},
            rep.query("COUNT(IParticipant)", "IParticipant[isActive=true]").getRows().get(0).getValues());
        // The path filter keeps only participants that have an enabled protocol named BCRemote,
        // which is Partner1 alone.
        assertEquals("[[Partner1]]", rows(rep.query("IParticipant[name]", "IParticipant/IEnabledProtocol[BCRemote]")).toString());
        assertEquals("[[Host1, Partner1]]",
            rows(rep.query("IBizAgreement[CompanyA, CompanyB]", "IBizAgreement[CompanyA=*, CompanyB=Partner1]")).toString());
        // Partner2 is in no agreement, so the query returns no rows.
        assertEquals("[]", rows(rep.query("IBizAgreement[CompanyA]", "IBizAgreement[CompanyB=Partner2]")).toString());
    }
}

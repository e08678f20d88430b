/*
 * Installs a test repository into a temporary folder once, signs in an admin user, and registers
 * one BusinessConnect application whose active deployment carries a large-file-location global
 * variable and one service bound to a container. Each test calls render(), which opens the default
 * repository, writes the report into memory, closes the repository and searches the HTML. The
 * application and archive are static and shared, so the second test swaps in an unbound deployment
 * and puts the original back in finally, leaving setUp's state for the other test.
 */
package com.tibco.ax.fw.util.deployreport;

import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.TestRepository;

import com.tibco.administrator.UserContextManager;
import com.tibco.archive.ApplicationArchive;
import com.tibco.archive.helpers.NameValuePairs;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.ServiceConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.UserContext;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The deployment report of an installed repository, as the admin console asks for it,
 * rendered to HTML through deployReport.xsl.
 */
public class DeployReportMgrTest {
    /**
     * The rule creates the folder before setUp and removes it after tearDown, so the installed
     * repository lasts for the whole class.
     */
    @ClassRule
    public static TemporaryFolder sDir = new TemporaryFolder();

    /**
     * Kept static so a test can replace and then restore the active deployment on the same
     * application and archive.
     */
    static ApplicationConfiguration sAc;
    static ApplicationArchive sArchive;

    @BeforeClass
    public static void setUp() throws Exception {
        TestRepository.install("deployreport", sDir.getRoot().getPath());
        // the admin console serves the report to a user signed in to the domain
        AuthorizationDomain.getMutableDomain().addUser("admin").setPassword("pw".toCharArray());
        // Uses the same name and password as the user just added to the domain, so rendering runs
        // as that user.
        UserContextManager.setCurrentUserContext(new UserContext("admin", new PasswordCredential("pw".toCharArray())));
        ApplicationConfiguration ac = sAc = new ApplicationConfiguration("BusinessConnect", "", "");
        ApplicationArchive archive = sArchive = new ApplicationArchive("BusinessConnect", "6.2", "gateway", "admin", new Date());
        NameValuePairs globals = new NameValuePairs();
        // rendersDeploymentReport looks for this value as the table cell "<td>/var/large</td>".
        globals.setNameValuePair("gatewayProperties/transports/public/largeFileLocation", "/var/large");
        archive.putDeploymentDescriptor(NameValuePairs.DEPLOYMENT_DESCRIPTOR_TYPE, "Global Variables", globals);
        DeploymentConfiguration dc = new DeploymentConfiguration("BusinessConnect", archive, null);
        // One binding object is added both to the deployment and to its single service, so the
        // service is bound to a container; the second test leaves this out.
        ServiceContainerBinding binding = new ServiceContainerBinding("BusinessConnect-Interior", "host1", null);
        dc.getServiceContainerBindings().add(binding);
        ServiceConfiguration single = new ServiceConfiguration("Single Server.par", null);
        single.getServiceContainerBindings().add(binding);
        dc.getServiceConfigurations().add(single);
        ac.setActiveDeploymentConfiguration(dc);
        // Registered only after its active deployment is set.
        AdministrationDomain.getMutableDomain().addApplicationConfiguration(ac);
    }

    @AfterClass
    public static void tearDown() {
        ConfigurationRepository.finz();
    }

    @Test
    public void rendersDeploymentReport() throws Exception {
        String html = render();
        assertTrue(html, html.contains("<h1>Deployment Report</h1>"));
        assertTrue(html, html.contains("<td>/var/large</td>"));
    }

    /** A dual firewall deployment without smart routing whose interior server is not bound yet */
    @Test
    public void rendersUnboundDmzDeployment() throws Exception {
        // Saved so finally can restore it; JUnit does not fix test order, and
        // rendersDeploymentReport run afterwards would otherwise see the unbound deployment.
        DeploymentConfiguration bound = sAc.getActiveDeploymentConfiguration();
        DeploymentConfiguration dc = new DeploymentConfiguration("BusinessConnect", sArchive, null);
        // A service configuration with no container binding on it or on the deployment; only the
        // heading is checked here.
        dc.getServiceConfigurations().add(new ServiceConfiguration("Interior Server.par", null));
        sAc.setActiveDeploymentConfiguration(dc);
        try {
            String html = render();
            assertTrue(html, html.contains("<h1>Deployment Report</h1>"));
        } finally {
            sAc.setActiveDeploymentConfiguration(bound);
        }
    }

    static String render() throws Exception {
        IRepository r = ConfigurationRepository.dft().open(null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new DeployReportMgr(r).getDeploymentInfoHtmlForAdmin(out);
        } finally {
            // Closed in finally so the repository is released even when rendering throws.
            r.close();
        }
        // The captured bytes are decoded as UTF-8 before the string searches.
        return out.toString("UTF-8");
    }
}

/*
 * Tests the default configuration repository against one in-memory HSQLDB store that setUp
 * installs once and every test in the class shares. Most tests make changes in an edit session
 * (openForEdit, change, apply, close) and then check them from a new session, so the assertions
 * read what apply stored and not the edit session's own objects. Two tests write users through a
 * direct RepositoryConnection with the SA account instead. The tests share the same stored state
 * and run in no fixed order, so each one works on names that no other test adds.
 */
package com.tibco.ax.fw.cfg.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.cfg.api.IUsers;
import com.tibco.ax.fw.cfg.api.RepositoryConnection;
import com.tibco.ax.fw.cfg.common.BCNameUsedException;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.ISmtpTransport;
import com.tibco.ax.fw.cfg.common.IStoreItemList;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.ILdapSearchParam;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.cfg.systems.LdapCategory;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.impl.om.OmLdapInfo;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A freshly installed HSQLDB config store opened for edit, a host and a partner added and
 * applied, read back from a new session, and a partner name that is already used refused.
 */
public class ConfigurationRepositoryTest {
    /**
     * The in-memory database name differs from InstallBCTest's, so the two classes never share a
     * store in one JVM. write_delay=false and tx=mvcc are HSQLDB connection properties for
     * immediate log writes and multiversion transactions.
     */
    static final String URL = "jdbc:hsqldb:mem:cfgrepo;hsqldb.write_delay=false;hsqldb.tx=mvcc";

    /**
     * JUnit creates this folder before setUp runs and deletes it after the class finishes; it
     * serves only as the log directory.
     */
    @ClassRule
    public static TemporaryFolder sLogs = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        // The properties point at the in-memory URL above, with the SA account and the temporary
        // folder for logs.
        java.util.Properties p = InstallBCTest.props(URL, sLogs.getRoot().getPath());
        InstallBCTest.install(p);
        // install has already called init. finz followed by init sets the default repository up
        // again from the same properties, now that the installation has written the store.
        ConfigurationRepository.finz();
        ConfigurationRepository.init(p);
    }

    @AfterClass
    public static void tearDown() {
        // Releases the default repository so that another test class can init it on its own
        // database; the other classes also call finz before their own init.
        ConfigurationRepository.finz();
    }

    @Test
    public void addReadBackAndRefuseDuplicate() throws Exception {
        // The null argument is passed as it stands. The changes are stored only by apply, and the
        // session is closed before a new one reads them back.
        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        IPProfileStore ps = r.getPProfileStore();
        ps.addHostProfile("Host1", true);
        ps.addPartnerProfile("Partner1").setActive(true);
        r.apply();
        r.close();

        // A new session, opened with open rather than openForEdit, so the reads below reach the
        // stored rows.
        IRepository r2 = ConfigurationRepository.dft().open(null);
        try {
            IParticipant t = r2.getPProfileStore().getProfileByName("Partner1");
            assertNotNull(t);
            assertEquals("Partner1", t.getName());
            assertTrue(t.isActive());
            assertEquals("Host1", r2.getPProfileStore().getProfileByName("Host1").getName());
        } finally {
            r2.close();
        }

        // The duplicate may be refused by addPartnerProfile or by apply; fail is reached only if
        // neither throws. Any other exception propagates and fails the test, and finally closes r3
        // on every path.
        IRepository r3 = ConfigurationRepository.dft().openForEdit(null);
        try {
            r3.getPProfileStore().addPartnerProfile("Partner1");
            r3.apply();
            fail("duplicate partner name accepted");
        } catch (BCNameUsedException e) {
            // refused as the store refuses a used name
        } finally {
            r3.close();
        }
    }

    @Test
    public void internalUserFromConfigApiIsNotSuper() throws Exception {
        // A direct connection with the test driver and the SA account, outside
        // ConfigurationRepository; the user it creates is then read through the repository's UAC
        // store.
        RepositoryConnection c = new RepositoryConnection(URL, InstallBCTest.DRIVER, "SA", "");
        c.getUsersHelper().createInternalUser("user1", "pwd1");
        c.close();

        IRepository r = ConfigurationRepository.dft().open(null);
        try {
            IUser u = r.getUACStore().getInternalUser("user1");
            assertNotNull(u);
            assertFalse(u.isSuper());
            // the store's user list read on from an index yields the users themselves
            IStoreItemList l = r.getUACStore().getInternalUserList("");
            // user1 was just created, so the list holds at least one user. On an empty list last
            // would be -1 and get would throw.
            int last = l.size() - 1;
            // By the List contract, listIterator(last).next() returns the element at index last.
            // With three users, for example, both sides read index 2, and comparing their oids
            // checks that the iterator yields the same users that get does.
            assertEquals(((IUser) l.get(last)).getOidAsString(), ((IUser) l.listIterator(last).next()).getOidAsString());
        } finally {
            r.close();
        }
    }

    /** The DMZ's mail transport keeps its trusted certificates folder when an identity file is set after it. */
    @Test
    public void smtpIdentityKeepsTrustedCertificatesFolder() throws Exception {
        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        try {
            ISystemStore ss = r.getSystemStore();
            // lockForEdit returns the editable server info, and the changes below are made through
            // that locked object.
            IServerInfo si = (IServerInfo) ss.lockForEdit(ss.getServerInfo());
            // The SMTP transport is looked up by the text of the enum constant.
            ISmtpTransport t = (ISmtpTransport) si.getDmzInfo().getTransportByName(BCTransportType.SMTP.toString());
            IUploadedFileCatalog cat = r.getCommonStore().getUploadedFileCatalog();
            IUploadedFile folder = cat.addUploadedFile("cacerts");
            // Short ASCII contents, so the read-back can compare them as strings.
            folder.setContent("folder".getBytes("US-ASCII"));
            IUploadedFile identity = cat.addUploadedFile("identity");
            identity.setContent("identity".getBytes("US-ASCII"));
            // The folder is set before the identity, and that order is what the test checks:
            // setting the identity afterwards must leave the folder in place.
            t.setTrustedCertificatesFolder(folder);
            t.setIdentity(identity);
            r.apply();
        } finally {
            r.close();
        }
        r = ConfigurationRepository.dft().open(null);
        try {
            ISmtpTransport t = (ISmtpTransport) r.getSystemStore().getServerInfo().getDmzInfo()
                .getTransportByName(BCTransportType.SMTP.toString());
            assertEquals("folder", new String(t.getTrustedCertificatesFolder().getContent(), "US-ASCII"));
            assertEquals("identity", new String(t.getIdentity().getContent(), "US-ASCII"));
        } finally {
            r.close();
        }
    }

    /** An LDAP directory keeps a user search filter and a different group search filter. */
    @Test
    public void ldapKeepsUserAndGroupSearchFilters() throws Exception {
        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        try {
            ISystemStore ss = r.getSystemStore();
            IServerInfo si = (IServerInfo) ss.lockForEdit(ss.getServerInfo());
            // Adds an external LDAP directory named Corp and takes its search parameter entry
            // named by OmLdapInfo.SEARCH_PARAMS.
            ILdapSearchParam sp = si.addExternalLdapInfo("Corp").getSearchParamList().getLdapSearchParamByName(OmLdapInfo.SEARCH_PARAMS);
            sp.setUserNameFilter("(uid={0})");
            // The two filters differ, so a read-back that swapped or merged them would fail the
            // assertions.
            sp.setGroupNameFilter("(member={0})");
            r.apply();
        } finally {
            r.close();
        }
        r = ConfigurationRepository.dft().open(null);
        try {
            // EXTERNAL matches the category that addExternalLdapInfo created.
            ILdapSearchParam sp = r.getSystemStore().getServerInfo().getLdapInfo("Corp", LdapCategory.EXTERNAL)
                .getSearchParamList().getLdapSearchParamByName(OmLdapInfo.SEARCH_PARAMS);
            assertEquals("(uid={0})", sp.getUserNameFilter());
            assertEquals("(member={0})", sp.getGroupNameFilter());
        } finally {
            r.close();
        }
    }

    /** Removing all groups of an internal user through the config API is saved. */
    @Test
    public void allGroupsOfInternalUserRemoved() throws Exception {
        RepositoryConnection c = new RepositoryConnection(URL, InstallBCTest.DRIVER, "SA", "");
        IUsers u = c.getUsersHelper();
        u.createInternalUser("user2", "pwd2");
        u.createGroup("Group2");
        u.createInternalUserGroups("user2", new String[] { "Group2" });
        // The user, its group, the membership and the removal are all made on one connection. It
        // is closed and a second connection is opened, so the count below is read afresh.
        u.deleteAllInternalUserGroups("user2");
        c.close();
        c = new RepositoryConnection(URL, InstallBCTest.DRIVER, "SA", "");
        try {
            assertEquals(0, c.getUsersHelper().retrieveInternalUserGroups("user2").length);
        } finally {
            c.close();
        }
    }

    /** A repository opened for edit is still writable after it is serialized and read back. */
    @Test
    public void serializedEditSessionStaysWritable() throws Exception {
        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Serializes the open edit session into memory. If its class were not serializable,
            // writeObject would throw and the test would fail.
            new ObjectOutputStream(b).writeObject(r);
            assertTrue(((IRepository) new ObjectInputStream(new ByteArrayInputStream(b.toByteArray())).readObject()).isWritable());
        } finally {
            r.close();
        }
    }

    /** A top-level directory removed by name from a grammar's root directory is gone. */
    @Test
    public void topLevelDirRemovedFromRoot() throws Exception {
        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        try {
            IProtocolGrammar g = r.getOperationStore().addPlugin("EZComm").addGrammar("EZComm");
            // Loads the grammar definition from the classpath into the new grammar; the false flag
            // is passed as it stands.
            g.saveOrUpdateGrammar(MiscUtil.resource2Stream("com/tibco/ax/ezcomm/impl/resource/EZComm.grm.xml", getClass().getClassLoader()), false);
            g.getRootDir().addDir("Tmp");
            // Tmp is stored in its own session, so the removal in the next edit session acts on
            // the stored directory.
            r.apply();
        } finally {
            r.close();
        }
        r = ConfigurationRepository.dft().openForEdit(null);
        try {
            r.getOperationStore().getGrammarByName("EZComm").getRootDir().removeDirByName("Tmp");
            r.apply();
        } finally {
            r.close();
        }
        r = ConfigurationRepository.dft().open(null);
        try {
            // The third session, a read session, must find no directory named Tmp under the root.
            assertNull(r.getOperationStore().getGrammarByName("EZComm").getRootDir().getDirByName("Tmp"));
        } finally {
            r.close();
        }
    }
}

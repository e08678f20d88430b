/*
 * Drives a database-backed configuration repository through a set of scenario methods, and also
 * holds a few raw JDBC insert helpers. main initializes ConfigurationRepository; start opens an
 * editable session into m_repo through connectRW, runs test129 and closes the session; main then
 * finalizes the repository and exits with the code start returned. The instance scenarios share
 * m_repo through the accessors rp, ps, os, ss, cs and bac, and connectRO or connectRW replace it
 * when a scenario wants to reread stored state. Many edits follow one order: look an item up, lock
 * it with lockForEdit and keep the returned reference, change it, then call apply. The static
 * helpers take an explicit IRepository, and testTRANS, testMSG and testMSGBIN bind their values
 * through setStmt.
 */
package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.ICommonStore;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.common.IPollerConfig;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.ISmtpTransport;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.cfg.factory.InstallPlugin;
import com.tibco.ax.fw.cfg.factory.UACFactory;
import com.tibco.ax.fw.cfg.factory.UtilFactory;
import com.tibco.ax.fw.cfg.keys.BCCertExportFormat;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IActionTypeMeta;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.IOInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IProtocolProperties;
import com.tibco.ax.fw.cfg.opns.IRole;
import com.tibco.ax.fw.cfg.opns.ITransactionTypeMeta;
import com.tibco.ax.fw.cfg.pprofiles.BCBizContactType;
import com.tibco.ax.fw.cfg.pprofiles.BCEncryptionAlgo;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.BCSchdTxConstant;
import com.tibco.ax.fw.cfg.pprofiles.BCSigningAlgo;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreementCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCode;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCodeCatalog;
import com.tibco.ax.fw.cfg.systems.IAlertInfo;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.cfg.systems.IInterCommInfo;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.cfg.util.IInterfaceReader;
import com.tibco.ax.fw.cfg.util.IPProfileReader;
import com.tibco.ax.fw.db.AuditAccessImpl;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.BCBinInputStream;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.LogAccessImpl;
import com.tibco.ax.fw.db.TransactionEntry;
import com.tibco.ax.fw.impl.db.ddl.DbDdlUtil;
import com.tibco.ax.fw.impl.om.OmAncillaryOInfo;
import com.tibco.ax.fw.impl.om.OmCertificateCredential;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmFtpTransport;
import com.tibco.ax.fw.impl.om.OmOInfo;
import com.tibco.ax.fw.impl.om.OmOperationInfo;
import com.tibco.ax.fw.impl.om.OmPoller;
import com.tibco.ax.fw.impl.om.OmPrivProcMessageInfo;
import com.tibco.ax.fw.impl.om.OmPrivateKeyCredential;
import com.tibco.ax.fw.impl.om.OmSchdTransmissionsInfo;
import com.tibco.ax.fw.impl.om.OmServerPropsDefs;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.DDLUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.xml5.BCXmlBuilder;
import com.tibco.ax.fw.xml5.XMLException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.lang.ObjectUtils;

/**
 * Jdbc Unit Test
 * 
 */
public class JUT implements BCConstants {

	/**
	 * The exit status comes from rc, which stays -1 unless start returns normally; a completed
	 * start returns 0. Any Throwable, errors included, is printed and not rethrown. The finally
	 * block finalizes the repository before System.exit runs, so finz is reached on both the
	 * normal and the failing path.
	 */
	public static void main(String[] args) {
	    int rc = -1;
	    try {
	        {
	            Properties props = new Properties();
	            props.put("bc.repo.db.driver", "com.mysql.jdbc.Driver");
	            props.put("bc.repo.db.url", "jdbc:mysql://localhost:3306/tibcobc");
	            props.put("bc.repo.db.user", "tibco");
	            props.put("bc.repo.db.password", "changeme");
	        }
			// The repository must be initialized before start runs, because every session in this
			// class is opened through ConfigurationRepository.dft().
			ConfigurationRepository.init();

			rc = new JUT().start(args);
			

		} catch (Throwable t) {
			t.printStackTrace();
		}
		finally {
			ConfigurationRepository.finz();
	
		}
		// System.exit runs after the finally block, so the JVM ends with rc even if other threads
		// are still running.
		System.exit(rc);
	}
	/**
	 * The one session shared by every instance scenario and by the accessors below. connectRO,
	 * connectRW and test96 replace it, and start closes whatever it holds when the scenario ends.
	 */
	private DbRepository m_repo;
	
	/**
	 * Returns 0 only when the scenario completes. An exception from the scenario passes up to main
	 * and leaves rc at -1, but the session is closed first in finally.
	 */
	private int start(String[] args) throws Exception {
		try {

			connectRW();

	        // Replacing this call changes which scenario start runs between the connect and the
	        // close.
	        test129();

			return 0;
		}
		finally {

			// connectRW prints and swallows open failures, so if the first open fails m_repo stays
			// null and the close is skipped. The close also runs when the scenario throws.
			if (m_repo != null)
			m_repo.close();
		}
	}

	/**
	 * Prints one line and touches no repository state, so a run through start exercises just the
	 * opening and closing of the editable session.
	 */
	private void test129() {
	    System.out.println("hi");
	}
	/**
	 * Changes one property of an operation. It reaches a directory from the grammar by path,
	 * descends to the version subdirectory and the operation, sets a new value on the property and
	 * applies.
	 */
	private void test128() throws Exception {

	    // retrieve an op for editing
	    // modify the private prop
	    // save it
	    
	    IProtocolGrammar pg = os().getGrammarByName("RosettaNet");
		// getInterfaceComponentByPath returns a general interface component. The cast assumes the
		// path names a directory and throws ClassCastException otherwise.
		IInterfaceDir dir = (IInterfaceDir) pg.getInterfaceComponentByPath("3A4");
		
		// The directory is locked for edit and applied, then the same reference is locked for
		// edit again. Work continues on the reference lockForEdit returns.
		os().lockForEdit(dir);
		rp().apply();
		
		
		dir = (IInterfaceDir) os().lockForEdit(dir);
		// getDirByName and getOperationByName are called on the reference returned by the second
		// lockForEdit, so the operation reached here is taken from that locked reference.
		IInterfaceDir d2 = dir.getDirByName("2.0");
		IOperationInfo oi = d2.getOperationByName("Request Purchase Order");

		// Operation properties sit in a map keyed by a group name and a property name joined by a
		// dot. A missing key yields null, and setValue would then throw NullPointerException.
		IPropertyValue pv = (IPropertyValue)oi.getProperties().get("Private Process.PrivateProcessWaitTime");
		// The value is boxed as an Integer object, and the second apply is the one that carries
		// this change.
		pv.setValue(new Integer(88888));
		
		rp().apply();
		
	    int i = 0;
	}
	
	/**
	 * Locks a plugin, reads its protocol properties map, resets the properties and applies. The
	 * map is read before resetProperties, so m holds the values from before the reset.
	 */
	private void test127() throws Exception {
	    
	    IPluginInfo pi = os().getPluginByName("RosettaNet");

	    pi = (IPluginInfo)os().lockForEdit(pi);
	    
	    IProtocolProperties pp = pi.getProtocolProperties();
	    
	    Map m = pp.getProperties();
	    
	    
	    pp.resetProperties();
	    
	    rp().apply();
	    
		int i = 0;

	    
	    
	}

	
	/**
	 * Works on the agreement between the host and the partner, passing the host first. The
	 * agreement is locked before its binding, view and operation binding are reached, so the reset
	 * is made through the locked reference.
	 */
	private void test126() throws Exception {

	    // read a BA
	    // read binding
	    // find host and/or partner view
	    // find an operation binding
	    // get overriding action infos
	    // reset properties
	    
	    IParticipant p = ps().getProfileByName("acme");
		IParticipant h = ps().getProfileByName("me");


		IBizAgreement ba = ps().getBizAgreementCatalog().getAgreementByParticipants(h, p);

	    ba = (IBizAgreement)ps().lockForEdit(ba);
	    IProtocolBinding pb = ba.getBindingByName("RosettaNet");

		IProtocolBindingView hv = pb.getView(h);
	    // Operation paths are slash-separated: directory, version, then operation name. getView(h)
	    // selects the host's side of the binding.
	    IOperationBinding ob = hv.getOperationByPath("3A4/2.0/Request Purchase Order");

	    Map m = ob.getOverridingActionInfos();
	    ob.getOverridingActionInfo("request");
	    
	    // The overriding action infos are read by action type first, then reset with the same
	    // action type string, and apply follows.
	    ob.resetActionProperties("request");
	    
	    rp().apply();
	    
		int i = 0;
	    
	}

	/**
	 * Resets the properties of an https transport on a locked partner and applies. It then reopens
	 * read-only and reads the same transport again, so the two property reads can be compared.
	 */
	private void test125() throws Exception {

	    // lock partner
	    // get ep
	    // get and then cast to https, get https specific val (remote server id)
	    // reset values
	    
	    IParticipant p = ps().getProfileByName("ACME");
		p = (IParticipant) ps().lockForEdit(p);

	    IEnabledProtocol ep = p.getEnabledProtocolByName("RosettaNet");

	    OmChannelInfo c1 = (OmChannelInfo) ep.getTransportByName("https2");
	    c1.getProperties();

	    // c1 is used both as OmChannelInfo, for getProperties and resetProperties, and as
	    // IHttpsTransport, for the remote server identity. Both casts throw ClassCastException if
	    // the named transport is of another kind.
	    IHttpsTransport https = (IHttpsTransport)c1;
	    String s = https.getRemoteServerIdentity();

	    c1.resetProperties();
	    
	    rp().apply();

	    // connectRO closes the editable session first. The profile is then looked up again,
	    // because p and ep still refer to objects from the closed session.
	    connectRO();

	    p = ps().getProfileByName("ACME");
	    ep = p.getEnabledProtocolByName("RosettaNet");

	    OmChannelInfo c2 = (OmChannelInfo) ep.getTransportByName("https2");
	    c2.getProperties();

	    int i = 0;
	    
	}
	
	/**
	 * Resets the server-wide properties on a locked server info, applies, then reconnects
	 * read-only and reads them again. m holds the map from before the reset, and again from after
	 * the reconnect.
	 */
	private void test124() throws Exception {

	    // reset the properties
	    // reconnect and look at the values again

	    IServerInfo si = (IServerInfo)ss().lockForEdit(ss().getServerInfo());
	    IServerProperties p = si.getBcProperties();

	    Map m = p.getProperties();
	    
	    p.resetProperties();
	    
	    rp().apply();

	    connectRO();
	    
		si = ss().getServerInfo();
	    p = si.getBcProperties();

	    m = p.getProperties();
	    
	    int i = 0;

	}
	

	/**
	 * The same sequence as the server property reset, but for the partner's enabled protocol
	 * properties: read, reset, apply, reconnect read-only, read again.
	 */
	private void test123() throws Exception {

	    // lock and then show the properties
	    // reset the properties
	    // reconnect and look
	    
	    IParticipant p = ps().getProfileByName("ACME");
		p = (IParticipant) ps().lockForEdit(p);

		IEnabledProtocol ep = p.getEnabledProtocolByName("RosettaNet");
	    ep.getProperties();
	    
	    ep.resetProtocolProperties();
	    
	    rp().apply();

	    connectRO();
	    
	    p = ps().getProfileByName("ACME");
		ep = p.getEnabledProtocolByName("RosettaNet");
	    ep.getProperties();

	    int i =0;
	}
	
	/**
	 * Adds, removes and re-adds the same enabled protocol on a locked participant, all before a
	 * single apply. o records the lookup by name after each step, so the three lookups show the
	 * effect of each change before anything is stored.
	 */
	private void test121() throws Exception {

	    // get a participant, lock it
	    // get the grammar
	    // now add ep
	    // rm ep
	    // add ep back again
	    // apply

	    IParticipant p = ps().getProfileByName("tester2");

	    p = (IParticipant) ps().lockForEdit(p);
	    IProtocolGrammar g = os().getGrammarByName("RosettaNet");
	    
	    IEnabledProtocol ep = p.addEnabledProtocol(g);

	    Object o = p.getEnabledProtocolByName("RosettaNet");
	    
	    p.removeEnabledProtocolByName("RosettaNet");

	    o = p.getEnabledProtocolByName("RosettaNet");
	    
	    ep = p.addEnabledProtocol(g);

	    o = p.getEnabledProtocolByName("RosettaNet");
	    
	    rp().apply();
	    
	}
	
	/**
	 * Round-trips an uploaded file. It is created by name, given a URL and byte content, and
	 * applied; it is then fetched from a fresh editable session, written to a local file, removed,
	 * and applied again.
	 */
	private void test120() throws Exception {
	    IUploadedFile f = rp().getCommonStore().getUploadedFileCatalog().addUploadedFile("tester");
	    
	    f.setUrl("c:/temp/bcpartner1_key.p12");
	    
	    f.setContent(CompressionUtil.readFileAsBytes("c:/temp/bcpartner1_key.p12"));

	    rp().apply();
	    
	    // connectRW closes the current session and opens a new one, so the catalog lookup that
	    // follows reads through the new session and not through the object still held in f.
	    connectRW();
	    
	    f = rp().getCommonStore().getUploadedFileCatalog().getUploadedFileByName("tester");
	    
	    byte [] b = f.getContent();

	    OutputStream os = new FileOutputStream("c:/k1.txt");

	    // The output file gets the compressed Base64 text of the content followed directly by the
	    // raw bytes, with no separator between them.
	    os.write(CompressionUtil.toCompressedBase64(b).getBytes());
	    os.write(b);
	    os.close();
	    
	    rp().getCommonStore().getUploadedFileCatalog().removeUploadedFile(f);

	    rp().apply();
	    
	}
	
	/**
	 * Imports a private key credential from a PKCS#12 stream and applies. It then reopens an
	 * editable session, exports the same credential in PKCS#12 form with its whole certificate
	 * path, writes the bytes out, deletes the credential and applies again.
	 */
	private void test119() throws Exception {
	    rp().getKeyStore().addPrivateKeyCredential("tester", new FileInputStream("c:/temp/bcpartner1_key.p12"), "changeme");

	    rp().apply();

	    connectRW();

	    // The owner argument is null here, while test93 passes a participant. The result is cast
	    // to IPrivateKeyCredential, so a credential of another type under this name throws
	    // ClassCastException.
	    IPrivateKeyCredential pk = (IPrivateKeyCredential) rp().getKeyStore().getCredentialByName(null, "tester");
	    byte [] b = pk.export(BCCertExportFormat.PKCS12_WITH_ALL_CERTS_IN_PATH, "changeme");
	    
	    OutputStream os = new FileOutputStream("c:/k1.txt");
	    os.write(b);
	    os.close();

	    rp().getKeyStore().deleteItem(pk);

	    rp().apply();
	    
	}
	
	/**
	 * Adds two roles, each followed by apply and then unlockItems, and rereads the role map after
	 * each. The second add therefore runs after unlockItems has been called for the first.
	 */
	private void test118() {
	    
	    Map m = ps().getRoleCatalog().getRoles();
	    
	    IRole r = ps().getRoleCatalog().addRole("888_1");
	    
	    rp().apply();

	    rp().unlockItems();
	    
	    m = ps().getRoleCatalog().getRoles();

	    r = ps().getRoleCatalog().addRole("999_1");
	    
	    rp().apply();

	    rp().unlockItems();
	    
	    m = ps().getRoleCatalog().getRoles();
	    
	    
	    
	    
	    int i=0;
	    
	    
	}

	/**
	 * Feeds each entry of a directory through a new profile reader into the profile store, then
	 * applies once for all of them. File.listFiles returns null when the path is not a readable
	 * directory, and fs.length then throws NullPointerException. Subdirectories in the listing are
	 * passed to read like files.
	 */
	private void test117() throws Exception {
	    File dir = new File ("c:/devu");

	    File [] fs = dir.listFiles();
	    
	    for (int i=0;i<fs.length;i++) {
	        IPProfileReader r = UtilFactory.dft().getPProfileReader();

	        System.out.println("reading file: "+fs[i].getName());
	        r.read(ps(), fs[i]);
	    }
	    
	    rp().apply();
	}
	
	/**
	 * Issues the same FTP poller query twice, 10000 ms (ten seconds) apart, so the second call
	 * shows what the store returns after that delay.
	 */
	private void test116() throws Exception {
	    ps().getListOfFtpPollerConfigs("EZComm");
	    Thread.sleep(10000);
	    ps().getListOfFtpPollerConfigs("EZComm");
	    
	    int q=0;
	}

	/**
	 * Looks a profile up by domain type and value twice, then by name, and asks for the agreement
	 * twice with the host first. The repeated calls let the results be compared side by side.
	 */
	private void test115() {
		IParticipant p = ps().getProfileByDomainId("DUNS", "987654321");
		IParticipant h = ps().getProfileByDomainId("DUNS", "987654321");
		
		p = ps().getProfileByName("acme");
		h = ps().getProfileByName("me");
        IBizAgreement ba = ps().getBizAgreementCatalog().getAgreementByParticipants(h, p);
		ba = ps().getBizAgreementCatalog().getAgreementByParticipants(h, p);

		int i= 0;
	    
	    
	}
	
	/**
	 * Reads the role map, adds one role, applies and reads the map again, so the two maps differ
	 * by the new role if the apply succeeds.
	 */
	private void test114() {
	    
	    Map m = ps().getRoleCatalog().getRoles();
	    
	    IRole r = ps().getRoleCatalog().addRole("WACKY");
	    
	    rp().apply();

	    m = ps().getRoleCatalog().getRoles();

	    int i=0;
	    
	    
	}

	/**
	 * Tests lock contention between two editable sessions on the same profile. m_repo locks the
	 * profile first. A second session, opened with a null context, then tries twice to lock its
	 * own copy, and isLocked is checked from both sessions between the attempts. After the second
	 * session is closed, the first session edits the description through its lock and applies.
	 */
	private void test113() throws Exception {
        IParticipant p = ps().getProfileByName("acme");
		p = (IParticipant) ps().lockForEdit(p);

		boolean b1 = ps().isLocked(p);
		
		IRepository rr = ConfigurationRepository.dft().openForEdit(null);
		IParticipant p1 = rr.getPProfileStore().getProfileByName("acme");
		try {
			p1 = (IParticipant) rr.getPProfileStore().lockForEdit(p1);
		}
		catch (Exception e) {
		    // After a failed lock attempt, the second session's copy is unlocked and the second
		    // session is undone before the next attempt.
		    rr.getPProfileStore().unlock(p1);
		    rr.undo();
		}
		boolean b = rr.getPProfileStore().isLocked(p1);
		b1 = ps().isLocked(p);
		
		try {
			p1 = (IParticipant) rr.getPProfileStore().lockForEdit(p1);
		}
		catch (Exception e) {
		    rr.getPProfileStore().unlock(p1);
		    rr.undo();
		}
		rr.close();
		
		p.setDescription("hello");
		
		rp().apply();
		
		int i = 0;

	}
	
	/**
	 * Runs the same poller query through the anonymous reader before and after cacheState on the
	 * store, so the two results can be compared around that call.
	 */
	private void test112() {
	    rp().getAnonymousReader().getListOfFtpPollerConfigs("EZComm");
	    rp().getStore().cacheState(-1);
	    rp().getAnonymousReader().getListOfFtpPollerConfigs("EZComm");
	    
	    int q=0;
	}
	
	/**
	 * Moves the default domain id of two enabled protocols from one id to another, then removes
	 * the first id. Each change is applied before the next one starts.
	 */
	private void test111() {
	    IParticipant p = ps().getProfileByName("acme");
	    IParticipant h = ps().getProfileByName("me");

	    p = (IParticipant)ps().lockForEdit(p);
	    IEnabledProtocol ep = p.getEnabledProtocolByName("EZComm");
	    IEnabledProtocol ep2 = p.getEnabledProtocolByName("RosettaNet");
	    IDomainId did;
	    
	    
	    // The chained assignment stores the first id in both did and dom. did is later reassigned
	    // to the second id, while dom keeps the first one for the removal.
	    IDomainId dom = did = p.getDomainIdByName("AS2_ID", "ZZZ");
	    ep.setDefaultDomainId(did);
	    ep2.setDefaultDomainId(did);
	    rp().apply();
	    
	    did = p.getDomainIdByName("AS2_ID", "WWW");
	    ep.setDefaultDomainId(did);
	    ep2.setDefaultDomainId(did);
	    rp().apply();
	    

	    // The removal comes after the second apply, when both protocols already use the other id
	    // as their default.
	    p.removeDomainId(dom);
	    
	    rp().apply();

	    Map mm = p.getDomainIdentities();
	    
	    int i=0;
	    
	}
	
	/**
	 * Tests undo at two levels on a new partner that has not been applied. After a contact is
	 * added to a location, undo is called on the location and then on the participant, and the
	 * maps are read again after each undo.
	 */
	private void test110() {
	    IParticipant p = ps().addPartnerProfile("tester");
	    // The location is added with an empty name.
	    IBizLocation loc = p.addLocation("");
	    Map m = p.getLocations();

	    loc.addContact(BCBizContactType.LEGAL);
	    
	    m = loc.getContacts();

	    loc.undo();
	    m = loc.getContacts();

	    p.undo();
	    
	    m = p.getLocations();
	    
	    int i= 0;
	    
	    
	}

	
	/**
	 * Renames a locked profile and applies, then renames it back and applies again. A run that
	 * completes leaves the stored name as it was at the start.
	 */
	private void test109() {
	    IParticipant p = ps().getProfileByName("ZZZ");

	    p = (IParticipant)ps().lockForEdit(p);
	    
	    ps().renameProfile(p, "QQQ");
	    
	    rp().apply();

	    ps().renameProfile(p, "ZZZ");
	    
	    rp().apply();
	    
	    int i= 0;
	}

	
	/**
	 * Locks a grammar, adds a directory under its root and applies. Any exception is printed and
	 * the method returns normally; pg and root stay null if the failure happens before they are
	 * assigned.
	 */
	private void test108() {
	    IProtocolGrammar pg = null;
	    IInterfaceDir root = null;
	    try {
	        pg = os().getGrammarByName("EZComm");
			pg = (IProtocolGrammar)os().lockForEdit(pg);
	        root = pg.getRootDir();
		    IInterfaceDir dir = root.addDir("BC");
	        rp().apply();
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	    int i = 0;
	}

	/**
	 * Reads an interface definition file into the named plugin, under a grammar name, using an
	 * interface reader from UtilFactory.
	 */
	private void test107() {
	    IInterfaceReader r = UtilFactory.dft().getInterfaceReader();
	    IPluginInfo p = os().getPluginByName("EZComm");
	    r.read(p, "EZComm", new File("C:\\Tibco\\eai\\bc\\50\\ints\\rn.ints.xml"));
	    
	    int i = 0;
	}

	private void test106() throws Exception {
	    IServerInfo si = ss().getServerInfo();
	    si = (IServerInfo)ss().lockForEdit(si);
	    // A second session tries to lock the server info already locked by the first. Nothing is
	    // applied, and the second session is closed afterwards.
	    IRepository r = ConfigurationRepository.dft().openForEdit(null);
	    try {
	        si = r.getSystemStore().getServerInfo();
	        si = (IServerInfo)r.getSystemStore().lockForEdit(si);
	    }
	    finally {
	        // Closing in finally runs whether or not the second lock attempt throws; an exception
	        // from that attempt still passes out of test106.
	        r.close();
	    }
	    
	    
	    int i = 0;

	}
	
	/**
	 * Removes a partner classification code and applies. On failure the trace is printed and
	 * unlockItems is called. After that, both the code map and the domain types are read, whatever
	 * the outcome.
	 */
	private void test105() {
	    
	    try {
	        ps().getPartnerCCodeCatalog().getPartnerClassificationCodes();
	        
	        ps().getPartnerCCodeCatalog().removePartnerClassificationCodeByName("Manufacturer");

	        rp().apply();
	    }
	    catch (Exception e) {
			e.printStackTrace();
	        rp().unlockItems();
	    }
	    
	    Map m = ps().getPartnerCCodeCatalog().getPartnerClassificationCodes();
	    m = ps().getDomainTypeCatalog().getDomainTypes();
	    
	    
	    int i=0;
	    
	}

	/**
	 * Tests undo on an enabled protocol and on one of its transports. Each value is changed, undo
	 * is called on the object that owns it, and the value is looked up again.
	 */
	private void test104() {

	    IParticipant p = ps().getProfileByName("acme");
	    
	    p = (IParticipant)ps().lockForEdit(p);
	    
	    IEnabledProtocol ep = p.getEnabledProtocolByName("RosettaNet");
	    
	    IPropertyValue pv = ep.getPropertyByName("AllowAllRoles");
	    
	    pv.setValue(Boolean.FALSE);

	    ep.undo();
	    
	    pv = ep.getPropertyByName("AllowAllRoles");
	    
	    IChannelInfo ci = ep.getTransportByName("ftp");
	    
	    // The cast assumes the transport with this name is an FTP transport and throws
	    // ClassCastException otherwise. setProperty sets the value by property name.
	    IFtpTransport ftp = (IFtpTransport)ci;

	    ftp.setProperty("username", "donkey");
	    
	    ftp.undo();

	    ci = ep.getTransportByName("ftp");
	    
	    ftp = (IFtpTransport)ci;
	    
	    int i =0 ;
	}

	
	/**
	 * Adds a partner, unlocks it without applying and looks it up. It then adds a partner with the
	 * same name and applies, and the last lookup shows which addition was stored.
	 */
	private void test103() {

	    IParticipant p = ps().addPartnerProfile("tester4");
	    
	    ps().unlock(p);
	    
	    p = ps().getProfileByName("tester4");

	    
	    p = ps().addPartnerProfile("tester4");
	    
	    rp().apply();
	    
	    Object o = ps().getProfileByName("tester4");
	    
	    int i=0;
	    
	}

	/**
	 * Reads passwords from the host view's inbound transports of two types, secure FTP first and
	 * plain FTP second. Both are cast to IFtpTransport. A null at any step of the chain, or a
	 * missing transport of either type, throws NullPointerException.
	 */
	private void test102() {
	    IParticipant p = ps().getProfileByName("loser");
	    IParticipant h = ps().getProfileByName("me");

	    IProtocolBindingView hv = ps().getBizAgreementCatalog().getAgreementByParticipants(h, p).getBindingByName("EZComm").getView(h);

	    IFtpTransport ftp = (IFtpTransport)hv.getInboundTransportByType(BCTransportType.FTPS);

	    
	    String s = ftp.getPassword();

	    
	    
	    
	    ftp = (IFtpTransport)hv.getInboundTransportByType(BCTransportType.FTP);
	    s = ftp.getPassword();
	    int i=0;
	}
	
	/**
	 * Sets the URL of the JDBC info named default on the locked server info and applies. If
	 * getJdbcInfoByName returns null, the call throws before apply is reached.
	 */
	private void test101() {
	    
	    IServerInfo si = ss().getServerInfo();

	    si = (IServerInfo)ss().lockForEdit(si);
	    
	    si.getJdbcInfoByName("default").setJdbcUrl("looloo");
	    
	    rp().apply();
	    
	    
	    int i=0;
	}
	
	/**
	 * A mixed scenario on one partner. It adds duplicate contacts, queries encryption and
	 * signature settings, checks every partner certificate and host key, removes a classification
	 * code, and attaches an unnamed uploaded file as an FTP scripts file.
	 */
	private void test100() throws Exception {
	    IParticipant p = null;
	    p = ps().getProfileByName("acme");
	    
	    IParticipant h = ps().getProfileByName("me");

	    p = (IParticipant)ps().lockForEdit(p);
	    // The same contact is added twice with identical arguments, before a single apply.
	    p.getMainLocation().addContact("ac", "b", BCBizContactType.LEGAL);
	    p.getMainLocation().addContact("ac", "b", BCBizContactType.LEGAL);

	    rp().apply();
	    
	    
	    rp().getAnonymousReader().getEncryptDigsigForEZComm(h, p, "BC/Notify");

	    IEnabledProtocol ep = p.getEnabledProtocolByName("EZComm");

	    Object o = ep.getTransportByName("ftp");
	    
        // Each credential attached to each partner is cast to OmCertificateCredential, and its
        // X.509 validity is checked against the current time. checkValidity throws
        // CertificateExpiredException or CertificateNotYetValidException, and a credential that is
        // not a certificate throws ClassCastException.
        Map tps = ps().getPartnerProfiles();
        Iterator it0 = tps.values().iterator();
        while (it0.hasNext()) {
            // p is reassigned on every pass, so after the loop it holds the last partner the map
            // yields, not the profile looked up at the start. With no partners, p keeps that first
            // profile.
            p = (IParticipant)it0.next();

            {
                Iterator it = p.getCredentials().values().iterator();
                while (it.hasNext()) {
                    OmCertificateCredential c1 = (OmCertificateCredential)it.next();
                    
                    X509Certificate x = c1.getCertificate();
                    
                    x.checkValidity();
                }
            }
        }
        Map hs = ps().getHostProfiles();

        
        Iterator it01 = hs.values().iterator();
        while (it01.hasNext()) {
            h = (IParticipant)it01.next();

            {
                Iterator it = h.getCredentials().values().iterator();
                while (it.hasNext()) {
                    // Host credentials are cast to OmPrivateKeyCredential, so any other credential
                    // type attached to a host throws ClassCastException here.
                    OmPrivateKeyCredential k = (OmPrivateKeyCredential)it.next();
                    
                    k.getIdentity();
                    
                }
                
            }

        }
        
        IPartnerCCode pcc = ps().getPartnerCCodeCatalog().getPartnerClassificationCodeByName("Manufacturer");
        ps().getPartnerCCodeCatalog().removePartnerClassificationCode(pcc);

		rp().apply();
	    
	    // This lock is taken on whichever participant p holds after the partner loop.
	    p = (IParticipant)ps().lockForEdit(p);
	    ep = p.getEnabledProtocolByName("EZComm");
	    IFtpTransport f = (IFtpTransport)ep.getTransportByName("ftp");

	    // An uploaded file is added without a name, attached as the FTP transport's scripts file,
	    // and then read back from the transport.
	    IUploadedFile u = cs().getUploadedFileCatalog().addUploadedFile();

	    f.setScriptsFile(u);
	    
	    u = f.getScriptsFile();
	    
	    int i=0;
	}

	
	/**
	 * Puts two edits into one apply: removing the server's JDBC info named default and marking a
	 * host profile for deletion.
	 */
	private void test99() {
	    
	    IServerInfo si = ss().getServerInfo();

	    si = (IServerInfo)ss().lockForEdit(si);
	    
	    si.removeJdbcInfoByName("default");
	    
	    IParticipant h = ps().getProfileByName("intel");

	    ps().lockForDelete(h);
	    
	    rp().apply();
	    
	    
	    
	    int i=0;
	    
	}

	/**
	 * Asks the reader whether the two profiles can transact under the named protocol. The partner
	 * is passed first, the host second, and a new empty StringBuffer is passed along.
	 */
	private void test98() {
	    IParticipant p = ps().getProfileByName("acme");
	    IParticipant h = ps().getProfileByName("me");

	    rp().getReader("RosettaNet").canTransact(p, h, "RosettaNet", new StringBuffer());
	    
	    int i = 0;

	}
	

	/**
	 * Removes a transport from the partner's enabled protocol and applies before locking the
	 * agreement. The binding is therefore reached after the transport removal has been applied.
	 */
	private void test97() {
	    
	    IParticipant p = ps().getProfileByName("acme");
	    IParticipant h = ps().getProfileByName("me");
	    
	    p = (IParticipant)ps().lockForEdit(p);


	    IEnabledProtocol ep = p.getEnabledProtocolByName("RosettaNet");
	    ep.removeTransportByName("http");
	    
	    rp().apply();
	    
	    IBizAgreement ba = bac().getAgreementByParticipants(h, p);
	    ba = (IBizAgreement)ps().lockForEdit(ba);
	    
	    IProtocolBinding pb = ba.getBindingByName("RosettaNet");
	    
	}

	/**
	 * Changes the URL of the JDBC info behind one monitoring database map, applies and closes the
	 * session, then reopens. It then finalizes ConfigurationRepository, initializes it again with
	 * a new set of JDBC properties, and opens once more.
	 */
	private void test96() throws Exception {
	    
	    IServerInfo si = ss().getServerInfo();
	    si = (IServerInfo)ss().lockForEdit(si);

	    IJdbcInfo j = si.getMonAndLog().getDBMapByName("system").getJdbcInfo();
	    j.setJdbcUrl("crap");
	    
	    rp().apply();
	    
	    // close ends the session, but m_repo keeps the reference until it is reassigned below. If
	    // openForEdit then throws, the field still points to the closed session.
	    rp().close();
	    
	    {
	        try {
				ConfigurationRepository.dft().isStorageConfigured();
				m_repo = (DbRepository) ConfigurationRepository.dft().openForEdit(null);
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	    
	    // finz runs while the session opened just above is still assigned to m_repo. init(props)
	    // then sets the repository up from the driver, URL and user in the map.
	    ConfigurationRepository.finz();

	    Properties props = new Properties();
	    props.put("bc.repo.db.driver", "tibcosoftwareinc.jdbc.sqlserver.SQLServerDriver");
	    props.put("bc.repo.db.url", "jdbc:tibcosoftwareinc:sqlserver://localhost:1433;databaseName=tibcobc");
	    props.put("bc.repo.db.user", "tibco");
	    props.put("bc.repo.db.password", "changeme");
		ConfigurationRepository.init(props);
	    
	    {
	        try {
				m_repo = (DbRepository) ConfigurationRepository.dft().openForEdit(null);
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	    
	    int i=0;
	}
	
	
	/**
	 * out is a two-element array that getProtocolBindingViaEmailHint fills in. out[0] then selects
	 * which side of the binding is viewed.
	 */
	private void test95() {

	    IConfigReader rdr = rp().getReader("EZComm");
	    IParticipant[] out = new IParticipant[2];
	    
	   IProtocolBinding bd = rdr.getProtocolBindingViaEmailHint("myas2id", "acmeas2id", "as2@acme.com", out);
	   
	   IProtocolBindingView hv = bd.getView(out[0]);
	   
	   
	   IDocExchange ob = hv.getOutboundDocExchange();
	   IDocExchange ib = hv.getInboundDocExchange();
	   
	   int i=0;
	}
	
	/**
	 * The agreement is requested with the partner first here, where other scenarios pass the host
	 * first. The domain id value passed in the last lookup includes literal double quotes as part
	 * of the string.
	 */
	private void test94() {
	    IParticipant p = ps().getProfileByName("acme");
	    IParticipant h = ps().getProfileByName("me");
	    IProtocolBindingView v = bac().getAgreementByParticipants(p, h).getBindingByName("EZComm").getView(h);
	    
	    v = bac().getAgreementByParticipants(p, h).getBindingByName("EZComm").getView(p);
	    
	    IParticipant pp = ps().getProfileByDomainId("AS2_ID", "\"Cyclone 1\"");
	    
	    int i=0;
	}
	
	/**
	 * Exports a host's private key credential with its certificate path, then imports the exported
	 * bytes as a new credential under another name. No apply is called in this method.
	 */
	private void test93() {
	    IParticipant h = ps().getProfileByName("me");

	    IPrivateKeyCredential k = (IPrivateKeyCredential)rp().getKeyStore().getCredentialByName(h, "MyDecryption");
	    
	    byte[] b = k.export(BCCertExportFormat.PKCS12_WITH_ALL_CERTS_IN_PATH, "changeme");
	    
	    rp().getKeyStore().addPrivateKeyCredential("aaa", CompressionUtil.getBytesAsStream(b), "changeme");
	    
	    int i =0;
	}
	
	/**
	 * Detaches a credential by name from a partner and applies; if either call throws, the partner
	 * is unlocked.
	 */
	private void test92() {
	    IOperationStore os = os();
	    IProtocolGrammar g = os.getGrammarByName("RosettaNet");
	    
	    IParticipant p = ps().getProfileByName("acme");
	    
		try {
			p.detachCredentialByName("B2B_Signing");
		    rp().apply();
		}
		catch (Exception e) {
		    ps().unlock(p);
		}
		
		
	    int i=0;
	}

	/**
	 * Tries to delete a profile, then deletes the agreement between it and the host, then tries
	 * the profile deletion again. Each failed apply is followed by unlocking the item, so the next
	 * lockForDelete starts with that lock released.
	 */
	private void test91() {
	    IParticipant h = ps().getProfileByName("acme");
	    IParticipant p = ps().getProfileByName("me");
	    
	    ps().lockForDelete(h);

	    try {
		    rp().apply();
	    }
	    catch (Exception e) {
	        ps().unlock(h);
	    }
	    
	    
	    IBizAgreement ba = bac().getAgreementByParticipants(p, h);

	    ps().lockForDelete(ba);

	    try {
		    rp().apply();
	    }
	    catch (Exception e) {
	        ps().unlock(ba);
	    }
	    
	    


	    ps().lockForDelete(h);

	    try {
		    rp().apply();
	    }
	    catch (Exception e) {
	        ps().unlock(h);
	    }
	    
	}
	

	/**
	 * Adds a location whose name ends in trailing spaces to a locked profile. Any exception from
	 * addLocation is printed.
	 */
	private void test90() {
	    IParticipant h;
	    h = ps().getProfileByName("acme");
	    
	    
	    h = (IParticipant)ps().lockForEdit(h);
	    
	    try {
			h.addLocation("HeadQuarters          ");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	    
	    
	}
	
	/**
	 * Adds mixed-case names to four catalogs, each in its own try, so a failure in one does not
	 * skip the others. No apply is called.
	 */
	private void test89() {

	    try {
	        ps().getPartnerCCodeCatalog().addPartnerClassificationCode("CARRier");
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
	    
	    
	    try {
		    ps().getSupplyCCodeCatalog().addSupplyChainCode("PRODucts");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	    
	    try {
		    ps().getDomainTypeCatalog().addDomainType("Duns");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	    try {
		    ps().getRoleCatalog().addRole("BUyER");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Deletes a partner and applies, unlocking it if that fails. The partner map is read before
	 * and after, so the two can be compared.
	 */
	private void test88() {
	    Map m = ps().getPartnerProfiles();
	    IParticipant p = ps().getProfileByName("acme");
		try {
			ps().lockForDelete(p);
			rp().apply();
		}
		catch (Exception e) {
		    ps().unlock(p);
		}
	    m = ps().getPartnerProfiles();
	    
	    
	    int i = 0;
	}
	
	/**
	 * Copies a profile, renames the copy and applies. The copy is renamed without a lock being
	 * taken first.
	 */
	private void test87() {
	    IParticipant p = ps().getProfileByName("acme");
	    IParticipant p1 = ps().copyProfile(p);
	    ps().renameProfile(p1, "Me");
	    int i = 0;
	    rp().apply();
	}
	
	/**
	 * Adds a domain type and applies, then reads the remote server credential of the host view in
	 * the agreement between the host and a partner.
	 */
	private void test86() {
	    ps().getDomainTypeCatalog().addDomainType("DuNs");
	    rp().apply();

		IParticipant p = ps().getProfileByName("acme");
		IParticipant h = ps().getProfileByName("me");

		bac().getAgreementByParticipants(h, p).getBindingByName("RosettaNet").getView(h).getRemoteServerCredential();
		int i = 0;
	    
	    
	}

	/**
	 * Opens a second editable session under its own context and locks the server info and a
	 * profile in it. In finally, forceUnlockAllItems is called before close, whether or not a lock
	 * attempt threw.
	 */
	private void test85() throws Exception {
	    IRepository r1 = ConfigurationRepository.dft().openForEdit(UACFactory.dft().createContext("tester"));
	    try {
	    	IServerInfo s1 = (IServerInfo)r1.getSystemStore().lockForEdit(r1.getSystemStore().getServerInfo());
	    	IParticipant p = (IParticipant)r1.getPProfileStore().lockForEdit(r1.getPProfileStore().getProfileByName("acme"));
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	    finally {
	    	r1.forceUnlockAllItems();
			r1.close();
	    }
	}
	
	/**
	 * Tests lock hand-over between two sessions with different contexts. r1 locks the server info
	 * and then locks its already locked copy again, while r2's attempt is caught and printed.
	 * After r1 closes, r2 locks outside any try, so if the lock is still held the exception leaves
	 * test84; otherwise r2 unlocks and closes.
	 */
	private void test84() throws Exception {
        IRepository r1 = ConfigurationRepository.dft().openForEdit(UACFactory.dft().createContext("tester"));
        IRepository r2 = ConfigurationRepository.dft().openForEdit(UACFactory.dft().createContext("otheruser"));
        
		IServerInfo s1 = (IServerInfo)r1.getSystemStore().lockForEdit(r1.getSystemStore().getServerInfo());
		s1 = (IServerInfo)r1.getSystemStore().lockForEdit(s1);
		
		try {
			IServerInfo s2 = (IServerInfo)r2.getSystemStore().lockForEdit(r2.getSystemStore().getServerInfo());
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
		
	    r1.close();
	    
	    IServerInfo s2 = (IServerInfo)r2.getSystemStore().lockForEdit(r2.getSystemStore().getServerInfo());
	    r2.getSystemStore().unlock(s2);
	    
	    r2.close();
	    
	}
	
	/**
	 * The DMZ transport is looked up by the SMTP transport type's string form. The password set
	 * before apply is read back from the same object afterwards.
	 */
	private void test83() throws Exception {
	    IServerInfo si = ss().getServerInfo();
	    si = (IServerInfo)ss().lockForEdit(si);
	    ISmtpTransport ci = (ISmtpTransport)si.getDmzInfo().getTransportByName(BCTransportType.SMTP.toString());
	    ci.setPassword("changeme");
	    rp().apply();
	    String s = ci.getPassword();
	    
	    int i = 0;
	    
	    
	}

	/**
	 * Removes one server property by name on the locked server info and applies, reading its value
	 * from the property map before and after.
	 */
	private void test82() {
	    IParticipant p = ps().getProfileByName("b2bcompany");
	    IParticipant h = ps().getProfileByName("me");

	    IServerInfo si = ss().getServerInfo();
	    si = (IServerInfo)ss().lockForEdit(si);
	    Object obj = si.getBcProperties().getProperties().get("bc.ediint.insituEnabled");
	    
	    si.getBcProperties().removePropertyByName("bc.ediint.insituEnabled");
	    
	    rp().apply();
	    
	    obj = si.getBcProperties().getProperties().get("bc.ediint.insituEnabled");
	    	
	    int  i = 0;

	}
	
	
	
	/**
	 * Writes one audit entry with a binary message through the log access object, then reads
	 * entries back through the audit access object and writes the first entry's binary payload to
	 * a file.
	 */
	private void test81() throws Exception {
	    
	    // DbAccessFactory is initialized with the session before the log and audit access objects
	    // are created from the audit JDBC info.
	    DbAccessFactory.init(rp());
	    
	    {
	        IJdbcInfo j = rp().getSystemStore().getServerInfo().getMonAndLog().getDBMapByName("audit").getJdbcInfo();
	   
	        // The same JDBC info is passed for both connection arguments.
	        LogAccessImpl log = new LogAccessImpl(j, j, true);
	    
	        AuditAccessImpl au = new AuditAccessImpl(j);
	    
	    
	        AuditTransactionContext ctx = new AuditTransactionContext();
	        
	        ctx.setHostDomain("DUNS");
	        ctx.setHostID("123");
	        ctx.setHostInitiates(true);
	        ctx.setHostName("me");
	        ctx.setInstallationName("testinstall");
	        ctx.setOperationID("3a4");
	        ctx.setProtocolName("rn");
	        ctx.setProtocolVersion("1.1");
	        ctx.setTPDomain("DUNS");
	        ctx.setTPID("987");
	        ctx.setTPName("b2b");
	        ctx.setTransactionID("xxx");
	        ctx.setUsageMode("test");
	    
	        AuditTransactionEntry ent = new AuditTransactionEntry();
	        
	        ent.setStatus("pending");
	        ent.setState("a");
	        ent.setMessageID("mid");

	        // The message body is given as a stream opened on a local file.
	        ent.setMessage(new FileInputStream("c:/taw.bmp"));
	        
	        log.auditLog(ctx, ent);
	    

	        // Vector.get(0) throws ArrayIndexOutOfBoundsException when no entry comes back.
	        // getBinMessage is called on the first entry before getMessage is read from it.
	        Vector v = au.retrieveTransactionEntry();
    	    
	        TransactionEntry e = (TransactionEntry)v.get(0);
	        
	        au.getBinMessage((TransactionEntry)v.get(0));
	        
	        Object o = e.getMessage();

	        // A BCBinInputStream payload is read fully into memory, closed and written to a file;
	        // any other kind of message object is left untouched.
	        if (o instanceof BCBinInputStream) {
	            BCBinInputStream bb = (BCBinInputStream)o;
		        
	            byte [] bits = CompressionUtil.getBytesFromStream(bb);

	            bb.close();
	            
	            
	    	    FileOutputStream oo = new FileOutputStream("c:/t.bmp");
	    	    oo.write(bits);
	    	    oo.close();
	            
	            
	        }
	    
	    
	    
	    }
	    
	    int i=0;
	    

	    
	}

	/**
	 * Reconnects read-only before resolving the destination for an operation path between the host
	 * and the partner.
	 */
	private void test80() {

	    connectRO();
	    
	    IParticipant p = ps().getProfileByName("acme");	    
	    IParticipant h = ps().getProfileByName("me");

		rp().getReader("RosettaNet").resolveDestination(h, p, "3A4/1.4/Create Purchase Order");

	}
	
	
	/**
	 * Marks a role for deletion by name and applies.
	 */
	private void test79() {
	    
	    IRole r = ps().getRoleCatalog().getRoleByName("Buyer");
	    
	    ps().lockForDelete(r);

        rp().apply();
	    
	    int i=0;
	    
	}
	
	/**
	 * Each poller of the server is cast to OmPoller, so a poller of another class throws
	 * ClassCastException.
	 */
	private void test78() {

	    Map m = ss().getServerInfo().getSetofPollers();
	    Iterator it = m.values().iterator();
	    while (it.hasNext()) {
	        OmPoller p = (OmPoller)it.next();
	        
	        p.getImplementationClazz();
	        
	        int i=0;
	    }
	    
	}
	
	/**
	 * Sets the partner's inbound email monikers as one comma-separated string of two entries,
	 * applies, reconnects read-only and reads them back as a string.
	 */
	private void test77() {
	    IParticipant p = ps().getProfileByName("acme");
	    IParticipant h = ps().getProfileByName("me");

	    p = (IParticipant)ps().lockForEdit(p);
	    IEnabledProtocol pep = p.getEnabledProtocolByName("EZComm");
	    pep.setInboundEmailMonikers("x@g.com,z@partner.com");
	 
	    rp().apply();
	    
	    
	    connectRO();
	    
        p = ps().getProfileByName("acme");	    
        pep = p.getEnabledProtocolByName("EZComm");

	    String s = pep.getInboundEmailMonikersAsString();
	    int i = 0;
	}
	
	/**
	 * Adds an HTTP transport to a locked partner's enabled protocol and applies. After a read-only
	 * reconnect, the transport map is read again so it can be compared with the one taken before
	 * apply.
	 */
	private void test76() {
	    IParticipant p = ps().getProfileByName("B2BCompany");
        p = (IParticipant)ps().lockForEdit(p);
	    IEnabledProtocol ep = p.getEnabledProtocolByName("RosettaNet");
        ep.addTransport("XXX", BCTransportType.HTTP);

        Map m = ep.getTransports();
        
        rp().apply();
        

        connectRO();
	    
        p = ps().getProfileByName("B2BCompany");
	    ep = p.getEnabledProtocolByName("RosettaNet");
        m = ep.getTransports();
        
        
	    int i = 0;
	}

	/**
	 * Reads the primary transport and the outbound and inbound doc exchanges of the host view, in
	 * an agreement between two named profiles.
	 */
	private void test75() {
	    IParticipant p = ps().getProfileByName("company1");
	    IParticipant h = ps().getProfileByName("company2");
	    IBizAgreement ba = bac().getAgreementByParticipants(h, p);
	    IProtocolBindingView hv = ba.getBindingByName("EDI-EDIFACT").getView(h);
	    
	    hv.getPrimaryTransport();
	    
	    hv.getOutboundDocExchange();
	    hv.getInboundDocExchange();
	    
	    
	    int i = 0;
	}

	/**
	 * If either of the two identical addContact calls throws, the exception is printed and the
	 * method ends without applying.
	 */
	private void test74() throws Exception {
        IParticipant p = ps().getProfileByName("acme");
		p = (IParticipant) ps().lockForEdit(p);
	    IBizLocation loc = p.getMainLocation();
	    
		try {
		    loc.addContact("a", "b", BCBizContactType.GENERAL);
		    loc.addContact("a", "b", BCBizContactType.GENERAL);
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
	    
	    int i = 0;
	}
	
	/**
	 * Adds a binding for the reader's grammar to the locked agreement, gives the host view one
	 * operation and the partner view another, then checks canInvoke for all four pairings of
	 * direction and operation path.
	 */
	private void test73() {
	    
	    IConfigReader c =  rp().getReader("EZComm");
	    
	    IParticipant p = ps().getProfileByName("acme");
	    IParticipant h = ps().getProfileByName("me");
	    

	    IBizAgreement ba = bac().getAgreementByParticipants(h, p);
		ba = (IBizAgreement)ps().lockForEdit(ba);

		
	    ba.addBinding(c.getGrammar());
		
	    IProtocolBindingView hv = ba.getBindingByName("EZComm").getView(h);
	    
	    IProtocolBindingView pv = ba.getBindingByName("EZComm").getView(p);
	    

	    
	    IOperationInfo o1 = (IOperationInfo)c.getGrammar().getInterfaceComponentByPath("BC/Notify");
	    IOperationInfo o2 = (IOperationInfo)c.getGrammar().getInterfaceComponentByPath("Test/Op1");
	    

	    hv.addOperationToInvoke(o1);
	    pv.addOperationToInvoke(o2);
	    
	    
	    boolean b = c.canInvoke(h, p, "BC/Notify");
	    b = c.canInvoke(h, p, "Test/Op1");
	    b = c.canInvoke(p, h, "BC/Notify");
	    b = c.canInvoke(p, h, "Test/Op1");
	    
	    int i = 0;
	}
	
	/**
	 * Adds and removes the same supply chain code in one session, applies, and rereads the catalog
	 * after a read-only reconnect. The add is inside a try, so a failure there still leads on to
	 * the removal.
	 */
	private void test72() {
	    
	    
	    ISupplyCCodeCatalog cat = ps().getSupplyCCodeCatalog();
	    Map m = cat.getSupplyChainCodes();
	    try {
	        cat.addSupplyChainCode("Electronic Components");
	    }
		catch (Exception e) {
		    e.printStackTrace();
		}
	    cat.removeSupplyChainCodeByName("Electronic Components");
	    m = cat.getSupplyChainCodes();
	    
	    rp().apply();
	    
	    connectRO();
	    
	    cat = ps().getSupplyCCodeCatalog();
	    m = cat.getSupplyChainCodes();
	    
	    int i = 0;
	}
	
	/**
	 * Clears the host view's primary transport by setting null and reads it back. It then applies,
	 * and after a read-only reconnect reads it again through fresh lookups.
	 */
	private void test71() {
	    IParticipant p = ps().getProfileByName("acme");
	    IParticipant h = ps().getProfileByName("me");

	    IBizAgreement ba = bac().getAgreementByParticipants(h, p);
	    ba = (IBizAgreement)ps().lockForEdit(ba);

	    IProtocolBindingView hv = ba.getBindingByName("RosettaNet").getView(h);
	    IChannelInfo ci = hv.getPrimaryTransport();

	    hv.setPrimaryTransport(null);
	    
	    
	    ci = hv.getPrimaryTransport();
	    
	    rp().apply();

	    connectRO();
	    
        p = ps().getProfileByName("acme");
        h = ps().getProfileByName("me");

	    ba = bac().getAgreementByParticipants(h, p);

	    hv = ba.getBindingByName("RosettaNet").getView(h);
	    ci = hv.getPrimaryTransport();
	    
	    int i = 0;
	}
	
	
	/**
	 * Fetches one interface component as a directory and another as an operation by path. Each
	 * cast throws ClassCastException if the path names the other kind of component.
	 */
	private void test70() throws Exception {
	    
	    IInterfaceDir dir = (IInterfaceDir) os().getGrammarByName("EZComm").getInterfaceComponentByPath("BC");
	    
	    IOperationInfo op = (IOperationInfo) os().getGrammarByName("EZComm").getInterfaceComponentByPath("PO/Purchase Order Request");
	    
	    
	    int i = 0;
	    
	}

	/**
	 * Copies a profile in the store, renames the copy and applies.
	 */
	private void test69() throws Exception {
	    
	    IPProfileStore ps = rp().getPProfileStore();
	    
	    
	    IParticipant p = ps.getProfileByName("acme");
	    
	    IParticipant cpy = ps.copyProfile(p);

	    cpy.rename("yyyy");
	    
	    
	    rp().apply();
	    
	    
	}
	/**
	 * Reads persistence flags and encryption settings at three levels: the host and partner views,
	 * and operation bindings under each view. Each encrypter chain calls toString on the algorithm
	 * and the credential, so a null encrypter, algorithm or credential throws
	 * NullPointerException.
	 */
	private void test68() {
		IPProfileStore ps = rp().getPProfileStore();
		IParticipant p = ps.getProfileByName("B2BCompany");
		IParticipant h = ps.getProfileByName("me");
		IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants(h, p);

		IProtocolBinding pb = ba.getBindingByName("EDI-X12");
		
		IProtocolBindingView hv = pb.getView(h);
		IProtocolBindingView pv = pb.getView(p);
		
		IDocExchange ob = hv.getOutboundDocExchange();
		boolean b  = ob.isPersistent();
		String s = ob.getEncrypter().getAlgorithm().toString();
		s = ob.getEncrypter().getCredential().toString();
		
		IDocExchange ib = hv.getInboundDocExchange();
		b  = ib.isPersistent();
		s = ib.getEncrypter().getAlgorithm().toString();
		s = ib.getEncrypter().getCredential().toString();

		
		ob = pv.getOutboundDocExchange();
		b  = ob.isPersistent();
		s = ob.getEncrypter().getAlgorithm().toString();
		s = ob.getEncrypter().getCredential().toString();
		
		ib = pv.getInboundDocExchange();
		b  = ib.isPersistent();
		s = ib.getEncrypter().getAlgorithm().toString();
		s = ib.getEncrypter().getCredential().toString();

		
		// Operation bindings are found by a slash-separated path of three segments.
		IOperationBinding op = hv.getOperationByPath("00200/004020/101");
		
		ob = op.getOutboundDocExchange();
		b  = ob.isPersistent();
		s = ob.getEncrypter().getAlgorithm().toString();
		s = ob.getEncrypter().getCredential().toString();
		
		ib = op.getInboundDocExchange();
		b  = ib.isPersistent();
		s = ib.getEncrypter().getAlgorithm().toString();
		s = ib.getEncrypter().getCredential().toString();
		
		IChannelInfo ci = op.getPrimaryTransport();
		b = ci.isPersistent();

		
		op = pv.getOperationByPath("00200/004030/850");
		
		ob = op.getOutboundDocExchange();
		b  = ob.isPersistent();
		s = ob.getEncrypter().getAlgorithm().toString();
		s = ob.getEncrypter().getCredential().toString();
		
		ib = op.getInboundDocExchange();
		b  = ib.isPersistent();
		s = ib.getEncrypter().getAlgorithm().toString();
		s = ib.getEncrypter().getCredential().toString();
		
		
		int i =0;
	}
	
	/**
	 * Changes a locked agreement's binding: it picks the host view's primary transport from the
	 * listed ones, changes the algorithms and descriptions of one operation binding's exchanges,
	 * and picks that operation's own primary transport, then applies and rereads through the
	 * reader.
	 */
	private void test67() {
		
		IPProfileStore ps = rp().getPProfileStore();
		IParticipant p = ps.getProfileByName("B2BCompany");
		IParticipant h = ps.getProfileByName("me");
		IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants(h, p);
		ba = (IBizAgreement)ps.lockForEdit(ba);
		IProtocolBinding pb = ba.getBindingByName("RosettaNet");

		
		IEnabledProtocol hp = h.getEnabledProtocolByName("RosettaNet");
		IEnabledProtocol pp = p.getEnabledProtocolByName("RosettaNet");
		

		IProtocolBindingView hv = pb.getView(h);
		IProtocolBindingView pv = pb.getView(p);
		
		IChannelInfo ci = hv.getPrimaryTransport();
		Map m = hv.listPrimaryTransports();
		// listPrimaryTransports returns a map keyed by composite strings. A key not in the map
		// gives null, and the following setDescription then throws NullPointerException.
		ci = (IChannelInfo)m.get("default_RNIF20|test|default");
		ci.setDescription("poopoo");
	    hv.setPrimaryTransport(ci);
	    
	    
	    // The settings are changed on the operation binding's own outbound and inbound exchanges,
	    // not on the view-level ones.
	    IOperationBinding ob = hv.getOperationByPath("3/A/3A4/1.4/Create Purchase Order");
	    IDocExchange obdx = ob.getOutboundDocExchange();
	    IDocExchange ibdx = ob.getInboundDocExchange();
	    obdx.setDescription("looloo");
	    obdx.getEncrypter().setAlgorithm(BCEncryptionAlgo.AES_256);
	    obdx.getSigner().setAlgorithm(BCSigningAlgo.MD5);
	    ibdx.setDescription("lulu");
	    ibdx.getEncrypter().setAlgorithm(BCEncryptionAlgo.AES_256);
	    ibdx.getSigner().setAlgorithm(BCSigningAlgo.MD5);

	    ci = ob.getPrimaryTransport();
	    m = ob.listPrimaryTransports();
	    ci = (IChannelInfo)m.get("default_RNIF11|production|default");
	    ob.setPrimaryTransport(ci);

		rp().apply();
		
		connectRO();
		
		// After the read-only reconnect, the binding is fetched through the reader using the h and
		// p references obtained from the closed session.
		IConfigReader r = rp().getReader("RosettaNet");
		pb = r.getProtocolBinding(h, p);
		hv = pb.getView(h);
		ci = hv.getPrimaryTransport();
		m = hv.listPrimaryTransports();

	    ob = hv.getOperationByPath("3/A/3A4/1.4/Create Purchase Order");
	    obdx = ob.getOutboundDocExchange();
	    ibdx = ob.getInboundDocExchange();

	    int i =0;
	}
	
	/**
	 * createPs adds the profiles in a separate session. The read-only reconnect that follows opens
	 * a new session before they are looked up.
	 */
	private void test66() {
	    createPs();
		connectRO();
		IPProfileStore ps = rp().getPProfileStore();
		IParticipant p = ps.getProfileByName("p");
		IParticipant h = ps.getProfileByName("h");
		

		IConfigReader r =  rp().getReader("EZComm");
		
		boolean b = r.canInvoke(h, p, "BC/Notify");
		
		
		int i = 0;
	}
	
	/**
	 * Reads the schedule info and the property map from both the host and the partner views of one
	 * binding. The casts assume the OmSchdTransmissionsInfo implementation.
	 */
	private void test65() {
		IPProfileStore ps = rp().getPProfileStore();
		IParticipant p = ps.getProfileByName("axsol04");
		IParticipant h = ps.getProfileByName("AXNT04");
		
		IConfigReader r =  rp().getReader("EDI-X12");
		IProtocolBinding pb = r.getProtocolBinding(h, p);
		IProtocolBindingView hv = pb.getView(h);
		IProtocolBindingView pv = pb.getView(p);
		OmSchdTransmissionsInfo scd = (OmSchdTransmissionsInfo)hv.getSchdTransmissionsInfo();
		Map m = hv.getProperties();
		scd = (OmSchdTransmissionsInfo)pv.getSchdTransmissionsInfo();
		m = pv.getProperties();
		int i = 0;
	}

	/**
	 * p[0] and p[1] serve as the two parties for both binding calls. The view array is read at
	 * indexes 0 and 1, so fewer than two entries throws ArrayIndexOutOfBoundsException.
	 */
	private void test64() {
	    IPProfileStore ps = rp().getPProfileStore();
	    IConfigReader r =  rp().getReader("EZComm");
		IParticipant[] p = r.getParticipantsByName("Company1", "Company2");
		IProtocolBinding pb = r.getProtocolBinding(p[0], p[1]);
		IProtocolBindingView[] vs = r.getProtocolBindingViews(p[0], p[1], "EZComm");
		
		String s0 = vs[0].getAS2DomainIdentity();
		String s1 = vs[1].getAS2DomainIdentity();

		
		Map m0 = vs[0].getProperties();
		Map m1 = vs[1].getProperties();

		IEnabledProtocol ep0 = p[0].getEnabledProtocolByName("EZComm");
		IEnabledProtocol ep1 = p[1].getEnabledProtocolByName("EZComm");
		
		int i = 0;
		
		
		
		
	}
	
	
	/**
	 * Renames the first action of an operation three times, opening a new editable session between
	 * renames so each rename starts in a new session.
	 */
	private void test63() {
	    
	    testOperationRename("xxxx");
	    connectRW();
	    testOperationRename("yyyy");
	    connectRW();
	    testOperationRename("zzzz");

	}

	/**
	 * Locks the grammar, finds or creates the directory, reaches the operation, renames its first
	 * action code to n and applies, then prints the action code as seen afterwards.
	 */
	private void testOperationRename(String n) {
	    IOperationStore ops = rp().getOperationStore();
	    
	    IProtocolGrammar grm = ops.getGrammarByName("EZComm");

	    grm = (IProtocolGrammar)ops.lockForEdit(grm);
	    
	    IInterfaceDir root = (IInterfaceDir)grm.getInterfaceComponentByPath("/");
	    // The directory is reused when it exists and created otherwise; when it exists,
	    // getDirByName is called twice.
	    IInterfaceDir bcdir = root.getDirByName("BC") != null ? root.getDirByName("BC") : root.addDir("BC") ;
	    
	    IOperationInfo inf = (IOperationInfo)bcdir.getOperationByName("Notify");
	    
	    OmOperationInfo ooi = (OmOperationInfo)inf;
	    
	    Map mp = inf.getActions();
	    // The first action yielded by the map's iterator is the one renamed. With no actions, next
	    // throws NoSuchElementException.
	    IActionInfo acinf = (IActionInfo)mp.values().iterator().next();
	    
	    try {
	        
	        System.out.println("Action Name: "+acinf.getActionCode());
	        
	        // A failed rename or apply is printed, and the method goes on to the reread.
	        acinf.renameActionCode(n);
	        rp().apply();
	        
	    }
	    catch (Exception ex) {
	        ex.printStackTrace();
	    }
	        
	    bcdir.getOperationByName("Notify");
	    // The reread goes through inf, the operation object held since before apply.
	    mp = inf.getActions();
	    acinf = (IActionInfo)mp.values().iterator().next();
	    
	    try {
	        
	        System.out.println("Action Name: "+acinf.getActionCode());
	        
	    }
	    catch (Exception ex) {
	        ex.printStackTrace();
	    }
	}
	
	/**
	 * Installs the base schema and then four plugins against one database, all with the same
	 * version numbers 5.2.0. Each plugin install has its own try, so one failure does not stop the
	 * rest.
	 */
	private void test62() throws Exception {
		
		final String d = "tibcosoftwareinc.jdbc.sqlserver.SQLServerDriver";
		final String u = "jdbc:tibcosoftwareinc:sqlserver://localhost:1433;databaseName=tibcobc";
		final String id = "tibco";
		final String pwd = id;
	    String tmpDir = "c:/temp";
	    String installName = "my50";
	    int major = 5, minor = 2, patch = 0;
	    String ver = "v1";
	    InstallBC.init(true, d, u, id, pwd, tmpDir, installName, "AX.BC", major, minor, patch, ver, getClass().getClassLoader());
			
		ConfigurationRepository.dft().openForEdit(null);
		
		try {
			InstallPlugin.init(true, d, u, id, pwd, tmpDir, "RosettaNet", major, minor, patch, ver, getClass().getClassLoader());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			InstallPlugin.init(true, d, u, id, pwd, tmpDir, "SOAP", major, minor, patch, ver, getClass().getClassLoader());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			InstallPlugin.init(true, d, u, id, pwd, tmpDir, "EDI", major, minor, patch, ver, getClass().getClassLoader());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}	

		
		try {
			InstallPlugin.init(true, d, u, id, pwd, tmpDir, "TCM", major, minor, patch, ver, getClass().getClassLoader());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}	
	}
	
	
	/**
	 * Reads the AS2 domain identity of both views of one binding, and the authentication and
	 * remote server identities of the host view's primary transport, which is cast to
	 * IHttpsTransport.
	 */
	private void test61() {
	    
	    IPProfileStore ps = rp().getPProfileStore();
	    IParticipant h = ps.getProfileByName("me");
	    IParticipant p = ps.getProfileByName("ACME");
	    
	    IConfigReader r =  rp().getReader("EZComm");
		IProtocolBinding pb = r.getProtocolBinding(h, p);
		IProtocolBindingView hv = pb.getView(h);
		IProtocolBindingView pv = pb.getView(p);

	    String s = hv.getAS2DomainIdentity();
	    
	    s = pv.getAS2DomainIdentity();
	    
	    IHttpsTransport https = (IHttpsTransport)hv.getPrimaryTransport();
	    s = https.getAuthenticationIdentity();
	    s = https.getRemoteServerIdentity();
	    
	    int i = 0;
	    
	}

	/**
	 * Makes sure two profiles both have the protocol enabled and share an agreement with a binding
	 * for it, creating each missing piece. Profile a is locked, edited, applied and unlocked only
	 * when its protocol is missing, while b is locked in every case before its check. The
	 * agreement is added when absent and locked only when a binding has to be added, and a final
	 * apply stores what remains.
	 */
	private void ba(String a, String b) {
		IPProfileStore ps = rp().getPProfileStore();
		IParticipant pa = ps.getProfileByName(a);
		IParticipant pb = ps.getProfileByName(b);
		
		IOperationStore os = rp().getOperationStore();
		IProtocolGrammar g = os.getGrammarByName("RosettaNet");
		
		// enable protocol, create BA
		pa = ps.getProfileByName(a);
		IEnabledProtocol ep = pa.getEnabledProtocolByName("RosettaNet");
		if (ep == null) {
			pa = (IParticipant)ps.lockForEdit(pa);
			ep = pa.addEnabledProtocol(g);
			rp().apply();
			ps.unlock(pa);
		}
		
		pb = (IParticipant)ps.lockForEdit(pb);
		ep = pb.getEnabledProtocolByName("RosettaNet");
		if (ep == null) {
			ep = pb.addEnabledProtocol(g);
			rp().apply();
		}
		
		
		IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants(pa, pb);
		
		if (ba == null) {
			ba = ps.getBizAgreementCatalog().addAgreement(pa, pb);
		}
		

		IProtocolBinding bd = ba.getBindingByName("RosettaNet");
		if (bd == null) {
		    ba = (IBizAgreement)ps.lockForEdit(ba);
			bd = ba.addBinding(g);
		}

		rp().apply();
	    
	}

	
	
	/**
	 * Removes and re-adds a binding on an agreement to show the binding set at each step. It makes
	 * sure the binding exists, removes it and applies, adds it again and takes the views for
	 * company A and company B, then removes it once more and applies, printing the set after each
	 * stage.
	 */
	private void addrem(String a, String b) {
		IPProfileStore ps = rp().getPProfileStore();
		IParticipant pa = ps.getProfileByName(a);
		IParticipant pb = ps.getProfileByName(b);
		
		IOperationStore os = rp().getOperationStore();
		IProtocolGrammar g = os.getGrammarByName("RosettaNet");
		
		pa = ps.getProfileByName(a);
		pb = (IParticipant)ps.lockForEdit(pb);
		

		IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants(pa, pb);
		ba = (IBizAgreement)ps.lockForEdit(ba);
		
		IProtocolBinding bd = ba.getBindingByName("RosettaNet");
		if (bd == null)
			ba.addBinding(g);
		System.out.println("bindings -1: "+ba.getBindings());
		
		bd = ba.getBindingByName("RosettaNet");
		ba.removeBinding(bd);
		rp().apply();
		System.out.println("bindings -2: "+ba.getBindings());
		
		
		bd = ba.addBinding(g);
		IProtocolBindingView hv = bd.getView(ba.getCompanyA());
		IProtocolBindingView pv = bd.getView(ba.getCompanyB());
		System.out.println("bindings -3: "+ba.getBindings());

		
		ba.removeBinding(bd);
		rp().apply();
		System.out.println("bindings -4: "+ba.getBindings());
		
		
		int i = 0;

	}
	
	/**
	 * Changes the description, locations and contacts of a locked profile, then calls undo on the
	 * profile and reads each value again, so the values before and after undo can be compared.
	 */
	private void test60() {
		IPProfileStore ps = rp().getPProfileStore();
		IParticipant p = (IParticipant)ps.lockForEdit(ps.getProfileByName("ACME"));
		
		String s = p.getDescription();
		
		p.setDescription("POOPOO LA");
		
		p.addLocation("hello");
	    p.getMainLocation().removeContactByName("TheirLegal", "");
		Map m = p.getLocations();
		m = p.getMainLocation().getContacts();

		p.undo();
		
		s = p.getDescription();

		m = p.getLocations();

		m = p.getMainLocation().getContacts();

		
		int i =0;
	}
	
	/**
	 * Looks up a protocol and two participants by email moniker through the anonymous reader.
	 */
	private void test59() {
	    
	    IConfigReader cr = rp().getAnonymousReader();
	    Object o = cr.getProtocolFromEmailMoniker("seller@host1.example");
	    o = cr.getParticipantFromEmailMoniker("seller@host1.example");
	    o = cr.getParticipantFromEmailMoniker("buyer@host1.example");
	    
	    int i = 0;
	}
	
	/**
	 * Creates a partner and attaches two credentials to it, one built from a certificate file and
	 * one a shared secret, before a single apply.
	 */
	private void test58() {
	    IPProfileStore ps = rp().getPProfileStore();
	    IKeyStore ks = rp().getKeyStore();
	    
	    IParticipant p = ps.addPartnerProfile("p");
	    
	    
	    ICredential c1 = ks.addCertificateCredential("aa", new File("C:\\tibco\\Dev\\ActiveExchange\\bcs-dev\\examples\\keys\\bcpartner2_cert.p7b"));
	    
	    p.attachCredential(c1);
		
		ICredential c2 = ks.addSharedSecretCredential("cc", "changeme");
		
	    p.attachCredential(c2);
	    
	    
	    
	    rp().apply();

	    int i = 0;
	}
	
	/**
	 * Reads the node type metadata of one grammar.
	 */
	private void test57() {
	    
	    IOperationStore os = rp().getOperationStore();

	    IProtocolGrammar pg = os.getGrammarByName("RosettaNet");
	    
	    pg.getNodeTypesMeta();
	}

	/**
	 * Reads a grammar's runtime extension class, then looks up message suffixes by logical message
	 * name, both from UtilFactory and from the server's intercomponent info, and formats message
	 * subjects with and without a protocol array.
	 */
	private void test56() {
	    
	    IProtocolGrammar g = rp().getOperationStore().getGrammarByName("EZComm");
	   
	    g.getProtocolSettingsMeta().getRuntimeExtensionClass();
	    
	    IServerInfo si = rp().getSystemStore().getServerInfo();
	    IInterCommInfo ici = si.getIntercomponentsInfo();
	    
	    String s = null;
    	s = UtilFactory.dft().getMessageSuffix("InitiatorRequest");
    	s = si.formatMsgSubject("DMZ.Confirmation");
    	
    	s = si.formatMsgSubject(new String[] { "RosettaNet" }, "ResponderRequest");
    	
    	s = ici.getMessageSuffix("DMZ.Confirmation");
    	s = ici.getMessageSuffix("DMZ.Inbound");
    	s = ici.getMessageSuffix("MSH.Confirmation");
    	s = ici.getMessageSuffix("MSH.Inbound");
    	s = ici.getMessageSuffix("MSH.InboundReply");
    	s = ici.getMessageSuffix("MSH.Outbound");
    	
    	s = ici.getMessageSuffix("BMH.Alerter");
    	s = ici.getMessageSuffix("BMH.MiscMsg");
    	s = ici.getMessageSuffix("BMH.Resend");
    	s = ici.getMessageSuffix("BMH.Relay");
    	

    	s = ici.getMessageSuffix("InitiatorRequest");
    	s = ici.getMessageSuffix("InitiatorResponse");
    	s = ici.getMessageSuffix("ResponderRequest");
    	s = ici.getMessageSuffix("ResponderResponse");

    	s = ici.getMessageSuffix("AdvisoryError");
    	s = ici.getMessageSuffix("AdvisoryInfo");
    	s = ici.getMessageSuffix("Advisory");
    	s = ici.getMessageSuffix("MDNAlert");
    	
	    int i = 0;

	}
	
	
	/**
	 * Sets a description on an enabled protocol, removes the protocol and applies. In a new
	 * editable session it adds the protocol back and reads the description of the new one, then
	 * reads it again after a read-only reconnect.
	 */
	private void test55() {

		IPProfileStore ps = rp().getPProfileStore();
		IParticipant p = ps.getProfileByName("ACME");
						
		p = (IParticipant)ps.lockForEdit(p);

		IEnabledProtocol ep = p.getEnabledProtocolByName("RosettaNet");
		ep.setDescription("XXXXX");
		p.removeEnabledProtocol(ep);

		rp().apply();
		connectRW();
		
		ps = rp().getPProfileStore();
		p = ps.getProfileByName("ACME");
		p = (IParticipant)ps.lockForEdit(p);
		

		
		ep = p.getEnabledProtocolByName("RosettaNet");
		ep = p.addEnabledProtocol(rp().getOperationStore().getGrammarByName("RosettaNet"));
		String s = ep.getDescription();
		
		rp().apply();

		connectRO();
		
		ps = rp().getPProfileStore();
		p = ps.getProfileByName("ACME");
		ep = p.getEnabledProtocolByName("RosettaNet");
		s = ep.getDescription();
		
 		int i =0;
	}
	
	
	/**
	 * Loads repository properties from the file named by the BC.Properties system property; if
	 * that property is unset, getProperty returns null and the FileInputStream constructor throws
	 * NullPointerException. InstallBC.init runs before ConfigurationRepository.init(props), and
	 * the plugin installs follow an editable open. Unlike in test62, a failed plugin install ends
	 * the method.
	 */
	private void test54() throws Exception {
		Properties props = new Properties();
		String param = System.getProperty("BC.Properties");
		props.load(new FileInputStream(param));

		String d = "tibcosoftwareinc.jdbc.oracle.OracleDriver";
		String u = "jdbc:tibcosoftwareinc:oracle://db1.example:1521;SID=DB1";
		String id = "bcmigsoap";
		String pwd = "changeme";
	    String tmpDir = "c:/temp";
	    String installName = "My50";
	    int major = 5, minor = 2, patch = 0;
	    String ver = "v1";
		InstallBC.init(true, d, u, id, pwd, 
				tmpDir, installName, "AX.BC", 
				major, minor, patch, ver, getClass().getClassLoader());
		
		ConfigurationRepository.init(props);
		ConfigurationRepository.dft().openForEdit(null);

		InstallPlugin.init(true, d, u, id, pwd, tmpDir, "RosettaNet", major, minor, patch, ver, getClass().getClassLoader());
		InstallPlugin.init(true, d, u, id, pwd, tmpDir, "SOAP", major, minor, patch, ver, getClass().getClassLoader());
		InstallPlugin.init(true, d, u, id, pwd, tmpDir, "EDI", major, minor, patch, ver, getClass().getClassLoader());
		
		
		
		int i = 0;
	}

	/**
	 * The same Integer object is assigned, by property name, to eight polling interval properties
	 * before one apply.
	 */
	private void test53() {
	    ISystemStore ss = rp().getSystemStore();
	    IServerInfo si = (IServerInfo)ss.lockForEdit(ss.getServerInfo());
	    
	    IServerProperties props = si.getBcProperties();
	    Integer i = new Integer(99999);
	    
	    props.setPropertyValueByName("bc.task.scheduler.pollingInterval", i);
		props.setPropertyValueByName("bc.mdn.poller.pollingInterval", i);
		props.setPropertyValueByName("bc.tx.terminator.pollingInterval", i);
		props.setPropertyValueByName("bc.tx.resend.pollingInterval", i);
		props.setPropertyValueByName("bc.hibernation.pollingInterval", i);
		props.setPropertyValueByName("bc.ftpget.pollingInterval", i);
		props.setPropertyValueByName("bc.file.pollingInterval", i);
		props.setPropertyValueByName("bc.alerter.pollingInterval", i);


		rp().apply();
	    
	    
	    
	    
	    int a =0;
	}
	
	
	/**
	 * Walks the server's pollers, then the pollers of every grammar, reusing p for each grammar's
	 * map. get with a key that is not in the map returns null.
	 */
	private void test52() {
	    IServerInfo si = rp().getSystemStore().getServerInfo();
	    
	    Map p = si.getSetofPollers();
	    
	    Iterator it2 = p.values().iterator();
	    while (it2.hasNext()) {
	        IPollerConfig pp = (IPollerConfig)it2.next();
	        
	        if (!pp.isEnabled()) {
	        }
	    }
	    IPollerConfig pp = (IPollerConfig)p.get("resend");
	    
	    Map mm = rp().getOperationStore().getCompleteSetOfGrammars();
	    
	    Iterator it = mm.values().iterator();
	    while (it.hasNext()) {
	        IProtocolGrammar g = (IProtocolGrammar)it.next();
	        p = g.getSetofPollers();
	        
	        System.out.println("PROTOCOL -----------"+g.getName());

	        Iterator it21 = p.values().iterator();
	        while (it21.hasNext()) {
	            pp = (IPollerConfig)it21.next();
	            
	            if (!pp.isEnabled()) {
	            }
	        }

	    }
	    
	}
	
	
	/**
	 * Reads an operation's ancillary info and properties by path. The cast to IOInfo assumes
	 * getAncillaryInfo returns that type for an operation.
	 */
	private void test51() {
	    
	    IOperationStore os = rp().getOperationStore();

	    IProtocolGrammar pg = os.getGrammarByName("EDI-X12");
	    IOperationInfo oi = (IOperationInfo) pg.getInterfaceComponentByPath("00200/004030/850");

	    IOInfo inf = (IOInfo)pg.getAncillaryInfo(oi);
	    

	    Map m = oi.getProperties();
	    

	    boolean b = inf.isNotify();
	    
	    inf.getResponseTimeout();
	    inf.getOutputParamInfos();
	    inf.getInputParamInfos();
	    
	    

	    
	    int i = 0;
	}

	/**
	 * Locks two profiles and applies, then locks them again and applies again, so the second
	 * lockForEdit calls run on items the first apply has already handled.
	 */
	private void test50() {
		IPProfileStore ps = rp().getPProfileStore();
		IParticipant h = (IParticipant)ps.lockForEdit(ps.getProfileByName("me"));
		IParticipant p = (IParticipant)ps.lockForEdit(ps.getProfileByName("ACME"));
		
		rp().apply();
		
		h = (IParticipant)ps.lockForEdit(ps.getProfileByName("me"));
		p = (IParticipant)ps.lockForEdit(ps.getProfileByName("ACME"));
		
		rp().apply();
		
		int i = 0;
	}
	
	/**
	 * After the agreement is locked, it is expected to report locked, its binding to be editable
	 * and its grammar to stay read-only. OK is printed for each of the first two that holds, and
	 * ERROR if the grammar is not read-only.
	 */
	private void test49() {
		IPProfileStore ps = rp().getPProfileStore();
		IParticipant h = ps.getProfileByName("me");
		IParticipant p = ps.getProfileByName("ACME");
		
		IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants(h, p);

		ba = (IBizAgreement)ps.lockForEdit(ba);
		
		IProtocolBinding pb = ba.getBindingByName("RosettaNet");
		IProtocolGrammar g = pb.getGrammar();
		
		// test locking
		if (ba.isLocked()) {
		    System.out.println("OK");
		}
		
		if (!pb.isReadOnly()) {
		    System.out.println("OK");
		}
		
		if (!g.isReadOnly()) {
		    System.out.println("ERROR !!!!!!!!!!");
		}
		
		rp().queryListOfItemsLocked();
		
		int n = 0;
	}
	
	
	/**
	 * Reads the key list and the default key of the server's DMZ info.
	 */
	private void test48() {
	    
	    rp().getSystemStore().getServerInfo().getDmzInfo().getKeys();
	    rp().getSystemStore().getServerInfo().getDmzInfo().getDefaultKey();
	    
	}

	
	/**
	 * Prints detailed descriptions for each grammar: its ancillary info, its baseline and
	 * miscellaneous private-process message infos, and, for the grammar named in the code, one
	 * operation's ancillary info. m is reassigned inside the loop, but the outer iterator was
	 * created from the grammar map beforehand and keeps walking it.
	 */
	private void test47() {
	    IOperationStore os = rp().getOperationStore();

	    Map m = os.getCompleteSetOfGrammars();
	    Iterator it = m.values().iterator();
	    while (it.hasNext()) {
	        IProtocolGrammar pg = (IProtocolGrammar)it.next();

	        System.out.println("**************************** "+pg.getName()+" ********************");
	        OmAncillaryOInfo anc = (OmAncillaryOInfo)pg.getAncillaryInfo();
	        
	        System.out.println(anc.toDetailedString());
	        
	        System.out.println("********* BASLINE ********************");
	        m = pg.getPrivProcBaselineMsgInfos();
	        Iterator it2 = m.values().iterator();
	        while (it2.hasNext()) {
	            OmPrivProcMessageInfo mi = (OmPrivProcMessageInfo)it2.next();
	            
	            System.out.println(mi.toDetailedString());
	            
	        }
	        System.out.println("+++++++++++++++++");
	        System.out.println("********* MISC ********************");
	        m = pg.getPrivProcMsgInfos();
	        Iterator it21 = m.values().iterator();
	        while (it21.hasNext()) {
	            OmPrivProcMessageInfo mi = (OmPrivProcMessageInfo)it21.next();
	            
	            System.out.println(mi.toDetailedString());
	            
	        }
	        System.out.println("+++++++++++++++++");

	        if ("RosettaNet".equals(pg.getName())) {
	            
	            IOperationInfo oi = (IOperationInfo) pg.getInterfaceComponentByPath("3/A/3A4/1.4/Create Purchase Order");
	            OmOInfo o = (OmOInfo)pg.getAncillaryInfo(oi);
	            
	            System.out.println(o.toDetailedString());
	        }
	        System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
	    }
	    
	    
	    int i = 0;
	}
	

	

	/**
	 * Reads the schema bytes of seven grammars by name. A name with no grammar gives null, and the
	 * next call then throws NullPointerException.
	 */
	private void test46() {
	    
		IOperationStore os = rp().getOperationStore();

		IProtocolGrammar pg = os.getGrammarByName("EDI-X12");
		byte [] b = pg.getAeSchemaBytes();

		pg = os.getGrammarByName("EDI-TEXT");
		b = pg.getAeSchemaBytes();
		
		pg = os.getGrammarByName("EDI-Gateway");
		b = pg.getAeSchemaBytes();
		
		pg = os.getGrammarByName("EDI-EDIFACT");
		b = pg.getAeSchemaBytes();
		
		pg = os.getGrammarByName("EDI-TRADACOMS");
		b = pg.getAeSchemaBytes();
		
		
		

		
		pg = os.getGrammarByName("RosettaNet");
		b = pg.getAeSchemaBytes();
		
		pg = os.getGrammarByName("SOAP");
		b = pg.getAeSchemaBytes();
		
		
	    
	    
	}
	
	
	/**
	 * Reads the three private-process message info maps of one grammar.
	 */
	private void test45() {
	    IOperationStore os = rp().getOperationStore();
	    
	    IProtocolGrammar g = os.getGrammarByName("RosettaNet");

	    Map m = g.getPrivProcMsgInfos();
	    
	    m = g.getPrivProcBaselineMsgInfos();

	    
	    m = g.getPrivProcMiscMsgInfos();
	    
	    int i = 0;
	}
	
	
	/**
	 * Lists the profiles that use the domain type found by name.
	 */
	private void test44() {
	    IPProfileStore ps = rp().getPProfileStore();

	    
	    IDomainType dom = ps.getDomainTypeCatalog().getDomainTypeByName("DUNS");
	    Map m = rp().getPProfileStore().getProfilesUsing(dom);
	    
	}
	
	
	/**
	 * Queries the FTP poller configurations for one protocol through the anonymous reader.
	 */
	private void test43() {
	    
	    rp().getAnonymousReader().getListOfFtpPollerConfigs("RosettaNet");
	    
	}
	
	
	/**
	 * The host view's inbound FTP transport is cast to OmFtpTransport, which throws
	 * ClassCastException for another implementation.
	 */
	private void test42() {
	    IPProfileStore ps = rp().getPProfileStore();
	    IParticipant p = ps.getProfileByName("ACME");
	    IParticipant h = ps.getProfileByName("me");

	    IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants(h, p);
	    IProtocolBinding pb = ba.getBindingByName("RosettaNet");
	    IProtocolBindingView bv = pb.getView(h);

	    OmFtpTransport c3 = (OmFtpTransport)bv.getInboundTransportByType(BCTransportType.FTP);
	    
	    int i = 0;
	}
	
	
	/**
	 * Reads the schedule info from the partner's enabled protocol and then from the host view of
	 * the binding, so the two levels can be compared.
	 */
	private void test41() {
	    
	    IPProfileStore ps = rp().getPProfileStore();
	    IParticipant h = ps.getProfileByName("Company2");
	    IParticipant p = ps.getProfileByName("EDI50-Test");
	    IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants(h, p);
	    IEnabledProtocol ep = p.getEnabledProtocolByName("EDI-X12");
	    OmSchdTransmissionsInfo si = (OmSchdTransmissionsInfo)ep.getSchdTransmissionsInfo();

	    IProtocolBinding pb = ba.getBindingByName("EDI-X12");
	    IProtocolBindingView v = pb.getView(h);
	    
	    si = (OmSchdTransmissionsInfo)v.getSchdTransmissionsInfo();
	    
	    int i = 0;
	    
	}
	
	/**
	 * Locks the server info in m_repo and waits five seconds, then has a second session under
	 * another context try the same lock. The failure is printed, and the second session is closed
	 * in finally.
	 */
	private void test40() throws Exception {
        ISystemStore ss = rp().getSystemStore();
	    ss.lockForEdit(ss.getServerInfo());
	    
	    Thread.sleep(5000);
	    
	    DbRepository repo = (DbRepository)ConfigurationRepository.dft().openForEdit(UACFactory.dft().createContext("loser"));

	    try {
		    repo.getSystemStore().lockForEdit(repo.getSystemStore().getServerInfo());
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	    finally {
		    repo.close();
	    }
	    
	}
	
	/**
	 * Reads the alerter polling interval and walks the key store alert infos twice, reading each
	 * one's name and expiry threshold on the first pass.
	 */
	private void test39() {
		
		IServerInfo si = rp().getSystemStore().getServerInfo();

		int n = si.getBcProperties().getAlerterPollingInterval();
		Map m = si.getKeyStoreAlertInfos();

		Iterator it = m.values().iterator();
		while (it.hasNext()) {
			IAlertInfo a = (IAlertInfo)it.next();
			String s = a.getName();

			if ("Keys".equals(s)) {
			}

			if ("CSR".equals(s)) {
			}
			
			if ("Certificate Authority".equals(s)) {
			}
			
			if ("Leaf Certificate".equals(s)) {
			}

			a.getExpiryThreshold();
		}
		
		m = si.getKeyStoreAlertInfos();
		Iterator it1 = m.values().iterator();
		while (it1.hasNext()) {
			IAlertInfo a = (IAlertInfo)it1.next();
			a.getName();
		}
	}

	/**
	 * Reads the enabled flag and polling interval of six server background tasks from the server
	 * properties.
	 */
	private void test38() {
		
		ISystemStore ss = rp().getSystemStore();
		IServerInfo si = ss.getServerInfo();
        boolean b = si.getBcProperties().isAlerterEnabled();
        int n = si.getBcProperties().getAlerterPollingInterval();

        b = si.getBcProperties().isHibernationEnabled();
        n = si.getBcProperties().getHibernationPollingInterval();

        b = si.getBcProperties().isMDNEnabled();
        n = si.getBcProperties().getMDNPollingInterval();

        b = si.getBcProperties().isResendEnabled();
        n = si.getBcProperties().getResendPollingInterval();

        b = si.getBcProperties().isTaskSchedulerEnabled();
        n = si.getBcProperties().getTaskSchedulerPollingInterval();

        b = si.getBcProperties().isTxTerminateEnabled();
        n = si.getBcProperties().getTxTerminatePollingInterval();

        
        
	}

	
	
	/**
	 * Sets a default value on one server property definition, applies, reconnects read-only and
	 * prints the stored form of the definitions. The cast assumes the properties object is an
	 * OmServerPropsDefs.
	 */
	private void test37() {
	    
	    ISystemStore ss = rp().getSystemStore();
	    IServerInfo si = (IServerInfo)ss.lockForEdit(ss.getServerInfo());
	    
	    OmServerPropsDefs d = (OmServerPropsDefs)si.getBcProperties();
	    d.getPropertyByName("bc.alerter.email").setDefaultValue("alerts@mail.example");

	    rp().apply();
	    
	    connectRO();
	    
	    ss = rp().getSystemStore();
	    si = ss.getServerInfo();
	    d = (OmServerPropsDefs)si.getBcProperties();
	    
	    System.out.println(d.toStore());
	    
	    
	    
	    int i = 0;

	}
	
	/**
	 * Prints the channel info used by the business message handler toward the private process, for
	 * two transport types.
	 */
	private void test36() {
	    IInterCommInfo ici = rp().getSystemStore().getServerInfo().getIntercomponentsInfo();
	    
	    IChannelInfo ci = ici.getBmhOutToPrivProc(BCTransportType.TIBRV);
	    
	    System.out.println(ci.toDetailedString());
	    
	    ci = ici.getBmhOutToPrivProc(BCTransportType.JMS);
	    
	    System.out.println(ci.toDetailedString() );
	    

	    int n=0;
	    

	}

	/**
	 * Reads settings around one agreement between the default host and a partner: the partner's
	 * FILE transport and its scripts file, the host view's primary transport as SMTP, the default
	 * domain ids of both enabled protocols, each view's domain identity, and email moniker lookups
	 * using the partner's moniker string.
	 */
	private void test35() {

		IPProfileStore ps = rp().getPProfileStore();
		
		IParticipant h = ps.getDefaultHost();
		IParticipant p = ps.getProfileByName("TP1");
		

		IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants(h, p);
		
		IProtocolBinding pb = ba.getBindingByName("EDI-X12");
		
		IProtocolBindingView bv = pb.getView(h);
		
		IFileTransport ft = (IFileTransport) p.getEnabledProtocolByName("EDI-X12").getTransportByName("FILE");
		// The host view's primary transport is cast to ISmtpTransport, which throws
		// ClassCastException if another transport type is primary.
		ISmtpTransport pt = (ISmtpTransport)bv.getPrimaryTransport();
		
		IUploadedFile u = ft.getScriptsFile();
		
		IEnabledProtocol eph = h.getEnabledProtocolByName("EDI-X12");
		IEnabledProtocol epp = p.getEnabledProtocolByName("EDI-X12");
		


		IDomainId id= eph.getDefaultDomainId();

		
		id = epp.getDefaultDomainId();

		
		id = bv.getDomainIdentity();
		
		bv = pb.getView(p);
		
		id= bv.getDomainIdentity();
		
		String s= epp.getInboundEmailMonikersAsString();
		rp().getAnonymousReader().getProtocolFromEmailMoniker(s);
		rp().getAnonymousReader().getParticipantFromEmailMoniker(s);
		
		
		int i = 0;
		
	}
	
	/**
	 * Loads a DDL script file into a database reached by the given driver, URL and user.
	 */
	private void test34() throws Exception {
	    
		DDLUtil.loadDDL("tibcosoftwareinc.jdbc.oracle.OracleDriver", 
				"jdbc:tibcosoftwareinc:oracle://db1.example:1521;SID=DB1", "bcmigsoap", "changeme", new File (
						"C:/Tibco/Dev/ActiveExchange/bcs-dev/src/com/tibco/ax/fw/db/ddl/Oracle-tibcobc-rt.sql"));
	    
	    
	    int i = 0;
	}
	
	
	/**
	 * Reads the request and response actions of one operation and compares what three accessors
	 * return: the action type name from the action, the name from its action type, and the action
	 * code.
	 */
	private void test33() {

	    IOperationStore os = rp().getOperationStore();
	    IProtocolGrammar g = os.getGrammarByName("RosettaNet");
	    IOperationInfo oi = (IOperationInfo) g.getInterfaceComponentByPath("3/A/3A4/1.4/Create Purchase Order");
	    
	    IActionInfo req = oi.getActionByType("request");
	    IActionInfo res = oi.getActionByType("response");
	    
		String s1 = req.getActionTypeName();
	    String s2 = res.getActionTypeName();
	    
	    s1 = req.getActionType().getName();
	    s2 = res.getActionType().getName();
	    
	    s1 = req.getActionCode();
	    s2 = res.getActionCode();
	    
	    int i = 0;
	    
	}
	
	/**
	 * Resolves the same binding two ways: by AS2 identifiers with a protocol name, and by the same
	 * identifiers with an email hint. A line is printed if the binding or either participant in
	 * the filled arrays differs by OID string. ObjectUtils.equals treats two nulls as equal, while
	 * a null binding or array entry throws NullPointerException before the comparison.
	 */
	private void test32() {
	    IConfigReader rdr = rp().getAnonymousReader();
	    IParticipant[] out1 = new IParticipant[2];
	    IParticipant[] out2 = new IParticipant[2];

	    String as2To = "MYID";
	    String as2From = "ACMEID";
	    
	    Object o = rdr.getDefaultHost();
	    o = rdr.getProtocolFromEmailMoniker("rn@host.com");
	    o = rdr.getParticipantFromEmailMoniker("rn@host.com");
	    o = rdr.getParticipantFromEmailMoniker("rn@partner.com");
	    
	    IProtocolBinding pb1 = rdr.getProtocolBinding(as2To, as2From, "RosettaNet", out1);
	    IProtocolBinding pb2 = rdr.getProtocolBindingViaEmailHint(as2To, as2From, "rn@partner.com", out2);

	    if (!ObjectUtils.equals(pb1.getOidAsString(), pb2.getOidAsString())) {
	        System.out.println("you should not see this line");
	    }
	    if (!ObjectUtils.equals(out1[0].getOidAsString(), out2[0].getOidAsString())) {
	        System.out.println("you should not see this line");
	    }
	    if (!ObjectUtils.equals(out1[1].getOidAsString(), out2[1].getOidAsString())) {
	        System.out.println("you should not see this line");
	    }

	    int n=0;
	}
	
	/**
	 * Reads the DMZ's FTP, HTTP and SMTP proxies, then the preferred proxy of the host view's
	 * primary transport and the partner's preferred HTTP proxy.
	 */
	private void test31() {
	    
	    
	    IServerInfo si = rp().getSystemStore().getServerInfo();
	    
	    IDmzInfo dmz = si.getDmzInfo();
	    
	    IProxyInfo pi = dmz.getFtpProxy();
	    
	    pi = dmz.getHttpProxy();
	    pi = dmz.getSmtpProxy();
	    

	    IPProfileStore ps = rp().getPProfileStore();
	    IParticipant p = ps.getProfileByName("ACME");
	    IParticipant h = ps.getProfileByName("me");

	    IChannelInfo ci = null;
	    
	    IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants(h, p);
	    IProtocolBindingView bv = ba.getBindingByName("RosettaNet").getView(h);
	    ci = bv.getPrimaryTransport();
	    pi = ci.getPreferredProxy();
	    pi = p.getPreferredHttpProxy();

	    

	    int n=0;
	    
	    
	}
	
	
	
	/**
	 * Marks profile p for deletion and adds a new partner with the same name in the same session,
	 * before one apply.
	 */
	private void test30() {
		createPs();
		IPProfileStore ps = rp().getPProfileStore();
		ps.getProfileByName("h");
		IParticipant p = ps.getProfileByName("p");
		
		ps.lockForDelete(p);
		ps.addPartnerProfile("p");
		rp().apply();
		
		int i = 0;
	}
	
	/**
	 * Calls the catalog read methods around adding a second partner, an agreement with it and a
	 * binding. No apply is called here.
	 */
	private void test29() {
		createPs();
		IOperationStore os = rp().getOperationStore();
		IPProfileStore ps = rp().getPProfileStore();
		ps.getDefaultHost();
		ps.getHostProfiles();
		ps.getPartnerProfiles();
		IParticipant h = ps.getProfileByName("h");
		IParticipant p = ps.getProfileByName("p");

		
		IParticipant p2 = ps.addPartnerProfile("p2");
		
		
		
		ps.getPartnerProfiles();
		
		
		ps.getBizAgreementCatalog().getAgreements();
		ps.getBizAgreementCatalog().getAgreementByParticipants(h, p);
		ps.getBizAgreementCatalog().getAgreementsWith(h);
		IBizAgreement ba2 = ps.getBizAgreementCatalog().addAgreement(h, p2);
		
		ba2.getBindings();
		ba2.addBinding(os.getGrammarByName("EDI-X12"));
		ba2.getBindings();

		ps.getBizAgreementCatalog().getAgreementsWith(h);
		
		int i = 0;
	}
	
	/**
	 * Walks every plugin and each of its grammars by key and reads the interfaces of each grammar.
	 */
	private void test28() {
	    
	    IOperationStore os = rp().getOperationStore();
	    
	    Map ps = os.getPlugins();
	    Iterator it = ps.keySet().iterator();
	    while (it.hasNext()) {
	        String k = (String)it.next();
	        IPluginInfo pi = (IPluginInfo)ps.get(k);
	        
	        Map m = pi.getGrammars();
	        Iterator it2 = m.keySet().iterator();
	        while (it2.hasNext()) {
	            IProtocolGrammar g = (IProtocolGrammar)m.get(it2.next());
	            g.getInterfaces();
	        }
	    }
	}
	/**
	 * Parses a local XML file against the schema of an operation's request action. s stays null on
	 * success and takes the nested exception's message when XMLException is thrown.
	 */
	private void test27() throws Exception {

	    IOperationStore os = rp().getOperationStore();
	 
	    IProtocolGrammar g = os.getGrammarByName("EZComm");
	    IOperationInfo oi = (IOperationInfo) g.getInterfaceComponentByPath("BC/Notify");
	    IActionInfo ai = oi.getRequestAction();
	    
	    String s = ai.getXMLDocType();
	    
	    IUploadedFile u = ai.getXMLSchema();

	    s = null;
	    try {
	        {
	            BCXmlBuilder xml = new BCXmlBuilder(new FileInputStream("c:/temp/3a4.xml"), System.out, u);
		        
		        xml.parse();
	        }
	        
	    }
	    catch (XMLException e) {
	        s = e.mSubException.getMessage();
	        
	        
	    }
	    
	    if (s!= null) {
	        System.out.println(s);
	    }
	    
	    int i = 0;
	}
	
	/**
	 * Enumerated objects are fetched through m_repo only for property definitions that report
	 * having them.
	 */
	private void test26() throws Exception {
	    IOperationStore os = m_repo.getOperationStore();
	    IProtocolGrammar g = os.getGrammarByName("RosettaNet");
	    
	    ITransactionTypeMeta t = g.getTransactionTypesMeta().getTransactionByName("requestResponse");
	    
	    IActionTypeMeta a = t.getActionByName("request");

	    IPropertyDefinition pd1 = a.getPropertyByName("Action.FromRoleClassificationCode");
	    IPropertyDefinition pd2 = a.getPropertyByName("Action.FromBusinessServiceCode");

	    if (pd1.hasEnumeratedObjects()) {
	        
	        pd1.getEnumeratedObjects(m_repo);
	    }
	    
	    if (pd2.hasEnumeratedObjects()) {
	        
	        pd2.getEnumeratedObjects(m_repo);
	    }
	    
	    
	    int i = 0;
	}
	
	/**
	 * Lists the key store credentials of two types.
	 */
	private void test25() {
	    
	    rp().getKeyStore().getCredentialsByType(BCCredentialType.CERTIFICATE);
	    rp().getKeyStore().getCredentialsByType(BCCredentialType.PRIVATEKEY);


	    int i = 0;
	}

	/**
	 * testInstall returns a Boolean that is unboxed by the negation, so a null result throws
	 * NullPointerException. initDB runs only when no install is found.
	 */
	private void test24() throws Exception {
	    String driver = "tibcosoftwareinc.jdbc.sqlserver.SQLServerDriver";
        String url = "jdbc:tibcosoftwareinc:sqlserver://localhost:1433";
	    String u = "tibco";			// user
	    String p = "changeme";			// password
	    
	    
		Boolean exists = DbDdlUtil.testInstall(driver, url, u, p);
	    String installname = "MyBC50";
	    int major = 5;
	    int minor = 0;
	    int patch = 0;
	    if (!exists) {
			DbDdlUtil.initDB(driver, url, u, p);
	    }
	    
	    
	    int i = 0;
	    
	}
	/**
	 * Asks the tracer factory whether debug output is on.
	 */
	private void test23() {
	    TracerFactory.dft().isDebug();

	}
	/**
	 * Asks the anonymous reader which protocol an outbound file poller directory pattern belongs
	 * to.
	 */
	private void test22() {

	    IConfigReader rdr = rp().getAnonymousReader();
	    Object o = rdr.getProtocolFromOBFilePollerDir("C:/Sources/ActiveExchange/bcs-dev/dev-testbench/runtime/tester/outbound/transports/file/*.xml");
	    int i =0;
	}

	/**
	 * Adds a role to the catalog and applies.
	 */
	private void test21() {
		IPProfileStore ps = rp().getPProfileStore();
		ps.getRoleCatalog().addRole("POO-BOO");
		rp().apply();
		int i =0;
	}
	
	/**
	 * Reads the schedule info from the partner's enabled protocol and then from the host view, as
	 * in test41 but with the default host.
	 */
	private void test20() {
		IPProfileStore ps = rp().getPProfileStore();
		IParticipant h = ps.getDefaultHost();
		IParticipant p = ps.getProfileByName("TP1");
		IEnabledProtocol eph = h.getEnabledProtocolByName("EDI-X12");
		IEnabledProtocol epp = p.getEnabledProtocolByName("EDI-X12");
		OmSchdTransmissionsInfo si = (OmSchdTransmissionsInfo) epp.getSchdTransmissionsInfo();
		
		
		IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants(h, p);
				
		IProtocolBinding pb = ba.getBindingByName("EDI-X12");
		
		IProtocolBindingView hv = pb.getView(h);
		
		si = (OmSchdTransmissionsInfo) hv.getSchdTransmissionsInfo();
		int i =0;
		
	}
	
	
	/**
	 * The host view's primary transport is cast to IFtpTransport before its password is read.
	 */
	private void test19() {
		
		IPProfileStore ps = rp().getPProfileStore();
		IParticipant h = ps.getDefaultHost();
		IParticipant p = ps.getProfileByName("TP1");

		IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants(h, p);
		
		IProtocolBinding pb = ba.getBindingByName("EDI-X12");
		
		IProtocolBindingView vh = pb.getView(h);
		IProtocolBindingView vp = pb.getView(p);

		
		IFtpTransport dt = (IFtpTransport)vh.getPrimaryTransport();
		
		vh.getDomainIdentity();

		String pp = dt.getPassword();
		
		IEnabledProtocol eph = h.getEnabledProtocolByName("EDI-X12");
		IEnabledProtocol epp = p.getEnabledProtocolByName("EDI-X12");

		
		int i = 0;
		
		
	}
	
	
	/**
	 * Walks the subdirectories of one interface directory, printing the PIPName property where it
	 * is present and, for leaf directories, the name, id and path of each operation.
	 */
	private void test18() {
	    
	    
	    IConfigReader rdr = rp().getReader("RosettaNet");
	    
	    IInterfaceDir dir = rdr.getInterfaceDirByPath("3/A/3A4");
	    Iterator it = dir.getDirs().values().iterator();
	    
	    while (it.hasNext()) {
	        IInterfaceDir d = (IInterfaceDir)it.next();
	        
	        
	        IPropertyValue pv = (IPropertyValue)d.getProperties().get("PIPName");

	        if (pv != null) {
		        String s = (String)pv.getValue();
		        
		        System.out.println("pipname= "+s);
	        }
	        
	        if (d.isLeaf()) {
		        Iterator it2 = d.getOperations().values().iterator();
		        while (it2.hasNext()) {
		            IOperationInfo oi = (IOperationInfo)it2.next();
		            System.out.println("name="+oi.getOperationName());
		            System.out.println("opid="+oi.getOperationId());
		            System.out.println("path="+oi.getPath());
		        }
	            
	            
	        }
	        
	    }
	    
	    
	    int  i = 0;
	}
	
	/**
	 * Reads three JDBC infos through the anonymous reader, then the directory watched by one
	 * grammar's outbound file poller.
	 */
	private void test17() {
		IConfigReader rdr = rp().getAnonymousReader();
		
		IJdbcInfo j;
		
		j = rdr.getRuntimeJdbcInfo();
		j = rdr.getAuditJdbcInfo();
		j = rdr.getNRJdbcInfo();
		
		IOperationStore os = rp().getOperationStore();
		
		IProtocolGrammar pg = os.getGrammarByName("RosettaNet");
		
		IFileTransport x = pg.getOutboundFilePoller();
		
		
		
		String s = x.getDirToMonitor();
		
		int i = 0;
		
	}

	private void test16() {
	    
	    IConfigReader rdr = rp().getReader("RosettaNet");
	    
	    Object o = rdr.getProtocolFromEmailMoniker("rn@partner.com");
	    
	    o = rdr.getProtocolFromEmailMoniker("rn@host.com");
	    
	    o = rdr.getParticipantFromEmailMoniker("rn@partner.com");
	    
	    o = rdr.getParticipantFromEmailMoniker("rn@host.com");

	}

	
	
	/**
	 * Adds an operation to invoke on the host view and applies, then tries to add it again, adds a
	 * second operation and applies. Finally, fresh lookups check that the view holds two
	 * operations.
	 */
	private void test15() {
		createPs();
		
		IOperationStore os = rp().getOperationStore();
		IProtocolGrammar g = os.getGrammarByName("RosettaNet");
		IPProfileStore ps = rp().getPProfileStore();

		IParticipant h = ps.getProfileByName("h");
		IParticipant p = ps.getProfileByName("p");
		
		h = (IParticipant)ps.lockForEdit(h);
		IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants(h, p);
		ba = (IBizAgreement)ps.lockForEdit(ba);
		

		IProtocolBinding pb = ba.getBindingByName("RosettaNet");
		IProtocolBindingView pbv = pb.getView(h);
		
		IOperationInfo oi;
		IOperationBinding ob;
		oi = g.getOperationByPath("3/A/3A4/1.4/Create Purchase Order");
		ob = pbv.addOperationToInvoke(oi);
		ob.setDescription("XXX");
		
		rp().apply();
		
		try {
		    // The repeated add of the same operation is wrapped in try, so a rejection does not
		    // end the scenario.
		    pbv.addOperationToInvoke(oi);
		}
		catch (Exception e) {
		    int i = 0;
		}
		
		oi = g.getOperationByPath("3/A/3A4/2.0/Request Purchase Order");
		ob = pbv.addOperationToInvoke(oi);
		ob.setDescription("ZZZ");
		rp().apply();

		h = ps.getProfileByName("h");
		ba = ps.getBizAgreementCatalog().getAgreementByParticipants(h, p);
		
		pb = ba.getBindingByName("RosettaNet");

		pbv = pb.getView(h);
		Map m = pbv.getAllOperations();
		
		// The count is checked against the two distinct operations added; the message is printed
		// when it differs.
		if (m.size() != 2)
			System.out.println("Oopssss");

		
		int i = 0;
	}
	
	
	/**
	 * Lists all operations of the host view and of the partner view of the same binding.
	 */
	private void test14() {
		
		IPProfileStore ps = rp().getPProfileStore();
		
		IParticipant h = ps.getProfileByName("h");
		IParticipant p = ps.getProfileByName("p");

		IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants(h, p);
		
		IProtocolBinding pb = ba.getBindingByName("RosettaNet");
		
		IProtocolBindingView pbv = pb.getView(h);

		pbv.getAllOperations();
		
		pbv = pb.getView(p);

		Map m = pbv.getAllOperations();
		
		
		int i = 0;
	}
	
	
	/**
	 * Creates a host and a partner, enables the protocol on the partner and applies. It then adds
	 * an agreement and a binding and lists two operations to invoke on each side before a second
	 * apply.
	 */
	private void test13() {
		
		IPProfileStore ps = rp().getPProfileStore();
		
		IParticipant h = ps.addHostProfile("h");
		IParticipant p = ps.addPartnerProfile("p");
		
		IProtocolGrammar g = rp().getOperationStore().getGrammarByName("RosettaNet");
		p.addEnabledProtocol(g);
		rp().apply();
		
		IBizAgreement ba = ps.getBizAgreementCatalog().addAgreement(h, p);
		
		IProtocolBinding pb = ba.addBinding(g);
		IProtocolBindingView pbv = pb.getView(h);

		IOperationInfo oi;
		
		oi = g.getOperationByPath("0/A/0A1/V02.00.00/Distribute Notification of Failure");
		pbv.addOperationToInvoke(oi);
		
		
		oi = g.getOperationByPath("3/A/3A4/1.4/Create Purchase Order");
		pbv.addOperationToInvoke(oi);
		
		pbv = pb.getView(p);
		oi = g.getOperationByPath("3/A/3A7/1.3/Notify of Purchase Order Acceptance");
		pbv.addOperationToInvoke(oi);
		
		oi = g.getOperationByPath("3/A/3A4/V02.00.00/Request Purchase Order");
		pbv.addOperationToInvoke(oi);
		
		rp().apply();
			
		int i = 0;
	}
	
	/**
	 * Reads the encryption and signing algorithms of the host view's outbound and inbound doc
	 * exchanges.
	 */
	private void test12() {
		IPProfileStore ps = rp().getPProfileStore();
		IParticipant h = ps.getProfileByName("me");
		IParticipant p = ps.getProfileByName("ACME");

		IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants(h, p);

		IProtocolBinding pb = ba.getBindingByName("RosettaNet");
		
		IProtocolBindingView pbv = pb.getView(h);

		IDocExchange dx = pbv.getOutboundDocExchange();
		
		IEncryptionInfo ei = dx.getEncrypter();
		ISigningInfo si = dx.getSigner();
		String s = ei.getAlgorithm().toString();
		s = si.getAlgorithm().toString();

		dx = pbv.getInboundDocExchange();
		
		ei = dx.getEncrypter();
		si = dx.getSigner();
		s = ei.getAlgorithm().toString();
		s = si.getAlgorithm().toString();

		
		int i = 0;
	}
	
	
	/**
	 * Writes the interface tree of one grammar, from the root path, to standard output.
	 */
	private void test11() {
		IOperationStore os = rp().getOperationStore();
		
		UtilFactory.dft().getInterfaceWriter().write(os, "RosettaNet", "/", System.out);
		
		
	}

	/**
	 * Builds a four-level directory path under the grammar's root with an apply after each level,
	 * adds a request-response operation and renames it, and prints the tree before and after the
	 * final apply. test9 builds the same path with a single apply at the end.
	 */
	private void test10() {
		IOperationStore os = rp().getOperationStore();
		
		Map m = os.getCompleteSetOfGrammars();
		
		IProtocolGrammar g = os.getGrammarByName("RosettaNet");
		g = (IProtocolGrammar)os.lockForEdit(g);

		IInterfaceDir dir = g.getRootDir();
		dir = dir.addDir("3");
		
		rp().apply();

		dir = dir.addDir("A");
		
		rp().apply();

		dir = dir.addDir("3A4");
		
		rp().apply();

		dir = dir.addDir("1.4");
		
		rp().apply();
		
		IOperationInfo oi = dir.addOperation(g.getTransactionTypesMeta().getTransactionByName("requestResponse"));
		oi.rename("Create Purchase Order");
		
		UtilFactory.dft().getInterfaceWriter().write(os, "RosettaNet", "/", System.out);

		rp().apply();
		
		UtilFactory.dft().getInterfaceWriter().write(os, "RosettaNet", "/", System.out);
		
	}

	
	/**
	 * Same directory and operation construction as test10, but every level is added before one
	 * apply.
	 */
	private void test9() {
		IOperationStore os = rp().getOperationStore();
		
		Map m = os.getCompleteSetOfGrammars();
		
		IProtocolGrammar g = os.getGrammarByName("RosettaNet");
		g = (IProtocolGrammar)os.lockForEdit(g);

		IInterfaceDir dir = g.getRootDir();
		dir = dir.addDir("3");
		dir = dir.addDir("A");
		dir = dir.addDir("3A4");
		dir = dir.addDir("1.4");
		
		IOperationInfo oi = dir.addOperation(g.getTransactionTypesMeta().getTransactionByName("requestResponse"));
		oi.rename("Create Purchase Order");
		
		UtilFactory.dft().getInterfaceWriter().write(os, "RosettaNet", "/", System.out);

		rp().apply();
		
		UtilFactory.dft().getInterfaceWriter().write(os, "RosettaNet", "/", System.out);
		
	}
	
	
	/**
	 * Creates a host, a partner and an agreement, then enables every grammar except the one named
	 * EZComm on the partner and adds a binding for each, all before one apply.
	 */
	private void test8() {
		IPProfileStore ps = rp().getPProfileStore();
		IOperationStore os = rp().getOperationStore();
		
		IParticipant h = ps.addHostProfile("h");
		IParticipant p = ps.addPartnerProfile("p");
		
		IBizAgreement ba = ps.getBizAgreementCatalog().addAgreement(h, p);
		
		Map gms = os.getCompleteSetOfGrammars();
		Iterator it = gms.values().iterator();
		while (it.hasNext()) {
			IProtocolGrammar pg = (IProtocolGrammar)it.next();
			if (pg.getName().equals("EZComm"))
				continue;
			p.addEnabledProtocol(pg);
			ba.addBinding(pg);
		}
		
		rp().apply();
	}
	
	/**
	 * Reads the schedule info of the host view in one agreement, then in each agreement the host
	 * has. A missing binding under the grammar name throws NullPointerException.
	 */
	private void test7() {
		IPProfileStore ps = rp().getPProfileStore();
		IParticipant h = ps.getDefaultHost();
		IParticipant p = ps.getProfileByName("TP1");
		
		ps.getBizAgreementCatalog().getAgreementByParticipants(h, p).getBindingByName("EDI-X12").getView(h).getSchdTransmissionsInfo();

		
		Map m = ps.getBizAgreementCatalog().getAgreementsWith(h);
		
		Iterator it = m.values().iterator();
		while (it.hasNext()) {
			IBizAgreement ba = (IBizAgreement)it.next();
			IProtocolBindingView v = ba.getBindingByName("EDI-X12").getView(h);
			
			v.getSchdTransmissionsInfo();
		}

	}
	
	/**
	 * Uses m_repo and the apply helper directly. It creates a partner with location fields and
	 * applies, locks it, adds an agreement whose two parties are the same participant, marks it
	 * valid, binds a grammar taken through its plugin, and applies again.
	 */
	private void test() {
	    
		IPProfileStore ps = m_repo.getPProfileStore();
		IOperationStore os = m_repo.getOperationStore();
		IParticipant p;
		IBizLocation loc;
		IBizAgreement ba;
		
		p = ps.getProfileByName("me");
		p = ps.addPartnerProfile("tester4");
		
		p.setActive(true);
		
		loc = p.getMainLocation();
		loc.setAddr1("1");
		loc.setCity("a");
		loc.setZip("2");
		loc.setCountry("c");
		loc.setEmail("e");
		loc.setPhone("w");
		loc.setState("z");
		loc.setFax("s");
		
		apply();
		
		p = (IParticipant)ps.lockForEdit(ps.getProfileByName("tester4"));
		
		ba = ps.getBizAgreementCatalog().addAgreement(p, p);
		
		ba.setValid(true);
		
		ba.addBinding(os.getPluginByName("EZComm").getGrammarByName("EZComm"));
		
		apply();

		int i = 0;
		
	}

	private void test3() throws Exception {
	    
	}

	
	/**
	 * Reads the schedule of the default host's enabled protocol, then changes it: window, two
	 * weekdays, today's date, frequency, threshold, and start and end times, followed by one apply
	 * on m_repo.
	 */
	private void test4() throws Exception {
		IPProfileStore ps = m_repo.getPProfileStore();
		IParticipant h = ps.getDefaultHost();

		IEnabledProtocol ep = h.getEnabledProtocolByName("EDI-X12");
		
		ISchdTransmissionsInfo si = ep.getSchdTransmissionsInfo();
		
		Object o = si.getTransmissionWindow();
		o = si.getDaysOfWeekScheduled();
		o = si.getFrequency();
		int i = si.getEndTime();
		i = si.getStartTime();
		o = si.getSpecificDatesScheduled();
		i = si.getMaxTransThreshold();
		
		si.setTransmissionWindow(BCSchdTxConstant.DAYOFWEEK);
		
		si.addDayOfWeekToSchedule(BCSchdTxConstant.WEDNESDAY);
		si.addDayOfWeekToSchedule(BCSchdTxConstant.FRIDAY);
		
		si.addSpecificDateToSchedule(new Date());
		
		si.setFrequency(BCSchdTxConstant.E8_HR);
		si.setMaxTransThreshold(9999);
		si.setStartTime(99);
		si.setEndTime(666);
		
		m_repo.apply();
	}
	
	/**
	 * Checks object identity: the grammar obtained from the plugin and from the store must be the
	 * same reference both before and after lockForEdit. Each mismatch throws Exception with the
	 * message Error. Identity is tested with !=, so equal but distinct objects fail.
	 */
	private void test5() throws Exception {
		
		IOperationStore os = rp().getOperationStore();
		
		os.getPlugins();
		Map gms = os.getCompleteSetOfGrammars();
		
		// checks
		
		IPluginInfo pi = os.getPluginByName("EDI");
		
		IProtocolGrammar gm0 = pi.getGrammarByName("EDI-X12");
		IProtocolGrammar gm2 = os.getGrammarByName("EDI-X12");
		if (gm0 != gm2)
			throw new Exception ("Error");
		gm2 = (IProtocolGrammar)os.lockForEdit(gm0);

		gm0 = pi.getGrammarByName("EDI-X12");
		if (gm0 != gm2)
			throw new Exception ("Error");
		gm0 = os.getGrammarByName("EDI-X12");
		if (gm0 != gm2)
			throw new Exception ("Error");
		
		gms = os.getCompleteSetOfGrammars();
		
		int i = 0;
	}
	
	/**
	 * Marks a grammar for deletion in the operation store and applies.
	 */
	private void test6() throws Exception {
	    
		IOperationStore os = rp().getOperationStore();

		IProtocolGrammar g = os.getGrammarByName("tibXML");
		os.lockForDelete(g);
		rp().apply();
	}
	
	/**
	 * Creates an active partner profile with placeholder location fields and applies. Any
	 * exception is printed and not rethrown, so callers go on even when creation fails.
	 */
	static void createProfile(String name, IRepository repoEditable) {
		
		try {
			IPProfileStore ppStore = repoEditable.getPProfileStore();  
			IParticipant intelPP = ppStore.addPartnerProfile(name);
			intelPP.setActive(true);
			intelPP.setFlavor(BCParticipantCategory.PARTNER);
			
			IBizLocation main = intelPP.getMainLocation();
			main.setAddr1("1");
			main.setCity("a");
			main.setZip("2");
			main.setCountry("c");
			main.setEmail("e");
			main.setPhone("w");
			main.setState("z");
			main.setFax("s");

			repoEditable.apply();
			int i = 0;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Adds an agreement between two existing profiles with only the first one locked, marks it
	 * valid, and adds a binding for grammar std taken from the plugin whose name BCUtils.gm2plugin
	 * derives from std.
	 */
	static void _createBizAgreement(String name1, String name2, String std, IRepository repoEditable) {
		
		try {
			IPProfileStore ppStore = repoEditable.getPProfileStore(); 
			IParticipant intelPP1 = ppStore.getProfileByName(name1);
			IParticipant intelPP2 = ppStore.getProfileByName(name2);
			
			intelPP1 = (IParticipant)ppStore.lockForEdit(intelPP1);
			
			IBizAgreement agr = ppStore.getBizAgreementCatalog().addAgreement(intelPP1, intelPP2);
			agr.setValid(true);
			
			String pn = BCUtils.gm2plugin(std);
			
			
			IPluginInfo inf = repoEditable.getOperationStore().getPluginByName(pn);
			
			agr.addBinding(inf.getGrammarByName(std));
			
			repoEditable.apply();
			int i = 0;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Enables the grammar on both profiles, each with an inbound email moniker, and links them by
	 * an agreement with a binding. The first profile is locked, edited and applied on its own,
	 * then looked up again; the second profile's protocol, the agreement and the binding go into a
	 * second apply.
	 */
	static void createBizAgreement(String name1, String name2, String std, IRepository repoEditable) {
		
		try {
			IPProfileStore ppStore = repoEditable.getPProfileStore();  
			IParticipant intelPP1 = ppStore.getProfileByName(name1);
			IParticipant intelPP2 = ppStore.getProfileByName(name2);
			
			String pn = BCUtils.gm2plugin(std);
			
			IPluginInfo inf = repoEditable.getOperationStore().getPluginByName(pn);
			IProtocolGrammar grm = inf.getGrammarByName(std);
			
			
			intelPP1 = (IParticipant)ppStore.lockForEdit(intelPP1);
			
			IEnabledProtocol ep = intelPP1.addEnabledProtocol(grm);
			
			ep.setInboundEmailMonikers("xxx@CorpOne.example");

			repoEditable.apply();
			
			intelPP1 = ppStore.getProfileByName(name1);
			
			intelPP2 = (IParticipant)ppStore.lockForEdit(intelPP2);
			
			ep = intelPP2.addEnabledProtocol(grm);

			ep.setInboundEmailMonikers("yyy@CorpTwo.example");
			IBizAgreement agr = ppStore.getBizAgreementCatalog().addAgreement(intelPP1, intelPP2);
			
			agr.addBinding(inf.getGrammarByName(std));
			
			repoEditable.apply();
			int i = 0;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Locks a profile, removes an enabled protocol by name and applies, printing any exception.
	 */
	static void removeEnabledProtocol(String name, String epName, IRepository repoEditable) {
		
		try {
			
			IPProfileStore ppStore = repoEditable.getPProfileStore();
			IParticipant intelPP = ppStore.getProfileByName(name);
			intelPP = (IParticipant)ppStore.lockForEdit(intelPP);
				
			intelPP.removeEnabledProtocolByName(epName);
			repoEditable.apply();
			
			int i = 0;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Adds a second grammar to an existing pair of profiles. It enables the grammar on the first
	 * profile and applies, then enables it on the second, adds a binding to their existing
	 * agreement and applies again, printing the bindings at the end. If getAgreementByParticipants
	 * returns null, addBinding throws NullPointerException, which the catch prints.
	 */
	static void addAnotherBinding(String name1, String name2, String std, IRepository repoEditable) {
		
		try {
			IPProfileStore ppStore = repoEditable.getPProfileStore(); 
			IParticipant intelPP1 = ppStore.getProfileByName(name1);
			IParticipant intelPP2 = ppStore.getProfileByName(name2);
			
			String pn = BCUtils.gm2plugin(std);
			
			IPluginInfo inf = repoEditable.getOperationStore().getPluginByName(pn);
			IProtocolGrammar grm = inf.getGrammarByName(std);
			
			// Add EP's first and save
			
			intelPP1 = (IParticipant)ppStore.lockForEdit(intelPP1);
			IEnabledProtocol ep1 = intelPP1.addEnabledProtocol(grm);
			repoEditable.apply();
			
			intelPP1 = ppStore.getProfileByName(name1);
			IEnabledProtocol ep2 = null;
			
			intelPP2 = (IParticipant)ppStore.lockForEdit(intelPP2);
			ep2 = intelPP2.addEnabledProtocol(grm);
			
			IBizAgreement agr = ppStore.getBizAgreementCatalog().getAgreementByParticipants(intelPP1, intelPP2);
			
			agr.addBinding(inf.getGrammarByName(std));
			repoEditable.apply();
			
			agr = ppStore.getBizAgreementCatalog().getAgreementByParticipants(intelPP1, intelPP2);
			System.out.println("----------Agreement Protocol Bindings :"+agr.getBindings());
			
			int i = 0;
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	
	/**
	 * Locks the agreement between two profiles and removes the binding named after the grammar,
	 * printing the bindings before and after, then applies.
	 */
	static void removeBinding(String name1, String name2, String std, IRepository repoEditable) {
		
		try {
			IPProfileStore ppStore = repoEditable.getPProfileStore(); 
			IParticipant intelPP1 = ppStore.getProfileByName(name1);
			IParticipant intelPP2 = ppStore.getProfileByName(name2);
			
			String pn = BCUtils.gm2plugin(std);
			
			IPluginInfo inf = repoEditable.getOperationStore().getPluginByName(pn);
			IProtocolGrammar grm = inf.getGrammarByName(std);
			
			
			IBizAgreement agr = ppStore.getBizAgreementCatalog().getAgreementByParticipants(intelPP1, intelPP2);
			agr = (IBizAgreement)ppStore.lockForEdit(agr);
			
			System.out.println("----------Remove Agreements Agreement Protocol Bindings Before..:"+agr.getBindings());
			IProtocolBinding pb = agr.getBindingByName(grm.getName());
			agr.removeBinding(pb);
			System.out.println("----------Remove Agreements Agreement Protocol Bindings After:"+agr.getBindings());
			
			repoEditable.apply();

			int i = 0;
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	
	/**
	 * Edits the monikers of one enabled protocol on an existing profile, then uses the static
	 * helpers in order: two profiles, an agreement with a first grammar, a second binding, removal
	 * of that binding, and one more profile.
	 */
	private void test2(IRepository repoEditable) {
		
		IPProfileStore ps = repoEditable.getPProfileStore(); 
		
		IParticipant pp = ps.getProfileByName("tester5");
		
		pp = (IParticipant)ps.lockForEdit(pp);
		
		
		IEnabledProtocol ep = pp.getEnabledProtocolByName("SOAP");
		
		ep.setInboundEmailMonikers("ARCCHHHH@CCC.COM");
		
		repoEditable.apply();
		
	    
		createProfile("tester4", repoEditable);    
		createProfile("tester5", repoEditable);
		
		
		createBizAgreement("tester4", "tester5", "SOAP", repoEditable);
		addAnotherBinding("tester4", "tester5", "RosettaNet", repoEditable);
		removeBinding("tester4", "tester5", "RosettaNet", repoEditable);
		createProfile("tester6", repoEditable);

	}

	
	/**
	 * Works in its own session under the context "dummy", independent of m_repo. The profiles are
	 * applied first, so the enabled protocol, agreement and binding are added to stored profiles.
	 * The session is closed whether or not the work succeeds.
	 */
	private void createPs() {
	    IRepository rp = null;
	    try {
            rp = ConfigurationRepository.dft().openForEdit(UACFactory.dft().createContext("dummy"));
    		IPProfileStore ps = rp.getPProfileStore();
    		IParticipant h = ps.addHostProfile("h");
    		IParticipant p = ps.addPartnerProfile("p");
    		p.setDescription("this is the original tp desc");
    		rp.apply();
    		
    		IOperationStore os = rp.getOperationStore();
    		IProtocolGrammar g = os.getGrammarByName("EZComm");
    		p.addEnabledProtocol(g);

     		ps.getBizAgreementCatalog().addAgreement(h, p).addBinding(g);
            rp.apply();
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	    finally {
	        if (rp != null) {
	            // A failure in close is printed in its own catch, so it cannot replace an
	            // exception already printed from the body.
	            try { rp.close(); } catch (Exception e) { e.printStackTrace(); }
	        }
	    }
	}
	
	/**
	 * Closes the current session through BCUtils.safeClose and opens a read-only one with a null
	 * context. If open throws, the trace is printed and m_repo keeps the reference to the session
	 * just closed.
	 */
	private void connectRO() {
	    try {
	        BCUtils.safeClose(m_repo);
	        m_repo = (DbRepository)ConfigurationRepository.dft().open(null);
	    }
	    catch (Exception e) {
            e.printStackTrace();
	    }
	    
	}
	
	/**
	 * Same as connectRO, but the new session is opened for edit under the context testuser, so
	 * scenarios can lock and apply after calling it.
	 */
	private void connectRW() {
	    try {
	        BCUtils.safeClose(m_repo);
	        m_repo = (DbRepository)ConfigurationRepository.dft().openForEdit(UACFactory.dft().createContext("testuser"));
	    }
	    catch (Exception e) {
            e.printStackTrace();
	    }
	    
	}

	/**
	 * The accessors read m_repo on every call, so after a reconnect they reach the new session,
	 * while references kept in locals from before still belong to the old one. When m_repo is
	 * null, each accessor other than rp throws NullPointerException.
	 */
	private DbRepository rp() {
	    return m_repo;
	}
	
	
	private IPProfileStore ps() {
	    return m_repo.getPProfileStore();
	}
	
	private IBizAgreementCatalog bac() {
		return ps().getBizAgreementCatalog();
	}
	
	private IOperationStore os() {
	    return m_repo.getOperationStore();
	}

	private ISystemStore ss() {
	    return m_repo.getSystemStore();
	}
	
	private ICommonStore cs() {
	    return m_repo.getCommonStore();
	}

	

	/**
	 * Applies through m_repo, and does nothing when no session is open.
	 */
	private void apply() {
		if (m_repo != null)
			m_repo.apply();
	}
	
	
	private void testLogViewer() throws Exception {
	}	
	
	/**
	 * Inserts one fixed row into the transaction table with 25 column names, 25 placeholders and
	 * 25 setStmt calls. pos is post-incremented, so the first value binds to parameter 1 and the
	 * last to 25. Every value is a string, including the flag given as the text true, so each goes
	 * through setString. If prepareStatement throws, stmt stays null and the NullPointerException
	 * from close is swallowed by the empty catch.
	 */
	public static int testTRANS(Connection con) throws SQLException {
        String sql = "INSERT INTO " + "BC_TRANSACTIONS" + " " +
                     " (bctransID,parentID,userTransID,operationID,tpName,tpDomain,tpID,hostName,hostDomain,hostID," +
                        "protocolVersion,protocolName,installationName,status,hostInitiates,usageMode,aux1,aux2,aux3,aux4,aux5,aux6,aux7,aux8,aux9) " +
                     "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        PreparedStatement stmt = null;
        int pos = 1;
        try {
            stmt = con.prepareStatement(sql);

            setStmt(stmt, pos++, "POOPOO");
            setStmt(stmt, pos++, "");
            setStmt(stmt, pos++, "utid-1");
            setStmt(stmt, pos++, "3A4/1.4/Create Purchase Order");
            setStmt(stmt, pos++, "ACME");
            setStmt(stmt, pos++, "DUNS");
            setStmt(stmt, pos++, "987654321");
            setStmt(stmt, pos++, "me");
            setStmt(stmt, pos++, "DUNS");
            setStmt(stmt, pos++, "123456789");
            setStmt(stmt, pos++, "1.1");
            setStmt(stmt, pos++, "RosettaNet");
            setStmt(stmt, pos++, "TestInstall");
            setStmt(stmt, pos++, "PENDING");
            setStmt(stmt, pos++, "true");
            setStmt(stmt, pos++, "Test");
            setStmt(stmt, pos++, "PTID-2374234239");
            setStmt(stmt, pos++, "");
            setStmt(stmt, pos++, "");
            setStmt(stmt, pos++, "");
            setStmt(stmt, pos++, "");
            setStmt(stmt, pos++, "");
            setStmt(stmt, pos++, "");
            setStmt(stmt, pos++, "");
            setStmt(stmt, pos++, "");
            return stmt.executeUpdate();
        }
        catch (SQLException e) {
            throw e; 
        }
        finally {
            try { stmt.close(); } catch (Exception e) {}
        }
	}
	
	/**
	 * Inserts one message row and then, if that insert reports at least one row, its binary
	 * payload through testMSGBIN. The payload is 9000 letter a characters encoded with the
	 * platform default charset, which gives 9000 bytes in any ASCII-compatible charset. The result
	 * is the count from the binary insert, or 0 when the message insert affected no rows.
	 */
	public static int testMSG(Connection con) throws SQLException {
	    
        String sql = "INSERT INTO " + "BC_MESSAGES" + " " +
                " (binindex,bcTransID,userMessageID,status,state,description,isRepairable,resend,payloadSize," +
                    "aux1,aux2,aux3,aux4,aux5,aux6,aux7,aux8,aux9) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        PreparedStatement stmt = null;
        
        StringBuffer s = new StringBuffer();
        for (int i=0; i<9000; i++)
            s.append('a');
        byte [] bin = s.toString().getBytes(); 
        
        
        int pos = 1;
        try {
            stmt = con.prepareStatement(sql);

            // The first value is the bin index; testMSGBIN writes its row under the same index
            // string.
            setStmt(stmt, pos++, "1");
            setStmt(stmt, pos++, "POOPOO");
            setStmt(stmt, pos++, "");
            setStmt(stmt, pos++, "PENDING");
            setStmt(stmt, pos++, "RECEIVED-PP-REQUEST");
            setStmt(stmt, pos++, "my test row");
            setStmt(stmt, pos++, "false");
            setStmt(stmt, pos++, "0");
            // The byte length is passed as an Integer, so setStmt binds it with setInt; for the
            // payload above that is 9000.
            setStmt(stmt, pos++, Integer.valueOf(bin.length));
            setStmt(stmt, pos++, "PTID-2374234239");
            setStmt(stmt, pos++, "3A4");
            setStmt(stmt, pos++, "1.4");
            setStmt(stmt, pos++, "Create Purchase Order");
            setStmt(stmt, pos++, "PID-238942395");
            setStmt(stmt, pos++, "TID-892382375823");
            setStmt(stmt, pos++, "1");
            setStmt(stmt, pos++, "RTID-7i2388923");
            setStmt(stmt, pos++, "");
            
            if (stmt.executeUpdate() > 0) {
                return testMSGBIN(con, bin);
            }
            else {
                return 0;
            }
            
        }
        catch (SQLException e) {
            throw e; 
        }
        finally {
            try { stmt.close(); } catch (Exception e) {}
        }
	}
	
	/**
	 * Inserts one binary row with two parameters. The byte array goes through the binary branch of
	 * setStmt, which binds it as a stream of exactly its length.
	 */
	public static int testMSGBIN(Connection con, byte [] bin) throws SQLException {
        String sql = "INSERT INTO " + "BC_MESSAGES_BIN" + " " +
                " (binindex,binval) " +
                "VALUES (?,?)";

        PreparedStatement stmt = null;
        
        int pos = 1;
        try {
            stmt = con.prepareStatement(sql);

            setStmt(stmt, pos++, "1");
            setStmt(stmt, pos++, bin);
            
            return stmt.executeUpdate();

        }
        catch (SQLException e) {
            throw e; 
        }
        finally {
            try { stmt.close(); } catch (Exception e) {}
        }
	}
	
	
	/**
     * Sets a statement parameter.
     * @param stmt prepared statement
     * @param pos param position
     * @param val value
     * @throws SQLException
     */
    private static void setStmt(PreparedStatement stmt, int pos, Object val) throws SQLException {
        // The branches are tried in order. Byte arrays become a stream of their exact length.
        // Integer, Long and Double use their typed setters. Any java.util.Date, including
        // Timestamp and java.sql.Date, becomes a Timestamp with the same milliseconds. Boolean
        // becomes 1 or 0 as an int. Any other non-null object is bound as its toString text, and
        // null becomes a VARCHAR null.
        if (val instanceof byte[]) {
            try {
            	byte [] b = (byte [])val;

            	stmt.setBinaryStream(pos, new ByteArrayInputStream(b), b.length);
            }
            catch (Exception e) {
                // Any failure from setBinaryStream is replaced by a new SQLException with this
                // message, and the underlying exception is not attached as its cause.
                throw new SQLException("Failed to compress binary");
            }

        } else  if (val instanceof Integer) {
            stmt.setInt(pos, ((Integer) val).intValue());
        } else  if (val instanceof Long) {
            stmt.setLong(pos, ((Long) val).longValue());
        } else  if (val instanceof Double) {
            stmt.setDouble(pos, ((Double) val).doubleValue());
        } else  if (val instanceof java.util.Date) {
            java.sql.Timestamp ts = new java.sql.Timestamp(((java.util.Date) val).getTime());
            stmt.setTimestamp(pos, ts);
        } else  if (val instanceof Boolean) {
            Boolean b = (Boolean)val;
            boolean bb = b.booleanValue();
            // Example: Boolean.TRUE binds int 1, while the string true sent by testTRANS falls
            // through to the setString branch instead.
            stmt.setInt(pos, bb ? 1 : 0);
        } else  if (val != null) {
            stmt.setString(pos, val.toString());
        } else {
            stmt.setNull(pos, java.sql.Types.VARCHAR);
        }
    }	
}

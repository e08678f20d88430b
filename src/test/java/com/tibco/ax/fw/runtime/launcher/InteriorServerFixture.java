package com.tibco.ax.fw.runtime.launcher;

import com.tibco.ax.fw.cfg.ConfigStoreVersion;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.ILdapInfo;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.impl.om.OmLdapInfo;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.hsqldb.server.Server;

/**
 * The interior server started once in the test JVM, through the launcher, on a product installed
 * into an in-memory config store, with its inbound HTTP listener and its MSH and private-process
 * bus intake on free ports. The store holds a protocol plug-in "EDI" (the program's plain
 * grammar EZComm installed under that name, run by the base RuntimeExtension) whose outbound file
 * poller watches a directory of the server's, and a host (the default one) and a partner bound by it, each with an e-mail address; the host takes HTTP
 * posts with the partner user's password and sends to the partner's HTTP receiver. The server is
 * both MSH and BMH, and delivers to the private process on its bus. With a runtime database (the
 * program's installer's tables on MariaDB, BmhRuntime.sStartLogDb), its store-and-forward pollers
 * of partners' uploads and of expired messages run every second. The server is never stopped
 * (stopping halts the JVM); its singletons allow one a JVM, and the build runs each test class in
 * a JVM of its own.
 */
public final class InteriorServerFixture {

    public static final String PROTOCOL = "EDI";
    /** Where the program's plain protocol grammar EZComm and its AE schema ship */
    public static final String EZCOMM = "/com/tibco/ax/ezcomm/impl/resource/";
    public static final String HOST = "Host1";
    public static final String PARTNER = "Partner1";
    public static final String HOST_EMAIL = "host@example.com";
    public static final String PARTNER_EMAIL = "partner@example.com";
    public static final String PARTNER_USER = "partnerUser";
    public static final String PARTNER_PASSWORD = "secret";
    public static final byte[] PAYLOAD = "<order id=\"1\"/>".getBytes();

    /** The port of the partner's HTTP receiver, free when the server starts */
    public static final int PARTNER_HTTP_PORT = freePort();
    /** The port of the SMTP server that takes the host's notice mails, free when the server starts */
    public static final int SMTP_PORT = freePort();
    /** The LDAP server that checks the partner's agents' web-service users, free when the server starts */
    public static final int LDAP_PORT = freePort();
    public static final String LDAP_BASE = "ou=people,dc=example,dc=com";
    /** The bus (service and daemon port) on which the MSH takes the DMZ's and the BMH's messages */
    public static final String BUS_SERVICE = "7600";
    public static final int BUS_PORT = freePort();
    public static final String DMZMSH_SUFFIX = "DMZMSH";
    /** Where, in the server's directory, it takes the private process's files and puts those that fail */
    public static final String OB_FILE_DIR = "toPartners";
    public static final String OB_FILE_ERROR_DIR = "toPartnersFailed";

    public static final String URL = "jdbc:hsqldb:mem:interior;hsqldb.write_delay=false;hsqldb.tx=mvcc";
    private static InteriorServerMain sServer;
    /** Server properties set before the server starts */
    public static final Map<String, Object> sProperties = new HashMap<String, Object>();

    private InteriorServerFixture() {
    }

    /**
     * @param dir   Where the server keeps its logs and temporary files
     */
    public static InteriorServerMain server(File dir) throws Exception {
        return server(dir, null);
    }

    /**
     * @param jmsUrl    When set, the private-process channel is JMS, on the embedded broker of this URL
     */
    public static InteriorServerMain server(File dir, String jmsUrl) throws Exception {
        return server(dir, jmsUrl, new Properties());
    }

    /**
     * @param launcher  Further launcher settings of the engine properties
     */
    public static InteriorServerMain server(File dir, String jmsUrl, Properties launcher) throws Exception {
        return server(dir, jmsUrl, launcher, null);
    }

    /**
     * @param edit  Further configuration of the store before the server starts
     */
    public static InteriorServerMain server(File dir, String jmsUrl, Properties launcher, Consumer<IRepository> edit)
        throws Exception {
        return server(dir, jmsUrl, launcher, edit, null, null);
    }

    /**
     * @param logDbUrl  When set, the runtime logs, hibernated conversations and stored messages are
     *                  on this MariaDB database (BmhRuntime.sStartLogDb)
     * @param design    When set, run on the configured store before the server starts, as a designer
     *                  reads it in a program of its own
     */
    public static InteriorServerMain server(File dir, String jmsUrl, String logDbUrl, Callable<?> design)
        throws Exception {
        return server(dir, jmsUrl, new Properties(), null, logDbUrl, design);
    }

    /**
     * The server of the overloads above, with all their settings
     */
    public static synchronized InteriorServerMain server(File dir, String jmsUrl, Properties launcher,
        Consumer<IRepository> edit, String logDbUrl, Callable<?> design) throws Exception {
        if (sServer == null) {
            String logs = dir.getPath();
            new ConfigStoreVersion();
            ConfigurationRepository.finz();
            ConfigurationRepository.init(repo(new Properties(), "", logs));
            InstallBC.init(true, "org.hsqldb.jdbc.JDBCDriver", URL, "SA", "", logs, "inst1", "AX.BC", 6, 2, 0, "v1",
                InstallBC.class.getClassLoader());
            // the installed store opened afresh, configured, and left to the server
            ConfigurationRepository.finz();
            ConfigurationRepository.init(repo(new Properties(), "", logs));
            configure(logs, jmsUrl, logDbUrl);
            if (edit != null) {
                IRepository r = ConfigurationRepository.dft().openForEdit(null);
                edit.accept(r);
                r.apply();
                r.close();
            }
            ConfigurationRepository.finz();
            if (design != null) {
                design.call();
            }
            Properties engine = repo(new Properties(), "gatewayProperties/server/", logs);
            engine.setProperty("gatewayProperties/server/installationName", "inst1");
            engine.setProperty("gatewayProperties/server/prefix", "AX.BC");
            engine.setProperty("gatewayProperties/server/isMSH", "true");
            engine.setProperty("gatewayProperties/server/isBMH", "true");
            engine.setProperty(RuntimeConstants.PROP_SERVER_SHARED_DIR, logs);
            engine.setProperty(InteriorServerMain.PROP_HTTP_HOST, "localhost");
            engine.setProperty(InteriorServerMain.PROP_HTTP_PORT, "0");
            engine.setProperty(RuntimeConstants.MSH_SERVICE, BUS_SERVICE);
            engine.setProperty(RuntimeConstants.MSH_DAEMON, "tcp:" + BUS_PORT);
            engine.setProperty(RuntimeConstants.PROP_DMZMSH_MSG_SUFFIX, DMZMSH_SUFFIX);
            engine.setProperty(RuntimeConstants.PROP_BMHMSH_MSG_SUFFIX, "BMHMSH");
            engine.setProperty(RuntimeConstants.PROP_MSHBMH_MSG_SUFFIX, "MSHBMH");
            // the private process's requests come on the same bus
            engine.setProperty(InteriorServerMain.PROP_BUS_SERVICE, BUS_SERVICE);
            engine.setProperty(InteriorServerMain.PROP_BUS_DAEMON, "tcp:" + BUS_PORT);
            engine.putAll(launcher);
            InteriorServerMain server = new InteriorServerMain();
            server.start(engine);
            sServer = server;
        }
        return sServer;
    }

    /**
     * The DMZ gateway server started by its main in a process of its own, on the running server's
     * store (which a database server shares with it) and its bus to the MSH; its output goes to
     * dmz.log in dir.
     *
     * @param settings  Further settings of the DMZ's engine properties file
     */
    public static Process dmz(File dir, Properties settings) throws Exception {
        Server db = new Server();
        db.setSilent(true);
        db.setLogWriter(null);
        db.setAddress("localhost");
        db.setPort(freePort());
        db.setDatabaseName(0, "interior");
        db.setDatabasePath(0, "mem:interior");
        db.start();
        Properties engine = repo(new Properties(), "gatewayProperties/server/", dir.getPath());
        engine.setProperty("gatewayProperties/server/bc.repo.db.url", "jdbc:hsqldb:hsql://localhost:" + db.getPort()
            + "/interior");
        engine.setProperty("gatewayProperties/server/installationName", "inst1");
        engine.setProperty("gatewayProperties/server/prefix", "AX.BC");
        engine.setProperty(RuntimeConstants.PROP_DMZMSH_MSG_SUFFIX, DMZMSH_SUFFIX);
        engine.setProperty(RuntimeConstants.DMZ_SERVICE, BUS_SERVICE);
        engine.setProperty(RuntimeConstants.DMZ_DAEMON, "tcp:" + BUS_PORT);
        engine.setProperty("gs.home", dir.getPath());
        engine.putAll(settings);
        File props = new File(dir, "dmz.properties");
        try (OutputStream out = new FileOutputStream(props)) {
            engine.store(out, null);
        }
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "com.tibco.ax.gs.runtime.GatewayServer", props.getPath())
            .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "dmz.log")).start();
    }

    /**
     * What the server sends the private process on its bus under the subject (wildcards allowed),
     * as it arrives; the listener stays for the test JVM.
     */
    public static BlockingQueue<TibrvMsg> listen(String subject) throws Exception {
        BlockingQueue<TibrvMsg> got = new ArrayBlockingQueue<TibrvMsg>(10);
        Tibrv.open();
        TibrvQueue q = new TibrvQueue();
        new TibrvListener(q, (l, msg) -> got.offer(msg), new TibrvRvdTransport(BUS_SERVICE, null, "tcp:" + BUS_PORT),
            subject, null);
        new TibrvDispatcher(q);
        return got;
    }

    /**
     * A partner of the protocol (active, with a valid agreement with the host that allows all
     * operations); the partner's transports are set on the binding's views.
     */
    public static IProtocolBinding bind(IRepository r, String partner) {
        IProtocolGrammar g = r.getOperationStore().getGrammarByName(PROTOCOL);
        IParticipant p = enable(g, r.getPProfileStore().addPartnerProfile(partner), null);
        IBizAgreement ba = r.getPProfileStore().getBizAgreementCatalog().addAgreement(host(r), p);
        ba.setValid(true);
        IProtocolBinding binding = ba.addBinding(g);
        binding.setAllowAllOps(true);
        return binding;
    }

    public static IParticipant host(IRepository r) {
        return r.getPProfileStore().getProfileByName(HOST);
    }

    /**
     * A partner (bind) to which the host sends on a transport of its protocol, of the given type
     * and URL, the binding's primary one
     *
     * @return the transport, for its further settings
     */
    public static IChannelInfo sendTo(IRepository r, String partner, BCTransportType type, String url) {
        IProtocolBinding binding = bind(r, partner);
        IChannelInfo t = r.getPProfileStore().getProfileByName(partner).getEnabledProtocolByName(PROTOCOL).addTransport(
            partner, type);
        t.setUrl(url);
        binding.getView(host(r)).setPrimaryTransport(t);
        return t;
    }

    private static BlockingQueue<TibrvMsg> sResponses;

    /**
     * The private process's request on the bus, from the host to the partner on the Notify
     * operation, its payload in the field given (plainRequest, or inputFile naming a file)
     *
     * @return the data of the server's answer to the private process once the partner's
     *         transport is done with the message: its response, or its error notice
     *         (ErrorNotify, which names the partner as tpName); statusCode and statusMsg say
     *         how the transport ended
     */
    public static synchronized TibrvMsg request(String toTp, String field, String value) throws Exception {
        if (sResponses == null) {
            sResponses = listen("AX.BC.inst1." + PROTOCOL + ".>");
        }
        send(toTp, "BC/1.0/Notify", field, value);
        for (TibrvMsg m; (m = sResponses.poll(60, TimeUnit.SECONDS)) != null;) {
            TibrvMsg data = (TibrvMsg) m.get("^data^");
            if (m.getSendSubject().endsWith(".INITIATOR.RESPONSE") && toTp.equals(data.get("toTp"))
                || m.getSendSubject().endsWith(".ERROR") && toTp.equals(data.get("tpName"))) {
                return data;
            }
        }
        throw new AssertionError("no response to the request for " + toTp);
    }

    /** The private process's request on the bus, from the host to the partner on the operation given, its payload in the field given */
    public static void send(String toTp, String operationID, String field, String value) throws Exception {
        TibrvRvdTransport bus = new TibrvRvdTransport(BUS_SERVICE, null, "tcp:" + BUS_PORT);
        try {
            TibrvMsg data = new TibrvMsg();
            data.add("standardID", PROTOCOL);
            data.add("fromTp", HOST);
            data.add("toTp", toTp);
            data.add("operationID", operationID);
            data.add(field, value);
            TibrvMsg request = new TibrvMsg();
            request.add("^data^", data);
            request.setSendSubject("AX.BC.inst1." + PROTOCOL + ".INITIATOR.REQUEST");
            bus.send(request);
        } finally {
            bus.destroy();
        }
    }

    /**
     * A partner's post of PAYLOAD to /EDI on the running server's port, from the partner named to
     * the host, with the partner user's name and the password given.
     */
    public static HttpURLConnection postToLauncher(String fromTp, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + sServer.getHttpPort() + "/EDI?fromTp="
            + fromTp + "&toTp=" + HOST).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/xml");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
            (PARTNER_USER + ":" + password).getBytes("UTF-8")));
        try (OutputStream out = c.getOutputStream()) {
            out.write(PAYLOAD);
        }
        return c;
    }

    private static void configure(String logs, String jmsUrl, String logDbUrl) throws Exception {
        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        IPluginInfo pi = r.getOperationStore().addPlugin(PROTOCOL);
        pi.setActivated(true);
        IProtocolGrammar g = pi.addGrammar(PROTOCOL);
        g.setActivated(true);
        // the shipped plain protocol, its messages with the private process the BC ones
        try (InputStream in = InteriorServerFixture.class.getResourceAsStream(EZCOMM + "EZComm.grm.xml")) {
            g.saveOrUpdateGrammar(in, false);
        }
        try (InputStream in = InteriorServerFixture.class.getResourceAsStream(EZCOMM + "EZComm.aeSchema.xsd")) {
            g.saveAeSchema(in);
        }
        // the private process drops files for a partner in its directory below this one
        IFileTransport files = g.getOutboundFilePoller();
        files.setDirToMonitor(new File(logs, OB_FILE_DIR).getPath());
        files.setPollingInterval(1);
        files.setDeleteFlag(true);
        files.setErrorDir(new File(logs, OB_FILE_ERROR_DIR).getPath());
        files.setEnabled(true);
        IParticipant host = enable(g, r.getPProfileStore().addHostProfile(HOST, true), HOST_EMAIL);
        IParticipant partner = enable(g, r.getPProfileStore().addPartnerProfile(PARTNER), PARTNER_EMAIL);
        // the sender of the private process's files
        IServerInfo si = (IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo());
        si.setDefaultHost(host);
        // partners' users are checked against the store's own users
        si.addExternalLdapInfo(ILdapInfo.DUMMY_LDAP);
        if (logDbUrl != null) {
            // the store-and-forward service's poller hands uploads on every second
            si.getBcProperties().setPropertyValueByName("bc.sfws.poller.enabled", Boolean.TRUE);
            si.getBcProperties().setPropertyValueByName("bc.sfws.poller.pollingInterval", Integer.valueOf(1));
            // and the store's expiry poller reports and removes expired messages every second
            si.getBcProperties().setPropertyValueByName("bc.sf.enabled", Boolean.TRUE);
            si.getBcProperties().setPropertyValueByName("bc.sf.pollingInterval", Integer.valueOf(1));
        }
        for (Map.Entry<String, Object> e : sProperties.entrySet()) {
            si.getBcProperties().setPropertyValueByName(e.getKey(), e.getValue());
        }
        // the server delivers to the private process on the same bus
        ITibrvTransport pp = (ITibrvTransport) si.getIntercomponentsInfo().getBmhOutToPrivProc(BCTransportType.TIBRV);
        pp.setService(BUS_SERVICE);
        pp.setDaemonHost("localhost");
        pp.setDaemonPort(String.valueOf(BUS_PORT));
        if (logDbUrl != null) {
            IJdbcInfo runtime = si.getMonAndLog().getRuntime().getJdbcInfo();
            runtime.setJdbcDriver("com.mysql.cj.jdbc.Driver");
            runtime.setJdbcUrl(logDbUrl);
            runtime.setUsername("root");
            runtime.setPassword("");
        }
        if (jmsUrl != null) {
            si.getIntercomponentsInfo().setPrivProcType(BCTransportType.JMS);
            IJmsTransport jms = (IJmsTransport) si.getIntercomponentsInfo().getBmhOutToPrivProc(BCTransportType.JMS);
            jms.setJndiContextFactory("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
            jms.setJndiContextUrl(jmsUrl);
            jms.setQueueConnFactory("QueueConnectionFactory");
            jms.setTopicConnFactory("TopicConnectionFactory");
        }
        IInterfaceDir bc10 = g.getRootDir().addDir("BC").addDir("1.0");
        bc10.addOperation(g.getTransactionTypesMeta().getTransactionByName("notify"), "Notify");
        IOperationInfo store = bc10.addOperation(g.getTransactionTypesMeta().getTransactionByName("notify"), "Store");
        IBizAgreement ba = r.getPProfileStore().getBizAgreementCatalog().addAgreement(host, partner);
        ba.setValid(true);
        IProtocolBinding binding = ba.addBinding(g);
        binding.setAllowAllOps(true);
        // the host takes HTTP posts only from the partner's user, with its password
        IUser user = r.getUACStore().addExternalUser(PARTNER_USER, partner);
        user.setPassword(PARTNER_PASSWORD);
        IHttpTransport http = (IHttpTransport) binding.getView(host).getInboundTransportByType(BCTransportType.HTTP);
        http.setInboundMessageNeedHTTPBasicAuthentication(true);
        // the host sends to the partner's HTTP receiver
        IChannelInfo out = OmUtil.createCI((OmStoreItem) partner, "http", BCTransportType.HTTP, BCFlowDirection.OUTBOUND);
        out.setUrl("http://localhost:" + PARTNER_HTTP_PORT + "/edi");
        binding.getView(host).setPrimaryTransport(out);
        // and keeps the "Store" operation's messages for the partner, with a notice mail
        IOperationBinding kept = binding.getView(host).addOperationToInvoke(store);
        kept.setTransportOverridden(true);
        // the partner's web-service users named as "partner#user" are checked against LDAP
        partner.getEnabledProtocolByName(PROTOCOL).getPropertyByName("SFAuthenticationMode").setValue("LDAP");
        ILdapInfo ldap = si.addExternalLdapInfo("LDAP");
        ldap.setHost("localhost");
        ldap.setPort(String.valueOf(LDAP_PORT));
        ldap.setBindDn(LDAP_BASE);
        ldap.getSearchParamList().getLdapSearchParamByName(OmLdapInfo.SEARCH_PARAMS).setUserNameAttribute("uid");
        IChannelInfo inbox = OmUtil.createCI((OmStoreItem) partner, "inbox", BCTransportType.INBOX, BCFlowDirection.OUTBOUND);
        inbox.setUrl("mailto:" + PARTNER_EMAIL);
        kept.setPrimaryTransport(inbox);
        IProxyInfo smtp = si.addProxyInfo("smtp", BCProxyType.SMTP);
        smtp.setHost("localhost:" + SMTP_PORT);
        si.getDmzInfo().setSmtpProxy(smtp);
        si.getBcProperties().setPropertyValueByName("bc.inbox.sendEmail", Boolean.TRUE);
        r.apply();
        r.close();
    }

    private static IParticipant enable(IProtocolGrammar g, IParticipant p, String email) {
        p.setActive(true);
        IEnabledProtocol ep = p.addEnabledProtocol(g);
        if (email != null) {
            ep.setInboundEmailMonikers(email);
        }
        ep.setActive(true);
        return p;
    }

    /**
     * A configuration repository installed by the program's installer on the HSQLDB URL, with its
     * logs in dir; the repository stays open (ConfigurationRepository.dft()).
     *
     * @return the repository settings
     */
    public static Properties install(String url, File dir) throws Exception {
        Properties p = new Properties();
        p.put("bc.repo.db.driver", "org.hsqldb.jdbc.JDBCDriver");
        p.put("bc.repo.db.url", url);
        p.put("bc.repo.db.user", "SA");
        p.put("bc.repo.db.password", "");
        p.put("bc.log.dir", dir.getPath());
        new ConfigStoreVersion();
        ConfigurationRepository.init(p);
        InstallBC.init(true, "org.hsqldb.jdbc.JDBCDriver", url, "SA", "", dir.getPath(), "inst1", "AX.BC", 6, 2, 0, "v1",
            InstallBC.class.getClassLoader());
        return p;
    }

    /** A PKCS12 key store "dmz.p12" in dir with the DMZ's key pair "dmz" for localhost, password changeit, made by keytool */
    public static File dmzKeyStore(File dir) throws Exception {
        File p12 = new File(dir, "dmz.p12");
        Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "dmz",
            "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass",
            "changeit", "-keypass", "changeit").start();
        if (kt.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        return p12;
    }

    public static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Properties repo(Properties p, String prefix, String logs) {
        p.setProperty(prefix + "bc.repo.db.driver", "org.hsqldb.jdbc.JDBCDriver");
        p.setProperty(prefix + "bc.repo.db.url", URL);
        p.setProperty(prefix + "bc.repo.db.user", "SA");
        p.setProperty(prefix + "bc.repo.db.password", "");
        p.setProperty("bc.log.dir", logs);
        return p;
    }
}

/*
 * Moves repository configuration between systems as a digest-checked zip archive. An export writes
 * cfg.csx under a temporary folder. Unless clear mode is on, the archive is preceded by a
 * nine-byte preamble whose last byte names the package kind and is wrapped in a cipher. Its
 * entries hold components, dumps of the DMZTABLES tables, referenced binaries and, last, a SHA-1
 * digest entry. An import reads the preamble first and picks one of three paths: NG component
 * packages are unpacked and handed store by store to the repository, older component packages are
 * replayed through SmartMigrator, and table packages are written row by row after each table is
 * emptied. Every entry payload on both sides feeds one shared MessageDigest, which must match the
 * stored digest before anything is imported, and the mode fixed at construction decides which
 * public calls are accepted.
 */
package com.tibco.ax.fw.util.cfgix;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.IInstallationInfo;
import com.tibco.ax.fw.cfg.common.IProductRegistry;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICertificate;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.ModuleDesc;
import com.tibco.ax.fw.impl.xi.ngix.ProcTimer;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.DBConnectionPoolManager;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.cfgix.jasper.JasperFlattenBlobs;
import com.tibco.ax.fw.util.cfgix.modules.IXModule;
import com.tibco.ax.fw.util.cfgix.modules.Installation;
import com.tibco.ax.fw.util.cfgix.modules.Interface;
import com.tibco.ax.fw.util.cfgix.modules.Profile;
import com.tibco.ax.fw.util.cfgix.modules.UAC;
import com.tibco.ax.fw.util.smartmigration.DefaultImporter;
import com.tibco.ax.fw.util.smartmigration.IContextHolder;
import com.tibco.ax.fw.util.smartmigration.IMigrateable;
import com.tibco.ax.fw.util.smartmigration.ReplaceHandlerException;
import com.tibco.ax.fw.util.smartmigration.SkipComponentException;
import com.tibco.ax.fw.util.smartmigration.SmartMigrator;
import com.tibco.ax.fw.xml5.XmlParserUtil;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.util.ExportDomainSecurity;
import com.tibco.pof.util.ImportDomainSecurity;
import com.tibco.pof.util.TempFileManager;
import com.tibco.security.Cert;
import com.tibco.security.Identity;
import com.tibco.xml.XMLSDK;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParser;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.datamodel.helpers.XiSerializer;
import com.tibco.xml.datamodel.nodes.Document;
import com.tibco.xml.datamodel.nodes.Factory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipEntry;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class ConfigIX implements IConfigIX, BCConstants {

	/**
	 * JDBC information block.
	 */
	private IJdbcInfo mInfo;

	/**
	 * Server information.
	 */
	private IServerInfo mServerInfo;

	/**
	 * JDBC connection.
	 */
	private Connection mConn;

	/**
	 * Trace used for logging.
	 */
	private BCTrace mTrace;

	/**
	 * Factory to build the XML contents.
	 */
	private Factory mFact = new Factory();
	/**
	 * JDBC settings read by initConnection; when the driver or URL is null there, it takes them
	 * from mInfo or from the server's "bc-db" JDBC entry.
	 */
	private String mDrv, mUrl, mUser, mPwd;
	/**
	 * Key of the framework entry in every version map, stored next to one key per installed
	 * grammar; outside component import this is the only received entry that handleVersionInfo
	 * compares.
	 */
	private static final String BCVERSIONNODE = "BC";
	private static final String CSXROOT = "cfgstore";
	private static final String VERSIONSTAG = "versions";
	private static final String INSTALLEDOBJTAG = "installedobject";
	private static final String INSTNAMETAG = "name";
	private static final String VTAG = "version";
	/**
	 * Temporary file in the work folder that receives one component's SmartMigrator export before
	 * addEntry copies it into the archive and deletes it.
	 */
	private static final String XMLMIGR = "mix.xml";
	/**
	 * Entry kind passed to addEntry to write a component as its numbered group of entries: version
	 * info, ID, exporter, XML, description, metas and referenced files.
	 */
	private static final String OBJECTIX = "objectix";

	/**
	 * Version document (a cfgstore root with a versions child) built once in initOldFormat and
	 * attached to every exported ObjectIX.
	 */
	private XiNode mVersionInfo;

	private SmartMigrator mMigrator;
	/**
	 * Element and attribute names of the table dump: each table element holds record elements, and
	 * each record holds column elements carrying name, type, serial, isnull and isref attributes.
	 */
	private static final String TABLETAG = "table";
	private static final String RECORDTAG = "record";
	private static final String COLUMNTAG = "column";
	private static final String NAMEATT = "name";
	private static final String TYPEATT = "type";
	private static final String SERIALATT = "serial";
	private static final String NILLATT = "isnull";
	private static final String REFATT = "isref";
	/**
	 * Name of the package file under the temp folder; every export path returns a buffered stream
	 * over this file after the archive has been closed.
	 */
	private static final String CSXOUTDATA = "cfg.csx";
	/**
	 * Name of the domain security file, written to the temp root on export and looked up under the
	 * refs folder on import.
	 */
	private static final String DOMAINNODE = "acc";
	/**
	 * Zip entry holding the serialized table document of a DMZ package; parseContentIn parses it
	 * in memory instead of writing it to disk.
	 */
	private static final String DOCNODE = "doc";
	/**
	 * Zip entry carrying the digest; it is written last by closeContent and stays outside the
	 * digest, because saveMarker reads it without updating mDgst.
	 */
	private static final String DGSTNODE = "dgst";

	/**
	 * Name prefix of the primary framework entry, stripped when reporting
	 * missing plugins.
	 */
	public static final String TYPE_GS = "GatewayServer";

	/**
	 * Genuine uploaded source name.
	 */
	private static final String UPLOADEDSRC = "BC_UPLOADEDFILE";

	/**
	 * KeyStore source name.
	 */
	private static final String CREDSRC = "BC_KEYSTOREITEM";

	/**
	 * Grammar source name.
	 */
	private static final String GRAMMAR_TABLE = "BC_GRAMMAR";

	/**
	 * Object oid.
	 */
	private static final String OBJOID = "objoid";

	/**
	 * Object nid.
	 */
	private static final String OBJNID = "objnid";

	/**
	 * Set as the archive comment of every package opened by initContentOut.
	 */
	private static final String ZIPMARKER = "CFGST NG";

	/**
	 * Process mode derived from the IXMode; getCInfo uses it to choose encryption (EXPDATA) or
	 * decryption (IMPDATA, IMPDMZDATA), and getDomainData uses it to choose export or import.
	 */
	private static final int EXPDATA = 1;
	private static final int IMPDATA = 2;
	private static final int IMPDMZDATA = 3;
	private int mProcmode = 0;

	/**
	 * When true, the temp folder and the package file are marked to be deleted when the JVM exits.
	 */
	private boolean bDeleteOnExit = true;

	/**
	 * Clear mode: the zip stream has no preamble and no cipher, and importCSX treats such input as
	 * MODE_DNS without reading any preamble bytes.
	 */
	private boolean bDns = false;
	private Logger mLogger = new Logger(true);
	private boolean isCompleted = false;

	// Credentials element
	/**
	 * Admin Domain.
	 */
	private String mAdminDomain = null;

	/**
	 * Admin user name.
	 */
	private String mDomainUser = null;

	/**
	 * Admin user password.
	 */
	private char[] mDomainPw = null;

	/**
	 * Protect password.
	 */
	private char[] mProtectPw = null;
	/**
	 * The nine bytes written before the cipher stream, eight salt bytes followed by the mode byte;
	 * getCInfo fills it on export and keeps the received one on import.
	 */
	private byte[] mPreamble = null;
	/**
	 * Running SHA-1 over every entry payload except the digest entry; digest() in verifyIntegrity
	 * and closeContent returns the value and resets it.
	 */
	private MessageDigest mDgst = null;
	/**
	 * mComDgst is the digest computed while reading, and mRecDgst holds the bytes found in the
	 * package's dgst entry; verifyIntegrity compares them byte by byte.
	 */
	private byte[] mComDgst = null;
	private byte[] mRecDgst = null;
	/**
	 * Salt length; the mode byte sits at index SLEN, so every preamble is SLEN + 1 = 9 bytes long.
	 */
	private static final int SLEN = 8;
	/**
	 * Mode bytes stored at preamble[8]. The _EN values select password encryption, the _OB values
	 * the fixed DES key, and NG the newer component format; deducePackageType maps -11 to 1, -7 to
	 * 2, -10 and -9 to 3, -6 and -5 to 4, and anything else to 0.
	 */
	private static final byte MODE_NO = 0;
	private static final byte MODE_DNS = -12;
	private static final byte MODE_BULK_OB = -11;
	private static final byte MODE_BULK_EN = -7;
	private static final byte MODE_COMP_OB = -10;
	private static final byte MODE_COMP_EN = -6;
	//NG
	private static final byte MODE_NG_OB = -9;
	private static final byte MODE_NG_EN = -5;
	/**
	 * System property that, when exactly "true", makes every strict version check in
	 * handleVersionInfo non-strict.
	 */
	private static final String PROP_ENABLE_LENIENT_VERSIONCHECK = "bc.enable_lenient_versioncheck";

	/**
	 * isComponent selects component handling over table (bulk) handling and is overwritten by
	 * setComponentMode from the received mode byte; isNg makes getMode pick the NG mode bytes.
	 */
	private boolean isComponent = false;
	private boolean isNg = false;
	private IXMode ixmode = null;

	/* Legacy and targets */	
	private Map<Integer, Target> targets = new TreeMap<Integer, Target>();


	/**
	 * Set in handleVersionInfo to !isComponent. In updateStatement it makes binaries be unzipped
	 * after decoding and makes XmlParserUtil.XMLSEP be replaced in DESCRIPTION and objnid strings.
	 */
	private boolean is50 = false;
	private boolean exportUsers = true;
	
	/**
	 * Shared copy buffers: buff1 (262144 bytes, 256 KiB) for files, reference entries and package
	 * entries, and buff2 (4 KiB) for binaries that are inlined as Base64.
	 */
	private byte[] buff1 = new byte[262144];
	private byte[] buff2 = new byte[4096];
	/**
	 * mRefID numbers referenced binaries, so the first is "1.b"; mObjID numbers the components in
	 * the archive and is reset to 0 by initContentOut.
	 */
	private int mRefID = 0, mObjID = 0;
	private File mTemp;
	/**
	 * Object IDs of the credentials kept in a DMZ export, filled by onlyWithKeys; while it is null
	 * no credential rows are filtered.
	 */
	private HashMap mExpCreds;
	private ClassLoader mLoader;

	/**
	 * Zip streams over the cipher or plain file stream; the counting output gives the byte total
	 * that addSystemInfo stores as the length attribute.
	 */
	private CountingZipOutputStream mOut;
	private CountingZipInputStream mIn;
	/**
	 * IDs registered through addPackagedFile, so isPackagedFile can tell whether a file has
	 * already been put in the package.
	 */
	private Map<String, String> packagedFiles = new HashMap<String, String>();
	/**
	 * Streams opened for referenced binaries bound to the current insert; closeRefStreams closes
	 * them after each statement has run.
	 */
	private List<InputStream> mRefStreams = new LinkedList<InputStream>();
	private long expStartTime = 0;
	/**
	 * All public fields of java.sql.Types, used to turn a type code into its field name on export
	 * and the name back into a code on import.
	 */
	private static java.lang.reflect.Field[] TYPEFLDS = java.sql.Types.class.getFields();
	
	private boolean isViaBCAppmanage;
	
	private boolean isViaBCAdminUI;

	public boolean isViaBCAppmanage() {
		return isViaBCAppmanage;
	}

	public void setViaBCAppmanage(boolean isViaBCAppmanage) {
		this.isViaBCAppmanage = isViaBCAppmanage;
	}

	public boolean isViaBCAdminUI() {
		return isViaBCAdminUI;
	}

	public void setViaBCAdminUI(boolean isViaBCAdminUI) {
		this.isViaBCAdminUI = isViaBCAdminUI;
	}

	/**
	 * Builds an instance from a JDBC block alone; with no server info, handleVersionInfo returns
	 * at once and the version document holds only its root.
	 */
	public ConfigIX(IJdbcInfo info, char[] protecting_pwd, IXMode mode, BCTrace trace) throws B2BException {
		try {
			if (info == null)
				throw new B2BException("Invalid JDBC information");
			this.setTrace(trace);
			setupJdbcInfo(info.getJdbcDriver(), info.getJdbcUrl(), info.getUsername(), info.getPasswordAsString());
			// Runs after the JDBC fields are set; any failure, including a null info, is rethrown
			// wrapped in a B2BException.
			this.initOldFormat(null, protecting_pwd, false, mode);

		} catch (Exception e) {
			throw new B2BException(e);
		}

	}
	
	/**
	 * Sets up state for the older component or table format: a new temp root, a SmartMigrator on
	 * its refs folder, the component flag (true for EXPORT and IMPORT, false for the DMZ modes),
	 * the process mode and the version document; exports also start the digest and open the
	 * package file here.
	 */
	private void initOldFormat(IServerInfo si, char[] pwd, boolean dns, IXMode mode) throws Exception {
		setIXMode(mode);
		isNg = false;
		mTemp = locateTempRoot(rootpath);
		mMigrator = new SmartMigrator(mTemp, "refs");
		setInternalDns(dns);
		if (getIXMode() == IXMode.EXPORT || getIXMode() == IXMode.IMPORT) {
			isComponent = true;
		}
		if (getIXMode() == IXMode.EXPORTDMZ || getIXMode() == IXMode.IMPORTDMZ) {
			isComponent = false;
		}
		// Example: EXPORTDMZ gives EXPDATA (1) and IMPORTDMZ gives IMPDMZDATA (3); a mode outside
		// the four named ones gives 0.
		mProcmode = (mode == IXMode.EXPORT || mode == IXMode.EXPORTDMZ) ? EXPDATA :
			((mode == IXMode.IMPORT) ? IMPDATA : (mode == IXMode.IMPORTDMZ ? IMPDMZDATA : 0));
		mServerInfo = si;
		mProtectPw = pwd;
		// The version block is written under a new cfgstore root and kept in mVersionInfo for
		// every component exported later.
		XiNode root = new Document().appendChild(mFact.createElement(name(CSXROOT)));
		handleVersionInfo(root, true, mServerInfo);
		mVersionInfo = root;
		if (this.mProcmode == EXPDATA) {
			initDigest();
			initContentOut();
		}
	}

	/**
	 * Ctor for the import mode
	 */
	public ConfigIX(IServerInfo si, char[] pwd) throws Exception {
		// Import mode, not clear mode, with the given protection password and the default tracer.
		this(si, pwd, false, IXMode.IMPORT, null);
	}

	/**
	 * Ctor for the import mode with the given trace.
	 */
	public ConfigIX(IServerInfo si, char[] pwd, BCTrace trace) throws Exception {
		this(si, pwd, false, IXMode.IMPORT, trace);
	}

	/**
	 * Ctor for the import or export mode depending on the parameter mode.
	 */
	public ConfigIX(IServerInfo si, char[] pwd, IXMode mode, BCTrace trace) throws Exception {
		this(si, pwd, false, mode, trace);
	}

	/**
	 * Ctor for the import or export mode. This ctor supports the export in the clear. For import a non-null
	 * password is expected if a pwd protected CSX package is to be imported.
	 * 
	 */
	public ConfigIX(IServerInfo si, char[] pwd, boolean dns, IXMode mode, BCTrace trace) throws Exception {
		// The mode is stored first because assertMode checks in later calls depend on it, and a
		// null mode is rejected.
		setIXMode(mode);
		// Clear mode writes no cipher, so a password cannot be combined with it.
		if (pwd != null && dns)
			throw new B2BException("Password cannot be used in clear mode");
		mTemp = locateTempRoot(rootpath);
		this.setTrace(trace);
		this.setInternalDns(dns);
		mServerInfo = si;
		mProtectPw = pwd;
		// Every mode starts the digest here, so import paths can hash entries without calling
		// initDigest again.
		initDigest();
		// EXPORT produces an NG component package; isNg must be set before initContentOut, because
		// getMode reads it to choose the preamble's mode byte.
		if (getIXMode() == IXMode.EXPORT) {
			isComponent = true;
			isNg = true;
			mProcmode = EXPDATA;
			// When the static fdns flag is on, this drops the password and turns on clear mode
			// before the output is opened.
			updateNgExport();
			initContentOut();
		} else if (getIXMode() == IXMode.EXPORTDMZ) {
			// EXPORTDMZ opens an output here as well; exportDMZ later closes it and opens a new
			// one.
			isComponent = false;
			isNg = false;
			mProcmode = EXPDATA;
			initContentOut();
		} 
		else if (getIXMode() == IXMode.IMPORT) {
			// The import branches only record the mode; the package kind is decided later from the
			// preamble in importCSX.
			isComponent = true;
			isNg = false;
			mProcmode = IMPDATA;
		} else if (getIXMode() == IXMode.IMPORTDMZ) {
			isComponent = false;
			isNg = false;
			mProcmode = IMPDMZDATA;
		}
	}
	/**
	 * C'tor from properties. This controls the behaviour internally.
	 * 
	 * @param props the properties holding the repository JDBC settings
	 *
	 */
	public ConfigIX(Properties props, IXMode mode, BCTrace trace) throws B2BException {
		// Reads bc.repo.db.driver, url, user and password; a missing driver or URL makes
		// setupJdbcInfo throw, and the error is rethrown wrapped.
		try {			
			this.setupJdbcInfo(props.getProperty("bc.repo.db.driver"),
					props.getProperty("bc.repo.db.url"),
					props.getProperty("bc.repo.db.user"),
					props.getProperty("bc.repo.db.password"));
			bDeleteOnExit = true;
			this.setTrace(trace);
			this.initOldFormat(null, null, false, mode);
			
		} catch (Exception e) {
			throw new B2BException(e);
		}

	}

	/**
	 * Starts a new target for component export.
	 * 
	 * @param componentName
	 * @return a Target bound to this exporter
	 * @throws B2BException
	 */
	public Target getTarget(String componentName) throws B2BException {
		return getTarget(componentName, true);
	}
	
	/**
	 * Starts a new target for component export.
	 * 
	 * @param componentName
	 * @param checked - checks component name
	 * @return a Target bound to this exporter
	 * @throws B2BException
	 */
	private Target getTarget(String componentName, boolean checked) throws B2BException {
		// "Sys" is kept for the system target that addSystemInfo creates with checked set to
		// false.
		if (checked && "Sys".equals(componentName))
			throw new B2BException("Name not allowed");
		
		try {
			// The target writes both straight to mOut and through a wrapper that shares mDgst, so
			// its payload counts toward the package digest.
			DigestOutputStream dout = new DigestOutputStream(mOut, mDgst);
			Target t = new Target(this, mOut, dout);
			t.setRoot(componentName);
			return t;
		} catch (Exception e) {
			throw new B2BException(e);
		}
	}
	
	/**
	 * Called on finalizing the content creation of a discrete target inside the target itself.
	 * The target must be finished.
	 * 
	 * @param target
	 */
	void closeTarget(Target target) {
		// Files a finished target under a fixed priority so that addSystemInfo lists components in
		// key order: Interfaces 1, Servers 2, UACs 3, Profiles 4.
		int targetPriority = 0;
		String name = target.getRoot();
		if ("Sys".equals(name)) targetPriority = 0;
		if ("Interfaces".equals(name)) targetPriority = 1;
		if ("Servers".equals(name)) targetPriority = 2;
		if ("UACs".equals(name)) targetPriority = 3;
		if ("Profiles".equals(name)) targetPriority = 4;
		
		// "Sys" and unknown names stay at 0 and are not stored; a second target with the same name
		// replaces the first.
		if (targetPriority > 0)
			targets.put(targetPriority, target);
	}
	
	/**
	 * Ends (closes) the export and returns the content as a stream.
	 * @return the inputStream
	 * @throws Exception
	 */
	private InputStream getExportStream() throws Exception {
		// addSystemInfo must run before closeContent because it still writes the Sys entry into
		// mOut; closeContent then appends the digest and closes the archive.
		if (getIXMode() == IXMode.EXPORT) {
			addSystemInfo();
			closeContent();
			closeConnection();
			return new BufferedInputStream(new FileInputStream(new File(mTemp, CSXOUTDATA)));
		} else {
			throw new B2BException("Illegal state: export mode required");
		}
	}

	/**
	 * Stores connection settings and clears mInfo, so initConnection uses these values unless
	 * driver or URL is null; only driver and URL are required here, while user and password may be
	 * null.
	 */
	private void setupJdbcInfo(String driver, String url, String user, String pwd) throws B2BException {
		mInfo = null;
		mDrv = driver;
		mUrl = url;
		mUser = user;
		mPwd = pwd;
		if (mDrv == null || mUrl == null) {
			throw new B2BException("Missing jdbc driver/url information");
		}
	}

	/**
	 * Opens the database connection, resolving the JDBC settings from the server information if needed.
	 * 
	 * @throws Exception
	 */
	private void initConnection() throws Exception {
		// Without a driver or URL, the settings are taken from mInfo or, if that is null, from the
		// server's JDBC entry named "bc-db"; lookup errors are ignored and reported as missing
		// connection information.
		if (mDrv == null || mUrl == null) {
			if (mInfo == null) {
				// try to get info from local
				try {
					mInfo = getServerInfo().getJdbcInfoByName("bc-db");
				} catch (Exception e) {
				}
				
				if (mInfo == null) {
					throw new B2BException("No connection information");
				}
			}
			mDrv = mInfo.getJdbcDriver();
			mUrl = mInfo.getJdbcUrl();
			mUser = mInfo.getUsername();
			mPwd = mInfo.getPasswordAsString();
		}
		try {
			mConn = DBConnectionPoolManager.createConnection(mDrv, mUrl, mUser, mPwd);
			// Opening a connection also restarts the digest, so it has to come before any package
			// bytes are hashed or after verifyIntegrity; the callers keep that order.
			initDigest();
		} catch (ClassNotFoundException cnfe) {
			throw new B2BException("Database driver cannot be found: " + mDrv);
		} catch (Exception e) {
			this.mTrace.error(e);
			throw new B2BException("Error during accessing database with url '" + mUrl + "': " + e.getMessage());
		}
	}

	/*
	 * Initializes the digest part.
	 */
	private void initDigest() throws NoSuchAlgorithmException {
		// A new SHA-1 instance replaces any earlier digest, discarding whatever was hashed before.
		mDgst = MessageDigest.getInstance("SHA-1");
		mDgst.reset();
	}

	/*
	 * Checks whether the digest part has been initialized already or not.
	 */
	private boolean isDigestInited() {
		return (mDgst != null);
	}

	/**
	 * 
	 * @throws B2BException
	 */
	private void closeConnection() throws B2BException {
		try {
			if (mConn != null) {
				mConn.close();
				
			}
		} catch (Exception e) {
			throw new B2BException("Error during closing connection to database.", e);
		}
	}

	/**
	 * Sets the JDBC information for the export/import target. Calling this method will override the supplied
	 * JDBC information block if exists.
	 * 
	 * @param drv the JDBC driver
	 * @param url the JDBC url
	 * @param user the database user
	 * @param pwd the database password
	 */
	public void setJdbcInfo(String drv, String url, String user, String pwd) {
		// Unlike setupJdbcInfo, this keeps mInfo and does no null check; a null driver or URL
		// makes initConnection fall back to mInfo or to the server entry.
		mDrv = drv;
		mUrl = url;
		mUser = user;
		mPwd = pwd;
	}

	/**
	 * Reads the configuration from the database, constructs it into a CSX content file and returns the handler
	 * as an input stream.
	 */
	public InputStream exportCSX() throws Exception {
		// Only EXPORT and EXPORTDMZ are accepted; EXPORT exports the Interface, Profile and
		// Installation modules, and EXPORTDMZ dumps the tables.
		assertMode(new IXMode[]{IXMode.EXPORT, IXMode.EXPORTDMZ}, 0);
		if (getIXMode() == IXMode.EXPORT) {
			return exportAllComponents();
		} else if (getIXMode() == IXMode.EXPORTDMZ) {
			return exportDMZ();
		}
		else {
			return null;
		}
	}
	
	public InputStream exportCSX(IXModule[] modules) throws Exception {
		// Exports only the given modules and requires EXPORT mode.
		assertMode(IXMode.EXPORT, 0);
		return exportComponent(modules);
	}

	private InputStream exportAllComponents() throws B2BException {
		return exportComponent(new IXModule[] {new Interface(), new Profile(), new Installation()});
	}
	
	private InputStream exportComponent(IXModule[] modules) throws B2BException {
		assertMode(IXMode.EXPORT, 0);
		IRepository repo = getServerInfo().getItemStore().getRepository();
		// The TreeMap keyed by module type 1 to 4 fixes the export order (operation store, server
		// info, UAC store, participant profiles) whatever the array order is; nulls and other
		// types are dropped, and a later module of the same type replaces an earlier one.
		Map<Integer, IXModule> moduleMap = new TreeMap<Integer, IXModule>();
		for (IXModule m : modules) {
			if (m != null) {
				if (m.getType() == 1) moduleMap.put(1, m);
				if (m.getType() == 2) moduleMap.put(2, m);
				if (m.getType() == 3) moduleMap.put(3, m);
				if (m.getType() == 4) moduleMap.put(4, m);
			}
		}
		try {
			// Certificate validity checks are off for the whole export and are turned back on in
			// the finally block.
			repo.getKeyStore().setIgnoreValidity(true);
			String status = "Component export started...";
			Logger.LogPane logPane = getLogger().bookPane(1);
			getTrace().info(status);
			logPane.getLine(0).set(status);
			// The start time is recorded so that addSystemInfo can store how long the export took.
			this.setExportStart();
			for (IXModule m : moduleMap.values()) {
				if (m.getType() == 1)
					repo.getOperationStore().exp(this, ((Interface)m).getTasks());
				if (m.getType() == 2)
					getServerInfo().exp(this);
				if (m.getType() == 3)
					repo.getUACStore().exp(this, ((UAC)m).getUsers());
				if (m.getType() == 4)
					repo.getPProfileStore().exp(this, ((Profile)m).getParticipants());
				// Each module's repository changes are flushed before the next module is exported.
				repo.flush();
			}
			
			status = "Component export completed.";
			getTrace().info(status);
			logPane.getLine(0).set(status);
			return getExportStream();
		} catch (B2BException e) {
			throw e;
		} catch (Exception e) {
			throw new B2BException(e);
		} finally {
			if (repo != null) {
				repo.getKeyStore().setIgnoreValidity(false);
			}
		}
	}
	
	private void setExportStart() {
		this.expStartTime = System.currentTimeMillis();
	}
	
	private long getExportStart() {
		return this.expStartTime;
	}

	/**
	 * Reads the only the requested component(s) from the database, constructs it into a CSX content file and
	 * returns the handler as an input stream.
	 */
	public InputStream exportComponent(IMigrateable[] obj) throws B2BException {
		// Older-format component export: each object gets the shared logger and is written as its
		// own numbered group, then the digest entry closes the package and the file is returned.
		try {
			mTrace.info("Component export started.");
			for (int idx = 0; idx < obj.length; idx++) {
				obj[idx].setLogger(mLogger);
				exportComponent(obj[idx], null);
			}
			// package the content and return the input stream

			closeContent();
			mTrace.info("Component export completed successfully.");
			setCompleted(true);
			return new BufferedInputStream(new FileInputStream(new File(mTemp, CSXOUTDATA)));
		} catch (Exception e) {
			mTrace.error(e);
			throw new B2BException("Error during exporting component.", e);
		}
	}

	/*
	 * Exports a component to the destination stream. This method also creates sub descriptors beside the export
	 * stream pointing to the objects that the actual exported component references to.
	 * 
	 * @param obj the IMigrateable component
	 */
	private void exportComponent(IMigrateable obj, IContextHolder custom) throws Exception {
		// Only instances in component mode can write ObjectIX groups; DMZ instances are refused.
		if (!isComponent) {
			throw new B2BException("Must be initialized in component mode.");
		}
		File xml = new File(mTemp, XMLMIGR);
		FileOutputStream fos = new FileOutputStream(xml);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		// SmartMigrator writes the component XML to mix.xml and returns meta strings, which
		// addEntry stores as separate numbered meta entries.
		String[] metas = mMigrator.doExport(obj, bos, custom);
		ObjectIX oix = new ObjectIX(mVersionInfo, obj.getClass().getName());
		oix.setID(obj.getID());
		oix.addChunk(XMLMIGR, metas, obj.getDescription());

		// add to zipContent
		addEntry(OBJECTIX, oix);
		// The component is told about its descriptor only after its entries are in the archive.
		obj.completedComponentExport(oix);
	}

	/**
	 * Imports a component from the provided content and notifies the proper listeners.
	 * 
	 * @param csx - csx stream
	 * @param cl -
	 *            the class loader will be used to instantiate objects
	 * 
	 * @throws Exception
	 */
	public void importComponent(InputStream csx, ClassLoader cl) throws Exception {
		importComponent(null, csx, cl);
	}

	/**
	 * Sets the class loader that DefaultImporter uses to create objects, then runs the
	 * older-format import with no preamble, so parseContentIn reads the nine bytes itself.
	 */
	public void importComponent(IMigrateable migobj, InputStream csx, ClassLoader cl) throws Exception {
		this.mLoader = cl;		
		this.importCSX(migobj, csx, null);
	}
	
	public void importComponent(IMigrateable migobj, IContextHolder custom, InputStream csx, String[] ids) throws Exception {		
		// ids limits the import to components with those IDs; an empty array is rejected by
		// buildComponents, and null imports all of them.
		importCSX(migobj, csx, false, ids, null);
	}

	/**
	 * Imports the content of the provided stream.
	 * 
	 * @param csx - csx stream
	 * @throws Exception
	 */
	public void importCSX(InputStream csx) throws Exception {
		this.importCSXWithReport(csx);
	}
	
	/**
	 * Imports the content of the provided stream and returns the version report.
	 * 
	 * @param csx - csx stream
	 * @throws Exception
	 */
	public Map<String, VersionReport> importCSXWithReport(InputStream csx) throws Exception {
		return importCSX(csx, null);
	}
	
	public Map<String, VersionReport> importCSX(InputStream csx, ClassLoader cl) throws Exception {
		// Single entry point for every package kind; a null stream is refused before anything is
		// read.
		if (csx == null)
			throw new B2BException("Invalid CSX stream: null");
		mLoader = cl;
		int mode = 0;
		byte[] preamble = null;
		// The first nine bytes are read here and passed on, because the stream has already moved
		// past them.
		if (!isDns()) {
			preamble = new byte[SLEN + 1];
			//first handle the standard int/dmz protect issue by checking 9th byte
			mode = this.preprocess(csx, preamble);
		} else {
			// Clear-mode input has no preamble; 0xfffffff4 is the int -12, equal to MODE_DNS,
			// which isNgComponent accepts.
			mode = 0xfffffff4;
		}
		
		// The kind read from the package must match the mode the instance was built with,
		// otherwise assertMode throws and names the received format; an unknown mode byte leaves
		// UNKNOWN, which matches neither import mode.
		IXMode asserted = IXMode.UNKNOWN;
		
		if (this.isComponent(mode))
			asserted = IXMode.IMPORT;
		else if (this.isDmz(mode))
			asserted = IXMode.IMPORTDMZ;
		
		this.assertMode(asserted, mode);
				
		try {
			// UAC logging is switched off for the whole import and back on in the finally block; a
			// DMZ import can run without server info, hence the null checks.
			if (mServerInfo != null) // none in DMZ import, which works on JDBC settings alone
				mServerInfo.getItemStore().getRepository().getUACLogger().setEnabled(false);
			if (isNgComponent(mode) && getIXMode() == IXMode.IMPORT) {
				return importNgCSX(csx, preamble);
			} else if (isNgComponent(mode)) {
				throw new B2BException("Illegal state: import mode required");
			} else if (isOldComponent(mode)) {
				// Older component packages need the older-format state (new temp root, migrator,
				// version document) before they are replayed.
				this.initOldFormat(this.getServerInfo(), this.getPwd(), this.isDns(), IXMode.IMPORT);
				return this.importCSX(null, csx, preamble);
			} else if (isDmz(mode)) {				
				importDMZ(csx, preamble);
			}	 
			return null;	 
		} catch (Exception e) {
			throw e;
		} finally {
			if (mServerInfo != null)
				mServerInfo.getItemStore().getRepository().getUACLogger().setEnabled(true);
		}
	}
	
	/**
	 * Makes a bulk or a standard import, based on the content type.
	 */
	public Map<String, VersionReport> importCSX(IMigrateable migobj, InputStream csx, byte[] preamble) throws Exception {
		// Returns the version report of the first component, or null when the package holds no
		// components.
		ContentReport cr = importCSX(migobj, csx, false, null, preamble);
		ObjectIX[] obs = cr.getComponents();
		if (obs != null && obs.length > 0) {
			return obs[0].getReportForAll();
		}
		return null;
	}

	
	private int preprocess(InputStream csx, byte[] preamble) throws Exception {
		try {
			// Returns the mode byte as a signed int, for example -9 for an NG package written
			// without a password.
			csx.read(preamble);
			return this.getFormat(preamble);
		} catch (Exception e) {
			throw new B2BException("Preamble failure", e);
		}
	}
	

	private Map<String, VersionReport> importNgCSX(InputStream csx, byte[] preamble) throws Exception {
		// Unpacking and the digest check both finish before any component reaches the repository.
		parsePackage(csx, preamble);			
		return processComponents();
	}
	
	
	private Map<String, VersionReport> processComponents() throws Exception {
		IRepository repo = null;
		try {
			// The Sys target's sys.xml, written last on export by addSystemInfo, lists the
			// components, payload size, creator, framework version and grammar versions.
			File root = new File(getTempDir(), "Sys");
			SystemSource src = new SystemSource(this, root, "sys.xml", getVersionMap());
			NodeList list = src.getList();
			Map<String, VersionReport> versions = src.getVersions();
			long length = src.getSize();
			String by = src.getCreatedBy();
			String byVersion = src.getCreatedByVersion();
			Date created = src.getCreated();
			src.finish();
			List<String> missing = new LinkedList<String>();
			Map<?,?> installed = mServerInfo.getItemStore().getRepository().getOperationStore().getCompleteSetOfInstalledGrammars();
			Iterator<String> coming = src.getVersions().keySet().iterator();
			while (coming.hasNext()) {
				String p = coming.next();
				if (installed.get(p) == null) {
					// Grammars in the package that are not installed here are only reported, not
					// rejected; the TYPE_GS prefix is cut, so "GatewayServerX" is listed as "X".
					if (p.startsWith(TYPE_GS))
						p = p.replaceFirst(TYPE_GS, "");
					missing.add(p);
				}
			}
			String missStatus = missing.size() == 0 ? null : "-- Plugins not found: " + missing.toString();
			Logger.LogPane headerPane = getLogger().getPane("1");
			headerPane = headerPane != null ? headerPane : getLogger().bookPane(2);
			String sizeStr = com.tibco.ax.fw.impl.xi.ngix.Utils.getSizeStr(length);
			String status = "Package was verified successfully. Package payload size: " + sizeStr;
			// Creator host and version are appended only when present, for example " by hostA" and
			// " on BC" plus the version.
			String byStr = (by != null && !by.equals("")) ? " by " + by : "";
			String byVStr = (byVersion != null && !byVersion.equals("")) ? " on BC" + byVersion : "";
			String crtStr = new SimpleDateFormat("'at' hh:mm:ss a 'on' yyyy-MMM-d").format(created);
			String info = "Created " + crtStr + byStr + byVStr;
			headerPane.getLine(0).set(status);
			headerPane.getLine(1).set(info);
			getTrace().info(status);
			getTrace().info(info);
			if (missStatus != null) {
				Logger.LogPane missPane = getLogger().bookPane(1);
				missPane.getLine(0).set(missStatus);
				getTrace().info(missStatus);
			}
			
			status = "Component import started...";
			Logger.LogPane impPane = getLogger().bookPane(1);
			impPane.getLine(0).set(status);
			getTrace().info(status);
			
			// descr and prevDescr carry pending maintenance work from one imported component to
			// the next.
			IDesc descr = null, prevDescr = null;
			repo = mServerInfo.getItemStore().getRepository();
			repo.getKeyStore().setIgnoreValidity(true);
						
			for (int i = 0; i < list.getLength(); i++) {
				Element comp = (Element)list.item(i);
				String name = comp.getAttribute("name");
				descr = new IDesc(0);
				descr.setRepo(repo);
				descr.setVersions(versions);
				descr.setTrace(getTrace());
				descr.setLogpane(getLogger().bookPane());
				// Maintenance left by the previous imported component is handed over; prevDescr is
				// cleared first, so an empty component in between drops it.
				if (prevDescr != null && prevDescr.needsMaintenance())
					descr.updateMaintenance(prevDescr);
				prevDescr = null;

				ModuleDesc md = (ModuleDesc)src.getModuleDescriptors().get(name);
				// Components whose module descriptor has size 0 are skipped without touching the
				// repository.
				if (md.getSize() != 0) {				
					descr.setModuleDesc(md);
					descr.setSubModuleDesc((Map)src.getSubModuleDescriptors().get(name));
					
					if (name.equals("Interfaces")) {
						repo.getOperationStore().imp(this, descr);
						repo.apply();
						repo.flush();
					} else if (name.equals("Servers")) {				
						IServerInfo si = repo.getSystemStore().getServerInfo();
						// The server info is locked for edit before anything is imported into it.
						if (!si.isLocked()) {
							si = (IServerInfo)repo.getSystemStore().lockForEdit(si);
						}
						si.imp(this, descr);
						repo.apply();
						repo.flush();
					} else if (name.equals("Profiles")) {
						repo.getPProfileStore().imp(this, descr);
						repo.apply();
						repo.flush();
					} else if (name.equals("UACs")) {
						repo.getUACStore().imp(this, descr);
						repo.apply();
						repo.flush();
					}
					
					// Each store import is applied and flushed before the next component starts,
					// then its own maintenance runs.
					descr.maintain(name);
					prevDescr = descr;
				}
			}
						
			status = "Component import completed.";
			impPane.getLine(0).set(status);
			getTrace().info(status);
			
			// Only calls flagged as coming from the admin UI or appmanage open a JDBC connection
			// to clear the structured status through JasperFlattenBlobs; the connection is closed
			// even if that step fails.
			if (this.isViaBCAdminUI() || this.isViaBCAppmanage()) {
				initConnection();
				try {
					JasperFlattenBlobs blobs = new JasperFlattenBlobs(this.getServerInfo().getItemStore().getRepository());
					blobs.deleteCSStructuredStatus();
				} finally {
					closeConnection();
				}
			}
			
			return versions;
		} finally {
			if (repo != null) {
				repo.getKeyStore().setIgnoreValidity(false);
			}
		}
	}
	
	XMLStreamReader getReader(String path, String file) throws Exception {
		// getReader overloads: relative paths are resolved below mTemp, then the file is parsed
		// with StAX.
		return this.getReader(path + "/" + file);
	}
	
	XMLStreamReader getReader(String resource) throws Exception {
		return this.getReader(new File(mTemp + "/" + resource));
	}
	
	XMLStreamReader getReader(File file) throws Exception {
		return this.getReader(new FileInputStream(file));
	}
	
	XMLStreamReader getReader(InputStream stream) throws Exception {
		try {
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			// External entities are disabled in both the main factory and the fallback factory.
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			// This attribute-size property belongs to one StAX implementation; if the main factory
			// throws, a fallback factory without it is built.
			xmlInputFactory.setProperty("com.ctc.wstx.maxAttributeSize", Integer.MAX_VALUE);
			return xmlInputFactory.createXMLStreamReader(stream);
		} catch (Exception e) {
			XMLInputFactory fallbackFactory = XMLInputFactory.newInstance();
			fallbackFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			return fallbackFactory.createXMLStreamReader(stream);
		}		
	}
	
	/**
	 * Same as above, but uses the given charset when useWinExtEncoding is true and writes that
	 * choice to the trace.
	 */
	XMLStreamReader getReader(InputStream stream, boolean useWinExtEncoding,  String winencoding) throws Exception {
		try {
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			xmlInputFactory.setProperty("com.ctc.wstx.maxAttributeSize", Integer.MAX_VALUE);
			mTrace.info("useWinExtEncoding-" + useWinExtEncoding);
			if (useWinExtEncoding) {
				mTrace.info("encoding-" + winencoding);
				return xmlInputFactory.createXMLStreamReader(stream, winencoding);				
			}
			return xmlInputFactory.createXMLStreamReader(stream);
		} catch (Exception e) {
			mTrace.info("useWinExtEncoding-" + useWinExtEncoding);
			XMLInputFactory fallbackFactory = XMLInputFactory.newInstance();
			fallbackFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			if (useWinExtEncoding) {
				mTrace.info("encoding-" + winencoding);
				return fallbackFactory.createXMLStreamReader(stream, winencoding);				
			}
			return fallbackFactory.createXMLStreamReader(stream);
		}		
	}
	
	
	private ContentReport importCSX(IMigrateable migobj, InputStream csx, boolean discover, String[] ids)
			throws Exception {
		return importCSX(migobj, csx, discover, ids, null);
	}
	
	
	private ContentReport importCSX(IMigrateable migobj, InputStream csx, boolean discover, String[] ids, byte[] preamble)
			throws Exception {
		Document doc;
		ContentReport crep = null;
		// Forces IMPDATA even for bulk content, so getCInfo sets the cipher up for decryption.
		this.mProcmode = IMPDATA;
		try {
			mTrace.info("Import started.");
			// Parsing runs getCInfo, whose setComponentMode sets isComponent from the mode byte
			// before the branch below reads it.
			doc = parseContentIn(csx, preamble);
			// The digest is checked before any table or component is written.
			verifyIntegrity();
			if (this.isComponent) {
				crep = buildComponents(migobj, null, discover, ids);
			} else {
				crep = buildBulk(doc, discover);
			}
			// Reference files are removed whether or not this is a discovery run.
			cleanContentIn();
			if (discover) {
				return crep;
			}
			mTrace.info("Import has completed successfully.");
			setCompleted(true);
			return crep;
		} catch (IOException ioe) {
			// I/O errors are reported as an unrecognized file, without the cause.
			throw new B2BException("Import file is not recognized. Make sure that the file is not corrupt.");
		} catch (B2BException e) {
			mTrace.error(e);
			throw e;
		} catch (Exception e) {
			mTrace.error(e);
			String msg = e.getMessage();
			throw new B2BException("Error during importing configuration: " + (msg == null ? "unknown error." : msg));
		} finally {
			this.closeConnection();
		}

	}

	private ContentReport buildBulk(Document doc, boolean discover) throws Exception {
		mTrace.debug("-- Receiving export format: " + "DMZ Export Data");
		// Discovery runs a non-strict check and only reports; a real import checks strictly, then
		// rewrites the tables and imports domain data.
		Map versions = handleVersionInfo(doc, false, mServerInfo, !discover);
		if (discover) {
			ContentReport cr = new ContentReport("DMZ Export Data", versions, null);
			return cr;
		}
		initConnection();
		mTrace.debug("-- Content builder initialized.");
		buildTable4Import(doc);
		getDomainData();
		return null;
	}

	private ContentReport buildComponents(IMigrateable migobj, IContextHolder custom, boolean discover, String[] ids) throws B2BException {
		// An empty selection is an error only for a real import; null selects every component.
		if (!discover && ids != null && ids.length == 0) {
			throw new B2BException("No component content was selected for import.");
		}
		mTrace.info("Component import started.");
		try {
			int idx = 0;
			Vector impobs = new Vector();
			while (true) {
				// first load the version information
				File desc = new File(mTemp, idx + ObjectIX.getDescPostfix());
				// Each component is a set of files named by its index plus the ObjectIX postfixes;
				// the loop stops at the first index missing its description, exporter, version or
				// XML file, so indices must run without gaps from 0.
				File expr = new File(mTemp, idx + ObjectIX.getExporterPostfix());
				File vi = new File(mTemp, idx + ObjectIX.getVersionPostfix());
				File xml = new File(mTemp, idx + ObjectIX.getXmlPostfix());
				File id = new File(mTemp, idx + ObjectIX.getIdPostfix());
				if (!desc.exists() || !expr.exists() || !vi.exists() || !xml.exists()) {
					break;
				}

				Vector metas = new Vector();
				int midx = 0;
				// Meta files are numbered .0, .1 and so on, and are also read until the first gap.
				while (true) {
					File m = new File(mTemp, idx + ObjectIX.getMetaPostfix() + "." + (midx++));
					if (!m.exists()) {
						break;
					} else {
						metas.add(m);
					}
				}
				// at this point we have all files, lets read them into memory
				// vi first
				
				XiNode expvinode = parseToDoc(new FileInputStream(vi));
				// Text files are read whole as UTF-8 and deleted afterwards; the XML file stays
				// for importObjects.
				String exporter = getContentAsString(expr.getName());
				String[] mcont = new String[metas.size()];
				String dcont = getContentAsString(desc.getName());
				String did = getContentAsString(id.getName());
				for (int mx = 0; mx < metas.size(); mx++) {
					File mf = (File) metas.get(mx);
					mcont[mx] = getContentAsString(mf.getName());
					mf.delete();
				}
				// build version document from local data and compare with
				// the export data.
				
				XiNode impvinode = new Document();
				// A local version document is built, and both sides are read back without strict
				// checks; names present in the package but not locally become the plugin deltas
				// the importer judges.
				XiNode elem = impvinode.appendChild(mFact.createElement(name(CSXROOT)));
				this.handleVersionInfo(elem, true, mServerInfo);
				Map importmap = this.handleVersionInfo(impvinode, false, this.mServerInfo, false); // no versioncheck
				Map exportmap = this.handleVersionInfo(expvinode, false, this.mServerInfo, false); // no versioncheck
				
				List missing = new Vector();
				
				Iterator it = exportmap.keySet().iterator();
				while (it.hasNext()) {
					String p = (String)it.next();
					if(importmap.get(p) == null) {
						missing.add(p);
					}					
				}
				
				ObjectIX objix = new ObjectIX(exportmap, importmap, exporter);
				objix.addChunk(xml.getName(), mcont, dcont);
				objix.setPluginDeltas(missing);
				objix.setID(did);
				objix.setDescription(dcont);
				impobs.add(objix);
				desc.delete();
				expr.delete();
				vi.delete();
				id.delete();
				idx++;
			}
			// Discovery returns the descriptors without importing anything.
			ObjectIX[] objixs = (ObjectIX[]) impobs.toArray(new ObjectIX[0]);
			if (discover) {
				ContentReport cr = new ContentReport("Component Export Data", null, objixs);
				return cr;
			}
			
			// Components whose ID is not in ids are replaced by null, and importObjects skips
			// them.
			if (ids != null) {
				HashMap idmap = new HashMap();
				for (int n = 0; n < ids.length; n++) {
					idmap.put(ids[n], "");
				}
				for (int m = 0; m < objixs.length; m++) {
					ObjectIX o = objixs[m];
					if (idmap.get(o.getID()) == null) {
						mTrace.debug("Skipping component with ID: " + o.getID() + " and description: " + o.getDescription());
						objixs[m] = null;
					}
				}
			}			
			
			this.importObjects(migobj, custom, objixs);
			
			ContentReport cr = new ContentReport("Component Export Data", null, objixs);
			return cr;
		} catch (Exception e) {
			mTrace.error(e);
			throw new B2BException(e);
		}
	}

	/*
	 * Reads the provided stream and reports its content without importing it.
	 */
	public ContentReport discoverContent(InputStream csx) throws Exception {
		// Runs the older-format import with discover set, so it parses and reports without writing
		// to the repository or database.
		return importCSX(null, csx, true, null);
	}	


	/*
	 * Reads the provided stream and deduces the packaging type.
	 */
	public static int discoverContentType(InputStream csx) throws Exception {
		// Reads and closes the stream and returns 1 to 4 or 0 from the mode byte, as
		// deducePackageType maps it.
		return deducePackageType(csx);
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	private void setCompleted(boolean c) {
		this.isCompleted = c;
	}

	/*
	 * Imports the selected components through the given or a default migrator.
	 */
	private void importObjects(IMigrateable migobj, IContextHolder custom, ObjectIX[] obs) throws B2BException {
		// Without a caller handler, a new DefaultImporter is created for every component; with
		// one, the handler first judges the plugin deltas.
		boolean customhandler = migobj != null;
		try {
			boolean foundcomp = false;
			for (int idx = 0; idx < obs.length; idx++) {
				if (obs[idx] != null) {
					if (!customhandler) {
						migobj = new DefaultImporter(mServerInfo.getItemStore().getRepository(), mLoader, mLogger);
					} else {
						migobj.testPluginDeltaTolerance(obs[idx].getPluginDeltas());
					}
					// Only the simple class name of the exporter is logged, so "a.b.Foo" gives
					// "Foo".
					String exp = obs[idx].getExporter();
					exp = exp.substring(exp.lastIndexOf(".") + 1);
					mTrace.debug("Importing component for receiver: " + exp);
					File sourceref = null;
					try {
						Vector chunks = obs[idx].getChunks();
						for (int x = 0; x < chunks.size(); x++) {
							ObjectIX.IXChunk ch = (ObjectIX.IXChunk) chunks.get(x);

							OutputStream goout = migobj.sendImportResultsTo();
							// When the handler gives no result stream, results go to a sink that
							// drops every byte.
							goout = (goout != null) ? goout : new BufferedOutputStream(new OutputStream() {
								@Override
								public void write(int b) throws IOException {
								}
							});
							sourceref = new File(mTemp, ch.getXml());
							obs[idx].setDescription(ch.getDescription());
							mMigrator.doImport(migobj, sourceref, goout, custom, obs[idx]);
							sourceref.delete();
							foundcomp = true;
							migobj.completedComponentImport(obs[idx]);
						}
					} catch (ReplaceHandlerException rhe) {
						// The handler asked to be replaced, so the component gets the new exporter
						// and plugin info, and idx-- makes the loop import it again.
						obs[idx].setExporter(rhe.getHandlerClass());
						obs[idx].setPluginInfo(rhe.getPluginInfo());
						idx--;
					} catch (SkipComponentException sce) {
						// muting it by continue
						if (sourceref != null) {
							// A skipped component's XML file is removed and the loop moves on to
							// the next component.
							sourceref.delete();
						}
					}
				}
			}

			// At least one chunk must have been imported, otherwise the whole import fails.
			if (!foundcomp) {
				throw new B2BException("No components were found with the selected descriptors.");
			}
		} catch (Exception e) {
			mTrace.error(e);
			throw new B2BException(e);
		}
	}

	/**
	 * Reads a whole file from the temp folder into memory and decodes it as UTF-8.
	 */
	private String getContentAsString(String reffile) throws Exception {
		int r = 0;
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(mTemp, reffile)));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(baos);
		while ((r = bis.read(buff1)) != -1) {
			bos.write(buff1, 0, r);
		}
		bos.flush();
		bos.close();
		bis.close();
		return new String(baos.toByteArray(), "UTF-8");
	}

	/**
	 * Limits the DMZ credential export. Example: one key whose signing chain holds a trusted CA
	 * certificate keeps both the key's oid and that CA's oid. Null leaves filtering off, while an
	 * empty array keeps no credential rows at all.
	 */
	public void onlyWithKeys(IPrivateKeyCredential[] keys) throws Exception {
		if (keys == null) {
			return;
		}
		mExpCreds = new HashMap();
		IKeyStore ks = null;
		try {
			ks = mInfo.getItemStore().getRepository().getKeyStore();
		} catch (Exception e) {
			throw new B2BException("Error during binding to keystore: " + e.getMessage(), e);
		}
		Map m = ks.loadAllTCAs();
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// Trusted certificates are indexed by the Base64 SHA-1 of their encoded form, mapped to
		// their oid.
		HashMap toids = new HashMap();
		Iterator trusted = m.values().iterator();
		while (trusted.hasNext()) {
			md.reset();
			ICertificate tc = (ICertificate) trusted.next();
			byte[] dgst = md.digest(tc.getCertificate().getEncoded());
			toids.put(Base64.encode(dgst), tc.getOidAsString());
		}
		for (int i = 0; i < keys.length; i++) {
			IPrivateKeyCredential key = keys[i];
			// The key's own oid is always kept, whatever its chains contain.
			mExpCreds.put(key.getOidAsString(), "");
			Identity id = key.getIdentity();
			Cert[] sc = null, ec = null, all = null;
			try {
				sc = id.getSigningCertChain();
			} catch (Exception e) {
				sc = new Cert[0];
			}
			try {
				ec = id.getEncryptionCertChain();
			} catch (Exception e) {
				ec = new Cert[0];
			}
			// When both calls return the same array object, it is scanned once instead of twice.
			if (sc != ec) {
				all = new Cert[sc.length + ec.length];
				System.arraycopy(sc, 0, all, 0, sc.length);
				System.arraycopy(ec, 0, all, sc.length, ec.length);
			} else {
				all = sc;
			}

			// A chain certificate counts only if its digest equals that of a trusted certificate
			// in the key store.
			for (int ci = 0; ci < all.length; ci++) {
				md.reset();
				byte[] dgst = md.digest(all[ci].getCertificate().getEncoded());
				String oid = (String) toids.get(Base64.encode(dgst));
				if (oid != null) {
					mExpCreds.put(oid, "");
				}
			}
		}
	}

	/*
	 * Exports the DMZ content.
	 */
	private InputStream exportDMZ() throws Exception {
		this.mProcmode = EXPDATA;
		initConnection();
		mTrace.info("DMZ export started.");
		if (mExpCreds != null) {
			mTrace.debug("-- Filtering requested credentials...");
		}
		try {
			// The output opened by the constructor is closed and replaced, giving this export a
			// new preamble and a fresh zip stream.
			if (mOut != null) {
				mOut.close();
			}
			initContentOut();
			Document doc = new Document();
			XiNode root = doc.appendChild(mFact.createElement(name(CSXROOT)));
			handleVersionInfo(root, true, mServerInfo);
			// One table element is added for each name in DMZTABLES, in that order.
			for (int i = 0; i < DMZTABLES.length; i++) {
				buildTable4Export(root, DMZTABLES[i]);
			}
			// The table document goes in as one entry after any reference entries that the table
			// dump has already written.
			addEntry(DOCNODE, doc); // the table-driven payload
			closeContent();
			closeConnection();
			mTrace.info("DMZ export has completed successfully.");
			setCompleted(true);

			return new BufferedInputStream(new FileInputStream(new File(mTemp, CSXOUTDATA)));
		} catch (Exception e) {
			mTrace.error(e);
			throw new B2BException("Error during exporting DMZ content.", e);
		}

	}

	/*
	 * Performs the DMZ import.
	 */
	private void importDMZ(InputStream csx, byte[] prmb) throws Exception {
		Document doc;
		this.mProcmode = IMPDMZDATA;
		try {
			// The connection is opened first, so the digest restart in initConnection happens
			// before any package bytes are hashed.
			initConnection();
			mTrace.info("DMZ import started at '" + mUrl + "'.");
			doc = parseContentIn(csx, prmb);
			verifyIntegrity();
			// The version check is strict unless the lenient property is set.
			handleVersionInfo(doc, false, mServerInfo, true);
			buildTable4Import(doc);
			cleanContentIn();
			mTrace.info("DMZ import has completed successfully.");
			setCompleted(true);
		} catch (IOException ioe) {
			throw new B2BException("Import file is not recognized. Make sure that the file is not corrupt.");
		} catch (B2BException e) {
			mTrace.error(e);
			throw e;
		} catch (Exception e) {
			mTrace.error(e);
			String msg = e.getMessage();
			throw new B2BException("Error during importing configuration: " + (msg == null ? "unknown error." : msg));
		} finally {
			this.closeConnection();
		}
	}
	
	public void setDns(boolean val) {
		// Clear mode can be set only through a constructor; this public setter always throws.
		throw new UnsupportedOperationException("Unsupported operation");
	}
	
	private void setInternalDns(boolean val) {
		bDns = val;
	}

	public boolean isDns() {
		return bDns;
	}
	
	private char[] getPwd() {
		return this.mProtectPw;
	}

	private void cleanContentIn() {
		// The refs folder is emptied; files that cannot be deleted now are deleted when the JVM
		// exits.
		File cleandir = new File(mTemp, getRefDir());
		File[] refs = cleandir.listFiles();
		for (int i = 0; refs != null && i < refs.length; i++) {
			if (!refs[i].delete())
				refs[i].deleteOnExit();
		}
		if (!cleandir.delete())
			cleandir.deleteOnExit();
	}

	/*
	 * Tests whether the satisfied and the required versions are equal for every installed plugin. Silently
	 * returns when versions are OK. If 'write' is true will fill in the document with the local (current)
	 * version information.
	 * 
	 * @param doc the version information node
	 * 
	 * @param write indicates that the class has to fill in version information into the doc instead of reading
	 * @return the received version information, or null when writing
	 */

	private Map handleVersionInfo(XiNode doc, boolean write, IServerInfo info) throws B2BException {
		// Defaults to a strict check when reading.
		return handleVersionInfo(doc, write, info, true);
	}

	private Map handleVersionInfo(XiNode doc, boolean write, IServerInfo info, boolean strict) throws B2BException {		
		if (mInfo == null && info == null) {
			return null;
		}
		// The lenient system property overrides a caller asking for a strict check.
		strict = strict && !isLenient();
		Map currvi = new HashMap();
		Map recvi = new HashMap();

		IServerInfo si = info;
		IRepository repo = si.getItemStore().getRepository();
		IProductRegistry reg = repo.getProductRegistry();
		IInstallationInfo ii = reg.getLastBCEntry();
		String framework = ii.getVersionString();
		// The local map holds the framework version under "BC", then one entry per grammar of
		// every plugin; a grammar name repeated across plugins keeps the last version seen.
		currvi.put(BCVERSIONNODE, framework);
		// let's get the installed plugins

		Map plugins = repo.getOperationStore().getPlugins();
		Iterator it = plugins.keySet().iterator();
		while (it.hasNext()) {
			String pname = (String) it.next();
			IPluginInfo pi = (IPluginInfo) plugins.get(pname);
			Map grms = pi.getGrammars();
			Iterator pgrms = grms.keySet().iterator();
			while (pgrms.hasNext()) {
				String grname = (String) pgrms.next();
				String version = ((IProtocolGrammar) grms.get(grname)).getProtocolSettingsMeta().getProtocolVersionAsString();
				currvi.put(grname, version);
			}
		}
		// Write mode emits one installedobject element with name and version for every local
		// entry.
		if (write) {
			XiNode versions = doc.appendChild(mFact.createElement(name(VERSIONSTAG)));
			Iterator sum = currvi.keySet().iterator();
			while (sum.hasNext()) {
				XiNode instobj = versions.appendChild(mFact.createElement(name(INSTALLEDOBJTAG)));
				XiNode instnametag = instobj.appendChild(mFact.createElement(name(INSTNAMETAG)));
				XiNode instversiontag = instobj.appendChild(mFact.createElement(name(VTAG)));
				String n = (String) sum.next();
				instnametag.setStringValue(n);
				instversiontag.setStringValue((String) currvi.get(n));
			}
			return null;
		} else {
			StringBuffer diffs = new StringBuffer();
			XiNode root = (doc == null ? null : doc.getFirstChild());
			XiNode versions = (root == null ? null : XiChild.getChild(root, name(VERSIONSTAG)));
			XiNode instobj = (versions == null ? null : XiChild.getChild(versions, name(INSTALLEDOBJTAG)));
			
			// Bulk content takes its received set from the grammar table's objnid column instead
			// of the versions element.
			is50 = !isComponent;
			
			if (is50) {
				try {
					recvi = buildTable4Import((Document)doc, true);
					
					if (!strict) {
						return recvi;
					}
					
					// For the strict bulk check, the framework entry and LostandFound are removed
					// from both sides, and only protocols received but not installed fail.
					// Example: received {P1, P2} with local {P1} fails and names P2.
					currvi.remove(BCVERSIONNODE);
					currvi.remove("LostandFound"); //BC50-SPECIFIC! remove from the actual list, just for this comparison (aux profile)
					recvi.remove("LostandFound");
					
					Set currprots = currvi.keySet();
					Set recprots = recvi.keySet();
					
					boolean error = false;
					
					diffs.append("The set of business protocols installed on the exporting systems must be installed on the current system: ");
					
					Iterator it1 = recprots.iterator();
					while (it1.hasNext()) {
						String rp = (String)it1.next();
						if (!currprots.contains(rp)) {
							error = true;
							diffs.append("Protocol '" + rp + "' existed on the exporting system but it is currently not installed on the importing system. ");
						}						
					}
					
					if (error) {
						throw new B2BException(diffs.toString());
					}
					return recvi;
				} catch (UpgradeException b2be) {
					// Upgrade errors always propagate.
					throw b2be;
				} catch (B2BException b2be) {
					// Other errors are dropped here, and execution falls through to the empty-map
					// check below.
					if (strict) {
						throw b2be;
					}
				} catch (Exception e) {
				}
			} else {
				while (instobj != null) {
					String name = XiChild.getChild(instobj, name(INSTNAMETAG)).getStringValue();
					String version = XiChild.getChild(instobj, name(VTAG)).getStringValue();
					// The next node is fetched before the checks, so continue still moves forward.
					instobj = XiChild.getChildAfter(versions, instobj, name(INSTALLEDOBJTAG));
					// test versions from now on
					// we have both import/export values for comparison
					// all values from the export doc must exist for import in a 1:1 relation
					
					if (mProcmode == IMPDATA || BCVERSIONNODE.equals(name)) { // outside component import only the framework entry is compared
						// Component import compares every received entry; other modes compare only
						// the framework entry.
						recvi.put(name, version);
						if (strict) {
							if (currvi.get(name) == null) {
								diffs.append("No installed protocol '" + name + "' found in importing system. ");
								continue;
							} else if (!currvi.get(name).equals(version)) {
								diffs.append("Exporting system for '" + name + "' reports version '" + version
										+ "', while importing system reports version '" + currvi.get(name) + "'. ");
							}
						}				
					}
				}
			}
			// no version information was received from the exporting system
			if (recvi.size() == 0 && strict) {
				// A strict check with nothing received means the package carried no version block.
				throw new B2BException(
						"Please verify that the exporting system is running the same framework version as the importing system ["
								+ currvi.get(BCVERSIONNODE) + "].");
			}
			// test the other way, but this time only a missing plugname=value pair has importance
			Iterator curr = currvi.keySet().iterator();
			// Reverse check: local entries absent from the package are only recorded as
			// differences.
			while (curr.hasNext()) {
				String name = (String) curr.next();
				if (recvi.get(name) == null && strict) {
					diffs.append("No installed protocol '" + name + "' found in exporting system. ");
				}
			}
			// Example: package {BC: A, G1: A} with local {BC: A, G1: B} records a difference for
			// G1, the maps differ, and a strict check throws.
			if (!currvi.equals(recvi) && strict) {
				throw new B2BException("Different versions of objects found in the exporting and importing systems: "
						+ diffs.toString());
			}
		}
		return recvi;
	}

	/*
	 * Appends the records of the given database table to the document.
	 */
	private void buildTable4Export(XiNode doc, String table) throws Exception {
		XiNode tablenode = doc.appendElement(name(TABLETAG));
		tablenode.setAttributeStringValue(name(NAMEATT), table);
		// Only the uploaded-file table moves its binaries into reference entries; other tables
		// inline them as Base64.
		boolean toBeRefd = shallRef(table);
		Statement stat = mConn.createStatement();

		ResultSet rs = stat.executeQuery("SELECT * FROM " + table);
		ResultSetMetaData rsm = rs.getMetaData();
		int cc = rsm.getColumnCount();
		int[] types = new int[cc];
		String[] columns = new String[cc];
		for (int i = 0; i < cc; i++) {
			types[i] = rsm.getColumnType(i + 1);
			columns[i] = rsm.getColumnName(i + 1);
		}

		// Record serials start at 1 in each table.
		int recordnum = 1;
		// Credential filtering applies only to the key store table and only after onlyWithKeys has
		// run.
		boolean filtercreds = (mExpCreds != null && CREDSRC.equals(table)) ? true : false;
		while (rs.next()) {
			XiNode rcd = mFact.createElement(name(RECORDTAG));
			rcd.setAttributeStringValue(name(SERIALATT), String.valueOf(recordnum++));
			for (int cidx = 0; cidx < columns.length; cidx++) {
				XiNode elem = mFact.createElement(name(COLUMNTAG));
				elem.setAttributeStringValue(name(TYPEATT), getTypeAsString(types[cidx]));
				elem.setAttributeStringValue(name(NAMEATT), columns[cidx]);
				// getValue may already write a reference entry into the archive while the record
				// is still being built.
				TypedValue value = getValue(rs, cidx, types[cidx], toBeRefd);

				if (value.bRefed) {
					elem.setAttributeStringValue(name(REFATT), "true");
				}

				if (value.mValue == null) {
					elem.setAttributeStringValue(name(NILLATT), "true");
				} else {
					elem.setStringValue(value.mValue);
				}

				// A credential row whose objoid value is not in mExpCreds is dropped whole, and
				// the column loop stops there.
				if (filtercreds
						&& OBJOID.equals(columns[cidx].toLowerCase())
						&& (mExpCreds.get(value.mValue) == null)) {
					rcd = null;
					break;
				}
				
				// check if any row from BC_CHANNEL_INFO (AX5 specific) must be discarded
				if ("BC_CHANNELINFO".equals(table.toUpperCase())) {
					// Rows of BC_CHANNELINFO whose OWNER_OID starts with either listed prefix are
					// left out of the export.
					if ("OWNER_OID".equals(columns[cidx].toUpperCase()) && (value.mValue.startsWith("ProtocolBindingView?") || value.mValue.startsWith("EnabledProtocol?") )) {
						rcd = null;
						break;						
					}
				}
				
				rcd.appendChild(elem);
			}

			if (rcd != null) {
				tablenode.appendChild(rcd);
			}
		}
		rs.close();
		stat.close();
	}

	/*
	 * Relatively simple way to examine if the JDBC url denotes a DB2 database.
	 */
	private boolean isDb2() {
		// A DB2 database is detected by ":db2:" in the URL; rebuildRecord then binds DECIMAL and
		// NUMERIC columns as integers.
		return (mUrl != null && mUrl.indexOf(":db2:") != -1);
	}

	/**
	 * MySQL is detected by "mysql:" in the URL; updateStatement then clamps timestamps.
	 */
	private boolean isMySql() {
		return (mUrl != null && mUrl.indexOf("mysql:") != -1);
	}

	/**
	 * Only the uploaded-file table has its binaries referenced.
	 */
	private boolean shallRef(String name) {
		return (UPLOADEDSRC.equals(name));
	}

	/*
	 * Adds a new entry to the exported ZIP stream.
	 */
	private void addEntry(String name, Object doc) throws Exception {
		if (name == null) {
			return;
		}
		// A null document means name is a temp file to be copied into refs/.
		boolean isref = (doc == null);
		if (isref) {
			ZipEntry ref = new ZipEntry(getRefDir() + "/" + name);
			mOut.putNextEntry(ref);
			writeData(name);
			mOut.closeEntry();
		} else {
			// The table document is serialized through a digesting wrapper, so its bytes count
			// toward the digest.
			if (DOCNODE.equals(name)) {
				ZipEntry ref = new ZipEntry(name);
				mOut.putNextEntry(ref);
				DigestOutputStream dos = new DigestOutputStream(mOut, mDgst);
				XiSerializer.serialize((Document) doc, dos, true);
				mOut.closeEntry();
			} else if (OBJECTIX.equals(name)) {
				ObjectIX oix = (ObjectIX) doc;
				// Entry names for component n are n plus the version, ID, exporter, XML and
				// description postfixes, and n plus the meta postfix plus ".j" for each meta;
				// buildComponents reads back the same names.
				ZipEntry ref = new ZipEntry(mObjID + ObjectIX.getVersionPostfix());
				mOut.putNextEntry(ref);
				DigestOutputStream dos = new DigestOutputStream(mOut, mDgst);
				XiSerializer.serialize(oix.getExportingVersionInfo(), dos, true);
				mOut.closeEntry();
				ref = new ZipEntry(mObjID + ObjectIX.getIdPostfix());
				mOut.putNextEntry(ref);
				dos = new DigestOutputStream(mOut, mDgst);
				dos.write(oix.getID().getBytes("UTF-8"));
				dos.flush();
				mOut.closeEntry();
				ref = new ZipEntry(mObjID + ObjectIX.getExporterPostfix());
				mOut.putNextEntry(ref);
				dos = new DigestOutputStream(mOut, mDgst);
				dos.write(oix.getExporter().getBytes("UTF-8"));
				dos.flush();
				mOut.closeEntry();
				Vector ch = oix.getChunks();
				for (int i = 0; i < ch.size(); i++) {
					ObjectIX.IXChunk c = (ObjectIX.IXChunk) ch.get(i);
					ref = new ZipEntry(mObjID + ObjectIX.getXmlPostfix());
					mOut.putNextEntry(ref);
					writeData(c.getXml());
					mOut.closeEntry();
					ref = new ZipEntry(mObjID + ObjectIX.getDescPostfix());
					mOut.putNextEntry(ref);
					dos = new DigestOutputStream(mOut, mDgst);
					dos.write(c.getDescription().getBytes("UTF-8"));
					dos.flush();					
					mOut.closeEntry();
					String[] metas = c.getMetas();
					for (int j = 0; j < metas.length; j++) {
						ref = new ZipEntry(mObjID + ObjectIX.getMetaPostfix() + "." + j);
						mOut.putNextEntry(ref);
						dos = new DigestOutputStream(mOut, mDgst);
						dos.write(metas[j].getBytes("UTF-8"));
						dos.flush();						
						mOut.closeEntry();
					}
				}
				// Files referenced by the component go into refs/ under their own names, and
				// writeData deletes each after copying.
				File[] fs = oix.getReferences(mTemp);
				for (int idx = 0; idx < fs.length; idx++) {
					ref = new ZipEntry(getRefDir() + "/" + fs[idx].getName());
					mOut.putNextEntry(ref);
					writeData(fs[idx]);
					mOut.closeEntry();
				}
				// The next component gets the next index.
				mObjID++;
			}
		}
	}

	/*
	 * Writes the data to the digested output.
	 * 
	 * @param name the reference to the file to be digested
	 */
	private void writeData(String name) throws Exception {
		writeData(new File(mTemp, name));
	}

	/*
	 * Writes the data to the digested output.
	 * 
	 * @param reffile the file reference to be digested
	 */
	private void writeData(File reffile) throws Exception {
		int r = 0;
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(reffile));
		while ((r = bis.read(buff1)) != -1) {
			// Bytes are written straight to mOut, so the digest is updated by hand; the source
			// file is deleted after copying.
			mDgst.update(buff1, 0, r);
			mOut.write(buff1, 0, r);
		}
		bis.close();
		reffile.delete();
	}

	/*
	 * Builds up the content.
	 */
	private Map buildTable4Import(Document doc) throws Exception {
		return buildTable4Import(doc, false);
	}

	private Map buildTable4Import(Document doc, boolean onlyreport) throws Exception {
		if (doc == null) {
			throw new B2BException("Possibly corrupt file content.");
		}
		XiNode root = doc.getFirstChild();
		int TOTALTABLES = XiChild.getChildCount(root, name(TABLETAG));
		int currtablenum = 0;
		XiNode[] tables = null;
		XiNode table = null;
		Vector tablist = new Vector();
		while ((table = XiChild.getChildAfter(root, table, name(TABLETAG))) != null) {
			// Report mode returns at the grammar table with the set of its objnid values.
			if (onlyreport) {
				String tn = table.getAttribute(name(NAMEATT)).getStringValue();
				if (GRAMMAR_TABLE.equals(tn)) {
					return getReportFromBinary(getRecords(table));
				}
			}
			tablist.add(table);
		}
		tables = (XiNode[]) tablist.toArray(new XiNode[0]);
		for (int tidx = 0; tidx < tables.length; tidx++) {
			String tablename = tables[tidx].getAttribute(name(NAMEATT)).getStringValue();
			XiNode[] records = getRecords(tables[tidx]);
			// we empty the destination table here before
			// inserting the imported values
			PreparedStatement cleantable = mConn.prepareStatement("delete from " + checkIdentifier(tablename));
			// Each table is emptied before its records are inserted, so an import replaces the
			// table contents; table names must first pass checkIdentifier.
			try {
				cleantable.execute();
			} finally {
				cleantable.close();
			}
			mTrace.debug("-- Processing unit " + (++currtablenum) + " of " + TOTALTABLES + "...");
			for (int ridx = 0; ridx < records.length; ridx++) {
				// A non-numeric serial attribute makes parseInt throw NumberFormatException.
				int recordnum = Integer.parseInt(records[ridx].getAttribute(name(SERIALATT)).getStringValue());
				// Each record becomes its own INSERT, and the first failure stops the import with
				// a B2BException.
				PreparedStatement stmt = rebuildRecord(tablename, records[ridx], recordnum);
				try {
					stmt.execute();
				} catch (Exception e) {
					mTrace.error(e);
					throw new B2BException("Error during committing import.", e);
				} finally {
					stmt.close();
					// Reference streams are closed after each statement whether or not it
					// succeeded.
					closeRefStreams();
				}
			}
		}
		return null;
	}

	private void closeRefStreams() {
		// Close errors are ignored, and the list is cleared for the next statement.
		for (InputStream ris : mRefStreams) {
			try {
				ris.close();
			} catch (IOException e) {
				// muting close exception
			}
		}
		mRefStreams.clear();
	}

	/*
	 * Accepts only plain SQL identifiers read from the imported content.
	 */
	private String checkIdentifier(String id) throws B2BException {
		// Accepts letters, digits, underscore, dollar and hash only; "BC_GRAMMAR" passes, while
		// "a.b", "a b" and null fail.
		if (id == null || !id.matches("[A-Za-z0-9_$#]+")) {
			throw new B2BException("Invalid identifier in content: " + id);
		}
		return id;
	}

	private XiNode[] getRecords(XiNode tablenode) {
		XiNode record = null;
		Vector reclist = new Vector();
		// Collects the record children in document order.
		while ((record = XiChild.getChildAfter(tablenode, record, name(RECORDTAG))) != null) {
			reclist.add(record);
		}
		return (XiNode[]) reclist.toArray(new XiNode[0]);
	}

	private Map getReportFromBinary(XiNode[] records) {
		XiNode column = null;
		Map map = new HashMap();
		for (int idx = 0; idx < records.length; idx++) {
			// Scans each record's columns until the objnid column and records its value as a map
			// key.
			while ((column = XiChild.getChildAfter(records[idx], column, name(COLUMNTAG))) != null) {
				String cname = column.getAttribute(name(NAMEATT)).getStringValue();
				if (OBJNID.equalsIgnoreCase(cname)) {
					String proto = column.getStringValue();
					map.put(proto, "");
					// The cursor is reset so the next record starts from its own first column.
					column = null;
					break;
				}
			}
		}
		return map;
	}

	/*
	 * Rebuilds a record and returns the prepared statement needed for the insertion.
	 */
	private PreparedStatement rebuildRecord(String tablename, XiNode record, int serial) throws Exception {
		// A null record gives a null statement.
		if (record == null) {
			return null;
		}
		// The serial parameter is overwritten with 0 before anything reads it.
		serial = 0;
		Vector fieldobj = new Vector();

		for (XiNode column = XiChild.getChild(record, name(COLUMNTAG)); column != null; column = XiChild.getChildAfter(column
				.getParentNode(), column, name(COLUMNTAG))) {

			String type = column.getAttribute(name(TYPEATT)).getStringValue();
			String name = column.getAttribute(name(NAMEATT)).getStringValue();

			XiNode att = column.getAttribute(name(NILLATT));
			String natt = (att == null) ? null : att.getStringValue();
			att = column.getAttribute(name(REFATT));
			String refatt = (att == null) ? null : att.getStringValue();
			// Absent isnull or isref attributes mean false; Boolean.valueOf treats anything but
			// "true", in any case, as false.
			boolean isref = (refatt == null) ? false : Boolean.valueOf(refatt).booleanValue();
			boolean isnull = (natt == null) ? false : Boolean.valueOf(natt).booleanValue();

			// The type attribute is a java.sql.Types field name, so "VARCHAR" resolves to
			// Types.VARCHAR; an unknown name throws NoSuchFieldException.
			int sqltype = java.sql.Types.class.getField(type).getInt(java.sql.Types.class);
			// On DB2, DECIMAL and NUMERIC values are bound with setInt.
			if ((sqltype == Types.DECIMAL || sqltype == Types.NUMERIC) && isDb2()) {
				// DB2 numeric columns are bound as integers
				sqltype = Types.INTEGER;
			}
			String value = isnull ? null : column.getStringValue();
			fieldobj.add(new FieldObject(sqltype, name, value, isref));
		}
		FieldObject[] fos = (FieldObject[]) fieldobj.toArray(new FieldObject[0]);
		String names = "";
		String values = "";
		// Example: columns A, B, C give "A,B,C" and "?,?,?"; every column name passes
		// checkIdentifier.
		for (int i = 0; i < fos.length; i++) {
			String sfx = i == fos.length - 1 ? "" : ",";
			names += checkIdentifier(fos[i].mName) + sfx;
			values += "?" + sfx;
		}
		// The table name has already passed checkIdentifier in buildTable4Import, the only caller.
		String sql = "insert into " + tablename + " (" + names + ") values (" + values + ")";
		PreparedStatement stmt = mConn.prepareStatement(sql);
		for (int i = 0; i < fos.length; i++) {
			updateStatement(stmt, fos[i], i);
		}
		return stmt;
	}

	/*
	 * Takes the value from the ResultSet, transforms it to string if necessary and references binary data as
	 * needed.
	 * 
	 * @param rs the ResultSet
	 * @param idx the index position in the ResultSet
	 * @param type the SQL type
	 * @param isrefd flag telling whether binary data needs to be referenced
	 * @return a TypedValue holder object
	 */
	private TypedValue getValue(ResultSet rs, int idx, int type, boolean isrefd) throws Exception {
		TypedValue ret = new TypedValue();
		// The caller passes a 0-based index; JDBC columns are 1-based.
		idx = idx + 1;
		try {
			switch (type) {
			case Types.BINARY:
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
				InputStream is = rs.getBinaryStream(idx);
				// A referenced binary becomes a refs/ entry name such as "3.b", an inline one
				// becomes Base64 text, and a null column stays null.
				ret.mValue = (is == null) ? null : (isrefd ? getBinaryRef(is) : getBinaryValue(is));
				if (isrefd) {
					ret.bRefed = true;
				}
				break;
			case Types.BLOB:
				Blob blobval = rs.getBlob(idx);
				ret.mValue = (blobval == null) ? null : (isrefd ? getBinaryRef(blobval.getBinaryStream())
						: getBinaryValue(blobval.getBinaryStream()));
				if (isrefd) {
					ret.bRefed = true;
				}
				break;
			case Types.INTEGER:
				int ival = rs.getInt(idx);
				ret.mValue = rs.wasNull() ? null : String.valueOf(ival);
				break;
			case Types.FLOAT:
				float fval = rs.getFloat(idx);
				ret.mValue = rs.wasNull() ? null : String.valueOf(fval);
				break;
			case Types.DOUBLE:
				double dval = rs.getDouble(idx);
				ret.mValue = rs.wasNull() ? null : String.valueOf(dval);
				break;
			case Types.BOOLEAN:
				boolean bval = rs.getBoolean(idx);
				ret.mValue = rs.wasNull() ? null : String.valueOf(bval);
				break;
			case Types.DATE:
				// Dates, times and timestamps are stored as epoch milliseconds in text, which
				// updateStatement turns back into the same type.
				Date dateval = rs.getDate(idx);
				ret.mValue = rs.wasNull() ? null : String.valueOf(dateval.getTime());
				break;
			case Types.TIME:
				Time timeval = rs.getTime(idx);
				ret.mValue = rs.wasNull() ? null : String.valueOf(timeval.getTime());
				break;
			case Types.TIMESTAMP:
				Timestamp tsval = null;
				try {
					tsval = rs.getTimestamp(idx);
				} catch (Exception e) {
					// A timestamp the driver cannot read becomes epoch 0, and wasNull still
					// decides whether it is null.
					tsval = new Timestamp(0);
				}
				ret.mValue = rs.wasNull() ? null : String.valueOf(tsval.getTime());
				break;
			case Types.BIGINT:
				// BIGINT is read as BigDecimal, so the text keeps every digit.
				BigDecimal bd = rs.getBigDecimal(idx);
				ret.mValue = (bd == null) ? null : bd.toString();
				break;
			case Types.VARCHAR:
				ret.mValue = rs.getString(idx);
				break;
			case Types.LONGVARCHAR:
				ret.mValue = rs.getString(idx);
				break;
			default:
				Object oval = rs.getObject(idx);
				ret.mValue = (oval == null) ? null : oval.toString();
				break;
			}
			return ret;
		} catch (Exception e) {
			throw e;
		}
	}

	/*
	 * Binds the data stored in the FieldObject to the prepared statement.
	 * 
	 * @param stmt the statement to be updated
	 * 
	 * @param fo the holder of the data
	 * 
	 * @param pos the position where the data must be bound
	 */

	private void updateStatement(PreparedStatement stmt, FieldObject fo, int pos) throws Exception {
		// The caller passes a 0-based position; JDBC parameters are 1-based.
		pos = pos + 1;
		String value = fo.mValue;
		boolean isref = fo.bRefed;
		if (value == null) {			
			// A null BLOB is bound with type BINARY; other nulls keep their own type.
			stmt.setNull(pos, fo.mType == Types.BLOB ? Types.BINARY : fo.mType);
			return;
		}

		switch (fo.mType) {
		case Types.BIGINT:
			stmt.setBigDecimal(pos, new BigDecimal(value));
			break;
		case Types.BINARY:
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BLOB:
			// An empty binary string is bound as SQL null.
			if (value != null && !"".equals(value)) {
				if (!isref) {
					// For bulk content the decoded bytes are also unzipped before binding.
					byte[] newcont = (is50) ? MiscUtil.unzip(Base64.decode(value)) : Base64.decode(value);
					stmt.setBytes(pos, newcont);
				} else {
					TypedValue tv = (is50) ? getReferredValue(value, true) : getReferredValue(value);
					// The stream stays open until closeRefStreams runs after execution; the file
					// size is cast to int for the binding.
					mRefStreams.add(tv.mIs);
					stmt.setBinaryStream(pos, tv.mIs, (int) tv.mSize);
				}
			} else {
				stmt.setNull(pos, fo.mType);
			}
			break;
		case Types.INTEGER:
			stmt.setInt(pos, new Integer(value).intValue());
			break;
		case Types.FLOAT:
			stmt.setFloat(pos, new Float(value).floatValue());
			break;
		case Types.DOUBLE:
			stmt.setDouble(pos, new Double(value).doubleValue());
			break;
		case Types.BOOLEAN:
			stmt.setBoolean(pos, new Boolean(value).booleanValue());
			break;
		case Types.DATE:
			stmt.setDate(pos, new Date(new Long(value).longValue()));
			break;
		case Types.TIME:
			stmt.setTime(pos, new Time(new Long(value).longValue()));
			break;
		case Types.TIMESTAMP:
			Timestamp ts = new Timestamp(new Long(value).longValue());
			// On MySQL the timestamp is clamped into a fixed range first.
			if (isMySql()) {
				ts = verifyMySqlTS(ts);
			}
			stmt.setTimestamp(pos, ts);
			break;
		default:
			// For bulk content, DESCRIPTION and objnid strings that contain XmlParserUtil.XMLSEP
			// have it replaced by "%2E".
			if (is50) {
				if ("DESCRIPTION".equalsIgnoreCase(fo.mName) || OBJNID.equalsIgnoreCase(fo.mName)) {
					if (value != null && value.indexOf(XmlParserUtil.XMLSEP) >= 0) {
						value = StringUtil.strstr(value, XmlParserUtil.XMLSEP, "%2E");
					}
				}
			}
			stmt.setString(pos, value);
			break;
		}
	}

	private Timestamp verifyMySqlTS(Timestamp ts) {
		// Bounds are built in the default time zone; Calendar months are 0-based, so 11 is
		// December and 0 is January.
		Calendar c = Calendar.getInstance();
		// set() keeps the current millisecond field, so both bounds carry the millisecond of the
		// moment this runs.
		c.set(2037, 11, 31, 0, 0, 0);
		Timestamp refts = new Timestamp(c.getTimeInMillis());
		if (ts.after(refts)) {
			ts = refts;
		} else {
			// Example: a year-2040 value becomes 2037-12-31 00:00:00, and a 1960 value becomes
			// 1972-01-01 00:00:01.
			c.set(1972, 0, 1, 0, 0, 1);
			refts = new Timestamp(c.getTimeInMillis());
			if (ts.before(refts)) {
				ts = refts;
			}
		}
		return ts;
	}

	/*
	 * Copies the binary data into a reference entry of the package and returns the reference name.
	 */
	String getBinaryRef(InputStream is) throws Exception {
		if (is == null) {
			return null;
		}
		int r = 0;
		// The counter is pre-incremented, so the first reference is named "1.b" and lives at
		// refs/1.b.
		String ref = (++mRefID) + ".b";
		ZipEntry zref = new ZipEntry(getRefDir() + "/" + ref);
		mOut.putNextEntry(zref);
		BufferedInputStream bis = new BufferedInputStream(is, buff1.length);
		while ((r = bis.read(buff1)) != -1) {
			// Written straight to mOut, so the digest is updated by hand for each block.
			mDgst.update(buff1, 0, r);
			mOut.write(buff1, 0, r);
		}
		bis.close();
		return ref;
	}

	/*
	 * Converts the binary data to a base64 encoded string.
	 */
	String getBinaryValue(InputStream is) throws Exception {
		if (is == null) {
			return null;
		}
		int r = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The whole binary is collected in memory; an empty one returns null, so it comes back as
		// SQL null on import.
		BufferedInputStream bis = new BufferedInputStream(is, buff2.length);
		while ((r = bis.read(buff2)) != -1) {
			baos.write(buff2, 0, r);
		}
		bis.close();
		is.close();
		baos.close();
		byte[] bin = baos.toByteArray();
		return (bin == null || bin.length == 0) ? null : Base64.encode(bin);
	}

	/*
	 * Recovers the binary data to the provided file.
	 */

	private void recoverBinaryValue(File f) throws Exception {
		int r = 0;
		FileOutputStream fos = new FileOutputStream(f);
		BufferedOutputStream bos = new BufferedOutputStream(fos, buff1.length);
		// Copies the current zip entry to the file while hashing each block, then moves past the
		// entry.
		while ((r = mIn.read(buff1)) != -1) {
			mDgst.update(buff1, 0, r);
			bos.write(buff1, 0, r);
		}
		bos.close();
		fos.close();
		mIn.closeEntry();
	}

	private Document recoverDocValue() throws Exception {
		int r = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(baos, buff1.length);
		// Reads the document entry into memory while hashing it, then parses it.
		while ((r = mIn.read(buff1)) != -1) {
			mDgst.update(buff1, 0, r);
			bos.write(buff1, 0, r);
		}
		baos.close();
		bos.close();
		mIn.closeEntry();
		byte[] docarray = baos.toByteArray();
		return parseToDoc(new ByteArrayInputStream(docarray));
	}

	private Document parseToDoc(InputStream inp) throws Exception {
		XMLSDK sdk = new XMLSDK();
		XiParser p = sdk.createParser();
		InputSource source = XmlParserUtil.createInputSource(inp);
		// The fixed system ID gives the parser a base name for the input.
		source.setSystemId("csx");
		return (Document) p.parse(source);
	}

	/*
	 * Returns the stream and size of a referenced binary.
	 */
	private TypedValue getReferredValue(String name) throws Exception {
		return getReferredValue(name, false);
	}

	/*
	 * Returns the stream and size of a referenced binary. @param makeuncomp - set to true if uncompression is needed.
	 */
	private TypedValue getReferredValue(String name, boolean makeuncomp) throws Exception {
		TypedValue tv = new TypedValue();
		// Referenced binaries are read from the refs folder under the temp root.
		File rdata = new File(mTemp, getRefDir() + File.separator + name);
		InputStream fis = new FileInputStream(rdata);
		long refsize = rdata.length();
		// Decompression reads the whole file into memory; the reported size is then the
		// uncompressed length, or 0 when unzip returns null.
		if (makeuncomp) {
			// ok we get the data unpacked here
			int r = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos, buff1.length);
			while ((r = fis.read(buff1)) != -1) {
				mDgst.update(buff1, 0, r);
				bos.write(buff1, 0, r);
			}
			baos.close();
			bos.close();
			fis.close();
			byte[] uncc = MiscUtil.unzip(baos.toByteArray());
			fis = new ByteArrayInputStream(uncc);
			refsize = (uncc == null) ? 0 : uncc.length;
		}
		tv.mIs = fis;
		tv.mSize = refsize;
		tv.bRefed = true;
		return tv;
	}

	/*
	 * Builds up an expanded name for the XML content.
	 */
	private ExpandedName name(String name) {
		return new ExpandedName(null, name);
	}

	/*
	 * Returns the typename for the provided type.
	 */
	private String getTypeAsString(int type) throws Exception {
		// Linear search over the Types fields; returns null when the code matches no field.
		for (int i = 0; i < TYPEFLDS.length; i++) {
			if (TYPEFLDS[i].getInt(java.sql.Types.class) == type) {
				return TYPEFLDS[i].getName();
			}
		}
		return null;
	}

	/*
	 * Verifies whether the computed package digest equals the received hash value.
	 */
	private void verifyIntegrity() throws B2BException {
		// digest() also resets mDgst, so this check can run only once per package.
		mComDgst = mDgst.digest();
		String msg = "Content has been modified or rendered corrupt.";
		// A package without a dgst entry, or with one of a different length, fails here.
		if (mComDgst == null || mRecDgst == null || mComDgst.length != mRecDgst.length) {
			getLogger().getPane("1").getLine(0).set(msg);
			throw new B2BException(msg);
		}
		// Any differing byte fails the check.
		for (int i = 0; i < mComDgst.length; i++) {
			if (mComDgst[i] != mRecDgst[i]) {
				throw new B2BException(msg);
			}
		}

	}

	/*
	 * Opens the package output stream, writing the preamble and setting up the cipher unless in clear mode.
	 */
	private void initContentOut() throws Exception {
		File csxfile = new File(mTemp, CSXOUTDATA);
		if (bDeleteOnExit) {
			csxfile.deleteOnExit();
		}
		BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(csxfile), buff1.length);
		CipherOutputStream cos = null;
		Cipher c = null;
		// getCInfo(null) creates the preamble, so it must run before the preamble is written.
		if (!bDns) {
			c = getCInfo(null);
			// The preamble is written in clear before the cipher stream so that import can read
			// the mode and salt first.
			fos.write(mPreamble);
			cos = new CipherOutputStream(fos, c);
		} 		
		// In clear mode the zip writes straight to the buffered file stream.
		mOut = new CountingZipOutputStream(bDns ? (OutputStream) fos : (OutputStream) cos);
		mOut.setComment(ZIPMARKER);
		// A refs/ directory entry is written first; on import it makes the folder for later
		// reference entries.
		if (getIXMode() != null) {
			ZipEntry refdir = new ZipEntry(getRefDir() + "/");
			mOut.putNextEntry(refdir);
			mOut.closeEntry();
		}
		// Component numbering restarts for each new output.
		mObjID = 0;		
	}

	/**
	 * Builds the grammar-to-version map like handleVersionInfo does, but without the framework
	 * entry.
	 */
	private Map<String, String> getVersionMap() {
		Map<String, String> currvi = new HashMap<String, String>();
		Map plugins = this.mServerInfo.getItemStore().getRepository().getOperationStore().getPlugins();
		Iterator it = plugins.keySet().iterator();
		while (it.hasNext()) {
			String pname = (String) it.next();
			IPluginInfo pi = (IPluginInfo) plugins.get(pname);
			Map grms = pi.getGrammars();
			Iterator pgrms = grms.keySet().iterator();
			while (pgrms.hasNext()) {
				String grname = (String) pgrms.next();
				String version = ((IProtocolGrammar) grms.get(grname)).getProtocolSettingsMeta().getProtocolVersionAsString();
				currvi.put(grname, version);
			}
		}
		return currvi;
	}

	private void addSystemInfo() throws Exception {
		Map<String, String> currvi = getVersionMap();
		Element sys = com.tibco.ax.fw.impl.xi.ngix.Utils.getExportRoot(null, "Sys");
		sys.setAttribute("created", System.currentTimeMillis() + "");
		String by;
		// The local host name is recorded as the creator; if it cannot be found, the by attribute
		// is left out.
		try {
			by = InetAddress.getLocalHost().getHostName();			
		} catch (Throwable e) {
			by = null;
		}
		if (by != null) {
			sys.setAttribute("by", by);
		}
		// length counts bytes written to the archive so far, before the Sys and digest entries are
		// added.
		sys.setAttribute("length", mOut.getBytes() + "");
		// took is the time in milliseconds since setExportStart.
		sys.setAttribute("took", (System.currentTimeMillis() - this.getExportStart()) + "");
		String vstr = this.getServerInfo().getItemStore().getRepository().getProductRegistry().getLastBCEntry().getVersionString();
		sys.setAttribute("version", vstr);
		Element grs = (Element)sys.appendChild(com.tibco.ax.fw.impl.xi.ngix.Utils.getExportRoot(sys, "Grms"));
		for (String grName : currvi.keySet()) {
			Element gr = (Element)grs.appendChild(com.tibco.ax.fw.impl.xi.ngix.Utils.getExportRoot(sys, "Grm"));
			gr.setAttribute("name", grName);
			gr.setAttribute("version", currvi.get(grName));
		}
		Element comps = (Element)sys.appendChild(com.tibco.ax.fw.impl.xi.ngix.Utils.getExportRoot(sys, "Comps"));
		// Components are listed in the priority order set by closeTarget, with the root and
		// sub-module descriptor values as attributes.
		for (Target comp : targets.values()) {
			Element cElem = (Element)comps.appendChild(com.tibco.ax.fw.impl.xi.ngix.Utils.getExportRoot(sys, "Comp"));
			cElem.setAttribute("name", comp.getRoot());
			ModuleDesc rootmd = comp.getRootModuleDesc();
			if (rootmd != null) {
				for (String key : (Set<String>) rootmd.keySet()) {
					cElem.setAttribute(key, rootmd.get(key).toString());
				}
			}
			Map<String, ModuleDesc> mds = comp.getModuleDescs();
			if (mds != null) {
				for (String sc : mds.keySet()) {
					Element sub = (Element)cElem.appendChild(com.tibco.ax.fw.impl.xi.ngix.Utils.getExportRoot(sys, "Subcomp"));
					ModuleDesc md = mds.get(sc);
					for (String key : (Set<String>) md.keySet()) {
						sub.setAttribute(key, md.get(key).toString());
					}
				}
			}
		}
		// The Sys target is written last and bypasses the name check.
		Target target = getTarget("Sys", false);
		target.addFile("sys.xml", null);
		target.addContent(sys);
		target.closeFile();
		target.setFinished();
	}
	
	private void parsePackage(InputStream is, byte[] preamble) throws Exception {
		
		// With the reuse property, unpacking is skipped and the files already under the temp root
		// are used as they are.
		if (isReuse()) {
			return;
		}
		
		String status = null;
		
		Logger.LogPane pane = getLogger().bookPane(2);
		
		long totalBytes = 0;		
		
		CountingInputStream source = null;
		
		try {
			CipherInputStream cis = null;			
			if (!bDns) {
				byte[] readPreamble;
				// The preamble already read by importCSX is reused instead of reading nine more
				// bytes.
				if (preamble == null) {
					readPreamble = new byte[SLEN + 1];
					is.read(readPreamble);
				} else {
					readPreamble = preamble;
				}
				cis = new CipherInputStream(new BufferedInputStream(is, 4096), getCInfo(readPreamble));
			}			
			// available() is only an estimate of the total size; when it is 0, no counting stream
			// is used and no percentage is shown.
			totalBytes = is.available();
			InputStream is2 =  (bDns ? (InputStream) is : (InputStream) cis);			
			source = totalBytes > 0 ? new CountingInputStream(is2) : null;					
			mIn = new CountingZipInputStream(source == null ? is2 : source);
			if (mIn == null) {
				status = "Invalid CSX file.";
				pane.getLine(0).set(status);
				throw new B2BException(status);
			}
		} catch (NotCSXException nce) {
			throw nce;
		} catch (Exception e) {
			status = "Invalid CSX file: " + e.getMessage();
			pane.getLine(0).set(status);
			throw new B2BException(status);
		}
		
		try {
			ZipEntry entry;
			ProcTimer timer = new ProcTimer();
			
			status = "Parsing and verifying package... ";
			pane.getLine(0).set(status);
			mTrace.info(status);
			
			
			while ((entry = mIn.getNextEntry()) != null) {
								
				// Directory entries create folders below the temp root.
				if (entry.isDirectory()) {
					File refdir = resolveEntry(entry.getName());
					refdir.mkdir();
				} else {
					String name = entry.getName();
					if (name == null) {
						continue;
					}
					// The digest entry is kept in memory; every other entry is written to a file,
					// replacing an existing one and creating parent folders.
					if (DGSTNODE.equals(name)) {
						saveMarker();
					} else {
						// resolveEntry throws for names that resolve outside the temp folder.
						File f = resolveEntry(name);
						if (f.exists()) {
							f.delete();
						}
						f.getParentFile().mkdirs();
						if (!f.createNewFile()) {
							throw new IOException("Unpacking failed: " + f.getCanonicalPath() + " cannot be accessed");
						}
						recoverBinaryValue(f);
					}
				}

				// Progress is updated only when the timer allows it, as a percentage of the
				// estimated size.
				if (source != null && timer.updateTimer(5)) {
					pane.getLine(0).set(
						status + com.tibco.ax.fw.impl.xi.ngix.Utils.getPercent(source.getBytes(), totalBytes)
					);
				}				
			}
			// Closing may raise a padding error from the cipher; it is ignored only when the cause
			// is a BadPaddingException.
			try {
				mIn.close();
			} catch (Exception e) {
				// muting padding exception
				if (e.getCause() != null && e.getCause() instanceof BadPaddingException) {
					// ok
				} else {
					throw e;
				}				
			}
			// A password was given but no digest entry came out, which is reported as a wrong
			// password or a corrupt file.
			if (mRecDgst == null && mProtectPw != null) {
				throw new B2BException("Incorrect password or corrupt file content.");
			}
			// The digest is checked only after every entry has been read.
			verifyIntegrity();
		} catch (IOException ioe) {
			status = "Error during accessing CSX file content. The input data may be corrupt or damaged.";
			pane.getLine(0).set(status);
			throw new B2BException(status);			
		} catch (B2BException e) {
			mTrace.error(e);
			throw e;
		}
	}
	
	/*
	 * Parses and verifies the package content.
	 */
	private Document parseContentIn(InputStream is, byte[] prmb) throws Exception {
		ZipEntry entry;
		Document doc = null;
		try {
			// The digest is started if no constructor or connection has done so yet.
			if (!isDigestInited()) {
				initDigest();
			}
			CipherInputStream cis = null;
			if (!bDns) {
				byte[] preamble = prmb;
				if (preamble == null) {
					preamble = new byte[SLEN + 1];
					is.read(preamble);
				}
				cis = new CipherInputStream(new BufferedInputStream(is, 4096), getCInfo(preamble));
			}
			// Clear mode reads the zip straight from the input stream.
			mIn = new CountingZipInputStream(bDns ? (InputStream) is : (InputStream) cis);
			if (mIn == null) {
				throw new B2BException("Invalid CSX file.");
			}
		} catch (NotCSXException nce) {
			throw nce;
		} catch (Exception e) {
			throw new B2BException("Invalid CSX file: " + e.getMessage());
		}

		try {
			while ((entry = mIn.getNextEntry()) != null) {
				// we only deal with references
				if (entry.isDirectory()) {
					File refdir = resolveEntry(entry.getName());
					refdir.mkdir();
					continue;
				}
				String name = entry.getName();
				if (name == null) {
					continue;
				}
				if (DGSTNODE.equals(name)) {
					saveMarker();
					continue;
				}
				// The table document is parsed in memory; if more than one doc entry appears, the
				// last one is kept.
				if (DOCNODE.equals(name)) {
					doc = recoverDocValue();
					continue;
				}
				File f = resolveEntry(name);
				if (f.exists()) {
					f.delete();
				}
				// Unlike parsePackage, parent folders are not created here.
				f.createNewFile();
				recoverBinaryValue(f);
			}
			// Padding errors raised on close are ignored, as in parsePackage.
			try {
				mIn.close();
			} catch (Exception e) {
				// muting padding exception
				if (e.getCause() != null && e.getCause() instanceof BadPaddingException) {
					// ok
				} else {
					throw e;
				}				
			}
			if (mRecDgst == null && mProtectPw != null) {
				throw new B2BException("Incorrect password or corrupt file content.");
			}

		} catch (IOException ioe) {
			throw new B2BException("Error during accessing CSX file content. The input data may be corrupt or damaged.");
		} catch (B2BException e) {
			mTrace.error(e);
			throw e;
		}
		// Returns null for component packages, which carry no doc entry.
		return doc;
	}
	
	private File locateTempRoot(String path) throws B2BException {
		File ixdir = null;
		String tpath = null;
		try {
			// A null path creates a new temp folder named "bc" plus the current milliseconds; a
			// given path is used as it is.
			ixdir = (path == null) ? TempFileManager.createTempFolder("bc" + System.currentTimeMillis()) 
					: new File(path);
			tpath = ixdir == null ? "unknown path" : ixdir.getAbsolutePath();			
			if (bDeleteOnExit) {
				ixdir.deleteOnExit();
			}
			// The folder must exist afterwards, otherwise construction fails with its path in the
			// message.
			if (!ixdir.exists()) {
				throw new Exception("Write operation in temporary folder was unsuccessful: " + tpath);
			}
			return ixdir;
		} catch (Exception e) {
			throw new B2BException("BCIX: Root folder generation failed in: '" + tpath + "' with: " + e.getMessage(), e);
		}		
	}

	/*
	 * Resolves a package entry name below the temporary folder.
	 */
	private File resolveEntry(String name) throws IOException {
		// Example: with mTemp at /t, "refs/1.b" gives /t/refs/1.b, while "../x" resolves to /x and
		// throws.
		File f = new File(mTemp, name);
		String base = mTemp.getCanonicalPath();
		String target = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		// The prefix ends with a separator, so /t2 is not taken to be inside /t.
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Package entry is outside of the working folder: " + name);
		}
		return f;
	}

	/*
	 * Extracts the digest from the data zip part. The digest is stored at the end of the content.
	 */
	private void saveMarker() throws Exception {
		// Reads the rest of the entry without hashing it and keeps it as the received digest.
		int r = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((r = mIn.read(buff1)) != -1) {
			bos.write(buff1, 0, r);
		}
		bos.close();
		mIn.closeEntry();
		mRecDgst = bos.toByteArray();
	}

	/*
	 * Creates and returns a cipher with the special key and initialization vector based on the preamble and on
	 * the operation mode.
	 * 
	 * param preamble the preamble
	 * 
	 * @return the cipher
	 */
	private Cipher getCInfo(byte[] preamble) throws B2BException {
		Cipher c = null;
		try {

			byte mode = MODE_NO;
			byte[] salt = new byte[SLEN];

			String CIP1 = "DES/CBC/PKCS5Padding";
			String KEYALG1 = "DES";
			String CIP2 = "PBEWithSHA1AndDESede";
			String KEYALG2 = "PBEWithSHA1AndDESede";
			String PROV = "BC";

			String cal = CIP1;
			String kal = KEYALG1;

			SecretKeyFactory skf = null;
			IvParameterSpec iv = null;
			KeySpec ks2 = null;

			// Export: nine bytes from a clock-seeded Random, the last replaced by the mode byte
			// and the first eight kept as salt.
			if (preamble == null) {

				// we build up the salt for a new, output stream;
				// the byte following the salt denotes the package mode (see getMode())
				byte[] preambleBytes = new byte[SLEN + 1];

				Random rnd = new Random(~System.currentTimeMillis() >> 1);
				rnd.nextBytes(preambleBytes);

				mode = getMode();
				preambleBytes[SLEN] = mode;
				mPreamble = preambleBytes;
				System.arraycopy(mPreamble, 0, salt, 0, SLEN);
				// With a password, the PBE cipher and key algorithm replace DES.
				if (mProtectPw != null) {
					cal = CIP2;
					kal = KEYALG2;
				}
			} else {

				// Import: the received preamble supplies the mode byte and the salt.
				mPreamble = preamble;
				mode = mPreamble[SLEN];

				// An encrypted mode with no password given fails with a clear message.
				if (isPwdProtectError(mode)) {
					throw new B2BException("The file is password protected, no password has been provided.");
				}

				// A mode byte outside the six package modes means the input is probably not a
				// package at all.
				if (isModeError(mode)) {
					throw new NotCSXException("Likely not CSX content.");
				}

				if (isEncryptModeOk(mode)) {
					cal = CIP2;
					kal = KEYALG2;
				}
				System.arraycopy(mPreamble, 0, salt, 0, SLEN);
			}

			// The _OB modes use DES/CBC with a fixed IV and a key made of the first two preamble
			// bytes followed by six zero bytes.
			if (isObfmodeOk(mode)) {
				c = Cipher.getInstance(cal);
				skf = SecretKeyFactory.getInstance(kal);
				iv = new IvParameterSpec(new byte[] { -3, 0x49, 0x72, 0x53, 0x19, 0x1e, -42, -23 });
				byte[] dk = new byte[] { mPreamble[0], mPreamble[1], 0, 0, 0, 0, 0, 0 };
				ks2 = new SecretKeySpec(dk, kal);
				// The cipher direction comes from mProcmode: encrypt for EXPDATA, decrypt for
				// IMPDATA and IMPDMZDATA.
				c.init(mProcmode == EXPDATA ? Cipher.ENCRYPT_MODE : 
					(mProcmode == IMPDATA || mProcmode == IMPDMZDATA) ? Cipher.DECRYPT_MODE : -1, (Key) ks2, iv);
			} else if (isEncryptModeOk(mode)) {
				// The PBE cipher is taken from the provider registered as "BC", with the preamble
				// salt and 3000 iterations.
				try {
					c = Cipher.getInstance(cal, PROV);
					skf = SecretKeyFactory.getInstance(kal, PROV);
				} catch (Exception e) {
					throw new B2BException("Error during initializing PBE algorithms: " + e.getMessage());
				}
				PBEKeySpec pks = new PBEKeySpec(mProtectPw);
				SecretKey sk = skf.generateSecret(pks);
				PBEParameterSpec pps = new PBEParameterSpec(salt, 3000);

				c.init(mProcmode == EXPDATA ? Cipher.ENCRYPT_MODE : 
					(mProcmode == IMPDATA || mProcmode == IMPDMZDATA) ? Cipher.DECRYPT_MODE : -1, sk, pps);
			} else {
				// Reached when a password is given for an _OB package, or none for an _EN one that
				// passed the earlier check.
				throw new B2BException("Possibly corrupt or altered content.");
			}
			// Sets isComponent from the mode byte, which the import paths read afterwards.
			setComponentMode(mode);
			return c;
		} catch (NotCSXException nce) {
			throw nce;
		} catch (B2BException e) {
			throw e;
		} catch (Exception e) {
			throw new B2BException("Error during accessing file content: " + e.getMessage());
		}
	}
	
	private byte getMode() {
		// Example: an NG export with a password gives -5 (MODE_NG_EN), and a DMZ export without
		// one gives -11 (MODE_BULK_OB).
		if (this.mProtectPw != null && this.isNg)
			return MODE_NG_EN;
		else if (this.mProtectPw == null && this.isNg)
			return MODE_NG_OB;
		else if (this.mProtectPw != null && this.isComponent)
			return MODE_COMP_EN;
		else if (this.mProtectPw != null && !this.isComponent)
			return MODE_BULK_EN;
		else if (this.mProtectPw == null && this.isComponent)
			return MODE_COMP_OB;
		else if (this.mProtectPw == null && !this.isComponent)
			return MODE_BULK_OB;
		else
			return MODE_NO;
	}
	
	private int getFormat(byte[] preamble) {
		// The signed mode byte is widened to int, so -9 stays -9.
		return (int)preamble[SLEN];
	}
	
	private boolean isPwdProtectError(byte mode) {
		return (mode == MODE_BULK_EN || mode == MODE_COMP_EN || mode == MODE_NG_EN) && mProtectPw == null;
	}
	
	private boolean isModeError(byte mode) {
		return mode != MODE_BULK_EN && mode != MODE_BULK_OB && mode != MODE_COMP_EN && mode != MODE_COMP_OB && mode != MODE_NG_EN && mode != MODE_NG_OB;
	}
	
	private boolean isEncryptModeOk(byte mode) {
		return (mode == MODE_BULK_EN || mode == MODE_COMP_EN || mode == MODE_NG_EN) && mProtectPw != null;
	}
	
	private boolean isObfmodeOk(byte mode) {
		return mProtectPw == null && (mode == MODE_BULK_OB || mode == MODE_COMP_OB || mode == MODE_NG_OB);
	}
	
	private void setComponentMode(byte mode) {
		// Both the old component modes and the NG modes set isComponent; the bulk modes clear it.
		switch (mode) {
			case MODE_COMP_OB:
			case MODE_COMP_EN:
			case MODE_NG_EN:
			case MODE_NG_OB:
				isComponent = true;
				break;
			default:
				isComponent = false;
		}
	}
	
	/*
	 * Determines the package type.
	 * 
	 */
	private static int deducePackageType(InputStream csx) {
		int i = 0;
		try {				
			byte[] prolog = new byte[SLEN + 1];
			csx.read(prolog);
			byte t = prolog[SLEN];
			// Example: a mode byte of -10 (MODE_COMP_OB) gives 3; a short or failed read leaves 0.
			i = t == MODE_BULK_OB ? 1 : 
				t == MODE_BULK_EN ? 2 : 
					t == MODE_COMP_OB ? 3 : 
						t == MODE_COMP_EN ? 4 :
							t == MODE_NG_EN ? 4 :
								t == MODE_NG_OB ? 3 :
								0;
			
		} catch (Exception e) {
			// muting exception						
		} finally {
			try {
				// The stream is always closed, so it cannot be reused for an import.
				csx.close();
			} catch (Exception e) {
				// muting close exception
			}
		}
		return i;
	}	
	
	private boolean isComponent(int mode) {
		// Clear mode counts as component content whatever the mode value is.
		return isOldComponent(mode) || isNgComponent(mode) || isDns();
	}
	
	private boolean isOldComponent(int mode) {
		return mode == MODE_COMP_EN || mode == MODE_COMP_OB;
	}
	
	private boolean isDmz(int mode) {
		return mode == MODE_BULK_EN || mode == MODE_BULK_OB;
	}
	
	private boolean isNgComponent(int mode) {
		return mode == MODE_NG_EN || mode == MODE_NG_OB || mode == MODE_DNS;
	}	
	
	private String getPkgFormat(int mode) {
		// Text for assertMode messages.
		if (isOldComponent(mode) || isNgComponent(mode))
			return "Component Export Data";
		else if (isDmz(mode))
			return "DMZ Export Data";
		else
			return "unknown";
	}

	public Logger getLogger() {
		return mLogger;
	}
	
	private boolean isLenient() {
		String prop = System.getProperty(this.PROP_ENABLE_LENIENT_VERSIONCHECK);
		return prop == null ? false : "true".equals(prop);
	}
	
	private void closeContent() throws Exception {
		ZipEntry closure = new ZipEntry(DGSTNODE);
		mOut.putNextEntry(closure);
		// With the static fdns flag, the digest entry holds 20 random bytes instead of the
		// computed digest.
		if (fdns) {			
			byte[] randomBytes = new byte[20];
			new Random(System.nanoTime()).nextBytes(randomBytes);
			mOut.write(randomBytes);
		} else {
			mOut.write(mDgst.digest());
		}
		mOut.closeEntry();
		mOut.flush();
		// finish writes the zip trailer, and close flushes the cipher's final block to the file.
		mOut.finish();
		mOut.close();
	}

	private boolean getDomainData() {
		try {
			// Domain data is handled only when the admin domain, user and password are all set.
			if (mAdminDomain == null || mDomainUser == null || mDomainPw == null) {
				mTrace.debug("Domain account export/import is skipped.");
				return false;
			}

			String name = null;
			String[] params = null;
			File f = null;
			// Import reads refs/acc from the package, while export writes acc in the temp root.
			if (mProcmode == IMPDATA || mProcmode == IMPDMZDATA) {
				name = getRefDir() + File.separator + DOMAINNODE;
				f = new File(mTemp, name);
				params = new String[] { "-file", f.getPath(), "-domain", mAdminDomain, "-user", mDomainUser, "-pw",
						new String(mDomainPw) };
			} else if (mProcmode == EXPDATA) {
				f = new File(mTemp, DOMAINNODE);
				params = new String[] { "-file", f.getPath(), "-domain", mAdminDomain, "-allUsers", "-user", mDomainUser,
						"-pw", new String(mDomainPw) };
			}
			if (mProcmode == EXPDATA) {
				ExportDomainSecurity eds = new ExportDomainSecurity(params);
				eds.doExport(false);
				mTrace.debug("Domain data has been exported.");
			} else if ((mProcmode == IMPDATA || mProcmode == IMPDMZDATA) && f.exists()) {
				ImportDomainSecurity ids = new ImportDomainSecurity(params);
				ids.doImport();
				AuthDomain ad = AuthorizationDomain.instance();
				if (ad != null) {
					ad.destroy();
				}
				mTrace.debug("Domain data has been imported.");
			}
			return true;
		} catch (Exception e) {
			// Errors are only logged at debug level, and the method returns false.
			mTrace.debug("Error during export/import of Administrator Domain data: " + e.getMessage());
		}
		return false;
	}

	public File getTempDir() {
		return mTemp;
	}
	
	/**
	 * Fixed folder name, also given to the SmartMigrator created in initOldFormat.
	 */
	public String getRefDir() {
		return "refs";
	}

	IServerInfo getServerInfo() {
		return mServerInfo;
	}
	
	private void assertMode(IXMode mode, int pkg) throws B2BException {
		assertMode(new IXMode[] {mode}, pkg);
	}
	
	private void assertMode(IXMode[] modes, int pkg) throws B2BException {
		boolean ok = false;
		for (IXMode m : modes) {
			// pkg is used only to name the received format in the error message.
			if (getIXMode() != null && this.ixmode == m) {
				ok = true;
				break;
			}
		}
		if (!ok) {
			String pkgFormat = (pkg != MODE_NO) ? 
				"Received package format: " + getPkgFormat(pkg) : "";
			throw new B2BException("Invalid operation. Expected '" + 
					((getIXMode() == null) ? " no " : getIXMode().toString()) 
					+ "' mode. " + pkgFormat);
		}
	}
	
	private void setIXMode(IXMode mode) throws B2BException {
		if (mode == null)
			throw new B2BException("Invalid initialization mode");
		// A null mode is rejected.
		this.ixmode = mode;
	}
	
	private IXMode getIXMode() {
		return this.ixmode;
	}
	
	public boolean isExportUsers() {
		return exportUsers;
	}

	public void setExportUsers(boolean exportUsers) {
		this.exportUsers = exportUsers;
	}
	
	public void setTempDir(String path) throws B2BException {
		mTemp = this.locateTempRoot(path);
	}
	
	private void setTrace(BCTrace trace) {
		// A null trace falls back to the tracer from TracerFactory.
		mTrace = trace != null ? trace : TracerFactory.getTracer();
	}

	/**
	 * @return the mTrace
	 */
	public BCTrace getTrace() {
		return mTrace;
	}
	
	void addPackagedFile(String id) {
		packagedFiles.put(id, "");
	}
	
	boolean isPackagedFile(String id) {
		return packagedFiles.get(id) != null;
	}


	/* Helper classes */

	/**
	 * Helper class to hold one unit of data to be mapped to the database.
	 */
	private class FieldObject {
		/**
		 * One column value to insert: a null mValue means SQL null, and bRefed means mValue is a
		 * refs/ entry name.
		 */
		protected int mType;
		protected String mName, mValue;
		protected boolean bRefed;

		FieldObject(int type, String name, String value, boolean isref) {
			mType = type;
			mName = name;
			mValue = value;
			bRefed = isref;
		}
	}

	/**
	 * Helper class to hold typed values.
	 */
	private class TypedValue {
		/**
		 * Used both ways: export fills mValue with text, while import fills mIs with a stream and
		 * mSize with its length.
		 */
		protected boolean bRefed = false;
		protected String mValue;
		protected InputStream mIs;
		protected long mSize;
	}

	/* Input stream to count bytes up during read progress */
	private class CountingInputStream extends InputStream {
		
		/**
		 * Counts bytes read through it so parsePackage can show progress; skipped bytes are not
		 * counted.
		 */
		private long bytes = 0;
		private InputStream is  = null;

		public CountingInputStream(InputStream is) {
			this.is = is;
		}
		
		public int read() throws IOException {
			bytes +=1;
			return is.read();
		}

		public int read(byte [] b) throws IOException {			
			return read(b, 0, b.length);
		}
		
		/**
		 * Only positive counts are added, so end-of-stream (-1) changes nothing.
		 */
		public int read(byte [] b, int off, int len) throws IOException {
			int r = is.read(b, off, len);
			if (r > 0) {
				bytes += r;
			}
			return r;
		}
		
		public long skip(long n) throws IOException {
			return is.skip(n);
		}
		
		public int available() throws IOException {
			return is.available();
		}
		
		public void close() throws IOException {
			is.close();
		}
		
		synchronized public void mark(int readlimit) {
			is.mark(readlimit);
		}
		
		synchronized public void reset() throws IOException {
			is.reset();
		}
		
		public boolean markSupported() {
			return is.markSupported();
		}
		
		public long getBytes() {
			return bytes;
		}
	}
	
	private void updateNgExport() {		
		// The fdns flag forces NG exports into clear mode without a password.
		if (fdns) {			
			this.mProtectPw = null;
			this.setInternalDns(true);
		}				
	}
	
	private static boolean isReuse() {
		return reuse;
	}
	
	/**
	 * Static settings read once at class load: bc.ix.pkg.rp sets the temp root, bc.ix.pkg.ru
	 * reuses unpacked content, and bc.ix.fdnsout.on forces clear NG exports; Boolean.getBoolean is
	 * true only for "true", ignoring case.
	 */
	private static String rootpath = null;
	
	private static boolean reuse = false;
	
	private static boolean fdns = false;
	
	static {
		rootpath = System.getProperty("bc.ix.pkg.rp");
		reuse = Boolean.getBoolean("bc.ix.pkg.ru");
		fdns = Boolean.getBoolean("bc.ix.fdnsout.on");
	}	
	
}

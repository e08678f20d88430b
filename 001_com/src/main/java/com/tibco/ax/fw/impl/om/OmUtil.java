/*
 * Static helpers shared by the object model. Per-session store helpers are fetched as named
 * properties of the default data source's connection. Store-item lists are indexed into sorted
 * maps, and slash paths are split into token arrays whose slot 0 is "/" and joined back together.
 * Channel infos are built and then filled from attribute maps. initOnce does process-wide startup
 * a single time: it reads product version info by reflection into sBC, picks a logging backend,
 * loads resource bundles, and realizes the model and the keystore helper.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.store.SODataSource;
import com.tibco.ax.fw.store.SOSession;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.BCLog4J2Trace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.FileUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.xml5.XmlParserUtil;
import com.tibco.sdk.tools.MTrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.builder.api.Component;
import org.apache.logging.log4j.core.config.properties.PropertiesConfiguration;

public class OmUtil implements BCConstants {
  /**
   * Set only by initProductInfo, and only when a version value could be read; otherwise it keeps
   * what it held, which is null at class load.
   */
  public static BCProductInfo sBC; // BC product information
  /**
   * Guarded by the class lock in initOnce; it becomes true only after every init step has returned
   * without throwing.
   */
  private static boolean s_initedOnce;

  ///////////////////////////////
  //
  // static SOStore helpers
  //
  ///////////////////////////////
  static public OmKSHelper ks(SOSession ss) {
    // Each helper accessor asks the default data source for the session's store and casts the
    // property stored under a fixed key; nothing registered under that key gives null.
    SOStore s = SODataSource.dft().getConnection(ss);
    return (OmKSHelper) s.getProperty("ksHelper");
  }

  static public OmOSHelper os(SOSession ss) {
    SOStore s = SODataSource.dft().getConnection(ss);
    return (OmOSHelper) s.getProperty("osHelper");
  }

  static public OmCSHelper cs(SOSession ss) {
    SOStore s = SODataSource.dft().getConnection(ss);
    return (OmCSHelper) s.getProperty("csHelper");
  }

  static public OmPSHelper ps(SOSession ss) {
    SOStore s = SODataSource.dft().getConnection(ss);
    return (OmPSHelper) s.getProperty("psHelper");
  }

  static public OmSSHelper ss(SOSession ss) {
    SOStore s = SODataSource.dft().getConnection(ss);
    return (OmSSHelper) s.getProperty("ssHelper");
  }

  static public OmUACHelper us(SOSession ss) {
    SOStore s = SODataSource.dft().getConnection(ss);
    return (OmUACHelper) s.getProperty("uacHelper");
  }

  static public SOStore sos(SOSession ss) {
    return SODataSource.dft().getConnection(ss);
  }

  //////////////////////////////
  //
  // static utility methods
  //
  ///////////////////////////////

  static public String safeGetOidAsString(IStoreItem si) {
    return (si == null) ? "" : si.getOidAsString();
  }

  static public String safeGetName(IStoreItem si) {
    return (si == null) ? "" : si.getName();
  }

  /**
   * Keys each item by its oid string when key is "oid" and by its name for any other key. A null
   * list yields an empty map, and items sharing a key keep only the last one. Every element must
   * be an OmStoreItem or the cast fails.
   */
  static public SortedMap l2m(List objects, String key) {
    TreeMap map = new TreeMap();
    for (int i = 0; (objects != null) && (i < objects.size()); i++) {
      OmStoreItem ent = (OmStoreItem) objects.get(i);
      String fld;

      if ("oid".equals(key)) {
        fld = ent.getOidAsString();
      } else {
        fld = ent.getName();
      }
      map.put(fld, ent);
    }

    return map;
  }

  static public SortedMap l2m(List objects) {
      // "nid" is not "oid", so this overload indexes by name.
      return l2m(objects, "nid");
  }

  /**
   * Returns the segments of a slash path after a leading "/" slot; for example "/a/b" and "a/b/"
   * both give ["/", "a", "b"]. An empty or null path becomes "/" and gives just ["/"], and
   * repeated slashes yield no empty segments because StringTokenizer skips them.
   */
  static public String[] tokenizePath(String path) {
    if (StringUtils.isEmpty(path)) {
      path = "/";
    }

    StringTokenizer tknz = new StringTokenizer(path, "/");
    // One extra slot holds the root marker; the loop fills from index 1, and index 0 is set
    // afterwards.
    int cnt = tknz.countTokens() + 1;
    String[] ret = new String[cnt];
    int i = 0;

    while ((tknz != null) && tknz.hasMoreTokens()) {
      i++;
      ret[i] = tknz.nextToken();
    }

    ret[0] = "/";

    return ret;
  }

  static public String fmtICPath(String[] tkns) {
    return formatICPath(tkns, 0);
  }

  static public String fmtICParentPath(String[] tkns) {
    return formatICPath(tkns, -1);
  }

  static public String getICName(String[] tkns) {
    return formatICPath(tkns, 1);
  }

  /**
   * how selects the result: 1 returns the last token, -1 drops the last token before joining, and
   * anything else joins all tokens. "/" tokens are skipped and the result is always rooted. So for
   * ["/", "a", "b"] the path is "/a/b", the parent "/a" and the name "b"; for ["/"] the parent
   * join runs zero times and gives "/", and the name is "/".
   */
  private static String formatICPath(String[] tkns, int how) {
    StringBuffer b = StringUtil.sb(256);
    int len = tkns.length;

    if (how == 1) {
      return tkns[len - 1];
    }

    if (how == -1) {
      len--;
    }

    for (int i = 0; i < len; i++) {
      if (!"/".equals(tkns[i])) {
        if (b.length() > 0) {
          b.append("/");
        }

        b.append(tkns[i]);
      }
    }

    return new StringBuffer("/").append(b).toString();
  }

  /**
   * Pushing from the last token down leaves "/" on top, so pops yield the root first and then each
   * segment in path order.
   */
  static public Stack tokenizePath2(String path) {
    Stack stk = new Stack();
    String[] tkns = tokenizePath(path);

    for (int i = tkns.length - 1; i >= 0; i--) {
      stk.push(tkns[i]);
    }

    return stk;
  }

  /**
   * Decodes the bytes to a string and splits it on the whole three-character separator "%2E", not
   * on single characters. Null or empty input returns an empty array, and any failure is rethrown
   * as BCObjectModelException.
   */
  static public String[] unpackIds(byte[] bin) {
    String[] ret = new String[0];

    if (!MiscUtil.isEmptyArray(bin)) {
      try {
        String[] tkz = StringUtils.splitByWholeSeparator(StringUtil.bytesToString(bin), "%2E");
        List l = new ArrayList();

        for (int i = 0; i < tkz.length; i++) {
          l.add(tkz[i]);
        }

        ret = (String[]) l.toArray(ret);
      } catch (Exception e) {
        throw new BCObjectModelException(e);
      }
    }

    return ret;
  }

  /**
   * Linear scan over the values that returns the first item whose oid string equals oid, or null;
   * every value must be an OmStoreItem.
   */
  static public OmStoreItem getItemByOid(Map map, String oid) {
    Iterator it = map.values().iterator();

    while (it.hasNext()) {
      OmStoreItem obj = (OmStoreItem) it.next();

      if (obj.getOidAsString().equals(oid)) {
        return obj;
      }
    }

    return null;
  }

  /**
   * Opens the root BC element with its namespace and schema declarations but leaves it unclosed;
   * wrapBCPreamble appends the body and the matching end element.
   */
  static public String writeBCPreamble() {
    StringBuffer buf = StringUtil.sb(256);

    buf.append("<").append(XmlParserUtil.nsElem("bc", "BC")).append("\n").append(
      "\txmlns:bc=\"http://vendor.example/20050404/AX/BC\"\n").append(
      "\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n").append(
      "\txsi:schemaLocation=\"BC.xsd\"\n").append(">\n");

    return buf.toString();
  }

  static public String wrapBCPreamble(String body) {
    StringBuffer buf = new StringBuffer(writeBCPreamble());

    // A null or empty body still produces an opened and closed root element.
    if (!StringUtils.isEmpty(body)) {
      buf.append(body);
    }

    return StringUtil.ln(buf, XmlParserUtil.toEndElement("BC")).toString();
  }

  static public String wrapBCPreamble(StringBuffer body) {
    return wrapBCPreamble((body == null) ? null : body.toString());
  }

  static public Map createMapWith_ID(String name) {
    Map m = new HashMap();

    m.put("_id", name);

    return m;
  }

  /**
   * Mutates and returns the given map, copying the "name" value to "_id"; a missing name puts null
   * there.
   */
  static public Map swapMapWith_ID(Map m) {
    m.put("_id", m.get("name"));

    return m;
  }

  ////////////////////////////////////////////
  //
  // s t a t i c    c s - s p e c i f i c
  //
  /////////////////////////////////////////
  static public OmChannelInfo createCI(OmStoreItem owner, String alias, BCTransportType type, BCFlowDirection dir) {
    // Inbound looks the transport up among event sources and outbound among activities. Any other
    // direction, or a transport name the grammar does not know, returns null instead of a channel.
    OmConfigGrammar cg = OmConfigGrammar.dft();
    OmTransportDefMeta cm = null;
    String key = type.toString();

    if (BCFlowDirection.INBOUND == dir) {
      cm = (OmTransportDefMeta) cg.getEventSources().getTransportByName(key);
    } else if (BCFlowDirection.OUTBOUND == dir) {
      cm = (OmTransportDefMeta) cg.getActivities().getTransportByName(key);
    }

    OmChannelInfo ci = (cm == null) ? null : (OmChannelInfo) cm.createInstance(owner, alias);

    if (ci != null) {
      ci.setDirection(dir);
    }

    return ci;
  }

  //
  // map -> ci
  //
  static public void setCI(OmChannelInfo ci, Map atts) {
    // Every attribute is copied as a raw property at the end of each pass. The credential and
    // script-file keys are additionally resolved by oid to keystore items or uploaded files, and
    // blank values skip that lookup.
    IRepository rp = ci.getItemStore().getRepository();

    for (Iterator it = atts.keySet().iterator(); it.hasNext();) {
      String p = (String) it.next();
      Object o = atts.get(p);
      String oid = MiscUtil.nullToBlank(o);

      if ("SSLServerCredentialName".equals(p) && StringUtils.isNotEmpty(oid)) {
        ci.setCert((OmKeyStoreItem) rp.getKeyStore().getItemByOid(oid));
      } else if ("SSHServerCredentialName".equals(p) && StringUtils.isNotEmpty(oid)) {
        ci.setCert((OmKeyStoreItem) rp.getKeyStore().getItemByOid(oid));
      } else if (("authenticationCredentialName".equals(p) || "hostHttpsServerIdentityId".equals(p)) && StringUtils.isNotEmpty(oid)) {
        ci.setKey((OmKeyStoreItem) rp.getKeyStore().getItemByOid(oid));
      } else if (("FileScriptsFile".equals(p) || "FtpScriptsFile".equals(p)) && StringUtils.isNotEmpty(oid)) {
        ci.setFile((OmUploadedFile) rp.getCommonStore().getUploadedFileCatalog().getUploadedFileByOid(oid));
      }

      ci.setProperty(p, o);
    }
  }

  /**
   * Only when splitting the lower-cased text on the separator character gives exactly two parts is
   * the result rebuilt from the trimmed parts. Any other shape, including null or empty, is
   * returned as given and not lower-cased.
   */
  static public String normalizeEmail(String email) {
    if (StringUtils.isNotEmpty(email)) {
      String[] ids = StringUtils.split(email.toLowerCase(), "\100");

      if (ids.length == 2) {
        email = ids[0].trim() + "\100" + ids[1].trim();
      }
    }

    return email;
  }

  /**
   * Synchronized together with the flag, so concurrent first callers run setup once. If any step
   * throws, the flag stays false and the next call repeats every step from product info onward.
   */
  public static synchronized void initOnce(Properties p) {
    if (!s_initedOnce) {
      initProductInfo(new OmUtil().getClass().getClassLoader()); // do it once

      initLogger(p);

      // bc.locale.info must hold at least a language and a country separated by "_" (see
      // initBundle); the bundle name defaults to "TIBCOBC".
      initExtraBundles(p, initBundle(p.getProperty("bc.locale.info"), p.getProperty("bc.locale.bundle", "TIBCOBC")));

      initModel(p);

      OmKSHelper.realize(); // realize the keystore helper

      s_initedOnce = true;
    }
  }

  /**
   * Matches are copied into a new Vector, so the returned iterator is a snapshot, and removing
   * through it does not touch the map.
   */
  public static Iterator getCredentialTypeAsIterator(Map m, BCCredentialType type) {
    Vector creds = new Vector();

    for (Iterator it = m.values().iterator(); it.hasNext();) {
      ICredential cred = (ICredential) it.next();

      if (cred.getFlavor() == type) {
        creds.add(cred);
      }
    }

    return creds.iterator();
  }

  /**
   * A null map returns null, not an empty iterator; null values are skipped.
   */
  public static Iterator getTransportTypeAsIterator(Map m, BCTransportType type) {
    if (m == null) {
      return null;
    }

    Vector trs = new Vector();

    for (Iterator it = m.values().iterator(); it.hasNext();) {
      IChannelInfo tr = (IChannelInfo) it.next();

      if ((tr != null) && (tr.getFlavor() == type)) {
        trs.add(tr);
      }
    }

    return trs.iterator();
  }

  /**
   * Returns false when any input is missing or the id has no domain type. Otherwise the domain
   * must match, and the id canonicalized by that domain type must equal the stored canonical
   * identity.
   */
  public static boolean sameAs(OmDomainId did, String domain, String id) {
    if ((did == null) || StringUtils.isBlank(domain) || (id == null)) {
      return false;
    }

    OmDomainType t = (OmDomainType) did.getDomainType();

    return (t == null) ? false : t.sameAs(domain) && t.canonicalize(id).equals(did.getCanonicalizedIdentity());
  }

  private static void initModel(Properties p) {
    // Overwrites any caller-supplied bc.model.rc in the shared Properties before realizing the
    // model.
    p.put("bc.model.rc", "com/tibco/ax/fw/impl/resource/tibcobc_cs-schema.xml");
    MModel.realize(p);
  }

  /**
   * nextToken throws NoSuchElementException when the locale has fewer than two "_"-separated
   * parts, and parts beyond the third are ignored. For example "en_US" gives Locale("en", "US"),
   * and a third part becomes the variant.
   */
  private static ResourceBundle initBundle(String locale, String bundle) {
    StringTokenizer tkz = new StringTokenizer(locale, "_");
    String[] s = new String[3];

    s[0] = tkz.nextToken();
    s[1] = tkz.nextToken();
    s[2] = (tkz.hasMoreTokens()) ? tkz.nextToken() : null;

    return ResourceBundle.getBundle(bundle, (s[2] == null) ? new Locale(s[0], s[1]) : new Locale(s[0], s[1], s[2]));
  }

  private static void initExtraBundles(Properties base, ResourceBundle rc) {
    String bundles = base.getProperty("bc.locale.extrabundles", "");
    String locale = base.getProperty("bc.locale.info");
    OmIntlerImpl intl = new OmIntlerImpl(locale);

    // The primary bundle is registered under "TIBCOBC" whatever name loaded it, and the cast
    // requires it to be a PropertyResourceBundle.
    intl.add("TIBCOBC", (PropertyResourceBundle) rc);
    intl.add(bundles);
  }

  @SuppressWarnings({ "unchecked", "resource" })
  private static void initLogger(Properties p) {
    // Backends are tried in a fixed order, and the first that applies returns: an MTrace object
    // passed in the properties, then a usable "bw.logger", then a standalone logger, and otherwise
    // a log4j2 configuration built from these same properties.
    Object ext = p.get("bc.trace.external.tracer");

    if (ext instanceof MTrace) {
      TracerFactory.iniz((MTrace) ext);

      TracerFactory.dft().info("Logger (tibcobc) enabled successfully, writing out to SDK MTrace log file(s)");

      return;
    }

    Logger log = maybeUseBWLogger();
    String suffix = ".log";

    if (log != null) {
      log.info("Logger (tibcobc) enabled successfully, writing out to BW log file(s)"); // BW log framework
      return;
    }

    String ld = MiscUtil.normalizeDir(p.getProperty("bc.log.dir"));
    String logger = p.getProperty("bc.log.standalone.logger");

    if (StringUtils.isNotEmpty(logger)) {
      String logFilePath = p.getProperty("bc.log.standalone.logfile");
      String level = p.getProperty("bc.log.standalone.level");

      // log file
      if (StringUtils.isEmpty(logFilePath)) {
        if (StringUtils.isNotEmpty(ld)) {
          logFilePath = ld + "/" + "tibcobc" + suffix;
        }
      } else {
        logFilePath = MiscUtil.normalizeDir(logFilePath);
      }

      if (StringUtils.isEmpty(logFilePath)) { // fallback
        logFilePath = MiscUtil.normalizeGetTmpDir() + "/" + "tibcobc" + suffix;
      }

      // log level
      if (StringUtils.isEmpty(level)) {
        level = BCTraceLevel.INFO.toString();
      }

      // The instance is not kept; only the logger named "tibcobc" is fetched afterwards.
      new BCLog4J2Trace("", "tibcobc");
      log = LogManager.getLogger("tibcobc");

    } else {
      // Creates the directory and substitutes it for the ${bc.log.dir} placeholder in the DISK
      // appender file name; without a directory the file goes to the temp dir. Both paths write
      // back into the caller's Properties.
      if (StringUtils.isNotEmpty(ld)) { // standalone: just set log dir
        FileUtil.mkdirs(ld);

        // log dir property
        ld = StringUtils.replace(p.getProperty("appender.DISK.fileName"), "${bc.log.dir}", ld);

        p.put("appender.DISK.fileName", ld);
      } else { // set to tmp dir
        ld = MiscUtil.normalizeGetTmpDir() + "/" + "tibcobc" + suffix;
        p.put("appender.DISK.fileName", ld);
      }

      // The properties are serialized and re-read so that log4j2's properties-format parser can
      // build and apply the configuration; an IOException is only printed, and setup continues.
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        p.store(baos, null);

        ByteArrayInputStream in = new ByteArrayInputStream(baos.toByteArray());
        PropertiesConfiguration pc = new PropertiesConfiguration(LoggerContext.getContext(), new ConfigurationSource(in),
            new Component());
        pc.reconfigure();
      } catch (IOException e) {
        e.printStackTrace();
      }

      log = LogManager.getLogger("tibcobc");
    }

    if (log != null) {
      // Reports the file of the current configuration's DISK appender, which must exist and be a
      // FileAppender, or the cast or call fails.
      LoggerContext loggerContext = (LoggerContext)LogManager.getContext();
      Configuration configuration = loggerContext.getConfiguration();
      FileAppender diskAppender = (FileAppender) configuration.getAppender("DISK");
      log.info("Logger (" + log.getName() + ") enabled successfully, writing out to file: " + diskAppender.getFileName());
    }
  }

  @SuppressWarnings("resource")
  private static Logger maybeUseBWLogger() {
    Logger log = LogManager.getLogger("bw.logger");

    if (log != null) { // check the configured appenders
      LoggerContext loggerContext = (LoggerContext)LogManager.getContext();
      Configuration configuration = loggerContext.getConfiguration();
      LoggerConfig loggerConfig = configuration.getLoggerConfig("bw.logger");

      for (Appender appender : loggerConfig.getAppenders().values()) {
        if (appender == null) {
          log = null;
        }
      }
    }

    return log;
  }

  /**
   * Reads the static version and build fields of the named class reflectively. Any failure, such
   * as a missing class or field or denied access, is swallowed and leaves version null, so sBC is
   * not set.
   */
  private static void initProductInfo(ClassLoader cl) {
    String version = null;
    String build = null;

    try {
      Class cz = MiscUtil.loadClass("com.tibco.ax.fw.cfg.ConfigStoreVersion", cl);
      Field fld = (cz == null) ? null : cz.getDeclaredField("version");
      Object o = (fld == null) ? null : fld.get(null);

      version = (o == null) ? null : o.toString();

      fld = (cz == null) ? null : cz.getDeclaredField("build");
      o = (fld == null) ? null : fld.get(null);
      build = (o == null) ? null : o.toString();
    } catch (Exception e) {
    }

    if (version != null) {
      // Takes up to three dot-separated numbers, with non-numeric or missing parts counting as 0:
      // "5.2.x.9" gives 5, 2, 0, and "7" gives 7, 0, 0.
      StringTokenizer tknz = new StringTokenizer(version, ".");
      int[] ids = new int[3];
      int k = 0;

      while (tknz.hasMoreTokens()) {
        String s = tknz.nextToken();
        int n;

        // accept non-integers
        try {
          n = Integer.parseInt(s);
        } catch (NumberFormatException e) {
          n = 0;
        }

        ids[k++] = n;

        if (k == 3) {
          break;
        }
      }

      BCProductInfo cur = new BCProductInfo("BC");

      cur.setMajorVersion(ids[0]);
      cur.setMinorVersion(ids[1]);
      cur.setPatchVersion(ids[2]);
      cur.setBuild(build);

      sBC = cur;
    }
  }
} //end of class

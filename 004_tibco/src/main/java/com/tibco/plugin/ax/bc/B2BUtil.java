/*
 * Static helpers for a business-connector plugin, used both in the designer and at run time,
 * covering string and number parsing, gzip and jar packing of schema bytes, operation and message
 * lookup inside a shared configuration, subject building, form-field updates, and creation of
 * schema, certificate and key files in the project tree. Lookups follow one path: getSharedConfig
 * loads the shared node, getConfigInfo takes its config child, getProtocolInfo takes protocolInfo,
 * and getBcInfo or getAeInfo scan its opInfoList or aeInfoList children by name. Two static maps
 * hold shared state. mStdOpMap caches one properties file per standard name. mClosureMap remembers
 * entry names written by jar in name mode until clearClosureMap runs.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.ae.designerapi.AEResource;
import com.tibco.ae.designerapi.AEResourceOperations;
import com.tibco.ae.designerapi.AEResourceUtils;
import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.DesignerFolder;
import com.tibco.ae.designerapi.DesignerResourceStore;
import com.tibco.ae.designerapi.PaletteHelper;
import com.tibco.ae.designerapi.forms.ButtonFormField;
import com.tibco.ae.designerapi.forms.CheckBoxFormField;
import com.tibco.ae.designerapi.forms.ChoiceButtonFormField;
import com.tibco.ae.designerapi.forms.ChoiceFormField;
import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.designerapi.forms.ConfigFormField;
import com.tibco.ae.designerapi.forms.FieldChangeListener;
import com.tibco.ae.designerapi.forms.FileFormField;
import com.tibco.ae.designerapi.forms.NumberFormField;
import com.tibco.ae.designerapi.forms.PasswordFormField;
import com.tibco.ae.designerapi.forms.ReferenceURIFormField;
import com.tibco.ae.designerapi.forms.SeparatorFormField;
import com.tibco.ae.designerapi.forms.StaticTextFormField;
import com.tibco.ae.designerapi.forms.TextAreaFormField;
import com.tibco.ae.designerapi.forms.TextFormField;
import com.tibco.ae.designerapi.util.GlobalVariableUtilities;
import com.tibco.ae.processapi.BWResource;
import com.tibco.ae.processapi.BWSharedResource;
import com.tibco.ae.processapi.BWUtilities;
import com.tibco.ae.tools.designer.vfile.VFileUtilities;
import com.tibco.ae.tools.palettes.generalpalette.TrustedCertResource;
import com.tibco.ae.tools.palettes.processpalette.ProcessDefinition;
import com.tibco.bw.store.RepoAgent;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.NotSupportedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.object.ObjectProvider;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.pe.load.SharedResourceObjectFactory;
import com.tibco.plugin.EngineUtil;
import com.tibco.plugin.ui.TimeFormField;
import com.tibco.sdk.MNode;
import com.tibco.sdk.MTree;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValue;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.datamodel.helpers.XiNodeMap;
import com.tibco.xml.datamodel.helpers.XiSerializer;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmMetaForeignAttribute;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.util.NamespaceCounter;
import com.tibco.xml.util.XSDWriter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class provides utility routines for the development of the server side
 * of a client-server Business Connector component set.
 */
public class B2BUtil implements B2BPluginConstants {
    // *****************************
    // CONSTANTS
    // *****************************

    protected static Hashtable mStdOpMap = new Hashtable();
    /**
     * A single instance, needed only so the static getStdPropertyMap can call getClass() and load
     * a classpath resource.
     */
    protected static B2BUtil SELF = new B2BUtil();

    static public class RvConnInfo {
        public String mPrefix;
        public String mService;
        public String mNetwork;
        public String mDaemon;
    }

    /**
     * nol is true for null or a zero-length string, and hsl is its exact negation. A string of
     * blanks such as "  " counts as having length.
     */
    public static boolean nol(String s) { return (s == null || s.length() == 0); }
    public static boolean hsl(String s) { return (s != null && s.length() > 0); }

    /**
     * Blank input collapses to null, so "  " and null both give null. " a " gives "a".
     */
    public static String stringData(String s) {
    if (hsl(s)) {
        s = s.trim();
    }
    return (hsl(s) ? s : null);
    }

    /**
     * Comparison is exact and case-sensitive. A null itm, or a null or empty array, gives false.
     * Null entries inside itms cause no error because equals is called on itm.
     */
    public static boolean matches(String itm, String[] itms) {
    if (hsi(itms)) {
        for (int i=0; i< itms.length; i++) {
        if (itm != null && itm.equals(itms[i])) return true;
        }
        return false;
    }
    else return false;
    }

    /**
     * Expands global variables in the value, falling back to the value itself.
     */
    public static Object getExpandedValue(DesignerDocument doc, String value) {
        Object obj = null;
        if (hsl(value)) {
            try {
                // Any exception from expansion, an unknown variable included, is swallowed. A null
                // result then falls back to the raw string, and null or empty input is returned
                // unchanged.
                obj = GlobalVariableUtilities.expand(doc, value);
            } catch (Exception ee) {
                obj = null;
            }
        }
        return (obj == null ? value : obj);
    }

    /**
     * Accessor for the value of a property for a particular message definition.
     */
    protected static String getAeMsgProperty(String stdName, String msgName, String propName) throws B2BException {
        // Example: stdName "S", msgName "PO" and propName "root" look up the key
        // "ax.bc.plugin.ae.msg.PO.root" in S's protocolSchema.properties.
        return getStdProperty(stdName, "ae.msg." + msgName + "." + propName);
    }

    /**
     * Accessor for the value of a property for a particular B2B operation.
     */
    protected static String getStdProperty(String stdName, String propName)   throws B2BException {
        Properties ret = getStdPropertyMap(stdName);
        // The "ax.bc.plugin." prefix is prepended here, so callers pass only the tail of the key.
        // An absent key yields null.
        return (ret == null ? null : ret.getProperty("ax.bc.plugin." + propName));
    }

    protected static Properties getStdPropertyMap(String stdName) throws B2BException {
        // The properties file for each standard is read at most once per successful load. Entries
        // are never removed from the cache.
        Properties ret = (Properties) mStdOpMap.get(stdName);
        if (ret == null) {
            //build the property file name
            String resName = "/com/tibco/plugin/ax/bc/" + "resources" + "/" +
                stdName + "/" + "protocolSchema.properties";
            ret = new Properties();
            try {
                InputStream in = SELF.getClass().getResourceAsStream(resName);
                try {
                    // A missing resource leaves in null, and Properties.load then throws
                    // NullPointerException. The catch turns it into a B2BException, and nothing is
                    // cached, so the next call tries the load again.
                    ret.load(in);
                } finally {
                    if (in != null) in.close();
                }
            }
            catch (Exception ee) {
		throw new B2BException("BW-BCPLUGIN-100702", ee);
            }
            // Only a map that loaded without error reaches the cache.
            mStdOpMap.put(stdName, ret);
        }
        return (ret);
    }

    public static byte[] gzip(String content) throws IOException {
    // Null or empty text gives null rather than an empty gzip stream. The characters are encoded
    // with the platform default charset.
    return (hsl(content) ?  gzip(content.getBytes()) : null);
    }

    public static byte[] gzip(byte[] stringBytes) throws IOException {
    ByteArrayOutputStream outStr = null;
    GZIPOutputStream gzout = null;

    if (stringBytes != null) {
        outStr = new ByteArrayOutputStream();
        // The compressor writes into an in-memory buffer. finish() must come before toByteArray,
        // or the returned bytes would lack the final block and trailer.
        gzout = new GZIPOutputStream(outStr);
        gzout.write(stringBytes, 0, stringBytes.length);
        // flush the compressed data and the gzip trailer into outStr
        gzout.finish();
    }
    return (outStr != null ? outStr.toByteArray() : null);
    }

    /**
     * Null input gives null. Malformed data raises IOException from GZIPInputStream.
     */
    public static byte[] gunzip(byte[] compressedContent) throws IOException {
    ByteArrayInputStream is = null;
    ByteArrayOutputStream os = null;
    GZIPInputStream gz = null;
    byte[] buf = null;

    if (compressedContent != null) {
        is = new ByteArrayInputStream(compressedContent);
        os = new ByteArrayOutputStream(4096);
        gz = new GZIPInputStream(is);
        buf = new byte[2048];
        int n = 0;
        while ( (n = gz.read(buf, 0, buf.length)) > 0) os.write(buf, 0, n);
    }
    return (os != null ? os.toByteArray() : null);
    }

    /**
     * Contents of every matching entry are concatenated into one array. Null input gives null, and
     * no match gives an empty array.
     */
    public static byte[] unJar(String fileName, byte[] compressedContent) throws IOException {
    if (compressedContent == null) return null;
    JarInputStream jarIn = new JarInputStream(new ByteArrayInputStream(compressedContent));
    ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
    byte[] buf = new byte[2048];
    JarEntry entry = null;
    int n = 0;

    while (  (entry = jarIn.getNextJarEntry()) != null) {
        // The test is whether fileName ends with the entry name, not the reverse. For
        // "a/b/po.xsd", entries "po.xsd" and "b/po.xsd" both match. An empty fileName matches
        // every entry.
        if (hsl(fileName) && !fileName.endsWith(entry.getName())) continue;
        while ( (n = jarIn.read(buf, 0, buf.length)) > 0) os.write(buf, 0, n);
    }
    return (os.toByteArray());
    }

    public static byte[] jar(Map content, boolean useNames, String top,
                             byte[] topschema, String topURL,
                             String root, String ext)
            throws IOException {
        // Builds a jar in memory with the top schema as its first entry. In name mode the caller's
        // map is written as given, after names written earlier are dropped. Otherwise the content
        // is resolved into a closure of dependent schemas first.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JarOutputStream out = new JarOutputStream(bos);
        try {
            Map resolvedContent = content;
            if (useNames) {
                // In name mode the caller's map is changed in place. Keys already recorded by an
                // earlier call are removed, and the remaining keys are then recorded. Example: a
                // first call with {a,b} writes a and b, and a second call with {b,c} writes only
                // c, until clearClosureMap resets the record.
                for (Object c : mClosureMap.keySet()) {
                    content.remove(c);
                }
                for (Object c : content.keySet()) {
                    mClosureMap.put(c, "");
                }
            } else {
                // Resolve dependencies and imports before adding to the jar
                resolvedContent = new HashMap();
                // SchemaClosureHelper builds the set of schemas reachable from the top schema and
                // the content. Each closure is stored under its name with its bytes.
                Set<SchemaClosureHelper.SchemaClosure> closures =
                        SchemaClosureHelper.resolve(
                                content, top, topschema, topURL, root, ext);
                for (SchemaClosureHelper.SchemaClosure s : closures) {
                    resolvedContent.put(s.name, s.data);
                }
                // remove the top schema so that we don't get duplicates
                if (!closures.isEmpty()) {
                    // The top schema's bytes are taken from the resolved map. If the resolved map
                    // has no entry under top, topschema becomes null and no top entry is written.
                    topschema = (byte[]) resolvedContent.remove(top);
                }
            }

            // Now put top first
            if (top != null && topschema != null) {
                out.putNextEntry(new JarEntry(top));
                out.write(topschema);
                out.closeEntry();
            }

            // Add the remaining entries
            for (Map.Entry<String, byte[]> closureEntry : (Set<Map.Entry<String, byte[]>>)
                    resolvedContent.entrySet()) {
                out.putNextEntry(new JarEntry(closureEntry.getKey()));
                out.write(closureEntry.getValue());
                out.closeEntry();
            }
        } finally {
            // Closing the jar stream writes its central directory into bos. That is why
            // toByteArray is read only after this finally block.
            out.close();
            bos.close();
        }
        return (bos.toByteArray());
    }

    /**
     * Each entry gets its own buffer and is stored under its entry name. Empty entries,
     * directories included, are skipped, and a later entry with the same name overwrites an
     * earlier one. When out is given, that same map is filled and returned.
     */
    public static HashMap unJar(byte[] compressedContent, HashMap out) throws IOException {
        JarInputStream jarIn = new JarInputStream(new ByteArrayInputStream(compressedContent));
        byte[] buf = new byte[2048];
        ByteArrayOutputStream os = null;
        JarEntry entry = null;
        HashMap retVal = (out == null ? new HashMap() : out);
        int n = 0;
        byte[] content = null;
        while (  (entry = jarIn.getNextJarEntry()) != null) {
        os = new ByteArrayOutputStream(4096);
        while ( (n = jarIn.read(buf, 0, buf.length)) > 0) os.write(buf, 0, n);
        content = os.toByteArray();
        if (content == null || content.length == 0) continue;
        retVal.put(entry.getName(), content);
    }
    return (retVal);
    }

    public static byte[] unJar(byte[] compressedContent, String name) throws IOException {
    HashMap map = new HashMap();
    unJar(compressedContent, map);
    // The name must equal the entry name exactly. An absent name gives null.
    return (byte[]) map.get(name);
    }

    /**
     * Returns the value of the first key that ends with schemaName, or null if none does. Values
     * must be Strings. Because HashMap order is unspecified, it is not fixed which match wins when
     * several keys match.
     */
    public static String findSchemaAsString(HashMap schemas, String schemaName) {
    Iterator itr = schemas.entrySet().iterator();
    Map.Entry ent = null;
    String key = null;
    String sch = null;

    while (itr.hasNext()) {
        ent = (Map.Entry) itr.next();
        key = (String) ent.getKey();
        if (key.endsWith(schemaName)) {
        sch = (String) ent.getValue();
        break;
        }
    }
    return (sch);
    }

    public static boolean isSchema(String token) {
    // The check ignores case, so "xsd" and "Dtd" are accepted too.
    if ("XSD".equalsIgnoreCase(token) || "DTD".equalsIgnoreCase(token)) return true;
    return false;
    }

    public static XiNode createProtocolInfo() {
    // Each create method returns a new empty, unqualified element. These local names are the ones
    // getBcInfo, getAeInfo, getInstalledOps and revampBCConfigData later search for inside
    // protocolInfo.
    return (XiFactoryFactory.newInstance().createElement(toEN("protocolInfo")));
    }

    public static XiNode createMessageInfo() {
    return (XiFactoryFactory.newInstance().createElement(toEN("aeInfoList")));
    }

    public static XiNode createOperationInfo() {
    return (XiFactoryFactory.newInstance().createElement(toEN("opInfoList")));
    }

    public static XiNode createAeParamInfo() {
    return (XiFactoryFactory.newInstance().createElement(toEN("aeSchemaDetails")));
    }

    public static XiNode createInputParamInfo() {
    return (XiFactoryFactory.newInstance().createElement(toEN("inputSchemaList")));
    }

    public static XiNode createOutputParamInfo() {
    return (XiFactoryFactory.newInstance().createElement(toEN("outputSchemaList")));
    }

    public static XiNode createSchemaInfo() {
    return (XiFactoryFactory.newInstance().createElement(toEN("schemaList")));
    }

    public static XiNode createResponderRequest() {
    return (XiFactoryFactory.newInstance().createElement(toEN("ResponderRequestOutput")));
    }

    // field utilities

    public static ConfigFormField addField(ConfigForm form, ConfigFormField fld, boolean wantsGVar, boolean mandatory) {
        // A null field is returned at once without touching the form. A null form only skips
        // adding the field, and the toggle and required flag are still set.
        if (fld != null) {
            if (form != null) form.addField(fld);
            // Text, separator, text area, static text and button fields keep their global-variable
            // toggle as it is. A password field still gets the toggle even if it also matches one
            // of those types.
            boolean isHiddenType = ((fld instanceof TextFormField) ||
                        (fld instanceof SeparatorFormField) ||
                        (fld instanceof TextAreaFormField) ||
                        (fld instanceof StaticTextFormField) ||
                         (fld instanceof ButtonFormField))
                && !(fld instanceof PasswordFormField);
            if (isHiddenType) {
                    // these field types don't get the GVar button
            } else {
                fld.setGVarModeToggleButtonVisible(wantsGVar);
            }

            fld.setRequired(mandatory);
        }
        return (fld);
    }


    // ********************
    // PROPERTY MANIPULATION
    // ********************

    public static Object get(XiNode base,String key) { return (new XiNodeMap(base).get(key)); }

    public static XiNode getNode(XiNode base,String key) {
    Object o = get(base, key);
    // XiNodeMap resolves the key against base. A result that is not an XiNode, or a missing one,
    // gives null.
    return (o instanceof XiNode ? (XiNode) o : null);
    }

    // *****************************
    // OBJECT FACTORY MANAGEMENT
    // ****************************

    public static void maybeRegisterMyObjectFactory(DesignerDocument doc) {
    maybeRegisterObjectFactory(BWUtilities.getRepoAgent(doc));
    }

    public static void maybeRegisterObjectFactory(RepoAgent ra) {
    ObjectProvider objp = ra.getObjectProvider();

    try {
        // Registers SharedResourceObjectFactory for "bcsc" objects, so the provider can return
        // them as XiNode. A NotAllowedException is swallowed, and the caller goes on either way.
        objp.registerFactory("bcsc", XiNode.class.getName(), new SharedResourceObjectFactory(), false);
    }
    catch (NotAllowedException nee) {/* nothing */}
    }

    public static Object getObject(RepoAgent ra, String path, Class objClass, boolean flag) throws ObjectRepoException {
    Object obj = null;
    boolean nse = false;

    // Only NotSupportedException leads to registering the factory and retrying once. A failure on
    // the retry propagates to the caller.
    try { obj = ra.getObjectProvider().getObject(path, objClass, flag); }
    catch (NotSupportedException e) {nse = true; }
    if (nse) {
        maybeRegisterObjectFactory(ra);
        obj = ra.getObjectProvider().getObject(path, objClass, flag);
        }
    return (obj);
    }

    public static void setObject(RepoAgent ra, String path, Object data) throws Exception {
    boolean nse = false;

    try {
        try {
        // Any exception in the first attempt, including one from getRepoURI, triggers registration
        // and a single retry. If getRepoURI itself threw, the retry uses the path as originally
        // passed.
        path = ra.getRepoURI(path);
        ra.getObjectProvider().setObject(path, data);
        }
        catch (Exception ee) { nse = true; }
        if (nse) {
        maybeRegisterObjectFactory(ra);
        ra.getObjectProvider().setObject(path, data);
        }
    }
    catch (Exception ee) { throw ee; }
    }

    public static XiNode getSharedConfig(RepoAgent ra, String shared) throws B2BException {
    XiNode sc = null;
    // An empty name gives null without contacting the repository. Any failure in the lookup
    // becomes a B2BException that carries no cause.
    if (hsl(shared)) {
        try {
        shared = ra.getRepoURI(shared);
        ObjectProvider op = ra.getObjectProvider();
        sc = (XiNode) op.getObject(shared, XiNode.class, false);
        // Only outside run time, that is in the designer, is the fetched node passed to flush.
        if (!ra.isRuntime()) op.flush(sc);
        }
        catch (Exception ee) {throw new B2BException("BW-BCPLUGIN-100201");}
    }
    return (sc);
    }

    // ***************************************
    // MAINLY FOR DESIGN-TIME REFERENTIAL INTEGRITY
    // ***************************************

    public static UsedAndDeleted getSchemaAssoc
        (AEResource res,String protocol) {
    // Cross-checks the operations named by activities in process definitions against the operation
    // folders stored under BCSchemas/<normalized protocol>. It returns both maps with marker
    // strings.
    AEResource[] chld = res.getRoot().getChildren();
    AEResource bcschemafolder =
        res.getDesignerDocument().getRootFolder().
        getChild("BCSchemas");

    // get operations in use (used operations)
    HashMap shareduis = new HashMap();
    HashMap usedops = new HashMap();
    // usedops maps each operation name to a Vector of "processPath: taskName" strings, one for
    // each activity that uses it.
    collectUsedRefs(chld, shareduis, usedops);

    //get current schemas
    String normname = EngineUtil.getNormalizedName(protocol);
    String psep = "/";
    HashMap exists = new HashMap();

    if (bcschemafolder != null && bcschemafolder instanceof DesignerFolder) {
        DesignerFolder protfolder = (DesignerFolder)AEResourceUtils.
        findRelativeResource(bcschemafolder,normname);

        Vector protops = new Vector();
        collectOpSchemas(protfolder,protops);

        for (int i=0; i<protops.size(); i++) {
        String elem = (String)protops.get(i);
        // Each leaf folder path, such as "/BCSchemas/Std/Orders/PO", is reduced to "Orders/PO" and
        // first marked "sch_ex_refd". replaceFirst reads its pattern as a regular expression.
        elem = elem.replaceFirst(psep + "BCSchemas"
                     + psep + normname + psep,"");

        if (!psep.equals("/")) {
            elem = elem.replaceAll(psep,"/");
        }
        exists.put(elem,"sch_ex_refd");
        }
    }

    Iterator it = usedops.keySet().iterator();
    while (it.hasNext()) {
        String n =
        (String)it.next();
        // Segments are normalized the same way createSchemaFolders names its folders. This lets an
        // operation "Orders/Purchase Order" match the stored folder "Orders/Purchase.Order".
        String name = getNormalizedOpName(n);
        String ex = (String)exists.get(name);
        // A used operation with no folder has its user list replaced by the marker
        // "op_cfg_not_ex". A folder matched by a used operation is re-marked "sch_ex_not_refd",
        // and an unmatched folder keeps "sch_ex_refd".
        if (ex == null) {
        usedops.put(n,"op_cfg_not_ex");
        }
        else {
        exists.put(name,"sch_ex_not_refd");
        }
    }

    return (new UsedAndDeleted(usedops,exists));
    }

    public static void collectUsedRefs
    (AEResource[] ch,HashMap shareduis,HashMap refdtasks) {
    // Walks the resource tree recursively. Shared B2B resources are neither read nor entered. In a
    // process definition, only its direct children are examined. Any other resource with children
    // is searched further.
    for (int i=0; i<ch.length; i++) {
        if (ch[i] instanceof B2BServerSharedUI) {
        }
        else if (ch[i] instanceof ProcessDefinition) {
        AEResource[] tasks =
            ((ProcessDefinition)ch[i]).getChildren();
        if (tasks != null) {
            for (int ts=0; ts<tasks.length; ts++) {
            if (tasks[ts] != null &&
                (tasks[ts] instanceof B2BActivityBaseUI ||
                 tasks[ts] instanceof B2BProcessStarterBaseUI)) {
                String op = null;
                XiNode cfg = ((BWResource)tasks[ts]).getConfiguration();
                XiNode opnode = XiChild.getChild(cfg,
                                 toEN("operationName"));
                try {
                    XmlAtomicValue atom = opnode.getAtomicValue();
                    if (atom != null) {
                        op = atom.castAsString();
                        if (op != null) {
                            // Example: process path "/Proc/Main.process" with task "Send" gives
                            // "Proc/Main: Send". The 8 characters removed are the length of
                            // ".process".
                            String ppath = ch[i].getPath();
                            if (ppath.startsWith("/")) {
                                ppath = ppath.substring(1);
                            }
                            if (ppath.endsWith(".process")) {
                                ppath = ppath.substring(0,
                                ppath.length() - 8);
                            }
                            String refinfo = ppath + ": " + tasks[ts].getName();

                            Vector users =  (Vector)refdtasks.get(op);
                            if (users == null) {
                                users = new Vector();
                                users.add(refinfo);
                                refdtasks.put(op,users);
                            }
                            else {
                                users.add(refinfo);
                            }
                        }
                    }
                }
                catch (Exception ee) {}
            }
            }
        }
        }
        else if (ch[i].hasChildren()){
        collectUsedRefs(ch[i].getChildren(),shareduis,refdtasks);
        }
    }
    }

    public static String getNormalizedOpName(String op) {
    StringBuffer opbuff = new StringBuffer();
    // Consecutive slashes collapse, so "a b//c" gives "a.b/c". op must contain at least one
    // character other than "/", because the first nextToken call runs unconditionally and would
    // throw NoSuchElementException.
    StringTokenizer st = new StringTokenizer(op,"/");

    do {
        opbuff.append(getNormalizedName(st.nextToken()));
        if (st.hasMoreTokens()) {
        opbuff.append("/");
        }
    } while (st.hasMoreTokens());
    return (opbuff.toString());
    }

    public static B2BServerSharedUI getMySharedResource(AEResource res, String sharedpath) {
    // The path is resolved from the project root, not from res. A resource of any other type, or
    // none, gives null.
    AEResource sharedsrc = res.getRoot().findResource(sharedpath);
    if (sharedsrc instanceof B2BServerSharedUI) {
        return ((B2BServerSharedUI)sharedsrc);
    }
    return (null);
    }


    public static String getEffectiveSmartID (XiNode eventcfg, XiNode sharedcfg) {

    // Either config being null gives "". The three flags are read in order inside one try, and a
    // missing flag child ends the block early. Any missing flag therefore yields "", since eventID
    // is read only after all three flags.
    if (eventcfg == null || sharedcfg == null) return "";
    String id = "";
    boolean iseventsmart = false;
    boolean issharedsmart = false;
    boolean usesharedsmart = false;
    String sharedID = "";
    String eventID = "";
    try {
        iseventsmart =
        XiChild.getChild(eventcfg,
                 new ExpandedName("eventSmartidOK")).
        getAtomicValue().castAsBoolean();
        issharedsmart =
        XiChild.getChild(sharedcfg,
                 new ExpandedName("connSmartidOK")).
        getAtomicValue().castAsBoolean();
        usesharedsmart =
        XiChild.getChild(eventcfg,
                 new ExpandedName("eventSmartidShared")).
        getAtomicValue().castAsBoolean();
        try {
        sharedID = XiChild.getChild(sharedcfg,
                    new ExpandedName("connSmartid")).
            getAtomicValue().castAsString();
        }
        catch (Exception ee) {}
        try {
        eventID = XiChild.getChild(eventcfg,
                    new ExpandedName("eventSmartid")).
            getAtomicValue().castAsString();
        }
        catch (Exception ee) {}
        sharedID = sharedID.trim();
        eventID = eventID.trim();
    }
    catch (Exception ee) {}

    // Decision: event smart IDs off gives "". On with shared use gives connSmartid only if
    // connSmartidOK is set, else "". On without shared use gives eventSmartid. Example:
    // eventSmartidOK true, eventSmartidShared true, connSmartidOK false gives "" even when
    // connSmartid has a value.
    if (iseventsmart) {
        if (usesharedsmart) {
        id = (issharedsmart ? sharedID : "");
        }
        else {
        id = eventID;
        }
    }
    else {
        id = "";
    }
    return (id);
    }

    public static void collectOpSchemas(DesignerFolder folder,
                    Vector opschemas) {
    // Collects paths only of leaf folders, meaning folders that have children but no subfolders,
    // depth-first. A folder with no children at all adds nothing. A null folder adds nothing.
    if (folder != null && folder.hasChildren()) {
        AEResource[] fldrs = folder.getChildren();
        boolean nodir = true;
        for (int i=0; i<fldrs.length; i++) {
        if (fldrs[i] != null && fldrs[i] instanceof DesignerFolder) {
            collectOpSchemas((DesignerFolder)fldrs[i],opschemas);
            nodir = false;
        }
        }
        if (nodir) {
        String path =
            (folder != null ? folder.getPath() : null);
        opschemas.add(path);
        }
    }
    }

    public static XiNode getSharedConfig(DesignerDocument doc, String shared) throws B2BException {

    XiNode cfg = null;
    try {
        // The path is resolved from the document's root resource. The result is the resource's
        // whole configuration, or null if the path names a resource of another type. The doc-based
        // lookups below pass it straight on, while the repo-agent ones first step into its config
        // child.
        AEResource src = doc.getResourceStore().getRootResource().findResource(shared);
        if (src instanceof B2BServerSharedUI) {
            B2BServerSharedUI sc = (B2BServerSharedUI)src;
        cfg = sc.getConfiguration();
        }
    }
    catch (Exception ee) {
        throw new B2BException("BW-BCPLUGIN-100002", ee);
    }
    return (cfg);
    }

    public static boolean getSupportsTid(XiNode cfg) {
    String s = XiChild.getString(cfg, toEN("supports_tid"));
    // An absent supports_tid means true. Otherwise only the exact lowercase "true" counts, so
    // "TRUE" gives false.
    boolean supports =  s == null ||
                   s != null && "true".equals(s);
    return supports;
    }

    public static XiNode getOpInfo(RepoAgent ra, String sharedName, String opID) throws B2BException {
    return (getBcInfo(getConfigInfo(getSharedConfig(ra, sharedName)), opID));
    }

    public static XiNode getOpInfo(DesignerDocument doc, String sharedName, String opID) throws B2BException {
    return (getBcInfo(getSharedConfig(doc, sharedName), opID));
    }

    public static XiNode getAeInfo(RepoAgent ra, String sharedName, String aeID) throws B2BException {
    return (getAeInfo(getConfigInfo(getSharedConfig(ra, sharedName)), aeID));
    }

    public static XiNode getAeInfo(DesignerDocument doc, String sharedName, String aeID) throws B2BException {
    return (getAeInfo(getSharedConfig(doc, sharedName), aeID));
    }

    public static B2BaeInfo[] getMiscAeInfo(RepoAgent ra, String shared) throws B2BException {
    return (getMiscAeInfo(ra, getConfigInfo(getSharedConfig(ra, shared))));
    }

    public static B2BaeInfo[] getMiscAeInfo(DesignerDocument doc, String shared) throws B2BException {
    return (getMiscAeInfo(BWUtilities.getRepoAgent(doc),
              getSharedConfig(doc, shared)));
    }

    public static XiNode getConfigInfo(RepoAgent ra, String shared) throws B2BException {
    return (getConfigInfo(getSharedConfig(ra, shared)));
    }

    public static XiNode getConfigInfo(XiNode shared) {
    return (shared != null ? XiChild.getChild(shared, toEN("config")) : null);
    }

    public static XiNode getProtocolInfo(XiNode config) {
    return (config != null ? XiChild.getChild(config, toEN("protocolInfo")) : null);
    }

    protected static XiNode getBcInfo(XiNode config, String opName) throws B2BException {
    XiNode pci = getProtocolInfo(config);

    // A null config gives null. A config that has no protocolInfo is an error.
    if (pci == null) {
        if (config != null) throw new B2BException("BW-BCPLUGIN-100003");
        return null;
    }

    XiNode opi = null;
    Iterator itr = pci.getChildren();
    Object obj;
    XiNode node;
    String name;

    while (itr.hasNext()) {
        if (!( (obj = itr.next()) instanceof XiNode)) continue;
        node = (XiNode) obj;
        if (node.getName() == null) continue;
        name = node.getName().getLocalName();
        // Both the element name opInfoList and the operation's name child are compared ignoring
        // case. The first match is returned, or null when none matches.
        if (!"opInfoList".equalsIgnoreCase(name)) continue;
        name = XiChild.getString(node, toEN("name"));
        if (name.equalsIgnoreCase(opName)) {
        opi = node;
        break;
        }
    }
    return (opi);
    }

    public static XiNode getAeInfo(XiNode config, String elm) throws B2BException {
    XiNode pci = getProtocolInfo(config);
    XiNode ae = null;

    if (pci == null) {
        if (config != null) throw new B2BException("BW-BCPLUGIN-100003");
        return null;
    }

    Iterator itr = pci.getChildren();
    Object obj;
    XiNode itm;
    String name;

    while (itr.hasNext()) {
        if (!( (obj = itr.next()) instanceof XiNode)) continue;
        itm = (XiNode) obj;
        name = (itm.getName() == null ? null : itm.getName().getLocalName());
        // Same scan as getBcInfo, but over aeInfoList children, matching the name child
        // case-insensitively.
        if (itm.getName() == null || !"aeInfoList".equalsIgnoreCase(name)) continue;
        name = XiChild.getString(itm, toEN("name"));
        if (name.equalsIgnoreCase(elm)) {
        ae = itm;
        break;
        }
    }
    return (ae);
    }

    protected static B2BaeInfo[] getAeInfoIncludeMisc(RepoAgent ra, String shared) throws B2BException {
    return (getAeInfoIncludeMisc(ra, getConfigInfo(getSharedConfig(ra, shared))));
    }

    protected static B2BaeInfo[] getAeInfoIncludeMisc(DesignerDocument doc, String shared) throws B2BException {
    return (getAeInfoIncludeMisc(BWUtilities.getRepoAgent(doc),
                 getSharedConfig(doc, shared)));
    }

    public static B2BaeInfo[] getAeInfoIncludeMisc(RepoAgent ra, XiNode config) throws B2BException {
    return (getAeInfo(ra, config, 1));
    }

    public static B2BaeInfo[] getMiscAeInfo(RepoAgent ra, XiNode config) throws B2BException {
    return (getAeInfo(ra, config, 3));
    }

    public static B2BaeInfo[] getAeInfo(RepoAgent ra, XiNode config, int filter) throws B2BException {
    XiNode pci = getProtocolInfo(config);

    Vector v = new Vector();
    if (pci == null) {
    if (config != null) throw new B2BException("BW-BCPLUGIN-100003");
    return null;
    }

    Iterator itr = pci.getChildren();
    Object obj;
    XiNode itm;
    String name;
    boolean isMisc, ok;

    while (itr.hasNext()) {
    if (!( (obj = itr.next()) instanceof XiNode)) continue;
    itm = (XiNode) obj;
    name = (itm.getName() == null ? null : itm.getName().getLocalName());
    if (itm.getName() == null || !"aeInfoList".equalsIgnoreCase(name)) continue;
    isMisc = getBoolean(itm, "isMiscMsg");
    // Filter codes: 1 keeps every aeInfoList, 2 only non-misc ones, 3 only misc ones, judged by
    // isMiscMsg. A missing or unreadable isMiscMsg counts as false, that is non-misc.
    switch (filter) {
        case 2: ok = !isMisc; break;    // NORMAL
        case 3: ok = isMisc; break;      // MISC
        default: ok = true; break;
    }
    if (ok) {
        // An entry whose B2BaeInfo cannot be built is printed and left out, so the array can be
        // shorter than the number of aeInfoList children. A null config returns null, not an empty
        // array.
        try { v.add(new B2BaeInfo(ra, config, itm)); }
        catch (Exception ee) {
    ee.printStackTrace();
    }
    }
    }
    return (B2BaeInfo[]) v.toArray(new B2BaeInfo[0]);
    }

    protected static B2BaeInfo[] getAeInfoExcludeMisc(RepoAgent ra, String shared) throws B2BException {
    return (getAeInfoExcludeMisc(ra, getConfigInfo(getSharedConfig(ra, shared))));
    }

    public static B2BaeInfo[] getAeInfoExcludeMisc(RepoAgent ra, XiNode config) throws B2BException {
    return (getAeInfo(ra, config, 2));
    }

    // ******************
    // VALUE UTILITIES
    // ******************

    public static String toString(Object obj) { return (obj != null ? obj.toString() : null); }

    /**
     * Null and empty both become "", so the result is never null.
     */
    public static String defaultData(String s) { return (nol(s) ? "" : s); }

    public static byte[] getBytes(XiNode node, String propName) {
    byte[] b = null;
    // Missing children or unconvertible values in these node readers give the type's default:
    // null, false or 0.
    try { b = XiChild.getBytes(node, toEN(propName)); } catch (Exception e) { }
    return (b);
    }

    public static boolean getBoolean(XiNode node, String propName) {
    boolean b = false;
    try { b = XiChild.getBoolean(node, toEN(propName)); } catch (Exception e) { }
    return (b);
    }

    /**
    * If the string parameter is one of "1", "true" (case insensitive), "yes" (case insensitive), then
    * returns true; otherwise, returns false.
    */
    public static boolean getBoolean(String str, boolean defaultValue) {
    boolean b = defaultValue;
    try {
        // Accepts "true" or "yes" in any case, or exactly "1". A null or empty str gives false,
        // not defaultValue. defaultValue is returned only if the expression throws.
        b = hsl(str) && ("true".equalsIgnoreCase(str) || "yes".equalsIgnoreCase(str) || "1".equals(str));
    } catch (Exception e) {
        b = defaultValue;
    }
    return (b);
    }

    public static long getLong(XiNode node, String propName) {
    long l = 0;
    try { l = XiChild.getLong(node, toEN(propName)); } catch (Exception e) { }
    return (l);
    }

    public static long getLong(String str, long defaultValue) {
    long l = defaultValue;
    // Surrounding blanks are not trimmed, so " 5" and "12x" both fall back to defaultValue, as
    // does null.
    try { l = Long.parseLong(str); } catch (Exception e) { l = defaultValue; }
    return (l);
    }

    public static int getInt(XiNode node, String propName) {
    int i = 0;
    try { i = XiChild.getInt(node, toEN(propName)); } catch (Exception e) { }
    return (i);
    }

    public static int getInt(String str, int defaultValue) {
    int i = defaultValue;
    try { i = Integer.parseInt(str); } catch (Exception e) { i = defaultValue; }
    return (i);
    }

    // *****************
    // SUBJECT UTILS
    // *****************

    /**
    * Prefixes the subject with the configured prefix and installation name
    * of the shared configuration.
    */
    public static String formatRvSubject(RepoAgent repo, String shared, String subj0) throws B2BException {
    // Resolves the shared name through the repository. A blank name gives a null config, and subj0
    // is returned unchanged. A lookup failure throws.
    XiNode sh = getSharedConfig(repo, shared);
    return ( (sh != null) ? formatRvSubject(repo, sh, subj0) : subj0);
    }

    public static String formatRvSubject(RepoAgent ra, XiNode cfg, String subj0) {
    // Code 1 selects the bc_prefix and bc_installationName fields, and the protocol value becomes
    // the third segment.
    return fmtSubject(ra, cfg, XiChild.getString(cfg, toEN("bc_protocol")), subj0, 1);
    }

    public static String formatNeutralSubject(RepoAgent ra, XiNode cfg, String subj0) {
    // Code 2 selects the bcjms_ fields. The empty filter leaves out the third segment.
    return fmtSubject(ra, cfg, "", subj0, 2);
    }

    public static String[] renderSmartDecoration(String part1,String part2) {
    // Moves the last dotted segment of part1 to the front of part2, ignoring part1's final
    // character while searching. Example: "pre.inst.proto." and "op" give idx 9, then "pre.inst."
    // and "proto.op". An empty part1 makes substring throw.
    int idx = part1.substring(0,part1.length() - 1).lastIndexOf(".") + 1;
    String prototag = part1.substring(idx);
    part1 = part1.substring(0,idx);
    part2 = prototag + part2;
    return (new String[]{part1,part2});
    }

    public static String formatGenericRvSubject(RepoAgent ra, XiNode cfg, String subj0) {
    // "*" takes the place of the protocol segment.
    return fmtSubject(ra, cfg, "*", subj0, 1);
    }

    private static String fmtSubject(RepoAgent ra, XiNode cfg, String filter, String subj0, int transp) {
    StringBuffer subj = new StringBuffer();
    String[] tkns = new String[3];
    String instnamefield = null;
    String prefixfield = null;

    // Only codes 1 and 2 name the prefix and installation fields, the same values getPPTransport
    // returns.
    if (transp == 1) {
        instnamefield = "bc_installationName";
        prefixfield = "bc_prefix";
    } else if (transp == 2) {
        instnamefield = "bcjms_installationName";
        prefixfield = "bcjms_prefix";
    }

    if (cfg != null) {
    // Both fields pass through expandGV, so global-variable references are resolved before
    // joining.
    tkns[0] = expandGV(ra, XiChild.getString(cfg, toEN(prefixfield)));
    tkns[1] = expandGV(ra, XiChild.getString(cfg, toEN(instnamefield)));
    tkns[2] = filter;

    // Empty segments are skipped with their dots, so no doubled dots appear. Example: prefix
    // "pfx", installation "inst", filter "po" and subj0 "send" give "pfx.inst.po.send". An empty
    // installation gives "pfx.po.send". A null cfg gives "", not subj0.
    if (hsl(tkns[0])) {
        subj.append(tkns[0]);
        subj.append (".");
    }
    if (hsl(tkns[1])) {
        subj.append(tkns[1]);
        subj.append (".");
    }
    if (hsl(tkns[2])) {
        subj.append(tkns[2]);
        subj.append(".");
    }
    subj.append(subj0);
    }
    return (subj.toString());
    }

    // ***********************************
    // Lexical parsing and manipulation
    // ***********************************

    public static ExpandedName toEN(String prop) { return ExpandedName.makeName(prop); }
    /**
     * An empty or null uri gives an unqualified name, the same as the one-argument form.
     */
    public static ExpandedName toEN(String uri, String prop) { return (hsl(uri) ? ExpandedName.makeName(uri, prop)  : ExpandedName.makeName(prop)); }

    public static String toAE(String namespace) {
    // Drops everything up to and including the plugin's base namespace. For that base followed by
    // "/ae/Orders" the result is "/ae/Orders". A namespace without the base is returned unchanged.
    int pos = namespace.indexOf("http://www.tibco.com/bw/ax/bc");
    return (pos >= 0 ? namespace.substring(pos + "http://www.tibco.com/bw/ax/bc".length()) : namespace);
    }

    public static String lastName(String path) {
    // "a/b/c" gives "c". A path without a slash is returned whole.
    int pos = path.lastIndexOf("/");
    return (pos >= 0 ? path.substring(pos+1) : path);
    }

    // ********************
    // DEBUGGING
    // ********************

    public static boolean hsi(Object[] array) {
        if (array != null && array.length > 0) return true;
        return false;
    }

    /**
     * All debug overloads write to standard output and do nothing for null input.
     */
    public static void debug(String msg) { if (msg != null) System.out.println(msg); }

    public static void debug(XiNode node) {
    if (node != null) {
        StringWriter sw = new StringWriter();
        XiSerializer.serialize(node, sw);
        System.out.println("vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
        System.out.println(sw.toString());
        System.out.println("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");

    }
    }

    public static void debug(MTree tree) {
    if (tree != null) {
        System.out.println("vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
        System.out.println(tree.toString());
        System.out.println("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
    }
    }

    public static void debug(String[] stl) {
    if (hsi(stl)) for (int i=0; i< stl.length; i++) {
        System.out.println("stl[" + i + "] = " + stl[i]);
    }
    else return;
    }

    public static void debug(String caption, SmElement element) {
    try {
        // Prints the whole schema that contains the element, with its imported namespaces, not
        // just the element. Any failure is printed, not thrown.
        SmSchema schema = element.getSchema();
        NamespaceCounter nc = new NamespaceCounter();
        schema.accept(nc);

        StringWriter sw = new StringWriter();
        XSDWriter writer = new XSDWriter();
        writer.write(schema, sw, nc.getImportedNamespaces());

        System.out.println("%%%%%% " + caption + "%%%%%%");
        System.out.println(sw.toString());
        System.out.println("%%%%%% " + caption + "%%%%%%");
    }
    catch (Exception e) {
        e.printStackTrace();
    }
    }

    public static void debug(SmElement root) {
    SmElement field;
    String fieldName;
    SmParticle particle;
    Iterator itr, itr2;
    SmMetaForeignAttribute fa;
    // Prints each field and recurses into it. Every particle term must be an SmElement, since the
    // cast at the loop would fail for a nested group or wildcard.
    SmModelGroup smg = root.getType().getContentModel();

    System.out.println("fld => " + root.getNamespace() + " {name} " + root.getName());
    itr2 = root.getType().getMetaForeignAttributes();

    while (itr2.hasNext()) {
        fa = (SmMetaForeignAttribute) itr2.next();
        System.out.println("attr => " + fa.getName());
        System.out.println("value => " + fa.getValue());
    }

    if (smg != null) {
        itr = smg.getParticles();
        while (itr.hasNext()) {
        particle = (SmParticle) itr.next();
        field = (SmElement) particle.getTerm();
        field.getType();
        fieldName = field.getName();
        System.out.println("fld => " + field.getNamespace() + " {name} " + fieldName);
        debug(field);
        System.out.println("fld <= " + field.getNamespace() + " {name} " + fieldName);
        }
    }
    System.out.println("fld <= " + root.getNamespace() + " {name} " + root.getName());
    }

    public static String toXMLTag(String key) { return ("<" + key + ">"); }
    /**
     * The int parameter only selects this closing-tag overload; its value is not read.
     */
    public static String toXMLTag(String key,int dummy) { return ("</" + key + ">"); }

    public static String getClosure(String b2bClosure,String key) {
    // Returns the text between the first opening and the first closing tag for key, with no
    // nesting or unescaping. Example: key "systemClosure" in
    // "<B2BClosure><systemClosure>s1</systemClosure></B2BClosure>" gives "s1". A missing tag gives
    // null. If the closing tag comes before the opening one, substring throws.
    if (nol(b2bClosure)) return null;

    String bt, et;
    bt = toXMLTag(key);
    et = toXMLTag(key,0);

    int hd,en;

    hd = b2bClosure.indexOf(bt);
    en = b2bClosure.indexOf(et);
    if (hd >= 0 && en >= 0) {
        key = b2bClosure.substring(hd + bt.length(), en);
    }
    else {
        key = null;
    }

    return (key);
    }

    public  static String newClosure(String system, String user) {
    StringBuffer msg = new StringBuffer(256);

    // Builds the format that getClosure parses. A null system is appended as the text "null", and
    // the userClosure element is left out when user is empty.
    msg.append(toXMLTag("B2BClosure"));
    msg.append(toXMLTag("systemClosure"));
    msg.append(system);
    msg.append(toXMLTag("systemClosure",0));
    if (hsl(user)) {
        msg.append(toXMLTag("userClosure"));
        msg.append(user);
        msg.append(toXMLTag("userClosure",0));
    }

    msg.append(toXMLTag("B2BClosure",0));
    return (msg.toString());
    }

    public static XiNode deserialize(MTree msg) throws B2BException {
    // The message must have an MTree under "^data^", or a B2BException is thrown.
    Object obj = msg.getValue("^data^");

    if (!(obj instanceof MTree)) throw new B2BException("BW-BCPLUGIN-100301");
    return (walkTree((MTree) obj));
    }

    public static void addDefaultFields(XiNode config,B2BaeInfo ae,XiNode node) throws B2BException {
    try {
        String fld = ae.getOperationIDFld();
        String val = XiChild.getString(config, toEN("operationName"));
        if (!hsl(fld)) fld = "operationID";
        if (hsl(fld) && hsl(val));
        fld = ae.getProtocolIDFld();
        val = XiChild.getString(config, toEN("protocol"));
        if (!hsl(fld)) fld = "standardID";
        if (hsl(fld) && hsl(val));
    }
    catch (Exception ee) {
        throw new B2BException("BW-BCPLUGIN-100602", ee);
    }
    }

    public static void addDefaultFields(XiNode config,B2BaeInfo ae,TibrvMsg msg) throws B2BException {
    try {
        String fld = ae.getOperationIDFld();
        String val = XiChild.getString(config, toEN("operationName"));
        if (!hsl(fld)) fld = "operationID";
        // Field names default to "operationID" and "standardID" when B2BaeInfo names none. The
        // existing field is removed before adding, so the message ends with that field set once to
        // the configured value. An empty config value leaves the message as it is.
        if (hsl(fld) && hsl(val)) {
        msg.removeField(fld);
        msg.add(fld, val);
        }
        fld = ae.getProtocolIDFld();
        val = XiChild.getString(config, toEN("protocol"));
        if (!hsl(fld)) fld = "standardID";
        if (hsl(fld) && hsl(val)) {
        msg.removeField(fld);
        msg.add(fld, val);
        }
    }
    catch (TibrvException e) {
        throw new B2BException("BW-BCPLUGIN-100602", e);
    }
    }

    //*******************************
    // DESIGN INTERFACE UTILITIES
    //*******************************

    private static XiNode walkTree(MTree root) {
    Enumeration en = root.getNodes();
    Object obj;

    while (en.hasMoreElements()) {
        obj = en.nextElement();
        if (obj instanceof MTree) {
        walkTree( (MTree) obj);
        }
        else if (obj instanceof MNode){
        MNode node = (MNode) obj;
        }
    }
    return (null);
    }

    private static VFileStream storeAFile(DesignerDocument doc,DesignerFolder par,
                      String file,InputStream ism)
    throws B2BException {
    try {

        DesignerResourceStore store = doc.getResourceStore();
        VFileFactory factory = store.getVFileFactory();
        VFileDirectory dir = store.getVFileDirectoryFor(par);

        VFileStream dest = null;

        String name = file;
        // The existence test uses the directory URI plus "/" plus the full file name.
        String test = dir.getURI() + "/" + name;

        // An existing file is overwritten in place and its designer resource refreshed. A refresh
        // failure is ignored, and the new bytes stay written.
        if (factory.exists(test)) {
            dest = (VFileStream)factory.get(test);
        AEResource old = AEResourceOperations.
        resolveResourceReferenceFor(par,test,false);
        com.tibco.ae.tools.designer.vfile.
        VFileUtilities.copy(ism,dest);
        try {
            store.refreshResource(old,false);
        }
        catch (Exception ex) {};
        }
        else {
        // A new file is split at its last dot into base and extension, so "a.b.xsd" gives "a.b"
        // and "xsd". A name without a dot gets a null extension. It is then created and loaded
        // into the designer tree, and load failures are ignored.
        int index = name.lastIndexOf(".");
        String nm = name;
        String ext = null;

        if (index >= 0) {
            nm = name.substring(0,index);
            ext = name.substring(index + 1);
        }
        dest = dir.createChild(nm, ext);
        com.tibco.ae.tools.designer.vfile.VFileUtilities.
            copy(ism, dest);
        try {
            store.loadResourceFrom(par,dest);
        }
        catch (Exception ex) {};
    }
    return (dest);
    }
    catch (Exception e) {
        throw new B2BException("BW-BCPLUGIN-100202", e);
    }
    }

    public static void readAFile(DesignerDocument doc, String uri) throws B2BException {
    readAFile(BWUtilities.getRepoAgent(doc), uri);
    }

    public static String readAFile(RepoAgent rep, String uri) throws B2BException {
    try {
        String xml = null;
        // Only a stream file is read. A directory or other non-stream gives null. Bytes are read
        // in chunks of up to 4000 and decoded with the platform default charset. Any failure
        // becomes a B2BException with no cause.
        String ptr = rep.getRepoURI(uri);
        VFileFactory fac = rep.getVFileFactory();
        VFile vff = fac.get(ptr);
        InputStream ism = null;
        if (vff instanceof VFileStream)
        ism = ((VFileStream) vff).getInputStream();
        else return null;
        if (ism != null) {
        try {
        int cnt = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        byte[] buf = new byte[4096];
        while ( (cnt = ism.read(buf, 0, 4000)) > 0) baos.write(buf, 0, cnt);
        xml = new String(baos.toByteArray());
        } finally {
        ism.close();
        }
        }
        return xml;
    }
    catch (Exception e) {
        throw new B2BException("BW-BCPLUGIN-100203");
    }
    }

    // *****************************************
    // CONFIG MANAGEMENT UTILITIES
    // *****************************************

    public static void setFieldValue(BWResource res,String form,String prop,TreeSet data) {
        ConfigForm frm = PaletteHelper.getForm(form, res);
        ConfigFormField fld = (frm != null ? frm.getFieldForProperty(prop) : null);

        // A missing form or field, or a field that is not a choice field, returns without any
        // change.
        if (!(fld instanceof ChoiceFormField)) return;
            ChoiceFormField cff = (ChoiceFormField)fld;
        try {
            // The resource's listeners are detached for the update and reattached in finally, so
            // the changes made here do not reach them.
            jiggleFormListener(frm, res, false);
            jigglePropListener(res, cff, false);
            Object[] ids = null;
            if (data == null) {
            data = new TreeSet();
            data.add("");
            }
            // The set gives sorted choices used both as labels and as values. A null set becomes
            // one empty choice, while an empty set gives an empty list. Every element must be a
            // String, or toArray throws ArrayStoreException.
            ids = data.toArray(new String[data.size()]);
            cff.setChoicesAndValues(ids, ids);
        }
        finally {
            jigglePropListener(res, cff, true);
            jiggleFormListener(frm, res, true);
        }
    }

    public static void setChoiceValue(BWResource res,String form,
                      String fname,String value) {
        setChoiceValue(res, form, fname, null, value);
    }

    public static void setChoiceValue(BWResource res,String form,
                      String fname,String[] choices,String value) {
        ConfigForm frm = PaletteHelper.getForm(form,res);
        ConfigFormField fld = (frm != null ?
                    frm.getFieldForProperty(fname) : null);

        if (!(fld instanceof ChoiceFormField)) return;
        ChoiceFormField cff = (ChoiceFormField)fld;
        try {
        // A null value becomes "". When no choices are given, the single value is both the choice
        // and the value. If nothing ends up selected, the first value is selected. Exceptions are
        // swallowed, and listeners are still reattached.
        if (value == null) value = "";
        jiggleFormListener(frm,res,false);
        jigglePropListener(res,cff,false);
        String[] v = {value};
        cff.setChoicesAndValues((choices == null ? v : choices), v);
        if (cff.getSelectedIndex() < 0 &&
            cff.getValues() != null && cff.getValues().length > 0) {
            cff.setSelectedIndex(0);
        }
        }
        catch (Exception ee) {}
        finally {
        jigglePropListener(res, cff, true);
        jiggleFormListener(frm, res, true);
        }
    }

    public static void setFieldValue(BWResource res,String form,String prop,String data) throws B2BException {
    setFieldValue(res, form, prop, data, false);
    }

    public static void setFieldValue(BWResource res,String form,String prop,String data,boolean lon) throws B2BException {
        ConfigForm frm = PaletteHelper.getForm(form,res);
        ConfigFormField fld = (frm != null ?
                    frm.getFieldForProperty(prop) : null);
        // An unknown property or form returns silently without setting the resource value.
        if (fld == null) return;

        try {
        if (data == null) data = "";
        // Listeners are detached only when lon is true, and reattached in finally under the same
        // condition.
        if (lon) {
            jiggleFormListener(frm,res,false);
            jigglePropListener(res,fld,false);
        }
        // The resource property is written first. The widget is then updated through the setter of
        // its concrete field type, and a field of any other type gets only the resource value. Any
        // failure becomes a B2BException.
        res.setValue(prop, data);

        if ((Object) fld instanceof ChoiceButtonFormField) {
                ((ChoiceButtonFormField) (Object) fld).setValue(data);
        } else if (fld instanceof ChoiceFormField) {
            ((ChoiceFormField) fld).setValue(data);
        } else if (fld instanceof CheckBoxFormField) {
            ((CheckBoxFormField) fld).setValue(data);
        } else if (fld instanceof TextFormField) {
            ((TextFormField) fld).setValue(data);
        } else if (fld instanceof PasswordFormField) {
            ((PasswordFormField) fld).setValue(data);
        } else if ((Object) fld instanceof FileFormField) {
                ((FileFormField) (Object) fld).setValue(data);
        } else if (fld instanceof NumberFormField) {
            ((NumberFormField) fld).setValue(data);
        } else if (fld instanceof ReferenceURIFormField) {
            ((ReferenceURIFormField) fld).setValue(data);
        } else if (fld instanceof TimeFormField) {
            ((TimeFormField) fld).setValue(data);
        }
        } catch (Exception ex) {
        throw new B2BException("BW-BCPLUGIN-100302", ex);
        } finally {
        if (lon) {
            jigglePropListener(res, fld, true);
            jiggleFormListener(frm, res, true);
        }
        }
    }

    public static void updateReference(BWResource res,String prop,String data) {
    // Writes the property without touching any form widget. Failures are ignored.
    try { res.setValue(prop,data); }
    catch (Exception ee){}
    }

    /**
     * These codes are the transp values used by fmtSubject. Matching ignores case (the form
     * stores the transport type's name, e.g. TIBRV), and a missing pptransport child throws.
     */
    public static int getPPTransport(XiNode cfg) {
    XiNode n = XiChild.getChild(cfg, toEN("pptransport"));
    String t = n.getAtomicValue().castAsString();
    if ("Tibrv".equalsIgnoreCase(t)) return (1);
    if ("JMS".equalsIgnoreCase(t)) return (2);
    return (0);
    }
    
    /**
     * For each slash path in hiddens, this walks down from the eventroot element (under the first
     * child of eventData), matching each step in namespace ns, and removes the node it reaches
     * from its parent. After a removal i is not advanced, so the same path is looked
     * up again. The loop moves on to the next path only when the eventroot element or some step
     * along the path is missing. An empty list returns at once.
     */
    public static void filterHidden(XiNode eventData,List hiddens,String eventroot,String ns) throws Exception {
    int len = hiddens.size();
    if (len == 0) return;
    XiNode root = XiChild.getFirstChild(eventData);
    int i=0;
    boolean ok;
    
    while (i<len) {
        ok = true;
        StringTokenizer st = new StringTokenizer((String)hiddens.get(i),"/");
        // The eventroot element is looked up again on every pass, because the previous pass may
        // have removed nodes below it.
        XiNode bcroot = XiChild.getChild(root,new ExpandedName(ns,eventroot));
        XiNode node = bcroot;
        XiNode parent = bcroot;
        if (node == null) {i++;continue;}
        while (st.hasMoreTokens()) {
            String nn = st.nextToken();
        parent = node;
        node = XiChild.getChild(node, new ExpandedName(ns, nn));
        if (node == null) {ok = false;break;}
        }
        if (!ok) {i++;continue;}
        // Each pass removes one node the path reaches and then retries the same path. The loop
        // stays on that path until some step of the lookup fails.
        parent.removeChild(node);
    }
    }

    public static ArrayList getInstalledOps(BWSharedResource res) {
    ArrayList ops = new ArrayList();

    res.getDesignerDocument();
    XiNode cfg = res.getConfiguration();
    XiNode inf = XiChild.getChild(cfg, toEN("protocolInfo"));
    // A config without protocolInfo gives an empty list. Otherwise operation names are listed in
    // document order, and, unlike getBcInfo, the opInfoList element name must match exactly.
    if (inf == null) return ops;
    Iterator it = inf.getChildren();
    Object obj;
    XiNode itm;
    String key;

    while (it.hasNext()) {
        if (!( (obj = it.next()) instanceof XiNode)) continue;
        itm = (XiNode) obj;
        key = itm.getName().getLocalName();
        if ("opInfoList".equals(key)) {
        ops.add(XiChild.getString(itm, toEN("name")));
        }
    }

    return ops;
    }

    /**
     * Stores the schemas of the configured operations below the BCSchemas folder
     * and drops the schema entries that no message definition refers to.
     */
    public static void revampBCConfigData(BWSharedResource res,String protocol,XiNode cfg, boolean cleanup) throws B2BException {
        DesignerDocument doc = res.getDesignerDocument();
        RepoAgent ra = BWUtilities.getRepoAgent(doc);
        String identity = XiChild.getString(cfg, toEN("identity"));
        XiNode pci = XiChild.getChild(cfg, toEN("protocolInfo"));
        Iterator itr = pci.getChildren();
        Object obj;
        HashMap sms = new HashMap();
        Vector ops = new Vector();
        Vector aes = new Vector();
        XiNode itm;
        String key;

        // Sorts protocolInfo's children: opInfoList nodes into ops, schemaList nodes into sms
        // keyed by their name child, and the schemaName from each aeInfoList's aeSchemaDetails
        // into aes.
        while (itr.hasNext()) {
            if (!( (obj = itr.next()) instanceof XiNode)) continue;
            itm = (XiNode) obj;
            key = itm.getName().getLocalName();
            if ("opInfoList".equals(key)) ops.add(itm);
                else if ("schemaList".equals(key)) {
                key = XiChild.getString(itm, toEN("name"));
                sms.put(key, itm);
                }
                else if ("aeInfoList".equals(key)) {
                obj = XiChild.getChild(itm, toEN("aeSchemaDetails"));
                if (obj instanceof XiNode) {
                key = XiChild.getString( (XiNode) obj, toEN("schemaName"));
                aes.add(key);
                }
                }
        }
        // What remains in sms are schemaList entries that no aeInfoList names. They are removed
        // from protocolInfo at the end, and only if the storing below succeeds.
        for (int i=0; i < aes.size(); i++) {
            sms.remove(aes.get(i));
        }
        try {
            DesignerFolder bcschemafolder =
                    (DesignerFolder)doc.getRootFolder().
                    getChild("BCSchemas");

            /* Project -> BCSchemas -> 'protocol': remove the stored schemas of this protocol */
            if (bcschemafolder != null && cleanup) {
                AEResource protschemas = AEResourceUtils.findRelativeResource(
                        bcschemafolder, EngineUtil.getNormalizedName(protocol));
                if (protschemas != null)
                    bcschemafolder.removeResource(protschemas);
            }
            String rootElement;
            int i;
            // For each operation, every inputSchemaList and outputSchemaList child that has a
            // rootElementName is stored. The operation's folder is created once, when its first
            // schema is stored.
            for (i=0; i < ops.size(); i++) {
                itm = (XiNode) ops.get(i);
                itr = itm.getChildren();
                String bcName = XiChild.getString(itm, toEN("name"));
                DesignerFolder fd0 = null;

                while (itr.hasNext()) {
                    if (!( (obj = itr.next()) instanceof XiNode)) continue;
                    XiNode it0 = (XiNode) obj;
                    if (it0.getName() == null) continue;
                    key =  it0.getName().getLocalName();
                    if (!"inputSchemaList".equals(key) && !"outputSchemaList".equals(key)) {
                        continue;
                    }

                    rootElement = XiChild.getString(it0, toEN("rootElementName"));
                    String schemaPtr = "";
                        if (hsl(rootElement)) {
                    try {
                        B2BSchemaInfo sma = new B2BSchemaInfo(ra, identity, it0);
                                HashMap schemas = sma.getSchemaAsBytes(pci);
                                // The map holds the main schema plus its dependencies. The main
                                // one is taken out and stored as
                                // "<rootElementName>.<validationType>". The rest are stored by
                                // their own names.
                                byte [] sst = (byte[]) schemas.remove(sma.getSchemaName());
                                if (fd0 == null) {
                                    fd0 = createSchemaFolders(doc,
                                                              protocol, bcName);
                                                }
                        VFileStream vfs =
                                    storeAFile(doc, fd0, sma.getRootElementName() +
                                                     "." + sma.getValidationType(),
                                               new ByteArrayInputStream(sst));
                        schemaPtr = vfs.getURI();

                                if (!schemas.isEmpty()) {
                                    String schemaName = null;
                                    byte[] schemaContent = null;
                                    for (Iterator it = schemas.keySet().iterator(); it.hasNext(); ) {
                                        schemaName = (String) it.next();
                                        schemaContent = (byte[]) schemas.get(schemaName);
                                        // Create sub folders if required
                                        DesignerFolder leafFolder = fd0;
                                        String relativeFolderPath = null;
                                        // A dependency name with folders is stored in matching
                                        // subfolders. "common/types.xsd" goes into folder common
                                        // as types.xsd, and "../x.xsd" goes one level above the
                                        // operation folder.
                                        int index = schemaName.lastIndexOf("/");
                                        if (index != -1) {
                                            relativeFolderPath = schemaName.substring(0, index);
                                            leafFolder = getLeafFolder(fd0, relativeFolderPath);
                                            schemaName = schemaName.substring(index + 1);
                                        }
                                        storeAFile(doc, leafFolder, schemaName,
                                                   new ByteArrayInputStream(schemaContent));
                                    }
                                }
                    }
                        catch (Exception e) {
                        XiChild.setString(it0,toEN("rootElementName"),rootElement);
                        }
                        }
                    // The stored main file's URI is written into schemaName. When rootElementName
                    // is empty, or storing fails before the main file is written, schemaName
                    // becomes "".
                    XiChild.setString(it0,toEN("schemaName"),schemaPtr);
                }
            }
            itr = sms.values().iterator();
            while ( (itr.hasNext())) pci.removeChild((XiNode) itr.next());
        }
        catch (java.lang.Exception e) {
        // Any failure while storing, or while removing the unused schemaList entries, becomes a
        // B2BException.
        throw new B2BException("BW-BCPLUGIN-100206", e);
        }
    }

            public static DesignerFolder getLeafFolder(DesignerFolder parent, String relativeFolderPath)
                    throws Exception {
                // Walks relativeFolderPath one normalized segment at a time. ".." moves to the
                // parent folder and "." stays put. An existing subfolder is reused and a missing
                // one is created. A segment that normalizes to "" is skipped. A same-named child
                // that is not a folder leaves the current folder unchanged for the next segment.
                DesignerFolder leafFolder = parent;
                StringTokenizer st = new StringTokenizer(relativeFolderPath, "/");
                String dirName = null;
                DesignerFolder fd = null;
                while (st.hasMoreTokens()) {
                    dirName = st.nextToken();
                    dirName = getNormalizedName(dirName);
                    if (!nol(dirName)) {
                        // Treatment of '.' and '..'
                        if (dirName.equals("..")) {
                            leafFolder = (DesignerFolder) leafFolder.getParent();
                            continue;
                        } else if (".".equals(dirName)) {
                            // Its same folder, thus continue
                        } else {
                            // The folder is the normal name, create it as is
                            AEResource child = leafFolder.getChild(dirName);
                            if (child == null) {
                                fd = (DesignerFolder)
                                        AEResourceUtils.createResourceOfType(
                                                "ae.designerfolder");
                                fd.setName(dirName);
                                leafFolder.addResource(fd);
                                leafFolder = fd;
                            } else if (child instanceof DesignerFolder) {
                                leafFolder = (DesignerFolder) child;
                            }
                        }
                    }
                    System.out.println("LeafFolder=" + leafFolder.getName());
                }
                return leafFolder;
            }

    public static void removeFolder(BWSharedResource bws,
                    String sharedCfg,String protocol) {

    // Removes BCSchemas/<normalized sharedCfg> if both folders exist. Otherwise nothing changes.
    DesignerDocument doc = bws.getDesignerDocument();
    DesignerFolder fd0 = doc.getRootFolder();
    AEResource res = fd0.getChild("BCSchemas");

    sharedCfg = EngineUtil.getNormalizedName(sharedCfg);
    if (res instanceof DesignerFolder) {
        fd0 = (DesignerFolder)res;
        res = fd0.getChild(sharedCfg);
        if (res instanceof DesignerFolder) {
        fd0.removeResource(res);
        }
    }

    }

    private static DesignerFolder createSchemaFolders(DesignerDocument doc,String protocol, String bcName) throws B2BException {
    // Ensures BCSchemas/<normalized protocol>/<one folder per normalized bcName segment> exists
    // and returns the deepest folder. Example: protocol "My Std" with bcName "Orders/Purchase
    // Order" gives BCSchemas/My.Std/Orders/Purchase.Order. A same-named non-folder child fails the
    // cast and becomes a B2BException.
    StringTokenizer tkz = new StringTokenizer(bcName, "/");
    DesignerFolder fd0 = doc.getRootFolder();
    DesignerFolder fd1 = null, fd2 = null, fd3;
    AEResource res = fd0.getChild("BCSchemas");
    protocol = EngineUtil.getNormalizedName(protocol);

    try {
        res = fd0.getChild("BCSchemas");
        if (res == null) {
        fd1 = (DesignerFolder) AEResourceUtils.createResourceOfType( "ae.designerfolder");
        fd1.setName("BCSchemas");
        fd0.addResource(fd1);
        }
        else
        fd1 = (DesignerFolder) res;
        res = fd1.getChild(protocol);
        if (res == null) {
        fd2 = (DesignerFolder) AEResourceUtils.createResourceOfType( "ae.designerfolder");
        fd2.setName(protocol);
        fd1.addResource(fd2);
        }
        else
        fd2 = (DesignerFolder) res;
        while (tkz.hasMoreTokens()) {
        String tkn = tkz.nextToken();
        tkn = getNormalizedName(tkn);
        res = fd2.getChild(tkn);
        if (res == null) {
            fd3 =  (DesignerFolder) AEResourceUtils.createResourceOfType( "ae.designerfolder");
            fd3.setName(tkn);
            fd2.addResource(fd3);
        }
        else
            fd3 = (DesignerFolder) res;
        fd2 = fd3;
        }
        return (fd2);
    }
    catch (Exception e) {
        throw new B2BException("BW-BCPLUGIN-100205", e);
    }
    }

    public static void maybeCreateCredentialsFolders(DesignerDocument doc) {

    DesignerFolder fd0 = doc.getRootFolder();
    DesignerFolder fd1 = null;
    // Creates BCCredentials and its TrustedCerts subfolder when they are absent. Any failure is
    // ignored.
    DesignerFolder res = (DesignerFolder)fd0.getChild("BCCredentials");

    try {
        if (res == null) {
        res = (DesignerFolder) AEResourceUtils.createResourceOfType( "ae.designerfolder");
        res.setName("BCCredentials");
        fd0.addResource(res);
        }
        fd1 = (DesignerFolder) res.getChild("TrustedCerts");
        if (fd1 == null) {
        fd1 = (DesignerFolder) AEResourceUtils.createResourceOfType( "ae.designerfolder");
        fd1.setName("TrustedCerts");
        res.addResource(fd1);
        }

    }
    catch (Exception e) {
    }
    }

    public static String maybeUpdateTrustedCerts(DesignerDocument doc, X509Certificate[] tcas) {
    // BCCredentials/TrustedCerts must already exist, for example through
    // maybeCreateCredentialsFolders. Otherwise a null folder makes getChildren throw.
    DesignerFolder res = doc.getRootFolder();
    res = (DesignerFolder) res.getChild("BCCredentials");
    res = (DesignerFolder) res.getChild("TrustedCerts");

    AEResource[] files = res.getChildren();
    HashMap m = new HashMap();

    // Indexes the certificates already stored by serial number and then by issuer DN.
    for (int i=0; i<files.length; i++) {
        if (!(files[i] instanceof TrustedCertResource)) continue;
            TrustedCertResource found = (TrustedCertResource) files[i];
        String serial = found.getSerialNumber();
        String issuer = found.getIssuerDN();
        HashMap m2;

        if ( (m2 = (HashMap) m.get(serial)) == null) m.put(serial, m2 = new HashMap());
        m2.put(issuer, "");
    }

    for (int i=0; i<tcas.length; i++) {
            Cert c = null;
        try {
            c = CertFactory.createCert(tcas[i]);
        Properties p = CertUtils.getCertificateProperties(c);
        HashMap cmap = (HashMap) m.get(p.get("Serial number"));
        // An incoming certificate whose serial and issuer pair is already stored is skipped.
        if (cmap != null && cmap.get(c.getIssuerDN().toString()) != null) continue;
        DesignerResourceStore store = doc.getResourceStore();
        VFileDirectory dir = store.getVFileDirectoryFor(res);
            String ext = "cert";
            // The file is named from the subject's CN plus ".cert", and a resource with that name
            // is replaced. A failure with one certificate is logged, and the loop goes on with the
            // next.
            String name = c.getRDNFromSubject("CN");

        AEResource cert = res.getChild(name + "." + ext);
        if (cert != null) res.removeResource(cert);

            VFileStream dest = null;
        try {
            dest = dir.createChild(name, ext);
        }
        catch (Exception xe) {
            B2BTracer.getTracer().error("Couldn't create jms trusted certificate: " + xe.getMessage());
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        CertUtils.export(c, bos, 8);
        bos.close();
        com.tibco.ae.tools.designer.vfile.VFileUtilities.copy(new ByteArrayInputStream(bos.toByteArray()), dest);
        store.loadResourceFrom(res, dest);
    }
        catch (Exception ee) {
        B2BTracer.getTracer().error("Unexpected error during jms trusted certificate update: " + ee.getMessage());
        }
    }
    // Returns the TrustedCerts folder URI, whether or not any certificate was added.
    return (res == null ? "" : res.getURI());
    }

    public static X509Certificate[] getTrustedCerts(String certuri, RepoAgent ra) {
        try {
            Vector alltrusted = new Vector();
            Object o = ra.getVFileFactory().get(certuri);
            // A URI that names a file is replaced by its parent directory, so a folder or any file
            // in it gives the same set.
            if (!(o instanceof VFileDirectory)) {
                o = ((VFile)o).getParent();
            }
            VFileDirectory dir = (VFileDirectory)o;
            for (Iterator it = dir.getChildren(); it.hasNext();) {
                try {
                    // Children that are not stream files, or whose bytes do not parse as a
                    // certificate, are skipped silently.
                    VFileStream f = (VFileStream)it.next();
                    InputStream in = f.getInputStream();
                    try {
                        Cert c = CertFactory.createCert(in);
                        alltrusted.add(c.getCertificate());
                    } finally {
                        if (in != null) in.close();
                    }
                } catch (Exception ignored) {}
            }
            return ((X509Certificate[])alltrusted.toArray(
                    new X509Certificate[alltrusted.size()]));
        } catch (Exception e) {
            B2BTracer.getTracer().error("Unexpected error during fetching trusted certificates: " + e.getMessage());
            // On failure the error is logged and an empty array is returned, so the result is
            // never null.
            return new X509Certificate[0];
        }
    }

    public static String maybeUpdateClientKey(DesignerDocument doc, byte[] key, String name) {
    DesignerFolder res = doc.getRootFolder();
    res = (DesignerFolder) res.getChild("BCCredentials");
    // BCCredentials/ClientIdentity must already exist. maybeCreateCredentialsFolders does not
    // create ClientIdentity.
    res = (DesignerFolder) res.getChild("ClientIdentity");

    AEResource[] keys = res.getChildren();

    for (int i=0; i<keys.length; i++) {
        // Removes resources named exactly name, then strips ".p12" and everything after its first
        // occurrence. Example: "client.p12" removes that resource and creates client with
        // extension p12.
        if (name.equals(keys[i].getName())) res.removeResource(keys[i]);
    }

    VFileStream dest = null;
    try {
        DesignerResourceStore store = doc.getResourceStore();
        VFileDirectory dir = store.getVFileDirectoryFor(res);

        int pos = name.indexOf(".p12");
        if (pos >= 0) name = name.substring(0, pos);
        dest = dir.createChild(name, "p12");
        com.tibco.ae.tools.designer.vfile.VFileUtilities.copy(new ByteArrayInputStream(key), dest);
        store.loadResourceFrom(res, dest);
    }
    catch (Exception ve) {
        dest = null;
    }

    // A failure gives "". Otherwise the file's URI is returned with a leading slash.
    if (dest == null) return "";
    String uri = dest.getURI();
    return (uri.startsWith("/") ? uri : ("/" + uri));
    }

    public static byte[] getHostKey(String keyuri, RepoAgent ra) throws B2BException {
      try {
        // A null or blank URI means no key and gives null. A missing entry, a folder, or any
        // non-stream target is an error.
        if (keyuri == null || "".equals(keyuri.trim())) {
          return (null);
        }
        VFile key = ra.getVFileFactory().get(keyuri);
        if (key == null) {
          throw new Exception("Client key configured but invalid");
        }
        if (key != null && (key instanceof VFileDirectory)) {
          throw new Exception("Key URI must specify a P12 file, found a folder");
        }
        if (!(key instanceof VFileStream)) {
          throw new Exception("Key URI must specify a P12 file");
        }
        VFileStream keystream = (VFileStream) key;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedOutputStream bbos = new BufferedOutputStream(bos);

        InputStream is = keystream.getInputStream();
        try {
        int r = 0;
        byte[] buffer = new byte[2048];
        while ((r = is.read(buffer)) != -1) {
          bbos.write(buffer, 0, r);
        }
        bbos.flush();
        bbos.close();
        } finally {
        is.close();
        }
        return (bos.toByteArray());
      } catch (Exception ve) {
        String msg = "Unexpected error during fetching client key: " + ve.getMessage();
        B2BTracer.getTracer().error(msg);
        throw (new B2BException(msg));
      }
    }

    public static String removeDocType (String xml) {
    int ndx, ndx2;
        // Removes the first "<!DOCTYPE" through the first ">" after it. The cut ends at that first
        // ">", not at a matching bracket. Text without a complete declaration is returned
        // unchanged.
        ndx = xml.indexOf("<!DOCTYPE");
        if (ndx < 0) return xml;
        ndx2 = xml.indexOf('>',ndx);
        if (ndx2 < 0) return xml;
        return (xml.substring(0,ndx)+xml.substring(ndx2+1));
    }

    public static String strstr(String src,String delim, String replaceStr) {
    // Replaces each non-overlapping occurrence from left to right. Example: "a--b--c" with "--"
    // and "+" gives "a+b+c". delim must be non-empty, because indexOf of "" is 0 and the loop
    // would never end.
    int len = delim.length();
    int tail = 0;
    StringBuffer b = new StringBuffer(1000);

    while (true) {
        tail = src.indexOf(delim);
        if (tail < 0) {
        b.append(src);
        break;
        }

        b.append(src.substring(0,tail));
        b.append(replaceStr);
        src = src.substring(tail + len);
    }
    return (b.toString());
    }

    private static void jiggleFormListener(ConfigForm frm,BWResource res,boolean addOrRemove) {
    // Only a resource that implements FieldChangeListener is added to or removed from the form.
    if (res instanceof FieldChangeListener) {
        if (addOrRemove) frm.addFieldChangeListener((FieldChangeListener)res);
        else frm.removeFieldChangeListener((FieldChangeListener)res);
    }
    }

    private static void jigglePropListener(BWResource res,ConfigFormField fld,boolean addOrRemove) {
    // Callers pair a removal with a re-add in a finally block, so the field's listener
    // registration is restored even if the update fails.
    if (addOrRemove) res.addPropertyChangeListener(fld);
    else res.removePropertyChangeListener(fld);
    }

    private static String createRandomFolder() {
        String fd0 = EngineUtil.generateGUID();
    StringBuffer buf = new StringBuffer();
    for (int i=0; i<fd0.length(); i++) {
        char cha = fd0.charAt(i);
        if (cha == '/') cha = '_';
        buf.append(cha);
    }
    return (buf.toString());
    }

    public static String getNormalizedName(String src) {
    // Slash, space and tab become "." and ASCII letters, digits, "_" and "." are kept; all other
    // characters are dropped. Example: "Orders/Purchase Order-2" gives "Orders.Purchase.Order2".
    // Null or empty gives "".
    if (nol(src)) return "";
    StringBuffer buf = new StringBuffer(128);

    for (int i=0; i<src.length(); i++) {
        char ch = src.charAt(i);
        if (ch == '/' || ch == ' ' || ch == '\t') buf.append(".");
        else if ( (ch >= 'A' && ch <= 'Z') ||
            (ch >= 'a' && ch <= 'z') ||
            (ch >= '0' && ch <= '9') ||
            (ch == '_' || ch == '.')) buf.append(ch);
    }
    return (buf.toString());
    }

    public static String aeSchemaGUID (String protocol)
    { return ("http://www.tibco.com/bw/ax/bc/ae/schema/guid/" +
         protocol); }

    /**
    * Return the expanded version of a global variable
    *
    * @param	ra	Repository agent for current Repository
    *
    * @param	str	String holding a global variable
    *
    * @return       String containing the variable
    *               extended to its expanded value.
    */
    public static String expandGV(RepoAgent ra, String str) {
    // A null provider or empty str returns str unchanged. In the designer, substitution uses the
    // project name, and at run time the plain form is used. A substitution failure also leaves str
    // unchanged.
    ObjectProvider prov = ra.getObjectProvider();
    if (prov == null || !hsl(str)) return str;
    try {
        if (!ra.isRuntime()) str = prov.substitute(str, ra.getProjectName(), true);
        else str = prov.substitute(str);
    }
    catch (Exception ee) {}
    return (str);
    }

    public static String expandGV(DesignerDocument doc, String v) {
    String ret = null;
    try {
        // Only NotFoundException falls back to v. getExpandedValue, by contrast, catches every
        // exception.
        ret = GlobalVariableUtilities.expand(doc, v);
    }
    catch (NotFoundException nfe) {
        // If the key isn't found, assume its just the value
        ret = v;
        }
    return ret;
    }
    public static void clearClosureMap() {
        // Clears the names jar remembers in name mode. Without this call, names from earlier runs
        // keep being dropped from later archives.
        mClosureMap.clear();
    }

    /**
     * Static and shared by all callers. Keys are entry names already written by jar in name mode,
     * and values are "".
     */
    protected static Map mClosureMap = new HashMap();
}

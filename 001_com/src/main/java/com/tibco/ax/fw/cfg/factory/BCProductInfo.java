/*
 * Holds version and packaging details for one product and maps between product names, plugin
 * monikers and the classes that carry each plugin's build data. Three static tables do the
 * mapping: s_pi goes from product name to plugin moniker, s_mon goes back from moniker to product
 * name, and s_vers goes from moniker to a class name whose public static fields are read by
 * reflection. An instance stores major, minor and patch numbers plus a hotfix and build, the
 * standards it ships (as BCStdInfo entries) and an optional resource location. Versions are
 * compared either field by field in compareTo or through the single number from getVersionAsInt.
 */
package com.tibco.ax.fw.cfg.factory;

import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.common.IXmlFrag;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StartupUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;

/*
 * This class represents the BusinessWorks B2B Protocol Suite product information.  It is
 * an abstraction of existing and future products.
 */
public class BCProductInfo implements Comparable {

    public static final String PROD_GS = "GS";
    public static final String PROD_BC = "BC";

    public static final String PROD_BCEZCOMM = "BC-EZComm";
    public static final String PROD_BCEBICS = "BC-EBICS";
    public static final String PROD_BCRN = "BC-RN";
    public static final String PROD_BCSOAP = "BC-SOAP";
    public static final String PROD_BCEDI = "BC-EDI";
    public static final String PROD_BCTIBEDI = "BC-tibEDI";
    public static final String PROD_B2B_PLUGIN = "BC-B2BPlugin";
    public static final String PROD_BCCHEMXML = "BC-ChemXML";
    public static final String PROD_BCEBXML = "BC-ebXML";
    public static final String PROD_BCCXML = "BC-cXML";
    public static final String PROD_BCHIPAA = "BC-HIPAA";
    public static final String PROD_BCTIBHIPAA = "BC-tibHIPAA";
    public static final String PROD_BCREMOTE = "BC-BCRemote";
    public static final String PROD_MFT = "BC-MFT";

    public static final String PROD_GS_MGMT = "BC-GS-MGMT";
    public static final String PROD_GS_HTTP = "BC-GS-HTTP";
    public static final String PROD_GS_FILE = "BC-GS-FILE";
    public static final String PROD_GS_SFTP = "BC-GS-SFTP";
    public static final String PROD_GS_FTPS = "BC-GS-FTPS";
    public static final String PROD_GS_PX = "BC-GS-PX";
    public static final String PROD_GS_TCM = "BC-GS-TCM";
    /**
     * Same string as PROD_GS_TCM, so both names reach the same entries in the lookup tables.
     */
    public static final String PROD_BCTCM = "BC-GS-TCM";
    
    public static final String PROD_CMI = "BC-CMI";
    public static final String PROD_GS_PSR = "BC-GS-PSR";

    
    /**
     * Product name to plugin moniker. PROD_GS, PROD_BC and PROD_GS_PSR have no entry here, so
     * getPluginMoniker returns null for them.
     */
    private static Map s_pi = new HashMap();
    
    static {        // product name --> plugin name
        s_pi.put(PROD_BCEZCOMM, "EZComm");
        s_pi.put(PROD_BCEBICS, "EBICS");
        s_pi.put(PROD_BCRN, "RosettaNet");
        s_pi.put(PROD_BCSOAP, "SOAP");
        s_pi.put(PROD_BCEDI, "EDI");
        s_pi.put(PROD_BCTIBEDI, "tibEDI");
        s_pi.put(PROD_B2B_PLUGIN, "B2BPlugin");
        s_pi.put(PROD_BCCHEMXML, "ChemXML");
        s_pi.put(PROD_BCEBXML, "ebXML");
        s_pi.put(PROD_BCCXML, "cXML");
        s_pi.put(PROD_BCHIPAA, "HIPAA");
        s_pi.put(PROD_BCTIBHIPAA, "tibHIPAA");
        s_pi.put(PROD_BCREMOTE, "BCRemote");
        s_pi.put(PROD_MFT, "MFT");

        s_pi.put("BC-GS-MGMT", "GS-MGMT");
        s_pi.put("BC-GS-HTTP", "GS-HTTP");
        s_pi.put("BC-GS-FILE", "GS-FILE");
        s_pi.put("BC-GS-SFTP", "GS-SFTP");
        s_pi.put("BC-GS-FTPS", "GS-FTPS");
        s_pi.put("BC-GS-PX", "GS-PX");
        s_pi.put("BC-GS-TCM", "GS-TCM");
        
		s_pi.put(PROD_CMI, "CMI");
        // The key was already put above with the same value, so this put leaves the map unchanged.
        s_pi.put(PROD_B2B_PLUGIN, "B2BPlugin");
    };

    /**
     * Reverse of s_pi. It must be kept in step with s_pi by hand, or fromPlugin and fromMoniker
     * will miss products that getPluginMoniker knows.
     */
    private static Map s_mon; // plugin name --> product name
    static {
        s_mon = new HashMap();
        s_mon.put("EZComm", PROD_BCEZCOMM);
        s_mon.put("EBICS", PROD_BCEBICS);
        s_mon.put("RosettaNet", PROD_BCRN);
        s_mon.put("SOAP", PROD_BCSOAP);
        s_mon.put("EDI", PROD_BCEDI);
        s_mon.put("tibEDI", PROD_BCTIBEDI);
        s_mon.put("B2BPlugin", PROD_B2B_PLUGIN);
        s_mon.put("ChemXML", PROD_BCCHEMXML);
        s_mon.put("ebXML", PROD_BCEBXML);
        s_mon.put("cXML", PROD_BCCXML);
        s_mon.put("HIPAA", PROD_BCHIPAA);
        s_mon.put("tibHIPAA", PROD_BCTIBHIPAA);
        s_mon.put("BCRemote", PROD_BCREMOTE);
        s_mon.put("MFT", PROD_MFT);

        s_mon.put("GS-MGMT", PROD_GS_MGMT);
        s_mon.put("GS-HTTP", PROD_GS_HTTP);
        s_mon.put("GS-FILE", PROD_GS_FILE);
        s_mon.put("GS-SFTP", PROD_GS_SFTP);
        s_mon.put("GS-FTPS", PROD_GS_FTPS);
        s_mon.put("GS-PX", PROD_GS_PX);
        s_mon.put("GS-TCM", PROD_GS_TCM);
        
        s_mon.put("CMI", PROD_CMI);
        s_mon.put("B2BPlugin", PROD_B2B_PLUGIN);

    };

    /**
     * Each named class is loaded by getVersionProperty, which reads its public static fields
     * "version", "build", "buildDate" and "product". "GS", "BC" and "LostandFound" appear only
     * here, so version data can be read for them even though they have no product mapping.
     */
    private static Map s_vers; // plugin name --> version holder class name
    static {
        s_vers = new HashMap();
        s_vers.put("GS", "com.tibco.ax.fw.runtime.GatewayVersion");
        s_vers.put("BC", "com.tibco.ax.fw.cfg.ConfigStoreVersion");

        s_vers.put("EZComm", "com.tibco.ax.ezcomm.EZCommVersion");
        s_vers.put("EBICS", "com.tibco.ax.ebics.EbicsVersion");

        s_vers.put("BCRemote", "com.tibco.ax.fw.cfg.ConfigStoreVersion");
        s_vers.put("LostandFound", "com.tibco.ax.fw.cfg.ConfigStoreVersion");

        s_vers.put("RosettaNet",
                "com.tibco.ax.rosettanet.BCRNVersion");
        s_vers.put("SOAP", "com.tibco.ax.soap.BCSoapVersion");
        s_vers.put("EDI", "com.tibco.ax.edi.BCEDIVersion");
        s_vers.put("tibEDI", "com.tibco.ax.tibedi.tibEDIVersion");
        s_vers.put("B2BPlugin", "com.tibco.ax.b2bplugin.B2BPluginVersion");
        s_vers.put("GS-TCM", "com.tibco.ax.tcm.BCTCMVersion");
        s_vers.put("ebXML", "com.tibco.ax.ebxml.BCEBXMLVersion");
        s_vers.put("ChemXML", "com.tibco.ax.chemxml.BCChemXMLVersion");
        s_vers.put("cXML", "com.tibco.ax.cxml.BCCXMLVersion");
        s_vers.put("HIPAA", "com.tibco.ax.hipaa.BCEDIHEDVersion");
        s_vers.put("tibHIPAA", "com.tibco.ax.tibhipaa.tibHIPAAVersion");
        s_vers.put("MFT", "com.tibco.ax.mft.MFTVersion");

        s_vers.put("GS-MGMT", "com.tibco.ax.fw.cfg.ConfigStoreVersion");
        s_vers.put("GS-HTTP", "com.tibco.ax.fw.cfg.ConfigStoreVersion");
        s_vers.put("GS-FILE", "com.tibco.ax.fw.cfg.ConfigStoreVersion");
	s_vers.put("GS-SFTP", "com.tibco.ax.sftp.GSSFTPVersion");
        s_vers.put("GS-FTPS", "com.tibco.ax.ftps.GSFTPSVersion");
        s_vers.put("GS-PX", "com.tibco.ax.px.GSPXVersion");
        s_vers.put("CMI", "com.tibco.ax.cmi.CMIVersion");
        s_vers.put("B2BPlugin", "com.tibco.ax.b2bplugin.B2BPluginVersion");

    }
    
    /**
     * Standard name to BCStdInfo, filled by addStandard and exposed read-only by getStandards.
     */
    private Map m_std = new HashMap();
    private boolean m_rtDDL;
    private String m_build;
    private String m_hotfix;
    private String m_product;
    private boolean m_overwrite;
    private int m_major;
    private int m_minor;
    private int m_patch;
    private String m_props;
    
    // encapsulates a standard
    public static class BCStdInfo {
        private String m_std;
        private String m_res;
        private String m_ae;
        
        // constructs encapsulating object for the standard.
        public BCStdInfo(String std, File fp) {
            m_std = std;
            setResourceAsFile(fp);
        }
        
        // constructs encapsulating object for the standard.
        public BCStdInfo(String std, String rcPath) {
            m_std = std;
            setResourceAsJavaResource(rcPath);
        }
        
        // constructs encapsulating object for the standard with null '*.res' file.
        public BCStdInfo(String std) {
            m_std = std;
        }
        
        public String getStandard() {
            return m_std;
        }

        public void setStandard(String std) {
            m_std = std;
        }
      
        // sets '*.res' file location
        public void setResourceAsFile(File fp) {
            m_res = ((StartupUtil.isWinOS()) 
                    ? "file:///" : "file://") + fp.getAbsolutePath();
        }
        
        // sets Java 'classpath' location of the '*.res' file
        public void setResourceAsJavaResource(String rcPath) {
            m_res = rcPath;
        }
        
        // gets stream to '*.res' file, irregardless of where it is located. 
        // can return null.
        public InputStream getResource() throws Exception {
            InputStream inp = null;

            // An unset location gives null rather than an exception, so callers must check the
            // stream.
            if (m_res != null) {
                if (m_res.startsWith("file://")) {
                    return new FileInputStream(m_res.substring(7));
                } else {
                    return MiscUtil.resource2Stream(m_res, null);
                }
            }

            return inp;
        }

        // explicitly sets resource file location of the AE XSD schema.
        public void setAeSchemaAsFile(File fp) {
            m_ae = ((StartupUtil.isWinOS()) 
                    ? "file:///" : "file://") + fp.getAbsolutePath();
        }
        
        // explicitly sets Java 'classpath' location of the AE XSD schema.
        public void setAeSchemaAsJavaResource(String rcPath) {
            m_ae = rcPath;
        }
        
        // returns stream to the AE XSD schema location if given otherwise
        // may return null, irregardless of where the schema is located.
        public InputStream getAeSchema() throws Exception {
            InputStream inp = null;

            if (m_ae != null) {
                if (m_ae.startsWith("file://")) {
                    return new FileInputStream(m_ae.substring(7));
                } else {
                    return MiscUtil.resource2Stream(m_ae, null);
                }
            }

            return inp;
        }
    }
    
    /**
     * "EDI" is looked up as it is, while every other value is first converted by
     * BCUtils.gm2plugin. A moniker with no entry in s_mon gives null.
     */
    public static String fromMoniker(String p) {
        return (String) s_mon.get(("EDI".equals(p)) ? "EDI" : 
            BCUtils.gm2plugin(p));
    }
    
    public static String fromPlugin(String p) {
        return (String) s_mon.get(p);
    }
    
    /**
     * Builds the array from the keys of a HashMap, so the order of product names is not fixed.
     */
    public static String[] getProducts() {
        return (String[]) s_pi.keySet().toArray(new String[0]);
    }
    
    /**
     * Iterates the values of s_pi, so it yields plugin monikers, not product names.
     */
    public static Iterator iterateProducts() {
        return s_pi.values().iterator();
    }
    
    /**
     * Uses x's name as the plugin id and x's class loader to find the version class. The "version"
     * and "build" values of x must already exist, because their setters are called directly on
     * what getValueByName returns.
     */
    public static void setPluginDetails(IXmlFrag x) {
        ClassLoader cl = x.getClass().getClassLoader();
        String pi = x.getName();
        
        String b = getPluginBuildNumber(pi,cl);
        String v = getPluginVersion(pi,cl);
        
        x.getValueByName("version").setValue(v);
        x.getValueByName("build").setValue(b);
    }
    
    // returns plugin version class name
    private static String getVersionClass(String plugin) {
        return (String) s_vers.get(plugin);
    }
    
    public static String getPluginVersion(String pluginid, ClassLoader cl) {
        return getVersionProperty(pluginid, cl, "version");
    }
    
    public static String getPluginBuildNumber(String pluginid, ClassLoader cl) {
        return getVersionProperty(pluginid, cl, "build");
    }

    public static String getPluginBuildDate(String pluginid, ClassLoader cl) {
        return getVersionProperty(pluginid, cl, "buildDate");
    }

    public static String getProductInfo(String pluginid, ClassLoader cl) {
        return getVersionProperty(pluginid, cl, "product");
    }

    /**
     * Loads the class named in s_vers and reads a public static field; get(null) works only
     * because the field is static. An unknown plugin id, a class that cannot be loaded or a
     * missing field throws, the exception is discarded, and version stays null. The result is then
     * whatever MiscUtil.nullToBlank returns for null.
     */
    private static String getVersionProperty(String pluginid,
            ClassLoader cl, String field) {

        Object version = null;

        try {
            version = MiscUtil.loadClass(getVersionClass(pluginid), cl)
                    .getField(field).get(null);
            // The field may hold something other than a String, so it is turned into text before
            // it is returned.
            if (version != null) 
                version = version.toString();
           
        } catch (Exception e) {
        }
        return MiscUtil.nullToBlank(version);
    }
    
    public BCProductInfo(String prod) {
	    m_product = prod;
    }
    
    /**
     * Leaves major, minor and patch at 0, which isUnset treats as no version.
     */
    public BCProductInfo() {
    }
    
    public boolean isUnset() {
        return getMajor() == 0 && getMinor() == 0 && getPatch() == 0;
    }
    
    public String getProduct() {
	    return m_product;
    }
    
    public boolean getOverwrite() {
	    return m_overwrite;
    }

    /**
     * The hotfix id is appended with no separator. For example, 5.2.0 with hotfix "_HF1" gives
     * "5.2.0_HF1". toString never adds the hotfix.
     */
    public String getVersionAsString() {
    	StringBuffer buf = new StringBuffer()
    	    .append(m_major).append(".")
    	    .append(m_minor).append(".")
    	    .append(m_patch);
    	
    	if(StringUtils.isNotEmpty(m_hotfix))
    	    buf.append(m_hotfix);

    	return buf.toString();
    }

    /**
     * Orders by major, then minor, then patch, and ignores hotfix and build. Any argument that is
     * not a BCProductInfo, null included, returns -1, so this instance then counts as lower.
     */
    public int compareTo(Object o) {
	    if (!(o instanceof BCProductInfo)) {
	        return -1;
	    }
	    
	    BCProductInfo bc = (BCProductInfo) o;
	    if (m_major > bc.m_major) {
	        return 1;
	    }
	    else
	    if (m_major < bc.m_major) {
	        return -1;
	    }
	    
	    if (m_minor > bc.m_minor) {
	        return 1;
	    }
	    else
	    if (m_minor < bc.m_minor) {
	        return -1;
	    }
	    
	    if (m_patch > bc.m_patch) {
	        return 1;
	    }
	    else
	    if (m_patch < bc.m_patch) {
	        return -1;
	    }
	    return 0;
    }

    public int getMajor() {
        return m_major;
    }

    public int getMinor() {
        return m_minor;
    }

    public int getPatch() {
        return m_patch;
    }

    /**
     * Returns a read-only view backed by m_std, so standards added later through addStandard show
     * up in it.
     */
    public Map getStandards() {
        return UnmodifiableMap.decorate(m_std);
    }

    public void setProduct(String prod) {
        m_product = prod;
    }

    public void setOverwrite(boolean b) {
        m_overwrite = b;
    }

    public void setMajorVersion(int maj) {
        m_major = maj;
    }

    public void setMinorVersion(int minor) {
        m_minor = minor;
    }

    public void setPatchVersion(int patch) {
        m_patch = patch;
    }

    public void setHotfixID(String id) {
    	m_hotfix = id;
    }

    public String getHotfixID() {
    	return m_hotfix;
    }

    public void setBuild(String build) {
        m_build = build;
    }

    public String getBuild() {
        return m_build;
    }

    /**
     * A second call with the same name replaces the earlier entry with a new one that has no
     * resource or schema set. The returned object is the one stored in the map, so setting its
     * locations updates this product.
     */
    public BCStdInfo addStandard(String std) {
        BCStdInfo info = new BCStdInfo(std);
        
        m_std.put(std, info);
        return info;
    }

    /**
     * Returns null when m_product has no entry in s_pi, for example for PROD_BC or PROD_GS.
     */
    public String getPluginMoniker() {
        return (String) s_pi.get(m_product);
    }
    
    // set resource file
    public void setResourceAsFile(File fp) {
        m_props = ((StartupUtil.isWinOS()) 
                ? "file:///" : "file://") + fp.getAbsolutePath();
    }
    
    // set resource (Java resource path)
    public void setResourceAsJavaResource(String rcPath) {
        m_props = rcPath;
    }
    
    // returns stream to resource location if given, irregardless of where
    // the resources are located..  
    public InputStream getResource() throws Exception {
        InputStream inp = null;

        if (m_props != null) {
            if (m_props.startsWith("file://")) {
                return new FileInputStream(m_props.substring(7));
            } else {
                return MiscUtil.resource2Stream(m_props, null);
            }
        }

        return inp;
    }
    
    public boolean hasRuntimeDDL() {
    	return m_rtDDL;
    }
    
    public void setRuntimeDDL(boolean b) {
        m_rtDDL = b;
    }
    
    // returns true if major and minor versions match; patch may differ.
    public boolean isCompatibleWith(BCProductInfo pi) {
	    if (getMajor() == pi.getMajor() && getMinor() == pi.getMinor())
            return true;
        
	    return false;
    }
    
    /**
     * Combines the three version degrees into one number, 
     * e.g. 5.2.0 gives 520.
     * */
    public int getVersionAsInt() {
    	return (getMajor() * 100)
		    + (getMinor() * 10)
		    + getPatch();
    }
    
    /**
     * Compares only the 3 version degrees, 
     * e.g. 5.2.0
     * */
    public boolean isSameAs(BCProductInfo pi) {
    	// isSameAs, isHigher and isLower all compare getVersionAsInt values, so they share its
    	// digit overlap and, like compareTo, ignore hotfix and build.
    	return getVersionAsInt() == pi.getVersionAsInt();
    }

    /**
     * Compares only the 3 version degrees, 
     * e.g. 5.2.0
     * */
    public boolean isHigher(BCProductInfo pi) {
    	return getVersionAsInt() > pi.getVersionAsInt();
    }

    /**
     * Compares only the 3 version degrees, 
     * e.g. 5.2.0
     * */
    public boolean isLower(BCProductInfo pi) {
    	return getVersionAsInt() < pi.getVersionAsInt();
    }

    public String toString() {
 	   String str = "" + getMajor() + "." + getMinor() + "." + getPatch();
 	   return str;
    }    

    /**
     * Checks isHigher and isLower on 5.1.3 and 5.2.0. Since 513 < 520, it prints false, true,
     * true, false in that order.
     */
    public static void main(String[] args) {
    	
    	BCProductInfo v513 = new BCProductInfo(PROD_BC);
    	v513.setMajorVersion(5);
    	v513.setMinorVersion(1);
    	v513.setPatchVersion(3);

    	BCProductInfo v520 = new BCProductInfo(PROD_BC);
    	v520.setMajorVersion(5);
    	v520.setMinorVersion(2);
    	v520.setPatchVersion(0);
    	
 	   boolean is_v513_higher_than_v520 = v513.isHigher(v520);
 	   boolean is_v520_higher_than_v513 = v520.isHigher(v513);
       boolean is_v513_lower_than_v520 = v513.isLower(v520);
 	   boolean is_v520_lower_than_v513 = v520.isLower(v513);
    	
 	   System.out.println("is_v513_higher_than_v520 = " + is_v513_higher_than_v520);
 	   System.out.println("is_v520_higher_than_v513 = " + is_v520_higher_than_v513);
 	   System.out.println("is_v513_lower_than_v520 = " + is_v513_lower_than_v520);
 	   System.out.println("is_v520_lower_than_v513 = " + is_v520_lower_than_v513);
    }
}

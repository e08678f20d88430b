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

public class BCProductInfo implements Comparable {
	public static final String PROD_BC 			= "BC";
	public static final String PROD_BCEZCOMM 	= "BC-EZComm";
	public static final String PROD_BCEBICS 	= "BC-EBICS";
	public static final String PROD_BCRN  		= "BC-RN";
	public static final String PROD_BCSOAP 		= "BC-SOAP";
	public static final String PROD_BCEDI  		= "BC-EDI";
	public static final String PROD_BCTIBEDI	= "BC-tibEDI";
	public static final String PROD_B2B_PLUGIN	= "BC-B2BPlugin";
	public static final String PROD_BCCHEMXML	= "BC-ChemXML";
	public static final String PROD_BCEBXML  	= "BC-ebXML";
	public static final String PROD_BCCXML   	= "BC-cXML";
	public static final String PROD_BCHIPAA  	= "BC-HIPAA";
	public static final String PROD_BCTIBHIPAA  = "BC-tibHIPAA";
	public static final String PROD_BCREMOTE 	= "BC-BCRemote";
	public static final String PROD_MFT 		= "BC-MFT";
	public static final String PROD_GS_MGMT 	= "BC-GS-MGMT";
	public static final String PROD_GS_HTTP 	= "BC-GS-HTTP";
	public static final String PROD_GS_FILE 	= "BC-GS-FILE";
	public static final String PROD_GS_SFTP 	= "BC-GS-SFTP";
	public static final String PROD_GS_FTPS 	= "BC-GS-FTPS";
	public static final String PROD_GS_PX 		= "BC-GS-PX";
	public static final String PROD_GS_TCM 		= "BC-GS-TCM";
	public static final String PROD_BCTCM 		= PROD_GS_TCM;
	public static final String PROD_CMI   		= "BC-CMI";
	public static final String PROD_GS_PSR 		= "BC-GS-PSR";

	/**
	 * Product id to moniker; "BC" and "BC-GS-PSR" have no entry here, so getPluginMoniker returns
	 * null for them.
	 */
	private static Map s_pi = new HashMap();
	static {
		s_pi.put(PROD_BCEZCOMM,     "EZComm");
		s_pi.put(PROD_BCEBICS,      "EBICS");
		s_pi.put(PROD_BCRN,         "RosettaNet");
		s_pi.put(PROD_BCSOAP,       "SOAP");
		s_pi.put(PROD_BCEDI,        "EDI");
		s_pi.put(PROD_BCTIBEDI,     "tibEDI");
		s_pi.put(PROD_B2B_PLUGIN,   "B2BPlugin");
		s_pi.put(PROD_BCCHEMXML,    "ChemXML");
		s_pi.put(PROD_BCEBXML,      "ebXML");
		s_pi.put(PROD_BCCXML,       "cXML");
		s_pi.put(PROD_BCHIPAA,      "HIPAA");
		s_pi.put(PROD_BCTIBHIPAA,   "tibHIPAA");
		s_pi.put(PROD_BCREMOTE,    	"BCRemote");
		s_pi.put(PROD_MFT,     		"MFT");
		s_pi.put(PROD_GS_MGMT, 		"GS-MGMT");
		s_pi.put(PROD_GS_HTTP, 		"GS-HTTP");
		s_pi.put(PROD_GS_FILE, 		"GS-FILE");
		s_pi.put(PROD_GS_SFTP, 		"GS-SFTP");
		s_pi.put(PROD_GS_FTPS, 		"GS-FTPS");
		s_pi.put(PROD_GS_PX, 		"GS-PX");
		s_pi.put(PROD_GS_TCM, 		"GS-TCM");
		s_pi.put(PROD_CMI, 			"CMI");
		s_pi.put(PROD_B2B_PLUGIN,	"B2BPlugin");
	}
	/**
	 * Inverse of s_pi (moniker to product id), used by fromMoniker and fromPlugin.
	 */
	private static Map s_mon;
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
	}

	/**
	 * Describes one standard by name, with optional locators for a resource and an AE schema,
	 * stored in the same file-URL-or-resource-path form as the outer class.
	 */
	public static class BCStdInfo {

		public BCStdInfo(String std, File f) {
			m_std = std;
			setResourceAsFile(f);
		}
		
		public BCStdInfo(String std, String rcPath) {
			m_std = std;
			setResourceAsJavaResource(rcPath);
		}

		public BCStdInfo(String std) {
			m_std = std;
		}
		
		private String m_std;
		private String m_res;
		private String m_ae;
		
		public String getStandard() {
			return m_std;
		}

		public void setStandard(String std) {
			m_std = std;
		}

		public void setResourceAsFile(File f) {
			m_res = (StartupUtil.isWinOS()) ? "file:///" : "file://";
			m_res += f.getAbsolutePath();
		}
		
		public void setResourceAsJavaResource(String rcPath) {
			m_res = rcPath;
		}
		
		public InputStream getResource() throws Exception {
			// With no locator set, callers get null rather than an exception.
			if (m_res == null) return null;
			if (m_res.startsWith("file://")) {
				return new FileInputStream(m_res.substring(7));
			}
			// If we get this far then it must be java resource path
			return MiscUtil.resource2Stream(m_res, null);
		}

		public void setAeSchemaAsFile(File f) {
			m_ae = (StartupUtil.isWinOS()) ? "file:///" : "file://";
			m_ae += f.getAbsolutePath();
		}
		
		public void setAeSchemaAsJavaResource(String rcPath) {
			m_ae = rcPath;
		}
		
		public InputStream getAeSchema() throws Exception {
			if (m_ae == null) return null;
			if (m_ae.startsWith("file://")) {
				return new FileInputStream(m_ae.substring(7));
			}
			// If we get this far then it must be java resource path
			return MiscUtil.resource2Stream(m_ae, null);
		}

	}
	
	/**
	 * "EDI" bypasses BCUtils.gm2plugin; any other protocol is first converted to a plugin moniker,
	 * and an unmapped result gives null.
	 */
	public static String fromMoniker(String protocol) {
		String plugin = ("EDI".equals(protocol)) ? "EDI" : BCUtils.gm2plugin(protocol);
		return (String)s_mon.get(plugin);
	}

	public static String fromPlugin(String plugin) {
		return (String)s_mon.get(plugin);
	}
	
	/**
	 * Returns product ids in HashMap order, which is unspecified.
	 */
	public static String[] getProducts() {
		return (String[])s_pi.keySet().toArray(new String[]{});
	}

	/**
	 * Iterates monikers (the map values), not the product ids that getProducts returns.
	 */
	public static Iterator iterateProducts() {
		return s_pi.values().iterator();
	}

	/**
	 * Uses the fragment's name as the plugin moniker and its class loader to find the version
	 * class, then writes the "version" and "build" values back into the fragment.
	 */
	public static void setPluginDetails(IXmlFrag f) {
		ClassLoader cl = f.getClass().getClassLoader();
		String plugin = f.getName();
		String bnumber = getPluginBuildNumber(plugin, cl);
		String version = getPluginVersion(plugin, cl);
		f.getValueByName("version").setValue(version);
		f.getValueByName("build").setValue(bnumber);
	}

	/**
	 * Plugin moniker to the fully qualified name of a class holding static version fields; several
	 * monikers share the ConfigStoreVersion class.
	 */
	private static Map s_vers;
	static {
		s_vers = new HashMap();
		s_vers.put("BC",       			"com.tibco.ax.fw.cfg.ConfigStoreVersion");
		s_vers.put("EZComm",            "com.tibco.ax.ezcomm.EZCommVersion");
		s_vers.put("EBICS",            	"com.tibco.ax.ebics.EbicsVersion");
		s_vers.put("BCRemote", 			"com.tibco.ax.fw.cfg.ConfigStoreVersion");
		s_vers.put("LostandFound",      "com.tibco.ax.fw.cfg.ConfigStoreVersion");
		s_vers.put("RosettaNet",    	"com.tibco.ax.rosettanet.BCRNVersion");
		s_vers.put("SOAP",    			"com.tibco.ax.soap.BCSoapVersion");
		s_vers.put("EDI",    			"com.tibco.ax.edi.BCEDIVersion");
		s_vers.put("tibEDI",    		"com.tibco.ax.tibedi.tibEDIVersion");
		s_vers.put("B2BPlugin",    		"com.tibco.ax.b2bplugin.B2BPluginVersion");
		s_vers.put("GS-TCM",    		"com.tibco.ax.tcm.BCTCMVersion");
		s_vers.put("ebXML",    			"com.tibco.ax.ebxml.BCEBXMLVersion");
		s_vers.put("ChemXML",    		"com.tibco.ax.chemxml.BCChemXMLVersion");
		s_vers.put("cXML",    			"com.tibco.ax.cxml.BCCXMLVersion");
		s_vers.put("HIPAA",    			"com.tibco.ax.hipaa.BCEDIHEDVersion");
		s_vers.put("tibHIPAA",    		"com.tibco.ax.tibhipaa.tibHIPAAVersion");
		s_vers.put("MFT",    			"com.tibco.ax.mft.MFTVersion");
		s_vers.put("GS-MGMT",    		"com.tibco.ax.fw.cfg.ConfigStoreVersion");
		s_vers.put("GS-HTTP",    		"com.tibco.ax.fw.cfg.ConfigStoreVersion");
		s_vers.put("GS-FILE",    		"com.tibco.ax.fw.cfg.ConfigStoreVersion");
		s_vers.put("GS-SFTP",    		"com.tibco.ax.sftp.GSSFTPVersion");
		s_vers.put("GS-FTPS",    		"com.tibco.ax.ftps.GSFTPSVersion");
		s_vers.put("GS-PX",    			"com.tibco.ax.px.GSPXVersion");
		s_vers.put("CMI",    			"com.tibco.ax.cmi.CMIVersion");
		s_vers.put("B2BPlugin",    		"com.tibco.ax.b2bplugin.B2BPluginVersion");
	}

	private static String getVersionClass(String plugin) {
		return (String)s_vers.get(plugin);
	}

	/**
	 * Reads the static "version" field; get(null) only works on a static field. An unknown
	 * moniker, a missing class or field, or any other exception is swallowed, and the null result
	 * goes through MiscUtil.nullToBlank.
	 */
	public static String getPluginVersion(String plugin, ClassLoader cl) {
		Object version = null;
		try {
			version = MiscUtil.loadClass(getVersionClass(plugin), cl).getField("version").get(null);
			if (null != version) {
				version = version.toString();
			}
		} catch(Exception ex) {
			//ignored if not found
		}

		return MiscUtil.nullToBlank(version);
	}

	/**
	 * Same lookup as getPluginVersion but for the static "build" field.
	 */
	public static String getPluginBuildNumber(String plugin, ClassLoader cl) {
		Object build = null;
		try {
			build = MiscUtil.loadClass(getVersionClass(plugin), cl).getField("build").get(null);
			if (null != build) {
				build = build.toString();
			}
		} catch(Exception ex) {
			//ignored if not found
		}

		return MiscUtil.nullToBlank(build);
	}

	/**
	 * Same lookup as getPluginVersion but for the static "buildDate" field.
	 */
	public static String getPluginBuildDate(String plugin, ClassLoader cl) {
		Object build = null;
		try {
			build = MiscUtil.loadClass(getVersionClass(plugin), cl).getField("buildDate").get(null);
			if (null != build) {
				build = build.toString();
			}
		} catch(Exception ex) {
			//ignored if not found
		}

		return MiscUtil.nullToBlank(build);
	}

	public BCProductInfo(String product) {
		m_product = product;
	}

	public BCProductInfo() {
	}

	private String m_product;
	private boolean m_overwrite;
	private boolean m_rtDDL;
	private int m_major;
	private int m_minor;
	private int m_patch;
	private String m_build;
	private String m_hotfix;

	/**
	 * Standard name to BCStdInfo, filled by addStandard.
	 */
	private Map m_std = new HashMap();

	/**
	 * A version of 0.0.0, the default for a new instance, counts as unset.
	 */
	public boolean isUnset() {
		return (getMajor()==0 && getMinor()==0 && getPatch()==0);
	}

	public String getProduct() {
		return m_product;
	}

	public boolean getOverwrite() {
		return m_overwrite;
	}

	public String getVersionAsString() {
		StringBuffer buf = new StringBuffer();
		buf.append(m_major).append(".").append(m_minor).append(".").append(m_patch);
		// The hotfix is appended with no separator, e.g. 5.2.0 with hotfix "HF1" gives "5.2.0HF1".
		if (StringUtils.isNotEmpty(m_hotfix)) buf.append(m_hotfix);
		return buf.toString();
	}
	
	@Override
	public int compareTo(Object o) {
		// Any non-BCProductInfo argument, including null, sorts as greater than this one.
		if (!(o instanceof BCProductInfo)) return -1;
		BCProductInfo p = (BCProductInfo)o;
		if (m_major > p.m_major) return 1;
		if (m_major < p.m_major) return -1;
		if (m_minor > p.m_minor) return 1;
		if (m_minor < p.m_minor) return -1;
		if (m_patch > p.m_patch) return 1;
		if (m_patch < p.m_patch) return -1;
		// Hotfix and build are ignored, so 5.2.0 and 5.2.0HF1 compare equal.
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
	 * Read-only view; callers add standards through addStandard.
	 */
	public Map getStandards() {
		return UnmodifiableMap.decorate(m_std);
	}
	
	public void setProduct(String product) {
		m_product = product;
	}

	public void setOverwrite(boolean overwrite) {
		m_overwrite = overwrite;
	}

	public void setMajorVersion(int major) {
		m_major = major;
	}

	public void setMinorVersion(int minor) {
		m_minor = minor;
	}

	public void setPatchVersion(int patch) {
		m_patch = patch;
	}

	public void setHotfixID(String hotfix) {
		m_hotfix = hotfix;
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

	public BCStdInfo addStandard(String std) {
		BCStdInfo info = new BCStdInfo(std);
		// Adding a standard with a name already present replaces the earlier BCStdInfo.
		m_std.put(std, info);
		return info;
	}
	
	public String getPluginMoniker() {
		return (String)s_pi.get(m_product);
	}
	
	private String m_props;

	public void setResourceAsFile(File f) {
		m_props = (StartupUtil.isWinOS()) ? "file:///" : "file://";
		m_props += f.getAbsolutePath();
	}
	
	public void setResourceAsJavaResource(String rcPath) {
		m_props = rcPath;
	}
	
	public InputStream getResource() throws Exception {
		if (m_props == null) return null;
		if (m_props.startsWith("file://")) {
			return new FileInputStream(m_props.substring(7));
		}
		// If we get this far then it must be java resource path
		return MiscUtil.resource2Stream(m_props, null);
	}

	public boolean hasRuntimeDDL() {
		return m_rtDDL;
	}
	
	public void setRuntimeDDL(boolean b) {
		m_rtDDL = b;
	}
	
	/**
	 * Patch level is ignored: 5.2.0 and 5.2.3 are compatible, 5.1.3 and 5.2.0 are not.
	 */
	public boolean isCompatibleWith(BCProductInfo prod) {
		if (getMajor() != prod.getMajor()) {
			return false;
		} else if (getMinor() != prod.getMinor()) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Packs the version into one number, e.g. 5.1.3 gives 513 and 5.2.0 gives 520; ordering
	 * matches compareTo only while minor and patch stay within 0 to 9.
	 */
	public int getVersionAsInt() {
		return getMajor()*100 + getMinor()*10 + getPatch();
	}
	
	/**
	 * Equal packed values, so hotfix and build play no part.
	 */
	public boolean isSameAs(BCProductInfo prod) {
		return this.getVersionAsInt() == prod.getVersionAsInt();
	}
	
	public boolean isHigher(BCProductInfo prod) {
		return this.getVersionAsInt() > prod.getVersionAsInt();
	}
	
	public boolean isLower(BCProductInfo prod) {
		return this.getVersionAsInt() < prod.getVersionAsInt();
	}

	@Override
	public String toString() {
		// Unlike getVersionAsString, the hotfix is left out.
		return "" + getMajor() + "." + getMinor() + "." + getPatch();
	}

	/**
	 * Compares 5.1.3 with 5.2.0 (513 against 520), printing false, true, true, false.
	 */
	public static void main(String[] args) {
		BCProductInfo v513 = new BCProductInfo("BC");
		v513.setMajorVersion(5);
		v513.setMinorVersion(1);
		v513.setPatchVersion(3);
		
		BCProductInfo v520 = new BCProductInfo("BC");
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

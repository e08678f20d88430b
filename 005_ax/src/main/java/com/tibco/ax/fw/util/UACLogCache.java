/*
 * Caches display resource bundles by protocol name and uses them to turn audit log fields into
 * display labels and mapped values. The local "BC" bundle is loaded once from the classpath by
 * init, which sGetCache runs before returning the singleton. Bundles for other protocols are read
 * from a "<protocol>.display" uploaded file in a repository, taken from the fetcher if one is set
 * or else from the cached repository. Such a bundle is reloaded when the file's last-modified date
 * is later than the stored one. The static mapping helpers look bundles up through sGetCache and,
 * when no label is found, fall back to raw keys, raw values or a caller default.
 */
package com.tibco.ax.fw.util;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.util.audit.LogRecord;
import com.tibco.ax.fw.util.audit.LogRecordDetail;
import com.tibco.ax.fw.util.audit.UACLogDBReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class UACLogCache {
	public static final String KEY_USER_CATEGORY = "User.category";

	public static final String KEY_USER_ISSUPER = "User.isSuper";

	private static UACLogCache mSingleton;

	public static final String PROPS_BC = "BC";
	
	private static boolean isInit = false;
	
	/**
	 * Holds one wrapper per protocol name; the "BC" entry is the local bundle and the other
	 * entries come from uploaded files.
	 */
	private static Map<String, ResourceBundleWrapper> mPropCache = new ConcurrentHashMap<String, ResourceBundleWrapper>();
	
	//store version as last modified date
	private static Map<String, Date> mPropVerCache = new ConcurrentHashMap<String, Date>();
	
	private static IRepository cachedRepository = null;
	
	private static RepoFetcher repoFetcher = null;
	
	private UACLogCache() {
		// nothing to do
	}

	/**
	 * return single instance
	 * 
	 * @return UACLogCache
	 */
	public static UACLogCache sGetCache() {

		mSingleton = mSingleton == null ? new UACLogCache() : mSingleton;
		init();
		return mSingleton;
	}

	/**
	 * Only a call made while the field is still null takes effect, so passing null leaves it open
	 * for a later call.
	 */
	public static void setRepository(IRepository repo){
		if (cachedRepository == null){
			cachedRepository = repo;
		}
	}
	
	/**
	 * Same first-set-wins rule as setRepository; once set, the fetcher is used instead of the
	 * cached repository.
	 */
	public static void setRepositoryFetcher(RepoFetcher fetcher){
		if (repoFetcher == null){
			repoFetcher = fetcher;
		}
	}
	
	public void addBundle(ResourceBundleWrapper bundle,
			String protocolName, Date lastModified) {
		if (bundle == null || protocolName == null)
			return;
		// The stored date is the version that getBundle compares against the file's date to decide
		// on a reload.
		mPropCache.put(protocolName, bundle);
		mPropVerCache.put(protocolName, lastModified);
	}

	public ResourceBundleWrapper getBundle(String protocolName) {
		if (protocolName == null) {
			return null;
		}
		// The BC bundle is served only from the cache and never touches the repository.
		if (PROPS_BC.equals(protocolName)) {
			//BC resource bundle is local 
			return mPropCache.get(protocolName);
		}
		
		ResourceBundleWrapper wrapper = null;
		ResourceBundle bundle = null;
		IRepository repo = null;
		if (repoFetcher != null){
			repo = repoFetcher.getRepository();
		} else {
			repo = cachedRepository;
		}
		
		// The repository must be set by this point, either directly or through the fetcher. For
		// protocol "p" the file looked up is "p.display".
		IUploadedFile uploadFile = repo.getCommonStore()
				 .getUploadedFileCatalog()
				 .getUploadedFileByName(protocolName + ".display");
		
		Date currentVersion = uploadFile == null ? null: uploadFile.getLastModified();
		
		Date previousVersion = mPropVerCache.get(protocolName);
		
		wrapper = mPropCache.get(protocolName);

		// The bundle is reparsed when nothing is cached, or when both dates are known and the file
		// is newer. If the file is missing, the cached wrapper is returned, or null if there is
		// none.
		if (wrapper == null || (currentVersion != null && previousVersion != null && currentVersion.after(previousVersion))) {
			//get bundle from uploaded file for the first time or file modified
			if (uploadFile != null) {
				InputStream stream = uploadFile.getContentAsStream();
				//find bundle from it
				try {
					// If parsing fails, bundle stays null, so the previous wrapper is returned and
					// the stored version is unchanged.
					bundle = new PropertyResourceBundle(stream);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if (bundle != null) {
					wrapper = new ResourceBundleWrapper(bundle, protocolName);
					addBundle(wrapper, protocolName, currentVersion);
				}
			}
		}
		return wrapper;
	}
	
	/*
	 * loads the local BC resource bundle once
	 */
	private static void init() {
		// isInit is set only after loading, so if getBundle throws MissingResourceException the
		// next call tries again.
		if(isInit)
			return;
		ResourceBundle bundle = ResourceBundle
				.getBundle("com.tibco.ax.fw.util.fw");
		if (bundle != null) {
			mPropCache.put(PROPS_BC, new ResourceBundleWrapper(bundle,PROPS_BC));
		}
		isInit = true;
	}

	/**
	 * The BC bundle is tried for "OPTARGET.<type>", then for "OPTARGET.<type>.<name>", and the
	 * first non-empty text is returned. Otherwise the parsed target pairs are joined. For example,
	 * pairs A=1 and B with an empty value, no labels and no value mapping give "A(=1) > B".
	 */
	public static String getMapping4TargetInSummary(String operationTarget,
			LogRecord record) {
		// first access <OPTARGET.obj_type> label, then <OPTARGET.obj_type.obj_name>
		String targetName = (String) record.getFieldValue("OBJ_NAME");
		String targetType = (String) record.getFieldValue("OBJ_TYPE");
		String k = "OPTARGET"
				+ "." + targetType;
		String text = sGetCache().getBundle(UACLogCache.PROPS_BC).getString(k);
		if (StringUtils.isNotEmpty(text)) {
			return text;
		}
		k = k + "." + targetName;
		text = sGetCache().getBundle(UACLogCache.PROPS_BC).getString(k);
		if (StringUtils.isNotEmpty(text)) {
			return text;
		}

		//if cannot find label by <OPTARGET.obj_type.obj_name>, follow default behavior
		
		String[][] result = UACLogDBReader.parseOperationTarget(operationTarget);
		StringBuffer sBuffer = new StringBuffer();
		for (int i = 0; i < result.length; i++) {
			// Entries that are not pairs add nothing to the output, not even a separator.
			if (result[i].length == 2) {

				text = sGetCache().getBundle(UACLogCache.PROPS_BC).getString(
						result[i][0]);
				sBuffer.append(text == null ? result[i][0] : text);
				if (StringUtils.isNotEmpty(result[i][1])) {
					String k1 = result[i][0];
					ResourceBundleWrapper.ValueMapper valueMapping = sGetCache().getBundle(
							UACLogCache.PROPS_BC).getMappedValue(k1);
					// With no mapper the raw value is shown. An empty mapper, or a blank mapped
					// value, shows nothing for that value.
					if (valueMapping == null) {
						sBuffer.append("(=").append(result[i][1]).append(")");
					} else {
						if (!valueMapping.isEmpty()) {
							String s = valueMapping.get(result[i][1]);
							if (StringUtils.isNotBlank(s)) {
								sBuffer.append("(=").append(s).append(")");
							}
						}
					}
				}
				if (i != result.length - 1) {
					sBuffer.append(" > ");
				}
			}
		}
		return sBuffer.toString();
	}

	/**
	 * Keys the bundle holds with empty text are dropped. Keys with no text keep their raw name.
	 */
	public static List<String> getMappingList4TypeOrProperty(List<String> list) {
		List<String> res = new ArrayList<String>();
		ResourceBundleWrapper bundle = sGetCache().getBundle(UACLogCache.PROPS_BC);
		for (String ctxType : list) {
			String displayText = bundle.getString(ctxType);
			if (bundle.containsKey(ctxType)
					&& StringUtils.isEmpty(displayText)) {
				continue;
			}
			res.add(displayText == null ? ctxType : displayText);
		}
		return res;
	}

	//collects the mapped display values; values without a mapping are skipped
	public static List<String> getMappingList4Value(String key,
			List<String> list) {
		List<String> res = new ArrayList<String>();
		ResourceBundleWrapper bundle = sGetCache().getBundle(UACLogCache.PROPS_BC);
		ResourceBundleWrapper.ValueMapper m = bundle.getMappedValue(key);
		// If the key has no mapper the list is empty; values with an empty mapping are left out.
		if (m == null)
			return res;
		for (String ctxType : list) {
			String displayText = m.get(ctxType);
			if (StringUtils.isNotEmpty(displayText)) {
				res.add(displayText);
			}
		}
		return res;
	}
	
	//resolves the display label of a property
	public static String getMapping4Property(String labelKey, String protocol,
			LogRecordDetail recordDetail) {
		// Label order: the protocol's bundle (BC when protocol is empty), then the record's
		// PROPERTY field, then the last segment of the key.
		String mappedResult = null;
		//first use BC name space
		if(StringUtils.isEmpty(protocol)){
			//if protocol is empty, PROPERTY_LABEL can/should be found in protocol-agnostic config file
			ResourceBundleWrapper bundle = sGetCache().getBundle(UACLogCache.PROPS_BC);
			String displayText = bundle != null? bundle.getString(labelKey):null;
			if (StringUtils.isEmpty(displayText)) {
				//if cannot find label from config, try to get value from database(PROPERTY)
				//if no value from database, retrieve value(string) from label key
				displayText = (String) recordDetail.getFieldValue("PROPERTY");
				if (StringUtils.isEmpty(displayText)) {
					displayText = sGetDisplayText(labelKey);
				}
			}
			mappedResult = displayText;
		}else{
			//protocol is not empty, PROPERTY_LABEL is found via corresponding protocol
			ResourceBundleWrapper prtoBundle = sGetCache().getBundle(protocol);
			String displayText = null ;
			if (prtoBundle != null){
				displayText =prtoBundle.getString(labelKey); 
			}
			if (StringUtils.isEmpty(displayText)) {
				displayText = (String) recordDetail.getFieldValue("PROPERTY");
				if (StringUtils.isEmpty(displayText)) {
					displayText = sGetDisplayText(labelKey);
				}
			}
			mappedResult = displayText;
		}
		return mappedResult; 
	}

	//get display text from string 
	private static String sGetDisplayText(String labelKey) {
		String res = labelKey;
		// For example, "a.b.c" gives "c"; a key with no dot is returned whole.
		int i = labelKey.lastIndexOf(".");
		if(i >= 0){
		   res = labelKey.substring(i+1);
		}
		return res;
	}

	//maps a value; falls back to defaultIfNoMapping when no mapping applies
	public static Object getMapping4Value(Object v, String labelKey, String protocol, String defaultIfNoMapping) {
		Object res = getMapping4Value(v, labelKey, protocol);
		// Identity comparison: res is v only when no mapping was applied. A mapping that matched
		// nothing returns a new empty string, so the default is not used then.
		if (res == v){
			return StringUtils.isNotBlank(defaultIfNoMapping)? defaultIfNoMapping: res;
		} else {
			return res;
		}
	}

	//get mapped value of v for labelKey
	private static Object getMapping4Value(Object v,
			String labelKey, String protocol) {
		Object res = v;
		if (v == null) {
			return res;
		}
		if (!(v instanceof String)) {
			return res;
		}
		String sv = (String) v;
		if (StringUtils.isBlank(sv)) {
			return sv;
		}
		ResourceBundleWrapper bundle = null;
		if(StringUtils.isEmpty(protocol)){
			//search in BC resource bundle
			bundle = sGetCache().getBundle(UACLogCache.PROPS_BC);
		}else{
			bundle = sGetCache().getBundle(protocol);
		}
		if (bundle == null) {
			return res;
		}
		String k1 = labelKey ;
		ResourceBundleWrapper.ValueMapper m = bundle.getMappedValue(k1);
		if (m == null) {
			return res;
		}
		// An empty mapper yields null, which differs from v, so the public overload returns null
		// rather than the default.
		if(m.isEmpty()){
			return null;
		}
		StringBuffer buf = new StringBuffer();
		//get mapped value directly
		String directMapping = m.get(sv);
		if(StringUtils.isNotEmpty(directMapping)){
			buf.append(directMapping);
		}else{
			//get mapped value by value contains key
			boolean firstmatch =true;
			// When there is no direct match, every key contained in sv adds its mapped value,
			// joined by ", " in keySet order. For example, "readwrite" with keys "read" and
			// "write" gives both values.
			Iterator it = m.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				if (sv.contains(key)) {
					if(false == firstmatch){
						buf.append(", ");
					}
					buf.append(m.get(key));
					firstmatch = false;
				}
			}
		}
		
		return buf.toString();
	}

	/**
	 * Prints one key from the local bundle, or a note if it is missing, followed by the default
	 * locale.
	 */
	public static void main (String [] args){
		ResourceBundle bundle = ResourceBundle.getBundle("com.tibco.ax.fw.util.fw");
		if (bundle != null){
			String val = null;
			try {
				 val = bundle.getString("KeyStoreItem");
			} catch(MissingResourceException e){
				System.out.println("key doesn't exist");
			}
			System.out.println(val);
			System.out.println(Locale.getDefault().toString());
			
		}
	}
	
	/**
	 * Supplies the repository on each getBundle call, taking precedence over the one given to
	 * setRepository.
	 */
	public static interface RepoFetcher {
		public IRepository getRepository();
	}
}

/*
 * Builds one process-wide factory that hands out the hibernation store for each protocol: either
 * the database accessor or a cache-based accessor. The static init reads hibernation properties
 * into HiberLookup entries, one for RosettaNet and one default, and works out the accessor layout
 * in mnAccessor. Then, under a lock, it creates the singleton and lets initFactory fill the
 * singleton's accessor array. getHibernateAccessor and isHibernateBinFileMode later read the same
 * lookup map, first under "bc.hibernation.mode.<protocol>" and then under the bare key.
 * getInstance() without arguments returns null until one of the init paths has finished.
 */
package com.tibco.ax.fw.runtime.hibernation;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.DBLock;

import java.util.concurrent.ConcurrentHashMap;

public class HibernateCacheFactory {
	static HibernateCacheFactory singleton = null;
	/**
	 * Guards init: it is set only after the singleton and its accessors are built, and it is
	 * checked both before and inside the lock.
	 */
	static boolean mbInited = false;
	private static Object lock = new Object();
	public static final String HIBERNATE_MODE = "bc.hibernation.mode";// Persistence mechanism for hibernates
	static final String HIBERNATE_DISTRIBUTED_CACHE_MODE="bc.hibernation.distributed.cache.mode"; //Distributed cache mode
	static final String HIBERNATE_BIN_MODE="bc.hibernation.bin.mode"; //Persistence mechanism for binaries
	static String sHibernateMode = "db";
	static String sActiveSpaceHibernateMode = "ascache";
	static String sDistHibernateMode = "ascache";
	static String sBinHibernateMode ="others";
	public static final String BC_HIBER_CONTEXT = "bc_hibercontext_";
	public static final String BC_HIBER_ENTRY = "bc_hiberentry_";
	/**
	 * Keyed by HIBERNATE_MODE for the default entry and by HIBERNATE_MODE + "." + protocol for
	 * per-protocol overrides; init fills it and the lookup methods only read it.
	 */
	private static ConcurrentHashMap< String,HiberLookup> sProtocolDefOverrides=new ConcurrentHashMap<String,HiberLookup> ();
	public static final int CONTEXT_PARTITION = 0;
	public static final int ENTRY_PARTITION = 1;
	//ACCESSOR TYPES
	static final int DB_ACCESSOR = 1;
	/**
	 * Accessor codes double as partition indexes: ASCACHE_ACCESSOR equals CONTEXT_PARTITION (0)
	 * and DB_ACCESSOR equals ENTRY_PARTITION (1), which is why getHibernateAccessor can use a
	 * HiberLookup's stored accessor code as a slot index.
	 */
	static final int ASCACHE_ACCESSOR = 0;
	
	static String msSessionID = "";
	/**
	 * Accessor code for each slot, built by init and passed to the constructor and to initFactory;
	 * its length decides how many accessors the factory holds.
	 */
	static int[] mnAccessor = null;
	private String[] partitions = null;
	private IHibernateAccess[] mAccessor = null;

	public static  String getHibernateDistMode () {
		return sDistHibernateMode;
	}
	 public static boolean isHibernateBinFileMode(){
		 return true;
		}
	 /**
	  * A null protocol counts as file mode. Otherwise the protocol's own entry wins, then the
	  * default entry, and with neither present the result is file mode. For example, the
	  * RosettaNet entry stores a bin mode that defaults to "others", so without a property set it
	  * reports false.
	  */
	 public static boolean isHibernateBinFileMode(String protocol){
			if (protocol==null)
			return true;
			HiberLookup hib = sProtocolDefOverrides.get(HIBERNATE_MODE + "." + protocol);
			String type = "file";
			if (hib!=null)
				 type = hib.mBinLocation;
			else  {
				 hib =  sProtocolDefOverrides.get(HIBERNATE_MODE);
				if(hib!=null)
				  type = hib.mBinLocation;
			}
			return ("file".equals(type));	  
	 }
	/**
	 * The property reading runs outside the lock, so two racing callers may both compute the
	 * layout; the second mbInited check inside the lock means only the first of them builds the
	 * singleton.
	 */
	static void init (BCTrace trace,IRepository repo, boolean initToCreateComponents) throws B2BException {
		if (mbInited)
			return;
		try {
			String binMode="file";
			String hiberMode ="ascache";
			String distMode = "ascache";
			int nDBTypes = 0;
			int nAScacheTypes = 0;
			int accessorLen = 0;
			repo.getSystemStore().getServerInfo().getBcProperties().getProperties();
			
			// The RosettaNet entry is read first, from properties with the ".RosettaNet" suffix,
			// falling back to "db" for the mode and "others" for the bin mode.
			hiberMode =  PropertyUtil.sGetBCPropertyAsString(HIBERNATE_MODE + ".RosettaNet", sHibernateMode);
			if ( hiberMode == null ) hiberMode = sHibernateMode; 
			binMode = PropertyUtil.sGetBCPropertyAsString(HIBERNATE_BIN_MODE+".RosettaNet","others");
			if(binMode ==null) binMode = "others";
			distMode = PropertyUtil.sGetBCPropertyAsString(HIBERNATE_DISTRIBUTED_CACHE_MODE+".RosettaNet","ascache");
			if(distMode == null) distMode = "ascache";
			
			int  accessor = ASCACHE_ACCESSOR;
			// A mode name ending in "db" selects the database accessor: "db" gives DB_ACCESSOR and
			// "ascache" gives ASCACHE_ACCESSOR. This entry does not add to accessorLen, so it
			// shapes lookups only, not the accessor array.
			if (hiberMode.endsWith(sHibernateMode))
				accessor = DB_ACCESSOR;
			else if (accessor == DB_ACCESSOR)
				nDBTypes++;
			sProtocolDefOverrides.put(HIBERNATE_MODE + ".RosettaNet", new HiberLookup(hiberMode,accessor,binMode,distMode));
		
			// The default entry takes its mode from sHibernateMode, not from a property, and maps
			// null or "ehcache" to "ascache". With sHibernateMode at "db", this yields DB_ACCESSOR
			// and a one-slot layout.
			hiberMode = sHibernateMode;
			if (hiberMode== null || hiberMode.equals("ehcache")) hiberMode = sActiveSpaceHibernateMode;
			
			binMode = PropertyUtil.sGetBCPropertyAsString(HIBERNATE_BIN_MODE,"file");
			if(binMode ==null) binMode = "file";
			distMode = PropertyUtil.sGetBCPropertyAsString(HIBERNATE_DISTRIBUTED_CACHE_MODE,sActiveSpaceHibernateMode);
			if(distMode == null || distMode.equals("ehcache")) distMode = sActiveSpaceHibernateMode;
			
			accessor = ASCACHE_ACCESSOR;
			if (hiberMode.endsWith(sHibernateMode))
				accessor = DB_ACCESSOR;
			// Only the default entry adds to accessorLen, so accessorLen ends at 1 here.
			if (accessor == DB_ACCESSOR){
				nDBTypes++;
				accessorLen++;
			}
			else if (accessor == ASCACHE_ACCESSOR){
				nAScacheTypes++;
				accessorLen++;
			}
			// Published globally so getHibernateDistMode and other code see the default entry's
			// distributed and bin modes.
			sDistHibernateMode = distMode;
			
			sBinHibernateMode = binMode;
			sProtocolDefOverrides.put(HIBERNATE_MODE, new HiberLookup(hiberMode,accessor,binMode,distMode));
			
			mnAccessor= new int[accessorLen];
			
			if (nAScacheTypes >= 1 && nDBTypes >= 1){
				mnAccessor[CONTEXT_PARTITION] = ASCACHE_ACCESSOR;
				mnAccessor[ENTRY_PARTITION] = DB_ACCESSOR;
				mnAccessor[2] = ASCACHE_ACCESSOR;
			}
			else if (nAScacheTypes == 0 && nDBTypes >= 1){
				mnAccessor = new int[1]; //Shrink the array to just one!
				mnAccessor[0] = DB_ACCESSOR;
			}
			else if (nAScacheTypes >= 1 && nDBTypes == 0){
				mnAccessor = new int[1];
				mnAccessor[0] = ASCACHE_ACCESSOR;
			}
		}
			catch (Exception e) {
				throw new B2BException("Failed reading hibernation properties: ", e);
			}	
		synchronized (lock) {
				if (mbInited)
					return;
				// HibernateAccessImpl is initialised with the repository before initFactory asks
				// for its instance, and HibernateUtils.init runs only after the accessors exist.
				HibernateAccessImpl.init(repo);
				singleton = new HibernateCacheFactory(mnAccessor);
				singleton.initFactory(trace, mnAccessor);
				HibernateUtils.init();
				mbInited = true;
			}
	}

	public static void init (BCTrace trace,IRepository repo) throws  B2BException { 
		if (mbInited)
			return;
		init(trace, repo, false);
	}
	
	/**
	 * Same as the two-argument form, but takes the repository from the runtime bootstrap.
	 */
	public static void init (BCTrace trace) throws  B2BException {
		if (mbInited)
			return; 
		IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
		init(trace, repo, false);
	}

	public String getSessionID() {
		return msSessionID;
	}

	/**
	 * Fills mAccessor slot by slot from the codes in access. A DB code gets the shared
	 * HibernateAccessImpl instance. A cache code initialises HibernateASCache with the trace, uses
	 * its instance and names both partitions from the fixed prefixes plus msSessionID, which is
	 * empty here and so gives "bc_hibercontext_" and "bc_hiberentry_". Code combinations not
	 * listed leave their slots null.
	 */
	private void initFactory(BCTrace trace,int[] access) throws B2BException {
		try {
			int len = access.length;
			if (len == 2){
				int type1 = access[CONTEXT_PARTITION];
				int type2 = access[ENTRY_PARTITION];
				if (type1 == DB_ACCESSOR && type2 == DB_ACCESSOR){
					mAccessor[CONTEXT_PARTITION] = HibernateAccessImpl.getInstance();
					mAccessor[ENTRY_PARTITION] = HibernateAccessImpl.getInstance();
				}
                else if (type1 == ASCACHE_ACCESSOR && type2 == ASCACHE_ACCESSOR){
                	msSessionID = "";
                	partitions = new String[2];
            		partitions[CONTEXT_PARTITION] = BC_HIBER_CONTEXT+msSessionID;
            		partitions[ENTRY_PARTITION] = BC_HIBER_ENTRY+msSessionID;
					HibernateASCache.init(trace);
					mAccessor[CONTEXT_PARTITION] = HibernateASCache.getInstance();
					mAccessor[ENTRY_PARTITION] = HibernateASCache.getInstance();
				}
                else if (type1 == ASCACHE_ACCESSOR && type2 == DB_ACCESSOR){
                	msSessionID = "";
                	partitions = new String[2];
            		partitions[CONTEXT_PARTITION] = BC_HIBER_CONTEXT+msSessionID;
            		partitions[ENTRY_PARTITION] = BC_HIBER_ENTRY+msSessionID;	
                	HibernateASCache.init(trace);
					mAccessor[CONTEXT_PARTITION] = HibernateASCache.getInstance();
					mAccessor[ENTRY_PARTITION] = HibernateAccessImpl.getInstance();
				}
			}
			else if (len == 1){
				int type1 = access[CONTEXT_PARTITION];
				if (type1 == DB_ACCESSOR){
					mAccessor[CONTEXT_PARTITION] = HibernateAccessImpl.getInstance();
				}
				else if (type1 == ASCACHE_ACCESSOR){
					msSessionID = "";
					partitions = new String[2];
					partitions[CONTEXT_PARTITION] = BC_HIBER_CONTEXT+msSessionID;
					partitions[ENTRY_PARTITION] = BC_HIBER_ENTRY+msSessionID;
					HibernateASCache.init(trace);
					mAccessor[CONTEXT_PARTITION] = HibernateASCache.getInstance();
				}
			}
		}
		catch (Exception e) {
			throw new B2BException("Failed initializing ehcache hibernate store: ", e);
			}
		}


	/**
	 * Only sizes the accessor array; every slot stays null until initFactory runs.
	 */
	private HibernateCacheFactory(int[] access) {
		mAccessor = new IHibernateAccess[access.length];
	}

	public static HibernateCacheFactory getInstance(BCTrace trace,IRepository repo) throws  B2BException {
		 init (trace,repo);
		return singleton;
	}
	public static HibernateCacheFactory getInstance(BCTrace trace) throws  B2BException {
		 init (trace);
		return singleton;
	}
	static HibernateCacheFactory getInstance() {	
		return singleton;
	}
	public IHibernateAccess[] getAllAccessors () {
		return mAccessor;
	}
	
	/**
	 * Resolves the protocol's HiberLookup: its own entry, then the default entry, otherwise type
	 * "ascache" at slot 0. With a single slot, every protocol gets that accessor. Otherwise the
	 * stored code is the slot index, and an empty slot is filled on demand: "db" goes into the
	 * entry slot, anything else puts HibernateEHCacheStore into the context slot. For example, an
	 * entry with type "db" and location 1 receives HibernateAccessImpl from slot 1.
	 */
	public IHibernateAccess getHibernateAccessor(String protocol) { 
		if (protocol == null)
			 return  mAccessor[CONTEXT_PARTITION];
		HiberLookup hib = sProtocolDefOverrides.get(HIBERNATE_MODE + "." + protocol);
		String type = "ascache";
		int location = CONTEXT_PARTITION;
		if (hib!=null) {
			 type = hib.mType;
			 location = hib.mLocation;
		 
		}	else  {
			 hib =  sProtocolDefOverrides.get(HIBERNATE_MODE);
			if(hib!=null) {
			  type = hib.mType;
			  location = hib.mLocation;
			}
		 }
		if (mAccessor.length==1 ) //Account for the case where all modules must point to only one accessor
					return  mAccessor[CONTEXT_PARTITION];
		if (mAccessor[location]!=null)
			return (mAccessor[location]);
		if ("db".equals(type)) { 
			mAccessor[ENTRY_PARTITION] = HibernateAccessImpl.getInstance();
		}
		else if ("ascache".equals(type))
			mAccessor[CONTEXT_PARTITION] = HibernateEHCacheStore.getInstance();
		else 
			mAccessor[CONTEXT_PARTITION] =  HibernateEHCacheStore.getInstance();
		return  mAccessor[location];
	}
	
	public  DBLock getDBLock( ) throws B2BException {
		DBLock dBLock = DBLock.getDBLock();
		return dBLock;
	}
	
	/**
	 * Decides purely by runtime type whether the accessor is the HibernateASCache store.
	 */
	public  boolean isASCacheBasedAccessor(IHibernateAccess accessor){
		if (accessor instanceof HibernateASCache)
			return true;
		else return false;
	}
	/**
	 * Settings of one protocol: mode name, accessor code (also used as a slot index), bin mode and
	 * distributed cache mode.
	 */
	private static class HiberLookup {
		String mType;
		int mLocation;
		String mBinLocation;
		String mMulticastDist;
		HiberLookup (String type,int location, String bin, String dist){
			mType = type;
			mLocation = location;
			mBinLocation = bin;
			mMulticastDist=dist;
		}
		
	}
}

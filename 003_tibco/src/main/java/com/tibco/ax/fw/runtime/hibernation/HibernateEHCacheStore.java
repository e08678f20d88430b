/*
 * Keeps hibernated transactions in two Ehcache caches per session, owned by a single process-wide
 * store object. The context cache maps a key to its HibernateTransEntry, with the message removed
 * and the expiry held as the element's time-to-live. The entry cache maps the same key to the
 * TransactionContext, or to a bin index when the protocol uses bin files. Keys longer than 255
 * characters are first replaced by a SHA-1 digest. Outside "ehcache" distribution mode, each write
 * is also broadcast on an RV subject, and HiberReceiver applies other engines' broadcasts to the
 * local caches. init must run before getInstance, and createRVReceiver must run before any
 * broadcast goes out.
 */
package com.tibco.ax.fw.runtime.hibernation;

import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.TransactionEntry;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.util.FileFilterList;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.Statistics;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

/**
 * Singleton whose static init builds both the store and its CacheManager; the private constructor
 * registers the object as a JVM shutdown hook.
 */
public class HibernateEHCacheStore extends Thread implements IHibernateAccess, IHiberConstants {
	private static CacheManager sManager;
	private static HibernateEHCacheStore sInstance;
	/**
	 * Whole-number format with grouping; negative values are shown in parentheses instead of with
	 * a minus sign.
	 */
	private static DecimalFormat sNumFormatter = new DecimalFormat("#,##0;(#,##0)"); //$NON-NLS-1$
	/**
	 * Same as the integer format but with up to two decimals; the stats thread uses it to print
	 * its interval in minutes.
	 */
	private static DecimalFormat sDecFormatter = new DecimalFormat("#,##0.##;(#,##0.##)"); //$NON-NLS-1$
	/**
	 * Timestamp prefix for each line that the stats thread writes to its report file.
	 */
	private static DateFormat sDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS"); //$NON-NLS-1$
	
	/**
	 * Keys up to this length are used as they are; deriveKey hashes anything longer.
	 */
	private static final int HIBERKEY_MAXLENGTH = 255;
	
	public static final String  PROP_MAX_ELEMS_IN_MEMORY = "bc.node.store.ehcache.maxElementsInMemory"; //$NON-NLS-1$
	/**
	 * Read once when the class loads, so the property must be set before then; a non-numeric value
	 * makes class initialisation fail with NumberFormatException.
	 */
	public static final int     DEF_MAX_ELEMS_IN_MEMORY = 
		Integer.parseInt(System.getProperty(PROP_MAX_ELEMS_IN_MEMORY, "5000")); //$NON-NLS-1$

	public static final String  PROP_EXPIRY_POLLING_INTERVAL      = "bc.node.store.ehcache.expiry.pollingInterval"; //$NON-NLS-1$
	public static final String  PROP_HIBERNATION_EHCACHE_LOADER   = "bc.hibernate.ehcache.loaderlocation";
	public static final String  PROP_MGROUP	   = "multicastGroupAddress";
	public static final String  PROP_MPORT     = "multicastGroupPort";
	public static final String  PROP_MPROPAGATION = "multicastPropagation";
	public static final String  PROP_MTTL	   = "timeToLive";
	public static final String  PROP_HIBERNATION_EHCACHE_MGROUP   = "bc.hibernate.ehcache.multicastGroupAddress";
	public static final String  PROP_HIBERNATION_EHCACHE_MPORT    = "bc.hibernate.ehcache.multicastGroupPort";
	public static final String  PROP_HIBERNATION_EHCACHE_MPROPAGATION  = "bc.hibernate.ehcache.multicastPropagation";

	public static final long    DEF_EXPIRY_POLLING_INTERVAL = 
		Long.parseLong(System.getProperty(PROP_EXPIRY_POLLING_INTERVAL, "3600")); // defult to 1 hour (in sec) 

	/**
	 * Memory capacity for the default cache config and for each cache that createNewCache builds;
	 * once this is exceeded, LRU entries go to disk.
	 */
	private int maxElementsInMemory = DEF_MAX_ELEMS_IN_MEMORY;
	private String diskStorePath = null;
	private DiskStoreConfiguration diskstore = null;
	private CacheConfiguration cachestore = null;
	private Configuration config = null;
	
	public static final String DBFILENAME           = "bc-cache-dbstore";	
	public static final String DBDIRPREFIX          = "tibcobc_cache_store_";	
	public static final String BC_HIBERNATE_INSTANCE= "tibcobc_hiber_cache"; 
	public static final String BC_LOCAL_TMP 		= "bc.local.tmpdir";
	public static final String EHCACHE_SUBJECT_PREFIX = "DISTCACHE";
	public static final String AE_CONTEXT_FLD     = "transactionInfo";
	public static final String AE_HDR_FLD         = "transactionHeader";
	public static final String AE_STATUS_FLD      = "status";
	public static final String AE_HIBERKEY_FLD    = "hiberKey";
	public static final String AE_EXPIRY_FLD      = "hiberExpiry";
	public static final String AE_ORIGIN_FLD      = "originEngine";
	// the classes of a context message's entry: the entry, its base class, its fields' table and values
	private static final List<String> CONTEXT_CLASSES = Arrays.asList(HibernateTransEntry.class.getName(),
			TransactionEntry.class.getName(), Hashtable.class.getName(), Integer.class.getName(),
			Long.class.getName(), Number.class.getName());
	/**
	 * Always BC_HIBERNATE_INSTANCE, and used both as the CacheManager name and as the prefix of
	 * every cache name.
	 */
	private String 	mInstanceName;
	private HibernateEhCacheStats statsThread; 
	private TibrvRvdTransport mRVTransport = null;
	protected String mBCEngineName = "";
	/**
	 * Thread that dispatches inbound RV messages; it is only set when createRVReceiver runs in RV
	 * mode.
	 */
	private HiberReceiver mReceiveResponse;
	/**
	 * Subject used both for outbound notifications and for the listener, so each engine also hears
	 * its own messages and must drop them by origin.
	 */
	private String rvSubj = null;
	private static String bcHome = System.getProperty("bc.home");
	
	/**
	 * The first call builds the store and then the CacheManager from its config. If the manager
	 * cannot be built, the distribution mode switches to "rv" and a fresh instance and manager are
	 * built. The manager is named after the instance so that getManager can find it, and then the
	 * context and entry partitions are created. Later calls do nothing once both statics are set,
	 * and every failure ends as a B2BRuntimeException.
	 */
	public static void init(BCTrace trace) {
		try {
			if (sInstance == null) {
				sInstance = new HibernateEHCacheStore();
				sInstance.initStore(trace);
			}
			if (sManager == null) {
				String n = sInstance.getInstanceName();
				CacheManager c = null;
				try {
					c = new CacheManager(sInstance.config);
				}
				catch (Exception e)
				{
					trace.error("Failed to initialize 'ehcache' distribution mode since network ip cannot be resolved for RMI. Switching to 'rv' distribution mode");
				    if (trace.isOn() && trace.isDebug()) {
				    	trace.trace(e);
				    }
					// Switching the mode here also silences the "ehcache" early returns in the
					// send methods and in createRVReceiver, so RV broadcasting takes over.
					HibernateCacheFactory.sDistHibernateMode = "rv";
					sInstance = new HibernateEHCacheStore();
					sInstance.initStore(trace);
					c = new CacheManager(sInstance.config);
					n = sInstance.getInstanceName();
				}
				c.setName(n);
				sManager = c;
				// The two session partitions: one cache for entries without their message, and one
				// for the messages.
				sInstance.createStorage(HibernateCacheFactory.BC_HIBER_CONTEXT + HibernateCacheFactory.msSessionID);
				sInstance.createStorage(HibernateCacheFactory.BC_HIBER_ENTRY + HibernateCacheFactory.msSessionID);
			}
		}
		catch (Exception e) {
			throw new B2BRuntimeException("Failed to initialize hibernate->ehcache node store: implementation = ehcache", e); //$NON-NLS-1$
		}
	}
	
	public static HibernateEHCacheStore getInstance() {
		return sInstance;
	}

	
	/**
	 * Needs init to have run, because both statics are dereferenced. Caches are flushed before the
	 * manager shuts down, and only then is the disk folder removed.
	 */
	public static void shutdown() {	
		String path = sInstance.getDiskStorePath();
		deleteCacheFiles(path);
		sManager.shutdown();
		deleteCacheFolder(path);
	}
	
	/**
	 * Flushes every cache the manager holds, writing memory contents through to the disk store;
	 * the root argument is not read.
	 */
	public static void deleteCacheFiles(String root) {
		CacheManager cm = sManager;
		sInstance.getInstanceName();

		String[] cacheNames = cm.getCacheNames();
		if (cacheNames != null && cacheNames.length > 0) {
			int len = cacheNames.length;
			for (int j = 0; j < len; j++ ) {
				Cache c = cm.getCache(cacheNames[j]);
				c.flush();
				c.getName();
			}
		}
	}	
	
	/**
	 * Deletes only the files directly inside the folder and then the folder itself. Every failure
	 * is swallowed, so a partial cleanup passes silently.
	 */
	public static void deleteCacheFolder(String path) {
		try {
			File dbDir = new File(path);
			if (dbDir.exists()) {
				FileFilterList l = new FileFilterList("*");
				String[] files = dbDir.list(l);
				for (int i = 0; i < files.length; i++)
				{
					try {
						String f = path + File.separator + files[i];
						new File(f).delete();
					}
					catch (Exception e){}
				}
			}
            dbDir.delete();
		}
		catch (Exception e){}
	}	
	
	String getInstanceName() {
		return BC_HIBERNATE_INSTANCE;
	}

	String getDiskStorePath() {
		return diskStorePath;
	}

	/**
	 * Base path for side files. The stats thread appends ".stats" to it, giving for example
	 * "<diskstore>/tibcobc_hiber_cache.stats".
	 */
	public String getStoreFilePathPrefix() {
		return diskstore.getPath() + "/" + mInstanceName; //$NON-NLS-1$
	}
	
	void setBCHome(String s) {
		bcHome = s;
	}
	
	/**
	 * Registering the object as a shutdown hook means it must not be started as an ordinary thread
	 * elsewhere; Runtime rejects a hook that is already started.
	 */
	private HibernateEHCacheStore() {
		Runtime.getRuntime().addShutdownHook(this);
		mInstanceName = getInstanceName();
	}

	/**
	 * The store files go to a folder of their own under bc.local.tmpdir (else java.io.tmpdir),
	 * which shutdown() removes again.
	 */
	private void initStore(BCTrace trace) {		
		// Example: with bc.local.tmpdir unset and java.io.tmpdir at /tmp, the path becomes
		// /tmp/tibcobc_cache_store_tibcobc_hiber_cache.
		String tmp = System.getProperty(BC_LOCAL_TMP, System.getProperty("java.io.tmpdir"));
		diskStorePath = tmp + File.separator + DBDIRPREFIX + mInstanceName;
		diskstore = new DiskStoreConfiguration();
		diskstore.setPath(diskStorePath);
		cachestore = new CacheConfiguration(mInstanceName, maxElementsInMemory);
		config = new Configuration();
		config.setName(mInstanceName);
		config.addDiskStore(diskstore);
		config.addDefaultCache(cachestore);
	}

	/**
	 * Builds an LRU cache that overflows to disk at diskStorePath and keeps its disk store across
	 * restarts. Eternal is set, so Ehcache applies no time-based eviction, and expiry is tracked
	 * through each element's TTL instead.
	 */
	private Cache createNewCache(String name) {
		
		boolean overflowToDisk = true;
		boolean eternal = true;
		long timeToLiveSeconds = 86400;     // Time in seconds (for enternal they are ignored)
		long timeToIdleSeconds = 86400;
		boolean diskPersistent = true;
		int diskExpiryThreadIntervalSeconds = 120;
 	  
        Cache cache = new Cache(name,
                                maxElementsInMemory, 
                                MemoryStoreEvictionPolicy.LRU,
                                overflowToDisk,
                                diskStorePath,
                                eternal,
                                timeToLiveSeconds,
                                timeToIdleSeconds,
                                diskPersistent,
                                diskExpiryThreadIntervalSeconds,
                                (RegisteredEventListeners) null);
        return cache;
        
	}
	
	/**
	 * Returns the shared manager only when its name matches; otherwise it returns null, and
	 * callers that chain getCache on the result would then throw NullPointerException.
	 */
	private CacheManager getManager(String name)
	{
		CacheManager sm = null;
		String n = sManager.getName();
		if (n.equals(name)) {
			sm = sManager;
		}
		return sm;
	}

	
	/**
	 * Idempotent: the cache name is the instance name plus sid, and an existing cache with that
	 * name is kept rather than replaced.
	 */
	void createStorage(String sid) 
	{
		try {
			Cache cache = getManager(mInstanceName).getCache(mInstanceName + sid);
			
			if (cache == null)
			{
			    // Create the cache, if does not exist
			    cache = createNewCache(mInstanceName + sid);

			    // Add it to the manager
			    getManager(mInstanceName).addCache(cache);
		    }	
		}
		catch(Exception e) {
			throw new RuntimeException("Unable to create node storage partition", e);
		}

	}
	
	/**
	 * Removes the named partition and every element in it; a partition that does not exist is
	 * skipped.
	 */
	void destroyStorage(String sid) {
		try {
		    Cache cache = getManager(mInstanceName).getCache(mInstanceName + sid);
		    if( cache != null)		        
		    {
		        getManager(mInstanceName).removeCache(mInstanceName + sid);
		    }
		}
		catch(Exception e) {
			throw new RuntimeException("Unable to remove node storage partition", e);
		}
	}

	/**
	 * Looks the entry up with a normal get, so the read counts as a cache access. The reply
	 * carries the status, the protocol name and the expiry, and it is null when the key is
	 * unknown.
	 */
	public HiberResponse checkStatus(String hibernateID) throws B2BException {
		HiberResponse hrs = null;
		HibernateTransEntry transEntry = retrieveHibernateInfo(deriveKey(hibernateID), false);
		
		if ( transEntry != null)
		{
			int stat = transEntry.getStatus();
			hrs = new HiberResponse( new HiberRequest(hibernateID), stat, transEntry.getProtocolName());
			hrs.setExpiration(transEntry.getExpiryTime());
		}
		return hrs;
	}

	/**
	 * Example: a 300-character key becomes 20 SHA-1 bytes and then a 28-character Base64 string,
	 * while a 255-character key is returned unchanged. The same input always gives the same key,
	 * so callers may pass raw or already-derived IDs only when they are short. A null key throws
	 * NullPointerException, and a digest failure returns null.
	 */
	public String deriveKey(String key) {
		if (key.length() <= HIBERKEY_MAXLENGTH)
		{
			return key;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1" ); //$NON-NLS-1$
			md.update(key.getBytes());
			return Base64.encode(md.digest());
		}
		catch(Exception ex) {
			return null;
		}
	}
	
	/**
	 * Collects context entries whose deadline, the creation time plus TTL seconds times 1000,
	 * comes before the expiry argument in milliseconds. Example: created at 1,000,000 with a TTL
	 * of 3600 gives a deadline of 4,600,000, so an expiry of 5,000,000 includes it. Returned
	 * entries carry no message.
	 */
	public Vector getHibernateAlerts(long expiry) throws B2BException {
        Vector results = new Vector();

		CacheManager cm = getManager(mInstanceName);
		Cache cache = cm.getCache(mInstanceName + "bc_hibercontext_" + HibernateCacheFactory.getInstance(null).getSessionID());
		if (cache != null) {
            try {
                List keys = cache.getKeys();
                Iterator iter_keys = keys.iterator();
         
                // Iterate over the list of keys and collect the expired entries
                // for the given session
                while (iter_keys.hasNext()) {
                    String key = (String) iter_keys.next();
                    // A plain get counts as a hit and refreshes access data; a key removed since
                    // getKeys was read comes back null and is skipped.
                    Element el = cache.get(key);
                    if (el != null) {
	            	long creationTime = el.getCreationTime();
	            	long duration = el.getTimeToLive() * 1000L;                    
	                    if( (creationTime + duration) < expiry )
	                   {
	                     results.add((HibernateTransEntry) el.getObjectValue());
	                    }
	                }
                  }
                }
             catch(Exception e) {
                throw new RuntimeException("Failed to retrieve ehcache hibernation alerts from storage partition", e);
            }
        }
		return results;		
	}
	
    /**
     * Removes the key from every cache of the manager, not only the two session partitions. The
     * context partition's removal is broadcast as a context "D", and any other cache's removal as
     * an entry "D", which in bin file mode also deletes the bin file.
     */
    public void removeHibernateInfo(String hibernateID) throws B2BException {
        String der_key = deriveKey(hibernateID);
        CacheManager cm = getManager(mInstanceName);
        String[] cache_names = cm.getCacheNames();
        String ctxt_name = mInstanceName + "bc_hibercontext_" + HibernateCacheFactory.getInstance(null).getSessionID();
        for (int i=0; i<cache_names.length; i++) {
	        Cache cache = cm.getCache(cache_names[i]);
	        if (cache != null) {
	            try {
	                cache.remove(der_key);
					if (cache_names[i].equals(ctxt_name))
					{
						sendContextNotification(der_key, "D", null);
					}
					else {
						if(HibernateCacheFactory.isHibernateBinFileMode()){
							HibernateUtils.removeBinFile(der_key);
						}
						sendEntryNotification(der_key, "D", null);
					}
	            }
	            catch(Exception e) {
	                throw new RuntimeException("Failed to remove Cache Node from storage partition", e);
	            }
	        }
        }
	}

	/**
	 * The public lookup always reads quietly, so neither statistics nor access times change.
	 */
	public HibernateTransEntry retrieveHibernateInfo(String hibernateID, boolean bWithMessage) 
	throws B2BException {
        return retrieveHibernateInfo(hibernateID, bWithMessage, true);
	}
	/**
	 * The message is attached only when requested and the context entry exists. In bin file mode,
	 * chosen by the entry's protocol, the message is read from the bin file and rebuilt through
	 * createContext. Otherwise it comes from the entry cache and is null if missing there.
	 */
	private HibernateTransEntry retrieveHibernateInfo(String hibernateID, boolean bWithMessage, boolean bQuiet) 
	throws B2BException {
		String der_key = deriveKey(hibernateID);
		Element el = null;
		HibernateTransEntry entry = null;
		
		CacheManager cm = getManager(mInstanceName);
		Cache cache = cm.getCache(mInstanceName + "bc_hibercontext_" + HibernateCacheFactory.getInstance(null).getSessionID());
	    if( cache != null) {                
			try {
                    if (bQuiet) {
                    	el = cache.getQuiet(der_key);
                    }
                    else {
                    	el = cache.get(der_key);
                    }
			    }
			catch(Exception e) {
				throw new RuntimeException("Failed to retrieve ehcache from storage partition", e);
			}
		}
		if (el != null) {
			entry = (HibernateTransEntry)el.getObjectValue();
		}
		if( bWithMessage && entry != null)
		{
		    cache = cm.getCache(mInstanceName + "bc_hiberentry_" + HibernateCacheFactory.getInstance(null).getSessionID());
		    if( cache != null)		        
		    {
		        try {									
		            // bin file mode is checked by protocol name
		        	if(HibernateCacheFactory.isHibernateBinFileMode(entry.getProtocolName())){
		            	HibernateUtils.getHiberBinMessage(entry, der_key);
		            	TransactionContext ctxt = createContext(entry.getMessage());
		            	entry.setMessage(ctxt);
		        	}
		       	else
		        	{
		           	Element ctxtEl = bQuiet ? cache.getQuiet(der_key) : cache.get(der_key);
		           	entry.setMessage(ctxtEl != null ? ctxtEl.getObjectValue() : null);
		       	}
		        }
		        catch(Exception e) {
		            throw new B2BException("Error retrieving Hibernation transaction binary message", e);
		        }
		    }		        
		}
		return entry; 

	}

	/**
	 * The entry's ID is replaced by the derived key, and the original is kept separately when
	 * hashing changed it. The message is detached first, so the context cache stores the entry
	 * alone, and the entry cache then stores the context. In bin file mode the context goes to a
	 * file and the cache holds only the bin index.
	 */
	public void storeHibernateInfo(HibernateTransEntry transEntry) 
						                          throws B2BException {

		String id = transEntry.getHibernateID();
		String hid = deriveKey(id);
		transEntry.setHibernateID(hid);
		if( ! id.equals(hid))
		{
			transEntry.setOrigHibernateID(id);
		}
		Element el = null;
		TransactionContext ctxt = (TransactionContext)transEntry.getMessage();
		transEntry.removeMessage();
		CacheManager cm = getManager(mInstanceName);
		Long expiryTime = transEntry.getExpiryTime();
		Cache cache = cm.getCache(mInstanceName + "bc_hibercontext_" + HibernateCacheFactory.getInstance(null).getSessionID());
	    if( cache != null) {                
			try {
			    el = new Element(hid, transEntry);
			    // Expiry is stored as the element TTL in seconds, truncated to int. A null expiry
			    // throws NullPointerException here, which surfaces wrapped in RuntimeException.
			    el.setTimeToLive(expiryTime.intValue());
			    el.setEternal(true);
			    // now lets store it
			    cache.put(el);
                // "C" marks a creation; receivers replace their element with the deserialised
                // entry.
                sendContextNotification(hid, "C", transEntry);
			}
			catch(Exception e) {
				throw new RuntimeException("Failed to store hibernation context to storage partition", e);
			}
		}
		cache = cm.getCache(mInstanceName + "bc_hiberentry_" + HibernateCacheFactory.getInstance(null).getSessionID());
		if (ctxt != null && cache != null)
	    {
	       try {
	           // bin file mode is checked by protocol name
	           if(HibernateCacheFactory.isHibernateBinFileMode(ctxt.getProtocolName())) {				    						
	        	HibernateTransEntry hibEntry = new HibernateTransEntry();
                hibEntry.setHibernateID(transEntry.getHibernateID());
                hibEntry.setMessage(ctxt);
                HibernateUtils.writeBinIntoFile(hibEntry);
                el = new Element(hid, transEntry.getBinIndex());
           	}
           else {
                el = new Element(hid, ctxt);
            }
            cache.put(el);
            
            if(HibernateCacheFactory.isHibernateBinFileMode(ctxt.getProtocolName())) {
               	// Bin file mode sends no payload: receivers in bin file mode read the message from
               	// the shared bin file instead.
               	sendEntryNotification(hid, "C", null);
            }
           	else {
				sendEntryNotification(hid, "C", ctxt);
           	}
	       }
           catch(Exception e) {
               throw new RuntimeException("Failed to store ehcache bin to storage partition", e);
           }
        }
	}

	/**
	 * Rebuilds a fresh entry from the request rather than reading the stored one, so fields not
	 * set here, such as the original ID, are lost on overwrite. The expiration is divided by 1000,
	 * so 3,600,000 becomes a TTL of 3600. The status is reset to 0.
	 */
	public void update(HiberRequest req) throws B2BException {
		String der_key = deriveKey(req.getHiberKey());
		HibernateTransEntry transEntry = null;
		try {
			transEntry = new HibernateTransEntry();
			transEntry.setHibernateID(der_key);
			transEntry.setExpiryTime(new Long(req.getExpiration().longValue() / 1000));
			if (req.getTransactionContext() != null) {
				transEntry.setProtocolname(req.getTransactionContext().getProtocolName());
			}
			transEntry.setStatus(0);
			updateGSDetails(transEntry, req);
		} catch (B2BException e) {
			throw new B2BException("Error during updating Hibernate transaction entry.", e);
		}


		Element el = null;
		CacheManager cm = getManager(mInstanceName);
		Long expiryTime = transEntry.getExpiryTime();
		Cache cache = cm.getCache(mInstanceName + "bc_hibercontext_" + HibernateCacheFactory.getInstance(null).getSessionID());
	    if( cache != null) {                
			try {
			    el = new Element(der_key, transEntry);
			    if (expiryTime != null)
			    {
			    	el.setTimeToLive(expiryTime.intValue());
			    }
			    el.setEternal(true);
			    // now lets store it
			    cache.put(el);
                sendContextNotification(der_key, "U", transEntry);
			}
			catch(Exception e) {
				throw new RuntimeException("Failed to update ehcache context to storage partition", e);
			}
		}
		// Without a transaction context the stored message is left as it was; only the context
		// partition is rewritten.
		if(req.getTransactionContext() != null) {
			cache = cm.getCache(mInstanceName + "bc_hiberentry_" + HibernateCacheFactory.getInstance(null).getSessionID());
			if (cache != null) {	    
	        try {
	        	TransactionContext ctxt = req.getTransactionContext();
	           	// bin file mode is checked by protocol name
	           	if(HibernateCacheFactory.isHibernateBinFileMode(ctxt.getProtocolName())){				    						
	        		HibernateTransEntry hibEntry = new HibernateTransEntry();
	        		hibEntry.setHibernateID(transEntry.getHibernateID());
	        		hibEntry.setMessage(ctxt);
	        		HibernateUtils.writeBinIntoFile(hibEntry);
				}
				else {
					el = new Element(der_key, ctxt);
					cache.put(el);
				}

				if(HibernateCacheFactory.isHibernateBinFileMode(ctxt.getProtocolName())) {
					sendEntryNotification(der_key, "C", null);
				}
				else {
					sendEntryNotification(der_key, "C", ctxt);
				}
	        	}
	        	catch(Exception e) {
	        		throw new RuntimeException("Failed to update ehcache bin to storage partition", e);
	            }
	        }
		}
	}
	
	/**
	 * updating the GS specific values of the hibernation entry
	 * @param hte	the hibernation entry used for creating the hiber entry
	 * @param req	the HiberRequest to be used for updating the hiber entry
	 */
	private void updateGSDetails(HibernateTransEntry hte, HiberRequest req) {
		// check if the transaction context is available
		TransactionContext ctxt = req.getTransactionContext();
		// if not simply return
		if (ctxt == null) {
			return;
		}
		
		// get GS values from the transaction context
		hte.setGsType(ctxt.getGSType());
		hte.setGsState(ctxt.getGSState());
		hte.setSFTransID(ctxt.getGSSFID());
		if(ctxt.getAuditContext() != null)
	        hte.setUserTransID(ctxt.getAuditContext().getTransactionID());
		hte.setGsUser(ctxt.getGSUser());
		hte.setOperationID(ctxt.getOperationName());
		if (ctxt.getStreamSize() != null && ctxt.getStreamSize() > 0) {
			hte.setStreamSize(ctxt.getStreamSize());
		}

		// get the user auxiliary values from the hibernate request
		hte.setAux1(req.getAuxValue("AUX1"));
		hte.setAux2(req.getAuxValue("AUX2"));
		hte.setAux3(req.getAuxValue("AUX3"));
		hte.setAux4(req.getAuxValue("AUX4"));
		hte.setAux5(req.getAuxValue("AUX5"));

		// get the auditID from the hibernate request to correlate
		// with the transaction
		hte.setAuditID(req.getAuditID());
	}
    /**
     * A plain get is used here, so the read counts as an access. The new value becomes the TTL in
     * seconds and the status goes back to 0. Only the key and the new expiry are broadcast, and
     * receivers adjust the TTL of their own copy.
     */
    public void updateExpiration(String hibernateID, Long newexp) throws B2BException {
        String der_key = deriveKey(hibernateID);
        Element el = null;
        
        CacheManager cm = getManager(mInstanceName);
        Cache cache = cm.getCache(mInstanceName + "bc_hibercontext_" + HibernateCacheFactory.getInstance(null).getSessionID());
        if (cache != null) {
            try {
            	// The element's entry object is changed in place and then put back, so the memory
            	// copy and any disk copy agree.
            	el = cache.get(der_key);
		        el.setTimeToLive(newexp.intValue());
		        el.setEternal(true);
		        HibernateTransEntry transEntry = (HibernateTransEntry)el.getObjectValue();
		        transEntry.setStatus(0);
		        cache.put(el);
                sendExpiryNotification(der_key, newexp);
            }
            catch(Exception e) {
        		throw new RuntimeException("Failed to update expiration entry in storage partition", e);
            }
        }
    }

    /**
     * Rewrites only the status of the stored entry and broadcasts the whole entry as an update.
     */
    public void updateStatus(String hibernateID, int status) throws B2BException {
        String der_key = deriveKey(hibernateID);
        Element el = null;
        
        CacheManager cm = getManager(mInstanceName);
        Cache cache = cm.getCache(mInstanceName + "bc_hibercontext_" + HibernateCacheFactory.getInstance(null).getSessionID());
        if (cache != null) {
            try {
            	el = cache.get(der_key);
                HibernateTransEntry transEntry = (HibernateTransEntry)el.getObjectValue();
            	transEntry.setStatus(status);
				cache.put(el);
                sendContextNotification(der_key, "U", transEntry);
            }
            catch(Exception e) {
        		throw new RuntimeException("Failed to update status entry in storage partition", e);
            }
        }
    }

    /**
     * Touches only the entry partition, and only when the request holds a context. In bin file
     * mode the file is rewritten with a new entry built from the request; otherwise the context
     * replaces the cached element. Both paths are broadcast as "U".
     */
    public void updateTransactionContext(HiberRequest req) throws B2BException  {
        String der_key = deriveKey(req.getHiberKey());
        Element el = null;

        CacheManager cm = getManager(mInstanceName);
        Cache cache = cm.getCache(mInstanceName + "bc_hiberentry_" + HibernateCacheFactory.getInstance(null).getSessionID());
        if (cache != null) {
            try {
            	TransactionContext ctxt = req.getTransactionContext();

				if (ctxt != null) {
					if (HibernateCacheFactory.isHibernateBinFileMode(ctxt.getProtocolName())) {

						HibernateTransEntry entry = null;
						entry = new HibernateTransEntry();
						entry.setHibernateID(der_key);
						if (req.getExpiration() != null) {
							entry.setExpiryTime(new Long(req.getExpiration().longValue() / 1000));
						}
						entry.setProtocolname(req.getTransactionContext().getProtocolName());
						entry.setStatus(0);
						entry.setMessage(ctxt);


						HibernateUtils.writeBinIntoFile(entry);
                    }
                    else {
						el = new Element(der_key, ctxt);
						cache.put(el);
                    }

					if (HibernateCacheFactory.isHibernateBinFileMode(ctxt.getProtocolName())) {
						sendEntryNotification(der_key, "U", null);
					} else {
						sendEntryNotification(der_key, "U", ctxt);
                    }
				}
            }
            catch(Exception e) {
        		throw new RuntimeException("Failed to update transaction context in storage partition", e);
            }
        }

    }

    /**
     * Skips sending when no RV transport exists or when the mode is "ehcache". The message holds
     * the origin engine, the partition header, the key, the status, the optional expiry, and the
     * serialised entry with its message detached. The message is put back afterwards, so the
     * caller's object is unchanged. A null val serialises as a null object.
     */
    private void sendContextNotification(String hiber_key, String status, HibernateTransEntry val) throws B2BException {
		if (mRVTransport == null) {
			return;
		}
		if("ehcache".equals(HibernateCacheFactory.sDistHibernateMode)) {
			return;
		}
        TibrvMsg msg = new TibrvMsg();
        try {
            msg.add(AE_ORIGIN_FLD, System.getProperty("bc.enginename"));
            msg.add(AE_HDR_FLD, "bc_hibercontext_");
            msg.add(AE_HIBERKEY_FLD, hiber_key);
            msg.add(AE_STATUS_FLD, status);
            if (val != null) {
				msg.add(AE_EXPIRY_FLD, val.getExpiryTime());
			}
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Object ctxt = null;
            if(val != null){
	            ctxt = val.getMessage();
	            val.removeMessage();
            }
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(val); //val is HibernateTransEntry and its message ctxt has been removed
            oos.close();
            bos.close();
            if(val != null && ctxt != null)
            	val.setMessage(ctxt);//reset it after write into bin on memory
            msg.add(AE_CONTEXT_FLD, bos.toByteArray());
            msg.setSendSubject(rvSubj);
			mRVTransport.send(msg);
        }
        catch (Exception e) {
			throw new B2BException("Error sending notification for synchronizing hiber cache:" + hiber_key + " context: " + "bc_hibercontext_", e); //$NON-NLS-1$
		}
	}
    
    /**
     * The payload is added only for a non-null context, which happens outside bin file mode;
     * delete and bin file notifications carry just the header, status and key.
     */
    private void sendEntryNotification(String hiber_key, String status, TransactionContext val) throws B2BException {
		if (mRVTransport == null) {
			return;
		}	
		if("ehcache".equals(HibernateCacheFactory.sDistHibernateMode)) {
			return;
		}
        TibrvMsg msg = new TibrvMsg();
        try {
            msg.add(AE_ORIGIN_FLD, System.getProperty("bc.enginename"));
            msg.add(AE_HDR_FLD, "bc_hiberentry_");
            msg.add(AE_STATUS_FLD, status);
            msg.add(AE_HIBERKEY_FLD, hiber_key);
            if (val != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(val);
				oos.close();
				bos.close();
            	msg.add(AE_CONTEXT_FLD, bos.toByteArray());
			}
            msg.setSendSubject(rvSubj);
			mRVTransport.send(msg);
        }
        catch (Exception e) {
			throw new B2BException("Error sending notification for synchronizing hiber cache:" + hiber_key + " entry: " + "bc_hiberentry_", e); //$NON-NLS-1$
		}
	}

    /**
     * The header value is the expiry field name, which the receiver matches to choose the
     * expiry-only branch.
     */
    private void sendExpiryNotification(String hiber_key, Long expiryValue) throws B2BException {
		if (mRVTransport == null)
		{
			return;
		}	
		if("ehcache".equals(HibernateCacheFactory.sDistHibernateMode)) {
			return;
		}
        TibrvMsg msg = new TibrvMsg();
		try {
            msg.add(AE_ORIGIN_FLD, System.getProperty("bc.enginename"));
			msg.add(AE_HDR_FLD, AE_EXPIRY_FLD);
			msg.add(AE_HIBERKEY_FLD, hiber_key);
			msg.add(AE_EXPIRY_FLD, expiryValue);
	        msg.setSendSubject(rvSubj);
			mRVTransport.send(msg);
		}
		catch (Exception e) {
			throw new B2BException("Error sending notification for synchronizing hiber cache:" + hiber_key + " for expiry " , e);
		}
	}
    
	public Vector retrieveEntryList(Criteria criteria, Vector selectColumnNames,
			                        Long startIndex, int numRows)
			                        throws B2BException {
			return null;			
	}
	
    public Long deleteSessionEntries(Criteria criteria)
                                          throws B2BException {
        return null;
    }
  
	/**
	 * Accepts a serialised byte array, an InputStream, or a ready TransactionContext, which is
	 * returned as is. The stream is closed after reading, including one that the caller passed in.
	 * A null message returns null.
	 */
	protected TransactionContext createContext(Object msg)  throws Exception{
		if (msg == null) {
			return null;
		}
		
		TransactionContext ctx = null;
		InputStream bis = null;
		if (msg instanceof byte[])
		{
			bis = new ByteArrayInputStream((byte[]) msg);
		}
		else if (msg instanceof InputStream)
		{
		    bis = (InputStream) msg;
		}
		else if (msg instanceof TransactionContext)
		{
			ctx = (TransactionContext)msg;
			return ctx;
		}
		ObjectInputStream  ois = new ObjectInputStream(bis);
		ctx = (TransactionContext)ois.readObject();
		bis.close();
		ois.close();	 
		return ctx;
    }  
    
    /**
     * Listens on the given subject through the Tibrv default queue, so run must keep dispatching
     * that queue for callbacks to happen. The thread is a daemon and does not hold the JVM open.
     */
    class HiberReceiver extends Thread implements TibrvMsgCallback
	 {
		 private TibrvQueue  queue;
		 private TibrvListener listener; 
		 IHibernateAccess store;

		 public HiberReceiver(TibrvRvdTransport rvdTransport, String listenSubject, 
		                      IHibernateAccess store) throws TibrvException
		 {
			 this.setDaemon(true);
			 queue = Tibrv.defaultQueue();
			 listener = new TibrvListener(queue, this, rvdTransport, listenSubject, null);
			 this.store = store;
		 }
		 
		 /**
		  * Drops messages without an origin and those sent by this engine, which keeps a sender
		  * from reapplying its own change. A missing status means "C". The header picks the
		  * partition: context entries, entry messages, or an expiry change; any other header is
		  * ignored.
		  */
		 private void processInboundMessage(TibrvMsg msg) throws TibrvException, B2BException {
			 String origEngine = (String)msg.get(AE_ORIGIN_FLD);
			 if (origEngine == null) {
				 return;
			 }
			 if (System.getProperty("bc.enginename").equals(origEngine)) {
				 return;
			 }
			 String contextInfoID = (String)msg.get(AE_HDR_FLD);
			 if (contextInfoID == null) {
				 return;
			 }
			 
			 String status = (String)msg.get(AE_STATUS_FLD);
			 if (status == null)
			 {
				 status = "C";
			 }
			 
			 String hiber_key = (String)msg.get(AE_HIBERKEY_FLD);
			 Long expiry = (Long)msg.get(AE_EXPIRY_FLD);
			 	

		        Element el = null;
		        CacheManager cm = getManager(mInstanceName);

			 if (contextInfoID.equals("bc_hibercontext_")) {
				 Cache cache = cm.getCache(mInstanceName + "bc_hibercontext_" + HibernateCacheFactory.getInstance(null).getSessionID());
				 if (cache != null) {
					try {
					    String der_key = hiber_key;
					    if( ! "D".equals(status)) // created or updated
					    {
						// For "C" and "U" the payload must be present; the deserialised entry
						// replaces the local element.
						byte[] b = (byte[])msg.get(AE_CONTEXT_FLD);
						
						// only the classes that sendContextNotification writes: the entry and its field values
						ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(b)) {
							// Rejects any class outside CONTEXT_CLASSES before it is loaded, so a
							// payload holding anything other than the entry and its field values
							// fails with InvalidClassException.
							protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
								if (!CONTEXT_CLASSES.contains(desc.getName()))
									throw new InvalidClassException(desc.getName(), "Unexpected class in hibernation context");
								return super.resolveClass(desc);
							}

							// Proxy classes never appear in the payload that
							// sendContextNotification writes, so any proxy descriptor fails the
							// read.
							protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
								throw new InvalidClassException("Unexpected proxy class in hibernation context");
							}
						};
						HibernateTransEntry entry = (HibernateTransEntry)is.readObject();
						el = new Element(der_key, entry);
						el.setEternal(true);
						if (expiry != null) {
							el.setTimeToLive(expiry.intValue());
						}
						cache.put(el);
					    }
					    else
					    {
					        cache.remove(der_key);
					    }
					}
					catch(Exception e) {
					        throw new RuntimeException("Failed to remove Cache Node from storage partition", e);
					}
				 }
			 }
			 else if(contextInfoID.equals("bc_hiberentry_"))
			 {
					Cache cache = cm.getCache(mInstanceName + "bc_hiberentry_" + HibernateCacheFactory.getInstance(null).getSessionID());
				 if (cache != null) {
					try {
						String der_key = hiber_key;
				        if(!"D".equals(status))
						{
					           TransactionContext ctxt = null;
							byte[] b = (byte[])msg.get(AE_CONTEXT_FLD);
				                // In bin file mode the payload is ignored and the message is read
				                // from the bin file under the same key, so both engines must see
				                // the same bin file location.
				                if (HibernateCacheFactory.isHibernateBinFileMode()) {
					           HibernateTransEntry entry = new HibernateTransEntry();
					           entry.setHibernateID(hiber_key);
					           entry.setExpiryTime(expiry);
					           entry.setStatus(0);
					           HibernateUtils.getHiberBinMessage(entry, hiber_key);
						        ctxt = createContext(entry.getMessage());
					            }
					            else {	
							ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(b));
						    	    ctxt = (TransactionContext)is.readObject();
					            }
						cache.put(new Element(der_key, ctxt));
						}
						else
						{
							// A delete also removes the local bin file in bin file mode, matching
							// removeHibernateInfo on the sender.
							cache.remove(der_key);
					            if(HibernateCacheFactory.isHibernateBinFileMode()){
	                            HibernateUtils.removeBinFile(der_key);
					            }
						}
					}
					catch(Exception e) {
						throw new RuntimeException("Failed to synchronize cache partitions", e);
					}         
				 }
			 }
			 else if (contextInfoID.equals(AE_EXPIRY_FLD))
			 {
				 // An expiry message without an expiry value changes nothing.
				 if (expiry == null) {
					return;
				}
				 Cache cache = cm.getCache(mInstanceName + "bc_hibercontext_" + HibernateCacheFactory.getInstance(null).getSessionID());
				 if (cache != null) {
					try {
						    String der_key = hiber_key;
					        el = cache.get(der_key);
					        el.setTimeToLive(expiry.intValue());
					        el.setEternal(true);
					        cache.put(el);				
					}
					catch(Exception e) {
						throw new RuntimeException("Failed to extend expiry time in the context partition", e);
					}          
				 }
			 }
		 }

		/**
		 * Blocks on the default queue forever. Errors are printed and the loop goes on, so one
		 * failed dispatch does not stop the receiver.
		 */
		public void run() {
			while (true) {
		    	try	{
					queue.dispatch();
				}
				catch (TibrvException e) {
					e.printStackTrace();
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
		    }
		}
		
		/**
		 * Certified listeners with explicit confirmation are confirmed before the message is
		 * processed; if confirmation fails, the message is dropped. Processing errors are printed,
		 * not rethrown, so the dispatch thread keeps running.
		 */
		public void onMsg(TibrvListener listener, TibrvMsg msg) {
	    	if ( (Object) listener instanceof TibrvCmListener &&
	    			((TibrvCmListener) (Object) listener).isExplicitConfirm()) {
		    	try	{
					((TibrvCmListener) (Object) listener).confirmMsg(msg);
				}
				catch (TibrvException e) {
					e.printStackTrace();
					return;
				}
	    	}
	    	try	{
				processInboundMessage(msg);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
	    }
	 }
	
    /**
     * In "ehcache" mode this only logs, leaving the transport null, which makes every send method
     * a no-op. Otherwise the bc.hibernation.intercomp.service and daemon properties, when
     * non-empty, override the arguments. The transport, subject and receiver thread are set up
     * together.
     */
    public void createRVReceiver(String service, String network, String daemon,
	                             String listenSubject, BCTrace trace) throws TibrvException {
		if("ehcache".equals(HibernateCacheFactory.sDistHibernateMode)) {
			trace.info("Ehcache Distribution Mode is enabled. Caching Distribution with RV is disabled");
			return;
		}
		else
		{
			trace.info("Ehcache Distribution Mode is disabled. Caching Distribution with RV is enabled");
		}
		String serv = System.getProperty("bc.hibernation.intercomp.service");
		if (serv == null || serv.length() <= 0)
		{
			serv = service;
		}
		String dae = System.getProperty("bc.hibernation.intercomp.daemon");
		if (dae == null || dae.length() <= 0)
		{
			dae = daemon;
		}
		TibrvRvdTransport rvd = new TibrvRvdTransport(serv, network, dae, 
			"RV_LICENSE_TICKET_PLACEHOLDER");
		mRVTransport = rvd;
		rvSubj = listenSubject;
		mReceiveResponse = new HiberReceiver(rvd, listenSubject, this);
		mReceiveResponse.start();
	} 
    
    /**
     * Periodic report thread: after each sleep it appends each cache's disk and memory store
     * sizes, plus any statistics, to the ".stats" file and to the log.
     */
    private class HibernateEhCacheStats extends Thread {
    	String name;
    	HibernateEHCacheStore store;
    	BCTrace logger;
    	FileWriter writer;
    	long interval;
    	
    	HibernateEhCacheStats(String n, HibernateEHCacheStore st, BCTrace log, long interval) {
    		this.name = n;
    		this.store = st;
    		this.logger = log;
    		this.interval = interval;
    	}
    	
    	/**
    	 * Each line goes both to the report file, stamped with sDateFormatter, and to the logger;
    	 * a write failure on the file still lets the log line through.
    	 */
    	private void trace(String info) {
    		try {
    			writer.write(new StringBuffer("[").append(sDateFormatter.format(new Date())).append(" (INFO)]  ").append(info).append("\r\n").toString());
    		}	
    		catch (IOException e) {}
    		logger.info(info);
    	}
    	
    	public void run() {
    		for (;;) {
    			try {
    				// Thread.sleep takes milliseconds, so the interval must be in milliseconds
    				// here.
    				Thread.sleep(interval);        
    				try {
    					// Opened in append mode, so each run adds to the same report file rather
    					// than replacing it.
    					writer = new FileWriter(store.getStoreFilePathPrefix() + ".stats", true);
    				}	
    				catch (IOException e) {
    					logger.trace(BCTraceLevel.ERROR, "Failed to report output for ehcache cache store optimization: aborted", e);
    				}
    				trace("Optimizing ehcache hibernation node cache store... STARTED"); //$NON-NLS-1$
    				
    				CacheManager cm = getManager(name);
    				
    				String[] cacheNames = cm.getCacheNames();
    				int len = cacheNames.length;
    				if (cacheNames != null && len > 0) {	
    					for (int i = 0; i < len; i++)   {
    						Cache c1 = cm.getCache(cacheNames[i]);
    						Statistics stats = c1.getStatistics();
    						
    				        try {
				        	    long elapsed = System.currentTimeMillis();
				        	    elapsed = System.currentTimeMillis() - elapsed;

				        	    long memstoresize = c1.getMemoryStoreSize();
				        	    long diskstoresize = c1.getDiskStoreSize();
				        	    trace(new StringBuffer().append(" +++     ... " + cacheNames[i]).append(": Disk Store Size: " + diskstoresize).toString()); 
				        	    trace(new StringBuffer().append(" +++     ... " + cacheNames[i]).append(": Memory Store Size: " + memstoresize).toString()); 
				        	    if(stats != null)
				        	    trace(new StringBuffer().append(" +++     ... ").append(stats.toString()).toString());
				        	}
    				        catch (Exception e) {
    				        	logger.trace(BCTraceLevel.ERROR, "Failed to get statistics for cache storage: ", e);
    				        }
    					}
    					
    				}

    				trace("Optimizing ehcache hibernation node cache store... DONE"); //$NON-NLS-1$
    				if (interval >  0) {
    					// Converts milliseconds to minutes for the message; 3,600,000 prints as
    					// "60" and 90,000 as "1.5".
    					String next = sDecFormatter.format(((double)interval)/60000);
    					trace("Ehcache hibernation node cache store optimization completed. Next optimization expected in " + next + " mins."); //$NON-NLS-1$
    				}
    				try {
    					if (writer != null) {
    						writer.close();     					    
    					}
    				}	
    				catch (IOException e) {
    					logger.trace(BCTraceLevel.ERROR, "Failed to close report output for ehcache hibernation node cache store optimization: aborted", e);
    				}
    				// An interval of 0 gives a single report, after which the thread ends; any
    				// exception in a pass is swallowed and the next pass starts.
    				if (interval == 0) {
    					break;	
    				}
    			}
    			catch (Exception e) {
    			}
    		}
    	}
    }
}

package com.tibco.ax.fw.xml5;

import com.tibco.ax.fw.util.SystemPropertyUtil;

import java.io.PrintStream;

/**
 * A cache for Java objects holding compiled Validator objects, so
 * that they can be re-used.
 */
public class ValidatorCache {

    // default maximum size of the cache
    private final static int DEFAULT_CACHE_SIZE = 20;
    /**
     * Maximum number of entries in the cache.
     */
    public static final String PROP_SCHEMACACHE_MAX_ENTRIES = "bc.schemaCache.maxEntries";

    // default number of time units between cleanups (24 units of 1 hour)
    private final static int DEFAULT_CLEANUP_WAIT = 24;

    /**
     * Default unit is 3,600,000 ms (one hour), so the default wait of 24 units flushes roughly
     * once a day. initInstance may overwrite this once from a system property.
     */
    private static int sCleanupWaitUnit = 60 * 60 * 1000; // 1 hr
    /**
     * The number of time units to wait before flushing the cache.
     */
    public static final String PROP_SCHEMACACHE_CLEANUP_WAIT = "bc.schemaCache.cleanupWait";

    /**
     * The size of the time unit (in milliseconds) to wait before flushing the
     * cache.
     */
    public static final String PROP_SCHEMACACHE_CLEANUP_WAIT_UNIT = "bc.schemaCache.cleanupWaitUnit";

    /**
     * The _one_ instance of this class.
     */
    protected static ValidatorCache mCache = null;

    /**
     * Some diags.
     */
    protected static boolean verbose = false;

    /**
     * Crude implementation of list.
     */
    private Entry[] mList = null;

    /**
     * Current size of list.
     */
    private int mCurrSize = 0;

    /**
     * The time stamp of the last cache cleanup (ms since 1970).
     */
    private long mLastCleanupTime;

    /**
     * number of units to wait before cleanup.
     */
    private int mUnitsBeforeCleanup;

    /**
     * Attempts to lookup a Java object for a Validator, searching by some
     * arbitrary key.
     *
     * @param validatorURI the key value to lookup.
     * @return the cached Java value object.
     */
    public static synchronized Object lookup(String validatorURI) {
        // Builds the single instance on first use. All callers are static synchronized, so
        // creation and every access run under the class lock.
        initInstance();

        if (validatorURI == null) {
            return null;
        }

        return mCache.get(validatorURI);
    }

    /**
     * Store a Java object, with its associated key.
     *
     * @param validatorURI the key value to associate.
     * @param value the value to store.
     */
    public static synchronized void set(String validatorURI, Object value) {
        initInstance();

        // Null keys are dropped without storing anything. This keeps every stored key non-null,
        // which get relies on when it calls equals on it.
        if (validatorURI != null) {
            mCache.put(validatorURI, value);
        }
    }

    /**
     * Lists cache contents.
     */
    public static synchronized void list() {
        list(System.out);
    }

    public static synchronized void list(PrintStream os) {
        if (mCache != null) {
            mCache.listContent(os);
        }
    }

    /**
     * Clears the cache.
     */
    public static synchronized void freeCache() {
        if (mCache != null) {
            if (verbose) {
                System.out.println("DEBUG: Cleaning up validator cache");
            }

            // Only the size is reset. Old entries stay in the array until later puts overwrite
            // them.
            mCache.mLastCleanupTime = System.currentTimeMillis();
            mCache.mCurrSize = 0;
        }
    }

    /**
     * Inits _the_ instance of the schema cache.
     */
    private static void initInstance() {
        if (mCache == null) {
            // Properties are read only when the instance is first built. Changing them later has
            // no effect on the running cache.
            int maxEntries = SystemPropertyUtil.getPropertyAsPositiveInteger(PROP_SCHEMACACHE_MAX_ENTRIES, DEFAULT_CACHE_SIZE);
            int unitsBeforeCleanup = SystemPropertyUtil.getPropertyAsPositiveInteger(PROP_SCHEMACACHE_CLEANUP_WAIT, DEFAULT_CLEANUP_WAIT);
            sCleanupWaitUnit = SystemPropertyUtil.getPropertyAsPositiveInteger(PROP_SCHEMACACHE_CLEANUP_WAIT_UNIT, sCleanupWaitUnit);

            mCache = new ValidatorCache(maxEntries, unitsBeforeCleanup);
        }
    }

    /**
     * Constructor. All subsequent allocations are done here.
     *
     * @param maxListSize maximum number of entries the cache can hold.
     * @param unitsBeforeCleanup time to wait before cleaning up.
     */
    private ValidatorCache(int maxListSize, int unitsBeforeCleanup) {
        if (verbose) {
            System.out.println("DEBUG: Creating validator cache of size=" + maxListSize +
                "  unitsBeforeCleanup=" + unitsBeforeCleanup+ "  unit is " + sCleanupWaitUnit + " milli-seconds");
        }

        mList = new Entry[maxListSize];
        mLastCleanupTime = System.currentTimeMillis();
        mUnitsBeforeCleanup = unitsBeforeCleanup;
    }

    /**
     * Attempts to lookup a Java object for a java class, searching by some
     * arbitrary key.
     *
     * @param key the key value to lookup.
     * @return the cached Java value object.
     */
    private Object get(String key) {
        // Any get may flush the whole cache first, so a key stored earlier can miss once the wait
        // has elapsed.
        cleanupCacheIfNeeded();

        for (int i = 0; i < mCurrSize; i++) {
            if (mList[i].getKey().equals(key)) {
                Entry result = mList[i];

                // Move-to-front: shifts slots 0..i-1 right by one and puts the hit at slot 0, so
                // the list stays most-recently-used first. Example: [A,B,C], get C gives [C,A,B].
                if (i > 0) {
                    System.arraycopy(mList, 0, mList, 1, i);
                    mList[0] = result;
                }

                return result.getValue();
            }
        }

        return null;
    }

    /**
     * puts an entry at the front of the cache, dropping the last entry
     * when the cache is full.
     *
     * @param key the key to the entry.
     * @param value the object value to store.
     */
    private void put(String key, Object value) {
        // An existing entry with the same key is not removed. get finds the newer one first,
        // because it sits nearer the front.
        cleanupCacheIfNeeded();

        if (mCurrSize > 0) {
            // When full, the last (least recently used) slot is dropped before the shift, so the
            // copy never runs past the array end. Example: capacity 3, [A,B,C], put D gives
            // [D,A,B].
            if (mCurrSize == mList.length) {
                mCurrSize--;
            }

            System.arraycopy(mList, 0, mList, 1, mCurrSize);
        }

        mCurrSize++;
        mList[0] = new Entry(key, value);
    }

    /**
     * Cleans up cache if there are enough unitsBeforeCleanup.
     */
    private void cleanupCacheIfNeeded() {
        long cur = System.currentTimeMillis();

        if (verbose) {
            System.out.println("DEBUG: Millis seconds since last cleanup=" + (cur - mLastCleanupTime));
        }

        // Integer division counts whole elapsed units. With a 1-hour unit and a wait of 24, 23h59m
        // gives 23 and no flush. A wait of 0 flushes on every access.
        if ((mUnitsBeforeCleanup == 0) ||
                (((cur - mLastCleanupTime) / sCleanupWaitUnit) >= mUnitsBeforeCleanup)) {
            freeCache();
        }
    }

    /**
     * Lists the contents of the cache.
     *
     * @param os the stream to list to.
     */
    private void listContent(PrintStream os) {
        os.println("DEBUG: ***********\nCache follows:");

        os.println("DEBUG: Current size: " + mCurrSize + ", max size " + mList.length);

        for (int i = 0; i < mCurrSize; i++) {
            os.println("DEBUG: Entry " + i + ", key: " + mList[i].getKey() + ", value: " +
                mList[i].getValue());
        }

        os.println("DEBUG: ***********");
    }

    /**
     * The 'entries' for this object.
     */
    class Entry {
        // some arbitrary key value
        private String mKey;

        // the java object value of this entry.
        private Object mValue;

        Entry(String key, Object value) {
            mKey = key;
            mValue = value;
        }

        String getKey() {
            return mKey;
        }

        Object getValue() {
            return mValue;
        }
    }
}

/*
 * Stores and reads hibernated transaction entries in a database through the inherited DbAccess
 * machinery, keyed by a HIBERKEY column, with each entry's binary message kept in a separate bin
 * table reached by a bin index. One of the init methods must run first: it registers the class
 * with DbAccessFactory under "Hibernate", which getInstance then reads back, and it fills the
 * static per-protocol override map and the database-version flag. Public methods either build a
 * partial HibernateTransEntry and pass it to a private insert, update or delete helper, or query
 * through the inherited retrieve methods. Every key is passed through deriveKey before it reaches
 * a query. The three private write helpers retry up to DBUPDATE_MAXRETRY times when the error
 * chain looks like a deadlock, sleeping a random one to four seconds between attempts.
 */
package com.tibco.ax.fw.runtime.hibernation;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.BCBinInputStream;
import com.tibco.ax.fw.db.BCBinZipInputStream;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccess;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.JDBCUtil;
import com.tibco.ax.fw.db.TransactionEntry;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.DBConnectionPoolManager;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Gatekeeper implementation that will broker a hibernate request to the hibernate store
 * (presently a db).
 *
 */
public class HibernateAccessImpl extends DbAccess implements IHibernateAccess, IHiberConstants{

    /**
     * Total number of attempts per write, counting the first: retry runs from 0 to 4, so a
     * persistent deadlock is attempted five times before the last exception is thrown.
     */
    public static final int DBUPDATE_MAXRETRY = 5;
    /**
     * Keys up to this length are stored as given; longer ones are replaced by a hash in deriveKey.
     */
    private static final int HIBERKEY_MAXLENGTH = 255;
    /**
     * Read from the system properties in the constructor; only the value "true", ignoring case,
     * turns on bin compression.
     */
    private static final String PROP_COMPRESS_BIN = "bc.hibernate.compressBin";
    /**
     * Serves both as a system property in the constructor and as a key prefix: the prefix plus "."
     * plus a protocol name forms a per-protocol override in sProtocolDefOverrides.
     */
    private static final String PROP_NO_DELETE_AND_INSERT_ON_BIN_UPDATE = "bc.hibernate.noDeleteAndInsertOnBinUpdate";
    /**
     * When "true", getBinMessage hands back a stream still attached to the open connection instead
     * of reading the whole blob into memory.
     */
    private static final String PROP_USE_JDBC_STREAM = "bc.hibernate.useJDBCBinaryStream";
    /**
     * Static and written by either init method; it stays false if init fails or never runs, and
     * wantUpdateBinQueryBreakUp returns it.
     */
    private static boolean oracle11GR2 = false;

    // used to store property overrides for delete-and-insert on bin update
    static private Map<String, Object> sProtocolDefOverrides = new HashMap<String, Object>();
    /**
     * Per-instance copy of the PROP_USE_JDBC_STREAM setting, fixed in the constructor.
     */
    private boolean mJDBCStream = false;

    /**
     * Initialises from the repository returned by RuntimeBootstrap; apart from where the
     * repository comes from, it does the same work as init(IRepository). Failures after
     * registration are only logged, so the class stays registered with default overrides and the
     * flag left false.
     */
    public static void init() throws B2BException {
        DbAccessFactory.registerDbAccessImpl("Hibernate", HibernateAccessImpl.class.getName(), HIBERNATE_INFO_PARAMS, null,
                                               HibernateTransEntry.class.getName());
        // Default override for one protocol: the stored value true means "no delete and insert",
        // so doDeleteAndInsertOnBinUpdate returns false for that protocol unless a server property
        // below replaces it.
        sProtocolDefOverrides.put(PROP_NO_DELETE_AND_INSERT_ON_BIN_UPDATE+".RosettaNet", new Boolean(true));
        Connection conn = null;
        try {
        	IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
        	
        	// check custom overrides for certain protocols
    		Map props = repo.getSystemStore().getServerInfo().getBcProperties().getProperties();
      		// Every key is cast to String; a key of any other type throws, lands in the catch
      		// below, and skips the version detection that follows.
      		for (Object prop: props.keySet()){
    			String key = (String) prop;
      			// Any server property that starts with the prefix is copied with its boolean
      			// value, defaulting to true; a later copy of the same key overwrites the default
      			// put above.
      			if (key.startsWith(PROP_NO_DELETE_AND_INSERT_ON_BIN_UPDATE)) {
      				sProtocolDefOverrides.put(key, new Boolean(PropertyUtil.sGetBCPropertyAsBoolean(key, true)));
      			}
    		}
    		
            IJdbcInfo info = repo.getSystemStore().getServerInfo().getMonAndLog()
                    .getRuntime().getJdbcInfo();

            // Opens a separate connection that is used only to read database metadata and is
            // closed in the finally block.
            conn =
            	      DBConnectionPoolManager.createConnection (
            	        info.getJdbcDriver(), info.getJdbcUrl(),
            	        info.getUsername(), info.getPasswordAsString());
        	
        	
        	DatabaseMetaData meta = conn.getMetaData();
        	String pname = meta.getDatabaseProductName();
        	String pv = meta.getDatabaseProductVersion();
			int v1 = meta.getDatabaseMajorVersion();
			int v2 = meta.getDatabaseMinorVersion(); 
			
			// 11 R2? -> need to be nice on long INSERT $strings
			oracle11GR2 = "oracle".indexOf(pname.toLowerCase()) >= 0 && v1 == 11 && v2 ==2;
        	
			TracerFactory.dft().debug("Db version reported: " + v1 + "." + v2 + "; db product: " + pname + " / " + pv);
			TracerFactory.dft().debug("Oracle 11 r2 runtime was " + (oracle11GR2 ? "" : "not ") + "found...");
        }catch(Exception ignore) {
        	TracerFactory.dft().error("Error during hibernation init: " + ignore.getMessage());
        	TracerFactory.dft().error(ignore);
        } finally {
            // Close failures are swallowed so that cleanup never hides the outcome of init.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignore) {
                }
            }
        }
    }

    /**
     * Same steps as init() but takes the repository from the caller, so it works without a
     * bootstrapped runtime.
     */
    public static void init(IRepository repo) throws B2BException {
        DbAccessFactory.registerDbAccessImpl("Hibernate", HibernateAccessImpl.class.getName(), HIBERNATE_INFO_PARAMS, null,
                                               HibernateTransEntry.class.getName());
        sProtocolDefOverrides.put(PROP_NO_DELETE_AND_INSERT_ON_BIN_UPDATE+".RosettaNet", new Boolean(true));
        Connection conn = null;
        try {
        	// check custom overrides for certain protocols
    		Map props = repo.getSystemStore().getServerInfo().getBcProperties().getProperties();
      		for (Object prop: props.keySet()){
    			String key = (String) prop;
      			if (key.startsWith(PROP_NO_DELETE_AND_INSERT_ON_BIN_UPDATE)) {
      				sProtocolDefOverrides.put(key, new Boolean(PropertyUtil.sGetBCPropertyAsBoolean(key, true)));
      			}
    		}
    		
            IJdbcInfo info = repo.getSystemStore().getServerInfo().getMonAndLog()
                    .getRuntime().getJdbcInfo();

            conn =
            	      DBConnectionPoolManager.createConnection (
            	        info.getJdbcDriver(), info.getJdbcUrl(),
            	        info.getUsername(), info.getPasswordAsString());
        	
        	
        	DatabaseMetaData meta = conn.getMetaData();
        	String pname = meta.getDatabaseProductName();
        	String pv = meta.getDatabaseProductVersion();
			int v1 = meta.getDatabaseMajorVersion();
			int v2 = meta.getDatabaseMinorVersion(); 
			
        	// 11 R2? -> need to be nice on long INSERT $strings
        	oracle11GR2 = "oracle".indexOf(pname.toLowerCase()) >= 0 && v1 == 11 && v2 ==2;
        	
			TracerFactory.dft().debug("Db version reported: " + v1 + "." + v2 + "; db product: " + pname + " / " + pv);
			TracerFactory.dft().debug("Oracle 11 r2 runtime was " + (oracle11GR2 ? "" : "not ") + "found...");
        }catch(Exception ignore) {
        	TracerFactory.dft().error("Error during hibernation init: " + ignore.getMessage());
        	TracerFactory.dft().error(ignore);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignore) {
                }
            }
        }
    }

    /**
     * Reads three JVM system properties once per instance. Compression and JDBC streaming default
     * to off. Delete-and-insert on bin update defaults to on and is turned off only when the "no
     * delete" property equals "true".
     */
    public HibernateAccessImpl(IJdbcInfo jdbcInfo) {
        super("Hibernate", jdbcInfo,  DEFAULT_TRANSCONTEXT_CLASSNAME,
              HibernateTransEntry.class.getName());

        setCompressBinMessage(StringUtils.equalsIgnoreCase(System.getProperty(PROP_COMPRESS_BIN, "false"), "true"));
        setDeleteAndInsertOnBinUpdate(!StringUtils.equalsIgnoreCase(System.getProperty(PROP_NO_DELETE_AND_INSERT_ON_BIN_UPDATE, "false"), "true"));
        mJDBCStream = StringUtils.equalsIgnoreCase(System.getProperty(PROP_USE_JDBC_STREAM, "false"), "true");
    }

    /**
     * Returns the handle registered by init under "Hibernate", cast to this class.
     */
    public static IHibernateAccess getInstance() {
        return (HibernateAccessImpl) DbAccessFactory.getDbAccessHandle("Hibernate");
    }

    /**
     * Replaces the entry's ID with the derived key before inserting. When the key was hashed, the
     * original ID is also kept on the entry so the long form is not lost.
     */
    public void storeHibernateInfo(HibernateTransEntry transEntry) throws B2BException {
        try {
        	// Must be non-null, because deriveKey calls length() on it.
        	String id = transEntry.getHibernateID();
            String hid = deriveKey(id);
            transEntry.setHibernateID(hid);
            if (!id.equals(hid)) {
            	// store orig id
            	transEntry.setOrigHibernateID(id);
            }
            insertHiberDBEntry(transEntry);
        } catch (B2BException e) {
            throw new B2BException("Error storing Hibernate info", e);
        }
    }

    /**
     * Looks up the single entry for the derived key, using the first element if several match. It
     * throws when nothing matches, so callers never receive null for a missing key. The binary
     * message is loaded only when asked for, since that needs a second query on the bin table.
     */
    public HibernateTransEntry retrieveHibernateInfo(String hibernateID, boolean bWithMessage)
    	throws B2BException {
        Condition condition = new Condition("HIBERKEY", 0, deriveKey(hibernateID));
        Criteria criteria = new Criteria(condition);
        HibernateTransEntry transEntry = null;
        try {
            Vector resultSet = retrieveTransactionEntry(criteria);
            if((resultSet == null) || (resultSet.size() == 0)) {
                throw new B2BException("No hibernation data exists for key: " + hibernateID);
            }
            transEntry = (HibernateTransEntry) resultSet.firstElement();
        } catch (Exception e) {
            throw new B2BException("Error retrieving Hibernation transaction entry", e);
        }

        try {
            if (bWithMessage) {
                getBinMessage(transEntry);
            }
            return transEntry;
        } catch (Exception e) {
            throw new B2BException("Error retrieving Hibernation transaction binary message", e);
        }
    }

    public void removeHibernateInfo(String hibernateID) throws B2BException {
            deleteHiberDBEntry(hibernateID);
    }

    /**
     * The key is derived here and again inside retrieveHibernateInfo. Deriving twice gives the
     * same result, because a hashed key is 28 Base64 characters, well under the 255 limit. The
     * response carries the caller's original ID rather than the derived one.
     */
    public HiberResponse checkStatus(String hibernateID) throws B2BException {
        HiberResponse hrs = null;
        HibernateTransEntry transEntry = retrieveHibernateInfo(deriveKey(hibernateID), false);
        if (transEntry != null) {
            int stat = transEntry.getStatus();
            hrs = new HiberResponse(new HiberRequest(hibernateID), stat, transEntry.getProtocolName());
            hrs.setExpiration(transEntry.getExpiryTime());
        }
        return hrs;
    }

    /**
     * Builds an entry with only the status set, so updateColumns receives just that value to
     * write. The bin update policy comes from the instance default, not from any protocol
     * override.
     */
    public void updateStatus(String hibernateID, int status) throws B2BException {
        HibernateTransEntry transEntry = null;
        try {
          transEntry = new HibernateTransEntry();
          transEntry.setStatus(status);
        } catch (B2BException e) {
            throw new B2BException("Error creating Hibernate transaction entry.", e);
        }

        updateHiberDBColumns(hibernateID, transEntry);
    }

    /**
     * Along with the new expiry time, the status is also reset to 0.
     */
    public void updateExpiration(String hibernateID, Long newexp) throws B2BException {
        HibernateTransEntry transEntry = null;
        try {
          transEntry = new HibernateTransEntry();
          transEntry.setExpiryTime(newexp);
          transEntry.setStatus(0);
        } catch (B2BException e) {
            throw new B2BException("Error creating Hibernate transaction entry.", e);
        }
        
        updateHiberDBColumns(hibernateID, transEntry);
    }

    /**
     * Starts from the inherited default and, when a transaction context exists, looks up the
     * protocol's override. The stored value means "no delete and insert", so it is negated. For
     * example, with the default entry put in init, a context whose protocol matches it gets false.
     */
    private boolean doDeleteAndInsertOnBinUpdate(HiberRequest req) {
    	boolean deleteAndInsertOnBinUpdate = mbAlwaysDeleteAndInsertOnBinUpdate;
        TransactionContext ctx = req.getTransactionContext();
        if (ctx != null && sProtocolDefOverrides.size() > 0) {
        	String prop = PROP_NO_DELETE_AND_INSERT_ON_BIN_UPDATE + "." + ctx.getProtocolName();
        	if (sProtocolDefOverrides.containsKey(prop)) {
        		deleteAndInsertOnBinUpdate = !((Boolean) sProtocolDefOverrides.get(prop)).booleanValue();
        	}
        }
        
        return deleteAndInsertOnBinUpdate;
    }
    
    /**
     * Writes only the serialized transaction context, plus the bin index when one exists and
     * delete-and-insert applies. The same policy flag is passed on so the column update follows
     * it.
     */
    public void updateTransactionContext(HiberRequest req) throws B2BException {
    	boolean deleteAndInsertOnBinUpdate = doDeleteAndInsertOnBinUpdate(req);
    	
        HibernateTransEntry transEntry = null;
        try {
          transEntry = new HibernateTransEntry();
          transEntry.setMessage(req.getTransactionContext());
   
          if (req.getBinIndex() != null && deleteAndInsertOnBinUpdate) {
          	transEntry.setBinIndex(req.getBinIndex());
          }
        } catch (B2BException e) {
            throw new B2BException("Error creating Hibernate transaction entry.", e);
        }

        updateHiberDBColumns(req.getHiberKey(), transEntry, deleteAndInsertOnBinUpdate);
    }

    /**
     * Rewrites the whole entry from the request. The expiry is absolute: a request expiration of
     * 60000 becomes the current time plus one minute. The status is reset to 0.
     */
    public void update(HiberRequest req) throws B2BException {
    	boolean deleteAndInsertOnBinUpdate = doDeleteAndInsertOnBinUpdate(req);

        HibernateTransEntry transEntry = null;
        try {
            transEntry = new HibernateTransEntry();
            // set expiration
            transEntry.setExpiryTime(new Long(req.getExpiration() + System.currentTimeMillis()));

            // Reads the protocol name directly from the transaction context, so this path needs a
            // non-null context.
            transEntry.setProtocolname(req.getTransactionContext().getProtocolName());
            transEntry.setStatus(0);
            transEntry.setMessage(req.getTransactionContext());
            
            // aux values
            transEntry.setAux1(req.getAuxValue("AUX1"));
            transEntry.setAux2(req.getAuxValue("AUX2"));
            transEntry.setAux3(req.getAuxValue("AUX3"));
            transEntry.setAux4(req.getAuxValue("AUX4"));
            transEntry.setAux5(req.getAuxValue("AUX5"));
            
            // GS details
            updateGSDetails(transEntry, req);
            
            // The bin index is passed only under delete-and-insert; otherwise it is left off the
            // entry.
            if (req.getBinIndex() != null && deleteAndInsertOnBinUpdate) {
            	transEntry.setBinIndex(req.getBinIndex());
            	
            }
        } catch (B2BException e) {
            throw new B2BException("Error during updating Hibernate transaction entry.", e);
        }

        updateHiberDBColumns(req.getHiberKey(), transEntry, deleteAndInsertOnBinUpdate);
    }
    
    // update GS related details
    private void updateGSDetails(HibernateTransEntry hte, HiberRequest req) {
    	
    	// Copies the GS fields, the audit transaction ID, the positive stream size, the aux values
    	// and the audit ID onto the entry. The aux values are set again here after update already
    	// set them.
    	TransactionContext ctxt = req.getTransactionContext();
    	
    	// return if no transaction context
    	if (ctxt == null)
        	return;
        
       hte.setGsType(ctxt.getGSType());
       hte.setGsState(ctxt.getGSState());
       hte.setSFTransID(ctxt.getGSSFID());
       if (ctxt.getAuditContext() != null)
       		hte.setUserTransID(ctxt.getAuditContext().getTransactionID());
       hte.setGsUser(ctxt.getGSUser());
       hte.setOperationID(ctxt.getOperationName());
       
       // A null or non-positive stream size is not written, so the entry keeps whatever value it
       // was built with.
       if (ctxt.getStreamSize() != null && ctxt.getStreamSize() > 0)
           hte.setStreamSize(ctxt.getStreamSize());
       
       // aux values
       hte.setAux1(req.getAuxValue("AUX1"));
       hte.setAux2(req.getAuxValue("AUX2"));
       hte.setAux3(req.getAuxValue("AUX3"));
       hte.setAux4(req.getAuxValue("AUX4"));
       hte.setAux5(req.getAuxValue("AUX5"));
       hte.setAuditID(req.getAuditID());
    }

    /**
     * Selects entries whose EXPIRATION column matches operator code 3 against the given time.
     * Failures are rethrown carrying only the original message text.
     */
    public Vector getHibernateAlerts(long expiry) throws B2BException {
        Condition condition = new Condition("EXPIRATION", 3, new Long(expiry));
        Criteria criteria = new Criteria(condition);
        try {
            return retrieveTransactionEntry(criteria);
        }
        catch(Exception e) {
            throw new B2BException("Error in retrieving hibernation alerts: " + e.getMessage());
        }
    }

    /**
     * Returns keys of up to 255 characters unchanged. A longer key becomes the Base64 form of its
     * 20-byte SHA-1 digest, 28 characters long, so it always fits the column. If hashing fails it
     * returns null.
     */
    public String deriveKey(String key){
    	
    	if (key.length() <= HIBERKEY_MAXLENGTH)
    		return key;
    	
    	try{
    		MessageDigest md = MessageDigest.getInstance("SHA-1");
    		md.update(key.getBytes());
    		return Base64.encode(md.digest());
    	}catch(Exception ignore) {
    		return null;
    	}
    }
    
    /**
     * Log performs the insert; a single retry loop covers both the first attempt and the deadlock
     * retries.
     */
    private void insertHiberDBEntry(HibernateTransEntry transEntry) throws B2BException {
    	String hibernateID = transEntry.getHibernateID();
    	B2BException rethrow = null;
		int retry = 0;
		while (retry < DBUPDATE_MAXRETRY) {
			try {
				Log(transEntry);
				if (retry > 0) {
					TracerFactory
							.dft()
							.warn(
									"Hibernation: deadlock retry [" + retry
											+ "] insert succeeded for key: "
											+ hibernateID);
				}
				return;
			} catch (B2BException e) {
				rethrow = e;
				if (containsDeadlockException(e)) {
					StringBuilder msg = new StringBuilder()
							.append(
									"Hibernation: Database deadlock occured during insert for key: ")
							.append(hibernateID).append(" - prepare to retry [")
							.append(retry + 1).append("/").append(
									DBUPDATE_MAXRETRY).append("]");
					TracerFactory.dft().warn(msg.toString());
					safeSleep4Deaklock();
				} else {
					// Pushing retry past the limit (104, then 105 after the increment) ends the
					// loop at once. Only deadlocks are retried; any other error is rethrown after
					// a single attempt.
					retry = 104;
				}
				retry++;
			}
		}
		// The loop can only end without returning after a caught exception, so rethrow always
		// holds the last failure here.
		if (rethrow != null) {
			// deadlock retry failed (or non-deadlock exc occured) -> throw exc
			throw rethrow;
		}
    }
    

    /**
     * Update request record in hibernation database
     * 
     * @param hibernateID
     * @param transEntry
     * @throws B2BException
     */
    private void updateHiberDBColumns(String hibernateID, HibernateTransEntry transEntry) throws B2BException {
    	// Uses the instance-wide policy because callers of this overload have no request to read a
    	// protocol override from.
    	updateHiberDBColumns(hibernateID, transEntry, mbAlwaysDeleteAndInsertOnBinUpdate);
    }
    
    /**
     * Update request record in hibernation database
     * 
     * @param hibernateID
     * @param transEntry
     * @param deleteAndInsertOnBinUpdate
     * @throws B2BException
     */
    private void updateHiberDBColumns(String hibernateID, HibernateTransEntry transEntry, boolean deleteAndInsertOnBinUpdate) 
        throws B2BException {
        // Derives the key again, so callers may pass either the raw or the already derived ID.
        Condition condition = new Condition("HIBERKEY", 0, deriveKey(hibernateID));
        Criteria criteria = new Criteria(condition);
        B2BException rethrow = null;
        int retry = 0;
        while (retry < DBUPDATE_MAXRETRY) {
        	// deadlock detected, retry.....
        	Long binindex = transEntry.getBinIndex(); // save binidx, is set to null in updatecolumns..
        	try {
        		updateColumns(criteria, transEntry, deleteAndInsertOnBinUpdate);
        		if (retry > 0) {
        			TracerFactory
                    .dft()
                    .warn(
                            "Hibernation: deadlock retry [" + retry
                                    + "] update succeeded for key: "
                                    + hibernateID);
                }
                return;
        	}
        	catch (B2BException e) {
                rethrow = e;
                if (containsDeadlockException(e)) {
					StringBuilder msg = new StringBuilder()
					.append(
							"Hibernation: Database deadlock occured during update for key: ")
					.append(hibernateID).append(" - prepare to retry [").append(
							retry + 1).append("/").append(DBUPDATE_MAXRETRY)
					.append("]");
					TracerFactory.dft().warn(msg.toString());
                	safeSleep4Deaklock();
                	
                	// Restored only when delete-and-insert is active, matching the cases where the
                	// callers put a bin index on the entry at all.
                	if (binindex != null &&	deleteAndInsertOnBinUpdate) {
                		// restore bin idx
                		transEntry.setBinIndex(binindex);
                	}
                }
                else {
                	// Same early exit as in the insert loop: any error that is not a deadlock is
                	// rethrown without a retry.
                	retry = 104;
                }
                retry++;
        	}
        } // while
        
        if (rethrow != null) {
        	// deadlock retry failed (or non-deadlock exc occured) -> throw exc
        	throw rethrow;
        }
    }

    /**
     * Delete request record from hibernation database
     * 
     * @param hibernateID
     * @throws B2BException
     */
    private void deleteHiberDBEntry(String hibernateID) throws B2BException {
        // Removes every row matching the derived key, retrying on deadlocks in the same way as the
        // insert and update helpers.
        Condition condition = new Condition("HIBERKEY", 0, deriveKey(hibernateID));
        Criteria criteria = new Criteria(condition);
        
        B2BException rethrow = null;
        int retry = 0;
        while (retry < DBUPDATE_MAXRETRY) {
        	try {
	        	remove(criteria);
	        	if (retry > 0) {
					TracerFactory
							.dft()
							.warn(
									"Hibernation: deadlock retry [" + retry
											+ "] delete succeeded for key: "
											+ hibernateID);
				}
				return;
			} catch (B2BException e) {
				rethrow = e;
				if (containsDeadlockException(e)) {
					StringBuilder msg = new StringBuilder()
							.append(
									"Hibernation: Database deadlock occured during delete for key: ")
							.append(hibernateID).append(" - prepare to retry [")
							.append(retry + 1).append("/").append(
									DBUPDATE_MAXRETRY).append("]");
					TracerFactory.dft().warn(msg.toString());
					safeSleep4Deaklock();
				} else {
					// Any error that is not a deadlock ends the loop after the first attempt.
					retry = 104;
				}
	        	retry++;
	        }
        }
        
		if (rethrow != null) {
			// deadlock retry failed (or non-deadlock exc occured) -> throw exc
			throw rethrow;
		}
    }

    /**
     * To detect deadlock exception.
     *
     * @param ex
     * @return true if a sub exception is an SQLException whose message states
     *         a deadlock, or an EOFException.
     */
    private static boolean containsDeadlockException(final B2BException ex) {
        boolean isDeadlock = false;
        B2BException x = ex;
        Exception subEx = null;

        // Walks the chain of nested B2BExceptions. The first SQLException decides the answer and
        // stops the walk, even when it is not a deadlock. An EOFException also counts as a
        // deadlock, so it gets retried too. Any other exception type ends the walk with false.
        while ((subEx = x.getSubException()) != null) {
            if (subEx instanceof SQLException) {
                if (deduceDeadlockException((SQLException)subEx))
                	isDeadlock = true;
                break;
            }
            
            if (subEx instanceof EOFException) {
            	isDeadlock = true;
            	break;
            }
            
            if (subEx instanceof B2BException) {
                x = (B2BException) subEx;
            } else {
                break;
            }
        }
        return  isDeadlock;
    }

    /**
     * Checks the next chained SQLException before this one, recursing to the end of the chain, so
     * any exception in the chain whose message matches counts. The match is on lowercased message
     * text, for example "... was deadlocked on lock resources" hits the first test.
     */
    private static boolean deduceDeadlockException(final SQLException sqle) {
        if (sqle == null)
            return false;

        boolean found = deduceDeadlockException(sqle.getNextException());

        if (! found) {
            String erm = sqle.getMessage();
            if (StringUtils.isNotBlank(erm)) {
                erm = erm.toLowerCase();
                if (StringUtils.contains(erm, "deadlocked")) {
                    found = true;
                } else if (StringUtils.contains(erm, "deadlock") && StringUtils.contains(erm, "victim")) {
                    found = true;
                } else if (StringUtils.contains(erm, "deadlock found")) {
                	found = true;
                } else if (StringUtils.contains(erm, "deadlock detected")) {
                	found = true;
                }
            }
        }
        return found;
    }

    private static void safeSleep4Deaklock() {
		try {
			// wait some random period of 1 to 4 sec
        	Thread.sleep(getNextRandomWaitInterval(1000));
		} catch (InterruptedException ignore) {
			// IGNORE		
		}
    }

    /**
     * nextInt(5) yields 0 to 4, and 0 is raised to 1, so the result is 1 to 4 units. Drawing 1 is
     * twice as likely as any other value: with unit 1000, a draw of 0 or 1 waits 1000 ms and a
     * draw of 3 waits 3000 ms.
     */
    private static int getNextRandomWaitInterval(final int unit) {
        final Random random = new Random(System.currentTimeMillis());
        int interval = 0;
        int bound = 5;
        
        interval = random.nextInt(bound);
        if (interval <= 0) {
            interval = 1;
        }
        return interval*unit;
    }

    /**
     * Loads the message body for the entry's bin index and sets it on the entry only when a row
     * with data is found; otherwise the entry is left unchanged. The bin index must be non-null,
     * since it is unboxed when bound to the query.
     */
    public void getBinMessage(final TransactionEntry transEntry) throws B2BException {
        final TransactionEntry internalTransEntry = transEntry;
        try {
            DBQueryMaker queryMaker = new DBQueryMaker(this) {
                // Set to null once a returned stream takes over the statement, so that
                // closeStatements then closes nothing.
                protected PreparedStatement stmt;

                public void closeStatements() throws B2BException {
                    try {
                        stmt.close();
                    }catch(Exception ignore) {}
                    stmt = null;
                }

                // Only the bin query result is used, so no transaction object is built or filled.
                public Object createTransactionObject() throws B2BException {
                    return null;
                }

                public void setTransObjectValue(Object transObject, String field, Object value) {
                    return;
                }

                public void query() throws Exception {
                    StringBuffer select = new StringBuffer();
                    select.append("select compressed , binval from ");

                    String binTablename = "BC_HIBERNATION_BIN";
                    select.append(binTablename);

                    // no lock
                    JDBCUtil.appendNOLOCKHint(mDBType, select);

                    select.append(" where binindex =  ? ");

                    stmt = JDBCUtil.fetchPreparedStatement(conn, select.toString());

                    Long binindexValue = internalTransEntry.getBinIndex();

                    stmt.setLong(1, binindexValue.longValue());

                    // fetch size hint
                    JDBCUtil.setFetchSize(stmt);

                    // Stored in the inherited field, which appears to hold the last SQL text run
                    // by the query maker.
                    sqlStr =select.toString();

                    stmt.execute();
                    ResultSet resultSet = stmt.getResultSet();

                    // retrieve the blob
                    if(resultSet.next()) {
                        // In stream mode the result stream keeps the connection and statement open
                        // until the caller reads and closes it.
                        if (mJDBCStream) {
                            InputStream messageStream = null;
                            // We need to open the result stream and keep it open until read() has been called
                            // on wrapping BCInputStream.
                            if (mDBType.equals("ACCESS"))
                            {
                                messageStream = resultSet.getBinaryStream(2);
                            }
                            else if (mDBType.equalsIgnoreCase("Oracle")) {
                                Blob blob = resultSet.getBlob(2);
                                messageStream = blob.getBinaryStream();
                            } else {
                                messageStream = resultSet.getBinaryStream(2);
                            }
                            if(messageStream != null)
                            {
                                String bCompressed = resultSet.getString(1);
                                // A null compressed flag counts as compressed, the same as "Y";
                                // only a non-null value other than "Y" is returned raw.
                                if (bCompressed != null && !bCompressed.equalsIgnoreCase("Y")) {
                                    result = new BCBinInputStream(messageStream, conn,
                                            stmt);
                                } else {
                                    result = new BCBinZipInputStream(messageStream, conn,
                                            stmt);
                                }
                                // Hands ownership to the stream: closeStatements now finds stmt
                                // null and its exception is swallowed, so the open statement
                                // survives query().
                                stmt = null; // wrapping inputstream will now close connection
                            }
                        } else {
	                        byte[] dbBytes = null;
	                        if(mDBType.equalsIgnoreCase("Oracle")){
	                            Blob blob = resultSet.getBlob(2);
	                            // Reads the whole blob into memory; the length is cast to int, so
	                            // one read covers at most Integer.MAX_VALUE bytes.
	                            dbBytes = blob.getBytes(1, (int)blob.length());
	                        }
	                        else {
	                            dbBytes = resultSet.getBytes(2);
	                        }
	
	                        if(dbBytes != null) {
	                            String bCompressed = resultSet.getString(1);
	                            ByteArrayInputStream is = new ByteArrayInputStream(dbBytes);
	                            // Uses the same compressed-flag rule as stream mode, but the zip
	                            // wrapper gets null instead of a connection and statement because
	                            // the bytes are already in memory.
	                            if (bCompressed != null && !bCompressed.equalsIgnoreCase("Y")) {
	                                result = is; // beware that this inputstream is dealing with the
	                                             // raw byte data and not the compressed data
	                            } else {
	                                result = new BCBinZipInputStream (is, null);
	                            }
	                        }
                        }
                    }
                    else
                        result = null;
                }
            };

            // The query runs through the inherited DBQueryMaker; getResult then gives whatever
            // query() stored in result.
            queryMaker.execute();

            if(queryMaker.getResult() != null)
                transEntry.setMessage(queryMaker.getResult());

        }catch(Exception e) {
            throw new B2BException("Exception while looking up the logged message. ", e);
        }
    }
    
    // break up bin update queries on Oracle 11g R2
    protected boolean wantUpdateBinQueryBreakUp() {
    	// Tells the inherited bin update code to split its update queries when init detected
    	// version 11.2.
    	return oracle11GR2;
    }

	/**
	 * Passes the arguments to the inherited retrieve method in its order: criteria, columns, row
	 * limit, null, then start index.
	 */
	public Vector retrieveEntryList(Criteria criteria, Vector selectColumnNames,
                                    Long startIndex, int maxNumRows) throws B2BException {
            return retrieveTransactionEntry(criteria, selectColumnNames, maxNumRows, null,
                                                        startIndex);
    }

    /**
     * Removes every row matching the criteria in a single call, without the deadlock retry used by
     * deleteHiberDBEntry.
     */
    public Long deleteSessionEntries(Criteria criteria) throws B2BException {
        return remove(criteria);
    }
}

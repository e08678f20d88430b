/*
 * Keeps hibernated transactions in two distributed ActiveSpaces spaces: a context space with one
 * metadata row per key (protocol, expiration, status, creation time, GS details) and an entry
 * space with the Java-serialized TransactionContext as a blob. init must run before getInstance
 * returns anything but null; it connects to a metaspace described by BC properties and then
 * defines or joins both spaces as a seeder. Each operation first maps the caller's ID through
 * deriveKey, so the two spaces share the same HIBERKEY value. For protocols in bin-file mode the
 * message is kept in a HibernateUtils file, and the context row's PROTOCOL later chooses which
 * store is read or removed. Updates run lock, then compareAndPut against the locked tuple, then
 * unlock.
 */
package com.tibco.ax.fw.runtime.hibernation;

import com.tibco.as.admin.Admin;
import com.tibco.as.admin.AdminException;
import com.tibco.as.space.ASException;
import com.tibco.as.space.FieldDef;
import com.tibco.as.space.Member;
import com.tibco.as.space.Metaspace;
import com.tibco.as.space.Space;
import com.tibco.as.space.SpaceDef;
import com.tibco.as.space.Tuple;
import com.tibco.as.space.browser.Browser;
import com.tibco.as.space.browser.BrowserDef;
import com.tibco.as.space.event.PutEvent;
import com.tibco.as.space.listener.PutListener;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Vector;

import org.apache.axis.utils.StringUtils;

public class HibernateASCache implements IHibernateAccess, IHiberConstants {

    private Admin mAdmin = null;

    private Metaspace mMetaspace = null;

    /**
     * Metadata rows keyed by HIBERKEY; the rows carry no message body.
     */
    private Space mHiberContextSpace = null;

    /**
     * Message rows keyed by the same HIBERKEY, with the serialized context in the BINVAL blob;
     * they are only used when the protocol is not in bin-file mode.
     */
    private Space mHiberEntrySpace = null;
    BCTrace mTrace = null;

    /**
     * IDs up to this length are used as keys unchanged; longer ones are replaced by a digest in
     * deriveKey.
     */
    private static final int HIBERKEY_MAXLENGTH = 255;

    private static final String HIBER_AS_MULTICAST_FORMAT = "bc.hibernate.activespace.multicast.format";

    private static final String HIBER_AS_MULTICAST_FORMAT_RV = "tibrv";

    private static final String HIBER_AS_MULTICAST_FORMAT_PGM = "tibpgm";

    private static final String HIBER_AS_CONNECTION_NAME = "bchibernate";

    /**
     * Wraps the connection name and each transport URL in double quotes inside the connect string.
     */
    private static final String HIBER_AS_ESCAPE = "\"";

    private static final String HIBER_AS_MULTICAST_RV_PREFIX = "tibrv://";

    private static final String HIBER_AS_MULTICAST_PGM_PREFIX = "tibpgm://";

    private static final String HIBER_AS_UNICAST_PREFIX = "tcp://";

    private static final String HIBER_AS_MULTICAST_RV_SERVICE = "7889";

    /**
     * Separates the interface part from the group address in the RV network and PGM interface
     * values; an empty interface leaves just this separator.
     */
    private static final String HIBER_AS_MULTICAST_RV_NETWORK_INTERFACE = ";";

    private static final String HIBER_AS_MULTICAST_RV_NETWORK = "239.8.8.9";

    private static final String HIBER_AS_MULTICAST_RV_DAEMON = "7500";

    private String rvService = HIBER_AS_MULTICAST_RV_SERVICE;

    private String rvNetwork = HIBER_AS_MULTICAST_RV_NETWORK_INTERFACE
            + HIBER_AS_MULTICAST_RV_NETWORK;

    private String rvDaemon = HIBER_AS_MULTICAST_RV_DAEMON;

    private static final String HIBER_AS_MULTICAST_PGM_DEST_PORT = "7888";

    private static final String HIBER_AS_MULTICAST_PGM_INTERFACE = ";";

    private static final String HIBER_AS_MULTICAST_PGM_MULTICAST_GROUP = "239.8.8.8";

    private String pgmDestPort = HIBER_AS_MULTICAST_PGM_DEST_PORT;

    private String pgmInterface = HIBER_AS_MULTICAST_PGM_INTERFACE;

    private String pgmMulticastGroup = HIBER_AS_MULTICAST_PGM_MULTICAST_GROUP;

    private static final String HIBER_AS_UNICAST_INTERFACE = "0.0.0.0";

    private static final String HIBER_AS_UNICAST_PORT = "0";

    private String unicastDestPort = HIBER_AS_UNICAST_PORT;

    private String unicastInterface = HIBER_AS_UNICAST_INTERFACE;

    private static final String PROP_HIBER_ACTIVESPACE_PREFIX = "bc.hibernate.ascache.";

    private static final String PROP_HIBER_ACTIVESPACE_MULTICAST_FORMAT = PROP_HIBER_ACTIVESPACE_PREFIX
            + "multicastFormat";

    private static final String PROP_HIBER_ACTIVESPACE_MULTICAST_RV_SERVICE = PROP_HIBER_ACTIVESPACE_PREFIX
            + "rvService";

    private static final String PROP_HIBER_ACTIVESPACE_MULTICAST_RV_DAEMON = PROP_HIBER_ACTIVESPACE_PREFIX
            + "rvDaemon";

    private static final String PROP_HIBER_ACTIVESPACE_MULTICAST_RV_NETWORK = PROP_HIBER_ACTIVESPACE_PREFIX
            + "rvNetwork";

    private static final String PROP_HIBER_ACTIVESPACE_MULTICAST_PGM_DEST_PORT = PROP_HIBER_ACTIVESPACE_PREFIX
            + "pgmDestinationPort";

    private static final String PROP_HIBER_ACTIVESPACE_MULTICAST_PGM_INTERFACE = PROP_HIBER_ACTIVESPACE_PREFIX
            + "pgmInterface";

    private static final String PROP_HIBER_ACTIVESPACE_MULTICAST_PGM_GROUP = PROP_HIBER_ACTIVESPACE_PREFIX
            + "pgmMulticastGroup";

    private static final String PROP_HIBER_ACTIVESPACE_UNICAST_INTERFACE = PROP_HIBER_ACTIVESPACE_PREFIX
            + "unicastInterface";

    private static final String PROP_HIBER_ACTIVESPACE_UNICAST_PORT = PROP_HIBER_ACTIVESPACE_PREFIX
            + "unicastPort";

    private static final String BINVAL = "BINVAL";

    private static final String CREATION_TIME = "CREATE_TIME";

    /**
     * Set once by init and then shared; stays null, and getInstance returns null, until init has
     * run.
     */
    private static HibernateASCache sSingleton = null;

    

    public static HibernateASCache getInstance() {
        return sSingleton;
    }

    /**
     * Only the first call builds the instance and connects; later calls return without touching
     * the metaspace, even if the trace differs.
     */
    public static void init(BCTrace trace) throws AdminException, ASException {
        if (null == sSingleton) {
            sSingleton = new HibernateASCache(trace);
            sSingleton.initSpace();
        }
    }

    private HibernateASCache() {

    }

    protected HibernateASCache(BCTrace trace) {
        this.mTrace = trace;

    }

    void initSpace() throws AdminException, ASException {

        mAdmin = Admin.create();

        String connectString = "name " + HIBER_AS_ESCAPE
                + HIBER_AS_CONNECTION_NAME + HIBER_AS_ESCAPE;
        // get the transport format string
        String multicastFormat = PropertyUtil.sGetBCPropertyAsString(
                PROP_HIBER_ACTIVESPACE_MULTICAST_FORMAT,
                "rv");
        // Only the exact value "rv" selects the RV transport; any other value, including "tibrv",
        // falls through to PGM.
        if ("rv".equals(multicastFormat)) {// tibrv
            connectString += " multicast " + getMulticastRVFormat();
        } else {

            connectString += " multicast " + getMulticastPGMFormat();
        }
        String checkUnicast = this.getUnicastFormat();
        if (!checkUnicast.equals(HIBER_AS_UNICAST_PREFIX
                + HIBER_AS_UNICAST_INTERFACE + "/" + HIBER_AS_UNICAST_PORT)) {
            connectString += " unicast " + checkUnicast;
        }
        mMetaspace = mAdmin.connect(connectString);
        // If no metaspace is returned, both space fields stay null and every later operation fails
        // when it uses them.
        if (mMetaspace == null) {
            return;
        }

        SpaceDef context = null;

        // A failed lookup is treated the same as a missing definition, so the code then tries to
        // define the space itself.
        try {
            context = mMetaspace.getSpaceDef("bc_hibercontext_");
        } catch (ASException asex) {
            context = null;
        }
        // New definition: HIBERKEY is the only key, and EXPIRATION, STATUS and CREATE_TIME are the
        // columns not marked nullable, so every put must supply them.
        if (context == null) {
            context = SpaceDef.create();
            context.setName("bc_hibercontext_");

            FieldDef key = FieldDef.create("HIBERKEY",
                    FieldDef.FieldType.STRING);
            context.putFieldDef(key);
            context.setKey(new String[] {
                "HIBERKEY"
            });
            FieldDef column = FieldDef.create("PROTOCOL",
                    FieldDef.FieldType.STRING);
            column.setNullable(true);
            context.putFieldDef(column);
            column = FieldDef.create("EXPIRATION", FieldDef.FieldType.LONG);
            context.putFieldDef(column);
            column = FieldDef.create("STATUS", FieldDef.FieldType.SHORT);
            context.putFieldDef(column);
            column = FieldDef.create("ALERTS", FieldDef.FieldType.INTEGER);
            column.setNullable(true);
            context.putFieldDef(column);

            column = FieldDef.create("ORIGKEY", FieldDef.FieldType.STRING);
            column.setNullable(true);
            context.putFieldDef(column);

            column = FieldDef.create("CREATE_TIME", FieldDef.FieldType.LONG);
            context.putFieldDef(column);

            column = FieldDef.create("GSSTATE", FieldDef.FieldType.STRING);
            column.setNullable(true);
            context.putFieldDef(column);

            column = FieldDef.create("GSTYPE", FieldDef.FieldType.STRING);
            column.setNullable(true);
            context.putFieldDef(column);

            column = FieldDef.create("GSUSER", FieldDef.FieldType.STRING);
            column.setNullable(true);
            context.putFieldDef(column);

            column = FieldDef.create("OPERATION_ID", FieldDef.FieldType.STRING);
            column.setNullable(true);
            context.putFieldDef(column);

            column = FieldDef.create("TPNAME", FieldDef.FieldType.STRING);
            column.setNullable(true);
            context.putFieldDef(column);

            // One replica in addition to the owning seeder, so a row survives the loss of a single
            // seeder member.
            context.setReplicationCount(1);

            context.setDistributionPolicy(SpaceDef.DistributionPolicy.DISTRIBUTED);

            mMetaspace.defineSpace(context);
            mHiberContextSpace = mMetaspace.getSpace("bc_hibercontext_",
                    Member.DistributionRole.SEEDER);

        } else {
            // The space already exists in the metaspace, so this member only joins it as a seeder
            // and takes on part of its storage.
            mHiberContextSpace = mMetaspace.getSpace("bc_hibercontext_",
                    Member.DistributionRole.SEEDER);

        }

        SpaceDef entry = null;

        try {
            entry = mMetaspace.getSpaceDef("bc_hiberentry_");
        } catch (ASException asex) {
            entry = null;
        }
        // The entry space holds only the key, an optional COMPRESSED flag and the BINVAL blob
        // written by storeHibernateInfo and the update methods.
        if (entry == null) {
            entry = SpaceDef.create();
            entry.setName("bc_hiberentry_");

            FieldDef key = FieldDef.create("HIBERKEY",
                    FieldDef.FieldType.STRING);
            entry.putFieldDef(key);
            entry.setKey(new String[] {
                "HIBERKEY"
            });
            FieldDef column = FieldDef.create("COMPRESSED",
                    FieldDef.FieldType.STRING);
            column.setNullable(true);
            entry.putFieldDef(column);

            column = FieldDef.create(BINVAL, FieldDef.FieldType.BLOB);
            column.setNullable(true);
            entry.putFieldDef(column);

            entry.setReplicationCount(1);
            entry.setDistributionPolicy(SpaceDef.DistributionPolicy.DISTRIBUTED);
            mMetaspace.defineSpace(entry);
            mHiberEntrySpace = mMetaspace.getSpace("bc_hiberentry_",
                    Member.DistributionRole.SEEDER);

        } else {

            mHiberEntrySpace = mMetaspace.getSpace("bc_hiberentry_",
                    Member.DistributionRole.SEEDER);
        }

    }

    String getMulticastRVFormat() {

        String _format = HIBER_AS_ESCAPE + HIBER_AS_MULTICAST_RV_PREFIX;

        // get the transport format string
        String serv = PropertyUtil.sGetBCPropertyAsString(
                PROP_HIBER_ACTIVESPACE_MULTICAST_RV_SERVICE,
                HIBER_AS_MULTICAST_RV_SERVICE);
        String network = PropertyUtil.sGetBCPropertyAsString(
                PROP_HIBER_ACTIVESPACE_MULTICAST_RV_NETWORK,
                HIBER_AS_MULTICAST_RV_NETWORK_INTERFACE
                + HIBER_AS_MULTICAST_RV_NETWORK);
        String daemon = PropertyUtil.sGetBCPropertyAsString(
                PROP_HIBER_ACTIVESPACE_MULTICAST_RV_DAEMON,
                HIBER_AS_MULTICAST_RV_DAEMON);
        if (StringUtils.isEmpty(serv)) {
            serv = HIBER_AS_MULTICAST_RV_SERVICE;
        }
        _format += serv + "/";
        if (StringUtils.isEmpty(network)) {
            network = HIBER_AS_MULTICAST_RV_NETWORK_INTERFACE
                    + HIBER_AS_MULTICAST_RV_NETWORK;
        }
        _format += network + "/";
        if (StringUtils.isEmpty(daemon)) {
            daemon = HIBER_AS_MULTICAST_RV_DAEMON;

        }
        _format += daemon + HIBER_AS_ESCAPE;

        return _format;

    }

    String getMulticastPGMFormat() {

        String _format = HIBER_AS_ESCAPE + HIBER_AS_MULTICAST_PGM_PREFIX;

        // get the transport format string
        String destport = PropertyUtil.sGetBCPropertyAsString(
                PROP_HIBER_ACTIVESPACE_MULTICAST_PGM_DEST_PORT,
                HIBER_AS_MULTICAST_PGM_DEST_PORT);
        String multiinterface = PropertyUtil.sGetBCPropertyAsString(
                PROP_HIBER_ACTIVESPACE_MULTICAST_PGM_INTERFACE,
                HIBER_AS_MULTICAST_PGM_INTERFACE);
        String multicastgrp = PropertyUtil.sGetBCPropertyAsString(
                PROP_HIBER_ACTIVESPACE_MULTICAST_PGM_GROUP,
                HIBER_AS_MULTICAST_PGM_MULTICAST_GROUP);
        if (StringUtils.isEmpty(destport)) {
            destport = HIBER_AS_MULTICAST_PGM_DEST_PORT;
        }
        _format += destport + "/";
        if (StringUtils.isEmpty(multiinterface)) {
            multiinterface = HIBER_AS_MULTICAST_PGM_INTERFACE;
        }
        // The URL needs the separator between interface and group; a value that already ends with
        // ';' is not given a second one.
        if (!multiinterface.endsWith(HIBER_AS_MULTICAST_PGM_INTERFACE)) {
            multiinterface += HIBER_AS_MULTICAST_PGM_INTERFACE;
        }
        if (StringUtils.isEmpty(multicastgrp)) {
            multicastgrp = HIBER_AS_MULTICAST_PGM_MULTICAST_GROUP;
        }
        _format += multiinterface
                + multicastgrp + HIBER_AS_ESCAPE;

        return _format;

    }

    String getUnicastFormat() {

        String _format = HIBER_AS_UNICAST_PREFIX;

        // get the transport format string
        String destport = PropertyUtil.sGetBCPropertyAsString(
                PROP_HIBER_ACTIVESPACE_UNICAST_PORT,
                HIBER_AS_UNICAST_PORT);
        String multiinterface = PropertyUtil.sGetBCPropertyAsString(
                PROP_HIBER_ACTIVESPACE_UNICAST_INTERFACE,
                HIBER_AS_UNICAST_INTERFACE);

        if (StringUtils.isEmpty(destport)) {
            destport = HIBER_AS_UNICAST_PORT;
        }

        if (StringUtils.isEmpty(multiinterface)) {
            multiinterface = HIBER_AS_UNICAST_INTERFACE;
        }

        _format += multiinterface + "/" + destport;

        return _format;

    }

    /**
     * Writes the context row and then the message, either into a bin file or into the entry space,
     * under the derived key. The entry's ID is rewritten to the derived key, and for a long ID the
     * original is kept in ORIGKEY.
     */
    @Override
    public void storeHibernateInfo(HibernateTransEntry transEntry)
            throws B2BException {
        // getting the hibernation id
        String id = transEntry.getHibernateID();

        String hid = deriveKey(id);
        transEntry.setHibernateID(hid);
        // Only IDs that deriveKey shortened differ here; for those, the original ID is kept so it
        // can still be recovered from the stored row.
        if (!id.equals(hid)) {
            transEntry.setOrigHibernateID(id);
        }

        Tuple context = Tuple.create();
        context.put("HIBERKEY", hid);

        // The message is taken out before removeMessage so it can be stored separately from the
        // metadata row.
        TransactionContext ctxt = (TransactionContext) transEntry.getMessage();

        // need to remove the message from context to be stored as binary file
        transEntry.removeMessage();

        context.put("PROTOCOL", transEntry.getProtocolName());
        context.put("EXPIRATION", transEntry
                .getExpiryTime());
        context.put("ORIGKEY", transEntry.getOrigHibernateID());
        context.put("STATUS", transEntry.getStatus());

        context.put("GSSTATE", transEntry.getGsState());
        context.put("GSTYPE", transEntry.getGsType());
        context.put("GSUSER", transEntry.getGsUser());
        context.put("TPNAME", transEntry.getTpName());
        context.put("OPERATION_ID", transEntry.getOperationID());
        // Creation time in milliseconds; getHibernateAlerts adds it to EXPIRATION to find expired
        // rows, and the update methods carry it over unchanged.
        Date d = new Date();
        context.put(CREATION_TIME, d.getTime());

        Tuple entry = Tuple.create();
        entry.put("HIBERKEY", hid);
        // The mode is chosen from the message's own protocol; in bin-file mode the entry tuple is
        // never put into the entry space, so it only ever holds the key.
        if (HibernateCacheFactory.isHibernateBinFileMode(ctxt.getProtocolName())) {
            HibernateTransEntry hibEntry = new HibernateTransEntry();
            hibEntry.setHibernateID(transEntry.getHibernateID());
            hibEntry.setMessage(ctxt);
            try {
                HibernateUtils.writeBinIntoFile(hibEntry);
            } catch (Exception e) {
                throw new B2BException(
                        "Error storing Hibernation transaction binary message",
                        e);
            }
        } else {

            // Standard Java serialization of the whole TransactionContext; retrieveHibernateInfo
            // reverses it through createContext.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(bos);
                out.writeObject(ctxt);
            } catch (Exception e) {
                throw new B2BException(
                        "Error storing Hibernation transaction binary message",
                        e);
            } finally {
                // Closing flushes the object stream into bos before toByteArray is read; errors
                // while closing are ignored.
                try {
                    out.close();
                    bos.close();
                } catch (IOException ioe) {
                }
            }
            entry.put(BINVAL, bos.toByteArray());

        }
        Tuple cntxt_res = null;
        try {
            // The context row goes in before the message row, so when the second put fails the
            // metadata row is left without its message.
            cntxt_res = mHiberContextSpace.put(context);
        } catch (ASException ex) {
            throw new B2BException(ex);
        }

        try {
            mHiberEntrySpace.put(entry);
        } catch (ASException ex) {
            throw new B2BException(ex);
        }

    }

    /**
     * Reads the context row and, if asked, the message. It returns null when no row exists. The
     * returned entry carries the caller's ID and not the derived key, and only expiration,
     * protocol and status are copied from the row.
     */
    @Override
    public HibernateTransEntry retrieveHibernateInfo(String hibernateID,
            boolean bWithMessage) throws B2BException {

        // derive hibernation key
        String der_key = deriveKey(hibernateID);
        Tuple tup = Tuple.create();
        tup.put("HIBERKEY", der_key);
        ASException ase = null;
        HibernateTransEntry hibEntry = new HibernateTransEntry();
        Tuple retr = null;
        // for hibernation context
        try {
            retr = mHiberContextSpace.get(tup);
        } catch (ASException ex) {
            throw new B2BException(ex);
        }
        if (retr == null) {
            return null;
        }
        hibEntry.setHibernateID(hibernateID);
        hibEntry.setExpiryTime(retr.getLong("EXPIRATION"));
        hibEntry.setProtocolname(retr.getString("PROTOCOL"));
        hibEntry.setStatus(retr.getShort("STATUS").shortValue());
        // for message entry
        if (bWithMessage) {
            // The store is chosen from the PROTOCOL saved in the row, so reads use the same mode
            // that the write used.
            if (HibernateCacheFactory.isHibernateBinFileMode(retr.getString("PROTOCOL"))) {
                try {
                    // The file is looked up by the derived key, which is the name
                    // storeHibernateInfo wrote it under; createContext then turns its content into
                    // a TransactionContext.
                    HibernateUtils.getHiberBinMessage(hibEntry, der_key);
                    TransactionContext ctxt = createContext(hibEntry.getMessage());
                    hibEntry.setMessage(ctxt);
                } catch (Exception e) {

                    throw new B2BException(
                            "Error retrieving Hibernation transaction binary message",
                            e);
                }

            } else {

                Tuple entry = Tuple.create();
                entry.put("HIBERKEY", der_key);
                try {
                    // retr is reused for the message row; its BINVAL blob holds the bytes written
                    // by storeHibernateInfo or an update.
                    retr = mHiberEntrySpace.get(entry);
                } catch (ASException ex) {
                    throw new B2BException(ex);
                }
                byte[] b = retr.getBlob(BINVAL);
                try {
                    TransactionContext ctxt = createContext(new ByteArrayInputStream(
                            b));
                    hibEntry.setMessage(ctxt);
                } catch (Exception e) {

                    throw new B2BException(
                            "Error retrieving Hibernation transaction binary message",
                            e);
                }
            }

        }
        return hibEntry;

    }

    /**
     * Takes the context row, then removes the message from the store that row's PROTOCOL names.
     * When no context row exists it returns at once and nothing else is removed.
     */
    @Override
    public void removeHibernateInfo(String hibernateID) throws B2BException {
        String der_key = deriveKey(hibernateID);
        Tuple tup = Tuple.create();
        tup.put("HIBERKEY", der_key);
        ASException ase = null;
        Tuple ctxt_res = null;
        try {
            ctxt_res = mHiberContextSpace.take(tup);
        } catch (ASException ex) {
            throw new B2BException(ex);
        }
        if (ctxt_res == null) {
            return;
        }
        if (HibernateCacheFactory.isHibernateBinFileMode(ctxt_res.getString("PROTOCOL"))) {
            HibernateUtils.removeBinFile(der_key);
        } else {
            try {
                // The same key-only tuple selects the matching row in the entry space.
                mHiberEntrySpace.take(tup);
            } catch (ASException ex) {
                throw new B2BException(ex);
            }
        }

    }

    /**
     * Returns status, protocol and expiration for the ID, or null if nothing is stored. The key is
     * derived twice, which gives the same key: a derived key is at most 255 characters (a SHA-1
     * digest in Base64 is 28), so the second call returns it unchanged.
     */
    @Override
    public HiberResponse checkStatus(String hibernateID) throws B2BException {
        HiberResponse hrs = null;
        HibernateTransEntry transEntry = retrieveHibernateInfo(
                deriveKey(hibernateID), false);
        if (transEntry != null) {
            int stat = transEntry.getStatus();
            hrs = new HiberResponse(new HiberRequest(hibernateID), stat,
                    transEntry.getProtocolName());
            hrs.setExpiration(transEntry.getExpiryTime());
        }
        return hrs;

    }

    /**
     * Rewrites the context row with a new status while keeping every other column. The row is
     * locked, a full replacement tuple is built from the locked values, and compareAndPut writes
     * it only if the stored row still equals the locked one.
     */
    @Override
    public void updateStatus(String hibernateID, int status)
            throws B2BException {
        String der_key = deriveKey(hibernateID);
        Tuple tup = Tuple.create();
        tup.put("HIBERKEY", der_key);
        ASException ase = null;
        Tuple ctxt_res_lock = null;
        try {
            ctxt_res_lock = mHiberContextSpace.lock(tup);
        } catch (ASException ex) {
            throw new B2BException(ex);
        }
        tup.put("PROTOCOL", ctxt_res_lock.getString("PROTOCOL"));
        tup.put("EXPIRATION", ctxt_res_lock.getLong("EXPIRATION"));
        tup.put("ORIGKEY", ctxt_res_lock.getString("ORIGKEY"));
        tup.put("STATUS", status);
        // Carrying CREATE_TIME over keeps the expiry point used by getHibernateAlerts the same
        // across status changes.
        tup.put(CREATION_TIME, ctxt_res_lock.getLong(CREATION_TIME));
        copyStoredDetails(ctxt_res_lock, tup);
        Tuple ctxt_res = null; 
        try {
            ctxt_res = mHiberContextSpace.compareAndPut(ctxt_res_lock, tup);
        } catch (ASException ex) {
            // The lock is released before the put error is raised, so the row is not left locked;
            // if the unlock itself fails, that error is raised instead.
            try {
                mHiberContextSpace.unlock(ctxt_res_lock);
            } catch (ASException ase1) {
                throw new B2BException(ase1);
            }
            throw new B2BException(ex);
        }
        try {
            mHiberContextSpace.unlock(ctxt_res_lock);
        } catch (ASException ex) {
            throw new B2BException(ex);
        }
        
    }
    
    /**
     * Same lock, compareAndPut and unlock sequence as updateStatus, but it replaces EXPIRATION and
     * keeps the stored STATUS and the other columns.
     */
    @Override
    public void updateExpiration(String hibernateID, Long newexp)
	            throws B2BException {
	        String der_key = deriveKey(hibernateID);
	        Tuple tup = Tuple.create();
	        tup.put("HIBERKEY", der_key);
	        ASException ase = null;
	        Tuple ctxt_res_lock = null;
	        try {
	            ctxt_res_lock = mHiberContextSpace.lock(tup);
	        } catch (ASException ex) {
	            throw new B2BException(ex);
	        }
	        tup.put("PROTOCOL", ctxt_res_lock.getString("PROTOCOL"));
	        // Stored as given; getHibernateAlerts reads EXPIRATION as seconds and multiplies it by
	        // 1000.
	        tup.put("EXPIRATION", newexp);
	        tup.put("ORIGKEY", ctxt_res_lock.getString("ORIGKEY"));
	        tup.put("STATUS", ctxt_res_lock.getShort("STATUS"));
	        tup.put(CREATION_TIME, ctxt_res_lock.getLong(CREATION_TIME));
	        copyStoredDetails(ctxt_res_lock, tup);
	        try {
	            mHiberContextSpace.compareAndPut(ctxt_res_lock, tup);
	        } catch (ASException ex) {
	            try {
	                mHiberContextSpace.unlock(ctxt_res_lock);
	            } catch (ASException ase1) {
	                throw new B2BException(ex);
	            }
	            throw new B2BException(ex);
	        }
	        try {
	            mHiberContextSpace.unlock(ctxt_res_lock);
	        } catch (ASException ex) {
	            throw new B2BException(ex);
	        }
	        
	    }

    /**
     * Replaces only the stored message for the request's key; the context row is not changed.
     * Bin-file protocols overwrite the file, and the others replace BINVAL in the entry space
     * under a lock.
     */
    @Override
    public void updateTransactionContext(HiberRequest req)
            throws B2BException {
        String der_key = deriveKey(req.getHiberKey());
        Tuple tup = Tuple.create();
        tup.put("HIBERKEY", der_key);
        ASException ase = null;
        if (HibernateCacheFactory.isHibernateBinFileMode(req.getTransactionContext().getProtocolName())) {

            // Writing directly into the file

            HibernateTransEntry hibEntry = new HibernateTransEntry();
            hibEntry.setHibernateID(der_key);
            hibEntry.setMessage(req.getTransactionContext());
            try {
                HibernateUtils.writeBinIntoFile(hibEntry);
            } catch (Exception e) {
                throw new B2BException(
                        "Error updating Hibernation transaction binary message",
                        e);
            }

        } else {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(bos);
                out.writeObject(req.getTransactionContext());
            } catch (Exception e) {
                throw new B2BException(
                        "Error updating Hibernation transaction binary message",
                        e);
            } finally {
                try {
                    out.close();
                    bos.close();
                } catch (IOException ioe) {
                }
            }
            // The tuple now has both key and blob; lock uses its key to pick the row, and the same
            // tuple is then the replacement value.
            tup.put(BINVAL, bos.toByteArray());
            Tuple entry_res_lock = null;
            try {
                entry_res_lock = mHiberEntrySpace.lock(tup);
            } catch (ASException ex) {
                throw new B2BException(ex);
            }
            Tuple entry_res = null;
            try {
                // Replaces the row only if it still matches what lock returned, so a write made
                // between the lock and this call is not overwritten.
                entry_res = mHiberEntrySpace.compareAndPut(entry_res_lock, tup);
            } catch (ASException ex) {
                try {
                    mHiberEntrySpace.unlock(entry_res_lock);
                } catch (ASException ase1) {
                    throw new B2BException(ex);
                }
                throw new B2BException(ex);
            }
            try {
                mHiberEntrySpace.unlock(entry_res_lock);
            } catch (ASException ex) {
                throw new B2BException(ex);
            }

        }

    }

    /**
     * Rewrites the context row from the request (new expiration, status reset to 0, GS details
     * from its context), releases the lock, and then, if the request has a context, replaces the
     * message the same way updateTransactionContext does.
     */
    @Override
    public void update(HiberRequest req) throws B2BException {
        String der_key = deriveKey(req.getHiberKey());
        HibernateTransEntry transEntry = null;
        Tuple tup = Tuple.create();
        tup.put("HIBERKEY", der_key);
        ASException ase = null;
        Tuple ctxt_res_lock = null;
        try {
            ctxt_res_lock = mHiberContextSpace.lock(tup);
        } catch (ASException ex) {
            throw new B2BException(ex);
        }
        tup.put("PROTOCOL", ctxt_res_lock.getString("PROTOCOL"));
        // The request gives the expiration in milliseconds and the row stores seconds: 3600000
        // becomes 3600. Integer division drops any fraction.
        tup.put("EXPIRATION", new Long(req.getExpiration()
                .longValue() / 1000));
        tup.put("ORIGKEY", ctxt_res_lock.getString("ORIGKEY"));
        tup.put("STATUS", 0);
        tup.put(CREATION_TIME, ctxt_res_lock.getLong(CREATION_TIME));
        // Fills the GS columns from the request's context; with no context, no GS columns are set
        // on the replacement tuple.
        updateGSDetails(tup, req);
        Tuple ctxt_res = null;
        try {
            ctxt_res = mHiberContextSpace.compareAndPut(ctxt_res_lock, tup);

        } catch (ASException ex) {
            try {
                mHiberContextSpace.unlock(ctxt_res_lock);
            } catch (ASException ase1) {
                throw new B2BException(ex);
            }
            throw new B2BException(ex);
        }
        try {
            mHiberContextSpace.unlock(ctxt_res_lock);
        } catch (ASException ex) {
            throw new B2BException(ex);
        }

        // Without a context only the metadata row is updated and the stored message stays as it
        // was.
        if (req.getTransactionContext() == null) {
            return;
        }
        // handling entry if it is not null
        if (HibernateCacheFactory.isHibernateBinFileMode(req.getTransactionContext().getProtocolName())) {

            // Writing directly into the file

            HibernateTransEntry hibEntry = new HibernateTransEntry();
            hibEntry.setHibernateID(der_key);
            hibEntry.setMessage(req.getTransactionContext());
            try {
                HibernateUtils.writeBinIntoFile(hibEntry);
            } catch (Exception e) {
                throw new B2BException(
                        "Error updating Hibernation transaction binary message",
                        e);
            }

        } else {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(bos);
                out.writeObject(req.getTransactionContext());
            } catch (Exception e) {
                throw new B2BException(
                        "Error updating Hibernation transaction binary message",
                        e);
            } finally {
                try {
                    out.close();
                    bos.close();
                } catch (IOException ioe) {
                }
            }
            // A new tuple holding only key and blob, because the context-row tuple built above has
            // columns that the entry space does not define.
            tup = Tuple.create();
            tup.put("HIBERKEY", der_key);
            tup.put(BINVAL, bos.toByteArray());
            Tuple entry_res_lock = null;
            try {
                entry_res_lock = mHiberEntrySpace.lock(tup);
            } catch (ASException ex) {
                throw new B2BException(ex);
            }
            Tuple entry_res = null;
            try {
                entry_res = mHiberEntrySpace.compareAndPut(entry_res_lock, tup);
            } catch (ASException ex) {
                try {
                    mHiberEntrySpace.unlock(entry_res_lock);
                } catch (ASException ase1) {
                    throw new B2BException(ase1);
                }
                throw new B2BException(ex);
            }
            try {
                mHiberEntrySpace.unlock(entry_res_lock);
            } catch (ASException ex) {
                throw new B2BException(ex);
            }

        }
    }

    /**
     * Carries over the GS columns, TPNAME and ALERTS when a context row is rebuilt, so the
     * replacement tuple in updateStatus and updateExpiration keeps them.
     */
    private void copyStoredDetails(Tuple from, Tuple to) {
        to.put("GSSTATE", from.getString("GSSTATE"));
        to.put("GSTYPE", from.getString("GSTYPE"));
        to.put("GSUSER", from.getString("GSUSER"));
        to.put("TPNAME", from.getString("TPNAME"));
        to.put("OPERATION_ID", from.getString("OPERATION_ID"));
        to.put("ALERTS", from.get("ALERTS"));
    }

    /**
     * Copies GS type, state, user and operation from the request's context, plus audit and aux
     * values from the request. It does nothing when the context is null.
     */
    private void updateGSDetails(Tuple tup, HiberRequest req) {
        TransactionContext ctxt = req.getTransactionContext();
        if (ctxt == null) {
            return;
        }
        tup.put("GSTYPE", ctxt.getGSType());
        tup.put("GSSTATE", ctxt.getGSState());
        tup.put("SF_TRANS_ID", ctxt.getGSSFID());
        // A transaction ID is written only when an audit context exists; otherwise USER_TRANS_ID
        // is not set at all.
        if (ctxt.getAuditContext() != null) {
            tup.put("USER_TRANS_ID", ctxt.getAuditContext().getTransactionID());
        }
        tup.put("GSUSER", ctxt.getGSUser());
        tup.put("OPERATION_ID", ctxt.getOperationName());
        // STREAM_SIZE is written only when it is positive; null or zero leaves it unset.
        if (ctxt.getStreamSize() != null && ctxt.getStreamSize() > 0) {
            tup.put("STREAM_SIZE", ctxt.getStreamSize());
        }
        tup.put("AUX1", req.getAuxValue("AUX1"));
        tup.put("AUX2", req.getAuxValue("AUX2"));
        tup.put("AUX3", req.getAuxValue("AUX3"));
        tup.put("AUX4", req.getAuxValue("AUX4"));
        tup.put("AUX5", req.getAuxValue("AUX5"));
        tup.put("AUDITLOG_CONTEXT_ID", req.getAuditID());

    }

    @Override
    public Vector retrieveEntryList(Criteria criteria,
			Vector selectColumnNames, Long startIndex, int numRows)
			throws B2BException {
		return null;
	}

    @Override
    public Long deleteSessionEntries(Criteria criteria) throws B2BException {
		return null;
	}

    /**
     * Returns every context row whose expiry time is before the given millisecond instant. Each
     * entry carries the stored (derived) key as its ID, plus expiration, protocol and status.
     */
    @Override
    public Vector getHibernateAlerts(long expiry) throws B2BException {
        Vector results = new Vector();
        // EXPIRATION is in seconds, CREATE_TIME in milliseconds
        String filter = "( EXPIRATION*1000L + CREATE_TIME ) < " + expiry;

        try {           
            // A GET browser with NO_WAIT and TimeScope.ALL walks the rows that already exist and
            // does not wait for new ones; next returns null at the end.
            Browser browser = mHiberContextSpace.browse(
                    BrowserDef.BrowserType.GET, BrowserDef.create(
                            BrowserDef.NO_WAIT, BrowserDef.TimeScope.ALL),
                    filter);
            if (browser != null) {
                Tuple spacentry = browser.next();
                while (spacentry != null) {
                    HibernateTransEntry entry = new HibernateTransEntry();
                    entry.setExpiryTime(spacentry.getLong("EXPIRATION"));
                    entry.setHibernateID(spacentry.getString("HIBERKEY"));
                    entry.setProtocolname(spacentry.getString("PROTOCOL"));
                    entry.setStatus(spacentry.getShort("STATUS")
                            .shortValue());
                    results.add(entry);
                    spacentry = browser.next();
                }
                // Stops the browser once the walk is done; an ASException ends the method before
                // this line.
                browser.stop();
            }
            return results;
        } catch (ASException ex) {
            B2BException b2be = new B2BException(ex);
            throw b2be;
        }
    }

    /**
     * Turns each put event's tuple into a HibernateTransEntry and appends it to the vector passed
     * in, so the caller sees results build up in that shared vector.
     */
    private static class CheckExpiredListener implements PutListener {
        Vector mRes = null;

        public CheckExpiredListener(Vector results) {
            mRes = results;
        }

        public void onPut(PutEvent event) {
            try {
                // need to create a hibernation entry
                HibernateTransEntry entry = new HibernateTransEntry();

                Tuple ev = event.getTuple();

                entry.setExpiryTime(ev.getLong("EXPIRATION"));
                entry.setHibernateID(ev.getString("HIBERKEY"));
                entry.setProtocolname(ev.getString("PROTOCOL"));
                entry.setStatus(ev.getShort("STATUS").shortValue());
                // A B2BException while the entry is being built skips that event, so the vector
                // gets no entry for it.
                mRes.add(entry);

            } catch (B2BException b2be) {
            }

        }
    }

    /**
     * Short keys pass through, and keys over 255 characters become the Base64 of their SHA-1
     * digest. A 300-character ID therefore becomes a 28-character key. Equal IDs always map to the
     * same key, so store, read, update and remove all find the same row.
     */
    @Override
    public String deriveKey(String key) {
        if (key.length() <= HIBERKEY_MAXLENGTH) {
            return key;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset, so the digest of a non-ASCII ID can
            // differ between JVMs with different defaults.
            md.update(key.getBytes());
            return Base64.encode(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns a stored message into a TransactionContext. Null gives null, a TransactionContext is
     * returned as it is, and bytes or a stream are deserialized with ObjectInputStream.
     */
    protected TransactionContext createContext(Object msg) throws Exception {
        if (msg == null) {
            return null;
        }
        TransactionContext ctx = null;
        InputStream bis = null;        
        if (msg instanceof byte[]) {
            bis = new ByteArrayInputStream((byte[]) msg);
        } else if (msg instanceof InputStream) {
            bis = (InputStream) msg;
        } else if (msg instanceof TransactionContext) {
            ctx   = (TransactionContext)msg;
            return ctx;
        }
        ObjectInputStream ois = new ObjectInputStream(bis);
        ctx = (TransactionContext) ois.readObject();
        // Both streams are closed only after readObject succeeds; if deserialization throws, the
        // exception goes to the caller and the streams are left open.
        bis.close();
        ois.close();
        return ctx;

    }


    
}

/*
 * Static helpers for the model layer: they build object ids of the form type?uuid and split them
 * apart, generate aliases for unnamed entities, wrap DEBUG logging, and convert loosely typed
 * values to bytes, strings, numbers and dates. The converters give back null, false or zero
 * instead of throwing. The two date formats and the alias counter are class-wide state shared by
 * all threads, so each use of them is locked. splitOidGetType recovers the type that was passed to
 * newOid, as long as that type contains no '?' and is not empty.
 */
package com.tibco.ax.fw.model;

import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>{@link java.lang.Class} and Routine Aid for Model Package</p>
 */
public class MUtil {

    /* -------------------------------------------------------------------------
     *
     * Members
     *
     * ------------------------------------------------------------------------- */

    public static Logger sLog = Logger.getLogger(MUtil.class);
    /**
     * SimpleDateFormat is not thread-safe, so safeGetDate locks on this shared instance while
     * parsing; safeGetDateTime does the same with the next one.
     */
    private static SimpleDateFormat sDate = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat sDateTime = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Running counter appended to generated aliases, so two aliases made in the same millisecond
     * still differ; it is guarded by the class lock of both anonAlias overloads.
     */
    private static long s_idx;

    public static final String UNNAMED = "Unnamed";
    public static final String CSEP = "?";

    /**
     * Default VARCHAR length
     */
    public static final int MAX_VARCHAR = 255;

    /* -------------------------------------------------------------------------
     *
     * Functions
     *
     * ------------------------------------------------------------------------- */

    /**
     * <p>Check if an entity has default Alias
     *
     * @param alias
     * @return
     */
    public static boolean isAnon(String alias) {
        return UNNAMED.equalsIgnoreCase(alias);
    }

    public static String newOid(String clazz) {
        // Example: "Order" gives "Order?" followed by a fresh UUID; a null clazz is appended as
        // the text "null".
        return new StringBuffer(256).append(clazz).append(CSEP).append(UUIDHexGenerator.newUUID()).toString();
    }

    /**
     * Precondition: oid holds the separator with text on both sides; otherwise split yields fewer
     * than two slots and the assignment below throws; StringUtils.split also collapses adjacent
     * separators.
     */
    public static String[] splitOid(String oid) {
        // format is tagname?nid; the second slot is replaced by the full oid
        String[] ids = StringUtils.split(oid, CSEP);
        // Example: "Order?ab12" splits to ["Order", "ab12"] and is returned as ["Order",
        // "Order?ab12"].
        ids[1] = oid;
        return ids;
    }

    public static String splitOidGetType(String oid) {
        return splitOid(oid)[0];
    }

    /**
     * <p>get the first from from a {@link java.util.Map}</p>
     * 
     * @param m
     * @return
     */
    public static MDynaObj getFirst(Map m) {
        // The values are copied into a Vector and the first one in the map's iteration order is
        // taken; a value that is not an MDynaObj makes the cast throw.
        return MiscUtil.isEmptyMap(m) ? null : (MDynaObj) (new Vector(m.values())).get(0);
    }

    // simple helpers to prevent massive if-logc statement
    public static void trace(Object msg) {
        // The level check skips the logger call entirely unless DEBUG is enabled.
        if (sLog.isEnabledFor(Level.DEBUG)) {
            sLog.debug(msg);
        }
    }

    public static void trace(Throwable t) {
        if (sLog.isEnabledFor(Level.DEBUG)) {
            sLog.debug("", t);
        }
    }

    public static void trace(Object msg, Throwable t) {
        if (sLog.isEnabledFor(Level.DEBUG)) {
            sLog.debug(msg, t);
        }
    }

    public static Logger getLogger() {
        return sLog;
    }

    /**
     * <p>Assign an alias to Entity that currently unnamed</p>
     * 
     * @param moniker
     * @return
     */
    public static synchronized String anonAlias(String moniker) {
        // Looks the type up by name in the default model; an unknown name reaches the overload
        // below as null and fails on getName.
        return anonAlias(MModel.dft().getTypeByName(moniker));
    }

    public static synchronized String anonAlias(MUserDefined ud) {
        String n = ud.getName();
        long now = System.currentTimeMillis();
        // Keeps at most the first two characters, so "Invoice" at counter 5 gives "in" + current
        // millis + "-5".
        if (n.length() > 2) {
            n = n.substring(0, 2);
        }
        n = n.toLowerCase();
        s_idx += 1;
        return new StringBuffer(n).append(now).append("-").append(s_idx).toString();
    }

    /**
     * <p>Safely retrieve an Input Stream</p>
     * 
     * @param o
     * @return
     */
    public static InputStream safeGetStream(Object o) {
        return (o instanceof byte[] ? new ByteArrayInputStream((byte[]) o) : null);
    }

    public static byte[] safeGetBytes(Object o) {
        return (o instanceof byte[] ? (byte[]) o : null);
    }

    public static boolean safeGetBool(Object o) {
        // A non-Boolean is judged by its text, so only "true" in any case gives true; for example
        // "yes" gives false.
        return (o instanceof Boolean ? ((Boolean) o).booleanValue() : (o == null ? false : Boolean.valueOf(o.toString()).booleanValue()));
    }

    public static String safeGetString(Object o) {
        return (o == null ? null : o.toString());
    }

    public static Date safeGetDate(Object o) {
        try {
            synchronized (sDate) {
                // A non-Date is parsed as yyyyMMdd text, so "20240131" parses, while any parse
                // failure falls through to the null return.
                return (o instanceof Date ? (Date) o : (o == null ? null : sDate.parse(o.toString())));
            }
        } catch(Exception e) {
        }
        return null;
    }

    public static Date safeGetDateTime(Object o) {
        try {
            synchronized (sDateTime) {
                return (o instanceof Date ? (Date) o : (o == null ? null : sDateTime.parse(o.toString())));
            }
        } catch(Exception e) {
        }
        return null;
    }

    public static int safeGetInt(Object o) {
        try {
            // Non-Integer values go through their text, so a Long 5 parses to 5, but a Double 5.0
            // gives "5.0", fails to parse, and returns 0.
            return (o instanceof Integer ? ((Integer) o).intValue() : (o == null ? 0 : Integer.parseInt(o.toString())));
        } catch(Exception e) {
        }
        return 0;
    }

    public static long safeGetLong(Object o) {
        try {
            return (o instanceof Long ? ((Long) o).longValue() : (o == null ? 0 : Long.parseLong(o.toString())));
        } catch(Exception e) {
        }
        return 0;
    }

    public static float safeGetFloat(Object o) {
        try {
            return (o instanceof Float ? ((Float) o).floatValue() : (o == null ? 0 : Float.parseFloat(o.toString())));
        } catch(Exception e) {
        }
        return 0;
    }

    public static double safeGetDouble(Object o) {
        try {
            return (o instanceof Double ? ((Double) o).doubleValue() : (o == null ? 0 : Double.parseDouble(o.toString())));
        } catch(Exception e) {
        }
        return 0;
    }

    public static String safeGetOid(Object o) {
        return (o instanceof MDynaObj ? ((MDynaObj) o).getOid() : null);
    }

    public static String safeGetOwnerOid(Object o) {
        return (o instanceof MDynaObj ? ((MDynaObj) o).getOwnerOid() : null);
    }

    public static boolean isBcEntity(MUserDefined mu) {
        // True when the type's name is a key in the type map of the model realized from the
        // internal model.
        return MModel.realizeFromInternalModel().getTypes().keySet().contains(mu.getName());
    }
}

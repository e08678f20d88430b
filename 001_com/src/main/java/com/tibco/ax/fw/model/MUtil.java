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
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common utilities for business models
 */
public class MUtil {
	/**
	 * Common Logger of business model framework
	 */
	public static Logger sLog = LogManager.getLogger(MUtil.class);

	/** Unnamed relationship/property */
	public static final String UNNAMED = "Unnamed";
	
	/**
	 * Separator between the class name and the UUID in an oid.
	 */
	public static final String CSEP = "?";
	public static final int MAX_VARCHAR = 255;

	/**
	 * Whether the alias is the unnamed alias
	 * @param alias
	 * @return true if the alias equals "Unnamed", ignoring case
	 */
	public static boolean isAnon(String alias)
	{
		return UNNAMED.equalsIgnoreCase(alias);
	}

	/**
	 * Generate String unique id for a class
	 * @param clazz Class
	 * @return Unique id of String type
	 */
	public static String newOid(String clazz) {
		// For example, class "Customer" gives "Customer?" followed by the hex UUID.
		return new StringBuffer(256)
						.append(clazz)
						.append(CSEP)
						.append(UUIDHexGenerator.newUUID()).toString();
	}
	
	public static String[] splitOid(String oid) {
		// Expects an oid containing CSEP. Element 0 is the class name, and element 1 is replaced
		// by the whole oid rather than the UUID part.
		String[] ids = StringUtils.split(oid, CSEP);
		ids[1] = oid;
		return ids;
	}

	public static String splitOidGetType(String oid) {
		return splitOid(oid)[0];
	}
	
	/**
	 * Convenient method
	 * @param m
	 * @return the first value of the map, or null if the map is empty
	 */
	public static MDynaObj getFirst(Map m)
	{
		// "First" means first in the map's iteration order. A value that is not an MDynaObj throws
		// ClassCastException.
		return MiscUtil.isEmptyMap(m) ? null : (MDynaObj)new Vector(m.values()).get(0);
	}

	/**
	 * Log trace
	 * @param msg trace message
	 */
	public static void trace(Object msg) {
		if( sLog.isEnabled(Level.DEBUG) )
			sLog.debug(msg);
	}
	
	/**
	 * @param t throwable
	 */
	public static void trace(Throwable t) {
		if( sLog.isEnabled(Level.DEBUG) )
			sLog.debug("", t);
	}

	/**
	 * Log trace
	 * @param msg trace message
	 * @param t
	 */
	public static void trace(Object msg, Throwable t) {
		if( sLog.isEnabled(Level.DEBUG) )
			sLog.debug(msg, t);
	}
	
	public static Logger getLogger() {
		return sLog;
	}
	
	/**
	 * Generate unknown relationship/property alias for serialization
	 * @param moniker the moniker of class
	 * @return
	 */
	public synchronized static String anonAlias(String moniker) {
		return anonAlias(MModel.dft().getTypeByName(moniker));
	}
	
	private static long s_idx;
	/**
	 * Generate unknown relationship/property alias for serialization
	 * @param ud user defined class
	 * @return
	 */
	public synchronized static String anonAlias(MUserDefined ud) {
		 
		// Takes at most the first two characters of the name, lower-cased, then the current
		// millis, "-" and a counter. For example, "Customer" with counter 3 gives "cu" + millis +
		// "-3". Both overloads synchronize on the class, so the counter is never shared between
		// two calls.
		String n = ud.getName();
		long now = System.currentTimeMillis();
		if (n.length() > 2) {
			n = n.substring(0,2);
		}
		n = n.toLowerCase();
		s_idx++;
		return new StringBuffer(n).append(now).append("-").append(s_idx).toString();
	}
	
	public static InputStream safeGetStream(Object o) {
		return o instanceof byte[] ? new ByteArrayInputStream((byte[])(byte[])o) : null;
	}

	public static byte[] safeGetBytes(Object o) {
		return o instanceof byte[] ? (byte[])(byte[])o : null;
	}

	public static boolean safeGetBool(Object o) {
		// Non-Boolean values are true only if their text is "true", ignoring case. null gives
		// false.
		return o instanceof Boolean ? ((Boolean)o).booleanValue() : (o == null ? false : Boolean.valueOf(o.toString()).booleanValue());
	}

	public static String safeGetString(Object o) {
		return o == null ? null : o.toString();
	}

	public static Date safeGetDate(Object o) {
		try {
			// Date values are returned as is, and other values are parsed as yyyyMMdd. A parse
			// failure returns null, the same as null input.
			synchronized (sDate) {
				return o instanceof Date ? (Date)o : (o == null ? null : sDate.parse(o.toString()));
			}
		} 
		catch (Exception e) {
			return null;
		}
	}
	
	public static Date safeGetDateTime(Object o) {
		try {
			synchronized (sDateTime) {
				return o instanceof Date ? (Date)o : (o == null ? null : sDateTime.parse(o.toString()));
			}
		} 
		catch (Exception e) {
			return null;
		}
	}
	
	public static int safeGetInt(Object o) {
		try { 
			// Only Integer is taken directly; anything else, a Long included, is parsed from its
			// text. null and unparseable input both give 0, so 0 does not tell them apart.
			return o instanceof Integer ? ((Integer)o).intValue() : (o == null ? 0 : Integer.parseInt(o.toString()));
		}
		catch (Exception e) {
			return 0;
		} 
	}

	public static long safeGetLong(Object o) {
		try { 
			return o instanceof Long ? ((Long)o).longValue() : (o == null ? 0 : Long.parseLong(o.toString()));
		}
		catch (Exception e) {
			return 0;
		} 
	}
	
	public static float safeGetFloat(Object o) {
		try { 
			return o instanceof Float ? ((Float)o).floatValue() : (o == null ? 0 : Float.parseFloat(o.toString()));
		}
		catch (Exception e) {
			return 0;
		} 
	}
	
	public static double safeGetDouble(Object o) {
		try { 
			return o instanceof Double ? ((Double)o).doubleValue() : (o == null ? 0 : Double.parseDouble(o.toString()));
		}
		catch (Exception e) {
			return 0;
		} 
	}
	
	public static String safeGetOid(Object o) {
		return o instanceof MDynaObj ? ((MDynaObj)o).getOid() : null;
	}

	public static String safeGetOwnerOid(Object o) {
		return o instanceof MDynaObj ? ((MDynaObj)o).getOwnerOid() : null;
	}
	
	/**
	 * Determine whether an {@link MUserDefined} is one of the types of the internal model
	 * @param mu
	 * @return
	 */
	public static boolean isBcEntity(MUserDefined mu) {
		// Matching is by type name only, against the type names of the internal model.
		return MModel.realizeFromInternalModel()
				.getTypes().keySet().contains(mu.getName());
	}

	private static SimpleDateFormat sDate = new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat sDateTime = new SimpleDateFormat("yyyyMMddHHmmss");
}

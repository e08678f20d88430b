package com.tibco.ax.fw.util.audit;

import com.tibco.ax.fw.util.ResourceBundleWrapper;
import com.tibco.ax.fw.util.UACLogCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.collections.map.UnmodifiableMap;

/**
 * This class stores information about one log record (what the old value was, the new value, and the attribute name
 * being changed).
 */
public class LogRecordDetail {

	// These are the names of the DB columns from the uaclog_detail table.
	public static final String UACLOG_DETAIL_ID = "ID";
	public static final String UACLOG_DETAIL_LOG_ID = "LOG_ID";
	public static final String UACLOG_DETAIL_PROPERTY = "PROPERTY";
	public static final String UACLOG_DETAIL_OLD_VALUE = "OLD_VALUE";
	public static final String UACLOG_DETAIL_NEW_VALUE = "NEW_VALUE";
	public static final String UACLOG_DETAIL_OPERATION_TIME = "OPERATION_TIME";
	public static final String UACLOG_DETAIL_PROTOCOL = "PROTOCOL";
	public static final String UACLOG_DETAIL_PROPERTY_LABELKEY = "PROPERTY_LABELKEY";

	public static final String OLD_VALUE_NAME = "OLD_VALUE_NAME";
	public static final String NEW_VALUE_NAME = "NEW_VALUE_NAME";

	// Some concrete keys... these are all Time-related...
	private static final String START_TIME = "Start Time";
	private static final String END_TIME = "End Time";
	
	private static final String SCHED_DAYS = "ProtocolBindingView.scheduledTransmissions.ScheduledDays";
	private static final String SCHED_DATES = "ProtocolBindingView.scheduledTransmissions.ScheduledDates";
	/**
	 * Day and month names come from the JVM default locale because no locale is given.
	 */
	private static final SimpleDateFormat sdf_final = new SimpleDateFormat("EEE, MMM d, yyyy"); // final output ("Wed, May 4, 2005")	
	private static final SimpleDateFormat sdf_start = new SimpleDateFormat("yyyyMMddHHmmss"); // input form (yyyyMMddHHmmss)
	
	// Map<column_names (String), values (Object)> for all values for this one log detail entry.
	private Map<String, Object> logDetailContext = new HashMap<String, Object>();

	public LogRecordDetail() { }

	/**
	 * Null arguments are not stored, so those fields read back as "" through getFieldValue.
	 */
	public LogRecordDetail(String oldValue, String newValue, String property, Date operationTime, String protocol, String propertyLabelKey, String oldValueName, String newValueName) {
		setFieldValue(UACLOG_DETAIL_OLD_VALUE, oldValue);
		setFieldValue(UACLOG_DETAIL_NEW_VALUE, newValue);
		setFieldValue(UACLOG_DETAIL_PROPERTY, property);
		setFieldValue(UACLOG_DETAIL_OPERATION_TIME, operationTime);
		setFieldValue(UACLOG_DETAIL_PROTOCOL, protocol);
		setFieldValue(UACLOG_DETAIL_PROPERTY_LABELKEY, propertyLabelKey);
		setFieldValue(OLD_VALUE_NAME, oldValueName);
		setFieldValue(NEW_VALUE_NAME, newValueName);
	}

	/**
	 * A key that was never set reads back as an empty string, never null.
	 */
	public Object getFieldValue(String colname) {
		Object value = logDetailContext.get(colname);
		if (value == null) value = "";
		return value;
	}

	/**
	 * Returns an un-modifiable set of all field values, keyed by name. 
	 */
	public Map<String, Object> getFieldValues() {
		// Callers cannot modify this view, but it still shows later setFieldValue calls.
		return UnmodifiableMap.decorate(logDetailContext);
	}
	
	/**
	 * A null value is ignored. It neither removes nor overwrites an earlier value, so the map
	 * never holds null.
	 */
	public void setFieldValue(String colname, Object value) {
		if (value != null)
			logDetailContext.put(colname, value);
	}

	public Set<String> getFieldNames() {
		// The key set is backed by the map, so it reflects fields added later.
		return logDetailContext.keySet();
	}

	/**
	 * Used to convert start and end times into a more human-readable form.
	 * If this log record's property is not a start or end time, this 
	 * does nothing, simply returning whatever was passed in.
	 *
	 * Otherwise the value (a total number of seconds counting from 00:00:00)
	 * is converted into hours, minutes and seconds.
	 */
	public Object convertTimeToDisplayForm(String colname, Object value) {
		if (UACLOG_DETAIL_OLD_VALUE.equals(colname) || UACLOG_DETAIL_NEW_VALUE.equals(colname)) {
			String property = (String)getFieldValue(UACLOG_DETAIL_PROPERTY);
			// These properties match by suffix, so any property ending in "Start Time" or "End
			// Time" is converted.
			if (property.endsWith(END_TIME) || property.endsWith(START_TIME)) {
				int timeInSeconds = 0;
				try {
					// A value that is not a number counts as 0 and displays as "Hr 0 Min 0 Sec 0".
					timeInSeconds = Integer.parseInt((String)value);
				} catch (NumberFormatException nfe) { }
				
				// How many seconds are there in the value we passed in?
				
				// first, how many of the seconds in that value correspond to hours?
				final int hour = timeInSeconds / 3600;
				
				// next, whatever's left after this division... how many of those correspond to minutes?
				int minHand = timeInSeconds % 3600;
				final int min = minHand / 60;
				// whatever's left over corresponds to seconds
				final int seconds = minHand % 60;
				// For example, 3725 seconds gives hour 1, remainder 125, then min 2 and seconds 5:
				// "Hr 1 Min 2 Sec 5".
				StringBuffer sb = new StringBuffer("Hr ");
				sb.append(hour);
				sb.append(" Min ");
				sb.append(min);
				sb.append(" Sec ");
				sb.append(seconds);
				return sb.toString();
			}
		}
		return value;
	}
	
	
	public Object convertSchedulerDaysToDisplayForm(String colname, Object value) {
		if (UACLOG_DETAIL_OLD_VALUE.equals(colname) || UACLOG_DETAIL_NEW_VALUE.equals(colname)) {
			String property = (String)getFieldValue(UACLOG_DETAIL_PROPERTY_LABELKEY);
			if (property.equals(SCHED_DAYS)) {
				int days = 0;
				try {
					days = Integer.parseInt((String)value);
				} catch (NumberFormatException nfe) { }
				// An unparsable value becomes 0, and zero or a negative number yields an empty
				// string.
				return getScheduledDaysFromMetaFormat(days);
			}
		}
		return value;
	}
	private String getScheduledDaysFromMetaFormat(int days) {
		if (days <= 0) return "";

		// the string names for each of these days come from a value map
		boolean badded = false;
		
		ResourceBundleWrapper bundle = UACLogCache.sGetCache().getBundle("BC");
		ResourceBundleWrapper.ValueMapper m = bundle.getMappedValue(SCHED_DAYS);
		StringBuffer sb = new StringBuffer();
		
	    // Only bits 2 through 128 are read. Each one looks up the value-map key equal to its
	    // decimal value. Bit 1 and higher bits are ignored. For example, 6 gives m.get("2") + ","
	    // + m.get("4").
	    if ((days & 2) == 2) {
			sb.append(m.get("2"));
			badded = true;
	    }

	    if ((days & 4) == 4) {
			if (badded) sb.append(",");
			sb.append(m.get("4"));
			badded = true;
	    }

	    if ((days & 8) == 8) {
			if (badded) sb.append(",");
			sb.append(m.get("8"));
			badded = true;
	    }

		if ((days & 0x10) == 0x10) {
			if (badded) sb.append(",");
			sb.append(m.get("16"));
			badded = true;
		}
		
		if ((days & 0x20) == 0x20) {
			if (badded) sb.append(",");
			sb.append(m.get("32"));
			badded = true;
		}

		if ((days & 0x40) == 0x40) {
			if (badded) sb.append(",");
			sb.append(m.get("64"));
			badded = true;
		}

		// badded is not set here because no later day needs a separator.
		if ((days & 0x80) == 0x80) {
			if (badded) sb.append(",");
			sb.append(m.get("128"));
		}
		return sb.toString();
	}

	/**
	 * Used to convert scheduled transmission data into a more human-readable form.
	 * If this log record's label key is not the schedule date, this 
	 * does nothing, simply returning whatever was passed in.
	 *
	 * Otherwise each date of the form yyyyMMddHHmmss is converted into e.g. "Wed, May 4, 2005".
	 * 
	 * The input value may be a single date, or it may have separators (of the form
	 * yyyyMMddHHmmss|yyyyMMddHHmmss). In that case each date is converted and the
	 * results are joined again with "|".
	 */
	public Object convertSchedulerDatesToDisplayForm(String colname, Object value) {
		if (UACLOG_DETAIL_OLD_VALUE.equals(colname) || UACLOG_DETAIL_NEW_VALUE.equals(colname)) {
			String property = (String)getFieldValue(UACLOG_DETAIL_PROPERTY_LABELKEY);
			if (property.equals(SCHED_DATES)) {
				StringBuffer sb = new StringBuffer();
				try {
					StringTokenizer toke = new StringTokenizer((String)value, "|");
					// There are no tokens only when the value is empty or holds nothing but "|".
					// Parsing then fails, and the result is "".
					if (!toke.hasMoreTokens()) {
						// no tokens --> treat the whole value as a single date.
						Date dt = null;
						// Both formatters are static and shared, so every use of each one holds
						// that formatter's own lock.
						synchronized(sdf_start) { // SimpleDateFormat is not thread-safe
							try {
								dt = sdf_start.parse((String)value);
							} catch (ParseException e) { }
						}
						synchronized(sdf_final) {
							if (dt != null)
								sb.append(sdf_final.format(dt));
						}
					}
					else {
						// StringTokenizer skips empty tokens, so "a||b" is handled like "a|b".
						while(toke.hasMoreTokens()) {
							Date dt = null;
							synchronized(sdf_start) {
								try {
									// A token that fails to parse adds no text, but its separator
									// is still written. For example, "x|20050504000000" gives
									// "|Wed, May 4, 2005".
									dt = sdf_start.parse(toke.nextToken());
								} catch (ParseException e) { }
							}
							synchronized(sdf_final) {
								if (dt != null)
									sb.append(sdf_final.format(dt));
							}
							if (toke.hasMoreTokens()) {
								sb.append("|");
							}
						}
					}
				} catch (NumberFormatException nfe) { }
				return sb.toString();
			}
		}
		return value;
	}
	public String toString() {
		return new StringBuffer().append("[")
				.append("target=").append(getFieldValue(UACLOG_DETAIL_PROPERTY)).append(", ")
				.append("oldValue=").append(getFieldValue(UACLOG_DETAIL_OLD_VALUE)).append(", ")
				.append("newValue=").append(getFieldValue(UACLOG_DETAIL_NEW_VALUE)).append(", ")
				.append("oldValueName=").append(getFieldValue(OLD_VALUE_NAME)).append(", ")
				.append("newValueName=").append(getFieldValue(NEW_VALUE_NAME)).append(", ")
				.append("]").toString();
	}
	
	// Changes to "Start Time", "End Time", "Scheduled Dates" and "Scheduled Days"
	// are skipped by the sanitizer check.
	public boolean skipSanitizerCheck() {
		String property = (String)getFieldValue(UACLOG_DETAIL_PROPERTY);
		// Time properties match by suffix, while the schedule keys must equal the whole PROPERTY
		// value.
		if (property.endsWith(END_TIME) || property.endsWith(START_TIME) || property.equals(SCHED_DATES) || property.equals(SCHED_DAYS)) {
			return true;
		}
		return false;
	}
}

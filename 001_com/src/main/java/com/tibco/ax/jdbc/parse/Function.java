/*
 * Evaluates COUNT(*) and MAX(col) aggregates one row at a time. isFunction spots a call by its
 * upper-cased prefix, and getLookupColumn pulls out the argument. evaluate folds one incoming row
 * into the running value held in the aggregate map.
 */
package com.tibco.ax.jdbc.parse;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

public class Function {

	public static boolean isFunction(String  name) {
		if(name.toUpperCase().startsWith("COUNT(")) {
			return true;
		}
		if(name.toUpperCase().startsWith("MAX(")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the trimmed text between the first "(" and the first ")", or null when either is
	 * missing; "MAX( AGE )" yields "AGE".
	 */
	public static String getLookupColumn(String function) {
		if((function.indexOf("(") == -1) || (function.indexOf(")") == -1)) {
			return null;
		}
		return function.substring(function.indexOf("(")+1, function.indexOf(")")).trim();
	}
	
	/**
	 * A null incoming row marks the first row: COUNT starts at 1, and MAX seeds from the aggregate
	 * under the bare column name. Later rows read the running value stored under the full
	 * upper-cased call text.
	 */
	public static Object evaluate(String function, Map<String, Object> aggregate, Map<String, Object> incoming) throws SQLException {
		function = function.toUpperCase();
		if(function.equalsIgnoreCase("COUNT(*)")) {
			if(incoming == null) {
				return 1;
			}
			return ((Integer)aggregate.get(function)).intValue() + 1;
		}
		
		if(function.startsWith("MAX")) {
			String maxCol = getLookupColumn(function);
			Object max;
			if(incoming == null) {
				max = aggregate.get(maxCol);
			} else {
				max = aggregate.get(function);
			}
			boolean isNumeric = false;
			boolean isDate = false;
			if((max instanceof Byte) || (max instanceof Short) ||
					(max instanceof Integer) || (max instanceof Long)) {
				isNumeric = true;
			}
			if(max instanceof Date) {
				isDate = true;
			}
			if(isNumeric == false && isDate == false) {
				// Only Byte, Short, Integer, Long and Date values pass; a null held value also
				// ends here.
				throw new SQLException("Execute error:max function can be applied only to numeric or date columns", "", 2);
			}
			if(incoming != null) { 
				if(incoming.keySet().contains(maxCol) == false) {
					throw new SQLException("Execute error:Column " + maxCol + " in max function not found", "", 2);
				}
				Object next = incoming.get(maxCol);
				if(next == null) {
					// A null value in a later row is ignored and the held maximum stands.
					return max;
				}
				if(isNumeric) {
					// Compares parsed longs rather than text, so 10 beats 9 although "10" sorts
					// before "9".
					if(Long.parseLong(next.toString()) > Long.parseLong(max.toString())) {
						max = next;
					}
				} else if(isDate) {
					if(((Date)next).after((Date)max)) {
						max = next;
					}					
				}
			}
			return max;
		}
		throw new SQLException("Execute error:unknown function " + function, "", 2);
	}
}

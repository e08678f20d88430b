/*
 * Evaluates the COUNT(*) and MAX(...) aggregate columns one row at a time. The caller passes the
 * running values in valueMap and the next row in nextRowMap, or null for nextRowMap on the first
 * row. evaluate reads the running value under the upper-cased function text, so that is the key it
 * must be held under between calls.
 */
package com.tibco.ax.jdbc.parse;

import com.tibco.ax.jdbc.common.ErrorCodes;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Map;

public class Function {
	
	public static boolean isFunction(String columnName) {
		if ( columnName.toUpperCase().startsWith("COUNT(") ){
			return true;
		}
		if ( columnName.toUpperCase().startsWith("MAX(") ){
			return true;
		}
		return false;
	}
	/**
	 * Returns the trimmed text between the first "(" and the first ")", so "max( age )" gives
	 * "age"; returns null when either bracket is missing.
	 */
	public static String getLookupColumn(String columnName){
		if ( columnName.indexOf("(") != -1 && columnName.indexOf(")") != -1){
			return columnName.substring(columnName.indexOf("(")+1, columnName.indexOf(")")).trim();
		}
		return null;
	}
	
	public static Object evaluate(String column,Map<String, Object> valueMap, Map<String, Object> nextRowMap) throws SQLException {
		column = column.toUpperCase();
		
		// If this is a count(*) method...
		if ( column.equalsIgnoreCase("COUNT(*)")){
			if ( nextRowMap == null ){
				return 1;
			}
			return (Integer)valueMap.get(column) + 1;
		}
		
		if ( column.startsWith("MAX") ){
			String maxCol = getLookupColumn(column);
			// On the first row the value comes straight from the looked-up column; after that it
			// is the running maximum. A null value fails both type checks below and throws.
			Object max = (nextRowMap == null) ? valueMap.get(maxCol) : valueMap.get(column);
			boolean isNumeric = false;
			boolean isDate = false;
			
			if ( max instanceof Byte || max instanceof Short || max instanceof Integer || max instanceof Long ){
				isNumeric = true;
			}
			if ( max instanceof Date ){
				isDate = true;
			}
			if ( isNumeric == false && isDate == false ){
				throw new SQLException("Execute error:max function can be applied only to numeric or date columns",
						"", ErrorCodes.EXECUTE_ERROR);
			}
			if (nextRowMap != null) {
				if (nextRowMap.keySet().contains(maxCol) == false) {
					throw new SQLException("Execute error:Column " + maxCol + " in max function not found", "",
							2);
				}

				Object next = nextRowMap.get(maxCol);
				if (next == null) {
					// A null value in a later row is ignored and the held maximum stands.
					return max;
				}
				if (isNumeric) {
					// Any of the four integer types is compared as a long parsed from its text.
					if (Long.parseLong(next.toString()) > Long.parseLong(max.toString())) {
						max = next;
					}
				} else if (isDate) {
					if (((Date) next).after((Date) max)) {
						max = next;
					}
				}
			}
			return max;					
		}
		
		throw new SQLException("Execute error:unknown function " + column, "",
				2);
			
	}
}

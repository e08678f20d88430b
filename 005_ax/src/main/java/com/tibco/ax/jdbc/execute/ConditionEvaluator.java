/*
 * Decides whether one fetched column value satisfies a single comparison against an expected
 * value. The static method settles nulls first, then switches on the operator. Equality compares
 * string forms, the LIKE family builds a case-insensitive regular expression, and ordering
 * operators compare as long integers. IN and NOT IN reuse the equality case for each list element.
 * Unsupported types or operand shapes raise SQLException with ErrorCodes.EXECUTE_ERROR.
 */
package com.tibco.ax.jdbc.execute;

import com.tibco.ax.jdbc.common.ErrorCodes;
import com.tibco.ax.jdbc.parse.Operator;

import java.sql.SQLException;
import java.util.List;
import java.util.regex.Pattern;

public class ConditionEvaluator {
	/**
	 * expectedVal is a scalar for most operators, but a List for BETWEEN, IN and NOT IN.
	 */
	public static boolean matchesCondition(Object expectedVal,
			Operator operator, Object fetchedValue) throws SQLException {
		// Null checks override the operator: two nulls match even for NOT_EQUALS, and a single
		// null never matches, even for NOT_IN.
		if (expectedVal == null && fetchedValue == null) {
			return true;
		}

		if ((expectedVal != null && fetchedValue == null)) {
			return false;
		}
		if ((expectedVal == null && fetchedValue != null)) {
			return false;
		}

		Pattern pattern;
		switch (operator) {
		case OPERATOR_EQUALS:
			// Because string forms are compared, Integer 5 equals the String "5".
			return fetchedValue.toString().equals(expectedVal.toString());

		case OPERATOR_NOT_EQUALS:
			return !(fetchedValue.toString().equals(expectedVal.toString()));

		case OPERATOR_LIKE:
			fetchedValue = fetchedValue.toString().toUpperCase();
			// Both sides are uppercased, so matching ignores case. Every % is then stripped from
			// the quoted text, so the remaining text must appear literally somewhere in the value.
			// For example, "ab%" becomes .*\QAB\E.* and matches "xaby".
			String regexPattern = ".*" +Pattern.quote(expectedVal.toString().toUpperCase()).replaceAll("%", "") + ".*";
			pattern = Pattern.compile(regexPattern);
			return pattern.matcher(fetchedValue.toString()).matches();

		case OPERATOR_NOT_LIKE:
			fetchedValue = fetchedValue.toString().toUpperCase();
			regexPattern = ".*" + Pattern.quote(expectedVal.toString().toUpperCase()).replaceAll("%", "")  + ".*";
			pattern = Pattern.compile(regexPattern);
			return !(pattern.matcher(fetchedValue.toString()).matches());

		case OPERATOR_STARTS_LIKE:
			fetchedValue = fetchedValue.toString().toUpperCase();
			// Without the leading .*, the expected text must start the value.
			regexPattern = Pattern.quote(expectedVal.toString().toUpperCase()).replaceAll("%", "") + ".*";
			pattern = Pattern.compile(regexPattern);
			return pattern.matcher(fetchedValue.toString()).matches();

		case OPERATOR_ENDS_LIKE:
			fetchedValue = fetchedValue.toString().toUpperCase();
			// Without the trailing .*, the expected text must end the value.
			regexPattern =  ".*" + Pattern.quote(expectedVal.toString().toUpperCase()).replaceAll("%", "");
			pattern = Pattern.compile(regexPattern);
			return pattern.matcher(fetchedValue.toString()).matches();

		case OPERATOR_BETWEEN: {
			// BETWEEN needs a two-element List holding the lower bound, then the upper bound.
			if (!(expectedVal instanceof List)
					|| ((List) expectedVal).size() != 2) {
				throw new SQLException("Execute error:" + operator
						+ " operator expected exactly two arguments", "",
						ErrorCodes.EXECUTE_ERROR);
			}
			Object first = ((List) expectedVal).get(0);
			Object last = ((List) expectedVal).get(1);

			if (fetchedValue instanceof Integer
					|| fetchedValue instanceof java.lang.Long
					|| fetchedValue instanceof java.lang.Short
					|| fetchedValue instanceof Byte) {
				java.lang.Long l1 = java.lang.Long.parseLong(first.toString());
				java.lang.Long l2 = java.lang.Long.parseLong(last.toString());
				java.lang.Long l = java.lang.Long.parseLong(fetchedValue
						.toString());
				// Integer types compare inclusively after parseLong, so 5 lies between 1 and 5. A
				// bound that is not an integer throws NumberFormatException.
				return ((l >= l1 && l <= l2) ? true : false);
			} else if (fetchedValue instanceof java.sql.Date) {
				// Dates compare strictly, so a value equal to either bound does not match. Both
				// bounds are cast to java.util.Date.
				return (((java.sql.Date) fetchedValue).after((java.util.Date) first) && ((java.sql.Date) fetchedValue)
						.before((java.util.Date) last)) ? true
						: false;
			}
			// Any other fetched type, such as String or Double, ends here.
			throw new SQLException(
					"Execute error:"
							+ operator
							+ " operator can be applied only to numeric or date fields",
					"", ErrorCodes.EXECUTE_ERROR);

		}

		case OPERATOR_LESS_THAN: {
			// Only the fetched value's type is checked, and the expected value is parsed from its
			// string form. So fetched 5 against "7" gives true.
			if (fetchedValue instanceof Integer
					|| fetchedValue instanceof java.lang.Long
					|| fetchedValue instanceof java.lang.Short
					|| fetchedValue instanceof Byte) {
				java.lang.Long l1 = java.lang.Long.parseLong(fetchedValue
						.toString());
				java.lang.Long l2 = java.lang.Long.parseLong(expectedVal
						.toString());
				return l1 < l2;
			}
			throw new SQLException("Execute error:" + operator
					+ " operator arguments should be numeric", "",
					ErrorCodes.EXECUTE_ERROR);
		}

		case OPERATOR_LESS_THAN_EQUAL: {
			if (fetchedValue instanceof Integer
					|| fetchedValue instanceof java.lang.Long
					|| fetchedValue instanceof java.lang.Short
					|| fetchedValue instanceof Byte) {
				java.lang.Long l1 = java.lang.Long.parseLong(fetchedValue
						.toString());
				java.lang.Long l2 = java.lang.Long.parseLong(expectedVal
						.toString());
				return l1 <= l2;
			}
			throw new SQLException("Execute error:" + operator
					+ " operator arguments should be numeric", "",
					ErrorCodes.EXECUTE_ERROR);
		}

		case OPERATOR_GREATER_THAN: {
			if (fetchedValue instanceof Integer
					|| fetchedValue instanceof java.lang.Long
					|| fetchedValue instanceof java.lang.Short
					|| fetchedValue instanceof Byte) {
				java.lang.Long l1 = java.lang.Long.parseLong(fetchedValue
						.toString());
				java.lang.Long l2 = java.lang.Long.parseLong(expectedVal
						.toString());
				return l1 > l2;
			}
			throw new SQLException("Execute error:" + operator
					+ " operator arguments should be numeric", "",
					ErrorCodes.EXECUTE_ERROR);
		}

		// This case uses the same long comparison as the other ordering operators and rejects
		// fetched types that are not integers.
		case OPERATOR_GREATER_THAN_EQUAL: {
			if (fetchedValue instanceof Integer
					|| fetchedValue instanceof java.lang.Long
					|| fetchedValue instanceof java.lang.Short
					|| fetchedValue instanceof Byte) {
				java.lang.Long l1 = java.lang.Long.parseLong(fetchedValue
						.toString());
				java.lang.Long l2 = java.lang.Long.parseLong(expectedVal
						.toString());
				return l1 >= l2;
			}
			throw new SQLException("Execute error:" + operator
					+ " operator arguments should be numeric", "",
					ErrorCodes.EXECUTE_ERROR);
		}

		case OPERATOR_IN: {
			if (expectedVal instanceof List) {
				List list = (List) expectedVal;
				// Each element is tested with the EQUALS case, so matching is by string form. The
				// first hit returns true, and an empty list gives false.
				for (int i = 0; i < list.size(); i++) {
					if (matchesCondition(list.get(i),
							Operator.OPERATOR_EQUALS, fetchedValue)) {
						return true;
					}
				}
				return false;
			}
			throw new SQLException("Execute error:" + operator
					+ " operator expected list value", "",
					ErrorCodes.EXECUTE_ERROR);
		}

		case OPERATOR_NOT_IN: {
			if (expectedVal instanceof List) {
				List list = (List) expectedVal;
				for (int i = 0; i < list.size(); i++) {
					// Inverse of IN: any equal element returns false, and an empty list gives
					// true.
					if (matchesCondition(list.get(i),
							Operator.OPERATOR_EQUALS, fetchedValue)) {
						return false;
					}
				}
				return true;
			}
			throw new SQLException("Execute error:" + operator
					+ " operator expected list value", "",
					ErrorCodes.EXECUTE_ERROR);
		}
		// Reached for any Operator constant without a case above.
		default:
			throw new SQLException("Execute error:Unknown operator " + operator
					+ "", "", ErrorCodes.EXECUTE_ERROR);
		}
	}
}

/*
 * Lists the comparison operators of a condition and maps each between the enum and its SQL text.
 * toString gives the text and getOperator parses it back ignoring case, so
 * getOperator(o.toString()) returns o for every constant.
 */
package com.tibco.ax.jdbc.parse;

public enum Operator {
	OPERATOR_UNKNOWN,

	// Supported operators
	OPERATOR_EQUALS,
	OPERATOR_LIKE,
	OPERATOR_BETWEEN,
	OPERATOR_LESS_THAN,
	OPERATOR_LESS_THAN_EQUAL,
	OPERATOR_GREATER_THAN,
	OPERATOR_GREATER_THAN_EQUAL,
	OPERATOR_IS,
	OPERATOR_NOT,
	OPERATOR_NOT_EQUALS,
	OPERATOR_NOT_LIKE,
	OPERATOR_STARTS_LIKE,
	OPERATOR_ENDS_LIKE,
	OPERATOR_IN,
	OPERATOR_NOT_IN;
	
	/**
	 * True for IN and NOT IN only, the two list operators.
	 */
	public boolean isListOperator(){
		return ((this == OPERATOR_IN) || (this == OPERATOR_NOT_IN));
	}
	
	@Override
	public String toString(){
		return Operator.toString(this);
	}
	
	public static String toString(Operator o){
		
		switch (o){
		case OPERATOR_UNKNOWN: return "UNKNOWN";
		case OPERATOR_EQUALS: return "=";
		case OPERATOR_LIKE: return "LIKE";
		case OPERATOR_BETWEEN: return "BETWEEN";
		case OPERATOR_LESS_THAN: return "<";
		case OPERATOR_LESS_THAN_EQUAL: return "<=";
		case OPERATOR_GREATER_THAN: return ">";
		case OPERATOR_GREATER_THAN_EQUAL: return ">=";
		case OPERATOR_IS: return "IS";
		case OPERATOR_NOT: return "NOT";
		case OPERATOR_NOT_EQUALS: return "NOT EQUALS";
		case OPERATOR_NOT_LIKE: return "NOT LIKE";
		case OPERATOR_STARTS_LIKE: return "STARTS LIKE";
		case OPERATOR_ENDS_LIKE: return "ENDS LIKE";
		case OPERATOR_IN: return "IN";
		case OPERATOR_NOT_IN: return "NOT IN";
		// Not reached for any of the constants, all of which are listed above.
		default:
			return "";
}
	}
	
	
	/**
	 * Matching ignores case, so "like" and "Like" both give OPERATOR_LIKE; a null or unrecognised
	 * string gives OPERATOR_UNKNOWN, since equalsIgnoreCase returns false for null.
	 */
	public static Operator getOperator(String operator) {
		// "EQUALS" is accepted as an alias, though toString prints "=".
		if ("=".equalsIgnoreCase(operator) || "EQUALS".equalsIgnoreCase(operator)) {
			return OPERATOR_EQUALS;
		}
		if ("LIKE".equalsIgnoreCase(operator)) {
			return OPERATOR_LIKE;
		}
		if ("BETWEEN".equalsIgnoreCase(operator)) {
			return OPERATOR_BETWEEN;
		}
		if ("<".equalsIgnoreCase(operator)) {
			return OPERATOR_LESS_THAN;
		}
		if ("<=".equalsIgnoreCase(operator)) {
			return OPERATOR_LESS_THAN_EQUAL;
		}
		if (">".equalsIgnoreCase(operator)) {
			return OPERATOR_GREATER_THAN;
		}
		if (">=".equalsIgnoreCase(operator)) {
			return OPERATOR_GREATER_THAN_EQUAL;
		}
		if ("IS".equalsIgnoreCase(operator)) {
			return OPERATOR_IS;
		}
		if ("NOT".equalsIgnoreCase(operator)) {
			return OPERATOR_NOT;
		}
		// Both "NOT EQUALS" and "!=" parse here, but toString prints only "NOT EQUALS".
		if ("NOT EQUALS".equalsIgnoreCase(operator) || "!=".equalsIgnoreCase(operator)) {
			return OPERATOR_NOT_EQUALS;
		}
		if ("NOT LIKE".equalsIgnoreCase(operator)) {
			return OPERATOR_NOT_LIKE;
		}
		if ("STARTS LIKE".equalsIgnoreCase(operator)) {
			return OPERATOR_STARTS_LIKE;
		}
		if ("ENDS LIKE".equalsIgnoreCase(operator)) {
			return OPERATOR_ENDS_LIKE;
		}
		if ("IN".equalsIgnoreCase(operator)) {
			return Operator.OPERATOR_IN;
		}
		if ("NOT IN".equalsIgnoreCase(operator)) {
			return Operator.OPERATOR_NOT_IN;
		}
		// Also reached for the text "UNKNOWN", which keeps the round trip through toString intact.
		return OPERATOR_UNKNOWN;
	}
}

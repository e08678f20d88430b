package com.tibco.ax.fw.cfg.routing.pub;

import com.tibco.ax.fw.util.BCRuntimeException;

import java.util.HashMap;

/**
 * 
 *
 * Operator is the fusion of a relation and operation 
 * between 2 or more operand.
 * Operators can operate on Strings, integer, float, boolean. 
 * At authoring time (editor side), the hosting application binds each IAttribute
 * to a proper set of Operator. See IOperand.getOperators
 * 
 */
public final class Operator {
	
	/**
	 * Operator for true or false
	 */
	public final static Operator OPERATOR_TRUE = new Operator(1);
	public final static Operator OPERATOR_FALSE = new Operator(1);
	/**
	 * Regular expression
	 */
	public final static Operator OPERATOR_MATCHES = new Operator(1);	
	public final static Operator OPERATOR_LESSTHAN = new Operator(1);
	public final static Operator OPERATOR_GREATERTHAN = new Operator(1);
	public final static Operator OPERATOR_EQUALS = new Operator(1);
	/**
	 * RANGE is the only operator taking two value operands, for example "attr range 10 20"; all
	 * the others take one.
	 */
	public final static Operator OPERATOR_RANGE = new Operator(2);
	/**
	 * Logical keys
	 */
	public final static Operator OPERATOR_AND = new Operator(1);
	public final static Operator OPERATOR_OR = new Operator(1);
	/**
	 * Existence
	 */
	public final static Operator OPERATOR_IS = new Operator(1);
	public final static Operator OPERATOR_ISNOT = new Operator(1);
	private static final String MONIKER = "Operator";
	/**
	 * Must be initialized before the static block below runs, which declaring it above the block
	 * ensures; otherwise setValue would put into a null map.
	 */
	private static HashMap values = new HashMap();

	// the first string of each list is the operator's value, all are lookup keys
	static {
		OPERATOR_TRUE.setValue(new String[] { "true", "TRUE"});
		OPERATOR_FALSE.setValue(new String[] { "false", "FALSE"});
		OPERATOR_MATCHES.setValue(new String[] { "matches", "MATCHES"});
		OPERATOR_LESSTHAN.setValue(new String[] { "less_than", "<"});
		OPERATOR_GREATERTHAN.setValue(new String[] { "greater_than", ">"});
		// EQUALS has one spelling, so "=" is both its toString value and its only lookup key.
		OPERATOR_EQUALS.setValue(new String[] { "="});
		OPERATOR_AND.setValue(new String[] { "and", "AND"});
		OPERATOR_OR.setValue(new String[] { "or", "OR"});
		OPERATOR_RANGE.setValue(new String[] { "range", "RANGE"});
		OPERATOR_IS.setValue(new String[] { "is", "IS"});
		OPERATOR_ISNOT.setValue(new String[] { "is_not", "ISNOT"});
		
	};
	private String value;
	private int mNumValOperands=1;

	/**
	 * Private, so the constants above are the only instances and operators can be compared with
	 * ==.
	 */
	private Operator(int numValOperands) {
		mNumValOperands = numValOperands;
	}
	
	/*
	 * The main string value of the operator
	 */
	public String toString() {
		return value;
	}

	/*
	 * Look up an operator by one of its strings
	 */
	public static Operator fromString(String val) {
		// Lookup is exact and case-sensitive: "and" and "AND" both give OPERATOR_AND, but "And"
		// throws.
		Operator o = (Operator) values.get(val);
		if (o == null) {
			throw new BCRuntimeException("Invalid operator: " + val);
		}
		return o;
	}

	private void setValue(String val, boolean used) {
		// Every spelling becomes a key; a spelling registered by two operators would map to
		// whichever was set last.
		values.put(val, this);
		if(used) {
			// Only the first spelling becomes the value, so OPERATOR_LESSTHAN prints "less_than"
			// while "<" still parses to it.
			value = val;
		}
	}

	private void setValue(String val[]) {
		// A null list registers nothing and leaves value null, so toString would return null.
		if (val == null) {
			return;
		} else {
			for (int i = 0; i < val.length; i++) {
				setValue(val[i], i==0);
			}
		}
	}

	/**
	 * Get the moniker of this class
	 * @return
	 */
	public static String getMoniker() {
		return MONIKER;
	}
	
	/**
	 * Returns the number of value operands the operator takes, e.g.
	 * IAttribute = VALUE, or
	 * IAttribute range VALUE1 VALUE2
	 * @return int
	 */
	public int getNumOfValueOperands() {
		return mNumValOperands;
	}
}

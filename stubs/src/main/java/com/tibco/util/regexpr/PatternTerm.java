// Stand-in for the maker's utility library regular-expression term (com.tibco.util.regexpr.PatternTerm).
package com.tibco.util.regexpr;

public class PatternTerm {

	private final int mMin;

	PatternTerm(int min) {
		mMin = min;
	}

	/** The fewest characters a string matching the pattern can have. */
	public int getMinOccurrence() {
		return mMin;
	}
}

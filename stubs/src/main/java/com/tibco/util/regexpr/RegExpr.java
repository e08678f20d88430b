// Stand-in for the maker's utility library XML Schema regular-expression parser (com.tibco.util.regexpr.RegExpr): works out the shortest length a pattern matches.
package com.tibco.util.regexpr;

public class RegExpr {

	private final String mPattern;
	private int mPos;

	private RegExpr(String pattern) {
		mPattern = pattern;
	}

	public static PatternTerm parse(String pattern) {
		RegExpr r = new RegExpr(pattern);
		int min = r.branches();
		if (r.mPos != pattern.length())
			throw new IllegalArgumentException("Unbalanced ')' in pattern " + pattern);
		return new PatternTerm(min);
	}

	private int branches() {
		int min = branch();
		while (mPos < mPattern.length() && mPattern.charAt(mPos) == '|') {
			mPos++;
			min = Math.min(min, branch());
		}
		return min;
	}

	private int branch() {
		int sum = 0;
		while (mPos < mPattern.length()) {
			char c = mPattern.charAt(mPos);
			if (c == '|' || c == ')')
				break;
			int atom = atom();
			sum += atom * quantifier();
		}
		return sum;
	}

	private int atom() {
		char c = mPattern.charAt(mPos++);
		switch (c) {
		case '(': {
			int m = branches();
			expect(')');
			return m;
		}
		case '[':
			charClass();
			return 1;
		case '\\':
			escape();
			return 1;
		default:
			return 1;
		}
	}

	private void escape() {
		if (mPos >= mPattern.length())
			throw new IllegalArgumentException("Dangling '\\' in pattern " + mPattern);
		char e = mPattern.charAt(mPos++);
		if ((e == 'p' || e == 'P') && mPos < mPattern.length() && mPattern.charAt(mPos) == '{') {
			int end = mPattern.indexOf('}', mPos);
			if (end < 0)
				throw new IllegalArgumentException("Unclosed '\\" + e + "{' in pattern " + mPattern);
			mPos = end + 1;
		}
	}

	private void charClass() {
		while (mPos < mPattern.length()) {
			char c = mPattern.charAt(mPos++);
			if (c == '\\')
				escape();
			else if (c == '[')
				charClass();
			else if (c == ']')
				return;
		}
		throw new IllegalArgumentException("Unclosed '[' in pattern " + mPattern);
	}

	private int quantifier() {
		if (mPos >= mPattern.length())
			return 1;
		char c = mPattern.charAt(mPos);
		if (c == '?' || c == '*') {
			mPos++;
			return 0;
		}
		if (c == '+') {
			mPos++;
			return 1;
		}
		if (c == '{') {
			int end = mPattern.indexOf('}', mPos);
			if (end < 0)
				throw new IllegalArgumentException("Unclosed '{' in pattern " + mPattern);
			String q = mPattern.substring(mPos + 1, end);
			mPos = end + 1;
			int comma = q.indexOf(',');
			return Integer.parseInt((comma < 0 ? q : q.substring(0, comma)).trim());
		}
		return 1;
	}

	private void expect(char c) {
		if (mPos >= mPattern.length() || mPattern.charAt(mPos) != c)
			throw new IllegalArgumentException("Expected '" + c + "' in pattern " + mPattern);
		mPos++;
	}
}

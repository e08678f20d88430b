/*
 * Splits a SQL string into tokens on demand: each nextToken call scans on from a shared cursor and
 * returns a word, a quoted literal with its quotes, or a single delimiter, and null once the text
 * is used up. Tokens given to pushBack come back first, last pushed first out, so a parser can
 * look ahead and undo a read.
 */
package com.tibco.ax.jdbc.parse;

import com.tibco.ax.jdbc.common.ErrorCodes;

import java.sql.SQLException;
import java.util.Stack;

public class SQLTokenizer {
	
	String sql;
	
	int pos = 0;
	
	Stack<String> pushBackStack = new Stack<String>();

	public SQLTokenizer(String sql) {
		this.sql = sql;
	}
	
	public void pushBack(String token) {
		pushBackStack.push(token);
	}

	public String nextToken() throws SQLException {
		String token = "";
		if (!pushBackStack.isEmpty()) {
			// Checked before the end-of-text test, so pushed tokens still come back after the text
			// is exhausted.
			return pushBackStack.pop();
		}
		if (pos == sql.length()) {
			return null;
		}
		boolean insideQuote = false;
		while (pos < sql.length()) {
			char c = sql.charAt(pos++);
			if (!insideQuote) {
				if (c == '\'') {
					token += c;
					insideQuote = true;
				} else {
					boolean metDelimiter = false;
					// Space is a delimiter too, so blanks come back as " " tokens, while tabs and
					// newlines stay inside words.
					if (c == ' ' || c == '(' || c == ')' || c == '=' || c == '<' || c == '>' || c == '?' || c == ',' || c == '!') {
						metDelimiter = true;
					}
					if (metDelimiter) {
						// found some delimiter
						// if the token is not empty, it means we have just got the
						// token and return
						// otherwise, we will pick the delimiter token and return
						if (!isEmpty(token)) {
							// rollback
							pos--;
							return token;
						} else {
							String delimiter = "";
							delimiter += c;
							// "a>=5" gives "a", ">=", "5" on three calls, but "<>" gives "<" then
							// ">" on two separate calls.
							if (c == '<' || c == '>' || c == '!') {
								if (pos < sql.length()) {
									c = sql.charAt(pos++);
									if (c == '=') {
										delimiter += c;
									} else
									// rollback
									{
										pos--;
									}
								}
							}						
							return delimiter;
						}
					} else {
						token += c;
					}
				}
			} else {
				if (c == '\'') {
					token += c;
					insideQuote = false;
					return token;
				} else {
					token += c;
				}
			}
			// Text that ends inside a literal, as "'abc", raises an error instead of returning a
			// partial token.
			if (pos == sql.length()) {
				if (insideQuote) {
					throw new SQLException("Parse error:unterminated quote", "", ErrorCodes.PARSE_ERROR);
				}
			}
		}
		return token;
	}
	
	boolean isEmpty(String text) {
		return (text == null || "".equals(text.trim()));
	}

	public static void main(String[] args) throws Exception {
		
		SQLTokenizer tokenizer = new SQLTokenizer(" (name = 'Tom and Smith' and age =? or (sal >= 5000))");

		tokenizer = new SQLTokenizer("TS BETWEEN  ? AND ?  AND BC_TRANS_ID NOT LIKE ?  AND PROTOCOL_NAME = ?  ORDER BY BC_TRANSACTIONS.TS DESC ");
		String token = null;
		while ((token = tokenizer.nextToken()) != null) {
			System.out.println(token);
		}
	}

}

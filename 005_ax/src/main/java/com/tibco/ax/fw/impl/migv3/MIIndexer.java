/*
 * Keeps a stack of tokens pushed by subclasses while parsing and pops one whenever an element
 * named by m_key ends. top lets subclasses read the newest entries without changing the stack.
 */
package com.tibco.ax.fw.impl.migv3;

import java.io.InputStream;
import java.util.Stack;

abstract public class MIIndexer extends MISaxBase {
	protected MIIndexer(String key) {
		m_key = key;
	}
	
	public void parse(InputStream inp) {
		super.parse(inp);
	}
	
	protected void endXmle(String ln, String data) {
		if (m_key.equals(ln)&& m_tkns.size() > 0) 
			m_tkns.pop();
	}
	
	/**
	 * Returns the n newest entries, newest first, and leaves the stack as it was. With a
	 * bottom-to-top stack of a, b, c, top(2) pops c then b into [c, b] and pushes b then c back.
	 * With fewer than n entries every slot stays null.
	 */
	protected Object[] top(int n)
	{
		Object[] ret = new Object[n];
		
		if (n == 1) {
			if (m_tkns.size() > 0)
				ret[0] = m_tkns.peek();
		} else {
			if (m_tkns.size() >= n) {
				for (int i = 0; i < n; i++)
					ret[i] = m_tkns.pop();
				for (int i = n - 1; i >= 0; i--)
					m_tkns.push(ret[i]);
			}
		}
		return ret;
	}	
	
	/**
	 * Pops only when there is something to pop, so an unbalanced end tag cannot empty the stack
	 * further.
	 */
	protected void safePop() {
		if (m_tkns.size() > 0) 
			m_tkns.pop();
	}
	protected void push(Object o) {
		m_tkns.push(o);
	}
	
	protected Stack m_tkns = new Stack();
	protected String m_key;
}

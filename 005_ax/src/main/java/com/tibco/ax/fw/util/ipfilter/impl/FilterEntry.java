/*
 * Represents one IPv4 filter rule: an address pattern parsed into four segments, plus a comment,
 * enabled and pass flags, a scope and a QoS. Every constructor ends in the six-argument one, which
 * parses the expression through Addr.getAddr and stores its canonical form. setValue and setScope
 * ask the owning FilterMgr to validate before changing anything, and setEnabled and setPass mark
 * that manager dirty, so setMgr must run before these setters are used. match tests an address
 * byte by byte against the segments, then checks scope and QoS.
 */
package com.tibco.ax.fw.util.ipfilter.impl;

import com.tibco.ax.fw.util.ipfilter.FilterException;
import com.tibco.ax.fw.util.ipfilter.FilterQOS;
import com.tibco.ax.fw.util.ipfilter.FilterScope;
import com.tibco.ax.fw.util.ipfilter.IFilterEntry;

import java.io.Serializable;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;
import java.util.Vector;

/**
 * Implementation of a filter entry.  
 */

//-----------------------------
public final class FilterEntry implements IFilterEntry {

	public static final long serialVersionUID = 1973587903524989955L;
	private String exp, comment;
	private boolean enabled=true;
	private FilterScope scope;
	private FilterQOS qos;
	private boolean pass;
	private Addr address;
	// Handle
	private volatile FilterMgr mgr;
	
	FilterEntry(String exp, String comment) throws FilterException {
		this(exp, comment, true);
	}
	FilterEntry(String exp, String comment, boolean enabled)
			throws FilterException {
		this(exp, comment, enabled, true, FilterScope.GLOBAL, FilterQOS.ANY);
	}
	FilterEntry(String exp, String comment, boolean enabled, boolean pass)
			throws FilterException {
		this(exp, comment, enabled, pass, FilterScope.GLOBAL, FilterQOS.ANY);
	}
	FilterEntry(String exp, String comment, boolean enabled, boolean pass,
			FilterScope scope, FilterQOS qos) throws FilterException {
		// A null scope falls back to the global scope and a null QoS to ANY, so the fields are
		// never null after construction.
		scope = (scope != null) ? scope : FilterScope.GLOBAL;
		qos = (qos != null) ? qos : FilterQOS.ANY;
		// Parsing runs before any other field is assigned, so a bad expression fails the
		// constructor and no entry is created.
		setValueFields(exp);
		this.comment = comment;
		this.enabled = enabled;
		this.pass = pass;
		this.scope = scope;
		this.qos = qos;
	}

	@Override
	public String getValue() {return this.exp;}

	@Override
	public String getComment() {return this.comment;}

	@Override
	public void setValue(String value) throws FilterException {
		this.setValue(value, true);
	}
	void setValue(String value, boolean check) throws FilterException {
		// The new value is compared with the canonical expression, so with "10.1.*.*" stored,
		// passing "10.1" does not return early and is parsed again.
		if (this.exp.equals(value)) {return;}
		// Passing false skips the manager check, for package callers that have already validated
		// the value.
		if(check){check(value);}
		this.setValueFields(value);
	}
	private void setValueFields(String value) throws FilterException {
		if ((value == null) || ("".equals(value.trim()))) {
			throw new FilterException("Empty filter expression");}
		this.address = Addr.getAddr(value);
		// The canonical form pads missing segments, so "10.1" is stored as "10.1.*.*".
		this.exp = address.getCanonicalAddress();
	}
	private void check(String val) throws FilterException {
		mgr.check(val, this.getScope(), this, true);
	}

	@Override
	public void setComment(String comment) throws FilterException {
		this.comment = (comment == null) ? "" : comment;}

	@Override
	public boolean isEnabled() {return this.enabled;}

	@Override
	public void setEnabled(boolean b) throws FilterException {
		// The manager is marked dirty only when the flag actually changes.
		if (this.enabled != b) {  mgr.setDirty(true);}
		this.enabled = b;
	}

	@Override
	public void setPass(boolean pass) {
		if (this.pass != pass) { mgr.setDirty(true);}
		this.pass = pass;
	}

	@Override
	public boolean isPass() {return this.pass;}

	@Override
	public void setScope(FilterScope scope) throws FilterException {
		this.setScope(scope, true);
	}
	
	void setScope(FilterScope scope, boolean check) throws FilterException {
		if (scope == null) { throw new FilterException("Invalid scope for filter: " + this.exp);}
		// Scope equality is identity for the global scope and name equality for a trading partner
		// scope, so setting an equal scope is a no-op.
		if (this.getScope().equals(scope)) { return;}
		// The manager validates the current value under the new scope before it is assigned, so a
		// failed check leaves the old scope in place.
		if(check){mgr.check(this.getValue(), scope, this, true);}
		this.scope = scope;
	}

	@Override
	public FilterScope getScope() {return this.scope;}

	@Override
	public void setQoS(FilterQOS qos) throws FilterException {
		// Unlike the value and scope setters, this does not consult the manager or mark it dirty.
		if (qos == null) {
			throw new FilterException("Invalid qos for filter: " + this.exp);}
			this.qos = qos;
	}

	@Override
	public FilterQOS getQoS() {return this.qos;}

	@Override
	public boolean match(InetAddress address, FilterScope scope, FilterQOS qos)
			throws FilterException {
		if (address == null) { throw new FilterException("No address");}
		// Only four-byte addresses can be compared against the segments.
		if (address instanceof Inet6Address) {
			throw new FilterException("Not implemented");
		}
		boolean ok = true;
		byte[] addrBytes = address.getAddress();
		// V4 segments always number exactly four, because parsing pads them with "*".
		String[] segments = this.getAddress().getSegments();
		for (int i = 0; i < 4; i++) {
			if (segments[i].indexOf("-") >= 0) {
				String[] rs = segments[i].split("-");
				int r1 = Integer.parseInt(rs[0]);
				int r2 = Integer.parseInt(rs[1]);
				// Masking with 0xff turns the signed byte into 0..255, so byte -56 compares as
				// 200, which lies inside a range such as "100-220".
				if ((addrBytes[i] & 0xff) >= r1
						&& (addrBytes[i] & 0xff) <= r2) {
					continue;
				}

			} else if (segments[i].equals("*")) {
				continue;
			} else if (Integer.parseInt(segments[i]) == (addrBytes[i] & 0xff)) {
				continue;
			}
			ok = false;
			break;
		}
		// QoS clashes only when both sides are non-ANY and differ. For example, an ONLY_SECURE
		// entry fails for ONLY_PLAIN but matches ANY. Identity comparison works because
		// readResolve returns the registered instances.
		if (!ok || !this.getScope().equals(scope)
				|| (this.getQoS() != FilterQOS.ANY && qos != FilterQOS.ANY
						&& qos != this.getQoS())) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return ((comment.trim().equals("")) ? "<No comment>" : comment)
				+ " => " + "[" + this.exp + "] "
				+ "[" + ((enabled) ? "ON" : "OFF") + "] " + "[" 
				+ ((pass) ? "PASS" : "BLOCK") + "] " + scope.toString() + " " 
				+ qos.toString();
	}

	// Handle management
	void setMgr(FilterMgr mgr) {this.mgr = mgr;}

	// -----------------------------------------------
	abstract static class Addr implements Serializable {

		private String val, addr[];
		private boolean isSingleMatch = false;

		/**
		 * A colon selects IPv6, a bare "*" is rejected, and a dot or dash selects IPv4. A lone
		 * "10" is rejected.
		 */
		static Addr getAddr(String value) throws FilterException {
			if (value == null) {throw new FilterException("No address string");}
			value = value.trim();
			if (value.indexOf(":") >= 0) {	return new V6Addr(value);}
			if ("*".equals(value)) {
				throw new FilterException("Address invalid: 'match all' redundant");
			}
			if ((value.indexOf(".") >= 0) || (value.indexOf("-") >= 0)) {
				return new V4Addr(value);
			}
			throw new FilterException("Address invalid: " + value);
		}

		String[] getSegments() {return addr;}

		void setAddr(String[] addr) throws FilterException {
			this.addr = check(addr);
		}
		
		protected abstract String[] check(String[] addr) throws FilterException;

		protected String getAddrVal() { return this.val;}

		protected void setAddrVal(String val) {this.val = val;}

		public boolean isSingleMatch() {return isSingleMatch;}

		protected void setSingleMatch(boolean singleMatch) {
			this.isSingleMatch = singleMatch;
		}

		public abstract boolean is4();
		
		abstract String getCanonicalAddress();
	}
	static class V4Addr extends Addr {

		private static final long serialVersionUID = 1973587903524987632L;

		V4Addr(String value) throws FilterException {
			this.setAddrVal(value);
			this.setAddr(value.split("\\."));
		}

		@Override
		protected String[] check(String[] addr) throws FilterException {
			// Each segment must be a number, a range or "*". The address counts as a single match
			// only if all four segments are exact numbers.
			List<String> parts = new Vector<String>();
			boolean single = true;
			for (String s : addr) {
				if (s.matches("\\d+")) {
					this.checkOctet(s);
					parts.add(s);
				} else if (s.indexOf("-") >= 0) {
					// A value like "1-2-3" splits into three parts and is rejected. In "-5" the
					// empty first part fails checkOctet.
					String[] rs = s.split("\\-");
					if (rs.length != 2) {
						throw new FilterException("V4 segment range invalid: "
								+ s + " of " + this.getAddrVal());
					}
					int r1 = this.checkOctet(rs[0]);
					int r2 = this.checkOctet(rs[1]);
					// A range must strictly ascend, so "5-5" and "9-3" are rejected.
					if (r1 >= r2) {
						throw new FilterException("V4 segment range invalid: "
								+ s + " of " + this.getAddrVal());
					}
					parts.add(s);
					single = false;
				} else if (s.equals("*")) {
					parts.add(s);
					single = false;
				} else {
					throw new FilterException("V4 segment invalid: " + s + " of "
							+ this.getAddrVal());
				}
			}
			// Missing segments are padded with "*". For example, "192.168" gives expand 2 and
			// becomes "192.168.*.*", with single false.
			int expand = 4 - parts.size();
			if (expand < 0) {
				throw new FilterException("V4 address has too many segments: "
						+ this.getAddrVal());
			}
			single = single && (expand == 0);
			for (int i = 0; i < expand; i++) {
				parts.add("*");
			}
			this.setSingleMatch(single);
			return parts.toArray(new String[0]);
		}

		@Override
		public boolean is4() { return true;}
		@Override
		String getCanonicalAddress() {
			// Joins the segments with dots and no trailing dot.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < this.getSegments().length; i++) {
				sb.append(this.getSegments()[i]).append((i == (this.getSegments().length - 1)) ? ""
						: ".");
			}
			return sb.toString();
		}
		private int checkOctet(String s) throws FilterException {
			int n;
			try {
				n = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new FilterException("V4 segment invalid: " + s
						+ " of " + this.getAddrVal());
			}
			// "256" parses but is rejected here as out of range.
			if (n < 0 || n > 255) {
				throw new FilterException("V4 segment out of range: " + s
						+ " of " + this.getAddrVal());
			}
			return n;
		}
	}
	
	static class V6Addr extends Addr {
		private static final long serialVersionUID = 1973587903524985527L;
		V6Addr(String value) throws FilterException {
			this.setAddrVal(value);
			this.setAddr(value.split("\\:"));
		}
		@Override
		protected String[] check(String[] addr) throws FilterException {
			// setAddr calls this from the constructor, so an IPv6 expression always fails during
			// parsing.
			throw new FilterException("Not supported: " + this.getAddrVal());
		}
		@Override
		public boolean is4() {return false;}
		@Override
		String getCanonicalAddress() { return null;}
	}
	Addr getAddress() { return this.address;}


}

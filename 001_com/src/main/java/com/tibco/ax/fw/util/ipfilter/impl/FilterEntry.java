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
 * IP filter entry implementation
 */

public final class FilterEntry implements IFilterEntry {
    /**
     * Fixed serialization version; changing it makes previously serialized entries unreadable.
     */
    public static final long serialVersionUID = 1973587903524989955L;
    private String exp;
    private String comment;
    private boolean enabled = true;
    private FilterScope scope;
    private FilterQOS qos;
    private boolean pass;
    private Addr address;
    /**
     * Assigned after construction through setMgr; setValue, setScope (both with checking on),
     * setEnabled and setPass use it, so it must be set before any of them.
     */
    private volatile FilterMgr mgr;

    /**
     * Construct filter entry with supplied values - enabled default true, pass, scope global and QOS any
     *
     * @param exp     expression in IP string format or a V4 pattern (segments, ranges or wildcards)
     * @param comment filter description
     * @throws FilterException invalid IP expression supplied
     */
    FilterEntry(String exp, String comment) throws FilterException {
        this(exp, comment, true);
    }

    /**
     * Construct filter entry with supplied values - pass defaults TRUE, scope global and QOS any
     *
     * @param exp     expression in IP string format or a V4 pattern (segments, ranges or wildcards)
     * @param comment filter description
     * @param enabled indicator if enabled or disabled
     * @throws FilterException invalid IP expression supplied
     */
    FilterEntry(String exp, String comment, boolean enabled) throws FilterException {
        this(exp, comment, enabled, true, FilterScope.GLOBAL, FilterQOS.ANY);
    }

    /**
     * Construct filter entry with supplied values - scope global and QOS any
     *
     * @param exp     expression in IP string format or a V4 pattern (segments, ranges or wildcards)
     * @param comment filter description
     * @param enabled indicator if enabled or disabled
     * @param pass    indicator whether to pass or block in the event of a match
     * @throws FilterException invalid IP expression supplied
     */
    FilterEntry(String exp, String comment, boolean enabled, boolean pass) throws FilterException {
        this(exp, comment, enabled, pass, FilterScope.GLOBAL, FilterQOS.ANY);
    }

    /**
     * Construct filter entry with supplied values
     *
     * @param exp     expression in IP string format or a V4 pattern (segments, ranges or wildcards)
     * @param comment filter description
     * @param enabled indicator if enabled or disabled
     * @param pass    indicator whether to pass or block in the event of a match
     * @param scope   validity scope designator, defaults to GLOBAL if null
     * @param qos     transport scheme designator, defaults to ANY if null
     * @throws FilterException invalid IP expression supplied
     */
    FilterEntry(String exp, String comment, boolean enabled, boolean pass, FilterScope scope, FilterQOS qos) throws FilterException {
        // Defaults are applied before parsing. If parsing throws, no entry is created.
        scope = scope != null ? scope : FilterScope.GLOBAL;
        qos = qos != null ? qos : FilterQOS.ANY;
        // Stores the canonical form, not the raw text: "10.1" is kept as "10.1.*.*".
        setValueFields(exp);
        this.comment = comment;
        this.enabled = enabled;
        this.pass = pass;
        this.scope = scope;
        this.qos = qos;
    }

    /**
     * {@inheritDoc}
     */
    public String getValue() {
        return exp;
    }

    /**
     * {@inheritDoc}
     */
    public String getComment() {
        return comment;
    }

    /**
     * {@inheritDoc}
     */
    public void setValue(String value) throws FilterException {
        setValue(value, true);
    }

    void setValue(String value, boolean check) throws FilterException {
        // Compares against the canonical text. "10.1" never equals a stored "10.1.*.*", so it
        // still goes through check and parse.
        if (exp.equals(value)) return;
        // The manager check runs before any field changes, so a rejected value leaves the entry as
        // it was.
        if (check) check(value);
        setValueFields(value);
    }

    private void setValueFields(String value) throws FilterException {
        if (value == null || "".equals(value.trim()))
            throw new FilterException("Empty filter expression");

        // getAddr throws before either field is assigned, so a bad value leaves address and exp
        // untouched.
        address = Addr.getAddr(value);
        // Only V4 addresses get here, because V6Addr construction always throws.
        exp = address.getCanonicalAddress();
    }

    private void check(String val) throws FilterException {
        // The new value is checked under the entry's current scope.
        mgr.check(val, getScope(), this, true);
    }

    /**
     * {@inheritDoc}
     */
    public void setComment(String comment) throws FilterException {
        // Null is stored as "" so toString can trim the comment.
        this.comment = comment == null ? "" : comment;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * {@inheritDoc}
     */
    public void setEnabled(boolean enable) throws FilterException {
        // Only a real change marks the manager dirty.
        if (enabled != enable) mgr.setDirty(true);
        enabled = enable;
    }

    /**
     * {@inheritDoc}
     */
    public void setPass(boolean pass) {
        if (this.pass != pass) mgr.setDirty(true);
        this.pass = pass;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPass() {
        return pass;
    }

    /**
     * {@inheritDoc}
     */
    public void setScope(FilterScope scope) throws FilterException {
        setScope(scope, true);
    }

    void setScope(FilterScope scope, boolean check) throws FilterException {
        if (scope == null)
            throw new FilterException("Invalid scope for filter: " + exp);

        // An unchanged scope returns before the manager check.
        if (getScope().equals(scope)) return;

        if (check) {
            // Checks the current value under the proposed scope before switching to it.
            mgr.check(getValue(), scope, this, true);
        }

        this.scope = scope;
    }

    /**
     * {@inheritDoc}
     */
    public FilterScope getScope() {
        return scope;
    }

    /**
     * {@inheritDoc}
     */
    public void setQoS(FilterQOS qos) throws FilterException {
        // Unlike value and scope, QoS is not checked with the manager and does not mark it dirty.
        if (qos == null)
            throw new FilterException("Invalid qos for filter: " + exp);

        this.qos = qos;
    }

    /**
     * {@inheritDoc}
     */
    public FilterQOS getQoS() {
        return qos;
    }

    /**
     * Checks if address provided matches according to rule set.
     * Only IPv4 addresses are supported.
     *
     * @param address request address to check - @nullNotAllowed
     * @param scope   valid scope check value - @nullNotAllowed
     * @param qos     valid qos check value - @nullNotAllowed
     * @return true if match otherwise false
     * @throws FilterException if no address or an IPv6 address is supplied
     */
    public boolean match(InetAddress address,
                         FilterScope scope, FilterQOS qos) throws FilterException {
        if (address == null) throw new FilterException("No address");
        // Only IPv4 is matched. V6 expressions are already rejected when parsed.
        if (true == address instanceof Inet6Address) {
            throw new FilterException("Not implemented");
        }

        boolean ok = true;

        byte[] addrBytes = address.getAddress();
        // Always four segments, because V4Addr.check pads short patterns with "*".
        String[] segments = getAddress().getSegments();

        for (int i = 0; i < 4; i++) {
            if (segments[i].indexOf("-") >= 0) {
                String[] rs = segments[i].split("-");
                int r1 = Integer.parseInt(rs[0]);
                int r2 = Integer.parseInt(rs[1]);
                // Ranges include both ends. & 0xff turns the signed byte into 0..255, e.g. byte
                // -64 becomes 192.
                if ((addrBytes[i] & 0xff) >= r1 && (addrBytes[i] & 0xff) <= r2) {
                    continue;
                }
            } else if (segments[i].equals("*") ||
                    Integer.parseInt(segments[i]) == (addrBytes[i] & 0xff)) {
                continue;
            }
            ok = false;
            break;
        }

        // Scope must be equal. QoS matches when either side is ANY or both are the same.
        return ok &&
                getScope().equals(scope) &&
                (getQoS() == FilterQOS.ANY || qos == FilterQOS.ANY || qos == getQoS()) ? true : false;
    }

    public String toString() {
        return (comment.trim().equals("") ? "<No comment>" : comment) + " => [" + exp + "] [" + (enabled ? "ON" : "OFF") + "] [" +
                (pass ? "PASS" : "BLOCK") + "] " + scope.toString() + " " + qos.toString();
    }

    void setMgr(FilterMgr mgr) {
        this.mgr = mgr;
    }

    /**
     * Parsed form of a filter expression: the segments after validation and padding, plus whether
     * they name one exact address.
     */
    abstract static class Addr implements Serializable {

        private String val;
        private String[] addr;
        private boolean isSingleMatch = false;

        static Addr getAddr(String value) throws FilterException {
            if (value == null)
                throw new FilterException("No address string");

            value = value.trim();
            // Any ':' selects V6, whose construction always fails.
            if (value.indexOf(":") >= 0) return new V6Addr(value);
            else {
                // A lone "*" is rejected. Text with neither '.' nor '-', such as "10", also fails
                // below.
                if ("*".equals(value)) throw new FilterException("Address invalid: 'match all' redundant");
                else if (value.indexOf(".") >= 0 || value.indexOf("-") >= 0) return new V4Addr(value);
            }
            throw new FilterException("Address invalid: " + value);
        }

        String[] getSegments() {
            return addr;
        }

        void setAddr(String[] addr) throws FilterException {
            // Keeps the validated, padded segments, not the raw split.
            this.addr = check(addr);
        }

        protected abstract String[] check(String[] segments) throws FilterException;

        protected String getAddrVal() {
            return val;
        }

        protected void setAddrVal(String val) {
            this.val = val;
        }

        public boolean isSingleMatch() {
            return isSingleMatch;
        }

        protected void setSingleMatch(boolean singleMatch) {
            isSingleMatch = singleMatch;
        }

        public abstract boolean is4();

        abstract String getCanonicalAddress();
    }

    static class V4Addr extends Addr {
        private static final long serialVersionUID = 1973587903524987632L;

        V4Addr(String value) throws FilterException {
            setAddrVal(value);
            setAddr(value.split("\\."));
        }

        protected String[] check(String[] addr) throws FilterException {
            Vector<String> list = new Vector<String>();
            boolean single = true;
            for (String s : addr) {
                // Plain digits must be 0..255.
                if (s.matches("\\d+")) {
                    checkOctet(s);
                    list.add(s);
                } else {
                    if (s.indexOf("-") >= 0) {
                        // Needs exactly two bounds: "1-" splits to one part and is rejected.
                        String[] rs = s.split("\\-");
                        if (rs.length != 2) {
                            throw new FilterException("V4 segment range invalid: " + s + " of " + getAddrVal());
                        }
                        int r1 = checkOctet(rs[0]);
                        int r2 = checkOctet(rs[1]);
                        // The low bound must be strictly below the high one, so "5-5" and "9-3"
                        // are rejected.
                        if (r1 >= r2) {
                            throw new FilterException("V4 segment range invalid: " + s + " of " + getAddrVal());
                        }
                        list.add(s);
                        single = false;
                    } else if (s.equals("*")) {
                        list.add(s);
                        single = false;
                    } else {
                        // Empty segments (from "1..2") and anything other than digits, a range or
                        // "*" end up here.
                        throw new FilterException("V4 segment invalid: " + s + " of " + getAddrVal());
                    }
                }
            }

            // Number of missing trailing segments: "10.1" gives 2, padded to "10.1.*.*".
            int expand = 4 - list.size();
            if (expand < 0) {
                throw new FilterException("V4 address has too many segments: " + getAddrVal());
            }

            // check wild/single match
            single = single && (expand == 0) ? true : false;

            // extend, may have 1.2 | 127 | 10
            for (int i = 0; i < expand; i++) list.add("*");
            // Only four plain numbers count as a single match. Any range, "*" or padding clears
            // it.
            setSingleMatch(single);
            return list.toArray(new String[0]);
        }

        public boolean is4() {
            return true;
        }

        /**
         * Joins the stored segments with dots, e.g. "10.1-5.*.*".
         */
        String getCanonicalAddress() {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < getSegments().length; i++)
                sb.append(getSegments()[i]).append(i == getSegments().length - 1 ? "" : ".");
            return sb.toString();
        }

        private int checkOctet(String s) throws FilterException {
            // Accepts only 0..255.
            int n;
            try {
                n = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new FilterException("V4 segment invalid: " + s + " of " + getAddrVal());
            }
            if (n < 0 || n > 255) {
                throw new FilterException("V4 segment out of range: " + s + " of " + getAddrVal());
            }
            return n;
        }
    }

    static class V6Addr extends Addr {
        private static final long serialVersionUID = 1973587903524985527L;

        V6Addr(String value) throws FilterException {
            setAddrVal(value);
            setAddr(value.split("\\:"));
        }

        protected String[] check(String[] addr) throws FilterException {
            // Always throws, so no V6Addr is ever constructed.
            throw new FilterException("Not supported: " + getAddrVal());
        }

        public boolean is4() {
            return false;
        }

        String getCanonicalAddress() {
            // Never reached, since construction always throws.
            return null;
        }
    }

    /**
     * @return internal address representation
     */
    Addr getAddress() {
        return address;
    }
}

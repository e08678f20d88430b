// Part of the data-grid stand-in: evaluates a browser's filter, e.g. "( EXPIRATION*1000L + CREATE_TIME ) < 5000 and STATUS = 1", on a tuple.
package com.tibco.as.space;

import java.util.ArrayList;
import java.util.List;

final class Filter {
    private final List mTokens = new ArrayList();
    private int mPos;
    private Tuple mTuple;

    Filter(String text) throws ASException {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || c == '.' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
                int j = i;
                while (j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                String n = text.substring(i, j);
                mTokens.add(n.indexOf('.') >= 0 ? (Object) Double.valueOf(n) : Long.valueOf(n));
                if (j < text.length() && "lLdDfF".indexOf(text.charAt(j)) >= 0) {
                    j++;
                }
                i = j;
            } else if (Character.isJavaIdentifierStart(c)) {
                int j = i;
                while (j < text.length() && Character.isJavaIdentifierPart(text.charAt(j))) {
                    j++;
                }
                mTokens.add(new Name(text.substring(i, j)));
                i = j;
            } else if (c == '\'' || c == '"') {
                int j = text.indexOf(c, i + 1);
                if (j < 0) {
                    throw new ASException("Unterminated string in filter: " + text);
                }
                mTokens.add(new StringBuffer(text.substring(i + 1, j)));
                i = j + 1;
            } else {
                String two = i + 1 < text.length() ? text.substring(i, i + 2) : "";
                if (two.equals("<=") || two.equals(">=") || two.equals("==") || two.equals("!=") || two.equals("<>")
                        || two.equals("&&") || two.equals("||")) {
                    mTokens.add(two);
                    i += 2;
                } else if ("()+-*/%<>=!".indexOf(c) >= 0) {
                    mTokens.add(String.valueOf(c));
                    i++;
                } else {
                    throw new ASException("Unexpected '" + c + "' in filter: " + text);
                }
            }
        }
    }

    private static final class Name {
        final String mName;

        Name(String name) {
            mName = name;
        }
    }

    synchronized boolean matches(Tuple t) throws ASException {
        mTuple = t;
        mPos = 0;
        Object v = or();
        if (mPos != mTokens.size()) {
            throw new ASException("Unexpected end of filter");
        }
        return Boolean.TRUE.equals(v);
    }

    private Object peek() {
        return mPos < mTokens.size() ? mTokens.get(mPos) : null;
    }

    private boolean accept(String op) {
        Object p = peek();
        if (p instanceof String && ((String) p).equals(op) || p instanceof Name && ((Name) p).mName.equalsIgnoreCase(op)) {
            mPos++;
            return true;
        }
        return false;
    }

    private Object or() throws ASException {
        Object v = and();
        while (accept("or") || accept("||")) {
            Object r = and();
            v = Boolean.valueOf(Boolean.TRUE.equals(v) || Boolean.TRUE.equals(r));
        }
        return v;
    }

    private Object and() throws ASException {
        Object v = not();
        while (accept("and") || accept("&&")) {
            Object r = not();
            v = Boolean.valueOf(Boolean.TRUE.equals(v) && Boolean.TRUE.equals(r));
        }
        return v;
    }

    private Object not() throws ASException {
        if (accept("not") || accept("!")) {
            return Boolean.valueOf(!Boolean.TRUE.equals(not()));
        }
        return compare();
    }

    private Object compare() throws ASException {
        Object l = sum();
        String[] ops = {"<=", ">=", "<>", "!=", "==", "=", "<", ">"};
        for (int i = 0; i < ops.length; i++) {
            if (accept(ops[i])) {
                Object r = sum();
                if (l == null || r == null) {
                    return Boolean.valueOf((ops[i].equals("=") || ops[i].equals("==")) == (l == r));
                }
                int c = l instanceof Number && r instanceof Number
                        ? Double.compare(((Number) l).doubleValue(), ((Number) r).doubleValue())
                        : String.valueOf(l).compareTo(String.valueOf(r));
                String op = ops[i];
                return Boolean.valueOf(op.equals("<") ? c < 0 : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0
                        : op.equals(">=") ? c >= 0 : op.equals("=") || op.equals("==") ? c == 0 : c != 0);
            }
        }
        return l;
    }

    private Object sum() throws ASException {
        Object v = product();
        while (true) {
            if (accept("+")) {
                v = arith(v, product(), '+');
            } else if (accept("-")) {
                v = arith(v, product(), '-');
            } else {
                return v;
            }
        }
    }

    private Object product() throws ASException {
        Object v = unary();
        while (true) {
            if (accept("*")) {
                v = arith(v, unary(), '*');
            } else if (accept("/")) {
                v = arith(v, unary(), '/');
            } else if (accept("%")) {
                v = arith(v, unary(), '%');
            } else {
                return v;
            }
        }
    }

    private Object unary() throws ASException {
        if (accept("-")) {
            return arith(new Long(0), unary(), '-');
        }
        if (accept("(")) {
            Object v = or();
            if (!accept(")")) {
                throw new ASException("Missing ')' in filter");
            }
            return v;
        }
        Object t = peek();
        mPos++;
        if (t instanceof Number) {
            return t;
        }
        if (t instanceof StringBuffer) {
            return t.toString();
        }
        if (t instanceof Name) {
            String n = ((Name) t).mName;
            if (n.equalsIgnoreCase("true") || n.equalsIgnoreCase("false")) {
                return Boolean.valueOf(n);
            }
            if (n.equalsIgnoreCase("null")) {
                return null;
            }
            Object v = mTuple.get(n);
            if (v instanceof DateTime) {
                return new Long(((DateTime) v).getTimeInMillis());
            }
            if (v instanceof Boolean) {
                return new Long(((Boolean) v).booleanValue() ? 1 : 0);
            }
            return v instanceof Character ? v.toString() : v;
        }
        throw new ASException("Unexpected token in filter: " + t);
    }

    private static Object arith(Object l, Object r, char op) throws ASException {
        if (l == null || r == null) {
            return null;
        }
        if (!(l instanceof Number) || !(r instanceof Number)) {
            if (op == '+') {
                return String.valueOf(l) + r;
            }
            throw new ASException("Not a number in filter: " + l + " " + op + " " + r);
        }
        boolean whole = !(l instanceof Double || l instanceof Float || r instanceof Double || r instanceof Float);
        if (whole) {
            long a = ((Number) l).longValue(), b = ((Number) r).longValue();
            switch (op) {
                case '+': return new Long(a + b);
                case '-': return new Long(a - b);
                case '*': return new Long(a * b);
                case '/': return new Long(a / b);
                default: return new Long(a % b);
            }
        }
        double a = ((Number) l).doubleValue(), b = ((Number) r).doubleValue();
        switch (op) {
            case '+': return new Double(a + b);
            case '-': return new Double(a - b);
            case '*': return new Double(a * b);
            case '/': return new Double(a / b);
            default: return new Double(a % b);
        }
    }
}

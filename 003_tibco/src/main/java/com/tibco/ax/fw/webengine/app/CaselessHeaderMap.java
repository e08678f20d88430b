package com.tibco.ax.fw.webengine.app;

import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP header map: names are looked up ignoring case, as HTTP defines them, and keep the case
 * they were first put with. Once sealed (a received request's headers) it can no longer change.
 */
public class CaselessHeaderMap extends TreeMap<String, String> {

    private static final long serialVersionUID = 1L;

    private boolean sealed = false;

    public CaselessHeaderMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public CaselessHeaderMap(Map<String, String> headers) {
        this();
        if (headers != null) {
            putAll(headers);
        }
    }

    /**
     * Makes the map read-only.
     */
    public void seal() {
        sealed = true;
    }

    public String put(String name, String value) {
        check();
        return super.put(name, value);
    }

    public void putAll(Map<? extends String, ? extends String> m) {
        check();
        super.putAll(m);
    }

    public String remove(Object name) {
        check();
        return super.remove(name);
    }

    public void clear() {
        check();
        super.clear();
    }

    private void check() {
        if (sealed) {
            throw new UnsupportedOperationException("The headers are sealed");
        }
    }
}

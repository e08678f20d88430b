package com.tibco.ax.fw.impl.xi.ngix;

import java.util.HashMap;

/**
 * Descriptor of one exported module (component or subcomponent) of a configuration archive:
 * its name and attributes such as "total" (number of objects) and "size" (bytes written).
 * Export puts numbers; import puts "total" and "size" as Long and every other attribute as
 * the String read from the archive.
 */
public class ModuleDesc extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private String name;

    public ModuleDesc() {
        this(null);
    }

    public ModuleDesc(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the "total" attribute, 0 when absent
     */
    public long getTotal() {
        return getLong("total");
    }

    /**
     * @return the "size" attribute, 0 when absent
     */
    public long getSize() {
        return getLong("size");
    }

    private long getLong(String key) {
        Object o = get(key);
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        return (o == null || "".equals(o)) ? 0 : Long.parseLong(o.toString());
    }
}

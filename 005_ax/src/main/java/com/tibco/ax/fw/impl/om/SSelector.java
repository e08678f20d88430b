/*
 * Holds one group of property conditions in a query, of type AND (1) or OR (2). Three TreeMaps
 * keyed by property name keep each property, its value and its condition code side by side, sorted
 * by name. add keeps the three maps in step and returns this for chaining.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.util.StringUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.map.UnmodifiableMap;

public class SSelector implements QSelector {
    private Map m_props = new TreeMap();

    private Map m_vals = new TreeMap();

    private Map m_comparison = new TreeMap();

    private int m_type;

    public SSelector(int type) {
        m_type = type;
    }

    public QSelector add(MProperty prop, Object[] value) {
        return add(prop, value, 0);
    }

    public QSelector add(MProperty prop, Object[] value, int condition) {
        // The cast sends the array to the Object overload; without it this call would resolve to
        // itself and recurse.
        return add(prop, (Object) value, condition);
    }

    public QSelector add(MProperty prop, Object value) {
        return add(prop, value, 0);
    }

    public QSelector add(MProperty prop, Object value, int condition) {
        // A null property is ignored, and adding a name again overwrites its value and condition.
        if (prop != null) {
            String pn = prop.getName();
            m_props.put(pn, prop);
            m_vals.put(pn, value);
            m_comparison.put(pn, new Integer(condition));
        }
        return this;
    }

    public Map getValues() {
        return UnmodifiableMap.decorate(m_vals);
    }

    public Map getProps() {
        return UnmodifiableMap.decorate(m_props);
    }

    public Map getConditions() {
        return UnmodifiableMap.decorate(m_comparison);
    }

    public Object getValue(MProperty prop) {
        return prop == null ? null : m_vals.get(prop.getName());
    }

    public Object getValue(String prop) {
        return m_vals.get(prop);
    }

    public MProperty getProp(String prop) {
        return (MProperty) m_props.get(prop);
    }

    public int getCondition(String prop) {
        // A name that was never added has no entry, so the unboxing throws NullPointerException.
        return ((Integer) m_comparison.get(prop)).intValue();
    }

    public int size() {
        return m_vals.size();
    }

    public void reset() {
        m_props.clear();
        m_vals.clear();
        m_comparison.clear();
    }

    public boolean isAND() {
        return m_type == 1;
    }

    public boolean isOR() {
        return m_type == 2;
    }

    public String toString() {
        StringBuffer b = StringUtil.sb(512);
        for (Iterator it = m_vals.entrySet().iterator(); it.hasNext();) {
            Map.Entry me = (Map.Entry) it.next();
            String k = (String) me.getKey();
            Object v = me.getValue();
            // Writes one (name=value) per entry in name order, so a=1 and b=x give (a=1)(b=x).
            b.append("(").append(k).append("=").append(v.toString()).append(
                    ")");
        }
        return b.toString();
    }
}

/*
 * Describes a store query as an ordered list of selectors, each made AND or OR by and() or or()
 * and returned for the caller to fill. It also holds a set of explicitly selected properties and
 * an optional sync-new callback.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.store.ISyncNewCallback;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.list.UnmodifiableList;

public class SSelect implements QSelect {
    public SSelect() {
    }

    // 1 = AND selector
    public QSelector and() {
        final SSelector s = new SSelector(1);
        m_ss.add(s);
        return s;
    }

    // 2 = OR selector
    public QSelector or() {
        final SSelector s = new SSelector(2);
        m_ss.add(s);
        return s;
    }

    public List getSelectors() {
        return UnmodifiableList.decorate(m_ss);
    }

    public QSelector first() {
        // Returns null when no selector has been added.
        return (QSelector) (m_ss.size() > 0 ? m_ss.get(0) : null);
    }

    public void reset() {
        // Clears the selectors only; the selected properties and the sync setting stay.
        m_ss.clear();
    }

    public int size() {
        return m_ss.size();
    }

    public void addSelect(MProperty prop) {
        if (prop != null) {
            m_selects.put(prop.getName(), prop);
        }
    }

    public boolean isSelectAll() {
        // Stays true until addSelect has taken a non-null property; a second property with the
        // same name replaces the first.
        return m_selects.size() == 0;
    }

    public List getListofExplicitlySelectedProps() {
        return new ArrayList(m_selects.values());
    }

    public String toString() {
        StringBuffer b = StringUtil.sb(512);
        for (int i = 0; i < m_ss.size(); i++) {
            SSelector sel = (SSelector) m_ss.get(i);
            // Each later selector is preceded by its own type word with no spaces, so an AND of
            // (a=1) followed by an OR of (b=2) gives (a=1)or(b=2). No word is added while nothing
            // has been written yet.
            if (b.length() > 0) {
                b
                        .append((sel.isAND() ? "and" : ((sel.isOR()) ? "or"
                                : "")));
            }
            b.append(sel.toString());
        }
        return b.toString();
    }

    public void setSyncNew(boolean sync, ISyncNewCallback cb) {
        m_syncNew = sync;
        m_cb = cb;
    }

    public boolean canSyncNew() {
        return m_syncNew;
    }

    public ISyncNewCallback syncNewCB() {
        // The callback is held back while sync is off.
        return m_syncNew ? m_cb : null;
    }

    private Map m_selects = new HashMap();

    private List m_ss = new ArrayList();

    private boolean m_syncNew;

    private ISyncNewCallback m_cb;

}

/*
 * Tracks the objects a store session has locked for editing, so later lookups return the session's
 * working copy instead of a fresh load. onLock files each locked object either in the
 * work-in-progress map by oid or, when it is marked for deletion, in the trash map. Objects that
 * are not deleted are also indexed in a secondary cache by type+ownerOid+nid and, for uploaded
 * files, by type+guid. getItemBy searches in order by oid, owner/nid key, guid key, then a linear
 * scan by guid. postApply and flush empty the bin after changes are applied or discarded, and
 * flush also releases the session's locks through the store.
 */
package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.impl.om.OmContextItem;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;

public class DbWIPBin {
    /**
     * Deleted objects locked in this session, keyed by oid; swapWithBin treats a hit here as gone.
     */
    private Map m_trash = new HashMap();
    /**
     * Locked objects that are not deleted, keyed by oid; the first map getItemBy consults.
     */
    private Map m_wip = new HashMap();
    /**
     * Secondary index from the composite keys built by key_ooidnid and key_guid to the same
     * objects held in m_wip.
     */
    private Map m_cc = new HashMap();
    private DbStore m_so;

    public DbWIPBin(DbStore store) {
        m_so = store;
        iniz();

    }

    /**
     * Each later lookup runs only if the earlier ones found nothing; null means no step matched.
     */
    public OmStoreItem getItemBy(MUserDefined ud, QSelect c) {

        QSelector s = c.first();
        OmStoreItem ret = null;

        if (s != null) {
            String oid = (String) s.getValue("oid");
            // An empty or missing oid skips the map lookup instead of looking up an empty key.
            ret = StringUtils.isNotEmpty(oid) ? (OmStoreItem) m_wip.get(oid) : null;
        }

        if (ret == null) {
            // try cache using ownerOid and nid from mo and q...
            ret = try1(ud, c);
        }

        if (ret == null) {
            // try cache using GUID from mo and q...
            ret = try2(ud, c);
        }

        if (ret == null) {
            // try loop until find...
            ret = try3(ud, c);
        }

        return ret;
    }

    public void onUnlock(MDynaObj o) {

        if (o != null) {

            StringBuffer b = new StringBuffer();
            String oid = o.getOid();

            // Both keys are rebuilt from the object's current values, so they match the stored
            // entries only if ownerOid, nid and guid are unchanged since onLock.
            m_cc.remove(key_ooidnid(o, b));
            // The buffer collects the name part of each key and must be emptied between key
            // builds.
            b.setLength(0);
            m_cc.remove(key_guid(o, b));

            m_wip.remove(oid);

            m_trash.remove(oid);
        }
    }

    /**
     * Removes only from the oid maps; entries in m_cc stay until overwritten or flush.
     */
    public void onUnlock(String oid) {

        if (oid != null) {
            m_trash.remove(oid);
            m_wip.remove(oid);
        }
    }

    public void onLock(MDynaObj o) {

        if (o != null) {
            OmStoreItem si = (OmStoreItem) o;
            String oid = o.getOid();
            StringBuffer b = new StringBuffer();
            // A deleted object is pulled from the secondary index so no key lookup can return it,
            // and is kept only in the trash.
            if (si.markedDelete()) {

                m_cc.remove(key_ooidnid(o, b));
                m_cc.remove(oid);
                m_cc.remove(key_guid(o, b));

                m_trash.put(oid, o);
            } else {

                // Example: type "Doc", ownerOid "42", nid "a" gives key "Doc42a"; a null part
                // becomes the text "null".
                m_cc.put(key_ooidnid(o, b), o);
                b.setLength(0);

                String k = key_guid(o, b);
                // Types other than uploaded files, and empty guids, give an empty key, which is
                // not stored.
                if (StringUtils.isNotEmpty(k)) {
                    b.setLength(0);
                    m_cc.put(key_guid(o, b), o);
                }

                m_wip.put(oid, o);
            }
        }
    }

    // used by store to inspect trash
    public Map trash() {
        // Read-only views that still reflect later changes to the underlying maps.
        return UnmodifiableMap.decorate(m_trash);
    }

    // used by store to inspect work in progress
    public Map wips() {
        return UnmodifiableMap.decorate(m_wip);
    }

    // used by session... (for removal)
    public Map wipsForEdit() {
        // Returns the live map, so removals by the caller change the bin directly.
        return m_wip;
    }

    public boolean isEmpty() {
        return m_wip.size() == 0 && m_trash.size() == 0;
    }

    public void postApply() {
        // make sure each item is dead and unlocked...

        Map dummy = new HashMap(m_trash);
        // Iterates a copy, so the trash can be emptied first and the unlock calls cannot disturb
        // iteration.
        m_trash.clear();

        for (Iterator it = dummy.values().iterator(); it.hasNext();) {
            OmContextItem ci = (OmContextItem) it.next();
            ci.dropDead();
            sos().unlock(ci);
        }

        dummy.clear();
        // Items marked for deletion after onLock still sit in m_wip; removing them while iterating
        // m_wip itself would raise ConcurrentModificationException, hence the copy.
        dummy.putAll(m_wip);
        for (Iterator it = dummy.values().iterator(); it.hasNext();) {
            OmContextItem ci = (OmContextItem) it.next();

            if (ci.markedDelete()) {
                m_wip.remove(ci.getOid());
                ci.dropDead();
                sos().unlock(ci);
            }
        }
    }

    /**
     * Returns null if the oid is in the trash, the bin's own instance if it is in work in
     * progress, otherwise the given item unchanged; null input returns null.
     */
    public OmStoreItem swapWithBin(OmStoreItem ii) {
        if (ii != null) {
            String oid = ii.getOid();
            OmStoreItem ret;

            if ((ret = (OmStoreItem) m_trash.get(oid)) != null) {
                return null;
            }

            if ((ret = (OmStoreItem) m_wip.get(oid)) != null) {
                return ret;
            }
        }

        return ii;
    }

    public void flush() {
        // Releases every lock held under this session's cookie before the maps are cleared.
        sos().impl().lockManager().unlock(sos().ss().getCookie());
        m_trash.clear();
        m_wip.clear();
        m_cc.clear();
    }

    // -------------------------------
    private OmStoreItem try1(MUserDefined ud, QSelect c) {
        StringBuffer b = new StringBuffer();
        String k = key_ooidnid(ud, c, b);

        OmStoreItem itm = (OmStoreItem) m_cc.get(k);
        if (itm != null) {
            String n = itm.getName();

            // The buffer now holds the requested nid; if the cached object's name differs,
            // ignoring case, the entry is stale, so it is moved under the object's current key and
            // the lookup counts as a miss.
            if (!n.equalsIgnoreCase(b.toString())) {
                m_cc.remove(k);
                b.setLength(0);
                m_cc.put(key_ooidnid(itm, b), itm);
                itm = null;
            }
        }

        return itm;
    }

    private OmStoreItem try2(MUserDefined ud, QSelect c) {
        OmStoreItem ret = null;

        String tt = ud.getName();

        StringBuffer guidName = new StringBuffer();
        // Only uploaded-file queries have a guid key; other types return null.
        if (OmUploadedFile.getGlobalMoniker().equals(tt)) {
            String k = key_guid(ud, c, guidName);
            if (StringUtils.isNotEmpty(k)) {
                ret = (OmStoreItem) m_cc.get(k);
            }
        }

        return ret;
    }

    private OmStoreItem try3(MUserDefined ud, QSelect qry) {
        OmStoreItem ret = null;

        String tt = ud.getName();

        if (OmUploadedFile.getGlobalMoniker().equals(tt)) {
            // try loop until find...
            QSelector sel = qry.first();
            String guid = (String) sel.getValue("guid");
            if (StringUtils.isNotEmpty(guid)) {
                // Linear scan over all work-in-progress objects, which also finds uploaded files
                // whose guid was never indexed in m_cc.
                for (Iterator it = m_wip.values().iterator(); it.hasNext();) {
                    Object o;
                    if ((o = it.next()) instanceof OmUploadedFile) {
                        OmUploadedFile uf = (OmUploadedFile) o;
                        if (guid.equals(uf.getGUID())) {
                            ret = uf;
                            return ret;
                        }
                    }
                }
            }
        }

        return ret;
    }

    // -------------------------------
    private DbStore sos() {
        return m_so;
    }

    // -------------------------------
    private String key_ooidnid(MDynaObj o, StringBuffer name) {

        // The key is type name + ownerOid + nid; only the nid is appended to name, so callers can
        // compare it on its own.
        String tt = o.getType().getName();
        String ooid = o.getValueAsString("ownerOid");
        String n = o.getValueAsString("nid");
        if (n != null) {
            name.append(n);
        }
        return tt + ooid + n;
    }

    private String key_ooidnid(MUserDefined ud, QSelect qry, StringBuffer name) {
        QSelector sel = qry.first();
        // Without a selector there is no key; try1 then looks up a null key and finds nothing.
        if (sel == null) {
            return null;
        }

        // Same shape as the object-based key, so a query and the object it describes give
        // identical strings when the type names match.
        String tt = ud.getName();
        String ooid = (String) sel.getValue("ownerOid");
        String n = (String) sel.getValue("nid");
        if (n != null) {
            name.append(n);
        }
        return tt + ooid + n;
    }

    // ---------------------------------------
    private String key_guid(MUserDefined ud, QSelect qry, StringBuffer b) {

        String tt = ud.getName();
        String k = "";

        // Returns "" for any other type or when guid is empty; a non-null guid is still appended
        // to b.
        if (OmUploadedFile.getGlobalMoniker().equals(tt)) {
            QSelector sel = qry.first();
            String guid = (String) sel.getValue("guid");
            if (guid != null) {
                b.append(guid);
            }
            if (StringUtils.isNotEmpty(guid)) {
                return tt + guid;
            }
        }

        return k;
    }

    private String key_guid(MDynaObj obj, StringBuffer b) {

        String tt = obj.getType().getName();
        String k = "";

        if (OmUploadedFile.getGlobalMoniker().equals(tt)) {
            String guid = obj.getValueAsString("guid");
            if (guid != null) {
                b.append(guid);
            }
            if (StringUtils.isNotEmpty(guid)) {
                k = tt + guid;
            }
        }

        return k;
    }

    // =======================================
    private void iniz() {
    }
}

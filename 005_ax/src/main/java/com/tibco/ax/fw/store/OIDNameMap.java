package com.tibco.ax.fw.store;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * <p>A Map holding (OID, Moniker) pairs where Moniker is the Name property of a Entity object</p>
 * 
 * @see com.tibco.ax.fw.model.MAssoc
 */
public class OIDNameMap extends TreeMap {

    /* -------------------------------------------------------------------------
     *
     * Constructors
     *
     * ------------------------------------------------------------------------- */

    /**
     * <p>Constructor</p>
     * 
     * @param comparator
     */
    public OIDNameMap(Comparator comparator) {
        // The comparator decides both ordering and key equality; null means natural String order.
        super(comparator);
    }
    
    /* -------------------------------------------------------------------------
     *
     * Functions
     *
     * ------------------------------------------------------------------------- */

    /**
     * <p>Determine if the candidate contains any key of this map (WITHOUT case sensistive),
     * it just reverse the arguments (haystack and needle) of StringUtils.containsIgnoreCase()</p>
     * 
     * @param candidate
     * @return
     */
    public boolean containsValueLike(String candidate) {
        boolean match = false;
        // Returns false for an empty map or an empty or null candidate, without scanning.
        if ((this.size() == 0) || StringUtils.isEmpty(candidate)) {
            return false;
        }
        Iterator iter = this.keySet().iterator();
        while (iter.hasNext()) {
            String nid = (String)iter.next();
            // Despite the method name, keys are tested, and the key is searched inside the
            // candidate. For example, key "ab12" matches candidate "xxAB12yy".
            if (StringUtils.containsIgnoreCase(candidate, nid)) {
                match = true;
                break;
            }
        }
        return match;
    }
}

// EOF

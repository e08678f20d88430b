/*
 * Keeps a forward map and a reverse map in step, so a value can be found from its key and a key
 * from its value.
 */
package com.tibco.ax.fw.db;

import java.util.HashMap;
import java.util.Map;

public class TwoWayMap
{
    private Map mToMap;
    private Map mFromMap;
    
    public TwoWayMap ()
    {
        mToMap = new HashMap();
        mFromMap = new HashMap();
    }
    
    public void put(Object key, Object value)
    {
        mToMap.put(key, value);
        // A repeated value makes getFrom return the latest key, while the earlier key still maps
        // forward to it.
        mFromMap.put(value, key);
    }
    
    public Object getTo(Object key)
    {
        return mToMap.get(key);
    }
    
    public Object getFrom(Object key)
    {
        return mFromMap.get(key);
    }
}

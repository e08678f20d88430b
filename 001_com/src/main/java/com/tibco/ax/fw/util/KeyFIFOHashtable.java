package com.tibco.ax.fw.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**A Hashtable with optional ordering of the keys, but not support for
 * an ordered value store.  If ordering is required then the user must
 * use this object, all value lookups are still done with Hashtables.
 */
public class KeyFIFOHashtable extends Hashtable {

    /**
     * Holds keys in insertion order at indexes 0 to size()-1. It is allocated lazily with 8 slots
     * and doubled when full. Slots beyond size() are stale.
     */
    private Object []     orderedKeys = null;    

    @Override
    public void clear(){
        super.clear();
        // The ordering is dropped together with the contents, and the next put reallocates it.
        orderedKeys = null;
    }

    @Override
    public Object remove(Object key){
        // Hashtable rejects null values, so a null result means the key was absent and the
        // ordering is left as it is.
        Object retVal = super.remove(key);
        if(retVal != null){
            if(orderedKeys != null){
                // size() already excludes the removed key. For example, with [a,b,c], removing b
                // gives imax 2, i stops at 1, and the array becomes [a,c,c]. The last slot is
                // stale.
                int imax = size();
                if(imax > 0){
                    //find the element
                    try{
                        int i = 0;
                        for(; i < imax; i++){
                            if(orderedKeys[i].equals(key)){
                                break;
                            }
                        }
                        //shift the succeeding elements down
                        for(; i < imax; i++){
                            orderedKeys[i] = orderedKeys[i+1];
                        }

                    }catch(Exception e){

                    }
                }        
            }
        }
        return retVal;
    }

    @Override
    public Object put(Object key, Object value){
        Object retVal = super.put(key,value);
        // Only a new key is appended. Replacing a value keeps the key's original position.
        if(retVal == null){
            //the value was a new value
            if(orderedKeys == null){
                orderedKeys = new Object[8];
            }

            int imax = size();
            // For example, the 9th distinct key gives size 9 against length 8, so the array grows
            // to 16.
            if(orderedKeys.length < imax){
                //need to increase the size of the array
                Object[] newStore = new Object[orderedKeys.length * 2];
                for(int i = 0; i < orderedKeys.length; i++){
                    newStore[i] = orderedKeys[i];
                }
                orderedKeys = newStore;
            }
            try{
                // The new key takes the last position, index size()-1.
                orderedKeys[imax-1] = key;
            }catch(Exception e){

            }
        }
        return retVal;
    }



    @Override
    public Enumeration keys(){
        // Only keys() is ordered. keySet(), entrySet() and elements() come straight from
        // Hashtable.
        return new KeyEnum(orderedKeys, size());
    }

    /** An enumeration of keys in the order they were put into the hash store minus all removes. */
    public class KeyEnum implements Enumeration{
        private Object [] keys = null;
        private int track = 0;
        /**
         * Copies the first imax keys so that later puts and removes do not affect this
         * enumeration. A null array (nothing put yet, or after clear) yields an empty enumeration.
         */
        KeyEnum(Object []ks, int imax){
            if(ks != null){
                keys = new Object[imax];
                for(int i = 0; i < imax; i++){
                    keys[i] = ks[i];
                }
            }
        }
        @Override
        public boolean hasMoreElements() {
            if(keys == null){
                return false;
            }
            return (keys == null) ? false : track < keys.length;
        }
        @Override
        public Object nextElement(){                
            // Callers must check hasMoreElements() first, because reading past the end throws.
            return keys[track++];
        }
    }
}

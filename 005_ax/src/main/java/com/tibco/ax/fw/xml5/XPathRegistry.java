package com.tibco.ax.fw.xml5;

import com.tibco.ax.fw.util.smartmigration.ObjectLocator;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This "registry" should be used for any path registration.
 * Fully indexed paths, "//"-prefixed paths whose remainder is fully
 * indexed, and all other paths are kept in separate maps and are
 * matched in that order.
 */
public class XPathRegistry {

    /**
     * Every put on this map routes non-full paths into the other two maps. addPath therefore fills
     * all three.
     */
    private RegMap mF_PathReg = new RegMap();
    private RegMap mPF_PathReg = new RegMap();
    private RegMap mP_PathReg = new RegMap();

    void addPath(String path, Object subst){
        mF_PathReg.put(path,subst);
    }

    /**
     * Holds only fully indexed paths.
     */
    Hashtable getPathMap(){
        return mF_PathReg;
    }

    /**
     * Exact full-path lookup comes first, then "//"-prefixed rules, then all others. Hashtable
     * order is unspecified, so when several rules in one map match, which one wins is not fixed.
     */
    String matcher(String path){
        Object o = mF_PathReg.get(path);
        if(o != null){ // if there is a fully indexed rule return it
            return o.toString();
        }

        if((mPF_PathReg.size() == 0) &&
           (mP_PathReg.size() == 0)){
            return null;
        }
        ObjectLocator loc = null;
        Set keyset = mPF_PathReg.keySet();
        Iterator it = keyset.iterator();
        String query = null;
        while(it.hasNext()){
            query = (String)it.next();
            // if the path does not contain at all the query then do not attempt to run an expensive query
            if(path.indexOf(query.substring(2)) == -1){
                continue;
            }
            loc = new ObjectLocator(path,null);
            if(loc.matches(query)){ // if there is a partially (at the end) indexed rule return it
                return mPF_PathReg.get(query).toString();
            }
        }
        keyset = mP_PathReg.keySet();
        it = keyset.iterator();
        while(it.hasNext()){
            query = (String)it.next();
            loc = new ObjectLocator(path,null);
            if(loc.matches(query)){ // if there is a partially (anywhere) indexed rule return it
                return mP_PathReg.get(query).toString();
            }
        }
        return null;
    }

    boolean exists(String path) {
        return (matcher(path) != null);
    }

    protected class RegMap extends Hashtable {

        /**
         * Only fully indexed keys stay in this map. Others go to mPF_PathReg or mP_PathReg.
         */
        public Object put(Object key, Object val){
            if(!isFullPath(key)){
                if(isPartFullPath(key))
                    return mPF_PathReg.put(key,val,true);
                else
                    return mP_PathReg.put(key,val,true);
            }
            return super.put(key,val);
        }
        /**
         * The boolean form skips routing, so the put into another RegMap does not route again.
         * Passing false stores nothing.
         */
        private Object put(Object key, Object val, boolean nocheck){
            if(nocheck)
                return super.put(key,val);
            return null;
        }
        /**
         * Full means a non-empty String without "//" or "*" whose every segment ends in a [digits]
         * index. "a[1]/b[2]" is full; "a/b[2]" is not.
         */
        private boolean isFullPath(Object key){
            if(key == null ||
               !(key instanceof String) ||
               "".equals(key)){
                return false;
            }
            String k = (String)key;
            if(k.indexOf("//") > -1 || k.indexOf("*") > -1){
                return false;
            }
            StringTokenizer st = new StringTokenizer(k,"/");
            String tok;
            while(st.hasMoreTokens()){
                tok = st.nextToken();
                if(!tok.matches(".+\\[\\d+\\]$")){
                    return false;
                }
            }
            return true;
        }

        /**
         * "//a[1]" becomes "/a[1]", whose only segment "a[1]" is indexed, so it counts.
         */
        private boolean isPartFullPath(Object key){
            if(!((String)key).startsWith("//"))
                return false;
            return isFullPath(((String)key).substring(1));
        }
    }
}

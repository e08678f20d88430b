// Stand-in for the administration server's com.tibco.archive.helpers.NameValuePairs: the global variables of an application archive.
package com.tibco.archive.helpers;

import java.util.LinkedHashMap;
import java.util.Map;

public class NameValuePairs {
    public static final String DEPLOYMENT_DESCRIPTOR_TYPE = "NameValuePairs";

    /** One variable. */
    public static class NameValuePair {
        private final String mName;
        private final String mValue;

        public NameValuePair(String name, String value) {
            mName = name;
            mValue = value;
        }

        public String getName() {
            return mName;
        }

        public String getValue() {
            return mValue;
        }
    }

    private final Map mPairs = new LinkedHashMap();

    public synchronized NameValuePair getNameValuePair(String name) {
        return (NameValuePair) mPairs.get(name);
    }

    public synchronized void setNameValuePair(String name, String value) {
        mPairs.put(name, new NameValuePair(name, value));
    }
}

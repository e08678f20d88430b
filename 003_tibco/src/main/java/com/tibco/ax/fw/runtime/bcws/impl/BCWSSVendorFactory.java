/*
 * Chooses one WS-Security implementation per process and builds security engines and password
 * callback receivers for it. getInstance creates the single instance lazily inside a synchronized
 * init, and the constructor reads the vendor name from the BC property
 * "bc.webservice.security.impl", defaulting to "apache". Only the Apache vendor yields objects,
 * while the IBM vendor makes both create methods throw BCWsException.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.runtime.bcws.impl.apache.BCWSSApacheEngineImpl;
import com.tibco.ax.fw.runtime.bcws.impl.apache.PWCallbackReceiver;
import com.tibco.ax.fw.runtime.util.PropertyUtil;

import java.util.HashMap;

public class BCWSSVendorFactory {
    private static BCWSSVendorFactory msSingleton = null;
    private static boolean msbInit = false;
    public final String BC_WSS_VENDOR = "apache";
    public final String BC_WSS_VENDOR_KEY = "bc.webservice.security.impl";

    private enum BCWSSVendor {
        BC_WSS_APACHE, BC_WSS_IBM
    };

    public BCWSSVendor mBCWSSVendor = BCWSSVendor.BC_WSS_APACHE;
    /**
     * Maps property values to vendors; the lookup is case-sensitive, so a value like "Apache" is
     * not found.
     */
    private static HashMap<String, BCWSSVendor> vendorList = null;
    static {
        vendorList = new HashMap<String, BCWSSVendor>();
        vendorList.put("apache", BCWSSVendor.BC_WSS_APACHE);
        vendorList.put("ibm", BCWSSVendor.BC_WSS_IBM);
    }

    private BCWSSVendorFactory() {
        String vendor = PropertyUtil.sGetBCPropertyAsString(
                BC_WSS_VENDOR_KEY, BC_WSS_VENDOR);
        if (null != vendor) {
            mBCWSSVendor = vendorList.get(vendor);
        }
        // An unknown property value makes the map lookup return null, which lands here and falls
        // back to Apache.
        if (null == mBCWSSVendor) {
            // Default
            mBCWSSVendor = BCWSSVendor.BC_WSS_APACHE;
        }
    }

    /**
     * singleton
     */
    private static synchronized void init() {
        // Running under the class lock means concurrent first calls build the instance only once;
        // later calls return immediately.
        if (msbInit) {
            return;
        } else if (null == msSingleton) {
            msSingleton = new BCWSSVendorFactory();
        }
        msbInit = true;
    }

    public static BCWSSVendorFactory getInstance() {
        init();
        return msSingleton;
    }

    public IBCWSSSecurityEngine createNewSecurityEngine()
            throws com.tibco.ax.fw.runtime.bcws.impl.BCWsException {
        IBCWSSSecurityEngine engine = null;
        // Each call builds a new engine; nothing is cached between calls.
        switch (mBCWSSVendor) {
        case BC_WSS_APACHE: {
            engine = new BCWSSApacheEngineImpl();
            break;
        }
        case BC_WSS_IBM: {
            throw new BCWsException(
                    "WSS Security Implementation for IBM not provided");
        }
        // Both enum constants have their own case, so this branch runs only if another constant is
        // added.
        default: {
            engine = new BCWSSApacheEngineImpl();
        }
        }
        return engine;
    }

    public BCPWAbstractCallbackReceiver createSecCallBackHandler() {
        BCPWAbstractCallbackReceiver cb = null;
        switch (mBCWSSVendor) {
        case BC_WSS_APACHE: {
            cb = new PWCallbackReceiver();
            break;
        }
        case BC_WSS_IBM: {
            throw new BCWsException(
                    "WSS Security Callback Implementation for IBM not provided");
        }
        default: {
            cb = new PWCallbackReceiver();
        }
        }
        return cb;
    }
}

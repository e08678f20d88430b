package com.tibco.ax.fw.store;

import com.tibco.ax.fw.model.MUtil;
import com.tibco.ax.fw.util.audit.UACLogger;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Properties;

/**
 * <p>Session Abstraction (root)</p>
 * <p>
 * It must always pass <b>SOAccess</b> and <b>SOUser</b> to identify itself and the
 * levelis allowed to perform request
 * </p>
 * <p>
 * This class is not singleton pattern and each instance is independent from each
 * other
 * </p>
 */
public abstract class SOSession extends HashMap implements Serializable {

    /* -------------------------------------------------------------------------
     *
     * Members
     *
     * ------------------------------------------------------------------------- */

    protected boolean m_active;

    /**
     * Null until setUserAndAccess is called, which makes isWritable false.
     */
    protected SOAccess m_mode;

    protected SOUser m_uid;

    protected String m_cookie;

    /* -------------------------------------------------------------------------
     *
     * Constructors
     *
     * ------------------------------------------------------------------------- */

    public SOSession() {
        // HashMap setup runs first, then iniz marks the session active and assigns the cookie.
        super();
        iniz();
    }

    public SOSession(SOAccess mode, SOUser uid) {
        // this() runs first, so the session is already active with a cookie before the user and
        // access mode are set.
        this();
        setUserAndAccess(mode, uid);
    }
    
    /* -------------------------------------------------------------------------
     *
     * Functions
     *
     * ------------------------------------------------------------------------- */

    /**
     * <p>[MUST] To setup User and Link Mode to this Session</p>
     * 
     * @param mode
     * @param uid
     */
    public void setUserAndAccess(SOAccess mode, SOUser uid) {
        m_mode = mode;
        m_uid = uid;
    }

    /**
     * <p>Unique Identifier of this Session</p>
     * 
     * @return
     */
    public String getCookie() {
        return m_cookie;
    }

    public boolean isOpen() {
        return m_active;
    }

    public void close() {
        // cleanup runs while the session is still marked active, so overrides see isOpen true.
        cleanup();
        setActive(false);
    }

    public boolean isWritable() {
        // Identity comparison against the RW instance.
        return (SOAccess.RW == m_mode);
    }

    /**
     * <p>Inject data (application dependent) into Session</p>
     * 
     * @param key
     * @param data
     */
    public void putProperty(String key, Object data) {
        // Null keys are dropped here and read back as null.
        if (key != null) {
            super.put(key, data);
        }
    }

    /**
     * <p>Get data from Session</p>
     * 
     * @param key
     * @return
     * @see SOSession.putProperty(String, Object)
     */
    public Object getProperty(String key) {
        return (key == null ? null : super.get(key));
    }

    /**
     * <p>[ABSTRACT] Flush content of this Session to Store</p>
     */
    public abstract void apply();

    /**
     * <p>[ABSTRACT] Discard all content of this SOM session</p>
     */
    public abstract void undo();

    /**
     * <p>[ABSTRACT] Get an instance of Logger</p>
     * 
     * @return
     */
    public abstract UACLogger getUACLogger();

    /**
     * <p>[ABSTRACT] Callback when Session properties Changed</p>
     *
     * @param props
     */
    public abstract void onChange(java.util.Properties props);
    
    /* -------------------------------------------------------------------------
     *
     * Helpers
     *
     * ------------------------------------------------------------------------- */

    private void iniz() {
        setActive(true);
        try {
            // The cookie is the host address as class tag, CSEP, then a UUID, so splitOidGetType
            // on it gives the address.
            m_cookie = MUtil.newOid(InetAddress.getLocalHost().getHostAddress());
        } catch(UnknownHostException e) {
            // A host lookup failure aborts construction as an unchecked SOException.
            throw new SOException(e);
        }
    }

    protected void setActive(boolean b) {
        m_active = b;
    }

    protected void cleanup() {
    }
}

// EOF

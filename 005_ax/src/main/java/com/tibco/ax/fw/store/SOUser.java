package com.tibco.ax.fw.store;

import java.io.Serializable;

/**
 * <p> A wrapper of User ID and Password</p> 
 */
public class SOUser implements Serializable {

    /* -------------------------------------------------------------------------
     *
     * Members
     *
     * ------------------------------------------------------------------------- */

    static final long serialVersionUID = -793855846086930635L;

    protected String m_id;

    protected String m_pwd;

    /**
     * Leaves the id and password null for subclasses to set through setUsername.
     */
    protected SOUser() {
    }

    public SOUser(String id, String pwd) {
        setUsername(id, pwd);
    }

    /* -------------------------------------------------------------------------
     *
     * Functions
     *
     * ------------------------------------------------------------------------- */

    public String getUsername() {
        return m_id;
    }

    /**
     * <p>Set the User ID and Password</p>
     * 
     * @param id
     * @param pwd
     */
    public void setUsername(String id, String pwd) {
        // The id and password are always set together. The password is kept as given, with no
        // conversion.
        m_pwd = pwd;
        m_id = id;
    }

    public String getPassword() {
        return m_pwd;
    }
}

// EOF

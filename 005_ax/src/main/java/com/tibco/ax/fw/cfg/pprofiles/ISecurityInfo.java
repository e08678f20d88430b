package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.keys.ICredential;

/**
 * The ISecurityInfo interface represents security information for a partner profile's enabled protocol.
 * 
 * 
 */

public interface ISecurityInfo extends IContextItem
{
    /**
     * Get the credential for this information. If the persistent programmatic copy of the
     * credential doesn't exist and the parameter is true the corresponding database copy (if one
     * exists) is constructed and returned. If the parameter is false an exception is generated if
     * the local copy doesn't exist.
     * 
     * @param construct
     *            The flag to construct the credential from database
     * @return The credential or null if the local copy doesn't exist and the constructor is not
     *         called.
     */
    public ICredential getCredential(boolean construct);

    /**
     * Get the credential for this context security information. This will always return a credential,
     * even if it has to construct one.
     * 
     * @return The credential (is equivalent to getCredential(true).
     */
    public ICredential getCredential();

    /**
     * Sets the credential for this security information object.
     * 
     * @param parg0
     *            The object to set.
     */
    public void setCredential(ICredential parg0);

    /**
     * Returns the security algorithm such as MD-5, MIME-SHA1, AES-128...etc.
     * 
     * @return The security algorithm.
     */
    public BCSecurityAlgo getAlgorithm();

    /**
     * Set the security algorithm.
     * 
     * @param parg0
     *            The security algorithm to be set.
     */
    public void setAlgorithm(BCSecurityAlgo parg0);
}

package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.opns.IRole;

/**
 * This interface represents the role binding
 *
 *
 */
public interface IRoleBinding extends IStoreItem
{
    /**
     * Gets the protocol.
     *
     * @return the enabled protocol object
     */
    public IEnabledProtocol getProtocol();

    /**
     * Gets the role.
     *
     * @return IRole the role object
     */
    public IRole getRole();

    /**
     * Gets the signing info.
     *
     * @return signing info
     */
    public ISigningInfo getSigner();

    /**
     * Gets the verifier info.
     *
     * @return signing info
     */
    public ISigningInfo getVerifier();

    /**
     * Gets the encrypting info.
     *
     *
     * @return encrypting info
     */
    public IEncryptionInfo getEncrypter();

    /**
     * Gets the decrypting info.
     *
     * @return encrypting info
     */
    public IEncryptionInfo getDecrypter();

    /**
     * Sets the signing info.
     *
     * @param parg0
     *            signing info to be used
     */
    public void setSigner(ISigningInfo parg0);

    /**
     * Sets the verifier info.
     *
     * @param parg0
     *            signing info to be used.
     */
    public void setVerifier(ISigningInfo parg0);

    /**
     * Sets the decrypting info.
     *
     * @param parg0
     *            encrypted info to be used
     */
    public void setDecrypter(IEncryptionInfo parg0);

    /**
     * Sets the encrypting info.
     *
     * @param parg0
     *            encrypted info to be used
     */
    public void setEncrypter(IEncryptionInfo parg0);
}

package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IStoreItem;

/**
 * Describes the way transaction documents are to be protected when they are
 * exchanged between partners on the Internet. At minimum, each and every
 * Operation has a single Document Exchange defined for it. However, each
 * Operation may actually have multiple exchanges defined for it, with each one
 * differing based on the Partner or Partner location(s) involved. Multiple
 * Document Exchanges are indicated by the fact that only one of the exchanges
 * can have the Default property set to true.
 *
 * Each Document Exchange defined can:
 *
 * 	Ensure that the sender of a document cannot back out of it. 	Provide
 * confidentiality of information exchanged. 	Detect losses or modifications to
 * the document exchanged.
 *
 */

public interface IDocExchange extends IStoreItem
{

    /**
     * Set the signing information.
     *
     * @param parg0
     *        A signature which this exchange uses to non-repudiate the origin
     *        of the business document transmitted.
     */
    public void setSigner(ISigningInfo parg0);

    /**
     * Set the pgp signing information.
     *
     * @param parg0
     *        A pgp signature which this exchange uses to non-repudiate the origin
     *        of the business document transmitted.
     */
    public void setPGPSigner(ISigningInfo parg0);
    
    /**
     * Get the signing information.
     *
     * @return ISigningInfo
     *        The Signature information that is used to non-repudiate the origin
     *        of the business document.
     *
     */
    public ISigningInfo getSigner();

    /**
     * Get the PGP signing information.
     *
     * @return ISigningInfo
     *        The PGP Signature information that is used to non-repudiate the origin
     *        of the business document.
     *
     */
    public ISigningInfo getPGPSigner();

    
    /**
     * Set the encryption information.
     *
     * @param parg0
     *        An encryption which this exchange uses to encrypt
     *        the business document transmitted.
     */
    public void setEncrypter(IEncryptionInfo parg0);

    /**
     * Get the encryption information.
     *
     * @return IEncryptionInfo
     *        The encryption information that is used to encrypt the business document.
     */
    public IEncryptionInfo getEncrypter();

    /**
     * Set the pgp encryption information.
     *
     * @param parg0
     *        A PGP encryption which this exchange uses to encrypt
     *        the business document transmitted.
     */
    public void setPGPEncrypter(IEncryptionInfo parg0);

    /**
     * Get the pgp encryption information.
     *
     * @return IEncryptionInfo
     *        The PGP encryption information that is used to encrypt the business document.
     */
    public IEncryptionInfo getPGPEncrypter();

    /**
     * 
     * Sets the user signing information
     *
     * @param parg0 Signing object
     */
    
    public void setUserSigner(IUserSigningInfo parg0);


    /**
     * 
     * Gets the user signing information.
     *
     * @return Signing object.
     */
    
    public IUserSigningInfo getUserSigner();

}

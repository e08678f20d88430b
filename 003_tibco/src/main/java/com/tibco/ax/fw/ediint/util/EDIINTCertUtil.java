package com.tibco.ax.fw.ediint.util;

import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.security.Identity;

/**
 * Certificate helpers of the EDIINT engine.
 */
public class EDIINTCertUtil
{
    /**
     * @return  The identity of the original key when the given key is a shadow of another one,
     *          otherwise null.
     */
    public static Identity maybeGetOriginal(IPrivateKeyCredential key)
    {
        try {
            Object orig = key.getShadowOf();
            if (!(orig instanceof IPrivateKeyCredential) || key.equals(orig)) {
                return null;
            }
            return ((IPrivateKeyCredential) orig).getIdentity();
        } catch (Exception e) {
            return null;
        }
    }
}

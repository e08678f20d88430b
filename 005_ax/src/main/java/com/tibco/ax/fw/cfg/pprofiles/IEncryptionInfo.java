package com.tibco.ax.fw.cfg.pprofiles;

/**
 * The encryption that a partner must use to encrypt the documents of a particular operation.
 * 
 * 
 */
public interface IEncryptionInfo extends ISecurityInfo
{
    // inherited methods
}

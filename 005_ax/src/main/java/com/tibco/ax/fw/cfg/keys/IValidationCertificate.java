package com.tibco.ax.fw.cfg.keys;

/**
 * A container for a certificate with a full chain. Its primary function is to store certificates with a chain of
 * trust. Note that this object should not be used for trusting CA certificates (TCA).
 * 
 */
public interface IValidationCertificate extends ICertificate {
}

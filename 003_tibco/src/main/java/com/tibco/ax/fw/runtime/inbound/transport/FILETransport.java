package com.tibco.ax.fw.runtime.inbound.transport;

import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;

import java.io.Serializable;

/**
 * FILE binding extension
 *
 */
public interface FILETransport extends GatewayTransport, Serializable {

    /**
     * Implicitly public static final. Serialization uses the value declared on the implementing
     * class, not this interface constant.
     */
    long serialVersionUID = 3631775491535045806L;

    /**
     * infer the business protocol
     * @return business prtocol
     * @throws RuntimeTransportException
     */
    public String inferBusinessProtocol() throws RuntimeTransportException;
    /**
     * Get file service root
     * @return file service root
     */
    public String getConfiguredRoot();
    /**
     * Get file absolute path
     * @return file absolute path
     */
    public String getFileFullName();
    /**
     * Get file path
     * @return file path
     */
    public String getFileLocation();
    /**
     * Get file name
     * @return file name
     */
    public String getFileName();
}

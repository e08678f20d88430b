/*
 * Joins envelope constants, request accessors and MIME parsing into the type CAQHMimeRequest
 * implements, adding only clearError.
 */
package com.tibco.ax.fw.caqh.mime;

import com.tibco.ax.fw.caqh.ICAQHEnvelopeConstants;
import com.tibco.ax.fw.caqh.ICAQHRequestObject;

public interface ICAQHMimeRequestObject extends ICAQHEnvelopeConstants, ICAQHRequestObject, ICAQHMimeObject {

    /**
     * Clears the error flag.
     */
    void clearError();
}

package com.tibco.ax.fw.cfg.common;

/**
 * AS2 transport
 */
public interface IAS2HttpsTransport
		extends IAS2HttpTransport, IHttpsTransport {

}

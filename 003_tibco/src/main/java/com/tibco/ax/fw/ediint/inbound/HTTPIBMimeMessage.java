package com.tibco.ax.fw.ediint.inbound;

/**
 * Inbound MIME message received over HTTP/HTTPS; the HTTP headers head the raw message.
 */
public class HTTPIBMimeMessage extends IBMimeMessage
{
    public HTTPIBMimeMessage(Object inboundMsg, String msgType, String docId)
    {
        super(inboundMsg, msgType, docId);
    }
}

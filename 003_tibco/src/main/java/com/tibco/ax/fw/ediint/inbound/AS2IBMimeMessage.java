package com.tibco.ax.fw.ediint.inbound;

/**
 * Inbound AS2 message (RFC 4130), or the AS2 receipt of a message sent.
 */
public class AS2IBMimeMessage extends HTTPIBMimeMessage
{
    public AS2IBMimeMessage(Object inboundMsg, String msgType, String docId)
    {
        super(inboundMsg, msgType, docId);
    }
}

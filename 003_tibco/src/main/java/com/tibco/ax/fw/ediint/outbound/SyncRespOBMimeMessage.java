/*
 * Packages a message to be returned as a synchronous HTTP reply. prepareOutput, which
 * packageMessage calls last, keeps the whole serialized message for logging and replaces the
 * packaged stream with only the body after the header block. getReplyHeaders gives the HTTP layer
 * the same headers as a table.
 */
package com.tibco.ax.fw.ediint.outbound;

import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * MIME message returned as the synchronous HTTP reply: its headers go into the reply
 * headers, the packaged message is its body.
 */
public class SyncRespOBMimeMessage extends HTTPOBMimeMessage
{
    /**
     * Headers plus body as serialize produced them. It stays null until prepareOutput has run.
     */
    protected byte[] mWholeMessage;

    public SyncRespOBMimeMessage(IMIMEConfig config, Object obmsg, List attachments)
    {
        super(config, obmsg, attachments);
    }

    protected void prepareOutput(String tpName) throws EDIINTException
    {
        try {
            mWholeMessage = toBytes(mMimePayload);
            // The body copy starts at the offset indexOfEmptyLine returns. A negative result
            // copies the whole message.
            int body = indexOfEmptyLine(mWholeMessage);
            body = (body < 0) ? 0 : body;
            BufferedFileOutputStream out = new BufferedFileOutputStream();
            out.write(mWholeMessage, body, mWholeMessage.length - body);
            out.close();
            // The old payload goes to cleanup before the reference is replaced with the body-only
            // stream.
            cleanup(mMimePayload);
            mMimePayload = new BufferedFileInputStream(out);
        } catch (Exception e) {
            throw new EDIINTException("Error preparing synchronous reply.", e);
        }
    }

    public Hashtable getReplyHeaders()
    {
        Hashtable hdrs = new Hashtable();
        for (Iterator it = mMimeHeaders.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            // Hashtable rejects null values, so headers with null values are left out.
            if (e.getValue() != null) {
                hdrs.put(e.getKey(), e.getValue());
            }
        }
        return hdrs;
    }

    /**
     * @return  The whole reply (headers and body) for the log.
     */
    public Object getSyncReplyForLogging()
    {
        return (mWholeMessage == null) ? null : new java.io.ByteArrayInputStream(mWholeMessage);
    }
}

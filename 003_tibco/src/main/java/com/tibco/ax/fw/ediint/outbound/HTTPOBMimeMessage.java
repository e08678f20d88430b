/*
 * Turns an already built MIME message into the bytes of an HTTP POST request. prepareOutput reads
 * mMimePayload, splits it at the first empty line, and writes a request line, Host, an optional
 * Basic Authorization header, the MIME header lines and a Content-Length. The MIME body follows
 * these, and the result replaces mMimePayload. uriPrefix picks the scheme handed to getURL from
 * mMessageType.
 */
package com.tibco.ax.fw.ediint.outbound;

import com.tibco.ax.fw.ediint.ErrorObject;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.mime.SMIMEUtil;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;

import org.bouncycastle.util.encoders.Base64;

import java.net.URL;
import java.util.List;

/**
 * Outbound MIME message posted over HTTP/HTTPS: the packaged message is the whole HTTP
 * request, the MIME headers being its HTTP headers.
 */
public class HTTPOBMimeMessage extends OBMimeMessage
{
    public HTTPOBMimeMessage(IMIMEConfig config, Object obmsg, List attachments)
    {
        super(config, obmsg, attachments);
    }

    protected String uriPrefix()
    {
        return (mMessageType != null && mMessageType.toUpperCase().indexOf("HTTPS") >= 0) ? "https://" : "http://";
    }

    /**
     * Turns the MIME message in mMimePayload into an HTTP POST request.
     */
    protected void prepareOutput(String tpName) throws EDIINTException
    {
        try {
            byte[] mime = toBytes(mMimePayload);
            int split = indexOfEmptyLine(mime);
            String urlStr = mConfigInfo.getURL(uriPrefix());
            if (urlStr == null || urlStr.length() == 0) {
                throw new EDIINTException("No URL configured for " + tpName);
            }
            URL url = new URL(urlStr);
            // getFile includes any query string, and an empty path becomes "/".
            String path = (url.getFile() == null || url.getFile().length() == 0) ? "/" : url.getFile();
            StringBuffer head = new StringBuffer();
            head.append("POST ").append(path).append(" HTTP/1.1\r\n");
            head.append("Host: ").append(url.getHost());
            // getPort is -1 when the URL names no port, so Host then carries only the host name.
            if (url.getPort() > 0) {
                head.append(':').append(url.getPort());
            }
            head.append("\r\n");
            if (mConfigInfo.needBasicAuthHeader()) {
                // A null password is sent as empty, giving "name:" before Base64 encoding.
                String cred = mConfigInfo.getBasicAuthName() + ":"
                              + ((mConfigInfo.getBasicAuthPassword() == null) ? "" : mConfigInfo.getBasicAuthPassword());
                head.append("Authorization: Basic ").append(new String(Base64.encode(cred.getBytes("UTF-8")), "US-ASCII"))
                    .append("\r\n");
            }
            // With no empty line the whole MIME text is sent as body and no MIME headers are
            // copied. For example, "A: 1\r\n\r\nBODY" (12 bytes) splits at 8, copies "A: 1\r\n"
            // and sends Content-Length 4.
            int bodyStart = (split < 0) ? 0 : split;
            String mimeHead = (split < 0) ? "" : new String(mime, 0, headerEnd(mime, split), "ISO-8859-1");
            head.append(mimeHead);
            // The extra CRLF after Content-Length closes the HTTP header block.
            head.append("Content-Length: ").append(mime.length - bodyStart).append("\r\n\r\n");
            BufferedFileOutputStream out = new BufferedFileOutputStream();
            out.write(head.toString().getBytes("ISO-8859-1"));
            out.write(mime, bodyStart, mime.length - bodyStart);
            out.close();
            // The old payload is cleaned up only after the new stream is fully written and closed.
            cleanup(mMimePayload);
            mMimePayload = new BufferedFileInputStream(out);
        } catch (EDIINTException e) {
            throw e;
        } catch (Exception e) {
            String desc = "HTTP header error. " + e.getMessage();
            throw ErrorObject.createException(desc, desc, "PACKAGE_MSG", "699", false);
        }
    }

    /**
     * @return  Index of the body (after the first empty line), or -1.
     */
    protected static int indexOfEmptyLine(byte[] b)
    {
        // The bound i + 3 < length keeps the four-byte CRLFCRLF check inside the array, so input
        // shorter than four bytes returns -1.
        for (int i = 0; i + 3 < b.length; i++) {
            if (b[i] == '\r' && b[i + 1] == '\n' && b[i + 2] == '\r' && b[i + 3] == '\n') {
                return i + 4;
            }
        }
        return -1;
    }

    /**
     * @return  End of the header lines, their last CRLF included.
     */
    protected static int headerEnd(byte[] b, int bodyStart)
    {
        // bodyStart points past CRLFCRLF, so stepping back two keeps the first CRLF, which ends
        // the last header line.
        return bodyStart - 2;
    }

    /**
     * @return  The MIME headers of the packaged message, CRLF separated.
     */
    public String getPackagedHeaders()
    {
        // Built from mMimeHeaders only; the request line and the Host, Authorization and
        // Content-Length lines that prepareOutput writes never enter that map.
        return headerBlock(mMimeHeaders);
    }
}

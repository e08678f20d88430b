package com.tibco.ax.fw.ediint.outbound;

import com.tibco.ax.fw.ediint.cfg.IAS2Config;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.util.AS2Header;

import java.util.List;

/**
 * Outbound AS2 message (RFC 4130).
 */
public class AS2OBMimeMessage extends HTTPOBMimeMessage
{
    public AS2OBMimeMessage(IMIMEConfig config, Object obmsg, List attachments)
    {
        super(config, obmsg, attachments);
    }

    protected void setMessageHeaders(String tpName) throws Exception
    {
        super.setMessageHeaders(tpName);
        IAS2Config as2 = (IAS2Config) mConfigInfo;
        mMimeHeaders.put("AS2-Version", "1.1");
        mMimeHeaders.put("AS2-From", AS2Header.formatAS2Header(as2.getAS2From()));
        mMimeHeaders.put("AS2-To", AS2Header.formatAS2Header(as2.getAS2To()));
        setReceiptHeaders(true);
    }

    /**
     * @return  True when only the headers and the body are kept apart (no whole MIME
     *          message); this packaging always builds the whole HTTP request.
     */
    public boolean packagingOptimized()
    {
        return false;
    }

    /**
     * @return  True: the packaged request replaces the payload in the message context.
     */
    public boolean releasePayload()
    {
        return true;
    }
}

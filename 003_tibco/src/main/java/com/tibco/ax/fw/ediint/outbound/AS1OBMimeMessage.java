package com.tibco.ax.fw.ediint.outbound;

import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;

import java.util.List;

/**
 * Outbound AS1 message (EDIINT over SMTP, RFC 3335).
 */
public class AS1OBMimeMessage extends EmailOBMimeMessage
{
    public AS1OBMimeMessage(IMIMEConfig config, Object obmsg, List attachments)
    {
        super(config, obmsg, attachments);
    }
}

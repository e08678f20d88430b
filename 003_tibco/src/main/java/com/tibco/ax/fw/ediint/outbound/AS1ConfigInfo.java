package com.tibco.ax.fw.ediint.outbound;

import com.tibco.ax.fw.ediint.cfg.IEDIINTConfig;

/**
 * Settings of an AS1 (EDIINT over SMTP) exchange.
 */
public class AS1ConfigInfo extends MIMEConfigInfo implements IEDIINTConfig
{
}

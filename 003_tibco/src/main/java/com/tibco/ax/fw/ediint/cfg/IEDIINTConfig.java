package com.tibco.ax.fw.ediint.cfg;

/**
 * Settings of an EDIINT (AS1/AS2) exchange.
 */
public interface IEDIINTConfig extends IMIMEConfig
{
}

package com.tibco.ax.fw.ediint.util;

import javax.mail.Authenticator;
import javax.mail.Session;

import java.util.Properties;

/**
 * Creates the mail sessions of the EDIINT engine: a new session each call, so that the
 * settings of one exchange never leak into the JVM's default session.
 */
public class EDIINTSession
{
    public static Session getInstance(Properties props, Authenticator auth)
    {
        return Session.getInstance((props == null) ? new Properties() : props, auth);
    }
}

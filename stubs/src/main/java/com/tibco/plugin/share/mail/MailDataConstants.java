// Stand-in for the host class com.tibco.plugin.share.mail.MailDataConstants.
package com.tibco.plugin.share.mail;

public class MailDataConstants {
}

// Stand-in for the integration engine's com.tibco.plugin.share.mail.MailDataConstants: the element names of e-mail activity data.
package com.tibco.plugin.share.mail;

import com.tibco.xml.data.primitive.ExpandedName;

public interface MailDataConstants {
    ExpandedName MAIL_FROM_EN = ExpandedName.makeName("from");
    ExpandedName MAIL_TO_EN = ExpandedName.makeName("to");
    ExpandedName MAIL_DATE_EN = ExpandedName.makeName("sentDate");
    ExpandedName MAIL_REPLY_TO_EN = ExpandedName.makeName("replyTo");
    ExpandedName MAIL_SUBJECT_EN = ExpandedName.makeName("subject");
    ExpandedName XHEADERS = ExpandedName.makeName("headers");
    ExpandedName MAIL_RAW_MESSAGE_EN = ExpandedName.makeName("rawMessage");
}

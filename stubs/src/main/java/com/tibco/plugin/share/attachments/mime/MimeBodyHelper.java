// Stand-in for the host class com.tibco.plugin.share.attachments.mime.MimeBodyHelper.
package com.tibco.plugin.share.attachments.mime;

public class MimeBodyHelper {
}

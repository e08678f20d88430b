// Stand-in for the integration engine's com.tibco.plugin.share.attachments.mime.MimeBodyHelper: the element names of MIME body parts.
package com.tibco.plugin.share.attachments.mime;

import com.tibco.xml.data.primitive.ExpandedName;

public final class MimeBodyHelper {
    public static final ExpandedName BODY_FILE_NAME_EN = ExpandedName.makeName("fileName");

    private MimeBodyHelper() {
    }
}

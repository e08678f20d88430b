package com.tibco.ax.fw.ediint;

import com.tibco.ax.fw.ediint.util.MimeUtility;

/**
 * Attachments of MIME messages.
 */
public class MimeAttachment
{
    /**
     * @return  The file name of an attachment: from its Content-Disposition, else from the
     *          name of its Content-Type, else "attachment" and its number.
     */
    public static String sGetAttachmentFilename(String ctype, String cdisp, int counter)
    {
        String fname = MimeUtility.sGetFilenameFromContentDisp(cdisp);
        if (fname == null || fname.length() == 0) {
            fname = MimeUtility.sGetNameFromContentType(ctype);
        }
        if (fname == null || fname.length() == 0) {
            fname = "attachment" + counter;
        }
        return fname;
    }
}

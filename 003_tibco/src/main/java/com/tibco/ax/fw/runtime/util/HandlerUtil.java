package com.tibco.ax.fw.runtime.util;

import com.tibco.ax.fw.ediint.util.EDIINTFileUtil;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.FileUtil;

import java.io.InputStream;

/**
 * Utility class to help handler implementation
 */
public class HandlerUtil
{
    /**
     * Only static helpers here, so the class is never instantiated.
     */
    private HandlerUtil() {
    }

    /**
     * Checks given URL to see if it is HTTP message and if so whether the
     * operationID parameter present or not. If not, it adds that to the end
     * of the URL
     * If operationID exists and the value is not the passed in opId, it reset
     * the value to the passed in opId
     * 
     * @param inUrl
     *            - URL to process
     * @param opId
     *            - operationID to add/set
     * @return Modified URL.
     */
    public static String sCheckURLForOpId(String inUrl, String opId)
    {
        String resultUrl = inUrl;
        if (inUrl != null) {
            String url_lc = inUrl.toLowerCase();
            // Case-insensitive match anywhere in the URL; a URL with no "http" in it comes back
            // unchanged.
            int pindex = url_lc.indexOf("http");
            if (pindex < 0) {
                return resultUrl;
            }
            String protocolname = null;
            // pindex is reused, so after both lookups it is negative unless the URL names ezcomm
            // or mft; any other HTTP URL is returned as given.
            if ((pindex = url_lc.indexOf("ezcomm")) >= 0) {
                protocolname = "ezcomm";
            }
            else if ((pindex = url_lc.indexOf("mft")) >= 0) {
                protocolname = "mft";
            }
            // Case where we have an ezcomm or mft HTTP URL
            if (pindex >= 0) {
                // The index is taken from the lower-cased copy so any spelling of operationID
                // matches, then used to cut the original URL.
                int index = url_lc.indexOf("operationid=");
                // operationID param exists
                if (index >= 0) {
                    // Get everything after the equal sign
                    String beg_url = inUrl.substring(0, index);
                    String operationId = inUrl.substring(index + 12);
                    // Make sure it is not a null value
                    if (operationId != null) {
                        // Get from second parameter, if any. i.e. &<parameters>
                        String end_url = "";
                        int index2 = operationId.indexOf("&");
                        if (index2 >= 0) {
                            // end_url keeps its leading '&' so it can be appended straight after
                            // the new value, e.g. "&x=1".
                            end_url = operationId.substring(index2);
                            operationId = operationId.substring(0, index2);
                        }
                        // Operation ID is same as what caller specified.
                        if (operationId.equals(opId)) {
                            resultUrl = inUrl;
                        }
                        else {
                        	//Store Notify Operation ID of EZComm can still be BC/Notify. 
                        	//For backward compatiblity, don't update the operationID for ezcomm Store Notify
                        	if(protocolname.equalsIgnoreCase("ezcomm") && opId.equals("BC/1.0/Notify") && operationId.equals("BC/Notify")) {
                        		// protocolname is set on this path because pindex is non-negative
                        		// only when one of the two names matched.
                        		resultUrl = inUrl;
                        	} else {
                        		// Not same. So, save up to operation Id and add new
                        		// one
                        		resultUrl = beg_url + "operationID=" + opId + end_url;
                        	}
                        }
                    }
                    else {
                        resultUrl = inUrl + opId;
                    }
                }
                else {
                    // Check for other parameters
                    if (inUrl.indexOf("?") >= 0) {
                        resultUrl = inUrl + "&operationID=" + opId;
                    }
                    else {
                        resultUrl = inUrl + "?operationID=" + opId;
                    }
                }
            }
        }
        return resultUrl;
    }
    
    /**
     * Checks the given url for < or > characters and replace those with 
     * &LT or &GT. This method is useful to avoid getting jdbc exception
     * when the url has either of those characters.
     * 
     * @param inUrl URL to be checked for < or > chars
     * 
     * @return Original URL if no < or > found, otherwise URL with < and/or > 
     * replaced.
     */
    public static String sCheckURLForLogging(String inUrl) {
        String resultUrl = inUrl;
        // A null URL is returned as null. Every '<' and every '>' is replaced.
        if (inUrl != null) {
            int ltindex = resultUrl.indexOf("<");
            int gtindex = resultUrl.indexOf(">");
            if (ltindex < 0 && gtindex < 0) {
                return resultUrl;
            }
            while (ltindex >= 0) {
                String beg_url = resultUrl.substring(0, ltindex);
                String end_url = resultUrl.substring(ltindex+1);
                resultUrl = beg_url + "&LT;" + end_url;
                ltindex = resultUrl.indexOf("<");
            }
            while (gtindex >= 0) {
                // The position is looked up again because replacing '<' with the four-character
                // "&LT;" shifts later characters by three: in "a<b>c" the '>' moves from 3 to 6.
                gtindex = resultUrl.indexOf(">");
                String beg_url = resultUrl.substring(0, gtindex);
                String end_url = resultUrl.substring(gtindex+1);
                resultUrl = beg_url + "&GT;" + end_url;
                gtindex = resultUrl.indexOf(">");
            }   
        }
        return resultUrl;
    }


    /**
     * Store the given object info a temporary file.
     * 
     * @param tpName
     *            - Name of the partner
     * @param docId
     *            - Document ID.
     * @param direction
     *            - message direction.
     * @param msg
     *            - Object to store
     * 
     * @return Name of the file where object is stored.
     */
    public static String sStoreObjectToTempFile(String tpName, String docId, String direction, Object msg) {
        // A stream already backed by a file returns that file's name without copying, and the
        // partner, document and direction arguments go unused on this path.
        if (msg instanceof BufferedFileInputStream) {
            String currentFname = ((BufferedFileInputStream) msg).getFileName();
            if (currentFname != null) {
                // message is already stored in a file; keep that file
                ((BufferedFileInputStream) msg).deleteFile(false);
                return currentFname;
            }
        }
        String directory = PropertyUtil.sGetBCSharedTempDir();
        // The generated name has no extension; ".tmp" is added below. A null name means nothing is
        // written and null is returned.
        String fname = EDIINTFileUtil.sGenerateFileNameNoExt(directory, tpName, docId, direction, "TEMP");
        if (fname != null) {
            fname += ".tmp";
            Object objToStore = msg;
            InputStream is = null;
            // Signed objects are written from their extracted stream, not from the object itself.
            if ((is = MimeUtility.sGetInputStreamFromSignedObject(msg)) != null) {
                objToStore = is;
                // copy2File's return value replaces fname, so the caller gets whatever name was
                // actually written.
                fname = FileUtil.copy2File(objToStore, fname);
                // Close and cleanup failures are swallowed so the already written file name is
                // still returned.
                try {
                    is.close();
                    // delete the temp stream file if not in-situ message
                    MimeUtility.checkAndDeleteStream(is);
                }
                catch (Exception ex) {
                }
            }
            else {
                fname = FileUtil.copy2File(objToStore, fname);
            }
        }
        return fname;
    }

    /**
     * Create an HTTPSyncReply instance with primary information as per given
     * input, rest all default as from return to application.
     * 
     * @param msgCxt
     *            - Message context
     * @param statusCode
     *            - status code for reply
     * @param statusMsg
     *            - status message for reply
     * @return Instance if HTTPSyncReply that can be used to send back
     *         to caller
     * 
     */
    public static SyncReply sCreateHTTPSyncReply(MessageContext msgCxt,
            String statusCode, String statusMsg) {
        // Missing status code and message default to "200" and "OK".
        if (null == statusCode) { // default to 200 if none is given.
            statusCode = "200";
        }
        String message = statusMsg;
        if (message == null) {
            message = "OK";
        }
        return new SyncReply(statusCode, message, msgCxt, null);
    }
    
    /**
     * Create content of return message by storing the given object as a file
     * and then MessageData instance is created. This MessageData instance
     * is primarily used with a BC channel to create an HTTPSyncReply instance
     * and return it back to application
     * 
     * @param msgCxt
     *            - BCMessageContext associated with this operation
     * @param pmsg
     *            - Object to be stored as a file
     * @param trace
     *            - For debug statements
     * 
     * @return MessageData instance created after storing the given object.
     */
    public static MessageData sCreateHTTPSyncReplyContent(
            OBMessageContext msgCxt, Object pmsg, String tpName, boolean copyMessage, BCTrace trace) {
	    //do not trigger if nothing
        if (pmsg == null) {
            // A null message yields no reply content at all.
            return null;
        }

        String fname = null;
        // check to see if the message is already stored as a file
        if (pmsg instanceof BufferedFileInputStream) {
            // An existing backing file is reused as the reply content instead of being copied.
            String currentFname = ((BufferedFileInputStream) pmsg).getFileName();
            if (currentFname != null) {
                // message is already stored in a file; keep that file
                fname = currentFname;
                ((BufferedFileInputStream) pmsg).deleteFile(false);
            }
        }
        // store the message in a temp file if requested
        if (copyMessage && fname == null) {
            // The suffix keeps the reply's file name apart from the request's, e.g. "D1" becomes
            // "D1-SyncReply".
            String docId = msgCxt.getDocumentID() + "-SyncReply";
            fname = HandlerUtil.sStoreObjectToTempFile(tpName, docId, "out", pmsg);
        }
        // create the content of return message i.e either a mime
        // or string
        MessageData mdata;
        // An empty name counts as no file, and the message object itself is wrapped instead.
        if (fname != null && fname.length() > 0) {
            mdata = new MessageData(fname, true);
            // trace is dereferenced whenever a file name exists, so it must be non-null then.
            if (trace.isDebug()) {
                trace.debug("SyncReply updated with MimeMessage stored in file: " + fname);
            }
        }
        else {
            mdata = new MessageData(pmsg);
        }
        // The MIME message is built on both paths before returning.
        mdata.createMimeMessage(false);
        
        return mdata;
    }
}

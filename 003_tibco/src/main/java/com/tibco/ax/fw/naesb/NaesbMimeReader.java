/*
 * Turns raw NAESB MIME input into a header map that carries a typed message object, and pulls
 * payload and attachment data out of maps of parsed MIME segments. parseMIMEMessage wraps the
 * input as a stream and builds a MimeMessage from it. It then reads the input-format part to
 * choose a request or an error notification, feeds every body part to that object through xform,
 * validates it and copies the top-level headers into the map. sGetParsedContent and
 * sGetParsedAttachments work on a map whose segmentN entries are themselves header maps; the
 * former nulls the payload segment it consumes, and the latter skips null entries. All members are
 * static and the constructor is private, so callers never create an instance.
 */
package com.tibco.ax.fw.naesb;

import com.tibco.ax.fw.ediint.MimeAttachment;
import com.tibco.ax.fw.ediint.util.EDIINTFileUtil;
import com.tibco.ax.fw.ediint.util.EDIINTMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTSession;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.naesb.util.ErrorMessageFormatter;
import com.tibco.ax.fw.naesb.util.MimeMessageExtention;
import com.tibco.ax.fw.naesb.util.NaesbErrorObject;
import com.tibco.ax.fw.naesb.util.NaesbException;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.SharedBufferedFileInputStream;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Header;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;
import javax.mail.util.SharedByteArrayInputStream;

public class NaesbMimeReader {
	/**
	 * Private so the class serves only as a holder of static parsing helpers.
	 */
	private NaesbMimeReader() {}

    //------------------------
    // PARSING OPERATIONS
    //------------------------
    
	public static HashMap parseMIMEMessage(Object in) throws Exception {

		// Returns a map with the typed message object under MessageObject plus the message's
		// top-level headers under lower-case names; any failure other than a NaesbException comes
		// back as a NaesbErrorObject exception with code 500.
		HashMap node = null;

		try {
			// Create an InputStream Object
			Object o = null;
			// byte[] and String (as UTF-8) inputs become a SharedByteArrayInputStream and an
			// InputStream is used as given; any other type leaves o null, and the failure that
			// follows is reported through the catch below.
			if (in instanceof byte[]) {
				o = new SharedByteArrayInputStream((byte[]) in);
			} else if (in instanceof String) {
				o = new SharedByteArrayInputStream(((String) in)
						.getBytes("UTF-8"));
			} else if (in instanceof InputStream) {
				o = (InputStream) in;
			}

			Session sess = EDIINTSession.getInstance(System.getProperties(),
					null);

			MimeMessage mm = null;
			// A BufferedFileInputStream that has spilled to disk is read through a
			// SharedBufferedFileInputStream over its file; afterwards the source stream is reset
			// so it stands at its start again for later readers.
			if (o instanceof BufferedFileInputStream) {
				BufferedFileInputStream bfis = (BufferedFileInputStream) o;
				if (bfis.isSwitchedToFile()) {
					mm = new MimeMessageExtention(sess,
							new SharedBufferedFileInputStream(
									(BufferedFileInputStream) o));
				} else {
					// Create a MimeMessage
					mm = new MimeMessageExtention(sess, (InputStream) o);
				}
			} else {
				// Create a MimeMessage
				mm = new MimeMessageExtention(sess, (InputStream) o);
			}

			((InputStream) o).reset();

			// start parsing MimeMessage
			Object content = mm.getContent();
			if (content == null) {
				throw new ParseException(ErrorMessageFormatter.format("NAESB_CONTENT_NULL"));
			} 
			// Only multipart bodies are accepted, because both the message type and the data
			// elements come from the individual parts.
			if (!(content instanceof MimeMultipart)) {
				throw new ParseException(ErrorMessageFormatter.format("NAESB_CONTENT_MULTIPART_EXPECTED"));
			}

			// first step: need to examine attachments as they might contain error info.
			String messageType = extractNaesbMessageType((MimeMultipart) content);
			// The Content-Type header string is passed to the constructor of whichever message
			// object the input-format value selects.
			String contentTypeString = mm.getContentType();
			INaesbObject messageObject = null; 
			// An input-format value of error yields a NaesbErrorNotification; any other value
			// yields a NaesbRequest.
			if ( messageType.equals("request_message")) {
				messageObject = new NaesbRequest(contentTypeString);
			} else if ( messageType.equals("error_notification")) {
				messageObject = new NaesbErrorNotification(contentTypeString);
			}
			node = new HashMap();
			// xform fills in and returns the same object it was given, so storing it before the
			// transform still exposes the populated object.
			node.put("MessageObject",messageObject);
			messageObject = xform((MimeMultipart) content, messageObject);

			// validations
			messageObject.validate();

			String name = null;
			Enumeration hs = mm.getAllHeaders();
			// Header names are lower-cased and the content header is left out; a repeated header
			// keeps only its last value, because each put replaces the earlier one.
			while (hs.hasMoreElements()) {
				Header h = (Header) hs.nextElement();
				String n = h.getName().toLowerCase();
				String v = h.getValue();
				if (n.equalsIgnoreCase(MimeUtility.CONTENT_LC)) {
					continue; // don't include content in headers!
				} else if (n.equalsIgnoreCase(MimeUtility.CONTENT_NAME_LC)) {
					node.put(MimeUtility.CONTENT_NAME_LC, v);
					name = v;
				} else if (n.equalsIgnoreCase(MimeUtility.CONTENT_TYPE_LC)) {
					node.put(MimeUtility.CONTENT_TYPE_LC, v);
				} else if (n.equalsIgnoreCase(MimeUtility.CONTENT_LENGTH_LC)) {
					node.put(MimeUtility.CONTENT_LENGTH_LC, v);
				} else if (n
						.equalsIgnoreCase(MimeUtility.CONTENT_TRANSFER_ENCODING_LC)) {
					node.put(MimeUtility.CONTENT_TRANSFER_ENCODING_LC,v);
				} else {
					// Every other header is stored under its lower-cased name, so later lookups
					// must use lower-case keys.
					node.put(n, v);
				}
			}
			return node;
		} 
		catch (Exception e) {
			// A NaesbException already carries its NAESB error detail and passes through
			// unchanged.
			if (e instanceof NaesbException) {
				throw e;
			} else {
				throw NaesbErrorObject.createException(e.getMessage(),
						"UNPACKAGE_MSG", "500",ErrorMessageFormatter.format("EEDM702"));
			}
		}
	}
	
	/**
	 * Scans the parts from last to first, so when several parts are named input-format the last
	 * one decides; only the first Content-Disposition value of each part is examined, and null is
	 * returned when no such part exists.
	 */
	public static String extractNaesbMessageType(MimeMultipart mp) throws Exception {
		int imax = mp.getCount();
		String type = null;
		for (int i = imax - 1; i >= 0; i--) {
			Object part = mp.getBodyPart(i);
			if (!(part instanceof MimeBodyPart)) {
				throw new ParseException(ErrorMessageFormatter.format("NAESB_INVALID_MIMEBODYPART"));
			}
			MimeBodyPart bodyPart = (MimeBodyPart) part;
	    	String[] disposition = bodyPart.getHeader("content-disposition");
	    	// indexOf > 0 requires the name parameter to follow other text, as it does after a
	    	// leading form-data token.
	    	if (disposition != null && disposition[0].indexOf("name=\"input-format\"") > 0) {
				Object content = bodyPart.getContent();
				if (content instanceof String ) {
					String input_format = (String) content;
					// The comparison ignores surrounding whitespace and case, so " Error " maps to
					// error_notification.
					if ( input_format.trim().equalsIgnoreCase("error")) {
						type = "error_notification";
					} else {
						type = "request_message";
					}
					break;
				} else {
					// A non-text input-format value is rejected, and the disposition value is
					// included in the error message.
					throw new ParseException(ErrorMessageFormatter.format("NASEB_INVALID_DATAELEMENT_VALUE",disposition[0]));
				}
			}
		}
		return type;
	}

	/**
	 * Hands each body part, in document order, to the object's setDataElement and returns that
	 * same object; a part that is not a MimeBodyPart stops the loop with a ParseException, leaving
	 * the earlier parts already applied.
	 */
	public static INaesbObject xform(MimeMultipart mp, INaesbObject object) throws Exception {
		int imax = mp.getCount();

		for (int i = 0; i < imax; i++) {
			Object part = mp.getBodyPart(i);
			if (!(part instanceof MimeBodyPart)) {
				throw new ParseException(ErrorMessageFormatter.format("NAESB_INVALID_MIMEBODYPART"));
			}
			MimeBodyPart mPart = (MimeBodyPart) part;
			object.setDataElement(mPart);
		}
		return object;
	}

    /**
     * Returns {disposition, name, filename} with disposition lower-cased; for form-data;
     * name="Abc"; filename="C:\dir\A.txt" it yields form-data, Abc and A.txt.
     */
    public static String[] extractDispositionInfo(String line)
        throws ParseException {
        // The expected syntax is
        //   disposition = form-data; name="" ; filename=""
        // where filename is optional.
        String[] retval = new String[3];
        String origline = line;
        // Searches run on a lower-cased copy so the keywords match in any case, while name and
        // filename are cut from origline at the same offsets to keep their case.
        line = origline.toLowerCase();

        int start = 0;
        int end = line.indexOf(";");
        if (end == -1) {
            // text doesn't look like a form-data element
            throw new ParseException(ErrorMessageFormatter.format("NASEB_FORMDATA_EXPECTED_IN_DISPOSITION",origline));
        }

        String disposition = line.substring(start, end);
        // The token before the first semicolon must equal form-data exactly, so a leading space
        // makes the check fail.
        if (!disposition.equals("form-data")) {
            throw new ParseException(ErrorMessageFormatter.format("NASEB_FORMDATA_EXPECTED_IN_DISPOSITION",disposition));
        }

        start = line.indexOf("name=\"", end);
        end = line.indexOf("\"", start + 7);
        if (start == -1 || end == -1) {
            throw new ParseException(ErrorMessageFormatter.format("NASEB_NAME_EXPECTED_IN_DISPOSITION",origline));
        }
        // start + 6 skips the six characters of name=" to reach the value itself.
        String name = origline.substring(start + 6, end);

        String filename = null;
        // The filename search begins just after the name's closing quote; if no filename parameter
        // is found, filename stays null and no error is raised.
        start = line.indexOf("filename=\"", end + 2);
        end = line.indexOf("\"", start + 10);
        if (start != -1 && end != -1) {
            filename = origline.substring(start + 10, end);
            // attempt to strip off any path information
            int slash = Math.max(filename.lastIndexOf('/'),
                                 filename.lastIndexOf('\\'));
            if (slash > -1) {
                filename = filename.substring(slash + 1);
            }
            // A filename that is empty, or that ends in a separator, becomes "unknown".
            if (filename.equals("")) {
                filename = "unknown";
            }
        }

        retval[0] = disposition;
        retval[1] = name;
        retval[2] = filename; // may be null
        return retval;

    }
    
	/**
	 * Picks the payload segment and returns a new map holding whichever of its content,
	 * content-type, content-disposition, content-name and content-id entries exist. It returns
	 * null for a null map, a map with no content type or any exception, and an empty map when the
	 * chosen segment is missing.
	 */
	public static HashMap sGetParsedContent(HashMap parsedMsg, boolean emailMsg) 
	{
        Object content = null;
        String contentType = null;
        String contentDisp = null;
        String contentName = null;
        String contentId = null;
       
        if (parsedMsg == null) {
        	return null;
        }
        String ctype = (String) parsedMsg.get(MimeUtility.CONTENT_TYPE_LC);
        if (ctype == null) {
        	return null;
        }

        HashMap parsedContent = null;
     
        try 
        {
            HashMap segment = null;
            String segmentName = null;

            // For multipart/mixed, email uses segment1 and falls back to segment0 when segment1 is
            // absent; an MDN always uses segment1; any other type treats the whole map as the
            // segment.
            if (MimeUtility.sIsMultipartMixed(ctype)) 
            {
                // First look for email payload if this is email message
                if (emailMsg) 
                {
                    segmentName = "segment1";
                    segment = (HashMap)parsedMsg.get(segmentName);
                }

                if (segment == null)
                {
                    segmentName = "segment0";
                    segment = (HashMap)parsedMsg.get(segmentName);
                }
            } 
            else if (MimeUtility.isMDN(ctype)) 
            {
                segmentName = "segment1";
                segment = (HashMap)parsedMsg.get(segmentName);
            } 
            else 
            {
            	// The entire payload is the message (non-mixed)
                segment = parsedMsg;
            }

            if (segment != null) 
            {
                // Get payload info
                content = segment.get(MimeUtility.CONTENT_LC);
                contentType = (String) segment.get(MimeUtility.CONTENT_TYPE_LC);
                contentDisp = (String) segment.get(MimeUtility.CONTENT_DISPOSITION_LC);
                if ((contentDisp == null) && MimeUtility.sIsMultipartMixed(ctype))
                {   // In some cases the Content-Disposition
                    // header goes to parsedMsg instead of segment.
                    contentDisp = (String) parsedMsg.get(MimeUtility.CONTENT_DISPOSITION_LC);
                }
                contentName = (String) segment.get(MimeUtility.CONTENT_NAME_LC);
                contentId = (String) segment.get(MimeUtility.CONTENT_ID_LC);
                // Clear out
                segment.put(MimeUtility.CONTENT_LC, null); // leave rest
                // Only a named segment is removed from parsedMsg; when the whole map is the
                // segment, only its content entry is cleared. After this, a second call finds no
                // payload, and sGetParsedAttachments skips the nulled entry.
                if (segmentName != null) 
                {
                    // Clear out segment map (in parsedMsg)
                    parsedMsg.put(segmentName, null);
                }
            }

            // Build up parsedContentMap
            parsedContent = new HashMap();
            if (content != null) {
                parsedContent.put(MimeUtility.CONTENT_LC, content);
            }
            if (contentType != null) {
                parsedContent.put(MimeUtility.CONTENT_TYPE_LC, contentType);
            }
            if (contentDisp != null) {
                parsedContent.put(MimeUtility.CONTENT_DISPOSITION_LC, contentDisp);
            }
            if (contentName != null) {
                parsedContent.put(MimeUtility.CONTENT_NAME_LC, contentName);
            }
            if (contentId != null) {
                parsedContent.put(MimeUtility.CONTENT_ID_LC, contentId);
            }
        }
        catch (Exception ex)
        {
        	parsedContent = null;
        }

        return parsedContent;
    }

    /**
     * Reports whether the map's content-type is multipart/mixed; a missing content-type counts as
     * not mixed.
     */
    public static boolean sIsParsedMsgMultipartMixed(HashMap parsedMsg)
    {
        boolean mmix = true;

        String ctype = (String) parsedMsg.get(MimeUtility.CONTENT_TYPE_LC);
        if (ctype == null)
        {
            return false;
        }
        if (!MimeUtility.sIsMultipartMixed(ctype)) 
        {
            mmix = false;
        }

        return mmix;
    }

    /**
     * Saves each non-payload segment map of a multipart/mixed message to a file under basedir and
     * returns one BCAttachmentData per saved file; it returns null when the message is not
     * multipart/mixed or when nothing was saved.
     */
    public static List sGetParsedAttachments(HashMap parsedMsg, boolean emailMsg,
        String tpname, String basedir, String docId, BCTrace trace)
	{
        String ctype = (String) parsedMsg.get(MimeUtility.CONTENT_TYPE_LC);
        if (ctype == null) 
        {
        	return null;
        }
        if (!MimeUtility.sIsMultipartMixed(ctype)) 
        {
        	return null;
        }

        int segNum = 0;
        String payloadSegment = "segment1";
        HashMap segment = null;

        // Uses the same payload choice as sGetParsedContent: segment1 for email when present,
        // otherwise segment0.
        if (emailMsg) 
        {
            segment = (HashMap) parsedMsg.get(payloadSegment);
            if (segment != null) {
                segNum = 1;
            }
        }

        if (segment == null) {
            payloadSegment = "segment0";
            segment = (HashMap) parsedMsg.get(payloadSegment);
            if (segment != null) {
                segNum = 0;
            }
        }

        // Create List of attachment objects that correspond to the
        // MIME attachments
        List attachmentList = new ArrayList();
        int attachmentCounter = 0;
        // HashMap iteration order is unspecified, so both the list order and the counter value
        // given to each file name follow that order rather than the segment numbers.
        Iterator iter = parsedMsg.entrySet().iterator();
        while (iter.hasNext()) 
        {
            Map.Entry entry = (Map.Entry)iter.next();
            String name = (String)entry.getKey();
            Object value = entry.getValue();

            // Only look at complex entries
            if ((value == null) || !(value instanceof HashMap)) {
                // Plain header strings and segment entries already nulled by sGetParsedContent are
                // passed over here.
                continue;
            }
            // Don't look at payload segment
            if (name.equals(payloadSegment))
            {
                continue;
            }
            // Don't look at already processed segments
            // (both original payload and any parsed MIME attachment)
            if (segNum > 0) 
            {
                // With segNum 1, the segment before the payload is skipped as well; for an email
                // with segment0, segment1 and segment2, only segment2 becomes an attachment.
                String segname = "segment" + (segNum-1);
                if (name.equals(segname)) {
                    continue;
                }
            }

            // Obtain attachment content and headers
            Object content = ((HashMap)value).get(MimeUtility.CONTENT_LC);
            ctype = (String) ((HashMap)value).get(MimeUtility.CONTENT_TYPE_LC);
            String cdisp = (String) ((HashMap)value).get(MimeUtility.CONTENT_DISPOSITION_LC);
            String cid = (String) ((HashMap)value).get(MimeUtility.CONTENT_ID_LC);
            String cname = (String) ((HashMap)value).get(MimeUtility.CONTENT_NAME_LC);
            // Content-name values in encoded-word form are decoded before they are stored in the
            // attachment data.
            cname = decodeText(cname);
            // Obtain filename for attachment-
            String fname = MimeAttachment.sGetAttachmentFilename(ctype, cdisp, attachmentCounter++);
            String fullFilename = EDIINTFileUtil.sSavePreservedFile(content, basedir, fname,
                tpname, docId);
            // A null path from sSavePreservedFile is treated as a failed save.
            if (fullFilename == null) 
            {
                String errmsg = "Error storing extracted inbound attachment into file " + fname;
                trace.error(errmsg);
                // A failed attachment is logged, released and left out of the list. The counter has
                // already advanced, so its number is not reused.
                if (content instanceof BufferedFileInputStream)
                {
                    ((BufferedFileInputStream)content).deleteFile(true);
                }
                MimeUtility.sCleanupStream(content);
                continue;
            }
            
            // Create attachment object
            File attfile = new File(fullFilename);
            BCAttachmentData attData =
                new BCAttachmentData(ctype, cid, cname, attfile);

            // Add to attachment list
            attachmentList.add(attData);

            // Cleanup
            if (content instanceof BufferedFileInputStream)
            {
                ((BufferedFileInputStream)content).deleteFile(true);
            }
            // Once the content has been written to its own file, the source stream is released.
            MimeUtility.sCleanupStream(content);
        }
        
        // An empty list is returned as null, so callers must test for null rather than for
        // emptiness.
        if (attachmentList.size() == 0)
        {
            attachmentList = null;
        }
        
        return attachmentList;
    }

	/**
	 * Decodes RFC 2047 encoded words only when the text starts with =?; null and plain text come
	 * back as given, and on an unsupported charset the undecoded text is returned.
	 */
	private static String decodeText(String s) {
		if (s == null)
			return s;
		if (!s.startsWith("=?")) {
			return s;
		}
		try {
			s = javax.mail.internet.MimeUtility.decodeText(s);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Not supported; always returns null.
	 * 
	 * @param headers  The MIME headers
	 * @param incontent  The content to be parsed
	 * @return  null
	 */
	public static HashMap parseMIMEMessage(HashMap headers, Object incontent)
		throws Exception
	{
		return null;
	}
	
    //-----------------------------------------------------------------------
    //                            Utility Methods
    //-----------------------------------------------------------------------

    protected static InputStream sGetInputStream(Object in) 
    {
        // Returns null for null input or for an unsupported type; byte[] and String (encoded as
        // UTF-8) are wrapped in a SharedByteArrayInputStream, and an InputStream is returned as it
        // is.
        Object o = null;

        try     
        {
            if (in != null)
            {
                if (in instanceof byte[]) 
                {
                    o = new SharedByteArrayInputStream((byte[])in);
                } 
                else if (in instanceof String) 
                {
                    o = new SharedByteArrayInputStream(((String)in).getBytes("UTF-8"));
                }
                else if (in instanceof InputStream)
                {
                    o = (InputStream)in;
                }
            }
        }
        catch (Exception ex)
        {
            // ignore
        }

        return (InputStream)o;
    }

    /**
     * Create a MimeMessage corresponding to the inputs.  The headers
     * are set as is, and the content type of the content is obtained
     * from the Content-Type in the headers.  The Content is set as a
     * reference to the passed in buffer (we don't copy it).
     * Any error is ignored.
     *
     * NOTE: this method does NOT set the MessageId.
     *
     * @param headers The headers to include in the MIME message
     *                (required).
     * @param in The content, as an InputStream, byte[] or String.
     * @param share If true then a BufferedFileInputStream source is
     *              shared through a SharedBufferedFileInputStream.
     */
    protected static MimeMessage sCreateMimeMessage(HashMap headers,
        Object in, boolean share) 
    {
        // Stays null only if obtaining the session or constructing the message fails; a failure
        // after that point returns the partly built message.
        EDIINTMimeMessage message = null;

        try     
        {
        	InputStream bis = sGetInputStream(in);

            Session sess = EDIINTSession.getInstance(System.getProperties(),
                null);

            // Create MimeMessage from the data
            message = new EDIINTMimeMessage(sess);

            // Add headers
            Iterator iter = headers.entrySet().iterator();
            // Headers go in before the content so that getContentType below reads the Content-Type
            // header supplied by the caller.
            while (iter.hasNext()) 
            {
                Map.Entry entry = (Map.Entry)iter.next();
                String name = (String)entry.getKey();
                String value = (String)entry.getValue();
                message.setHeader(name, value);
            }
            String ctype = message.getContentType();

            // Now set content
            if (bis instanceof BufferedFileInputStream) 
            {
                BufferedFileInputStream bfis =
                    (BufferedFileInputStream)bis;
                // The stream is used directly only when its data is still in memory and sharing
                // was not requested; otherwise the message gets a SharedBufferedFileInputStream
                // over it.
                if (!(bfis.isSwitchedToFile()) && !share) 
                {
                    // Just use InputStream directly
                    message.setContent(bis, ctype);
                } 
                else 
                {
                    // Share file - as SharedBufferedFileInputStream
                    message.setContent(
                        new SharedBufferedFileInputStream(
                            (BufferedFileInputStream)bis), ctype);
                }
            } 
            else 
            {
                // Just use InputStream directly
                message.setContent(bis, ctype);
            }
	
	        if (bis != null) 
            {
                // reset bis so the underlying input stream can be shared
                bis.reset();
            }
        }
        catch (Exception ex)
        {
            // Ignore
        }

        return message;
	}
}

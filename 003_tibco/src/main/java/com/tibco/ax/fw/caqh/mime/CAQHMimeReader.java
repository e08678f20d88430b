/*
 * Static helpers that turn MIME messages into HashMaps and read such maps back. parseMIMEMessage
 * wraps the input as a stream and builds a CAQHMimeMessageExtension. It then picks a message type
 * from the Payload part, creates a CAQHMimeRequest and stores it in the result map. Next it fills
 * the request through xform, validates it, and copies the top-level headers into the same map.
 * sGetParsedContent and sGetParsedAttachments work on a map that holds "segmentN" entries: the
 * first takes the payload segment out, and the second saves every other segment to a file.
 * sCreateMimeMessage goes the other way, building an EDIINTMimeMessage from a header map and a
 * body.
 */
package com.tibco.ax.fw.caqh.mime;

import com.tibco.ax.fw.caqh.mime.util.CAQHErrorObject;
import com.tibco.ax.fw.caqh.mime.util.CAQHException;
import com.tibco.ax.fw.caqh.mime.util.CAQHMimeMessageExtension;
import com.tibco.ax.fw.caqh.mime.util.ErrorMessageFormatter;
import com.tibco.ax.fw.ediint.MimeAttachment;
import com.tibco.ax.fw.ediint.util.EDIINTFileUtil;
import com.tibco.ax.fw.ediint.util.EDIINTMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTSession;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.impl.MessageContext;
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

/**
 * MimeReader class for Mime message parsing
 *
 *
 */
public class CAQHMimeReader {

    /**
     * Constructor
     */
    private CAQHMimeReader() {
    }

    /**
     * Parse a MIME or CAQH CORE Batch Enveloping message
     *
     * @param in         The MIME message as byte[], String or InputStream
     * @param headers    An InputStream instance containing the MIME headers
     * @param   ctxt     MessageContext object
     * @return  A hashmap that contains the message object and the message headers
     */
    public static HashMap parseMIMEMessage(Object in,InputStream headers, MessageContext ctxt) throws Exception {
       // Remains null until the message type is known; it becomes the returned map of the request
       // object plus the top-level headers.
       HashMap node = null;
       try {
          Object o=null;
          // A byte[] is wrapped as is, a String is encoded as UTF-8 and then wrapped, and any
          // InputStream is used directly; any other type leaves o null.
          if ((in != null) && (in instanceof byte[]))
          	o = new SharedByteArrayInputStream((byte[])in);
          else if ((in != null) && (in instanceof String))
          	o = new SharedByteArrayInputStream(((String)in).getBytes("UTF-8"));
          else if ((in != null) && (in instanceof InputStream))
          	o = (InputStream)in;
          
          // The session is built from the JVM system properties, with no authenticator.
          Session sess = EDIINTSession.getInstance(System.getProperties(), null);
          MimeMessage mm = null;
          
          // A BufferedFileInputStream is parsed through a SharedBufferedFileInputStream wrapper,
          // whether or not its data has moved to a file; any other stream is passed straight to
          // the extension along with the separate headers stream.
          if (o instanceof BufferedFileInputStream)
          {
        	  BufferedFileInputStream bfis = (BufferedFileInputStream)o;
        	  if (bfis.isSwitchedToFile())
        		  mm = new CAQHMimeMessageExtension(sess, new SharedBufferedFileInputStream((BufferedFileInputStream)o),headers);
        	  else
        		  mm = new CAQHMimeMessageExtension(sess, new SharedBufferedFileInputStream((BufferedFileInputStream)o),headers);
          }
          else
        	  mm = new CAQHMimeMessageExtension(sess, (InputStream) o,headers);
          
      
          ((InputStream) o).reset();

          Object content = null;
          
          // Parsing happens here; a multipart body comes back from javax.mail as a MimeMultipart,
          // which is the only shape accepted below.
          content = mm.getContent();
          
          // Both ParseExceptions thrown below are not CAQHExceptions, so the catch block at the
          // end rewraps them as UNPACKAGE_MSG errors.
          if (content == null) {
              throw new ParseException(ErrorMessageFormatter.format("CAQH_CONTENT_NULL"));
          }

          if (!(content instanceof MimeMultipart)) {
              throw new ParseException(ErrorMessageFormatter.
                                       format("CAQH_CONTENT_MULTIPART_EXPECTED"));
          }

          // With no Payload part the type is pull_request. request_message and error_notification
          // create a request object, pull_request a pull request object.
          String messageType = extractCAQHMimeMessageType((MimeMultipart) content);
          // The request object receives the Content-Type of the whole message, not that of any
          // single part.
          String contentTypeString = mm.getContentType();

          // extractCAQHMimeMessageType returns only request_message, error_notification or
          // pull_request, so one of the branches below always assigns this.
          ICAQHMimeObject messageObject = null;
          // first, find out the type of object that we should be creating
          if (messageType.equals("request_message") || messageType.equals("error_notification")) {
              messageObject = new CAQHMimeRequest(contentTypeString,
                                                        messageType, ctxt);
          } else if (messageType.equals("pull_request")) {
              messageObject = new CAQHMimeRequest(contentTypeString,
                                                        messageType, ctxt);
          } 
          
          // The object is stored before it is filled. xform fills and returns the same instance,
          // so the stored entry sees every data element. The key is MessageObject for
          // request_message and error_notification, and PullRequestObject for pull_request.
          node = new HashMap();
          if (messageType.equals("request_message") || messageType.equals("error_notification")) {
            node.put("MessageObject",messageObject);
          } else if (messageType.equals("pull_request")) {
          	node.put("PullRequestObject", messageObject);
          }
          
          /**
           * Transform each body part into the message object
           */
          messageObject = xform((MimeMultipart) content,
                                            messageObject); 

          /**
           * Do the validation for this one CAQH Request
           */
          messageObject.validate();

          String name = null;
          // Every header name is lowercased before it is stored, so header keys cannot overwrite
          // the mixed-case "MessageObject" or "PullRequestObject" entries; a header that appears
          // twice keeps only its last value.
          Enumeration hs = mm.getAllHeaders();

          while (hs.hasMoreElements()) {
              Header h = (Header) hs.nextElement();
              String n = h.getName().toLowerCase();
              String v = h.getValue();

              // The content header is skipped so that a header value never stands in for the body
              // in the map.
              if (n.equalsIgnoreCase(MimeUtility.CONTENT_LC)) {
                  // ignore the content header
                  continue;
              } else if (n.equalsIgnoreCase(MimeUtility.CONTENT_NAME_LC)) {
                  node.put(MimeUtility.CONTENT_NAME_LC, v);
                  name = v;
              } else if (n.equalsIgnoreCase(MimeUtility.CONTENT_TYPE_LC)) {
                  node.put(MimeUtility.CONTENT_TYPE_LC, v);
              } else if (n.equalsIgnoreCase(MimeUtility.CONTENT_LENGTH_LC)) {
                  node.put(MimeUtility.CONTENT_LENGTH_LC, v);
              } else if (n.equalsIgnoreCase(MimeUtility.CONTENT_TRANSFER_ENCODING_LC)) {
                  node.put(MimeUtility.CONTENT_TRANSFER_ENCODING_LC, v);
              } else {
                  node.put(n, v);
              }
          }

          return node;
      } catch (Exception e) {
      	// A CAQHException is rethrown unchanged. Any other exception becomes a CAQHErrorObject
      	// exception that carries the original message, code UNPACKAGE_MSG, status 500 and the
      	// formatted EEDM702 text.
      	if (e instanceof CAQHException)
  			throw e;
      	else
      		throw CAQHErrorObject.createException(e.getMessage(),
      				"UNPACKAGE_MSG", "500", ErrorMessageFormatter.format("EEDM702"));
      }
    }

    /*
     * Provide the type of ICAQHMimeObject that this describes
     * based on the field Payload content disposition (default
     * is pull request)
     */
    public static String extractCAQHMimeMessageType(MimeMultipart mp)
            throws Exception {
        // Stays pull_request when no part carries a Payload disposition, for example a multipart
        // that holds only credential fields.
        String type = "pull_request";
        int imax = mp.getCount();

        // The parts are scanned from last to first, and the loop breaks on the first match, so if
        // several parts are named Payload the last one decides the type.
        for (int i = imax - 1; i >= 0; i--) {
            Object part = mp.getBodyPart(i);

            if (!(part instanceof MimeBodyPart)) {
                throw new ParseException(ErrorMessageFormatter.
                                         format("CAQH_INVALID_MIMEBODYPART"));
            }

            MimeBodyPart bodyPart = (MimeBodyPart) part;

            // Only the first Content-Disposition value is checked. The match is case-sensitive and
            // must not start at index 0, so form-data; name="Payload" (found at 11) qualifies, but
            // name="payload" does not.
            String[] disposition = bodyPart.getHeader("content-disposition");

            // look for the content disposition of the Payload field
            if (disposition == null || disposition[0].indexOf("name=\"Payload\"") <= 0)
                continue;
         
            // A Payload part whose content does not decode to a String, such as a nested
            // multipart, is rejected with the disposition text in the message.
            Object content = bodyPart.getContent();

            if (!(content instanceof String)) {
                throw new ParseException(ErrorMessageFormatter.
                                              format("CAQH_INVALID_DATAELEMENT_VALUE",
                                              disposition[0]));
            }

            // The value is trimmed and compared ignoring case, so " Error " gives
            // error_notification; any other value, including an empty one, gives request_message.
            String input_format = (String) content;
            if(input_format.trim().equalsIgnoreCase("error"))
                type = "error_notification";
            else
                type = "request_message";

            break;            
        }

        return type;
    }

    /**
     * Sets each body part of the multipart as a data element of the given object
     *
     * @param mp                   a value of type MimeMultipart
     * @param object               the object receiving the data elements
     * @return                     a value of type ICAQHMimeObject
     */
    public static ICAQHMimeObject xform(
            MimeMultipart mp,
            ICAQHMimeObject object)
            throws Exception {
        // The parts are handed over in message order. The same instance is returned, which is why
        // parseMIMEMessage can store the object in its map before this call.
        int imax = mp.getCount();

        for (int i = 0; i < imax; i++) {
            Object part = mp.getBodyPart(i);

            // A part that is not a MimeBodyPart stops the loop, and any data elements already set
            // on the object remain set.
            if (!(part instanceof MimeBodyPart)) {
                throw new ParseException(ErrorMessageFormatter.
                                         format("CAQH_INVALID_MIMEBODYPART"));
            }

            MimeBodyPart mPart = (MimeBodyPart) part;

            object.setDataElement(mPart);
        }

        return object;
    }

    /**
     * Extract Content-Disposition header information
     *
     * @param    line header value, format is as follows
     *           form-data; name=<value>; filename=<value>
     * @return  a String array of [form-data name filename]
     */
    public static String[] extractDispositionInfo(String line)
            throws ParseException {
        String[] retval = new String[3];

        String origline = line;
        // Searches run on the lowercased copy but values are cut from origline, so the keywords
        // match in any case while name and filename keep their own case.
        line = origline.toLowerCase();

        int start = 0; // looking for start of next token
        // A header with no ';' at all, such as plain "form-data", is rejected here.
        int end = line.indexOf(";");

        if (end == -1) {
            throw new ParseException(ErrorMessageFormatter.
                                     format("CAQH_FORMDATA_EXPECTED_IN_DISPOSITION",
                                            origline));
        }

        // The token before the first ';' is not trimmed, so "Form-Data; ..." passes but "form-data
        // ;" fails.
        String disposition = line.substring(start, end);

        if (! disposition.equals("form-data")) {
            throw new ParseException(ErrorMessageFormatter.
                                     format("CAQH_FORMDATA_EXPECTED_IN_DISPOSITION",
                                            disposition));
        }

        // name=" is 6 characters long, and the closing quote is sought from start+7. For
        // form-data; name="Payload": ';' is at 9, name=" at 11, the value starts at 17, the quote
        // is found at 24, and the name is "Payload".
        start = line.indexOf("name=\"", end);
        end = line.indexOf("\"", start + 7);

        if ((start == -1) || (end == -1)) {
            throw new ParseException(ErrorMessageFormatter.
                                     format("CAQH_NAME_EXPECTED_IN_DISPOSITION",
                                            origline));
        }

        String name = origline.substring(start + 6, end);
        String filename = null;

        // The filename search begins just past the name's closing quote; filename=" is 10
        // characters long, so the value starts at start+10.
        start = line.indexOf("filename=\"", end + 2);
        end = line.indexOf("\"", start + 10);

        if ((start != -1) && (end != -1)) { // filename optional
            filename = origline.substring(start + 10, end);

            // sanitize it.  strip off any path info.
            int slash = Math.max(filename.lastIndexOf('/'), filename.
                                 lastIndexOf('\\'));

            if (slash > -1) {
                filename = filename.substring(slash + 1);
            }

            if (filename.equals("")) {
                filename = "unknown"; // fail-safe
            }
        }

        // The disposition comes back lowercased, and filename is null when no filename parameter
        // is present.
        retval[0] = disposition;
        retval[1] = name;
        retval[2] = filename;

        return retval;
    }

    public static HashMap sGetParsedContent(HashMap parsedMsg, boolean emailMsg) {
    	Object content = null;
    	String contentType = null;
    	String contentDisp = null;
    	String contentName = null;
    	String contentId = null;
    	
        // Returns null when the map is null or has no Content-Type; returns an empty map when the
        // chosen segment is missing.
        if (parsedMsg == null) {
            return null;
        }

        String ctype = (String) parsedMsg.get(MimeUtility.CONTENT_TYPE_LC); // parsed msg

        if (ctype == null) {
            return null;
        }

        HashMap parsedContent;
        
        try {
            HashMap segment = null;
            String segmentName = null;
            
            // For multipart/mixed, segment1 is the payload for email messages, with segment0 as
            // the fallback; for an MDN it is segment1; otherwise the whole map is the payload.
            if (MimeUtility.sIsMultipartMixed(ctype)) {
            	if (emailMsg) {
	            	segmentName = "segment1";
	            	segment = (HashMap)parsedMsg.get(segmentName);
            	}
            	if (segment == null) {
            		segmentName = "segment0";
	            	segment = (HashMap)parsedMsg.get(segmentName);
            	}            	
            } else if (MimeUtility.isMDN(ctype)) {
            	segmentName = "segment1";
            	segment = (HashMap)parsedMsg.get(segmentName);
            } else {
                segment = parsedMsg;    	
            }

            if (segment != null) {
	            content = segment.get(MimeUtility.CONTENT_LC);
	            contentType = (String) segment.get(MimeUtility.CONTENT_TYPE_LC);
	            contentDisp = (String) segment.get(MimeUtility.CONTENT_DISPOSITION_LC);
	            // When a multipart/mixed payload segment has no disposition of its own, the
	            // top-level disposition is used.
	            if ((contentDisp == null) && (MimeUtility.sIsMultipartMixed(ctype))) {
	            	contentDisp = (String)parsedMsg.get(MimeUtility.CONTENT_DISPOSITION_LC);
	            }
	            contentName = (String) segment.get(MimeUtility.CONTENT_NAME_LC);
	            contentId = (String) segment.get(MimeUtility.CONTENT_ID_LC);
	            
	            // The content is moved out: it is cleared in the segment, and the segment entry is
	            // nulled in parsedMsg, so sGetParsedAttachments skips it later and the returned
	            // map becomes the only holder of the body. When the whole map was the segment,
	            // only its content key is cleared.
	            segment.put(MimeUtility.CONTENT_LC,null);
	            if (segmentName != null)
	            	parsedMsg.put(segmentName, null);
            }
            // Only values that are not null are copied; any exception in the block above makes the
            // whole result null.
            parsedContent = new HashMap();

            if (content != null)
            	parsedContent.put(MimeUtility.CONTENT_LC, content);
            if (contentType != null)
            	parsedContent.put(MimeUtility.CONTENT_TYPE_LC, contentType);
            if (contentDisp != null)
            	parsedContent.put(MimeUtility.CONTENT_DISPOSITION_LC, contentDisp);
            if (contentName != null)
            	parsedContent.put(MimeUtility.CONTENT_NAME_LC, contentName);
            if (contentId != null)
            	parsedContent.put(MimeUtility.CONTENT_ID_LC, contentId);
        } catch (Exception ex) {
            parsedContent = null;
        }

        return parsedContent;
    }

    public static boolean sIsParsedMsgMultipartMixed(HashMap parsedMsg) {
        // True only when a Content-Type is present and it is multipart/mixed.
        boolean mmix = true;
        String ctype = (String) parsedMsg.get(MimeUtility.CONTENT_TYPE_LC);

        if (ctype == null) {
            return false;
        }

        if (! MimeUtility.sIsMultipartMixed(ctype)) {
            mmix = false;
        }

        return mmix;
    }

    /**
     * Returns the list of attachments from a HashMap representing the parsed inbound message
     * @return a list of com.tibco.ax.fw.util.BCAttachmentData entries, null if no attachments are present
     */
    public static List sGetParsedAttachments(HashMap parsedMsg, boolean emailMsg, String tpname, String basedir, String docId, BCTrace trace) {
        // Non-multipart/mixed messages carry no attachments and yield null, not an empty list.
        String ctype = (String) parsedMsg.get(MimeUtility.CONTENT_TYPE_LC); // parsed msg

        if (ctype == null) {
            return null;
        }

        if (! MimeUtility.sIsMultipartMixed(ctype)) {
            return null;
        }

        // there are attachments -- skip the segment that carries the payload
        int segNum = 0;
        // The payload segment is chosen the same way as in sGetParsedContent's multipart/mixed
        // branch.
        String payloadSegment = "segment1";
        HashMap segment = null;

        if (emailMsg) {
        	segment = (HashMap) parsedMsg.get(payloadSegment);        	
            // segNum 1 means the email payload is segment1, so segment0 is skipped as well. With
            // segments 0, 1 and 2, only segment2 is saved.
            if (segment != null)
            	segNum = 1;
        }

        if (segment == null) {
        	payloadSegment = "segment0";
            segment = (HashMap) parsedMsg.get(payloadSegment);
            if (segment != null)
            	segNum = 0;        	
        }
    	
    	List attachmentList = new ArrayList();
        int attachmentCounter = 0; 

        // walk the parsed segments and collect the attachments
        for (Iterator iter = parsedMsg.entrySet().iterator();
             iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String name = (String) entry.getKey();
            Object value = entry.getValue();
            
            // Plain header strings are skipped, and so are segments that sGetParsedContent has
            // already nulled.
            if ((value == null) || (!(value instanceof HashMap))) {
                continue;
            }

            if (name.equals(payloadSegment)) {
                continue; // this is the payload
            }
            
            if (segNum > 0) {
            	String segname = "segment"+(segNum-1);
            	if (name.equals(segname))
            		continue;
            }

            Object content = ((HashMap) value).get(MimeUtility.CONTENT_LC);
            // ctype is reused here, so from this point it holds the current segment's type and not
            // the message type.
            ctype = (String) ((HashMap) value).get(MimeUtility.CONTENT_TYPE_LC);
            String cdisp = (String)((HashMap) value).get(MimeUtility.CONTENT_DISPOSITION_LC);
            String cid = (String)((HashMap) value).get(MimeUtility.CONTENT_ID_LC);
            String cname = (String)((HashMap) value).get(MimeUtility.CONTENT_NAME_LC);
            
            // RFC 2047 encoded names are decoded before they are stored in the attachment data.
            cname = decodeText(cname);

            // The counter follows HashMap iteration order, not the segment number, and it advances
            // even when saving later fails.
            String fname = MimeAttachment.sGetAttachmentFilename(ctype, cdisp, attachmentCounter++);

            // A null result means the content could not be written. The error is traced, the
            // source's backing file and stream are released, and the attachment is left out of the
            // list.
            String fullFilename = EDIINTFileUtil.sSavePreservedFile(content, basedir, fname, tpname, docId);
            if (fullFilename == null) {
                String errmsg = "Error storing extracted inbound attachment into file " + fname;
                trace.error(errmsg);
                if (content instanceof BufferedFileInputStream)
                	((BufferedFileInputStream)content).deleteFile(true);
                MimeUtility.sCleanupStream(content);
                continue; // just lost an attachment...                
            }
            else {
                File attfile = new File(fullFilename);
            	
            	// add to the list
                BCAttachmentData attData = new BCAttachmentData(ctype, cid, cname, attfile);            
	            attachmentList.add(attData);
            }	            

            // Once the content is copied to its preserved file, the source's backing file and
            // stream are released; the returned BCAttachmentData points only at the saved copy.
            if (content instanceof BufferedFileInputStream)
            	((BufferedFileInputStream)content).deleteFile(true);
            MimeUtility.sCleanupStream(content);            	
        }

        // An empty list is turned into null, so callers test for null rather than for an empty
        // list.
        if (attachmentList.size() == 0)
        	attachmentList = null;            
        
        return attachmentList;
    }
    
    private static String decodeText(String s) {
    	
    	// Only encoded-word strings starting with "=?" are decoded; if the charset is unsupported,
    	// the original string is returned.
    	if (s != null && s.startsWith("=?")) {
			try {
				s = javax.mail.internet.MimeUtility.decodeText(s);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    	}
    	
    	return s;
    	
    }
    
    /**
     * Not implemented; always returns null.
     * 
     * @param headers    HashMap of parsed MIME headers, where each key=header name, and value=header value
     * @param incontent  InputStream, Byte array (byte[]), or a String for the message content
     * @return null
     */
    public static HashMap parseMIMEMessage(HashMap headers, Object incontent) throws Exception 
    {
        return null;
    }

    protected static InputStream sGetInputStream(Object in) {
    	// The wrapping matches parseMIMEMessage; null input, any other type, or an exception gives
    	// null.
    	Object o = null;
        try {
            if (in != null) {
	            if (in instanceof byte[]) {
	            	o = new SharedByteArrayInputStream((byte[])in);
	            }
	            else if (in instanceof String) {
	            	o = new SharedByteArrayInputStream(((String)in).getBytes("UTF-8"));
	            }
	            else if (in instanceof InputStream) {
	            	o = (InputStream)in;
	            }          
            }
        }
        catch (Exception ex)
        {
        	
        }
        return (InputStream)o;
    }

    protected static MimeMessage sCreateMimeMessage(HashMap headers, Object in, boolean share) {
    	EDIINTMimeMessage message = null;
        try {
            // The headers are set before getContentType is read, so the content type used for
            // setContent comes from the supplied Content-Type header.
            InputStream bis = sGetInputStream(in);
            Session sess = EDIINTSession.getInstance(System.getProperties(), null);
            message = new EDIINTMimeMessage(sess);
            
            for (Iterator iter = headers.entrySet().iterator();
	             iter.hasNext();) {
	            Map.Entry entry = (Map.Entry) iter.next();
	            String name = (String) entry.getKey();
	            String value = (String) entry.getValue();
	            message.setHeader(name, value);
            }
            String ctype = message.getContentType(); 
            
            if (bis instanceof BufferedFileInputStream)
            {
            	BufferedFileInputStream bfis = (BufferedFileInputStream)bis;
            	// A stream whose data has moved to a file, or any stream when share is true, is
            	// wrapped in a SharedBufferedFileInputStream; otherwise the raw stream is set as
            	// the content.
            	if (bfis.isSwitchedToFile() || share)
            		message.setContent(new SharedBufferedFileInputStream((BufferedFileInputStream)bis),ctype);
            	else
            		message.setContent(bis,ctype);
            }
            else
            	message.setContent(bis,ctype);
            
            // The source stream is rewound to its mark after setContent. Any exception in this
            // block is swallowed, and the message built so far is still returned.
            if (bis != null) 
            	bis.reset();
        	
        }
        catch (Exception ex)
        {
        	
        }
        return message;
    }
}

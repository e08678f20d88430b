package com.tibco.ax.fw.runtime.outbound.transport.http;

import java.io.UnsupportedEncodingException;

public class OBHttpReplyEvent extends HttpEvent {

    private Integer statusCode;
    private String statusMsg;


    /**
     * Encapsulate an HTTP reply: keeps the unparsed header and response
     * bytes and the status code and message parsed from the header.
     */
    OBHttpReplyEvent(String headerStr, byte[] headerBytes, byte[] responseBytes) {

        // combine the bytes into one big 'send buffer' of data to be parsed
        // later with appropriate MIME reader.  Use this to add a separator
        // between the bytes in the stream to avoid the possibility of combining
        // two lines.
        byte[] unparsedMsg;
        // Header and response are joined with CRLF only when the response has at least one byte.
        // Example: 10 header bytes plus 5 response bytes give 17. Otherwise the header bytes are
        // stored alone.
        if ( responseBytes != null && responseBytes.length >= 1 ) {
            byte[] headerSeperator;
            // Use ASCII, falling back to the default system encoding
            try
            {
               headerSeperator = "\r\n".getBytes("ASCII");
            }
            catch(UnsupportedEncodingException uee)
            {
               headerSeperator = "\r\n".getBytes();
            }
            unparsedMsg = new byte[headerBytes.length +
                headerSeperator.length + responseBytes.length];
            System.arraycopy(headerBytes, 0, unparsedMsg, 0, headerBytes.length);
            System.arraycopy(headerSeperator, 0, unparsedMsg,
                headerBytes.length, headerSeperator.length);
            System.arraycopy(responseBytes, 0, unparsedMsg,
                headerBytes.length + headerSeperator.length, responseBytes.length);
        } else {
            unparsedMsg = headerBytes;
        }

        // Stored under "UNPARSED_MSG", not under "HEADER" and "RESPONSE" as in the other parsing
        // constructor.
        data.put( "UNPARSED_MSG", unparsedMsg );

        // get the status code, valid header always has some form of
        // xxx code which follows the initial URI
        getStatus(headerStr);
        data.put( "STATUS_CODE", statusCode );
        data.put( "STATUS_MSG", statusMsg );
    }

    OBHttpReplyEvent(String header, byte[] response) {
        data.put( "HEADER", header );
        if ( response != null ) {
            data.put( "RESPONSE", response );
        }

        // get the status code, valid header always has some form of
        // xxx code which follows the initial URI
        getStatus( header );
        data.put( "STATUS_CODE", statusCode );
        data.put( "STATUS_MSG", statusMsg );
    }

    /**
     * Parses a status line such as "HTTP/1.1 404 Not Found\r\n" into 404 and "Not Found". A code
     * followed directly by CR or LF leaves the message unparsed. Any failure, including a null or
     * non-numeric head, is swallowed. The finally block then supplies 500, and "OK" for 200 or
     * "(no status msg)" otherwise.
     */
    private void getStatus(String head) {
        statusCode = null;
        statusMsg = null;

        try {
            int imax = head.length();
            int i;

            // Each HTTP code follows the initial ' '.
            for (i=0; i<imax && head.charAt(i) != ' '; i++ ) { }

            // Skip multiple spaces
            for (; i<imax && head.charAt(i)==' '; i++ ) { }

            // find the end of the code, which ends at a space or
            // the end of the line
            int i2=i+1;
            boolean crln = false;
            for (; i2<imax; i2++) {
                char c = head.charAt(i2);
                if ( c == ' ' || c == CR || c == LF) {
                    crln = (c == CR || c == LF);
                    break;
                }
            }

            // parse that code if found
            statusCode = new Integer( head.substring(i,i2) );

            // message may contain a series of chars, catch all until
            // the new line
            if ( !crln ) {
                for (i=i2+1; i<imax && head.charAt(i)==' '; i++ ) { }

                // The end of message is the end of the line
                for (i2=i+1; i2<imax; i2++) {
                    char c = head.charAt(i2);
                    if ( (c == LF) || (c == CR)) {
                        break;
                    }
                }

                // parse the message
                statusMsg = head.substring(i,i2);
            }
        } catch ( Exception tryMyBest ) {
            // catch any exceptions or the arrayoutofbounds errors.
        } finally {
            if ( statusCode == null ) statusCode = INTERNAL_ERR_CODE;
            if ( statusMsg == null )
                statusMsg = ( statusCode.intValue()==OK_CODE.intValue() ) ?
                    OK_MSG : INTERNAL_NO_ERR_MSG;
        }
    }

    /**
     * Encapsulate user-specified http message data.
     */
    OBHttpReplyEvent( Integer statusCode, String statusMsg, String header, byte[] response ) {
        // Only non-null arguments are stored, and no defaults are applied, unlike the parsing
        // constructors.
        if ( statusCode != null ) data.put( "STATUS_CODE", statusCode );
        if ( statusMsg != null ) data.put( "STATUS_MSG", statusMsg );

        if ( header != null ) data.put( "HEADER", header );
        if ( response != null ) data.put( "RESPONSE", response );
    }

}

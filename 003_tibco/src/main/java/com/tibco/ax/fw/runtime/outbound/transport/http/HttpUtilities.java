/*
 * Provides static helpers for HTTP transport over raw sockets. A minimal HTTP/1.0 GET sends the
 * request bytes by hand, reads the header block with readUntilBlankLine and returns the body
 * through readUntilEnd only on a 200 status. The read helpers pull bytes from a stream or socket
 * into memory or into a file until end of stream, a CR/LF, a blank line or a byte count, with an
 * optional CRC32 or Adler32 checksum. Other helpers copy streams with timing statistics, escape
 * and unescape URL text, and convert header blocks to and from ordered maps. scrambleHeaders
 * removes chosen headers, signs and/or encrypts them into one Base64 header, and unscrambleHeaders
 * reverses it with the same flags.
 */
package com.tibco.ax.fw.runtime.outbound.transport.http;

import com.sun.mail.util.LineInputStream;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.runtime.transport.proxy.Proxy;
import com.tibco.ax.fw.runtime.transport.proxy.SocketPlus;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.share.util.ByteBuffer;
import com.tibco.security.Cert;
import com.tibco.security.PK;
import com.tibco.security.smime.PKCS7Util;
import com.tibco.security.smime.SMIME;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public final class HttpUtilities implements HttpConstants {

    private final static boolean DEBUG = false;

    /**
     * Checksum selectors for the readUntil...ToFile methods; any other value, such as the 0 passed
     * by the three-argument overloads, means no checksum and a return value of -1.
     */
    public static final short    CKSUM_CRC32   = 1;
    public static final short    CKSUM_ADLER32 = 2;

    /**
     * Set once by the static block below and only read afterwards; it decides in doHttpGet whether
     * to open a plain socket to the proxy instead of a SocketPlus.
     */
    private static boolean b_skipHttpConnectCmd = false;

    private static BCTrace trace = TracerFactory.getTracer();

    static {
        // Only a value equal to "true", ignoring case, turns the flag on; a missing property or
        // any other text leaves it false.
        String s = System.getProperty("Config.Proxy.Http.SkipSeparateConnectCmd");
        b_skipHttpConnectCmd = s != null && s.equalsIgnoreCase("true");
    }

    /**
     * URLEncoder's form encoding turns "+" into "%2B"; encode uses this so that literal plus signs
     * survive its later space-to-plus step.
     */
    private static final String PLUS_SIGN_IN_HEX = URLEncoder.encode("+");

    /**
     *
     * @return true if the system property "Config.Proxy.Http.SkipSeparateConnectCmd"
     * is set to true. False is default value
     */
    public static final boolean skipHttpConnectCmd() {
        return b_skipHttpConnectCmd;
    }

    /*
     * Description: Perform an HTTP Get - use HTTP VERSION 1.0
     */
    public static final byte[] doHttpGet (String url, Proxy proxy)
            throws Exception {
        // Declared outside the try so the finally block can close the socket on every path,
        // including the SocketException thrown for a non-200 reply.
        Socket s = null;
        try {
            // Both conditions are needed: the global flag alone would dereference a null proxy
            // below when no proxy is given.
            boolean bSkipProxyConnectCmd = proxy != null && b_skipHttpConnectCmd;

            // Create a URL from the String passed in
            //
            URL u = new URL (url);

            // open a Socket to the URL
            //
            String host = u.getHost ();
            int port = u.getPort ();
            if (port < 0) {
                port = 80; // default port
            }

            // Local bind address and port for the outgoing socket; when no address is given the
            // local port is 0, which lets the system choose one.
            InetAddress addr = InetAddr.getAddress();
            int lPort = (addr == null)? 0 : InetAddr.getPort();
            // In this mode the socket goes straight to the proxy, whose port falls back to 80 when
            // it is zero or negative, and the full URL is sent as the request target below.
            if (bSkipProxyConnectCmd) {
                // if b_skipHttpConnectCmd is true, 'proxy' must be non-null
                s = new Socket(proxy.getHost(),
                        proxy.getPort() > 0 ? proxy.getPort(): 80, addr, lPort);
            } else {
                // The target host and port are passed together with the proxy, which may be null,
                // and the connection setup is left to SocketPlus.
                s = new SocketPlus(host, port, addr, lPort, proxy);
            }

            BufferedOutputStream o = new BufferedOutputStream(s.getOutputStream());

            // Write out the HTTP GET command
            //
            o.write(HttpConstants.HTTP_GET_BYTES);

            // A request sent directly to a proxy carries the absolute URL; a request to the origin
            // carries only the path part.
            if (bSkipProxyConnectCmd) {
                o.write(url.getBytes());
            } else {
                // file - everything after the host part of the URL
                //
                String file = u.getFile();
                // URL.getFile includes any query string; "" or "/" has length at most 1 and is
                // replaced by HTTP_TOP_DOC. Longer paths pass through encode, so spaces become '+'
                // and '+' becomes "%2B".
                if (file != null && file.length() > 1) {
                    o.write(encode (file).getBytes ());
                } else {
                    o.write(HttpConstants.HTTP_TOP_DOC);
                }
            }

            // The request line ends with the HTTP/1.0 version. Under HTTP/1.0 the server ends the
            // connection after its reply, which is what lets readUntilEnd below read the body to
            // end of stream.
            o.write(HttpConstants.HTTP10_BYTES);
            o.write(HttpConstants.NLCR_BYTES);

            // flush write
            //
            o.flush ();

            // read back from the socket
            //
            InputStream i = s.getInputStream ();

            // Consumes the status line and header fields up to the blank line, leaving the stream
            // at the first body byte.
            byte[] hdrs = readUntilBlankLine(i);

            // Interpret the return value
            //
            String str;
            int iCR, iLF, eolIndex;
            if (hdrs != null && hdrs.length > 0) {
                str = new String(hdrs);

                // strip off header response string - everything up to first EOL
                //
                iCR = str.indexOf((char)13); // index of '\r' in header
                // Either line ending may come first or be absent. For example, iCR=15 and iLF=16
                // give 15; with no CR, iCR=-1 and iLF=16 give 16; with neither, the result is -1
                // and the whole header text is kept.
                iLF = str.indexOf((char)10); // index of '\n' in header
                // find earliest EOL, \r or \n -- -1 means missing
                eolIndex = (iCR < iLF) ?
                        ((iCR > -1) ? iCR : iLF) : ((iLF > -1) ? iLF : iCR);
                // Trims str to just the status line, such as "HTTP/1.0 200 OK", so the checks
                // below look only at that line.
                if (eolIndex > -1) {
                    str = str.substring(0, eolIndex);
                }

                // only an "HTTP/" response with a 200 status code returns
                // the body; anything else ends in a SocketException
                //
                if (str.startsWith("HTTP/") || str.startsWith("http/")) {
                    // The code must appear with spaces on both sides and after position 0.
                    // "HTTP/1.1 200 OK" matches, but a bare "HTTP/1.1 200" with nothing after the
                    // code does not.
                    if (str.indexOf(" 200 ") > 0) {
                        return readUntilEnd(i);
                    }
                }
            }

            // An empty header block, a non-HTTP first line and any status other than 200 all end
            // here, with no message.
            throw new SocketException();
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (Exception ignore) {}
            }
        }
    }

    /**
     * Returns the header bytes up to the first empty line, without its trailing CR/LF bytes. Lines
     * may end in LF or CRLF, and CR bytes never break a line.
     */
    public static final byte[] readUntilBlankLine(InputStream in)
            throws IOException {
        ByteBuffer buf = new ByteBuffer();
        // Starting as true means a stream whose first byte is '\n' stops at once, which returns an
        // empty array after trimming.
        boolean lastWasNewLine = true;
        int c;
        for (c = in.read(); -1 != c; c = in.read()) {
            buf.append((byte)c);
            if ('\n' == (char)c) {
                // Two LFs separated only by CR bytes mark the blank line. For "HTTP/1.0 200
                // OK\r\nA: b\r\n\r\n", the loop stops at the last '\n', and the trim below leaves
                // "HTTP/1.0 200 OK\r\nA: b".
                if (lastWasNewLine) break;
                else lastWasNewLine = true;
            } else if ('\r' != (char)c) {
                lastWasNewLine = false;
            }
        }

        // drop trailing CR/LF bytes
        c = buf.removeAtEnd();
        // Removes CR and LF bytes from the end one at a time. The first other byte is appended
        // back and the loop stops; the loop treats -1 as an emptied buffer.
        while(c != -1){
            if(c != 10 && c != 13){
                buf.append((byte)c);
                break;
            }
            else
                c = buf.removeAtEnd();
        }
        return buf.getBytes();
    }

    /**
     * Reads exactly dataLen bytes and throws an IOException if the stream ends first. A zero or
     * negative length returns an empty array without reading.
     */
    public static final byte[] readUntilLength(InputStream in, int dataLen)
            throws IOException {
        if (dataLen < 1) {
            return new byte[0];
        }

        byte[] buf = new byte[dataLen];
        int c;
        // A single read may return fewer bytes than asked for, so the loop keeps reading into the
        // remaining slice until dataLen bytes are in or the stream ends.
        int readC = in.read(buf);
        if (readC > -1 && readC < dataLen) {
            while (readC < dataLen) {
                c = in.read(buf, readC, dataLen - readC);
                if (c < 0) break;
                readC += c;
            }
        }

        // A stream that is already at its end gives readC=-1, so the message then reports -1 bytes
        // read.
        if (readC != dataLen) {
            throw new java.io.IOException("Input stream ends prematurely, read '" +
                    readC + "' bytes instead of expected '" + dataLen + "'");
        }
        return buf;
    }

    public static final byte[] readUntilLength(Socket s, int dataLen)
            throws SocketException, IOException {
        return readUntilLength(s.getInputStream(), dataLen);
    }

    public static final void readUntilLengthToFile(Socket s, int dataLen, String dst)
            throws SocketException, IOException {
        readUntilLengthToFile(s, dataLen, dst, 0);
    }

    /**
     * Copies exactly dataLen bytes from the socket into the file dst, which is created or
     * overwritten. Returns the checksum of the bytes written, or -1 when no algorithm is selected.
     */
    public static final long readUntilLengthToFile(Socket s,
                                                  int dataLen,
                                                  String dst,
                                                  int cksumAlgo)
    throws SocketException, IOException {
        InputStream in = s.getInputStream();

        // create the dst if it doesn't exists
        int slashIndex = dst.lastIndexOf("/");
        // Parent directories are created only when a '/' appears after position 0; a path like
        // "/f" or a bare file name gets no mkdirs call.
        if (slashIndex > 0) {
            new File(dst.substring(0, slashIndex)).mkdirs();

        }

        OutputStream fos = null;
        OutputStream bos = null;

        // The file is opened and truncated before the length check, so a dataLen below 1 still
        // leaves an empty file and returns -1.
        fos = new FileOutputStream(dst, false);
        bos = new BufferedOutputStream(fos);

        if (dataLen < 1) {
            try {bos.close();} catch (Exception e) {}
            return -1;
        }

        // CKSUM_CRC32 selects CRC32 and CKSUM_ADLER32 selects Adler32; any other code leaves cksum
        // null.
        Checksum cksum = (cksumAlgo == CKSUM_CRC32)? new CRC32():
            (cksumAlgo == CKSUM_ADLER32)? new java.util.zip.Adler32() : null;

        try {
            byte[] tmpBuf = new byte[4096];
            int readC = 0;
            int c;
            while ((c = in.read(tmpBuf)) > -1) {
                bos.write(tmpBuf, 0, c);
                if (cksum != null) {
                    cksum.update(tmpBuf, 0, c);
                }
                readC += c;
                // Stops as soon as the requested count is reached, so nothing past dataLen is
                // taken from the socket.
                if (readC >= dataLen) break;
                int diffC;
                // Shrinks the buffer to the bytes still owed. For dataLen=5000, a first read of
                // 4096 leaves 904, so the next read can ask for at most 904 bytes.
                if ((diffC = dataLen - readC) < tmpBuf.length) {
                    tmpBuf = new byte[diffC];
                }
            }
            if (readC != dataLen) {
                throw new java.io.IOException("Input stream ends prematurely, " +
                        "read '" + readC + "' bytes instead of expected '" +
                        dataLen + "'");
            }
        } finally {
            if (bos != null) {try {bos.close();} catch (Exception e) {}}
            if (fos != null) {try {fos.close();} catch (Exception e) {}}
        }

        // The checksum covers exactly the bytes written to the file.
        return (cksum == null)? -1 : cksum.getValue();
    }

    /**
     * Reads one line and returns it without its end-of-line byte. The CR or LF that ends it is
     * consumed, so after a CRLF the LF is still waiting in the stream.
     */
    public static final byte[] readUntilCRLF(InputStream in) {
        ByteBuffer buf = new ByteBuffer();
        int c;

        try {
            for (c = in.read();
                    (-1 != c) && ('\r' != (char)c) && ('\n' != (char)c);
                    c = in.read()) {
                buf.append((byte)c);
            }
        } catch (IOException returnAsMuchAsReadSoFar) {}
        return buf.getBytes();
    }

    /**
     * Reads the stream to its end into memory, 4096 bytes at a time.
     */
    public static final byte[] readUntilEnd(InputStream in)
    throws SocketException {
        ByteBuffer buf = new ByteBuffer();
        try {
            byte[] tmpBuf = new byte[4096];
            int c;
            while ((c = in.read(tmpBuf)) != -1) {
                buf.append(tmpBuf, c);
            }
        } catch (SocketException se) {
            // A SocketException is passed on only if nothing was read; otherwise, like any other
            // IOException, it ends the read and the partial data is returned.
            if (buf.size() == 0) throw se;
        } catch (IOException returnAsMuchAsReadSoFar) {}
        return buf.getBytes();
    }

    public static final byte[] readUntilEnd(Socket s)
            throws SocketException, IOException {
        return readUntilEnd(s.getInputStream());
    }

    public static final void readUntilEndToFile(Socket s, String dst)
            throws SocketException, IOException {
        readUntilEndToFile(s, dst, 0);
    }

    /**
     * Streams the socket to the file dst until end of stream and returns the checksum as in the
     * length-bounded version, or -1 with no algorithm selected.
     */
    public static final long readUntilEndToFile(Socket s, String dst, int cksumAlgo)
            throws SocketException, IOException {
        InputStream in = s.getInputStream();

        // create the dst if it doesn't exists
        int slashIndex = dst.lastIndexOf("/");
        if (slashIndex > 0) {
            new File(dst.substring(0, slashIndex)).mkdirs();

        }

        OutputStream fos = new FileOutputStream(dst, false);
        OutputStream bos = new BufferedOutputStream(fos);

        Checksum cksum = (cksumAlgo == CKSUM_CRC32)? new CRC32():
            (cksumAlgo == CKSUM_ADLER32)? new java.util.zip.Adler32() : null;

        // Tells a reset after some data, which keeps what was written, apart from a failure before
        // any byte, which is rethrown.
        boolean readSome = false;
        try {
            byte[] tmpBuf = new byte[4096];
            int c;
            while((c = in.read(tmpBuf)) != -1) {
                bos.write(tmpBuf, 0, c);
                if (cksum != null) {
                    cksum.update(tmpBuf, 0, c);
                }
                readSome = true;
            }
        } catch (SocketException se) {
            // readSome still has to be considered
            // since some server only sends headers
            if (!readSome) throw se;
        } catch (IOException returnAsMuchAsReadSoFar) {} finally {
            if (bos != null) {try {bos.close();} catch (Exception e) {}}
            if (fos != null) {try {fos.close();} catch (Exception e) {}}
        }

        // On a partial read the checksum still covers every byte that reached the file.
        return (cksum == null)? -1 : cksum.getValue();
    }

    /**
     * Wraps the header in a one-element array with anyCaseOK true, so the caller's string is never
     * rewritten.
     */
    public static final int getContentLength(String headerStr) {
        return getContentLength(new String[]{headerStr}, true);
    }

    /**
     * Gets content length
     * @param headers headers[0] - header string. Note - THIS MAY BE REPLACED
     * by a different string than what was passed in when anyCaseOK is false.
     * @param anyCaseOK false - the header name in headers[0] will be rewritten
     * to "Content-Length". default is to set this to true.
     * @return content length, or -1 if missing or not a number
     */
    public static final int getContentLength(String[] headers,
            boolean anyCaseOK) {
	StringBuffer sb = null;

        // headers[0] must be non-null. The search runs on a lowercased copy, while any rewrite is
        // built from the original text.
        String headerStr = headers[0];
        try {
            // The field name is matched in any case, and every exception below, including a null
            // header, gives -1.
            headerStr = headerStr.toLowerCase();

            // match the header name regardless of its case
            //
            int start = headerStr.indexOf(
                    HttpConstants.CONTENT_LENGTH_LOWER_CASE);
            if (start <= -1) return -1;
            // Replaces the matched name in headers[0] with the canonical "Content-Length" and
            // keeps the text before and after it unchanged.
            if (!anyCaseOK) {
               sb = new StringBuffer(headers[0].substring(0, start));
               sb.append("Content-Length").
               append(headers[0].substring(
                        start + "Content-Length".length()));

               headers[0] = sb.toString();
            }

            // Moves to the colon after the name, so the value starts just past it.
            start = headerStr.indexOf(":", start);

            // LF is searched first, so with a CRLF ending the value slice holds a trailing '\r'
            // that trim() then removes. A header with no line end runs to the end of the string.
            int end = headerStr.indexOf('\n', start);
            if (end < 0) {
                end = headerStr.indexOf('\r', start);
                if (end < 0) end = headerStr.length();
            }

            // For "content-length: 42\r\n" the slice is " 42\r", which trims to "42".
            String nstr = headerStr.substring(start + 1, end).trim();

            // A value that is not a decimal int, such as "12a" or one too large for an int, throws
            // and gives -1.
            return (new Integer(nstr)).intValue();
        } catch (Exception skip) {}
        return -1;
    }

    /**
     * Reads until reading the 'src' gets error (-1) before writing to 'dst'
     */
    public static final long write(InputStream src, OutputStream dst)
    throws IOException, InterruptedException {
        return write(src, dst, false);
    }

    /**
     * Reads until reading the 'src' gets error (-1) before writing to 'dst'
     * Checks to see if thread is interrupted before writing to 'dst' if
     * 'interruptable' is set to true.
     */
    public static final long write(InputStream src, OutputStream dst,
            boolean interruptable)
    throws IOException, InterruptedException {
        return write(src, dst, interruptable, 4096);
    }

    /**
     * Copies src to dst until end of stream in bufferSize chunks and returns the byte count. The
     * timing figures gathered along the way are logged only at debug level.
     */
    public static final long write(InputStream src, OutputStream dst,
            boolean interruptable, int bufferSize)
    throws IOException, InterruptedException {

        // bufferSize must be positive; a zero-length buffer makes read return 0 at once, so the
        // loop would never reach end of stream.
        byte[] tmpBuf = new byte[bufferSize];
        int c;
        long total = 0;

        // statistics - variables useful for tuning or diagnostics purposes
        long readSpent = 0, writeSpent = 0,
        readNums = 0, writeNums = 0,
        readData = 0, writeData = 0,
        maxRead = 0, minRead = Long.MAX_VALUE,
        maxWrite = 0, minWrite = Long.MAX_VALUE;

        try{
            c = 0;
            long writeTime = 0;
            long readTime = System.nanoTime();
            long newReadTime = 0, newWriteTime = 0,
            currRead = 0, currWrite = 0;
            // Read time is measured from the end of the previous write, or from before the first
            // read, until this read returns, so any time spent in the loop's own checks is counted
            // as read time.
            while((c = src.read(tmpBuf)) != -1) {
                //-- begin statistics --//
                newReadTime = System.nanoTime();
                currRead = newReadTime - readTime;
                readSpent += currRead;
                readNums ++;
                readData += c;
                maxRead = Math.max(maxRead, currRead);
                minRead = Math.min(minRead, currRead);
                //-- end statistics --//

                if(interruptable && Thread.currentThread().isInterrupted()){
                    // The interrupt flag is checked after each read and before its write. The
                    // reported total therefore counts only bytes already written; the chunk just
                    // read is dropped.
                    throw new TransportInterruptedException("" +
                            "Worker thread interrupted (transferred " + total +
                            " bytes.)", total);
                }

                //-- begin statistics --//
                writeTime = System.nanoTime();
                //-- end statistics --//
                dst.write(tmpBuf, 0, c);
                // Each chunk is flushed at once, so dst holds everything counted in total when an
                // interruption is reported.
                dst.flush();

                //-- begin statistics --//
                newWriteTime = System.nanoTime();
                currWrite = newWriteTime - writeTime;
                writeSpent += currWrite;
                writeNums ++;
                writeData += c;
                maxWrite = Math.max(maxWrite, currWrite);
                minWrite = Math.min(minWrite, currWrite);
                //-- end statistics --//

                total += c;

                //-- begin statistics --//
                readTime = System.nanoTime();
                //-- end statistics --//
            }
        }
        catch(RuntimeException rte){
            // A runtime exception caused by an InterruptedException is turned into the same
            // transport interruption, carrying the bytes written so far.
            Throwable cause = rte.getCause();
            if(cause instanceof InterruptedException){
                // signal received while writing
                throw new TransportInterruptedException("" +
                        "Worker thread interrupted (transferred " + total +
                        " bytes.)", total);
            }
            throw rte;
        }
        catch(TransportInterruptedException tie){
            // Rethrown unchanged so its byte count is kept.
            throw tie;
        }
        catch(InterruptedIOException iioe){
            // A blocked read or write that was interrupted reports the bytes written so far in the
            // same way.
            throw new TransportInterruptedException("" +
                    "Worker thread interrupted (transferred " + total +
                    " bytes.)", total);
        }
        finally{
            // Runs on success and on failure, so a stopped transfer still logs its partial
            // figures.
            if (trace.isDebug()) {
                stats(src.getClass().getName(), src.hashCode(),
                        readSpent, readNums, readData, maxRead, minRead,
                        writeSpent, writeNums, writeData, maxWrite, minWrite);
            }
        }
        return total;
    }

    /**
     * Builds one debug line from nanosecond totals. Bandwidth is bytes / ns * 1e9; for example,
     * 8192 bytes read in 2,000,000 ns gives 4,096,000 bytes/sec. Zero time spent yields Infinity
     * or NaN instead of an exception.
     */
    private static void stats (String srcType, int serial,
            long rSpent, long rNums, long rData, long maxRTime, long minRTime,
            long wSpent, long wNums, long wData, long maxWTime, long minWTime) {
        // read bandwidth in bytes/sec
        double rBw = (double)rData / (double)(rSpent) * 1000000000;
        // write bandwidth in bytes/sec
        double wBw = (double)wData / (double)(wSpent) * 1000000000;
        StringBuffer sb = new StringBuffer(40);
        sb.append("[TRANS. STAT. #").append(serial).append("] [").
        append(srcType).
        append("] ").
        append("TOTAL TIME READING (ms): ").append((double)(rSpent) / 1000000).
        append("; ").
        append("TOTAL # OF BUFFERED READS: " + rNums).
        append("; ").
        append("TOTAL # OF BYTES READ: ").append(rData).
        append("; ").
        append("APPROX READ BANDWIDTH BYTES/SEC: ").append(rBw).
        append("; ").
        append("LONGEST READ (ms): ").append(maxRTime / Math.pow(10, 6)).
        append("; ").
        append("SHORTEST READ (ms): ").append((double)(minRTime) / 1000000).
        append("] ").
        append("TOTAL TIME WRITING (ms): ").append((double)(wSpent) / 1000000).
        append("; ").
        append("TOTAL # OF BUFFERED WRITES: " + wNums).
        append("; ").
        append("TOTAL # OF BYTES WRITTEN: ").append (wData).
        append("; ").
        append("APPROX WRITE BANDWIDTH BYTES/SEC: ").append(wBw).
        append("; ").
        append("LONGEST WRITE (ms): ").append(maxWTime / Math.pow(10, 6)).
        append("; ").
        append("SHORTEST WRITE (ms): ").append((double)(minWTime) / 1000000).
        append("; ").
        append("RATIO TOTAL TIME SPENT READ / WRITE: ").
        append((double)rSpent / wSpent);
        trace.debug(sb.toString());
    }

    /**
     * Discards only what the stream reports as available without blocking. skip may drop fewer
     * bytes, and data still in transit is left in the stream.
     */
    public static final void clearStream(InputStream in) {
        int n;
        try {
            n = in.available();
            // IOExceptions are ignored, so a closed stream leaves this call with no effect.
            if (n > 0) in.skip(n);
        } catch (IOException ignore) {}
    }

    public static final void clearStream(Socket s) {
        try {clearStream(s.getInputStream());}
        catch (Exception ignore) {}
    }

    /*
     * Description: Escape a string for a URL
     */
    public static final String encode (String s) {
        // handle pluses first
        int plusIndex = s.indexOf('+');
        // Every '+' becomes "%2B" before spaces become '+', so the two cannot be confused. For
        // example, "a+b c" becomes "a%2Bb+c"; in the reverse order the new pluses would be escaped
        // too.
        if (plusIndex >= 0) {
            int lastIndex = 0;
            StringBuffer buf = new StringBuffer(512);
            while (plusIndex >= 0) {
                buf.append(s.substring(lastIndex, plusIndex));
                buf.append(PLUS_SIGN_IN_HEX);
                lastIndex = plusIndex + 1;
                plusIndex = s.indexOf('+', lastIndex);
            }
            buf.append(s.substring(lastIndex));
            s = buf.toString();
        }
        // In Internet HTTP text, a space can be represented by a '+'
        // so just convert the spaces to pluses. Everything else
        // will be as-is and will get MIME encoded
        s = s.replace (' ', '+');
        return s;
    }

    /*
     * Description: Decode a string from a URL
     */
    public static final String decode (String s) {
        // In Internet HTTP, a space can be represented by a '+'
        // so just convert the '+'s to spaces.
        s = s.replace ('+', ' ');
        // Pluses have already become spaces at this point, so a string with no '%' is returned
        // with just that change.
        int i = s.indexOf('%');
        if (0 > i) return s;

        try {
            StringBuffer buf = new StringBuffer(s.substring(0, i));
            int end;
            do {
                // Each %XX escape becomes one char with a value from 0 to 255; bytes that together
                // encode a multibyte character are not combined.
                char c = s.charAt (i + 1);
                int code;
                // A non-hex digit in either position returns the plus-replaced string with no
                // escape decoded. A '%' too close to the end throws an index error, which the
                // catch handles the same way.
                if ('0' <= c && '9' >= c)      code = c - '0';
                else if ('A' <= c && 'F' >= c) code = c - 'A' + 10;
                else if ('a' <= c && 'f' >= c) code = c - 'a' + 10;
                else return s;

                c = s.charAt (i + 2);
                if ('0' <= c && '9' >= c)      code = (code << 4) |  (c - '0');
                else if ('A' <= c && 'F' >= c) code = (code << 4) | (c - 'A' + 10);
                else if ('a' <= c && 'f' >= c) code = (code << 4) | (c - 'a' + 10);
                else return s;
                buf.append((char)code);
                // Decoding continues after the two hex digits. For example, "a%2Bb+c" becomes "a+b
                // c", reversing encode.
                end = i + 3;
                i = s.indexOf('%', end);
            } while (0 < i);
            buf.append (s.substring(end));
            return new String (buf);
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Parses raw header bytes into an insertion-ordered map, with the status or request line under
     * the key "". Any parse failure returns whatever was collected, possibly an empty map.
     */
    public static Map<String, String> header2Map(byte[] headerBytes){
        Map<String, String> headers = new LinkedHashMap<String, String>();

        try
        {
            InputStream sis = new ByteArrayInputStream(headerBytes);

            // Reads the first line from the shared byte stream, so InternetHeaders below starts
            // parsing at the second line.
            LineInputStream lis = new LineInputStream(sis);
            String protocolLine = lis.readLine();

            // Parsing stops at the first blank line, so body bytes after it are not read as
            // headers.
            InternetHeaders internetHeaders = new InternetHeaders(sis);

            boolean bFirstHeader = true;
            for(Enumeration enumIntHeaders = internetHeaders.getAllHeaders(); enumIntHeaders.hasMoreElements();)
            {
                Header header = (Header)enumIntHeaders.nextElement();
                    String headerName = header.getName();
                    // the protocol line is stored under the empty key
                    if(bFirstHeader){
                        // The first line is stored just before the first real header, so it stays
                        // first in the map. With no header fields at all, it is not stored.
                        bFirstHeader = false;
                        headers.put("",protocolLine);
                    }
                    // A repeated header name keeps its first position but takes the last value.
                    headers.put(headerName, header.getValue());
            }
        }
        catch(Exception e) {}

        return headers;
    }

    /**
     * @param headers header map, e.g. as returned by {@link #header2Map}
     * @return -1 if no content length field is found
     */
    public static long getContentLengthFromHeader(Map headers){
        // Returns the first key whose name, ignoring case, equals the content-length name; any
        // other key with the same name in a different case is skipped.
        for (Iterator it = headers.keySet().iterator(); it.hasNext();){
            String h = (String)it.next();
            if (h != null && HttpConstants.CONTENT_LENGTH_LOWER_CASE.equals(h.toLowerCase())){
                String v = (String) headers.get(h);
                // A value that cannot be parsed, a null value and a negative length all give -1.
                try { long ret = new Long(v.trim()).longValue(); return ret < 0 ? -1 : ret;} catch (Exception e){ return -1;}
            }
        }
        return -1;
    }

    /**
     * Builds a header block from the map in its iteration order: the "" entry as a bare line and
     * the others as "Name: value". An ordered map such as header2Map's result is needed to keep
     * the first line first.
     */
    public static byte[] map2Header(Map headers){
        StringBuffer sb = new StringBuffer();
        for(Iterator it = headers.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            String val = (String)headers.get(key);
            if(key != null && val != null){
                // Entries with a null key or value are skipped, without any separator line.
                if("".equals(key))
                    sb.append(val);
                else
                    sb.append(key).append(": ").append(val);
                sb.append("\r\n");
            }
        }
        // Adds the blank line that closes the block, so even an empty map yields "\r\n".
        sb.append("\r\n");
        try
        {
            // Characters outside ASCII become '?' in the encoding; null is returned only if the
            // charset is unavailable.
            byte [] res = sb.toString().getBytes("ASCII");
            return res;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Splits the payload at the first blank line (CRLFCRLF).
     * @param payload byte[] or InputStream
     * @return the header bytes (including the blank line) and the remaining body
     */
    public static HeaderBody splitHeaderBody(Object payload) throws Exception{
        // Accepts only a byte[] or an InputStream; any other type fails at the cast below. A
        // stream is read one byte at a time, so it is left positioned right after the blank line.
        boolean isStream = payload instanceof InputStream;
        InputStream is = null;

        // The split point is the first CRLFCRLF; a header block that uses bare LF line endings is
        // not split here.
        byte[] pat = "\r\n\r\n".getBytes("ASCII");
        int ppos = 0; // pat position
        int r = 0;
        int idx = 0;

        if(!isStream){
            InputStream is0 = new ByteArrayInputStream((byte[])payload);
            is = new BufferedInputStream(is0);
        }
        else
            is = (InputStream)payload;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedOutputStream buff = new BufferedOutputStream(bos);

        while((r = is.read()) != -1){

            // ensure continuous match
            if(r == pat[ppos]){
                ppos ++;
            }
            else if(r == pat[0]){
                // A byte that breaks a partial match restarts at position 1 if it is itself a CR.
                // For "\r\n\r\r\n\r\n", the fourth byte resets the match to 1 and the last three
                // bytes complete it.
                ppos = 1;
            }
            else{
                ppos = 0;
            }

            // -- always output
            // -- next byte
            buff.write(r);
            idx ++;
            // The matched CRLFCRLF has already been written, so the header part ends with the
            // blank line.
            if(ppos == pat.length){ // matched pattern
                // skip all the following
                break;
            }
        }

        buff.flush();
        buff.close();
        bos.close();

        // For array input, idx counts the bytes consumed, and the body is a copy of the rest. With
        // no blank line, the header is the whole array and the body is empty.
        if(!isStream){
            byte[] p = (byte[])payload;
            byte[] newp = new byte[p.length - idx];
            System.arraycopy(p, idx, newp, 0, newp.length);
            is.close();
            return new HeaderBody(bos.toByteArray(), newp);
        }

        // For stream input, the body is the same stream object, positioned right after the blank
        // line, and the caller keeps ownership of it.
        return new HeaderBody (bos.toByteArray(), is);
    }

    /**
     * scramble headers in the order of sign then encrypt
     * @param headers source headers to scramble
     */
    public static void scrambleHeaders(Map headers, List headerNames, ICertificateCredential certCredential, IPrivateKeyCredential keyCredential)throws Exception{
        // handle null cases as noop
        if(headerNames == null || headerNames.size() == 0 || headers == null)
            return;

        // A certificate turns on encryption and a private-key credential turns on signing; with
        // neither, the map is left unchanged.
        boolean encrypt = (certCredential != null);
        boolean sign = (keyCredential != null);

        if(!encrypt && !sign)
            return;

        // Only listed names that have a non-null value in headers are protected; if none are
        // present, the method returns without changing the map.
        Map protheaders = new HashMap();
        String value;
        for(Iterator it = headerNames.iterator(); it.hasNext();){
            String name = (String)it.next();
            if( (value = (String)headers.get(name)) != null ){
                protheaders.put(name, value);
            }
        }

        if(protheaders.size() == 0)
            return;

        // remove the headers that get scrambled
        for(Iterator it = protheaders.keySet().iterator(); it.hasNext();){
            // The protected headers are removed from the caller's map before any signing or
            // encryption, so an exception below leaves them removed with no replacement added.
            headers.remove(it.next());
        }

        // The name of the replacement header records the mode used, so the receiver can pick
        // matching decrypt and verify flags.
        String replacedHeader = encrypt ? (sign ? "MFTEncSigHeader" : "MFTEncHeader") : "MFTSigHeader";
        String replacedValue = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedOutputStream buff = new BufferedOutputStream(bos);
            // The protected headers are written as a serialized HashMap, the form that
            // unscrambleHeaders reads back.
            ObjectOutputStream oos = new ObjectOutputStream(buff);
            oos.writeObject(protheaders);
            oos.flush();
            oos.close();

        ByteArrayOutputStream sigfinal = null;
        ByteArrayOutputStream encbos = null;
        byte[] finalCont = null;

        // One PKCS7 helper serves both the signing and the encryption step.
        PKCS7Util util = SMIME.getPKCS7Util();

        if(sign){

            sigfinal = new ByteArrayOutputStream();
            BufferedOutputStream sfbuff = new BufferedOutputStream(sigfinal);
            ObjectOutputStream sfobj = new ObjectOutputStream(sfbuff);

            ByteArrayOutputStream sigbos = new ByteArrayOutputStream();
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            BufferedOutputStream signedstream = new BufferedOutputStream(sigbos);

            Cert[] certchain = keyCredential.getIdentity().getSigningCertChain();
            PK key = keyCredential.getIdentity().getEncryptionKey();
                // A signer certificate whose signature algorithm name contains "DSA" selects DSA;
                // any other name selects RSA. SHA1 is the digest in both cases.
                boolean isRSA = certchain[0].getCertificate().getSigAlgName().indexOf("DSA") == -1;
                util.signDataToStream(bis, certchain, key, isRSA?"RSA":"DSA", "SHA1", signedstream);

            bis.close();
                signedstream.flush();
                signedstream.close();

            // The signed form is an object stream holding two byte arrays, first the serialized
            // map and then the detached signature, in the order unscrambleHeaders reads them.
            sfobj.writeObject(bos.toByteArray());
            sfobj.writeObject(sigbos.toByteArray());
            sfobj.flush(); sfobj.close();
            if(!encrypt)
                finalCont = sigfinal.toByteArray();
        }

        // When encrypting, the object written before encryption is a single byte array: the signed
        // form if signing ran, otherwise the serialized map itself.
        if(encrypt){
            ByteArrayOutputStream scontent = new ByteArrayOutputStream();
            BufferedOutputStream signedcontent = new BufferedOutputStream(scontent);

            ObjectOutputStream encstream = new ObjectOutputStream(signedcontent);
            encbos = new ByteArrayOutputStream();
            BufferedOutputStream ec = new BufferedOutputStream(encbos);

                if(sign)
                encstream.writeObject(sigfinal.toByteArray());
                else
                encstream.writeObject(bos.toByteArray());

            encstream.flush();

            // The content is encrypted to the one certificate from certCredential, so only the
            // holder of the matching private key can decrypt it.
            util.encryptToStream(new ByteArrayInputStream(scontent.toByteArray()), new Cert[]{certCredential.getCert()}, 
                    null, 30, ec);

            encstream.close();
            ec.flush(); ec.close();
            finalCont = encbos.toByteArray();
        }

        // finalCont is the signed form when only signing, and the encrypted bytes whenever
        // encryption ran; it becomes the Base64 value of the one replacement header.
        replacedValue = Base64.encode (finalCont);

        headers.put(replacedHeader, replacedValue);
    }

    /** return Map */
    public static Map unscrambleHeaders(String encoded, ICertificateCredential certCredential, IPrivateKeyCredential keyCredential, boolean decrypt, boolean verify) throws Exception {

        // decrypt and verify must match the encrypt and sign modes used by scrambleHeaders,
        // because each step expects a different object layout. With both false, an empty map is
        // returned.
        Map ret = new HashMap();

        // The input is Base64 text as produced by scrambleHeaders.
        if(!decrypt && !verify)
            return ret;

        byte[] finalmap = null;

        byte[] raw = Base64.decode (encoded);

        PKCS7Util util = SMIME.getPKCS7Util();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedOutputStream bufout = new BufferedOutputStream(bos);
        ByteArrayInputStream sigbis = null;
        BufferedInputStream sigbufin = null;
        ObjectInputStream sigois = null;

        // Decrypts with the private-key identity and then reads the single byte array written
        // before encryption: the signed form, or the serialized map when no signature was made.
        if(decrypt){
            util.decryptToStream(new ByteArrayInputStream(raw), keyCredential.getIdentity(), bufout);

        bufout.flush();bufout.close(); bos.close();
            // Every object stream read here goes through headerObjectStream, so only byte arrays,
            // HashMap and String can be rebuilt.
            ObjectInputStream ois = headerObjectStream(new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray())));
        finalmap = (byte[])ois.readObject();

            sigbis = new ByteArrayInputStream(finalmap);
        }

        // Without decryption the decoded bytes are already the signed form, which holds the data
        // array and then the signature array.
        if(verify){

            if(!decrypt)
                sigbis = new ByteArrayInputStream(raw);

            // The two arrays are read in the order scrambleHeaders wrote them: the data, then the
            // signature.
            ObjectInputStream ois = headerObjectStream(new BufferedInputStream(sigbis));
        byte[] data = (byte[])ois.readObject();
        byte[] signature = (byte[])ois.readObject();

        ByteArrayInputStream datastr = new ByteArrayInputStream(data);
        BufferedInputStream buffdata = new BufferedInputStream(datastr);

        ByteArrayInputStream sigstr = new ByteArrayInputStream(signature);
        BufferedInputStream buffsig = new BufferedInputStream(sigstr);

        // The signature is checked against the sender's certificate before the data is
        // deserialized.
        util.verify(buffsig, buffdata, certCredential.getCert());

        buffdata.close(); datastr.close();
        buffsig.close(); sigstr.close();

            finalmap = data;
        }

        if(sigbis != null)
            sigbis.close();

        if(sigois != null)
            sigois.close();

        if(sigbufin != null)
            sigbufin.close();

        // finalmap now holds the serialized HashMap, from either the decryption step or the
        // verified data, and is read through the same restricted stream.
        return (Map)headerObjectStream(new BufferedInputStream(new ByteArrayInputStream(finalmap))).readObject();
    }

    /** Object stream limited to the types written by scrambleHeaders. */
    private static ObjectInputStream headerObjectStream(InputStream in) throws IOException {
        // resolveClass is overridden so that any class other than the three written by
        // scrambleHeaders stops deserialization with an InvalidClassException.
        return new ObjectInputStream(in) {
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // "[B" is the JVM name for byte[]; HashMap and String cover the map and its keys
                // and values.
                if (!"[B".equals(name)
                        && !HashMap.class.getName().equals(name)
                        && !String.class.getName().equals(name)) {
                    throw new InvalidClassException(name, "Unexpected class in scrambled header");
                }
                return super.resolveClass(desc);
            }

            // Serialized proxy classes are always refused.
            protected Class<?> resolveProxyClass(String[] interfaces)
                    throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in scrambled header");
            }
        };
    }

    /**
     * Encodes the string with the ASCII charset, where unmappable characters become '?'. null is
     * returned if the encoding fails, such as for a null string.
     */
    public static byte[] getAsciiBytes(String str){
        try{
            return str.getBytes("ASCII");
        }
        catch(Exception e){}

        return null;
    }

    /**
     * Sends one POST with a fixed text body and a User-Agent header to a fixed HTTPS endpoint,
     * using the Apache HttpClient API, and prints the status code and reason phrase.
     */
    public static void httpClient() throws Exception {
        HttpClient client = new DefaultHttpClient();
        HttpPost request = new HttpPost("https://b2b-test.example:7443/BTARNApp/RNIFReceive.aspx");
        request.setHeader("User-Agent", "BusinessConnect");
        // These parameters set ASCII as the charset for the request content and for header
        // elements.
        request.getParams().setParameter("http.protocol.content-charset", "ASCII");
        request.getParams().setParameter("http.protocol.element-charset", "ASCII");
        request.setEntity(new StringEntity("Hi.. how are you?"));
        HttpResponse resp = client.execute(request);
        System.out.println(resp.getStatusLine().getStatusCode()+":"+resp.getStatusLine().getReasonPhrase());
    }

    /**
     * Runs httpClient once and prints the stack trace of any failure.
     */
    public static void main(String args[]) {
        try {
            httpClient();
        }
        catch(Exception e) {
            e.printStackTrace();

        }
    }
}

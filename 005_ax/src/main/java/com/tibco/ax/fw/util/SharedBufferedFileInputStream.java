/*
 * Wraps a BufferedFileInputStream so that mail parsing code can take sub-streams from it, and
 * counts the bytes read through this wrapper. newStream with an end offset scans the wrapped
 * stream for the next line that starts with the boundary and returns the bytes before it in
 * memory. Each such call moves mcurPos forward, so successive calls return successive parts. With
 * end -1 it copies the rest into a new self-deleting file stream. The boundary is either given
 * through setBoundary or taken from this stream's own buffer on the first newStream call.
 */
package com.tibco.ax.fw.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.internet.SharedInputStream;
import javax.mail.util.SharedByteArrayInputStream;

public class SharedBufferedFileInputStream extends BufferedInputStream implements SharedInputStream, INTStream {

    /**
     * Offset of the next part to scan, counted from where a reset of the wrapped stream returns; 0
     * means not yet set.
     */
    long mcurPos = 0;

    /**
     * Bytes consumed through this wrapper's read and skip methods, as reported by getPosition.
     */
    long mPos = 0;

    /**
     * When true, close also closes and deletes the wrapped file.
     */
    boolean bAutoDeleteAtClose = false;

    boolean bBoundarySet = false;

    byte boundary[] = null;

    public SharedBufferedFileInputStream(BufferedFileInputStream in) {
        super(in);
    }

    public SharedBufferedFileInputStream(BufferedFileInputStream in, boolean deleteFlag) {

        super(in);
        bAutoDeleteAtClose = deleteFlag;
    }

    public SharedBufferedFileInputStream(BufferedFileInputStream in, int buffer) throws Exception {
        super(in);
        // marklimit is the inherited BufferedInputStream field that bounds how far reading may go
        // past a mark before reset stops working.
        marklimit = buffer;
    }

    public void setBoundary(byte bnd[]) {

        boundary = bnd;
        bBoundarySet = true;
    }

    /**
     * In both branches in is set to null; only the auto-delete branch closes the wrapped stream
     * first, and any exception is swallowed.
     */
    public void close() throws IOException {
        try {
            if (bAutoDeleteAtClose) {
                if (in != null) {
                    in.close();
                    ((BufferedFileInputStream) in).delete();
                }
                in = null;
            } else {
                in = null;
            }
        } catch (Exception e) {
        }
    }

    public long getPosition() {
        return mPos;
    }

    public int read() throws IOException {
        int r = super.read();
        if (r != -1) {
            mPos++;
        }

        return r;
    }

    public int read(byte[] buf) throws IOException {
        int r = super.read(buf);
        if (r != -1) {
            mPos += r;
        }

        return r;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        int r = super.read(buf, off, len);
        if (r != -1) {
            mPos += r;
        }

        return r;
    }

    public long skip(long n) throws IOException {

        long r = super.skip(n);
        if (r != -1) {
            mPos += r;
        }

        return r;
    }

    /**
     * If the collector runs this, an auto-delete stream removes its file even when the caller
     * never closed it.
     */
    protected void finalize() throws Throwable {

        close();
    }

    /**
     * If end is not -1, this scans from mcurPos for the next line that starts with the boundary
     * and returns the bytes before it in memory. If end is -1, it copies the rest into a temp-file
     * stream that deletes itself on close. Any exception is rethrown as an unchecked exception.
     */
    public InputStream newStream(long start, long end) {
        InputStream ii = null;
        try {

            if (end != -1) {

                // Only the first call uses start; later calls continue where the previous part
                // ended.
                if (mcurPos == 0) {
                    mcurPos = start;
                }

                int cnt, bnd = 0;
                if (!bBoundarySet) {
                    // The boundary is taken from bytes in this stream's own buffer that end three
                    // bytes before pos. For example, pos 50 and end 40 give bnd 6, copying buf[42]
                    // through buf[47].
                    bnd = (int) (pos - end - 4);
                    boundary = new byte[bnd];

                    long localbnd;

                    for (localbnd = bnd - 1, cnt = 0; localbnd >= 0; cnt++, localbnd--) {
                        boundary[(int) localbnd] = buf[(int) (pos - 3 - cnt)];
                    }

                    bBoundarySet = true;
                }

                // Re-read because setBoundary may have supplied a boundary of another length.
                bnd = boundary.length;

                // After the reset, mcurPos bytes are skipped, so the scan starts at the current
                // part.
                in.reset();
                in.skip(mcurPos);
                BufferedInputStream bis = new BufferedInputStream(in);

                cnt = -1;
                ByteArrayOutputStream buf = null;

                buf = new ByteArrayOutputStream();

                boolean done = false;
                boolean bol = true;
                int b, b2, eol1 = -1, eol2 = -1;
                while (true) {

                    // beginning of the line -- check for boundary
                    if (bol) {
                        // The mark covers the boundary plus the trailing characters, so a failed
                        // match can reset to the start of the line.
                        bis.mark(bnd + 4 + 1000);

                        int i;
                        for (i = 0; i < bnd; i++) {
                            if (bis.read() != boundary[i])
                                break;
                        }
                        if (i == bnd) {

                            // matched the boundary, check for last boundary
                            b2 = bis.read();

                            // A boundary followed by "--" is the closing delimiter, so the scan
                            // stops there.
                            if (b2 == '-') {
                                if (bis.read() == '-') {
                                    done = true;
                                    break; // ignore trailing text
                                }
                            }

                            // skip linear whitespace
                            while (b2 == ' ' || b2 == '\t') {
                                b2 = bis.read();
                            }

                            // check for end of line
                            if (b2 == '\n')
                                break; // got it!

                            // A CR may be followed by an LF; if it is not, the peeked byte is
                            // pushed back.
                            if (b2 == '\r') {
                                bis.mark(1);
                                if ((b2 = bis.read()) != '\n') {
                                    bis.reset();
                                }
                                break; // got it!
                            }
                        }

                        // No boundary at this line start, so go back and read the line as content.
                        bis.reset();

                        if (buf != null) {

                            // The previous line's break is written only now, once the next line is
                            // known not to be the boundary. The break just before a boundary is
                            // therefore left out of the part.
                            if (eol1 != -1) {
                                buf.write(eol1);
                                if (eol2 != -1)
                                    buf.write(eol2);
                            }

                            eol1 = eol2 = -1;
                        }
                    }

                    // read the next line
                    if ((b = bis.read()) < 0) {
                        // End of stream ends the part with whatever has been gathered.
                        done = true;
                        break;
                    }

                    // Line-end bytes are held in eol1 and eol2 rather than written, for the reason
                    // given above.
                    if (b == '\r' || b == '\n') {
                        bol = true;
                        eol1 = b;
                        if (b == '\r') {
                            bis.mark(1);
                            if ((b = bis.read()) == '\n') {
                                eol2 = b;
                            } else {
                                bis.reset();
                            }
                        }

                    } else {
                        bol = false;
                        if (buf != null) {
                            buf.write(b);
                        }
                    }
                }

                int len = buf.size();
                // Moves past the part, the boundary and four more bytes. For example, a 100-byte
                // part with a 10-byte boundary adds 114.
                mcurPos += len + bnd + 4;

                ii = new SharedByteArrayInputStream(buf.toByteArray());
                return ii;

            }

            // copy the rest of the underlying stream into a new file-backed stream
            BufferedFileOutputStream bos = new BufferedFileOutputStream();
            in.reset();
            // Skips forward from the reset point only when start lies beyond the scan offset;
            // mcurPos takes the count skip returns.
            if (start - mcurPos > 0) {
                mcurPos = in.skip(start);
            }

            // Copies the remainder in 4 KB chunks until read returns -1.
            int cnt = 0;
            byte[] b = new byte[4 * 1024];
            while ((cnt = in.read(b)) != -1) {
                bos.write(b, 0, cnt);
            }
            bos.close();

            // The true flag makes the new stream delete its file on close; a known boundary is
            // passed on to it.
            ii = new SharedBufferedFileInputStream(new BufferedFileInputStream(bos), true);
            if (bBoundarySet && boundary != null) {
                ((SharedBufferedFileInputStream) ii).setBoundary(boundary);
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return ii;
    }

    /**
     * Closes and deletes the wrapped file, then drops the reference so a second call does nothing.
     */
    public void delete() throws Exception {
        if (in != null) {
            in.close(); // close the file
            ((BufferedFileInputStream) in).delete();
            in = null;
        }
    }

    /**
     * Both this method and isSwitchedToFile delegate to the wrapped BufferedFileInputStream.
     */
    public String getFileName() {

        return ((BufferedFileInputStream) in).getFileName();
    }

    public boolean isSwitchedToFile() {

        return ((BufferedFileInputStream) in).isSwitchedToFile();
    }

}

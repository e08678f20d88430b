/*
 * Wraps a string's characters with a movable cursor and provides the stepping, skipping and
 * matching moves a hand-written parser needs, plus line and column reporting for messages. Every
 * method works on the shared cursor pos over the fixed array buf of length bufLen. Scans move pos
 * forward, backup and setPos move it back under clamps, and the substring methods cut text between
 * a remembered start and the cursor. The single-step readers do no bounds check, so callers use
 * hasMoreChars or isPosValid to stay inside the array.
 */
package com.tibco.ax.fw.xml5.legacy;

/**
 * A class that is useful for string conversion for parser
 */
public final class Buf {
    /**
     * The cursor starts on the first character, and bufLen stays fixed at the string's length for
     * the object's lifetime.
     */
    public Buf( String s ) {
        buf = s.toCharArray();
        pos = 0;
        bufLen = buf.length;
    }

    //--------------------------------------------------------------------------
    // location returns

    public final char getChar() throws Exception {
        // No bounds check: reading at or past bufLen throws ArrayIndexOutOfBoundsException.
        return buf[pos];
    }

    public final char getCharThenNext() throws Exception {
        return buf[pos++];
    }

    public final char nextChar() throws Exception {
        return buf[++pos];
    }

    public final char peekNext() throws Exception {
        return buf[pos + 1];
    }

    public final void gotoNext() throws Exception {
        pos++;
    }

    //--------------------------------------------------------------------------
    // char searches

    public final char nextWhiteChar() throws Exception {
        // The cursor is advanced before the first read, so the character under pos is never
        // tested. If no whitespace follows, the next read past the last slot throws
        // ArrayIndexOutOfBoundsException.
        char b = buf[++pos];
        while (pos < bufLen)
            switch (b) {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                case '\f':
                    return b;
                default:
                    b = buf[++pos];
            }
        return b;
    }

    public final char getNonWhiteChar() throws Exception {
        // Unlike nextNonWhiteChar, this starts by testing the current character, so it returns at
        // once when pos already sits on non-whitespace.
        char b = buf[pos];
        while (pos < bufLen)
            switch (b) {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                case '\f':
                    b = buf[++pos];
                    break;

                default:
                    return b;
            }
        return b;
    }

    public final char nextNonWhiteChar() throws Exception {
        char b = buf[++pos];
        while (pos < bufLen)
            switch (b) {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                case '\f':
                    b = buf[++pos];
                    break;

                default:
                    return b;
            }
        return b;
    }

    public final void gotoMatch( char match ) throws Exception {
        char b = buf[pos];
        while (pos < bufLen)
            if (match == b)
                return;
            else
                b = buf[++pos];
    }

    public final void gotoNextMatch( char match ) throws Exception {
        // Skips the current character before matching, so repeated calls step from one occurrence
        // of match to the next.
        char b = buf[++pos];
        while (pos < bufLen)
            if (match == b)
                return;
            else
                b = buf[++pos];
    }

    public final boolean gotoMatch( char[] match ) {
        int cnt = match.length;
        // The bound is tested before each read. On a miss this returns false with pos equal to
        // bufLen, and isPosValid then reports false.
        while (pos < bufLen) {
            char b = buf[pos];
            for (int i = 0; i < cnt; i++)
                if (match[i] == b)
                    return true;
            pos++;
        }

        return false;
    }

    public final void gotoNonNumeric() {
        char b = buf[pos];
        // Digits, '-' and '.' are all skipped without checking their order, so text such as
        // "1-2.3" is passed over as one run.
        while (pos < bufLen)
            if ('0' <= b && '9' >= b) {
                b = buf[++pos];
            } else
                switch (b) {
                    case '-':
                    case '.':
                        b = buf[++pos];
                        break;

                    default:
                        return;
                }
    }

    public final boolean equalsNextChars( String s, boolean ignoreCase ) {
        int cnt = s.length();
        // The comparison starts at pos and never moves the cursor. It returns false when s would
        // run past the end of the buffer.
        if (cnt + pos > bufLen)
            return false;

        if (ignoreCase) {
            // Both sides are lowercased. For example, with buf "<?XML" and pos 2, the call
            // equalsNextChars("xml", true) returns true.
            s = s.toLowerCase();
            for (int i = 0; i < cnt; i++)
                if (Character.toLowerCase(buf[i + pos]) != s.charAt(i))
                    return false;
        } else
            for (int i = 0; i < cnt; i++)
                if (buf[i + pos] != s.charAt(i))
                    return false;

        return true;
    }

    public final void backup() {
        pos--;
        if (0 > pos)
            pos = 0;
    }

    public final void backup( int cnt ) {
        pos -= cnt;
        if (0 > pos)
            pos = 0;
    }

    public final int getPos() {
        return pos;
    }

    public final void setPos( int pos ) {
        // Clamps pos into the range 0 to bufLen - 1. For example, on a buffer of length 5,
        // setPos(9) leaves pos at 4.
        if (0 > pos)
            pos = 0;
        else if (pos >= bufLen)
            pos = bufLen - 1;

        this.pos = pos;
    }

    public final boolean hasMoreChars() {
        // True only while at least one character lies after the cursor, so on the last character
        // it is already false.
        return pos < bufLen - 1;
    }

    public final boolean isPosValid() {
        return pos < bufLen;
    }

    public final int getSize() {
        return bufLen;
    }

    //--------------------------------------------------------------------------
    // substrings

    public final String subString( int start, int cnt ) {
        return new String(buf, start, cnt);
    }

    public final String subStringToPos( int start ) {
        // The result ends just before pos, which lets a caller save getPos, scan ahead, and then
        // cut out the scanned token.
        return new String(buf, start, pos - start);
    }

    //--------------------------------------------------------------------------
    // useful utilities

    public String toString() {
        // Marks the current character between '#' signs. A position outside the buffer is shown as
        // a number instead.
        if (0 <= pos && pos < buf.length)
            return "Buf:\"" + subString(0, pos) + "#" + buf[pos] + "#" + subString(pos + 1, buf.length - pos - 1) + "\"";
        else
            return "Buf:@" + pos + " in \"" + new String(buf) + "\"";
    }

    public int currentLine() {
        int i, lineCnt;
        char b, lastb;
        lineCnt = 1;

        if (pos < bufLen)
            i = pos;
        else
            i = bufLen - 1;

        lastb = (char)0;
        for (; 0 <= i; i--) {
            b = buf[i];
            if ('\n' == b) {
                if ('\r' != lastb)
                    lineCnt++;
            } else if ('\r' == b) {
                if ('\n' != lastb)
                    lineCnt++;
            }
            lastb = b;
        }

        return lineCnt;
    }

    public int currentColumn() {
        int i;
        char b;
        int colCnt = 1;
        if (pos < bufLen)
            i = pos;
        else
            i = bufLen - 1;

        // Counts backwards to the previous line break. For "ab\ncd" with pos on 'd', colCnt
        // reaches 3 when '\n' is met, and that is the value returned.
        for (; 0 <= i; i--) {
            b = buf[i];
            if ('\n' == b || '\r' == b)
                return colCnt;
            colCnt++;
        }

        return colCnt;
    }

    public String firstChars( int cnt ) {
        // If cnt exceeds the buffer length, the whole text is returned instead.
        if (cnt <= bufLen)
            return new String(buf, 0, cnt);
        else
            return new String(buf);
    }

    /**
     * buf holds its own character array; pos is the cursor, and bufLen equals buf.length.
     */
    char[] buf;
    int pos;
    int bufLen;
}

// Stand-in for the FESI interpreter's ASCII_CharStream (not on Maven Central): the script text to parse.
package FESI.Parser;

import java.io.IOException;
import java.io.Reader;

public class ASCII_CharStream {
    private final Reader mReader;
    private final int mLine;

    public ASCII_CharStream(Reader reader, int startLine, int startColumn) {
        mReader = reader;
        mLine = startLine;
    }

    int getStartLine() {
        return mLine;
    }

    /** The whole remaining text; an unreadable stream is a lexical error. */
    String readAll() {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        try {
            for (int n; (n = mReader.read(buf)) > 0;) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            throw new TokenMgrError("Script could not be read: " + e.getMessage());
        }
        return sb.toString();
    }
}

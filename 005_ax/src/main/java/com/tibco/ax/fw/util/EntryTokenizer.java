package com.tibco.ax.fw.util;

/**
 * Replacement for StringTokenizer to parse strings with delimiters more than one character.
 */
public class EntryTokenizer {
    private String entry;

    private String delimiter;

    private int delimiterLen;

    private String next = null;

    private int index = 0;

    /**
     * Constructor parses one single entry against the delimiter specified.
     * @param entry String to split
     * @param delimiter Delimiter between tokens
     */
    public EntryTokenizer(String entry, String delimiter) {
        if (entry != null && delimiter != null) {
            this.entry = entry;
            this.delimiter = delimiter;
            delimiterLen = delimiter.length();
            // One token is parsed ahead, so hasMoreTokens only checks whether next is set.
            parse();
        }
    }

    /**
     * Returns next token splited by delimiter.
     * @return Next token, or null if none remains
     */
    public String nextToken() {
        String retVal = next;
        parse();
        return retVal;
    }

    /**
     * Indicates whether more tokens still remain.
     * @return True if another token is available
     */
    public boolean hasMoreTokens() {
        return (next == null) ? false : true;
    }

    /**
     * Does actual parsing.
     */
    private void parse() {
        int i;
        // An index of -1 marks that the final token was already taken.
        if (index < 0) {
            next = null;
        } else if ((i = entry.indexOf(delimiter, index)) < 0) {
            // The rest after the last delimiter becomes the final token, even if it is empty.
            // Example: "a," with "," gives "a" then "".
            next = entry.substring(index);
            index = -1;
        } else {
            next = entry.substring(index, i);
            // Skips the whole delimiter. Example: "a::b" with "::" gives "a", "b". Adjacent
            // delimiters give empty tokens.
            index = i + delimiterLen;
        }
    }

}

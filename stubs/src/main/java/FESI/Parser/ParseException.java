// Stand-in for the FESI interpreter's ParseException (not on Maven Central): the script has a syntax error.
package FESI.Parser;

public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String msg) {
        super(msg);
    }
}

// Stand-in for the FESI interpreter's TokenMgrError (not on Maven Central): the script has a lexical error.
package FESI.Parser;

public class TokenMgrError extends Error {
    private static final long serialVersionUID = 1L;

    public TokenMgrError(String msg) {
        super(msg);
    }
}

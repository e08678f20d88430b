// Stand-in for the FESI interpreter's JSException (not on Maven Central): a failure reported through the embedding API.
package FESI.jslib;

public class JSException extends Exception {
    private static final long serialVersionUID = 1L;

    public JSException(String msg) {
        super(msg);
    }
}

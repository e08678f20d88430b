// Stand-in for the FESI interpreter's EcmaScriptException (not on Maven Central): a script failed.
package FESI.Exceptions;

public class EcmaScriptException extends Exception {
    private static final long serialVersionUID = 1L;

    public EcmaScriptException(String msg) {
        super(msg);
    }
}

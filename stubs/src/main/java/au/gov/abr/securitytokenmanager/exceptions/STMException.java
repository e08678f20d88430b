// Stand-in for the sign-in service client's STMException (government client library, not on Maven Central).
package au.gov.abr.securitytokenmanager.exceptions;

public class STMException extends Exception {
    private static final long serialVersionUID = 1L;

    public STMException(String msg) {
        super(msg);
    }

    public STMException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public STMException(Throwable cause) {
        super(cause);
    }
}

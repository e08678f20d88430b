// Stand-in for the sign-in service client's STMTimeoutException: the service did not answer in time.
package au.gov.abr.securitytokenmanager.exceptions;

public class STMTimeoutException extends STMException {
    private static final long serialVersionUID = 1L;

    public STMTimeoutException(Throwable cause) {
        super(cause);
    }
}

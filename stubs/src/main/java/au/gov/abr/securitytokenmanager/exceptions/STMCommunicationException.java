// Stand-in for the sign-in service client's STMCommunicationException: the service could not be reached.
package au.gov.abr.securitytokenmanager.exceptions;

public class STMCommunicationException extends STMException {
    private static final long serialVersionUID = 1L;

    public STMCommunicationException(Throwable cause) {
        super(cause);
    }
}

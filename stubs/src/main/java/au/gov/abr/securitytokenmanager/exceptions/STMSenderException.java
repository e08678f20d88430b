// Stand-in for the sign-in service client's STMSenderException: a SOAP fault blaming the request.
package au.gov.abr.securitytokenmanager.exceptions;

import javax.xml.soap.SOAPFault;

public class STMSenderException extends STMFaultException {
    private static final long serialVersionUID = 1L;

    public STMSenderException(SOAPFault fault) {
        super(fault);
    }
}

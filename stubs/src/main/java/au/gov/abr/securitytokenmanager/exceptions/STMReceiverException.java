// Stand-in for the sign-in service client's STMReceiverException: a SOAP fault blaming the service.
package au.gov.abr.securitytokenmanager.exceptions;

import javax.xml.soap.SOAPFault;

public class STMReceiverException extends STMFaultException {
    private static final long serialVersionUID = 1L;

    public STMReceiverException(SOAPFault fault) {
        super(fault);
    }
}

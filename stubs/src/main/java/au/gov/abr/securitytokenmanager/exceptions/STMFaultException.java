// Stand-in for the sign-in service client's STMFaultException: the service answered with a SOAP fault.
package au.gov.abr.securitytokenmanager.exceptions;

import javax.xml.soap.SOAPFault;

public class STMFaultException extends STMException {
    private static final long serialVersionUID = 1L;
    private final String mReasonText;

    public STMFaultException(SOAPFault fault) {
        super(fault.getFaultCode() + ": " + fault.getFaultString());
        mReasonText = fault.getFaultString();
    }

    public String getReasonText() {
        return mReasonText;
    }
}

// Stand-in for the sign-in service client's STSClient (government client library, not on Maven Central): asks a security token service for a token.
package au.gov.abr.securitytokenmanager;

import au.gov.abr.securitytokenmanager.exceptions.STMCommunicationException;
import au.gov.abr.securitytokenmanager.exceptions.STMException;
import au.gov.abr.securitytokenmanager.exceptions.STMFaultException;
import au.gov.abr.securitytokenmanager.exceptions.STMReceiverException;
import au.gov.abr.securitytokenmanager.exceptions.STMSenderException;
import au.gov.abr.securitytokenmanager.exceptions.STMTimeoutException;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public interface STSClient {
    SecurityToken issue(String appliesTo, String additionalClaims, PrivateKey initiatingPartyPrivateKey,
            Certificate[] initiatingPartyCertificate) throws STMSenderException, STMReceiverException,
            STMFaultException, STMTimeoutException, STMCommunicationException, STMException;
}

// Stand-in for the sign-in service client's SecurityToken (government client library, not on Maven Central): an issued SAML assertion with its proof token and expiry.
package au.gov.abr.securitytokenmanager;

import java.io.StringWriter;
import java.util.Date;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class SecurityToken {
    private final Node mAssertion;
    private final String mProofToken;
    private final Date mExpiryTime;
    private final String mAssertionId;

    public SecurityToken(Node assertion, String proofToken, Date expiryTime, String assertionId) {
        mAssertion = assertion;
        mProofToken = proofToken;
        mExpiryTime = expiryTime;
        mAssertionId = assertionId;
    }

    /** True when the token expires within the given number of minutes from now, or already has. */
    public boolean isExpired(int minutesBeforeExpiry) {
        return mExpiryTime.getTime() - minutesBeforeExpiry * 60000L <= System.currentTimeMillis();
    }

    public Date getExpiryTime() {
        return mExpiryTime;
    }

    public String getAssertionId() {
        return mAssertionId;
    }

    public String getProofTokenAsString() {
        return mProofToken;
    }

    public Node getAssertionAsXML() {
        return mAssertion;
    }

    public String getAssertionAsString() {
        if (mAssertion == null) {
            return null;
        }
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter sw = new StringWriter();
            t.transform(new DOMSource(mAssertion), new StreamResult(sw));
            return sw.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException("Assertion could not be written: " + e.getMessage(), e);
        }
    }

    public String toString() {
        return "SecurityToken[assertionId=" + mAssertionId + ", expires=" + mExpiryTime + "]";
    }
}

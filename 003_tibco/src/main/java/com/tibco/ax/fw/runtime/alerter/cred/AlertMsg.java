/*
 * Holds one credential-expiry alert: an advisory title chosen from the credential type, the alias,
 * the expiry, the certificate's issuer, subject and hex serial, the owning participant, and a
 * severity. The private constructor derives all of these once, either from an X509 certificate or
 * from a bare expiration date. The two package-private constructors each supply one of those
 * sources. After construction the fields are only read, by the getters and by toString, which
 * renders them as a CRLF-separated text block.
 */
package com.tibco.ax.fw.runtime.alerter.cred;

import com.tibco.ax.fw.cfg.pprofiles.IParticipant;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

/**
 * BCCredAlerter alert message object.
 * This object provides the alert information.
 * For it to be used by Alerter readers, invoke the getters exported by this class.
 */
public class AlertMsg implements IBCCredAlerter {
    private static final String ADV_CERT = "Expiring Leaf Certificate";
    private static final String ADV_CA = "Expiring Trusted Certification Authority";
    private static final String ADV_KEY = "Expiring Certificate in Key";
    private static final String ADV_PGPPUBKEY = "Expiring PGP Public Key";
    private static final String ADV_PGPPRIVKEY = "Expiring PGP Private Key";
    private static final String ADV_CSR = "Expiring Certificate in Pending CSR";
    private static final String ADV_DEFAULT = "Alert";
    /**
     * Stays null for any type other than POLLCA, POLLLEAF, POLLKEY or POLLCSR, because the
     * switch's default case assigns nothing.
     */
    private String mAdvisory = null;
    private String mName = null;
    private Date mValidUntil = null;
    private Principal mIssuer = null;
    private Principal mSubject = null;
    private String mSerial = null;
    private IParticipant mParty = null;
    private X509Certificate mCert = null;
    private int mCredType;
    /**
     * Starts at NORMALSEVERITY and is raised only by the constructor's expiry check.
     */
    private int mSeverity = NORMALSEVERITY;

    AlertMsg(int type,
             String name,
             X509Certificate c,
             IParticipant p) {
        this(type, name, c, (Date) null, p);
    }

    AlertMsg(int type,
             String name,
             Date expiration,
             IParticipant p) {
        this(type, name, (X509Certificate) null, expiration, p);
    }

    private AlertMsg(int type,
                     String name,
                     X509Certificate c,
                     Date expiration,
                     IParticipant p) {
        mCredType = type;

        switch (mCredType) {
            case POLLCA:
                mAdvisory = ADV_CA;
                break;
            case POLLLEAF:
                // For POLLLEAF a certificate takes precedence over a date. A certificate gives
                // ADV_CERT, a date alone gives ADV_PGPPUBKEY, and neither gives ADV_DEFAULT.
                // POLLKEY follows the same order with the key and PGP private key titles.
                mAdvisory = (c != null) ? ADV_CERT : ((expiration != null) ? ADV_PGPPUBKEY : ADV_DEFAULT);
                break;
            case POLLKEY:
                mAdvisory = (c != null) ? ADV_KEY : ((expiration != null) ? ADV_PGPPRIVKEY : ADV_DEFAULT);
                break;
            case POLLCSR:
                mAdvisory = ADV_CSR;
                break;
            default:
        }

        mName = name;

        // A certificate's notAfter takes precedence over the expiration argument. When only a date
        // is given, issuer, subject and serial stay null.
        mValidUntil = (c != null) ? c.getNotAfter() : expiration;

        mIssuer = (c != null) ? c.getIssuerDN() : null;
        mSubject = (c != null) ? c.getSubjectDN() : null;
        // The serial is stored as lowercase hex, so serial number 255 becomes 'ff'.
        mSerial = (c != null) ? c.getSerialNumber().toString(16) : null;

        mParty = p;
        mCert = c;

        // set severity
        Calendar exp = Calendar.getInstance();
        // The severity check uses the expiry from either the certificate or the expiration
        // argument; when neither is given the alert keeps NORMALSEVERITY.
        if (mValidUntil != null)
            exp.setTime(mValidUntil);
        // An expiry later than the current time sets HIGHSEVERITY, and an expiry at or before now
        // keeps NORMALSEVERITY. A certificate expiring tomorrow is therefore high severity, while
        // one that expired yesterday is normal.
        if (mValidUntil != null && exp.after(new java.util.Date()))
            setSeverity(HIGHSEVERITY);

    }

    private void setSeverity(int sev) {
        mSeverity = sev;
    }

    public int getType() {
        return mCredType;
    }

    public String getAlias() {
        return mName;
    }

    public boolean isHighSeverity() {
        return (mSeverity == HIGHSEVERITY);
    }

    public String getAdvisory() {
        return mAdvisory;
    }

    public Date getExpiry() {
        return mValidUntil;
    }

    public Principal getIssuer() {
        return mIssuer;
    }

    public Principal getSubject() {
        return mSubject;
    }

    public IParticipant getOwnerParticipant() {
        return mParty;
    }

    public X509Certificate getCert() {
        return mCert;
    }

    public String getSerial() {
        return mSerial;
    }

    @Override
    public String toString() {
        // Every line ends in CRLF, and the block finishes with an empty line. The issuer, subject,
        // serial and participant lines appear only when their values are non-null.
        StringBuffer body = new StringBuffer();

        if (isHighSeverity())
            body.append("HIGH SEVERITY ");

        String alias = getAlias();
        if (alias != null)
            body.append("Subject: \t\t" + getAdvisory() + " with alias '" + alias
                    + "'\r\n");
        else
            body.append("Subject: \t\t" + getAdvisory() + "\r\n");

        // The Expiration line is always written, using Date.toString, or the text 'null' when no
        // expiry was given.
        body.append("Expiration: \t\t" +
                getExpiry() +
                "\r\n");
        if (getIssuer() != null)
            body.append("Issued by: \t\t" +
                    getIssuer().getName() +
                    "\r\n");
        if (getSubject() != null)
            body.append("Issued to: \t\t" +
                    getSubject().getName() +
                    "\r\n");
        if (getSerial() != null)
            body.append("Serial number: \t\t" +
                    getSerial() +
                    "\r\n");
        if (getOwnerParticipant() != null)
            body.append("Used by Participant: \t" +
                    getOwnerParticipant().getName() +
                    "\r\n");

        body.append("\r\n");

        return body.toString();
    }
}

package com.tibco.ax.fw.runtime.alerter.cred;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.keys.IKeyStoreItem;
import com.tibco.ax.fw.cfg.keys.IPendingCertificate;
import com.tibco.ax.fw.cfg.keys.IPgpPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.IPgpPublicKeyCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IAlertInfo;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.security.Cert;

import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Sweeps the keystore for CA certificates, leaf certificates, keys and pending CSRs that expire
 * within their threshold in days, and builds one AlertMsg per match.
 */
public class BCCredMonitor implements IBCCredAlerter, BCConstants {
    /**
     * Static, so setPollMode on any instance changes the poll mode of every monitor.
     */
    private static int mPollMode = IBCCredAlerter.POLLCA | IBCCredAlerter.POLLLEAF |
            IBCCredAlerter.POLLKEY | IBCCredAlerter.POLLCSR;
    private int mCADAYS = IBCCredAlerter.DEFAULTDAYS,
            mLEAFDAYS = IBCCredAlerter.DEFAULTDAYS,
            mKEYDAYS = IBCCredAlerter.DEFAULTDAYS,
            mCSRDAYS = IBCCredAlerter.DEFAULTDAYS;
    private IKeyStore mKS = null;
    /**
     * Alerts from all check methods build up here until collect() copies them out and clears the
     * list.
     */
    private Vector alerts = new Vector();
    private Calendar now = null;
    private Calendar until = null;

    /**
     * The four thresholds are read from the alert infos under "Keys", "CSR", "Certificate
     * Authority" and "Leaf Certificate"; DEFAULTDAYS is only the starting value. A null repository
     * is rejected.
     */
    public BCCredMonitor(IRepository repo) throws B2BException {
        if (repo != null) {
            mKS = repo.getKeyStore();
            Map m = repo.getSystemStore().getServerInfo().getKeyStoreAlertInfos();

            IAlertInfo a_key = (IAlertInfo) m.get("Keys");
            IAlertInfo a_csr = (IAlertInfo) m.get("CSR");
            IAlertInfo a_ca = (IAlertInfo) m.get("Certificate Authority");
            IAlertInfo a_lc = (IAlertInfo) m.get("Leaf Certificate");

            mCADAYS = a_ca.getExpiryThreshold();
            mLEAFDAYS = a_lc.getExpiryThreshold();
            mKEYDAYS = a_key.getExpiryThreshold();
            mCSRDAYS = a_csr.getExpiryThreshold();
        } else
            throw new B2BException("Repository handler must be provided");
    }

    /**
     * Collects alert messages. If no messages were collected, the method returns
     * an array of 0 elements.
     *
     * @param trace the tracer
     * @return array or alert messages, 0-elements if none are produced
     */
    public AlertMsg[] collect(BCTrace trace) {
        if ((mPollMode & IBCCredAlerter.POLLCA) > 0)
            checkCACerts(trace);

        if ((mPollMode & IBCCredAlerter.POLLLEAF) > 0)
            checkLeafCerts(trace);

        if ((mPollMode & IBCCredAlerter.POLLKEY) > 0)
            checkKeyCerts(trace);

        if ((mPollMode & IBCCredAlerter.POLLCSR) > 0)
            checkCSRCerts(trace);

        // The list is copied before it is cleared, so the returned array is the only copy of this
        // sweep, with zero length when nothing matched.
        AlertMsg[] msgs = (AlertMsg[]) alerts.toArray(new AlertMsg[alerts.size()]);
        alerts.clear();

        return msgs;
    }

    /**
     * Sets the set of certificate types (or key-containing keystore objects) that
     * will be swept for alerts.
     *
     * @param mode a combination of <code>NONE</code>, <code>POLLCA</code>, <code>POLLLEAF</code>, <code>POLLKEY</code>, <code>POLLCSR</code>
     */
    public void setPollMode(int mode) {
        mPollMode = mode;
    }

    /**
     * Returns the set polling mode.
     *
     * @return the key pollin mode
     * @see #setPollMode
     */
    public int getPollMode() {
        return mPollMode;
    }

    /**
     * Sets the number of days prior a CA certificate expiration that a alert
     * will be produced.
     *
     * @param days the error days prior CA certificate expiration to generate an
     *             alert message.
     */
    public void setCAWarningDays(int days) {
        // Zero or negative values are ignored and the current threshold is kept, here and in the
        // other setters.
        if (days > 0)
            mCADAYS = days;
    }

    /**
     * Sets the number of days prior to a leaf certificate expiration that an
     * alert will be produced.
     *
     * @param days the error days prior Leaf certificate expiration to generate an
     *             alert message.
     */
    public void setLeafWarningDays(int days) {
        if (days > 0)
            mLEAFDAYS = days;
    }

    /**
     * Sets the number of days prior a private key expiration that an alert
     * will be produced.
     *
     * @param days the error days prior Key item expiration to generate an
     *             alert message.
     */
    public void setKeyWarningDays(int days) {
        if (days > 0)
            mKEYDAYS = days;
    }

    /**
     * Sets the number of days prior a pending CSR expiration that an alert
     * will be produced.
     *
     * @param days the error days prior Key item expiration to generate an
     *             alert message.
     */
    public void setCsrWarningDays(int days) {
        if (days > 0)
            mCSRDAYS = days;
    }

    /**
     * Sets the number of days for CA certificates, leaf certificates and keys
     * to use prior to expiration error message generation.
     *
     * @param days the error days prior to expiration of certificates and keys to generate
     *             an alert message.
     */
    public void setWarningDays(int days) {
        if (days <= 0)
            return;

        // The CSR threshold is left unchanged; use setCsrWarningDays for it.
        mCADAYS = days;
        mLEAFDAYS = days;
        mKEYDAYS = days;
    }

    /**
     * Returns current number of days prior CA expiration to generate the alert message.
     *
     * @return the number of days prior to expiration of CA certificates to generate the alert message
     */
    public int getCAWarningDays() {
        return mCADAYS;
    }

    /**
     * Returns current number of days prior Leaf expiration to generate the alert message.
     *
     * @return the number of days prior to expiration of leaf certificates to generate the alert message
     */
    public int getLeafWarningDays() {
        return mLEAFDAYS;
    }

    /**
     * Returns current number of days prior private key expiration to generate the alert message.
     *
     * @return the number of days prior to expiration of private keys to generate the alert message
     */
    public int getKeyWarningDays() {
        return mKEYDAYS;
    }

    /**
     * Returns current number of days prior CSR expiration to generate the alert message.
     *
     * @return the number of days prior to expiration of CSRs to generate the alert message
     */
    public int getCsrWarningDays() {
        return mCSRDAYS;
    }

    protected void checkCACerts(BCTrace trace) {
        now = Calendar.getInstance();
        until = Calendar.getInstance();

        // Moves "now" forward by the threshold to get a cutoff. With 30 days, a certificate
        // expiring in 20 days, or one already expired, raises an alert; one expiring in 40 days
        // does not.
        now.add(Calendar.DATE, mCADAYS);
        X509Certificate[] tc = mKS.getTrustedCertificates();
        for (int i = 0; (tc != null) && (i < tc.length); i++)
            try {
                // A failure on one certificate is traced and skipped so the rest of the array is
                // still checked.
                until.setTime(tc[i].getNotAfter());

                if (now.after(until)) {
                    makeAlertMsg(IBCCredAlerter.POLLCA, null, tc[i], null); // no party associated with CA certificates
                }
            } catch (Exception e) {
                trace.error("Credential Monitor: Skipping CA credential '" + tc[i].getSerialNumber() + "'.");
            }
    }

    protected void checkLeafCerts(BCTrace trace) {
        now = Calendar.getInstance();
        until = Calendar.getInstance();

        now.add(Calendar.DATE, mLEAFDAYS);
        Map leafmap = mKS.getAllCredentialsByType(BCCredentialType.CERTIFICATE);
        Iterator it = leafmap.keySet().iterator();

        while (it.hasNext()) {
            ICertificateCredential cert = null;
            try {
                cert = (ICertificateCredential) leafmap.get(it.next());
                IParticipant p = getParticipant(cert);

                until.setTime(cert.getCertificate().getNotAfter());
                if (now.after(until)) {
                    makeAlertMsg(IBCCredAlerter.POLLLEAF, cert.getName(), cert.getCertificate(), p);
                }
            } catch (Exception e) {
                trace.error("Credential Monitor: Skipping certificate credential '" + cert.getName() + "'.");
            }
        }

        leafmap = mKS.getAllCredentialsByType(BCCredentialType.PGPPUBLICKEY);
        it = leafmap.keySet().iterator();
        while (it.hasNext()) {
            IPgpPublicKeyCredential pubkey = null;
            try {
                pubkey = (IPgpPublicKeyCredential) leafmap.get(it.next());
                IParticipant p = getParticipant(pubkey);

                Date exp = pubkey.getExpirationDate();
                // until is set only when there is a date, and the guard below stops a key with no
                // expiration from being compared against the previous key's date.
                if (exp != null)
                    until.setTime(exp);
                if ((exp != null) && now.after(until)) {
                    makeAlertMsg(IBCCredAlerter.POLLLEAF, pubkey.getName(), exp, p);
                }
            } catch (Exception e) {
                trace.error("Credential Monitor: Skipping certificate credential '" + pubkey.getName() + "'.");
            }
        }
    }

    protected void checkKeyCerts(BCTrace trace) {
        now = Calendar.getInstance();
        until = Calendar.getInstance();

        now.add(Calendar.DATE, mKEYDAYS);
        Map keymap = mKS.getAllCredentialsByType(BCCredentialType.PRIVATEKEY);
        Iterator it = keymap.keySet().iterator();

        while (it.hasNext()) {
            IPrivateKeyCredential k = null;
            try {
                k = (IPrivateKeyCredential) keymap.get(it.next());
                IParticipant p = getParticipant(k);
                X509Certificate[] kec = null;
                X509Certificate[] kvc = null;

                // Each chain is read on its own, so a failure reading one still lets the other be
                // checked.
                try {
                    kec = k.getEncryptionCertChain();
                } catch (Exception e) {
                }
                try {
                    kvc = k.getVerificationCertChain();
                } catch (Exception e) {
                }

                // de-dup (a private key may use only one certificate or share the same for both encryption and verification
                HashMap hm = new HashMap();
                for (int i = 0; (kec != null) && (i < kec.length); i++)
                    hm.put(kec[i], null);
                for (int i = 0; (kvc != null) && (i < kvc.length); i++)
                    hm.put(kvc[i], null);

                Iterator cit = hm.keySet().iterator();
                X509Certificate c = null;
                while (cit.hasNext()) {
                    // Skips null entries that either chain may contain.
                    if ((c = (X509Certificate) cit.next()) == null)
                        continue;

                    until.setTime(c.getNotAfter());
                    if (now.after(until)) {
                        makeAlertMsg(IBCCredAlerter.POLLKEY, k.getName(), c, p);
                    }
                }
            } catch (Exception e) {
                trace.error("Credential Monitor: Skipping key credential '" + k.getName() + "'.");
            }
        }

        keymap = mKS.getAllCredentialsByType(BCCredentialType.PGPPRIVATEKEY);
        it = keymap.keySet().iterator();

        while (it.hasNext()) {
            IPgpPrivateKeyCredential k2 = null;
            try {
                k2 = (IPgpPrivateKeyCredential) keymap.get(it.next());
                IParticipant p = getParticipant(k2);
                Date exp = k2.getExpirationDate();
                // Same guard as for PGP public keys: keys without an expiration date never raise
                // an alert.
                if (exp != null)
                    until.setTime(exp);

                if ((exp != null) && now.after(until)) {
                    makeAlertMsg(IBCCredAlerter.POLLKEY, k2.getName(), exp, p);
                }
            } catch (Exception e) {
                trace.error("Credential Monitor: Skipping pgp key credential '" + k2.getName() + "'.");
            }
        }
    }

    protected void checkCSRCerts(BCTrace trace) {
        now = Calendar.getInstance();
        until = Calendar.getInstance();

        now.add(Calendar.DATE, mCSRDAYS);
        IPendingCertificate csr = null;
        Map csrs = mKS.getAllCredentialsByType(BCCredentialType.PENDINGCERTREQUEST);
        for (Iterator it = csrs.values().iterator(); it.hasNext(); ) {
            try {
                csr = (IPendingCertificate) it.next();
                IParticipant p = getParticipant(csr);

                // Every imported certificate of a pending request is checked, so one request can
                // raise several alerts.
                Cert[] c = csr.getPendingCertificate().getImportedCerts();
                for (int i = 0; (c != null) && (i < c.length); i++) {
                    until.setTime(c[i].getCertificate().getNotAfter());
                    if (now.after(until)) {
                        makeAlertMsg(IBCCredAlerter.POLLCSR, csr.getName(), c[i].getCertificate(), p);
                    }
                }
            } catch (Exception e) {
                trace.error("Credential Monitor: Skipping CSR credential '" + csr.getName() + "'.");
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected void makeAlertMsg(int t, String credname, Date expiration, IParticipant party) {
        alerts.add(new AlertMsg(t, credname, expiration, party));
    }

    @SuppressWarnings("unchecked")
    protected void makeAlertMsg(int t, String credname, X509Certificate c, IParticipant party) {
        alerts.add(new AlertMsg(t, credname, c, party));
    }

    /**
     * Returns the owning participant only when the credential's container is a participant;
     * otherwise null, as for items in the keystore itself.
     */
    protected IParticipant getParticipant(IKeyStoreItem cred) {
        IStoreItem owner = cred.getContainer();
        return (owner instanceof IParticipant) ? (IParticipant) owner : null;
    }
}

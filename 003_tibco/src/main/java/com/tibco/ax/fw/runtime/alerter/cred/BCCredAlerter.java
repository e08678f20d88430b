package com.tibco.ax.fw.runtime.alerter.cred;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.runtime.alerter.transport.BCSmtpAlert;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Credential Alerter object exposed externally.
 *
 */
public class BCCredAlerter implements IBCCredAlerter {
    /**
     * Wraps a BCCredMonitor and sends whatever it collects by SMTP, using settings from the
     * repository's server info.
     */
    private BCCredMonitor mMonitor;
    private IRepository mRepo;

    /**
     * Constructs a BC Credential Alerter object pointing to a repository.
     * The repository must be provided.
     *
     * @param repo the repository this alerter works against
     * @throws B2BException if a credential alerter could not be instantiated
     */
    public BCCredAlerter(IRepository repo) throws B2BException {
        mRepo = repo;
        // The monitor reads its expiry thresholds from the repository once, here; later
        // configuration changes need a new alerter.
        mMonitor = new BCCredMonitor(mRepo);
    }

    /**
     * Evaluates existing alerts. If alerts are found, they will be sent to email recipients through the configured SMTP server.
     *
     * @param trace the BCTrace object to trace internal alerter messages
     * @throws B2BException if the alerter encountered errors when checking or while reporting alerts
     */
    public void evaluateAlerts(BCTrace trace) throws B2BException {
        // collect() empties the monitor's list, so alerts that are not sent here are not returned
        // again; the next sweep must rebuild them.
        AlertMsg[] alerts = mMonitor.collect(trace);
        publishAlertMsg(alerts, trace);
    }

    /**
     * Publishes to the configured email recipients the alert messages collected into the <code>alerts</code> array of
     * <code>AlertMsg</code> objects.
     *
     * @param alerts list of alert messages as passed by the credential monitor
     * @param trace  the trace element
     * @throws B2BException if the alerter encountered any errors
     */
    private void publishAlertMsg(AlertMsg[] alerts, BCTrace trace) throws B2BException {
        // look up the configured SMTP proxy
        IServerInfo si = mRepo.getSystemStore().getServerInfo();
        IDmzInfo dmz = si.getDmzInfo();
        // The SMTP host, port and credentials come only from the DMZ SMTP proxy. With no DMZ or no
        // proxy the host stays null and nothing is sent.
        IProxyInfo pi = (dmz == null) ? null : dmz.getSmtpProxy();
        String smtphost = null;
        String smtpport = null;
        String smtpuser = null;
        String smtppwd = null;

        if (pi != null) {
            smtphost = pi.getHost();
            smtpport = pi.getPort();
            smtpuser = pi.getUsername();
            smtppwd = pi.getPasswordAsString();
        }

        // now we can publish alerts to the recipients
        if ((smtphost != null) && (!"".equals(smtphost))) {
            // An empty sweep returns before the recipient check, so a missing recipient list is
            // reported only when there are alerts.
            if (alerts.length == 0) {
                if (trace.isDebug())
                    trace.debug("BC Credential Alerter: Alerter has collected no alerts.");
                return;
            }

            String bc = si.getName();
            String credFrom = si.getKeyStoreAlertsEmailFrom();
            // A blank sender address falls back to the server name and asks the mail sender to
            // append the local host domain. A configured sender is trimmed and used unchanged.
            String from = ((credFrom == null || credFrom.trim().equals("")) ? bc : credFrom.trim());
            boolean appendLocalHostDomain = ((credFrom == null || credFrom.trim().equals("")) ? true : false);

            String addr = si.getKeyStoreAlertsEmail();
            if ((addr == null) || ("".equals(addr.trim()))) {
                if (trace.isDebug())
                    trace.debug("BC Credential Alerter: Alert(s) found but no recipients are configured.");
                return;
            }

            // send email
            BCSmtpAlert smtpalert = new BCSmtpAlert(addr, alerts, from, appendLocalHostDomain);
            smtpalert.setupServer(smtphost, smtpport, smtpuser, smtppwd);
            try {
                // A send failure is traced at debug level and rethrown to the caller of
                // evaluateAlerts.
                smtpalert.sendEmails();
            } catch (B2BException e) {
                if (trace.isDebug())
                    trace.debug("BC Credential Alerter: Failed to send alert(s) to addresses '" + addr + "' through SMTP host '" + smtphost + ": " + e.getMessage());
                throw e;
            }

            if (trace.isDebug())
                trace.debug("BC Credential Alerter: Alerter has collected " + alerts.length + " alert(s).");

            if (trace.isDebug())
                trace.debug("BC Credential Alerter: Alert(s) have been sent to: " + addr + " through smtp server '" + smtphost + "'.");
        } else if (alerts.length > 0) {
            if (trace.isDebug())
                trace.debug("BC Credential Alerter: Credential alert(s) have been collected but no SMTP host is configured to send them to.");
        }
    }

}

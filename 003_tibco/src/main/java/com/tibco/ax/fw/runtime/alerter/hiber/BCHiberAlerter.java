/*
 * Fetches hibernation alerts and relays each one to another component, resending those whose
 * response status is "Error". The constructor builds the hibernator and turns a failure into a
 * configuration error, while evaluateAlerts builds it again if the field is null. publishAlertMsg
 * is static, so it works without an instance. It caps the number of "PartnerSelfService" alerts it
 * sends per call, using a plugin property, or 5 when the plugin is not found.
 */
package com.tibco.ax.fw.runtime.alerter.hiber;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.runtime.hibernation.BCHibernator;
import com.tibco.ax.fw.runtime.hibernation.HiberResponse;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.poller.PollerConfigurationError;
import com.tibco.ax.fw.runtime.transport.interComponent.InterCompCommunicator;
import com.tibco.ax.fw.runtime.transport.interComponent.InterComponentException;
import com.tibco.ax.fw.runtime.transport.interComponent.RelayRequest;
import com.tibco.ax.fw.runtime.transport.interComponent.RelayResponse;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

import java.util.Vector;

public class BCHiberAlerter
{
    private BCHibernator mHib;

    public BCHiberAlerter(IRepository repo, BCTrace trace) throws PollerConfigurationError {
        try {
            mHib = new BCHibernator(trace);
        }
        catch (B2BException e) {
            throw new PollerConfigurationError("Error in creating hibernator: "+e.getMessage());
        }
    }

    /**
     * If the hibernator is null it is created again here. A B2BException from creating it or from
     * fetching alerts is traced, and that cycle publishes nothing.
     */
    public void evaluateAlerts(BCTrace trace) {
        try {
            if (mHib == null)
                mHib = new BCHibernator(trace);
            Vector alerts = mHib.alerts(trace);
            publishAlertMsg(alerts, trace);
        }
        catch (B2BException e) {
            trace.error(e);
        }

    }

    public static void publishAlertMsg(Vector alerts, BCTrace trace) {
        RelayResponse resp = null;
        // Three passes in total: the first sends every alert, and the later two resend only
        // entries queued in resend.
        int maxretry = 3;
        Vector resend = new Vector<HiberResponse>();
        try {
            IPluginInfo ipi = RuntimeBootstrap.sGetInstance().
                    getConfigHandle().getOperationStore().
                    getPluginByName("GS-TCM");
            // When the plugin exists, the property value is cast to Integer, so it must be present
            // and hold an Integer.
            int pssCount = ipi != null ?
                    ((Integer)ipi.getProtocolProperties().
                     getPropertyValue("hibernationPublishCount")).intValue()
                    : 5;
            // The counter is shared by all passes, so resent PartnerSelfService alerts count
            // against the same cap; with a cap of 5, the sixth such alert is skipped in every
            // pass.
            int pssCounter = 1;

            for (int retry = 0; retry < maxretry; retry++) {
                boolean isretry = (retry > 0);

                // A retry pass with nothing left to resend ends the method early.
                if (isretry && resend.size() == 0)
                    return;
                // iterate over a snapshot, since entries are removed from resend while retrying
                Vector pending = isretry? new Vector(resend) : alerts;
                int s = pending.size();
                for (int index = 0; index < s; index++) {
                    HiberResponse hresp = (HiberResponse) pending.get(index);
                    if ("PartnerSelfService".equals(hresp.getProtocolName())) {
                        if (pssCounter > pssCount)
                            continue;
                        pssCounter++;
                    }
                    RelayRequest req = new RelayRequest(hresp,
                            hresp.getProtocolName(), 10.0);
                    resp = InterCompCommunicator.sendInterCompRequest(req,
                            InterCompCommunicator.IC_HIBER_ALERT);
                    // Only first-pass responses with status "Error" are queued. On a retry, any
                    // non-null response removes the entry whatever its status, so an alert reaches
                    // the third pass only if its second-pass response was null.
                    if (resp != null &&
                        "Error".equals(resp.getStatusCode()) && !isretry) {
                        resend.add(hresp);
                    } else {
                        if (resp != null && isretry)
                            resend.remove(hresp);
                    }
                }
            }
        } catch (InterComponentException e) {
            // The exception stops all remaining sends and passes; it is traced and not rethrown.
            trace.error(e);
        }
    }
}

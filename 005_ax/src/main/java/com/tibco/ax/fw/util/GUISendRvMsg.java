package com.tibco.ax.fw.util;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTimer;

/**
 * <p/>A utility class for helping the TIBCO GUI create transactions on the scheduler queue.</p>
 */
public class GUISendRvMsg
{
    /** The RV transport. */
    static TibrvRvdTransport rvdTransport = null;
    
    /** The scheduler prefix. */
    static String schedulerPrefix = null;
    
    /** The start ftp get subject. */
    static String startFtpgetSubject = null;

    /**
     * Initialize the xGUI RV message context.
     *
     * @throws Exception the exception
     */
    private static synchronized void initialize() throws Exception
    {
        // One-time setup under the class lock. rvdTransport doubles as the "initialized" flag, so
        // a failure before it is assigned leaves it null and the next call retries the whole
        // setup.
        if (rvdTransport == null)
        {
            // Initialize our RV context...
            Tibrv.open(2);

            // Initialize static configuration data...
            IRepository config = ConfigurationRepository.dft().open(null);
            IServerInfo sInfo = config.getSystemStore().getServerInfo();

            String service = System.getProperty("bc.gui.service");
            String network = System.getProperty("bc.gui.network");
            String daemonHost = System.getProperty("bc.gui.rvdaemon.host");
            String daemonPort = System.getProperty("bc.gui.rvdaemon.port");

            // Builds the daemon argument: host and port give "host:port" (e.g. "rvhost" and "7500"
            // give "rvhost:7500"), host alone gives "rvhost", and no host gives null so the
            // transport uses its default daemon.
            String daemon = (daemonHost != null && !daemonHost.equals("")) ? (daemonPort != null && !daemonPort
                    .equals("")) ? daemonHost + ":" + daemonPort : daemonHost
                    : null;

            rvdTransport = new TibrvRvdTransport(service, network, daemon);

            // For example, prefix "AX" and installation "inst1" give "AX.inst1". If
            // bc.installationName is unset, Java string concatenation inserts the text "null".
            schedulerPrefix = sInfo.getPrefix() + "."
                    + System.getProperty("bc.installationName");

            // With the prefix above this is "AX.inst1._ftp_get_._dispatch_to_tploop_".
            startFtpgetSubject = schedulerPrefix
                    + "._ftp_get_._dispatch_to_tploop_";
        }
    }

    /**
     * <p>Create a RV msg for the scheduled transaction and send it on the engine scheduler queue.</p>
     * 
     * @param protocol The string representing the protocol name that this scheduled transaction will
     * run against.
     * @param jobID The string representing the job ID.
     * @param cancel Indicates whether we are canceling the scheduled transaction, or submitting it to
     * be scheduled.
     * @throws Exception Thrown when initialize() fails, or if we had a RV send error.
     */
    private static void sendScheduledTransaction(
            String protocol,
            String jobID,
            boolean cancel)
            throws Exception
    {
        // Initialize the context, if needed...
        initialize();

        // The scheduler reads two fields: jobID, and cancel, which is false to submit and true to
        // cancel.
        TibrvMsg msg = new TibrvMsg();
        msg.update("jobID", jobID);
        msg.update("cancel", cancel);

        // Send the scheduling request message...
        String schedulerSubject = schedulerPrefix + "." + protocol + ".scheduler";
        // For example "AX.inst1.<protocol>.scheduler".
        msg.setSendSubject(schedulerSubject);

        // Blocks for up to 5 seconds. The reply, or null on timeout, is not examined.
        rvdTransport.sendRequest(msg, 5.0);
    }

    /**
     * <p>Create a RV msg for the scheduled transaction and send it on the engine scheduler queue.</p>
     * 
     * @param protocol The string representing the protocol name that this scheduled transaction will
     * run against.
     * @param schedule The string representing the schedule ID.
     * 
     * @throws Exception Thrown when initialize() fails, or if we had a RV send error.
     */
    public static void submitScheduledTransaction(
            String protocol,
            String schedule)
            throws Exception
    {

        // Attempt to submit it...
        try
        {

            // The schedule ID travels in the jobID field. Only TibrvException is rewrapped; other
            // failures from initialize() propagate as thrown.
            sendScheduledTransaction(protocol, schedule, false);

        }
        catch (TibrvException e)
        {

            throw new Exception(
                    "Cannot submit queued transaction - failed to send RV msg: "
                            + e.getMessage());
        }

    }

    /**
     * <p>Create a RV msg for the scheduled transaction and send it on the engine scheduler queue.</p>
     * 
     * @param protocol The string representing the protocol name that this scheduled transaction will
     * run against.
     * @param schedule The string representing the schedule ID.
     * @throws Exception Thrown when initialize() fails, or if we had a RV send error.
     */
    public static void cancelScheduledTransaction(
            String protocol,
            String schedule)
            throws Exception
    {

        try
        {

            // Same message as submit, with cancel set to true.
            sendScheduledTransaction(protocol, schedule, true);

        }
        catch (TibrvException e)
        {

            throw new Exception(
                    "Cannot cancel queued transaction - failed to send RV msg: "
                            + e.getMessage());
        }
    }

    /**
     * <p>Create a RV msg for the terminate transaction (job/schedule) and send it on the appropriate
     * engine queue.</p>
     * 
     * @param protocolName The string representing the protocol name that this terminating transaction will
     * run against.
     * @param jobName The string representing the job name.
     * @throws Exception Thrown when initialize() fails, or if we had a RV send error.
     */
    public static boolean terminateTransaction(
            String jobName,
            String protocolName)
            throws Exception
    {
        // A null prefix makes the three-argument overload read bc.im.subjectPrefix. Note that the
        // job name comes before the protocol here.
        return terminateTransaction(null, jobName, protocolName);
    }

    /**
     * <p>Create a RV msg for the terminate transaction (job/schedule) and send it on the appropriate
     * engine queue.</p>
     * 
     * @param imSubjectPrefix The string representing the IM request subject prefix.
     * @param protocolName The string representing the protocol name that this terminating transaction will
     * run against.
     * @param jobName The string representing the job name.
     * 
     * @throws Exception Thrown when initialize() fails, or if we had a RV send error.
     */
    public static boolean terminateTransaction(
            String imSubjectPrefix,
            String jobName,
            String protocolName)
            throws Exception
    {
        if (imSubjectPrefix == null)
        {
            imSubjectPrefix = System.getProperty("bc.im.subjectPrefix");
        }

        // Checked before the try block, so this exception reaches the caller without the "could
        // not send RV msg" wrapper.
        if (imSubjectPrefix == null)
        {
            throw new Exception(
                    "Cannot terminate job: missing IM subject prefix property.");
        }

        // Build the kill command...
        String command = "Kill " + jobName;

        // Build the request subject...
        String terminateSubject = imSubjectPrefix + "Engine.Request.all";

        // Declared outside the try so the finally block can release them.
        TibrvListener listener = null;
        TibrvQueue queue = null;

        try
        {
            // Initialize the context, if needed...
            initialize();

            // Initialize our listener confirmer callback...
            GUISendRvMsgConfirmer confirmer = new GUISendRvMsgConfirmer();

            // Create ourself a private queue...
            queue = new TibrvQueue();

            // Create our temporary reply inbox...
            String replySubject = rvdTransport.createInbox();

            // Create our callback listener for responses...
            listener = new TibrvListener(queue, confirmer, rvdTransport,
                    replySubject, null);

            // Build the TIBCO Rendezvous message...
            TibrvMsg msg = new TibrvMsg();
            // Replies come back on the private inbox, and only this call's listener and timer are
            // on the queue, so dispatch() runs no other callbacks.
            msg.setSendSubject(terminateSubject);
            msg.setReplySubject(replySubject);
            msg.update("value", command);
            msg.update("standardID", protocolName);

            //
            // Send the request and then wait for up to a time-out period for
            // a response on our temporary inbox. We will initialize a timer
            // with a call-back to our confirmer.
            //

            // Send it...
            rvdTransport.send(msg);

            // The timer's first firing ends the wait. A reply does not clear waiting, so this call
            // always waits about 5 seconds.
            new TibrvTimer(queue, confirmer, 5.0, null);

            // Wait...
            while (confirmer.waiting)
            {
                // Blocks until the next reply or timer event and runs its callback on this thread.
                queue.dispatch();
            }

            // True only if at least one reply arrived before the timer fired.
            return confirmer.msgSent;
        }
        catch (Exception e)
        {
            // Every failure inside the try is rewrapped, and only its message is kept.
            throw new Exception(
                    "Cannot terminate job - could not send RV msg: "
                            + e.getMessage());
        }
        finally
        {
            // Tidy up...
            try
            {
                // If initialize() failed, queue and listener are still null. Each destroy has its
                // own try, so one failure does not stop the other.
                queue.destroy();
            }
            catch (Exception ignore)
            {

                // Ignore...
            }

            try
            {
                listener.destroy();
            }
            catch (Exception ignore)
            {

                // Ignore...
            }
        }
    }

    /**
     * <p>Start a FTP get polling process on the server.</p>
     * 
     * @param tp The Trading Partners name.
     * @param protocol The protocol name.
     * 
     * @throws Exception Thrown when initialize() fails, or if we had a RV send error.
     */
    public static void startFtpgetProcess(String tp, String protocol)
            throws Exception
    {
        try
        {
            // Initialize the context, if needed...
            initialize();

            // Build the TIBCO Rendezvous message...
            TibrvMsg msg = new TibrvMsg();
            msg.update("tp", tp);
            msg.update("protocol", protocol);
            // Unlike the scheduler subject, this one does not depend on the protocol.
            msg.setSendSubject(startFtpgetSubject);

            // Send the request and then wait for up to
            // 5 seconds for a response...
            rvdTransport.sendRequest(msg, 5.0);

        }
        catch (Exception e)
        {
            // The tp and protocol values are included so the failing request can be identified.
            throw new Exception("Cannot start FTP-GET process for tp=" + tp
                    + ", protocol=" + protocol + ": " + e.getMessage());
        }
    }
}

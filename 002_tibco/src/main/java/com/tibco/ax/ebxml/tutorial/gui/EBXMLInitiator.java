/*
 * Runs a Swing client that sends ebXML requests over Rendezvous and shows what comes back. main
 * builds the object from the command-line arguments, then createGUI builds and shows the pane.
 * Each received message goes to onMsg, which sorts it by listener subject into delivery
 * advisories, error messages or responses. Those handlers write into the pane's tree and text
 * panes through the shared m_ip field, and may save responses to files. Messages that arrive
 * before createGUI has set m_ip are only printed to stderr.
 */
package com.tibco.ax.ebxml.tutorial.gui;

import com.tibco.ax.ebxml.tutorial.EBXmlInitiatorWrapper;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.io.IOException;

import javax.naming.NameNotFoundException;
import javax.swing.tree.TreePath;

// Contains method implementation to deal with Rendezvous interface
public class EBXMLInitiator extends EBXmlInitiatorWrapper {

    /**
     * Operation id that setRequestField matches in order to put the referenced message id into the
     * request field instead of the base class's content.
     */
    public static String OPID_STATUS_REQ =
            "ebxml.org/MessageService/2.0/StatusRequest";

    /**
     * Both suffixes are passed to initBaseData in init_ext, together with the config.
     */
    private static final String CMNAME_SUFFIX = "_EBINITGUI";
    private static final String LEDGER_SUFFIX = "_EBINITGUI.ldg";

    /**
     * Stays null until createGUI runs; onMsg checks it before any handler uses the pane.
     */
    private EBXMLInitiatorPane m_ip = null;

    /**
     * Any Exception or Error thrown while building or showing the GUI is printed, and main then
     * returns.
     */
    public static void main(String args[]) {
        try {
            EBXMLInitiator initiator = new EBXMLInitiator(args);
            initiator.createGUI();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        catch (Error err) {
            err.printStackTrace();
        }
    }

    public EBXMLInitiator(String args[]) {
        super(args);
        // This flag is later passed to saveData when onResponse saves a response.
        m_bStdOut = false;
    }

    public void createGUI() {
        // constructing initiator pane
        m_ip = new EBXMLInitiatorPane(m_cfg, this);
        if (m_ip != null) {
            // pack sizes the window to its contents before it is shown.
            m_ip.pack();
            m_ip.setVisible(true);
        }
    }

    // implementation of Rendezvous callback. called when Rendezvous message
    // is received
    public void onMsg(TibrvListener listener, TibrvMsg inmsg) {
        // This is the listener's own subject, so a wildcard listener yields its pattern, which is
        // why the exact comparison with the advisory pattern below can match.
        String subj = listener.getSubject();
        if (m_bDebug) {
            System.out.println("\nReceived message on : " + subj);
            System.out.println("***********************************");
            System.out.println(inmsg.toString());
            System.out.flush();
        }
        // Without a pane the message is dumped to stderr and dropped.
        if (null==m_ip) {
           System.err.println("Warning: GUI pane not initialized yet - can't populate GUI");
           System.err.println("Received on "+subj+":");
           System.err.println(inmsg.toString());
           return;
        }
        try {
            // extracting suffix from the subject
            int ndx1 = subj.lastIndexOf(".");
            // advisory messages arrive on the RVCM delivery advisory subject
            if (subj.equals("_RV.INFO.RVCM.DELIVERY.>")) {
                // Delivery advisories are handled apart from the suffix logic.
                onAdvisory(inmsg);
            }
            // if it is 'error' message then its subject will be equal to <m_szErrSubj>
            else if (subj.equals(m_szErrSubj)) {
                // suffix is action value !
                String szSuffix = subj.substring(ndx1 + 1, subj.length());
                // The suffix is the text after the last dot, e.g. "A.B.ERR" gives "ERR".
                onErrMsg(inmsg, szSuffix);
            }
            // if not ..we've got response in the 'response' subject; its suffix will look like this :
            // <req. subject>.<actionValue>
            else {
                // Takes the last two dot-separated parts, e.g. "X.INITIATOR.RESPONSE" gives
                // "INITIATOR.RESPONSE". With one dot ndx2 is -1, and the whole subject is used.
                int ndx2 = subj.lastIndexOf(".", ndx1 - 1);
                String szSuffix = subj.substring(ndx2 + 1, subj.length());
                onResponse(inmsg, szSuffix);
            }
        }
        catch (Exception e) {
            // Handler failures are logged here rather than thrown back into the Rendezvous
            // callback.
            System.err.println("Exception in onMsg: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fullfil send request.
     *
     * @throws IOException
     */
    public void send() throws IOException {
        // Delegates to the base class send.
        sendMsg();
    }

    public void setStatusReqRefToMsgID(String val) {
        // Kept for setRequestField, which copies it into status requests.
        m_statusReqRefToMsgId = val;
    }

    protected String getPayloadFullPath(String szOpId) throws NameNotFoundException {
        // Lookup goes through the config bean, which throws NameNotFoundException for unknown ids.
        return m_cfg.getPayloadFullPath(szOpId);
    }

    /*
     * Initialize GUIInitiator only method. 
     */

    protected void init_ext() throws Exception {
        // initializing config bean
        m_cfg = initCfg(true);
        // initializing base data members
        initBaseData(m_cfg, CMNAME_SUFFIX, LEDGER_SUFFIX);
    }

    protected void initRV_ext() throws TibrvException {
       // Base listeners are created first, then one more on the request subject, with this object
       // as callback.
       super.initRV_ext();
       TibrvListener reqListener = null;
       // The listener is bound to the default queue, and the reference is not stored.
       reqListener = new TibrvListener(Tibrv.defaultQueue(), this, m_rvdTransport, m_szReqSubj, null);
       System.out.println("Listening on request subject:  " + m_szReqSubj);
    }

    protected void setRequestField(String szOpId, TibrvMsg msg) throws TibrvException, java.io.IOException {
        // status request carries the referenced message id
        if (szOpId.equals(EBXMLInitiator.OPID_STATUS_REQ)) { // "Status Request"
            // update adds the "request" field or replaces its value.
            msg.update("request", m_statusReqRefToMsgId);
        }
        else {
            super.setRequestField(szOpId, msg);
        }
    }

    /**
     * Picks the field that keys the tree entry: "closure" if present, else "trackingID", else
     * null. A null message also gives null.
     */
    private String getKeyFieldName(TibrvMsg data) throws TibrvException {
        if (data == null) {
            return null;
        }
        if (data.get("closure") != null) {
            return "closure";
        }
        if (data.get("trackingID") != null) {
            return "trackingID";
        }
        return null;
    }

    // handling Advisory messages
    private void onAdvisory(TibrvMsg msg) throws TibrvException {
        // Extracting message field. In our case we need field with the name "ADV_NAME"
        if (m_bProfiling) {
            // In profiling mode advisories are only printed and skip the GUI.
            System.err.println("Advisory Message:" + msg.toString());
            return;
        }

        // The whole advisory is shown before any field is parsed.
        EBXMLGUIBase.write(msg, 0, m_ip.getAdvPane(), true);

        TibrvMsgField field = null;
        try {
            // Fetches the "ADV_NAME" field, passing 0 as the field id.
            field = msg.getField("ADV_NAME", 0);
        }
        catch (TibrvException e) {
            m_ip.getAdvPane().append("Exception occurred while getting \"ADV_NAME\" field from msg");
            e.printStackTrace();
            return;
        }

        if (field == null) {
            return;
        }

        // Only names starting with "DELIVERY", such as "DELIVERY.CONFIRM", are taken as
        // confirmations.
        String szAdvName = String.valueOf(field.data);
        // checking whether this is advisory for the confirm message
        if (szAdvName != null && szAdvName.startsWith("DELIVERY")) {
            // synchronizing access to the LockSeqNo object
            synchronized (m_LockSeqNo) {
                // the "seqno" field identifies the confirmed message
                try {
                    // The seqno is read while holding m_LockSeqNo, which other code holding the
                    // same lock is kept out of.
                    long seqno = msg.getAsLong("seqno", 0);
                    m_ip.getAdvPane().append("Confirmed message with seqno = " + seqno);
                }
                catch (TibrvException e) {
                    m_ip.getAdvPane().append("Exception occurred while getting \"seqno\" field from DELIVERY.CONFIRM advisory message:");
                    e.printStackTrace();
                }
            }
        }
    }

    // handling error messages from the dispatcher (error subject)
    private void onErrMsg(TibrvMsg msg, String szSubj) throws TibrvException {
        // The payload is a nested message under "^data^"; without it nothing is shown.
        TibrvMsg data = (TibrvMsg) msg.get("^data^");
        if (data == null) {
            System.err.println("Received message did not contain ^data^");
            System.err.println(msg);
            return;
        }

        // Profiling mode prints the payload and skips the GUI.
        if (m_bProfiling) {
            System.err.println("Error Message:" + data.toString());
            return;
        }

        String szKey = getKeyFieldName(data);
        // The tree entry is keyed by getKeyFieldName and labelled with the suffix; when
        // addIntoTree returns null, the payload is written to the error pane instead.
        TreePath tp = m_ip.addIntoTree(data, szKey, szSubj, (String) data.get("closure"));
        if (tp == null) {
            EBXMLGUIBase.write(data, 0, m_ip.getErrPane(), true);
        }
    }

    // handling success responses in the "response" subject
    private void onResponse(TibrvMsg msg, String szSubj) throws TibrvException {
        // extracting data field from the message
        TibrvMsg data = (TibrvMsg) msg.get("^data^");
        if (data == null) {
            System.err.println("Received message did not contain ^data^");
            System.err.println(msg);
            return;
        }

        String szKey = getKeyFieldName(data);
        // Every response enters the tree, whatever its subject suffix.
        m_ip.addIntoTree(data, szKey, szSubj, (String) data.get("closure"));

        // if not equal --> wrong subject
        if (szSubj.indexOf("INITIATOR.RESPONSE") < 0) {
            // Only subjects containing "INITIATOR.RESPONSE" go on to auto-save.
            return;
        }

        // saving data into file if such option is set
        if (m_bAutoSave) {
            // The transaction name, with spaces stripped by stripSpaces, labels the saved file.
            String opName = stripSpaces((String) data.get("transactionName"));
            saveData(data, opName, m_outputDir, "response", getEncoding(), m_bStdOut);
        }
    }

    /**
     * Prints the accepted options with the current default values, then ends the process.
     */
    private void usage() {
        System.out.println("Usage: java " + this.getClass().getName() + " [arguments]");
        System.out.println("  where [arguments] is one of the following:");
        System.out.println("      [-service <service>]");
        System.out.println("      [-network <network>]");
        System.out.println("      [-daemon <daemon>]");
        System.out.println("      <-config file> (config file)");
        System.out.println("      <-bchome dir> (BC_HOME directory)");
        System.out.println("      <-instance name> (BC instance name)");
        System.out.println("      <-repourl url> (BC Repository URL)");
        System.out.println("      [-cmname <cmname>] (Application RVCM name)");
        System.out.println("      [-ledgerfile <filename>]");
        System.out.println("      [-encoding <encoding>] (Encoding of the data files ex. UTF-8)");
        System.out.println("  default values are:");
        System.out.println("      service    = " + m_szService);
        System.out.println("      network    = " + m_szNetwork);
        System.out.println("      daemon     = " + m_szDaemon);
        System.out.println("      ledgerfile = " + m_szLedgerFile);
        System.out.println("      encoding   = " + getEncoding());
        // Exit status 1 ends the JVM, GUI included.
        System.exit(1);
    }

    /**
     * Set through setStatusReqRefToMsgID and read when a status request is built; null until then.
     */
    private String m_statusReqRefToMsgId = null;
}

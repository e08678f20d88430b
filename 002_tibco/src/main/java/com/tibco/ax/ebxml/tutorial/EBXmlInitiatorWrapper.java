package com.tibco.ax.ebxml.tutorial;

import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvCmMsg;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;
import com.tibco.tibrv.TibrvTimer;
import com.tibco.tibrv.TibrvTimerCallback;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NameNotFoundException;

import org.apache.commons.lang.StringUtils;

/**
 * Sender class to demonstrate ebXML Adapter (EBM) via a sample transfer of
 * documents.
 */
public class EBXmlInitiatorWrapper extends EBXMLTutorialBase implements TibrvTimerCallback {

	/**
	 * Default constructor.
	 * 
	 * @param args
	 *            String array that holds argument values.
	 */
	public EBXmlInitiatorWrapper(String args[]) {
		super(args);
	}

	/**
	 * Rendezvous callback function (from TibrvListener interface) to process
	 * messages that were received on the subscribed subject.
	 * <P>
	 * Subscribes to receive acknowledgment messages from ebXML adapter on
	 * subject m_szAckSubj and responses from the adapter on m_szRspSubj
	 * received from the backend.
	 * 
	 * @param listener
	 *            The object representing the subscriber.
	 * @param inmsg
	 *            The message object that was received for subscribed subject
	 *            (i.e., either an acknowledgment message or the response
	 *            message that corresponds to the request message).
	 */
	public void onMsg(TibrvListener listener, TibrvMsg inmsg) {
		long seqno = 0;
		TibrvMsgField field = null;
		String szAdvName, subj;

		subj = listener.getSubject();
		// Listener subjects are compared as subscribed, so this wildcard matches the confirm
		// listener itself rather than a concrete advisory subject.
		if (subj.equals("_RV.INFO.RVCM.DELIVERY.>")) {
			if (m_bDebug && m_bStdOut) {
				System.out.println("\nReceived message on : " + subj);
				System.out.println("***********************************");
				System.out.println(inmsg.toString());
				System.out.flush();
			}

			try {
				field = inmsg.getField("ADV_NAME", 0);
			} catch (TibrvException te) {
				System.err.println("Exception occurred while getting \"ADV_NAME\" field from msg");
				te.printStackTrace();
				System.exit(1);
			}
			if (field == null)
				return;

			if (field.data instanceof String) {
				szAdvName = (String) field.data;
				// for advisory message of delivery.confirm
				if (szAdvName.startsWith("DELIVERY")) {
					// Same lock as the CM send in sendMsg, so a confirmation is never logged while
					// a send and its sequence read are in progress.
					synchronized (m_LockSeqNo) {
						try {
							seqno = inmsg.getAsLong("seqno", 0);
							if (m_bStdOut) {
								System.out.println("    Received confirmation of message with seqno = " + seqno);
							}
						} catch (com.tibco.tibrv.TibrvException te) {
							System.err.println(
									"Exception occurred while getting \"seqno\" field from DELIVERY.CONFIRM advisory message:");
							te.printStackTrace();
							System.exit(1);
						}
					}
				}
			}
		} else if (subj.equals(m_szAckSubj)) {
			if (m_bStdOut) {
				System.out.println("\nReceived message on : " + subj);
				try {
					TibrvMsg data = (TibrvMsg) inmsg.get("^data^");
					printMsg(data, new String[] { "trackingID", "conversationID",
							"messageID", "tpName", "organization", "businessProcess",
							"businessProcessVersion", "transactionName", "closure" });
				} catch (TibrvException ex) {
				}
			}
		} else {
			try {
				TibrvMsg data = (TibrvMsg) inmsg.get("^data^");
				if (m_bStdOut) {
					System.out.println("\nReceived message on : " + subj);
					System.out.println("Reply received:");
					printMsg(data, new String[] { "trackingID",
							"conversationID", "messageID", "organization",
							"businessProcess", "businessProcessVersion",
							"transactionName", "statusCode", "statusMsg",
							"response", "closure" });
				}

				String opName = stripSpaces((String) data
						.get("transactionName"));
				saveData(data, opName, m_outputDir, "response", getEncoding(), m_bStdOut);
				Object closure = data.get("closure");
				if (closure != null) {
					String szClosure = (String) closure;
					if (m_setClosure != null) {
						// Each closure is removed once; a second response carrying the same
						// closure, or an unknown one, only prints this warning.
						if (!m_setClosure.remove(szClosure)) {
							System.err.println("Warning: received closure " + szClosure
									+ " but it does not exist previously");
						}
					}
					// The exit timer starts only when every closure sent has been answered and no
					// multi-send loop is running; during sendMulti the set may empty between sends
					// without ending the process.
					if (m_setClosure != null
							&& m_setClosure.isEmpty()
							&& !m_bMultiSend) {
						// onTimer destroys this timer and exits with status 0 two seconds after
						// the last expected response.
						m_timer = new TibrvTimer(Tibrv.defaultQueue(), this, 2.0, null);
					} else if (m_bStdOut && !m_bMultiSend) {
						System.out.println("Still waiting for response on closure of: "
								+ m_setClosure);
					}
				}
			} catch (Exception ex) {
				System.err.println("Exception in onMsg: ");
				ex.printStackTrace();
				System.exit(1);
			}
		}
	}

	/**
	 * Rendezvous callback function (from TibrvTimerCallback interface) to
	 * receive a timer event.
	 */
	public void onTimer(TibrvTimer timer) {
		timer.destroy();
		if (m_bStdOut)
			System.out.println("Received response(s) to message(s) sent - exiting\n");
		System.exit(0);
	}

	/* exits the program once all expected responses have arrived */
	protected TibrvTimer m_timer = null;

	/* sequence number of the last CM message sent, guarded by m_LockSeqNo */
	protected long m_nLastSeqNo = 0L;
	protected Object m_LockSeqNo = new Object();

	public void send() throws IOException {
		if (m_cfg == null) {
			sendSingle();
		} else {
			sendMulti();
		}
	}

	public void setOpId(String szVal) {
		m_szOpId = szVal;
	}

	public void setTrackingId(String szVal) {
		m_szTrackId = szVal;
	}

	public void setTPName(String szVal) {
		m_szTPName = szVal;
	}

	public void setHostDomain(String szVal) {
		m_szHostDomain = szVal;
	}

	public void setHostID(String szVal) {
		m_szHostID = szVal;
	}

	public void setPayload(String szVal) {
		m_szPayload = szVal;
	}

	protected String m_szTPName;
	protected String m_szHostDomain;
	protected String m_szHostID;
	protected String m_szOpId;
	protected String m_szPayload;

	/* for generating msg closure */
	protected String m_szTrackId;

	/* -------- Request Properties ---------------------------- */
	private String m_szOrg = null;
	private String m_szBP = null;
	private String m_szBPVers = null;
	private String m_szTxName = null;
	private String m_szClosure = null;

	/* ------------------------------------------------------- */
	/* for supporting multi-send */
	/* one-to-one mapping between the assigned and the actual filenames */
	private Hashtable m_hTable;

	/* for tracking closures sent -> responses recvd */
	private Set m_setClosure;
	private boolean m_bMultiSend = false;

	protected static final String BC_REQSUBJ = "bc.requestFromPPSubject";
	protected static final String BC_RSPSUBJ = "bc.responseToPPSubject";

	private static final String CMNAME_SUFFIX = "_EBSEND";
	private static final String LEDGER_SUFFIX = "_EBSEND.ldg";

	/**
	 * Contains a list of operation names and the corresponding filename
	 * containing the associated XML document. Odd elements are operation
	 * names and the even elements are filenames; the list ends with null.
	 ***/
	private static final String m_szOpNamePairs[] = {
			"cxml.org/PunchOut/1.2/PunchOutSetupRequest",
			"PunchOutSetupRequest.xml",
			"ebxml.org/MessageService/2.0/StatusRequest",
			"StatusRequest.txt", null };

	/**
	 * Helper method that prepares a request message used to send to ebXML
	 * Adapter.
	 * <P>
	 * This message is the composition of fields required for publishing and the
	 * data. It includes fields like trackingID, organization, businessProcess,
	 * businessProcessVersion, transactionName, standardID, timeToLive, sequenced,
	 * closure and the payload/data in request field.
	 * 
	 * @throws TibrvException
	 *             if error occurs trying to prepare the message.
	 * @throws IOException
	 */
	protected TibrvMsg prepMsg() throws TibrvException, IOException {
		Vector op;
		op = parseOperationId(m_szOpId);

		// StringTokenizer drops empty tokens and the fifth and later tokens are ignored, e.g.
		// "cxml.org/PunchOut/1.2/PunchOutSetupRequest" gives organization cxml.org, process
		// PunchOut, version 1.2, transaction PunchOutSetupRequest.
		if (op.size() < 4) {
			// Invalid supplied operation
			System.err.println("Invalid operation: " + m_szOpId);
			// An operation with fewer than four segments ends the program with status 0.
			System.exit(0);
		} else {
			m_szOrg = (String) op.get(0);
			m_szBP = (String) op.get(1);
			m_szBPVers = (String) op.get(2);
			m_szTxName = (String) op.get(3);
		}

		// use the tracking id as the message closure
		String szTrackID = getTrackID();
		TibrvMsg msg = new TibrvMsg();
		msg.add("^class^", "InitiatorRequest");
		msg.add("^idx^", 1);
		msg.add("standardID", "ebXML");
		// non-mandatory fields
		if (StringUtils.isNotBlank(m_szHostDomain))
			msg.add("hostDomain", m_szHostDomain);
		if (StringUtils.isNotBlank(m_szHostID))
			msg.add("hostID", m_szHostID);

		msg.add("organization", m_szOrg);
		msg.add("businessProcess", m_szBP);
		msg.add("businessProcessVersion", m_szBPVers);
		msg.add("transactionName", m_szTxName);
		msg.add("trackingID", szTrackID);
		msg.add("dupElimination", m_bDupElimination);
		msg.add("ackRequested", m_bAckRequested);
		msg.add("ackSignatureRequested", m_bAckSignatureRequested);
		if (m_nTTL > 0)
			msg.add("timeToLive", m_nTTL);
		if (m_bSequenced)
			msg.add("sequenced", m_bSequenced);

		// re-transmit scenario
		if (EBXMLUtil.hasValue(m_szMsgID))
			msg.add("messageID", m_szMsgID);
		if (EBXMLUtil.hasValue(m_szCnvID))
			msg.add("conversationID", m_szCnvID);

		/* unique key to track/process the loopback msg */
		m_szClosure = szTrackID;

		if (m_bStdOut) {
			System.out.println("    Request operation: " + m_szOpId);
			System.out.println("    Organization: " + m_szOrg);
			System.out.println("    Business Process: " + m_szBP + " (version:"
					+ m_szBPVers + ")");
			System.out.println("    Transaction: " + m_szTxName);
		}
		setRequestField(m_szOpId, msg);

		// TP Name
		msg.update("tpName", m_szTPName);
		msg.update("closure", m_szClosure);
		// add attachments
		addAttachments(getAttachments(),msg);

		// The request fields go inside the returned message under ^data^; the caller sends this
		// outer message.
		TibrvMsg sdkMsg = createMsgPrefix();
		sdkMsg.setSendSubject(m_szReqSubj);
		sdkMsg.add("^data^", msg);
		msg.setSendSubject(m_szReqSubj);

		return sdkMsg;
	}

	protected void setRequestField(String szOpId, TibrvMsg msg) throws TibrvException, IOException {
		try{
			setFieldWithFileData(getPayloadFullPath(szOpId), "request", getEncoding(), msg);
		}catch(NameNotFoundException ex){
			// Callers see an unknown operation as an IOException with the same message.
			throw new IOException(ex.getMessage());
		}
	}

	protected String getPayloadFullPath(String szOpId) throws NameNotFoundException {
		/* look up the payload file of the operation */
		String szPayloadFile = (String) m_hTable.get(szOpId);
		// An operation absent from the table fails here instead of sending an empty request.
		if (szPayloadFile == null) {
			throw new NameNotFoundException("Unknown operation: '"
					+ szOpId + "'");
		}
		if (m_bDebug) {
			System.out.println("Payload file=" + szPayloadFile);
		}
		return szPayloadFile;
	}
	
	/**
	 * Initializes the hashtable of operation names and the corresponding XML
	 * documents from the supplied operation and the pre-defined list.
	 * 
	 * @param szDir
	 *            Full path to the directory that holds the XML files.
	 * @return The hashtable keyed by operation name. Each value is the full
	 *         path of the corresponding file, or blank if there is none.
	 */
	protected Hashtable initHashTable(String szDir) {
		Hashtable ht = new Hashtable();
		try {
			if (m_bDebug)
				System.out.println("\nSupported Request Operations:");

			// check and add the new op
			String key = m_szOpId;
			String val = m_szPayload;
			// Only an operation absent from the built-in list is added here; a listed one gets its
			// path from the loop below.
			if (existOpid(key)) {
				if (StringUtils.isNotBlank(m_szOpId)
						&& StringUtils.isNotBlank(m_szPayload)) {
					ht.put(key, szDir + File.separator + val);
				} else if (StringUtils.isBlank(m_szOpId)) {
					System.out.println("operation_id is blank, will use 'cxml.org/PunchOut/1.2/PunchOutSetupRequest'");
				} else {
					// A non-blank operation with a blank payload is stored with an empty path.
					ht.put(key, "");
				}
			}

			// var initialization
			int i;
			String file;
			// Entries at even index i are operation names and i+1 their files; the loop steps by
			// two and stops at the null in an even slot, so the array must keep even length plus
			// the terminator.
			for (i = 0; m_szOpNamePairs[i] != null; i += 2) {
				file = "[None]";
				if (!m_szOpNamePairs[i + 1].equals("")) {
					file = m_szOpNamePairs[i + 1];
					ht.put(m_szOpNamePairs[i], szDir + File.separator
							+ file);
				} else {
					ht.put(m_szOpNamePairs[i], "");
				}

				if (m_bDebug) {
					System.out.println("   Request: '" + m_szOpNamePairs[i]
							+ "' ");
					System.out.println("      Document: '" + file + "' ");
				}
			}

		} catch (Exception ex) {
			System.err.println("Problem creating hashtable: "
					+ ex.getClass().getName() + " - " + ex.getMessage());
			System.exit(1);
		}

		return ht;
	}

	protected void init_ext() throws Exception{
        /* Initialize the hash table by using directory parameter */
		m_hTable = initHashTable(m_szDataDir);

		if (m_cfgFile != null) {
			m_cfg = initCfg(true);
			initBaseData(m_cfg, CMNAME_SUFFIX, LEDGER_SUFFIX);
			// With a config file the table built from the data directory is replaced by one built
			// from the configuration.
			m_hTable = initHashTable(m_cfg);
		}else{
			m_hTable = initHashTable(m_szDataDir);

			/* derive the ledger filename if not supplied */		
	        if (m_szLedgerFile == null) {
	        	// For example, instance name INST gives ledger file INST_EBSEND.ldg.
	        	m_szLedgerFile = m_szInstName+LEDGER_SUFFIX;
	        }
		}

		// for capturing the closures of the messages sent
		m_setClosure = new HashSet();
	}

	protected void initRV_ext() throws TibrvException {
		TibrvCmListener cmListener = null;
		TibrvListener confirmListener = null;
		TibrvListener ackListener = null;

		// Delivery advisories and acks arrive on the plain rvd transport; only responses use the
		// CM listener.
		confirmListener = new TibrvListener(
				Tibrv.defaultQueue(), this,
				m_rvdTransport, "_RV.INFO.RVCM.DELIVERY.>", null);

		cmListener = new TibrvCmListener(Tibrv.defaultQueue(), this,
				/* this ptr */m_cmTransport, m_szRspSubj, null);
		System.out.println("Listening on response subject: " + m_szRspSubj);

		ackListener = new TibrvListener(Tibrv.defaultQueue(), this,
				m_rvdTransport, m_szAckSubj, null);
		System.out.println("Listening for ack on subject:  " + m_szAckSubj);

		/* Preregister the BC CM name on the response subject */
		if (m_szBCCMName != null) {            
			// Pre-registers m_szBCCMName as an expected CM listener on the response subject;
			// skipped when no name is set.
			m_cmTransport.addListener(m_szBCCMName, m_szRspSubj);
			System.out.println("Preregistering BC CM session:  " + m_szBCCMName + " on subject: " + m_szRspSubj);		    
		}        
	}
	
	/**
	 * Assembles the request and response subjects based on the prefix and
	 * instance name values. Prefix and instance name values are prepended to
	 * all subjects used for publishing and subscribing to rendezvous.
	 * 
	 * @param szPrefix
	 *            (prefix) Generic prefix for all subjects used for calls to
	 *            rendezvous.
	 * @param szInstName
	 *            (serverName) The actual name of the ebXML business component.
	 * @throws Exception
	 *             if values for prefix, request subject or response subject
	 *             are missing.
	 */
	protected void readPropFiles_ext(String szPrefix, String szInstName)
			throws Exception {
		String szReqSubj = "INITIATOR.REQUEST";
		String szRspSubj = "INITIATOR.RESPONSE";

		if (szPrefix == null || szReqSubj == null || szRspSubj == null)
			throw new Exception(
					"Missing configuration values of bc.prefix or bc.requestFromPPSubject or bc.responseToPPSubject");

		// For example, prefix AX and instance BC1 give AX.BC1.ebXML.INITIATOR.REQUEST; the
		// response and ack subjects differ only in the last part.
		m_szReqSubj = szPrefix + "." + szInstName + "." + "ebXML"
				+ "." + szReqSubj;
		m_szRspSubj = szPrefix + "." + szInstName + "." + "ebXML"
				+ "." + szRspSubj;
		m_szAckSubj = szPrefix + "." + szInstName + "." + "ebXML"
				+ "." + "INITIATOR.ACK";
	}

	private String getOpName(String opId) {
		int nPosn = opId.lastIndexOf("/");
		if (nPosn < 0)
			return opId;

		// Returns the text after the last "/", e.g. "PunchOutSetupRequest"; an id without "/" is
		// returned whole.
		return opId.substring(nPosn + 1, opId.length());
	}

	private String getTrackID() {
		if (m_szTrackId == null)
			return "123456789";	// default tracking id

		return m_szTrackId;
	}

	/**
	 * Parse against XXX/YYY/ZZZ/TTT operationID format
	 */
	private Vector parseOperationId(String opId) {
		Vector retArr = new Vector();
		StringTokenizer st = new StringTokenizer(opId, "/");
		while (st.hasMoreTokens()) {
			retArr.add(st.nextToken());
		}

		return retArr;
	}

	/**
	 * Prepares and publishes the request message.
	 * 
	 * @return true if the message was sent, false otherwise.
	 * @throws IOException
	 *             if error occurs trying to read the data file.
	 */
	protected boolean sendMsg() throws IOException {
		try {
			TibrvMsg msg = prepMsg();
			if (msg == null) {
				return false;
			}

			/*
			 * the msg timeout (in sec) to reconstruct a complete CM msg
			 * specifying 0 used the transport/service timeout;
			 * specifying -1 means the msg will wait indefinitely;
			 * unspecified means no timeout
			 */
			TibrvCmMsg.setTimeLimit(msg, 0);

			if (m_bStdOut) {
				System.out.println("    Publishing '" + getOpName(m_szOpId)
						+ "'" + " message on subject " + m_szReqSubj);
				if (m_bDebug) {
					System.out.println("\n***********************************");
					System.out.println(msg);
				}
				System.out.flush();
			}

			if (m_bCMDelivery) {
				// The sequence number is read inside the lock right after the CM send, so it
				// belongs to this message.
				synchronized (m_LockSeqNo) {
					m_cmTransport.send(msg);
					m_nLastSeqNo = TibrvCmMsg.getSequence(msg);
					if (m_bStdOut)
						System.out
								.println("    Last sequence number sent = " + m_nLastSeqNo);
				}
			} else {
				m_rvdTransport.send(msg);
			}

			// Only a message that reached a send call is added for tracking; a TibrvException
			// returns false before this point.
			if (m_setClosure != null)
				m_setClosure.add(m_szClosure);

			return true;
		} catch (TibrvException tve) {
			tve.printStackTrace();
			return false;
		}
	}

	/**
	 * Publishes a number of messages or requests for each order in the
	 * hashtable. Number of messages is determined by the specified iterations
	 * (refer to the configuration).
	 * 
	 * @throws IOException
	 *             if error occurs trying to read the data file.
	 */
	protected void sendMulti() throws IOException {
		int nIter = m_cfg.getIterations();
		int nDelay = m_cfg.getDelay();
		m_szTPName = m_cfg.getDefaultTPName();
		System.out.println("Publishing " + nIter + " iterations with "
				+ nDelay + " msec delay in between to " + m_szTPName);

		// The tracking id grows by one per message across all iterations, e.g. prefix "T", start
		// 100, two operations and two iterations give T100 to T103.
		int i, nTrackID = m_cfg.getTrackingId();
		String szTrackPrefix = m_cfg.getTrackPrefix();
		// Keeps onMsg from starting the exit timer until all iterations are published.
		m_bMultiSend = true; /* special flag */
		for (i = 0; i < nIter; i++) {
			System.out.println("\nIteration: " + (i + 1));

			// Hashtable key order is unspecified, so operations may be sent in any order within an
			// iteration.
			Enumeration enumera = m_hTable.keys();
			while (enumera.hasMoreElements()) {
				m_szOpId = (String) enumera.nextElement();
				setTrackingId(szTrackPrefix + nTrackID);
				setAttachments(m_cfg.getAttachments(m_szOpId));
				sendMsg();
				// The delay follows every operation except those of the last iteration.
				if (nDelay > 0 && i + 1 < nIter) {
					try {
						System.out.println("    Delaying: " + nDelay);
						Thread.sleep(nDelay);
					} catch (InterruptedException e) {
						System.err.println("Publishing interruped at run "
								+ (i + 1) + " after operation " + m_szOpId + " (trackID: "
								+ nTrackID + ")\n" + e.getMessage());
						System.exit(1);
					}
				}

				// ready for next round
				nTrackID++;
			}
		}
		System.out.println("Publication completed.");
		m_bMultiSend = false;

		if (m_bCMDelivery) {
			try {
				// Blocks on the dispatcher so CM responses keep arriving; the process then ends
				// through onTimer.
				m_disp.join();
			} catch (java.lang.InterruptedException ie) {
			}
		}
	}

	protected void sendSingle() throws IOException {
		/* send once */
		sendMsg();

		if (m_bCMDelivery) {
			try {
				m_disp.join();
			} catch (java.lang.InterruptedException ie) {
			}
		}
	}

	/**
	 * Instruct user on command line arguments.
	 * 
	 * @param errBuf
	 *            Error message where error(s) exist in the arguments.
	 */
	private void usage(StringBuffer errBuf) {
		System.out.println("Usage: java EBXmlInitiator [arguments]");
		System.out.println("  where [arguments] is one of the following:");
		System.out.println("      [-service service]");
		System.out.println("      [-network network]");
		System.out.println("      [-daemon daemon]");
		System.out.println("      <-instance name> (BC instance name)");
		System.out.println("      <-datadir dir> (directory that holds the data files)");
		System.out.println("      <-opid opID>");
		System.out.println("      <-cmname cmname> (Application RVCM name)");
		System.out.println("      [-trackid <id>] (tracking id)");
		System.out.println("      [-dup] (duplication elimination)");
		System.out.println("      [-ack] (requesting acknowledgment)");
		System.out.println("      [-signack] (requesting signed acknowledgment)");
		System.out.println("      [-ledgerfile <filename>]");
		System.out.println("      [-encoding <encoding>] (Encoding of the data files ex. UTF-8)");
		System.out.println("      [-attpath <filename>] (Full file path with name eg. d:\\cxml )");
		System.out.println("      [-attctype <content type>] (eg. image/gif)");
		System.out.println("      [-attcid <unique ID>] (eg. abcd@cxml.org)");
		System.out.println("      [-attname <filename>] ( eg. login.gif)");
		System.out.println("      [-nocm]");

		System.out.println("  default values are:");
		System.out.println("      service = " + m_szService);
		System.out.println("      network = " + m_szNetwork);
		System.out.println("      daemon  = " + m_szDaemon);
		System.out.println("      ledgerfile = " + m_szLedgerFile);
		System.out.println("      encoding = " + getEncoding());
		System.out.println("      dup     = " + m_bDupElimination);
		System.out.println("      ack     = " + m_bAckRequested);
		System.out.println("      signack = " + m_bAckSignatureRequested);
		System.out.println(errBuf.toString());

		System.exit(0);
	}

	/**
	 * Program's entry point.
	 * 
	 * @param args
	 *            String array with network parameters, if any.
	 */
	public static void main(String[] args) {
		/* set TIB default encoding */
		try {
			// Failure is reported but not fatal; the sender is still built and run.
			TibrvMsg.setStringEncoding("UTF-8");
		} catch (Exception e) {
			System.err.println("Exception while Setting RV encoding to UTF-8");
			e.printStackTrace();
		}

		EBXmlInitiatorWrapper sender = new EBXmlInitiatorWrapper(args);

		try {
			sender.send();
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
			System.exit(1);
		}

		// Without CM delivery send returns right after publishing, so the program exits here
		// without waiting for responses.
		System.exit(0);
	}

	/**
	 * Returns true only when opid matches no entry of m_szOpNamePairs, operation name or filename
	 * alike, compared case-insensitively; the null terminator never matches.
	 */
	protected boolean existOpid(String opid){
		boolean flag = true;

		/* check-for-duplication */
		for (int i = 0; i < m_szOpNamePairs.length; i++) {
			String id = m_szOpNamePairs[i];
			if (opid.equalsIgnoreCase(id)) {
				flag = false;
			}
		}
		return flag;
	}

	protected void parseParams(String[] args) {
		String attFilePath = null;
		String attName = null;
		String attContentType = null;
		String attContentId = null;
		boolean attfileReference = false;
		String JAVA_PROPERTY ="java.property.";

		StringBuffer errBuf = new StringBuffer();

		try {
			Properties params = System.getProperties();

			m_szService =  StringUtils.isBlank(params.getProperty("service"))?
					null: StringUtil.trim(params.getProperty("service"));
			m_szNetwork = StringUtils.isBlank(params.getProperty("network"))?
					null: StringUtil.trim(params.getProperty("network"));
			m_szDaemon =  StringUtils.isBlank(params.getProperty("daemon"))?
					null: StringUtil.trim(params.getProperty("daemon"));
			// All settings come from JVM system properties; the args array is not read here.
			setSequenced(Boolean.parseBoolean(StringUtil.trim(params.getProperty("sequenced"))));

			// for re-transmit scenario
			setMsgID(StringUtil.trim(params.getProperty("messageId")));
			setCnvID(StringUtil.trim(params.getProperty("conversationId")));
			setTPName(StringUtil.trim(params.getProperty("tp")));
			setHostDomain(StringUtil.trim(params.getProperty("hostdomain")));
			setHostID(StringUtil.trim(params.getProperty("hostid")));

			m_bCMDelivery = !Boolean.parseBoolean(StringUtil.trim(params.getProperty("nocm")));
			m_szCMName = StringUtil.trim(params.getProperty("cmname"));
			m_szLedgerFile = StringUtil.trim(params.getProperty("ledgerfile"));
			setOpId(StringUtil.trim(params.getProperty("operationId")));

			setPayload(StringUtil.trim(params.getProperty("payload")));

			m_bDupElimination = Boolean.parseBoolean(StringUtil.trim(params.getProperty("dup")));
			m_bAckRequested = Boolean.parseBoolean(StringUtil.trim(params.getProperty("ack")));
			m_bAckSignatureRequested = Boolean.parseBoolean(StringUtil.trim(params.getProperty("signack")));
			// A signed acknowledgment always implies a plain acknowledgment request.
			if (m_bAckSignatureRequested) {
				m_bAckRequested = true;
			}

			m_szDataDir = StringUtil.trim(params.getProperty("datadir"));
			m_szInstName = StringUtil.trim(params.getProperty("serverName"));
			
			if (!StringUtils.isBlank(StringUtil.trim(params.getProperty("encoding")))) setEncoding(StringUtil.trim(params.getProperty("encoding")));
			m_outputDir = StringUtil.trim(params.getProperty("outputdir"));

			//attachment 
			attFilePath = StringUtil.trim(params.getProperty("attpath"));
			attContentType = StringUtil.trim(params.getProperty("attctype"));
			attContentId = StringUtil.trim(params.getProperty("attcid"));
			attName = StringUtil.trim(params.getProperty("attname"));
			attfileReference = Boolean.parseBoolean(StringUtil.trim(params.getProperty("attfileReference")));
			// tracking id
			setTrackingId(StringUtil.trim(params.getProperty("trackid")));

			m_cfgFile = StringUtil.trim(params.getProperty("config"));
			m_szPrefix = StringUtil.trim(params.getProperty("prefix"));
		} catch (Exception e) {
			// A failure while reading properties is only printed; the checks below still run on
			// whatever was set.
			System.out.println("error when loading tra file: "+e.getMessage());
		}

		// The default operation is applied before validation, so a blank operationId never reaches
		// usage.
		if (StringUtils.isBlank(m_szOpId)) m_szOpId = "cxml.org/PunchOut/1.2/PunchOutSetupRequest";
		if (StringUtils.isBlank(m_szPrefix)) errBuf.append(JAVA_PROPERTY+"prefix is missing \n");
		if (StringUtils.isBlank(m_szInstName)) errBuf.append(JAVA_PROPERTY+"serverName is missing \n");
		if (StringUtils.isBlank(m_szDataDir)) errBuf.append(JAVA_PROPERTY+"datadir is missing \n");
		if (StringUtils.isBlank(m_szCMName)) errBuf.append(JAVA_PROPERTY+"cmname is missing \n");
		if (StringUtils.isBlank(m_szTPName)) errBuf.append(JAVA_PROPERTY+"tpname is missing \n");
		// The four attachment properties must be all blank or all set; any other mix is reported
		// as an error.
		if (!(StringUtils.isBlank(attContentId) 
				&& StringUtils.isBlank(attContentType)
				&& StringUtils.isBlank(attFilePath)
				&& StringUtils.isBlank(attName)) 
				&&
			!(StringUtils.isNotBlank(attContentId) 
				&& StringUtils.isNotBlank(attContentType)
				&& StringUtils.isNotBlank(attFilePath)
				&& StringUtils.isNotBlank(attName)))
			errBuf.append("The parameters ("+JAVA_PROPERTY+"attcid"
			+" "+JAVA_PROPERTY+"attctype"
			+" "+JAVA_PROPERTY+"attpath"
			+" "+JAVA_PROPERTY+"attname should be either given values or kept blank together"
			+"\n");
		if (errBuf.length()>0) {
			// usage prints the collected errors and exits with status 0.
			usage(errBuf);
		}

		// An attachment is built only when all four values are present.
		if (StringUtils.isNotBlank(attContentId) 
				&& StringUtils.isNotBlank(attContentType)
				&& StringUtils.isNotBlank(attFilePath)
				&& StringUtils.isNotBlank(attName))  {
			Attachment attach = new Attachment(attName, attFilePath, attContentType, attContentId, attfileReference, m_bStdOut);
			Vector vecAttach = new Vector();
			vecAttach.add(attach);
			setAttachments(vecAttach);
		}
	}
}

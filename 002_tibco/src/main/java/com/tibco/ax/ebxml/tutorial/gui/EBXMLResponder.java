package com.tibco.ax.ebxml.tutorial.gui;

import com.tibco.ax.ebxml.tutorial.EBXmlResponderWrapper;
import com.tibco.ax.ebxml.tutorial.gui.util.SwingWorker;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.io.IOException;

import javax.naming.NameNotFoundException;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/**
 * GUI variant of the responder wrapper. Incoming Rendezvous messages are shown in an
 * EBXMLResponderPane, and responses are sent on a SwingWorker so the send does not block the
 * window.
 */
public class EBXMLResponder extends EBXmlResponderWrapper
{
	// Suffixes for the RVCM name and the ledger file
	private static final String CMNAME_SUFFIX = "_EBRSPGUI";
	private static final String LEDGER_SUFFIX = "_EBRSPGUI.ldg";

	/**
	 * Constructor
	 * 
	 * @param args
	 *            the command-line arguments
	 */
	public EBXMLResponder(String[] args)
	{
		// m_bStdOut is cleared only after super(args) returns, so anything the base constructor
		// does with this flag still sees its earlier value.
		super(args);

		// Turn off standard output for GUI
		m_bStdOut = false;
	}

	/**
	 * Error is caught as well as Exception, so a failure while building the responder or its
	 * window is printed rather than ending main with an uncaught throwable.
	 */
	public static void main(String[] args)
	{
		try
		{
			EBXMLResponder rsp = new EBXMLResponder(args);

			rsp.createGUI();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Error e)
		{
			e.printStackTrace();
		}
	}

	public void createGUI()
	{
		// onMsg drops incoming messages with a warning until this field is assigned.
		m_rspPane = new EBXMLResponderPane(m_cfg, this);

		if (m_rspPane != null)
		{
			m_rspPane.pack();

			// Show the GUI
			m_rspPane.setVisible(true);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.tibrv.TibrvMsgCallback#onMsg(com.tibco.tibrv.TibrvListener,
	 *      com.tibco.tibrv.TibrvMsg)
	 */
	public void onMsg(TibrvListener listener, TibrvMsg inmsg)
	{
		String subj = listener.getSubject();

		if (m_bDebug)
		{
			System.out.println("\nReceived message on : " + subj);
			System.out.println("***********************************");
			System.out.println(inmsg.toString());
			System.out.flush();
		}

		if (m_rspPane == null)
		{
			System.err
					.println("Warning: GUI pane not initialized yet - can't populate GUI");
			System.err.println("Received on " + subj + ":");
			System.err.println(inmsg.toString());
			return;
		}

		// Any exception while routing one message is logged here and goes no further than this
		// callback.
		try
		{
			// Pull subject suffix
			int ndx1 = subj.lastIndexOf(".");
			// getSubject returns the listener's own subject, so this matches the wildcard subject
			// literally, not the concrete advisory subject.
			if (subj.equals("_RV.INFO.RVCM.DELIVERY.>"))
			{
				onAdvisory(inmsg);
			}
			else if (subj.equals(m_szErrSubj))
			{
				// For the error subject, only the last token is kept. For example, "A.B.ERROR"
				// gives "ERROR".
				String szSuffix = subj.substring(ndx1 + 1, subj.length());
				// TODO: just pass in subj
				onErrMsg(inmsg, szSuffix);
			}
			else
			{
				// Parse the suffix to get correct bits of context
				int ndx2 = subj.lastIndexOf(".", ndx1 - 1);
				// The last two tokens are kept. For example, "A.B.RESPONDER.REQUEST" gives
				// "RESPONDER.REQUEST". With no dot at all, both indexes are -1 and the whole
				// subject is used.
				String szSuffix = subj.substring(ndx2 + 1, subj.length());

				onResponderMsg(inmsg, szSuffix);
			}

		}
		catch (Exception e)
		{
			System.err.println("Exception in onMsg: " + e.getMessage());
			e.printStackTrace();
		}

	}

	public boolean getAutoResponse()
	{
		return m_bAutoSend;
	}

	public void setAutoResponse(boolean bVal)
	{
		m_bAutoSend = bVal;
	}

	/******************************************************************************
	 * Overridden methods to use EBXMLTutorialConfig
	 ******************************************************************************/

	protected String getPayloadFullPath(String szOpId)
			throws NameNotFoundException
	{
		return m_cfg.getPayloadFullPath(szOpId);
	}

	/******************************************************************************
	 * @@init_ext() - Reads the configuration and initializes the base data
	 * 
	 ******************************************************************************/
	protected void init_ext() throws Exception
	{
		// The config must be loaded first because it is passed to initBaseData. createGUI and
		// getPayloadFullPath also read m_cfg later.
		m_cfg = initCfg(false);
		initBaseData(m_cfg, CMNAME_SUFFIX, LEDGER_SUFFIX);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.ax.ebxml.tutorial.EBXmlResponderWrapper#initRV_ext()
	 */
	protected void initRV_ext() throws TibrvException
	{
		super.initRV_ext();

		TibrvListener rspListener = null;

		// Listen for response messages
		rspListener = new TibrvListener(Tibrv.defaultQueue(), this,
				m_rvdTransport, m_szRspSubj, null);
		System.out.println("Listening on response subject: " + m_szRspSubj);

	}

	/*******************************************************************************
	 * startPublishing() - send responder response message on a SwingWorker
	 * 
	 ******************************************************************************/
	protected void startPublishing(final String szOpName, final Object closure)
			throws TibrvException, IOException
	{
		// The pane's fields are read when the send runs, not when the request arrived. Edits made
		// after a request came in still apply to its response.
		m_worker = new SwingWorker(m_rspPane)
		{
			/*
			 * (non-Javadoc)
			 * 
			 * @see com.tibco.ax.ebxml.tutorial.gui.util.SwingWorker#construct()
			 */
			public Object construct()
			{
				try
				{
					synchronized (EBXMLResponder.this)
					{
					// Data entered in the GUI should override what's been read
					// from the properties
					setBizDocName(m_rspPane.getBizDocName());
					setTTL(m_rspPane.getTTL());
					
					// Values typed in the GUI replace those from the properties, even when a field
					// is left empty.
					setMsgID(m_rspPane.getMsgId());

					// TODO, Maybe set these to null instead of empty string
					setStatusCode(m_rspPane.getStatusCode());
					setStatusMsg(m_rspPane.getStatusMsg());

					setEncoding(m_rspPane.getPayloadEncoding());

					setAttachments(m_cfg.getAttachments(szOpName));

					// Send the message
					sendMsg(szOpName, closure);
					}

					// Throw exception if interrupted, so error will be
					// shown
					if (Thread.interrupted())
						throw new InterruptedException();

					// Thread.interrupted also clears the flag, so the worker thread is not left
					// marked as interrupted.
					return ("All Done");
				}
				catch (InterruptedException ex)
				{
					return ("Interrupted");
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					String szErr = "Failed to send operation " + szOpName;
					szErr += "\n" + ex.getClass().getName() + ": "
							+ ex.getMessage();

					// With no frame, a send failure appears only as the stack trace above.
					if (m_frame != null)
					{
						JOptionPane.showMessageDialog(m_frame, szErr,
								"Send Error", JOptionPane.ERROR_MESSAGE);
					}
					return ("All Done");
				}
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see com.tibco.ax.ebxml.tutorial.gui.util.SwingWorker#finished()
			 */
			public void finished()
			{
			}
		};

		m_worker.start();
	}

	/******************************************************************************
	 * @@onAdvisory() - handles advisory messages
	 * 
	 *               Note: Advisory messages are also printed to stdout if
	 *               m_bDebug is true
	 * 
	 ******************************************************************************/
	private void onAdvisory(TibrvMsg msg) throws TibrvException
	{
		if (m_bProfiling)
			return;

		if (m_bDebug)
			System.out.println("Advisory Message:" + msg.toString());

		EBXMLGUIBase.write(msg, 0, m_rspPane.getAdvPane(), true);
		TibrvMsgField field = null;

		try
		{
			// A failed lookup is reported in the advisory pane and stops here, so it never reaches
			// onMsg's handler.
			field = msg.getField("ADV_NAME", 0);
		}
		catch (TibrvException e)
		{
			m_rspPane
					.getAdvPane()
					.append(
							"Exception occurred while getting \"ADV_NAME\" field from msg");
			e.printStackTrace();
			return;
		}

		if (field == null)
			return;
	}

	private void onErrMsg(TibrvMsg msg, String szSubj) throws TibrvException
	{
		// UDP subject gets encapsulated in ^data^
		TibrvMsg data = (TibrvMsg) msg.get("^data^");
		if (data == null)
		{
			System.err.println("Received message did not contain ^data^");
			System.err.println(msg);
			return;
		}

		// While profiling, errors go to stderr and the tree is left untouched. The ^data^ check
		// still comes first.
		if (m_bProfiling)
		{
			System.err.println("Error Message:" + data.toString());
			return;
		}

		// Add error to tree
		TreePath tp = m_rspPane.addIntoTree(data, "closure", szSubj,
				(String) data.get("closure"));

		if (tp == null)
		{
			// Message does not have closure. Let error pane display.
			EBXMLGUIBase.write(data, 0, m_rspPane.getErrPane(), true);
		}
	}

	/**
	 * Every message, request or response, is added to the tree before the request filter.
	 * Responses are therefore displayed but never saved or answered.
	 */
	private void onResponderMsg(TibrvMsg msg, String szSubj)
			throws TibrvException
	{
		// UDP subject gets encapsulated in ^data^
		TibrvMsg data = (TibrvMsg) msg.get("^data^");
		if (data == null)
		{
			System.err.println("Received message did not contain ^data^");
			System.err.println(msg);
			return;
		}

		// Add request to tree
		TreePath tp = m_rspPane.addIntoTree(data, "closure", szSubj,
				(String) data.get("closure"));

		if (szSubj.indexOf("RESPONDER.REQUEST") < 0)
			// Not request message. Should not be saved, or responded to.
			return;

		// Automatically Save Data
		if (m_bAutoSave)
		{
			String opName = stripSpaces((String) data.get("transactionName"));
			saveData(data, opName, m_outputDir, "request", getEncoding(),
					m_bStdOut);
		}

		// Automatically send response
		String szOpId = getOpId(data);

		// If automatic notification is set, then don't send response
		if (m_cfg.isOpNotify(szOpId))
		{
			// Operations configured for notification are marked complete and never answered, even
			// with auto-send on.
			m_rspPane.setTreeNodeCompleteIcon(tp);
			return;
		}

		// The flag is read as each request arrives, so toggling Auto Respond only affects later
		// requests. A TibrvException from the send propagates to onMsg's handler.
		if (m_bAutoSend)
		{
			try
			{
				startPublishing(szOpId, data.get("closure"));
			}
			catch (IOException ex)
			{
				m_rspPane.getErrPane().append(
						"Failed to send message: " + ex.getMessage());
			}
		}

	}

	/**************************************************************************
	 * Prints command-line argument usage information
	 * 
	 **************************************************************************/
	private void usage()
	{
		System.out.println("Usage: java " + getClass().getName()
				+ " [arguments]");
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
		System.out
				.println("      [-encoding <encoding>] (Encoding of the data files ex. UTF-8)");
		System.out.println("  default values are:");
		System.out.println("      service = " + m_szService);
		System.out.println("      network = " + m_szNetwork);
		System.out.println("      daemon  = " + m_szDaemon);
		System.out.println("      ledgerfile = " + m_szLedgerFile);
		System.out.println("      encoding = " + getEncoding());
		System.exit(1);
	}

	// Private members
	private EBXMLResponderPane m_rspPane;
	private SwingWorker m_worker;
	private boolean m_bAutoSend = true;
}

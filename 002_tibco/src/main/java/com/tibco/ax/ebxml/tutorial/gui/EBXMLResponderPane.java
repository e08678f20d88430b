package com.tibco.ax.ebxml.tutorial.gui;

import com.tibco.ax.ebxml.tutorial.EBXMLTutorialBase;
import com.tibco.ax.ebxml.tutorial.EBXMLTutorialConfig;
import com.tibco.ax.ebxml.tutorial.gui.util.WholeNumberField;
import com.tibco.tibrv.TibrvMsg;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Responder window. It has a message tree, an operation configuration tab, an Edit-menu
 * auto-respond toggle and a right-click "Send Response" action.
 */
public class EBXMLResponderPane extends EBXMLGUIBase
{
	/**************************************************************************
	 * Constructor
	 * 
	 **************************************************************************/
	public EBXMLResponderPane(EBXMLTutorialConfig cfg, EBXMLResponder rsp)
	{
		super("ebXML Tutorial: Responder", rsp, cfg);

		// An exception here is only printed. The partly built frame is still returned, and
		// EBXMLResponder.createGUI packs and shows it.
		try
		{
			initGUI();
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**************************************************************************
	 * Returns the "Advisory" component of the GUI
	 * 
	 **************************************************************************/
	public JTextArea getAdvPane()
	{
		return m_jtaAdvisory;
	}

	/**************************************************************************
	 * Returns the "Error" component of the GUI
	 * 
	 **************************************************************************/
	public JTextArea getErrPane()
	{
		return m_jtaError;
	}

	/**************************************************************************
	 * Returns the text area displaying incoming message
	 * 
	 **************************************************************************/
	public JTextArea getMainTxtPane()
	{
		return m_jtaMainTxtArea;
	}

	public String getMsgId()
	{
		return m_jtfMsgId.getText();
	}

	public String getBizDocName()
	{
		return m_jtfBizDocName.getText();
	}

	public String getStatusCode()
	{
		return m_jtfStatusCode.getText();
	}

	public String getStatusMsg()
	{
		return m_jtfStatusMsg.getText();
	}

	public String getPayloadEncoding()
	{
		return m_jtfPayloadEncod.getText();
	}

	public int getTTL()
	{
		// The value is in minutes, matching the "Time To Live (mins)" label.
		return m_jtfTTL.getValue();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.ax.ebxml.tutorial.gui.EBXMLGUIBase#createMenuEdit()
	 */
	protected JMenu createMenuEdit()
	{
		JMenu menu = super.createMenuEdit();

		// The checkbox starts from the responder's current flag, which defaults to on.
		JMenuItem jmiAutoRsp = new JCheckBoxMenuItem("Auto Respond",
				((EBXMLResponder) m_app).getAutoResponse());
		jmiAutoRsp.setMnemonic('r');
		jmiAutoRsp.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				((EBXMLResponder) m_app).setAutoResponse(e.getStateChange() == ItemEvent.SELECTED);
			}
		});

		// Bit of a hack to insert this at the top of the menu
		menu.insertSeparator(0);
		// Both inserts use index 0, so the item ends up above the separator: [Auto Respond,
		// separator, base items...].
		menu.insert(jmiAutoRsp, 0);

		return menu;
	}

	/**************************************************************************
	 * Virtual function for ackReq being changed
	 * 
	 **************************************************************************/
	protected void onAckReqChanged(boolean bVal)
	{
		m_app.setAckReq(bVal);
	}

	/**************************************************************************
	 * Virtual function for dupElim being changed
	 * 
	 **************************************************************************/
	protected void onDupElimChanged(boolean bVal)
	{
		m_app.setDupElim(bVal);
	}

	protected void onEncodeChanged(JTextField jtf)
	{
		m_app.setEncoding(jtf.getText());
	}

	/**************************************************************************
	 * Virtual function for signAckReq being changed
	 * 
	 **************************************************************************/
	protected void onSignAckReqChanged(boolean bVal)
	{
		m_app.setSignAckReq(bVal);
	}

	protected boolean onSaveDirLocChanged(JTextField jtf1, JTextField jtf2)
	{
		// The responder's save directory changes only when the base class accepts the new value.
		boolean bOK = super.onSaveDirLocChanged(jtf1, jtf2);
		
		if (bOK)
		{
			m_app.setSaveDir(jtf1.getText());
		}
		

		return bOK;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.ax.ebxml.tutorial.gui.EBXMLGUIBase#treeOnRightClick(java.awt.event.MouseEvent)
	 */
	protected void treeOnRightClick(MouseEvent event)
	{
		JTree tree = (JTree) event.getSource();

		// Determine which node was right-clicked on
		int row = tree.getRowForLocation(event.getX(), event.getY());

		// -1 means the click was not on any node, so neither the selection nor the popup changes.
		if (row == -1)
			return;

		TreePath path = tree.getPathForRow(row);

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
				.getLastPathComponent();
		// Right-click also moves the selection. The Send Response action later reads m_ndSelected,
		// not the clicked event.
		m_tree.setSelectionPath(path);

		m_ndSelected = node;

		// Only show the menu if this node is not complete
		if (showPopup(m_ndSelected))
			m_jpmRightClick.show(event.getComponent(), event.getX(), event
					.getY());
	}

	/**************************************************************************
	 * Creates the response fields pane
	 * 
	 **************************************************************************/
	private JPanel createRspFieldsPane()
	{
		JLabel jlCode = new JLabel("Status Code:", JLabel.RIGHT);
		JLabel jlMsg = new JLabel("Status Message:", JLabel.RIGHT);
		JLabel jlDocName = new JLabel("Business Document Name:", JLabel.RIGHT);
		JLabel jlTTL = new JLabel("Time To Live (mins):", JLabel.RIGHT);

		JPanel jpLabels = new JPanel();
		// Four rows with columns computed. Labels and fields are added in the same order, so each
		// label lines up with its field.
		jpLabels.setLayout(new GridLayout(4, 0));
		jpLabels.add(jlCode);
		jpLabels.add(jlMsg);
		jpLabels.add(jlDocName);
		jpLabels.add(jlTTL);

		m_jtfStatusCode = new JTextField(15);
		m_jtfStatusMsg = new JTextField(15);
		m_jtfBizDocName = new JTextField(15);
		m_jtfTTL = new WholeNumberField(0, 15);

		JPanel jpFields = new JPanel();
		jpFields.setLayout(new GridLayout(4, 0));
		jpFields.add(m_jtfStatusCode);
		jpFields.add(m_jtfStatusMsg);
		jpFields.add(m_jtfBizDocName);
		jpFields.add(m_jtfTTL);

		JPanel jp = new JPanel();
		jp.setLayout(new BorderLayout());
		jp.setBorder(BorderFactory.createTitledBorder("Response Fields"));
		jp.add(jpLabels, BorderLayout.WEST);
		jp.add(jpFields, BorderLayout.CENTER);

		return jp;
	}

	/**************************************************************************
	 * Creates the per-operation configuration pane
	 * 
	 **************************************************************************/
	private JPanel createConfigPane()
	{
		JPanel jpPane = new JPanel();
		jpPane.setLayout(new BorderLayout());

		JPanel jpRight = new JPanel();
		jpRight.setLayout(new BoxLayout(jpRight, BoxLayout.Y_AXIS));
		jpRight.add(createOpListPane());

		m_tmPayload = new EBXMLGUIBase.PayloadTableModel();
		// Column names are set before the table pane is built from this model.
		m_tmPayload.setColumnIdentifiers(TBL_COLNAMES);
		jpRight.add(createPayloadTablePane(m_tmPayload));

		jpPane.add(jpRight, BorderLayout.CENTER);

		return jpPane;
	}

	/**************************************************************************
	 * Creates the response properties pane
	 * 
	 **************************************************************************/
	private JPanel createRspPropsPane()
	{
		JPanel jp = new JPanel();
		jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
		jp.add(createPerMsgPropsPane());
		jp.add(createRspFieldsPane());
		jp.add(createMsgIdPane());

		return jp;
	}

	/**************************************************************************
	 * Creates the popup menu that appears when node is right-clicked
	 * 
	 **************************************************************************/
	private JPopupMenu createRightClickMenu()
	{
		JPopupMenu jpm = new JPopupMenu();

		// Add a MenuItem for sending a response
		JMenuItem mi = new JMenuItem("Send Response");
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Send a response to the request of the selected node
				TibrvMsg data = getReqData(m_ndSelected);
				String szOpId = EBXMLTutorialBase.getOpId(data);

				// Without an operation ID nothing is sent. A dialog is shown instead.
				if (szOpId == null)
				{
					JOptionPane.showMessageDialog(null,
							"Failed to publish: Could not determine operation ID",
							"Send Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				try
				{
					// The closure is cast to String here. Any exception from the cast or the send
					// is reported in the dialog below.
					String szClosure = (String) data.get("closure");
					((EBXMLResponder) m_app).startPublishing(szOpId, szClosure);
				}
				catch (Exception ex)
				{
					JOptionPane.showMessageDialog(null, "Failed to publish: "
							+ ex.getMessage(), "Send Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		jpm.add(mi);

		return jpm;
	}

	/**************************************************************************
	 * Creates the modal properties dialog
	 * 
	 **************************************************************************/
	private JDialog createPropDialog()
	{
		final JDialog jd = new JDialog(this, "Edit Properties", true);
		// Closing the window is routed through windowClosing below, so onPropDlgClosing can veto
		// the close just as the OK button does.
		jd.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		JButton jbOK = new JButton("OK");
		jbOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// Return true for normal close, false to cancel close
				boolean bClose = onPropDlgClosing();
				// true hides the dialog. false keeps it open so the user can correct the input.
				jd.setVisible(!bClose);
			}
		});

		m_jtfPropSaveDir.getDocument().addDocumentListener(
				new SaveDirListener(m_jtfPropSaveDir, jbOK));

		JPanel jp = new JPanel();
		jp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
		jp.add(createPayloadEncodePanel());
		jp.add(createAutoSavePanel(jbOK));
		jp.add(createTxsKeptPanel());

		JPanel jpGeneral = new JPanel();
		jpGeneral.setLayout(new BorderLayout());
		jpGeneral.add(jp, BorderLayout.NORTH);

		// Create a JTabbedPane to hold panels
		JTabbedPane jtPane1 = new JTabbedPane();
		jtPane1.add(jpGeneral, "General");
		jtPane1.add(createRspPropsPane(), "Response");

		JPanel jpButtons = new JPanel();
		jpButtons.setLayout(new GridLayout(1, 0, 5, 5));
		jpButtons.add(jbOK);

		JPanel jpflow = new JPanel();
		jpflow.setLayout(new FlowLayout(FlowLayout.CENTER));
		jpflow.add(jpButtons, BorderLayout.EAST);

		// These are the dialog properties
		jd.setVisible(false);
		jd.getContentPane().add(jtPane1, BorderLayout.CENTER);
		jd.getContentPane().add(jpflow, BorderLayout.SOUTH);
		jd.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// Return true for normal close, false to cancel close
				boolean bClose = onPropDlgClosing();
				jd.setVisible(!bClose);
			}
		});
		// Packing happens after all content is added so the dialog is sized to fit it.
		jd.pack();

		return jd;
	}

	/**************************************************************************
	 * Returns request data from this tree node or parent
	 * 
	 **************************************************************************/
	private TibrvMsg getReqData(DefaultMutableTreeNode node)
	{
		DefaultMutableTreeNode ndReq = null;
		switch (m_ndSelected.getLevel())
		{
		// Level 2 is an operation node, and its request is one of its children. Level 3 is a child
		// of that node, so the search starts from the parent. Any other level yields null.
		case 2: // opid == 2 -> leaf
			ndReq = findChildNode(node, "RESPONDER.REQUEST");
			break;

		case 3: // method == 3, time == 3 -> parent
			ndReq = findChildNode((DefaultMutableTreeNode) node.getParent(),
					"RESPONDER.REQUEST");
			break;
		}

		if (ndReq == null)
		{
			return null;
		}

		MyTreeNode mtn = (MyTreeNode) ndReq.getUserObject();
		Object obj = mtn.getData();

		// Nodes whose data is not a TibrvMsg give null rather than a cast failure.
		if (obj instanceof TibrvMsg)
		{
			return ((TibrvMsg) obj);
		}
		else
		{
			return null;
		}
	}

	/**************************************************************************
	 * Initializes the GUI and all sub-objects
	 * 
	 **************************************************************************/
	private void initGUI() throws Exception
	{
		// Set the menu bar
		setJMenuBar(createMenuBar());

		JTabbedPane jTabbedPane1 = new JTabbedPane();
		getContentPane().add(jTabbedPane1, BorderLayout.CENTER);

		// Create responder pane
		JPanel jpInitRsp = createTreeTxtPane("Responder", "Responder Messages");

		// Add the pane to the tabbed pane
		jTabbedPane1.add(jpInitRsp, "Messages");

		// Create the operation configuration pane
		JPanel jpInitReq = createConfigPane();

		// Add the pane to the tabbed pane
		jTabbedPane1.add(jpInitReq, "Operation Configuration");

		// Create the popup dialogs
		m_jdProp = createPropDialog();
		// Both dialogs are built once here and reused each time they are shown.
		m_jdSave = createSaveDataDialog();

		// Create the right-click popup menu
		m_jpmRightClick = createRightClickMenu();

		// Closing the main window ends the whole process.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	private boolean isStateComplete(DefaultMutableTreeNode node)
	{
		if (node == null)
		{
			return false;
		}

		// A null node counts as not complete.
		return ((MyTreeNode) node.getUserObject()).isStateComplete();
	}

	/**************************************************************************
	 * Determines if a popup menu should be displayed
	 * 
	 **************************************************************************/
	private boolean showPopup(DefaultMutableTreeNode node)
	{
		// The popup is shown only while an operation has no RESPONDER.RESPONSE child and is not
		// marked complete. Any level outside 1 to 3 leaves ndRsp null and so shows it.
		DefaultMutableTreeNode ndRsp = null;

		switch (node.getLevel())
		{
		case 1:
			// Just the time - no popup for time nodes
			return false;

		case 2:
			// Leaf - [2] is opid node

			// Do not have nodes with no data in tree - 
			// or else this would not be necessary
			if (isStateComplete(node))
				return false;

			ndRsp = findChildNode(node, "RESPONDER.RESPONSE");
			break;

		case 3:
			// Child of leaf

			// Do not have nodes with no data in tree - 
			// or else this would not be necessary
			if (isStateComplete((DefaultMutableTreeNode) node.getParent()))
				return false;

			ndRsp = findChildNode((DefaultMutableTreeNode) node.getParent(),
					"RESPONDER.RESPONSE");
			break;
		}

		return (ndRsp == null);
	}

	// Private members
	private static final String[] TBL_COLNAMES = { "File", "Path", "Type", "Id",
			"Name" };
	private JPopupMenu m_jpmRightClick;

	private JTextField m_jtfBizDocName;
	private JTextField m_jtfStatusCode;
	private JTextField m_jtfStatusMsg;
}

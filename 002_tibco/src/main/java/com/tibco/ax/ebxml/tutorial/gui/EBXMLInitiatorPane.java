/*
 * Builds the Swing window for the ebXML initiator: one tab for composing and sending requests and
 * one tab with a message tree and text view. GUI setting changes are forwarded to the initiator
 * application object m_app. Send gathers the selected operations and calls startPublishing. That
 * method runs a SwingWorker which copies the current field values into the initiator, sends each
 * operation once per iteration with a generated tracking ID and optional delay, and then advances
 * the tracking ID field. prePublishing and postPublishing lock and unlock the controls around a
 * run, and Cancel interrupts the worker. Right-clicking an acknowledged message in the tree offers
 * a menu that sends one status request for that acknowledgment's message ID.
 */
package com.tibco.ax.ebxml.tutorial.gui;

import com.tibco.ax.ebxml.tutorial.EBXMLTutorialConfig;
import com.tibco.ax.ebxml.tutorial.gui.util.SwingWorker;
import com.tibco.ax.ebxml.tutorial.gui.util.WholeNumberField;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.tibrv.TibrvException;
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
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * class EBXMLInitiatorPane represents the GUI elements for an ebXML initiator. 
 * 
 */
public class EBXMLInitiatorPane extends EBXMLGUIBase {

    /**
     * Passes the title, initiator and config to the base class and then builds the UI. Any
     * exception from initGUI is only printed, so the window can still come up partly built.
     */
    public EBXMLInitiatorPane(EBXMLTutorialConfig cfg, EBXMLInitiator initiator) {
        super("ebXML Tutorial: Initiator", initiator, cfg);
        try {
            initGUI();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These three getters hand out the advisory, error and main response text areas held by the
     * base class.
     */
    public JTextArea getAdvPane() {
        return m_jtaAdvisory;
    }

    public JTextArea getErrPane() {
        return m_jtaError;
    }

    public JTextArea getRspPane() {
        return m_jtaMainTxtArea;
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.ebxml.tutorial.gui.EBXMLGUIBase#onAckReqChanged(boolean)
     */
    protected void onAckReqChanged(boolean bVal) {
        // Each of these GUI callbacks passes the new value straight to the initiator application,
        // with no checking of its own.
        m_app.setAckReq(bVal);
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.ebxml.tutorial.gui.EBXMLGUIBase#onDupElimChanged(boolean)
     */
    protected void onDupElimChanged(boolean bVal) {
        m_app.setDupElim(bVal);
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.ebxml.tutorial.gui.EBXMLGUIBase#onEncodeChanged(javax.swing.JTextField)
     */
    protected void onEncodeChanged(JTextField jtf) {
        m_app.setEncoding(jtf.getText());
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.ebxml.tutorial.gui.EBXMLGUIBase#onSaveDirLocChanged(javax.swing.JTextField, javax.swing.JTextField)
     */
    protected boolean onSaveDirLocChanged(JTextField jtfSrc, JTextField jtfCopy) {
        // The base class validates the location first. The initiator's save directory is changed
        // only when that check passes, and the same result goes back to the caller.
        boolean bOK = super.onSaveDirLocChanged(jtfSrc, jtfCopy);
        if (bOK) {
            m_app.setSaveDir(jtfSrc.getText());
        }
        return bOK;
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.ebxml.tutorial.gui.EBXMLGUIBase#onSignAckReqChanged(boolean)
     */
    protected void onSignAckReqChanged(boolean bVal) {
        m_app.setSignAckReq(bVal);
    }

    /**
     * Interpret a right click on a tree node
     * @param event the right click event
     */
    protected void treeOnRightClick(MouseEvent event) {
        JTree tree = (JTree) event.getSource();
        // getRowForLocation returns -1 when the click is not on a row, and such clicks are
        // ignored.
        int row = tree.getRowForLocation(event.getX(), event.getY());
        if (row == -1) {
            return;
        }
        TreePath path = tree.getPathForRow(row);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        // The clicked node becomes both the tree selection and m_ndSelected before its level is
        // checked, so a click that shows no menu still moves the selection. The popup's action
        // later reads m_ndSelected.
        m_tree.setSelectionPath(path);
        m_ndSelected = node;
        boolean bAcked = false;
        // Level 1 nodes never get a menu. A level 2 node is a message and is checked directly,
        // while a level 3 document is checked through its parent message. The root and deeper
        // levels leave bAcked false.
        switch (m_ndSelected.getLevel()) {
        case 1:
            return;
        case 2:
            bAcked = isMsgAcked(m_ndSelected);
            break;
        case 3:
            // document node
            bAcked = isMsgAcked((DefaultMutableTreeNode) m_ndSelected.getParent());
            break;
        }
        // The popup appears only when the message has an INITIATOR.ACK child, since the menu's
        // action needs that acknowledgment's message ID.
        if (bAcked) {
            m_jpmRightClick.show(event.getComponent(), event.getX(), event.getY());
        }
    }

    // GUI layout section next
    private JTextField m_jtfCnvId;

    private JPanel createCnvIdPane() {
        // Starts read-only and empty to match the checked box below. Its text, empty or not, is
        // what startPublishing hands to setCnvID.
        m_jtfCnvId = new JTextField(15);
        m_jtfCnvId.setEditable(false);

        JCheckBox jcbCnvId = new JCheckBox("Server Generates Conversation ID", true);
        // Checking the box clears the field and locks it, so an empty conversation ID is sent.
        // Unchecking unlocks it and pre-fills a freshly generated RFC 2822 style message ID that
        // the user may edit.
        jcbCnvId.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    m_jtfCnvId.setEditable(false);
                    m_jtfCnvId.setText("");
                } else {
                    m_jtfCnvId.setEditable(true);
                    m_jtfCnvId.setText(EBXMLUtil.getRFC2822MsgID());
                }
            }
        });

        JPanel jpCnv = new JPanel();
        jpCnv.setLayout(new BoxLayout(jpCnv, BoxLayout.Y_AXIS));

        jpCnv.add(jcbCnvId);
        jpCnv.add(m_jtfCnvId);

        return jpCnv;
    }

    /**
     * Create Conversation/Message ID panel
     * @return Conversation/Message ID panel
     */
    private JPanel createCnvMsgIdPane() {
        JPanel jp = new JPanel();
        jp.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        // Stacks the conversation ID panel above the message ID panel in two equal rows.
        jp.setLayout(new GridLayout(2, 0));

        jp.add(createCnvIdPane());
        jp.add(createMsgIdPane());

        return jp;
    }

    /**
     * Create the initiating request Swing panel.
     * @return the initiating request panel.
     */
    private JPanel createInitReqPane() {
        // Partner information sits above the per-message properties. Pinning this pair NORTH in
        // jp2 keeps them at their preferred height.
        JPanel jp1 = new JPanel();
        jp1.setLayout(new GridLayout(2, 0));

        jp1.add(createTPPane());
        jp1.add(createPerMsgPropsPane());

        JPanel jp2 = new JPanel();
        jp2.setLayout(new BorderLayout());
        jp2.add(jp1, BorderLayout.NORTH);

        JPanel jpLeft = new JPanel();
        jpLeft.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        jpLeft.setLayout(new BoxLayout(jpLeft, BoxLayout.Y_AXIS));

        jpLeft.add(createSendCtrlPane());
        jpLeft.add(jp2);

        JPanel jpRight = new JPanel();
        jpRight.setLayout(new BoxLayout(jpRight, BoxLayout.Y_AXIS));

        jpRight.add(createOpListPane());

        // The payload table model is created here, with the TBL_COLNAMES headers, before the table
        // pane that displays it.
        m_tmPayload = new PayloadTableModel();
        m_tmPayload.setColumnIdentifiers(TBL_COLNAMES);

        jpRight.add(createPayloadTablePane(m_tmPayload));

        JPanel jpPane = new JPanel();
        jpPane.setLayout(new BorderLayout());
        // The send controls keep their preferred width on the west, and the operation list and
        // payload table take the remaining space.
        jpPane.add(jpLeft, BorderLayout.WEST);
        jpPane.add(jpRight, BorderLayout.CENTER);

        return jpPane;
    }

    /**
     * Create the message properties dialog Swing panel.
     * @return the message properties dialog panel.
     */
    private JDialog createPropDialog() {
        // A modal dialog owned by this frame. DO_NOTHING_ON_CLOSE sends the title-bar close
        // through the window listener below, so that path is checked the same way as the OK
        // button.
        final JDialog jd = new JDialog(this, "Edit Properties", true);
        jd.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        final JButton jbOK = new JButton("OK");
        jbOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // onPropDlgClosing decides the outcome. When it returns true the dialog hides, and
                // when it returns false the dialog stays open for correction.
                boolean bClose = onPropDlgClosing();
                jd.setVisible(!bClose);
            }
        });

        JPanel jp = new JPanel();
        jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
        jp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        jp.add(createPayloadEncodePanel());
        jp.add(createAutoSavePanel(jbOK));
        jp.add(createTxsKeptPanel());
        // The save-directory field is watched together with the OK button, so the listener can act
        // on the button while the path is edited.
        m_jtfPropSaveDir.getDocument().addDocumentListener(new SaveDirListener(m_jtfPropSaveDir, jbOK));

        JPanel jpButtons = new JPanel();
        jpButtons.setLayout(new GridLayout(1, 0, 5, 5));
        jpButtons.add(jbOK);

        JPanel jpflow = new JPanel();
        jpflow.setLayout(new FlowLayout(FlowLayout.CENTER));
        jpflow.add(jpButtons, BorderLayout.EAST);

        jd.setVisible(false);
        jd.getContentPane().add(jp, BorderLayout.CENTER);
        jd.getContentPane().add(jpflow, BorderLayout.SOUTH);

        // Closing from the title bar follows the same rule as OK, so the dialog cannot be
        // dismissed while onPropDlgClosing refuses.
        jd.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                boolean bClose = onPropDlgClosing();
                jd.setVisible(!bClose);
            }
        });

        // pack sizes the dialog to its contents. It stays hidden until some other code makes it
        // visible.
        jd.pack();
        return jd;
    }

    /**
     * Create the pop-up menu fired when a right click on the "messages tab" tree occurs.
     * @return the pop-up menu.
     */
    private JPopupMenu createRightClickMenu() {
        JPopupMenu jpm = new JPopupMenu();

        JMenuItem mi = new JMenuItem("Send StatusRequest");
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Makes the status request operation the list selection, because startPublishing
                // sends whatever values are selected in m_jlOps.
                m_jlOps.setSelectedValue(EBXMLInitiator.OPID_STATUS_REQ, true);
                // Reads the messageID field from the INITIATOR.ACK child of the node recorded by
                // treeOnRightClick.
                String mid = getAckMsgID(m_ndSelected);
                ((EBXMLInitiator) m_app).setStatusReqRefToMsgID(mid);
                // Runs a single iteration, so exactly one status request goes out regardless of
                // the Iterations field.
                startPublishing(1);
            }
        });
        jpm.add(mi);

        return jpm;
    }

    /**
     * Create the send and cancel button panel
     * @return the send and cancel button panel
     */
    private JPanel createSendCancelButtons() {
        m_jbSend = new JButton("Send");
        m_jbSend.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // When the selection includes the status request operation, the user is asked once
                // for the message ID that it should refer to.
                Object[] selValues = m_jlOps.getSelectedValues();

                for (int j = 0; j < selValues.length; ++j) {
                    String szOpId = (String) selValues[j];
                    if (szOpId.equals(EBXMLInitiator.OPID_STATUS_REQ)) {
                        // showInputDialog returns null when the user cancels and returns the typed
                        // text otherwise.
                        String mid = JOptionPane.showInputDialog("Enter Message ID:");
                        if (!EBXMLUtil.hasNoValue(mid)) {
                            ((EBXMLInitiator) m_app).setStatusReqRefToMsgID(mid);
                        } else {
                            // A cancel aborts silently, while an empty entry aborts after telling
                            // the user. Either way no operation in the selection is sent.
                            if (mid != null && mid.length() == 0) {
                                JOptionPane.showMessageDialog(null, "Nothing published.");
                            }
                            return;
                        }
                        // Stops scanning at the first status request, so only one prompt is shown.
                        break;
                    }
                }

                // Each selected operation is sent as many times as the Iterations field says. For
                // example, 3 iterations with 2 operations selected give 6 sends.
                startPublishing(m_jtfIter.getValue());
            }
        });

        m_jbCancel = new JButton("Cancel");
        m_jbCancel.setEnabled(false);
        m_jbCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                m_jbCancel.setEnabled(false);
                // Asks the running worker to stop. The send loop notices the interrupt either
                // after the current send or while it is sleeping.
                m_worker.interrupt();
                // Send stays disabled until finished() restores the controls once the worker stops.
                m_jbSend.setEnabled(false);
            }
        });

        JPanel jpButtons = new JPanel();
        jpButtons.setLayout(new GridLayout(1, 0, 5, 0));
        jpButtons.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));

        jpButtons.add(m_jbSend);
        jpButtons.add(m_jbCancel);

        return jpButtons;
    }

    /**
     * Create the send operation controls panel
     * @return the send operation controls panel
     */
    private JPanel createSendCtrlPane() {
        JLabel jlTrackPrefix = new JLabel("Tracking Prefix:", SwingConstants.RIGHT);
        JLabel jlTrackId = new JLabel("Initial Tracking ID:", SwingConstants.RIGHT);
        JLabel jlIter = new JLabel("Iterations:", SwingConstants.RIGHT);
        JLabel jlPause = new JLabel("Delay (msec):", SwingConstants.RIGHT);
        JLabel jlOps = new JLabel("Operations to send:", SwingConstants.RIGHT);
        JLabel jlTTL = new JLabel("Time To Live (mins):", SwingConstants.RIGHT);
        // The operations label is disabled together with the Selected/All combo box beside it.
        jlOps.setEnabled(false);

        JPanel jpLabels = new JPanel();
        jpLabels.setLayout(new GridLayout(6, 0, 0, 5));

        jpLabels.add(jlTrackPrefix);
        jpLabels.add(jlTrackId);
        jpLabels.add(jlIter);
        jpLabels.add(jlPause);
        jpLabels.add(jlOps);
        jpLabels.add(jlTTL);

        m_jtfTrackPrefix = new JTextField(m_cfg.getTrackPrefix());
        // Tracking ID, iterations and delay start from the config, and the time to live starts at
        // 0.
        m_jtfTrackId = new WholeNumberField(m_cfg.getTrackingId(), 15);
        m_jtfIter = new WholeNumberField(m_cfg.getIterations(), 15);
        m_jtfDelay = new WholeNumberField(m_cfg.getDelay(), 15);
        m_jtfTTL = new WholeNumberField(0, 15);

        String[] szVals = { "Selected", "All" };
        m_jcbOps = new JComboBox(szVals);
        m_jcbOps.setEnabled(false);

        m_jtfTrackPrefix.setToolTipText("Tracking field prefix");
        m_jtfTrackId.setToolTipText("Starting tracking ID");
        m_jtfIter.setToolTipText("Number of times to publish selected operations");
        m_jtfDelay.setToolTipText("Time to delay between publications");
        m_jcbOps.setToolTipText("Publish listed operations or only selected operations");

        JPanel jpFields = new JPanel();
        jpFields.setLayout(new GridLayout(6, 0, 0, 5));

        jpFields.add(m_jtfTrackPrefix);
        jpFields.add(m_jtfTrackId);
        jpFields.add(m_jtfIter);
        jpFields.add(m_jtfDelay);
        jpFields.add(m_jcbOps);
        jpFields.add(m_jtfTTL);

        JPanel jp1 = new JPanel();
        jp1.setLayout(new BorderLayout(5, 0));
        jp1.add(jpLabels, BorderLayout.WEST);
        jp1.add(jpFields, BorderLayout.CENTER);

        JPanel jp2 = new JPanel();
        jp2.setLayout(new BoxLayout(jp2, BoxLayout.Y_AXIS));
        jp2.add(createSendCancelButtons());
        jp2.add(jp1);
        jp2.add(createCnvMsgIdPane());

        JPanel jp3 = new JPanel();
        jp3.setLayout(new GridLayout(1, 0));
        jp3.add(jp2);

        return jp3;
    }

    /**
     * Create the trading partner configuration Swing panel.
     * @return the trading partner configuration panel.
     */
    private JPanel createTPPane() {
        JLabel jlName = new JLabel("Name:", SwingConstants.RIGHT);
        JLabel jlDomain = new JLabel("Id-Type:", SwingConstants.RIGHT);
        JLabel jlId = new JLabel("Identifier:", SwingConstants.RIGHT);

        JPanel lblPanel = new JPanel();
        lblPanel.setLayout(new GridLayout(3, 0, 5, 5));

        lblPanel.add(jlName);
        lblPanel.add(jlDomain);
        lblPanel.add(jlId);

        // TP Name always enabled b/c JCB
        jlDomain.setEnabled(false);
        jlId.setEnabled(false);

        m_jcbTP = new JComboBox();
        m_jtfIdType = new JTextField(15);
        m_jtfId = new JTextField(15);
        // The id-type and identifier fields are read-only displays, filled by the partner combo
        // box listener.
        m_jtfIdType.setEnabled(false);
        m_jtfId.setEnabled(false);

        // Index of the configured default partner in the combo box. If the default name is absent
        // or the set is null, it stays 0.
        int nDefTP = 0;
        Set setNames = m_cfg.getTPNames();
        if (setNames != null) {
            String szDefaultTP = m_cfg.getDefaultTPName();

            Iterator itr = setNames.iterator();
            int i = 0;
            while (itr.hasNext()) {
                String tpName = (String) itr.next();
                if (tpName.equals(szDefaultTP)) {
                    nDefTP = i;
                }
                m_jcbTP.addItem(tpName);
                ++i;
            }
        }

        // Choosing a partner copies that partner's id-type and identifier from the config into the
        // two display fields.
        m_jcbTP.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JComboBox src = (JComboBox) evt.getSource();

                String name = (String) src.getSelectedItem();
                m_jtfIdType.setText(m_cfg.getTPIdType(name));
                m_jtfId.setText(m_cfg.getTPId(name));
            }
        });

        // The selection is made after the listener is registered so that the default partner's
        // fields get filled. An empty combo box is left with no selection.
        if (m_jcbTP.getItemCount() > 0) {
            m_jcbTP.setSelectedIndex(nDefTP);
        }

        m_jcbTP.setToolTipText("Select Partner Name");
        m_jtfIdType.setToolTipText("Set Partner Identity Type");
        m_jtfId.setToolTipText("Set Trading Partner Identity");

        JPanel txtPanel = new JPanel();
        txtPanel.setLayout(new GridLayout(3, 0, 5, 5));

        txtPanel.add(m_jcbTP);
        txtPanel.add(m_jtfIdType);
        txtPanel.add(m_jtfId);

        JPanel jp1 = new JPanel();
        jp1.setLayout(new BorderLayout(5, 0));

        // Wraps any existing border in padding plus a "Partner Information" titled border, with
        // the title on the outside.
        jp1.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createTitledBorder("Partner Information"), BorderFactory.createEmptyBorder(5, 5, 5, 5)), jp1
                .getBorder()));

        jp1.add(lblPanel, BorderLayout.WEST);
        jp1.add(txtPanel, BorderLayout.CENTER);

        return jp1;
    }

    /**
     * Create the GUI for configuring the Initiator.
     * 
     * @throws Exception
     */
    private void initGUI() throws Exception {
        // The request tab is built before the message tab, and the dialogs and popup menu are
        // created last and kept in fields for later use.
        setJMenuBar(createMenuBar());

        JTabbedPane jTabbedPane1 = new JTabbedPane();
        getContentPane().add(jTabbedPane1, BorderLayout.CENTER);

        JPanel jpInitReq = createInitReqPane();
        jTabbedPane1.add(jpInitReq, "Initiating Requests");

        JPanel jpInitRsp = createTreeTxtPane("Initiator", "Initiator Messages");
        jTabbedPane1.add(jpInitRsp, "Messages");

        m_jdProp = createPropDialog();
        m_jdSave = createSaveDataDialog();
        m_jpmRightClick = createRightClickMenu();

        // Closing the main window ends the application.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }

    /**
     * Extract the message ID from the acknowledgment node of a message.
     * 
     * @param node the tree node
     * @return the acknowledged message ID, or null if none
     */
    private String getAckMsgID(DefaultMutableTreeNode node) {
        DefaultMutableTreeNode ndAck = null;
        // A message node at level 2 is searched directly, and a document node at level 3 is
        // searched through its parent. Any other level yields null.
        switch (node.getLevel()) {
        case 2:
            ndAck = findChildNode(node, "INITIATOR.ACK");
            break;
        case 3:
            ndAck = findChildNode((DefaultMutableTreeNode) node.getParent(), "INITIATOR.ACK");
            break;
        }

        if (ndAck == null) {
            return null;
        }

        // The acknowledgment node's user object is expected to be a MyTreeNode whose data may be a
        // Rendezvous message.
        MyTreeNode mtn = (MyTreeNode) ndAck.getUserObject();
        Object obj = mtn.getData();
        if (obj instanceof TibrvMsg) {
            TibrvMsg msg = (TibrvMsg) obj;
            String id = null;
            try {
                // A TibrvException while reading the field is ignored and id stays null, so
                // callers get null both for "no acknowledgment" and for "unreadable
                // acknowledgment".
                id = (String) msg.get("messageID");
            } catch (TibrvException ex) {
            }
            return id;
        } else {
            return null;
        }
    }

    /**
     * Check if acknowledgment exists for a message.
     * 
     * @param node the tree node
     * @return true if acknowledged message
     */
    private boolean isMsgAcked(DefaultMutableTreeNode node) {
        // A message counts as acknowledged when an INITIATOR.ACK child exists, whatever that child
        // holds.
        return (findChildNode(node, "INITIATOR.ACK") != null);
    }

    /**
     * Method to invoke before sending operations.
     */
    private void prePublishing() {
        // prePublishing and postPublishing must stay mirror images, so that every control locked
        // before a run is unlocked again afterwards.
        m_jbSend.setEnabled(false);
        m_jbCancel.setEnabled(true);
        m_jcbTP.setEnabled(false);
        m_jtfTrackId.setEnabled(false);
        m_jtfTrackPrefix.setEnabled(false);
        m_jlOps.setEnabled(false);
        m_jtfIter.setEnabled(false);
        m_jtfDelay.setEnabled(false);
    }

    /**
     * Method to invoke after sending operations.
     */
    private void postPublishing() {
        m_jbSend.setEnabled(true);
        m_jbCancel.setEnabled(false);
        m_jcbTP.setEnabled(true);
        m_jtfTrackId.setEnabled(true);
        m_jtfTrackPrefix.setEnabled(true);
        m_jlOps.setEnabled(true);
        m_jtfIter.setEnabled(true);
        m_jtfDelay.setEnabled(true);
    }

    /**
     * Helper method to process publishing and fire off the worker thread for stuff to go out
     * @param nIter number of times to send each operation
     */
    private void startPublishing(final int nIter) {
        // Each call replaces m_worker with a new worker, which the Cancel button then interrupts.
        m_worker = new SwingWorker(this) {
            public Object construct() {
                // Controls are locked first. The current partner, encoding, message ID,
                // conversation ID, sequencing flag and time to live are then copied into the
                // initiator once for the whole run.
                prePublishing();
                String szTrackId = null;
                Object[] selValues = m_jlOps.getSelectedValues();

                ((EBXMLInitiator) m_app).setTPName(m_jcbTP.getSelectedItem().toString());
                m_app.setEncoding(m_jtfPayloadEncod.getText());
                m_app.setMsgID(m_jtfMsgId.getText());
                m_app.setCnvID(m_jtfCnvId.getText());
                m_app.setSequenced(m_jcbSequenced.isSelected());
                m_app.setTTL(m_jtfTTL.getValue());

                // The delay is read once per run. Zero or a negative value means no pause between
                // sends.
                int nDelay = m_jtfDelay.getValue();
                try {
                    for (int i = 0; i < nIter; ++i) {
                        for (int j = 0; j < selValues.length; ++j) {
                            String szOpId = (String) selValues[j];
                            ((EBXMLInitiator) m_app).setOpId(szOpId);
                            // Each operation gets its own attachments from the config before it is
                            // sent.
                            m_app.setAttachments(m_cfg.getAttachments(szOpId));

                            // The count runs on from the starting tracking ID. With start 100 and
                            // 2 operations, iteration 0 uses 100 and 101, and iteration 1 uses 102
                            // and 103. The ID is the prefix text followed by this number.
                            m_nCount = i * selValues.length + j + m_jtfTrackId.getValue();
                            szTrackId = m_jtfTrackPrefix.getText() + m_nCount;
                            ((EBXMLInitiator) m_app).setTrackingId(szTrackId);

                            try {
                                ((EBXMLInitiator) m_app).send();
                                // Thread.interrupted clears the flag as it reads it. The send that
                                // was just made is not undone.
                                if (Thread.interrupted()) {
                                    throw new InterruptedException();
                                }
                                // no delay after the last send
                                if ((i + 1 < nIter || j + 1 < selValues.length) && (nDelay > 0)) {
                                    // An interrupt during the sleep throws InterruptedException,
                                    // which the outer catch turns into "Interrupted".
                                    Thread.sleep(nDelay);
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                // A failed send stops the whole run, including the remaining
                                // iterations. The error dialog is shown only when m_frame is set,
                                // and the run still ends with "All Done".
                                String szErr = "Failed to send operation " + szOpId;
                                szErr += "\n" + ex.getClass().getName() + ": " + ex.getMessage();
                                szErr += "\nStopped at iteration " + (i + 1);
                                if (m_frame != null) {
                                    JOptionPane.showMessageDialog(m_frame, szErr, "Send Error",
                                            JOptionPane.ERROR_MESSAGE);
                                }
                                return "All Done";
                            }
                        }
                    }
                } catch (InterruptedException ex) {
                    return "Interrupted";
                }
                return "All Done";
            }

            public void finished() {
                // Advances the field past the last ID used. For example, after 100 to 103 were
                // used it shows 104. If nothing was sent, the count is still start minus 1, so the
                // field returns to the start value. A failed send still counts its ID.
                m_jtfTrackId.setValue(++m_nCount);
                postPublishing();
            }

            // Initialised when the worker is created, before any send, to one below the current
            // starting ID.
            private int m_nCount = m_jtfTrackId.getValue() - 1;
        };
        m_worker.start();
    }

    /**
     * Column headers for the payload table model created in createInitReqPane.
     */
    private static final String[] TBL_COLNAMES = { "File", "Path", "Type", "Id" };

    /**
     * The most recent publishing worker, which the Cancel button interrupts.
     */
    private SwingWorker m_worker;
    private WholeNumberField m_jtfTrackId = null;
    private WholeNumberField m_jtfIter = null;
    private WholeNumberField m_jtfDelay = null;
    private JComboBox m_jcbOps = null;
    private JComboBox m_jcbTP = null;
    private JTextField m_jtfIdType = null;
    private JTextField m_jtfId = null;
    private JTextField m_jtfTrackPrefix = null;
    private JButton m_jbSend;
    private JButton m_jbCancel;
    private JPopupMenu m_jpmRightClick;
}

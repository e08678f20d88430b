/*
 * Builds the shared Swing frame for the initiator and responder windows, and files each TibrvMsg
 * it is given into a tree with three levels below a hidden root: a level-1 transaction group, a
 * level-2 group keyed by a caller-chosen field, and one leaf per message. addIntoTree places each
 * message, ORs a colour state onto its level-2 group, trims the oldest completed groups and
 * selects the new leaf. That selection fires the tree listener, which prints the message into the
 * main text area and enables the Save menu item. The Properties and Save dialogs share two
 * mirrored save-directory fields, which isValidPath checks before saveData writes the selected
 * leaf. Subclasses implement the abstract hooks for checkbox, encoding and right-click events, and
 * must build the menu bar before the tree can fire selection events.
 */
package com.tibco.ax.ebxml.tutorial.gui;

import com.tibco.ax.ebxml.tutorial.EBXMLTutorialBase;
import com.tibco.ax.ebxml.tutorial.EBXMLTutorialConfig;
import com.tibco.ax.ebxml.tutorial.gui.util.WholeNumberField;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This is the base class for the GUI versions of the Initiator and Responder.
 */
abstract public class EBXMLGUIBase extends JFrame {
    // Keys for tree nodes for messages
    public static final String ERROR                   = "ERROR";
    /**
     * addIntoTree, setState(String) and setMsgType look for these keys as substrings of a leaf
     * name, so a name matches as long as it contains a key anywhere.
     */
    public static final String INIT_REQ                = "INITIATOR.REQUEST";
    public static final String INIT_RSP                = "INITIATOR.RESPONSE";
    public static final String INIT_ACK                = "INITIATOR.ACK";
    public static final String RSP_REQ                 = "RESPONDER.REQUEST";
    public static final String RSP_ACK                 = "RESPONDER.ACK";
    public static final String RSP_RSP                 = "RESPONDER.RESPONSE";

    /**
     * Column count given to every text field this class creates.
     */
    protected static final int    TXT_LENGTH           = 15;

    /**
     * Placeholder name for level-1 and level-2 nodes when a message carries no usable name. An
     * error leaf that would land under an Unknown level-1 is not added at all.
     */
    private static final String   STR_UNKNOWN          = "Unknown";
    /**
     * Starting value of the transactions-kept field, which removeOldTreeNode reads as the cap on
     * completed level-2 groups left in the tree.
     */
    private static final int      MAX_TXS_KEPT         = 20;

    protected WholeNumberField              m_jtfTTL       = null;
    protected JTextArea                     m_jtaAdvisory;
    protected JTextArea                     m_jtaError;
    protected JTextArea                     m_jtaMainTxtArea;
    protected JTextField                    m_jtfPayloadEncod;
    /**
     * Encoding used when the Save dialog writes a message to disk. It is kept apart from
     * m_jtfPayloadEncod, which onPropDlgClosing passes to the app.
     */
    protected JTextField                    m_jtfFileWriteEncod;
    /**
     * The menu and properties save-directory fields mirror each other. Enter in either one copies
     * a valid path into the other, and Cancel and Save also copy between them.
     */
    protected JTextField                    m_jtfMenuSaveDir;
    protected JTextField                    m_jtfPropSaveDir;
    protected JTextField                    m_jtfMsgId;
    /**
     * Declared as a JTextField, but init assigns a WholeNumberField, and removeOldTreeNode casts
     * it back to read the cap.
     */
    protected JTextField                    m_jtfTxsKept;
    protected JTree                         m_tree;
    protected JCheckBox                     m_jcbAckReq;
    protected JCheckBox                     m_jcbSignAck;
    protected JCheckBox                     m_jcbDupElim;
    protected JCheckBox                     m_jcbAutoSave;
    protected JCheckBox                     m_jcbSequenced;
    protected JList                         m_jlOps;
    protected JDialog                       m_jdProp;
    protected JDialog                       m_jdSave;
    /**
     * Modal dialog created in init and laid out by createSaveDataDialog. The OK button hides it
     * after a successful save.
     */
    protected JDialog                       m_jdFileSave;
    protected JButton                       m_jbFileSaveOK;
    protected JMenuItem                     m_miSave;
    protected JLabel                        m_jlSaveDir;
    /**
     * Must be assigned before the operation list listener or setPayloadTable runs, because both
     * use it without a null check.
     */
    protected PayloadTableModel             m_tmPayload;
    protected DefaultTreeModel              m_treeModel;
    protected DefaultMutableTreeNode        m_treeRoot;
    /**
     * Last node picked in the tree, kept up to date by the selection listener in createReqTree.
     * The Save dialog's OK button saves this node.
     */
    protected DefaultMutableTreeNode        m_ndSelected;

    protected EBXMLTutorialConfig           m_cfg          = null;
    /**
     * Source of the auto-save, encoding, save-directory and profiling settings that the listeners
     * and pane builders read and write.
     */
    protected EBXMLTutorialBase             m_app;

    // List of tree nodes whose associated messages are complete
    private LinkedList                      m_completedList;

    /**
     * Builds no panes itself. init only creates the fields, dialogs and listeners that the create*
     * methods and event handlers later rely on.
     */
    protected EBXMLGUIBase(String szTitle, EBXMLTutorialBase app, EBXMLTutorialConfig cfg) {
        super(szTitle);

        init(app, cfg);
    }

    /**
     * Add a node and update the tree.
     * 
     * @param   data        - the message data
     * @param   szIdKey     - the key to the request/response pairs
     * @param   szLeafName  - the node title
     * @param   szKeyVal2   - the level-2 key value
     * @return  The TreePath for the new node.
     * @exception TibrvException
     */
    public TreePath addIntoTree(TibrvMsg data, String szIdKey, String szLeafName, String szKeyVal2) 
    throws TibrvException {
        // ndChanged records the highest node whose children changed, so one reload refreshes the
        // view: the level-2 node when a leaf joins it, the level-1 node when a new level-2 is
        // added under it, or the root when a whole new branch is made.
        DefaultMutableTreeNode  ndChanged = null; 
        DefaultMutableTreeNode  tnLeaf = null;

        // create a new leaf
        tnLeaf = new DefaultMutableTreeNode(szLeafName);

        // set the new leaf's user object 
        MyTreeNode ndLeaf = new MyTreeNode(szLeafName, data, szKeyVal2);
        // The leaf carries only the LEAF bit, so MyRenderer draws it with the message icon. The
        // colour state goes on the level-2 parent further down.
        ndLeaf.setState(MyTreeNode.LEAF);
        tnLeaf.setUserObject(ndLeaf);

        // data.get may throw TibrvException, which propagates to the caller before the tree is
        // touched.
        String szLevel1Name = (String)data.get("transactionName");
        String opID = (String)data.get("operationID");

        // Without a transactionName, the text after the last '/' of operationID is used. For
        // example, "x/y/Order" gives "Order", and an id with no '/' is used whole because
        // lastIndexOf returns -1 and the substring then starts at 0.
        if (EBXMLUtil.hasNoValue(szLevel1Name) && EBXMLUtil.hasValue(opID)) {
            szLevel1Name = opID.substring((opID.lastIndexOf("/")+1), opID.length());
        }
        // The level-2 name comes from whichever field the caller names in szIdKey. If it is null,
        // the lookups below match by szKeyVal2 instead.
        String szLevel2Name = (String)data.get(szIdKey);

        // find the level-2 and the new parent node of the tree.
        DefaultMutableTreeNode ndLevel2 = null;

        // With no level-1 name, every level-1 group is searched for a matching level-2. If none
        // matches, both names become Unknown and a new branch is built after this block.
        if (EBXMLUtil.hasNoValue(szLevel1Name)) {
            // No level-1 name.
            ndLevel2 = findMatchingL2Node(szLevel2Name, szKeyVal2);
            if (ndLevel2 != null) {
                // Level-2 has been matched.
                ndLevel2.add(tnLeaf);
                ndChanged = ndLevel2;
            } else {
                // Set to Unknown.
                szLevel1Name = STR_UNKNOWN;
                szLevel2Name = STR_UNKNOWN;
            }
        } else {
            // Level-1 name specified.
            DefaultMutableTreeNode  ndLevel1 = findMatchingNode(m_treeRoot, szLevel1Name, szKeyVal2);
            // The level-1 is matched by name among the root's children. If it is absent, ndChanged
            // stays null and a new level-1 and level-2 pair is created after this block.
            if (ndLevel1 != null) {
                // Got to the level-1 node.
                ndLevel2 = findMatchingNode(ndLevel1, szLevel2Name, szKeyVal2);
                if (ndLevel2 != null) {
                    // Found the level-2.
                    ndLevel2.add(tnLeaf);
                    ndChanged = ndLevel2;
                } else {
                    // Did not find the level-2 under the level-1.
                    // First see if a level-2 has been specified.
                    if (EBXMLUtil.hasNoValue(szLevel2Name)) {
                        // not specified
                        szLevel2Name = STR_UNKNOWN;
                    }
                    // Create a new level-2, add leaf to it.
                    ndLevel2 = new DefaultMutableTreeNode(szLevel2Name);
                    // New group nodes hold their own name as data, so MyTreeNode.toString adds no
                    // timestamp. Later name comparisons in findMatchingNode still match them.
                    MyTreeNode mtn = new MyTreeNode(szLevel2Name, szLevel2Name, szKeyVal2);
                    ndLevel2.add(tnLeaf);
                    ndLevel2.setUserObject(mtn);
                    // Add to level-1.
                    ndLevel1.add(ndLevel2);
                    // Only the level-1 gained a child here. removeOldTreeNode therefore does
                    // nothing on this call, because the level-1 is not at depth 2.
                    ndChanged = ndLevel1;
                }
            }
        }

        // Reached when no level-1 matched, or when the level-1 name was empty and no level-2
        // matched. An error leaf headed for Unknown returns null without touching the tree, so
        // callers must accept a null path.
        if (ndChanged == null) {
            // Did not get to the level-1 at all.
            if (szLeafName.indexOf(ERROR) >= 0 &&
                szLevel1Name.equals(STR_UNKNOWN)) {
                // no need to add the error node.
                return null;
            }

            // need to create a new parent node.
            if (EBXMLUtil.hasNoValue(szLevel2Name)) {
                // not specified
                szLevel2Name = STR_UNKNOWN;
            }
            // The branch is put together off the tree and attached to the root with a single add,
            // so one reload of the root shows all of it.
            ndLevel2 = new DefaultMutableTreeNode(szLevel2Name);
            MyTreeNode mtn = new MyTreeNode(szLevel2Name, szLevel2Name, szKeyVal2);
            ndLevel2.add(tnLeaf);
            ndLevel2.setUserObject(mtn);

            // A new level-1 is built here even when an Unknown level-1 already exists, since no
            // level-1 lookup is made for the Unknown name.
            DefaultMutableTreeNode  newLevel1 = new DefaultMutableTreeNode(szLevel1Name);
            mtn = new MyTreeNode(szLevel1Name, szLevel1Name, szKeyVal2);
            newLevel1.add(ndLevel2);
            newLevel1.setUserObject(mtn);

            // add to root
            m_treeRoot.add(newLevel1);
            ndChanged = m_treeRoot;
        }

        // Set the state of the node to that of the leaf just added
        ((MyTreeNode)ndLevel2.getUserObject()).setState(szLeafName);
        // The level-2 state is ORed with the leaf's colour first, so a leaf that completes the
        // group is already visible to removeOldTreeNode. For example, a group at BLUE (1) that
        // receives an INITIATOR.RESPONSE leaf becomes 33 and counts as complete. Trimming only
        // runs when ndChanged is the level-2 node itself.
        removeOldTreeNode(ndChanged);

        // Update the changed tree nodes.
        m_treeModel.reload(ndChanged);

        // Show the added node.
        TreePath tpAdded = new TreePath(tnLeaf.getPath());
        // Selecting the new leaf fires the tree selection listener, which replaces the main text
        // area with this message and enables Save.
        m_tree.expandPath(tpAdded);
        m_tree.setSelectionPath(tpAdded);
        m_tree.scrollPathToVisible(tpAdded);

        // The returned path runs root, level-1, level-2, leaf, which is the shape
        // setTreeNodeCompleteIcon expects.
        return tpAdded;
    }

    /**
     * Calling this creates m_treeRoot, m_treeModel and m_tree through createReqTree, and the text
     * areas through createAllTxtPanes. It then places the tree to the left of the text panes, with
     * the divider 250 pixels in.
     */
    public JPanel createTreeTxtPane(String szTreeTitle, String szTxtTitle) {
        // Tree pane
        JScrollPane treePane = createReqTree(szTreeTitle);

        // Text panes for error, advisory
        JPanel txtPane = createAllTxtPanes(szTxtTitle);

        // Split the two.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePane, txtPane);
        splitPane.setOneTouchExpandable(true);
        splitPane.setDividerLocation(250);

        JPanel  pane = new JPanel();
        pane.setLayout(new BorderLayout());
        pane.add(splitPane, BorderLayout.CENTER);

        return pane;
    }

    /**
     * Returns the first direct child whose MyTreeNode key contains searchKey as a substring, or
     * null. For example, "REQUEST" matches keys holding either INITIATOR.REQUEST or
     * RESPONDER.REQUEST. Every child must carry a MyTreeNode user object for the cast to succeed.
     */
    public DefaultMutableTreeNode findChildNode(DefaultMutableTreeNode node, String searchKey) {
        int count = node.getChildCount();

        for (int i=0; i < count; i++) {
            DefaultMutableTreeNode tn = (DefaultMutableTreeNode)node.getChildAt(i);
            MyTreeNode  mtn = (MyTreeNode)tn.getUserObject();
            String key = mtn.getKey();

            if (key.indexOf(searchKey) >= 0)
                return tn;
        }
        return null;
    }

    /**
     * Path component 2 is the level-2 node (0 is the root, 1 the level-1), so tp needs at least
     * three components, like the paths addIntoTree returns. COMPLETE is ORed in, so the green icon
     * shows unless RED is already set. Unlike addIntoTree, this does not put the group on the
     * completed list, so it is not counted for trimming.
     */
    public void setTreeNodeCompleteIcon(TreePath tp) {
        DefaultMutableTreeNode tn = (DefaultMutableTreeNode)tp.getPathComponent(2);
        MyTreeNode  mtn = (MyTreeNode)tn.getUserObject();
        mtn.setState(MyTreeNode.COMPLETE);
        m_treeModel.reload(tn);
    }

    /**
     * Same as the four-argument form with no separator line.
     */
    public static void write(TibrvMsg msg, int nLevel, JTextArea jta) throws TibrvException {
        write(msg, nLevel, jta, false);
    }

    /**
     * Appends one "name:  value" line per field, with four spaces of indent per nesting level.
     * Nested messages recurse one level deeper with the same separator flag, so with bSeparator
     * each nested message also ends with its own rule line.
     */
    public static void write(TibrvMsg msg, int nLevel, JTextArea jta, boolean bSeparator) throws TibrvException {
        int nFields = msg.getNumFields();
        for (int i=0; i < nFields; i++) {
            writeTabs(nLevel, jta);

            TibrvMsgField   field = msg.getFieldByIndex(i);
            if (field.type == 1) {
                // submessage
                write((TibrvMsg)field.data, nLevel+1, jta, bSeparator);
            } else if (field != null) {
                jta.append(field.name + ":  " + field.data + "\n");
            }
        }
        if (bSeparator) {
            jta.append("__________________________________________________\n");
        }
    }

    /**
     * Indent is four spaces per level, so level 2 gives eight spaces.
     */
    public static void writeTabs(int nLevels, JTextArea jta) {
        for (int i=0; i < nLevels; i++) {
            jta.append("    ");
        }
    }

    /**
     * Hooks each subclass implements. The checkbox, encoding-field and tree-mouse listeners built
     * in this class call them.
     */
    protected abstract void onDupElimChanged(boolean bDupElim);
    protected abstract void onAckReqChanged(boolean bAckReq);
    protected abstract void onEncodeChanged(JTextField jtfEncod);
    protected abstract void onSignAckReqChanged(boolean bSignAckReq);
    protected abstract void treeOnRightClick(MouseEvent event);

    /**
     * Returns null when path names an existing directory. Otherwise it returns error text ready
     * for a dialog: the "not specified" text for values EBXMLUtil.hasNoValue rejects, or the "not
     * a valid directory" text for paths that are missing or are plain files.
     */
    protected String isValidPath(String path) {
        if(EBXMLUtil.hasNoValue(path))
            return "Save directory is not specified.\nEnter again.";

        File    fp = new File(path);
        if(!fp.isDirectory())
            return "Save directory '" + path + "' is not a valid directory.\nEnter again.";

        return null;
    }

    /**
     * Uses m_jlSaveDir and m_jtfPropSaveDir from init, and creates m_jcbAutoSave, which
     * onPropDlgClosing later reads, so this must run before that method is used. jbOK is the
     * button whose enabled state follows the directory text.
     */
    protected JPanel createAutoSavePanel(final JButton jbOK) {
        m_jlSaveDir.setEnabled(false);
        JPanel jpSaveDir = new JPanel();
        jpSaveDir.setLayout(new BorderLayout());
        jpSaveDir.add(m_jlSaveDir, BorderLayout.WEST);
        jpSaveDir.add(m_jtfPropSaveDir, BorderLayout.CENTER);

        m_jcbAutoSave = new JCheckBox("Automatically Save Incoming Messages");
        m_jcbAutoSave.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // The auto-save flag reaches the app as soon as the box changes, not when the
                // dialog closes.
                boolean bAutoSave = e.getStateChange() == ItemEvent.SELECTED;
                m_app.setAutoSave(bAutoSave);
                m_jlSaveDir.setEnabled(bAutoSave);
                m_jtfPropSaveDir.setEnabled(bAutoSave);

                // With auto-save on, OK is enabled only for a non-empty directory. Whether that
                // directory exists is checked later, by onPropDlgClosing.
                if (bAutoSave) {
                    // disable the OK button if no dir specified
                    jbOK.setEnabled(!m_jtfPropSaveDir.getText().equals(""));
                } else {
                    // don't have anything to do with the OK button
                    // enable it always.
                    jbOK.setEnabled(true);
                }
            }
        });

        JPanel jpSave = new JPanel();
        // Two grid rows: the checkbox above the directory row, with 5-pixel gaps.
        jpSave.setLayout(new GridLayout(2, 0, 5, 5));
        jpSave.setBorder(BorderFactory.createTitledBorder("Save Document"));
        jpSave.add(m_jcbAutoSave);
        jpSave.add(jpSaveDir);

        return jpSave;
    }

    /**
     * In profiling mode only the main area is shown, and m_jtaAdvisory and m_jtaError are never
     * created, so they stay null. Otherwise the main area sits above the error area, and that pair
     * sits above the advisory area.
     */
    protected JPanel createAllTxtPanes(String szTitle) {
        // main text pane
        JScrollPane jspMain = createMainTxtPane(szTitle);

        // if not in profiling mode
        JSplitPane sp2 = null;
        // sp2 stays null in profiling mode. The second isProfiling check below then adds jspMain,
        // so sp2 is only added once it has been built.
        if (false == m_app.isProfiling()) {
            // advisory and error messages
            JScrollPane jspAdv = createAdvPane();
            JScrollPane jspErr = createErrPane();

            // Split into two and add.
            JSplitPane sp1 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jspMain, jspErr);
            sp1.setOneTouchExpandable(true);
            sp1.setDividerLocation(280);

            sp2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, sp1, jspAdv);
            sp2.setOneTouchExpandable(true);
            sp2.setDividerLocation(410);
        }

        // Set them into a single panel and return it.
        JPanel jpPane = new JPanel();
        jpPane.setLayout(new BorderLayout());
        if (m_app.isProfiling()) {
            jpPane.add(jspMain, BorderLayout.CENTER);
        } else {
            jpPane.add(sp2, BorderLayout.CENTER);
        }
        // Preferred size for the whole text column; the split dividers at 280 and 410 pixels are
        // measured inside it.
        jpPane.setPreferredSize(new Dimension(650, 550));
        return jpPane;
    }

    /**
     * Read-only, word-wrapped area of five rows for delivery advisories, held in m_jtaAdvisory for
     * subclasses to append to.
     */
    protected JScrollPane createAdvPane() {
        // text area for advisory messages
        m_jtaAdvisory = new JTextArea(5, 40);
        m_jtaAdvisory.setEditable(false);
        m_jtaAdvisory.setLineWrap(true);
        m_jtaAdvisory.setWrapStyleWord(true);

        JScrollPane jspAdvArea = new JScrollPane(m_jtaAdvisory);
        jspAdvArea.setBorder(BorderFactory.createCompoundBorder(
                                BorderFactory.createCompoundBorder(
                                BorderFactory.createTitledBorder("RVCM Delivery Advisory Messages"),
                                BorderFactory.createEmptyBorder(2,2,2,2)),
                                jspAdvArea.getBorder()));

        return jspAdvArea;
    }

    /**
     * Create a panel for Payload Encoding 
     */
    protected JPanel createPayloadEncodePanel() {
        // m_jtfPayloadEncod is created in init with an Enter listener that calls onEncodeChanged.
        // onPropDlgClosing also sends its text to the app.
        JLabel jlEncode = new JLabel("Encoding for Reading/Writing Payload:", SwingConstants.RIGHT);
        jlEncode.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 5));

        // encoding panel
        JPanel  jpEncode = new JPanel();
        jpEncode.setLayout(new BorderLayout());
        jpEncode.add(jlEncode, BorderLayout.WEST);
        jpEncode.add(m_jtfPayloadEncod, BorderLayout.CENTER);
        jpEncode.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        return jpEncode;
    }

    /**
     * Read-only, word-wrapped area of five rows held in m_jtaError.
     */
    protected JScrollPane createErrPane() {
        // text area for error messages
        m_jtaError = new JTextArea(5, 40);
        m_jtaError.setEditable(false);
        m_jtaError.setLineWrap(true);
        m_jtaError.setWrapStyleWord(true);

        JScrollPane jspErrorArea = new JScrollPane(m_jtaError);
        jspErrorArea.setBorder(BorderFactory.createCompoundBorder(
                                BorderFactory.createCompoundBorder(
                                BorderFactory.createTitledBorder("Error Messages"),
                                BorderFactory.createEmptyBorder(2,2,2,2)),
                                jspErrorArea.getBorder()));

        return jspErrorArea;
    }

    /**
     * The tree selection listener clears this area on every selection and then writes the selected
     * leaf's message into it.
     */
    protected JScrollPane createMainTxtPane(String szTitle) {
        // text area for request and response
        m_jtaMainTxtArea = new JTextArea(15, 40);
        m_jtaMainTxtArea.setEditable(false);
        m_jtaMainTxtArea.setLineWrap(true);
        m_jtaMainTxtArea.setWrapStyleWord(true);

        JScrollPane jspTxtArea = new JScrollPane(m_jtaMainTxtArea);
        jspTxtArea.setBorder(BorderFactory.createCompoundBorder(
                                BorderFactory.createCompoundBorder(
                                BorderFactory.createTitledBorder(szTitle),
                                BorderFactory.createEmptyBorder(2,2,2,2)),
                                jspTxtArea.getBorder()));
        return jspTxtArea;
    }

    /**
     * Create a MsgId pane.  If the server generates the Msg ID, it's empty and non-editable;
     * otherwise, it shows a RFC2822 ID value.
     */
    protected JPanel createMsgIdPane() {
        m_jtfMsgId = new JTextField(TXT_LENGTH);
        m_jtfMsgId.setEditable(false);

        final JCheckBox jcbMsgId = new JCheckBox("Server Generates Message ID", true);
        jcbMsgId.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Checking the box again discards any typed ID. Each uncheck puts a freshly
                // generated RFC 2822-style ID into the field.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    m_jtfMsgId.setEditable(false);
                    m_jtfMsgId.setText("");
                } else {
                    m_jtfMsgId.setEditable(true);
                    m_jtfMsgId.setText(EBXMLUtil.getRFC2822MsgID());
                }
            }
        });

        JPanel jpMsg = new JPanel();
        jpMsg.setLayout(new BoxLayout(jpMsg, BoxLayout.Y_AXIS));
        jpMsg.add(jcbMsgId);
        jpMsg.add(m_jtfMsgId);

        return jpMsg;
    }

    /**
     * The first operation is selected before the listener is attached, so no event fires then, and
     * createPayloadTablePane fills the table for it. Several rows may be selected, but the payload
     * table is filled only when exactly one is; zero or several selections clear it.
     */
    protected JScrollPane createOpListPane() {
        // operation list
        m_jlOps = new JList(m_cfg.getOps());
        m_jlOps.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        m_jlOps.setSelectedIndex(0);
        m_jlOps.setVisibleRowCount(10);
        m_jlOps.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                JList src = (JList)evt.getSource();

                Object[] selValues = src.getSelectedValues();

                if (selValues.length != 1) {
                    m_tmPayload.clear();
                } else {
                    setPayloadTable((String)selValues[0]);
                }
            }
        });

        JScrollPane jsp = new JScrollPane(m_jlOps);
        jsp.setBorder(BorderFactory.createTitledBorder("Operations"));
        jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        return jsp;
    }

    /**
     * Builds the ack and duplicate checkboxes. The listeners keep Sign Ack from being on while Ack
     * Requested is off, and pass each change to the subclass hooks.
     */
    protected JPanel createPerMsgPropsPane() {
        // check boxes
        m_jcbDupElim = new JCheckBox("Eliminate Duplicate");
        m_jcbAckReq  = new JCheckBox("Ack Requested");
        m_jcbSignAck  = new JCheckBox("Sign Ack");

        m_jcbDupElim.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                EBXMLGUIBase.this.onDupElimChanged(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        m_jcbAckReq.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Turning Ack Requested off also turns Sign Ack off. That fires the Sign Ack
                // listener, so onSignAckReqChanged(false) runs before onAckReqChanged(false).
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    EBXMLGUIBase.this.m_jcbSignAck.setSelected(false);
                }
                EBXMLGUIBase.this.onAckReqChanged(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        m_jcbSignAck.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Ticking Sign Ack forces Ack Requested on. That fires its listener first, so
                // onAckReqChanged(true) runs before onSignAckReqChanged(true). setSelected on a
                // box already in that state fires no ItemEvent, so the two listeners do not loop.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    EBXMLGUIBase.this.m_jcbAckReq.setSelected(true);
                }
                EBXMLGUIBase.this.onSignAckReqChanged(e.getStateChange() == ItemEvent.SELECTED);
            }
        });

        JPanel jpPanel = new JPanel();
        jpPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("perMessage Characteristics"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)),
                jpPanel.getBorder()));
        
        jpPanel.setLayout(new GridLayout(0,2));
        jpPanel.add(m_jcbAckReq);
        jpPanel.add(m_jcbSignAck);
        jpPanel.add(m_jcbDupElim);
        
        // The Sequenced box exists only when the app is an EBXMLInitiator. Otherwise
        // m_jcbSequenced stays null.
        if (this.m_app instanceof EBXMLInitiator) {
            m_jcbSequenced = new JCheckBox("Sequenced");
            jpPanel.add(m_jcbSequenced);
        }

        return jpPanel;
    }

    /**
     * Must run after createOpListPane, because it reads m_jlOps. setPayloadTable writes into
     * m_tmPayload rather than tblModel, so the initial rows show only when tblModel is that same
     * model.
     */
    protected JScrollPane createPayloadTablePane(PayloadTableModel tblModel) {
        // update table with selected operation name
        String szOp = (String)m_jlOps.getSelectedValue();
        setPayloadTable(szOp);

        // create table    
        JTable table = new JTable(tblModel);
        JScrollPane jspTbl = new JScrollPane(table);
        jspTbl.setBorder(BorderFactory.createTitledBorder("Payload & Attachments"));
        jspTbl.setPreferredSize(new Dimension(400, 100));
        jspTbl.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        jspTbl.setViewportView(table);

        return jspTbl;
    }

    /**
     * Create the message request/response tree.
     * 
     * @return JScrollPane
     */
    protected JScrollPane createReqTree(String szTitle) {
        // create the tree
        m_treeRoot = new DefaultMutableTreeNode(szTitle);
        // Each call makes a fresh root and model. addIntoTree, findMatchingL2Node and the trimming
        // code all work on these fields.
        m_treeModel = new DefaultTreeModel(m_treeRoot);
        m_tree = new JTree(m_treeModel);

        // Set the decorations
        m_tree.putClientProperty("JTree.lineStyle", "Angled");

        // Set the icons for the tree.
        m_tree.setCellRenderer(new MyRenderer());

        // Let the selection follow the expanded selection.
        m_tree.setExpandsSelectedPaths(true);

        // Don't show the root.
        m_tree.setRootVisible(false);

        // Show handles for the level-1 nodes.
        m_tree.setShowsRootHandles(true);

        // Set selection pattern.
        m_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // Handle selection on tree.
        m_tree.addTreeSelectionListener(new TreeSelectionListener() {
            // The selection becomes null when it is cleared, for example when a selected node is
            // removed; Save is then disabled. Only leaves with a user object show data and enable
            // Save, which matches saveData's need for message data.
            public void valueChanged(TreeSelectionEvent e) {
                m_ndSelected = (DefaultMutableTreeNode)m_tree.getLastSelectedPathComponent();

                if (m_ndSelected == null) {
                    m_miSave.setEnabled(false);
                    return;
                }

                // clear the text in the text field
                m_jtaMainTxtArea.setText(null);

                Object nodeInfo = m_ndSelected.getUserObject();
                if (m_ndSelected.isLeaf() && nodeInfo != null) {
                    // enable the save menu item
                    m_miSave.setEnabled(true);
                    try {
                        // Errors while printing are shown in a dialog rather than thrown out of
                        // the Swing listener.
                        write((TibrvMsg)((MyTreeNode)nodeInfo).getData(), 0, m_jtaMainTxtArea);
                    } catch (TibrvException ex) {
                        JOptionPane.showMessageDialog(null, ex.getMessage(), "Setting Text Area", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    // disable the save menu item
                    m_miSave.setEnabled(false);
                }
            }
        });

        // Mouse click handling
        m_tree.addMouseListener(new MouseAdapter() {
            // Only right clicks are passed to treeOnRightClick. Left clicks reach the code through
            // the selection listener.
            public void mouseClicked(MouseEvent event) {
                super.mousePressed(event);

                boolean rclick = SwingUtilities.isRightMouseButton(event);
                if (rclick) {
                    treeOnRightClick(event);
                }
            }
        });

        JScrollPane treeView = new JScrollPane(m_tree);

        return treeView;
    }


    /**
     * This must be built before any tree selection happens, because the selection listener uses
     * m_miSave, which createMenuFile creates.
     */
    protected JMenuBar createMenuBar() {
        JMenu mnuFile = createMenuFile();
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(mnuFile);

        JMenu mnuEdit = createMenuEdit();
        menuBar.add(mnuEdit);

        return menuBar;
    }

    /**
     * The Properties item shows m_jdProp, so that dialog must be assigned before the item is
     * clicked.
     */
    protected JMenu createMenuEdit() {
        JMenuItem miProp = new JMenuItem("Properties...");
        miProp.setMnemonic('p');
        miProp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_jdProp.setVisible(true);
            }});

        JMenu menu = new JMenu("Edit");
        menu.add(miProp);
        menu.setMnemonic('E');

        return menu;
    }

    /**
     * Save starts disabled, and the tree listener enables it only while a leaf is selected. It
     * shows m_jdSave. Exit ends the JVM with status 0. System GC asks for a collection;
     * removeNodeUserObjs drops message references so trimmed messages can be reclaimed.
     */
    protected JMenu createMenuFile() {
        JMenuItem miExit = new JMenuItem("Exit");
        miExit.setMnemonic('x');
        miExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.exit(0); // exit normally
            }});

        m_miSave = new JMenuItem("Save...");
        m_miSave.setEnabled(false); 
        m_miSave.setMnemonic('S');
        m_miSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_jdSave.setVisible(true);
            }});

        // System GC
        JMenuItem miGC = new JMenuItem("System GC");
        miGC.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.gc();
            }
        });

        JMenu menu = new JMenu("File");
        menu.add(m_miSave);
        menu.addSeparator();
        menu.add(miExit);
        menu.addSeparator();
        menu.add(miGC);
        menu.setMnemonic('F');

        return menu;
    }

    /**
     * A text field's ActionListener fires when Enter is pressed, so onEncodeChanged sees a new
     * encoding only on Enter, not on each keystroke.
     */
    protected void addListenerEncode(final JTextField jtf) { 
        jtf.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onEncodeChanged(jtf);
            }
        });
    }

    /**
     * Enter in jtfSrc validates its path and, only on success, copies it into jtfCopy. init wires
     * this in both directions between the two save-directory fields.
     */
    protected void addListenerSaveDirLoc(final JTextField jtfSrc, final JTextField jtfCopy) {
        jtfSrc.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onSaveDirLocChanged(jtfSrc, jtfCopy);
            }
        });
    }


    /**
     * The payload encoding always goes to the app, and the path is copied into the menu field
     * before any check, so even a rejected path appears there. The path is validated and handed to
     * setSaveDir only while auto-save is checked. The method returns false after showing the
     * error.
     */
    protected boolean onPropDlgClosing() {
        m_app.setEncoding(m_jtfPayloadEncod.getText());

        String  path = m_jtfPropSaveDir.getText();
        m_jtfMenuSaveDir.setText(path);

        if (m_jcbAutoSave.isSelected()) {
            String  errMsg = isValidPath(path);
            if (errMsg != null) {
                JOptionPane.showMessageDialog(null, errMsg, "Save Directory", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            m_app.setSaveDir(path);
        }
        return true;
    }

    /**
     * Returns true and copies the path only when isValidPath accepts it. Otherwise it shows the
     * error and leaves jtfCopy unchanged.
     */
    protected boolean onSaveDirLocChanged(JTextField jtfSrc, JTextField jtfCopy) {
        String  path = jtfSrc.getText();

        String  errMsg = isValidPath(path);
        if (errMsg != null) {
            JOptionPane.showMessageDialog(null, errMsg, "Save Directory", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        jtfCopy.setText(path);

        return true;
    }

    /**
     * Lays out the m_jdFileSave dialog created in init, using the write-encoding field, the menu
     * save-directory field and the OK button from init. Cancel restores the menu directory from
     * the properties field, undoing unsaved edits, and hides the dialog.
     */
    protected JDialog createSaveDataDialog() {
        // labels
        JLabel jlEncode = new JLabel( "Save Encoding:", SwingConstants.RIGHT);
        JLabel jlSave = new JLabel("Save Directory:", SwingConstants.RIGHT);

        JPanel jpLbl = new JPanel();
        jpLbl.setLayout(new GridLayout(2, 0, 0, 3));
        jpLbl.add(jlEncode);
        jpLbl.add(jlSave);

        // fields
        JPanel jpFields = new JPanel();
        jpFields.setLayout(new GridLayout(2, 0, 0, 3));
        jpFields.add(m_jtfFileWriteEncod);
        jpFields.add(m_jtfMenuSaveDir);

        // labels and fields panel
        JPanel jp = new JPanel();
        jp.setLayout(new BorderLayout(5, 0));
        jp.add(jpLbl, BorderLayout.WEST);
        jp.add(jpFields, BorderLayout.CENTER);

        // cancel button
        JButton jbCancel = new JButton("Cancel");
        jbCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                m_jtfMenuSaveDir.setText(m_jtfPropSaveDir.getText());
                m_jdFileSave.setVisible(false);
            }
        });
        JPanel jpButtons = new JPanel();
        jpButtons.setLayout(new GridLayout(1, 0, 5, 0));
        jpButtons.add(m_jbFileSaveOK);
        jpButtons.add(jbCancel);

        JPanel jp1 = new JPanel();
        jp1.setLayout(new BorderLayout());
        jp1.add(jpButtons, BorderLayout.EAST);

        // The whole thing
        JPanel jp2 = new JPanel();
        jp2.setLayout(new BorderLayout(0, 5));
        jp2.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jp2.add(jp, BorderLayout.CENTER);
        jp2.add(jp1, BorderLayout.SOUTH);

        m_jdFileSave.getContentPane().setLayout(new BorderLayout(0, 5));
        m_jdFileSave.getContentPane().add(jp2, BorderLayout.CENTER);
        m_jdFileSave.pack();

        return m_jdFileSave;
    }

    /**
     * The inner panel sits in the WEST of an outer panel, so the number field keeps its preferred
     * width instead of stretching.
     */
    protected JPanel createTxsKeptPanel() {
        JLabel jlMsgsKept = new JLabel("Max. Completed Transactions Kept:", SwingConstants.RIGHT);
        jlMsgsKept.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 5));

        // transactions kept panel
        JPanel  jp1 = new JPanel();
        jp1.setLayout(new BorderLayout());
        jp1.add(jlMsgsKept, BorderLayout.WEST);
        jp1.add(m_jtfTxsKept, BorderLayout.CENTER);
        jp1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel  jp2 = new JPanel();
        jp2.setLayout(new BorderLayout());
        jp2.add(jp1, BorderLayout.WEST);

        return jp2;
    }

    /**
     * Acts only on level-2 groups whose state has COMPLETE. They are queued oldest first and
     * dropped from the front of the queue until no more than the kept count remain.
     */
    protected void removeOldTreeNode(DefaultMutableTreeNode node) {
        if (node.getLevel() != 2) // only level 2 nodes
            return;

        Object  userObj = node.getUserObject();
        if (userObj instanceof MyTreeNode) {
            MyTreeNode  tnd = (MyTreeNode)userObj;

            if (tnd.isStateComplete()) {
                // first, add it to the list.
                if (!m_completedList.contains(node))
                    m_completedList.addLast(node);

                // remove all oldest
                int maxTx = ((WholeNumberField)m_jtfTxsKept).getValue();

                // The cap is read on every call. For example, a cap of 20 with 21 entries removes
                // exactly the oldest one, and lowering the cap to 5 removes 16 at the next
                // completion.
                for (int n=m_completedList.size(); maxTx < n; n--) {
                    Object  obj = m_completedList.removeFirst();
                    removeNodeFromTree((DefaultMutableTreeNode)obj);
                }
            }
        }
    }

    /**
     * Rebuilds the table for one operation: an optional payload row, then one row per attachment
     * from the config.
     */
    protected void setPayloadTable(String szOp) {
        m_tmPayload.clear();

        String szFile = m_cfg.getPayloadFile(szOp);
        if (szFile != null) {
            String szPath = m_cfg.getPayloadPath(szOp);
            // The payload row leaves the content type and content id columns null, while
            // attachment rows fill all four columns.
            String row[] = {szFile, szPath,  null, null};
            m_tmPayload.addRow(row);
        } 

        Vector  attachments = m_cfg.getAttachments(szOp);
        if (attachments == null)
            return;

        for (int i=0; i < attachments.size(); i++) {
            EBXMLTutorialBase.Attachment att = (EBXMLTutorialBase.Attachment)attachments.get(i);
            String row[] = {att.getFileame(), att.getFilePath(), att.getContentType(), att.getContentId()}; 
            m_tmPayload.addRow(row);
        }
    }


    /**
     * Creates the shared fields in dependency order. The OK button must exist before the
     * SaveDirListener that holds it, and both save-directory fields must exist before they are
     * wired to each other.
     */
    private void init(EBXMLTutorialBase app, EBXMLTutorialConfig cfg) {
        m_cfg = cfg;
        m_app = app;

        m_completedList = new LinkedList();
        m_ndSelected = null;

        // Both encoding fields start from the config encoding and report changes through
        // onEncodeChanged.
        m_jtfPayloadEncod = new JTextField(m_cfg.getEncoding(), TXT_LENGTH);
        addListenerEncode(m_jtfPayloadEncod);

        m_jtfFileWriteEncod = new JTextField(m_cfg.getEncoding(), TXT_LENGTH);
        addListenerEncode(m_jtfFileWriteEncod);

        m_jlSaveDir = new JLabel("Save Directory:");

        // file save dlg
        m_jdFileSave = new JDialog(this, "Save Data", true);
        m_jbFileSaveOK = new JButton("OK");

        // save dir field
        m_jtfMenuSaveDir = new JTextField(m_cfg.getSaveDir(), TXT_LENGTH);
        // The listener runs only on text inserts and removals. OK is therefore disabled below and
        // re-evaluated only after the menu directory text is edited.
        m_jtfMenuSaveDir.getDocument().addDocumentListener(new SaveDirListener(m_jtfMenuSaveDir,
                m_jbFileSaveOK));

        m_jtfPropSaveDir = new JTextField(m_cfg.getSaveDir(), TXT_LENGTH);
        // Stays disabled until the auto-save checkbox from createAutoSavePanel is ticked.
        m_jtfPropSaveDir.setEnabled(false);

        // SaveDir field listeners
        addListenerSaveDirLoc(m_jtfPropSaveDir, m_jtfMenuSaveDir);
        addListenerSaveDirLoc(m_jtfMenuSaveDir, m_jtfPropSaveDir);

        // OK in 'Save' dlg.
        m_jbFileSaveOK.setEnabled(false);
        m_jbFileSaveOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Validates the menu directory and mirrors it into the properties field, then
                // saves the selected node and hides the dialog. On an invalid path the dialog
                // stays open; saveData then checks the path again.
                if (onSaveDirLocChanged(m_jtfMenuSaveDir, m_jtfPropSaveDir)) {
                    saveData(m_ndSelected);
                    m_jdFileSave.setVisible(false);
                }
            }
        });

        // The kept-transactions field starts at MAX_TXS_KEPT.
        m_jtfTxsKept = new WholeNumberField(MAX_TXS_KEPT, 4);
    }

    /**
     * Scans the level-1 groups in order and returns the first level-2 child that matches, or null
     * when the root has no children or nothing matches.
     */
    private DefaultMutableTreeNode findMatchingL2Node(String szName, String szKeyVal2) {
        int nChildren = m_treeRoot.getChildCount();

        for (int i=0; i < nChildren; i++) {
            DefaultMutableTreeNode ndLevel1 = (DefaultMutableTreeNode)m_treeRoot.getChildAt(i);
            DefaultMutableTreeNode ndLevel2 = findMatchingNode(ndLevel1, szName, szKeyVal2);
            if (ndLevel2 != null)
                return ndLevel2;
        }
        return null;
    }

    /**
     * When szName is given, children are compared by label. DefaultMutableTreeNode.toString
     * returns MyTreeNode.toString, which is the bare key for group nodes. Only when szName is null
     * does the match use szKeyVal2, and a child with an empty keyVal2 never matches.
     */
    private DefaultMutableTreeNode findMatchingNode(DefaultMutableTreeNode nd, String szName, String szKeyVal2) {
        if (nd == null) 
            return null;

        // check the child nodes
        for (int j=0; j < nd.getChildCount(); j++) {
            DefaultMutableTreeNode  ndChild = (DefaultMutableTreeNode)nd.getChildAt(j);

            if (szName != null) {
                if (szName.equals(ndChild.toString())) {
                    return ndChild;
                }
            } else {
                MyTreeNode  tn = (MyTreeNode)ndChild.getUserObject();
                String szVal = tn.getKeyVal2();
                if (EBXMLUtil.hasValue(szVal) &&
                    szVal.equals(szKeyVal2))
                    return ndChild; 
            }
        }

        return null;
    }

    /**
     * Clears the node's message references first, then detaches it through the model so the tree
     * view receives a removal event without needing a reload.
     */
    private void removeNodeFromTree(DefaultMutableTreeNode node) {
        // set to null all user objects, so that the user node objects
        // can be garbage collected.
        removeNodeUserObjs(node);

        DefaultMutableTreeNode  parent = (DefaultMutableTreeNode)node.getParent();
        // When the last group of a transaction is trimmed, the emptied level-1 parent is removed
        // as well.
        m_treeModel.removeNodeFromParent(node);

        // if the parent has no children left, remove it too
        if (parent.getChildCount() == 0) {
            removeNodeUserObjs(parent);
            m_treeModel.removeNodeFromParent(parent);
            parent = null;
        }
    }

    /**
     * Walks the subtree in post-order, children from last to first, then detaches them. Each
     * MyTreeNode's key and data are printed to standard output before its data is nulled. A null
     * node is ignored.
     */
    private void removeNodeUserObjs(DefaultMutableTreeNode node) {
        if (node == null)
            return;

        for (int i= node.getChildCount(); i > 0;) {
            removeNodeUserObjs((DefaultMutableTreeNode)node.getChildAt(--i));
        }

        node.removeAllChildren();

        MyTreeNode  mtn  = (MyTreeNode)node.getUserObject();
        if (mtn != null) {
            System.out.println("Removed: " + mtn.getKey() + "; data: " + mtn.getData());
            mtn.setData(null);
        }
        node.setUserObject(null);
    }

    /**
     * The node must be a leaf holding TibrvMsg data, which holds whenever Save is enabled. An
     * invalid path shows an error and nothing is written; a valid one is mirrored into the
     * properties field.
     */
    private void saveData(DefaultMutableTreeNode node) {
        String  path = m_jtfMenuSaveDir.getText();
        String  errMsg = isValidPath(path);

        if (errMsg != null) {
            JOptionPane.showMessageDialog(null, errMsg, "Save Directory", JOptionPane.ERROR_MESSAGE);
            return;
        }
        m_jtfPropSaveDir.setText(path);

        MyTreeNode ndData = (MyTreeNode)node.getUserObject();
        TibrvMsg    data = (TibrvMsg)ndData.getData();
        
        TreeNode ndPath[] = node.getPath();
        // Path element 0 is the hidden root, so element 1 is the level-1 group whose label is
        // passed to EBXMLTutorialBase.saveData along with the message type and write encoding.
        DefaultMutableTreeNode mtn = (DefaultMutableTreeNode)ndPath[1]; // level-1

        EBXMLTutorialBase.saveData(data, mtn.toString(), path,
                                   ndData.getMsgType(), m_jtfFileWriteEncod.getText(),
                                   false);
    }


    // 'Save Dir.' Textfield listener
    class SaveDirListener implements DocumentListener {
        private JTextField  m_jtf;
        private JButton     m_jb;

        public SaveDirListener(JTextField jtf, JButton jb) {
            m_jtf = jtf;
            m_jb = jb;
        }

        /**
         * changedUpdate reports attribute changes, not text edits, so it does not affect whether
         * the directory is empty.
         */
        public void changedUpdate(DocumentEvent evt) {
            // do nothing
        }

        public void insertUpdate(DocumentEvent evt) {
            chkFileSaveOKButton();
        }

        public void removeUpdate(DocumentEvent evt) {
            chkFileSaveOKButton();
        }

        /**
         * OK is enabled exactly when the watched field holds any text.
         */
        private void chkFileSaveOKButton() {
            m_jb.setEnabled(!m_jtf.getText().equals(""));
        }
    }

    // Tree cell icon renderer
    class MyRenderer extends DefaultTreeCellRenderer {
        /**
         * Icons load from the system class path under this prefix.
         */
        private static final String  ICON_PATH = "com/tibco/ax/ebxml/tutorial/gui/image/";

        private ImageIcon m_icBlue = new ImageIcon(ClassLoader.getSystemResource(ICON_PATH + "blue-ball.gif"));
        private ImageIcon m_icComplete = new ImageIcon(ClassLoader.getSystemResource(ICON_PATH + "green-ball.gif"));
        private ImageIcon m_icOrange = new ImageIcon(ClassLoader.getSystemResource(ICON_PATH + "orange-ball.gif"));
        private ImageIcon m_icHead;
        private ImageIcon m_icYellow = new ImageIcon(ClassLoader.getSystemResource(ICON_PATH + "yellow-ball.gif"));
        private ImageIcon m_icLeaf;
        private ImageIcon m_icRed;

        public MyRenderer() {
            m_icHead = new ImageIcon(ClassLoader.getSystemResource(ICON_PATH + "white-ball.gif"));
            m_icLeaf = new ImageIcon(ClassLoader.getSystemResource(ICON_PATH + "msg.gif"));
            m_icRed = new ImageIcon(ClassLoader.getSystemResource(ICON_PATH + "red-ball.gif"));
        }

        /**
         * Every label starts with the head icon. Then the first bit present wins, in the order
         * RED, COMPLETE, BLUE, ORANGE, YELLOW, LEAF. Because states accumulate by OR, 33 (BLUE
         * plus COMPLETE) shows the complete icon and 49 (adding RED) shows red. Nodes without a
         * MyTreeNode, such as cleared ones, keep the head icon.
         */
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            DefaultMutableTreeNode  nd = (DefaultMutableTreeNode)value;

            Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus); 

            if (c instanceof JLabel) {
                JLabel l = (JLabel)c;
                l.setIcon(m_icHead);

                Object  userObj = nd.getUserObject();
                if (userObj instanceof MyTreeNode) {
                    MyTreeNode  tnd = (MyTreeNode)userObj;
                    int state = tnd.getState();

                    if ((state & MyTreeNode.RED) > 0)
                        l.setIcon(m_icRed);
                    else if ((state & MyTreeNode.COMPLETE) > 0)
                        l.setIcon(m_icComplete);
                    else if ((state & MyTreeNode.BLUE) > 0)
                        l.setIcon(m_icBlue);
                    else if ((state & MyTreeNode.ORANGE) > 0)
                        l.setIcon(m_icOrange);
                    else if ((state & MyTreeNode.YELLOW) > 0)
                        l.setIcon(m_icYellow);
                    else if ((state & MyTreeNode.LEAF) > 0)
                        l.setIcon(m_icLeaf);
                }
            }

            return c;
        }
    }

    // Tree node
    class MyTreeNode {
        /**
         * Each flag is a distinct power of two, so setState(int) can OR them together. HEAD is
         * zero, so setting it changes nothing.
         */
        static final int HEAD       = 0;
        static final int BLUE       = 1;
        static final int YELLOW     = 2;
        static final int ORANGE     = 4;
        static final int LEAF       = 8;
        static final int RED        = 16;
        static final int COMPLETE   = 32;


        private Object  m_data;
        private String  m_key;
        private String  m_keyVal2;

        /**
         * Creation time, appended to the label of nodes whose data is a TibrvMsg.
         */
        private Date    m_ts;
        private int     m_state;
        private String  m_msgType;

        /**
         * Every node starts in the HEAD state. Its message type is derived from the key, so a key
         * containing none of the message keys gets a null type.
         */
        public MyTreeNode(String key, Object data, String keyVal2) {
            m_key = key;
            m_keyVal2 = keyVal2;
            m_data = data;
            m_ts = new Date();
            m_state = HEAD;
            setMsgType(key);
        }

        public Object getData() {
            return m_data;
        }

        public String getKey() {
            return m_key;
        }

        public String getKeyVal2() {
            return m_keyVal2;
        }

        public String getMsgType() {
            return m_msgType;
        }

        public int getState() {
            return m_state;
        }

        public boolean isStateComplete() {
            return (m_state & COMPLETE) > 0;
        }

        public void setData(Object data) {
            m_data = data;
        }

        /**
         * The first key found, in the order shown, decides the type. Both roles' requests map to
         * "request", responses to "response" and acks to "ack".
         */
        public void setMsgType(String szVal) {
            if (szVal.indexOf(INIT_REQ) >= 0) { 
                m_msgType = "request";
            } else if (szVal.indexOf(INIT_RSP) >= 0) { 
                m_msgType = "response";
            } else if (szVal.indexOf(INIT_ACK) >= 0) { 
                m_msgType = "ack";
            } else if (szVal.indexOf(RSP_REQ) >= 0) { 
                m_msgType = "request";
            } else if (szVal.indexOf(RSP_RSP) >= 0) { 
                m_msgType = "response";
            } else if (szVal.indexOf(RSP_ACK) >= 0) { 
                m_msgType = "ack";
            } else if (szVal.indexOf(ERROR) >= 0) {
                m_msgType = "err";
            } else {
                // null
                m_msgType = null;
            }
        }

        /**
         * Maps a leaf name to a colour bit. An initiator response and a responder ack both mean
         * COMPLETE. The bit is ORed in, so no earlier bit is ever cleared.
         */
        public void setState(String szVal) {
            if (szVal.indexOf(INIT_REQ) >= 0) { 
                setState(BLUE);
            } else if (szVal.indexOf(INIT_RSP) >= 0) { 
                setState(COMPLETE);
            } else if (szVal.indexOf(INIT_ACK) >= 0) { 
                setState(YELLOW);
            } else if (szVal.indexOf(RSP_REQ) >= 0) { 
                setState(YELLOW);
            } else if (szVal.indexOf(RSP_RSP) >= 0) { 
                setState(ORANGE);
            } else if (szVal.indexOf(RSP_ACK) >= 0) { 
                setState(COMPLETE);
            } else if (szVal.indexOf(ERROR) >= 0) { 
                setState(RED);
            } else {
                setState(HEAD);
            }
        }

        public void setState(int state) {
            m_state |= state;
        }

        /**
         * Used as the tree label and by the name matching in findMatchingNode. Leaves carrying a
         * TibrvMsg get their timestamp in brackets.
         */
        public String toString() {
            String szVal = m_key;

            if (m_data instanceof TibrvMsg)
                szVal += (" [" + m_ts.toString() + "]");

            return szVal;
        }
    }

    class PayloadTableModel extends DefaultTableModel {
        public void clear() {
            // Empties the inherited row vector directly and fires a structure change so the JTable
            // rebuilds. The column identifiers are kept.
            dataVector.clear();
            fireTableStructureChanged();
        }
    }
}

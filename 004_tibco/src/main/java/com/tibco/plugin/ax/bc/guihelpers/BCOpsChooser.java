/*
 * A modal dialog lists operation names as checkboxes and edits the caller's ops list in place to
 * match the user's choice. The constructor builds the frame through initComponents and adds one
 * checkbox per entry of ops. Entries found in tempsel start checked, and entries found in
 * installedops are shown in blue. It then shows the dialog, which blocks because the dialog is
 * modal. OK keeps only the checked entries, Cancel resets the list to tempsel, and closing the
 * window leaves it unchanged, so the caller reads ops once the constructor returns.
 */
package com.tibco.plugin.ax.bc.guihelpers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This is a selection panel, plugin related
 * 
 */
public class BCOpsChooser extends JDialog {
	
    /**
     * The caller's own list object; the dialog changes it in place and returns no copy.
     */
    private ArrayList mOps = null;
    private ArrayList mTempsel = null;
    /**
     * Index i of this array matches index i of mOps, and collectOps relies on that pairing.
     */
    private JCheckBox[] mOpsboxes = null;
    private String mProt = null;
    
    public BCOpsChooser(ArrayList ops, ArrayList tempsel, ArrayList installedops, String prot) {
        super();
        // Modality makes the show call at the end of the constructor block until closeDialog hides
        // the window.
        this.setModal(true);
        
        
        mOps = ops;
        mTempsel = tempsel;
        mProt = prot;
        
        // Must run before the checkbox loop because it creates choicepanel; mProt is set first
        // because the title uses it.
        initComponents();
        
        // With null ops the dialog is built but never shown, and mOpsboxes stays null.
        if (mOps==null) return;
        
        mOpsboxes = new JCheckBox[mOps.size()];
        for (int i=0; i<mOpsboxes.length; i++) {
            mOpsboxes[i] = new JCheckBox();
            String opname = (String)mOps.get(i);
            mOpsboxes[i].setText(opname);
            // Membership is tested with indexOf, so names are compared by equals.
            if (mTempsel!=null && mTempsel.indexOf(opname)!=-1) {
                mOpsboxes[i].setSelected(true);
            }
            // Installed operations are only coloured; they are neither checked nor locked.
            if (installedops!=null && installedops.indexOf(opname)!=-1) {
                mOpsboxes[i].setForeground(Color.BLUE);
            }
            choicepanel.add(mOpsboxes[i]);
        }
        
        this.show();
    }

    private void setBoxes(boolean sel) {
        for (int i=0; i<mOpsboxes.length; i++) {
            mOpsboxes[i].setSelected(sel);
        }
    }
    
    /**
     * Removes all unselected operations from the operation list
     */
    private void collectOps() {
        // The first pass only marks unchecked slots with null so indices stay aligned with
        // mOpsboxes, and the second removes every null. For example, [a,b,c] with b unchecked
        // becomes [a,null,c], then [a,c].
        if (mOps==null) return;
        
        for (int i=0; i<mOpsboxes.length; i++) {
            if (!mOpsboxes[i].isSelected()) {
                mOps.set(i, null);
            }
        }
        
        int r = -1;
        while ((r=mOps.indexOf(null))!=-1) {
            mOps.remove(r);
        }
    }

    private void initComponents() {
        controls = new JPanel();
        ok = new JButton();
        cancel = new JButton();
        header = new JPanel();
        allnonecheck = new JCheckBox();
        scrollpane = new JScrollPane();
        choicepanel = new JPanel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Select operations to import for protocol: " + mProt);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        // FlowLayout(0) is left alignment, since FlowLayout.LEFT equals 0.
        controls.setLayout(new FlowLayout(0));

        
        ok.setText("OK");
        ok.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The handler methods ignore their event argument, so null is passed.
                okMouseClicked(null);
            }
        });

        controls.add(ok);

        cancel.setText("Cancel");
        cancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelMouseClicked(null);
            }
        });

        controls.add(cancel);

        getContentPane().add(controls, BorderLayout.SOUTH);

        header.setLayout(new FlowLayout(0));

        
        allnonecheck.setText("All / None");
        allnonecheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                allnonecheckMouseClicked(null);
            }
        });

        header.add(allnonecheck);

        getContentPane().add(header, BorderLayout.NORTH);

        
        scrollpane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollpane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        choicepanel.setLayout(new BoxLayout(choicepanel, BoxLayout.Y_AXIS));

        scrollpane.setViewportView(choicepanel);

        getContentPane().add(scrollpane, BorderLayout.CENTER);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a fixed 440x300 window; a 1920x1080 screen gives origin (740, 390).
        setBounds((screenSize.width-440)/2, (screenSize.height-300)/2, 440, 300);
    }

    private void allnonecheckMouseClicked(java.awt.event.MouseEvent evt) {
        // The new state of the All/None box is copied to every checkbox, switching them all on or
        // all off.
        this.setBoxes(allnonecheck.isSelected());
    }

    /**
     * Restores the operation list to the previous selection and closes the dialog
     */
    private void cancelMouseClicked(java.awt.event.MouseEvent evt) {
        // The list ends up equal to the initial selection, not the full operation list; a null
        // tempsel leaves it empty.
        mOps.clear();
        if (mTempsel != null) {
            mOps.addAll(mTempsel);
        }
        closeDialog(null);
    }

    private void okMouseClicked(java.awt.event.MouseEvent evt) {
        this.collectOps();
        closeDialog(null);
    }

    /**
     * Closes the dialog
     */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        // Hiding the window ends the modal wait in the constructor; dispose then releases the
        // window.
        setVisible(false);
        dispose();
    }


    // Variables declaration
    private JPanel controls;
    private JButton ok;
    private JButton cancel;
    private JPanel header;
    private JCheckBox allnonecheck;
    private JScrollPane scrollpane;
    private JPanel choicepanel;
    // End of variables declaration
    
}

// Stand-in for the designer's com.tibco.ae.designerapi.ui.NamedViewGroup: the tabs of a resource's editor and its buttons.
package com.tibco.ae.designerapi.ui;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;

public class NamedViewGroup {
    private final List mViews = new ArrayList();
    private final List mHidden = new ArrayList();
    private final Map mButtons = new LinkedHashMap();
    private Runnable mOK;
    private ActionListener mPress;

    public synchronized void addView(NamedView v) {
        mViews.add(v);
        mHidden.add(Boolean.FALSE);
    }

    private boolean mDirty;

    /** Whether a view was edited since the last OK. */
    public synchronized boolean hasDirtyViews() {
        return mDirty;
    }

    public synchronized void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    public synchronized void hideViewAt(int pos, boolean hide) {
        if (pos >= 0 && pos < mHidden.size()) {
            mHidden.set(pos, Boolean.valueOf(hide));
        }
    }

    public synchronized boolean isViewHidden(int pos) {
        return Boolean.TRUE.equals(mHidden.get(pos));
    }

    /** What pressing a button of the bar does (the designer calls the resource's buttonPressed). */
    public void setButtonAction(ActionListener press) {
        mPress = press;
    }

    /** Adds a button at the left of the button bar; its action command is the property. */
    public synchronized JButton addLeftButton(String label, String property) {
        JButton b = new JButton(label);
        b.setActionCommand(property);
        if (mPress != null) {
            b.addActionListener(mPress);
        }
        mButtons.put(property, b);
        return b;
    }

    public synchronized JButton getButton(String property) {
        return (JButton) mButtons.get(property);
    }

    public void setOKAction(Runnable ok) {
        mOK = ok;
    }

    public void pressOK() {
        setDirty(false);
        if (mOK != null) {
            mOK.run();
        }
    }
}

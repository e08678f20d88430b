// Stand-in for the designer's com.tibco.ae.designerapi.DesignerDocument: an open designer project: its folders, its repository and its window.
package com.tibco.ae.designerapi;

import com.tibco.ae.designerapi.ui.NamedView;
import com.tibco.ae.designerapi.ui.WindowManager;
import com.tibco.bw.store.RepoAgent;

import java.awt.Frame;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DesignerDocument {
    private final RepoAgent mRepo;
    private final Frame mFrame;
    private final DesignerFolder mRoot = new DesignerFolder("");
    private final DesignerResourceStore mStore;
    private final WindowManager mWindows = new WindowManager();
    private final Map mViews = new HashMap();
    private final Set mTouched = new LinkedHashSet();

    public DesignerDocument(RepoAgent repo, Frame frame) {
        mRepo = repo;
        mFrame = frame;
        mStore = new DesignerResourceStore(repo.getVFileFactory(), mRoot);
        mRoot.setDesignerDocument(this);
    }

    public RepoAgent getRepoAgent() {
        return mRepo;
    }

    public Frame getFrame() {
        return mFrame;
    }

    public DesignerFolder getRootFolder() {
        return mRoot;
    }

    public DesignerResourceStore getResourceStore() {
        return mStore;
    }

    public WindowManager getWindowManager() {
        return mWindows;
    }

    public synchronized NamedView getReusableView(String name) {
        return (NamedView) mViews.get(name);
    }

    public synchronized void putReusableView(NamedView view) {
        mViews.put(view.getName(), view);
    }

    /** Marks the resource changed, to be saved with the project. */
    public synchronized void touchResource(AEResource r) {
        mTouched.add(r);
    }

    public synchronized void save() {
        mTouched.clear();
    }
}

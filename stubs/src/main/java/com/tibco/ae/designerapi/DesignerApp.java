// Stand-in for the designer's com.tibco.ae.designerapi.DesignerApp: the running designer application. It loads the palettes and
// designer tools found on the class path (META-INF/services), and opens projects from their directories as the designer does.
// Without a display, the message of each message dialog is written to the console (the dialog itself cannot open).
package com.tibco.ae.designerapi;

import com.tibco.ae.designerapi.ui.DesignerTool;
import com.tibco.ae.designerapi.ui.Palette;
import com.tibco.ae.designerapi.ui.PaletteRegistry;
import com.tibco.bw.store.RepoAgent;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.OptionPaneUI;

public class DesignerApp {
    private final List mPalettes = new ArrayList();
    private final List mTools = new ArrayList();

    public DesignerApp() {
        if (GraphicsEnvironment.isHeadless()) {
            UIManager.put("ClassLoader", DesignerApp.class.getClassLoader());
            UIManager.put("OptionPaneUI", ConsoleOptionPaneUI.class.getName());
        }
        for (Iterator it = ServiceLoader.load(Palette.class).iterator(); it.hasNext();) {
            Palette p = (Palette) it.next();
            p.register(PaletteRegistry.getSharedInstance(), this);
            mPalettes.add(p);
        }
        for (Iterator it = ServiceLoader.load(DesignerTool.class).iterator(); it.hasNext();) {
            mTools.add(it.next());
        }
    }

    /**
     * Opens the project in the directory: reads it, initialises the tools on it, and tells each palette
     * whose version the project does not record that it changed (the project then records the palette's
     * version, kept when the project is saved).
     */
    public DesignerDocument openProject(File dir) throws Exception {
        DesignerDocument doc = new DesignerDocument(new RepoAgent(dir, dir.getName(), false, null, null), null);
        doc.load();
        for (int i = 0; i < mTools.size(); i++) {
            ((DesignerTool) mTools.get(i)).initialize(doc);
        }
        for (int i = 0; i < mPalettes.size(); i++) {
            Palette p = (Palette) mPalettes.get(i);
            String key = "ae.palette." + p.getName() + ".version";
            String old = doc.getRootFolder().getProjectProperty(key);
            if (!p.getVersion().equals(old)) {
                System.out.println("Project " + dir + ": palette " + p.getName() + " " + old + " -> " + p.getVersion());
                doc.getRootFolder().setProjectProperty(key, p.getVersion());
                try {
                    p.versionUpdated(doc);
                } catch (HeadlessException e) {
                    // its dialog's message is on the console
                }
            }
        }
        return doc;
    }

    /** Opens each project directory named. */
    public static void main(String[] args) throws Exception {
        DesignerApp app = new DesignerApp();
        for (int i = 0; i < args.length; i++) {
            app.openProject(new File(args[i]));
        }
    }

    /** The look of a message dialog without a display: its message on the console. */
    public static class ConsoleOptionPaneUI extends OptionPaneUI {
        public static ComponentUI createUI(JComponent c) {
            return new ConsoleOptionPaneUI();
        }

        public void installUI(JComponent c) {
            System.out.println("Dialog: " + ((JOptionPane) c).getMessage());
        }

        public void selectInitialValue(JOptionPane op) {
        }

        public boolean containsCustomComponents(JOptionPane op) {
            return false;
        }
    }
}

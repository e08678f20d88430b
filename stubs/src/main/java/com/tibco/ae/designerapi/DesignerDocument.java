// Stand-in for the designer's com.tibco.ae.designerapi.DesignerDocument: an open designer project: its folders, its repository and its window
// (without one, as without a display, a component that stands for it and shows nothing).
// On disk a project is its directory: folders are directories, a resource is an XML file whose root element (its configuration,
// or a process with its imports and activities) names the resource's class, other files are text documents, and the project's
// properties are in project.properties.
package com.tibco.ae.designerapi;

import com.tibco.ae.designerapi.ui.NamedView;
import com.tibco.ae.designerapi.ui.WindowManager;
import com.tibco.ae.processapi.BWResource;
import com.tibco.ae.tools.palettes.generalpalette.TextDocumentResource;
import com.tibco.ae.tools.palettes.processpalette.ProcessDefinition;
import com.tibco.bw.store.RepoAgent;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParserFactory;
import com.tibco.xml.datamodel.helpers.XiSerializer;
import com.tibco.xml.nsutils.ImportRegistryEntry;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.xml.sax.InputSource;

public class DesignerDocument {
    private final RepoAgent mRepo;
    private final Component mFrame;
    private final DesignerFolder mRoot = new DesignerFolder("");
    private final DesignerResourceStore mStore;
    private final WindowManager mWindows = new WindowManager();
    private final Map mViews = new HashMap();
    private final Set mTouched = new LinkedHashSet();
    private static final String PROPERTIES = "project.properties";
    private static final ExpandedName CLASS = ExpandedName.makeName("class");
    private static final ExpandedName NAME = ExpandedName.makeName("name");
    /** The files read from the project's directory. */
    private Set mFiles = new LinkedHashSet();

    public DesignerDocument(RepoAgent repo, Frame frame) {
        mRepo = repo;
        mFrame = frame != null ? (Component) frame : new Container();
        mStore = new DesignerResourceStore(repo.getVFileFactory(), mRoot);
        mRoot.setDesignerDocument(this);
    }

    public RepoAgent getRepoAgent() {
        return mRepo;
    }

    public Component getFrame() {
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

    /** Writes the project to its directory; what was read from it and is no longer in the project goes. */
    public synchronized void save() {
        try {
            File dir = directory();
            Set written = new LinkedHashSet();
            Properties p = new Properties();
            p.putAll(mRoot.getProjectProperties());
            OutputStream out = new FileOutputStream(new File(dir, PROPERTIES));
            try {
                p.store(out, null);
            } finally {
                out.close();
            }
            write(mRoot, dir, written);
            List gone = new ArrayList(mFiles);
            gone.removeAll(written);
            Collections.reverse(gone);
            for (Iterator it = gone.iterator(); it.hasNext();) {
                ((File) it.next()).delete();
            }
            mFiles = written;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save the project: " + e.getMessage(), e);
        }
        mTouched.clear();
    }

    /** Reads the project from its directory. */
    public synchronized void load() throws Exception {
        File dir = directory();
        File props = new File(dir, PROPERTIES);
        if (props.isFile()) {
            Properties p = new Properties();
            InputStream in = new FileInputStream(props);
            try {
                p.load(in);
            } finally {
                in.close();
            }
            for (Iterator it = p.stringPropertyNames().iterator(); it.hasNext();) {
                String n = (String) it.next();
                mRoot.setProjectProperty(n, p.getProperty(n));
            }
        }
        read(mRoot, dir);
    }

    private File directory() {
        return new File(URI.create(mRepo.getAbsoluteURIFromProjectRelativeURI("/")));
    }

    private void read(DesignerFolder folder, File dir) throws Exception {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (folder == mRoot && f.getName().equals(PROPERTIES)) {
                continue;
            }
            mFiles.add(f);
            AEResource r;
            if (f.isDirectory()) {
                r = new DesignerFolder(f.getName());
                folder.addResource(r);
                read((DesignerFolder) r, f);
                continue;
            }
            String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
            XiNode root = null;
            try {
                root = element(XiParserFactory.newInstance().parse(new InputSource(new StringReader(text))));
            } catch (Exception e) {
            }
            if (root != null && root.getAttribute(CLASS) != null) {
                r = resource(root);
            } else {
                r = new TextDocumentResource();
                ((TextDocumentResource) r).setText(text);
            }
            r.setName(f.getName());
            folder.addResource(r);
        }
    }

    private static XiNode element(XiNode parent) {
        for (Iterator it = parent.getChildren(); it.hasNext();) {
            XiNode n = (XiNode) it.next();
            if (n.getName() != null) {
                return n;
            }
        }
        return null;
    }

    /** The resource of the element that names its class: a process with its imports and activities, or a configured resource. */
    private static AEResource resource(XiNode e) throws Exception {
        AEResource r = (AEResource) Class.forName(e.getAttribute(CLASS).getStringValue()).newInstance();
        if (r instanceof ProcessDefinition) {
            List imports = new ArrayList();
            for (Iterator it = e.getChildren(); it.hasNext();) {
                XiNode c = (XiNode) it.next();
                if (c.getName() != null && c.getAttribute(CLASS) != null) {
                    AEResource a = resource(c);
                    a.setName(c.getAttribute(NAME).getStringValue());
                    ((ProcessDefinition) r).addResource(a);
                } else if (c.getName() != null && c.getName().getLocalName().equals("import")) {
                    XiNode ns = c.getAttribute(ExpandedName.makeName("namespace"));
                    imports.add(new ImportRegistryEntry(ns == null ? null : ns.getStringValue(),
                            c.getAttribute(ExpandedName.makeName("location")).getStringValue()));
                }
            }
            ((ProcessDefinition) r).getSchemaImportRegistry().setImports(
                    (ImportRegistryEntry[]) imports.toArray(new ImportRegistryEntry[imports.size()]));
        } else if (r instanceof BWResource) {
            ((BWResource) r).setConfiguration(e);
        }
        return r;
    }

    private void write(DesignerFolder folder, File dir, Set written) throws IOException {
        dir.mkdirs();
        AEResource[] children = folder.getChildren();
        for (int i = 0; i < children.length; i++) {
            AEResource r = children[i];
            File f = new File(dir, r.getName());
            written.add(f);
            if (r instanceof ProcessDefinition || r instanceof BWResource) {
                Files.write(f.toPath(), XiSerializer.serialize(element(r)).getBytes("UTF-8"));
            } else if (r instanceof DesignerFolder) {
                write((DesignerFolder) r, f, written);
            } else if (r instanceof TextDocumentResource) {
                Files.write(f.toPath(), ((TextDocumentResource) r).getText().getBytes("UTF-8"));
            }
        }
    }

    private static XiNode element(AEResource r) {
        XiNode e;
        if (r instanceof BWResource) {
            e = ((BWResource) r).getConfiguration();
        } else {
            e = XiFactoryFactory.newInstance().createElement(ExpandedName.makeName("process"));
            ImportRegistryEntry[] imports = ((ProcessDefinition) r).getSchemaImportRegistry().getImports();
            for (int i = 0; i < imports.length; i++) {
                XiNode im = e.appendElement(ExpandedName.makeName("import"));
                if (imports[i].getNamespaceURI() != null) {
                    im.setAttributeStringValue(ExpandedName.makeName("namespace"), imports[i].getNamespaceURI());
                }
                im.setAttributeStringValue(ExpandedName.makeName("location"), imports[i].getLocation());
            }
            AEResource[] children = r.getChildren();
            for (int i = 0; i < children.length; i++) {
                if (children[i] instanceof BWResource) {
                    XiNode c = element(children[i]);
                    c.setAttributeStringValue(NAME, children[i].getName());
                    e.appendChild(c);
                }
            }
        }
        e.setAttributeStringValue(CLASS, r.getClass().getName());
        return e;
    }
}

// Stand-in for the designer's com.tibco.ae.processapi.BWResource: a resource of an integration process project with a configuration form; its properties make its configuration.
package com.tibco.ae.processapi;

import com.tibco.ae.designerapi.AEResource;
import com.tibco.ae.designerapi.ContentException;
import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.DesignerFolder;
import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.designerapi.forms.ConfigFormField;
import com.tibco.ae.designerapi.forms.ConfigFormValidator;
import com.tibco.ae.designerapi.ui.MoveVetoException;
import com.tibco.ae.designerapi.ui.NamedView;
import com.tibco.ae.designerapi.ui.NamedViewGroup;
import com.tibco.pe.plugin.ConfigErrorsHelper;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BWResource extends AEResource {
    private final PropertyChangeSupport mListeners = new PropertyChangeSupport(this);
    private final List mNames = new ArrayList();
    /** The properties that hold elements (e.g. an imported protocol's info), kept as trees. */
    private final Map mTrees = new HashMap();
    private final NamedViewGroup mGroup = new NamedViewGroup();
    private ConfigForm mForm;
    private boolean mDirty;

    {
        // the designer's OK and the buttons of the editor's bar call the resource's buttonPressed
        mGroup.setOKAction(() -> buttonPressed(getConfigForm(), "ok"));
        mGroup.setButtonAction(e -> buttonPressed(getConfigForm(), e.getActionCommand()));
    }

    /** The resource type, e.g. "ae.activities.SendRequest"; the class name unless a subclass names it. */
    public String getResourceType() {
        return getClass().getName();
    }

    public void setValue(String name, String value) throws ContentException {
        String old = getValue(name);
        super.setValue(name, value);
        synchronized (this) {
            mTrees.remove(name);
            if (!mNames.contains(name)) {
                mNames.add(name);
            }
        }
        mListeners.firePropertyChange(name, old, value);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        mListeners.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        mListeners.removePropertyChangeListener(l);
    }

    /** The configuration: one element per property, under "config"; an element-valued property is its kept tree, so a change to it stays with the resource. */
    public XiNode getConfiguration() {
        XiNode cfg = XiFactoryFactory.newInstance().createElement(ExpandedName.makeName("config"));
        List names;
        synchronized (this) {
            names = new ArrayList(mNames);
        }
        for (Iterator it = names.iterator(); it.hasNext();) {
            String n = (String) it.next();
            String v = getValue(n);
            XiNode tree;
            synchronized (this) {
                tree = (XiNode) mTrees.get(n);
            }
            if (tree != null) {
                cfg.appendChild(tree);
            } else if (v != null) {
                cfg.appendElement(ExpandedName.makeName(n), v);
            }
        }
        return cfg;
    }

    /** Sets the properties from the configuration's child elements (one holding elements is kept as that tree); a refused value comes back unchecked. */
    public void setConfiguration(XiNode cfg) {
        if (cfg == null) {
            return;
        }
        for (Iterator it = cfg.getChildren(); it.hasNext();) {
            XiNode n = (XiNode) it.next();
            if (n.getName() != null && hasElements(n)) {
                synchronized (this) {
                    mTrees.put(n.getName().getLocalName(), n.copy());
                    if (!mNames.contains(n.getName().getLocalName())) {
                        mNames.add(n.getName().getLocalName());
                    }
                }
            } else if (n.getName() != null) {
                try {
                    setValue(n.getName().getLocalName(), n.getStringValue());
                } catch (ContentException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            }
        }
    }

    private static boolean hasElements(XiNode n) {
        for (Iterator it = n.getChildren(); it.hasNext();) {
            if (((XiNode) it.next()).getName() != null) {
                return true;
            }
        }
        return false;
    }

    public String getPropertyDisplayName(String property) {
        return ConfigErrorsHelper.getPropertyDisplayName(getResourceType(), property);
    }

    public void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    public boolean isDirty() {
        return mDirty;
    }

    public NamedViewGroup getConfigFormGroup() {
        return mGroup;
    }

    public ConfigForm getConfigForm() {
        return mForm;
    }

    protected void initModel() throws Exception {
    }

    /** What the designer does with a new resource of this type: names it, adds it to the folder and initialises its model. */
    public void addTo(DesignerFolder folder, String name) throws Exception {
        setName(name);
        folder.addResource(this);
        initModel();
    }

    /** What the designer does when the resource is opened in its editor: builds the button bar and the views, shows the resource's values in their forms, then tells the resource it is inspected. */
    public NamedView[] open(DesignerDocument doc) {
        initFormGroup();
        NamedView[] views = createConfigViews(doc);
        for (int i = 0; views != null && i < views.length; i++) {
            if (views[i] instanceof ConfigForm) {
                ((ConfigForm) views[i]).show(this);
            }
        }
        afterInspect(doc);
        return views;
    }

    public void initFormGroup() {
    }

    /** Adds the name and description fields every resource has. */
    public void addStandardConfigurationFields(ConfigForm form, DesignerDocument doc) {
    }

    public void buildConfigurationForm(ConfigForm form, DesignerDocument doc) {
        addStandardConfigurationFields(form, doc);
    }

    /** The views of the editor: the configuration form. */
    protected NamedView[] createConfigViews(DesignerDocument doc) {
        ConfigForm form = new ConfigForm("Configuration");
        buildConfigurationForm(form, doc);
        mForm = form;
        mGroup.addView(form);
        return new NamedView[] {form};
    }

    public void afterInspect(DesignerDocument doc) {
    }

    public void afterClose(DesignerDocument doc) {
    }

    public void buttonPressed(ConfigForm form, String property) {
    }

    public void addProperties(ArrayList list) {
    }

    public List getHiddenReferences() {
        return new ArrayList();
    }

    /** A referenced resource was renamed; true if this resource changed. */
    public boolean referenceChanged(String from, String to) {
        return false;
    }

    public List validateField(ConfigFormField field) {
        return new ArrayList();
    }

    public List validateForm(ConfigForm form) {
        return new ArrayList();
    }

    public void wasDeleted(DesignerDocument doc) {
    }

    public void wasMoved(DesignerDocument doc) {
    }

    public void willBeMoved(DesignerDocument doc) throws MoveVetoException {
    }

    public void willPasteFromClipboard(AEResource resource) {
    }
}

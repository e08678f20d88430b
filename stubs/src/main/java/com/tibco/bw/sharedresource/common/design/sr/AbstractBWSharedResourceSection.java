// Stand-in for the process designer's (Eclipse) com.tibco.bw.sharedresource.common.design.sr.AbstractBWSharedResourceSection: a titled section of a shared resource editor page, bound to the resource's configuration.
package com.tibco.bw.sharedresource.common.design.sr;

import com.tibco.amf.model.sharedresource.jndi.NamedResource;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public abstract class AbstractBWSharedResourceSection {
    private final BindingManager mBindings = new BindingManager();
    private EObject mInput;
    private Section mSection;

    protected abstract void createChildControl(FormToolkit toolkit, Composite sectionComposite);

    protected abstract String getSectionHeaderLabel();

    protected abstract void initBindings();

    /** Creates the section and its fields in the parent. */
    public Control createControl(Composite parent, FormToolkit toolkit) {
        mSection = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
        mSection.setText(getSectionHeaderLabel());
        mSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Composite c = toolkit.createComposite(mSection);
        c.setLayout(new GridLayout(2, false));
        createChildControl(toolkit, c);
        mSection.setClient(c);
        mSection.addDisposeListener(new org.eclipse.swt.events.DisposeListener() {
            public void widgetDisposed(org.eclipse.swt.events.DisposeEvent e) {
                dispose();
            }
        });
        return mSection;
    }

    /** Sets the configuration the fields edit, and binds them to it. */
    public void setInput(EObject input) {
        mInput = input;
        initBindings();
    }

    public EObject getInput() {
        return mInput;
    }

    protected BindingManager getBindingManager() {
        return mBindings;
    }

    /** The shared resource the configuration belongs to. */
    protected NamedResource getNamedResource() {
        for (EObject o = mInput; o != null; o = o.eContainer()) {
            if (o instanceof NamedResource) {
                return (NamedResource) o;
            }
        }
        return null;
    }

    protected void dispose() {
    }
}

// Stand-in for the process designer's (Eclipse) com.tibco.bw.sharedresource.common.design.sr.AbstractBWSharedResourceFormPage: a page of a shared resource editor, made of sections that edit the resource's configuration.
package com.tibco.bw.sharedresource.common.design.sr;

import com.tibco.amf.model.sharedresource.jndi.NamedResource;
import com.tibco.bw.sharedresource.common.design.forms.AbstractSREditor;
import com.tibco.xpd.resources.WorkingCopy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public abstract class AbstractBWSharedResourceFormPage extends FormPage {
    private final List mSections = new ArrayList();

    public AbstractBWSharedResourceFormPage(FormEditor editor, String id, String title) {
        super(editor, id, title);
    }

    protected abstract void addSections(Composite body);

    protected abstract String getSharedResourcePageHeader();

    protected void createFormContent(IManagedForm managedForm) {
        ScrolledForm form = managedForm.getForm();
        form.setText(getSharedResourcePageHeader());
        setBodylayout(form.getBody());
        addSections(form.getBody());
        WorkingCopy wc = getWorkingCopy();
        if (wc != null && wc.getRootElement() instanceof NamedResource) {
            for (Iterator it = mSections.iterator(); it.hasNext();) {
                ((AbstractBWSharedResourceSection) it.next()).setInput(((NamedResource) wc.getRootElement()).getConfiguration());
            }
        }
        form.reflow(true);
    }

    protected void setBodylayout(Composite body) {
        body.setLayout(new GridLayout(1, false));
    }

    protected Control addSectionControl(Composite body, AbstractBWSharedResourceSection section) {
        mSections.add(section);
        return section.createControl(body, getManagedForm().getToolkit());
    }

    protected WorkingCopy getWorkingCopy() {
        return getEditor() instanceof AbstractSREditor ? ((AbstractSREditor) getEditor()).getWorkingCopy() : null;
    }
}

// Stand-in for the process designer's (Eclipse) com.tibco.bw.sharedresource.common.design.forms.AbstractSREditor: the multi-page editor of a shared resource file; saving writes its model back.
package com.tibco.bw.sharedresource.common.design.forms;

import com.tibco.xpd.resources.WorkingCopy;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.ui.forms.editor.FormEditor;

public abstract class AbstractSREditor extends FormEditor {
    /** The model of the edited file, as the workbench hands it with the editor input. */
    public WorkingCopy getWorkingCopy() {
        return getEditorInput() == null ? null : getEditorInput().getAdapter(WorkingCopy.class);
    }

    public void doSave(IProgressMonitor monitor) {
        WorkingCopy wc = getWorkingCopy();
        EObject root = wc == null ? null : wc.getRootElement();
        if (root != null && root.eResource() != null) {
            try {
                root.eResource().save(null);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void doSaveAs() {
    }

    public boolean isSaveAsAllowed() {
        return false;
    }
}

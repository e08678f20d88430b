// Stand-in for the process designer's (Eclipse) com.tibco.bw.sharedresource.common.design.wizard.SharedResourceWizard: the wizard that creates a shared resource file: its model, file name and type come from the subclass.
package com.tibco.bw.sharedresource.common.design.wizard;

import javax.xml.namespace.QName;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.wizard.Wizard;

public abstract class SharedResourceWizard extends Wizard {
    private EObject mCreated;

    protected abstract EObject createConfigurationModelInstance();

    protected abstract String getDefaultFilename();

    protected abstract String getFileExtension();

    protected abstract String getFirstPageTitle();

    protected abstract String getFirstPageDescription();

    protected abstract String getHostPluginID();

    protected abstract String getImagePath();

    protected abstract String getSRWizardTitle();

    protected abstract QName getType();

    public void addPages() {
        setWindowTitle(getSRWizardTitle());
    }

    /** Creates the new resource's model; the file is "defaultFilename.extension". */
    public boolean performFinish() {
        mCreated = createConfigurationModelInstance();
        return mCreated != null;
    }

    public EObject getCreatedModel() {
        return mCreated;
    }

    public String getNewFileName() {
        return getDefaultFilename() + "." + getFileExtension();
    }
}

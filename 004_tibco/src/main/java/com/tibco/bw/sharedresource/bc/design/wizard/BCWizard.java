/*
 * Gives the generic shared resource wizard what it needs to create a BC connection. That is a new
 * BCConnection model object, the default file name "BCConnection" with the extension "bcResource",
 * the wizard and page titles, an icon path and the host plugin ID.
 */
package com.tibco.bw.sharedresource.bc.design.wizard;

import com.tibco.bw.sharedresource.bc.model.bcsr.BCConnection;
import com.tibco.bw.sharedresource.bc.model.bcsr.BcsrFactory;
import com.tibco.bw.sharedresource.bc.model.helper.BCConstants;
import com.tibco.bw.sharedresource.common.design.wizard.SharedResourceWizard;

import javax.xml.namespace.QName;

import org.eclipse.emf.ecore.EObject;

public class BCWizard extends SharedResourceWizard {

	/**
	 * Each call makes a new, empty BCConnection through the EMF factory, so separate wizard runs
	 * never share one model instance.
	 */
	@Override
	protected EObject createConfigurationModelInstance() {
		BCConnection connection = BcsrFactory.eINSTANCE.createBCConnection();
		return connection;
	}

	@Override
    protected String getDefaultFilename() {
        return "BCConnection"; //$NON-NLS-1$
    }

    @Override
    protected String getFileExtension() {
        return "bcResource"; //$NON-NLS-1$
    }

    @Override
    protected String getFirstPageTitle() {
        return "Create BC Connection"; //$NON-NLS-1$
    }

    @Override
    protected String getHostPluginID() {
        return "com.tibco.bw.sharedresource.bc.design"; //$NON-NLS-1$
    }

    @Override
    protected String getImagePath() {
        return "icons/obj48/bc_48x48.png"; //$NON-NLS-1$
    }

    @Override
    protected String getSRWizardTitle() {
        return "Create BC Connection"; //$NON-NLS-1$
    }

    /**
     * The resource type name and the first page description both come from BCConstants instead of
     * literals in this class.
     */
    @Override
    protected QName getType() {
        return BCConstants.BC_QNAME;
    }

	@Override
	protected String getFirstPageDescription() {
		return BCConstants.FIRST_PAGE_DESCRIPTION;
	}

}

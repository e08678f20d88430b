/*
 * Builds the three-page form editor for a BC shared resource. It creates the configuration, server
 * access and transport pages in that order. Each page is kept in a field and exposed through a
 * getter, so other code can reach a specific page after addPages has run.
 */
package com.tibco.bw.sharedresource.bc.design.wizard;

import com.tibco.bw.sharedresource.bc.design.BCUIPlugin;
import com.tibco.bw.sharedresource.common.design.forms.AbstractSREditor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PartInitException;

public class BCSharedResourceEditor extends AbstractSREditor {
	
	private BcConfigurationPage configurationPage;
	private BcServerAccessPage serverAccessPage;
	private BcTransportPage transportPage;
	
	@Override
	protected void addPages() {
		// If a page constructor throws PartInitException, the error is logged to the plugin log
		// and rethrown unchecked. Page creation then stops instead of going on with some pages
		// missing.
		try{
		configurationPage = new BcConfigurationPage(this);
		serverAccessPage = new BcServerAccessPage(this);
		transportPage = new BcTransportPage(this);
		
		addPage(configurationPage);
		addPage(serverAccessPage);
		addPage(transportPage);
		} catch (PartInitException e) {
			BCUIPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.tibco.bw.sharedresource.bc.design", e.getMessage(), e)); //$NON-NLS-1$
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null until addPages has run; the same holds for the other two getters.
	 */
	public BcConfigurationPage getConfigurationPage() {
		return configurationPage;
	}

	public BcServerAccessPage getServerAccessPage() {
		return serverAccessPage;
	}

	public BcTransportPage getTransportPage() {
		return transportPage;
	}

}

/*
 * Form page with the ID "bc.configuration" and the tab title "Configuration". It places one
 * BCConfigurationSection on its body, under the header "BC Connection Configuration".
 */
package com.tibco.bw.sharedresource.bc.design.wizard;

import com.tibco.bw.sharedresource.bc.design.sections.BCConfigurationSection;
import com.tibco.bw.sharedresource.common.design.sr.AbstractBWSharedResourceFormPage;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.editor.FormEditor;

public class BcConfigurationPage extends AbstractBWSharedResourceFormPage {

	public BcConfigurationPage(FormEditor editor) {
		super(editor,"bc.configuration","Configuration"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The section goes straight through the base page's addSectionControl. BcSubPage's override,
	 * which records sections so they can be given input, is not involved here.
	 */
	@Override
	protected void addSections(Composite body) {
		BCConfigurationSection bcConfigurationSection = new BCConfigurationSection(this);
		addSectionControl(body, bcConfigurationSection);
		
	}

	@Override
	protected String getSharedResourcePageHeader() {
		return "BC Connection Configuration"; //$NON-NLS-1$
	}

}

/*
 * Server access page of the editor: a BcSubPage that adds one BCConnectionSection, so that section
 * is given the resource configuration as input when the form content is built.
 */
package com.tibco.bw.sharedresource.bc.design.wizard;

import com.tibco.bw.sharedresource.bc.design.sections.BCConnectionSection;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.editor.FormEditor;

public class BcServerAccessPage extends BcSubPage {

	public BcServerAccessPage(FormEditor editor) {
		super(editor, "bc.server.access", "Server Access");
	}

	@Override
	protected void addSections(Composite parent) {
		BCConnectionSection conSec = new BCConnectionSection(this);
		addSectionControl(parent, conSec);
	}
	
	@Override
	protected String getSharedResourcePageHeader() {
		return "BusinessConnect Server Access"; //$NON-NLS-1$
	}
}

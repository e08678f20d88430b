/*
 * Base for editor pages whose sections take their input from the working copy. createFormContent
 * sets the form header, lays out the body and lets the subclass add its sections. It then gives
 * every section recorded through addSectionControl the configuration of the root NamedResource as
 * input.
 */
package com.tibco.bw.sharedresource.bc.design.wizard;

import com.tibco.amf.model.sharedresource.jndi.NamedResource;
import com.tibco.bw.sharedresource.common.design.sr.AbstractBWSharedResourceFormPage;
import com.tibco.bw.sharedresource.common.design.sr.AbstractBWSharedResourceSection;
import com.tibco.xpd.resources.WorkingCopy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public abstract class BcSubPage extends AbstractBWSharedResourceFormPage {

	/**
	 * Filled only through addSectionControl, and holds sections in the order they were added.
	 */
	private List<AbstractBWSharedResourceSection> sectionsList = new ArrayList<AbstractBWSharedResourceSection>();
	public BcSubPage(FormEditor editor, String resourceId,
			String resourceTitle) {
		super(editor, resourceId, resourceTitle);
	}
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		ScrolledForm form = getManagedForm().getForm();
		form.setText(getSharedResourcePageHeader());
		
		Composite body = form.getBody();
		setBodylayout(body);
		
		// Sections must be added before the loop below runs, because only sections already in
		// sectionsList are given input.
		addSections(body);
		
		final WorkingCopy wc = getWorkingCopy();
		// The root element is cast to NamedResource, so a root of any other type throws
		// ClassCastException here.
		NamedResource namedResource = (NamedResource) wc.getRootElement();
		Iterator<AbstractBWSharedResourceSection> iter = sectionsList.iterator();
		while(iter.hasNext()){
			AbstractBWSharedResourceSection section = iter.next();
			section.setInput(namedResource.getConfiguration());
		}
		form.reflow(true);
	}
	
	@Override
	protected Control addSectionControl(Composite body,
			AbstractBWSharedResourceSection abstractSRSection) {
		sectionsList.add(abstractSRSection);
		return super.addSectionControl(body, abstractSRSection);
	}

}

/*
 * Transport page that shows a Rendezvous section, a JMS section, or neither. Both section
 * composites are stacked in the form body under a StackLayout. addSections builds both composites,
 * gives each the body's original layout, and then switches the body to the stack.
 * setPPTransporType then picks the visible composite and the form heading. A type set before the
 * form content exists is stored and applied when addSections runs.
 */
package com.tibco.bw.sharedresource.bc.design.wizard;

import com.tibco.bw.sharedresource.bc.design.sections.BCJmsSection;
import com.tibco.bw.sharedresource.bc.design.sections.BCRendezvousSection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;

public class BcTransportPage extends BcSubPage {

	public static enum PPTransportType {
		EMPTY, RENDEZVOUS, JMS
	};

	/**
	 * Null until setPPTransporType is called. In that case addSections passes null, no branch
	 * matches, no composite is shown and the header keeps its earlier text.
	 */
	private PPTransportType transportType;

	private StackLayout stackLayout;
	private Composite body;
	private Composite rendezvousComposite;
	private Composite jmsComposite;

	private BCRendezvousSection rendezvousSection;
	private BCJmsSection jmsSection;

	public BcTransportPage(FormEditor editor) {
		super(editor, "bc.transport", "Transport");
	}

	@Override
	protected void addSections(Composite body) {
		this.body = body;
		rendezvousComposite = new Composite(body, SWT.NONE);
		jmsComposite = new Composite(body, SWT.NONE);

		rendezvousComposite.setBackground(body.getBackground());
		jmsComposite.setBackground(body.getBackground());

		rendezvousSection = new BCRendezvousSection(this);
		jmsSection = new BCJmsSection(this);

		stackLayout = new StackLayout();

		// Each child gets the body's layout before the body switches to the stack, so the sections
		// inside keep the body's original arrangement.
		rendezvousComposite.setLayout(body.getLayout());
		jmsComposite.setLayout(body.getLayout());

		body.setLayout(stackLayout);

		addSectionControl(rendezvousComposite, rendezvousSection);
		addSectionControl(jmsComposite, jmsSection);

		try {
			setPPTransporType(transportType);
		} catch (PartInitException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected String getSharedResourcePageHeader() {
		return "No Private Process Transport has been configured or it has not yet been updated from the BusinessConnect Server.";
	}

	public void setPPTransporType(PPTransportType type)
			throws PartInitException {
		this.transportType = type;

		// stackLayout is null before addSections runs, so an early call only records the type.
		if (stackLayout != null) {
			if (PPTransportType.EMPTY == type) {
				stackLayout.topControl = null;
				getManagedForm()
						.getForm()
						.setText(
								"No Private Process Transport has been configured or it has not yet been updated from the BusinessConnect Server.");
			} else if (PPTransportType.RENDEZVOUS == type) {
				stackLayout.topControl = rendezvousComposite;
				getManagedForm().getForm().setText("Rendezvous Configuration");
			} else if (PPTransportType.JMS == type) {
				stackLayout.topControl = jmsComposite;
				getManagedForm().getForm().setText("JMS Configuration");
			}

			body.layout();
		}

	}

}

/*
 * Builds the design-time form for the orphan error activity and keeps its three choice fields
 * consistent with one another. MsgDirection gets its choices when the form is built, and choosing
 * a direction fills the ServiceLocation choices and clears OpLocation. Choosing a service location
 * fills the OpLocation choices. Change listeners on the two driving fields are added in
 * afterInspect and removed in afterClose. The mFocus and mBusy flags make fieldChanged act only
 * while the resource is being inspected and not while the form is being built or is already
 * handling a change.
 */
package com.tibco.plugin.gateway;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.PaletteHelper;
import com.tibco.ae.designerapi.forms.ChoiceFormField;
import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.designerapi.forms.ConfigFormField;
import com.tibco.ae.designerapi.forms.FieldChangeEvent;
import com.tibco.ae.designerapi.forms.FieldChangeListener;
import com.tibco.ax.fw.runtime.impl.OrphanMsgErrorHandler;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

public class OrphanErrorProcessorUI extends GWActivityResourceUI implements FieldChangeListener {
	public static final String RESOURCE_TYPE = "ae.activities.OrphanErrorProcessorActivity";

	public String getResourceType() {
		return RESOURCE_TYPE;
	}

	public void buildConfigurationForm(ConfigForm form, DesignerDocument doc) {
		super.buildConfigurationForm(form, doc);
		ChoiceFormField fld;
		try {
			// Holding mBusy while fields are added makes fieldChanged ignore any events fired
			// during construction; the finally block resets it even if building fails.
			mBusy = true;
			fld = new ChoiceFormField("MsgDirection", getPropertyDisplayName("MsgDirection"), null, null);

			// Only MsgDirection gets fixed choices here; the other two lists are filled later by
			// fieldChanged.
			fld.setChoices(OrphanMsgErrorHandler.mMsgDirPropList);

			form.addField(fld);
			fld.setGVarModeToggleButtonVisible(false);
			fld.setRequired(true);

			fld = new ChoiceFormField("ServiceLocation", getPropertyDisplayName("ServiceLocation"), null, null);
			form.addField(fld);
			fld.setGVarModeToggleButtonVisible(false);
			fld.setRequired(true);
			
			fld = new ChoiceFormField("OpLocation", getPropertyDisplayName("OpLocation"), null, null);
			form.addField(fld);
			fld.setGVarModeToggleButtonVisible(false);
			fld.setRequired(true);
		} finally {
			mBusy = false;
		}
	}

	/**
	 * Names the same two properties that afterInspect subscribes to.
	 */
	String[] getRefreshFields() {
		return new String[] { "MsgDirection", "ServiceLocation" };
	}

	public void afterInspect(DesignerDocument doc) {
		super.afterInspect(doc);
		addOrRemoveListener("MsgDirection", true);
		addOrRemoveListener("ServiceLocation", true);
		// Focus is turned on only after both listeners are attached.
		mFocus = true;
	}

	public void afterClose(DesignerDocument doc) {
		// Focus is cleared before the listeners are removed, so any event arriving in between is
		// ignored.
		mFocus = false;
		addOrRemoveListener("MsgDirection", false);
		addOrRemoveListener("ServiceLocation", false);
		super.afterClose(doc);
	}

	/**
	 * True attaches this object as listener and false detaches it; if the Configuration form
	 * cannot be found, nothing happens.
	 */
	protected void addOrRemoveListener(String prop, boolean addOrRemove) {
		ConfigForm form = PaletteHelper.getForm("Configuration", this);
		if (form == null)
			return;
		if (addOrRemove)
			form.addFieldChangeListener(prop, this);
		else
			form.removeFieldChangeListener(prop, this);
	}

	// Do the Field Change Protocol
	public void fieldChanged(FieldChangeEvent evt) {
		if (mFocus && !mBusy) {
			String propName = evt.getPropertyName();
			try {
				mBusy = true;
				if ("MsgDirection".equals(propName)) {
					Object newValue = evt.getNewValue();
					if (newValue == null)
						return;
					XiNode config = getConfiguration();
					XiNode oldDir;
					// Removes every existing MsgDirection element so the configuration holds
					// exactly one after the append.
					while ((oldDir = XiChild.getChild(config, ExpandedName.makeName("MsgDirection"))) != null)
						config.removeChild(oldDir);
					config.appendElement(ExpandedName.makeName("MsgDirection"), newValue.toString());

					ConfigForm form = PaletteHelper.getForm("Configuration", this);
					ConfigFormField fld = (form != null ? form.getFieldForProperty("ServiceLocation") : null);

					if ((fld != null) && (fld instanceof ChoiceFormField)) {
						String[] opList = null;
						// The new value is cast to String; "Inbound" selects the inbound location
						// list, and any other value, such as "Outbound", selects the outbound
						// list.
						if (((String) newValue).equals("Inbound")) {
							opList = OrphanMsgErrorHandler.mIBSLocPropList;
						} else {
							opList = OrphanMsgErrorHandler.mOBSLocPropList;
						}

						ChoiceFormField choiceFld = (ChoiceFormField) fld;
						choiceFld.setChoices(opList);

						fld = form.getFieldForProperty("OpLocation");

						if (fld != null) {
							// OpLocation is cleared because its valid choices depend on the
							// service location, which has just changed.
							fld.clear();
						}
						
					}
				} else if ("ServiceLocation".equals(propName)) {
					Object newValue = evt.getNewValue();
					if (newValue == null)
						return;

					XiNode config = getConfiguration();
					XiNode oldLoc;
					// Same replace-all-then-append pattern as for MsgDirection, leaving a single
					// ServiceLocation element.
					while ((oldLoc = XiChild.getChild(config, ExpandedName.makeName("ServiceLocation"))) != null)
						config.removeChild(oldLoc);
					config.appendElement(ExpandedName.makeName("ServiceLocation"), newValue.toString());

					ConfigForm form = PaletteHelper.getForm("Configuration", this);
					ConfigFormField fld = (form != null ? form.getFieldForProperty("OpLocation") : null);

					if ((fld != null) && (fld instanceof ChoiceFormField)) {
						// The OpLocation choices are the same list whichever service location was
						// chosen.
						String[] opList = OrphanMsgErrorHandler.mOPLocPropList;

						ChoiceFormField choiceFld = (ChoiceFormField) fld;
						choiceFld.setChoices(opList);
					}
				}
				
			} finally {
				// Runs on the early null returns too, so a null value never leaves mBusy stuck
				// true.
				mBusy = false;
			}
		}
	}
	


}

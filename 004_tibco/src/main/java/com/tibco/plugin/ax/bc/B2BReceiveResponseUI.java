/*
 * Design-time form for the receive-response event source; it keeps the base form unchanged, sets
 * list style 2 and reports its resource type ID.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.forms.ConfigForm;

public class B2BReceiveResponseUI extends B2BProcessStarterBaseUI {
	
	public static final String RESOURCE_TYPEID = "ae.eventsources.ReceiveResponse";

	public B2BReceiveResponseUI() {
		super();
		mListStyle = 2;
	}

	public String getResourceType() {
		return RESOURCE_TYPEID;
	}

	@Override
	public void buildConfigurationForm(ConfigForm form, DesignerDocument doc) {
		super.buildConfigurationForm(form,doc);
	}

}

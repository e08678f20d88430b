/*
 * Design-time form for the responder-request event source; it reports its resource type ID and
 * keeps the base configuration form unchanged.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.forms.ConfigForm;

public class B2BResponderRequestUI extends B2BProcessStarterBaseUI {
	
	public static final String RESOURCE_TYPEID = "ae.eventsources.ResponderRequest";

	public String getResourceType() {
		return RESOURCE_TYPEID;
	}

	public void buildConfigurationForm(ConfigForm form, DesignerDocument doc) {
		super.buildConfigurationForm(form,doc);
	}

}

/*
 * Designer form for the miscellaneous-message starter: it reuses the base form but replaces the
 * operation choice and the parse-payload box with a choice of message names. The names come from
 * the shared configuration's miscellaneous entries flagged as coming from BC. They are refreshed
 * when the views are built and whenever the shared config changes, and the miscMsgName listener is
 * attached and removed together with the inherited ones.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.forms.ChoiceFormField;
import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.designerapi.forms.ConfigFormField;
import com.tibco.ae.designerapi.forms.FieldChangeEvent;
import com.tibco.ae.designerapi.ui.NamedView;
import com.tibco.ae.processapi.BWUtilities;

import java.util.TreeSet;
import java.util.Vector;

public class B2BReceiveMiscMsgUI extends B2BProcessStarterBaseUI {
	public static final String RESOURCE_TYPEID = "ae.eventsources.ReceiveMiscMsg";

	public String getResourceType() {
		return "ae.eventsources.ReceiveMiscMsg";
	}

	@Override
	public void afterInspect(DesignerDocument doc) {
		super.afterInspect(doc);
		addOrRemoveEventListener("Configuration", "miscMsgName", true);
	}

	@Override
	public void afterClose(DesignerDocument doc) {
		addOrRemoveEventListener("Configuration", "miscMsgName", false);
		super.afterClose(doc);
	}

	@Override
	public void buildConfigurationForm(ConfigForm form, DesignerDocument doc) {
		super.buildConfigurationForm(form, doc);

		// operationName
		ConfigFormField fld = form.getFieldForProperty("operationName");
		if (fld != null)
			form.removeField(fld);

		// parsePayload
		fld = form.getFieldForProperty("parsePayload");
		if (fld != null)
			form.removeField(fld);

		// misc name
		fld = new ChoiceFormField("miscMsgName", label("miscMsgName"), null, null);
		B2BUtil.addField(form, fld, false, true);
	}

	@Override
	protected NamedView[] onCreateViews(DesignerDocument doc, NamedView[] views) throws B2BException {
		// Uses the stored model value (style 2) and keeps the saved selection.
		String curr = getValue("miscMsgName");
		populateChoiceBox(fetchB2BConfig_MiscMsgs(2), "miscMsgName", curr);

		return views;
	}

	@Override
	protected void onSharedConfigChanged(FieldChangeEvent evt) throws B2BException {
		// Reads the path from the form field (style 1) and passes no current value, so the
		// selection is reset.
		populateChoiceBox(fetchB2BConfig_MiscMsgs(1), "miscMsgName", null);
	}

	protected TreeSet fetchB2BConfig_MiscMsgs(int style) throws B2BException {
		BWUtilities.getRepoAgent(getDesignerDocument());
		String sharedCfg = (style == 2) ? getValue("sharedB2BConfig") : getUIValue("Configuration", "sharedB2BConfig");
		TreeSet ids = null;

		DesignerDocument doc = getDesignerDocument();
		B2BaeInfo[] ael = B2BUtil.getMiscAeInfo(doc, sharedCfg);
		if (B2BUtil.hsi(ael)) {
			Vector v = new Vector();
			for (int i = 0; i < ael.length; i++) {
				// Only entries whose getIsFromBC is true are listed; if none are, ids stays null.
				if (ael[i].getIsFromBC() == false) {
					continue;
				}
				v.add(ael[i].getName());
			}
			if (v.size() > 0) {
				ids = new TreeSet(v);
			}
		}

		if (ids != null && ids.size() > 0) {
			TreeSet ns = new TreeSet();
			ns.addAll(ids);
			ids = ns;
		}

		return ids;
	}

}

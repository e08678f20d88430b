/*
 * Design-time form for the miscellaneous-message activity. It replaces the base form's
 * operationName and parsePayload fields with a miscMsgName choice box. The choices are the names
 * of the miscellaneous operations in the selected shared configuration. The box is filled from
 * stored values when views are created. Between afterInspect and afterClose it is also refilled on
 * field changes from the live form values, and those refills record the configuration's protocol.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.ae.designerapi.ContentException;
import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.forms.ChoiceFormField;
import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.designerapi.forms.ConfigFormField;
import com.tibco.ae.designerapi.forms.FieldChangeEvent;
import com.tibco.ae.designerapi.ui.NamedView;
import com.tibco.ae.processapi.BWUtilities;
import com.tibco.bw.store.RepoAgent;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.util.TreeSet;
import java.util.Vector;

public class B2BSendMiscMsgActivityUI  extends B2BActivityBaseUI
{
	public static final String RESOURCE_TYPEID = "ae.activities.SendMiscMsg";
	
	public String getResourceType()
	{
		return RESOURCE_TYPEID;
	}
    
	@Override
	protected void initModel() throws Exception{
		super.initModel();
		// A new model starts with both values empty.
		setValue("miscMsgName","");
		setValue("protocol","");
	}

	public void buildConfigurationForm(ConfigForm form, DesignerDocument doc)
	{
		super.buildConfigurationForm(form,doc);
		ConfigFormField fld = form.getFieldForProperty("operationName");
		if(fld != null)
			form.removeField(fld);
		fld = form.getFieldForProperty("parsePayload");
		if(fld != null)
			form.removeField(fld);
		fld = new ChoiceFormField("miscMsgName", label("miscMsgName"), null, null);
		B2BUtil.addField(form,fld,false,true);
	}
	
	public void afterInspect(DesignerDocument doc)
	{
		super.afterInspect(doc);
		// The listener is added after the base inspect and removed before the base close, so
		// changes are tracked only while the form is open.
		addOrRemoveListener("Configuration","miscMsgName", true);
	}
	
	public void afterClose(DesignerDocument doc)
	{
		addOrRemoveListener("Configuration","miscMsgName", false);
		super.afterClose(doc);
	}
	
	protected void onFieldChanged(FieldChangeEvent evt) throws B2BException
	{

		String prop = evt.getPropertyName();
		String cur0 = null;
		// Changing either the message name or the shared configuration refreshes the choices;
		// after a configuration change cur0 stays null, so null is passed as the current value.
		if(prop.equals("miscMsgName") || prop.equals("sharedB2BConfig"))
		{
			if(prop.equals("miscMsgName"))
				cur0 = (String)evt.getNewValue();
			populateChoiceBox(	fetchB2BConfig_MiscMsgs(1),"miscMsgName",cur0);
		}
	}
	
	protected NamedView[] onCreateViews(DesignerDocument doc,NamedView[] views) throws B2BException
	{
		super.onCreateViews(doc,views);
		String curr = getValue("miscMsgName");
		// Style 2 makes the fetch read the saved model value, not the form.
		populateChoiceBox(fetchB2BConfig_MiscMsgs(2),"miscMsgName" , curr);
		return views;
	}
	
	protected TreeSet fetchB2BConfig_MiscMsgs(int style) throws B2BException
	{
		// Style 2 reads the stored value; any other style reads what is currently in the
		// Configuration form.
		String sharedCfg = style == 2 ? getValue("sharedB2BConfig") : getUIValue("Configuration","sharedB2BConfig");
		TreeSet ids = null;
		DesignerDocument doc = getDesignerDocument();
		RepoAgent ra = BWUtilities.getRepoAgent(doc);
		XiNode cfg = B2BUtil.getSharedConfig(doc,sharedCfg);
	    B2BaeInfo[] ael = B2BUtil.getMiscAeInfo(ra,cfg);
	    String protocol = cfg != null ? XiChild.getString(cfg,B2BUtil.toEN("bc_protocol")) : null;
	    // The protocol is written only when B2BUtil.hsl(protocol) is true and style is 1; a
	    // ContentException becomes a B2BException naming the protocol property.
	    if(B2BUtil.hsl(protocol))
	    	try{if(style == 1)setValue("protocol",protocol);}catch(ContentException e){throw new B2BException("BW-BCPLUGIN-100302","protocol");}
		if(B2BUtil.hsi(ael))
		{
			Vector v = new Vector();
			// Entries whose getIsFromBC is true are left out. The TreeSet sorts the rest and
			// collapses duplicates, so names b, a, a give [a, b].
			for (int i = 0; i < ael.length; i++) {
				if(ael[i].getIsFromBC() == false)
					v.add(ael[i].getName());
			}
			// Null is returned when nothing is left or when B2BUtil.hsi(ael) is false.
			if(v.size() > 0) ids = new TreeSet(v);
			return ids;
		}
		return ids;
	}
}

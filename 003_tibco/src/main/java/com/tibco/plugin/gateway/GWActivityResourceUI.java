package com.tibco.plugin.gateway;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.forms.FieldChangeEvent;
import com.tibco.ae.designerapi.ui.NamedView;
import com.tibco.ae.processapi.BWActivityResource;

/**
 * This class is an implemetation of an abstract BW activity resource that serves as
 * the proxy for the corresponding gateway activity.
 */
public class GWActivityResourceUI extends BWActivityResource implements GatewayPluginConstants {
	
	protected boolean mFocus;
	protected boolean mBusy;
	
    
    /**
     * After the views are built, fieldChanged is replayed for each refresh field, so field state
     * matches the stored values.
     */
    protected NamedView[] createConfigViews(DesignerDocument doc)
    {
		NamedView[] views = null;
    	views = super.createConfigViews(doc);
    	
   	//Refresh GUI state for the fields returned by getRefreshFields().
	// During the replay, handlers see mFocus true and mBusy false. The earlier values are put
	// back afterwards, even if the replay throws.
	boolean f = mFocus;
	boolean b = mBusy;
	try {
		mFocus = true;
		mBusy = false;
			String[] flds = getRefreshFields();
			for (int i=0; i<flds.length; i++) {
				fieldChanged(new FieldChangeEvent("Configuration", flds[i], null, getValue(flds[i])));	
			}
	} catch(Exception e) {
		e.printStackTrace();
	} finally {
		mFocus = f;
		mBusy = b;
	}

    	return views;
    } 
	
	/**
	 * Provides a list of configuration fields that need to be refreshed.  For any fields named
	 * within this list, fieldChanged() will be called with those fields, in order to make sure the
	 * GUI state is consistent.
	 * @return  an array of field names.
	 */
	String[] getRefreshFields() {
		// The default is an empty list, so no replay happens unless a subclass overrides this.
		return new String[] { };
	}

   /**
	 * The fieldChanged method allows the resource implementation to apply validation logic to
	 * a form field or update the visibility of other fields on the form based on the change in
	 * this one field.
	 *
	 * @param evt  a FieldChangeEvent that describes the field that was just changed.
	 */
	public void fieldChanged(FieldChangeEvent evt)
	{
	}

}

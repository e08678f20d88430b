/*
 * Builds and updates the designer form for the send-request activity, storing the values the
 * runtime reads back: generateTranID, asyncRequest, resendlastonrecovery and responseWaitTime.
 * Listeners are added in afterInspect and removed in afterClose. Changes pass through
 * onFieldChanged into syncMiscFields, which looks up the shared config and the operation and then
 * shows or hides fields through renderTidField and enableMiscFields. mOnewayOperation and
 * mResponseWaitInterval carry state between these calls.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.ae.designerapi.ContentException;
import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.PaletteHelper;
import com.tibco.ae.designerapi.forms.CheckBoxFormField;
import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.designerapi.forms.ConfigFormField;
import com.tibco.ae.designerapi.forms.FieldChangeEvent;
import com.tibco.ae.designerapi.ui.NamedView;
import com.tibco.ae.processapi.BWUtilities;
import com.tibco.plugin.ui.TimeFormField;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

public class B2BSendRequestActivityUI extends B2BActivityBaseUI
{
	public static final String RESOURCE_TYPEID = "ae.activities.SendRequest";

	//------------------------------------------------------------------------------

	public String getResourceType()
	{
		return RESOURCE_TYPEID;
	}

	//------------------------------------------------------------------------------

	public void initModel() throws Exception
	{
		super.initModel();
		// Defaults for a new resource: generated ids on, async on, and an 86400-second wait.
		setValue("generateTranID",Boolean.toString(true));
		setValue("responseWaitTime",Long.toString(86400));
		setValue("asyncRequest",Boolean.toString(true));
		
	} // end of initModel()

	//------------------------------------------------------------------------------

	public void afterInspect(DesignerDocument doc)
	{
		super.afterInspect(doc);

		//---- Hook field events ----
		addOrRemoveListener("Configuration", "responseWaitTime", true);
		// These additions must stay paired with the removals in afterClose.
		addOrRemoveListener("Configuration", "asyncRequest", true);

	} // end of afterInspect()

	//------------------------------------------------------------------------------

	public void afterClose(DesignerDocument doc)
	{
		super.afterClose(doc);

		//---- Remove field events ----
		addOrRemoveListener("Configuration", "responseWaitTime", false);
		addOrRemoveListener("Configuration", "asyncRequest", false);

	} // end of afterClose()

	//------------------------------------------------------------------------------

	public void buildConfigurationForm(ConfigForm form, DesignerDocument doc)
	{
		super.buildConfigurationForm(form,doc);

		ConfigFormField fld = new CheckBoxFormField("generateTranID",label("generateTranID"));
		B2BUtil.addField(form,fld,false,false);

		fld = new CheckBoxFormField("asyncRequest",label("asyncRequest"));
		B2BUtil.addField(form,fld,false,false);
		
		fld = new CheckBoxFormField("resendlastonrecovery",label("resendlastonrecovery"));
		B2BUtil.addField(form,fld,false,false);
		
		fld = new TimeFormField("responseWaitTime",label("responseWaitTime"));
		B2BUtil.addField(form,fld,false,false);
		
	} // end of buildConfigurationForm()

	//------------------------------------------------------------------------------

	public void onFieldChanged(FieldChangeEvent evt) throws B2BException
	{
		String prop = evt.getPropertyName();
		
		// A wait-time edit is written straight back to its field; changes to async mode, shared
		// config or operation recompute which fields are shown.
		if( prop.equals("responseWaitTime") )
		{
			B2BUtil.setFieldValue(this,"Configuration","responseWaitTime",(String)evt.getNewValue());
		}
		else if( prop.equals("asyncRequest") || prop.equals("sharedB2BConfig") || prop.equals("operationName") )
		{
			syncMiscFields(evt);
		}
	}

	//------------------------------------------------------------------------------

	protected NamedView[] onCreateViews(DesignerDocument doc, NamedView[] views)
			throws B2BException
	{
		super.onCreateViews(doc, views);
		// A null event tells syncMiscFields to read stored model values rather than live UI
		// values.
		syncMiscFields(null);
		return views;
	}

	//------------------------------------------------------------------------------
    
    protected void syncMiscFields(FieldChangeEvent evt)
		throws B2BException
    {
		BWUtilities.getRepoAgent(getDesignerDocument());
		// Fallback wait of 86,400,000 ms, used when no operation info is found; it is divided by
		// 1000 below.
		long waitTime          = 86400 * 1000;
		String sharedCfg       = evt==null?
				(String) getValue("sharedB2BConfig"):
			(String) getUIValue("Configuration", "sharedB2BConfig")
		;
		String bcName         =
				evt==null?
				(String)getValue("operationName"):
				(String)getUIValue("Configuration","operationName")
		;
		
		final DesignerDocument doc=getDesignerDocument();
		final XiNode cfg = B2BUtil.getSharedConfig(doc, sharedCfg);
		
		final boolean tid = B2BUtil.getSupportsTid(cfg);
		
		// The tid checkbox is updated even when the config is missing.
		renderTidField(tid);
		
		if(cfg == null)
		{
			enableMiscFields(evt,cfg);
			return;
		}
		// On an operation change, the event's new value is used in place of the UI value.
		if(evt != null && "operationName".equals(evt.getPropertyName()))
		{
			bcName = (String)evt.getNewValue();
		}
		
		final XiNode bcInfo = B2BUtil.getOpInfo(doc, sharedCfg, bcName);
		
		if(bcInfo != null)
		{
			waitTime = B2BUtil.getLong(bcInfo, "responseWaitTime");

			mOnewayOperation = B2BUtil.getBoolean(bcInfo, "isNotify");
		}

		// Only the initial sync sets mResponseWaitInterval. A stored value wins, an unparsable one
		// leaves the prior interval, and an empty one takes the operation's wait divided by 1000,
		// so 30000 becomes 30.
		if(evt == null)
		{
			final String wait = (String) getValue("responseWaitTime");
			if(B2BUtil.hsl(wait))
			{
				try
				{
					mResponseWaitInterval = Long.parseLong(wait);
				}
				catch(Exception ex)
				{
				}
			}
			else
			{
				mResponseWaitInterval = waitTime/1000;
			}
		}

		final String protocol =
				cfg != null
				? XiChild.getString(cfg, B2BUtil.toEN("bc_protocol"))
				: null
		;
		if(B2BUtil.hsl(protocol))
		{
			try
			{
				setValue("protocol", protocol);
			}
			catch(ContentException ex)
			{
				throw new B2BException("BW-BCPLUGIN-100302", "protocol");
			}
		}
		
		enableMiscFields(evt,cfg);
    }

	//------------------------------------------------------------------------------

	protected void enableMiscFields(FieldChangeEvent evt,XiNode cfg)
		throws B2BException
	{
		ConfigFormField fld        = null;
		ConfigFormField resend        = null;
		boolean             vis    = false;
		
		// Transport code 2 marks JMS here; the resend option is offered only for it.
		final boolean isjms        =
			B2BUtil.getPPTransport(cfg)==2;
		
		if( null != (fld=PaletteHelper.getFormField("Configuration",
				"asyncRequest",this)) )
		{
			fld.setVisible(!mOnewayOperation);
		}
		// When asyncRequest is the field that changed, the event's value overrides the stored one.
		vis = Boolean.valueOf(getValue("asyncRequest")).booleanValue();
		if( evt != null && "asyncRequest".equals(evt.getPropertyName()) )
		{
			vis = Boolean.valueOf(evt.getNewValue().toString()).booleanValue();
		}

		if( null != (fld=PaletteHelper.getFormField("Configuration","responseWaitTime",this)) )
		{
			// The wait time applies only to synchronous, two-way requests; while it is shown, it
			// is refreshed from mResponseWaitInterval.
			fld.setVisible(!mOnewayOperation && !vis);

			if( fld.isVisible() )
			{
				B2BUtil.setFieldValue(this, "Configuration", "responseWaitTime", String.valueOf(
					mResponseWaitInterval
				));
			}
			
			resend = PaletteHelper.getFormField("Configuration", "resendlastonrecovery", this);
			// Resend has the same conditions plus JMS, and it is adjusted only when the wait-time
			// field exists.
			if(resend != null)
				resend.setVisible(isjms && !mOnewayOperation && !vis);
		}
		
		super.enableMiscFields(evt, cfg);

	} // end of enableMiscFields()

	//------------------------------------------------------------------------------

	protected void renderTidField(boolean valid)
	{
		ConfigFormField fld             =
				PaletteHelper.getFormField(
						"Configuration",
						"generateTranID",
						this
				);
		if(fld != null)
			fld.setVisible(valid);

		// When a tid is unsupported, generateTranID is forced off so the runtime will not generate
		// one; any failure to set it is ignored.
		if(!valid)
			try
			{
				B2BUtil.setFieldValue(
						this,
						"Configuration",
						"generateTranID",
						Boolean.toString(false)
				);
			}
			catch(Exception ex)
			{
			}
	}

	//------------------------------------------------------------------------------

} // end of B2BSendRequestActivityUI

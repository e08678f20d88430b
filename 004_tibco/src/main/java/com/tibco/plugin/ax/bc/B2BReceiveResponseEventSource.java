/*
 * Event source that receives responses to operations this side started, over either mRvTransport
 * or mJMSTransport, whichever the base class has set. The constructor builds the parameter holder
 * mOP. Its key and info drive the subscription. onActivate registers this object as the message
 * handler, and onDestroy removes the matching registration before the base class runs its own
 * teardown. Output schemas are cached in slot 0 of mOP, and a failed lookup is recorded as a
 * config error instead of being thrown.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.pe.errors.CommonCode;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ConfigError;
import com.tibco.pe.plugin.ConfigErrorsHelper;
import com.tibco.plugin.ax.bc.transports.jms.BCJMSCallback;
import com.tibco.xml.schema.SmElement;

public class B2BReceiveResponseEventSource extends B2BEventSource {

	public B2BReceiveResponseEventSource() {
		super();
		mOP = new B2BParam("BCInitiatorResponse",
				2);
	}

	protected B2BReceiveResponseEventSource(int bodyStyle) {
		super();
		mOP = new B2BParam("BCInitiatorResponse",
				2);
		// Only bodyStyle 0 makes mParsePayload true; any other value sets it false.
		mParsePayload = (bodyStyle == 0);
	}

    public String getResourceType() {
		return B2BReceiveResponseUI.RESOURCE_TYPEID;
	}

    public String getReplyGroup(){
  		return getResourceType();
  	}
	
	public SmElement getConfigClass()
	{
		SmElement sme = null;
		try
		{
	        // On failure sme stays null and the error is kept through setConfigError, so callers
	        // must accept a null config class.
	        sme = new B2BServerSharedConfig().getConfigClass("ReceiveResponseConfig");
		}
		catch (Exception e) {
			setConfigError(new ConfigError(2,e.getLocalizedMessage()));
		}
		return sme;
	}
	
	public SmElement getOutputClassForAsyncResponse()
	{
		try
		{
			// If mOP or its info is null, oc stays null and slot 0 keeps whatever it held before.
			B2BaeInfo ae = mOP != null ? mOP.info() : null;
			// The second argument selects the output form: 0 when the payload is parsed, 1 when it
			// is not.
			SmElement oc = ae != null ? ae.getIOClass("ReceiveResponseOutput",mParsePayload ? 0 : 1,2) : null;
			if(oc != null) mOP.set(0,oc);
		}
		catch (Exception e) {
			setConfigError(new ConfigError(2,e.getLocalizedMessage()));
		}
 		// Returns slot 0 even after a failed lookup, so the caller may get an earlier value or
 		// null.
 		return mOP.get(0);
	}
	
	@Override 
	public SmElement getOutputClass()
	{
		try{
			// Unlike the async variant, this reads the named schema through the base getSchema and
			// overwrites slot 0 whenever no exception is thrown.
			mOP.set(0,getSchema("ReceiveResponseOutput"));
		}
		catch (Exception e) {
			setConfigError(new ConfigError(2,e.getLocalizedMessage()));
		}
		return mOP.get(0);
	}
	
	@Override
    public void onActivate() throws ActivityException {
		// Registration runs only while beenActive() is false; super.onActivate still runs on every
		// call.
		if(!beenActive()){
			// The Rv path takes precedence, and JMS is used only when mRvTransport is null.
			if(mRvTransport != null) {
		  		BCMessageSub sub = mRvTransport.getMessageReceiver(mOP.key(),this);
		  		B2BaeInfo ae = mOP.info();
		  		B2BbcInfo bc = (ae == null) ? null : ae.getContext();
		  		// Messages are matched on the operationID field against the context name; with no
		  		// subscriber or no context nothing is registered and no error is raised.
		  		if(sub != null && bc != null)
		  			sub.registerForMessage("operationID",bc.getName(),this);
			}else if(mJMSTransport != null){
				BCJMSCallback bccb=new BCJMSCallback(null,null,this,mOP.info());
				mJMSTransport.registerBCProcessor(bccb);
			}
		}
		super.onActivate();
	}
	
	  @Override
      public void onDestroy() throws ActivityException {
	  	// Uses the same transport choice as onActivate, so the registration made there is the one
	  	// removed.
	  	if(mRvTransport != null)
	  	{
	  		BCMessageSub sub = mRvTransport.getMessageReceiver(mOP.key(),this);
	  		B2BaeInfo ae = mOP.info();
	  		B2BbcInfo bc = (ae == null) ? null : ae.getContext();
	  		if(sub != null && bc != null)
	  			sub.unregisterForMessage("operationID",bc.getName(),this);
	  	}else if(mJMSTransport != null){
	  		mJMSTransport.unregisterBCProcessor(mOP.info(),true);
	  	}
	  	super.onDestroy();
	  }

	  // register BC error code; register package com.tibco.plugin.ax.bc.MessageCode
	  static{
			// Runs once at class load so that config errors raised by this class resolve to
			// messages from these bundles.
			ConfigErrorsHelper.addResourceBundle("BCPLUGIN","com.tibco.plugin.ax.bc.MessageCode");
			ConfigErrorsHelper.addResourceBundle("COMMON", CommonCode.COMMON_MESSAGE_PACKAGE);
			ConfigErrorsHelper.addPropertiesBundle(B2BReceiveResponseUI.RESOURCE_TYPEID,"com.tibco.plugin.ax.bc.Resources");
	  }
}

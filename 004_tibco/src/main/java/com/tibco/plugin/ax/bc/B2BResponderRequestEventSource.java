/*
 * Event source for incoming responder requests, built like the receive-response source around a
 * parameter holder for BCResponderRequest. It reads its config class from the ReceiveRequestConfig
 * section and caches its output schema in slot 0 of mOP. onActivate registers this object with the
 * Rv subscriber or the JMS transport, and onDestroy removes that registration with the same
 * transport choice.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.pe.errors.CommonCode;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ConfigError;
import com.tibco.pe.plugin.ConfigErrorsHelper;
import com.tibco.plugin.ax.bc.transports.jms.BCJMSCallback;
import com.tibco.xml.schema.SmElement;

public class B2BResponderRequestEventSource extends B2BEventSource {

	public B2BResponderRequestEventSource() {
		super();
		mOP = new B2BParam("BCResponderRequest",
				1);
	}

    public String getResourceType() {
		return B2BResponderRequestUI.RESOURCE_TYPEID;
	}

    public String getReplyGroup(){
  		return getResourceType();
  	}
	
	public SmElement getConfigClass()
	{
		SmElement sme = null;
		try
		{
	        // On failure sme stays null and the error is kept as a config error.
	        sme = new B2BServerSharedConfig().getConfigClass("ReceiveRequestConfig");
		}
		catch (Exception e) {
			setConfigError(new ConfigError(2,e.getLocalizedMessage()));
		}
		return sme;
	}
	
	@Override 
	public SmElement getOutputClass()
	{
		try{
			// Slot 0 is replaced only when getSchema returns without an exception; otherwise the
			// previous value is returned.
			mOP.set(0,getSchema("ResponderRequestOutput"));
		}
		catch (Exception e) {
			setConfigError(new ConfigError(2,e.getLocalizedMessage()));
		}
		return mOP.get(0);
	}
	
	@Override
    public void onActivate() throws ActivityException {
		// Unlike the receive-response source, no beenActive() check guards this, so every call
		// registers again.
		if(mRvTransport != null)
		{
	  		BCMessageSub sub = mRvTransport.getMessageReceiver(mOP.key(),this);
	  		B2BaeInfo ae = mOP.info();
	  		B2BbcInfo bc = (ae == null) ? null : ae.getContext();
	  		// Nothing is registered when the subscriber or the context is missing.
	  		if(sub != null && bc != null)
	  			sub.registerForMessage("operationID",bc.getName(),this);
		}else if(mJMSTransport != null){
			BCJMSCallback bccb=new BCJMSCallback(null,null,this,mOP.info());
			mJMSTransport.registerBCProcessor(bccb);
		}
		super.onActivate();
	}
	
	  @Override
      public void onDestroy() throws ActivityException {
	  	if(mRvTransport != null)
	  	{
	  		BCMessageSub sub = mRvTransport.getMessageReceiver(mOP.key(),this);
	  		B2BaeInfo ae = mOP.info();
	  		B2BbcInfo bc = (ae == null) ? null : ae.getContext();
	  		if(sub != null && bc != null)
	  			sub.unregisterForMessage("operationID",bc.getName(),this);
	  	}else if(mJMSTransport != null){
	  		// The JMS processor is removed by the operation info that registered it.
	  		mJMSTransport.unregisterBCProcessor(mOP.info(),true);
	  	}
	  	super.onDestroy();
	  }

	  // register BC error code; register package com.tibco.plugin.ax.bc.MessageCode
	  static{
			// Class-load registration of the message bundles used to resolve config error codes.
			ConfigErrorsHelper.addResourceBundle("BCPLUGIN","com.tibco.plugin.ax.bc.MessageCode");
			ConfigErrorsHelper.addResourceBundle("COMMON", CommonCode.COMMON_MESSAGE_PACKAGE);
			ConfigErrorsHelper.addPropertiesBundle(B2BResponderRequestUI.RESOURCE_TYPEID,"com.tibco.plugin.ax.bc.Resources");
	  }
}

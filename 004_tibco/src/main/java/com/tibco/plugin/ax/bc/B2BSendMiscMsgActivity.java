/*
 * Activity that sends a miscellaneous message chosen in configuration and produces no output.
 * onSetConfigParms sets the parameter key from miscMsgName before the base class processes the
 * rest of the config. eval then encodes the input one of two ways. For mRvTransport it becomes a
 * TibrvMsg published by the sender for that key. For mJMSTransport it becomes a map sent by the
 * producer registered on the operation's neutral subject.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.errors.CommonCode;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ConfigError;
import com.tibco.pe.plugin.ConfigErrorsHelper;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.pe.plugin.ProcessDefinitionContext;
import com.tibco.plugin.ax.bc.transports.jms.B2BJMSMsgProducer;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.SmElement;

import java.util.Map;

public class B2BSendMiscMsgActivity extends B2BActivityBase
{
	public B2BSendMiscMsgActivity()
	{
		super();
		mIP = new B2BParam("BCMiscMsg", 3);
	}
	
    public String getResourceType()
	{
		return B2BSendMiscMsgActivityUI.RESOURCE_TYPEID;
	}

	@Override
    protected void onSetConfigParms(RepoAgent ra,ProcessDefinitionContext pdc) throws B2BException
	{
		// Set before the base call so the key is already in place while the base class processes
		// the configuration.
		mIP.key(XiChild.getString(getConfigParms(),B2BUtil.toEN("miscMsgName")));
		super.onSetConfigParms(ra,pdc);
	}
	
	@Override
	public XiNode eval(ProcessContext pc, XiNode inputData)	throws ActivityException
	{
		// The base eval runs first and its result is not used.
		super.eval(pc,inputData);
		if(mRvTransport != null)
		{
			TibrvMsg ms0 = B2BCodec.encode(inputData,this,1);
			XiNode cpa = getConfigParms();
			// Default fields from the config and the operation info are added to the message
			// before sending.
			B2BUtil.addDefaultFields(cpa,mIP.info(),ms0);
			BCMessagePub pub = mRvTransport.getMessageSender(mIP.key());
			// When no sender exists for the key, nothing is sent and no error is raised.
			if (pub!=null) {
				pub.send(ms0);
			}
		}else if(mJMSTransport != null){
			B2BaeInfo aeinfo = mIP.info();
			Map jms = B2BCodec.xmlEncode(inputData, this, 1, aeinfo);
			String subject = aeinfo.getNeutralSubject();
			// The processor registered on the operation's neutral subject is cast to the producer
			// that sends the encoded map.
			B2BJMSMsgProducer sender = (B2BJMSMsgProducer) mJMSTransport.getJMSProcessorOnSubject(subject);
			sender.send(jms, null);
		}

		// Always null, matching the null output class.
		return null;
	}
	
	public SmElement getConfigClass() {
		SmElement sme = null;
		try {
			sme = new B2BServerSharedConfig().getConfigClass("SendMiscMsgConfig");
		} catch (Exception e) {
			setConfigError(new ConfigError(2, e
					.getLocalizedMessage()));
		}

		return sme;
	}

	@Override
	public SmElement getInputClass() {
		try {
			// On failure the error is recorded and the earlier content of slot 0 is returned.
			mIP.set(0, getSchema("SendMiscMsgInput",1,-1));
		} catch (Exception e) {
			setConfigError(new ConfigError(2, e
					.getLocalizedMessage()));
		}
		return (mIP.get(0));
	}
	
	@Override
	public SmElement getOutputClass() {
		return null;
	}
	
	public SmElement getBodyClass() {
		return null;
	}
	
	// register BC error code; register package com.tibco.plugin.ax.bc.MessageCode
	static{
		// Class-load registration of the message bundles used to resolve config error codes.
		ConfigErrorsHelper.addResourceBundle("BCPLUGIN","com.tibco.plugin.ax.bc.MessageCode");
		ConfigErrorsHelper.addResourceBundle("COMMON", CommonCode.COMMON_MESSAGE_PACKAGE);
		ConfigErrorsHelper.addPropertiesBundle(B2BSendMiscMsgActivityUI.RESOURCE_TYPEID,"com.tibco.plugin.ax.bc.Resources");
	}
}

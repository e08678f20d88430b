/*
 * Sends a response to an earlier request over each transport the base class has set up, and
 * returns the reply as the activity output. eval first calls the base class eval. When an RV
 * transport exists, it encodes the input into a message, adds default fields to that message's
 * "^data^" submessage and passes it to the sender registered under the parameter key. When a JMS
 * transport exists, it encodes the input as a map and sends it on the neutral subject, then passes
 * the resulting NotifyTarget to updateReply. postEval returns the reply held by a NotifyTarget it
 * is given.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.pe.errors.CommonCode;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ConfigError;
import com.tibco.pe.plugin.ConfigErrorsHelper;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.schema.SmElement;

import java.util.Map;

public class B2BSendResponseActivity extends B2BActivityBase {

    public B2BSendResponseActivity() {
        super();
        // Slot 0 of this parameter object later holds the input schema that getInputClass loads.
        mIP = new B2BParam("BCResponderResponse", 2);
    }

    public XiNode postEval(ProcessContext p, Object reply) throws ActivityException {
        XiNode ret = null;
        // Any reply that is not a NotifyTarget, including null, gives a null output.
        if (reply instanceof NotifyTarget) {
            ret = ((NotifyTarget) reply).getReply();
        }
        return ret;
    }

    public String getResourceType() { return "ae.activities.SendResponse"; }
    
    public XiNode eval(ProcessContext pc, XiNode inputData) throws ActivityException {
        super.eval(pc, inputData);
        NotifyTarget nt = null;
        if (mRvTransport != null) {
            TibrvMsg msg = B2BCodec.encode(inputData, this, 1);
            //add default rv fields
            XiNode configParms = getConfigParms();
			// A failure while adding the default fields is only traced at debug level, and the
			// message is still sent without them.
			try {
			    B2BUtil.addDefaultFields(configParms, mIP.info(), 
			    		          	     (TibrvMsg)msg.get("^data^"));
			} catch (TibrvException ex) {
				mTrace.debug("Error during constructing RV response: " + ex.getMessage());
			}      
            BCMessagePub pub = (BCMessagePub)mRvTransport.getMessageSender(mIP.key());
            // If no sender is registered for the key, the RV message is not sent and no error is
            // raised.
            if (pub != null) {
                pub.send(msg);
            }
        }
		if (mJMSTransport != null) {

            B2BaeInfo aeinfo = mIP.info();

            Map jms = B2BCodec.xmlEncode(inputData, this, 1, aeinfo);
            String subject = aeinfo.getNeutralSubject();

            nt = sendJMS(jms, subject, null, pc);
			
        }        
        // nt is still null here when there is no JMS transport.
        updateReply(nt, null);
        return null;
    }

    public SmElement getConfigClass() {
        SmElement sme = null;
        try {
            sme = new B2BServerSharedConfig().getConfigClass("SendResponseConfig");
        }
        catch (Exception e) {
            setConfigError(new ConfigError(2, e.getLocalizedMessage()));
        }
        return sme;
    }

    public SmElement getInputClass() {
        try {
            mIP.set(0, getSchema("SendResponseInput", 1, -1));
        }
        catch (Exception e) {
            setConfigError(new ConfigError(2, e.getLocalizedMessage()));
        }
        // Returns whatever slot 0 holds, even when loading the schema failed and a config error
        // was recorded.
        return mIP.get(0);
    }

    public SmElement getOutputClass() {
        SmElement sme = null;
        return sme;
    }
    
    
	static {
	    // Runs once when the class loads, registering the bundles used to resolve config error
	    // codes and the resource type's properties.
	    ConfigErrorsHelper.addResourceBundle("BCPLUGIN","com.tibco.plugin.ax.bc.MessageCode");
	    ConfigErrorsHelper.addResourceBundle("COMMON", CommonCode.COMMON_MESSAGE_PACKAGE);
	    ConfigErrorsHelper.addPropertiesBundle("ae.activities.SendResponse", "com.tibco.plugin.ax.bc.Resources");

	}    

}

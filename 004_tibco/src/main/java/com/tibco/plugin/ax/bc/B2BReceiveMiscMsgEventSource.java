/*
 * Runtime event source that starts a process when a miscellaneous B2B message named in its
 * configuration arrives. onSetConfigParm resolves the shared configuration and the message entry
 * into mOP. onActivate then registers this source with the transport that is present, RV first and
 * JMS otherwise, and onDestroy undoes that registration. The static block registers the message
 * and property bundles that supply error and property text.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.errors.CommonCode;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ConfigError;
import com.tibco.pe.plugin.ConfigErrorsHelper;
import com.tibco.pe.plugin.ProcessDefinitionContext;
import com.tibco.plugin.ax.bc.transports.jms.BCJMSCallback;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.SmElement;

public class B2BReceiveMiscMsgEventSource extends B2BEventSource {
	static {
		// load the message bundles
		ConfigErrorsHelper.addResourceBundle("BCPLUGIN", "com.tibco.plugin.ax.bc.MessageCode");

		// load the common message bundle
		ConfigErrorsHelper.addResourceBundle("COMMON", CommonCode.COMMON_MESSAGE_PACKAGE);

		// load the properties
		ConfigErrorsHelper.addPropertiesBundle("ae.eventsources.ReceiveMiscMsg", "com.tibco.plugin.ax.bc.Resources");
	}

	public B2BReceiveMiscMsgEventSource() {

		// mOP holds the output schema in slot 0 and, once configured, the message name as its key
		// along with the message info.
		mOP = new B2BParam("BCMiscMsg", 3);
	}

	public String getResourceType() {
		return "ae.eventsources.ReceiveMiscMsg";
	}

	public SmElement getConfigClass() {
		SmElement sme = null;
		try {
			sme = new B2BServerSharedConfig().getConfigClass("ReceiveMiscMsgConfig");
		} catch (Exception e) {
			setConfigError(new ConfigError(2, e.getLocalizedMessage()));
		}
		return sme;
	}

	@Override
	public SmElement getOutputClass() {
		try {
			// The output schema is looked up again on each call and stored in slot 0; a failure is
			// recorded and slot 0 is returned as it stands.
			mOP.set(0, getSchema("ReceiveMiscMsgOutput"));
		} catch (Exception e) {
			setConfigError(new ConfigError(2, e.getLocalizedMessage()));
		}
		return mOP.get(0);
	}

	@Override
	public SmElement getBodyClass() {
		// This source has no body schema.
		return null;
	}

	@Override
	protected void onSetConfigParm(RepoAgent ra, ProcessDefinitionContext pdc) throws B2BException {
		// get the config parms for the shared config and the misc message name
		XiNode cpa = getConfigParms();
		String sharedCfg = XiChild.getString(cpa, B2BUtil.toEN("sharedB2BConfig"));
		String miscName = XiChild.getString(cpa, B2BUtil.toEN("miscMsgName"));


		XiNode cfg = B2BUtil.getConfigInfo(B2BUtil.getSharedConfig(ra, sharedCfg));
		if (cfg != null) {
			// The protocol ID in the config decides which AE schema is needed, and that schema is
			// loaded into the shared store only if it is not already there.
			mStandardID = XiChild.getString(cfg, B2BUtil.toEN("bc_protocol"));
			if (BCSchemaStore.getInstance().getSchema(B2BUtil.aeSchemaGUID(mStandardID)) == null) {
				BCSchemaStore.getInstance().loadAESchema(cfg);
			}

		}

		XiNode ae = (cfg != null) ? B2BUtil.getAeInfo(cfg, miscName) : null;

		// A path for which B2BUtil.nol holds is accepted quietly and leaves mOP unset; a path with
		// no config, or a message name not found in it, is an error.
		if (cfg == null) {
			if (B2BUtil.nol(sharedCfg)) {
				return;
			}
			throw new B2BException("BW-BCPLUGIN-100001");
		}
		if (ae == null) {
			throw new B2BException("BW-BCPLUGIN-100005");
		}

		// The message name becomes the key used to find the RV receiver in onActivate and
		// onDestroy.
		mOP.key(miscName);
		mOP.set(new B2BaeInfo(ra, cfg, ae), null);

	}

	@Override
	public void onActivate() throws ActivityException {
		// RV takes precedence; JMS is used only without it, through a callback that wraps this
		// source and the message info.
		if (mRvTransport != null) {
			BCMessageSub sub = mRvTransport.getMessageReceiver(mOP.key(), this);
			if (sub != null) {
				sub.registerForMessage(this);
			}
		} else if(mJMSTransport != null){
			BCJMSCallback bccb = new BCJMSCallback(null, null, this, mOP.info());
			mJMSTransport.registerBCProcessor(bccb);
		}
		super.onActivate();
	}

	@Override
	public void onDestroy() throws ActivityException {
		if (mRvTransport != null) {
			BCMessageSub sub = mRvTransport.getMessageReceiver(mOP.key(), this);
			if (sub != null) {
				sub.unregisterForMessage(this);
			}
		}else if(mJMSTransport != null){
			mJMSTransport.unregisterBCProcessor(mOP.info(), true);
		}
		super.onDestroy();
	}
}

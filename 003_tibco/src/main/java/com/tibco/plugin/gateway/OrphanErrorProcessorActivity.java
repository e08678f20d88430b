/*
 * Supplies the runtime side of an activity that hands an orphan-message error to a runtime handler
 * and echoes the error back as output. setConfigParms stores three configuration strings: message
 * direction, service location and operation location. eval then reads errorCode, errorMsg and a
 * DATA token from the input and combines them with the stored strings. When DATA is present, it
 * resolves the token to an object, asks OrphanMsgErrorHandler for a protocol name and passes
 * everything to RuntimeExtension. The input and output schemas are built lazily and cached in
 * fields, and makeOutputData must produce the same namespace and element names as getOutputClass.
 */
package com.tibco.plugin.gateway;

import com.tibco.ax.fw.runtime.impl.OrphanMsgErrorHandler;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ConfigError;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmFactory;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.build.MutableSupport;
import com.tibco.xml.schema.build.MutableType;
import com.tibco.xml.schema.flavor.XSDL;
import com.tibco.xml.xdata.UtilitySchema;

import java.util.ArrayList;

public class OrphanErrorProcessorActivity extends AbstractGatewayActivity {

	/**
	 * Input schema root, built and cached on first call to getInputClass; eval reads the input
	 * element only once this is non-null.
	 */
	private SmElement mInputClass;

	/**
	 * Output schema root, built and cached on first call to getOutputClass.
	 */
	private SmElement mOutputClass;

	// This ArrayList holds a config error
	ArrayList m_configErrorList = null;

	/**
	 * Set by setConfigParms and passed unchanged to both orphan-handler calls in eval.
	 */
	private String mMsgDirectionInfo = null;

	private String mSLocationInfo = null;
	
	private String mOpLocationInfo = null;

	/**
	 * Reads the three settings in order; the first missing one records a config error and returns,
	 * so the later fields stay null.
	 */
	public void setConfigParms(XiNode configParms, RepoAgent repoAgent) throws ActivityException {
		super.setConfigParms(configParms, repoAgent);
		BCTrace trace = getTracer();
		if (trace.isDebug()) {
			trace.debug(GatewayPluginUtil.buildTraceMsg(getClass().getName(), "setConfigParms"));
		}

		XiNode msgDirNode = XiChild.getChild(configParms, ExpandedName.makeName("MsgDirection"));
		if (msgDirNode == null) {
			this.setConfigError(GatewayPluginUtil.createEmptyFieldConfigError(
					"ae.activities.CreateMsgContextActivity", "MsgDirection"));
			return;
		}
		this.mMsgDirectionInfo = msgDirNode.getStringValue();

		XiNode sLocationNode = XiChild.getChild(configParms, ExpandedName.makeName("ServiceLocation"));
		if (sLocationNode == null) {
			this.setConfigError(GatewayPluginUtil.createEmptyFieldConfigError(
					"ae.activities.CreateMsgContextActivity", "ServiceLocation"));
			return;
		}
		this.mSLocationInfo = sLocationNode.getStringValue();
		XiNode opLocationNode = XiChild.getChild(configParms, ExpandedName.makeName("OpLocation"));
		if (opLocationNode == null) {
			this.setConfigError(GatewayPluginUtil.createEmptyFieldConfigError(
					"ae.activities.CreateMsgContextActivity", "OpLocation"));
			return;
		}
		this.mOpLocationInfo = opLocationNode.getStringValue();
    }

	/**
	 * The DATA token drives the handler call, while errorCode and errorMsg are copied to the
	 * output whether or not DATA is present.
	 */
	public XiNode eval(ProcessContext pc, XiNode inputData) throws ActivityException {
		BCTrace trace = getTracer(pc);
		XiNode outputData = null;
		if (trace.isDebug())
			trace.debug(GatewayPluginUtil.buildTraceMsg(getClass().getName(), "eval", "Start"));

		XiNode activityInputNode = null;
		// activityInputNode stays null unless getInputClass has already built mInputClass.
		if (this.mInputClass != null) {
			activityInputNode = XiChild.getChild(inputData, ELM_ORPHAN_INPUT_ROOT_EXP_NAME);
		}
		String errorCode = XiChild.getString(activityInputNode, ExpandedName.makeName("errorCode"));
		String errorMsg = XiChild.getString(activityInputNode, ExpandedName.makeName("errorMsg"));
		String objectToken = XiChild.getString(activityInputNode, ExpandedName.makeName("DATA"));
		Object cacheObject = null;
		// Without a DATA token no handler is invoked; the activity only echoes the error fields.
		if (objectToken != null) {
			// Resolves the token held in DATA back to the object it refers to in the process
			// context.
			cacheObject = pc.getCheckedObject(objectToken);

			// The protocol name is derived from the three configured strings plus the resolved
			// object, then passed as the first argument to the handler.
			String protocolName = OrphanMsgErrorHandler.sGetProtocolName(this.mMsgDirectionInfo, this.mSLocationInfo,
					this.mOpLocationInfo, cacheObject);

			RuntimeExtension.sHandleOrphanMsgError(protocolName, this.mMsgDirectionInfo, this.mSLocationInfo,
					this.mOpLocationInfo, errorCode, errorMsg, cacheObject, trace);
		}

		outputData = makeOutputData(errorCode, errorMsg);

		return outputData;
	}

	// Set Error on configuration errors list
	private void setConfigError(ConfigError cfgErr) {
		// ArrayList m_configErrorList is created in getConfigErrorList method
		getConfigErrorList().add(cfgErr);
	}

	/**
	 * This method returns the ConfigError ArrayList
	 */
	public ArrayList getConfigErrorList() {
		// Lazily creates the list, so callers never receive null and setConfigError can add to it
		// directly.
		if (m_configErrorList == null) {
			m_configErrorList = new ArrayList();
		}
		return m_configErrorList;
	}

	/**
	 * All three elements are optional; DATA is typed as a Java native object reference, while the
	 * error fields are plain strings.
	 */
	public SmElement getInputClass() {
		if (this.mInputClass == null) {
			MutableSchema schema;
			schema = SmFactory.newInstance().createMutableSchema();
			schema.setNamespace("www.tibco.com/plugin/gateway/OrphanErrorProcessorActivityInput");
			String inputType = null;
			MutableType rootType = MutableSupport.createType(schema, "MTypeOrphanErrorProcessorInputRoot");
			MutableSupport.addOptionalLocalElement(rootType, "DATA", UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
			MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
			MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
			this.mInputClass = MutableSupport.createElement(schema, "OrphanErrorProcessorInputRoot", rootType);
		}
		return this.mInputClass;
	}

	/**
	 * Mirrors the input schema minus DATA, so the output carries only the error code and message.
	 */
	public SmElement getOutputClass() {
		if (this.mOutputClass == null) {
			MutableSchema schema;
			schema = SmFactory.newInstance().createMutableSchema();
			schema.setNamespace("www.tibco.com/plugin/gateway/OrphanErrorProcessorActivityOutput");
			MutableType rootType = MutableSupport.createType(schema, "MTypeOrphanErrorProcessorOutputRoot");
			MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
			MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
			this.mOutputClass = MutableSupport.createElement(schema, "OrphanErrorProcessorOutputRoot", rootType);
		}
		return this.mOutputClass;
	}

	/**
	 * Always reports that the activity was not cancelled.
	 */
	public boolean cancelled(ProcessContext pc, XiNode inputData) throws ActivityException {
		return false;
	}

	public void destroy() throws Exception {
	}

	private XiNode makeOutputData(String errorCode, String errorMsg) {
		XiFactory factory = XiFactoryFactory.newInstance();
		XiNode returnDoc = factory.createDocument();
		// The namespace and root name must match those built in getOutputClass for the output to
		// fit the declared schema.
		XiNode outputNode = returnDoc.appendElement(ExpandedName.makeName(
				"www.tibco.com/plugin/gateway/OrphanErrorProcessorActivityOutput", "OrphanErrorProcessorOutputRoot"));
		// Null values are left out instead of written empty, consistent with both elements being
		// optional in the schema.
		if (errorCode != null) {
			XiChild.appendString(outputNode, ExpandedName.makeName("errorCode"), errorCode);
		}
		if (errorMsg != null) {
			XiChild.appendString(outputNode, ExpandedName.makeName("errorMsg"), errorMsg);
		}
		return returnDoc;
	}
}

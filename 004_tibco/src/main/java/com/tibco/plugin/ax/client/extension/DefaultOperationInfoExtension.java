package com.tibco.plugin.ax.client.extension;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IAncillaryOInfo;
import com.tibco.ax.fw.cfg.opns.IOInfo;
import com.tibco.ax.fw.cfg.opns.IOParamInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.plugin.ax.client.BCParamInfo;
import com.tibco.plugin.ax.client.impl.BCParamInfoImpl;

/**
 * A concrete class implementing the {@link OperationInfoExtension} interface.
 * The class is responsible for exposing information for operation grammars
 * contained within protocol grammars.
 */
public class DefaultOperationInfoExtension implements OperationInfoExtension {

	protected static final String TYPE_XSD = "XSD";
	protected static final String TYPE_DTD = "DTD";
	protected static final String TYPE_NONE = "NONE";

	/**
	 * Repository instance
	 */
	protected IRepository mConfigManager;

	/**
	 * associated protocol grammar
	 */
	protected IProtocolGrammar mProtocolGrammar;

	/**
	 * name of the associated protocol grammar
	 */
	protected String mProtocolName;

	protected String mResponseTimeoutPropName;
	protected String mInputRootElementPropName;
	protected String mInputValidationTypePropName;
	protected String mInputSchemaURIPropName;
	protected String mOutputRootElementPropName;
	protected String mOutputValidationTypePropName;
	protected String mOutputSchemaURIPropName;

	protected IAncillaryOInfo mOinfo;


	/**
	 * Constructor for the class.  
	 * @param cfgMgr config manager instance
	 * @param grammar Protocol grammar reference
	 */
	public
	DefaultOperationInfoExtension(IRepository cfgMgr, IProtocolGrammar grammar) {
		mConfigManager = cfgMgr;
		mProtocolGrammar = grammar;
		mProtocolName = grammar.getName();
		// init() reads mProtocolGrammar, so it must stay after the field assignments above.
		init();
	}

	/******************************
	 * Inherit Public Methods
	 ******************************/
	
	protected void
	init() {
		// Only the response timeout and root element property names are read here. The other
		// property name fields keep their default of null.
		mOinfo = mProtocolGrammar.getAncillaryInfo();
		mResponseTimeoutPropName = mOinfo.getResponseTimeoutProp();
		mInputRootElementPropName = mOinfo.getInputRootElementProp();
		mOutputRootElementPropName = mOinfo.getOutputRootElementProp();
	}

	/**
	 * Returns the operation id. It is unique across all operation grammars and
	 * also across versions of protocol grammars.
	 * @return String operation id
	 */
	public String
	getOperationId(IOperationInfo op) {
		return op.getOperationId();
	}

	/**
	 * Returns true of notification (one way) operations
	 * @return true for notify (one way) operations, false otherwise.
	 */
	public boolean
	isNotify(IOperationInfo op) {
		// The flag comes from the per-operation ancillary info, not from the grammar-wide mOinfo.
		IOInfo oinfo = mProtocolGrammar.getAncillaryInfo(op);
		return oinfo.isNotify();
	}
	
	/**
	 * Gets the response timeout
	 * @return response timeout, 0 for infinity
	 */
	public int
	getResponseTimeout(IOperationInfo op) {
		// the value is expected to be in milliseconds
		if(isNotify(op)) {
			// A notify operation gets no response, so there is nothing to time out. 0 is returned,
			// which callers treat as no timeout.
			return 0;
		}
		IOInfo oinfo = mProtocolGrammar.getAncillaryInfo(op);
		// Scales the grammar value by 1000 into milliseconds, so 30 becomes 30000 and 0 stays 0.
		return (oinfo.getResponseTimeout() * 1000);
	}

	/**
	 * Gets opeartion's input param infos.
	 * @param op the operation
	 * @return array of BCParamInfo
	 * @throws Exception
	 */
	public BCParamInfo[]
	getInputParamInfos(IOperationInfo op) throws Exception {
		IOInfo oinfo = mProtocolGrammar.getAncillaryInfo(op);
		IOParamInfo[] pi = oinfo.getInputParamInfos();
		// There is one entry per grammar param info, in the same order. No param infos gives an
		// empty array, never null.
		BCParamInfo[] ar = new BCParamInfo[pi.length];
		for (int i=0; i<ar.length; i++) {
			ar[i] = new BCParamInfoImpl(
				mConfigManager, pi[i].getRootElement(),
				getValidationType(pi[i]), getSchemaURI(pi[i]));
		}
		return ar;
	}

	/**
	 * Gets operation's output param infos.
	 * @param op the operation
	 * @return array of BCParamInfo
	 * @throws Exception
	 */
	public BCParamInfo[]
	getOutputParamInfos(IOperationInfo op) throws Exception {
		// A one-way operation has no output, so an empty array is returned and callers can still
		// iterate.
		if (isNotify(op)) {
			return new BCParamInfo[0];
		}

		IOInfo oinfo = mProtocolGrammar.getAncillaryInfo(op);
		IOParamInfo[] pis  = oinfo.getOutputParamInfos();
		BCParamInfo[] ar = new BCParamInfo[pis.length];
		for (int i=0; i<pis.length; i++) {
			ar[i] = new BCParamInfoImpl(
				mConfigManager, pis[i].getRootElement(),
				getValidationType(pis[i]), getSchemaURI(pis[i]));
		}
		return ar;
	}

	/******************************
	 * package help methods.
	 ******************************/

	Object
	getPropValue(IOperationInfo op, boolean isRequest, String actionPropName) {

		String type = op.getOperationType();
		if (type == null) {
			return null;
		}

		return null;
	}

	protected String
	getValidationType(IOParamInfo pi) {
		// XSD wins when both are present. A supports flag without an attached file falls through
		// to the next choice.
		if (pi.supportsXSD() && pi.getXSD() != null) {
			return TYPE_XSD;
		} else if (pi.supportsDTD() && pi.getDTD() != null) {
			return TYPE_DTD;
		} else {
			return TYPE_NONE;
		}
	}

	protected String
	getSchemaURI(IOParamInfo pi) {
		// The type is recomputed here so the returned URI always matches what getValidationType
		// reports. NONE gives null.
		String type = getValidationType(pi);
		IUploadedFile uf =
			TYPE_XSD.equals(type) ?
			pi.getXSD() :
			TYPE_DTD.equals(type) ? pi.getDTD() : null;
		return (uf != null ? uf.getOidAsString() : null);
	}
}

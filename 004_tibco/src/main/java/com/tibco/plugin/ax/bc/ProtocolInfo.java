/*
 * Turns a BC protocol description into one configuration XiNode, which is built once in the
 * constructor and handed out only as copies. The constructor derives the AE schema ID from the
 * protocol name, then computeConfigData gathers three lists: operation nodes, schema nodes (the AE
 * schema first, then each operation's parameter schemas) and AE message nodes. It appends them to
 * the root in that order. Building the message nodes also settles supportsTID. B2BUtil's closure
 * map is shared state: it is cleared before each operation in both operation passes and once more
 * after all three lists are built.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.plugin.ax.client.BCMessageInfo;
import com.tibco.plugin.ax.client.BCOperationInfo;
import com.tibco.plugin.ax.client.BCParamInfo;
import com.tibco.plugin.ax.client.BCProtocolInfo;
import com.tibco.plugin.ax.client.BCRVInfo;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.util.List;
import java.util.Vector;

/**
 * The ProtocolInfo class represents the protocol and is used to wrap around
 * protocol details like operations and message involved...
 * 
 */
public class ProtocolInfo implements B2BPluginConstants {

	/**
	 * Source of every operation, parameter and message read here; it must be set before
	 * computeConfigData runs.
	 */
	protected BCProtocolInfo mProtocolInfo;
	/**
	 * Assigned only once, in the constructor; getConfigData hands out copies rather than this
	 * node.
	 */
	protected XiNode mConfigData;
	/**
	 * Derived from the protocol name. It names the AE schema entry in getAESchemaContent and is
	 * repeated as schemaName in each message's AE schema details, which ties the message nodes to
	 * that schema entry.
	 */
	protected String mAeSchemaID;
	protected B2BUtil.RvConnInfo mRvConnInfo;
	protected InstallInfo mInstallationInfo;

	public ProtocolInfo(InstallInfo parent, BCProtocolInfo bcProtoInfo,
			List selected) throws B2BException {
		try {
			mInstallationInfo = parent;
			mProtocolInfo = bcProtoInfo;
			mAeSchemaID = B2BUtil.aeSchemaGUID(mProtocolInfo.getProtocolName());
			// Order matters: mProtocolInfo and mAeSchemaID must be set first because the helpers
			// called from here read both. bSupportsTID already holds true at this point, since
			// field initializers run before the constructor body.
			mConfigData = computeConfigData(selected);
		} catch (Exception e) {
			// Any Exception during the build surfaces as a B2BException with UNEXPECTED_ERROR and
			// the original as cause.
			throw new B2BException(MessageCode.UNEXPECTED_ERROR, e);
		}
	}

	public InstallInfo getInstallInfo() {
		return mInstallationInfo;
	}

	public B2BUtil.RvConnInfo getRvInfo() {
		return mRvConnInfo;
	}

	public String getProtoName() {
		return (mProtocolInfo != null) ? (mProtocolInfo.getProtocolName())
				: (null);
	}

	/**
	 * Reads only the first entry of the installation's transport info and casts it to BCRVInfo, so
	 * an empty array or a non-RV first entry throws. The daemon string starts with tcp and adds
	 * host and port as B2BUtil.hsl accepts them; 7500 is filled in only for a host given without a
	 * port.
	 */
	protected B2BUtil.RvConnInfo computeRvInfo() {
		BCRVInfo bcRVInfo = (BCRVInfo) mInstallationInfo.getInstallInfo()
				.getPPTransportInfo()[0];
		B2BUtil.RvConnInfo data = new B2BUtil.RvConnInfo();

		String daemon = "";
		String host = bcRVInfo.getDaemonHost();
		String port = bcRVInfo.getDaemonPortAsString();
		// Host h1 with port 7600 gives tcp:h1:7600, host h1 alone gives tcp:h1:7500, and port 7600
		// alone gives tcp:7600. With neither, the daemon stays the empty string.
		if (B2BUtil.hsl(host) || B2BUtil.hsl(port)) {
			daemon = "tcp";
			if (B2BUtil.hsl(host)) {
				daemon += (":" + host);
				if (B2BUtil.hsl(port))
					daemon += (":" + port);
				else
					daemon += (":" + "7500");
			} else {
				if (B2BUtil.hsl(port))
					daemon += (":" + port);
			}
		}
		data.mService = bcRVInfo.getService();
		data.mNetwork = bcRVInfo.getNetwork();
		data.mDaemon = daemon;
		data.mPrefix = bcRVInfo.getSubjectPartPrefixOnly();
		return data;
	}

	/**
	 * The returned config data is represented by a BORM'ed XiNode.
	 */
	public XiNode getConfigData() {
		// NOTE: Returned object must not share anything with the
		// internal mConfigData, since the caller can modify it.
		return (mConfigData != null) ? (mConfigData.copy()) : (null);
	}

	protected XiNode computeConfigData(List selected) throws B2BException {
		XiNode ret = B2BUtil.createProtocolInfo();
		XiNode[] opInfoList = null;
		XiNode[] schemaList = null;
		XiNode[] aeInfoList = null;
		int i = 0;

		// getAeInfoList runs last of the three, and it is the call that may switch bSupportsTID
		// off.
		opInfoList = getOpInfoList(selected);
		schemaList = getSchemaList(selected);
		aeInfoList = getAeInfoList();
		// Reset after both operation passes so that no closure state from the last operation
		// outlives this build.
		B2BUtil.clearClosureMap();
		// compute the result...
		for (i = 0; i < opInfoList.length; i++) {
			ret.appendChild(opInfoList[i]);
		}
		for (i = 0; i < schemaList.length; i++) {
			ret.appendChild(schemaList[i]);
		}
		for (i = 0; i < aeInfoList.length; i++) {
			ret.appendChild(aeInfoList[i]);
		}
		return ret;
	}

	protected XiNode[] getAeInfoList() {
		int i = 0;
		XiNode[] ret = null;
		XiNode mi;
		// The array length is the count of base message infos plus any additional ones. The
		// additional messages fill the first slots, and i carries on from there for the role
		// messages; with no additional messages i is still 0.
		int size = mProtocolInfo.getBaseMessageInfos().length;
		BCMessageInfo[] additionalInfos = mProtocolInfo
				.getAdditionalMessageInfos();
		if (B2BUtil.hsi(additionalInfos))
			size += (additionalInfos.length);
		ret = new XiNode[size];
		if (B2BUtil.hsi(additionalInfos))
			for (i = 0; i < additionalInfos.length; i++)
				ret[i] = getMsgInfo(additionalInfos[i], true, null);
		// With 2 additional and 4 base infos the array has 6 slots. Slots 0 and 1 hold the
		// additional messages, and slots 2 to 5 hold initiator request, initiator response,
		// responder request and responder response, each taking the next slot only when non-null.
		mi = getMsgInfo(mProtocolInfo.getInitiatorRequestMessageInfo(), false,
				"BCInitiatorRequest");
		if (mi != null) {
			String tidname = mProtocolInfo.getInitiatorRequestMessageInfo()
					.getMessageIDFieldName();
			// A present initiator request whose message ID field name is null or blank switches
			// TID support off. Only this message's field is checked, and nothing here turns
			// support back on.
			if (tidname == null || "".equals(tidname.trim()))
				bSupportsTID = false;
			ret[i++] = mi;
		}

		mi = getMsgInfo(mProtocolInfo.getInitiatorResponseMessageInfo(), false,
				"BCInitiatorResponse");
		if (mi != null) {
			ret[i++] = mi;
		}

		mi = getMsgInfo(mProtocolInfo.getResponderRequestMessageInfo(), false,
				"BCResponderRequest");
		if (mi != null) {
			ret[i++] = mi;
		}
		mi = getMsgInfo(mProtocolInfo.getResponderResponseMessageInfo(), false,
				"BCResponderResponse");
		if (mi != null) {
			ret[i++] = mi;
		}
		return ret;
	}
	/**
	 * The flag is settled while getAeInfoList runs inside the constructor, so any value read after
	 * construction is final.
	 */
	public boolean supportsTID() {
		return bSupportsTID;
	}

	private XiNode getMsgInfo(BCMessageInfo msgInfo, boolean isMiscMsg,
			String name) {
		// Returns null for a null message so callers can skip absent roles. Role messages get a
		// baseType mapped from their fixed name, for example BCResponderRequest becomes RESPREQ,
		// and an unrecognised name becomes the empty string. Misc messages get no baseType element
		// at all.
		if (msgInfo == null)
			return null;
		XiNode retVal = B2BUtil.createMessageInfo();
		String basetype = null;
		if (!isMiscMsg) {
			basetype = ("BCInitiatorRequest".equals(name)) ? ("INITREQ")
					: (("BCInitiatorResponse".equals(name)) ? ("INITRESP")
							: (("BCResponderRequest".equals(name)) ? ("RESPREQ")
									: (("BCResponderResponse".equals(name)) ? ("RESPRESP")
											: ("")))); // A really unexpected
														// message type.
		}
		// Misc messages are passed a null name, so when B2BUtil.nol accepts it the display name is
		// used instead.
		if (B2BUtil.nol(name))
			name = msgInfo.getDisplayName();
		// create the xi child if needed. Use other convenience method.
		XiChild.appendString(retVal, B2BUtil.toEN("name"),
				B2BUtil.defaultData(name));
		if (basetype != null)
			XiChild.appendString(retVal, B2BUtil.toEN("baseType"), basetype);
		XiChild.appendString(retVal, B2BUtil.toEN("subject"), B2BUtil
				.defaultData(msgInfo.getRVSubjectPartSuffixOnly()));
		XiChild.appendString(retVal, B2BUtil.toEN("messageIDFld"), B2BUtil
				.defaultData(msgInfo.getMessageIDFieldName()));
		XiChild.appendString(retVal, B2BUtil.toEN("operationIDFld"), B2BUtil
				.defaultData(msgInfo.getOperationIDFieldName()));
		XiChild.appendString(retVal, B2BUtil.toEN("protocolIDFld"), B2BUtil
				.defaultData(msgInfo.getProtocolNameFieldName()));
		XiChild.appendString(retVal, B2BUtil.toEN("closureFld"), B2BUtil
				.defaultData(msgInfo.getClosureFieldName()));
		// The payload field falls back from text to binary to generic. The first of the first two
		// that is neither null nor empty wins; otherwise the generic one is taken as is.
		String pl = msgInfo.getTextPayloadFieldName();
		if ((pl == null) || ("".equals(pl)))
			pl = msgInfo.getBinaryPayloadFieldName();
		if ((pl == null) || ("".equals(pl)))
			pl = msgInfo.getPayloadFieldName();
		XiChild.appendString(retVal, B2BUtil.toEN("payLoadFld"),
				B2BUtil.defaultData(pl));
		XiChild.appendBoolean(retVal, B2BUtil.toEN("isMiscMsg"), isMiscMsg);
		XiChild.appendString(retVal, B2BUtil.toEN("aeClassName"),
				B2BUtil.defaultData(msgInfo.getAEClassName()));
		XiChild.appendBoolean(retVal, B2BUtil.toEN("isFromBC"), msgInfo
				.isFromBC());
		// Each message node ends with its AE schema details child, after all the scalar fields.
		retVal.appendChild(getAESchemaDetails(msgInfo));
		return retVal;
	}

	/**
	 * Uses the same mAeSchemaID as the name of the AE schema entry, and the namespace is always
	 * the literal __NULL__, as in getParamInfo.
	 */
	protected XiNode getAESchemaDetails(BCMessageInfo msgInfo) {
		XiNode retVal = B2BUtil.createAeParamInfo();
		String rootName = msgInfo.getName();
		XiChild.appendString(retVal, B2BUtil.toEN("rootElementName"),
				B2BUtil.defaultData(rootName));
		XiChild.appendString(retVal, B2BUtil.toEN("schemaName"),
				B2BUtil.defaultData(mAeSchemaID));
		XiChild.appendString(retVal, B2BUtil.toEN("schemaNamespace"), "__NULL__");
		return retVal;
	}

	// get operation info for all the operation needed..
	protected XiNode[] getOpInfoList(List selected) throws B2BException {
		try {
			// A null or empty selection means every operation ID the protocol lists.
			// getAllOpSchemaContentList uses the same rule, so operation and schema nodes cover
			// the same operations.
			List ops = ((selected == null) || (selected.size() <= 0)) ? (mProtocolInfo
					.getOperationIDs())
					: (selected);
			XiNode[] ret = new XiNode[ops.size()];
			for (int i = 0; i < ops.size(); i++) {
				// Emptied before each operation so one operation's closure state is not seen by
				// the next. Each list entry is cast to String, so a non-String entry ends as
				// UNEXPECTED_ERROR.
				B2BUtil.clearClosureMap();
				ret[i] = getOpInfo((String) ops.get(i));
			}
			return ret;
		} catch (B2BException e) {
			throw (e);
		} catch (Exception e) {
			throw new B2BException(MessageCode.UNEXPECTED_ERROR, e);
		}
	}

	// get operation information per operation ID.
	// Each operation is represented by a BORM'ed XiNode.
	protected XiNode getOpInfo(String opName) throws B2BException {
		try {
			XiNode ret = B2BUtil.createOperationInfo();
			BCOperationInfo bcInfo = mProtocolInfo.getOperationInfo(opName);
			XiChild.appendString(ret, B2BUtil.toEN("name"), B2BUtil
					.defaultData(bcInfo.getOperationID()));
			XiChild.appendBoolean(ret, B2BUtil.toEN("isNotify"), bcInfo
					.isNotify());
			// input parameters...
			int i = 0;
			// Input parameter nodes precede output ones. Unlike getOpSchemaContentList, outputs
			// are listed here for notify operations too. getParamInfoList returns null for no
			// parameters, which the hsi checks guard against.
			XiNode[] list = getParamInfoList(bcInfo.getInputParamInfos(), true);
			if (B2BUtil.hsi(list))
				for (i = 0; i < list.length; i++) {
					ret.appendChild(list[i]);
				}
			// output parameters...
			list = getParamInfoList(bcInfo.getOutputParamInfos(), false);
			if (B2BUtil.hsi(list))
				for (i = 0; i < list.length; i++) {
					ret.appendChild(list[i]);
				}
			return ret;
		} catch (B2BException e) {
			throw (e);
		} catch (Exception e) {
			throw new B2BException(MessageCode.UNEXPECTED_ERROR, e);
		}
	}

	// get parameter information listing...
	protected XiNode[] getParamInfoList(BCParamInfo[] info, boolean input)
			throws B2BException {
		// Returns null rather than an empty array when B2BUtil.hsi rejects the input. A failure in
		// getParamInfo, such as a null validation type hitting toLowerCase, becomes
		// UNEXPECTED_ERROR.
		if (!B2BUtil.hsi(info))
			return null;
		try {
			XiNode[] ret = new XiNode[info.length];
			for (int i = 0; i < info.length; i++) {
				ret[i] = getParamInfo(info[i], input);
			}
			return ret;
		} catch (Exception e) {
			throw new B2BException(MessageCode.UNEXPECTED_ERROR, e);
		}
	}

	// get parameter information.
	protected XiNode getParamInfo(BCParamInfo info, boolean input) {
		XiNode ret = (input) ? (B2BUtil.createInputParamInfo()) : (B2BUtil
				.createOutputParamInfo());
		XiChild.appendString(ret, B2BUtil.toEN("rootElementName"), B2BUtil
				.defaultData(info.getRootElement()));
		// Stored lowercased here, while getOpSchemaContent passes the validation type unchanged to
		// B2BUtil.isSchema.
		String vt = info.getValidationType().toLowerCase();
		XiChild.appendString(ret, B2BUtil.toEN("schemaName"), B2BUtil
				.defaultData(info.getSchemaURI()));
		XiChild.appendString(ret, B2BUtil.toEN("schemaNamespace"), "__NULL__");
		XiChild.appendString(ret, B2BUtil.toEN("validationType"), vt);
		return ret;
	}

	// get schema content for all the operation needed...
	protected XiNode[] getSchemaList(List selected) throws B2BException {
		try {
			Vector ret = new Vector();
			// The AE schema entry always comes first, followed by each selected operation's schema
			// entries in operation order.
			ret.add(getAESchemaContent());
			ret.addAll(getAllOpSchemaContentList(selected));
			return (XiNode[]) ret.toArray(new XiNode[0]);
		} catch (B2BException e) {
			throw (e);
		} catch (Exception e) {
			throw new B2BException(MessageCode.UNEXPECTED_ERROR, e);
		}
	}

	protected Vector getAllOpSchemaContentList(List selected)
			throws B2BException {
		try {
			List ops = ((selected == null) || (selected.size() <= 0)) ? (mProtocolInfo
					.getOperationIDs())
					: (selected);
			Vector ret = new Vector();
			for (int i = 0; i < ops.size(); i++) {
				B2BUtil.clearClosureMap();
				ret.addAll(getOpSchemaContentList((String) ops.get(i)));
			}
			return ret;
		} catch (B2BException e) {
			throw (e);
		} catch (Exception e) {
			throw new B2BException(MessageCode.UNEXPECTED_ERROR, e);
		}
	}

	// get all schema content for one operation...
	protected Vector getOpSchemaContentList(String opName) throws B2BException {
		try {
			BCOperationInfo opInfo = mProtocolInfo.getOperationInfo(opName);
			BCParamInfo[] inputParms = opInfo.getInputParamInfos();
			Vector ret = new Vector();
			if (B2BUtil.hsi(inputParms)) {
				for (int i = 0; i < inputParms.length; i++)
					ret.add(getOpSchemaContent(inputParms[i]));
			}
			// Notify operations contribute only input schemas. A notify operation with 2 inputs
			// and 1 output yields 2 entries; the same operation as non-notify yields 3.
			if (!opInfo.isNotify()) {
				BCParamInfo[] outputParms = opInfo.getOutputParamInfos();
				if (B2BUtil.hsi(outputParms)) {
					for (int i = 0; i < outputParms.length; i++)
						ret.add(getOpSchemaContent(outputParms[i]));
				}
			}
			return ret;
		} catch (B2BException e) {
			throw (e);
		} catch (Exception e) {
			throw new B2BException(MessageCode.UNEXPECTED_ERROR, e);
		}
	}

	// get schema content for one parameter...
	// Each schema content is represented by a BORM'ed XiNode.
	protected XiNode getOpSchemaContent(BCParamInfo schemaInfo)
			throws B2BException {
		try {
			String val;
			String validationType = schemaInfo.getValidationType();
			// True only when hsl accepts the validation type and isSchema recognises it; an absent
			// type gives false without calling isSchema.
			boolean parseSchema = B2BUtil.hsl(validationType) ? (B2BUtil
					.isSchema(validationType)) : (false);

			byte[] byteVal;
			XiNode ret = B2BUtil.createSchemaInfo();
			val = schemaInfo.getSchemaURI();
			// create the xi child. Use other convenience method.
			if (B2BUtil.hsl(val))
				XiChild.appendString(ret, B2BUtil.toEN("name"), val);
			byteVal = schemaInfo.getSchemaClosure();
			if (byteVal != null) {
				XiChild.appendBytes(ret, B2BUtil.toEN("content"), byteVal);
			}
			XiChild.appendBoolean(ret, B2BUtil.toEN("isCompressed"), schemaInfo
					.isCompressed());
			XiChild
					.appendBoolean(ret, B2BUtil.toEN("parseSchema"), parseSchema);
			return ret;
		} catch (B2BException e) {
			throw (e);
		} catch (Exception e) {
			throw new B2BException(MessageCode.UNEXPECTED_ERROR, e);
		}
	}

	// get schema content for AE schema
	protected XiNode getAESchemaContent() {
		XiNode ret = B2BUtil.createSchemaInfo();
		// The AE schema is always marked uncompressed and always parsed. Its content element is
		// left out when the XSD bytes are null.
		byte[] bin = mProtocolInfo.getAeSchemaXSDAsBytes();
		XiChild.appendString(ret, B2BUtil.toEN("name"), B2BUtil
				.defaultData(mAeSchemaID));
		if (bin != null)
			XiChild.appendBytes(ret, B2BUtil.toEN("content"), bin);
		XiChild.appendBoolean(ret, B2BUtil.toEN("isCompressed"), false);
		XiChild.appendBoolean(ret, B2BUtil.toEN("parseSchema"), true);
		return ret;
	}
	/**
	 * Starts true and can only be switched off, by getAeInfoList during construction.
	 */
	protected boolean bSupportsTID = true;

}

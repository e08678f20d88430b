/*
 * Derives tibEDI operation metadata (response timeout, input and output root element names, XSD
 * schemas and param infos) from the grammar name, the operation type and properties on the
 * operation. The operation type is "SyncRequestResponse", "Transaction" or "Transmission".
 * Root-element lookups branch on protocol version: version 5 builds names from the operation name
 * with a "Transaction-" or "Message-" prefix, while other versions read properties named by the
 * grammar's ancillary info. "Gateway" grammars get no input root element or input schema, and
 * "Service" grammars take names from ancillary-info properties. Output param infos combine the
 * main output, an acknowledgment and a notification result whose schema is a stored uploaded file.
 */
package com.tibco.ax.fw.impl.ext.tibEDI;

import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.opns.IOParamInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IProtocolSettingsMeta;
import com.tibco.ax.fw.impl.om.OmOInfo;
import com.tibco.ax.fw.impl.om.OmOParamInfo;

public class OIExtension {

	/**
	 * Oid of the stored uploaded file used as the schema for both the notification-result param
	 * and the TEXT raw-request param.
	 */
	private static final String LOCAL_RESOURCE_OID = "UploadedFile?4028828a03c0660c0103c066127200b1";
	private static final String OP_TYPE_NOTIFICATION = "Transaction";

	private static final String OP_TYPE_TRANSMISSION = "Transmission";
	private static final String ACTION_NOTIFY_OUTBOUND = "Outbound";
	private static final String SCHEMA_NOTIFY_SCHEMA = "Schema.transactionSchema";
	private static final String SCHEMA_TRANSMISSION_SCHEMA = "Schema.transmissionSchema";
	private static final String OP_TYPE_SYNC_REQUEST_RESPONSE = "SyncRequestResponse";
	private static final String ACTION_SRR_REQUEST = "Request";
	private static final String ACTION_SRR_RESPONSE = "Response";
	private static final String SCHEMA_REQUEST_SCHEMA = "Schema.requestTransactionSchema";
	private static final String SCHEMA_RESPONSE_SCHEMA = "Schema.responseTransactionSchema";
	private static final String SCHEMA_ACK_SCHEMA = "Schema.ackTransactionSchema";
	private static final String SCHEMA_MESSAGE_ROOT_PREFIX = "Message-";
	private static final String SCHEMA_TRANSACTION_ROOT_PREFIX = "Transaction-";
	private static final String SCHEMA_NOTIFY_RESULT_ROOT = "notificationResult";
	
	private static final String GRM_TRANSACTION_SET_RESPONSE = "responseTxnSet";
	private static final String GRM_TRANSACTION_SET_ACK = "ackTxnType";
	private static final String GRM_ROOTELEMENT_ACK = "Schema.rejectRootElementName";

	private static final String GRM_SCHEMA_TRANSMISSION_ROOT = "transmissionFileFormat";
	private static final String TRANSACTION_SET_ACK = "997";

	private static final String GRM_TEXT_FORMAT = "textFormat";
	private static final String GRM_TEXT_FORMAT_POSITIONAL = "Positional";
	private static final String GRM_TEXT_FORMAT_DELIMITED = "Delimited";


/*	When creating the operation, we need to take care of : 
	1. response timeout
	2. param infos: TEXT needs the IRaw param as the second param/input. Other GRMs' param infos use OmO defaults.
	3. uri and root info: both input and output variables. Can be derived from both operation object and its grammar.
*/	



	public static int getResponseTimeout(OmOInfo op)	{

		IProtocolGrammar pg = op.getGrammar();
		String n = pg.getName();
		int timeout = 0;

		// TRADACOMS and TEXT grammars get -1, marking that no response is expected, and other
		// grammars use the operation's own timeout. A result of 0 is then replaced by the fixed
		// default 86400000.
		if("TRADACOMS".equals(n) || "TEXT".equals(n)){
			// indicates no response operations
			timeout = -1;
		}else{
			timeout = op.__getResponseTimeout();
		}

		// still unset - default it 
		if(timeout == 0) timeout = 86400000;

		return timeout;
	}

	/**
	 * True when the grammar's protocol version string starts with "5" after trimming. For example,
	 * " 5.1" gives true and "6.0" gives false.
	 */
	private static boolean isVersion5(OmOInfo op)	{
		
		boolean res = false;
		IProtocolGrammar pg = op.getGrammar();
		IProtocolSettingsMeta psm = pg.getProtocolSettingsMeta();
		
		String versionString = psm.getProtocolVersionAsString();
		System.out.println("versionString: "+versionString);
		if(versionString.trim().startsWith("5")){
			res = true;
		}else{
			res = false;
		}

		return res;
	}
	
	
	/**
	 * Version 5 derives the name from the operation name and type; other versions read it from a
	 * property named by the grammar.
	 */
	public static String getInputRootElement(OmOInfo op) {

		String res = null;

		if (isVersion5(op)) {
			res = getInputRootElementForV5(op);
		} else {
			res = getInputRootElementForV6(op);
		}

		return res;

	}

 	/**
 	 * For non-Gateway grammars, the ancillary info names the property that holds the root element.
 	 * The stored object's toString is used as it is, and a missing property leaves null.
 	 */
 	private static String getInputRootElementForV6(OmOInfo op)	{

		IProtocolGrammar pg = op.getGrammar();
		IOperationInfo oi = op.getOI();

		String gn = pg.getName();
		String elem = null;

		if("Gateway".equals(gn)){
			elem = null;
		}else{

			// Get proper property name from the grammar's ancillary info
			String name = pg.getAncillaryInfo().getInputRootElementProp();
			Object obj = null;
			if((obj = oi.getProperties().get(name)) != null){
				elem = obj.toString();
			}
		}

		return elem;
	}
 	
	
	private static String getInputRootElementForV5(OmOInfo op) {

		IProtocolGrammar pg = op.getGrammar();
		IOperationInfo oi = op.getOI();

		String gn = pg.getName();

		String txType = oi.getOperationType(true);
		String tx = oi.getName();

		String elem = null;

		// The operation name may have the form "request:response", such as "850:855". The part
		// before ':' names the input transaction.
		int index = tx.indexOf(':');

		
		if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {
			// For "850:855" this gives "Transaction-850"; a name without ':' is used whole.
			if(index != -1)
				elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx.substring(0, index);
			else
				elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx;
		} else if (OP_TYPE_NOTIFICATION.equals(txType)) {
			// TEXT notifications pick the prefix from the "textFormat" property. "Positional"
			// gives "Message-" plus the full name; any other value, or no value, gives
			// "Transaction-".
			if("TEXT".equals(gn)){
				IPropertyValue pv = ((IPropertyValue)oi.getProperties().get(GRM_TEXT_FORMAT));
				String format = (String) (pv == null ? null : (pv.getValue()));
				if(format != null){
					if(GRM_TEXT_FORMAT_POSITIONAL.equals(format)){
						elem = SCHEMA_MESSAGE_ROOT_PREFIX + tx;
					}else{
						elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx;
					}
				}else{
					// When Textformat not specified, use the default ":Delimited"
					elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx;
				}
				
			}else{
				if (index != -1) {
					tx = tx.substring(0, index);
				}
				// TA1 is mapped to ES
				if(tx.equals("TA1")){
					tx = "ES";
				}
				// For "TA1:999" the name is trimmed to "TA1" and then mapped, giving
				// "Transaction-ES".
				elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx;
			}
		} else if (OP_TYPE_TRANSMISSION.equals(txType) && "TRADACOMS".equals(gn)) {
			IPropertyValue pv = ((IPropertyValue)oi.getProperties().get(GRM_SCHEMA_TRANSMISSION_ROOT));
			Object fileFormat = pv == null ? null : pv.getValue();
			if (fileFormat != null) {
				String ff = fileFormat.toString();
				// TRADACOMS transmissions use at most the first three characters of
				// "transmissionFileFormat". So "ORDHDR" gives "Transaction-ORD" and "AB" gives
				// "Transaction-AB".
				fileFormat = ff.substring(0, Math.min(3, ff.length()));
			}

			elem = fileFormat == null ? null : SCHEMA_TRANSACTION_ROOT_PREFIX + fileFormat;
		}

		// These grammar checks run after the type branches, so they override them. Gateway always
		// ends with null, and Service always takes its ancillary-info property, which must then
		// exist because its toString is called directly.
		if ("Gateway".equals(gn)) {
			elem = null;
		}
		
		if ("Service".equals(gn)) {
			String name = pg.getAncillaryInfo().getInputRootElementProp();
			elem = oi.getProperties().get(name).toString();
		}

		return elem;
	}

	public static IUploadedFile getXSDInputSchemaURI(OmOInfo op) {
		IProtocolGrammar pg = op.getGrammar();
		IOperationInfo oi = op.getOI();

		String gn = pg.getName();

		IUploadedFile uri = null;
		
	    String txType = oi.getOperationType(true);
		IPropertyValue pv = null;
		Object obj = null;
		
		// Follow the logic in getInputRootElement
		if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {
			// Each operation type has its own schema property: the request schema for sync, the
			// transaction schema for notifications and the transmission schema for transmissions.
			// Any other type leaves pv null.
			pv = ((IPropertyValue)oi.getProperties().get(SCHEMA_REQUEST_SCHEMA));
		}else if(OP_TYPE_NOTIFICATION.equals(txType)){
			pv = ((IPropertyValue)oi.getProperties().get(SCHEMA_NOTIFY_SCHEMA));
		} else if (OP_TYPE_TRANSMISSION.equals(txType)) {
			pv = ((IPropertyValue)oi.getProperties().get(SCHEMA_TRANSMISSION_SCHEMA));
		}

		// Gateway grammars skip reading the value, so obj stays null and the method returns null.
		// A value that is not an IUploadedFile also gives null.
		if ("Gateway".equals(gn)) {
			uri = null;
		}else{
			obj = pv == null ? null : pv.getValue();
		}

		if (obj instanceof IUploadedFile) {
			uri = (IUploadedFile) obj;
		}

		return uri;
	}

	public static IOParamInfo[] getInputParamInfos(OmOInfo op) {

		IProtocolGrammar pg = op.getGrammar();
		String gn = pg.getName();
		IOParamInfo[] ret = null;

		// TEXT grammars get exactly two inputs: the first default OM input, which must exist,
		// followed by the raw-request param. Other grammars keep the defaults unchanged.
		if("TEXT".equals(gn)){
			ret = new IOParamInfo[2];
			ret[0] = op.__getInputParamInfos()[0]; // get OM's message param
			// prepare and add the IRaw param
			ret[1] = createTEXTRawRequestInfo(op);
		}else{
			ret = op.__getInputParamInfos();
		}
		
		return ret;
	}

	public static String getOutputRootElement(OmOInfo op) {

		String res = null;

		if (isVersion5(op)) {
			res = getOutputRootElementForV5(op);
		} else {
			res = getOutputRootElementForV6(op);
		}

		return res;
	}

	/**
	 * Only sync request-response operations or Service grammars have an output root element.
	 * Gateway grammars and one-way operations give null.
	 */
	private static String getOutputRootElementForV6(OmOInfo op)	{

		IProtocolGrammar pg = op.getGrammar();
		String gn = pg.getName();
		IOperationInfo oi = op.getOI();
		String txType = oi.getOperationType(true);
		String elem = null;

		/*
		 * RR or SVC: get the root elem from prop - use grammar's ancillary info
		 * otherwise (Gateway/One-way ops): no root elems
		 */
		if(OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType) || "Service".equals(gn)){
			String name = pg.getAncillaryInfo().getOutputRootElementProp();
			Object obj = null;
			if((obj = oi.getProperties().get(name)) != null){
				elem = obj.toString();
			}
		}

		return elem;
	}

	private static String getOutputRootElementForV5(OmOInfo op) {

		IProtocolGrammar pg = op.getGrammar();
		String gn = pg.getName();
		IOperationInfo oi = op.getOI();
		String tx = oi.getName();
		String txType = oi.getOperationType(true);

		String elem = null;

		if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) { // for sync op, it must be RR
			// For "850:855" the part after ':' gives "Transaction-855". Without ':', the
			// "responseTxnSet" property names the transaction, and if that is absent the result
			// stays null.
			int index = tx.indexOf(':');
			if(index != -1)
				elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx.substring(index+1);
			else{
				IPropertyValue pv = ((IPropertyValue)oi.getProperties().get(GRM_TRANSACTION_SET_RESPONSE));
				Object obj = null;
				if(pv != null && (obj = pv.getValue()) != null){
					elem = SCHEMA_TRANSACTION_ROOT_PREFIX + obj;
				}
			}
		}if ("Service".equals(gn)) {
			String name = pg.getAncillaryInfo().getOutputRootElementProp();
			elem = oi.getProperties().get(name).toString();
		}

		return elem;
	}


	public static IUploadedFile getXSDOutputSchemaURI(OmOInfo op) {
		IProtocolGrammar pg = op.getGrammar();
		String gn = pg.getName();

		IOperationInfo oi = op.getOI();
		
	    String txType = oi.getOperationType(true);
			
		IPropertyValue pv = null;
			Object obj = null;

		// Follow the logic in getOutputRootElement
		if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {
			// Sync operations use "Schema.responseTransactionSchema", and Service grammars replace
			// that with the property their ancillary info names. Any other case, or a value that
			// is not an IUploadedFile, returns null.
			pv = ((IPropertyValue)oi.getProperties().get(SCHEMA_RESPONSE_SCHEMA));
		}
		
		// SVC op: use grammar's ancillary info to find the schema property
		if ("Service".equals(gn)) {
			String name = pg.getAncillaryInfo().getOutputXSDSchemaURIProp();
			pv = ((IPropertyValue)oi.getProperties().get(name));
		}

		obj = pv == null ? null : pv.getValue();
		
		return (obj instanceof IUploadedFile) ? (IUploadedFile) obj : null;
	}

	public static IOParamInfo[] getOutputParamInfos(OmOInfo op) {
		IProtocolGrammar pg = op.getGrammar();
		IOperationInfo oi = op.getOI();
		String gn = pg.getName();

	    String txType = oi.getOperationType(true);

		IOParamInfo[] ret = null;

	   	// One-way types get a single output. Service grammars wrap their ancillary-info root
	   	// element with the output XSD, and other grammars get only the notification result.
	   	if(OP_TYPE_NOTIFICATION.equals(txType) || OP_TYPE_TRANSMISSION.equals(txType)){
	   		ret = new IOParamInfo[1];
	   		if ("Service".equals(gn)) {
				String name = pg.getAncillaryInfo().getOutputRootElementProp();
				// One-way transaction
				ret[0] =  new OmOParamInfo(false, true, oi.getProperties().get(name).toString(), null, op.getXSDOutputSchemaURI());
	   		}else{

		   		ret[0] = createNotifyResultInfo(op);
			}
	   	}else if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)){
	   		// RR: 3-------op, rAck, notifyResult
	   		ret = new IOParamInfo[3];
	   		// wrap original OM output
	   		ret[0] = new OmOParamInfo(false, true,
					op.getOutputRootElement(), null, op.getXSDOutputSchemaURI());
	   		// wrap ack output
	   		ret[1] = new OmOParamInfo(false, true,
	   				getOutputRootElementAck(op), null, getOutputSchemaURIAck(op));
	   		// construct notify result output
	   		ret[2] = createNotifyResultInfo(op);	   		
	   	}else if("Gateway".equals(gn)){
	   		// Gateway op: only one output which is notificationResult
	   		ret = new IOParamInfo[1];
	   		ret[0] = createNotifyResultInfo(op);
	   	}

		// The type checks come first, so a Gateway grammar with a recognized type takes that
		// type's branch. An unrecognized type with a grammar other than Gateway returns null.
		return ret;
	}

	/**
	 * Each call looks up the uploaded file through the grammar's item store and repository. The
	 * root element is always "notificationResult".
	 */
	private static IOParamInfo createNotifyResultInfo(OmOInfo op){
		IProtocolGrammar pg = op.getGrammar();
		// the result schema is a locally stored uploaded file, reached via the repository
		IUploadedFile u = pg.getItemStore()
				.getRepository().getCommonStore().getUploadedFileCatalog().getUploadedFileByOid(LOCAL_RESOURCE_OID);

		return new OmOParamInfo(false, true, SCHEMA_NOTIFY_RESULT_ROOT, null, u);
		
	}
	
	/**
	 * Uses the same stored file as the notification result, but with the root element
	 * "textRawRequest".
	 */
	private static IOParamInfo createTEXTRawRequestInfo(OmOInfo op){
		IProtocolGrammar pg = op.getGrammar();
		// the raw request schema is a locally stored uploaded file, reached via the repository
		IUploadedFile u = pg.getItemStore()
				.getRepository().getCommonStore().getUploadedFileCatalog().getUploadedFileByOid(LOCAL_RESOURCE_OID);

		return new OmOParamInfo(false, true, "textRawRequest", null, u);
		
	}

	/**
	 * Version 5 builds the ack root from a transaction set; other versions read it from a
	 * property.
	 */
	private static String getOutputRootElementAck(OmOInfo op) {

		String res = null;

		if (isVersion5(op)) {
			res = getOutputRootElementAckForV5(op);
		} else {
			res = getOutputRootElementAckForV6(op);
		}

		return res;
	}

	private static String getOutputRootElementAckForV6(OmOInfo op)	{

		IOperationInfo oi = op.getOI();
		String txType = oi.getOperationType(true);
		String elem = null;

		if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) { // for sync op, it must be RR
			
			String name = GRM_ROOTELEMENT_ACK;
			Object obj = null;
			// Reads "Schema.rejectRootElementName" directly and uses its toString. Non-sync
			// operations and a missing property give null.
			if((obj = oi.getProperties().get(name)) != null){
				elem = obj.toString();
			}
		} 

		return elem;
	}

	private static String getOutputRootElementAckForV5(OmOInfo op) {

		IOperationInfo oi = op.getOI();
		String txType = oi.getOperationType(true);
		String elem = null;

		if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) { // for sync op, it must be RR
			IPropertyValue pv = ((IPropertyValue)oi.getProperties().get(GRM_TRANSACTION_SET_ACK));
			Object obj = pv == null ? null : pv.getValue();

			// An "ackTxnType" value such as "999" gives "Transaction-999". When it is absent, the
			// default set gives "Transaction-997".
			if (obj != null) {
				elem = SCHEMA_TRANSACTION_ROOT_PREFIX + obj;
			} else {
				elem = SCHEMA_TRANSACTION_ROOT_PREFIX+TRANSACTION_SET_ACK;
			}
		} 

		return elem;
	}


	/**
	 * Only sync operations have an ack schema, taken from "Schema.ackTransactionSchema" when that
	 * property holds an IUploadedFile.
	 */
	private static IUploadedFile getOutputSchemaURIAck(OmOInfo op) {

		IOperationInfo oi = op.getOI();
		String txType = oi.getOperationType(true);
		Object obj = null;

		if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) { // for sync op, it must be RR
			IPropertyValue pv = ((IPropertyValue)oi.getProperties().get(SCHEMA_ACK_SCHEMA));
			obj = pv == null ? null : pv.getValue();
		} 

		return (obj instanceof IUploadedFile) ? (IUploadedFile) obj : null;
	}

}

/*
 * Computes protocol-specific operation metadata for B2B grammars: the response timeout, the input
 * and output root element names, the schema files, and the input and output parameter lists. Root
 * element lookups first check the grammar's protocol version. Version 5 builds names from the
 * operation name and transaction-type properties with the "Transaction-" or "Message-" prefixes,
 * while other versions read a property whose name comes from the grammar's ancillary info.
 * Branches are chosen by the operation type from getOperationType(true) and by the grammar name,
 * where B2B-Gateway and B2B-Service override the general result. getOutputParamInfos combines the
 * root element, schema and acknowledgement helpers into the output parameter array.
 */
package com.tibco.ax.fw.impl.ext.b2bplugin;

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
     * TRADACOMS and TEXT grammars get -1, which is returned unchanged; other grammars use the
     * operation's own timeout. A result of 0 becomes 24*60*60*1000 = 86,400,000 ms.
     */
    public static int getResponseTimeout(OmOInfo op) {
        IProtocolGrammar pg = op.getGrammar();
        String n = pg.getName();
        int timeout = 0;
        if ("B2B-TRADACOMS".equals(n) || "B2B-TEXT".equals(n)) {
            timeout = -1;
        } else {
            timeout = op.__getResponseTimeout();
        }
        if (timeout == 0) {
            timeout = 24 * 60 * 60 * 1000; // set a default 24 hour timeout
        }
        return timeout;
    }
    
    /**
     * The version string is trimmed before the check, so " 5.1" counts as version 5 and "6.0" does
     * not.
     */
    private static boolean isVersion5(OmOInfo op) {
        boolean res=false;
        IProtocolGrammar pg = op.getGrammar();

        
        IProtocolSettingsMeta psm = pg.getProtocolSettingsMeta();
        String versionString = psm.getProtocolVersionAsString();
        System.out.println("versionString: "+versionString);
        if(versionString.trim().startsWith("5")) {
            res=true;
        } else {
            res=false;
        }
        return res;
    }

    /**
     * Version 5 grammars derive the name from the operation; all other versions read it from a
     * configured property.
     */
    public static String getInputRootElement(OmOInfo op) {
        String res=null;
        if(isVersion5(op)) {
            res=getInputRootElementForV5(op);
        } else {
            res=getInputRootElementForV6(op);
        }
        return res;
     }
    
  /**
   * B2B-Gateway yields null. Otherwise the operation property named by the ancillary info's input
   * root element property is converted with toString, and an absent property yields null.
   */
  private static String getInputRootElementForV6(OmOInfo op) {
       
        IProtocolGrammar pg = op.getGrammar();
        IOperationInfo oi = op.getOI();
        String gn = pg.getName();
     
        String elem = null;

        if ("B2B-Gateway".equals(gn)) {
            elem = null;
        } else {
            String name = pg.getAncillaryInfo().getInputRootElementProp();
            Object obj = null;
            if((obj = oi.getProperties().get(name)) != null) {
               elem =obj.toString();
            }  
        } 
        return elem;
    } 
  
    /**
     * Worked example: a SyncRequestResponse operation named "REQ:RSP" gives "Transaction-REQ", and
     * one named "REQ" gives "Transaction-REQ". Operation types other than the three handled leave
     * elem null unless a grammar override below applies.
     */
    private static String getInputRootElementForV5(OmOInfo op) {
        IProtocolGrammar pg = op.getGrammar();
        IOperationInfo oi = op.getOI();
        String gn = pg.getName();
        String txType = oi.getOperationType(true);
        String tx = oi.getName();
        String elem = null;
        int index;
        index = tx.indexOf(':');
        if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {
            if (index != -1) {
                elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx.substring(0, index);
            } else {
                elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx;
            }
        } else if (OP_TYPE_NOTIFICATION.equals(txType)) {
            // TEXT notifications keep the full operation name, colon part included, and only the
            // textFormat property decides the prefix.
            if ("B2B-TEXT".equals(gn)) {
                IPropertyValue pv = (IPropertyValue) oi.getProperties().get(
                        GRM_TEXT_FORMAT);
                String format = (String) (pv == null ? null : pv.getValue());
                if (format != null) {
                    // Only the exact value Positional selects the "Message-" prefix.
                    if (GRM_TEXT_FORMAT_POSITIONAL.equals(format)) {
                        elem = SCHEMA_MESSAGE_ROOT_PREFIX + tx;
                    } else { // The default text format is delimited
                        elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx;
                    }
                } else { // The default text format is delimited
                    elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx;
                }
            } else {
                // Non-TEXT notifications drop everything from the first colon, so "ABC:XYZ"
                // becomes "ABC" before the TA1 check.
                if (index != -1) {
                    tx = tx.substring(0, index);
                }
                if (tx.equals("TA1")) { // TA1 maps to the ES transaction
                    tx = "ES";
                }
                elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx;
            }
        } else if (OP_TYPE_TRANSMISSION.equals(txType)
                && "B2B-TRADACOMS".equals(gn)) {
            /*
             * The transmission operation type is only handled for the
             * TradaCOMS protocol. Its tx name is not taken from the operation
             * name but from the transmission file format operation property.
             */
            IPropertyValue pv = (IPropertyValue) oi.getProperties().get(
                    GRM_SCHEMA_TRANSMISSION_ROOT);
            Object fileFormat = pv == null ? null : pv.getValue();
            // Only the first three characters of the file format are used as the tx name.
            if (fileFormat != null) {
                fileFormat = fileFormat.toString().substring(0, 3);
            }
            // A missing transmissionFileFormat property leaves fileFormat null, which string
            // concatenation turns into "Transaction-null".
            elem = SCHEMA_TRANSACTION_ROOT_PREFIX + fileFormat;
        }

        // GRM B2B Gateway don't have input root element
        if ("B2B-Gateway".equals(gn)) {
            elem = null;
        }
        // GRM B2B Service don't have fixed input root element for sync r/r
        // operation
        if ("B2B-Service".equals(gn)) {
            String name = pg.getAncillaryInfo().getInputRootElementProp();
            // This value replaces whatever the type branches computed, and the property must be
            // present because toString is called on it without a check.
            elem = oi.getProperties().get(name).toString();
        }

        return elem;
    }

    /**
     * The schema property is chosen by operation type: request schema for SyncRequestResponse,
     * transaction schema for Transaction and transmission schema for Transmission. B2B-Gateway
     * skips the value read, so obj stays null. A value that is not an IUploadedFile also yields
     * null.
     */
    public static IUploadedFile getXSDInputSchemaURI(OmOInfo op) {

        IProtocolGrammar pg = op.getGrammar();
        IOperationInfo oi = op.getOI();
        String gn = pg.getName();
        IUploadedFile uri = null;
        String txType = oi.getOperationType(true);
        IPropertyValue pv = null;
        Object obj = null;

        if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {
            pv = (IPropertyValue) oi.getProperties().get(
                    SCHEMA_REQUEST_SCHEMA);
        } else if (OP_TYPE_NOTIFICATION.equals(txType)) {
            pv = (IPropertyValue) oi.getProperties().get(
                    SCHEMA_NOTIFY_SCHEMA);
        } else if (OP_TYPE_TRANSMISSION.equals(txType)) {
            pv = (IPropertyValue) oi.getProperties().get(
                    SCHEMA_TRANSMISSION_SCHEMA);
        }
        // GRM B2B Gateway don't have input schema
        if ("B2B-Gateway".equals(gn)) {
            uri = null;
        } else if (pv != null) {
            obj = pv.getValue();
        }
        if (obj instanceof IUploadedFile) {
            uri = (IUploadedFile) obj;
        }
        return uri;
    }

    /**
     * TEXT grammars return two entries: the operation's first built-in input parameter, then a
     * textRawRequest parameter. Other grammars return the built-in array as is.
     */
    public static IOParamInfo[] getInputParamInfos(OmOInfo op) {
        IProtocolGrammar pg = op.getGrammar();
        String gn = pg.getName();
        IOParamInfo[] ret = null;

        if ("B2B-TEXT".equals(gn)) {
            ret = new IOParamInfo[2];
            ret[0] = op.__getInputParamInfos()[0];
            ret[1] = createTEXTRawRequestInfo(op);
        } else {
            ret = op.__getInputParamInfos();
        }

        return ret;
    }

    
    public static String getOutputRootElement(OmOInfo op) {
        String res=null;
        if(isVersion5(op)) {
            res=getOutputRootElementForV5(op);
        } else {
            res=getOutputRootElementForV6(op);
        }
        return res;
     }


    /**
     * Only SyncRequestResponse operations or B2B-Service grammars get a name. It is taken from the
     * property named by the ancillary info's output root element property, and other cases give
     * null.
     */
    private static String getOutputRootElementForV6(OmOInfo op) {
        
        IProtocolGrammar pg = op.getGrammar();
        String gn = pg.getName();
        IOperationInfo oi = op.getOI();
        String txType = oi.getOperationType(true);
        
        String elem = null;
        
        if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)
                || "B2B-Service".equals(gn)) {

            String name = pg.getAncillaryInfo().getOutputRootElementProp();
            Object obj = null;
            if((obj = oi.getProperties().get(name)) != null) {
               elem =obj.toString();
            }
        }
        return elem;
    }  
    
    /**
     * Example: "REQ:RSP" gives "Transaction-RSP", the part after the first colon. Without a colon,
     * the responseTxnSet property supplies the suffix, and a missing or null value leaves elem
     * null.
     */
    private static String getOutputRootElementForV5(OmOInfo op) {
        IProtocolGrammar pg = op.getGrammar();
        String gn = pg.getName();
        IOperationInfo oi = op.getOI();

        String tx = oi.getName();
        String txType = oi.getOperationType(true);
        String elem = null;
        int index;

        if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {
            index = tx.indexOf(':');
            if (index != -1) {
                elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx.substring(index+1);
            } else {
                // If a tx name is not defined in operation name,
                // a response tx name should be defined as prop.
                IPropertyValue pv = (IPropertyValue) oi.getProperties().get(
                        GRM_TRANSACTION_SET_RESPONSE);
                Object obj = null;
                if (pv != null) {
                    if ((obj = pv.getValue()) != null) {
                        elem = SCHEMA_TRANSACTION_ROOT_PREFIX + obj;
                    }
                }
            }
        }
        // GRM B2B Service don't have fixed output root element for sync r/r
        // operation
        if ("B2B-Service".equals(gn)) {
            String name = pg.getAncillaryInfo().getOutputRootElementProp();
            // B2B-Service overrides any sync result and, as in the input path, needs the property
            // to exist.
            elem = oi.getProperties().get(name).toString();
        }
        return elem;
    }


    /**
     * SyncRequestResponse reads the response schema property. B2B-Service then replaces pv with
     * the property named by the ancillary info, whatever the operation type. Only an IUploadedFile
     * value is returned.
     */
    public static IUploadedFile getXSDOutputSchemaURI(OmOInfo op) {

        IProtocolGrammar pg = op.getGrammar();
        String gn = pg.getName();
        IOperationInfo oi = op.getOI();
        String txType = oi.getOperationType(true);
        IPropertyValue pv = null;
        Object obj = null;

        if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {
            pv = (IPropertyValue) oi.getProperties().get(
                    SCHEMA_RESPONSE_SCHEMA);
        }

        if ("B2B-Service".equals(gn)) {
            String name = pg.getAncillaryInfo().getOutputXSDSchemaURIProp();
            pv = (IPropertyValue) oi.getProperties().get(name);
        }
        obj = (pv == null ?  null : pv.getValue());
        return obj instanceof IUploadedFile ? (IUploadedFile) obj : null;
    }

    /**
     * The grammar name is tested only after the operation type, so a B2B-Gateway operation of a
     * known type takes the type branch. Any other combination returns null.
     */
    public static IOParamInfo[] getOutputParamInfos(OmOInfo op) {
        IProtocolGrammar pg = op.getGrammar();
        IOperationInfo oi = op.getOI();
        String gn = pg.getName();
        String txType = oi.getOperationType(true);

        IOParamInfo[] ret = null;
        if (OP_TYPE_NOTIFICATION.equals(txType)
                || OP_TYPE_TRANSMISSION.equals(txType)) {
            ret = new IOParamInfo[1];
            // B2B-Service names its single result after the configured output root element
            // property and needs that property to exist.
            if ("B2B-Service".equals(gn)) {
                String name = pg.getAncillaryInfo()
                        .getOutputRootElementProp();
                ret[0] = new OmOParamInfo(false, true, oi.getProperties()
                        .get(name).toString(), null, op
                        .getXSDOutputSchemaURI());
            } else {
                ret[0] = createNotifyResultInfo(op);
            }

        } else if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {
            // Index 0 is the response document, index 1 the acknowledgement document and index 2
            // the notification result.
            ret = new IOParamInfo[3];
            ret[0] = new OmOParamInfo(false, true, op
                    .getOutputRootElement(), null, op
                    .getXSDOutputSchemaURI());
            ret[1] = new OmOParamInfo(false, true,
                    getOutputRootElementAck(op), null,
                    getOutputSchemaURIAck(op));
            ret[2] = createNotifyResultInfo(op);
        } else if ("B2B-Gateway".equals(gn)) {
            ret = new IOParamInfo[1];
            ret[0] = createNotifyResultInfo(op);
        }
        
        return ret;
    }  

    /**
     * Builds the notificationResult parameter from the uploaded file stored under
     * LOCAL_RESOURCE_OID.
     */
    private static IOParamInfo createNotifyResultInfo(OmOInfo op) {
        IProtocolGrammar pg = op.getGrammar();
        IUploadedFile u = pg.getItemStore().getRepository().getCommonStore().
            getUploadedFileCatalog().getUploadedFileByOid(LOCAL_RESOURCE_OID);

         return new OmOParamInfo(false, true, SCHEMA_NOTIFY_RESULT_ROOT, null, u);
    }  

    /**
     * Builds the textRawRequest parameter used by getInputParamInfos, backed by the same
     * LOCAL_RESOURCE_OID file as the notification result.
     */
    private static IOParamInfo createTEXTRawRequestInfo(OmOInfo op) {
        IProtocolGrammar pg = op.getGrammar();
        IUploadedFile u = pg.getItemStore().getRepository().getCommonStore().
            getUploadedFileCatalog().getUploadedFileByOid(LOCAL_RESOURCE_OID);

         return new OmOParamInfo(false, true, "textRawRequest", null, u);
    }  
    
    /**
     * Same version split as the other root element getters; the name becomes the second sync
     * output parameter.
     */
    private static String getOutputRootElementAck(OmOInfo op) {
        
        String res=null;
        if(isVersion5(op)) {
            res=getOutputRootElementAckForV5(op);
        } else {
            res=getOutputRootElementAckForV6(op);
        }
        return res;
    }

    /**
     * With an ackTxnType value of "XYZ" the result is "Transaction-XYZ"; without one it falls back
     * to "Transaction-997". Non-sync operations give null.
     */
    private static String getOutputRootElementAckForV5(OmOInfo op) {
        
        IOperationInfo oi = op.getOI();
        String txType = oi.getOperationType(true);
        String elem = null;

        if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {
            IPropertyValue pv = (IPropertyValue) oi.getProperties().get(
                    GRM_TRANSACTION_SET_ACK);
            Object obj = (pv == null ? null : pv.getValue());
            if (obj != null) {// an ack tx type is specified
                elem = SCHEMA_TRANSACTION_ROOT_PREFIX + obj;
            } else { // un-specified
                elem = SCHEMA_TRANSACTION_ROOT_PREFIX
                        + TRANSACTION_SET_ACK;
            }
        }
        return elem;
    }

    /**
     * Reads the reject root element property directly by its fixed key and converts it with
     * toString; an absent property gives null.
     */
    private static String getOutputRootElementAckForV6(OmOInfo op) {
        
        IOperationInfo oi = op.getOI();
        String txType = oi.getOperationType(true);
        String elem = null;

        if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {
            String name = GRM_ROOTELEMENT_ACK;
            Object obj = null;
            if((obj = oi.getProperties().get(name)) != null) {
                elem =obj.toString();
            }
        }
        return elem;
    }  
    
    /**
     * The ack schema is read only for SyncRequestResponse, and a value that is not an
     * IUploadedFile gives null.
     */
    private static IUploadedFile getOutputSchemaURIAck(OmOInfo op) {
        
        IOperationInfo oi = op.getOI();
        String txType = oi.getOperationType(true);
        Object obj = null;

        if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {
            IPropertyValue pv = (IPropertyValue) oi.getProperties().get(
                    SCHEMA_ACK_SCHEMA);
            obj = (pv == null ?  null : pv.getValue());
        }

        return obj instanceof IUploadedFile ? (IUploadedFile) obj : null;
    }
    
    /**
     * Catalog key of the shared resource file used by both createNotifyResultInfo and
     * createTEXTRawRequestInfo.
     */
    private static final String LOCAL_RESOURCE_OID = "UploadedFile?02JJ4M-QEKWZT-0008HF-YKHF5Z-01P4";

    /**
     * Operation type values are compared against getOperationType(true) with equals, so case must
     * match exactly.
     */
    private static final String OP_TYPE_NOTIFICATION = "Transaction";

    private static final String OP_TYPE_TRANSMISSION = "Transmission";

    private static final String ACTION_NOTIFY_OUTBOUND = "Outbound"; 

    /**
     * Operation property key holding the notification schema file.
     */
    private static final String SCHEMA_NOTIFY_SCHEMA = "Schema.transactionSchema";

    private static final String SCHEMA_TRANSMISSION_SCHEMA = "Schema.transmissionSchema";

    private static final String OP_TYPE_SYNC_REQUEST_RESPONSE = "SyncRequestResponse";

    private static final String ACTION_SRR_REQUEST = "Request";

    private static final String ACTION_SRR_RESPONSE = "Response";

    private static final String SCHEMA_REQUEST_SCHEMA = "Schema.requestTransactionSchema";

    private static final String SCHEMA_RESPONSE_SCHEMA = "Schema.responseTransactionSchema";

    private static final String SCHEMA_ACK_SCHEMA = "Schema.ackTransactionSchema";

    private static final String SCHEMA_MESSAGE_ROOT_PREFIX = "Message-";

    /**
     * Prefix for root element names built from transaction names; "Message-" is used only for
     * positional TEXT notifications.
     */
    private static final String SCHEMA_TRANSACTION_ROOT_PREFIX = "Transaction-";

    private static final String SCHEMA_NOTIFY_RESULT_ROOT = "notificationResult";

    private static final String GRM_TRANSACTION_SET_RESPONSE = "responseTxnSet";

    private static final String GRM_TRANSACTION_SET_ACK = "ackTxnType";

    private static final String GRM_ROOTELEMENT_ACK = "Schema.rejectRootElementName";

    private static final String GRM_SCHEMA_TRANSMISSION_ROOT = "transmissionFileFormat";

    /**
     * Default acknowledgement transaction name used when ackTxnType is unset.
     */
    private static final String TRANSACTION_SET_ACK = "997";

    private static final String GRM_TEXT_FORMAT = "textFormat";

    private static final String GRM_TEXT_FORMAT_POSITIONAL = "Positional";

    private static final String GRM_TEXT_FORMAT_DELIMITED = "Delimited";
}

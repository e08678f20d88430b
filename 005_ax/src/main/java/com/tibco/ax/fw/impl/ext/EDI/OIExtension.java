/*
 * Derives EDI operation metadata from an OmOInfo: the response timeout, input and output root
 * element names, XSD schema files and parameter descriptors. Each static method reads the grammar
 * name from op.getGrammar() and the visible operation type and properties from op.getOI(). It then
 * branches on the type (Transaction, Transmission or SyncRequestResponse) and on grammar names
 * such as EDI-TEXT, EDI-TRADACOMS, EDI-Gateway and EDI-Service. Root element names are built from
 * the Transaction- or Message- prefix plus a transaction name or a property value.
 * getOutputParamInfos assembles descriptors from these pieces, using the private helpers for the
 * acknowledgment entry and for the fixed notification-result and raw-text entries.
 */
package com.tibco.ax.fw.impl.ext.EDI;

import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.opns.IOParamInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.impl.om.OmOInfo;
import com.tibco.ax.fw.impl.om.OmOParamInfo;

public class OIExtension {
  /**
   * Oid of the uploaded file that createNotifyResultInfo and createTEXTRawRequestInfo both look up
   * in the common store's catalog, so the notification-result and raw-text descriptors share one
   * schema file.
   */
  private static final String LOCAL_RESOURCE_OID = "UploadedFile?4028828a03c0660c0103c066127200b1"; 

  // possible operation types defined in the OI
  private static final String OP_TYPE_NOTIFICATION = "Transaction";
  private static final String OP_TYPE_TRANSMISSION = "Transmission";

  // action types
  private static final String ACTION_NOTIFY_OUTBOUND = "Outbound";

  // Notification properties
  private static final String SCHEMA_NOTIFY_SCHEMA = "Schema.transactionSchema";
  private static final String SCHEMA_TRANSMISSION_SCHEMA = "Schema.transmissionSchema";

  // possible operation types defined in the OI
  private static final String OP_TYPE_SYNC_REQUEST_RESPONSE = "SyncRequestResponse";
  private static final String ACTION_SRR_REQUEST = "Request"; // used to get
                                                              // input required
                                                              // info
  private static final String ACTION_SRR_RESPONSE = "Response"; // used to
                                                                // get output
                                                                // required
                                                                // info

  // synchronous properties
  private static final String SCHEMA_REQUEST_SCHEMA = "Schema.requestTransactionSchema"; // in
  private static final String SCHEMA_RESPONSE_SCHEMA = "Schema.responseTransactionSchema"; // out
  private static final String SCHEMA_ACK_SCHEMA = "Schema.ackTransactionSchema"; // out

  /**
   * Used only for EDI-TEXT notifications whose textFormat is Positional; every other root element
   * uses the Transaction- prefix.
   */
  private static final String SCHEMA_MESSAGE_ROOT_PREFIX = "Message-";
  private static final String SCHEMA_TRANSACTION_ROOT_PREFIX = "Transaction-";

  private static final String SCHEMA_NOTIFY_RESULT_ROOT = "notificationResult";

  // operation properties (synchronous)
  private static final String GRM_TRANSACTION_SET_RESPONSE = "responseTxnSet";
  private static final String GRM_TRANSACTION_SET_ACK = "ackTxnType";

  private static final String GRM_SCHEMA_TRANSMISSION_ROOT = "transmissionFileFormat"; // tradacoms
  /**
   * Default acknowledgment transaction set, used by getOutputRootElementAck when ackTxnType has no
   * value; the root element then becomes "Transaction-997".
   */
  private static final String TRANSACTION_SET_ACK = "997";
  private static final String GRM_TEXT_FORMAT = "textFormat";
  private static final String GRM_TEXT_FORMAT_POSITIONAL = "Positional";
  private static final String GRM_TEXT_FORMAT_DELIMITED = "Delimited";
  
  /**
   * Returns the response timeout in milliseconds. TRADACOMS and TEXT grammars get -1 regardless of
   * the operation's own setting, and other grammars use op.__getResponseTimeout(). Only a result
   * of exactly 0 is replaced by the one-day default, so -1 and other nonzero values pass through
   * unchanged.
   */
  public static int getResponseTimeout(OmOInfo op) {

    IProtocolGrammar pg = op.getGrammar();
    String n = pg.getName();

    int timeout = 0;

    if ("EDI-TRADACOMS".equals(n) || "EDI-TEXT".equals(n)) {
      timeout = -1;
    } else {
      timeout = op.__getResponseTimeout();
    }

    // if timeout is still 0 then use the default value of one day
    if (timeout == 0) {
      // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
      timeout = 24 * 60 * 60 * 1000;
    }
    
    return timeout;
  }

  /**
   * Builds the input root element name. For a synchronous operation named "850:855", only the part
   * before the colon is used, giving "Transaction-850"; getOutputRootElement uses the part after
   * it. The grammar checks at the end run after the type branches and override whatever they set.
   */
  public static String getInputRootElement(OmOInfo op) {

    IProtocolGrammar pg = op.getGrammar();
    IOperationInfo oi = op.getOI();

    String gn = pg.getName(); // grammar name
    String txType = oi.getOperationType(true); // transaction type
    String tx = oi.getName(); // transaction name
    String elem = null;
    int index = tx.indexOf(':');

    if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {
      if (index != -1) { // value
        elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx.substring(0, index);
      } else {
        elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx;
      }
    } else if (OP_TYPE_NOTIFICATION.equals(txType)) {
      // For EDI-TEXT notifications the name is not split on ':'. A textFormat of Positional gives
      // Message-<name>; any other value, or a missing property, gives Transaction-<name>.
      if ("EDI-TEXT".equals(gn)) {
        // For Positional messages, use message name as the root element
        // For Delimited messages, use transaction name as the root element.
        IPropertyValue pv = (IPropertyValue) (oi.getProperties().get(GRM_TEXT_FORMAT));
        String format = (String) (pv == null ? null : pv.getValue());
        if (format != null) {
          if (GRM_TEXT_FORMAT_POSITIONAL.equals(format)) {
            elem = SCHEMA_MESSAGE_ROOT_PREFIX + tx;
          } else {
            elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx;
          }
        } else {
          elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx;
        }
      } else {
        if (index != -1) {
          // remove the part after ':' if present from the transaction type
          tx = tx.substring(0, index);
        }
        // After the suffix is stripped, a notification named "TA1" maps to the root
        // "Transaction-ES".
        if (tx.equals("TA1"))
          tx = "ES";
        elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx;
      }
    } else if (OP_TYPE_TRANSMISSION.equals(txType)) {
      // for TRADACOMS, the first 3 letters of the transmission file format
      // are used as the root element
      if ("EDI-TRADACOMS".equals(gn)) {
        IPropertyValue pv = (IPropertyValue) oi.getProperties().get(GRM_SCHEMA_TRANSMISSION_ROOT);
        Object fileFormat = pv == null ? null : pv.getValue();

        if (fileFormat != null) {
          // Only the first three characters of the transmissionFileFormat value form the root
          // element.
          fileFormat = fileFormat.toString().substring(0, 3);
        }

        elem = SCHEMA_TRANSACTION_ROOT_PREFIX + fileFormat;
      }
    }

    // EDI-Gateway operations never get an input root element, whatever the type branches produced.
    if ("EDI-Gateway".equals(gn))
      elem = null;
    
    // For EDI-Service, the property name comes from the grammar's ancillary info, and that
    // property's string form replaces any root computed above, for every operation type.
    if ("EDI-Service".equals(gn)) {
      String name = pg.getAncillaryInfo().getInputRootElementProp();
      elem = oi.getProperties().get(name).toString();
    }

    return elem;
  }

  /**
   * Returns the input XSD from the property chosen by operation type: the request schema for
   * SyncRequestResponse, the transaction schema for Transaction, and the transmission schema for
   * Transmission. EDI-Gateway, unknown types, a missing property, or a value that is not an
   * IUploadedFile all yield null.
   */
  public static IUploadedFile getXSDInputSchemaURI(OmOInfo op) {

    IProtocolGrammar pg = op.getGrammar();
    IOperationInfo oi = op.getOI();

    String gn = pg.getName(); // grammar name
    IUploadedFile uri = null;
    String txType = oi.getOperationType(true); // transaction type (visible)

    IPropertyValue pv = null;
    Object obj = null;

    if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {
      pv = (IPropertyValue) (oi.getProperties().get(SCHEMA_REQUEST_SCHEMA));
    } else if (OP_TYPE_NOTIFICATION.equals(txType)) {
      pv = (IPropertyValue) (oi.getProperties().get(SCHEMA_NOTIFY_SCHEMA));
    } else if (OP_TYPE_TRANSMISSION.equals(txType)) {
      pv = (IPropertyValue) (oi.getProperties().get(SCHEMA_TRANSMISSION_SCHEMA));
    }

    // For EDI-Gateway, obj stays null, so the instanceof check below leaves uri null.
    if ("EDI-Gateway".equals(gn)) {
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
   * EDI-TEXT operations get a two-element array: the first entry of op's own input infos, followed
   * by a textRawRequest descriptor. Any further entries in op's array are dropped. Other grammars
   * return op's infos unchanged.
   */
  public static IOParamInfo[] getInputParamInfos(OmOInfo op) {
    IProtocolGrammar pg = op.getGrammar();
    String gn = pg.getName(); // grammar name

    IOParamInfo[] ret = null;

    if ("EDI-TEXT".equals(gn)) {
      ret = new IOParamInfo[2];
      ret[0] = (op.__getInputParamInfos())[0];
      ret[1] = createTEXTRawRequestInfo(op);
    } else
      ret = op.__getInputParamInfos();

    return ret;
  }

  /**
   * An output root is computed only for SyncRequestResponse, plus the EDI-Service override.
   * "850:855" yields "Transaction-855". Without a colon, the responseTxnSet property value is
   * used, and if that property or its value is missing the result stays null.
   */
  public static String getOutputRootElement(OmOInfo op) {
    IProtocolGrammar pg = op.getGrammar();

    String gn = pg.getName(); // grammar name

    IOperationInfo oi = op.getOI();
    String tx = oi.getName(); // transaction name
    String txType = oi.getOperationType(true); // transaction type

    String elem = null;
    if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {

      int index = tx.indexOf(':');
      if (index != -1) { // value
        elem = SCHEMA_TRANSACTION_ROOT_PREFIX + tx.substring(index + 1);
      } else {

        IPropertyValue pv = (IPropertyValue) (oi.getProperties().get(GRM_TRANSACTION_SET_RESPONSE));

        Object obj = null;
        if (pv != null) {
          obj = pv.getValue();
          if (obj != null) {
            elem = SCHEMA_TRANSACTION_ROOT_PREFIX + obj;
          }
        }
      }
    }

    // This override applies to any operation type, so EDI-Service can have an output root even for
    // notifications.
    if ("EDI-Service".equals(gn)) {
      String name = pg.getAncillaryInfo().getOutputRootElementProp();
      elem = oi.getProperties().get(name).toString();
    }

    return elem;
  }

  /**
   * Only SyncRequestResponse reads the response schema property. For EDI-Service, the property
   * named by the ancillary info replaces that choice for any type. A missing property or a value
   * that is not an IUploadedFile gives null.
   */
  public static IUploadedFile getXSDOutputSchemaURI(OmOInfo op) {

    IProtocolGrammar pg = op.getGrammar();

    String gn = pg.getName(); // grammar name

    IOperationInfo oi = op.getOI();
    String txType = oi.getOperationType(true); // transaction type (visible)

    IPropertyValue pv = null;
    Object obj = null;

    if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {
      pv = (IPropertyValue) (oi.getProperties().get(SCHEMA_RESPONSE_SCHEMA));

    }

    if ("EDI-Service".equals(gn)) {
      String name = pg.getAncillaryInfo().getOutputXSDSchemaURIProp();
      pv = (IPropertyValue) (oi.getProperties().get(name));
    }
    
    obj = pv == null ? null : pv.getValue();

    return (obj instanceof IUploadedFile) ? (IUploadedFile) obj : null;

  }

  /**
   * Output descriptors depend on type. Transaction or Transmission gives one entry: the
   * EDI-Service root with op's output XSD, or otherwise the notification result.
   * SyncRequestResponse gives three entries in fixed order: response, acknowledgment, notification
   * result. The EDI-Gateway branch is reached only when the type matches none of these, and every
   * other combination returns null.
   */
  public static IOParamInfo[] getOutputParamInfos(OmOInfo op) {
    IProtocolGrammar pg = op.getGrammar();
    IOperationInfo oi = op.getOI();
    String gn = pg.getName(); // grammar name
    String txType = oi.getOperationType(true); // transaction type (visible)
    IOParamInfo[] ret = null;

    if (OP_TYPE_NOTIFICATION.equals(txType) || OP_TYPE_TRANSMISSION.equals(txType)) {
      ret = new IOParamInfo[1];
      if ("EDI-Service".equals(gn)) {
        String name = pg.getAncillaryInfo().getOutputRootElementProp();
        ret[0] = new OmOParamInfo(false, true,
            oi.getProperties().get(name).toString(), null,
            op.getXSDOutputSchemaURI());
      } else
        ret[0] = createNotifyResultInfo(op);
    } else if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {
      ret = new IOParamInfo[3];
      // Entry 0 takes its root element and schema from op's own getters.
      ret[0] = new OmOParamInfo(false, true, op.getOutputRootElement(), null,
          op.getXSDOutputSchemaURI()); //output IUploadedFile
      // Entry 1 describes the acknowledgment, built from the ackTxnType and ack schema properties
      // by the private helpers below.
      ret[1] = new OmOParamInfo(false, true, getOutputRootElementAck(op), null,
            getOutputSchemaURIAck(op));
      ret[2] = createNotifyResultInfo(op);
    } else if ("EDI-Gateway".equals(gn)) {
      ret = new IOParamInfo[1];
      ret[0] = createNotifyResultInfo(op);
    }
    return ret;
  }

  /**
   * Descriptor for the notificationResult root. Its schema is fetched by the fixed oid through the
   * grammar's item store, repository, common store and uploaded-file catalog.
   */
  private static IOParamInfo createNotifyResultInfo(OmOInfo op) {
    IProtocolGrammar pg = op.getGrammar();
    IUploadedFile u = null;

    u = pg.getItemStore().getRepository().getCommonStore().getUploadedFileCatalog().getUploadedFileByOid(LOCAL_RESOURCE_OID);

    return new OmOParamInfo(false, true, SCHEMA_NOTIFY_RESULT_ROOT, null, u);
  }

  /**
   * Same catalog lookup as createNotifyResultInfo, but for the textRawRequest root; it is used
   * only for EDI-TEXT input.
   */
  private static IOParamInfo createTEXTRawRequestInfo(OmOInfo op) {
    IProtocolGrammar pg = op.getGrammar();
    IUploadedFile u = null;

    u = pg.getItemStore().getRepository().getCommonStore().getUploadedFileCatalog().getUploadedFileByOid(LOCAL_RESOURCE_OID);

    return new OmOParamInfo(false, true, "textRawRequest", null, u);
  }

  /**
   * Acknowledgment root for synchronous operations: the ackTxnType value with the Transaction-
   * prefix, or "Transaction-997" when the property or its value is missing. Other types give null.
   */
  private static String getOutputRootElementAck(OmOInfo op) {
    // only defined for synchronous operations
    IOperationInfo oi = op.getOI();
    String txType = oi.getOperationType(true); // transaction type (visible)
    String elem = null;

    if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {
      IPropertyValue pv = (IPropertyValue) (oi.getProperties().get(GRM_TRANSACTION_SET_ACK));
      Object obj = pv == null ? null : pv.getValue();
      if (obj != null) {
        elem = SCHEMA_TRANSACTION_ROOT_PREFIX + obj;
      } else
        elem = SCHEMA_TRANSACTION_ROOT_PREFIX + TRANSACTION_SET_ACK;
    }

    return elem;
  }

  /**
   * Acknowledgment schema file from the ackTransactionSchema property, for synchronous operations
   * only. Other types, a missing property, or a value that is not an IUploadedFile give null.
   */
  private static IUploadedFile getOutputSchemaURIAck(OmOInfo op) {
    // only defined for synchronous operations

    IOperationInfo oi = op.getOI();
    String txType = oi.getOperationType(true); // transaction type (visible)

    Object obj = null;

    if (OP_TYPE_SYNC_REQUEST_RESPONSE.equals(txType)) {
      IPropertyValue pv = (IPropertyValue) (oi.getProperties().get(SCHEMA_ACK_SCHEMA));
      obj = pv == null ? null : pv.getValue();
    }

    return (obj instanceof IUploadedFile) ? (IUploadedFile) obj : null;
  }
  
}

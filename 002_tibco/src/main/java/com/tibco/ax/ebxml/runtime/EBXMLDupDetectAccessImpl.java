package com.tibco.ax.ebxml.runtime;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.DupDetectAccessImpl;
import com.tibco.ax.fw.db.DupDetectionTransactionEntry;
import com.tibco.ax.fw.db.ILogConstants;
import com.tibco.ax.fw.db.TransactionEntry;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A Dup Detection Access Impl that handles the EBXML binary object that must be
 * stored.
 */
public class EBXMLDupDetectAccessImpl extends DupDetectAccessImpl {
	private static final long serialVersionUID = 1L;

	/**
	 * This key is used both when registering and when looking up. init() must run before
	 * getInstance().
	 */
	public static final String DUP_DETECT_NAME = "DupEBXML";

	protected static final String PROTOCOL_NAME = "PROTOCOL_NAME";

	protected static final String INSTALLATION_NAME = "INSTALLATION_NAME";

	protected static final String PROTOCOL_VERSION = "PROTOCOL_VERSION";

	protected static final String FINGERPRINT = "FINGER_PRINT";

	protected static final String HOST_INITIATES = "HOST_INITIATES";

	protected static final String BINVAL = "BINVAL";

	private String mMessageId;

	public EBXMLDupDetectAccessImpl(IJdbcInfo jdbcInfo) {
		super(jdbcInfo);
	}

	/**
	 * Init method which registers this class with the DB Access Impl layer
	 */
	public static void init() {
		try {
			// Registers the base context and entry classes, not the EBXML subclasses.
			DbAccessFactory
					.registerDbAccessImpl(DUP_DETECT_NAME,
							EBXMLDupDetectAccessImpl.class.getName(),
							ILogConstants.DUPDETECT_PARAMS, null,
							AuditTransactionContext.class.getName(),
							AuditTransactionEntry.class.getName());
		} catch (B2BException e) {
			// A registration failure becomes unchecked, so init() declares nothing.
			throw new BCRuntimeException("Error registering Status DB Access.",
					e);
		}
	}

	/**
	 * Used to get an instance of this class
	 * 
	 * @return EBXMLDupDetectAccessImpl
	 */
	public static EBXMLDupDetectAccessImpl getInstance() {
		// The cast relies on the handle under DUP_DETECT_NAME being this class, as init()
		// registers it.
		return (EBXMLDupDetectAccessImpl) DbAccessFactory
				.getDbAccessHandle(DUP_DETECT_NAME);
	}

	/**
	 * retrieve a TransactionEntry based upon a finger print, installation, and
	 * ebxml as the protocol
	 * 
	 * @return TransactionEntry
	 * @throws B2BException
	 */
	public TransactionEntry retrieve(AuditTransactionContext auditContext,
			DupDetectionTransactionEntry transEntry) throws B2BException {
		// A row matches only if its fingerprint, the ebXML protocol name and the caller's
		// installation name all match.
		Condition condition;

		// Filter one: FINGER PRINT must the same.
		condition = new Condition(FINGERPRINT, 0, transEntry
				.getFingerPrint());

		Criteria criteria = new Criteria(condition);

		// Second filter: protocol_name must "ebXML"
		condition = new Condition(PROTOCOL_NAME, 0, "ebXML");

		criteria.addCondition(1, condition);

		// Third filter: installation name must equal to given value
		condition = new Condition(INSTALLATION_NAME, 0, auditContext
				.getInstallationName());
		criteria.addCondition(1, condition);

		TransactionEntry resultTransEntry = null;
		try {

			Vector resultSet = retrieveTransactionEntry(criteria);

			// Finding no row is treated as an error, not as a null result. The catch below wraps
			// it with the other failures, so callers always get a B2BException with the cause
			// attached.
			if (resultSet == null || resultSet.size() == 0) {
				throw new B2BException("No message exists for key: "
						+ transEntry.getFingerPrint());
			}

			// Only the first row is used when several match.
			resultTransEntry = (TransactionEntry) resultSet.firstElement();

		} catch (Exception e) {
			throw new B2BException("Error retrieving Hibernation transaction entry", e);
		}

		return resultTransEntry;
	}

	/**
	 * 
	 * This method retrieves the SyncReply Object from the Binary Value field in
	 * Database
	 * 
	 * @param auditContext
	 *            that carries the transaction ID and location
	 * @param transEntry
	 *            that contains the key to the particular SyncReply
	 * @return Object that was stored
	 */
	public SyncReply retrieveReply(AuditTransactionContext auditContext,
			DupDetectionTransactionEntry transEntry, BCTrace trace) {

		Object obj;
		SyncReply reply = null;

		// Returns null when nothing can be read or the object is not a SyncReply. It also returns
		// null when the referenced file cannot be opened.
		obj = retrieveObject(auditContext, transEntry, trace);

		if (obj instanceof SyncReply) {
			reply = (SyncReply) obj;
			if (reply != null && reply.getReplyMsg().getMsgReference() != null) {
				try {
					// The stored reply carries only a file reference. The message body is
					// reattached here as a stream over that file.
					BufferedFileInputStream bf = new BufferedFileInputStream(
							reply.getReplyMsg().getMsgReference(), false);
					reply.getReplyMsg().setMessage(bf);
				} catch (Exception e) {
					return null;
				}
			}
		}
		return reply;
	}

	/**
	 * 
	 * This method retrieves the MessageData Object from the Binary Value field
	 * in Database
	 * 
	 * @param auditContext
	 *            that carries the transaction ID and location
	 * @param transEntry
	 *            that contains the key to the particular Message Data
	 * @return Object that was stored
	 */

	public MessageData retrieveMessageData(
			AuditTransactionContext auditContext,
			DupDetectionTransactionEntry transEntry, BCTrace trace) {

		Object obj;
		MessageData data = null;

		// Same rules as retrieveReply: null for a missing or unreadable entry, a non-MessageData
		// object, or an unopenable file.
		obj = retrieveObject(auditContext, transEntry, trace);
		if (obj instanceof MessageData) {
			data = (MessageData) obj;
			if (data != null && data.getMsgReference() != null) {
				try {
					BufferedFileInputStream bf = new BufferedFileInputStream(
							data.getMsgReference(), false);
					data.setMessage(bf);
				} catch (Exception e) {
					return null;
				}
			}
		}
		return data;
	}

	/**
	 * This method retrieves a contextID from the binary value field in Database
	 * 
	 * @param auditContext
	 *            that contains the partition information and transactionID
	 * @param transEntry
	 *            that contains the key for the object
	 * @return String that is the value stored in Database
	 */
	public String retrieveContextID(AuditTransactionContext auditContext,
			DupDetectionTransactionEntry transEntry, BCTrace trace) {

		TransactionEntry result;
		try {
			result = retrieve(auditContext, transEntry);
			// The context id is kept in the AUX5 column. Any lookup failure, including no matching
			// row, yields null.
			return (String) result.getFieldValue(AuditTransactionContext.AUX5);
		} catch (B2BException e) {
			return null;
		}
	}

	/**
	 * The method retrieves an object from the binary value field in the
	 * database
	 * 
	 * @param auditContext
	 *            containing the partition information and transactionID
	 * @param transEntry
	 *            that contains the values needed to locate the entry in the
	 *            database
	 * @return Object that is stored in the database
	 * 
	 */

	public Object retrieveObject(AuditTransactionContext auditContext,
			DupDetectionTransactionEntry transEntry, BCTrace trace) {

		try {
			TransactionEntry result = retrieve(auditContext, transEntry);
			Object msg = result.getFieldValue(BINVAL);
			// Set before decoding, so it holds the id of the last entry found even if decoding
			// then fails.
			mMessageId = (String) result.getFieldValue(AuditTransactionContext.AUX2);
			// BINVAL holds the whole gzip stream that update wrote, header included
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream bis = null;
			GZIPInputStream gis = null;

			// BINVAL can come back as a byte array or as a stream. Any other type, or null, leaves
			// bis null and the method returns null.
			if (msg instanceof byte[]) {
				bos.write((byte[]) msg);
				bis = new ByteArrayInputStream(bos.toByteArray());
			} else if (msg instanceof InputStream) {
				bis = (InputStream) msg;
				byte[] buffer = new byte[4096];
				int c;
				// Copies in 4096-byte chunks. The loop stops when read returns 0 or -1.
				while ((c = bis.read(buffer)) > 0) {
					bos.write(buffer, 0, c);
				}
				bis = new ByteArrayInputStream(bos.toByteArray());
			}

			if (bis == null)
				return null;

			gis = new GZIPInputStream(bis);
			ObjectInputStream ois = new ObjectInputStream(gis);

			Object binValue = ois.readObject();

			gis.close();
			bis.close();
			ois.close();

			return binValue;
		} catch (B2BException e) {
			return null;
		} catch (IOException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * This method is used to update the database table with the binary value
	 * 
	 * @param auditContext
	 *            that contains the location and transactionID
	 * @param transEntry
	 *            that is the entry in the database to be updated
	 * @param binValue
	 *            that is to be inserted into the database
	 * @param messageId
	 *            the message id stored with the entry
	 * @param trace
	 */
	public void update(AuditTransactionContext auditContext,
			DupDetectionTransactionEntry transEntry, Object binValue,
			String messageId, BCTrace trace) {

		// A null entry is ignored silently.
		if (transEntry == null)
			return;

		ByteArrayInputStream bis = null;
		try {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(bos);

			// The object is serialized and gzip-compressed. The streams must be closed before
			// toByteArray so the gzip trailer is included.
			ObjectOutputStream oos = new ObjectOutputStream(gos);
			oos.writeObject(binValue);

			oos.close();
			gos.close();
			bos.close();

			byte[] bytes = bos.toByteArray();

			bis = new ByteArrayInputStream(bytes);

			transEntry.setTransactionEntryField(BINVAL, bis);
			// The message id goes in AUX2, which retrieveObject reads back into mMessageId.
			transEntry.setTransactionEntryField(
					AuditTransactionContext.AUX2, messageId);

			// Same three conditions as retrieve(), so the row updated is the one retrieve() finds.
			Condition condition;

			// Filter one: FINGER PRINT must the same.
			condition = new Condition(FINGERPRINT, 0, transEntry
					.getFingerPrint());

			Criteria criteria = new Criteria(condition);

			// Second filter: protocol_name must "ebXML"
			condition = new Condition(PROTOCOL_NAME, 0, "ebXML");

			criteria.addCondition(1, condition);

			// Third filter: installation name must equal to given value
			condition = new Condition(INSTALLATION_NAME, 0,
					auditContext.getInstallationName());
			criteria.addCondition(1, condition);

			updateColumns(criteria, transEntry);

			bis.close();

			// Reset to avoid memory hog
			transEntry.setTransactionEntryField(BINVAL, new byte[0]);
		} catch (java.lang.Exception ex) {
			// Failures are only logged and never reach the caller.
			ex.printStackTrace();

			trace.warn("Update bc_dup table failed:" + ex.getMessage());
		}

	}

	/**
	 * Removes the SyncReply storedMsg file, if necessary and the DupDetect entry
	 * 
	 * @param auditContext
	 *            auditContext
	 * @param transEntry
	 *            transEntry
	 * @param trace
	 *            trace
	 * @return boolean
	 * @throws B2BException
	 *             B2BException
	 */
	@SuppressWarnings("deprecation")
	public boolean removeDupDetectEntry(
			AuditTransactionContext auditContext,
			DupDetectionTransactionEntry transEntry, BCTrace trace)
			throws B2BException {

		// The stored object is read before the entry is removed, because its file reference cannot
		// be looked up afterwards. The file is deleted whether or not the removal below succeeds.
		Object binVal = retrieveObject(auditContext, transEntry, trace);

		if (binVal != null) {
			String filename = null;

			if (binVal instanceof SyncReply) {
				filename = ((SyncReply) binVal).getReplyMsg().getMsgReference();
			} else if (binVal instanceof MessageData) {
				filename = ((MessageData) binVal).getMsgReference();
			}

			if (filename != null) {
				FileUtil.sDeleteFile(filename, trace);
			}
		}

		return super.removeDupDetectEntry(transEntry);
	}

	/**
	 * Id from the last retrieveObject call that found an entry, or null before any such call.
	 */
	public String getMessageId() {
		return mMessageId;
	}
}

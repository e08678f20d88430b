/*
 * Stores and reads back ebMS3 duplicate-detection records, each keyed by a message fingerprint,
 * the fixed protocol name ebMS3 and the context's installation name. init registers this class
 * with DbAccessFactory under DUP_DETECT_NAME, and getInstance fetches the handle by that name, so
 * registration comes first. update gzips a Java-serialized object into the BINVAL column along
 * with a message ID, and retrieveObject reverses that. retrieveReply, retrieveMessageData and
 * removeDupDetectEntry build on retrieveObject to reattach or delete a payload file that the
 * stored object points to. The last message ID read is kept in an instance field for getMessageId.
 */
package com.tibco.ax.ebms3.runtime;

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

public class EBMS3DupDetectAccessImpl extends DupDetectAccessImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * The same name registers the implementation in init and looks it up in getInstance.
	 */
	public static final String DUP_DETECT_NAME = "DupEBMS3";
	
	protected static final String PROTOCOL_NAME = "PROTOCOL_NAME";
	protected static final String INSTALLATION_NAME = "INSTALLATION_NAME";
	protected static final String PROTOCOL_VERSION = "PROTOCOL_VERSION";
	/**
	 * Column holding the fingerprint that keys each record; retrieve and update match on it
	 * together with PROTOCOL_NAME and INSTALLATION_NAME.
	 */
	protected static final String FINGERPRINT 		= "FINGER_PRINT";
	protected static final String HOST_INITIATES 			= "HOST_INITIATES";
	
	/**
	 * Column holding the object written by update, Java-serialized and then gzip-compressed; it is
	 * read back as either a byte array or a stream.
	 */
	protected static final String BINVAL = "BINVAL";
	
	/**
	 * Message ID from the AUX2 column of the last row that retrieveObject found; it keeps its old
	 * value when no row matches, and it is shared by all callers of this instance.
	 */
	private String mMessageId;

	/**
	 * Constructor
	 */
	public EBMS3DupDetectAccessImpl(IJdbcInfo jdbcInfo) {
		super(jdbcInfo);
	}
	
	public static void init() {
		try
		{
			DbAccessFactory.registerDbAccessImpl(
					DUP_DETECT_NAME, 
					EBMS3DupDetectAccessImpl.class.getName(), 
					ILogConstants.DUPDETECT_PARAMS, 
					null, 
					AuditTransactionContext.class.getName(), 
					AuditTransactionEntry.class.getName());
		}
		catch (B2BException ex)
		{
			// A registration failure is rethrown unchecked, so callers of init need no throws
			// clause.
			throw new BCRuntimeException("Error registering Status DB Access.", ex);
		}
	}
	
	/**
	 * Retrieve the singleton instance
	 */
	public static EBMS3DupDetectAccessImpl getInstance() {
		return (EBMS3DupDetectAccessImpl) DbAccessFactory.getDbAccessHandle(DUP_DETECT_NAME);
	}
	
	/**
	 * Retrieves an entry based on the values in the DupDetect transaction entry
	 * that is passed in
	 * 
	 * @param transEntry
	 *            The primary filter
	 */
	public TransactionEntry retrieve(
			AuditTransactionContext auditContext,
			DupDetectionTransactionEntry transEntry) throws B2BException {
		// The three conditions together select a record: the entry's fingerprint, protocol ebMS3
		// and the context's installation name. update builds the same criteria, so this reads the
		// row that update writes.
		Condition condition = new Condition(FINGERPRINT, 0, transEntry.getFingerPrint());
		Criteria criteria = new Criteria(condition);

		condition = new Condition(PROTOCOL_NAME, 0, "ebMS3");
		criteria.addCondition(1, condition);
		condition = new Condition(INSTALLATION_NAME, 0, auditContext.getInstallationName());
		criteria.addCondition(1, condition);

		TransactionEntry resultTransEntry = null;
		try {
			// Execute the query
			Vector resultSet = retrieveTransactionEntry(criteria);
			// Handle exception - no message stored on this key
			if (resultSet == null || resultSet.size() == 0)
				throw new B2BException("No message exists for key: " + transEntry.getFingerPrint());
			// Get the first element of the hibernation transaction entry
			resultTransEntry = (TransactionEntry) resultSet.firstElement();
		} catch (Exception e) {
			// Every failure, including the no-row exception thrown just above, leaves as a
			// B2BException wrapping the cause, so callers see a single exception type.
			throw new B2BException("Error retrieving Hibernation transaction entry", e);
		}
		return resultTransEntry;
	}


	public SyncReply retrieveReply(
			AuditTransactionContext	auditContext,
			DupDetectionTransactionEntry transEntry,
			BCTrace trace)
	{
		Object		obj = retrieveObject(auditContext, transEntry, trace);
		SyncReply	reply = null;
		
		if (obj instanceof SyncReply){
			reply = (SyncReply) obj;
			// A message reference means the body lives in a file rather than in the serialized
			// object; the file is opened as a stream and attached before the reply is returned,
			// and if it cannot be opened the method returns null rather than a reply without a
			// body.
			if (reply != null && reply.getReplyMsg().getMsgReference() != null){
				try{
					// deserialize message & populate data 
					BufferedFileInputStream bf = new BufferedFileInputStream(
																				reply.getReplyMsg().getMsgReference(),
																				false);
					reply.getReplyMsg().setMessage(bf);
				}
				catch(Exception e){
					// ignore file access failure 
					return null;
				}
			}
			return reply;
		}
		else
			return null;
	}
	
	public MessageData retrieveMessageData(
			AuditTransactionContext	auditContext,
			DupDetectionTransactionEntry transEntry,
			BCTrace trace)
	{
		Object		obj = retrieveObject(auditContext, transEntry, trace);
		MessageData	data = null;
		
		// Mirrors retrieveReply for MessageData: any other stored type, including SyncReply or
		// null, yields null, and an unreadable referenced file also yields null.
		if (obj instanceof MessageData){
			data = (MessageData) obj;
			if (data != null && data.getMsgReference() != null){
				try{
					// deserialize message & populate data 
					BufferedFileInputStream bf = new BufferedFileInputStream(
																				data.getMsgReference(),
																				false);
					data.setMessage(bf);
				}
				catch(Exception e){
					// ignore file access failure 
					return null;
				}
			}
			return data;
		}
		else
			return null;
	}
	
	public String retrieveContextID(
			AuditTransactionContext	auditContext,
			DupDetectionTransactionEntry transEntry,
			BCTrace trace)
	{
		try {
			TransactionEntry result = retrieve(auditContext, transEntry);
			// The context ID is read from the AUX5 column of the matching row; when no row
			// matches, retrieve throws and this method returns null.
			return (String) result.getFieldValue(AuditTransactionContext.AUX5);
		} catch (B2BException e) {
			return null;
		}
	}

	/**
	 * Retrieves an entry based on the values in the DupDetect transaction entry
	 * that is passed in
	 * 
	 * @param transEntry
	 *            The primary filter
	 */
	public Object retrieveObject(
			AuditTransactionContext auditContext,
			DupDetectionTransactionEntry transEntry,
			BCTrace trace) {
		try {
			TransactionEntry result = retrieve(auditContext, transEntry);
			Object msg = result.getFieldValue(BINVAL);
			// This is recorded before the payload is decoded, so getMessageId reflects this row
			// even if the decoding steps below fail.
			mMessageId = (String) result.getFieldValue(AuditTransactionContext.AUX2);
			
			// BINVAL holds the whole gzip stream that update wrote, header included
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
			InputStream bis = null;
			GZIPInputStream gis = null;
				// Both stored forms are first copied into memory. A stream is drained in 4096-byte
				// chunks until read returns 0 or less, then rewrapped, so the decoding below
				// always works on one kind of input.
				if (msg instanceof byte[]) {
					bos.write((byte[])msg);
					bis = new ByteArrayInputStream(bos.toByteArray());
				}
				else if (msg instanceof InputStream) {
					bis = (InputStream) msg;
			        byte[] buffer = new byte[4096];

			        int c;
			        while((c = bis.read(buffer)) > 0){
			            bos.write(buffer, 0, c);
			        }
			        
			        bis = new ByteArrayInputStream(bos.toByteArray());
				}
				
				// Any other BINVAL type, including null, yields null. An empty byte array passes
				// this check, but GZIPInputStream then fails while reading its header, and the
				// IOException catch turns that into null.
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
	
	public void update(
			AuditTransactionContext auditContext,
			DupDetectionTransactionEntry transEntry,
			Object binValue, 
			String messageId,
			BCTrace trace) {
		ByteArrayInputStream bis = null;
		try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				GZIPOutputStream gos =  new GZIPOutputStream(bos);
				// The streams are stacked object, then gzip, then bytes. They are closed before
				// toByteArray because GZIPOutputStream writes its trailer only on finish or close;
				// without that step, retrieveObject's GZIPInputStream would hit an unexpected end
				// of stream.
				ObjectOutputStream oos = new ObjectOutputStream(gos);
				
				oos.writeObject(binValue);
				
				oos.close();
				gos.close();
				bos.close();
				
				byte[] bytes = bos.toByteArray();
			
				bis = new ByteArrayInputStream(bytes);
				// BINVAL is supplied as a stream over the compressed bytes, and AUX2 carries the
				// message ID that retrieveObject later exposes through getMessageId.
				transEntry.setTransactionEntryField(BINVAL, bis);
				transEntry.setTransactionEntryField(AuditTransactionContext.AUX2, messageId);
				
				Condition condition = new Condition(FINGERPRINT, 0, transEntry.getFingerPrint());
				Criteria criteria = new Criteria(condition);
	
				condition = new Condition(PROTOCOL_NAME, 0, "ebMS3");
				criteria.addCondition(1, condition);
				condition = new Condition(INSTALLATION_NAME, 0, auditContext.getInstallationName());
				criteria.addCondition(1, condition);
				
				updateColumns(criteria, transEntry);
				
				bis.close();
				// After the write, the entry's BINVAL is replaced with an empty array, so the
				// caller's entry no longer holds the closed stream.
				transEntry.setTransactionEntryField(BINVAL, new byte[0]);
				
				return;

		} catch (Exception ex) {
			ex.printStackTrace();
			trace.warn("Update bc_dup table failed:" + ex.getMessage());
		}
	}
	
	/**
	 * Removes an entry based on the values in the DupDetect transaction entry
	 * that is passed in
	 * 
	 * @param transEntry
	 *            The primary filter
	 */
	public boolean removeDupDetectEntry(
			AuditTransactionContext auditContext,
			DupDetectionTransactionEntry transEntry,
			BCTrace trace
									  ) throws B2BException {
		// get the contents out
		Object	binVal = retrieveObject(auditContext, transEntry, trace);
		
		// if the message is stored in the file system, delete the file before
		// calling super.removeDupDetectEntry()
		if (binVal != null){
			String	filename = null;
			
			// The stored object has to be read before super removes the row, because the file name
			// exists only inside it. Only SyncReply and MessageData carry a file reference; for
			// any other object, or a null decode, only the row is removed.
			if (binVal instanceof SyncReply){
				filename = ((SyncReply) binVal).getReplyMsg().getMsgReference();
			}
			else if (binVal instanceof MessageData){
				filename = ((MessageData) binVal).getMsgReference();
			}
			
			if (filename != null)
				FileUtil.sDeleteFile(filename, trace);
		}
		
		// The superclass removal receives only the entry, not the audit context.
		return super.removeDupDetectEntry(transEntry);
	}

	/**
	 * Returns null until a retrieveObject call has found a row.
	 */
	public String getMessageId() {
		return mMessageId;
	}
}

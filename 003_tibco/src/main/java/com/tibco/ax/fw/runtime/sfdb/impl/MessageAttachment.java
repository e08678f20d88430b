package com.tibco.ax.fw.runtime.sfdb.impl;

import com.tibco.ax.fw.db.IMessageAttachment;
import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Implementation of the attachment interface
 */
public class MessageAttachment implements IMessageAttachment, Serializable {
	static final long serialVersionUID = -3342422344537893505L;

	protected String attachmentID = UUIDHexGenerator.newUUID();

	protected String ID;

	protected boolean bMsgCompressed;

	protected boolean bShouldCompress;

	protected Object data;

	protected String fileName;

	protected String contentID;

	protected String contentType;

	protected long payloadSize;

	protected long streamSize;

	protected boolean needDeleteDataFile;

	/**
	 * Cipher algorithm parameter
	 * password is optional parameter
	 * default is 'Y'
	 */
	protected String mPasswordProtect = "Y";
	
	protected String mSharedKey;

	/**
	 * Data encoding type of message attachement
	 */
	protected String mDataEncoding = "None";

	public static int STATE_CREATED = 0, STATE_STORED = 1;

	private int State = STATE_CREATED;

	protected ISFMessage mOwner; 

	public MessageAttachment(ISFMessage owner) {
		this.ID = owner.getID();
		this.mOwner = owner;
	}

	/**
	 * 
	 * @param att
	 */
	protected MessageAttachment(BCAttachmentData att) {
		this.fileName = att.contentName();
		this.contentID = att.contentID();
		this.contentType = att.contentType();
		this.data = att.content();
	}

	/**
	 * Returns the parent message ID
	 * 
	 * @return the parent message ID
	 */
	public String getID() {
		return this.mOwner != null ? this.mOwner.getID() : this.ID;
	}

	/**
	 * Sets the ID of the attachment
	 * 
	 * @param ID
	 *            Message ID
	 * @return none
	 */
	public void setID(String ID) {
		this.ID = ID;
	}

	/**
	 * Returns the ID of this attachment
	 * 
	 * @return the ID of this attachment
	 */
	public String getAttachmentID() {
		return this.attachmentID;
	}

	/**
	 * Sets the ID of the attachment
	 * 
	 * @param attid
	 *            Attachment Message ID
	 * @return none
	 */
	public void setAttachmentID(String attid) {
		this.attachmentID = attid;
	}

	/**
	 * Returns a flag to indicate if this attachment has been compressed
	 * 
	 * @return true if this attachment has been compressed
	 */
	public boolean isCompressed() {
		return this.bMsgCompressed;
	}

	/**
	 * Sets an indication as to whether this attachment has or has not
	 * been compressed
	 * 
	 * @param compressed
	 *            {@code} true if this attachment compressed
	 */
	public void setCompressed(boolean compressed) {
		this.bMsgCompressed = compressed;
	}

	/**
	 * Indicates whether this attachment should be compressed
	 * 
	 * @return true if this attachment should be compressed, otherwise false
	 */
	public boolean shouldCompress() {
		return this.bShouldCompress;
	}

	/**
	 * Sets an indication that this attachment should be compressed
	 * 
	 * @param b
	 *            {@code} true if compression is required
	 */
	public void shouldCompress(boolean b) {
		this.bShouldCompress = b;
	}

	/**
	 * Returns whether this attachment is password protected or not
	 * 
	 * @return whether this attachment is password protected or not
	 */
	public boolean isPasswordProtected() {
		return this.mPasswordProtect == null ? true : "Y"
				.equals(this.mPasswordProtect);
	}

	/**
	 * Sets an indication as to whether whether this attachment is
	 * password protected or not
	 * 
	 * @param protectData
	 *            {@code} true if this attachment is password protected
	 */
	public void setPasswordProtected(boolean protectData) {
		this.mPasswordProtect = protectData ? "Y" : "N";
	}

	/**
	 * Returns the data encoding of this attachment
	 * 
	 * @return the data encoding of this attachment
	 */
	public String getDataEncoding() {
		return this.mDataEncoding;
	}

	/**
	 * Sets the data encoding of this attachment
	 * 
	 * @param enc
	 *            Data Encoding
	 */
	public void setDataEncoding(String enc) {
		this.mDataEncoding = enc;
	}

	/**
	 * Returns the size of the underlying data stream
	 * 
	 * @return the size of the underlying data stream
	 */ 
	public long getStreamSize() {
		return streamSize;
	}

	/**
	 * Sets the size of the underlying data stream
	 * 
	 * @param size
	 */
	public void setStreamSize(long size) {
		streamSize = size;
	}

	public String getSharedKey() {
		return this.mSharedKey;
	}

	public void setSharedKey(String key) {
		this.mSharedKey = key;
	}

	/**
	 * After the attachement was stored in DB if this flag is true, delete the
	 * temporary data file
	 *
	 */
	public boolean isNeedDeleteDataFile() {
		return needDeleteDataFile;
	}

	/**
	 * Sets whether this attachment requires deletion of it's file
	 * after storing in a database
	 * 
	 * @param needDeleteDataFile
	 */
	public void setNeedDeleteDataFile(boolean needDeleteDataFile) {
		this.needDeleteDataFile = needDeleteDataFile;
	}

	/**
	 * Returns the filename of the attachment
	 * 
	 * @return the filename of the attachment
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Sets the filename of the attachment
	 * 
	 * @param fileName
	 *            Atttachment filename
	 * @return none
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Returns the ID of the attachment data
	 * 
	 * @return the ID of the attachment data
	 */
	public String getContentID() {
		return contentID;
	}

	/**
	 * Sets the ID of the attachment data
	 * 
	 * @param contentID
	 *            attachment content ID
	 * @return none
	 */
	public void setContentID(String contentID) {
		this.contentID = contentID;
	}

	/**
	 * Returns the content type of the attachment
	 * 
	 * @return the content type of the attachment
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Sets the content type of the attachment
	 * 
	 * @param contentType
	 *            attachment content type
	 * @return none
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Returns the size of the attachment payload
	 * 
	 * @return the size of the attachment data
	 */
	public long getPayloadSize() {
		return payloadSize;
	}

	/**
	 * Sets the payload size
	 * 
	 * @param size
	 *            attachment payload size
	 * @return none
	 */
	public void setPayloadSize(long size) {
		this.payloadSize = size;
	}

	/**
	 * Set the status of this attachment
	 * 
	 * @param s
	 */
	public void setState(int s) {
		this.State = s;
	}

	public int getState() {
		return this.State;
	}

	/**
	 * Return the attachment
	 * 
	 * @return data
	 */
	public Object getPayload() {
		return this.data;
	}

	public Object getPayload(int thresHold) {
		return null;
	}

	public Object getPayload(int thresHold, String path, String name) {
		return null;
	}

	public InputStream getPayloadAsStream() { 
		// Load the stored payload from the database when it is not in memory
		if (this.data == null && this.State == STATE_STORED) {
			try {
				IMessageAttachment x = SFMessageAccess
						.newInstance().getAttachmentBin(this.mOwner);

				if (x.getPayloadAsStream() instanceof SFAttachmentInputStream)
					((SFAttachmentInputStream) x.getPayloadAsStream())
							.setOwner(this);

				this.data = x.getPayloadAsStream();

			} catch (B2BException b) {
				throw new RuntimeException("Unable to load attachment payload", b);
			}
		}

		return this.data instanceof InputStream ? ((InputStream) this.data)
				: null;
	}

	public void setPayload(Object payload) {
		this.data = payload;
	}

	public void setPayloadAsStream(InputStream stream) {
		this.data = stream;
	}

	public boolean isPayloadStream() {
		return this.data instanceof InputStream;
	}

	public OutputStream getPayloadForStore() {
		return null;
	}

	public ISFMessage getOwner() {
		return this.mOwner;
	}

}

package com.tibco.plugin.runtime.om.transport;

import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.transport.Transport;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.BufferPoint;
import com.tibco.ax.fw.util.FileUtil;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;

/**
 * The constructor calls init, then inferBusinessProtocol, then validate. These hooks run before
 * subclass field initializers, so they cannot rely on those fields, and an initializer can
 * overwrite a value a hook set.
 */
abstract public class OmTransport implements Transport, RuntimeConstants {

	static final long serialVersionUID = 3207074272679107553L;

	// Unique OmTransport id
	private String mID;

	protected String mBusinessProtocol;

	protected boolean isLegacy = false;

	// type of the originating transport
	protected String mType;

	// internal transient object containing the business protocol specific transport data
	protected transient Object mRawMsg;

	// Set if the raw message had the binary content
	protected transient BufferPoint mBinaryContent;

	// Set if the raw message had the deserialized Java object
	protected transient Serializable mMessageBody;

	protected MessageData mPayload;

	protected String mJobID;

	protected static final String TIBXML_STR = "tibXML";

	protected static final String TIBXMLPASSTHROUGH_STR = "tibXML-passthrough";

	/**
	 * The returned payload is stored in mPayload and may be null. It is called during
	 * construction.
	 */
	abstract protected MessageData init(BCTrace trace) throws RuntimeTransportException;

	/**
	 * This is called only when init left mBusinessProtocol null.
	 */
	abstract protected String inferBusinessProtocol() throws RuntimeTransportException;

	protected String maybeMapProtocol(String prot) {
		return prot;
	}

	/**
	 * This runs after the protocol is known. Any exception it throws triggers the payload file
	 * cleanup before it propagates.
	 */
	abstract protected void validate() throws RuntimeTransportException;

	/**
	 * Constructor method to initialize the OmTransport object, this
	 * method is invoked by subclasses to initialize the common data
	 * of this OmTransport.
	 * 
	 * @param ttype      the type of the originating transport (e.g. "HTTP", "JMS")
	 * @param transportData    the non-decoded origination data
	 * @param messageBody  Deserialized Java object as the payload
	 * @param id         the unique transport id
	 * @param trace      runtime trace used while creating the transport
	 */
	public OmTransport(String ttype, Object transportData, Serializable messageBody,
					   String id, BCTrace trace) throws RuntimeTransportException {
		// No binary content on this path.
		this(ttype, transportData, null, messageBody, id, trace);
	}

	/**
	 * Constructor method to initialize the OmTransport object, this
	 * method is invoked by subclasses to initialize the common data
	 * of this OmTransport.
	 * 
	 * @param ttype      the type of the originating transport (e.g. "HTTP", "JMS")
	 * @param transportData    the non-decoded origination data
	 * @param id         the unique transport id
	 * @param trace      runtime trace used while creating the transport
	 */
	public OmTransport(String ttype, Object transportData, String id, BCTrace trace)
			throws RuntimeTransportException {
		this(ttype, transportData, null, null, id, trace);
	}

	/**
	 * Constructor method to initialize the OmTransport object, this
	 * method is invoked by subclasses to initialize the common data
	 * of this OmTransport.
	 * 
	 * @param ttype      the type of the originating transport (e.g. "HTTP", "JMS")
	 * @param transportData    the non-decoded origination data
	 * @param binaryContent  binary content of the raw message
	 * @param messageBody  Deserialized Java object as the payload
	 * @param id         the unique transport id
	 * @param trace      runtime trace used while creating the transport
	 */
	public OmTransport(String ttype, Object transportData, BufferPoint binaryContent,
					   Serializable messageBody, String id, BCTrace trace)
			throws RuntimeTransportException {
		mID = id;
		mBinaryContent = binaryContent;
		mMessageBody = messageBody;
		mRawMsg = transportData;
		mType = ttype;
		// mJobID is set only when debugging, so getJobID returns null otherwise.
		if (trace != null && trace.isDebug()) {
			mJobID = "[" + RuntimeBootstrap.getEngineName() + "] " + trace.getPrefix();
		}
		if (trace != null && trace.isDebug() && transportData != null 
				&& transportData instanceof XiNode) {
			// Only XiNode data is dumped.
			traceTransportMsg(ttype, transportData, trace);
		}
		try {
			// Call our subclass's initializing routine
			mPayload = init(trace);
			if (mPayload != null && trace != null && trace.isDebug()) {
				trace.debug("Transport '" + ttype + "' payload = " + mPayload.toString(trace));
			}
			// If the business protocol has not been set by subclass, infer it
			if (mBusinessProtocol == null) {
				mBusinessProtocol = inferBusinessProtocol();
			}
			// Let the subclasses decide how it needs to be validated.
			validate();
			// release the raw message
			mRawMsg = null;
		} catch (GtwyRuntimeException ex) {
			// Every failure deletes any referenced payload file and moves the known reference file
			// to the error folder. Gateway and transport exceptions are rethrown unchanged.
			cleanupPayloadFileRef(trace, true);
			throw ex;
		} catch (RuntimeTransportException ex) {
			cleanupPayloadFileRef(trace, true);
			throw ex;
		} catch(Exception ex) {
			cleanupPayloadFileRef(trace, true);
			// Other exceptions are wrapped. toString may show a null protocol if the failure came
			// before inference.
			throw new RuntimeTransportException("Error while creating transport="
												+ toString(), ex);
		}
		if (trace != null && trace.isDebug()) {
			trace.trace(BCTraceLevel.DEBUG, "GRT-", toString());
		}
	}

	protected void traceTransportMsg(String ttype, 
								     Object transportData,
								     BCTrace trace) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			XiSerializer.serialize((XiNode) transportData, baos, null, true);
			// This decodes the bytes with the platform default charset.
			String string = baos.toString();
			trace.debug("Transport '" + ttype + "' received data:\n" + string);
		} catch(Exception ex) {
			// A tracing failure is logged and does not stop construction.
			trace.error(ex);
		}
	}

	/**
	 * Method to return the business protocol message contained in this transport
	 * 
	 * @return the parsed payload of this transport, or null
	 */
	@Override
	public MessageData getMessage() {
		return mPayload;
	}

	@Override
	public String getBusinessProtocol() {
		return mBusinessProtocol;
	}

	@Override
	public boolean isLegacy() {
		return isLegacy;
	}

	@Override
	public String getType() {
		return mType;
	}

	@Override
	public String getID() {
		return mID;
	}

	@Override
	public String getJobID() {
		return mJobID;
	}

	@Override
	public String toString() {
		// Only the part of the ID after the last dot is shown, e.g. "gw.node1.42" gives "42". An
		// ID without a dot is shown whole.
		return "Transport id=" + mID.substring(mID.lastIndexOf(".") + 1, mID.length())
				+ ", type=" + mType + ", for protocol=" + mBusinessProtocol;
	}

	@Override
	public void cleanup() {
		cleanup(true);
	}

	@Override
	public void cleanup(boolean deleteRef) {
		// With false, files are kept but the fields are still cleared. The ID and job ID survive
		// cleanup.
		if (deleteRef) {
			cleanupPayloadFileRef();
		}
		mRawMsg = null;
		mType = null;
		mBusinessProtocol = null;
		mPayload = null;
	}

	public void cleanupPayloadFileRef() {
		// No trace and not an error, so the file is only deleted, never moved.
		cleanupPayloadFileRef(null, false);
	}

	public void cleanupPayloadFileRef(BCTrace trace, boolean iserror) {
		if (mPayload != null) {
			String fileName = null;
			// A message held by reference is deleted, error or not, unless its data says to keep
			// the file (a handler that moved it for the message's further use)
			if (mPayload.isMsgAReference() && mPayload.deleteMsgFile()) {
				fileName = mPayload.getMsgReference();
				FileUtil.sDeleteFile(fileName, null);
			}
			if (iserror) {
				fileName = mPayload.getKnownReference();
				if (fileName != null) {
					// move file to the specified file error directory
					try {
						// Any failure while moving is swallowed, so the constructor's original
						// exception is the one callers see.
						String fed = RuntimeBootstrap.getFileErrorDir();
						File err = new File(fed);
						File fr = new File(fileName);
						// If either the error folder or the file is missing, the file stays where
						// it is.
						if (err.exists() && fr.exists()) {
							// brief pause before moving the file
							Thread.sleep(1000);
							FileUtil.sMoveFile(fr, err.getAbsolutePath() + File.separator + fr.getName());
							if (trace != null && trace.isError()) {
								trace.error("File '" + fr.getAbsolutePath() + "' was moved to folder '" + fed + "'");
							}
						}
					} catch(Exception ex) {
						// ignored
					}
				}
			}
		}
	}

}

/*
 * Static helpers that move data between a message context's BusinessMessage, the MIME
 * configuration used to build a message, temp files and input streams. Per-message overrides
 * (encrypt, sign, compress, receipt mode, MDN URL, subject) are read from the outbound MessageData
 * and applied to an IMIMEConfig. Security flags, in-situ file names and non-repudiation content
 * are then recorded on the BusinessMessage. The sUpdateSecurityInfo(OBMessageContext, IMIMEConfig)
 * and sUpdateNRContent(MessageContext, …) methods read the config, so they see the override values
 * only if sCheckForConfigOverrides has already run. The stored message can be read back as a file
 * stream, bytes or a stream, and a first-part attachment plus a "tibxml" destination switches the
 * HTTP send to plain text.
 */
package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.cfg.keys.BCCertExportFormat;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.inbound.IBMimeMessage;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpConfigWrapper;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.mail.util.SharedByteArrayInputStream;

/**
 * Holds only static helpers and keeps no state; each method works on the BusinessMessage reached
 * through the context it is given.
 */
public class MessageContextUtil {

	private MessageContextUtil() {
		// to prevent instantiation
	}

	/**
	 * Check if the attributes of message context have overriding values and set
	 * them on the config
	 * 
	 */
	public static void sCheckForConfigOverrides(IMIMEConfig config,
			OBMessageContext msgCxt) {

		// Each override is a string on the outbound MessageData, and null means no override, so
		// the config keeps its value. new Boolean ignores case, so "TRUE" enables the option and
		// any other non-null text, such as "yes", disables it.
		String emsg = sExtractEncryptMsg(msgCxt);
		if (emsg != null) {
			boolean encryptMsg = new Boolean(emsg).booleanValue();
			boolean currentEncrypt = config.encryptMessage();
			// This is true only when the two values differ, so the setter runs only on a real
			// change; for example, an override of "false" against a config value of true calls
			// encryptMessage(false).
			if ((encryptMsg && !currentEncrypt) || (!encryptMsg && currentEncrypt)) {
				config.encryptMessage(encryptMsg);
			}
		}

		String smsg = sExtractSignMsg(msgCxt);
		if (smsg != null) {
			boolean signMsg = new Boolean(smsg).booleanValue();
			boolean currentSign = config.signMessage();
			if ((signMsg && !currentSign) || (!signMsg && currentSign)) {
				config.signMessage(signMsg);
			}
		}

		String cmsg = sExtractCompressMsg(msgCxt);
		if (cmsg != null) {
			boolean compMsg = new Boolean(cmsg).booleanValue();
			boolean currentComp = config.compressMessage();
			if ((compMsg && !currentComp) || (!compMsg && currentComp)) {
				config.compressMessage(compMsg);
			}
		}

		String reqRec = sExtractRequestReceipt(msgCxt);
		// Only these seven exact receipt modes are copied; any other text, including a different
		// case such as "sync signed", leaves the config's receipt request as it was.
		if ((reqRec != null) && (reqRec.equals("Async Signed")
				|| reqRec.equals("Async Unsigned")
				|| reqRec.equals("Sync Signed")
				|| reqRec.equals("Sync Unsigned")
				|| reqRec.equals("Signed")
				|| reqRec.equals("Unsigned") || reqRec
				.equals("None"))) {
			config.setReceiptRequest(reqRec);
		}

		// Unlike the boolean flags, the URL and the subject are set whenever they are non-null,
		// even when they equal the current value.
		String mdnUrl = sExtractMDNURL(msgCxt);
		if (mdnUrl != null) {
			config.setReceiptRequestUrl(mdnUrl);
		}

		String subject = sExtractMsgSubject(msgCxt);
		if (subject != null) {
			config.setSubject(subject);
		}
	}

	/**
	 * A null name or a missing BusinessMessage makes this a no-op; the next two setters follow the
	 * same rule.
	 */
	public static void sUpdateRequestFile(MessageContext msgCxt, String fname) {

		BusinessMessage bizMsg = msgCxt.getBusinessMsg();
		if (fname != null && bizMsg != null) {
			bizMsg.setInsituRequestFile(fname);
		}
	}

	public static void sUpdatePayloadFile(MessageContext msgCxt,
			String[] fnames) {

		BusinessMessage bizMsg = msgCxt.getBusinessMsg();

		if (fnames != null && bizMsg != null) {
			bizMsg.setInsituPayloadFile(fnames);
		}
	}

	public static void sUpdateInsituTransport(MessageContext msgCxt,
			String trans) {

		BusinessMessage bizMsg = msgCxt.getBusinessMsg();

		if (trans != null && bizMsg != null) {
			bizMsg.setInsituTransport(trans);
		}
	}

	/**
	 * Needs only a BusinessMessage; the flag is written whether it is true or false.
	 */
	public static void sUpdateTransportAck(MessageContext msgCxt, boolean ack) {

		BusinessMessage bizMsg = msgCxt.getBusinessMsg();

		if (bizMsg != null) {
			bizMsg.isTransportAck(ack);
		}
	}

	/**
	 * Copies the config's current flags and compression order, so the recorded values are whatever
	 * overrides left in place.
	 */
	public static void sUpdateSecurityInfo(OBMessageContext msgCxt,
			IMIMEConfig config) {

		BusinessMessage bizMsg = msgCxt.getBusinessMsg();

		if (config != null && bizMsg != null) {
			bizMsg.isOBMessageSigned(config.signMessage());
			bizMsg.isOBMessageEncrypted(config.encryptMessage());
			bizMsg.isOBMessageCompressed(config.compressMessage());
			bizMsg.setOBCompressionOrder(config.getCompressionOrder());
		}
	}

	/**
	 * Inbound counterpart: the flags come from the parsed inbound MIME message, and no compression
	 * order is recorded.
	 */
	public static void sUpdateSecurityInfo(IBMessageContext msgCxt,
			IBMimeMessage inMsg) {

		BusinessMessage bizMsg = msgCxt.getBusinessMsg();

		if (inMsg != null && bizMsg != null) {
			bizMsg.isIBMessageSigned(inMsg.getSigned());
			bizMsg.isIBMessageEncrypted(inMsg.getEncrypted());
			bizMsg.isIBMessageCompressed(inMsg.getCompressed());
		}
	}

	public static void sUpdateNRContent(MessageContext msgCxt, Object nrContent,
			IMIMEConfig config, String tpName, BCTrace trace) {

		// NR data is stored only when non-repudiation of receipt is on, content exists, the
		// message is signed and the receipt mode is a signed one; for example, a signed message
		// with "Async Unsigned" stores nothing.
		boolean nrr = config.NRofReceipt();
		String recReq = config.getReceiptRequest();
		boolean signed = config.signMessage();

		if (nrr
				&& nrContent != null
				&& signed
				&& (recReq.equals("Async Signed")
						|| recReq.equals("Sync Signed") 
						|| recReq.equals("Signed"))) {

			// The signing key is looked up from the context so that its exported form can be
			// stored next to the content.
			IPrivateKeyCredential pk = BCConfigHelper.getSigningKey(msgCxt);
			_sUpdateNRContent(msgCxt, nrContent, pk, tpName, trace);
		}
	}

	public static void sUpdateMimeMessageContent(OBMessageContext msgCxt,
			Object pmsg, String tpName, boolean copyMessage, BCTrace trace) {
		// With no message there is nothing to store, so the BusinessMessage is left untouched.
		if (pmsg == null)
			return;

		String fname = null;
		// If the payload stream is already backed by a file, that file becomes the message
		// reference; deleteFile(false) is called on the stream before the file is reused.
		if (pmsg instanceof BufferedFileInputStream) {

			String currentFname = ((BufferedFileInputStream) pmsg).getFileName();
			if (currentFname != null) {
				// continue using the file
				fname = currentFname;
				((BufferedFileInputStream) pmsg).deleteFile(false);
			}
		}

		// Copies to a new temp file only when asked to and no file exists yet; the file is named
		// from the document ID plus "-MimeMessage".
		if (copyMessage && (fname == null)) {
			String docId = msgCxt.getDocumentID() + "-MimeMessage";
			fname = HandlerUtil.sStoreObjectToTempFile(tpName, docId,
					"out", pmsg);
		}

		MessageData mdata;
		BusinessMessage bmsg = msgCxt.getBusinessMsg();
		// An empty or null name falls back to keeping the object in memory. The previous message's
		// subject is copied onto the new MessageData, because it replaces the old one.
		if (fname != null && fname.length() > 0) {
			mdata = new MessageData(fname, true);
			mdata.setSubject(bmsg.getMessage().getSubject());
			bmsg.setMessage(mdata);
			if (trace.isDebug()) {
				trace.debug("BusinessMessage updated with MimeMessage stored in "
						+ "file: " + fname);
			}
		} else {
			mdata = new MessageData(pmsg);
			bmsg.setMessage(mdata);
		}

		// Both branches end here, so the MIME message is always built from the newly installed
		// data.
		mdata.createMimeMessage(false);
	}

	/**
	 * Reply variant: the caller supplies the key, and none of the config checks of the other
	 * overload apply.
	 */
	public static void sUpdateNRContent(IBMsgReplyContext msgCxt,
			String nrContent, IPrivateKeyCredential pk, String tpName,
			BCTrace trace) {
		_sUpdateNRContent(msgCxt, nrContent, pk, tpName, trace);
	}

	private static void _sUpdateNRContent(MessageContext msgCxt,
			Object nrContent, IPrivateKeyCredential pk, String tpName,
			BCTrace trace) {

		BusinessMessage bmsg = msgCxt.getBusinessMsg();
		if (nrContent != null) {
			String fname;
			// The content and the key go to separate temp files, named by the document ID plus
			// "-NR" or "-key".
			String docId = msgCxt.getDocumentID() + "-NR";
			fname = HandlerUtil.sStoreObjectToTempFile(tpName,
					docId,
					"out", nrContent);
			// If storing fails (null name), no NR message is set, but the key step below still
			// runs.
			if (fname != null) {
				MessageData nrData = new MessageData(fname, false);
				bmsg.setNRMessage(nrData);
				if (trace.isDebug()) {
					trace.debug("NR Log: BusinessMessage updated with content for NR"
							+ " logging.");
				}
			}

			if (pk != null) {

				// The key is exported as PKCS12 with every certificate in its path under the
				// credential's own password, then wrapped in a stream so that the same temp-file
				// helper can store it.
				String pass = pk.getPasswordAsString();
				byte[] pk_ba = pk
						.export(
								BCCertExportFormat.PKCS12_WITH_ALL_CERTS_IN_PATH,
								pass);
				ByteArrayInputStream pk_is = new ByteArrayInputStream(pk_ba);

				docId = msgCxt.getDocumentID() + "-key";
				fname = HandlerUtil.sStoreObjectToTempFile(
						tpName, docId, "out", pk_is);
				if (fname != null) {
					MessageData pkData = new MessageData(fname, false);
					bmsg.setNRKey(pkData);
					if (trace.isDebug()) {
						trace
								.debug("NR Log: BusinessMessage updated with private key for"
										+ " NR logging.");
					}
				}
			}
		}
	}

	/**
	 * Any exception, such as a missing BusinessMessage, is swallowed and gives null, which
	 * sCheckForConfigOverrides reads as "no override"; the five extractors below follow the same
	 * pattern.
	 */
	public static String sExtractMsgSubject(OBMessageContext msgCxt) {
		String subject = null;
		try {
			MessageData mdata = msgCxt.getBusinessMsg().getMessage();
			if (mdata != null) {
				subject = mdata.getSubject();
			}
		} catch (Exception ex) {

		}
		return subject;
	}

	protected static String sExtractEncryptMsg(OBMessageContext msgCxt) {
		String emsg = null;
		try {
			MessageData mdata = msgCxt.getBusinessMsg().getMessage();
			if (mdata != null) {
				emsg = mdata.isEncrypt();
			}
		} catch (Exception ex) {

		}
		return emsg;
	}

	protected static String sExtractSignMsg(OBMessageContext msgCxt) {
		String smsg = null;
		try {
			MessageData mdata = msgCxt.getBusinessMsg().getMessage();
			if (mdata != null) {
				smsg = mdata.isSign();
			}
		} catch (Exception ex) {

		}
		return smsg;
	}

	protected static String sExtractCompressMsg(OBMessageContext msgCxt) {
		String cmsg = null;
		try {
			MessageData mdata = msgCxt.getBusinessMsg().getMessage();
			if (mdata != null) {
				cmsg = mdata.isCompress();
			}
		} catch (Exception ex) {

		}
		return cmsg;
	}

	protected static String sExtractRequestReceipt(OBMessageContext msgCxt) {
		String reqRec = null;
		try {
			MessageData mdata = msgCxt.getBusinessMsg().getMessage();
			if (mdata != null) {
				reqRec = mdata.getRequestReceipt();
			}
		} catch (Exception ex) {

		}
		return reqRec;
	}

	protected static String sExtractMDNURL(OBMessageContext msgCxt) {
		String mdnUrl = null;
		try {
			MessageData mdata = msgCxt.getBusinessMsg().getMessage();
			if (mdata != null) {
				mdnUrl = mdata.getMDNUrl();
			}
		} catch (Exception ex) {

		}
		return mdnUrl;
	}

	/**
	 * Does not guard against a missing BusinessMessage; the result is a file stream or a byte
	 * array, as decided by sExtractDataFromMessageData.
	 */
	public static Object sExtractDataFromMessageContext(
			MessageContext msgCxt, boolean deleteFile,
			BCTrace trace) {
		Object mmsg = null;
		MessageData mdata = msgCxt.getBusinessMsg().getMessage();
		mmsg = sExtractDataFromMessageData(mdata, deleteFile, trace);
		return mmsg;
	}
	
	/**
	 * Reads the list stored under "bc-attachments" in the outbound additional data; gives null
	 * when there is no map or no such key.
	 */
	public static List sExtractAttachmentsFromMessageContext(MessageContext msgCxt) {
		List attachmentInfo=null;
		Map aData = msgCxt.getBusinessMsg().getOBAdditionalMsgData();
		if(aData != null) {
			attachmentInfo = (List)aData.get("bc-attachments");
		}
		return attachmentInfo;
	}
	
	
	public static InputStream sExtractStreamFromMessageContext(
			MessageContext msgCxt, boolean deleteFile) {
		MessageData mdata = msgCxt.getBusinessMsg().getMessage();
		return sExtractStreamFromMessageData(mdata, deleteFile);
	}
	

	/**
	 * A message reference is a file name, which is opened as a buffered stream with deleteFile
	 * passed on; otherwise the bytes are returned. Any exception gives null.
	 */
	public static Object sExtractDataFromMessageData(MessageData mdata,
			boolean deleteFile, BCTrace trace) {
		Object mmsg = null;
		try {
			if (mdata != null) {
				String filename = mdata.getMsgReference();
				if (filename != null) {
					mmsg = new BufferedFileInputStream(filename, deleteFile);
				} else {
					mmsg = mdata.getMsgAsBytes(trace);
				}
			}
		} catch (Exception e) {
			// no need to log
		}

		return mmsg;
	}

	/**
	 * Uses the same file-first rule, but in-memory content becomes a stream: a stream is returned
	 * as it is, a byte[] is wrapped in a SharedByteArrayInputStream, and anything else is
	 * converted via toString() using the platform default charset. Any exception gives null.
	 */
	public static InputStream sExtractStreamFromMessageData(MessageData mdata,
			boolean deleteFile) {
		Object o = null;

		try {
			if (mdata != null) {
				String filename = mdata.getMsgReference();
				if (filename != null) {
					o = new BufferedFileInputStream(filename, deleteFile);
				} else {
					Object obj = mdata.getMessage();

					if (obj instanceof InputStream) {
						o = (InputStream) obj;
					} else if (obj instanceof byte[]) {
						byte ba[] = (byte[]) obj;
						o = new SharedByteArrayInputStream(ba);
					} else {
						String str = obj.toString();
						if (str != null) {
							o = new ByteArrayInputStream(str.getBytes());
						}
					}
				}
			}
		} catch (Exception e) {
			// no need to log
		}

		return (InputStream) o;	
	}
	

	/**
	 * Gives 0 when there is no message data or the lookup throws, so 0 does not tell an empty
	 * message apart from an unknown length.
	 */
	public static long sExtractMessageLength(OBMessageContext msgCxt) {

		long msglen = 0;

		try {
			MessageData mdata = msgCxt.getBusinessMsg().getMessage();
			if (mdata != null) {
				msglen = mdata.getContentLength();
			}
		} catch (Exception ex) {

		}
		return msglen;
	}

	/**
	 * Checks for null at every level and is true only when the message data reports that it is a
	 * file reference.
	 */
	public static boolean sContainsFileRef(MessageContext msgCxt) {
		boolean hasFile = false;
		if (msgCxt == null)
			return hasFile;
		BusinessMessage bmsg = msgCxt.getBusinessMsg();
		if (bmsg != null) {
			MessageData mdata = bmsg.getMessage();
			if (mdata != null && mdata.isMsgAReference()) {
				hasFile = true;
			}
		}

		return hasFile;
	}

	/**
	 * Only stream-backed messages are closed and handed to MimeUtility.checkAndDeleteStream; any
	 * failure is ignored, and other data is left alone.
	 */
	public static void sCleanupStreamData(MessageContext msgCxt) {
		
		BusinessMessage bmsg = msgCxt.getBusinessMsg();
		if (bmsg != null) {
			MessageData mdata = bmsg.getMessage();
			if (mdata != null) {
				Object obj = mdata.getMessage();
				if(obj != null && obj instanceof InputStream) {
					try {
						((InputStream)obj).close();
						MimeUtility.checkAndDeleteStream(obj);						
					} catch(Exception ex) {
						
					}
				}
			}
		}	

	}

	/**
	 * True when the first attachment reports isFirstPart; an empty list or a null first entry
	 * gives false.
	 */
	public static boolean sCheckFortibXMLMsg(MessageContext msgCxt) {

		boolean tibXMLMsg = false;
		List attachments = sExtractAttachmentsFromMessageContext(msgCxt);
		if ((attachments != null) && (attachments.size() > 0)) {
			BCAttachmentData attData = (BCAttachmentData) attachments.get(0);
			if ((attData != null) && attData.isFirstPart()) {
				tibXMLMsg = true;
			}
		}

		return tibXMLMsg;
	}

	/**
	 * Also requires the destination URL to contain "tibxml" in any case, so a path segment such as
	 * "TibXML" matches.
	 */
	public static boolean sCheckForTibXML2BC3x(OBMessageContext msgCxt) {
		boolean bc3x_msg = false;
		boolean tibXMLMsg = sCheckFortibXMLMsg(msgCxt);
		if (tibXMLMsg) {
			TransportConfigWrapper trInfo = msgCxt.getDestTransport();
			if (trInfo != null) {
				String ob_url = trInfo.getUrl();
				if ((ob_url != null)
						&& (ob_url.toLowerCase().indexOf(
								"tibxml") >= 0)) {
					bc3x_msg = true;
				}
			}
		}
		return bc3x_msg;
	}

	public static void sUpdateHTTPAutoGenHeaders(OBMessageContext msgCxt) {
		boolean bc3x_msg = MessageContextUtil.sCheckForTibXML2BC3x(msgCxt);
		if (bc3x_msg) {
			TransportConfigWrapper trInfo = msgCxt.getDestTransport();
			if (trInfo != null) {
				((HttpConfigWrapper) trInfo).setAutoGenHeaders(true);

				BusinessMessage bmsg = msgCxt.getBusinessMsg();
				MessageData mdata = bmsg.getMessage();

				// send the whole message as plain text
				mdata.setContentType("text/plain; charset=UTF-8");
			}
		}
	}

	public static void sUpdateIBAttachments(MessageContext msgCxt, 
											List attList, 
											Vector attFilenames) {
		
		// Nothing is recorded, and the BusinessMessage is not even looked up, when both arguments
		// are null.
		if(attList == null && attFilenames == null) {
			return;
		}

		BusinessMessage bmsg = msgCxt.getBusinessMsg();
		if(attList != null) {
			// The list is stored under "bc-attachments" in the inbound additional data. A new map
			// is created if there is none; otherwise the other entries are kept and a previous
			// list is replaced.
			Map addMData = bmsg.getIBAdditionalMsgData();
			if(addMData == null) {
				Map bcAttachments = new HashMap();
				bcAttachments.put("bc-attachments", attList);
				bmsg.setIBAdditionalMsgData(bcAttachments);
			} else {
				addMData.put("bc-attachments", attList);
				bmsg.setIBAdditionalMsgData(addMData);
			}			
		}
		
		// File names are set separately from the list, so either argument may be null on its own.
		if(attFilenames != null) {
			bmsg.setIBAttachmentFilenames(attFilenames);
		}
	}
}

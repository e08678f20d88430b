/*
 * Builds an outbound ebXML message and writes it to an already-open socket as raw HTTP. The status
 * set through setMsgStatus chooses the kind of message: "request", statuses starting with
 * "response" or "ack", or "receipt". It must be set before either postMessage is called, because
 * packaging and logging dereference it. postMessage(boolean) calls packageOutboundMessage, which
 * runs genFirstpart to fill the SOAP.xml template from Props and then adds receipt, payload and
 * attachment parts to one multipart/related body; statuses other than "request" read IDs from the
 * received message held in mMessage. postMessage(InputStream) instead forwards a ready MIME
 * stream.
 */
package com.tibco.ax.ebxml.simulator;

import com.tibco.ax.ebxml.ebxmltags.Acknowledgment;
import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.EBXMLParseException;
import com.tibco.ax.ebxml.ebxmltags.From;
import com.tibco.ax.ebxml.ebxmltags.Manifest;
import com.tibco.ax.ebxml.ebxmltags.MessageHeader;
import com.tibco.ax.ebxml.ebxmltags.PartyId;
import com.tibco.ax.ebxml.ebxmltags.Reference;
import com.tibco.ax.ebxml.ebxmltags.ReferenceType;
import com.tibco.ax.ebxml.ebxmltags.To;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMSMessageImpl;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessagesUtil;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLSoapEnv;
import com.tibco.ax.ebxml.security.EBXMLSignature;
import com.tibco.ax.ebxml.security.EBXMLSignatureCidResolver;
import com.tibco.ax.fw.mime.BCMimeBodyPart;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.mime.BCMimeMultipart;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.UUIDHexGenerator;
import com.tibco.security.Cert;
import com.tibco.security.Identity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.mail.Header;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class is used to send a message to Props.getPartnerhost:getPartnerport
 * after Sender create proper MIME envelope with appropriate EBXML message in
 * SOAP envelop.
 */

public class MessageSender
{

	static Logger		logger		= Logger.getLogger(MessageSender.class.getName());

	/**
	 * Socket that both postMessage methods write to and then close.
	 */
	private Socket		mSocket;
	/**
	 * Received message being answered; replies read its message ID, conversation ID and signature
	 * references, so it must be non-null for any status other than "request".
	 */
	private EBXMLMSMessage mMessage;
	private String		msgStatus;
	/**
	 * Receipt document that genFirstpart creates for the "receipt" status and genReceiptPart later
	 * attaches, so genFirstpart has to run first.
	 */
	private byte[]      receipt;

	public MessageSender(EBXMLMSMessage ebmsg, Socket socket)
	{
		this.mMessage = ebmsg;
		this.mSocket = socket;
	}

	/**
	 * Leaves mMessage null, which suits only the "request" status or postMessage(InputStream).
	 */
	public MessageSender(Socket socket)
	{
		this.mMessage = null;
		this.mSocket = socket;
	}

	public void setMsgStatus(String val)
	{
		this.msgStatus = val;
	}

	/**
	 * Assembles the whole MIME message: the SOAP part first, then a receipt or the payload, then
	 * the single configured attachment. Example: status "receipt" forces hasPayload true and
	 * hasAttachment false, so the parts are the SOAP envelope and the receipt.
	 */
	private MimeMessage packageOutboundMessage(EBXMLMSMessage ebmsg)
			throws Exception
	{
		BCMimeMessage message = new BCMimeMessage(Session
				.getDefaultInstance(System.getProperties()));
		MimeMultipart mpart = new BCMimeMultipart();

		// startid becomes the SOAP part's Content-ID and the multipart's start parameter; msgid is
		// the MessageId used when Props gives none, and the ID the receipt is built with.
		String startid = BCMimeMessage.getRFC2822MsgID();
		String msgid = BCMimeMessage.getRFC2822MsgID();

		mpart.setSubType("related; type=\"text/xml\"; start=\"" + startid + "\"");
		

		// A payload needs only its content ID configured, but the attachment is included only when
		// all four att1 settings are non-blank.
		boolean hasPayload = StringUtils.isNotBlank(Props
				.getInitiator_payload_cid());
		boolean hasAttachment = StringUtils.isNotBlank(Props
				.getInitiator_att1cid())
				&& StringUtils.isNotBlank(Props.getInitiator_att1ctype())
				&& StringUtils.isNotBlank(Props.getInitiator_att1path())
				&& StringUtils.isNotBlank(Props.getInitiator_att1cdisp());

		// Acks carry no content parts; a receipt always carries the receipt document in the
		// payload slot and never the attachment, which is why the payload part below is skipped
		// for it.
		if (msgStatus.startsWith("ack"))
		{
			hasPayload = false;
			hasAttachment = false;
		} else if (msgStatus.equals("receipt"))
		{
			hasPayload = true;
			hasAttachment = false;
		}

		// Build up the first part of the Body section(SOAP.xml)
		this.genFirstpart(mpart, startid, msgid, hasPayload, hasAttachment);

        // Build up the receipt
		if (msgStatus.equals("receipt")){
			this.genReceiptPart(mpart,msgid);
		}
		// Build up the payload part of the Body section
		if (hasPayload && !msgStatus.equals("receipt"))
		{
			this.genPayloadpart(mpart);
		}

		// Build up the attachment(s) part of the Body section
		if (hasAttachment)
		{
			this.genAttachedpart(mpart);
		}

		// If this is an acknowledgment message, just use
		// setContent(String)
		if (msgStatus.startsWith("ack"))
		{
			// An ack is sent as the bare SOAP envelope: the text of body part 0, which
			// genFirstpart added, becomes a single text/xml body instead of a multipart.
			message.setContent(mpart.getBodyPart(0).getContent().toString(),
					"text/xml;charset=UTF-8");
			message.setHeader("Content-Transfer-Encoding", "binary");
		} else
		{
			message.setContent(mpart);
		}

		// saveChanges makes JavaMail update the message headers, such as Content-Type, from the
		// content set just above.
		message.saveChanges();

		return message;
	}

	/**
	 * Parses the SOAP.xml template from the initiator document directory and rewrites its header
	 * for the current status. It then registers the content the manifest references, signs the
	 * result when non-repudiation is configured, and adds it as the first body part. Throws
	 * EBXMLParseException when the template does not parse to an ebXML message.
	 */
	private void genFirstpart(MimeMultipart mpart, String sid, String msgid,
			boolean hasPayload, boolean hasAttachment) throws Exception
	{
		InputStream is = SimulatorUtil.readFile(Props.getInitiator_docpath()
				+ "/SOAP.xml");
		BufferedReader rdr = new BufferedReader(new InputStreamReader(is));
		StringBuffer buffer = new StringBuffer();
		String temp = "";

		// readLine drops the line breaks, so the template is parsed as one joined line.
		while ((temp = rdr.readLine()) != null)
			buffer.append(temp);

		if (rdr != null)
			rdr.close();

		// getBytes uses the platform default charset, not UTF-8.
		ByteArrayInputStream bis = new ByteArrayInputStream(buffer.toString().getBytes());
		EBXMLMSMessageImpl ebmsg = null;
		Object o = EBXMLSoapEnv.parseMessage(bis);

		if (o instanceof EBXMLMSMessage)
		{
			ebmsg = (EBXMLMSMessageImpl) o;

			// Build up the partyId part of From and To section of first SOAP
			// part
			MessageHeader mheader = ebmsg.getMessageHeader();

			// The template's From and To party lists are emptied and given exactly one party each:
			// the host's for From and the partner's for To.
			From from = mheader.getFrom();
			List<PartyId> plist_from = from.getPartyId();
			plist_from.clear();
			PartyId pid_from = new PartyId();
			pid_from.setType(Props.getHost_partyid_type());
			pid_from.setValue(Props.getHost_partyid());
			plist_from.add(pid_from);

			from.setRole(Props.getHost_role());

			To to = mheader.getTo();
			List<PartyId> plist_to = mheader.getTo().getPartyId();
			plist_to.clear();
			PartyId pid_to = new PartyId();
			pid_to.setType(Props.getPartner_partyid_type());
			pid_to.setValue(Props.getPartner_partyid());
			plist_to.add(pid_to);

			to.setRole(Props.getPartner_role());

			// Because "response_ack" starts with "response", it gets the response action name
			// here, yet it later falls into the Acknowledgment branch below.
			if ("request".equals(msgStatus))
				mheader.setAction(Props
						.getReqaction_general_name());
			else if (msgStatus.startsWith("response")){
				mheader.setAction(Props
						.getRespaction_general_name());
			}
			else if (msgStatus.startsWith("ack"))
				mheader.setAction("Acknowledgment");
			else if ("receipt".equals(msgStatus))
				mheader.setAction("ReceiptAcknowledgment");

			// Setup specific settings
			if (msgStatus.equals("request") || msgStatus.equals("receipt"))
			{
				if (Props.getReqaction_signal_requireMSHAck().equalsIgnoreCase(
						"always"))
					SimulatorUtil.createAckElement(ebmsg, Props
							.getReqaction_signal_requireNRMSHAck());

				// A SyncReply element is added for the mshSignalsOnly and responseOnly request
				// sync modes. The exception is a receipt sent when Props is initialised and the
				// response sync mode is "none".
				if (!(Props.isInited()
						&& Props.getRespaction_general_syncmode().equalsIgnoreCase("none") && msgStatus.equalsIgnoreCase("receipt"))
					&& (Props.getReqaction_general_syncmode().equalsIgnoreCase("mshSignalsOnly") 
							|| Props.getReqaction_general_syncmode()
						.equalsIgnoreCase("responseOnly")))
					SimulatorUtil.createSyncReply(ebmsg);
				
				

				// For requests and receipts, duplicate elimination follows the response-action
				// setting; the response branch below reads the request-action setting.
				if (Props
						.getRespaction_general_eliminateDuplicateMsg()
						.equalsIgnoreCase("always"))
					mheader.setDuplicateElimination("");
			}
			else if (msgStatus.equalsIgnoreCase("response"))
			{
				if (Props.getRespaction_signal_resquireMSHAck()
						.equalsIgnoreCase("always"))
					SimulatorUtil.createAckElement(ebmsg, Props
							.getRespaction_signal_resquireNRMSHAck());

				if (Props.getRespaction_general_syncmode().equalsIgnoreCase("mshSignalsOnly")
						|| Props.getRespaction_general_syncmode()
						.equalsIgnoreCase("responseOnly"))
					SimulatorUtil.createSyncReply(ebmsg);

				if (Props
						.getReqaction_general_eliminateDuplicateMsg()
						.equalsIgnoreCase("always"))
					mheader.setDuplicateElimination("");
							}
            else if (msgStatus.startsWith("ack") || msgStatus.equalsIgnoreCase("response_ack"))
            {
                // The acknowledgment points at the received message's ID, reuses the From just
                // rewritten to the host party, and copies every signature reference of the
                // received message when it has any.
                Acknowledgment ack = new Acknowledgment();
                ack
                    .setActor("urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH");
                ack.setFrom(from);
                ack.setMustUnderstand(true);
                ack.setVersion("2.0");
                ack.setTimestamp(EBXMLMessagesUtil.getCurentTime(new Date()));
                ack.setRefToMessageId(this.mMessage.getMessageHeader().getMessageData().getMessageId());
                List<ReferenceType> dslist = this.mMessage.getDsReferences();
                if (dslist != null)
                {
                    List<ReferenceType> rtlist = ack.getReference();
                    for (int i = 0; i < dslist.size(); i++)
                    {
                        ReferenceType rf = dslist.get(i);
                        rtlist.add(rf);
                    }
                }

                ebmsg.setAcknowledgment(ack);
            }

			// Re-set the conversation ID
			if ("request".equals(msgStatus))
			{
				// request
				if(Props.getInitiator_conversationid().equals(""))
				     mheader.setConversationId(UUIDHexGenerator.newUUID());
				else
					 mheader.setConversationId(Props.getInitiator_conversationid());

			}
			else
				mheader.setConversationId(this.mMessage.getMessageHeader()
						.getConversationId());

			// The CPA ID comes from Props for every status. The service comes from Props for
			// requests, responses and receipts, while ack statuses use the fixed ebXML MSH service
			// URI.
			mheader.setCPAId(Props.getTrans_cpaid());

			if ("request".equals(msgStatus)
					|| msgStatus.startsWith("response")
					|| "receipt".equals(msgStatus))
				mheader.getService().setValue(
						Props.getTrans_svrinfo_service());
			else if (msgStatus.startsWith("ack"))
				mheader.getService().setValue(
                    "urn:oasis:names:tc:ebxml-msg:service");

			

			// Re-set the information in MessageData element
			if (Props.getInitiator_msgid().equals(""))
				mheader.getMessageData().setMessageId(msgid);
			else
				mheader.getMessageData().setMessageId(
						Props.getInitiator_msgid());
			
			mheader.getMessageData().setTimestamp(EBXMLMessagesUtil.getCurentTime(new Date()));
			// TimeToLive is derived from the current time and the request-action lifetime, passed
			// as a string, and this holds for every status, responses included.
			mheader.getMessageData().setTimeToLive(
				EBXMLMessagesUtil.advanceCurentTimeByMins(EBXMLMessagesUtil.getCurentTime(new Date()),
						String.valueOf(Props
										.getReqaction_general_lifetime())));

			// Every reply refers back to the received message's ID, which is another reason
			// mMessage must be set for them.
			if (!"request".equals(msgStatus))
				mheader.getMessageData().setRefToMessageId(
						this.mMessage.getMessageHeader().getMessageData().getMessageId());

			// to generate the manifest element
			if (hasPayload || hasAttachment)
			{
				// A manifest is created only when a payload or attachment goes with the message,
				// so acks get none.
				Manifest mifst = new Manifest();
				mifst.setVersion("2.0");
				ebmsg.setManifest(mifst);

				List<Reference> rfs = mifst.getReference();

				if (hasPayload)
				{
					Reference rf = new Reference();
					if (msgStatus.startsWith("response"))
                    {
                        rf.setHref("cid:"
                            + Props.getResponder_payload_cid());
                    }
                    else
                        rf.setHref("cid:"
                        		+ Props.getInitiator_payload_cid());

					rf.setType("simple");

					String opid = Props.getTrans_opid();
					String encOpid = URLEncoder.encode(opid, "UTF-8");
					// Example: operation ID "Order Op" with request document "PO" gives role
					// "bpss:Order+Op#PO", since URLEncoder turns the space into "+". A receipt
					// replaces the whole role with the fixed BPSS signals URI.
					String role = "bpss:" + encOpid + "#";

					if ("request".equals(msgStatus))
						role += Props.getReqaction_doc_docname();
					else if (msgStatus.startsWith("response"))
						role += Props.getRespaction_doc_docname();
					else if ("receipt".equals(msgStatus))
						role = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS#ReceiptAcknowledgment";

					// A role without a document name is not referenced in the manifest
					if (!role.endsWith("#"))
					{
						rf.setRole(role);
						rfs.add(rf);
					}

					// The content is registered even when no manifest reference was added. It goes
					// on ebmsg under the content ID the href names, and ebmsg is also what the
					// signature's cid resolver is built from.
					BCAttachmentData bca = new BCAttachmentData();
					if (msgStatus.equals("receipt"))
					{
						// The receipt is built from the generated msgid and the received message,
						// and is kept in the field for genReceiptPart.
						receipt = SimulatorUtil.createReceiptMessage(msgid,mMessage);
						bca.content(receipt);
					}
					else
					{
						bca.content(SimulatorUtil
						        .readXML(payloads().get(Props.getTrans_opid())));
					}
					// Response statuses use the responder's content ID and all others the
					// initiator's, matching the href chosen above.
					bca.contentID(msgStatus.startsWith("response") ? Props.getResponder_payload_cid()
							: Props.getInitiator_payload_cid());

					ebmsg.addAttachement(bca);
				}

				if (hasAttachment)
				{
					Reference rf_att = new Reference();
                    if (msgStatus.startsWith("response"))
                    {
                        rf_att.setHref("cid:"
                            + Props.getResponder_att1cid());
                    }
                    else
                        rf_att.setHref("cid:"
                        		+ Props.getInitiator_att1cid());

					rf_att.setType("simple");

					// Unlike the payload reference, the attachment reference has no role and is
					// always listed. Its content is read from the initiator path even for
					// responses, while its content ID follows the responder for responses.
					rfs.add(rf_att);

					BCAttachmentData bca_att = new BCAttachmentData();
					bca_att.content(SimulatorUtil.readXML(Props
							.getInitiator_att1path()));
					bca_att.contentID(msgStatus.startsWith("response") ? Props.getResponder_att1cid()
							: Props.getInitiator_att1cid());

					ebmsg.addAttachement(bca_att);
				}
			}

			// The envelope is serialized into baos; when signing applies, baos is replaced by the
			// signed output.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			EBXMLSoapEnv.buildMessage(baos, ebmsg);
			
			// Sign the SOAP part when non-repudiation is required
			if ((Props.isReqaction_general_requireNRreq() || Props
					.isRespaction_general_resquireNRresp()))
			{
				// The host identity's private key signs, and the partner's certificate list is
				// converted to X509Certificate objects for the signature.
				Identity id = Props.getHost_sslkey();
                Cert[] cert = Props.getPartner_sslcerts().getCertificateList();
                int length=cert.length;
                X509Certificate x509certs[]=new X509Certificate[length];
                for (int ii=0;ii<length;ii++){
                    X509Certificate x509cert = cert[ii].getCertificate();
                    x509certs[ii]=x509cert;
                }

                EBXMLSignature sig = new EBXMLSignature();
                sig.setSigningProperties("KeyInfoType", 1);
				baos = (ByteArrayOutputStream) sig
						.sign(new ByteArrayInputStream(baos
								.toByteArray()), id.getSigningKey()
								.getPrivateKey(), x509certs,new EBXMLSignatureCidResolver(ebmsg),ebmsg);
			}

			MimeBodyPart bpart = new BCMimeBodyPart();
			// The bytes are decoded as UTF-8 to match the declared charset. The Content-ID is
			// startid in angle brackets, naming this part as the multipart's start part.
			bpart.setContent(new String(baos.toByteArray(), "UTF-8"),
					"text/xml; charset=\"UTF-8\"");
			bpart.setContentID("<" + sid + ">");
			bpart.addHeader("Content-Transfer-Encoding", "binary");

			mpart.addBodyPart(bpart);
		} else
		{
			throw new EBXMLParseException("no EBxml message found");
		}
	}

	/**
	 * Looks up the operation's payload file path in the request or response table; a missing entry
	 * throws and aborts packaging.
	 */
	private void genPayloadpart(MimeMultipart mpart) throws Exception
	{
		String opid = Props.getTrans_opid();
		String path = null;

		if (payloads().containsKey(opid))
			path = payloads().get(opid);

		if (path != null)
		{
			MimeBodyPart bpart = SimulatorUtil.encode(path, opid, msgStatus);
			mpart.addBodyPart(bpart);
		} else
			throw new Exception("payload not found");

	}

	/**
	 * A response carries the response document of the operation, any other message its request
	 * document.
	 */
	private Hashtable<String, String> payloads()
	{
		return msgStatus.startsWith("response") ? Props.getResponse_payload() : Props.getRequestPayload();
	}

	private void genAttachedpart(MimeMultipart mpart) throws Exception
	{

		MimeBodyPart bpart = SimulatorUtil.encode(msgStatus);

		mpart.addBodyPart(bpart);

	}
	/**
	 * Must run after genFirstpart, which fills receipt. The part uses the initiator payload
	 * content ID, the same one the receipt's manifest href uses.
	 */
	private void genReceiptPart(MimeMultipart mpart,String msgid) throws Exception{
		
		
		String ctype ="text/xml; charset=\"UTF-8\"";
		
		MimeBodyPart bpart = SimulatorUtil.encodeBodypart(receipt, ctype, Props.getInitiator_payload_cid(),false);
		mpart.addBodyPart(bpart);
	}
	

	/**
	 * Packages the message and writes it as raw HTTP on mSocket; errors are logged, not thrown.
	 * With sync true the socket is closed right after writing, otherwise the method blocks reading
	 * the partner's reply headers.
	 */
	public void postMessage(boolean sync)
	{
        Socket s = null;
        BufferedOutputStream out = null;

		try
		{
			s = this.mSocket;
			s.setSendBufferSize(1024);
			out = new BufferedOutputStream(s.getOutputStream());
				
			MimeMessage mmsg = packageOutboundMessage(this.mMessage);
			
			// Statuses containing "_" are replies written back as an HTTP response
			if(StringUtils.contains(msgStatus, "_"))
			{
				// Example: "response_ack" contains "_", so it goes out as an HTTP 200 response;
				// "request" goes out as a POST.
				out.write("HTTP/1.1 200 OK\r\n".getBytes());
                out.write("Server: ebXML TPSimulator\r\n".getBytes());
			} else
			{
				out.write("POST /ebXML HTTP/1.1\r\n".getBytes());
			}
			
			// No blank line follows these headers. The serialized MIME message starts with its own
			// headers, such as Content-Type, which complete the HTTP header block, and its own
			// blank line ends it.
			out.write(("Host: " + Props.getPartnerhost() + ":" + Props.getPartnerport() + "\r\n").getBytes());
			out.write("SOAPAction:  \"ebXML\"\r\n".getBytes());
			
			// The message is serialized and parsed again so that getSize reports only the body
			// bytes after the MIME headers, which is what Content-Length must count.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			mmsg.writeTo(baos);
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			MimeMessage msg = new MimeMessage(Session.getDefaultInstance(System.getProperties()), bais);
			int length = msg.getSize();
			
            out.write(("Content-Length: " + length + "\r\n").getBytes());
			out.write("Connection: close\r\n".getBytes());

			// Parsing the message consumed the stream (and moved its mark), so a fresh stream from
			// byte 0 sends the full serialized MIME text, headers included.
			bais = new ByteArrayInputStream(baos.toByteArray());
			byte[] buffer = new byte[1000];
			int len = 0;
			// Each chunk of up to 1000 bytes is flushed as soon as it is written.
			while ((len = bais.read(buffer)) > 0)
			{
				out.write(buffer, 0, len);
			    out.flush();
			}
			System.out.println("[ " + msgStatus.toUpperCase() + " ]" + " Message Send");
		} catch(Exception ex)
		{
		   ex.printStackTrace();
		   logger.error("post message error :" + ex.getMessage());
           logger.error("post message error :" + ex.getCause());
		}finally
		{
		   try
		   {
			   // When sync is false, the first header parsed from the partner's answer is checked
			   // for "20"; any other answer leaves the socket open.
			   if (sync)
               {
                   if (s != null)
                       s.close();
               }
               else
               {
                    // Close only once the partner answered with a 2xx status
                    BufferedInputStream bis = new BufferedInputStream(s.getInputStream());
                    InternetHeaders headers = new InternetHeaders(bis);
                    Enumeration enu = headers.getAllHeaders();
                    Header header = (Header) enu.nextElement();
                    if(StringUtils.contains(header.getValue(),"20"))
                        s.close();
                }
         } catch(Exception ex)
         {
            logger.error(ex.getMessage());
         }
	  } 
    }
	

	/**
	 * Forwards a ready MIME message from is as an HTTP POST, then reads the partner's reply and
	 * logs it at debug level with the line breaks dropped. msgStatus must still be set because of
	 * the log line.
	 */
	public void postMessage(InputStream is)
	{
		Socket s = null;
		OutputStream os = null;
		try
		{
			s = this.mSocket;
			os = s.getOutputStream();

			MimeMessage mmsg = new MimeMessage(Session.getDefaultInstance(System.getProperties()),is);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			mmsg.writeTo(baos);
			// As in postMessage(boolean), Content-Length is the parsed body size, while the MIME
			// headers written out from baos complete the HTTP header block.
			int length = mmsg.getSize();

			os.write("POST /ebXML HTTP/1.1\r\n".getBytes());
			os.write(("Host:" + Props.getPartnerhost() + ":" + Props.getPartnerport() + "\r\n").getBytes());
            os.write("SOAPAction:\"ebXML\"\r\n".getBytes());
            os.write(("Content-Length:" + length + "\r\n").getBytes());
			os.write("Connection: close\r\n".getBytes());

			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

			byte[] buffer = new byte[1000];
			int len = 0;
			while ((len = bais.read(buffer)) > 0) 
			{
			  os.write(buffer, 0, len);
			  os.flush();
			}
			System.out.println("[ " + msgStatus.toUpperCase() + " ]" + " Message Send");

			InputStream resp_is = s.getInputStream();
			BufferedReader rdr = new BufferedReader(new InputStreamReader(resp_is));
			String str = "";
			String temp = "";

			// Only end of stream ends this loop, so the method blocks until the partner closes the
			// connection.
			while ((temp = rdr.readLine()) != null)
			{
				str += temp;
			}
			MessageSender.logger.debug(str);
		} catch(Exception e)
		{
			MessageSender.logger.error(e.getMessage());
		}finally
		{
			// The output stream is closed before the socket, and both are closed only when a
			// socket was obtained.
			if(s!=null)
			try
			{
				os.close();
				s.close();
			} catch(IOException ex)
			{
				logger.error(ex.getMessage());
			}
		}
	}

}

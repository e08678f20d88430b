/*
 * Builds and reads ebMS3 business exception signals that carry an exception document as a text/xml
 * attachment. Static factories choose one of three private subclasses, each overriding
 * getExceptionAsByteArray to package an acceptance, general or receipt exception document. init
 * builds a new message, attaches those bytes and, for user messages, describes the attachment in
 * the payload info and records IDs on an inbound context. On receipt, afterSetAttachment parses
 * the first attachment to classify the exception, and postValidate locates the payload.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.ebxmltags.CollaborationInfo;
import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.EBMS3ParseException;
import com.tibco.ax.ebms3.ebxmltags.MessageInfo;
import com.tibco.ax.ebms3.ebxmltags.PartInfo;
import com.tibco.ax.ebms3.ebxmltags.PartProperties;
import com.tibco.ax.ebms3.ebxmltags.PayloadInfo;
import com.tibco.ax.ebms3.ebxmltags.Property;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3SyncReplyContext;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.util.BCAttachmentData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ExceptionMSMessage extends DefaultMessage
{
  private ExceptionMSMessage excption;

  public ExceptionMSMessage()
  {
  }

  /**
   * Each factory returns the subclass whose getExceptionAsByteArray writes the matching exception
   * document.
   */
  public static ExceptionMSMessage createAcceptanceException(MessageContext messageContext)
    throws EBMS3BuildException
  {
    return new AcceptanceExceptionMessage(messageContext);
  }

  public static ExceptionMSMessage createGeneralException(MessageContext messageContext)
    throws EBMS3BuildException
  {
    return new GeneralExceptionMessage(messageContext);
  }

  public static ExceptionMSMessage createRecieptException(MessageContext messageContext)
    throws EBMS3BuildException
  {
    return new RecieptExceptionMessage(messageContext);
  }

  public ExceptionMSMessage(MessageContext messageContext)
    throws EBMS3BuildException
  {
    super(messageContext);
    isSignal = true;
  }

  /**
   * Replaces any existing message with a fresh one typed by getMessageType. The attachment content
   * ID is the transaction ID plus "-0", so "T1" gives "T1-0", and the same ID feeds the part
   * reference and the href property.
   */
  protected void init() throws EBMS3BuildException
  {
    message = new EBMS3MessageImpl(m_MessageContext);
    message.setMessageType(getMessageType());

    setExtensionElement();

    EBMS3TransactionContext trContext =
            (EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext();
    String cid = m_MessageContext.getTransactionID() + "-" + 0;

    BCAttachmentData data = new BCAttachmentData();
    data.contentID(cid);
    data.contentType("text/xml");

    // The bytes come from the subclass override; the base version returns null.
    byte[] content = getExceptionAsByteArray(this.m_MessageContext);
    data.content(content);
    message.addAttachement(data);

    // Payload info, part properties and the outbound attachment map are built only when the
    // message has a user message; otherwise only the attachment is added.
    if (message.hasUserMessage()) {
      PayloadInfo payloadInfo = new PayloadInfo();
      PartInfo partInfo = new PartInfo();
      PartProperties partProps = new PartProperties();
      partInfo.setHref(new EBMS3AttachementID(cid).toString());

      partInfo.setPartProperties(partProps);

      Property hrefProp = new Property();
      hrefProp.setName("href");
      hrefProp.setValue(new EBMS3AttachementID(cid).toString());
      partProps.getProperty().add(hrefProp);

      Property roleProp = new Property();
      roleProp.setName("role");
      roleProp.setValue("http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS#Exception");
      partProps.getProperty().add(roleProp);

      Property typeProp = new Property();
      typeProp.setName("type");
      typeProp.setValue("simple");
      partProps.getProperty().add(typeProp);

      payloadInfo.getPartInfo().add(partInfo);
      ArrayList attachments = new ArrayList();
      attachments.add(data);

      message.getUserMessage().setPayloadInfo(payloadInfo);
      // The attachment list is handed to the business message under the key bc-attachments as its
      // outbound additional data.
      Map attachmap = new HashMap();
      attachmap.put("bc-attachments", attachments);
      this.m_MessageContext.getBusinessMsg().setOBAdditionalMsgData(attachmap);

      MessageInfo msgInfo = (MessageInfo) this.message.getUserMessage().getMessageInfo();
      CollaborationInfo colla = this.message.getUserMessage().getCollaborationInfo();

      if ((this.m_MessageContext instanceof EBMS3InboundMsgInterface)) {
        ((EBMS3InboundMsgInterface)this.m_MessageContext).setCurrentMessageID(msgInfo.getMessageId());
        ((EBMS3InboundMsgInterface)this.m_MessageContext).setCurrentAction(colla.getAction());

        // The service is written as type:value when a type is present, so type "urn:x" and value
        // "Svc" give "urn:x:Svc", and just "Svc" when the type is null or empty.
        String psp = StringUtils.isEmpty(colla.getService().getType()) ? "" : colla.getService().getType() + ":";
        ((EBMS3InboundMsgInterface)this.m_MessageContext).setCurrentServcice(psp + colla.getService().getValue());
      }
    }
  }

  public ExceptionMSMessage(EBMS3Message message) {
    super(message);
  }

  public String getMessageType() {
    return "Exception";
  }

  /**
   * Reads the first attachment, which must exist, as a string and parses it as an exception
   * document; the string is turned back into bytes with the platform default charset. The type is
   * acceptance when its field is non-blank, otherwise receipt when that field is non-blank,
   * otherwise general.
   */
  public void afterSetAttachment(MessageContext mc)
  {
    BCAttachmentData payLoadsData = (BCAttachmentData)this.message.getAttachements().get(0);
    String payload = EBMS3MessagesUtil.readBCAttachmentDataAsString(payLoadsData);

    ByteArrayInputStream xmlSource = new ByteArrayInputStream(payload.getBytes());
    EBMS3BusinessSignals sigals = new EBMS3BusinessSignals();
    try {
      com.tibco.ax.ebms3.ebxmltags.Exception exception = sigals.parseException(xmlSource);

      ((EBMS3InboundMsgInterface)mc).setExceptionType(
        StringUtils.isNotBlank(exception
        .getExceptionType().getAcceptanceException()) ? "acceptanceException" : StringUtils.isNotBlank(exception
        .getExceptionType().getReceiptException()) ? "receiptExcepiton" : "generalException");

      ((EBMS3InboundMsgInterface)mc).setExtraInfo(payload);
    } catch (EBMS3ParseException e) {
      // On a parse failure the trace is printed and a validation error with empty text is
      // recorded, and no exception type or extra info is set.
      e.printStackTrace();
      ((EBMS3InboundMsgInterface)mc).addRuntimeError(new EBMS3MessageValidationError(""));
    }
  }

  /**
   * Runs the inherited checks first and looks up the payload only when they pass.
   */
  public boolean postValidate(MessageContext mc)
  {
    if (!super.postValidate(mc)) {
      return false;
    }

    findPayload(mc);
    return true;
  }

  protected byte[] getExceptionAsByteArray(MessageContext messageContext) throws EBMS3BuildException {
    return null;
  }

  private static class AcceptanceExceptionMessage extends ExceptionMSMessage
  {
    public AcceptanceExceptionMessage(MessageContext messageContext)
      throws EBMS3BuildException
    {
      super(messageContext);
      isSignal = true;
    }

    protected byte[] getExceptionAsByteArray(MessageContext messageContext)
      throws EBMS3BuildException
    {
      EBMS3BusinessSignals ebXMLBusinessSignals = new EBMS3BusinessSignals();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ebXMLBusinessSignals.packageAcceptanceException(baos, messageContext);
      return baos.toByteArray();
    }
  }

  private static class GeneralExceptionMessage extends ExceptionMSMessage
  {
    public GeneralExceptionMessage(MessageContext messageContext)
      throws EBMS3BuildException
    {
      super(messageContext);
      isSignal = true;
    }

    protected byte[] getExceptionAsByteArray(MessageContext messageContext)
      throws EBMS3BuildException
    {
      EBMS3BusinessSignals ebXMLBusinessSignals = new EBMS3BusinessSignals();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ebXMLBusinessSignals.packageGeneralException(baos, messageContext);
      return baos.toByteArray();
    }
  }

  /**
   * Receipt exceptions also get their own MessageInfo that references the message they answer.
   */
  private static class RecieptExceptionMessage extends ExceptionMSMessage
  {
    /**
     * Uses the no-argument superclass constructor, so it stores the context, sets the business
     * message subject to Exception and runs init itself.
     */
    public RecieptExceptionMessage(MessageContext messageContext)
      throws EBMS3BuildException
    {
      this.m_MessageContext = messageContext;
      this.m_MessageContext.getBusinessMsg().getMessage().setSubject(getMessageType());
      init();
      isSignal = true;
    }

    protected byte[] getExceptionAsByteArray(MessageContext messageContext)
      throws EBMS3BuildException
    {
      EBMS3BusinessSignals ebXMLBusinessSignals = new EBMS3BusinessSignals();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ebXMLBusinessSignals.packageReceiptException(baos, messageContext);
      return baos.toByteArray();
    }

    /**
     * After the shared build, attaches a new MessageInfo to the user message if present, otherwise
     * to the signal message. Its reference comes from the sync reply context's RefToMessageID for
     * sync replies, otherwise from the context's message ID.
     */
    protected void init() throws EBMS3BuildException
    {
      super.init();
      MessageInfo msgInfo = new MessageInfo();
      if (this.message.hasUserMessage()) {
        this.message.getUserMessage().setMessageInfo(msgInfo);
      }
      else this.message.getSignalMessage().setMessageInfo(msgInfo);

      if ((this.m_MessageContext instanceof EBMS3SyncReplyContext)) {
        msgInfo.setRefToMessageId(((EBMS3SyncReplyContext)this.m_MessageContext).getRefToMessageID());
      } else {
        msgInfo.setRefToMessageId(this.m_MessageContext.getMessageID());
      }
    }

    /**
     * Builds the message on demand if it has not been built before packaging.
     */
    public void packageMessage(OutputStream ostream)
      throws EBMS3BuildException
    {
      if (this.message == null) {
        init();
      }
      super.packageMessage(ostream);
    }
  }

  /**
   * Exception signals pass validation without any checks.
   */
  public boolean validate(MessageContext mc)
  {
    return true;
  }
}

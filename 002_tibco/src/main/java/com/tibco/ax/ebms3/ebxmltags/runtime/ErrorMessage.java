/*
 * Builds and reads ebMS3 Error signal messages. On the inbound side, init turns each runtime error
 * recorded on the message context into an Error element of the signal and sets the message ID and
 * reference. setValuesToMessageContext later copies the parsed errors, the serialized Error XML
 * and the joined descriptions back onto an inbound context. The flag methods mark the signal as
 * needing no acknowledgement, sync reply or duplicate elimination, and validation checks only the
 * version.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.ebxmltags.Description;
import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.Error;
import com.tibco.ax.ebms3.ebxmltags.MessageInfo;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.runtime.RuntimeError;
import com.tibco.ax.ebms3.runtime.exception.InternalErrorException;
import com.tibco.ax.ebms3.security.EBMS3SecurityError;
import com.tibco.ax.ebms3.util.ComposedObjectValidator;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ErrorMessage extends DefaultMessage
{
  private static final long serialVersionUID = -1025596034025233169L;

  public ErrorMessage (MessageContext messageContext)
    throws EBMS3BuildException
  {
    super(messageContext);
    // Marks the instance as a signal rather than a user message; the other context-based
    // constructor sets the same flag.
    isSignal = true;
  }

  public ErrorMessage(MessageContext messageContext, int messagingType)
    throws EBMS3BuildException
  {
    super(messageContext, messagingType);
    isSignal = true;
  }

  /**
   * Fills the signal part of the already existing message only when the context is inbound; other
   * contexts leave it untouched. The reference ID is copied only when it is non-blank, while a
   * fresh RFC 2822 style message ID is always assigned.
   */
  protected void init() throws EBMS3BuildException
  {
    if((m_MessageContext instanceof EBMS3InboundMsgInterface)) {
      EBMS3InboundMsgInterface mc = (EBMS3InboundMsgInterface)m_MessageContext;

      MessageInfo msgInfo = message.getSignalMessage().getMessageInfo();
      String refId = mc.getRefToMessageID();
      if (StringUtils.isNotBlank(refId)) {
        msgInfo.setRefToMessageId(refId);
      }
      msgInfo.setMessageId(BCMimeMessage.getRFC2822MsgID());
      // Each runtime error becomes one Error element, in list order; a null or empty list adds
      // none.
      if (mc.getRuntimeError() != null && mc.getRuntimeError().size() > 0){
        List<Error> errors = message.getSignalMessage().getError();
        Iterator<RuntimeError> i = mc.getRuntimeError().iterator();
        while (i.hasNext()) {
          Object obj = i.next();
          // Validation errors and security errors expose the same getters, so both branches copy
          // code, short description, severity, category, origin, reference and detail field by
          // field; any error that is not a validation error goes through the security error
          // branch.
          if((obj instanceof EBMS3MessageValidationError)) {
            EBMS3MessageValidationError ebMS3MessageValidationError = (EBMS3MessageValidationError) obj;
            Error error = new Error();
            String errorCode = ebMS3MessageValidationError.getMessageErrorCode();
            error.setErrorCode(errorCode);
            String shortDescription = ebMS3MessageValidationError.getShortDescription();
            error.setShortDescription(shortDescription);
            String severity = ebMS3MessageValidationError.getSeverity();
            // A blank severity defaults to failure, so null or "" becomes "failure" while any
            // other value is kept as is.
            if (severity == null || "".equals(severity)) {
              severity = "failure";
            }
            error.setSeverity(severity);
            String category = ebMS3MessageValidationError.getCategory();
            error.setCategory(category);
            String origin = ebMS3MessageValidationError.getOrigin();
            error.setOrigin(origin);
            String refToMessageInError = ebMS3MessageValidationError.getRefToMessageInError();
            error.setRefToMessageInError(refToMessageInError);
            String errorDetail = ebMS3MessageValidationError.getErrorDetail();
            error.setErrorDetail(errorDetail);

            String descriptionValues = ebMS3MessageValidationError.getDescription();
            // A Description child tagged en-US is added only for non-blank text, so
            // whitespace-only descriptions produce no element.
            if (StringUtils.isNotBlank(descriptionValues)) {
              Description description = new Description();
              description.setLang("en-US");
              description.setValue(descriptionValues);
              error.setDescription(description);
            }
            errors.add(error);
          }
          else {
            EBMS3SecurityError ebMS3SecurityError = (EBMS3SecurityError)obj;
            Error error = new Error();
            String errorCode = ebMS3SecurityError.getMessageErrorCode();
            error.setErrorCode(errorCode);
            String shortDescription = ebMS3SecurityError.getShortDescription();
            error.setShortDescription(shortDescription);
            // Same severity default as in the validation error branch.
            String severity = ebMS3SecurityError.getSeverity();
            if (severity == null || "".equals(severity)) {
              severity = "failure";
            }
            error.setSeverity(severity);
            String category = ebMS3SecurityError.getCategory();
            error.setCategory(category);
            String origin = ebMS3SecurityError.getOrigin();
            error.setOrigin(origin);
            String refToMessageInError = ebMS3SecurityError.getRefToMessageInError();
            error.setRefToMessageInError(refToMessageInError);
            String errorDetail = ebMS3SecurityError.getErrorDetail();
            error.setErrorDetail(errorDetail);

            String descriptionValues = ebMS3SecurityError.getDescription();
            if (StringUtils.isNotBlank(descriptionValues)) {
              Description description = new Description();
              description.setLang("en-US");
              description.setValue(descriptionValues);
              error.setDescription(description);
            }
            errors.add(error);
          }
        }
      }
    }
  }

  public ErrorMessage (EBMS3Message message)
  {
    super(message);
  }

  public String getMessageType() {
    return "Error";
  }

  /**
   * Copies the parsed Error signal into the inbound context: the error list, which stays null when
   * there is no signal message, the action name MessageError, the XML of the first Error element
   * as both details and payload, and the concatenated descriptions.
   */
  public void setValuesToMessageContext(EBMS3InboundMsgInterface mc)
  {
    super.setValuesToMessageContext(mc);

    List<Error> errors = null;
    if (message.hasSignalMessage())
      errors = message.getSignalMessage().getError();
    mc.setErrors(errors);

    mc.setAction("MessageError");
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Document doc = getSoapAsDocument();

      // Only the first Error element in the ebMS3 core namespace is serialized, even when the
      // signal holds several.
      NodeList nl = doc.getElementsByTagNameNS("http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", "Error");

      XMLUtils.outputDOM(nl.item(0), baos, true);

      // The serialized bytes are UTF-8 and are decoded as such.
      mc.setDetails(new String(baos.toByteArray(), "UTF-8"));
      mc.setPayload(new String(baos.toByteArray(), "UTF-8"));
      StringBuffer buffer = new StringBuffer();
      // Descriptions are joined with no separator, so values "A" and "B" give "AB"; errors without
      // description text are skipped, and nothing is set when the result is empty.
      if(errors != null && errors.size() > 0){
        for(int i = 0; i < errors.size(); i++){
          Error error = (Error)errors.get(i);
          if (error.getDescription() != null && error.getDescription().getValue() != null) {
            buffer.append(error.getDescription().getValue());
          }
        }
        if(buffer.length() > 0){
          mc.setErrorDescription(buffer.toString());
        }
      }
    }
    catch (ParserConfigurationException e) {
      throw new InternalErrorException(e);
    } catch (SAXException e) {
      throw new InternalErrorException(e);
    } catch (IOException e) {
      throw new InternalErrorException(e);
    }
  }

  /**
   * Error signals never request an acknowledgement, a signed acknowledgement, a synchronous reply
   * or duplicate elimination.
   */
  public boolean isAckNeeded()
  {
    return false;
  }

  public boolean isAckSignedNeeded()
  {
    return false;
  }

  public boolean isSyncReplyNeeded()
  {
    return false;
  }

  public boolean isDupEliminationNeeded()
  {
    return false;
  }

  /**
   * Valid exactly when the version check passes; error signals get no other check here.
   */
  public boolean validate(MessageContext mc)
  {
    if (!versionValidate(mc))
    {
      return false;
    }
    return true;
  }

  /**
   * Adds no filters, so the composed validator runs unchanged for error signals.
   */
  public void addValidator(ComposedObjectValidator logicalAndObjectValidator, MessageContext mc){}
}

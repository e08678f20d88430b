/*
 * Builds and reads ebMS3 MshAck receipt signals. init sets the message type, skips extension
 * elements through an empty override and adds the acknowledgement; on receipt,
 * setValuesToMessageContext writes a readable detail line and the Acknowledgment XML into the
 * inbound context. The flag methods request no acknowledgement, sync reply or username
 * authentication, non-repudiation follows whether the transaction wants signed acks, and
 * addValidator contributes consistency filters.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.MessageInfo;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.InternalErrorException;
import com.tibco.ax.ebms3.util.ComposedObjectValidator;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MSHACKMessage extends DefaultMessage
{
  public MSHACKMessage(EBMS3Message message)
  {
    super(message);
    isSignal = true;
  }

  public MSHACKMessage(MessageContext messageContext)
    throws EBMS3BuildException
  {
    super(messageContext);
    isSignal = true;
  }

  public MSHACKMessage(MessageContext messageContext, int messagingType)
    throws EBMS3BuildException
  {
    super(messageContext, messagingType);
    isSignal = true;
  }

  /**
   * Sets the message type before the extension and acknowledgement steps, with the acknowledgement
   * added last.
   */
  protected void init()
    throws EBMS3BuildException
  {
    String messageID = BCMimeMessage.getRFC2822MsgID();

    MessageInfo msgInfo = new MessageInfo();
    msgInfo.setMessageId(messageID);
    msgInfo.setTimestamp(EBMS3MessagesUtil.getCurentTime(new Date()));

    message.setMessageType("MshAck");

    setExtensionElement();

    setAcknowledgement();
  }

  /**
   * Left empty so acknowledgement signals carry no extension element.
   */
  protected void setExtensionElement()
    throws EBMS3BuildException
  {
  }

  /**
   * Serializes only the first Acknowledgment element in the ebMS3 core namespace into extra info,
   * decoded with the platform default charset. The detail text is the info description for its key
   * filled with the referenced message ID, followed by the message timestamp; the MessageInfo
   * comes from the user message when present, otherwise from the signal message.
   */
  public void setValuesToMessageContext(EBMS3InboundMsgInterface mc)
  {
    super.setValuesToMessageContext(mc);
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Document doc = getSoapAsDocument();

      NodeList nl = doc.getElementsByTagNameNS("http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", "Acknowledgment");

      XMLUtils.outputDOM(nl.item(0), baos, true);

      MessageInfo messageInfo = null;
      if(message.hasUserMessage()){
    	  messageInfo = message.getUserMessage().getMessageInfo();
      }else{
    	  messageInfo = message.getSignalMessage().getMessageInfo(); 
      }
      
      StringBuffer detailsBuffer = new StringBuffer(EBMS3Util.getInfoDescription("EBMS3-171653",new String[]{messageInfo.getRefToMessageId()}));
      detailsBuffer.append(" message time: "+messageInfo.getTimestamp());
      mc.setDetails(detailsBuffer.toString());
      mc.setExtraInfo(new String(baos.toByteArray()));
    }
    catch (ParserConfigurationException e) {
      // Parser and I/O failures are rethrown unchecked as InternalErrorException.
      throw new InternalErrorException(e);
    } catch (SAXException e) {
      throw new InternalErrorException(e);
    } catch (IOException e) {
      throw new InternalErrorException(e);
    }
  }

  public String getMessageType()
  {
    return "MshAck";
  }

  /**
   * Non-repudiation is required exactly when the current transaction context asks for signed
   * acknowledgements; that context must be an EBMS3TransactionContext.
   */
  public boolean isNRNeeded()
  {
    return ((EBMS3TransactionContext)this.m_MessageContext.getCurrentTransactionContext()).isAckSigned();
  }

  public boolean isUsernameAuthenNeeded()
  {
    return false;
  }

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

  /**
   * The duplicate elimination consistency filter is added unless inbound ack duplicate elimination
   * is waived for this context; the signature consistency filter is always added. Both filters
   * need an inbound context.
   */
  public void addValidator(ComposedObjectValidator logicalAndObjectValidator, MessageContext mc)
  {
    if (!EBMS3Util.sIsIBAckDupElimWaived(mc))
    {
      EBMS3MessageAnalyzer.SettingInconsistentValidator4DuplicateElimination settingInconsistentValidator4DuplicateElimination = new EBMS3MessageAnalyzer.SettingInconsistentValidator4DuplicateElimination((EBMS3InboundMsgInterface)mc);

      logicalAndObjectValidator.addFilter(settingInconsistentValidator4DuplicateElimination);
    }
    EBMS3MessageAnalyzer.SettingInconsistentValidator4Signature settingInconsistentValidator4Signature = new EBMS3MessageAnalyzer.SettingInconsistentValidator4Signature((EBMS3InboundMsgInterface)mc);

    logicalAndObjectValidator.addFilter(settingInconsistentValidator4Signature);
  }
}

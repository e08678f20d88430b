/*
 * Packages outbound CAQH CORE SOAP messages for a trading partner on top of the HTTP handler, and
 * processes the partner's synchronous SOAP reply. packageMsg builds a CAQH config from the channel
 * info, then packageOutboundMessage creates a CAQHOBSOAPMessage, picks a CORE2 processor from the
 * context's caqhMap, turns the business payload into a SOAP request or response stream, and
 * packages it. handleSyncResponse checks the HTTP status, rebuilds a SOAP message from the reply
 * body and headers, copies payload details into caqhMap, and audit-logs the outcome. All methods
 * share the inherited mMessageContext and mOBMimeMessage, and every failure path returns 64 while
 * success returns 8.
 */
package com.tibco.ax.fw.runtime.outbound.impl;

import com.tibco.ax.fw.caqh.mime.outbound.CAQHConfigHelper;
import com.tibco.ax.fw.caqh.mime.outbound.CAQHConfigInfo;
import com.tibco.ax.fw.caqh.soap.ICAQHSOAPRequestObject;
import com.tibco.ax.fw.caqh.soap.inbound.CORE2AbstractSOAPProcessor;
import com.tibco.ax.fw.caqh.soap.inbound.CORE2BatchResultsAckSubmitProcessor;
import com.tibco.ax.fw.caqh.soap.inbound.CORE2BatchResultsRetrieveRequestProcessor;
import com.tibco.ax.fw.caqh.soap.inbound.CORE2BatchSubmitAckRetrieveRequestProcessor;
import com.tibco.ax.fw.caqh.soap.inbound.CORE2BatchSubmitTransactionProcessor;
import com.tibco.ax.fw.caqh.soap.inbound.CORE2RealTimeSOAPProcessor;
import com.tibco.ax.fw.caqh.soap.inbound.ICAQHSOAPProcessor;
import com.tibco.ax.fw.caqh.soap.outbound.CAQHOBSOAPMessage;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.ediint.outbound.OBMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.EDIINTSession;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpConfigWrapper;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.util.bcediint.DebugAdvisoryUtil;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

public class OBCAQHSOAPHandler
  extends OBHTTPHandler
{
  public OBCAQHSOAPHandler(OBMSHService service)
  {
    super(service);
  }
  
  public int packageMsg(String execStateID, int prevHints, BCTrace trace)
    throws ServiceException
  {
    int status = 8;
    // A reply context that has already been packaged is returned at once with status 8, so its
    // message is not packaged a second time.
    if (((this.mMessageContext instanceof IBMsgReplyContext)) && 
      (((IBMsgReplyContext)this.mMessageContext).isPackaged()))
    {
      return status;
    }
    // Must be stored before getCAQHSettings, because getCAQHConfigHelper looks up the channel info
    // by mExecStateID.
    this.mExecStateID = execStateID;
    MessageContext mctx = this.mMessageContext;
    setupLogging(mctx);
    String taskName = "OBCAQHSOAPHandler.packageMsg: ";
    if (trace.isDebug()) {
      trace.debug(taskName + "entered...");
    }
    String tpname = this.mMessageContext.getToParticipantName();
    String desc = "Received request message for " + tpname + " from private process.";
    if (trace.isDebug()) {
      trace.debug(taskName + desc);
    }
    CAQHConfigInfo httpconfig = getCAQHSettings(trace);
    
    // No prebuilt SOAP message is passed, so the SOAP body is produced inside
    // packageOutboundMessage from the business payload.
    status = packageOutboundMessage(execStateID, prevHints, httpconfig, 
      null, tpname, trace);
    // Marking the context failed here lets later stages see the failure; packageMsg_cleanup still
    // runs for both outcomes.
    if (status == 64) {
      this.mMessageContext.setMsgFailed(true);
    }
    packageMsg_cleanup(taskName, status, null, trace);
    return status;
  }
  
  /**
   * Returns 8 on success and 64 on any failure. Once a message object exists, each failure path
   * calls cleanup on it before returning.
   */
  protected int packageOutboundMessage(String execStateID, int prevHints, CAQHConfigInfo config, Object soap_msg, String tpname, BCTrace trace)
  {
    int status = 8;
    String taskName = "OBCAQHSOAPHandler.packageOutboundMessage: ";
    if (trace.isDebug()) {
      trace.debug(taskName + "entered...");
    }
    try
    {
      // createOBMimeMessage is an overridable factory; the later casts to CAQHOBSOAPMessage
      // require any override to return that type.
      this.mOBMimeMessage = createOBMimeMessage(this.mService, this.mMessageContext, config, soap_msg);
      
      this.mOBMimeMessage.initMessage(this.mOBLogger, trace, null, this.mHTTPMsgType);
    }
    catch (Exception e)
    {
      String desc = "Error initializing CAQHOBSOAPMessage. " + e.getMessage();
      trace.error(desc);
      logError("699", "PACKAGE_MSG", desc, trace);
      resetTrace(trace, taskName, true);
      // Cleanup runs only when a message object is held, since creation itself may be what threw.
      if (this.mOBMimeMessage != null) {
        this.mOBMimeMessage.cleanup();
      }
      return 64;
    }
    Map<String, String> caqhMap = this.mMessageContext.getCaqhMap();
    // Only the exact value "RealTime" selects the real-time processor; any other value, null
    // included, takes the batch route keyed by CORESOAPBodyElement.
    String processMode = caqhMap.get("ProcessingMode");
    
    BufferedFileInputStream bfis = null;
    CORE2AbstractSOAPProcessor processor = null;
    
    // The raw business payload is read before the generated SOAP stream replaces it further down.
    Object content = this.mMessageContext.getBusinessMsg().getMessage().getMessage();
    if ("RealTime".equals(processMode)) {
      processor = new CORE2RealTimeSOAPProcessor(this.mMessageContext);
    } else {
      // A body element that matches none of the four names leaves processor null; the call below
      // then fails inside its try and the method returns 64.
      String elementName = caqhMap.get("CORESOAPBodyElement");
      if (elementName.equals("COREEnvelopeBatchResultsAckSubmission")) {
        processor = new CORE2BatchResultsAckSubmitProcessor(this.mMessageContext);
      } else if (elementName.equals("COREEnvelopeBatchResultsRetrievalRequest")) {
        processor = new CORE2BatchResultsRetrieveRequestProcessor(this.mMessageContext);
      } else if (elementName.equals("COREEnvelopeBatchSubmissionAckRetrievalRequest")) {
        processor = new CORE2BatchSubmitAckRetrieveRequestProcessor(this.mMessageContext);
      } else if (elementName.equals("COREEnvelopeBatchSubmission")) {
        processor = new CORE2BatchSubmitTransactionProcessor(this.mMessageContext);
      }
    }
    // mIsSyncResponse decides whether the payload is built into an outgoing request or into a
    // response to a partner's request.
    if (!this.mIsSyncResponse) {
      try
      {
        bfis = processor.createSOAPRequest(content);
      }
      catch (Exception e)
      {
        String desc = "Error creating CAQH-SOAP request. " + e.getMessage();
        trace.error(desc);
        logError("699", "PACKAGE_MSG", desc, trace);
        resetTrace(trace, taskName, true);
        this.mOBMimeMessage.cleanup();
        return 64;
      }
    } else {
      try
      {
        bfis = processor.createResponse(content);
      }
      catch (Exception e)
      {
        String desc = "Error creating CAQH-SOAP response. " + e.getMessage();
        trace.error(desc);
        logError("699", "PACKAGE_MSG", desc, trace);
        resetTrace(trace, taskName, true);
        this.mOBMimeMessage.cleanup();
        return 64;
      }
    }
    // The generated SOAP stream replaces the business payload, and the message's content type is
    // then copied into the config used for transport.
    this.mMessageContext.getBusinessMsg().getMessage().setMessage(bfis);
    String cType = this.mMessageContext.getBusinessMsg().getMessage().getContentType();
    
    config.setContentType(cType);
    
    String tpName = this.mMessageContext.getToParticipantName();
    
    try
    {
      ((CAQHOBSOAPMessage)this.mOBMimeMessage).packageMessageToSOAPData(bfis, this.mIsSyncResponse);
    }
    catch (EDIINTException ex)
    {
      String desc = "Error packaging CAQH-SOAP message. " + ex.getMessage();
      trace.error(desc);
      logException(ex, trace);
      resetTrace(trace, taskName, true);
      this.mOBMimeMessage.cleanup();
      return 64;
    }
    catch (Exception e)
    {
      String desc = "Unexpected error processing CAQH-SOAP message. " + e.getMessage();
      trace.error(desc);
      logError("699", "PACKAGE_MSG", desc, trace);
      resetTrace(trace, taskName, true);
      this.mOBMimeMessage.cleanup();
      return 64;
    }
    finally
    {
      // Temporary files are cleaned up whether packaging succeeded or one of the catch blocks
      // returned 64.
      cleanupFiles((OBMessageContext)this.mMessageContext, trace);
    }
    // A request updates the context for sending; a sync response instead puts the packaged message
    // straight into the business message.
    if (!this.mIsSyncResponse) {
      updateMessageContext(config, tpName, trace);
    } else {
      this.mMessageContext.getBusinessMsg().getMessage().setMessage(this.mOBMimeMessage.getPackagedMessage());
    }
    // The content type read earlier is written back after the payload swap.
    this.mMessageContext.getBusinessMsg().getMessage().setContentType(cType);
    logResults(trace, tpName, "CAQH SOAP", this.mOBMimeMessage.getPackagedMessage());
    
    // A file-backed packaged message is rewound so the next reader starts at its beginning; a
    // failed reset is ignored.
    Object o = this.mOBMimeMessage.getPackagedMessage();
    if ((o instanceof BufferedFileInputStream)) {
      try
      {
        ((BufferedFileInputStream)o).reset();
      }
      catch (IOException e) {}
    }
    return status;
  }
  
  /**
   * Logs the packaging result with the pending status under PACKAGE_MSG and returns the same text
   * for debug output.
   */
  public String logResults(BCTrace trace, String tpName, String msgType, Object obmsg)
  {
    BusinessMessage bmsg = this.mMessageContext.getBusinessMsg();
    String logMsg1 = msgType + " message packaged for " + tpName + ". ";
    String logMsg2 = createMsgActionString(bmsg, true);
    
    String statusMsg = logMsg1 + logMsg2;
    String logStatus = this.mLoggerPendingStatus;
    logMessage(logStatus, "PACKAGE_MSG", statusMsg, obmsg, trace);
    String debugMsg = msgType + " message packaged for " + tpName + ". " + logMsg2;
    
    return debugMsg;
  }
  
  /**
   * Returns 64 when parsing the reply throws, when the partner's CORE envelope reports an error,
   * or when a pull request comes back with a payload length of zero or less. Otherwise it returns
   * the status from syncReceiptAuditLog.
   */
  public int handleSyncResponse(String execStateID, int prevHints, BCTrace trace)
    throws ServiceException
  {
    int status = 8;
    String taskName = "OBCAQHSOAPHandler:handleSyncResponse: ";
    if (trace.isDebug()) {
      trace.debug(taskName + "entered...");
    }
    SyncReply reply = this.mService.getSyncReply();
    
    String tpname = this.mMessageContext.getToParticipantName();
    BusinessMessage bmsg = this.mMessageContext.getBusinessMsg();
    
    boolean httpReplyError = false;
    
    Map<String, String> caqhMap = this.mMessageContext.getCaqhMap();
    
    // checkHTTPReply logs its own error and returns 64 for a null reply or for a status code
    // outside its accepted list.
    int httpStatus = checkHTTPReply(trace, reply, tpname);
    if (httpStatus != 8)
    {
      httpReplyError = true;
      if (!(this.mMessageContext instanceof IBMsgReplyContext)) {
        cleanupFiles(
          (OBMessageContext)this.mMessageContext, trace);
      }
    }
    cleanupFiles((OBMessageContext)this.mMessageContext, trace);
    Object replymsg = null;
    
    boolean respProcessError = false;
    // A null reply, null reply data, or data that cannot be extracted all skip SOAP parsing and
    // record PayloadType as CoreEnvelopeError.
    if (reply == null)
    {
      respProcessError = true;
    }
    else
    {
      MessageData mdata = reply.getReplyMsg();
      if (mdata == null)
      {
        respProcessError = true;
      }
      else
      {
        replymsg = MessageContextUtil.sExtractDataFromMessageData(mdata, false, 
          trace);
        if (replymsg == null) {
          respProcessError = true;
        }
      }
    }
    ICAQHSOAPRequestObject request = null;
    String respProcessDesc = null;
    if (!respProcessError)
    {
      InputStream is = null;
      // Reply data may arrive as a stream or as a byte array; any other type leaves the stream
      // null.
      if ((replymsg instanceof InputStream)) {
        is = (InputStream)replymsg;
      } else if ((replymsg instanceof byte[])) {
        is = new ByteArrayInputStream((byte[])replymsg);
      }
      Hashtable hdrs = reply.getHeadersMap();
      
      // The reply's HTTP headers are copied into SAAJ MimeHeaders so the SOAP message is built
      // with the partner's transport headers.
      MimeHeaders mm = new MimeHeaders();
      Iterator hdrsIter = hdrs.entrySet().iterator();
      while (hdrsIter.hasNext())
      {
        Map.Entry kv = (Map.Entry)hdrsIter.next();
        mm.addHeader((String)kv.getKey(), (String)kv.getValue());
      }
      javax.mail.Session mysess = EDIINTSession.getInstance(
        null, null);
      MimeMessage mm2 = null;
      ICAQHSOAPProcessor processor = null;
      // parseResponse receives "pull_request" when the context is a CAQH pull request, otherwise
      // "request_message".
      String msgType = "request_message";
      if (this.mMessageContext.isCAQHPullRequest()) {
        msgType = "pull_request";
      }
      try
      {
        SOAPMessage soap = CORE2AbstractSOAPProcessor.createSOAPMessage(mm, is);
        
        processor = CORE2AbstractSOAPProcessor.parseResponse(soap, this.mMessageContext, msgType);
        
        String eCode = processor.getRequestObject().getErrorCode();
        Long payloadLen = processor.getRequestObject().getPayloadLength();
        // Payload details are stored before the error checks, so they stay in caqhMap even when
        // the method returns 64. A missing length is stored as "0".
        caqhMap.put("PayloadID", processor.getRequestObject().getPayloadID());
        caqhMap.put("PayloadType", processor.getRequestObject().getPayloadType());
        caqhMap.put("PayloadLength", payloadLen != null ? payloadLen.toString() : "0");
        // Anything other than the exact code "Success" counts as an error. For example, a null
        // error code sends the reply down this branch even when isError is false.
        if ((processor.getRequestObject().isError()) || (!"Success".equals(eCode)))
        {
          respProcessDesc = "";
          if (processor.getRequestObject().getMessageType().equals("pull_request"))
          {
            respProcessDesc = " Pull Request with ";
            respProcessDesc = respProcessDesc + 
              " PayloadID : " + processor.getRequestObject().getPayloadID() + " have errors.";
          }
          respProcessDesc = respProcessDesc + eCode + " ErrorMessage: " + processor.getRequestObject().getErrorMessage();
          
          respProcessError = true;
          
          OBMessageContext mctx = (OBMessageContext)this.mMessageContext;
          // The reply's status is overwritten with 500 and the partner's error text, so later
          // readers of the reply see the failure.
          reply.setStatusCode("500");
          reply.setStatusMsg(processor.getRequestObject().getErrorMessage());
          respProcessDesc = 
            "Error occurred while processing CAQH SOAP response from trading partner. " + 
            respProcessDesc;
          String ecode = "610";
          
          trace.error(respProcessDesc);
          String logStatus = this.mLoggerErrorStatus;
          syncReceiptAuditLog(replymsg, respProcessDesc, logStatus, trace);
          String errcode = ecode;
          String estatus = this.mLoggerSecurityErrorStatus;
          DebugAdvisoryUtil.sSendMDNErrorAdvisory(mctx, errcode, logStatus, 
            respProcessDesc, this.mService.getSmartRouteInformation(null, trace), 
            trace);
          resetTrace(trace, taskName, true);
          this.mMessageContext.setMsgFailed(true);
          cleanupReferences();
          return 64;
        }
        // Only a non-null length of zero or less is rejected here, with code 611. A pull request
        // with no length at all continues on the success path.
        if ((processor.getRequestObject().getMessageType().equals("pull_request")) && 
          (payloadLen != null) && (payloadLen.longValue() <= 0L)) {
          respProcessDesc = " Pull Request with ";
          respProcessDesc = respProcessDesc + 
            " PayloadID : " + processor.getRequestObject().getPayloadID() + " has no payload.";
          respProcessDesc = respProcessDesc + eCode + " Message from Partner: " + processor.getRequestObject().getErrorMessage();
          respProcessError = true;
          
          reply.setStatusCode("500");
          respProcessDesc = 
            "Pull Request for CAQH SOAP response from trading partner has no payload. " + respProcessDesc;
          
          String ecode = "611";
          
          trace.error(respProcessDesc);
          
          // Inbound reply contexts are logged as completed, and all others as pending.
          String logStatus = null;
          if ((this.mMessageContext instanceof IBMsgReplyContext)) {
            logStatus = this.mLoggerCompletedStatus;
          } else {
            logStatus = this.mLoggerPendingStatus;
          }
          syncReceiptAuditLog(replymsg, respProcessDesc, logStatus, trace);
          resetTrace(trace, taskName, true);
          this.mMessageContext.setMsgFailed(true);
          cleanupReferences();
          return 64;
        }
      }
      catch (Exception e)
      {
        respProcessDesc = 
          "Error occurred while processing CAQH SOAP response from trading partner. " + respProcessDesc;
        
        String ecode = "607";
        
        trace.error(respProcessDesc);
        logMDNError(ecode, "RESPONSE_FROM_TP", respProcessDesc, trace);
        
        resetTrace(trace, taskName, true);
        this.mMessageContext.setMsgFailed(true);
        cleanupReferences();
        // After a parse exception, PayloadType is forced to CoreEnvelopeError, replacing any value
        // stored above.
        caqhMap.put("PayloadType", "CoreEnvelopeError");
        return 64;
      }
      // On success, the business message becomes the content extracted from the response, so later
      // stages see the payload rather than the SOAP envelope.
      if (null != processor)
      {
        // The description is non-empty only for pull requests; for other messages it stays empty.
        respProcessDesc = "";
        if (processor.getRequestObject().getMessageType().equals("pull_request"))
        {
          respProcessDesc = " Pull Request with ";
          respProcessDesc = respProcessDesc + " PayloadID : " + processor.getRequestObject().getPayloadID() + " received successfully.";
        }
        this.mMessageContext.getBusinessMsg().setMessage(new MessageData(
          processor.getRequestObject().getContent()));
      }
    }
    else
    {
      caqhMap.put("PayloadType", "CoreEnvelopeError");
    }
    String logStatus = null;
    if ((this.mMessageContext instanceof IBMsgReplyContext)) {
      logStatus = this.mLoggerCompletedStatus;
    } else {
      logStatus = this.mLoggerPendingStatus;
    }
    status = syncReceiptAuditLog(replymsg, respProcessDesc, logStatus, 
      trace);
    cleanupReferences();
    return status;
  }
  
  /**
   * Writes one RESPONSE_FROM_TP audit entry with the given status, prefixed with the partner name,
   * and always returns 8.
   */
  public int syncReceiptAuditLog(Object mdnmsg, String plainTextReceipt, String status, BCTrace trace)
  {
    int hint = 8;
    String taskName = "OBCAQHSOAPHandler:processSyncReceipt: ";
    if (trace.isDebug()) {
      trace.debug(taskName + "entered...");
    }
    String tpName = this.mMessageContext.getToParticipantName();
    
    HashMap errorInfo = null;
    
    StringBuffer descBuf = new StringBuffer(
      "Received synchronous response from Trading Partner ").append(tpName).append(":\r\n");
    descBuf.append(plainTextReceipt);
    
    logMessage(status, "RESPONSE_FROM_TP", descBuf.toString(), mdnmsg, trace);
    if (trace.isDebug()) {
      trace.debug(taskName + descBuf.toString());
    }
    if (errorInfo != null) {
      resetTrace(trace, taskName, true);
    } else {
      resetTrace(trace, taskName, false);
    }
    return hint;
  }
  

  /**
   * Builds a fresh CAQHConfigInfo on each call, filled from the channel info for the current
   * mExecStateID.
   */
  protected CAQHConfigInfo getCAQHSettings(BCTrace trace)
  {
    CAQHConfigInfo naesbconfig = new CAQHConfigInfo();
    
    CAQHConfigHelper chelper = getCAQHConfigHelper(trace);
    chelper.initCAQHConfigSettings(naesbconfig);
    
    return naesbconfig;
  }
  
  protected CAQHConfigHelper getCAQHConfigHelper(BCTrace trace)
  {
    IChannelInfo trInfo = this.mService.retrieveChannelInfo(this.mExecStateID, 
      trace);
    
    return new CAQHConfigHelper(this.mMessageContext, trInfo);
  }
  
  protected OBMimeMessage createOBMimeMessage(OBMSHService service, MessageContext mcontext, CAQHConfigInfo config, Object msg)
    throws Exception
  {
    return new CAQHOBSOAPMessage(mcontext, config, msg);
  }
  
  public TransportConfigWrapper fetchTransportConfigWrapper(String execStateID, BCTrace trace)
  {
    // The wrapper returned by the superclass is cast to HttpConfigWrapper, so this handler relies
    // on an HTTP-backed transport config.
    TransportConfigWrapper wrapper = super.fetchTransportConfigWrapper(
      execStateID, trace);
    // the partner's reply without its HTTP headers, as handleSyncResponse parses it with them apart
    ((HttpConfigWrapper) wrapper).setParseMsg(true);

    return wrapper;
  }
  
  /**
   * This is valid only after packageOutboundMessage has created mOBMimeMessage as a
   * CAQHOBSOAPMessage.
   */
  public Map getMimeHeaders()
  {
    Map<String, String> map = ((CAQHOBSOAPMessage) this.mOBMimeMessage).getMimeHeaders();
    return map;
  }
  
  /**
   * Only the codes 200, 201, 202, 204, 205 and 206 are accepted. For example, "203" or "404"
   * produces the error description and 64.
   */
  public int checkHTTPReply(BCTrace trace, SyncReply reply, String tpname)
  {
    int status = 8;
    if (reply == null)
    {
      String errMsg = "Internal system error occurred while sending message to " + 
        tpname + ".";
      logError("699", "SEND_TO_TP", errMsg, trace);
      if (trace.isDebug()) {
        trace.debug(errMsg);
      }
      return 64;
    }
    String statusCode = reply.getStatusCode();
    String desc;
    if ((statusCode.equals("200")) || (statusCode.equals("201")) || 
      (statusCode.equals("202")) || (statusCode.equals("204")) || 
      (statusCode.equals("205")) || (statusCode.equals("206")))
    {
      desc = "Message sent to " + tpname + " successfully.";
    }
    else
    {
      desc = "Error sending message to " + tpname + ".";
      String errMsg = reply.getStatusMsg();
      if ((errMsg != null) && (errMsg.length() >= 0)) {
        desc = desc + " " + errMsg;
      }
      status = 64;
    }
    if (trace.isDebug()) {
      trace.debug(desc);
    }
    return status;
  }
}

/*
 * Answers an outbound message on a daemon transport with an immediate 200 OK sync reply whose
 * message is an IFile built from the business payload. The file is created from the triggering
 * BcEvent's params and the payload bytes, and the reply is stored on the OBMessageContext.
 * handleSyncResponse and fetchTransportConfigWrapper do nothing beyond returning 8 and null.
 */
package com.tibco.ax.fw.runtime.outbound.impl;

import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.daemons.ResourceFactory;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.util.BCTrace;

public class OBDaemonHandler
  implements OBMSH, RuntimeConstants
{
  protected OBMSHService mService;
  protected MessageContext mMessageContext;
  protected IParticipant mFromPartner;
  protected IParticipant mToPartner;
  
  public OBDaemonHandler(OBMSHService service)
  {
    this.mService = service;
    // The message context is captured once at construction and reused by subclasses.
    this.mMessageContext = this.mService.getMessageContext();
  }
  
  public int packageMsg(String execStateID, int prevHints, BCTrace trace)
    throws ServiceException
  {
    SyncReply sr = this.mService.createDefaultSyncReply("200", "OK");
    
    MessageData msg = this.mService.getMessageContext().getBusinessMsg().getMessage();
    Object o = msg.getMessage();
    BcEvent evt = (BcEvent) this.mService.getMessageContext().getCurrentTransactionContext().getOrigMsgObject();
    IFile file = null;
    long len = 0L;
    Object payload = null;
    try
    {
      // A reference message marks the reply as streamed and takes its length from the sync reply
      // info. A String or byte[] payload then overrides that length with its byte count, so
      // "héllo" gives 6, because é is two bytes in UTF-8.
      if (msg.isMsgAReference())
      {
        sr.setWillStream(true);
        len = this.mService.getSyncReplyInfo().getSize();
      }
      if ((o instanceof String))
      {
        payload = ((String)o).getBytes("UTF-8");
        len = ((byte[])payload).length;
      }
      else if ((o instanceof byte[]))
      {
        payload = o;
        len = ((byte[])o).length;
      }
      // The event's params, cast to String, are the first argument to createFile; payload stays
      // null for message types other than String or byte[].
      file = ResourceFactory.createFile(((String)evt.getParams()), len, 
        null, ResourceFactory.getDefaultAttr(), 
        payload);
      MessageData msgdata = new MessageData();
      msgdata.setMessage(file);
      
      sr.setReplyMsg(msgdata);
      ((OBMessageContext)this.mService.getMessageContext()).setSyncReply(sr);
    }
    catch (Exception e)
    {
      // Any failure, including a failed cast of the event or its params, is rethrown as a
      // ServiceException that keeps the cause.
      throw new ServiceException(e.getMessage(), e);
    }
    return 8;
  }
  
  public int handleSyncResponse(String execStateID, int prevHints, BCTrace trace)
    throws ServiceException
  {
    return 8;
  }
  
  public TransportConfigWrapper fetchTransportConfigWrapper(String execStateID, BCTrace trace)
  {
    return null;
  }
}

/*
 * Declares only getters for a serializable request object. They cover the sender and receiver IDs,
 * credentials, processing mode, payload metadata, error state, CORE rule version, time stamp and
 * message type, plus the payload body as a BufferedFileInputStream.
 */
package com.tibco.ax.fw.caqh;

import com.tibco.ax.fw.util.BufferedFileInputStream;

import java.io.Serializable;

public interface ICAQHRequestObject
      extends Serializable
{
   public String getSenderID();
   
   public String getUserName();
   
   public String getPassword();
   
   public String getReceiverID();
   
   public String getProcessingMode();
   
   public String getPayloadID();
   
   public String getPayloadType();
   
   public String getCheckSum();
   
   public String getErrorCode();
      
   public boolean isError();
   
   public String getErrorMessage();
   
   public String getCORERuleVersion();
      
   public Long getPayloadLength();
   
   public String getTimeStamp();
   
   public BufferedFileInputStream getContent();
   
   public String getMessageType();

}

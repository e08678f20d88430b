/*
 * One request on the Web Engine public service. It exposes the body stream, headers, client
 * certificates, authentication state, and protocol and URI details, along with several sendReply
 * forms. It is also the IResponder that recovery check-in receives. Callers can attach tagged
 * objects, a connection notifier, a blocking timeout and an application id to it.
 */
package com.tibco.ax.fw.webengine.app;

import com.tibco.ax.fw.runtime.auth.IAuthenticator;
import com.tibco.ax.fw.runtime.transport.recovery.http.IResponder;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * Represents a request on the Web Engine Public Service.
 * 
 */
public interface IWebRequest extends IResponder {
  public InputStream getInputStream() throws IOException;

  public X509Certificate[] getClientCerts();

  public IAuthenticator getAuthenticator();

  /**
   * WebListener iterates this map as String keys to String values, and reads the RecoveryID and
   * Bounce-Listener entries from it.
   */
  public Map getHeaders();

  public void sendReply(int status) throws IOException;

  public void sendReply(int status, String msg) throws IOException;

  /**
   * Each overload adds one more piece to the reply: status, then message, then headers, and
   * finally a body given as a String or a stream together with its content type.
   */
  public void sendReply(int status, String msg, Map<String, String> headers) throws IOException;

  public void sendReply(int status, String msg, Map<String, String> headers, String content,
      String contentType) throws IOException;

  public void sendReply(int status, String msg, Map<String, String> headers, InputStream content,
      String contentType) throws IOException;

  public boolean isSecure();

  public boolean isClientAuth();

  public boolean isDeferredAuth();

  public String getProtocolAsString();

  public String getProtocolVersionAsString();

  public String getMethod();

  public String getFullUri();

  /**
   * WebListener.getRecoveryReq passes this, not the full URI, as the file spec for recovery
   * check-in.
   */
  public String getAppUri();

  public long getContentLength();

  /**
   * WebListener.getHeader calls ackHeaders only when this returns true.
   */
  public boolean needAckHeaders();

  public void ackHeaders() throws IOException;

  public void failHeaders(int httpStat, String reason) throws IOException;

  public void setObject(Object obj, int tag);

  public Object getObject(int tag);

//      OUTPUT: return the stream id
  public String getStreamId();

//      INPUT: idOfCurrentApplication
//      DESCRIPTION: populate the idOfCurrentApplication
  public void setApplicationId(String idOfCurrentApplication);

  public void setApplicationId(String idOfCurrentApplication, Object inWhatContext);

  public String getApplicationId();

//      OUTPUT: return true in case it is compressed; otherwise, return false
//      DESCRIPTION: decide if the data received is compressed
  public boolean isCompressed();

  public double getCompressionRatio();

  public String getRemoteAddress();

  public int getRemotePort();

  public void activateNotifier(IConnectionNotifier notifier) throws WebEngineException;

  public void deactivateNotifier() throws WebEngineException;

  public boolean hasNotifier();

  public void setBlockingTimeout(int timeout);

  public int getBlockingTimeout();

  public void setCloseConnection(boolean forceClose);

  public boolean isCloseConnection();

  public String getCharacterEncoding();

  public String getContentType();

  public String getCipherSuite();

  public int getSymmetricCipherKeySize();

  public String getContentEncoding();

  public String getTransferEncoding();

  public String getQueryString();

  public String getSessionId();
}

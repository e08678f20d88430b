/*
 * Contract for processing the WS-Security header of a DOM SOAP document for one actor, using
 * either one crypto or separate decryption and signature-verification cryptos.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

import java.util.Vector;

import javax.security.auth.callback.CallbackHandler;

import org.w3c.dom.Document;

public interface IBCWSSSecurityEngine {
  public Vector processSecurityHeader(Document doc,String actor,CallbackHandler handler,IBCWSSCrypto crypto) throws BCWsException;

  public Vector processSecurityHeader(Document doc, String actor,
      CallbackHandler handler, IBCWSSCrypto decCrypto,IBCWSSCrypto sigVerCrypto) throws BCWsException;
}

/*
 * Message-envelope choices MIME, SOAP_WSDL and NONE, with ids resolved from the schema by iniz;
 * MIME is the default.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public class BCCAQHMessageEnvelopeConstants extends BCEnumeration {
  public static final BCCAQHMessageEnvelopeConstants MIME = new BCCAQHMessageEnvelopeConstants(); 
  public static final BCCAQHMessageEnvelopeConstants SOAP_WSDL = new BCCAQHMessageEnvelopeConstants();
  public static final BCCAQHMessageEnvelopeConstants NONE = new BCCAQHMessageEnvelopeConstants();
  

  public static String getDefaultAsString() {
    return MIME.toString();
  }
  /**
   * NONE is left out, so the offered packaging list has two entries even though fromString still
   * accepts NONE.
   */
  public static String[] getListOfPackaging() {
    return new String[] { 
      MIME.toString(), 
      SOAP_WSDL.toString()};
  }

  /**
   * Case-insensitive lookup that returns null when nothing matches; iniz must have run so that the
   * ids are non-null.
   */
  public static BCCAQHMessageEnvelopeConstants fromString(String s) {
    if (cmp(MIME,s)) return(MIME);
    else if (cmp(SOAP_WSDL ,s)) return(SOAP_WSDL);
    else if (cmp(NONE ,s)) return(NONE);
    else return(null);
  }

  private static final String STYPE = "CAQHMessageEnvelopeType";

  private BCCAQHMessageEnvelopeConstants() {
  }

  public static void iniz(IConfigSchema xsd) {
    NONE.set(xsd,STYPE,"CID_NONE");
    MIME.set(xsd,STYPE,"CID_MIME");
    SOAP_WSDL.set(xsd,STYPE,"CID_SOAP_WSDL");
  }

}

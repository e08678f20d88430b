package com.tibco.ax.fw.runtime.bcws.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This interface defines an XMLStreamWrapper providing extended methods like 
 * getBCWSStreamHeader(), ect. 
 */
public interface IBCWSXMLStreamWrapper {

  /**
   * @return the QNames recorded for the SOAP header and body
   */
  public HashMap<String, List<QName>> getSequencedQName();
  
  /**
   * This method writes out SOAP Header stream and parses BCSOAPHeaderInfo.
   */
  public void parseSOAPHeader() throws XMLStreamException;

  /**
   * This method jumps to the element of interest
   */
  public QName getFirstSOAPBodyChildElement() throws XMLStreamException;

  /**
   * This method indicates if we have more content element to fetch
   * 
   * @return true - has more content element; false - no content element
   */
  public boolean hasMoreContentElement();

  /**
   * Point to the first content element
   * @throws XMLStreamException
   */
  public void pointToFirstContentElement() throws XMLStreamException;

  /**
   * Called to force the XMLStream to point to the next content element
   */
  public void pointToNextContentElement() throws XMLStreamException;
  
  /**
   * Returns the stream of the message without the body content
   * 
   * @throws IOException
   */
  public String getBCWSStreamBodyNoContent() throws IOException;

  /**
   * This method returns the BCWS stream of the SOAP header
   * @throws IOException
   */
  public String getBCWSStreamHeader() throws IOException;
  
  /**
   * @return QName of target BE
   */
  public QName getQName();
  
  /**
   * @return the transactionID
   */
  public String getTransactionID();
  
  /**
   * @return the partnerName
   */
  public String getPartnerName();
  
  /**
   * @return the partnerDomain
   */
  public String getPartnerDomain();
  
  /**
   * @return the partnerID
   */
  public String getPartnerID();
  
  /**
   * @return the transaction created time
   */
  public String getCreated();
  
  /**
   * Copies the text of the current character event into the target array
   *
   * @return the number of characters copied
   */
  public int getTextCharacters(int sourceStart, char[] target, int targetStart,
      int length) throws XMLStreamException;
  
  /**
   * Length of the text of the current CHARACTERS, SPACE, CDATA, COMMENT or ENTITY_REFERENCE event.
   * On other event types a StAX reader throws IllegalStateException.
   */
  public int getTextLength();

  /**
   * Index of the first character of the current text in the reader's character array. Together
   * with getTextLength it bounds the valid range, and the array may be reused on the next event.
   */
  public int getTextStart();
  
  /**
   * @return the underlying input reader.
   */
  public XMLStreamReader getReader();
}

/*
 * Wraps a StAX reader over a SOAP message so it can copy the BCSOAPHeaderInfo header block into an
 * in-memory XML document and move the reader to a named body child element. parseSOAPHeader walks
 * the header and echoes the BCSOAPHeaderInfo subtree through mStrWriter into mOut, picking out
 * partner and transaction values on the way. getBCWSStreamHeader then ends that document, caches
 * its text and swaps in a fresh buffer and writer. getFirstSOAPBodyChildElement advances to the
 * element whose local name was given to the constructor and starts a new document on the writer.
 * Both walks share the start and stop flags and record the QNames they meet per section in
 * mSequencedName, while every other reader method forwards to the one wrapped reader, so all calls
 * share one cursor.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.soap.stax.BCSOAPStreamFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class is a wrapper of XMLStreamReader. It parses the BCSOAPHeaderInfo
 * of the SOAP header and writes it to an internal stream, e.g. <Header>
 * <BCSOAPHeaderInfo/> <Header> <Body> <BCWSS:xxx><content>
 * <BCWSS:xxx></BCWSS:xxx><content> </BCWSS:xxx> <Body>
 */
public class BCWSXMLStreamWrapper implements IBCWSXMLStreamWrapper, IBCWSConstants,
        Cloneable {
  /**
   * Single cursor shared by the parsing methods and all forwarding methods; advancing it through
   * either changes what the other sees next.
   */
  protected XMLStreamReader mReader;

  /**
   * Local name, without namespace, that getFirstSOAPBodyChildElement stops at; it is compared with
   * equals, so a null value never matches and the walk runs to the end of the stream.
   */
  protected String mStartElementName = null;

  /**
   * Buffer receiving the header copy; getBCWSStreamHeader replaces it with a new one after taking
   * its text.
   */
  protected ByteArrayOutputStream mOut;

  /**
   * Writer built on mOut, so it must be recreated together with mOut, as getBCWSStreamHeader does,
   * or it keeps writing into the old buffer.
   */
  protected XMLStreamWriter mStrWriter;

  /**
   * Set to 1 when the header copy or the body target begins; parseSOAPHeader opens a header
   * document only while this is -1, which holds on a new wrapper.
   */
  protected int start = -1;

  /**
   * Set to 1 once the first BCSOAPHeaderInfo closes or a second one opens; from then on no more
   * start elements or text are copied.
   */
  protected int stop = -1;

  protected boolean process = true;

  /**
   * Name of the BCSOAPHeaderInfo element that opened the copy, as the reader reports it; null
   * until parseSOAPHeader finds one.
   */
  protected QName mQName = null;

  /**
   * Keyed by SOAP_HEADER or SOAP_BODY; each list gets one QName per matched element, carrying its
   * namespace URI, local name and prefix.
   */
  protected HashMap<String, List<QName>> mSequencedName;

  // Keys of mSequencedName for the elements found inside <Header> and <Body>.
  // Note that this class doesn't add these tags when writing out stream
  public static final String SOAP_HEADER = "Header";
  public static final String SOAP_BODY = "Body";
  
  /**
   * Text of the header's transactionID, partnerName, Domain, ID and Created elements, filled by
   * parseSOAPHeader; each field is overwritten by every text event inside its element, so it holds
   * the last chunk reported.
   */
  protected String mTxnID;
  protected String mPartnerName;
  protected String mPartnerDomain;
  protected String mPartnerID;
  protected String mCreated;
  /**
   * Header text cached by the first getBCWSStreamHeader call; once non-null, later calls return it
   * unchanged.
   */
  protected String mWSBody;

  // Prevent default no arg constructor to be used
  private BCWSXMLStreamWrapper() {

  }

  /**
   * @param rdr
   *          - initialized XMLStreamReader
   * @param startElement
   *          - local name of the body element to jump to
   */
  public BCWSXMLStreamWrapper(XMLStreamReader rdr, String startElement) {
    mReader = rdr;
    mStartElementName = startElement;
    mOut = new ByteArrayOutputStream();
    mSequencedName = new HashMap<String, List<QName>>();
    // The writer comes from the shared factory and writes into mOut, so nothing reaches a string
    // until getBCWSStreamHeader flushes it.
    mStrWriter= BCSOAPStreamFactory.getInstance().getStreamWriter(mOut);
  }

  public HashMap<String, List<QName>> getSequencedQName() {
    return mSequencedName;
  }

  /*
   * Jumps to the element of interest
   */
  public QName getFirstSOAPBodyChildElement() throws XMLStreamException {
    // Tracks the last start element seen; if nothing matches, that last name is returned instead
    // of the target, or null when the stream had no start element.
    QName name = null;

    // reset
    start = -1;
    stop = -1;

    // The current event is examined before next() is called, so a reader already on the target
    // element, for example after an earlier successful call, matches at once without moving.
    while (mReader.hasNext()) {
      int eventType = mReader.getEventType();

      switch (eventType) {
      case XMLStreamConstants.START_ELEMENT:
        // Only the local name is compared, so a target of order matches both ns1:order and
        // ns2:order; the first one reached wins.
        if (mReader.getLocalName().equals(mStartElementName)) {
          start = 1;
          name = mReader.getName();
          List<QName> list = mSequencedName.get(SOAP_BODY);
          if (list == null) {
            list = new ArrayList<QName>();
            mSequencedName.put(SOAP_BODY, list);
          }
          list.add(new QName(this.mReader.getNamespaceURI(), this.mReader.getLocalName(), this.mReader.getPrefix()));
          try {
            if (start == 1) {
              // A new document is begun on the writer and the element's prefix is bound, but the
              // element itself is not written here.
              mStrWriter.writeStartDocument("1.0");
              mStrWriter.setPrefix(mReader.getPrefix(), mReader
                    .getNamespaceURI());
            }
          } catch (XMLStreamException e) {
            // Writer failures are printed and swallowed, so the method still returns the matched
            // name.
            e.printStackTrace();
          }
        } else {
          name = mReader.getName();
        }
        break;
      }

      /*
       * if start > 0 then the element of interest is reached, stop parsing
       */
      if (start == 1)
        break;

      // Reached only when this event did not match; the break above leaves the reader on the
      // matched start element for the caller.
      eventType = mReader.next();
    } // end of while loop

    return name;
  }

  /*
   * This method writes out SOAP Header stream and parses BCSOAPHeaderInfo.
   * Parsing stops at the end of <Header>.
   */
  public void parseSOAPHeader() throws XMLStreamException {

    // The Header flags are local, so each call stops only after it has itself seen both the
    // opening and the closing Header tag.
    int startHeader = -1;
    int stopHeader = -1;
    String localName = null;

    while (mReader.hasNext()) {

      int eventType = mReader.getEventType();

      switch (eventType) {
      case XMLStreamConstants.START_ELEMENT:
        // Any element with local name Header counts, whatever its namespace.
        if (mReader.getLocalName().equals(SOAP_HEADER))
          startHeader = 1;

        // localName keeps the most recent start tag so the text events that follow can be matched
        // to a header field; END_ELEMENT clears it, so whitespace between tags is not taken as a
        // value.
        localName = mReader.getLocalName();

        if (localName.equals("BCSOAPHeaderInfo")) {
          // Only the first BCSOAPHeaderInfo opens the copy; a second one sets stop, which ends all
          // further copying.
          if (start == -1) {
            start = 1;
            process = true;
            try {
              List<QName> list = mSequencedName.get(SOAP_HEADER);
              if (list == null) {
                list = new ArrayList<QName>();
                mSequencedName.put(SOAP_HEADER, list);
              }
              list.add(new QName(this.mReader.getNamespaceURI(), localName, this.mReader.getPrefix()));
              mStrWriter.writeStartDocument("1.0");
              mStrWriter.setPrefix(mReader.getPrefix(), mReader
                      .getNamespaceURI());
            } catch (XMLStreamException e) {
              e.printStackTrace();
            }
            mQName = mReader.getName();
          } else {
            stop = 1;
            process = true;
          }
        }
        // Every start element inside the copied block is echoed, BCSOAPHeaderInfo included; only
        // the prefix, local name and namespace URI are written for each.
        if (start == 1 && stop == -1) {
          try {
            mStrWriter.writeStartElement(mReader.getPrefix(), localName, mReader
                .getNamespaceURI());
          } catch (XMLStreamException e) {
            e.printStackTrace();
          }
        }
        break;
      case XMLStreamConstants.END_ELEMENT:
        if (mReader.getLocalName().equals(SOAP_HEADER))
          stopHeader = 1;

        localName = mReader.getLocalName();
        // End tags are echoed before stop is set, so the closing BCSOAPHeaderInfo tag itself is
        // written; the stopHeader test keeps the closing Header tag out.
        if (start == 1 && stop == -1 && stopHeader == -1) {
          try {
            mStrWriter.writeEndElement();
          } catch (XMLStreamException e) {
            e.printStackTrace();
          }
        }
        if (localName.equals("BCSOAPHeaderInfo")) {
          stop = 1;
        }
        localName = null;
        break;
      case XMLStreamConstants.CHARACTERS:
      case XMLStreamConstants.SPACE:
      case XMLStreamConstants.CDATA:
        try {
        	// Text is copied and scanned only inside the open block; for example,
        	// <transactionID>T1</transactionID> writes T1 and sets mTxnID to T1.
        	if(start ==1 && stop == -1){
            String value = mReader.getText();

            mStrWriter.writeCharacters(value);
            if("Domain".equals(localName))
            	mPartnerDomain = value;
            else if("ID".equals(localName))
            	mPartnerID = value;
            else if("partnerName".equals(localName))
            	mPartnerName = value;
            else if("transactionID".equals(localName))
            	mTxnID = value;
            else if("Created".equals(localName))
            	mCreated = value;
        	}
        } catch (XMLStreamException e) {
          e.printStackTrace();
        }
        break;
      }

      /*
       * the whole <Header> has been read, stop parsing
       */
      if (startHeader == 1 && stopHeader == 1)
        break;

      eventType = mReader.next();
    }

  }

  public void close() throws XMLStreamException {
    mReader.close();
  }

  /**
   * This and the following reader methods forward unchanged to mReader, so reading through the
   * wrapper moves the same cursor the parsing methods use.
   */
  public int getAttributeCount() {
    return mReader.getAttributeCount();
  }

  public String getAttributeLocalName(int index) {
    return mReader.getAttributeLocalName(index);
  }

  public QName getAttributeName(int index) {
    return mReader.getAttributeName(index);
  }

  public String getAttributeNamespace(int index) {
    return mReader.getAttributeNamespace(index);
  }

  public String getAttributePrefix(int index) {
    return mReader.getAttributePrefix(index);
  }

  public String getAttributeType(int index) {
    return mReader.getAttributeType(index);
  }

  public String getAttributeValue(int index) {
    return mReader.getAttributeValue(index);
  }

  public String getAttributeValue(String namespaceURI, String localName) {
    return mReader.getAttributeValue(namespaceURI, localName);
  }

  public String getCharacterEncodingScheme() {
    return mReader.getCharacterEncodingScheme();
  }

  public String getElementText() throws XMLStreamException {
    return mReader.getElementText();
  }

  public String getEncoding() {
    return mReader.getEncoding();
  }

  public int getEventType() {
    return mReader.getEventType();
  }

  public String getLocalName() {
    return mReader.getLocalName();
  }

  public Location getLocation() {
    return mReader.getLocation();
  }

  public QName getName() {
    return mReader.getName();
  }

  public NamespaceContext getNamespaceContext() {
    return mReader.getNamespaceContext();
  }

  public int getNamespaceCount() {
    return mReader.getNamespaceCount();
  }

  public String getNamespacePrefix(int index) {
    return mReader.getNamespacePrefix(index);
  }

  public String getNamespaceURI() {
    return mReader.getNamespaceURI();
  }

  public String getNamespaceURI(String prefix) {
    return mReader.getNamespaceURI(prefix);
  }

  public String getNamespaceURI(int index) {
    return mReader.getNamespaceURI(index);
  }

  public String getPIData() {
    return mReader.getPIData();
  }

  public String getPITarget() {
    return mReader.getPITarget();
  }

  public String getPrefix() {
    return mReader.getPrefix();
  }

  public Object getProperty(String name) throws IllegalArgumentException {
    return mReader.getProperty(name);
  }

  public String getText() {
    return mReader.getText();
  }

  public char[] getTextCharacters() {
    return mReader.getTextCharacters();
  }

  public int getTextCharacters(int sourceStart, char[] target, int targetStart,
      int length) throws XMLStreamException {
    return mReader
        .getTextCharacters(sourceStart, target, targetStart, length);
  }

  public int getTextLength() {
    return mReader.getTextLength();
  }

  public int getTextStart() {
    return mReader.getTextStart();
  }

  public String getVersion() {
    return mReader.getVersion();
  }

  public boolean hasName() {
    return mReader.hasName();
  }

  public boolean hasNext() throws XMLStreamException {
    return mReader.hasNext();
  }

  public boolean hasText() {
    return mReader.hasText();
  }

  public boolean isAttributeSpecified(int index) {
    return mReader.isAttributeSpecified(index);
  }

  public boolean isCharacters() {
    return mReader.isCharacters();
  }

  public boolean isEndElement() {
    return mReader.isEndElement();
  }

  public boolean isStandalone() {
    return mReader.isStandalone();
  }

  public boolean isStartElement() {
    return mReader.isStartElement();
  }

  public boolean isWhiteSpace() {
    return mReader.isWhiteSpace();
  }

  public int next() throws XMLStreamException {
    return mReader.next();
  }

  public int nextTag() throws XMLStreamException {
    return mReader.nextTag();
  }

  public void require(int type, String namespaceURI, String localName)
      throws XMLStreamException {
    mReader.require(type, namespaceURI, localName);
  }

  public boolean standaloneSet() {
    return mReader.standaloneSet();
  }

  public boolean hasMoreContentElement() {
    // No-op in this wrapper
    return false;
  }

  public void pointToFirstContentElement() throws XMLStreamException {
    // No-op in this wrapper
  }

  public void pointToNextContentElement() throws XMLStreamException {
    // No-op in this wrapper
  }

  public String getBCWSStreamBodyNoContent() throws IOException {
    // No-op in this wrapper
    return null;
  }

  public String getBCWSStreamHeader() throws IOException {
    // The first call finishes the document started by parseSOAPHeader and takes the buffer's text
    // via toString in the platform default charset. It caches that text in mWSBody and swaps in a
    // new buffer and writer. Later calls return the cached text without touching the writer.
    if(mWSBody == null){
      mOut.flush();
      try {
        mStrWriter.writeEndDocument();
        mStrWriter.flush();
        mStrWriter.close();
        mOut.close();
      } catch (XMLStreamException e) {
        // A failure while ending or closing the writer is printed, and the buffer's current
        // contents are still returned and cached.
        e.printStackTrace();
      }
      String header = mOut.toString();
      mWSBody  = header;
      // The fresh buffer and writer let getFirstSOAPBodyChildElement start a separate document
      // afterward.
      mOut = new ByteArrayOutputStream();
      mStrWriter= BCSOAPStreamFactory.getInstance().getStreamWriter(mOut);
      return header;	
    }else
      return mWSBody;
  }

  
  public QName getQName() {
    return mQName;
  }
  
  public String getTransactionID() {
	return mTxnID;
  }

  public String getPartnerName() {
	return mPartnerName;
  }

  public String getPartnerDomain() {
	return mPartnerDomain;
  }

  public String getPartnerID() {
	return mPartnerID;
  }
  
  public String getCreated() {
	return mCreated;
  }
  
  public XMLStreamReader getReader() {
    return mReader;
  }


  /*
   * Copies the state of this wrapper into the given instance
   */
  public Object copyTo(BCWSXMLStreamWrapper clone) {
    // The reader, writer and output buffer are shared with the target, not copied, so writes
    // through either object land in the same buffer. The map is a shallow HashMap clone whose
    // lists stay shared, and the header QName is rebuilt. start, stop, process and mWSBody on the
    // target keep their own values.
    clone.mReader = mReader;
    clone.mPartnerDomain = mPartnerDomain;
    clone.mPartnerID = mPartnerID;
    clone.mPartnerName = mPartnerName;
    if (mQName != null)
      clone.mQName = new QName(mQName.getNamespaceURI(), mQName.getLocalPart(),
          mQName.getPrefix());
    clone.mSequencedName = (HashMap<String, List<QName>>) mSequencedName
        .clone();
    clone.mStartElementName = mStartElementName;
    clone.mStrWriter = mStrWriter;
    clone.mOut = mOut;
    clone.mTxnID = mTxnID;
    clone.mCreated = mCreated;
    return clone;
  }

}

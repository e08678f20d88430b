/*
 * Handles the WS-Security header element of a SOAP message. It stores the element and the message,
 * validates the element against a schema, and in parse passes itself as the only callback to the
 * given handler, which can then read its password retriever. It always reports itself as a header
 * handler.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.runtime.bcws.message.Callback;
import com.tibco.ax.fw.runtime.bcws.message.CallbackHandler;
import com.tibco.ax.fw.runtime.bcws.message.ISoapMessageElementHandler;
import com.tibco.ax.fw.soap.SOAPValidator;

import java.io.IOException;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.validation.Schema;

import org.apache.axis.message.MessageElement;
import org.xml.sax.SAXException;

public class WSSUserTokenMessageElementHandler implements
        ISoapMessageElementHandler, Callback {
    
    private SOAPMessage mSOAPMessage;
    
    private SOAPElement mSOAPElement;
    
    private IPasswordRetriever mPasswordRetriever;
    
    /* (non-Javadoc)
     * @see com.tibco.ax.fw.runtime.bcws.message.ISoapMessageElementHandler#getElementAsString()
     */
    public String getElementAsString() {
        try {
            // The cast requires the element to be an Axis MessageElement. Any failure, including a
            // wrong type or an unset element, becomes a BCWsException with an empty message.
            return ((MessageElement)mSOAPElement).getAsString();
        } catch (Exception e) {
            e.printStackTrace();
            throw new BCWsException("");
        } 
    }

    public void setPasswordRetriever(IPasswordRetriever retriever) {
        mPasswordRetriever = retriever;
    }
    
    public IPasswordRetriever getPasswordRetriever() {
        return mPasswordRetriever;
    }
    
    /* (non-Javadoc)
     * @see com.tibco.ax.fw.runtime.bcws.message.ISoapMessageElementHandler#isValidAgainsSchema(javax.xml.validation.Schema)
     */
    public boolean isValidAgainsSchema(Schema schema) {
        // validate signals an invalid element by throwing, so this method either returns true or
        // throws a BCWsException wrapping the failure.
        boolean isValid = false;
        try {
            SOAPValidator.validate(schema,mSOAPElement);
            isValid = true;
        } catch (SAXException e) {
            e.printStackTrace();
            throw new BCWsException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new BCWsException(e);
        } catch(Exception ee) {
            ee.printStackTrace();
            throw new BCWsException(ee);
        }
        return isValid;
    }
    
    public void parse(CallbackHandler callbackHandler) {
        // The callback handler copies the password retriever during handle, so the retriever must
        // be set before parse is called.
        Callback[] cb = new Callback[1];
        cb[0] = this;
        callbackHandler.handle(cb);
    }
    
    public void setSoapMessage(SOAPMessage soapMessage) {
        mSOAPMessage = soapMessage;
    }
    
    public SOAPMessage getSOAPMessage() {
        return mSOAPMessage;
    }
    
    public void setHandlingSoapElement(SOAPElement soapElement) {
        mSOAPElement = soapElement;
    }
    
    public boolean isHeaderHandler() {
        return true;
    }
}

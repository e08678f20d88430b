/*
 * Describes one message of a WSDL operation as bound to SOAP 1.1: which body and header elements
 * it carries and which uploaded schema files hold their definitions. The constructor finds the
 * binding's reference for the message and takes its soap:body and the first soap:header whose part
 * is not PartyInfo. Schema files are looked up by namespace in the owning BCWSDL's uploaded-file
 * map, so that BCWSDL must have finished construction before these lookups give results.
 */
package com.tibco.ax.fw.xml5.wsdl;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.ws.wsdl.WsMessage;
import com.tibco.xml.ws.wsdl.WsMessagePart;
import com.tibco.xml.ws.wsdl.WsOperationMessage;
import com.tibco.xml.ws.wsdl.WsOperationMessageReference;
import com.tibco.xml.ws.wsdl.WsOperationReference;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapBody;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapHeader;
import com.tibco.xml.ws.wsdl.helpers.soap11.SoapMessageBundle;

import java.util.Iterator;

public class BCWSDLAction
{
    /**
     * Header part name that getSOAPHeader passes over.
     */
    static final String BCSOAP_HEADER_PARTYINFO = "PartyInfo";
    BCWSDL mBCWSDL;
    WsOperationMessage mOperationMessage;
    WsSoapBody mSoapBody;
    WsSoapHeader mSoapHeader;
    String bodySchemaNamespace;
    String headerSchemaNamespace;

    private String mActionName;

    /**
     * The message's name selects the matching message reference in the binding operation. That
     * reference may carry no soap:body, in which case mSoapBody is null and the body methods
     * return null.
     */
    protected BCWSDLAction(BCWSDL bcwsdl,WsOperationMessage message,WsOperationReference operationReference)
    {
        mBCWSDL = bcwsdl;
        mOperationMessage = message;
        WsOperationMessageReference opMessageReference = operationReference.getMessage(message.getName());
        mSoapBody = WsSoapBody.getFrom(opMessageReference);
        getSOAPHeader(opMessageReference);
        bodySchemaNamespace = null;
        headerSchemaNamespace = null;
    }


    public boolean getValidateMessage()
    {
        return false;
    }

    /**
     * Uses the message part named by the first entry of the soap:body parts list. Without a parts
     * list, it uses the first part that refers to an element, and it returns that element's local
     * name. It returns null when there is no soap:body or no matching part with an element.
     */
    public String getBodySchemaRootElement()
    {
        if(mSoapBody != null)
        {
            String[] soapBodyMessagePartName = mSoapBody.getParts();
            String soapBodyPartname = null;
            if(soapBodyMessagePartName != null)
            {
                soapBodyPartname = soapBodyMessagePartName[0];
            }
            Iterator itr = mOperationMessage.getMessage().getMessageParts();
            while(itr.hasNext())
            {
                WsMessagePart messagePart = (WsMessagePart)itr.next();
                if(soapBodyPartname == null || (messagePart.getLocalName()).equals(soapBodyPartname))
                {
                    if (messagePart.getElementName()!=null)
                    {
                        return messagePart.getElementName().getLocalName();
                    }
                }

            }
        }
        return null;
    }

    /**
     * Matches a part the same way as getBodySchemaRootElement. A file is returned only when
     * soap:body declares no namespace: the matched part's element supplies the namespace, and the
     * uploaded file stored for it is returned. That result is null if the part has no element or
     * nothing is stored. When soap:body does declare a namespace, the loop ends and null is
     * returned.
     */
    public IUploadedFile getBodySchema()
    {
        if(mSoapBody != null)
        {
            String[] soapBodyMessagePartName = mSoapBody.getParts();
            String soapBodyPartname = null;
            if(soapBodyMessagePartName != null)
            {
                soapBodyPartname = soapBodyMessagePartName[0];
            }
            String schemaNamespaceSoapBody = mSoapBody.getNamespace();
            Iterator itr = mOperationMessage.getMessage().getMessageParts();
            while(itr.hasNext())
            {
                WsMessagePart messagePart = (WsMessagePart)itr.next();
                if(soapBodyPartname == null || (messagePart.getLocalName()).equals(soapBodyPartname))
                {
                    if (schemaNamespaceSoapBody==null)
                    {
                        SmElement bodyElement = messagePart.getElement();
                        if(bodyElement != null)
                        {
                        	schemaNamespaceSoapBody = bodyElement.getExpandedName().getNamespaceURI();
                        }
                        IUploadedFile bodySchemaFile = (IUploadedFile)mBCWSDL.mNamespaceToUploadedFiles.get(schemaNamespaceSoapBody);
                        return bodySchemaFile;
                    }
                }

            }
        }
        return null;
    }

    /**
     * Finds the message named by the chosen soap:header and, within it, the part named by the
     * header's part attribute. The namespace comes from soap:header or, if that is absent, from
     * the part's element, and it selects the uploaded schema file. Returns null when no header was
     * chosen, the message or part is missing, or no file is stored for the namespace.
     */
    public IUploadedFile getHeaderSchema()
    {
        //Only a single SOAP header is handled
    	if(mSoapHeader == null)
    	{
    	   return null;
    	}
    	ExpandedName soapHeaderMessageName = mSoapHeader.getMessage();
    	String schemaNamespaceSoapHeader =  mSoapHeader.getNamespace();
    	String soapHeaderMessagePartName =  mSoapHeader.getPart();
    	WsMessage headerMessage = mBCWSDL.wswsdl.getMessage(soapHeaderMessageName);
    	if(headerMessage !=  null)
    	{
    		Iterator itr = headerMessage.getMessageParts();
    		while(itr.hasNext())
    		{
    			WsMessagePart messagePart = (WsMessagePart)itr.next();
    			String messagePartName = messagePart.getLocalName();
    			if(messagePartName.equals(soapHeaderMessagePartName))
    			{
    				if(schemaNamespaceSoapHeader == null)
    				{
    					SmElement headerElement = messagePart.getElement();
    					if(headerElement != null)
    					{ExpandedName headerElementName = messagePart.getElementName();
    					  if(headerElementName != null)
    					  {schemaNamespaceSoapHeader = headerElementName.getNamespaceURI();
    					  }
    					}
    				}
    				IUploadedFile headerSchemaFile = null;
    		        if (schemaNamespaceSoapHeader!=null)
    		        {
    		        	headerSchemaFile = (IUploadedFile) mBCWSDL.mNamespaceToUploadedFiles.get(schemaNamespaceSoapHeader);
    		        }
    		        return headerSchemaFile;
    			}
    		}
    	}
        return null;
    }
    
    //Picks the first SOAP header that is not the PartyInfo header
    private void getSOAPHeader(WsOperationMessageReference opMessageReference)
    {
        // Headers are taken in the order SoapMessageBundle returns them. When every header uses
        // the PartyInfo part, mSoapHeader stays null and the header methods return null.
        SoapMessageBundle soapMessageBundle = new SoapMessageBundle(opMessageReference);
        Iterator headerIterator = soapMessageBundle.getSoapHeaders();
        while(headerIterator.hasNext())
        {
            WsSoapHeader soapHeader = (WsSoapHeader)headerIterator.next();
            String soapHeaderMessagePartName =  soapHeader.getPart();
            if(!soapHeaderMessagePartName.equals(BCSOAP_HEADER_PARTYINFO))
            {
                mSoapHeader = soapHeader;
                break;
            }
        }
    }

    /**
     * Returns the header part's element local name only when soap:header declares no namespace and
     * the named part has an element. In every other case it returns null.
     */
    public String getHeaderSchemaRootElement()
    {
        if(mSoapHeader == null)
        {
           return null;
        }
        ExpandedName soapHeaderMessageName = mSoapHeader.getMessage();
        String schemaNamespaceSoapHeader =  mSoapHeader.getNamespace();
        String soapHeaderMessagePartName =  mSoapHeader.getPart();
        WsMessage headerMessage = mBCWSDL.wswsdl.getMessage(soapHeaderMessageName);
        if(headerMessage ==  null)return null;
        Iterator itr = headerMessage.getMessageParts();
        while(itr.hasNext())
        {
            WsMessagePart messagePart = (WsMessagePart)itr.next();
            String messagePartName = messagePart.getLocalName();
            if(messagePartName.equals(soapHeaderMessagePartName))
            {
                if(schemaNamespaceSoapHeader == null)
                {
                    SmElement headerElement = messagePart.getElement();
                    if(headerElement != null)
                    {
                        ExpandedName headerElementName = messagePart.getElementName();
                        return headerElementName.getLocalName();
                    }
                }
            }
        }
        return null;
    }

    private String getBodySchemaNamespace()
    {
        if(mSoapBody != null)
        {
            String[] soapBodyMessagePartName = mSoapBody.getParts();
            String soapBodyPartname = null;
            if(soapBodyMessagePartName != null)
            {
                soapBodyPartname = soapBodyMessagePartName[0];
            }
            String schemaNamespaceSoapBody = mSoapBody.getNamespace();
            Iterator itr = mOperationMessage.getMessage().getMessageParts();
            while(itr.hasNext())
            {
                WsMessagePart messagePart = (WsMessagePart)itr.next();
                if(soapBodyPartname == null || (messagePart.getLocalName()).equals(soapBodyPartname))
                {
                    if (schemaNamespaceSoapBody==null)
                    {
                        if(messagePart.getElementName()!=null)
                        {
                            return messagePart.getElementName().getLocalName();
                        }
                    }
                }

            }
        }
        return null;
    }

}

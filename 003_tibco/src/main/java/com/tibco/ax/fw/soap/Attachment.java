/*
 * Holds one SOAP attachment as plain values: its content, content ID, content type and a
 * name-to-value map of MIME headers. SOAP.getAttachments and SOAP.getAttachment fill the first
 * three fields from each SAAJ attachment part.
 */
package com.tibco.ax.fw.soap;

import java.util.HashMap;
import java.util.Iterator;

import javax.xml.soap.MimeHeader;

/**
 * 
 * SOAP Attachment class.
 *
 */
public class Attachment {    
    private Object content; 
    public Object getContent(){
    	return content;
    }
    public void setContent(Object content){
    	this.content = content;
    }
    
    private String contentID="";
    public String getContentID(){
    	return contentID;
    }
    public void setContentID(String contentID){
    	this.contentID=contentID;
    }
    
    private String contentType="";
    private HashMap hdrMap;
    
    public String getContentType(){
    	return this.contentType;
    }
    public void setContentType(String contentType){
    	this.contentType=contentType;
    }
    public HashMap getMimeHeaders(){
    	return hdrMap;
    }
    /**
     * Replaces any earlier map on every call. A null iterator leaves an empty map, and a header
     * name that repeats keeps only its last value, because HashMap.put overwrites.
     */
    public void setMimeHeaders(Iterator mimeHeaders){
    	hdrMap = new HashMap();
    	if(mimeHeaders!=null){
    		while(mimeHeaders.hasNext()){
    			MimeHeader mH = (MimeHeader)mimeHeaders.next();
    			hdrMap.put(mH.getName(), mH.getValue());
    		}
    	}
    }
    public void addMimeHeader(String name, String value){
    }

}

/*
 * Collects the fields of one message in a single HashMap keyed by field name, and callers read the
 * whole map back through getAEDataSource. Every setter goes through put, which drops null or blank
 * values, so a field appears only once it is given real content. Trading partners and attachments
 * are stored as nested maps. A partner is one map of name, domain and id. Attachments sit in an
 * inner map keyed by sequence number, and each entry is a map of name, content, file reference,
 * delete flag, content-id and content-type.
 */
package com.tibco.ax.ebxml.bo;

import com.tibco.ax.fw.util.BCAttachmentData;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AEClass implements Serializable {
	private static final long serialVersionUID = -6690086893865268846L;
	/**
	 * Holds every field; getAEDataSource returns this same map, so changes made through either one
	 * are seen by both.
	 */
	HashMap _aeFields;
	private RVSubList aList;
	
	/**
	 * Set by the first call of the sequence-numbered addAttachment, which from then on reuses
	 * aList instead of creating a new one.
	 */
	private boolean  attachmentInitialized=false;

	final static String s_statusCode = "statusCode";

	final static String s_statusMsg = "statusMsg";
	
	//General 
	protected static final String 	AE_STANDARD_ID  = "standardID";   
	static final String 	AE_TP_NAME      = "tpName";   
	static final String 	AE_OPERATION_ID = "operationID";   
	static final String 	AE_OPERATION_TYPE     = "operationType";     
	static final String 	AE_TRANSACTION_ID     = "transactionID"; 
	static final String 	AE_CLOSURE     = "closure";  
	
	static final String AE_REQUEST = "request";
	
	static final String AE_RESPONSE = "response";
	
	static final String AE_ATTACHMENT = "attachment";
	
	static final String AE_DUPLICATE = "duplicate";
	
	public AEClass(){
		_aeFields=new HashMap();
	}
	
	/**
	 * A null value, or one whose toString is empty or whitespace, is ignored and leaves any
	 * earlier value for that key in place, so no setter can clear a field. Byte arrays and maps
	 * always pass, because their toString is never blank, even for an empty map.
	 */
	public void put(Object key, Object value){
		if ((value != null) && ((StringUtils.isNotBlank(value.toString())))) {
		   _aeFields.put(key,value);
		}
	}
	
	public Object get(String key){
		return _aeFields.get(key);
	}
	
	public HashMap getAEDataSource() {
		return _aeFields;
	}

	public void setStatusCode(String code) {
		 put(s_statusCode, code);
	}
	
	public void setStatusMsg(String msg) {
		 put(s_statusMsg, msg);
	}
	
	public void setOperationID(String operationID){
		put(AE_OPERATION_ID, operationID);
	}
	
	public String getOperationID(){
		return (String)get(AE_OPERATION_ID);
	}
	
	public void setOperationType(String operationType){
		put(AE_OPERATION_TYPE, operationType);
	}
	
	public void setTPName(String tpName){
		put(AE_TP_NAME, tpName);
	}
	
	
	public void setDuplicate(){
		put(AE_DUPLICATE, true);
	}
	
	public String getTPName(){
		return (String)get(AE_TP_NAME);
	}
	
	public String getOperationType(){
		return (String)get(AE_OPERATION_TYPE);
	}
	
	public void setTransactionID(String transactionID){
		put(AE_TRANSACTION_ID, transactionID);
	}
	
	public String getTransactionID(){
		return (String)get(AE_TRANSACTION_ID);
	}
	
	public void setClosure(String closure){
		put(AE_CLOSURE, closure);
	}

	public void setStandardID(String standrdID){
		put(AE_STANDARD_ID, standrdID);
	}

	public String getClosure(){
		return (String)get(AE_CLOSURE);
	}
	
	//TradingPartner
	public static final String 	AE_FROM_TP_TRADINGPARTNER     = "tradingPartner";
	
	public static final String 	AE_FROM_TP_FROMTP     = "fromTP";
	
	static final String 	AE_TO_TP      = "host";
	
	private static class TradingPartner{

		private HashMap values;
		/**
		 * A null name becomes Unknown, while a null domain or id is left out of the map entirely.
		 */
		public TradingPartner(String name,String domain,String id) {
			values = new HashMap();
			if (name != null) {
				values.put("name", name);
			} else {
				values.put("name", "Unknown");
			}
			if(domain!=null){
				values.put("domain", domain);
			}
			if(id!=null){
				values.put("id", id);
			}
		}

		public HashMap getData() {
			return values;
		}
	}
	
	/**
	 * A blank name stores nothing. The partner map goes under the key aeName chosen by the caller,
	 * and a later call with the same key replaces it.
	 */
	public void addFromTP(int seqNo,String name, String domain, String id ,String aeName) {
		
		if ((StringUtils.isBlank(name))) {
			   return ;
		}
		
		TradingPartner partner = new TradingPartner(name,domain,id);
		put(aeName, partner.getData());
	}
	
	public void addToTP(int seqNo,String name,String domain, String id) {
		if ((StringUtils.isBlank(name))) {
			   return ;
		}
		TradingPartner partner = new TradingPartner(name,domain,id);
		put(AE_TO_TP, partner.getData());
	}
	
	/**
	 * Keeps several partners under the host key, in a map indexed from 1 by order of arrival. The
	 * first partner gets 1 and the next gets 2, because the index is the current size plus one.
	 */
	public void addToTP(HashMap tp) {
		
		HashMap tps = (HashMap) get(AE_TO_TP);
		
		if (tps == null) {
			tps = new HashMap();
			put(AE_TO_TP, tps);
		}
		Integer attachmentIndex = tps.size() + 1;
		tps.put(attachmentIndex, tp);
	}
	
	public void addAttachment(HashMap attachment) {

		HashMap attachments = (HashMap) get(AE_ATTACHMENT);
		
		if (attachments == null) {
			attachments = new HashMap();
			put(AE_ATTACHMENT, attachments);
		}
		Integer attachmentIndex = attachments.size() + 1;
		attachments.put(attachmentIndex, attachment);
	}
	
	/**
	 * fileReference is always present, holding an empty string when no file name is given, and
	 * deleteFile is always recorded.
	 */
	private static class Attachment implements Serializable{

		private HashMap values;
		public Attachment(String name, byte[] content, String fileName,
				boolean delFile, String cId, String cType) {
			values = new HashMap();
			if (name != null) {
				values.put("name", name);
			}
			if (content != null) {
				values.put("content", content);
			}
			if (fileName != null) {
				values.put("fileReference", fileName);
			} else {
				values.put("fileReference", "");
			}
			values.put("deleteFile", delFile);
			if (cId != null) {
				values.put("content-id", cId);
			}
			if (cType != null) {
				values.put("content-type", cType);
			}
		}

		public HashMap getData() {
			return values;
		}
	}
	
	/**
	 * Wraps the sequence-numbered attachment map. The map object itself is what gets stored in the
	 * fields, so entries added later show up there.
	 */
	private static class RVSubList implements Serializable{

		private Map values;
		
		public RVSubList(){
			values = new HashMap();
		}
		
		public void add(int seqNo,Object map) {
			values.put(seqNo, map);
		}

		public Map getData() {
			return values;
		}
	}
	
	/**
	 * The first call installs the RVSubList map under the attachment key, replacing any map the
	 * other overloads put there. Later calls add to it by seqNo, and a repeated seqNo overwrites
	 * that entry.
	 */
	public void addAttachment(int seqNo,String name, byte[] content, String fileName, boolean delFile,
			String cId , String cType){
		
		if(!attachmentInitialized){
			attachmentInitialized=true;
			aList= new RVSubList();
			put(AE_ATTACHMENT, aList.getData());
		}
		
		// Without a content-id, the sequence number is used as text, so seqNo 3 gives 3.
		if(cId==null){
			cId=seqNo+"";
		}
		
		// The name is built from the subtype: seqNo 2 with application/pdf gives attachment2.pdf.
		// With no slash, indexOf returns -1 and the whole type is kept, so text gives
		// attachment2.text.
		if(name==null&&cType!=null){
			String extension = cType.substring(cType.indexOf("/")+1);
			name="attachment"+seqNo+"."+extension;
		}
		
		Attachment attachment = new Attachment(name, content, fileName,delFile, cId, cType);
		
		aList.add(seqNo, attachment.getData());
	}
	
	/**
	 * Each element must be a BCAttachmentData, and element i becomes sequence number i+1. Only a
	 * file reference that is a File yields an absolute path, and only that case flags the file for
	 * deletion.
	 */
	@SuppressWarnings("rawtypes")
	public void addAttachment(List attachment){
		
		HashMap attachments = (HashMap) get(AE_ATTACHMENT);
		
		if (attachments == null) {
			attachments = new HashMap();
			put(AE_ATTACHMENT, attachments);
		}
		
		for (int i = 0; i < attachment.size(); i++) {
			BCAttachmentData value = (BCAttachmentData) attachment.get(i);

			String fileName = null;
			boolean deleteFile = false;
			if (value.isFileReference() && value.fileReference() instanceof File) {
				fileName = value.fileReference().getAbsolutePath();
				deleteFile = true;
			}

			addAttachment(i+1, value.contentName(), value.content(),
					fileName, deleteFile, value.contentID(),
					value.contentType());

		}
		
	}
	
}

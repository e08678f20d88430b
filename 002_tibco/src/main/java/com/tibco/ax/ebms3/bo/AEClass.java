/*
 * Builds a message record as a nested map of named fields. Plain values are strings or a Boolean,
 * and repeating parts such as attachments, partners and payload parts are maps keyed by 1-based
 * Integer sequence numbers. Every write through put drops null and blank values, so a setter
 * called with one leaves any earlier value in place. Nested maps are registered in the record
 * first and filled afterwards, which works because the record holds the same map object.
 * getPartInfoMap turns raw part descriptions into the same numbered shape, both for each
 * attachment and for the PayloadInfo block.
 */
package com.tibco.ax.ebms3.bo;

import com.tibco.ax.fw.util.BCAttachmentData;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AEClass implements Serializable {

	private static final long serialVersionUID = -6690086893865268846L;

	/**
	 * Field name to value. getAEDataSource returns this very map, so a caller sees later writes,
	 * and the caller's own changes land here too.
	 */
	HashMap _aeFields;

	/**
	 * Numbered attachment list used by the sequence-numbered addAttachment; the flag below makes
	 * only the first such call create it and register its map under the attachment key.
	 */
	private RVSubList aList;
	private boolean attachmentInitialized = false;
	
	static final String s_statusCode = "statusCode";

	static final String s_statusMsg = "statusMsg";
	
	protected static final String AE_STANDARD_ID = "standardID";
	
	static final String AE_TP_NAME = "tpName";
	
	public static final String AE_FROM_TP_TRADINGPARTNER = "tradingPartner";	
	public static final String AE_FROM_TP_FROMTP = "fromTP";

	/**
	 * The receiving partner goes under this key, either as one partner map or as a numbered map of
	 * partners, depending on which addToTP is used.
	 */
	static final String AE_TO_TP = "host";

	static final String AE_OPERATION_ID = "operationID";

	static final String AE_OPERATION_TYPE = "operationType";

	static final String AE_TRANSACTION_ID = "transactionID";

	static final String AE_CLOSURE = "closure";
	
	static final String AE_REQUEST = "request"; 
	
	static final String AE_RESPONSE = "response";

	static final String AE_ATTACHMENT = "attachment";

	// AE for duplicate messageId

	static final String AE_DUPLICATE = "duplicate";	

	// For PayloadInfo
	static final String AE_PAYLOADINFO = "PayloadInfo"; 
	static final String AE_HREF = "href";
	static final String AE_DESCRIPTION = "Description"; 
	static final String AE_SCHEMA = "Schema";
	static final String AE_LOCATION = "location"; 
	static final String AE_VERSION = "version"; 
	static final String AE_NAMESPACE = "namespace"; 
	static final String AE_PARTPROPERTIES = "PartProperties"; 
	static final String AE_PARTINFO = "PartInfo";   
	static final String AE_PROPERTY = "Property";

	// MessageProperties
	static final String AE_MESSAGEPROPERTIES = "MessageProperties";

	/**
	 * Constructor
	 */
	public AEClass() {
		_aeFields = new HashMap();
	}


	/**
	 * Ignores null and any value whose text is blank (empty or whitespace), so it can never clear
	 * a field; an empty HashMap prints as {} and is still stored.
	 */
	public void put(Object key, Object value) {
		if (value == null || StringUtils.isBlank(value.toString())) {
			return;
		} else {
			_aeFields.put(key, value);
		}
	}

	public Object get(String key) {
		return _aeFields.get(key);
	}

	public HashMap getAEDataSource() {
		return _aeFields;
	}
	
	/* Customized Set Method */
	
	public void setStatusCode(String code) {
		put(s_statusCode, code);
	}

	public void setStatusMsg(String msg) {
		put(s_statusMsg, msg);
	}

	
	public void setOperationID(String operationID) {
		put(AE_OPERATION_ID, operationID);
	}

	public String getOperationID() {
		return (String) get(AE_OPERATION_ID);
	}
	
	public void setOperationType(String operationType) {
		put(AE_OPERATION_TYPE, operationType);
	}

	public void setTPName(String tpName) {
		put(AE_TP_NAME, tpName);
	}

	/**
	 * Autoboxed to Boolean.TRUE, whose text is true, so put keeps it.
	 */
	public void setDuplicate() {
		put(AE_DUPLICATE, true);
	}

	public String getTPName() {
		return (String) get(AE_TP_NAME);
	}

	public String getOperationType() {
		return (String) get(AE_OPERATION_TYPE);
	}

	public void setTransactionID(String transactionID) {
		put(AE_TRANSACTION_ID, transactionID);
	}

	public String getTransactionID() {
		return (String) get(AE_TRANSACTION_ID);
	}

	public void setClosure(String closure) {
		put(AE_CLOSURE, closure);
	}
	
	public void setStandardID(String standrdID){
		put(AE_STANDARD_ID, standrdID);
	}

	public String getClosure() {
		return (String) get(AE_CLOSURE);
	}

	/**
	 * One partner as name, domain and id entries; a null name becomes Unknown, and a null domain
	 * or id is simply left out.
	 */
	private static class TradingPartner {
		private HashMap values = new HashMap();

		public TradingPartner(String  name,String domain,String id) {

			if (name != null) {
				values.put("name", name);
			} else {
				values.put("name", "Unknown");
			}

			if (domain != null) {
				values.put("domain", domain);
			}

			if (id != null) {
				values.put("id", id);
			}
		}

		public HashMap getData() {

			return values;
		}
	}

	

	/**
	 * Does nothing for a blank name; otherwise the partner map replaces whatever is stored under
	 * the caller's key aeName.
	 */
	public void addFromTP(int seqNo, String name, String domain, String id, String aeName) {

		if (StringUtils.isBlank(name))
			return;

		TradingPartner tradingPartner = new TradingPartner(name, domain, id);
	

		put(aeName, tradingPartner.getData());

	}

	/**
	 * Stores a single partner map under host, replacing any earlier value there, including a
	 * numbered map built by the other overload.
	 */
	public void addToTP(int seqNo, String name, String domain, String id) {

		if (StringUtils.isBlank(name))
			return;

		TradingPartner tradingPartner = new TradingPartner(name, domain, id);
	

		put(AE_TO_TP, tradingPartner.getData());

	}

	/**
	 * Treats the host value as a numbered map whose next index is size plus one, so partners added
	 * to an empty map get 1, 2, 3. The new map is registered before it is filled, and the later
	 * insert still shows because it is the same object.
	 */
	public void addToTP(HashMap tp) {
		HashMap tps = (HashMap) get(AE_TO_TP);

		if (tps == null) {
			tps = new HashMap();
			put(AE_TO_TP, tps);
		}

		Integer attachmentIndex = new Integer(tps.size() + 1);

		tps.put(attachmentIndex, tp);

	}
	
	/**
	 * Same numbering and register-then-fill order as addToTP(HashMap), under the attachment key.
	 */
	public void addAttachment(HashMap attachment) {
		HashMap attachments = (HashMap) get(AE_ATTACHMENT);

		if (attachments == null) {
			attachments = new HashMap();
			put(AE_ATTACHMENT, attachments);
		}

		Integer attachmentIndex = new Integer(attachments.size() + 1);

		attachments.put(attachmentIndex, attachment);

	}


	/**
	 * Flattens one attachment into a map; fileReference is always present and is empty when no
	 * file name is given, and deleteFile is always a Boolean.
	 */
	private static class Attachment implements Serializable {

		private HashMap values = new HashMap();

		public Attachment(String name, byte[] content, String fileName,
				boolean delFile, String cId, String cType, HashMap partInfo) {

			if (name != null) {
				values.put("name", name);
			}

			if (content != null) {
				values.put("content", content);
			}

			if (fileName != null) {
				values.put("fileReference", fileName);
			} else
				values.put("fileReference", "");			

			values.put("deleteFile", new Boolean(delFile));

			if (cId != null) {
				values.put("content-id", cId);
			}

			// For a gzip part, the declared type is replaced by the MimeType from its part
			// properties when that is present and non-empty.
			if ("application/gzip".equals(cType) && partInfo != null) {
				String mimeType = getRealContentType(partInfo);
				if (StringUtils.isNotEmpty(mimeType)) {
					cType = mimeType;
				}
			}

			if (cType != null) {
				values.put("content-type", cType);
			}

			// Add partInfo to attachment property
			if (partInfo != null) {
				// The part description is stored with its href given a cid: prefix, e.g. part1
				// becomes cid:part1.
				values.put(AE_PARTINFO, getPartInfoMap(partInfo, "cid:"));
			}

		}

		public HashMap getData() {
			return values;
		}

		/**
		 * Reads PartProperties, then its Property map of name to value, then the MimeType entry;
		 * returns null when PartProperties is missing. A PartProperties entry must hold a Property
		 * map, or the lookup throws NullPointerException.
		 */
		public String getRealContentType(HashMap partInfo) {
			String mimeType = null;

			HashMap partPropMap = (HashMap) partInfo.get(AE_PARTPROPERTIES);

			if (partPropMap != null) {
				HashMap properties = (HashMap) partPropMap.get(AE_PROPERTY);
				mimeType = (String) properties.get("MimeType");
			}

			return mimeType;
		}
	}

	/**
	 * Map keyed by Integer sequence number; adding with a number already used replaces that entry.
	 */
	private static class RVSubList implements Serializable {

		private HashMap values = new HashMap();

		public RVSubList() {

		}

		public void add(int seqNo, Object map) {
			values.put(seqNo, map);
		}

		public HashMap getData() {
			return values;
		}

	}

	/**
	 * Add the attachment to message properties
	 * 
	 * @param name
	 * @param content
	 *            content of the attachment
	 * @param fileName
	 *            file name where attachment is stored (filename/required)
	 * @param delFile
	 */

	public void addAttachment(int seqNo, String name, byte[] content,
			String fileName, boolean delFile, String cId, String cType,
			HashMap partInfo) {

		// Only the first call creates the list and puts its map under the attachment key,
		// replacing any map stored there before; later calls add to that same map.
		if (!attachmentInitialized) {
			attachmentInitialized = true;

			// additional list object for repeating record which has more than
			// one records to set.....
			aList = new RVSubList();
			put(AE_ATTACHMENT, aList.getData());

		}
		// cid equal to segNo if it's not present in SOAPAttachment
		if (cId == null) {
			// For example, seqNo 3 with no content ID gives content ID 3.
			cId = seqNo + "";
		}

		// get the name from the contenttype and counter if no attachment name
		if (name == null && cType != null) {
			// The text after the first slash becomes the extension: application/xml with seqNo 2
			// gives attachment2.xml. With no slash, indexOf returns -1 and the whole type is used.
			String extension = cType.substring(cType.indexOf("/") + 1);

			name = "attachment" + seqNo + "." + extension;
		}

		Attachment attachment = new Attachment(name, content, fileName,
				delFile, cId, cType, partInfo);

		aList.add(seqNo, attachment.getData());

	}

	/**
	 * Numbers attachments by list position starting at 1, and looks up each one's part description
	 * in partInfos by its content ID.
	 */
	public void addAttachment(List attachment,HashMap partInfos) {

		HashMap attachments = (HashMap) get(AE_ATTACHMENT);

		if (attachments == null) {
			attachments = new HashMap();
			put(AE_ATTACHMENT, attachments);
		}

		BCAttachmentData value;
		
		//Get cid
		for (int i = 0; i < attachment.size(); i++) {
			value = (BCAttachmentData) attachment.get(i);
			String fileName = null;
			boolean deleteFile = false;
			String cid = value.contentID();
			HashMap partInfo = null;
			
			if(partInfos != null){
				partInfo = (HashMap)partInfos.get(cid);
			}
			
			// Only a reference that is an actual File yields a path, and such a file is marked for
			// deletion; otherwise fileName stays null and fileReference ends up empty.
			if (value.isFileReference()
					&& value.fileReference() instanceof File) {
				fileName = ((File) value.fileReference()).getAbsolutePath();
				deleteFile = true;
			}
			
			addAttachment(i + 1, value.contentName(), value.content(), fileName,
					deleteFile, value.contentID(), value.contentType(),partInfo);

		}

	}

	/**
	 * One name/value record; a second addProperty call overwrites the first.
	 */
	private static class Property {

		HashMap values = new HashMap();

		public Property() {

		}

		public void addProperty(String name, String value) {

			if (name != null) {
				values.put("name", name);
			}

			if (value != null) {
				values.put("value", value);
			}

		}

		public HashMap getData() {
			return values;
		}

	}

	/**
	 * Wraps the caller's map under Property inside MessageProperties. The wrapper's text is never
	 * blank, so it is stored even when msgProps is null.
	 */
	public void addMessageProperties(HashMap msgProps){
		
		HashMap map = new HashMap();
		map.put(AE_PROPERTY, msgProps);
		
		put(AE_MESSAGEPROPERTIES, map);
		
	}

	/*PayloadInfo
	 *<itemdef id="PaylodInfo" namespace=""> 
  	 * <list id="PartInfo" namespace=""> 
    *  <itemref ref="href"/> 
    *  <itemref ref="Description"/> 
    *  <itemdef id="Schema" namespace=""> 
    *     <itemref ref="location"/> 
    *     <itemref ref="version"/> 
    *     <itemref ref="namespace"/> 
    *  </itemdef> 
    *  <itemdef id="PartProperties" namespace=""> 
    *     <record id="Property" namespace="" repeat="true"> 
    *        <defn ref="name"/> 
    *        <fx ref="value"/> 
    *     </record> 
    *  </itemdef> 
  	 * </list> 
	 * </itemdef>
	 *
	 *example:
	 
	 <ns1:PayloadInfo>
    <ns1:PartInfo>
        <ns1:href>test.0.smime</ns1:href>
        <ns1:Description />
        <ns1:Schema>
            <ns1:location />
            <ns1:version />
            <ns1:namespace />
        </ns1:Schema>
        <ns1:PartProperties>
            <ns1:Property>
                <ns1:name>Description</ns1:name>
                <ns1:value>description</ns1:value>
            </ns1:Property>
            <ns1:Property>
                <ns1:name>MimeType</ns1:name>
                <ns1:value>application/pkcs7-mime</ns1:value>
            </ns1:Property>
        </ns1:PartProperties>
    </ns1:PartInfo>
    
     <ns1:PartInfo>
        <ns1:href>test.1.smime</ns1:href>
        <ns1:Description />
        <ns1:Schema>
            <ns1:location />
            <ns1:version />
            <ns1:namespace />
        </ns1:Schema>
        <ns1:PartProperties>
            <ns1:Property>
                <ns1:name>Description</ns1:name>
                <ns1:value>description</ns1:value>
            </ns1:Property>
            <ns1:Property>
                <ns1:name>MimeType</ns1:name>
                <ns1:value>text/xml</ns1:value>
            </ns1:Property>
        </ns1:PartProperties>
    </ns1:PartInfo>
    </ns1:PayloadInfo>
	 */
	
	public void addPayloadInfo(HashMap payloadInfoMap){
		if(payloadInfoMap == null) return;
		
		// Keys of payloadInfoMap are ignored; parts are numbered 1 to n in the map's iteration
		// order, which HashMap does not fix.
		Iterator iter = payloadInfoMap.values().iterator();
		
		RVSubList piList = new RVSubList();		
		int p = 0;
		
		HashMap partInfosMap = new HashMap();	
	
		while(iter.hasNext()){
			HashMap partInfoMap = (HashMap)iter.next();
			p++;
			// Payload parts get a # prefix on their href, where attachments get cid:.
			piList.add(p, getPartInfoMap(partInfoMap,"#"));			
		}	
		
		partInfosMap.put(AE_PARTINFO,piList.getData());
		

		put(AE_PAYLOADINFO,partInfosMap);
	
	}
	
	
	
	/**
	 * Copies only non-blank fields and rebuilds the properties as a numbered list. type chooses
	 * the href prefix, cid: or #, which is added only when absent; any other type leaves href
	 * unchanged.
	 */
	public static HashMap getPartInfoMap(HashMap partInfoMap,String type){
		
		String href = (String)partInfoMap.get(AE_HREF);
		String des = (String)partInfoMap.get(AE_DESCRIPTION);
		HashMap schemaMap = (HashMap)partInfoMap.get(AE_SCHEMA);		
		HashMap partPropMap = (HashMap)partInfoMap.get(AE_PARTPROPERTIES);		
		
		HashMap partInfo = new HashMap();
		
		if(StringUtils.isNotBlank(href)){
			if(StringUtils.equals(type, "cid:")){
				if (!href.startsWith("cid:")) {
					href = "cid:" + href;
				}
			}else {
				if(StringUtils.equals(type, "#")){ 
					if (!href.startsWith("#")) {
						href = "#" + href;
					}
				}
			}	
			
			partInfo.put(AE_HREF, href);
		}
		
		
		if(StringUtils.isNotBlank(des)){
			partInfo.put(AE_DESCRIPTION, des);
		}
		

		// A Schema entry always yields a Schema map, which is empty when location, version and
		// namespace are all blank.
		if(schemaMap != null){
			HashMap schMap = new HashMap();
			String location = (String)schemaMap.get(AE_LOCATION);
			String version = (String)schemaMap.get(AE_VERSION);
			String namespace =  (String)schemaMap.get(AE_NAMESPACE);
			
			if(StringUtils.isNotBlank(location)){
				schMap.put(AE_LOCATION, location);
			}
			
			if(StringUtils.isNotBlank(version)){
				schMap.put(AE_VERSION, version);
			}
			
			if(StringUtils.isNotBlank(namespace)){
				schMap.put(AE_NAMESPACE, namespace);
			}
			
			partInfo.put(AE_SCHEMA, schMap);
		}
		

		// Turns a flat name-to-value map such as {MimeType=text/xml} into {1={name=MimeType,
		// value=text/xml}}; numbering follows the HashMap's key order. PartProperties must contain
		// a Property map, or this throws NullPointerException.
		if(partPropMap != null){
			HashMap properties = (HashMap) partPropMap.get(AE_PROPERTY);
			RVSubList pList = new RVSubList();
			
			Iterator<String> pIter = properties.keySet().iterator();
			int i = 0;
			
			while(pIter.hasNext()){
				String key = pIter.next();
				String value = (String)properties.get(key);				
				
				Property prop = new Property();
				prop.addProperty(key, value);
				i++;
				pList.add(i, prop.getData());		
				
			}

			HashMap partProp = new HashMap();
			partProp.put(AE_PROPERTY, pList.getData());
			
			partInfo.put(AE_PARTPROPERTIES, partProp);
			
		}		
		
		
		return partInfo;
		
	}


}

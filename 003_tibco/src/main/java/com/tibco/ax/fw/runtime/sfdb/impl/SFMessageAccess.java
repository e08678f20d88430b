/*
 * Stores and reads store-and-forward messages across three tables: a message row in
 * BC_SFWS_MESSAGES (alias M), one row per trading partner in BC_SFWS_TPINFO (alias T), and
 * attachment rows with a binary payload in BC_SFWS_ATTACHMENTS_BIN, all linked by TRANS_ID. A
 * single shared instance is created through init together with getInstance or newInstance. Most
 * operations borrow a pooled connection, lock on that Connection object, switch auto-commit off
 * for writes and switch it back on afterwards. Reads turn Criteria objects into SQL text and go
 * through getMessages, which fetches joined message/partner rows in batches and adds attachment
 * metadata batch by batch. Writes insert the message row as UNINITIALIZED, then its partner and
 * attachment rows, and only then set it to PENDING; payloads can also be streamed in through
 * addMessageToStore, which hands its open connection to a cipher stream wrapper.
 */
package com.tibco.ax.fw.runtime.sfdb.impl;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccess;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.ESFDBAction;
import com.tibco.ax.fw.db.IMessageAttachment;
import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.db.ISFMsgStatusConstants;
import com.tibco.ax.fw.db.ISFMsgTPInfo;
import com.tibco.ax.fw.db.JDBCUtil;
import com.tibco.ax.fw.impl.om.OmUserAuthContext;
import com.tibco.ax.fw.notify.INotify;
import com.tibco.ax.fw.notify.NotifyException;
import com.tibco.ax.fw.notify.NotifyFactory;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.DBConnectionPoolManager;
import com.tibco.ax.fw.util.KSUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * The connection helpers used throughout (getDBConnection, freeDBConnection,
 * checkDBConnectionPool, getDBType) are not declared here and come from DbAccess. The singleton is
 * created and registered through the static methods below, not by calling the constructor
 * directly.
 */
public class SFMessageAccess extends DbAccess implements ISFMessageAccess, ISFMsgStatusConstants {
    
    /**
     * Message access database name
     */
    public static final String		DB_NAME = 
        "SFMessageAccess";
    
    /**
     * SF Message table name
     */
    protected static final String	T_MESSAGE = "BC_SFWS_MESSAGES";
    
    /**
     * SF Trading Partner table name
     */
    protected static final String	T_TPINFO = "BC_SFWS_TPINFO";
    
    /**
     * SF Payload table name
     */
    protected static final String	T_ATTACH = "BC_SFWS_ATTACHMENTS_BIN";
    
    /**
     * Alias for SF Message table
     */

    protected static final String	ALIAS_MESSAGE = "M";
    
    /**
     * Alias for SF Message table with "."
     */
    public static final String		ALIAS_MSGAPPEND = ALIAS_MESSAGE + ".";

    /**
     * Alias for SF Trading Partner table
     */
    protected static final String	ALIAS_TPINFO = "T";
    
    /**
     * Alias for SF Trading Partner table with "."
     */
    public static final String		ALIAS_TPAPPEND = ALIAS_TPINFO + ".";
    
    /**
     * Alias for SF Payload table
     */
    protected static final String	ALIAS_ATTACH = "A";
    
    /**
     * Alias for SF Payload table with "."
     */
    public static final String		ALIAS_ATTACHAPPEND = ALIAS_ATTACH + ".";
    
    /**
     * Attachment ID Column
     */
    protected static final String	CA_ID = "ATTACHMENT_ID";
    
    /**
     * Attachment message ID column
     */
    protected static final String	CA_MSGID = "TRANS_ID";
    
    /**
     * Attachment compressed column
     */
    protected static final String	CA_COMPRESSED = "COMPRESSED";
    
    /**
     * Attachment data encoding column
     */
    protected static final String	CA_DATAENCODING = "DATA_ENCODING";
    
    /**
     * Shared key column
     */
    protected static final String	CA_SHARED_KEY = "SHARED_KEY";
    
    /**
     * Password prot column
     */
    protected static final String	CA_PWD_PROTECT = "PWD_PROTECT";
    
    /**
     * Stream size  column
     */
    protected static final String	CA_STREAM_SIZE = "STREAM_SIZE";
    
    /**
     * Content of BLOB
     */
    protected static final String	CA_DATA = "BINVAL";
    
    /**
     * Attachment size column
     */
    public static final String		CA_PAYLOADSIZE = "PAYLOAD_SIZE";
    
    /**
     *  ordering of attachment
     */
    protected static final String	CA_ORDER = "ATTACHMENT_ORDER";
    
    /**
     * Attachment content ID column
     */
    protected static final String	CA_CONTENTID = "CONTENT_ID";
    
    /**
     * Attachment content type column
     */
    protected static final String	CA_CONTENTTYPE = "CONTENT_TYPE";
    
    /**
     * Attachment filename column
     */
    public static final String 		CA_FILENAME= "AUX1";
    
    /**
     * Attachment filename in upper case, for filtering
     */
    public static final String 		CA_FILENAME_UPPER_CASE= "AUX2";

    /**
     * Payload is file ref column
     */
    public static final String 		CA_PAYLOAD_ISFILEREF = "AUX6";
    
    /**
     * Payload is file reference column
     */
    public static final String 		CA_PAYLOAD_FILEREF = "AUX7";
    
    /**
     * Process-wide instance shared by getInstance and both newInstance overloads. Whichever of
     * them runs first decides how the instance is built, through DbAccessFactory or directly from
     * an IJdbcInfo. Every later call returns that same object and ignores its own arguments.
     */
    private static SFMessageAccess access=null;
    
    /* Instance flag */
    private static boolean			inited = false;

    /**
     * This HashMap hold the status enumeration as Key and it's corresponding DB values 
     */
    protected HashMap<ISFMsgStatus, String> mMapMsgStatus = new HashMap<ISFMsgStatus, String>();
    
    /**
     * This HashMap hold the status enumeration as Key and it's corresponding DB values 
     */
    protected HashMap<ISFTPInfoStatus, String> mMapTPStatus = new HashMap<ISFTPInfoStatus, String>();
    
    /**
     * System property that getMessages reads to decide how many joined rows make up one batch
     * before the attachment lookup for that batch runs.
     */
    public static final String BC_STOREFORWARD_FETCHSIZE_PER_QUERY = "bc.storeforward.FetchSizePerQuery";
    /**
     * Default batch size, kept as text. getMessages parses it with Integer.parseInt and uses 300
     * when the property value does not parse as an int.
     */
    public static final String BC_STOREFORWARD_FETCHSIZE_PER_QUERY_COUNT = "300";

    /**
     * Table parameters used when registering the access object
     */
    public static final String[] SFTABLE_PARAMS =   {T_MESSAGE,
                                                    T_TPINFO,
                                                    T_ATTACH,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null};
    
    /**
     * Registers the access object once per process
     */
    public static void init() {
		// Guard so that registration runs once per process.
		if ( inited == true ) return;
        
		// 1) Register access object 
        try {
            // Registers this class under DB_NAME with its three table names; the other six
            // parameter slots are null. getInstance later asks getDbAccessHandle(DB_NAME) for the
            // object and casts it to this class.
            DbAccessFactory.registerDbAccessImpl(DB_NAME,
                                                 SFMessageAccess.class.getName(),
                                                 SFTABLE_PARAMS, // List of table name + any other params
                                                 null, null, null);
            
		} catch (B2BException be) {/* Ignore */}
		// Reached whether or not registration succeeded, because the B2BException above is
		// swallowed. A failed registration is therefore not retried by later calls.
		inited = true;
	}    

    /**
     * Normal constructor
     * @param jdbcInfo
     */
    public SFMessageAccess(IJdbcInfo jdbcInfo){
    	// The superclass gets DB_NAME and the JDBC settings. The status maps are filled next,
    	// before any update method can look them up.
    	super(DB_NAME,jdbcInfo);
    	loadMap();
    }
    
        
    /**
     * Load the map initially with the EMessage Status Enum 
     */
    private void loadMap() {
        
        // Goes through every ISFMsgStatus constant and stores the string written to the STATUS
        // column. A constant not named in this chain gets no entry, so mMapMsgStatus.get returns
        // null for it and null is what gets bound.
        ISFMsgStatus[] list = ISFMsgStatus.values();
        for (int i=0;i < list.length; i++) {
           ISFMsgStatus  e = list[i];
           if (ISFMsgStatus.PENDING == e) 
               mMapMsgStatus.put(e, "PENDING");
           else if (ISFMsgStatus.COMPLETED == e) 
               mMapMsgStatus.put(e, "COMPLETED");
           else if (ISFMsgStatus.INPROGRESS == e)
               mMapMsgStatus.put(e, "INPROGRESS");
           else if (ISFMsgStatus.UNINITIALIZED == e)
               mMapMsgStatus.put(e, "UNINITIALIZED");
           else if (ISFMsgStatus.EXPIRED == e)
               mMapMsgStatus.put(e, "EXPIRED");
        }
        
        // Same translation for partner statuses. Two stored strings differ from the constant
        // names: DWN_LIMIT_REACHED is stored as DWN_LIMIT_RCHD and MSG_DOWNLOAD as MSG_DOWNLOADED.
        // Any SQL filter on TPINFO.STATUS has to use the stored spellings.
        ISFTPInfoStatus[] tplist = ISFTPInfoStatus.values();
        for (int i=0;i < tplist.length; i++) {
           ISFTPInfoStatus  t = tplist[i];
           if (ISFTPInfoStatus.PENDING == t)
               mMapTPStatus.put(t, "PENDING");
           else if (ISFTPInfoStatus.COMPLETED == t)
               mMapTPStatus.put(t, "COMPLETED");
           else if (ISFTPInfoStatus.INPROGRESS == t)
               mMapTPStatus.put(t, "INPROGRESS");
           else if (ISFTPInfoStatus.UNINITIALIZED == t)
               mMapTPStatus.put(t, "UNINITIALIZED");
           else if (ISFTPInfoStatus.EXPIRED == t)
               mMapTPStatus.put(t, "EXPIRED");
           else if (ISFTPInfoStatus.ALERTED_TO_PP == t)
               mMapTPStatus.put(t, "ALERTED_TO_PP");
           else if (ISFTPInfoStatus.ALERTED_TO_TP == t)
               mMapTPStatus.put(t, "ALERTED_TO_TP");
           else if (ISFTPInfoStatus.DWN_LIMIT_REACHED == t)
               mMapTPStatus.put(t, "DWN_LIMIT_RCHD");
           else if (ISFTPInfoStatus.MSG_DOWNLOAD == t)
               mMapTPStatus.put(t, "MSG_DOWNLOADED");
        }
    }
    
    /**
     * @return
     */
    public synchronized static ISFMessageAccess getInstance(){
        // Lazy creation under the class lock. It registers the access object, asks DbAccessFactory
        // for the handle and casts it. Concurrent first callers are serialized by synchronized, so
        // only one handle is kept.
        if (access==null) {
            // 1) Register access object
            init();
            // 2) Create access object AND 3) get the access object
            access = (SFMessageAccess) DbAccessFactory.getDbAccessHandle(SFMessageAccess.DB_NAME);
        }
        return access;
    }  

    /**
     * @return
     */
    public static synchronized ISFMessageAccess newInstance(){
        // Same body as getInstance and the same access field. Calling either method first fixes
        // the instance for both.
        if (access==null) {
            // 1) Register access object
            init();
            // 2) Create access object AND 3) get the access object
            access = (SFMessageAccess) DbAccessFactory.getDbAccessHandle(SFMessageAccess.DB_NAME);
        }
        return access;
    }
    
    /**
     * @param jdbcInfo
     * @return
     */
    public static synchronized ISFMessageAccess newInstance(IJdbcInfo jdbcInfo) {
        // Builds from jdbcInfo only when no instance exists yet. If getInstance or the no-argument
        // newInstance ran first, the jdbcInfo passed here is ignored and the factory-made instance
        // is returned.
        if (access == null) {
            init();
            // Constructed directly, without asking the factory for a handle. init has already run,
            // so the registration under DB_NAME is still in place for later factory lookups.
            access = new SFMessageAccess(jdbcInfo);
        }
        return access;
    }    
    /**
     * @return
     * @throws B2BException
     */
    public List<ISFMessage> getMessagesNoBin(String tpName) throws B2BException{
    	// No host filter and no date range. The chain ends in the six-argument form with bInbox
    	// true and no protocol filter.
    	return this.getMessagesNoBin(tpName, null,null,null);
    }
    
    /**
     * @return
     * @throws B2BException
     */
    public List<ISFMessage> getMessagesNoBin(String tpName, String hostName) throws B2BException{
    	// Adds a host filter. The dates stay null, so no TS condition is added.
    	return this.getMessagesNoBin(tpName, hostName,null,null);
    }
    
    /**
     * @param hostName
     * @param fromDate
     * @param toDate
     * @return
     * @throws B2BException
     */
    public List<ISFMessage> getMessagesNoBin(String tpName, String hostName, Date fromDate, Date toDate) throws B2BException{
        // Defaults to the inbox, which is FLOW_DIRECTION "1".
        return this.getMessagesNoBin(tpName, hostName,fromDate,toDate,true);
    }
    
    public List<ISFMessage> getMessagesNoBin(String tpName, String hostName, Date fromDate, Date toDate, boolean bInbox) throws B2BException{
        // The protocol filter is left null. StringUtils.isEmpty treats null and "" alike, so
        // neither adds a PROTOCOL_NAME condition.
        return this.getMessagesNoBin(tpName,hostName,null,fromDate,toDate,bInbox);
    }
    
    public List<ISFMessage> getMessagesNoBin(String tpName, String hostName, String protocolName, Date fromDate, Date toDate, boolean bInbox) throws B2BException{
        // Every condition goes into group 1 of one Criteria. getMessageQuery later turns that
        // group into the WHERE clause and the ordered bind values.
        Criteria criteria = new Criteria();
        // join the message row with its trading partner rows
        criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND + "TRANS_ID", 8, ALIAS_TPAPPEND + "TRANS_ID"));
        // Blank filters are skipped rather than compared with an empty string. For example, tpName
        // "" returns messages for all partners.
        if(!StringUtils.isEmpty(protocolName))
        criteria.addCondition(1, new Condition("PROTOCOL_NAME", 0, protocolName));
        if(!StringUtils.isEmpty(tpName))
            criteria.addCondition(1, new Condition(ALIAS_TPAPPEND + "TPNAME", 0, tpName));
        if(!StringUtils.isEmpty(hostName))
            criteria.addCondition(1, new Condition(ALIAS_TPAPPEND + "HOSTNAME", 0, hostName));
        
        // There are three date cases. Both bounds give one M.TS condition holding a two-element
        // Timestamp array. Only one bound gives a single-Timestamp condition with its own operator
        // code. No dates give no TS condition at all.
        if (fromDate != null && toDate != null) {
            Date[] betweenDates = { new Timestamp (fromDate.getTime()), new Timestamp (toDate.getTime()) };
            criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND + "TS", 2, betweenDates));
        }else if (fromDate == null && toDate != null) { 
            criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND + "TS", 3, new Timestamp (toDate.getTime()) ) );
        }else if (fromDate != null && toDate == null) {
            criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND + "TS", 4, new Timestamp (fromDate.getTime()) ) );
        }
        
        String dir ="0";
        // bInbox true selects FLOW_DIRECTION "1" and false selects "0", checked on the message row.
        if(bInbox)
            dir = "1";
        criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND + "FLOW_DIRECTION", 0, dir));
        // Only partner rows with MARKED_DEL 0 take part. A partner unlinked through removeTPInfo,
        // which sets MARKED_DEL to 1, stops seeing the message, while the other partners still see
        // it.
        criteria.addCondition(1, new Condition(ALIAS_TPAPPEND + "MARKED_DEL", 0, 0));
       
        // Ascending by time, with attachment metadata but no payload, no attachment criteria and
        // no row limit. Because withAttachment is true, messages without any attachment row are
        // dropped from the result.
        return this.getMessages(criteria, true, true, false, null,-1);
    }

    /**
     * returns a list of ISFMessage which are pending to be sent to server by the interior instance
     * @return
     * @throws B2BException
     */
    @Override
    public List<ISFMessage> getInteriorMsgsForPoller() throws B2BException{
    	// Selects joined rows with FLOW_DIRECTION "0" whose message STATUS is still PENDING. The
    	// literal matches the string loadMap stores for ISFMsgStatus.PENDING.
    	Criteria criteria = new Criteria ();
    	criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND + "TRANS_ID", 8, ALIAS_TPAPPEND + "TRANS_ID"));
    	criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND + "FLOW_DIRECTION", 0, "0"));
    	criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND + "STATUS", 0, "PENDING"));
    	
    	// Goes through the five-argument getMessages, which supplies a null attachment Criteria.
    	// Messages without attachment rows are left out of the result.
    	return this.getMessages(criteria, true, true, false,-1);
    }

    /**
     * returns a list of ISFMessage that has expiration date before the current date
     * @return list if ISFMessage that represnt expired msgs.
     * @throws B2BException
     */
    public List<ISFMessage> getExpiredMsgsForPoller() throws B2BException{
    	// Compares the partner EXPIRATION with the current time. There is no direction filter, so
    	// messages of both flow directions are returned.
    	Criteria criteria = new Criteria ();
    	criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND + "TRANS_ID", 8, ALIAS_TPAPPEND + "TRANS_ID"));
    	// The time is taken once per call, so every row is compared with the same instant.
    	Timestamp ts = new Timestamp (new Date().getTime());
    	criteria.addCondition(1, new Condition(ALIAS_TPAPPEND+"EXPIRATION", 3, ts ));
    	
    	return this.getMessages(criteria, true, true, false, -1);
    }
    
    
    /**
     * Retrieves all the messages from the DB. This retrieves the message properties and corresponding trading partner information 
     * One of every attachment is included but without the actual payload. 
     * @param direction the direction of messages that needs to be fetched.
     * @return
     * @throws B2BException
     */
    @Override
	public List<ISFMessage> getExpiredMsgsForPoller(boolean direction) throws B2BException {
    	Criteria criteria = new Criteria ();
    	criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND + "TRANS_ID", 8, ALIAS_TPAPPEND + "TRANS_ID"));
    	// Taken once and used by both passes below, so the count and the trim judge each partner
    	// against the same instant.
    	Timestamp ts = new Timestamp (new Date().getTime());
    	// true selects FLOW_DIRECTION "1" and false selects "0". No expiration filter goes into
    	// the SQL: every message of that direction is fetched and expiry is judged in Java below.
    	criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND+"FLOW_DIRECTION", 0, (direction?"1":"0")));
    	
    	// Reads attachment metadata only. getMessages has already removed messages that have no
    	// attachment row.
    	List<ISFMessage> allList = this.getMessages(criteria, true, true, false, null,-1);
    	List<ISFMessage> filteredList = new ArrayList<ISFMessage>();
    	for (ISFMessage sfmsg : allList) {
    		/*
    		 * check if all tps of each msg are expired; 
    		 * if so the message is marked as "last".
    		 */
    		List<ISFMsgTPInfo> tpInfoList = sfmsg.getTPDetails();
    		// A partner counts when it has an expiration time and is either past it or marked for
    		// delete. A partner with a null expiration never counts, so its message cannot be
    		// flagged last. Example: three partners, two expired and one marked deleted (all with
    		// expirations), give 3 of 3 and setLast(true). If one is still valid it is 2 of 3 and
    		// setLast(false).
    		int total = tpInfoList.size();
    		int expired_count = 0;
    		for (ISFMsgTPInfo tpinfo : tpInfoList) {
    			if (tpinfo.getExpirationTime() != null
    				&&			
    					(
    							tpinfo.getExpirationTime().before(ts) // get tps that are expired
    						||
    							tpinfo.isMarkedForDelete()			// collect the tps that are marked for delete 
    					)	
    				)
    			expired_count++;
    		}
    		// The cast relies on readMessage, which creates SFMessage instances for every message
    		// getMessages returns.
    		if (expired_count == total) {
    			((SFMessage)sfmsg).setLast(true);
    		}else {
    			((SFMessage)sfmsg).setLast(false);
    		}
    		
        	// Runs from the end so that List.remove(i) does not shift entries not yet visited.
        	// Partners that have an expiration and are either still valid or marked deleted are
        	// dropped. What remains are partners already expired and not marked, plus any with a
        	// null expiration.
        	for (int i= tpInfoList.size()-1; i >= 0 ;i--) {
        		ISFMsgTPInfo tpinfo = tpInfoList.get(i); 
    			if (tpinfo.getExpirationTime() != null
    				&&			
    						(	
    							tpinfo.getExpirationTime().after(ts) //get tps that are not expired
    						|| 							
    								tpinfo.isMarkedForDelete() //ignore the tps that are marked for delete
    						)
    				)
    				tpInfoList.remove(i);
        	}
    	}
    	
    	// Every fetched message is returned, including those whose partner list is now empty.
    	return allList;
    	
    }

    /**
     * This will unlink the specified message from the tp.
     */
    @Override
    public void markTPForDelete(ISFMessage msg, ISFMsgTPInfo tpinfo, boolean bFromPoller) throws B2BException {
    	// A null message is ignored without any error.
    	if (msg == null) return;
    	try {
			// The message's own ID becomes storeId and its user transaction ID becomes msgId. The
			// misc message is sent only when the call does not come from the poller. Any exception
			// is discarded below, including a B2BException for a missing row, so the caller cannot
			// tell whether the partner was marked.
			unlinkTPInfo(msg.getID(), msg.getUserTransactionID(), tpinfo.getPartnerName(), tpinfo.getHostName(), !bFromPoller);    		
    	}catch (Exception e) {
    		//do nothing
    	}
    	
    }
    
    
    /**
     * @param msg
     * @param status
     * @return
     * @throws B2BException
     */
    @Override
    public int updateMsgStatus(ISFMessage msg, ISFMsgStatus status) throws B2BException {
        // Returns the row count from updateMsgInfo. That count is 0 when the SQL failed, because
        // the failure is logged rather than thrown.
        return updateMsgInfo(msg, status);
    }
    
    /**
     * @param tpInfo
     * @param tpStatus
     * @return
     * @throws B2BException
     */
    public int updateTpInfoStatus(ISFMsgTPInfo tpInfo, ISFTPInfoStatus tpStatus) throws B2BException {
        // Returns the rows updated. The UPDATE matches TRANS_ID and TPNAME only, so every row for
        // that partner name under the message changes, whatever its host.
        return updateTPInfo(tpInfo, tpStatus);
    }
    
    /**
     * @param attachment
     * @return
     * @throws B2BException
     */
    public int updateMessageAttachment(IMessageAttachment attachment, boolean sendNotify) throws B2BException {
        // bSendNotify matters only after the update has committed; updateMsgAttachmentInfo checks
        // the other conditions.
        return updateMsgAttachmentInfo(attachment, sendNotify);
    }
    
    /**
     * @param tpInfo
     * @return
     * @throws B2BException
     */
    public int incTPInfoMsgCount(ISFMsgTPInfo tpInfo) throws B2BException {
        // Reads the current CURMSGCOUNT and writes that value plus one, inside one transaction.
        return updateTPInfoCurMsgCount(tpInfo);
    }
    
    /**
     * Returns only the properties and not TP info or attachment information 
     * @return
     * @throws B2BException
     */
    @SuppressWarnings("unused")
	private List<ISFMessage> getMessagesWithoutAttachment() throws B2BException {
        // Null criteria means no WHERE clause, so every joined message/partner pair is read.
        // withAttachment false keeps messages that have no attachments.
        return this.getMessages(null, true, false, false, null,-1);
    }
    
    /**
     * Returns the properties, TP info and all the attachment information 
     * @return
     * @throws B2BException
     */
    @SuppressWarnings("unused")
	private List<ISFMessage> getMessagesWithAttachment() throws B2BException {
        // Same full read, but with attachment metadata. withBin is false, so no payload bytes are
        // fetched.
        return this.getMessages(null, true, true, false, null,-1);
    }
    /**
     * Returns the properties and TP info matching the specified criteria.
     * Also you can request for the most recent n messages using the rowsToReturn value. Sorting is performed to 
     * satisfy these conditions which may affect the performance
     * @param criteria
     * @param rowsToReturn
     * @return
     * @throws B2BException
     */
	public List<ISFMessage> getMessagesWithoutAttachment(Criteria criteria, boolean ascSort,
			int rowsToReturn) throws B2BException {
		// The attachment lookup is off here. Each message is added to the result as soon as its
		// first row is read, and none is dropped for lacking attachments.
		return this.getMessages(criteria, ascSort, false, false, null,rowsToReturn);
	}
	public List<ISFMessage> getMessagesWithoutAttachment(Criteria criteria, boolean ascSort, Criteria attachCriteria,
			int rowsToReturn) throws B2BException {
		// attachCriteria is passed on, but getMessages applies it only on the attachment path,
		// which withAttachment false skips.
		return this.getMessages(criteria, ascSort, false, false, attachCriteria,rowsToReturn);
	}
	
    /**
     * Returns the properties, TP info and all the attachment information matching the specified criteria.
     * Also you can request for the most recent n messages using the rowsToReturn value. Sorting is performed to 
     * satisfy these conditions which may affect the performance
     * @param criteria
     * @param rowsToReturn
     * @return
     * @throws B2BException
     */
    @Override
	public List<ISFMessage> getMessagesWithAttachment(Criteria criteria, boolean ascSort,
			int rowsToReturn) throws B2BException {
		// withBin is false, so attachment rows carry metadata and no payload stream.
		// getAttachmentBin is the path that opens a payload.
		return this.getMessages(criteria, ascSort, true, false, null,rowsToReturn);
	}
	
    /**
     * Returns the properties, TP info and all the attachment information matching the specified criteria.
     * Also you can request for the most recent n messages using the rowsToReturn value. Sorting is performed to 
     * satisfy these conditions which may affect the performance
     * @param criteria
     * @param rowsToReturn
     * @return
     * @throws B2BException
     */
    @Override
	public List<ISFMessage> getMessagesWithAttachment(Criteria criteria, boolean ascSort, Criteria attachCriteria,
			int rowsToReturn) throws B2BException {
		// attachCriteria narrows the attachment query. A message whose attachments all fail it
		// ends up with no first attachment and is removed from the result.
		return this.getMessages(criteria, ascSort, true, false, attachCriteria,rowsToReturn);
	}
    
	
	/**
     * Returns the properties, TP info and attachment information excluding the payload matching the specified criteria.
     * Also you can request for the most recent n messages using the rowsToReturn value. Sorting is performed to 
     * satisfy these conditions which may affect the performance
     * @param criteria
     * @param rowsToReturn
     * @return
     * @throws B2BException
     */
    @Override
	public List<ISFMessage> getMessagesWithAttachmentNoBin(
			Criteria criteria, boolean ascSort,
			int rowsToReturn) throws B2BException {
		// Same call as getMessagesWithAttachment without attachCriteria.
		return this.getMessages(criteria, ascSort, true,false,null, rowsToReturn);
	}

	/**
	 * Marks the specified Trading Partner Information for corresponding message id as deleted
	 * @param storeId
	 * @param tpName
	 * @param hostName
	 * @throws B2BException
	 */
	public void unlinkTPInfo(String storeId, String msgId, String tpName, String hostName, boolean sendMiscMsg)
    throws B2BException {
		// Every unlinkTPInfo overload ends in removeTPInfo; this one lets the caller decide
		// whether the misc message is sent.
		this.removeTPInfo(storeId, msgId, tpName,hostName, sendMiscMsg);
    }
	
	
    /**
     * Marks the specified Trading Partner information for corresponding storage id as deleted
     * @param msgId
     * @param tpName
     * @param hostName
     * @throws B2BException
     */
    @Override
	public void unlinkTPInfo(String storeId, String msgId, String tpName, String hostName)
    throws B2BException {
		// Always sends the misc message after the row is marked.
		this.removeTPInfo(storeId, msgId, tpName,hostName,true);
    }    
	
	
    /**
     * Marks the specified Trading Partner information for corresponding message id as deleted
     * @param msgId
     * @param tpName
     * @param hostName
     * @throws B2BException
     */
	public void unlinkTPInfo(String msgId, String tpName, String hostName)
    throws B2BException {
		// Without a storeId the message is found by USER_TRANS_ID and FLOW_DIRECTION "1" alone.
		// The lookup fails with B2BException if that user ID matches more than one such message.
		this.removeTPInfo(null, msgId, tpName,hostName,true);
    }
    
	/**
	 * Returns the specified message with the corresponding ID
	 * @param msgID
	 * @return
	 * @throws B2BException
	 */
    @Override
	public ISFMessage getMessage(String msgID) throws B2BException {
        // The partner join is needed because getMessages reads partner columns from every row. A
        // message with no partner row is therefore not found.
        Criteria criteria = new Criteria ();
    	criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND + "TRANS_ID", 8, ALIAS_TPAPPEND + "TRANS_ID"));
    	criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND + "TRANS_ID", 0, msgID));
    	
    	// withAttachment is true, so a message without an attachment row gives an empty list, and
    	// the method returns null.
    	List<ISFMessage> list = this.getMessages(criteria, true, true, false, null,-1);
    	// A message comes back once even when it has several partner rows, because getMessages
    	// merges rows by TRANS_ID.
    	if (list != null && list.size() > 0 ) return list.get(0);
    	return null;
	}
	
	public ISFMessage getMessage(String msgID, String tpName) throws B2BException {
        Criteria criteria = new Criteria ();
    	criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND + "TRANS_ID", 8, ALIAS_TPAPPEND + "TRANS_ID"));
    	criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND + "TRANS_ID", 0, msgID));
    	// With a partner name, only that partner's rows are joined, so the returned message
    	// carries only those partner details. A blank name behaves like getMessage(msgID).
    	if(!StringUtils.isEmpty(tpName))
            criteria.addCondition(1, new Condition(ALIAS_TPAPPEND + "TPNAME", 0, tpName));
    	
    	List<ISFMessage> list = this.getMessages(criteria, true, true, false, null,-1);
    	if (list != null && list.size() > 0 ) return list.get(0);
    	return null;
	}
	/**
	 * This returns the binary message for the attachment related to the message passed in.
	 * @param msg
	 * @return
	 * @throws B2BException
	 */
    @Override
	public IMessageAttachment getAttachmentBin(ISFMessage msg) throws B2BException {
        // The public form always requests the binary, so the returned attachment holds an open
        // payload stream.
        return getAttachmentBin(msg, true);
    }
	
	/**
	 * This returns the binary message OR the binary stream for the attachment related to the message passed in.
	 * @param msg
	 * @return
	 * @throws B2BException
	 */
	private IMessageAttachment getAttachmentBin(ISFMessage msg, boolean withBin) throws B2BException {
        checkDBConnectionPool();
        DBConnectionEntry ce = getDBConnection();
		Connection con = ce.getConnection();
        
        IMessageAttachment att = null;
        
        synchronized(con) {
			PreparedStatement stmt = null;
            ResultSet rs = null;
            // The message's attachment list is emptied first, so afterwards it holds only what
            // this call reads.
            msg.getAttachments().clear();
			try {
                List<String> ids = new ArrayList<String>();
                ids.add(msg.getID());
                List values = new ArrayList ();
                // A null attachment Criteria and a one-element ID list give WHERE TRANS_ID IN (?)
                // with the ID placed in values. withBin adds the BINVAL column.
                String sql = getAttachmentQuery(null, ids, withBin, values);
                if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
                    TracerFactory.dft().debug("SFMessageAccess sql:" + sql);
                stmt = con.prepareStatement(sql);
                for(int i = 0; i < values.size(); i++) {
                    Object obj = values.get(i);
                    JDBCUtil.setStatementValue(con, stmt, i+1, "", "", obj);
                }
                rs = stmt.executeQuery();
                // Only the first matching row is read. The query has no ORDER BY, so for a message
                // with several attachments, which one comes back depends on the database.
                if (rs.next()) {
                    // The statement and result set are passed in because, with the binary, the
                    // payload stream wraps them and reads from them after this method returns.
                    att = readAttachment(rs, ce, stmt, msg, withBin);
                }
			} 
			catch (SQLException ex) {
                TracerFactory.dft().trace(ex);
				// Exception Handling
				maybeDealWithBadConn(ce, con, ex);
			}
			finally {
				// with the binary the stream keeps the result set and statement open
				try {
                    // When an attachment was read with its binary, rs and stmt stay open for its
                    // stream. They are closed here only without binary or when no row was found.
                    if ((!withBin || att == null) && rs != null) rs.close();
				} catch (SQLException ex) {
					// Exception Handling
                    TracerFactory.dft().trace(ex);
				}
				try {
					if ((!withBin || att == null) && stmt != null) stmt.close();
				} catch (SQLException ex) {
					// Exception Handling
                    TracerFactory.dft().trace(ex);
				}
                // On SQL Server the attachment query carries ROWLOCK, HOLDLOCK hints. Committing
                // ends the transaction that holds those locks before the connection goes back to
                // the pool.
                if ( isDBMSSQL(getDBType())) {
                    try {
                        con.commit();
                    } catch (SQLException ex) {
                        TracerFactory.dft().trace(ex);
                    }
                }
                // The connection entry returns to the pool in every case, including after SQL
                // errors.
                freeDBConnection(ce);
			}
        }
        return att;
    }
    
    /**
     * Actual implementation that retrieves all the data tied to particular messages
     * @param criteria
     * @param maxRowsToReturn
     * @return
     * @throws B2BException
     */
    private List<ISFMessage> getMessages(
            Criteria criteria, boolean ascSort,
			boolean withAttachment, boolean withBin,
			int maxRowsToReturn)
    throws B2BException {
    	// Four-flag form that passes no attachment Criteria.
    	return this.getMessages(criteria, ascSort, withAttachment, withBin, null, maxRowsToReturn);
    }
    
	/**
	 * Core reader. It runs one joined message/partner query and consumes the rows in batches. Each
	 * row adds a partner to its message, and for each batch it optionally loads attachment rows
	 * for the messages first seen in that batch. The loop stops when the rows run out, when a
	 * batch brings no new message, or when enough attachment rows have been gathered. Results keep
	 * first-seen order unless attachments are loaded, in which case they follow attachment row
	 * order.
	 */
	private List<ISFMessage> getMessages(
			Criteria criteria, boolean ascSort,
			boolean withAttachment, boolean withBin,
			Criteria attachCriteria,
			int maxRowsToReturn)
			throws B2BException {
		checkDBConnectionPool();
		DBConnectionEntry ce = getDBConnection();
		Connection con = ce.getConnection();
		List<ISFMessage>msgs = new ArrayList<ISFMessage>();
        
		// maxCount starts at -1, so the property is always read. A value that does not parse as an
		// int falls back to 300.
		int maxCount = -1;
		if(maxCount < 0) {
			String mCount = System.getProperty(BC_STOREFORWARD_FETCHSIZE_PER_QUERY, 
					    BC_STOREFORWARD_FETCHSIZE_PER_QUERY_COUNT);
	    	try {
	            maxCount= Integer.parseInt(mCount);
			} catch (NumberFormatException nfe) {
				maxCount = 300;
	    	}
		}
        synchronized(con) {
            // Target count: a positive limit is raised by one, so 50 becomes 51. Zero and negative
            // limits are kept as they are.
            int max = 0;
        	if(maxRowsToReturn>0)
        	{
        		max = maxRowsToReturn+1;
        	}
        	else
        	{
        		max = maxRowsToReturn;
        	}
        	int ResultPerQuery = maxCount;
        	// Splits the target into full batches plus a remainder. With the default 300 and a
        	// limit of 650: max is 651, TimesToQuery is 2 and mod is 51, so the batch with ii == 1
        	// may take 351 rows.
        	int TimesToQuery = max / ResultPerQuery;
        	int mod = max % ResultPerQuery;
        	
        	// No limit, for example -1, gives -1 / 300 = 0 and -1 % 300 = -1. The target then
        	// becomes Integer.MAX_VALUE, that is 2147483647 / 300 = 7158278 batches with no
        	// remainder, which reads until the rows run out. A limit of 0 keeps TimesToQuery at 0
        	// and still runs one batch below.
        	if(TimesToQuery < 0 || mod < 0)
        	{
        		max = Integer.MAX_VALUE;
        		TimesToQuery = max / ResultPerQuery;
        		mod = 0;
        	}
			// Maps TRANS_ID to its message across all batches. Partner rows that arrive later or
			// out of order are merged into the message already read instead of creating a
			// duplicate.
			Map<String, ISFMessage> map = new HashMap<String, ISFMessage>();
			PreparedStatement stmt = null;
	        ResultSet rs = null;
			try {
				try {
					List<String> values = new ArrayList ();
					// getMessageQuery appends the criteria's bind values to values in placeholder
					// order, and they are bound by position just below.
					String sql = getMessageQuery(criteria, ascSort, values);
					if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
						TracerFactory.dft().debug("SFMessageAccess sql:" + sql);
					stmt = con.prepareStatement(sql);
					for(int i = 0; i < values.size(); i++) {
						Object obj = values.get(i);
						JDBCUtil.setStatementValue(con, stmt, i+1, "", "", obj);
					}
					rs = stmt.executeQuery();
					boolean bResultFilled = false;
					int ii = 0;
					int TotalBinFilled = 0;
					int BinFilledPerQuery = 0;
					boolean bResultAvailable = false;
					while(true)
					{
						// Row budget for this batch, counted in joined rows, not messages: a
						// message with three partners uses three.
						int CacheResults = ResultPerQuery;
						// Only the batch whose index is TimesToQuery - 1 receives the remainder
						// rows.
						if(ii == TimesToQuery - 1)
							CacheResults += mod;
						// IDs of messages first seen in this batch; they drive this batch's
						// attachment query.
						List<String> ids = new ArrayList<String> ();
						bResultAvailable = rs.next();
						while (bResultAvailable) {
							ISFMessage msg = null;
							String id = rs.getString(CA_MSGID);
							msg = map.get(id);
							boolean bAdded = false;
							if (msg == null) {
								// On a message's first row readMessage builds it from the message
								// columns. Later rows for that message only add partner details.
								msg = readMessage(rs);
							} else {
								bAdded = true;
							}
							// Every row adds one partner entry to its message.
							readTPInfo(rs, msg);
							// Without attachments the result list is filled here, in query order.
							// With attachments, getAttachments adds each message when an
							// attachment row for it arrives.
							if (!withAttachment && !bAdded) msgs.add(msg);
							if (!bAdded) {
								map.put(msg.getID(), msg);
								ids.add(msg.getID());
							}
							// Budget spent. The current row is already consumed, so
							// bResultAvailable is set true to let the outer loop try another
							// batch; the rs.next() there moves past this row.
							if (--CacheResults <= 0){
								bResultAvailable = true;
								break;
							}
							bResultAvailable = rs.next();
						}
						
						// Attachment lookup for only this batch's new IDs. The return value counts
						// attachment rows, not messages.
						if(withAttachment && ids.size() > 0) 
						{
							BinFilledPerQuery = getAttachments(con, ce, criteria, attachCriteria, withBin, ids, map, msgs, ResultPerQuery);
	                                                TotalBinFilled += BinFilledPerQuery;
                                                        // A batch counts toward TimesToQuery only when it
                                                        // returned exactly ResultPerQuery attachment rows.
                                                        // Otherwise ii stays the same and the loop goes on
                                                        // while rows remain.
                                                        if(BinFilledPerQuery == ResultPerQuery) ii++;
                                                        // Stops once the attachment rows gathered reach the
                                                        // target, for example 51 rows for a limit of 50.
                                                        if(TotalBinFilled >= max)
                                                        {
                                                            bResultFilled = true;
                                                            ii = TimesToQuery;
                                                        }
						}
						else
							ii++;
						// A batch with no new message ends the reading. That happens when the
						// result set is exhausted or when the batch only extended messages already
						// seen.
						if(ids.size() <= 0)
						{
							bResultFilled = true;
							ii = TimesToQuery;
						}
						if(bResultFilled)
							break;
						// Another batch runs only while batches remain and the last read found a
						// row. Otherwise the loop ends with what has been collected.
						if(ii < TimesToQuery && bResultAvailable)
						{
							continue;
						}
						break;
					}
				} 
				finally {
					try {
						// The inner finally closes the cursor and statement before the outer
						// handlers commit and free the connection.
						if (rs != null) rs.close();
					} catch (SQLException ex) {
						// Exception Handling
						TracerFactory.dft().trace(ex);
					}
					try {
						if (stmt != null) stmt.close();
					} catch (SQLException ex) {
						// Exception Handling
						TracerFactory.dft().trace(ex);
					}
				}
			}
			catch (SQLException ex) {
				TracerFactory.dft().trace(ex);
				// Exception Handling
				maybeDealWithBadConn(ce, con, ex);
			} 
				finally {
					// On SQL Server the join query carries HOLDLOCK hints. Committing ends the
					// transaction holding those locks before the connection goes back to the pool.
					if ( isDBMSSQL(getDBType())) {
                    try {
                        con.commit();
                    } catch (SQLException e) {
                        TracerFactory.dft().trace(e);
        				// Exception Handling
        				maybeDealWithBadConn(ce, con, e);
                    }
                }
				freeDBConnection(ce);
			}
		}

			// remove if there is no attachment
			for (int i=msgs.size()-1; i >= 0; i--) {
				ISFMessage msg = msgs.get(i);
				if (withAttachment && msg.getFirstAttachment() == null) msgs.remove(i);
			}
			return msgs;
    }
    
	/**
	 * Runs one attachment query for a batch and links each row to its message through the map. It
	 * adds each message to msgs the first time one of its attachment rows appears and returns the
	 * number of attachment rows seen. The caller owns the connection; on SQL Server it commits
	 * after closing.
	 */
	private int getAttachments(Connection con, DBConnectionEntry ce, Criteria criteria, Criteria attachCriteria, boolean withBin, 
			List<String> ids, Map<String, ISFMessage> map, List<ISFMessage> msgs, int ResultPerQuery) throws B2BException, SQLException
	 {
		PreparedStatement attStmt = null;
		ResultSet attRs = null;
		int iCurrentAttach = 0;
		try {
			List<String> values2 = new ArrayList<String> ();
			// When the caller gave no message Criteria, the ID list is dropped and the attachment
			// query has no IN clause. Every attachment row is then read and matched through the
			// map, and rows for unknown messages are skipped.
			String sql2 = getAttachmentQuery(attachCriteria, criteria == null ? null : ids, withBin, values2);
			if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
				TracerFactory.dft().debug("SFMessageAccess sql:" + sql2);
			// values2 holds the IN-list IDs first and the attachment Criteria values after them,
			// which matches the placeholder order built by getAttachmentQuery.
			attStmt = con.prepareStatement(sql2);
			for(int i = 0; i < values2.size(); i++) {
				Object obj = values2.get(i);
				JDBCUtil.setStatementValue(con, attStmt, i+1, "", "", obj);
			}
			int iTotalAttach = ResultPerQuery;
			attRs = attStmt.executeQuery();
			while (attRs.next()) {
				// Counted before the map lookup, so rows whose message is not in the map still add
				// to the returned count.
				iCurrentAttach++;
				String id = attRs.getString(CA_MSGID);
				ISFMessage msg = map.get(id);
				if (msg != null) {
					// readAttachment builds the attachment through the message's
					// createNewAttachment; the returned object is not used further here.
					IMessageAttachment att = readAttachment(attRs, ce, attStmt, msg, withBin);
					// A message with several attachments is added only once. List.contains is a
					// linear scan of msgs.
					if (!msgs.contains(msg)) msgs.add(msg);
				}
			}
		} 
		finally {
			try {
				if (attRs != null) attRs.close();
			} catch (SQLException ex) {
				// Exception Handling
				TracerFactory.dft().trace(ex);
			}
			try {
				if (attStmt != null) attStmt.close();
			} catch (SQLException ex) {
				// Exception Handling
				TracerFactory.dft().trace(ex);
			}
        	// On SQL Server, committing ends the transaction holding the HOLDLOCK read locks taken
        	// by the attachment query.
        	if ( isDBMSSQL(getDBType())) {
        		try {
        			con.commit();
				} catch (SQLException ex) {
					TracerFactory.dft().trace(ex);
				}
			}
		}
		// Number of attachment rows read, including rows whose message was not in the map.
		return iCurrentAttach;
	}
    /**
     * Sets STATUS of one message row in its own transaction. Auto-commit is switched off if it was
     * on, and switched back on only in that case. On SQLException the change is rolled back, the
     * connection is checked, and 0 is returned instead of an exception.
     */
    private int updateMsgInfo(ISFMessage msg, ISFMsgStatus status) throws B2BException {
        checkDBConnectionPool();
        DBConnectionEntry ce = getDBConnection();
        Connection con = ce.getConnection();
        
        int result = 0;
        
        synchronized(con) {
            boolean autoCommit = true; 
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                autoCommit = con.getAutoCommit();
                if (autoCommit) {
                    con.setAutoCommit(false);
                }

                String sql = getMsgUpdateStatusSql(msg.getID()); 
                if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
                    TracerFactory.dft().debug("SFMessageAccess sql:" + sql);
                stmt = con.prepareStatement(sql);
                // Bind order follows getMsgUpdateStatusSql: the mapped status string first, then
                // TRANS_ID.
                stmt.setString(1, mMapMsgStatus.get(status));
                stmt.setString(2, msg.getID());
                TracerFactory.dft().debug("ID " + msg.getID() + " Status set = " + mMapMsgStatus.get(status));

                result = stmt.executeUpdate();
                con.commit();
            } 
            catch (SQLException ex) {
                try {
                    con.rollback();
                } catch (SQLException e) {
                    TracerFactory.dft().trace(e);
                }
                TracerFactory.dft().trace(ex);
                // Exception Handling
                maybeDealWithBadConn(ce, con, ex);
            }
            finally {
                try {
                    if (autoCommit) {
                        if (!con.isClosed()) {
                            con.setAutoCommit(autoCommit);
                        }
                    }
                } catch (SQLException ex) {
                    // Exception Handling
                    TracerFactory.dft().trace(ex);
                }
                try {
                    if (stmt != null) stmt.close();
                } catch (SQLException ex) {
                    // Exception Handling
                    TracerFactory.dft().trace(ex);
                }
                freeDBConnection(ce);
            }
        }
        return result;
    }
    
    /**
     * Same transaction pattern as updateMsgInfo, applied to the partner table. It binds status,
     * then TRANS_ID from tpInfo.getID(), then the partner name. The host is not part of the WHERE
     * clause.
     */
    private int updateTPInfo(ISFMsgTPInfo tpInfo, ISFTPInfoStatus status) throws B2BException {
        checkDBConnectionPool();
        DBConnectionEntry ce = getDBConnection();
        Connection con = ce.getConnection();
        
        int result = 0;
        
        synchronized(con) {
            boolean autoCommit = true; 
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                autoCommit = con.getAutoCommit();
                if (autoCommit) {
                    con.setAutoCommit(false);
                }

                String sql = getTPInfoUpdateStatusSql(tpInfo); 
                if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
                    TracerFactory.dft().debug("SFMessageAccess sql:" + sql);
                stmt = con.prepareStatement(sql);
                stmt.setString(1, mMapTPStatus.get(status));
                stmt.setString(2, tpInfo.getID());
                stmt.setString(3, tpInfo.getPartnerName());
                TracerFactory.dft().debug("ID " + tpInfo.getID() + " Status set = " + mMapTPStatus.get(status));

                result = stmt.executeUpdate();
                con.commit();
            } 
            catch (SQLException ex) {
                try {
                    con.rollback();
                } catch (SQLException e) {
                    TracerFactory.dft().trace(e);
                }
                TracerFactory.dft().trace(ex);
                // Exception Handling
                maybeDealWithBadConn(ce, con, ex);
            }
            finally {
                try {
                    if (autoCommit) {
                        if (!con.isClosed()) {
                            con.setAutoCommit(autoCommit);
                        }
                    }
                } catch (SQLException ex) {
                    // Exception Handling
                    TracerFactory.dft().trace(ex);
                }
                try {
                    if (stmt != null) stmt.close();
                } catch (SQLException ex) {
                    // Exception Handling
                    TracerFactory.dft().trace(ex);
                }
                freeDBConnection(ce);
            }
        }
        return result;
    }
    
    /**
     * Updates size, file name and the optional content fields on attachment rows with the given
     * TRANS_ID. After the commit it may send a notification. SQL failures return 0 after rollback.
     */
    private int updateMsgAttachmentInfo(IMessageAttachment attach, boolean bSendNotify) throws B2BException {
        checkDBConnectionPool();
        DBConnectionEntry ce = getDBConnection();
        Connection con = ce.getConnection();
        
        int result = 0;
        
        synchronized(con) {
            boolean autoCommit = true; 
            PreparedStatement stmt = null;
            try {
                autoCommit = con.getAutoCommit();
                if (autoCommit) {
                    con.setAutoCommit(false);
                }

                String sql = getMsgAttachmentInfoUpdateSql(attach); 
                if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
                    TracerFactory.dft().debug("SFMessageAccess sql:" + sql);
                stmt = con.prepareStatement(sql);
                stmt.setLong(1, attach.getPayloadSize());
                TracerFactory.dft().debug("ID " + attach.getID() + " payload size = " + attach.getPayloadSize());
                String fileName = attach.getFileName();
                stmt.setString(2, fileName);
                TracerFactory.dft().debug("ID " + attach.getID() + " filename = " + fileName);
                // The upper-cased copy goes to AUX2 for case-insensitive filtering. A null name
                // writes SQL NULL to both name columns.
                if (fileName != null) {
                    stmt.setString(3, fileName.toUpperCase());
                } else {
                    stmt.setNull(3, java.sql.Types.VARCHAR);
                }
                // optional columns follow in the order they were added to the statement
                int index = 4;
                if (attach.getContentType() != null) {
                    stmt.setString(index++, attach.getContentType());
                }
                if (attach.getContentID() != null) {
                    stmt.setString(index++, attach.getContentID());
                }
                // The index must follow the optional columns of getMsgAttachmentInfoUpdateSql.
                // With both content type and content ID set, they take 4 and 5 and TRANS_ID goes
                // to 6; with neither, TRANS_ID is 4. The WHERE uses TRANS_ID, so every attachment
                // row of the message gets these values.
                stmt.setString(index, attach.getID());

                result = stmt.executeUpdate();
                con.commit();
                
                // Notification defaults to enabled here, since bc.sfnotify.enable falls back to
                // "true". It fires only when the caller asked, the owner's direction flag is true
                // and the update has committed, so a failed notify cannot undo the update.
                String enable = System.getProperty("bc.sfnotify.enable","true");
                if (bSendNotify && "true".equals(enable) && attach.getOwner().getDirection()) {
                    try {
                        ((SFMessage)attach.getOwner()).setDBAction(ESFDBAction.INSERT);
                        // The email notifier receives the owner message marked with DBAction
                        // INSERT. A NotifyException is logged and not rethrown.
                        INotify n = NotifyFactory.newInstance("email",
                                TracerFactory.getTracer());
                        n.sendNotify(attach.getOwner());
                    } catch (NotifyException ne) {
                        TracerFactory.getTracer().error(ne.getMessage());
                    }
                }
            } 
            catch (SQLException ex) {
                try {
                    con.rollback();
                } catch (SQLException e) {
                    TracerFactory.dft().trace(e);
                }
                TracerFactory.dft().trace(ex);
                // Exception Handling
                maybeDealWithBadConn(ce, con, ex);
            }
            finally {
                try {
                    if (autoCommit) {
                        if (!con.isClosed()) {
                            con.setAutoCommit(autoCommit);
                        }
                    }
                } catch (SQLException ex) {
                    // Exception Handling
                    TracerFactory.dft().trace(ex);
                }
                try {
                    if (stmt != null) stmt.close();
                } catch (SQLException ex) {
                    // Exception Handling
                    TracerFactory.dft().trace(ex);
                }
                freeDBConnection(ce);
            }
        }
        return result;
    }
    /**
     * Read-modify-write of CURMSGCOUNT in one transaction on a locked connection. It reads the
     * matching partner rows, keeps the value from the last one (rows are ordered by TS ascending),
     * adds one and writes it back. Example: if the last row holds 4, then 5 is written. With no
     * matching row, 1 is written.
     */
    private int updateTPInfoCurMsgCount(ISFMsgTPInfo tpInfo) throws B2BException {
        checkDBConnectionPool();
        DBConnectionEntry ce = getDBConnection();
        Connection con = ce.getConnection();
        
        int result = 0;
        
        synchronized(con) {
            boolean autoCommit = true; 
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                autoCommit = con.getAutoCommit();
                if (autoCommit) {
                    con.setAutoCommit(false);
                }

                List<String> values = new ArrayList<String> ();
                Criteria criteria = new Criteria();
                // The select narrows by TPINFO_ID when one is set, but the UPDATE later matches
                // only TRANS_ID and TPNAME. Every row of that partner under the message therefore
                // receives the same new count.
                criteria.addCondition(1, new Condition("TRANS_ID", 0, tpInfo.getID()));
                if (!StringUtils.isEmpty(tpInfo.getTpInfoID())) {
                    criteria.addCondition(1, new Condition("TPINFO_ID", 0, tpInfo.getTpInfoID()));
                }
                criteria.addCondition(1, new Condition("TPNAME", 0, tpInfo.getPartnerName()));
                // On SQL Server this select carries ROWLOCK, HOLDLOCK, so the rows read stay
                // locked until the commit below.
                String sql = getTPDetailQuery(criteria, true, values);
                if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
                    TracerFactory.dft().debug("SFMessageAccess sql:" + sql);
                stmt = con.prepareStatement(sql);
                for(int i = 0; i < values.size(); i++) {
                    Object obj = values.get(i);
                    JDBCUtil.setStatementValue(con, stmt, i+1, "", "", obj);
                }

                rs = stmt.executeQuery();
                int curMsgCount = 0;
                while (rs.next()) {
                    curMsgCount = rs.getInt("CURMSGCOUNT");
                }
                
                sql = incTPInfoUpdateStatusSql(tpInfo); 
                if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
                    TracerFactory.dft().debug("SFMessageAccess sql:" + sql);
                // The select statement is closed before the variable is reused for the UPDATE. Its
                // result set is closed in the finally block.
                stmt.close();
                stmt = con.prepareStatement(sql);
                curMsgCount++;
                stmt.setInt(1, curMsgCount);
                stmt.setString(2, tpInfo.getID());
                stmt.setString(3, tpInfo.getPartnerName());
                
                result = stmt.executeUpdate();
                con.commit();
            } 
            catch (SQLException ex) {
                try {
                    con.rollback();
                } catch (SQLException e) {
                    TracerFactory.dft().trace(e);
                }
                TracerFactory.dft().trace(ex);
                // Exception Handling
                maybeDealWithBadConn(ce, con, ex);
            }
            finally {
                try {
                    if (autoCommit) {
                        if (!con.isClosed()) {
                            con.setAutoCommit(autoCommit);
                        }
                    }
                } catch (SQLException ex) {
                    // Exception Handling
                    TracerFactory.dft().trace(ex);
                }
                try {
                    if (rs != null) rs.close();
                } catch (SQLException ex) {
                    TracerFactory.dft().trace(ex);
                }
                try {
                    if (stmt != null) stmt.close();
                } catch (SQLException ex) {
                    // Exception Handling
                    TracerFactory.dft().trace(ex);
                }
                freeDBConnection(ce);
            }
        }
        return result;
    }
    
    /**
     * Read in the ResultSet for columns in table T_MESSAGE 
     * @param rs
     * @return
     * @throws SQLException
     */
    private ISFMessage readMessage(ResultSet rs) throws SQLException
    {
        // OPERATION_TYPE "ASYNC" in any case becomes 1 and anything else becomes 0. FLOW_DIRECTION
        // "1" becomes true. Every column read here is selected by both getMessageQuery and
        // getMessageQueryNoJoin, so this works on either result set.
        ISFMessage msg = new SFMessage ( );
        msg.setID(rs.getString("TRANS_ID"));
        msg.setUserTransactionID(rs.getString("USER_TRANS_ID"));
        msg.setProtocolName(rs.getString("PROTOCOL_NAME"));
        msg.setProtocolVersion(rs.getString("PROTOCOL_VERSION"));
        msg.setOperationID(rs.getString("OPERATION_ID"));
        msg.setStatus(rs.getString("STATUS"));
        msg.setOperationType("ASYNC".equalsIgnoreCase(rs.getString("OPERATION_TYPE")) ? 1 : 0);
        msg.setCorrelationID(rs.getString("CORRELATION_ID"));
        msg.setDirection("1".equals(rs.getString("FLOW_DIRECTION")));
        msg.setTime(rs.getTimestamp("TS"));
        msg.setActionType(rs.getString("ACTION_TYPE"));
        msg.setAux8(rs.getString("AUX8"));
        msg.setAux4(rs.getString("AUX4"));
        return msg;
    }
    
    /**
     * Read in the ResultSet for columns in table T_TPINFO 
     * @param rs
     * @param owner the message the trading partner information is tied to
     * @return
     * @throws SQLException
     */
    private ISFMsgTPInfo readTPInfo(ResultSet rs, ISFMessage owner) throws SQLException
    {
        // The partner object comes from the owner's createNewTPInfo and is cast to SFMsgTPInfo for
        // the setters.
        SFMsgTPInfo tpInfo = (SFMsgTPInfo)owner.createNewTPInfo();

        tpInfo.setID(rs.getString(CA_MSGID));
        tpInfo.setTpInfoID(rs.getString("TPINFO_ID"));
        tpInfo.setStatus(rs.getString("STATUS"));
        tpInfo.setHostDomain(rs.getString("HOSTDOMAIN"));
        tpInfo.setHostName(rs.getString("HOSTNAME"));
        tpInfo.setHostID(rs.getString("HOSTID"));
        tpInfo.setPartnerDomain(rs.getString("TPDOMAIN"));
        tpInfo.setPartnerName(rs.getString("TPNAME"));
        tpInfo.setPartnerID(rs.getString("TPID"));
        tpInfo.setExpirationTime(rs.getTimestamp("EXPIRATION"));
        tpInfo.setTime(rs.getTimestamp("TS"));
        tpInfo.setMaxMsgCount(rs.getInt("MAXMSGCOUNT"));
        tpInfo.setCurMsgCount(rs.getInt("CURMSGCOUNT"));
        tpInfo.setUserOid(rs.getString("AUX1"));
        tpInfo.setBriefDesc(rs.getString("AUX2"));
        tpInfo.setAuditContextID(rs.getString("AUDITLOG_CONTEXTID"));
        // MARKED_DEL is read with getInt, so an SQL NULL reads as 0, the same as not deleted.
        int markedDeleted = rs.getInt("MARKED_DEL");
        tpInfo.setMarkedForDelete(markedDeleted);
        // EXTRA_INFO is read fully into a byte array. A null stream leaves the extra info unset,
        // and so does an IOException while reading, which is ignored.
        InputStream is = rs.getBinaryStream("EXTRA_INFO");
        if (is != null)
        	try {
        		byte[] ext = CompressionUtil.getBytesFromStream(is);
        		tpInfo.setExtraInfo(ext);
        	}
            catch (IOException e) {
            	// do nothing...
            }
        
        return tpInfo;
    }
    
    /**
     * Read in the ResultSet for columns in table T_ATTACH 
     * @param rs
     * @param msg the message the attachment is tied to
     * @return
     * @throws SQLException
     */
    private IMessageAttachment readAttachment(ResultSet rs, DBConnectionEntry ce, PreparedStatement stmt, ISFMessage msg, boolean includeBin)
    throws SQLException {
    	// setID stores the owning message's TRANS_ID, while setAttachmentID holds the attachment's
    	// own key.
    	MessageAttachment att = (MessageAttachment)msg.createNewAttachment();
        
    	att.setAttachmentID(rs.getString(CA_ID));
        att.setID(rs.getString(CA_MSGID));
        att.setCompressed("1".equals(rs.getString(CA_COMPRESSED)));
        att.setState(MessageAttachment.STATE_STORED);
        try {
        	// Payload size is read as an Object because drivers return this numeric column as
        	// different types. Example: BigDecimal 1024 gives 1024. A BigDecimal with a fraction
        	// makes longValueExact throw, and the catch below turns that into an SQLException. Any
        	// other type, or null, leaves 0.
        	Object o_len = rs.getObject(CA_PAYLOADSIZE);
        	long len = 0L;
        	if (o_len != null) {
        		//this has to be done for jdbc drivers that returns payload_size datatype other than 'long'
        		if (o_len instanceof String) len = Long.parseLong((String)o_len);
        		else
        		if (o_len instanceof Long) len = ((Long)o_len).longValue();
        		else
        		if (o_len instanceof Integer) len = ((Integer)o_len).intValue();
        		else
        		if (o_len instanceof BigDecimal) len = ((BigDecimal)o_len).longValueExact();
        		else 
        		if (o_len instanceof BigInteger) len = ((BigInteger)o_len).longValue();
        	}
            // Only an explicit "N" gives false. For example "Y", or any other non-empty value,
            // gives true.
            String pwd_prot = rs.getString(CA_PWD_PROTECT);
            /** 
             * Always resolve "true" if the column value is not available.
             */
            att.setPasswordProtected(StringUtils.isEmpty(pwd_prot) ? true : !"N".equals(pwd_prot));
            
            // A non-empty shared key goes through KSUtil before being set, the reverse of the
            // KSUtil call made when the key is stored. An empty key is passed on unchanged.
            String passwd = rs.getString(CA_SHARED_KEY);
            if(!StringUtils.isEmpty(passwd)) {
                passwd = KSUtil.unObfuscate(passwd);
            }
            att.setSharedKey(passwd);
            att.setFileName(rs.getString(CA_FILENAME));
    
            att.setContentID(rs.getString(CA_CONTENTID));
            att.setContentType(rs.getString(CA_CONTENTTYPE));
    
            if(includeBin) { // Stream represents actual payload data.
                InputStream is = rs.getBinaryStream(CA_DATA);
                
                // The stream wrapper receives the connection entry, the statement and the result
                // set, which stay open for it. The message is marked with DBAction SELECT.
                att.setPayloadAsStream(new SFAttachmentInputStream(is, ce, stmt, rs, att));
                SFMessage mobj = (SFMessage)msg;
                mobj.setDBAction(ESFDBAction.SELECT);
            }
            att.setPayloadSize(len);
        }
        catch (Exception e) {
        	TracerFactory.dft().trace(e);
        	// Any failure here, including the number conversions, reaches the caller as an
        	// SQLException carrying the original text.
        	throw new SQLException(e.toString());
        }
        return att;
    }

    /**
     * Returns a OutputStream Object of DB Blob which can be written into directly
     */
    @Override
    public OutputStream addMessageToStore(IMessageAttachment att) throws B2BException {
    	// Targets the message row whose TRANS_ID equals the attachment's ID, in ascending order,
    	// with attachment entry 0.
    	Criteria crit = new Criteria ();
    	crit.addCondition(1, new Condition("TRANS_ID", 0, att.getID()));
    	return addMessageToStore(att, crit, true, 0);
    }
    
    /**
     * Returns an SFCipherEncryptInputStream Object out of an InputStream passed to be written to DB
     * @param att
     * @param is
     * @return
     * @throws B2BException
     */
    @Override
    public SFCipherEncryptInputStream addMessageToStore(IMessageAttachment att, InputStream is) throws B2BException {
    	// Same master lookup as the OutputStream form, but the payload comes from the given
    	// InputStream.
    	Criteria crit = new Criteria ();
    	crit.addCondition(1, new Condition("TRANS_ID", 0, att.getID()));
    	return addMessageToStore(att, crit, true, 0, is);
    }
    

    /**
     *  add the content as a stream to the database.
     */
    private OutputStream addMessageToStore (IMessageAttachment att, Criteria criteria, boolean order, int attachmentEntry)
            throws B2BException {
        DBConnectionEntry ce = getDBConnection();
        Connection con = ce.getConnection();
        OutputStream os = null;
        synchronized(con) {
			boolean autoCommit = true; 
            PreparedStatement stmt = null;
            ResultSet rs = null;
            
			// 0) Get search matching criteria
            int size = 0;
            ISFMessage master_msg = null;
			try {
				// Auto-commit goes off for the whole sequence. On success it is not switched back
				// on here, because the connection stays in use by the returned stream.
				autoCommit = con.getAutoCommit();
				if (autoCommit) {
					con.setAutoCommit(false);
				}
				List<String> values = new ArrayList ();
            	String mastersql = getMessageQueryNoJoin(criteria, order, values);
            	if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
            		TracerFactory.dft().debug("SFMessageAccess sql:" + mastersql);
            	stmt = con.prepareStatement(mastersql);
            	for(int i = 0; i < values.size(); i++) {
            		Object obj = values.get(i);
            		JDBCUtil.setStatementValue(con, stmt, i+1, "", "", obj);
            	}
            	rs = stmt.executeQuery();
                // Counts master rows, of which exactly one must exist. Each row read is marked
                // with DBAction INSERT.
                while (rs.next()) {
                    size++;
                    master_msg = readMessage(rs);
                    if(master_msg instanceof SFMessage) ((SFMessage)master_msg).setDBAction(ESFDBAction.INSERT);
                }
                
                // With zero rows or several, the connection is released before the exception,
                // since no stream will take it over.
                if (size != 1) {
                    releaseStoreConnection(ce, con, autoCommit);
                }
                if (size == 0) {
                	// Thrown inside the try, but only SQLException is caught, so it leaves the
                	// method after the finally block closes rs and stmt.
                	throw new B2BException ("Store Master Entry is not found for ID " + att.getID() + ". Message cannot be stored.");
                }
                else if (size != 1) {
                	throw new B2BException ("Too many Master Entries are found for ID " + att.getID() + ". Integrity is violated. Message cannot be stored.");
                }
			} 
            catch (SQLException se) {
				try {
					con.rollback();
				} catch (SQLException e) {
					TracerFactory.dft().trace(e);
				}
				TracerFactory.dft().trace(se);
	            // Exception Handling
	            maybeDealWithBadConn(ce, con, se);
			}
            finally {
            	if (rs != null) {
	                try {
	                	rs.close();
	                } catch (SQLException e) {
	                	TracerFactory.dft().trace(e);
	                }
            	}
            	try {
	                if (stmt != null) {
	                    stmt.close();
	                }
            	} catch (SQLException ex) {
	                // Exception Handling
	                TracerFactory.dft().trace(ex);
	            }
            }
            /*
             * Create the blob Object with a placeholder content, then select it again for writing.
             */
            PreparedStatement updatePs = null;
            try {
				// Provide the attachment insert statement for writing the content into
				byte[] b = new byte[]{0x02,0x03};
				// A two-byte placeholder goes into BINVAL on vendors other than Oracle, where
				// empty_blob() is used instead. It is truncated away before the real content is
				// written.
				List values = new ArrayList ();
				String sql = getAttachmentInsertSql(master_msg.getID());
				if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
					TracerFactory.dft().debug("SFMessageAccess sql:" + sql);
				stmt = con.prepareStatement(sql);
				// Parameter positions follow getAttachmentInsertSql: attachment ID, compressed
				// flag, order (always 0 here), content ID, content type, file name, upper-cased
				// name, protect flag, key, payload size, TRANS_ID, data.
				stmt.setString(1, att.getAttachmentID());
				stmt.setString(2, att.shouldCompress() ? "1" : "0");
				String type = getDBType();
				stmt.setInt(3,0);
				stmt.setString(4, att.getContentID());
				stmt.setString(5, att.getContentType());
				String fileName = att.getFileName();
				stmt.setString(6, fileName);

				if (fileName != null) {
				stmt.setString(7, fileName.toUpperCase());
				} else {
				stmt.setNull(7, java.sql.Types.VARCHAR);
				}
				// The protect flag works out as follows. A protected attachment with
				// bc.sfws.attachment.bin.encrypt not "false" writes "Y". A property of "false"
				// writes "N" and clears the attachment's flag. An unprotected attachment writes
				// "N".
				String passwdprot = System.getProperty("bc.sfws.attachment.bin.encrypt", "true");
				String pprot = "Y";
				if("false".equals(passwdprot)) pprot = "N";

				stmt.setString(8, ((MessageAttachment)att).isPasswordProtected() ? pprot : "N");
				if("N".equals(pprot))
				((MessageAttachment)att).setPasswordProtected(false);
				String passwd = att.getSharedKey();
				// A non-empty key goes through KSUtil before storage; readAttachment applies the
				// reverse call when reading it back.
				if(! StringUtils.isEmpty(passwd))
				passwd = KSUtil.obfuscate(passwd);
				stmt.setString(9, passwd);
				stmt.setLong(10, att.getPayloadSize());
				stmt.setString(11, master_msg.getID());
				// Oracle uses empty_blob() in the statement instead
				if(!JDBCUtil.isDB(type, "Oracle"))
				stmt.setBinaryStream(12,new ByteArrayInputStream(b), b.length);

				stmt.execute();
				stmt.close();
				// The row with its placeholder content is committed before it is selected again
				// for writing.
				con.commit();
				
				/*
				* Again select the blob object for writing content
				*/
				if ((JDBCUtil.isDB(type,"Oracle"))||(JDBCUtil.isDB(type,"DB2"))||(JDBCUtil.isDB(type,"MySQL"))) 
				{
				// FOR UPDATE is appended for Oracle, DB2 and MySQL. Elsewhere the row lock comes
				// only from the UPDLOCK hint on SQL Server.
				sql = selectForUpdateAttachmentBinQuery(master_msg.getID(),att.getAttachmentID(), true);
				}else {
				sql = selectForUpdateAttachmentBinQuery(master_msg.getID(),att.getAttachmentID(), false);
				}
				
				if(!JDBCUtil.isDB(type, "MySQL")) {
				stmt = con.prepareStatement(sql);
				}else {
				// MySQL gets a scrollable, updatable result set. rs.first() below moves to the
				// single selected row.
				stmt = con.prepareStatement(sql,java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE ,java.sql.ResultSet.CONCUR_UPDATABLE);
				}
							 
				stmt.setString(1, att.getAttachmentID());
				rs = stmt.executeQuery();
				// a) select blob object to modify
				Blob bl = null;
				rs.first();
				bl = rs.getBlob("BINVAL");
				
				sql = updateAttachmentBinQuery(master_msg.getID(),att.getAttachmentID());
				if(!JDBCUtil.isDB(type,"MySQL")) {
				updatePs = con.prepareStatement(sql);
				} else {
				updatePs = con.prepareStatement(sql,java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE ,java.sql.ResultSet.CONCUR_UPDATABLE);
				}
				// The attachment ID is the last placeholder. It is position 3 in the Oracle form,
				// which has no BINVAL column, and position 4 in the others, where position 3 is
				// the Blob.
				updatePs.setString(JDBCUtil.isDB(type, "Oracle") ? 3 : 4, att.getAttachmentID());
				
				if(bl != null) {
					if(!JDBCUtil.isDB(type, "Oracle")) {
						updatePs.setBlob(3, bl);
						// The Blob is bound to updatePs and cut to zero length, so the placeholder
						// bytes do not stay in front of the new content.
						bl.truncate(0); // clean up previous data
					}
				// Writing starts at position 1, the first byte in JDBC Blob positions. STREAM_SIZE
				// and PAYLOAD_SIZE, positions 1 and 2, are not bound here. updatePs, rs, the
				// connection and its entry are handed to SFCipherOutputStream.
				os = bl.setBinaryStream(1);
				try {
					os = new SFCipherOutputStream(os, con, ce, rs, updatePs, att, type);
				} catch (Exception ex) {
					// If wrapping fails, rs and updatePs are closed and the transaction is rolled
					// back.
					try {
						if (rs != null) rs.close();
						if (updatePs != null) updatePs.close();
						con.rollback();
					} catch (SQLException e) {
						TracerFactory.dft().trace(e);
					}
					TracerFactory.dft().trace(ex);
					// Exception Handling
					maybeDealWithBadConn(ce, con, ex);
				}
				}
			}
			catch (SQLException se) {
				try {
					con.rollback();
				} catch (SQLException e) {
					TracerFactory.dft().trace(e);
				}
				TracerFactory.dft().trace(se);
				// Exception Handling
				maybeDealWithBadConn(ce, con, se);
				// An SQL failure while inserting or preparing the Blob rolls back, releases the
				// connection and lets the method return whatever os holds at that point.
				releaseStoreConnection(ce, con, autoCommit);
			}
			catch (Exception e) {
				e.printStackTrace();
				// Any other exception is printed and the connection released. No exception reaches
				// the caller, who receives the os value reached so far.
				releaseStoreConnection(ce, con, autoCommit);
			}
        }
        return os;
    }
    
    /**
     *  add the content as a stream to the database.
     */
    private SFCipherEncryptInputStream addMessageToStore (IMessageAttachment att, Criteria criteria, boolean order, int attachmentEntry, InputStream is)
            throws B2BException {
        DBConnectionEntry ce = getDBConnection();
        Connection con = ce.getConnection();
        SFCipherEncryptInputStream sfeis = null;
        synchronized(con) {
			boolean autoCommit = true; 
            PreparedStatement stmt = null;
            ResultSet rs = null;
            
			// 0) Get search matching criteria
            int size = 0;
            ISFMessage master_msg = null;
			try {
				autoCommit = con.getAutoCommit();
				if (autoCommit) {
					con.setAutoCommit(false);
				}
				List<String> values = new ArrayList ();
            	String mastersql = getMessageQueryNoJoin(criteria, order, values);
            	if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
            		TracerFactory.dft().debug("SFMessageAccess sql:" + mastersql);
            	stmt = con.prepareStatement(mastersql);
            	for(int i = 0; i < values.size(); i++) {
            		Object obj = values.get(i);
            		JDBCUtil.setStatementValue(con, stmt, i+1, "", "", obj);
            	}
            	rs = stmt.executeQuery();
                while (rs.next()) {
                    size++;
                    master_msg = readMessage(rs);
                    if(master_msg instanceof SFMessage) ((SFMessage)master_msg).setDBAction(ESFDBAction.INSERT);
                }
                
                if (size != 1) {
                    releaseStoreConnection(ce, con, autoCommit);
                }
                if (size == 0) {
                	throw new B2BException ("Store Master Entry is not found for ID " + att.getID() + ". Message cannot be stored.");
                }
                else if (size != 1) {
                	throw new B2BException ("Too many Master Entries are found for ID " + att.getID() + ". Integrity is violated. Message cannot be stored.");
                }
			} 
            catch (SQLException se) {
				try {
					con.rollback();
				} catch (SQLException e) {
					TracerFactory.dft().trace(e);
				}
				TracerFactory.dft().trace(se);
	            // Exception Handling
	            maybeDealWithBadConn(ce, con, se);
			}
            finally {
            	if (rs != null) {
	                try {
	                	rs.close();
	                } catch (SQLException e) {
	                	TracerFactory.dft().trace(e);
	                }
            	}
            	try {
	                if (stmt != null) {
	                    stmt.close();
	                }
            	} catch (SQLException ex) {
	                // Exception Handling
	                TracerFactory.dft().trace(ex);
	            }
            }
            PreparedStatement updatePs = null;
            try {
				// Provide the attachment insert statement for writing the content into
				byte[] b = new byte[]{0x02,0x03};
				List values = new ArrayList ();
				// Uses the insert form whose BINVAL is a placeholder on every vendor, so the data
				// goes in with the same INSERT.
				String sql = getAttachmentInsertSqlForIS(master_msg.getID());
				if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
					TracerFactory.dft().debug("SFMessageAccess sql:" + sql);
				stmt = con.prepareStatement(sql);
				stmt.setString(1, att.getAttachmentID());
				stmt.setString(2, att.shouldCompress() ? "1" : "0");
				String type = getDBType();
				stmt.setInt(3, 0);

				// Content ID and content type are bound as typed VARCHAR NULLs when absent.
				String contentID = att.getContentID();
				if (contentID != null) {
				stmt.setString(4, contentID);
				} else {
				stmt.setNull(4, java.sql.Types.VARCHAR);
				}
				String contentType = att.getContentType();
				if (contentType != null) {
				stmt.setString(5, contentType);
				} else {
				stmt.setNull(5, java.sql.Types.VARCHAR);
				}
				String fileName = att.getFileName();
				stmt.setString(6, fileName);

				if (fileName != null) {
				stmt.setString(7, fileName.toUpperCase());
				} else {
				stmt.setNull(7, java.sql.Types.VARCHAR);
				}
				String passwdprot = System.getProperty("bc.sfws.attachment.bin.encrypt", "true");
				String pprot = "Y";
				if("false".equals(passwdprot)) pprot = "N";

				stmt.setString(8, att.isPasswordProtected() ? pprot : "N");
				if("N".equals(pprot))
				((MessageAttachment)att).setPasswordProtected(false);
				String passwd = att.getSharedKey();
				if(! StringUtils.isEmpty(passwd))
				passwd = KSUtil.obfuscate(passwd);
				stmt.setString(9, passwd);

				// Payload size is bound as a BigDecimal here, while the OutputStream form binds it
				// as a long.
				stmt.setBigDecimal(10, new BigDecimal(att.getPayloadSize()));
				stmt.setString(11, master_msg.getID());
				// The input is wrapped so the INSERT reads through SFCipherEncryptInputStream. The
				// wrapper also receives the connection, its entry and the insert statement.
				sfeis = new SFCipherEncryptInputStream(is, con, ce, stmt, att, type);
				// The length-less setBinaryStream form declares no byte count, so the driver reads
				// the wrapped stream to its end.
				stmt.setBinaryStream(12, sfeis);

				stmt.execute();
				// After execute has consumed it, the wrapper is closed. Its reported stream size
				// is then written to STREAM_SIZE of the new row, and a single commit covers the
				// insert and the size update.
				sfeis.close();   
				//update streamsize
				sql = updateStreamSizeForAttachmentBinQuery(master_msg.getID(), att.getAttachmentID());
				updatePs = con.prepareStatement(sql);
				updatePs.setBigDecimal(1, new BigDecimal(sfeis.getStreamSize()));
				updatePs.setString(2, att.getAttachmentID());
				updatePs.executeUpdate();
				updatePs.close();
				con.commit();
			}
			catch (SQLException se) {
				try {
					con.rollback();
				} catch (SQLException e) {
					TracerFactory.dft().trace(e);
				}
				TracerFactory.dft().trace(se);
				// Exception Handling
				maybeDealWithBadConn(ce, con, se);
				releaseStoreConnection(ce, con, autoCommit);
			}
			catch (Exception e) {
				e.printStackTrace();
				releaseStoreConnection(ce, con, autoCommit);
			}
        }
        // Returned after it has been closed. On the success path the connection entry is not freed
        // here; on failure the value may be null.
        return sfeis;
    }
    
    /**
     * Adds the message properties and the trading partner information without any payload.
     */
    @Override
    public void addMasterRecordWithNoBin(ISFMessage msg) throws B2BException {
        DBConnectionEntry ce = getDBConnection();
        Connection con = ce.getConnection();
        boolean bSuccess = true;
        synchronized(con) {
            boolean autoCommit = true; 
            PreparedStatement stmt = null;
            try {
                autoCommit = con.getAutoCommit();
                if (autoCommit) {
                    con.setAutoCommit(false);
                }
                
                // 1) Add message properties
                try {
                	// The message row is committed on its own before the partner rows are
                	// inserted, so a partner failure has to delete it explicitly.
                	stmt = getMessageInsertStatement(con, msg);
                    stmt.execute();
                    con.commit();
                }
                finally {
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (SQLException ex) {
                        // Exception Handling
                        TracerFactory.dft().trace(ex);
                    }
                }
                // 2) Add Trading Partner info
                try {
                    // get trading partners
                    List<ISFMsgTPInfo> tpList = msg.getTPDetails();
                    // All partners go in one batch through the same prepared statement. An empty
                    // list inserts nothing but still commits.
                    if (tpList.size() > 0) {
                    	stmt = getTPInsertStatement(con);
                    	for (int j = 0; j < tpList.size(); j++) {
                                ISFMsgTPInfo tpInfo = tpList.get(j);
                                setTPParameterValues(con, tpInfo, stmt);
                                stmt.addBatch();
                        }
                        stmt.executeBatch();
                    }
                    con.commit();
                } catch (SQLException ex) {
                    TracerFactory.dft().trace(ex);
                    // Deletes the already committed message row on the same connection, then
                    // rethrows so the outer handler rolls back and checks the connection.
                    removeMessage(msg.getID(), con);
                    throw ex;
                }
                finally {
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (SQLException ex) {
                        // Exception Handling
                        TracerFactory.dft().trace(ex);
                    }
                }
                                
            } 
            catch (SQLException ex) {
                try {
                    con.rollback();
                } catch (SQLException e) {
                    TracerFactory.dft().trace(e);
                }
                TracerFactory.dft().trace(ex);
                // Exception Handling
                maybeDealWithBadConn(ce, con, ex);
                // The failure is logged and recorded in bSuccess. Unlike addMessage, this method
                // throws nothing afterwards.
                bSuccess = false;
            }
            finally {
                try {
                    if (autoCommit) {
                        if (!con.isClosed()) {
                            con.setAutoCommit(autoCommit);
                        }
                    }
                } catch (SQLException ex) {
                    // Exception Handling
                    TracerFactory.dft().trace(ex);
                }
                freeDBConnection(ce);
            }
        }
    }
    
    /**
     * Add message properties, TP info and its payload to the store.
     */
    @Override
	public void addMessage(ISFMessage msg) throws B2BException {
        checkDBConnectionPool();
        DBConnectionEntry ce = getDBConnection();
        Connection con = ce.getConnection();
        boolean bSuccess = true;
        synchronized(con) {
            boolean autoCommit = true; 
            PreparedStatement stmt = null;
            try {
                autoCommit = con.getAutoCommit();
                if (autoCommit) {
                    con.setAutoCommit(false);
                }
                
                // 1) Add message properties
                try {
                	// The message row is committed at once with STATUS UNINITIALIZED, set in
                	// getMessageInsertStatement. Partner and attachment rows follow in a second
                	// transaction.
                	stmt = getMessageInsertStatement(con, msg);
                    stmt.execute();
                    con.commit();
                }
                finally {
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (SQLException ex) {
                        // Exception Handling
                        TracerFactory.dft().trace(ex);
                    }
                }
                // 2) Add Trading Partner info
                try {
                    // get trading partners
                    List<ISFMsgTPInfo> tpList = msg.getTPDetails();
                    // The partner batch is not committed here; it is committed together with the
                    // attachments at the end.
                    if (tpList.size() > 0) {
                    	stmt = getTPInsertStatement(con);
                    	for (int j = 0; j < tpList.size(); j++) {
                            ISFMsgTPInfo tpInfo = tpList.get(j);
                            setTPParameterValues(con, tpInfo, stmt);
                            stmt.addBatch();
                        }
                        stmt.executeBatch();
                    }
                } catch (SQLException ex) {
                    TracerFactory.dft().trace(ex);
                    // Removes the committed message row if partners fail. removeMessage(String,
                    // Connection) commits that delete itself and, because auto-commit is already
                    // off, leaves it off.
                    removeMessage(msg.getID(), con);
                    throw ex;
                }
                finally {
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (SQLException ex) {
                        // Exception Handling
                        TracerFactory.dft().trace(ex);
                    }
                }
                // 3) Add Attachments info
                List<IMessageAttachment> atts = msg.getAttachments();
                if (atts != null && atts.size() > 0) {
                    // trash collects compression helpers, to be cleaned after the batch. openFiles
                    // collects the FileInputStreams opened for File payloads. Both must stay open
                    // until executeBatch has read them.
                    List trash = new ArrayList ();
                    List<InputStream> openFiles = new ArrayList<InputStream>();
                    // Add attachments properties.. then execute batch
                    try {
                        String sql = getAttachmentInsertSql(msg.getID());
                        if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
                            TracerFactory.dft().debug("SFMessageAccess sql:" + sql);
                        stmt = con.prepareStatement(sql);
                        int index = 0;
                        for (Iterator<IMessageAttachment> it = atts.iterator(); it.hasNext(); ) { 
                            IMessageAttachment att = it.next();
                            stmt.setString(1, att.getAttachmentID());
                            stmt.setString(2, att.shouldCompress() ? "1" : "0");
                            // ATTACHMENT_ORDER is the attachment's position in the list, starting
                            // at 0.
                            stmt.setInt(3, index++);
                            stmt.setString(4, att.getContentID());
                            stmt.setString(5, att.getContentType());
                            stmt.setString(6, att.getFileName());
                            stmt.setString(7, att.getFileName()==null?null:att.getFileName().toUpperCase());
                            // The payload is stored as given, unencrypted, so the row says "N".
                            stmt.setString(8, "N");
                            // The key is stored as given here, without the KSUtil step used by
                            // addMessageToStore.
                            stmt.setString(9, att.getSharedKey());
                            stmt.setString(11, msg.getID());

                            try {
                                // Two flags choose the stream and sizes. shouldCompress with
                                // isCompressed: the stream is used as is, with the stated payload
                                // size. shouldCompress without isCompressed: stream2streamGZIP
                                // supplies the stream, getsize gives the stored size and getcount
                                // the bound length. isCompressed without shouldCompress: the sizes
                                // come from stream2streamGUNZIP. Neither flag: the stream and
                                // payload size are used as given.
                                boolean bIsStream = att.isPayloadStream();
                                long messageSize = 0;
                                int length = 0;
                                InputStream is = null;
                                if (bIsStream) {
                                    is = att.getPayloadAsStream();
                                    if (att.shouldCompress()) {
                                        if (att.isCompressed()) {
                                            messageSize = att.getPayloadSize();
                                            length = (int)messageSize;
                                        }
                                        else {
                                            JDBCUtil.ZippedStreamInfo info = JDBCUtil.stream2streamGZIP(is);
                                            messageSize = info.getsize();
                                            trash.add(info);
                                            length = info.getcount();
                                            is = info.getStream();
                                        }
                                    }
                                    else {
                                        if (att.isCompressed()) {
                                            JDBCUtil.ZippedStreamInfo info = JDBCUtil.stream2streamGUNZIP(is);
                                            messageSize = info.getsize();
                                            trash.add(info);
                                            length = (int)messageSize;
                                        }
                                        else {
                                            messageSize = att.getPayloadSize();
                                            length = (int)messageSize;
                                        }
                                    }
                                }
                                else {
                                    // Non-stream payloads: a byte[] is used directly, a File is
                                    // opened and tracked for closing, and a String is encoded as
                                    // UTF-8. Example: "héllo" is 6 bytes in UTF-8, so 6 is stored
                                    // as its size. Any other type leaves the stream null and the
                                    // size 0.
                                    Object o = att.getPayload();
                                    if (o instanceof byte[]) {
                                        is = new ByteArrayInputStream((byte[])o);
                                        messageSize = ((byte[])o).length;
                                    }
                                    else
                                    if (o instanceof File) {
                                        is = new FileInputStream((File)o);
                                        openFiles.add(is);
                                        messageSize = (((File)o).length());
                                    }
                                    else
                                    if (o instanceof String) {
                                        o = ((String)o).getBytes("UTF-8");
                                        is = new ByteArrayInputStream((byte[])o);
                                        messageSize = ((byte[])o).length;
                                    }
                                    length = (int)messageSize;
                                }
                                // PAYLOAD_SIZE receives messageSize, while setBinaryStream
                                // receives the int length, which in the GZIP branch is the count
                                // from the compression helper.
                                stmt.setLong(10, messageSize);
                                stmt.setBinaryStream(12, is, length);
                            } catch (IOException e) {
                                TracerFactory.dft().trace(e);
                            }
                            // An IOException above is logged, and the row still joins the batch.
                            stmt.addBatch();
                        }
                        stmt.executeBatch();
                    }
                    finally {
                    	// Runs whether or not the batch succeeded: it frees the compression
                    	// helpers and closes the opened files.
                    	JDBCUtil.cleanTrash(trash);
                        for (InputStream fis : openFiles) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                TracerFactory.dft().trace(e);
                            }
                        }
                        try {
                            if (stmt != null) {
                                stmt.close();
                            }
                        } catch (SQLException ex) {
                            // Exception Handling
                            TracerFactory.dft().trace(ex);
                        }
                    }
                }
                // One commit covers the partner rows and the attachments.
                con.commit();                
            } 
            catch (SQLException ex) {
                try {
                    con.rollback();
                } catch (SQLException e) {
                    TracerFactory.dft().trace(e);
                }
                TracerFactory.dft().trace(ex);
                // Exception Handling
                maybeDealWithBadConn(ce, con, ex);
                bSuccess = false;
            }
            finally {
                try {
                    if (autoCommit) {
                        if (!con.isClosed()) {
                            con.setAutoCommit(autoCommit);
                        }
                    }
                } catch (SQLException ex) {
                    // Exception Handling
                    TracerFactory.dft().trace(ex);
                }
                freeDBConnection(ce);
            }
        }
        // The status moves from UNINITIALIZED to PENDING only after everything has committed, in a
        // separate transaction. A PENDING filter, such as the one in getInteriorMsgsForPoller,
        // therefore does not match the message before its parts are stored.
        if (bSuccess) {
            updateMsgInfo(msg, ISFMsgStatus.PENDING);
        }
        if (!bSuccess) {
            // Thrown only after the connection is freed. Rows committed earlier, the message row
            // and its deletion if partners failed, stay as they are.
            throw new B2BException("Message " + msg.getID() + " could not be stored.");
        }
    }
	
	/**
	 * Removes the particular message from the storage
	 * @param msg
	 * @throws B2BException
	 */
    @Override
	public void removeMessage(ISFMessage msg) throws B2BException {
        // Delegates by ID; the ID-based removal looks the message up again before deleting.
        removeMessage(msg.getID());
    }

    /**
     * meant to be used to delete the msg from the passed in connection. do not free the connection.
     * @param msgId
     * @throws B2BException
     */
    private void removeMessage(String msgId, Connection con) throws B2BException {
        // Works on a connection the caller already holds and does not free it. Only the message
        // row is deleted; partner and attachment rows are left in place.
        synchronized(con) {
            boolean autoCommit = true; 
            PreparedStatement stmt = null;
            try {
                // When called from addMessage, auto-commit is already off, so it is neither
                // changed nor switched back on here.
                autoCommit = con.getAutoCommit();
                if (autoCommit) {
                    con.setAutoCommit(false);
                }
                
                // 1) Remove message properties
                try {
                    String sql = "DELETE FROM " + T_MESSAGE + " WHERE " + CA_MSGID + "=?";
                    if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
                        TracerFactory.dft().debug("SFMessageAccess sql:" + sql);
                    stmt = con.prepareStatement(sql);
                    stmt.setString(1, msgId);
                    
                    stmt.executeUpdate();
                    con.commit();
                    
                }
                finally {
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (SQLException ex) {
                        // Exception Handling
                        TracerFactory.dft().trace(ex);
                    }
                }
            } 
            catch (SQLException ex) {
                try {
                    con.rollback();
                } catch (SQLException e) {
                    TracerFactory.dft().trace(e);
                }
                // Errors are only logged, and the caller carries on as if the delete had run.
                TracerFactory.dft().trace(ex);
            }
            finally {
                try {
                    if (autoCommit) {
                        if (!con.isClosed()) {
                            con.setAutoCommit(autoCommit);
                        }
                    }
                } catch (SQLException ex) {
                    TracerFactory.dft().trace(ex);
                }
            }
        }
    }

    @Override
    public void removeMessage(String msgId) throws B2BException{
        // The connection entry is taken before the lookup, and getMessage borrows a second entry
        // from the pool for its own query.
        DBConnectionEntry ce = getDBConnection();
        Connection con = ce.getConnection();
        ISFMessage sfmsg = null;
        try {
            // getMessage returns null for an unknown ID, and also for a message without attachment
            // rows because it reads with withAttachment true. In both cases nothing is deleted and
            // the entry is simply freed.
            sfmsg = getMessage(msgId);
        } catch (Exception e) {
            // message not readable, nothing to remove
        }
        
        if (sfmsg != null)
        {
        synchronized(con) {
            boolean autoCommit = true; 
            PreparedStatement stmt = null;
            try {
                autoCommit = con.getAutoCommit();
                if (autoCommit) {
                    con.setAutoCommit(false);
                }
                
                // 1) Remove message properties
                try {
                    // Deletes the message row and then its attachment rows in one transaction.
                    // Partner rows in TPINFO are not deleted here.
                    String sql = "DELETE FROM " + T_MESSAGE + " WHERE " + CA_MSGID + "=?";
                    if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
                        TracerFactory.dft().debug("SFMessageAccess sql:" + sql);
                    stmt = con.prepareStatement(sql);
                    stmt.setString(1, msgId);
                    
                    stmt.executeUpdate();
                    
                }
                finally {
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (SQLException ex) {
                        // Exception Handling
                        TracerFactory.dft().trace(ex);
                    }
                }
                // 2) Remove Attachments
                try {
                    String sql = "DELETE FROM " + T_ATTACH + " WHERE " + CA_MSGID + "=?";
                    if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
                        TracerFactory.dft().debug("SFMessageAccess sql:" + sql);
                    stmt = con.prepareStatement(sql);
                    stmt.setString(1, msgId);
                    
                    stmt.executeUpdate();
                    
                }
                finally {
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (SQLException ex) {
                        // Exception Handling
                        TracerFactory.dft().trace(ex);
                    }
                }
                con.commit();
                // Notification here defaults to off, since bc.sfnotify.enable falls back to
                // "false". It applies only to messages whose direction flag is false, and carries
                // DBAction DELETE.
                String enable = System.getProperty("bc.sfnotify.enable","false");
                if ("true".equals(enable) && !sfmsg.getDirection()) {
                    try {
                        ((SFMessage)sfmsg).setDBAction(ESFDBAction.DELETE);
                        INotify n = NotifyFactory.newInstance("email",
                                TracerFactory.getTracer());
                        n.sendNotify(sfmsg);
                    } catch (NotifyException ne) {
                        TracerFactory.getTracer().error(ne.getMessage());
                    }
                }
            } 
            catch (SQLException ex) {
                try {
                    con.rollback();
                } catch (SQLException e) {
                    TracerFactory.dft().trace(e);
                }
                TracerFactory.dft().trace(ex);
                // Exception Handling
                maybeDealWithBadConn(ce, con, ex);
            }
            finally {
                try {
                    if (autoCommit) {
                        if (!con.isClosed()) {
                            con.setAutoCommit(autoCommit);
                        }
                    }
                } catch (SQLException ex) {
                    // Exception Handling
                    TracerFactory.dft().trace(ex);
                }
                freeDBConnection(ce);
            }
        }
        }
        else {
            freeDBConnection(ce);
        }
    }

	/**
	 * Marks one partner row of a FLOW_DIRECTION "1" message as deleted and may send a misc message
	 * about it. It finds exactly one master row by user transaction ID, and also by TRANS_ID when
	 * storeId is given. It then sets MARKED_DEL on the row matching TRANS_ID, partner name and
	 * host, commits, and optionally reloads the partners and sends the message.
	 */
	private void removeTPInfo(String storeId, String msgId, String tpName, String hostName, boolean sendMiscMsg) throws B2BException {
        DBConnectionEntry ce = getDBConnection();
        Connection con = ce.getConnection();
        
        synchronized(con) {
            boolean autoCommit = true; 
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                autoCommit = con.getAutoCommit();
                if (autoCommit) {
                    con.setAutoCommit(false);
                }
                
                // 1) Check if the message id is actually mapped to a particular message 
                Criteria criteria = new Criteria ();
                // storeId is optional; null or empty searches by USER_TRANS_ID alone.
                if(storeId != null && storeId.length() > 0) {
                		criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND + CA_MSGID, 0, storeId));
                }
                criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND + "USER_TRANS_ID", 0, msgId));
                criteria.addCondition(1, new Condition(ALIAS_MSGAPPEND + "FLOW_DIRECTION", 0, "1"));
                ISFMessage master_msg = null;
                List values = new ArrayList ();
            	String mastersql = getMessageQueryNoJoin(criteria, true, values);
            	if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
                	TracerFactory.dft().debug("SFMessageAccess sql:" + mastersql);
                stmt = con.prepareStatement(mastersql);
                for(int i = 0; i < values.size(); i++) {
                    Object obj = values.get(i);
                    JDBCUtil.setStatementValue(con, stmt, i+1, "", "", obj);
                }
                rs = stmt.executeQuery();
                int size = 0;
                while (rs.next()) {
                    size++;
                    master_msg = readMessage(rs);
                }
                // The SQLException handler does not catch B2BException, so it propagates once the
                // finally block has switched auto-commit back on and freed the connection.
                if (size == 0) {
                	throw new B2BException ("Store Master Entry is not found for ID " + msgId + ". " + tpName + " cannot be removed.");
                }
                else if (size != 1) {
                	throw new B2BException ("Too many Master Entries are found for ID " + msgId + ". Integrity is violated. " + tpName + " cannot be removed.");
                }
                // From here on, storeId is the TRANS_ID of the row found, even when the caller
                // passed none.
                storeId = master_msg.getID();
                
                stmt.close();
				//Mark the specified TPINFO as marked to delete.					
				StringBuffer sb = new StringBuffer("UPDATE " + T_TPINFO);
				if(isDBMSSQL(this.getDBType()))
				    sb.append(" WITH (ROWLOCK, HOLDLOCK) ");
				
				sb.append(" SET ").append("MARKED_DEL");
				sb.append(" = ? ");
				sb.append(" WHERE ").append(CA_MSGID);
				sb.append(" = ? ");
				sb.append(" AND ").append("TPNAME");
				sb.append(" = ? ");
				sb.append(" AND ").append("HOSTNAME");
				sb.append(" = ? ");

				String sql = sb.toString();
				if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log"))) {
					TracerFactory.dft().debug("SFMessageAccess sql:" + sql);
				}
				stmt = con.prepareStatement(sql);
				// 1 marks the row deleted. Inserts always write 0, and getMessagesNoBin keeps only
				// rows with 0.
				stmt.setInt(1, 1);
				stmt.setString(2, storeId);
				stmt.setString(3, tpName);
				stmt.setString(4, hostName);

				int updated = stmt.executeUpdate();
				stmt.close();
				// The update is committed before its count is checked. With 0 rows nothing
				// changed, and the exception names the store ID.
				con.commit();
                if (updated < 1) {
                	throw new B2BException ("Trading Partner cannot be marked for delete for storeID "+master_msg.getID());
                }
								
				if (sendMiscMsg) {
					values = new ArrayList ();
                    Criteria crit = new Criteria();
                    // Loads every partner row of the message onto master_msg via readTPInfo,
                    // including rows already marked deleted.
                    crit.addCondition(1, new Condition(ALIAS_TPAPPEND + CA_MSGID, 0, storeId));
                    sql = getTPDetailQuery(crit, true, values);
                    if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
                        TracerFactory.dft().debug("SFMessageAccess sql:" + sql);
                    stmt = con.prepareStatement(sql);
                    for(int i = 0; i < values.size(); i++) {
                        Object obj = values.get(i);
                        JDBCUtil.setStatementValue(con, stmt, i+1, "", "", obj);
                    }
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        readTPInfo(rs, master_msg);
                    }

                    // Sets the last flag and trims the partner list down to the partner being
                    // removed.
                    checkisLastCondition(master_msg, tpName, hostName);

                    // The misc message is built from the first remaining partner detail, which
                    // after the trim is the partner just marked.
                    ISFMiscMessageSerializable ser = SFMsgUtils.getSerializableSFMiscMsg(master_msg,master_msg.getFirstTPDetail(),false);
                    if(ser != null) {
                        try {
                            SFMsgUtils.sendMiscMessage(ser, master_msg.getProtocolName(), TracerFactory.dft());
                        } catch (Exception e) {
                            // Any send failure becomes a B2BException. The MARKED_DEL update has
                            // already been committed and stays.
                            throw new B2BException("Cannot send notification to Server",e);
                        }
                    }
				}
            } 
            catch (SQLException ex) {
                try {
                    con.rollback();
                } catch (SQLException e) {
                    TracerFactory.dft().trace(e);
                }
                TracerFactory.dft().trace(ex);
                // Exception Handling
                maybeDealWithBadConn(ce, con, ex);
                // SQL errors are rethrown here as B2BException, unlike most other methods of this
                // class.
                throw new B2BException ("Error removing TP Information", ex);
            }
            finally {
                try {
                    if (autoCommit) {
                        if (!con.isClosed()) {
                            con.setAutoCommit(autoCommit);
                        }
                    }
                } catch (SQLException ex) {
                    // Exception Handling
                    TracerFactory.dft().trace(ex);
                }
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (SQLException ex) {
                    TracerFactory.dft().trace(ex);
                }
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (SQLException ex) {
                    TracerFactory.dft().trace(ex);
                }
                freeDBConnection(ce);
            }
        }
    }

	/**
	 * Flags the message as last when the partners already expired, plus the one being removed,
	 * cover all partners. Example: four partners, two expired and one being removed give 3 < 4, so
	 * not last; with three expired it is 4 >= 4, so last. A partner without an expiration counts
	 * only if it is the one being removed.
	 */
	private void checkisLastCondition(ISFMessage msg, String tpName, String hostName) {
		List<ISFMsgTPInfo> tpInfoList = msg.getTPDetails();
		int total = tpInfoList.size();
		Timestamp ts = new Timestamp (new Date().getTime());
		int expired_count = 0;
		int current_tp = 0;
		for (ISFMsgTPInfo tpinfo : tpInfoList) {
			if (tpName.equals(tpinfo.getPartnerName())
					&& hostName.equals(tpinfo.getHostName()))
				current_tp++;
			if (tpinfo.getExpirationTime() != null
					&& tpinfo.getExpirationTime().before(ts)// get tps that are expired
			)
				expired_count++;
		}
		if (expired_count + current_tp >= total) {
			((SFMessage) msg).setLast(true);
		} else {
			((SFMessage) msg).setLast(false);
		}

		// Removing backwards keeps the indexes valid. Afterwards only entries with the given
		// partner name and host remain.
		for (int i = tpInfoList.size() - 1; i >= 0; i--) {
			ISFMsgTPInfo tpinfo = tpInfoList.get(i);
			if (!(tpName.equals(tpinfo.getPartnerName()) && hostName
					.equals(tpinfo.getHostName()))) {
				tpInfoList.remove(i);
			}
		}

	}

    /**
     * Uses the same FLOW_DIRECTION strings as readMessage and the inserts: true is "1" and false
     * is "0".
     */
    public static Condition getDirectionCondition(boolean direction) throws B2BException {
        return new Condition("FLOW_DIRECTION", 0, direction ? "1" :
            "0");
    }
    
    /**
     * 1 maps to ASYNC and any other value to NOTIFY, as in the insert. readMessage turns ASYNC
     * back into 1 and everything else into 0, so NOTIFY reads back as 0.
     */
    public static Condition getOperationTypeCondition(int type) throws B2BException {
        return new Condition("OPERATION_TYPE", 0, type == 1 ?
            "ASYNC" : "NOTIFY");
    }

    /**
     * Two placeholders: the status, then TRANS_ID. msgid is not used in the text. On SQL Server a
     * ROWLOCK, HOLDLOCK hint follows the table name.
     */
    private String getMsgUpdateStatusSql(String msgid) throws B2BException {
        StringBuffer sb = new StringBuffer("UPDATE ").append(T_MESSAGE);
        if(isDBMSSQL(this.getDBType()))
            sb.append(" WITH (ROWLOCK, HOLDLOCK) ");
        sb.append(" SET ");
        sb.append("STATUS");
        sb.append(" = ? ");
        sb.append(" WHERE TRANS_ID = ?");
        String sql = sb.toString();
        return sql;
    }
    
    /**
     * Three placeholders: status, TRANS_ID, TPNAME. tpInfo is not used in the text.
     */
    private String getTPInfoUpdateStatusSql(ISFMsgTPInfo tpInfo) throws B2BException {
        StringBuffer sb = new StringBuffer("UPDATE ").append(T_TPINFO);
        if(isDBMSSQL(this.getDBType()))
            sb.append(" WITH (ROWLOCK, HOLDLOCK) ");
        
        sb.append(" SET ");
        sb.append("STATUS");
        sb.append(" = ? ");
        sb.append(" WHERE TRANS_ID = ?");
        sb.append(" AND TPNAME = ?");
        String sql = sb.toString();
        return sql;
    }
    
    /**
     * Same WHERE as the partner status update; the single SET placeholder takes the new count.
     */
    private String incTPInfoUpdateStatusSql(ISFMsgTPInfo tpInfo) throws B2BException {
        StringBuffer sb = new StringBuffer("UPDATE ").append(T_TPINFO);
        if(isDBMSSQL(this.getDBType()))
            sb.append(" WITH (ROWLOCK, HOLDLOCK) ");
        
        sb.append(" SET ");
        sb.append("CURMSGCOUNT");
        sb.append(" = ? ");
        sb.append(" WHERE TRANS_ID = ?");
        sb.append(" AND TPNAME = ?");
        String sql = sb.toString();
        return sql;
    }
    
    
    /**
     * Column order is the bind order used by addMessage and by the OutputStream form of
     * addMessageToStore. The data column is a placeholder except on Oracle, where empty_blob()
     * fills it and only 11 placeholders remain.
     */
    private String getAttachmentInsertSql(String msgid) throws B2BException {
    	StringBuffer sb = new StringBuffer("INSERT INTO ").append(T_ATTACH);
		if(isDBMSSQL(this.getDBType()))
		    sb.append(" WITH (ROWLOCK, HOLDLOCK) ");
        sb.append(" (");
        sb.append(CA_ID);//1
        sb.append(",").append(CA_COMPRESSED);//2
        sb.append(",").append(CA_ORDER);//3
        sb.append(",").append(CA_CONTENTID);//4
        sb.append(",").append(CA_CONTENTTYPE);//5
        sb.append(",").append(CA_FILENAME);//6
        sb.append(",").append(CA_FILENAME_UPPER_CASE);//7
        sb.append(",").append(CA_PWD_PROTECT);//8
        sb.append(",").append(CA_SHARED_KEY);//9
        sb.append(",").append(CA_PAYLOADSIZE);//10
        sb.append(",").append(CA_MSGID);//11
        sb.append(",").append(CA_DATA);//12
        sb.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ");
        if (JDBCUtil.isDB(getDBType(), "Oracle")) {
			sb.append(" empty_blob())");
       }else {
            sb.append(" ?)");
        }
        
        String sql = sb.toString();
        return sql;
    }
    /**
     * Attachment insert statement whose BINVAL column is always bound as a parameter.
     */
    private String getAttachmentInsertSqlForIS(String msgid) throws B2BException {
    	StringBuffer sb = new StringBuffer("INSERT INTO ").append(T_ATTACH);
		if(isDBMSSQL(this.getDBType()))
		    sb.append(" WITH (ROWLOCK, HOLDLOCK) ");
        sb.append(" (");
        sb.append(CA_ID);//1
        sb.append(",").append(CA_COMPRESSED);//2
        sb.append(",").append(CA_ORDER);//3
        sb.append(",").append(CA_CONTENTID);//4
        sb.append(",").append(CA_CONTENTTYPE);//5
        sb.append(",").append(CA_FILENAME);//6
        sb.append(",").append(CA_FILENAME_UPPER_CASE);//7
        sb.append(",").append(CA_PWD_PROTECT);//8
        sb.append(",").append(CA_SHARED_KEY);//9
        sb.append(",").append(CA_PAYLOADSIZE);//10
        sb.append(",").append(CA_MSGID);//11
        sb.append(",").append(CA_DATA);//12
        // Twelve placeholders on every vendor, so the input stream is always bound at position 12.
        sb.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ");
        sb.append(" ?)");
        String sql = sb.toString();
        return sql;
    }
    
    /**
     * The optional SET clauses must be appended in the order the caller binds them: content type
     * before content ID.
     */
    private String getMsgAttachmentInfoUpdateSql(IMessageAttachment attachment) throws B2BException {
        StringBuffer sb = new StringBuffer("UPDATE ").append(T_ATTACH);
        if(isDBMSSQL(this.getDBType()))
            sb.append(" WITH (ROWLOCK, HOLDLOCK) ");
        sb.append(" SET ");
        sb.append(CA_PAYLOADSIZE).append(" = ? ").append(", ");
        sb.append(CA_FILENAME).append(" = ? ").append(", ");
        sb.append(CA_FILENAME_UPPER_CASE).append(" = ? ");
        if (attachment.getContentType() != null) {
            sb.append(", ").append(CA_CONTENTTYPE).append(" = ?");
        }
        if (attachment.getContentID() != null) {
            sb.append(", ").append(CA_CONTENTID).append(" = ?");
        }
        sb.append(" WHERE TRANS_ID = ?");
        String sql = sb.toString();
        return sql;
    }

    /**
     * Insert statement for the message properties
     * @param msg
     * @return
     */
    private PreparedStatement getMessageInsertStatement(Connection con, ISFMessage msg) throws SQLException, B2BException {
        // The caller executes and closes the returned statement.
        PreparedStatement stmt = null;
        StringBuffer sb = new StringBuffer("INSERT INTO ").append(T_MESSAGE);
        if(isDBMSSQL(this.getDBType()))
            sb.append(" WITH (ROWLOCK, HOLDLOCK) ");
        sb.append(" (");
        sb.append("TRANS_ID");
        sb.append(",").append("USER_TRANS_ID");
        sb.append(",").append("PROTOCOL_NAME");
        sb.append(",").append("PROTOCOL_VERSION");
        sb.append(",").append("OPERATION_ID");
        // AUX1 holds the upper-cased operation ID, or NULL when there is none.
        sb.append(",").append("AUX1");
        sb.append(",").append("OPERATION_TYPE");
        sb.append(",").append("CORRELATION_ID");
        sb.append(",").append("FLOW_DIRECTION");
        sb.append(",").append("TS");
        sb.append(",").append("ACTION_TYPE");
        sb.append(",").append("STATUS");
        sb.append(",").append("AUX8");
        sb.append(",").append("AUX9");
        sb.append(",").append("AUX4");
        sb.append(",").append("AUX5");
        sb.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        
        String sql = sb.toString();
        if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
            TracerFactory.dft().debug("SFMessageAccess sql:" + sql);
        stmt = con.prepareStatement(sql);
        stmt.setString(1, msg.getID());
        stmt.setString(2, msg.getUserTransactionID());
        stmt.setString(3, msg.getProtocolName());
        stmt.setString(4, msg.getProtocolVersion());
        String opId = msg.getOperationID();
        stmt.setString(5, opId);
        if (opId != null) {
        	stmt.setString(6,opId.toUpperCase());
        } else {
        	stmt.setNull(6,java.sql.Types.VARCHAR);
        }
        stmt.setString(7, msg.getOperationType() == 1 ? "ASYNC" : "NOTIFY");
        stmt.setString(8, msg.getCorrelationID());
        stmt.setString(9, msg.getDirection() ? "1" : "0");
        // A missing timestamp is replaced with the current time.
        Timestamp tm = msg.getTime();
        if (tm == null) {
        	tm = new Timestamp ((new Date()).getTime());
        }
        stmt.setTimestamp(10, tm);
        // Parameter 12 is always the UNINITIALIZED string. addMessage moves the row to PENDING
        // after the rest has been stored.
        stmt.setString(11, msg.getActionType());
        //statusValue
        stmt.setString(12, mMapMsgStatus.get(ISFMsgStatus.UNINITIALIZED));
        if(msg.getAux8()!=null)
        {
        	stmt.setString(13, msg.getAux8());
        }
        else
        {
        	stmt.setNull(13, java.sql.Types.VARCHAR);
        }
        if(msg.getAux9()!=null)
        {
        	stmt.setString(14, msg.getAux9());
        }
        else
        {
        	stmt.setNull(14, java.sql.Types.VARCHAR);
        }
        if(msg.getAux4()!=null)
        {
        	stmt.setString(15, msg.getAux4());
        }
        else
        {
        	stmt.setNull(15, java.sql.Types.VARCHAR);
        }
        if(msg.getAux5()!=null)
        {
            stmt.setString(16, msg.getAux5());
        }
        else
        {
            stmt.setNull(16, java.sql.Types.VARCHAR);
        }
        
        return stmt;
    }
    
    /**
     * This return insert query for a particular trading partner 
     * @return
     */
    private PreparedStatement getTPInsertStatement(Connection con) throws SQLException, B2BException {
        // Prepared once per batch; setTPParameterValues fills its 19 placeholders for each
        // partner.
        PreparedStatement stmt = null;
        StringBuffer sb = new StringBuffer("INSERT INTO ").append(T_TPINFO);
        if(isDBMSSQL(this.getDBType()))
            sb.append(" WITH (ROWLOCK, HOLDLOCK) ");
        sb.append(" (");
        sb.append(CA_MSGID);//1
        sb.append(",").append("TPINFO_ID");//2
        sb.append(",").append("TPNAME");//3
        sb.append(",").append("TPDOMAIN");//4
        sb.append(",").append("TPID");//5
        sb.append(",").append("HOSTNAME");//6
        sb.append(",").append("HOSTDOMAIN");//7
        sb.append(",").append("HOSTID");//8
        sb.append(",").append("TS");//9
        sb.append(",").append("STATUS");//10
        sb.append(",").append("RTN_RECEIPT");//11
        sb.append(",").append("EXPIRATION");//12
        sb.append(",").append("MAXMSGCOUNT");//13
        sb.append(",").append("CURMSGCOUNT");//14
        sb.append(",").append("AUX1");//15
        sb.append(",").append("AUX2");//16
        sb.append(",").append("AUDITLOG_CONTEXTID");//17
        sb.append(",").append("MARKED_DEL");//18
        sb.append(",").append("EXTRA_INFO");//19
        sb.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        
        String sql = sb.toString();
        if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
            TracerFactory.dft().debug("SFMessageAccess sql:" + sql);
        stmt = con.prepareStatement(sql);
        return stmt;
    }
    
    /**
     * Sets the tp parameter values to the corresponding statement  
     * @param tp
     * @param stmt
     * @throws SQLException
     */
    private void setTPParameterValues(Connection con, ISFMsgTPInfo tp, PreparedStatement stmt) throws SQLException {
        // tp.getID() is the owning message's TRANS_ID, the same value readTPInfo reads back from
        // CA_MSGID.
        stmt.setString(1, tp.getID());
        stmt.setString(2, tp.getTpInfoID());
        stmt.setString(3, tp.getPartnerName());
        stmt.setString(4, tp.getPartnerDomain());
        stmt.setString(5, tp.getPartnerID());
        stmt.setString(6, tp.getHostName());
        stmt.setString(7, tp.getHostDomain());
        stmt.setString(8, tp.getHostID());
        // One Date serves as both the row timestamp and the base for the default expiration.
        Date d = new Date();
        stmt.setTimestamp(9, new Timestamp(d.getTime()));
        // New partners start as PENDING, with MARKED_DEL 0 and TS set to now.
        stmt.setString(10, mMapTPStatus.get(ISFTPInfoStatus.PENDING));
        // 11 : return receipt
        stmt.setString(11, tp.getReturnReceiptAddress());
        // 12 : expiration
        Timestamp exptm = tp.getExpirationTime();
        // A missing expiration is filled only when the owner's direction flag is true: now plus
        // bc.sfexpiry.daysToExpire days. The default of 2 gives 2*24*3600*1000 = 172800000 ms.
        // With a false flag it stays NULL, and such partners never count as expired in either
        // expiry check of this class.
        if (exptm == null) {
        	if (tp.getOwner().getDirection()) {
	        	// Get property and set default value
	        	int days = PropertyUtil.sGetBCPropertyAsInteger("bc.sfexpiry.daysToExpire", 2);
	            exptm = new Timestamp(d.getTime() + days*24*3600*1000L) ;
	            // The computed time is also written back to the tp object, so it matches what was
	            // stored.
	            tp.setExpirationTime(exptm);
        	}
        }
        else tp.setExpirationTime(exptm);
        stmt.setTimestamp(12, exptm);
        //Setting MAXMSGCOUNT
        stmt.setInt(13, tp.getMaxMsgCount());
        //Setting CURMSGCOUNT
        stmt.setInt(14, tp.getCurMsgCount());
        //UserOID
        stmt.setString(15, tp.getUserOid());
        //BriefDescription
        if(tp.getBriefDesc()!=null && tp.getBriefDesc().length()>=512)
        {
            // Descriptions of 512 characters or more are cut to their first 511. For example, 600
            // characters store 511, while 511 are stored unchanged.
            stmt.setString(16, tp.getBriefDesc().substring(0, 511));
        }
        else
        {
            stmt.setString(16, tp.getBriefDesc());
        }
        //AuditLog Context ID
        stmt.setString(17, tp.getAuditContextID());
        //Setting MARKED_DEL
        stmt.setInt(18, 0);        
        //EXTRA_INFO
        byte[] extraInfo = tp.getExtraInfo();
        // EXTRA_INFO is written as a BLOB stream of exactly the array's length, or as a typed BLOB
        // NULL.
        if(extraInfo!=null)
        	stmt.setBinaryStream(19,new ByteArrayInputStream(extraInfo),extraInfo.length);
	    else
	        stmt.setNull(19,java.sql.Types.BLOB);
    }
    
    
    /**
     * Constructs the message query with the corresponding sorting conditions
     * @param criteria
     * @param ascSort
     * @return
     */
    private String getMessageQuery(Criteria criteria, boolean ascSort, List values) throws B2BException {
        // The FROM clause lists M and T separated by a comma. The TRANS_ID condition that callers
        // add to the criteria is what pairs each message with its own partners.
        StringBuffer sb = new StringBuffer("SELECT ");
        sb.append(ALIAS_MSGAPPEND).append(CA_MSGID);
        sb.append(",").append(ALIAS_MSGAPPEND).append("USER_TRANS_ID");
        sb.append(",").append(ALIAS_MSGAPPEND).append("PROTOCOL_VERSION");
        sb.append(",").append(ALIAS_MSGAPPEND).append("OPERATION_ID");
        sb.append(",").append(ALIAS_MSGAPPEND).append("OPERATION_TYPE");
        sb.append(",").append(ALIAS_MSGAPPEND).append("CORRELATION_ID");
        sb.append(",").append(ALIAS_MSGAPPEND).append("FLOW_DIRECTION");
        sb.append(",").append(ALIAS_MSGAPPEND).append("TS");
        sb.append(",").append(ALIAS_MSGAPPEND).append("ACTION_TYPE");
        sb.append(",").append(ALIAS_MSGAPPEND).append("STATUS");
        sb.append(",").append(ALIAS_MSGAPPEND).append("PROTOCOL_NAME");
        sb.append(",").append(ALIAS_MSGAPPEND).append("AUX4");
        sb.append(",").append(ALIAS_MSGAPPEND).append("AUX5");
        sb.append(",").append(ALIAS_MSGAPPEND).append("AUX8");
        // append TP details to select query
            sb.append(",").append(ALIAS_TPAPPEND).append("TPNAME");
            sb.append(",").append(ALIAS_TPAPPEND).append("TPDOMAIN");
            sb.append(",").append(ALIAS_TPAPPEND).append("TPID");
            sb.append(",").append(ALIAS_TPAPPEND).append("HOSTNAME");
            sb.append(",").append(ALIAS_TPAPPEND).append("HOSTDOMAIN");
            sb.append(",").append(ALIAS_TPAPPEND).append("HOSTID");
            sb.append(",").append(ALIAS_TPAPPEND).append("TPINFO_ID");
            sb.append(",").append(ALIAS_TPAPPEND).append("RTN_RECEIPT");
            sb.append(",").append(ALIAS_TPAPPEND).append("EXPIRATION");
            sb.append(",").append(ALIAS_TPAPPEND).append("CURMSGCOUNT");
            sb.append(",").append(ALIAS_TPAPPEND).append("MAXMSGCOUNT");
            sb.append(",").append(ALIAS_TPAPPEND).append("EXTRA_INFO");
            sb.append(",").append(ALIAS_TPAPPEND).append("AUX1");
            sb.append(",").append(ALIAS_TPAPPEND).append("AUX2");
            sb.append(",").append(ALIAS_TPAPPEND).append("AUDITLOG_CONTEXTID");
            sb.append(",").append(ALIAS_TPAPPEND).append("MARKED_DEL");
        
        sb.append(" FROM ").append(T_MESSAGE).append(" ").append(ALIAS_MESSAGE).append(", ");
        sb.append(T_TPINFO).append(" ").append(ALIAS_TPINFO).append(" ");
        // The SQL Server hint comes after T's alias, so it applies to the partner table.
        if(isDBMSSQL(this.getDBType()))
            sb.append(" WITH (ROWLOCK, HOLDLOCK) ");
        if (criteria != null) {
            String w = criteria.buildWhereClause(values);
            if (w.trim().length() > 0) {
                sb.append(" WHERE ").append(w);
            }
        }
        // Rows are ordered by message time only, so rows of one message need not be adjacent;
        // getMessages merges them through its ID map.
        sb.append(" ORDER BY ").append(ALIAS_MSGAPPEND).append("TS").append(ascSort ? " ASC" : " DESC");
        return sb.toString();
    }
    
    /**
     * Constructs the message query without the trading partner join
     * @param criteria
     * @param ascSort
     * @return
     */
    private String getMessageQueryNoJoin(Criteria criteria, boolean ascSort, List values) throws B2BException {
    	// Message columns only, with no join. Callers use it where exactly one master row must be
    	// found, so their criteria refer to M columns.
    	StringBuffer sb = new StringBuffer("SELECT ");
        sb.append(ALIAS_MSGAPPEND).append(CA_MSGID);
        sb.append(",").append(ALIAS_MSGAPPEND).append("USER_TRANS_ID");
        sb.append(",").append(ALIAS_MSGAPPEND).append("PROTOCOL_VERSION");
        sb.append(",").append(ALIAS_MSGAPPEND).append("PROTOCOL_NAME");
        sb.append(",").append(ALIAS_MSGAPPEND).append("OPERATION_ID");
        sb.append(",").append(ALIAS_MSGAPPEND).append("OPERATION_TYPE");
        sb.append(",").append(ALIAS_MSGAPPEND).append("CORRELATION_ID");
        sb.append(",").append(ALIAS_MSGAPPEND).append("FLOW_DIRECTION");
        sb.append(",").append(ALIAS_MSGAPPEND).append("TS");
        sb.append(",").append(ALIAS_MSGAPPEND).append("ACTION_TYPE");
        sb.append(",").append(ALIAS_MSGAPPEND).append("STATUS");
        sb.append(",").append(ALIAS_MSGAPPEND).append("AUX4");
        sb.append(",").append(ALIAS_MSGAPPEND).append("AUX5");
        sb.append(",").append(ALIAS_MSGAPPEND).append("AUX8");

        sb.append(" FROM ").append(T_MESSAGE).append(" ").append(ALIAS_MESSAGE).append(" ");
        if(isDBMSSQL(this.getDBType()))
            sb.append(" WITH (ROWLOCK, HOLDLOCK) ");
        if (criteria != null) {
            String w = criteria.buildWhereClause(values);
            if (w.trim().length() > 0) {
                sb.append(" WHERE ").append(w);
            }
        }
        sb.append(" ORDER BY ").append(ALIAS_MSGAPPEND).append("TS").append(ascSort ? " ASC" : " DESC");
        return sb.toString();
    }
    
    /**
     * Constructs the tp query based only on the tp's use where clause
     * @param criteria
     * @param ascSort
     * @return
     */
    private String getTPDetailQuery(Criteria criteria, boolean ascSort, List values) throws B2BException
    {
        // Selects partner columns under alias T. Only one table is in FROM, so criteria may use
        // plain or T.-qualified column names.
        StringBuffer sb = new StringBuffer("SELECT ");
        sb.append(ALIAS_TPAPPEND).append(CA_MSGID);
        sb.append(",").append(ALIAS_TPAPPEND).append("TPINFO_ID");
        sb.append(",").append(ALIAS_TPAPPEND).append("TPNAME");
        sb.append(",").append(ALIAS_TPAPPEND).append("TPDOMAIN");
        sb.append(",").append(ALIAS_TPAPPEND).append("TPID");
        sb.append(",").append(ALIAS_TPAPPEND).append("HOSTNAME");
        sb.append(",").append(ALIAS_TPAPPEND).append("HOSTDOMAIN");
        sb.append(",").append(ALIAS_TPAPPEND).append("HOSTID");
        sb.append(",").append(ALIAS_TPAPPEND).append("RTN_RECEIPT");
        sb.append(",").append(ALIAS_TPAPPEND).append("TS");
        sb.append(",").append(ALIAS_TPAPPEND).append("EXPIRATION");
        sb.append(",").append(ALIAS_TPAPPEND).append("MAXMSGCOUNT");
        sb.append(",").append(ALIAS_TPAPPEND).append("CURMSGCOUNT");
        sb.append(",").append(ALIAS_TPAPPEND).append("AUX1");
        sb.append(",").append(ALIAS_TPAPPEND).append("AUX2");
        sb.append(",").append(ALIAS_TPAPPEND).append("STATUS");
        sb.append(",").append(ALIAS_TPAPPEND).append("EXTRA_INFO");
        sb.append(",").append(ALIAS_TPAPPEND).append("AUDITLOG_CONTEXTID");
        sb.append(",").append(ALIAS_TPAPPEND).append("MARKED_DEL");
        
        sb.append(" FROM ").append(T_TPINFO).append(" ").append(ALIAS_TPINFO).append(" ");
        if(isDBMSSQL(this.getDBType()))
            sb.append(" WITH (ROWLOCK, HOLDLOCK) ");
        
        if (criteria != null) {
            String w = criteria.buildWhereClause(values);
            if (w.trim().length() > 0) {
                sb.append(" WHERE ").append(w);
            }
        }
        // Ascending TS makes the last row read the most recent one, which updateTPInfoCurMsgCount
        // relies on when it keeps the last value.
        sb.append(" ORDER BY ").append(ALIAS_TPAPPEND).append("TS").append(ascSort ? " ASC" : " DESC");
        return sb.toString();
    }
    
    
    /**
     * The Oracle form leaves out BINVAL; the other forms bind the Blob at position 3. The
     * attachment ID is the last placeholder in both. id and att_id are not used in the text.
     */
    private String updateAttachmentBinQuery(String id, String att_id) throws B2BException {
		StringBuffer sb = new StringBuffer("UPDATE ");
		sb.append(T_ATTACH);
		if(isDBMSSQL(this.getDBType()))
		    sb.append(" WITH (ROWLOCK, UPDLOCK) ");
		if (JDBCUtil.isDB(getDBType(), "Oracle")) {
			sb.append(" SET STREAM_SIZE = ?, PAYLOAD_SIZE = ? WHERE ATTACHMENT_ID = ?");
		} else {
			sb.append(" SET STREAM_SIZE = ?, PAYLOAD_SIZE = ? , BINVAL = ? WHERE ATTACHMENT_ID = ?");
		}
		String sql = sb.toString();
		return sql;
	}
    
    /**
     * Two placeholders: stream size, then attachment ID.
     */
    private String updateStreamSizeForAttachmentBinQuery(String id, String att_id) throws B2BException {
		StringBuffer sb = new StringBuffer("UPDATE ");
		sb.append(T_ATTACH);
		if(isDBMSSQL(this.getDBType()))
		    sb.append(" WITH (ROWLOCK, UPDLOCK) ");
		sb.append(" SET STREAM_SIZE = ? WHERE ATTACHMENT_ID = ?");
		String sql = sb.toString();
		return sql;
	}

	/**
	 * Selects the single attachment row by ATTACHMENT_ID, which the caller binds; id and att_id
	 * are not used in the text.
	 */
	private String selectForUpdateAttachmentBinQuery(String id, String att_id, boolean addUpdate) 
    throws B2BException
    {
        StringBuffer sb = new StringBuffer("SELECT ");
        sb.append(CA_DATA);
        sb.append(", ").append(CA_STREAM_SIZE);
        sb.append(", ").append(CA_PAYLOADSIZE);
        sb.append(", ").append(CA_ID);
        sb.append(" FROM ").append(T_ATTACH);
        if(isDBMSSQL(this.getDBType()))
            sb.append(" WITH (ROWLOCK, UPDLOCK) ");
        // Get single row query..
        sb.append(" WHERE ").append("ATTACHMENT_ID = ?");
        if (addUpdate) sb.append(" FOR UPDATE");
        String sql = sb.toString();
        return sql;
    }
    
    /**
     * Constructs the attachment query for the given message ids
     * @param attachCriteria
     * @param ids
     * @return
     */
    private String getAttachmentQuery(Criteria attachCriteria, List<String> ids, boolean includeBin, List values) throws B2BException
    {
        // BINVAL is selected only when includeBin is set, so metadata reads do not pull binary
        // data.
        StringBuffer sb = new StringBuffer("SELECT ");
        sb.append(CA_MSGID);
        sb.append(",").append(CA_ID);
        sb.append(",").append(CA_COMPRESSED);
        sb.append(",").append(CA_ORDER);
        sb.append(",").append(CA_CONTENTID);
        sb.append(",").append(CA_CONTENTTYPE);
        sb.append(",").append(CA_PAYLOADSIZE);
        sb.append(",").append(CA_FILENAME);
        sb.append(",").append(CA_DATAENCODING);
        sb.append(",").append(CA_SHARED_KEY);
        sb.append(",").append(CA_PWD_PROTECT);
        sb.append(",").append(CA_STREAM_SIZE);
        // Requires the DATA only if requested
        if (includeBin) {  
            sb.append(",").append(CA_DATA);
        }
        
        sb.append(" FROM ").append(T_ATTACH);
        if(isDBMSSQL(this.getDBType()))
        {
            sb.append(" WITH (ROWLOCK, HOLDLOCK) ");
        }
        
		// One placeholder per message ID, with the IDs appended to values in the same order.
		// Example: IDs a and b give TRANS_ID IN (?,?) with values [a, b]. Callers pass either null
		// or a non-empty list.
		if (ids != null) {
	        sb.append(" WHERE ").append(CA_MSGID + " IN (");
	        boolean first = true;
	        for (String mid : ids) {
	        	if (!first) sb.append(",");
	        	first = false;
	        	sb.append("?");
	        	values.add(mid);
	        }
	        sb.append(")");
		}
        
        // Extra attachment conditions join the IN clause with AND, or start the WHERE clause when
        // no IDs were given. Their bind values follow the IDs.
        if (attachCriteria != null) {
            String w = attachCriteria.buildWhereClause(values);
            if (w.trim().length() > 0 && ids != null) {
                sb.append(" AND ").append(w);
            }
            else 
            if (w.trim().length() > 0 && ids == null){
                sb.append(" WHERE ").append(w);
            }
        }
        return sb.toString();
    }
    
    /**
     * Checks both the exception and the connection. A bad entry is handed back to the pool manager
     * as bad, and true is returned. Callers in this class ignore the result and still free the
     * entry themselves.
     */
    protected boolean maybeDealWithBadConn(DBConnectionEntry ce,
                                            Connection con, Exception e)
    throws B2BException{
        // if it is bad connection...
        if (DBConnectionPoolManager.isBadConnection(e) ||
            DBConnectionPoolManager.isBadConnection(this.getDBType(), con))
        {
            // free the bad connection
            DBConnectionPoolManager.getInstance().freeBadConnection(ce);
            return true;
        }
        return false;
    }
    
    /**
     * Restores auto-commit when it was on before and returns the connection to the pool.
     */
    private void releaseStoreConnection(DBConnectionEntry ce, Connection con, boolean autoCommit) throws B2BException {
        // Switches auto-commit back on only when it was on before the caller turned it off, and
        // skips connections that are already closed.
        try {
            if (autoCommit && !con.isClosed()) {
                con.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            TracerFactory.dft().trace(ex);
        }
        freeDBConnection(ce);
    }

    /**
     * Vendor test behind the SQL Server lock hints and the extra commits after reads.
     */
    protected boolean isDBMSSQL(String dbType) {
        if(JDBCUtil.isDB(dbType, "Microsoft SQL Server"))
            return true;
        return false;
    }
    
    /**
     * Reads a stored message and writes its payload to the temp directory
     * @param args
     */
    public static void main (String[] args) {
        // Initialize properties
        try {
            
            // Builds the repository settings from the bc.repo.db system properties. Each must be
            // set: Properties is a Hashtable and rejects null values with a NullPointerException,
            // which the catch below prints.
            Properties props = new Properties();
            String driver = System.getProperty("bc.repo.db.driver");
            props.put("bc.repo.db.driver", driver);
            String url = System.getProperty("bc.repo.db.url");
            props.put("bc.repo.db.url", url);
            String user = System.getProperty("bc.repo.db.user");
            props.put("bc.repo.db.user", user);
            String pwd = System.getProperty("bc.repo.db.password");
            props.put("bc.repo.db.password", pwd);
            String vendor = System.getProperty("bc.repo.db.vendor");
            props.put("bc.repo.db.vendor", vendor);
            
            ConfigurationRepository.setWantsPeerUpdates(false);
            ConfigurationRepository.setIgnorePeerUpdates(false);
            ConfigurationRepository cr = new ConfigurationRepository(props);
            // An auth context with empty credentials is given access to "*" before the repository
            // is opened.
            OmUserAuthContext authContxt = new OmUserAuthContext("", "");
            authContxt.setAccess("*", true, false);
            
            
            IRepository repo = cr.open(authContxt);
            // DbAccessFactory needs the repository before init registers this class and
            // newInstance asks the factory for it.
            DbAccessFactory.init(repo);
            
            init();
            ISFMessageAccess access = newInstance();

            ISFMessage m = new SFMessage ( );
            LineNumberReader lR = new LineNumberReader (new InputStreamReader(System.in));
            String msgID ="02J0FE-GMEEBH-0005BY-BCUKZ2-00PC";
            // The fixed ID must belong to a message with an attachment row, because getMessage
            // returns null otherwise.
            m = access.getMessage(msgID);
            
            // Check the bin
            IMessageAttachment ima = access.getAttachmentBin(m);
            // The payload is copied in 1024-byte chunks into the temp directory, under the
            // attachment's stored file name.
            String filename = ima.getFileName();
            InputStream is = ima.getPayloadAsStream();
            String dir = System.getProperty("java.io.tmpdir");
            FileOutputStream fos = new FileOutputStream(new File(dir + File.separator + filename));
            byte[] b = new byte[1024];
            int r = -1;
            while ( (r = is.read(b)) != -1) {
                fos.write(b, 0, r);
            }
            fos.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package com.tibco.ax.ebxml.tutorial;

import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvCmMsg;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NameNotFoundException;

import org.apache.commons.lang.StringUtils;

/**
 * EBXmlResponderWrapper presents the BW Package to implement the sending
 * of a response to a particular operation.
 *
 */
public class EBXmlResponderWrapper extends EBXMLTutorialBase
{
	/** Configuration parameter name of the request subject for EBXML messages. **/
	protected static final String BC_REQSUBJ = "bc.requestToPPSubject";

    /** Configuration parameter name of the response subject for EBXML messages. **/
	protected static final String BC_RSPSUBJ = "bc.responseFromPPSubject";

    /** Configuration parameter name of the acknowledgment subject for EBXML messages. **/
	protected static final String BC_ACKSUBJ = "bc.ackToPPSubject";

	private static final String CMNAME_SUFFIX = "_EBRCV";
	private static final String LEDGER_SUFFIX = "_EBRCV.ldg";

	protected static final int STAT_200 = 200;
	protected static final String STAT_OK = "OK";

	protected long		m_nLastSeqNo = 0;
    protected Object    m_LockSeqNo = new Object();

	protected String	m_szOpId;   // key
	protected String	m_szPayload;    // file mapped to the key

	protected String	m_szStatusCode = null;
	protected String	m_szStatusMsg = null;

	/** HashTable to hold translation mapping **/
	private Hashtable	m_hTable;

	/**
	 * main method to start the application.
	 * @param args - array of string arguments.
	 */
	public static void main(String args[])
	{
		try {
			// This runs before the constructor, so every message built afterwards encodes strings
			// as UTF-8. A failure is only printed and startup continues.
			TibrvMsg.setStringEncoding("UTF-8");
		}catch(Exception e){
			System.err.println("Exception while Setting RV encoding to UTF-8");
			e.printStackTrace();
		}
		new EBXmlResponderWrapper(args);
	}
	
	/**
	 * @see EBXMLTutorialBase#EBXMLTutorialBase(String[])
	 */
	public EBXmlResponderWrapper(String args[])
	{
		super(args);
	}

	/**
	 * Callback method when a message is received. Either smart reliable or non-guaranteed message.
	 */
	public void onMsg( TibrvListener listener, TibrvMsg inmsg )
	{
    	String subj = listener.getSubject();
		try
		{
          // Delivery advisories and ack, error or signature traffic always return here; they are
          // printed only when m_bStdOut is set.
          if (subj.equals("_RV.INFO.RVCM.DELIVERY.>")){
             if (m_bStdOut) System.out.println(inmsg.toString());
          	 return;
          }
			
          if (subj.equals(m_szErrSubj) || subj.equals(m_szAckSubj) || subj.equals(m_szSigSubj))
          {
         	 if (m_bStdOut) {
         	 System.out.println(inmsg.toString());
         	 System.out.flush();
         	 }
          	return;
          }
         
          // Unpack incoming message
          TibrvMsg data = (TibrvMsg)inmsg.get("^data^");
          // A message without the "^data^" wrapper is logged and dropped without a response.
          if (data == null) 
          {
        	  System.err.println("Incoming message but no data found!");
        	  System.err.println("Message is: "+ inmsg.toString());
        	  return;
          }
          
          String organization = (String)data.get("organization");
          String busProc = (String)data.get("businessProcess");
          String busProcVer = (String)data.get("businessProcessVersion");
          String txName = (String)data.get("transactionName");
          // The key has the same form as the hashtable keys, e.g.
          // "cxml.org/PunchOut/1.2/PunchOutSetupRequest". A missing field appears as the text
          // "null" in the key.
          String operationId = organization+"/"+busProc+"/"+busProcVer+"/"+txName;

          if (m_bStdOut) System.out.println("Received message '" + operationId + "'");

          printMsg( data, new String[] {"standardID", "fromTP", "conversationID", "request", "closure", "action", "service", "serviceType", "sequenceNo", "attachment", "organization", "businessProcess", "businessProcessVersion", "transactionName"} );

          String opName = stripSpaces( (String)data.get("transactionName") );
          // A null name skips this check. A non-null name must resolve to a file strictly inside
          // m_outputDir; otherwise the message is dropped here with no response sent.
          if (opName != null && !isWithinDir(m_outputDir, opName))
          {
        	  System.err.println("Incoming message has an invalid transactionName: '" + opName + "'");
        	  return;
          }
          saveData( data, opName, m_outputDir, "request", getEncoding(), m_bStdOut );
          
          // The request's closure is handed on so prepMsg_ex can copy it into the response.
          sendMsg(operationId, data.get("closure"));
		} catch (Exception ex) {
			System.err.println("Problem sending response: " + ex.getClass().getName() + " - " + ex.getMessage());
			ex.printStackTrace();
			// Any failure while handling one message ends the whole process with status 1.
			System.exit(1);
		}
	}
	
	/**
	 * Checks that the given file name resolves to a location inside the given directory.
	 */
	private static boolean isWithinDir(String szDir, String szName) throws IOException
	{
		// A blank directory means the current working directory. Both paths are made canonical
		// first so relative parts and links compare on equal terms.
		File base = new File(StringUtils.isBlank(szDir) ? "." : szDir).getCanonicalFile();
		File target = new File(base, szName).getCanonicalFile();
		// Rejects any name that resolves to the directory itself or lands outside it. Canonical
		// paths collapse "..", so under base "/out" the name "../x" becomes "/x" and fails.
		// Path.startsWith compares whole name elements, so "/out2/x" does not count as inside
		// "/out".
		return !target.equals(base) && target.toPath().startsWith(base.toPath());
	}

	/**
	 * @see EBXMLTutorialBase#init_ext()
	 */
	protected void init_ext() throws Exception
	{
		m_hTable = initHashTable(m_szDataDir);
		// With a config file, base data and the table come from the configuration. Without one,
		// the ledger file defaults to the instance name plus the suffix, e.g. "bc1_EBRCV.ldg".
		if (m_cfgFile != null)
		{
			m_cfg = initCfg(false);
			initBaseData(m_cfg, "_EBRCV", "_EBRCV.ldg");
			m_hTable = initHashTable(m_cfg);
		}else {	
            m_hTable = initHashTable(m_szDataDir);
            if (m_szLedgerFile == null)	{
               m_szLedgerFile = m_szInstName + LEDGER_SUFFIX;
            }
		}
	}
	
	/**
	 * @see EBXMLTutorialBase#initHashTable(String szDir)
	 */
    protected Hashtable initHashTable( String szDir )
    {
        Hashtable ht = new Hashtable();
        try {
        	// Only one operation is ever mapped: the operationId and payload properties, or the
        	// PunchOut default when no operationId is given.
        	String key = m_szOpId;
        	String val = m_szPayload;
        	
        	//If no key is given, fall back to the default PunchOut operation
        	if(StringUtils.isBlank(key)) {
        		key = "cxml.org/PunchOut/1.2/PunchOutSetupRequest";
        		val = "PunchOutSetupResponse.xml";
        		
        		// For example, datadir "data" maps the default key to
        		// "data/PunchOutSetupResponse.xml" on Unix.
        		ht.put(key, szDir+ File.separator+val);
        	}else{
        		//If no payload to publish return the key and empty payload
        		if(StringUtils.isBlank(val) ) {
        			// An empty value marks a notify-only operation. sendMsg sees the empty path
        			// and returns without sending.
        			ht.put(key, "");
        		}else {
        			ht.put(key, szDir+ File.separator+val);
        		}
        	}
        	
    	} catch (Exception ex) {
    		System.err.println("\nProblem creating hashtable: " + ex.getClass().getName() + " - " + ex.getMessage());
    		System.exit(1);
    	}
		return (ht);
    }
    
    /**
	 * @see EBXMLTutorialBase#initRV_ext()
	 */
	protected void initRV_ext() throws TibrvException
	{
		// Listen on Confirm messages, Request subject, and the Ack subject
		TibrvCmListener		cmListener = null;
		TibrvCmListener		cmAckListener = null;
		TibrvListener		confirmListener = null;
		TibrvListener		poListener = null;

		/* Listen to the request subject */
		cmListener = new TibrvCmListener(Tibrv.defaultQueue(), this, m_cmTransport, m_szReqSubj, null);
		System.out.println("Listening on request subject:  " + m_szReqSubj);

		/* Listen to the ack subject */
		cmAckListener = new TibrvCmListener(Tibrv.defaultQueue(), this, m_cmTransport, m_szAckSubj, null);
		System.out.println("Listening for ack on subject:  " + m_szAckSubj);
		
		//Listen to the confirm messages
		confirmListener = new TibrvListener(Tibrv.defaultQueue(), this, m_rvdTransport, "_RV.INFO.RVCM.DELIVERY.>", null);
		
       /* Register CM session to listen on the BC request subject */
        if (m_szBCCMName != null) 
        {
            // Registers m_szBCCMName as an expected certified listener for the request subject on
            // this transport.
            m_cmTransport.addListener(m_szBCCMName, m_szReqSubj);
            System.out.println("Preregistering BC CM session:  " + m_szBCCMName + " on subject: " + m_szReqSubj);
        } 
	}
	
	/**
	 * @see EBXMLTutorialBase#readPropFiles_ext(String szPrefix, String szInstName)
	 */
	protected void readPropFiles_ext( String szPrefix, String szInstName ) throws Exception {

		String szReqSubj = "RESPONDER.REQUEST";
		String szRspSubj = "RESPONDER.RESPONSE";
		String szAckSubj = "RESPONDER.ACK";

		if ((szPrefix == null) || (szReqSubj == null) || (szRspSubj == null) || (szAckSubj == null)) {
			throw new Exception("Missing configuration values of " + "bc.prefix or " + BC_REQSUBJ + " or " + BC_RSPSUBJ + " or " + BC_ACKSUBJ);
		}
  
		/* Request and Response subjects are to be composed of
		 * 		szPrefix+"."+szInstName+"."+"ebXML"+"."+raw_subject_value
		 */
		String szCompositeKey = "ebXML";
		// For example, prefix "AX" and instance "bc1" give request subject
		// "AX.bc1.ebXML.RESPONDER.REQUEST".
		m_szReqSubj = szPrefix + "." + szInstName + "." + szCompositeKey + "." + szReqSubj;
		m_szRspSubj = szPrefix + "." + szInstName + "." + szCompositeKey + "." + szRspSubj;
		m_szAckSubj = szPrefix + "." + szInstName + "." + szCompositeKey + "." + szAckSubj;

		return;
	}
	
	/**
	 * Looks up the payload file mapped to the given operation.
	 */
	protected String getPayloadFullPath(String szOpId) throws NameNotFoundException
    {
		// Unknown ids throw NameNotFoundException, while an id mapped to "" returns "". Callers
		// rely on this to tell an unknown operation from a notify-only one.
		String szPayloadFile = (String)m_hTable.get(szOpId);
		if (szPayloadFile == null) {
			throw new NameNotFoundException("Unknown operation: '" + szOpId + "'");
		}
        if (m_bDebug) System.out.println("szOpName="+szPayloadFile);
		return(szPayloadFile);		
    }
    
    /**
	 * Builds the response message wrapped with the response subject.
	 */
    protected TibrvMsg prepMsg( String szOpId, Object closure ) throws TibrvException, IOException
    {
        // The data message is built first. The outer message carries the response subject and
        // holds the data under "^data^", the same field name onMsg unpacks from requests.
        TibrvMsg msg = prepMsg_ex(szOpId, closure);

		// Put the message in the response string with the Response subject
		TibrvMsg sdkMsg = createMsgPrefix();
        sdkMsg.setSendSubject(m_szRspSubj);
        sdkMsg.add("^data^", msg);
 
        return(sdkMsg);
    }
    
    /**
	 * Builds the inner response data message.
	 */
    protected TibrvMsg prepMsg_ex( String szOpId, Object closure ) throws TibrvException, IOException
    {
        // Populate the RV message with the data from the input file
		TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "ResponderResponse");
        msg.add("^idx^", 1);
		
		//Setup Status Code
		if(EBXMLUtil.hasNoValue(m_szStatusCode)){
			// With no status code set, statusCode is sent as the integer 200; a set code is sent
			// as a string, so the field type differs between the two cases.
			msg.add("statusCode", STAT_200);
        } else {
        	msg.add("statusCode", m_szStatusCode);
        }
		// setup Status message
        if(EBXMLUtil.hasNoValue(m_szStatusMsg)){
        	msg.add("statusMsg",  STAT_OK);
        } else {
        	msg.add("statusMsg",  m_szStatusMsg);
        }
		msg.add("standardID", "ebXML");
		msg.add("ackRequested", m_bAckRequested);
		msg.add("ackSignatureRequested", m_bAckSignatureRequested);
		msg.add("dupElimination", m_bDupElimination);
		// A TTL of zero or below leaves the field out.
		if (m_nTTL > 0)
			msg.add("timeToLive", m_nTTL);
		if (EBXMLUtil.hasValue(m_bizDocName))
			msg.add("businessDocumentName", m_bizDocName);
        if (EBXMLUtil.hasValue(m_szMsgID)) {
            msg.add("messageID", m_szMsgID);
        }

        try {
           setFieldWithFileData( getPayloadFullPath(szOpId),
        		   "response", getEncoding(), 
                 msg );
        } catch (NameNotFoundException ex) {
            // A missing mapping is reported as IOException, which is what this method declares.
            throw( new IOException( "Failed to set response: " + ex.getMessage() ));
        }

        // if passed in closure add to the outgoing message's closure
        if (closure != null) msg.add("closure", closure);

        // add attachments if specified
        addAttachments( getAttachments(), msg );

        // remove any time limit
        TibrvCmMsg.setTimeLimit(msg, 0.0);

        return(msg);
    }
    
    /**
	 * Sends the response for the given operation.
	 */
    protected void sendMsg( String szOpId, Object closure ) throws TibrvException, IOException
    {
		String						szPayloadFullPath;
	    
      try {
         // An unknown operation is logged and gets no response. A mapped but empty payload is
         // treated as a notification and also sends nothing.
         szPayloadFullPath = getPayloadFullPath(szOpId);
   
         // If no payload is mapped, acknowledge the notification without sending a message
         if(EBXMLUtil.hasNoValue(szPayloadFullPath))
         {
        	 if (m_bStdOut) System.out.println("Notify received successfully."); 
        	 return;
         }
      } catch (NameNotFoundException ex) {
         System.err.println(ex.getMessage());
         return;
      }
      
      if (m_bStdOut) System.out.println("\nSending response to operation '" + szOpId + "'");
       
      TibrvMsg msg = prepMsg(szOpId, closure);

      if (m_bCMDelivery) 
      {
         // need local lock to get seqNo
         synchronized (m_LockSeqNo) {
             // sending reliably - need to capture seqno
            m_cmTransport.send(msg);
            // The sequence number is read straight after the send, inside m_LockSeqNo, so other
            // holders of the lock cannot change m_nLastSeqNo between this send and its read.
            m_nLastSeqNo = TibrvCmMsg.getSequence( msg );
            if (m_bStdOut) System.out.println("Last sequence number sent = " + m_nLastSeqNo);
         }
		}else{
			m_rvdTransport.send(msg);
		}

		if (m_bStdOut){
			System.out.println("\nResponse sent.");
			// Reads back the inner message that prepMsg placed under "^data^", to print the fields
			// actually sent.
			TibrvMsg data = (TibrvMsg)msg.get("^data^");
               printMsg( data, new String[] {"businessDocumentName", "dupElimination", "ackRequested", "ackSignatureRequested", "statusCode", "statusMsg", "closure", "response", "conversationID", "messageID"} );
        }
    }
	
	
    /**
	 * @see EBXMLTutorialBase#parseParams(String[] args)
	 */
	protected void parseParams( String args[] )
	{
		String          attFilePath = null;
        String          attName = null;
        String          attContentType = null;
        String          attContentId = null;

        boolean attfileReference = false;
        String JAVA_PROPERTY = "java.property.";
        StringBuffer errBuf = new StringBuffer();
        try{
        	Properties params = System.getProperties();

	        // Blank service, network and daemon values become null rather than empty strings.
	        m_szService = (StringUtils.isBlank(params.getProperty("service")))
	        		? null : StringUtil.trim(params.getProperty("service"));
	        m_szNetwork = (StringUtils.isBlank(params.getProperty("network")))
		  			? null : StringUtil.trim(params.getProperty("network"));
	        m_szDaemon = (StringUtils.isBlank(params.getProperty("daemon")))
		  			? null : StringUtil.trim(params.getProperty("daemon"));
	        m_bCMDelivery = !Boolean.parseBoolean(StringUtil.trim(params.getProperty("nocm")));
	        m_szCMName = StringUtil.trim(params.getProperty("cmname"));
	        m_szLedgerFile = StringUtil.trim(params.getProperty("ledgerfile"));
	        m_bDupElimination = Boolean.parseBoolean(StringUtil.trim(params.getProperty("dup")));
	        m_bAckRequested = Boolean.parseBoolean(StringUtil.trim(params.getProperty("ack")));
	        m_bAckSignatureRequested = Boolean.parseBoolean(StringUtil.trim(params.getProperty("signack")));
	        // A signed acknowledgment request always turns on the plain acknowledgment request
	        // too.
	        if (m_bAckSignatureRequested) m_bAckRequested = true;
	
	        m_szDataDir = StringUtil.trim(params.getProperty("datadir"));
	        m_szInstName = StringUtil.trim(params.getProperty("serverName"));
	        
	        // encoding is optional
	        if(StringUtils.isNotBlank(StringUtil.trim(params.getProperty("encoding"))))	{
	        	setEncoding(StringUtil.trim(params.getProperty("encoding")));
	        }
	        
	        m_szOpId = StringUtil.trim(params.getProperty("operationId"));
	        m_szPayload = StringUtil.trim(params.getProperty("payload"));
	        m_bizDocName = StringUtil.trim(params.getProperty("bizdocname"));
	        m_szMsgID = StringUtil.trim(params.getProperty("messageId"));
	
            m_outputDir = StringUtil.trim(params.getProperty("outputdir"));

	        // check for attachment parameters
	        attFilePath = StringUtil.trim(params.getProperty("attpath"));
	        attContentType = StringUtil.trim(params.getProperty("attctype"));
	        attContentId = StringUtil.trim(params.getProperty("attcid"));
	        attName = StringUtil.trim(params.getProperty("attname"));
	        
	        attfileReference = Boolean.parseBoolean(StringUtil.trim(params.getProperty("attfileReference")));
	        
	        m_cfgFile = StringUtil.trim(params.getProperty("config"));
	        m_szPrefix = StringUtil.trim(params.getProperty("prefix"));
        }catch(Exception e){
        	// A failure here is only printed. The required-value checks below still run on
        	// whatever was read before it.
        	System.out.println("error when loading tra file: "+e.getMessage());
        }
        
        if(StringUtils.isBlank(m_szCMName)){
        	errBuf.append(JAVA_PROPERTY + "cmname is missing \n");
        }
        
        if(StringUtils.isBlank(m_szPrefix)){
        	errBuf.append(JAVA_PROPERTY + "prefix is missing \n");
        }
      	if(StringUtils.isBlank(m_szDataDir)){
      		errBuf.append(JAVA_PROPERTY + "datadir is missing \n");
        }
        
        // The four attachment properties are all or nothing. For example, attpath and attname
        // given without attcid and attctype is an error.
        if((!((StringUtils.isBlank(attContentId) 
        		&& StringUtils.isBlank(attContentType)
        		&& StringUtils.isBlank(attFilePath)
        		&& StringUtils.isBlank(attName)) 
        	|| (StringUtils.isNotBlank(attContentId) 
        		&& StringUtils.isNotBlank(attContentType)
        		&& StringUtils.isNotBlank(attFilePath)
        		&& StringUtils.isNotBlank(attName))) )){
        	errBuf.append("The parameters (" + JAVA_PROPERTY + "attcid"
        			+ " " + JAVA_PROPERTY + "attctype" + " " + JAVA_PROPERTY + "attpath"
	        		+ " " + JAVA_PROPERTY + "attname should be either given values or kept blank together\n");
        }
        
        //Print error and usage and exit
        if(errBuf.length() > 0){
        	// usage prints and exits, so nothing below runs once any error has been collected.
        	usage(errBuf);
        }

        // Only a complete set builds an attachment; with none given, setAttachments is never
        // called.
        if(StringUtils.isNotBlank(attContentId) 
        		&& StringUtils.isNotBlank(attContentType)
        		&& StringUtils.isNotBlank(attFilePath)
        		&& StringUtils.isNotBlank(attName)){
	        // if all attachment params were specified, create the attach
	        //  object, else skip
	        Attachment attach = new Attachment(attName, attFilePath, attContentType, 
	        		attContentId, attfileReference, m_bStdOut);
	            
	        Vector<Attachment> vecAttach = new Vector<>();
	        vecAttach.add(attach);
	        setAttachments( vecAttach );
        }
	}
	
	/**
	 * Simple setter method to set the business object name.
	 * @param szVal - String value to set it to.
	 */
	protected void setBizDocName(String szVal) { m_bizDocName = szVal; }
	
	/**
	 * Simple setter method to set the status code.
	 * @param szVal - String representation of status code.
	 */
	protected void setStatusCode(String szVal) { m_szStatusCode = szVal; }
	
	/**
	 * Simple setter method to set the status message.
	 * @param szVal - String representation of the status message.
	 */
	protected void setStatusMsg(String szVal) { m_szStatusMsg = szVal;}
	
	
	private void usage( StringBuffer errBuf )
	{
		System.out.println("Usage: java ebxmlrcv [arguments]");
		System.out.println("  where [arguments] is one of the following:");
		System.out.println("      [-service service]");
		System.out.println("      [-network network]");
		System.out.println("      [-daemon daemon]");
		System.out.println("      <-instance name> (BC instance name)");
		System.out.println("      <-datadir dir> (directory that holds the data files)");
		System.out.println("      [-cmname cmname] (application RVCM name)");
		System.out.println("      [-ledgerfile filename] (RVCM ledger filename)");
		System.out.println("      [-businessdocname <name>] (eg. PurchaseOrderAcceptance)");
		System.out.println("      [-dup] (duplication elimination)");
		System.out.println("      [-ack] (requesting acknowledgment)");
		System.out.println("      [-signack] (requesting signed acknowledgment)");
		System.out.println("      [-msgid] <message_id>] (response message ID)");
		System.out.println("      [-encoding  encoding] (encoding of the data file)");
        System.out.println("      [-outputdir dir] (requests are saved into this dir)");
		System.out.println("      [-attpath <filename>] (full attachment file path with name eg. d:\\cxml )");
		System.out.println("      [-attctype <content type>] (eg. image/gif)");
		System.out.println("      [-attcid <unique ID>] (eg. abcd@cxml.org)");
		System.out.println("      [-attname <filename>] ( eg. login.gif)");
		System.out.println("      [-nocm]");
		System.err.println("      [-debug]");
		System.out.println("  default values are:");
		System.out.println("      service    = " + m_szService);
		System.out.println("      network    = " + m_szNetwork);
		System.out.println("      daemon     = " + m_szDaemon);
		System.out.println("      ledgerfile = " + m_szLedgerFile);
		System.out.println("      encoding   = " + getEncoding());
		System.out.println("      dup        = " + m_bDupElimination);
		System.out.println("      ack        = " + m_bAckRequested);
		System.out.println("      signack    = " + m_bAckSignatureRequested);
		System.out.println(errBuf.toString());
		// Exit status -1 shows as 255 on Unix shells.
		System.exit(-1);
	}
	
}

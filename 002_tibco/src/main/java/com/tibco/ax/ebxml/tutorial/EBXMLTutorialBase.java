/*
 * Base for command-line ebXML tutorial clients that exchange messages over RV. The constructor
 * runs in a fixed order. First the subclass parses arguments. Then error and signal subjects are
 * built and the subclass reads its properties and initialises. Last, RV is opened with a plain and
 * a certified transport, two listeners on the default queue with this object as callback, subclass
 * RV setup and a dispatcher. Outgoing messages are built from file text, a fixed AE prefix block
 * and a numbered attachment sequence. Incoming ones can be written to a directory as an XML file
 * plus one file per attachment. Any startup failure prints and exits the process.
 */
package com.tibco.ax.ebxml.tutorial;

import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.infra.repository.RepoException;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.naming.NameNotFoundException;

public abstract class EBXMLTutorialBase implements TibrvMsgCallback
{
	/**
	 * Yields fourteen digits split by an underscore into a date part and a time part, at
	 * one-second resolution. Two saves in the same second under the same operation and type names
	 * get the same file name, and the later one replaces the earlier.
	 */
	public static String getDate()
	{
		String format = "yyyyMMdd_HHmmss";
		SimpleDateFormat sformat = new SimpleDateFormat(format);
		Date dt = new Date();
		return sformat.format(dt);
	}
  
	/**
	 * Returns the stored Vector itself, so changes made through it are seen here; setAttachments
	 * likewise keeps the caller's reference.
	 */
	public Vector getAttachments()
	{
		return m_attachments;
	}
        
	public void setAttachments(Vector attach)
	{
		m_attachments = attach;
	}
        
	public boolean getAutoSave()
	{
		return m_bAutoSave;
	}
        
	public String getEncoding()
	{
		return m_szEncoding;
	}
        
	/**
	 * Joins organization, business process, its version and transaction name with slashes, e.g.
	 * Org1/Purchase/1.0/Submit. String concatenation turns a null field value into the text null
	 * rather than failing. A TibrvException during lookup makes the result null.
	 */
	public static String getOpId(TibrvMsg msg)
	{
		if(msg == null)
			return null;
		String operationId = null;
		try  {
			String organization = (String)msg.get(MSG_ORG);
			String busProc = (String)msg.get(MSG_BPROC);
			String busProcVer = (String)msg.get(MSG_BPROC_VER);
			String txName = (String)msg.get(MSG_TXNAME);
			operationId = organization + "/" + busProc + "/" + busProcVer + "/" + txName;
		}
		catch(TibrvException ex)
		{
		}
		return operationId;
	}
    
	public boolean isProfiling()
	{
		return m_bProfiling;
	}

	/**
	 * keys must be non-null because its length is read; each key is printed in the given order.
	 */
	public static void printMsg(TibrvMsg msg, String keys[])
	  throws TibrvException
	{
		_printMsg(msg, keys);
	}
	public void setAckReq(boolean bVal)
	{
		m_bAckRequested = bVal;
	}
        
	public void setAutoSave(boolean bVal)
	{
		m_bAutoSave = bVal;
	}
        
	public void setEncoding(String szVal)
	{
		m_szEncoding = szVal;
	}
        
	public void setDupElim(boolean bVal)
	{
		m_bDupElimination = bVal;
	}
        
	public void setCnvID(String szVal)
	{
		m_szCnvID = szVal;
	}
        
	public void setMsgID(String szVal)
	{
		m_szMsgID = szVal;
	}
        
	public void setSaveDir(String szVal)
	{
		m_outputDir = szVal;
	}
        
	public void setSequenced(boolean bVal)
	{
		m_bSequenced = bVal;
	}
        
	public void setSignAckReq(boolean bVal)
	{
		m_bAckSignatureRequested = bVal;
	}
        
	public void setTTL(int val)
	{
		m_nTTL = val;
	}
        
	/**
	 * Removes only the ASCII space, not tabs or other whitespace; e.g. "My File.txt" gives
	 * "MyFile.txt". The index advances only when nothing was deleted, because deleteCharAt shifts
	 * the next character into position i, and length shrinks to match the buffer. Input without
	 * value, as judged by EBXMLUtil.hasNoValue, gives an empty string.
	 */
	public static String stripSpaces(String str)
	{
		if(EBXMLUtil.hasNoValue(str))
		{
			return new String();
		}
		StringBuffer buf = new StringBuffer(str);
		int length = buf.length();
		int i=0;
		while( i < length )
		{
			if( buf.charAt(i) == ' ' )
			{
				buf.deleteCharAt(i);
				--length;
			}
			else
			{
				i++;
			}
		}
		return buf.toString();
	}
        
	/**
	 * Writes the field named by msgType (its text, or empty if absent) to
	 * szDir/szOpName_timestamp_msgType.xml in the given encoding, UTF-8 when null, then saves the
	 * attachment sequence. A null directory or message writes nothing; the directory is created on
	 * demand. Any exception, including an unsupported encoding name, is printed and ends the save,
	 * so attachments are skipped when the main file fails.
	 */
	public static void saveData(TibrvMsg data, String szOpName, String szDir, String msgType, String encoding, boolean bStdout)
	{
		if((szDir == null) || (data == null))
			return;
		if(encoding == null)
			encoding = "UTF-8";
		File dir = new File(szDir);
		if(! dir.exists())
			dir.mkdirs();
		try
		{
			stripSpaces((String)data.get(MSG_TXNAME));
		
			String fileName = szDir + File.separator + szOpName + "_" + getDate() + "_" + msgType + ".xml";
			// The finally block closes the file even when the writer fails before its own close.
			FileOutputStream op = new FileOutputStream(fileName);
			try
			{
			java.io.OutputStreamWriter opStream = new java.io.OutputStreamWriter(op, encoding);
			String buf = data.get(msgType)==null?"":data.get(msgType).toString();
			opStream.write(buf);
			opStream.flush();
			opStream.close();
			}
			finally
			{
				op.close();
			}
			if(bStdout)
				System.out.println("\n" + msgType + " successfully saved to " + fileName + ". (Encoding: " + encoding + ")");
		
			// A missing attachment field passes null, and saveAttachments then returns at once.
			saveAttachments(szOpName, (TibrvMsg)data.get(MSG_ATTACHMENT), szDir, encoding);
		}
		catch(Exception ex)
		{
			System.err.println("Exception while saving message");
			ex.printStackTrace();
		}
	}
    
	/*
	 * Field holding the AE class name of a message.
	 */
	public final static String MSG_AE_CLASS = "^class^";
	public final static String MSG_AE_DATA = "^data^";
	/*
	 * Where RV message has index associated with each attributes.
	 */
	public final static String MSG_AE_IDX = "^idx^";
	/**
	 * Same text as the key createMsgPrefix writes its format value under.
	 */
	public final static String MSG_AE_PFMT = "^pfmt^";
	/*
	 * This message list prefixes.
	 */
	public final static String MSG_AE_PREFIXLIST = "^prefixList^";
	/*
	 * This defines what type of message was sent/received.
	 */
	public final static String MSG_AE_TYPE = "^type^";
	/*
	 * This defines version of the message format to be used.
	 */
	public final static String MSG_AE_VERSION = "^ver^";
	/*
	 * Field holding the value of an AE scalar, e.g. binary attachment content.
	 */
	public final static String MSG_AE_VALUE = "^value^";
	/*
	 * This defines the tag to be "ackRequested" in ebXMLMessage to indicate
	 * that the receiving party will respond to the request with an
	 * acknowledgement.
	 */
	public final static String MSG_ACK_REQ = "ackRequested";
	/*
	 * This defines the tag to be "ackSignatureRequested" in ebXMLMessage to
	 * indicate that the receiving party will respond to the request with a
	 * signed acknowledgement.
	 */
	public final static String MSG_ACK_SIGN = "ackSignatureRequested";
	/*
	 * String defining an activity in conversation framework
	 */
	public final static String MSG_ACTION = "action";
	/*
	 * This defines the tag to be "attachment" in ebXMLMessage
	 */
	public final static String MSG_ATTACHMENT = "attachment";
	/*
	 * This defines the tag to be "businessDocumentName" in ebXMLMessage
	 */
	public final static String MSG_BDOCNAME = "businessDocumentName";
	/*
	 * This defines the tag to be "businessProcess" in ebXMLMessage.
	 */
	public final static String MSG_BPROC = "businessProcess";
	/*
	 * This defines the tag to be "businessProcessVersion" in ebXMLMessage.
	 */
	public final static String MSG_BPROC_VER = "businessProcessVersion";
	/*
	 * String defining a terminal activity in conversation framework
	 */
	public final static String MSG_CLOSURE = "closure";
	/*
	 * This defines the tag to be "conversationID" in ebXMLMessage.
	 */
	public final static String MSG_CNVID = "conversationID";
	/*
	 * This defines the tag to be "dupElimination" in ebXMLMessage to indicate
	 * check for duplicate messages.
	 */
	public final static String MSG_DUPELIM = "dupElimination";
	/*
	 * This defines the tag to be "fromTP" in ebXMLMessage.
	 */
	public final static String MSG_FROMTP = "fromTP";
	/**
	 * This defines the tag to be "organization" in ebXMLMessage.
	 */
	public final static String MSG_ORG = "organization";
	/**
	 * This defines the tag to be "operationID" in ebXMLMessage.
	 */
	public final static String MSG_OP_ID = "operationID";
	/**
	 * This defines the tag to be "messageID" in ebXMLMessage.
	 */
	public final static String MSG_MSG_ID = "messageID";
	/*
	 * String defining a request activity in conversation framework
	 */
	public final static String MSG_REQ = "request";
	/*
	 * String defining a response activity in conversation framework
	 */
	public final static String MSG_RSP = "response";
	/*
	 * This defines the tag to be "sequenced" in ebXMLMessage to indicate to
	 * check for sequenced messages.
	 */
	public final static String MSG_SEQ = "sequenced";
	/*
	 * This defines the tag to be "sequenceNo" in ebXMLMessage to indicate the
	 * order of execution of messages.
	 */
	public final static String MSG_SEQNO = "sequenceNo";
	/*
	 * This defines the tag to be "service" in ebXMLMessage.
	 */
	public final static String MSG_SERVICE = "service";
	/*
	 * This defines the tag to be "serviceType" in ebXMLMessage.
	 */
	public final static String MSG_SERVICETYPE = "serviceType";
	/*
	 * This defines the tag to be "standardID" in ebXMLMessage.
	 */
	public final static String MSG_STDID = "standardID";
	/*
	 * This defines the tag to be "statusCode" in ebXMLMessage.
	 */
	public final static String MSG_STATCODE = "statusCode";
	/*
	 * This defines the tag to be "statusMsg" in ebXMLMessage.
	 */
	public final static String MSG_STATMSG = "statusMsg";
	/*
	 * This defines the tag to be "tpName" in ebXMLMessage.
	 */
	public final static String MSG_TPNAME = "tpName";
	/*
	 * This defines the tag to be "hostDomain" in ebXMLMessage.
	 */
	public final static String MSG_HOSTDOMAIN = "hostDomain";
	/*
	 * This defines the tag to be "hostID" in ebXMLMessage.
	 */
	public final static String MSG_HOSTID = "hostID";
	/*
	 * This defines the tag to be "trackingID" in ebXMLMessage.
	 */
	public final static String MSG_TRACKID = "trackingID";
	/*
	 * This defines the tag to be "timeToLive" in ebXMLMessage.
	 */
	public final static String MSG_TTL = "timeToLive";
	/*
	 * This defines the tag to be "transactionName" in ebXMLMessage.
	 */
	public final static String MSG_TXNAME = "transactionName";
	/**
	 * RV wildcard subject; the trailing > matches any number of remaining subject elements.
	 */
	public final static String ADVISORYSUBJECT = "_RV.INFO.RVCM.DELIVERY.>";
	/**
	 * Last elements of the signal and error subjects that readPropFiles builds.
	 */
	public final static String SIGNALSUBJECT = "ADVISORY.SIGNALS";
	public final static String ERRORSUBJECT = "ERROR";
	/**
	 * Names of configuration keys and of a properties file, not their values.
	 */
	public final static String BC_ERRSUBJ = "bc.errorNotifySubject";
	public final static String BC_MISCPROPNAME = "BCMiscProperties.cfg";
	public final static String BC_PREFIX = "bc.prefix";
	public final static String BC_CMNAME = "bc.cmName";
	protected TibrvRvdTransport m_rvdTransport = null;
	protected TibrvCmTransport m_cmTransport = null;
	protected TibrvDispatcher m_disp = null;
	protected TibrvListener m_errListener = null;
	protected TibrvListener m_signalListener = null;
	protected String m_szService = null;
	protected String m_szNetwork = null;
	protected String m_szDaemon = null;
	protected String m_szReqSubj = null;
	protected String m_szRspSubj = null;
	protected String m_szAckSubj = null;
	protected String m_szErrSubj = null;
	protected String m_szSigSubj = null;
	protected String m_szDataDir = null;
	protected String m_outputDir = null;
	protected String m_bizDocName = null;
	protected String m_rspMsgId = null; /* ebXML correlation value */
	protected String m_szBCHome = null;
	protected String m_szRepoURL = null;
	/**
	 * parseParams must set prefix and instance name; readPropFiles throws when either is still
	 * null.
	 */
	protected String m_szPrefix = null;
	protected String m_szInstName = null;
	protected String m_szBCCMName = null;
	/**
	 * Left null so initBaseData can fill them from configuration or from the instance name plus a
	 * suffix.
	 */
	protected String m_szCMName = null;
	protected String m_szLedgerFile = null;
	protected String m_szMsgID = null;
	protected String m_szCnvID = null;
	protected boolean m_bDebug = false;
	/**
	 * Defaults to certified delivery; only initBaseData clears it, when configuration does not ask
	 * for RVCM.
	 */
	protected boolean m_bCMDelivery = true;
	protected boolean m_bSequenced = false;
	protected boolean m_bDupElimination = false;
	protected boolean m_bAckRequested = false;
	protected boolean m_bAckSignatureRequested = false;
	protected boolean m_bAutoSave = false;
	protected boolean m_bStdOut = true;
	protected boolean m_bProfiling = false;
	protected int m_nTTL = -1;
	private Vector m_attachments = null;
	/**
	 * Replaced by the configured encoding in initBaseData unless m_bCmdEncode is set.
	 */
	private String m_szEncoding = "UTF-8";
	protected String m_cfgFile;
	protected EBXMLTutorialConfig m_cfg;
	/**
	 * When true, an encoding set from the command line survives initBaseData.
	 */
	protected boolean m_bCmdEncode = false;
          
	/**
	 * Order matters: parseParams must fill prefix and instance name before readPropFiles builds
	 * subjects, and init_ext runs before initRV so the transports see settled daemon, network,
	 * service and CM values. Abstract methods are called here before subclass field initialisers
	 * run, so overrides must not rely on fields initialised in their own class.
	 */
	protected EBXMLTutorialBase(String[] args) 
	{
		// Any value of the system property, even an empty one, turns profiling on.
		String mode = System.getProperty("ebxml.tutorial.profileMode");
		if(mode != null)
			m_bProfiling = true;
		parseParams(args);
		try 
		{
			this.readPropFiles(); 

			init_ext();
		}
		catch (Exception ex) 
		{
			System.err.println(ex.getMessage());
			// Repository errors are reported by message alone; other failures also get a stack
			// trace before exit.
			if(!(ex instanceof RepoException))
				ex.printStackTrace();
			System.exit(1);
		}
		initRV();
	}

	/**
	 * Directory-based variant left to subclasses; the overload taking an EBXMLTutorialConfig below
	 * is concrete.
	 */
	protected abstract Hashtable initHashTable(String szDir);

	/**
	 * Called first in the constructor, before any subject or transport exists.
	 */
	protected abstract void parseParams(String[] args);

	/**
	 * Receives the same prefix and instance name after the error and signal subjects are set.
	 */
	protected abstract void readPropFiles_ext(String szPrefix, String szInstName) throws Exception;

	protected abstract void init_ext() throws Exception;

	/**
	 * Runs after both listeners exist and before the dispatcher is created; a TibrvException ends
	 * the process.
	 */
	protected abstract void initRV_ext() throws TibrvException;

	/**
	 * Each attachment becomes the field "^n^", where n counts the attachments added, from 1. An
	 * attachment with no metadata adds no field and takes no number.
	 */
	protected void addAttachments(Vector attachments, TibrvMsg msg) throws TibrvException, IOException
	{
		// A null or empty list leaves msg unchanged, with no attachment field.
		if((attachments == null) || (attachments.size() == 0))
			return;
		TibrvMsg msgSequence = new TibrvMsg();
		msgSequence.add(MSG_AE_CLASS, "Attachment");
		msgSequence.add(MSG_AE_IDX, 2);
		int i = 0;
		int n = 0;
		while(i < attachments.size())
		{
			Attachment attach = (Attachment)attachments.get(i);
			TibrvMsg msgAttach = attach.getAsRvMsg();
			if(msgAttach == null)
			{
				i++;
				continue;
			}
			// With three attachments where the second has no metadata, fields ^1^ and ^2^ are
			// written for the first and third.
			msgSequence.add("^" + ++n + "^", msgAttach);
			i++;
		}
		// update replaces an attachment field already in msg instead of adding a second one.
		msg.update(MSG_ATTACHMENT, msgSequence);
	}

	/**
	 * Builds a new header message on each call. A prefix list maps default and keys 1 to 4 to AE
	 * type paths. Fixed format, version and type values sit under the same keys as MSG_AE_PFMT,
	 * MSG_AE_VERSION and MSG_AE_TYPE.
	 */
	protected TibrvMsg createMsgPrefix() throws TibrvException 
	{
		TibrvMsg pl = new TibrvMsg();
		pl.add("default", "/tibco/public/scalar/ae");
		pl.add("1", "/tibco/public/class/ae/ebXML");
		pl.add("2", "/tibco/public/sequence/ae/BC");
		pl.add("3", "/tibco/public/class/ae/BC");
		pl.add("4", "/tibco/public/scalar/ae");
	
		TibrvMsg prefix = new TibrvMsg();
		prefix.add("^pfmt^", 10);
		prefix.add("^ver^", 30);
		prefix.add("^type^", 1);
		prefix.add("^prefixList^", pl);
	
		return prefix;
	}

	/**
	 * Fills only values still null, so anything parseParams set wins over configuration. CM name
	 * and ledger fall back to instance name plus suffix, e.g. inst1 with .cm gives inst1.cm.
	 * Certified delivery can be switched off here but never on.
	 */
	protected void initBaseData(EBXMLTutorialConfig cfg, String szCMNameSuffix, String szLedgerNameSuffix)
	{
		if(this.m_szDaemon == null)
			this.m_szDaemon = cfg.getRVDaemon();
		if(this.m_szNetwork == null)
			this.m_szNetwork = cfg.getRVNetwork();
		if(this.m_szService == null)
			this.m_szService = cfg.getRVService();
		if(this.m_szCMName == null)
		{
			if(cfg.getCMName() == null)
				this.m_szCMName = (this.m_szInstName + szCMNameSuffix);
			else
				this.m_szCMName = cfg.getCMName();
		}
		if(this.m_szLedgerFile == null)
		{
			if(cfg.getLedgerFile() == null)
				this.m_szLedgerFile = (this.m_szInstName + szLedgerNameSuffix);
			else
				this.m_szLedgerFile = cfg.getLedgerFile();
		}
		if(!cfg.isRVCM())
		{
			this.m_bCMDelivery =false;
		}
		
		if(!m_bCmdEncode)
			setEncoding(cfg.getEncoding());
		
	}
	
	/**
	 * A missing file or any parse error prints to standard output and exits, so callers never
	 * receive null.
	 */
	protected EBXMLTutorialConfig initCfg(boolean bInitiator)	{
		EBXMLTutorialConfig cfg = null;
		try	{
			cfg = new EBXMLTutorialConfig(this.m_cfgFile, bInitiator);
		}
		catch (FileNotFoundException ex)	{
			System.out.println("Failed to find configuration file '" + m_cfgFile+ "'");
			System.exit(1);
		}
		catch (Exception e)	{
			System.out.println("Error in parsing " + m_cfgFile + ": " + e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
		return cfg;
	}

	/**
	 * Maps each configured operation id, in order, to its full payload path. A null path is stored
	 * as an empty string because Hashtable rejects null values. A NameNotFoundException for any id
	 * exits the process, and a duplicate id keeps the last path.
	 */
	protected Hashtable initHashTable(EBXMLTutorialConfig cfg) {
		Hashtable ht = new Hashtable();
		String opid = null;
		String payloadPath = null;
		Vector ops = cfg.getOps();
		for(int i=0; i<ops.size(); i++)
		{
			opid = (String)ops.elementAt(i);
			payloadPath = null;
			try
			{
				payloadPath = cfg.getPayloadFullPath(opid);
			}
			catch(NameNotFoundException e)
			{
				e.printStackTrace();
				System.err.println("Problem creating hashtable: " + e.getClass().getName() + " - " + e.getMessage());
				System.exit(1);
			}
			if(payloadPath == null)
				payloadPath = "";
			if(m_bDebug)
				System.out.println("initHashTable: Adding "+opid+" : "+payloadPath);
			ht.put(opid,payloadPath);
		}
		return ht;
	}
	
	/**
	 * Reads the whole file in szEncoding and replaces szField with its text. A file name without
	 * value, or an empty or null read result, leaves msg untouched. An encoding mismatch is
	 * rethrown as a MalformedInputException whose message names the encoding and file.
	 */
	protected void setFieldWithFileData(String szFile, String szField, String szEncoding, TibrvMsg msg)
	  throws TibrvException, IOException
	{
		if(EBXMLUtil.hasValue(szFile))
		{
			String szBuf = null;
			try
			{
				szBuf = (String)EBXMLUtil.readFile(szFile, szEncoding);
				if(m_bDebug)
					System.out.println("Encoding = "+ szEncoding + "; FileData =" +szBuf);
				if((szBuf!=null) && (szBuf.length() != 0))
					msg.update(szField, szBuf);
			}
			catch(sun.io.MalformedInputException ex)
			{
				throw new sun.io.MalformedInputException("Encoding mismatch between specified (" + szEncoding + ") and that in document " + szFile + ".");
			}
		}
	}
	
	private void initRV()
	{
		try
		{
			// open the native implementation
			Tibrv.open(2);
		}
		catch(TibrvException e)
		{
			System.err.println("Failed to open Tibrv in native implementation:" + e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
		System.out.println("RV Service:   " + m_szService);
		System.out.println("RV Network:   " + m_szNetwork);
		System.out.println("RV Daemon:    " + m_szDaemon);
		if(m_bCMDelivery) 
		{
			// When certified delivery is on, the ledger is always the CM name plus .ldg,
			// overriding whatever initBaseData chose.
			m_szLedgerFile = m_szCMName + ".ldg";
			System.out.println("RV CM Name:   " + m_szCMName);
			System.out.println("RV CM Ledger: " + m_szLedgerFile);
		}

		try 
		{
			m_rvdTransport = new TibrvRvdTransport(m_szService, m_szNetwork, m_szDaemon);
			// The certified transport is layered on the plain one, using the CM name and ledger
			// file.
			m_cmTransport = new TibrvCmTransport(m_rvdTransport, m_szCMName, true, m_szLedgerFile, true);

			// Both listeners use the plain transport and the default queue with this object as
			// callback, so error and signal messages reach the subclass's onMsg.
			m_errListener = new TibrvListener(Tibrv.defaultQueue(), this, m_rvdTransport, m_szErrSubj, null);
			System.out.println("Listening on error subject:    " + m_szErrSubj);

			m_signalListener = new TibrvListener(Tibrv.defaultQueue(), this, m_rvdTransport, m_szSigSubj, null);
			System.out.println("Listening on signal subject:   " + m_szSigSubj);
		}
		catch(TibrvException e)
		{
			System.err.println("Failed to create transport or listener:" + e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}

		try 
		{
			initRV_ext();
		}
		catch(TibrvException e)
		{
			System.err.println("Failed to do extended RV initialisation:" + e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}

		// Created last, so queued events are dispatched on the dispatcher's own thread only after
		// extended setup has finished.
		m_disp = new TibrvDispatcher(Tibrv.defaultQueue());
	}

	private void readPropFiles() throws Exception
	{
		// Every exception here, including the missing prefix check, is printed and rethrown.
		// The constructor then reports it and exits.
		try
		{
			System.out.println("Start config subject");

			String szPrefix = this.m_szPrefix;
			String szInstName = this.m_szInstName;

			if((szPrefix == null) || (szInstName == null))
			{
				throw new Exception("Missing configuration values of bc.prefix or szInstName");
			}

			// With prefix bc and instance inst1 the subjects become bc.inst1.ebXML.ERROR and
			// bc.inst1.ebXML.ADVISORY.SIGNALS.
			m_szErrSubj = szPrefix + "." + szInstName + "." + "ebXML" + "." + ERRORSUBJECT;
			m_szSigSubj = szPrefix + "." + szInstName + "." + "ebXML" + "." + SIGNALSUBJECT;

			readPropFiles_ext(szPrefix, szInstName);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			throw e;
		}
	}
    
	/**
	 * Walks fields ^1^, ^2^ and so on, and stops at the first missing index, so numbering must be
	 * dense, as addAttachments writes it. Content is either a nested message whose ^value^ holds
	 * bytes, or a string encoded with the charset of a text content-type, else szDefEncoding. An
	 * entry without usable content, such as a file reference, prints a notice and also ends the
	 * walk.
	 */
	private static void saveAttachments(String opName, TibrvMsg attachments, String szDir, String szDefEncoding)
	{
		if((szDir == null) || (attachments == null))
			return;
		File dir = new File(szDir);
		if(! dir.exists())
			dir.mkdirs();
		for(int i=0; ; i++)
		{
			String attIdx = "^"+(i+1)+"^";
			try
			{
				Object obj = attachments.get(attIdx);
				if(obj != null)
				{
					TibrvMsg attach = (TibrvMsg)obj;
					byte[] content = null;
					
					Object objContent = attach.get("content");
					String encoding = null;
					if(objContent instanceof TibrvMsg)
						content = (byte[])((TibrvMsg)objContent).get("^value^");
					else if (objContent instanceof String)		{
						encoding = getContentTypeCharset((String)attach.get("content-type"));
						if(encoding == null) encoding = szDefEncoding;
						content = ((String)objContent).getBytes(encoding);
					}

					if(content != null)		{

						// A null or empty name gives an empty suffix, so the file name ends in
						// _attachment_.
						String attachmentName = stripSpaces((String)attach.get("name"));
						String fPrefix = szDir + File.separator + opName + "_" + getDate() + "_attachment_";
						String fName = fPrefix + attachmentName;
						// Compares canonical paths, so a name containing .. that climbs out of
						// szDir is refused with an IOException, which the catch below reports.
						if(!isWithinDir(new File(fPrefix).getParentFile(), new File(fName)))
							throw new IOException("Attachment name '" + attachmentName + "' resolves outside of " + szDir);
						FileOutputStream opAttachment = new FileOutputStream(fName);
						try
						{
							opAttachment.write(content);
							opAttachment.flush();
						}
						finally
						{
							opAttachment.close();
						}
						System.out.println("  attachment '"+attachmentName+"' successfully saved to "+ fName + ((objContent instanceof String) ? ". (Encoding: " + encoding + ")" : "") );
						// A saved attachment moves straight on to the next index.
						continue;
					}
					else
						System.out.println("  attachment "+attIdx+" has no content!");
				}
				return;
			}
			catch(Exception ex)
			{
				System.out.println("  Exception while saving attachments");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Appending the separator before the prefix test stops a sibling such as /data/out2/f from
	 * matching the base /data/out.
	 */
	private static boolean isWithinDir(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		if(!base.endsWith(File.separator))
			base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Prints each key as name=value (class), cutting text longer than 400 characters to 400
	 * followed by an ellipsis. An absent key, or an argument that is not a TibrvMsg, prints
	 * key=null.
	 */
	private static void _printMsg(Object msgObj, String keys[]) throws TibrvException
	{
		final int MAX_LENGTH = 400;
		for (int i = 0; i < keys.length; i++)
		{
			String k = keys[i];
			Object o = null;
			if(msgObj instanceof TibrvMsg)
				o = ((TibrvMsg)msgObj).get(k);
			String s = o == null ? "" : o.toString();
			if (s.length() > MAX_LENGTH)
				s = s.substring(0, MAX_LENGTH) + "...";
			if(o == null)
				System.out.println("   " + k + "=null");
			else
			{

				System.out.println("   " + k + "=" + s + " (" + (o == null ? "null" : o.getClass().getName()) + ")");
			}
			System.out.flush();
		}
		System.out.println("\n");
	}
	
	/**
	 * Returns a charset only for text base types. text/xml; charset=ISO-8859-1 gives ISO-8859-1.
	 * application/octet-stream, a missing charset or a header that fails to parse gives null.
	 */
	private static String getContentTypeCharset(String szCtype)
	{
		try
		{
			if(!EBXMLUtil.hasValue(szCtype)) return null;
			ContentType ct = new ContentType(szCtype);
			String bType = ct.getBaseType();
			if(!bType.startsWith("text")) return null;		
			String charset = ct.getParameter("charset");
			if(!EBXMLUtil.hasValue(charset))  return null;
			return charset;
		}
		catch(ParseException e)
		{
			return null;
		}
	}

	/**
	 * Describes one outgoing attachment by directory, file name, MIME type and id; getAsRvMsg
	 * turns it into the AE message that addAttachments numbers.
	 */
	public static class Attachment
	{
		public Attachment(String szName, String szFilePath, String szContentType, String szContentId, boolean szFileReference, boolean bStdout)
		{
			setFilename(szName);
			setFilePath(szFilePath);
			setContentType(szContentType);
			setContentId(szContentId);
			setFileReference(szFileReference);
			setCharset(getContentType());
			m_stdout=bStdout;
		}
		
		/**
		 * Joins directory and name with the platform separator; a null part appears as null in the
		 * path.
		 */
		public String getFullName()		{ return m_attFilePath+File.separator+m_attName;	}
		public String getFilePath()		{ return m_attFilePath;								}
		public String getFileame()		{ return m_attName;									}
		public String getContentType()	{ return m_attContentType;							}
		public String getContentId()	{ return m_attContentId;							}
		public boolean getFileReference(){ return m_fileReference;							}
		public String getContentCharset(){ return m_attCharset;								}

		/**
		 * Returns null only when all four descriptive values are null. Unless the attachment is a
		 * file reference, the file is read whole as bytes and wrapped in a binary scalar under
		 * content. A reference entry carries the full path under fileReference instead. If the
		 * read yields null, content holds an empty message.
		 */
		private TibrvMsg getAsRvMsg() throws TibrvException, IOException
		{
			if((getFilePath() == null) && (getFileame() == null) && (getContentType() == null) && (getContentId() == null))
				return null;
			Object attachContent = null;
			String file = getFullName();
			if(m_stdout)
				System.out.println("   Attachment: "+file);
			if(!getFileReference())
				attachContent = (byte[]) EBXMLUtil.readFile(file,"binary");
			
			TibrvMsg msgContent = new TibrvMsg();
			if (attachContent != null)
			{
				msgContent.add(MSG_AE_CLASS, "binary");
				msgContent.add(MSG_AE_IDX, 4);
				msgContent.add(MSG_AE_VALUE, attachContent);
			}
			
			TibrvMsg msgAttach = new TibrvMsg();
			msgAttach.add(MSG_AE_CLASS, "Attachment");
			msgAttach.add(MSG_AE_IDX, 3);
			msgAttach.add("name", getFileame());
			msgAttach.add("content-type", getContentType());
			msgAttach.add("content-id", getContentId());
			
			if((attachContent == null) && getFileReference())
				msgAttach.add("fileReference", file);
			else
				msgAttach.add("content", msgContent);

			return msgAttach;
		}
		private void setFilePath(String val)		{ m_attFilePath = val;						}
		private void setFilename(String val)		{ m_attName = val;							}
		private void setContentType(String val)		{ m_attContentType = val;					}
		private void setContentId(String val)		{ m_attContentId = val;						}
		private void setFileReference(boolean val)	{ m_fileReference = val;					}
		/**
		 * The charset is fixed at construction from the content type and stays null unless that
		 * type is text with a charset parameter.
		 */
		private void setCharset(String szContentType){ m_attCharset = getContentTypeCharset(szContentType);}
		private String m_attFilePath = null;
		private String m_attName = null;
		private String m_attContentType = null;
		private String m_attContentId = null;
		private String m_attCharset = null;
		private boolean m_fileReference = false;
		private boolean m_stdout = false;
	}
  
}

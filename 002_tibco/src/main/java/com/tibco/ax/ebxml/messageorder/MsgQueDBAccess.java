/*
 * Stores ebXML inbound messages as rows in a database table through the DbAccess framework. Each
 * row is keyed by conversation ID, sequence number and message type. On store, the request data
 * and its message context are serialized into one byte array. The two retrieve methods read that
 * array back in the same field order. Every method that takes a conversation ID passes it through
 * deriveKey, so stored and queried keys agree. pollMsgQue rebuilds a time-based criteria on each
 * call and returns at most the requested number of matching entries.
 */
package com.tibco.ax.ebxml.messageorder;

import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccess;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.runtime.transport.MsgDataValidationError;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class MsgQueDBAccess extends DbAccess implements IMsgQueAccess, IMsgQueConstants
{
	private static final long serialVersionUID = -7277842050362003304L;
	/**
	 * Longest conversation ID that is stored as given; deriveKey replaces anything longer with a
	 * digest.
	 */
	private static final int KEY_MAXLENGTH = 255;  
	/**
	 * Replaced on every pollMsgQue call by buildPollCriteria and held on the instance, so all
	 * polls through one handle share it.
	 */
	private Criteria mMsgQuePollerCriteria;

	/**
	 * Registers this class and MsgQueTransEntry with DbAccessFactory under the name also used by
	 * the constructor, getInstance and MsgQueTransEntry. A registration failure is rethrown as the
	 * unchecked BCRuntimeException.
	 */
	public static void init()
	{
		try
		{
			DbAccessFactory.registerDbAccessImpl(
					"MessageQueueEBXML",
					MsgQueDBAccess.class.getName(),
					STATUS_PARAMS, 
					null,    // No Serializer
					MsgQueTransEntry.class.getName());
		}
		catch (B2BException e)
		{
			throw new BCRuntimeException("Error registering EBXML_Message_Queue DB Access.", e);
		}
	}

	/**
	 * Binds to the given JDBC settings under the same name init registers, using the default
	 * transaction context class.
	 */
	public MsgQueDBAccess(IJdbcInfo jdbcInfo)
	{
		super(	"MessageQueueEBXML",
				jdbcInfo, 
				DEFAULT_TRANSCONTEXT_CLASSNAME,
				MsgQueTransEntry.class.getName());
	}

	public static IMsgQueAccess getInstance()
	{
		return (IMsgQueAccess)DbAccessFactory.getDbAccessHandle("MessageQueueEBXML");
	}


	/**
	 * Builds a fresh criteria from the current time, so the cutoff moves forward with each call,
	 * then fetches at most maxEntries rows.
	 */
	@Override
	public MsgQueTransEntry[] pollMsgQue(int maxEntries) throws B2BException 
	{
		buildPollCriteria();

		Vector resultSet = retrieveTransactionEntry(mMsgQuePollerCriteria, null, maxEntries);
		int arraySize = resultSet.size();
		MsgQueTransEntry[] result = new MsgQueTransEntry[arraySize];

		// The array is sized exactly to the result and filled in place; no matches give an empty
		// array.
		return (MsgQueTransEntry[]) resultSet.toArray(result);
	}

	// -----------------------------------------------------------------------
	//
	//   A P I    M E T H O D S
	//
	// -----------------------------------------------------------------------

	@Override
	public void removeMsgQueInfo(String conversationID) throws B2BException
	{
		return ;
	}
	/**
	 * Deletes the rows matching the criteria built from the three key parts. The conversation ID
	 * goes through deriveKey first, so it matches the key that storeMsgQueInfo wrote.
	 */
	@Override
	public void removeMsgQueInfo(String conversationID, int seqNo, String msgType)
			throws B2BException
	{

		Condition condition1 = new Condition("CONVERSATION_ID",
				0, deriveKey(conversationID));
		Condition condition2 = new Condition("SEQUENCE_NO",
				0, seqNo);
		Condition condition3 = new Condition("MSG_TYPE",
				0, msgType);
		
		Criteria criteria = new Criteria();
		
		criteria.addCondition(1, condition1);
		criteria.addCondition(1, condition2);
		criteria.addCondition(1, condition3);
		
		remove( criteria);

		return;
	}	
	@Override
	public String retrieveMsgQue(String conversationID) throws B2BException
	{
		return null;
	}

	/**
	 * Queries by derived conversation ID, sequence number and message type. Returns the first
	 * match, or null when none is found, and wraps any lookup failure in B2BException.
	 */
	@Override
	public MsgQueTransEntry retrieveMsgQueInfo(String conversationID, int seqNo, String msgType) throws B2BException
	{
		
		Condition condition1 = new Condition("CONVERSATION_ID",
				0, deriveKey(conversationID));
		Condition condition2 = new Condition("SEQUENCE_NO",
				0, seqNo);
		Condition condition3 = new Condition("MSG_TYPE",
				0, msgType);
		
		Criteria criteria = new Criteria();
		
		criteria.addCondition(1, condition1);
		criteria.addCondition(1, condition2);
		criteria.addCondition(1, condition3);
		
		MsgQueTransEntry transEntry = null;
		
		try
		{
			Vector resultSet = retrieveTransactionEntry(criteria);

			if ((resultSet != null) && (resultSet.size() != 0))
				transEntry = (MsgQueTransEntry) resultSet.firstElement();
		}
		catch (Exception e)
		{
			throw new B2BException("Error retrieving MessageQueue entry", e);    
		}
		
		return transEntry;	
		
	}

	/**
	 * Overwrites the caller's entry with its derived key before writing it. Keys of 255 characters
	 * or fewer come back unchanged, so an already derived ID passes through as is.
	 */
	@Override
	public void storeMsgQueInfo(MsgQueTransEntry transEntry) throws B2BException
	{
		try
		{
			String id = transEntry.getConversationID();
			String hid = deriveKey(id);
			transEntry.setConversationID(hid);
			Log(transEntry);

		}
		catch (B2BException e)
		{
			throw new B2BException("Error storing Message Queue info", e);
		}		
	}
	
	/**
	 * Writes a new entry only when none exists for the key; an existing entry is left untouched,
	 * so its status and expiration are not refreshed. A failed lookup counts as absent. The raw ID
	 * is set here because storeMsgQueInfo(MsgQueTransEntry) derives the key itself.
	 */
	@Override
	public void storeMsgQueInfo(String conversationID, int seqNo, String msgType, String status, long expiration,
			RequestMsgData formattedBoMsg, EBXMLIBMsgContext messageContext)
			throws B2BException
	{
		MsgQueTransEntry transEntry;
		
		try
		{
			transEntry = retrieveMsgQueInfo(conversationID, seqNo, msgType);
		}
		catch (B2BException ex)
		{
			transEntry = null;
		}
		
		if (transEntry == null)
		{
			transEntry = new MsgQueTransEntry() ;
	
			transEntry.setConversationID(conversationID);
			transEntry.setSeqNO(seqNo);
			transEntry.setMsgType(msgType);
			transEntry.setStatus(status);
			transEntry.setExpiration(expiration);
			// Produces the byte layout that retrieveRequestMsgData and retrieveQueueMsgContext
			// read back.
			transEntry.setMessage(msgDataToStream(formattedBoMsg, messageContext));
			
			storeMsgQueInfo(transEntry);			
		}
	}
	
	@Override
	public void updateMsgQue(String conversationID, String status)
			throws B2BException
	{
		return ;
	}
	/**
	 * Builds an entry that carries only the new status. It is passed to updateColumns together
	 * with the criteria for the derived key, sequence number and message type.
	 */
	@Override
	public void updateMsgQue(String conversationID, int seqNo, String msgType, String status)
			throws B2BException
	{
		MsgQueTransEntry transEntry = null;	
		transEntry = new MsgQueTransEntry();
		transEntry.setStatus(status);
		
		Condition condition1 = new Condition("CONVERSATION_ID",
				0, deriveKey(conversationID));
		Condition condition2 = new Condition("SEQUENCE_NO",
				0, seqNo);
		Condition condition3 = new Condition("MSG_TYPE",
				0, msgType);
		
		Criteria criteria = new Criteria();
		
		criteria.addCondition(1, condition1);
		criteria.addCondition(1, condition2);
		criteria.addCondition(1, condition3);
		
		updateColumns(criteria, transEntry);
		return;
	}


	@Override
	public RequestMsgData retrieveRequestMsgData(MsgQueTransEntry entry) throws B2BException
	{
		RequestMsgData ret = null;

		// Accepts the stored byte array, an InputStream or an ObjectInputStream. The
		// trailing message context is not read.
		Object msg = entry.getMessage();
		ObjectInputStream in = null;

		try
		{
			if (msg instanceof ObjectInputStream)
				in = (ObjectInputStream)msg;
			else
				in = new ObjectInputStream(msg instanceof byte[] ? new ByteArrayInputStream((byte[])msg) : (InputStream)msg);
			// Reads fields in the order msgDataToStream wrote them: data map, flag, protocol name,
			// request type, suffix, QOS, correlation ID, then SID data.
			HashMap map = (HashMap)in.readObject();
			// The flag here and the correlation ID below are read only to move the stream forward;
			// RequestMsgData is built without the correlation ID.
			in.readBoolean();

			String mProtocolName = (String)in.readObject();
			String mReqIType = (String)in.readObject();
			String mReqSuffix = (String)in.readObject();
			int mQOS = in.readInt();
			in.readObject();

			IDecision mSIDData = (IDecision)in.readObject();

			ret = new RequestMsgData(map, mProtocolName, mReqIType, mReqSuffix, mQOS, mSIDData);

			// Closing the object stream also closes the stream underneath it, including an
			// InputStream taken from the entry.
			in.close();
		}
		catch (IOException ioe)
		{
			throw new B2BException("Error serializing formattedBoMsg data.", ioe);
		}
		catch (ClassNotFoundException ce)
		{
			throw new B2BException("Error serializing formattedBoMsg data.", ce);
		}
		catch (MsgDataValidationError ve)
		{
			throw new B2BException("Error serializing formattedBoMsg data.", ve);
		}

		return ret;
	}

	/**
	 * Unlike retrieveRequestMsgData, this rejects a null message or one that is neither a byte
	 * array nor an InputStream. It also reads the trailing message context and pairs it with the
	 * request data.
	 */
	@Override
	public QueueMsgContext retrieveQueueMsgContext(MsgQueTransEntry entry) throws B2BException
	{
		QueueMsgContext ret = null;
		RequestMsgData requestMsgData = null;
		EBXMLIBMsgContext messageContext = null;
		
		Object msg = entry.getMessage();
		if ( msg == null)
			throw new B2BException("Error retrieve msgContext data.",
					new Exception("queue message has no message context."));
			
		InputStream bis = null;
		
		if ( msg instanceof byte[])
			bis = new ByteArrayInputStream((byte[])msg);
		else if ( msg instanceof InputStream)
			bis = (InputStream)msg;
		else
			throw new B2BException("Error retrieve msgContext data.",
					new Exception("message context type is neither byte array nor inputstream."));		
	
		try 
		{
			ObjectInputStream in = new ObjectInputStream(bis);

			HashMap map = (HashMap)in.readObject();
			in.readBoolean();

			String mProtocolName = (String)in.readObject();
			String mReqIType = (String)in.readObject();
			String mReqSuffix = (String)in.readObject();
			int mQOS = in.readInt();
			in.readObject();

			IDecision mSIDData = (IDecision)in.readObject();

			requestMsgData = new RequestMsgData(map, mProtocolName, mReqIType, mReqSuffix, mQOS, mSIDData);

			// The context is the last object msgDataToStream writes, so it can only be read after
			// the SID data.
			messageContext = (EBXMLIBMsgContext)in.readObject();

			ret = new QueueMsgContext(messageContext, requestMsgData);

			bis.close();
			in.close();
		} 
		catch (IOException ioe)
		{
			throw new B2BException("Error serializing formattedBoMsg data.", ioe);
		}
		catch (ClassNotFoundException ce)
		{
			throw new B2BException("Error serializing formattedBoMsg data.", ce);
		}
		catch (MsgDataValidationError ve)
		{
			throw new B2BException("Error serializing formattedBoMsg data.", ve);
		}

		return ret;
	}


	// -----------------------------------------------------------------------
	//
	//   C R I T E R I A   M E T H O D S
	//
	// -----------------------------------------------------------------------


	private void buildPollCriteria()
	{
		try
		{
			Date date = new Date();
			long curTime = date.getTime();
			// entries whose expiration time has already passed
			Condition condition = new Condition(
					"EXPIRATION",
					3, curTime);

			mMsgQuePollerCriteria = new Criteria(condition);

		}
		catch (B2BException e)
		{
		}
	}

	/**
	 * Derive key from given external key.
	 * @param key external key
	 * @return shrinked and <em>base64</em> encoded key
	 */
	public String deriveKey(String key)
	{
	    // Check size of the key, return directly if below limit
	    if (key.length() <= KEY_MAXLENGTH)
	        return key;
	    
        // Derive the key by applying a message digest algorithm and encode it with base64
	    try
	    {
		    // A SHA-1 digest is 20 bytes, which standard Base64 writes as 28 characters, far under
		    // the limit; a 300-character ID is stored as a 28-character key. getBytes uses the
		    // platform default charset, so a store and a later lookup derive the same key only
		    // under the same default charset.
		    MessageDigest md = MessageDigest.getInstance("SHA-1");
	        md.update(key.getBytes());
	        
	        return Base64.encode(md.digest());
	    }
	    catch (Exception e)
	    {
	        return null;
	    }
	}	
	
	private byte[] msgDataToStream(RequestMsgData formattedBoMsg, EBXMLIBMsgContext messageContext) throws B2BException
	{
		// This write order is the contract for both retrieve methods. Adding, removing or
		// reordering a write breaks the reading of rows already stored.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try 
		{
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			
			oos.writeObject(formattedBoMsg.getData());
			// Always false; both readers consume and ignore it.
			oos.writeBoolean(false);
			oos.writeObject(formattedBoMsg.getProtocolName());
			oos.writeObject(formattedBoMsg.getReqIType());
			oos.writeObject(formattedBoMsg.getReqISuffix());
			oos.writeInt(formattedBoMsg.getQOS());
			oos.writeObject(formattedBoMsg.getCorrelationID());
			oos.writeObject(formattedBoMsg.getSIDData());
			
			oos.writeObject(messageContext);

			// Closing the object stream flushes its buffered bytes before toByteArray copies the
			// content below.
			oos.close();
			baos.close();
		} 
		catch (IOException ioe)
		{
			throw new B2BException("Error serializing formattedBoMsg and messageContext data.", ioe);
		}
		
		byte[] content = baos.toByteArray();
		return content;
	}
	
}

/*
 * Exposes messages fetched through ISFMessageAccess as file entries under a directory, filtering
 * each query by the full names of the ancestor entries ENABLEPROTOCOL and OPERATION and by the
 * current user's group. list groups the messages by user transaction ID and names each file either
 * by that ID or, when several messages share it, as "ID#messageID". Both getFile overloads turn
 * such names, or an SFFile's stored keys, back into query conditions. createFileEntry builds an
 * entry through EntryFactory from a message and its first attachment, while the newFile overloads
 * create entries with no message key.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.IMessageAttachment;
import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.runtime.sfdb.impl.SFMessageAccess;
import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.impl.FileImpl;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSUser;
import com.tibco.ax.fw.util.B2BException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class SFWSListHandler extends AbstractListHandler
{
	
	public SFWSListHandler(String name)
	{
		super(name);
	}

	
	@Override
	public IEntry[] list(	int subLevel,IEntry parent,IVFSBuilder vfs) throws VFSException, EntryNotFoundException {

		List<IEntry> files = new ArrayList<IEntry>();
		
		// The listing is empty when the INBOX-OUTBOX ancestor is named "outbox"; any other name
		// goes on to the query.
		IEntry tempEntry = parent.getParentEntryByName("INBOX-OUTBOX");
		if (StringUtils.equals(tempEntry.getName(),"outbox"))
			return files.toArray(new IEntry[0]);
		
		IVFSUser user = vfs.getUser();

		//protocolName operationID group are the filter conditions
		IEntry enableProtocolEntry = parent.getParentEntryByName("ENABLEPROTOCOL");
		String protocolName = parent.getParentEntryByName("ENABLEPROTOCOL").getFullName();
		IEntry entry = parent.getParentEntryByName("OPERATION");
		String opName = entry.getFullName();
		int maxRowsToReturn = -1;// -1 returns all SF messages
		
		
		Criteria criteria = new Criteria();
		try 
		{
			// Every condition is added with the same first argument 1; protocol, operation and
			// group come from the entry tree and the user, and the last condition relates
			// M.TRANS_ID to T.TRANS_ID.
			criteria.addCondition(1,new Condition("M.PROTOCOL_NAME", 0, protocolName));
			criteria.addCondition(1,new Condition("M.OPERATION_ID", 0, opName));
			criteria.addCondition(1,new Condition("T.TPNAME", 0, user.getGroup()));
			criteria.addCondition(1,new Condition("M.TRANS_ID", 8, "T.TRANS_ID"));
			
			Criteria attachCriteria = null;
			ISFMessageAccess accessor = SFMessageAccess.newInstance();//for query only
			List<ISFMessage> msgs = accessor.getMessagesWithAttachment(criteria, true, attachCriteria, maxRowsToReturn);
			
			//special handling for multiple attachments... multiple attachments will have same user transactionid, we get all messages that has same usertransactionID
			HashMap<String,HashMap<String,ISFMessage>> msgMap = new HashMap<String, HashMap<String,ISFMessage>>();
			// The inner map is keyed by message ID, so two messages with the same ID under one
			// user transaction ID keep only the later one.
			for (ISFMessage msg:msgs) {
				String userTransactionID = msg.getUserTransactionID();
				String hiberKey = msg.getID();
				HashMap<String,ISFMessage> t;
				if (msgMap.containsKey(userTransactionID)) {
					t = msgMap.get(userTransactionID);
				}else {
					t = new HashMap<String,ISFMessage>();
					msgMap.put(userTransactionID,t);
				}
				t.put(hiberKey,msg);
			}
			
			//files only
			for (String key1:msgMap.keySet()) {
				HashMap<String, ISFMessage> t = msgMap.get(key1);
				for (String key2:t.keySet()) {
					StringBuffer name = new StringBuffer();
					name.append(key1);
					if (t.size()>1) {
						name.append("#").append(key2); // userTransactionID#hiberkey
					}
					// Entries are built with attributesOnly true, so listing opens no attachment
					// stream.
					files.add(createFileEntry(name.toString(), t.get(key2), parent,true,vfs));
				}
			}
			
			return files.toArray(new IEntry[0]);
		}catch(B2BException e) {
			throw new VFSException(e);
		}
	}
	
	@Override
	public IEntry getFile(
			IDirEntry entry,
			int currentSubLevel,
			IEntry parentEntry,
			boolean attributesOnly,
			IVFSBuilder vfs) throws VFSException, EntryNotFoundException {
		
		String hiberKey = null;
		String userTransactionID = null;
	
		if (entry==null || parentEntry==null || vfs==null) 
			throw new IllegalArgumentException("Null input parameter found");
	
		// Only SFFile entries carry keys; for any other entry both stay null, so no
		// message-specific condition is added and the first message matching protocol, operation
		// and group is returned.
		if (entry instanceof SFFile) {
			hiberKey = ((SFFile)entry).getHiberKey();
			userTransactionID = ((SFFile)entry).getUserTransactionID();
		}	
		
		int maxRowsToReturn = -1;// -1 returns all SF messages
		Criteria criteria = new Criteria();
		try {
			criteria.addCondition(1,new Condition("M.PROTOCOL_NAME", 0, parentEntry.getParentEntryByName("ENABLEPROTOCOL").getFullName()));
			criteria.addCondition(1,new Condition("M.OPERATION_ID", 0, parentEntry.getParentEntryByName("OPERATION").getFullName()));
			criteria.addCondition(1,new Condition("T.TPNAME", 0, vfs.getUser().getGroup()));
			// A message key takes precedence over the user transaction ID: with a key the query
			// matches M.TRANS_ID exactly, otherwise it matches M.USER_TRANS_ID when an ID is
			// present.
			if (StringUtils.isEmpty(hiberKey)) {
				if (StringUtils.isEmpty(userTransactionID)==false)
					criteria.addCondition(1,new Condition("M.USER_TRANS_ID", 0, userTransactionID));
			}else
				criteria.addCondition(1,new Condition("M.TRANS_ID", 0, hiberKey));
			criteria.addCondition(1,new Condition("M.TRANS_ID", 8, "T.TRANS_ID"));

			Criteria attachCriteria = null;
			ISFMessageAccess accessor = SFMessageAccess.newInstance();//for query only
			List<ISFMessage> msgs = accessor.getMessagesWithAttachment(criteria, true, attachCriteria, maxRowsToReturn);
			// No matching message yields null rather than EntryNotFoundException.
			if (msgs.size()==0)
				return null;
			
			// When found by hiberKey, the result keeps the entry's listed name ("ID#hiberKey" where
			// attachments share the ID) so the name resolves to the same file.
			String name = StringUtils.isEmpty(hiberKey) ? msgs.get(0).getUserTransactionID() : entry.getName();
			return createFileEntry(name, msgs.get(0), parentEntry,attributesOnly,vfs);
		} catch (B2BException e) {
			throw new VFSException(e);
		}
		
	}
	
	@Override
	public IEntry getFile(	String  fileName,
							int currentSubLevel,
							IEntry parent,
							boolean attributesOnly,
							IVFSBuilder vfs)
  	throws VFSException,EntryNotFoundException
	{
		String userTransactionID=null;
		String hiberKey=null;
		
		if (StringUtils.isEmpty(fileName) || parent==null|| vfs==null) {
			throw new IllegalArgumentException("Null input parameter found");
		}
	
		//extract usertransactionID and hibernatekey from the file name
		StringTokenizer tk = new StringTokenizer(fileName, "#");
		if (tk.hasMoreTokens())
			userTransactionID = tk.nextToken();
		
		if (tk.hasMoreTokens())
			hiberKey = tk.nextToken();
		
		int maxRowsToReturn = -1;// -1 returns all SF messages
		Criteria criteria = new Criteria();
		try {
			criteria.addCondition(1,new Condition("M.PROTOCOL_NAME", 0, parent.getParentEntryByName("ENABLEPROTOCOL").getFullName()));
			criteria.addCondition(1,new Condition("M.OPERATION_ID", 0, parent.getParentEntryByName("OPERATION").getFullName()));
			criteria.addCondition(1,new Condition("T.TPNAME", 0, vfs.getUser().getGroup()));
			if (StringUtils.isEmpty(hiberKey)) {
				if (StringUtils.isEmpty(userTransactionID)==false)
					criteria.addCondition(1,new Condition("M.USER_TRANS_ID", 0, userTransactionID));
			}else
				criteria.addCondition(1,new Condition("M.TRANS_ID", 0, hiberKey));
			criteria.addCondition(1,new Condition("M.TRANS_ID", 8, "T.TRANS_ID"));

			Criteria attachCriteria = null;
			ISFMessageAccess accessor = SFMessageAccess.newInstance();//for query only
			List<ISFMessage> msgs = accessor.getMessagesWithAttachment(criteria, true, attachCriteria, maxRowsToReturn);
			if (msgs.size()==0)
				return null;
			
			// With a key, the requested name is returned unchanged so it matches the listed
			// "ID#key" name; otherwise the name comes from the first message found.
			return createFileEntry(StringUtils.isEmpty(hiberKey) ? msgs.get(0).getUserTransactionID() : fileName, msgs.get(0), parent,attributesOnly,vfs);
		} catch (B2BException e) {
			throw new VFSException(e);
		}
		
	}
	
	/**
	 * Builds the entry from the message's first attachment: its file name becomes the display name
	 * when non-empty, and its payload size becomes the size, with a missing attachment or a size
	 * of -1 both giving 0. The message time is used for all three timestamps.
	 */
	private IEntry createFileEntry(String name, ISFMessage msg, IEntry requestor, boolean attributesOnly,IVFSBuilder vfs) 
		throws VFSException{
		IEntry 	entry;
		IMessageAttachment att = msg.getFirstAttachment();
		String hiberKey = msg.getID();
		String displayName =  att==null?null:att.getFileName();
		int size = (int) (att==null?0:att.getPayloadSize());
		size = size==-1?0:size;
		
		// The attachment's payload stream is passed only when attributesOnly is false;
		// attribute-only entries get null instead.
		if (attributesOnly == false) {
			entry = EntryFactory.getInstance().createFileEntry(name,
					 hiberKey,
					 requestor,
					 size,
					 msg.getFirstAttachment().getPayloadAsStream(),
					 msg.getTime(),
					 msg.getTime(),
					 msg.getTime(),
					 vfs);
		}else {
			entry = EntryFactory.getInstance().createFileEntry(name,
					 hiberKey,
					 requestor,
					 size,
					 null,
					 msg.getTime(),
					 msg.getTime(),
					 msg.getTime(),
					 vfs);			
		}
		// The display name is set on the raw FileImpl behind the entry, so it applies to the
		// object that getRawEntry returns.
		FileImpl file = (FileImpl)entry.getRawEntry();
		if (StringUtils.isEmpty(displayName)==false) {
			file.setDisplayName(displayName);
		}
		return entry;
	}	
		
	
	@Override
	public IEntry newFile(IFile sourceFile,
                           IEntry requestor,
                           IVFSBuilder vfs)
	throws VFSException
	{
		if (sourceFile==null || requestor==null || vfs==null) {
			throw new IllegalArgumentException("Null input parameter found");
		}
		
	    // Creates an entry with the source file's name and size, no message key and no payload,
	    // stamped with the builder's system date for all three times.
	    return EntryFactory.getInstance().createNewFileEntry(
			sourceFile.getName(),
			null, 	//hiberkey
			requestor,
			sourceFile.getSize(),
			null,
			vfs.getSystemDate(),
			vfs.getSystemDate(),
			vfs.getSystemDate(),
			vfs);		
	}
	
	
	@Override
	public IEntry newFile(String fileName,
            IEntry requestor,
            IVFSBuilder vfs)
		throws VFSException
	{
		if (StringUtils.isEmpty(fileName) || requestor==null || vfs==null) {
			throw new IllegalArgumentException("Null input parameter found");
		}
		
		// Passes -1L as the size, where the IFile overload passes the source file's size.
		return EntryFactory.getInstance().createNewFileEntry(
				fileName,
				null,	//hiberkey
				requestor,
				-1L,
				null,
				vfs.getSystemDate(),
				vfs.getSystemDate(),
				vfs.getSystemDate(),
				vfs);
	}
	
}

/*
 * Serves a file download: it resolves the requested entry in the virtual file system, accepts only
 * a non-directory SFFile, points the transport at the entry's enclosing protocol and operation,
 * and hands the transfer to a DownloadThread. The calling thread waits on the thread's lock object
 * until the thread records either the locked file or an exception, so a failed lock becomes a
 * VFSException before any reply is built. The thread then posts the payload through a WebClient,
 * audits the outcome, removes the stored message on status 200 and updates or removes the
 * hibernated transaction. Failures after that handoff only reach handleException.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.command;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.runtime.hibernation.BCHibernator;
import com.tibco.ax.fw.runtime.hibernation.HiberRequest;
import com.tibco.ax.fw.runtime.hibernation.HiberResponse;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.sfdb.impl.SFMessageAccess;
import com.tibco.ax.fw.runtime.transport.daemons.AccessDeniedException;
import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.runtime.transport.daemons.impl.FileImpl;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;
import com.tibco.ax.fw.runtime.transport.daemons.vf.impl.SFFile;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.webengine.client.IConstants;
import com.tibco.ax.fw.webengine.client.WebClient;
import com.tibco.plugin.runtime.om.transport.gateway.OmFileDaemonTransport;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GetCommand extends DefaultCommand {

	/**
	 * Returns the service that carries the reply. That is the original svc with a 401 reply when
	 * no runtime extension exists for the protocol, and otherwise the extension's service with a
	 * 200 reply wrapping the raw entry. Missing entries, directories and non-SFFile entries raise
	 * EntryNotFoundException.
	 */
	@Override
	protected IBMSHService process(IBMSHService svc, IVFSBuilder vfs, BcEvent event, BCTrace trace) throws VFSException,
			EntryNotFoundException, AccessDeniedException {
		SyncReply sr = null;
		IFile file = (IFile) event.getParams();
		String id = event.getId();

		IEntry entry = vfs.getFile(file, false);

		if (entry == null) {
			throw new EntryNotFoundException("can't find the file " + file.getAbsolutePath());
		}

		IFile tmpFile = (IFile) entry.getRawEntry();
		// A directory is reported with the same not-found message as a missing entry.
		if (tmpFile.isDir()) {
			throw new EntryNotFoundException("can't find the file " + file.getAbsolutePath());
		}

		// continue with the entry's own file object rather than the requested one
		file = tmpFile;

		if (tmpFile instanceof SFFile) {
			// A hiber key already set on the event is kept, and the file's key is used only when
			// that one is blank. The thread later passes event.getHiberKey() to removeMessage and
			// downloadDone.
			if (StringUtils.isEmpty(event.getHiberKey())) {
				event.setHiberKey(((SFFile) tmpFile).getHiberKey());
			}

			// The protocol is the name of the nearest ENABLEPROTOCOL ancestor and the operation ID
			// is the full name of the OPERATION ancestor, so both ancestors must exist above the
			// entry.
			String delegatedBusinessProtocol = entry.getParentEntryByName("ENABLEPROTOCOL").getName();
			String operationID = entry.getParentEntryByName("OPERATION").getFullName();

			// The cast needs the runtime transport to be an OmFileDaemonTransport. The delegated
			// and the plain business protocol are both set to the same ENABLEPROTOCOL name.
			OmFileDaemonTransport transport = (OmFileDaemonTransport) svc.getMessageContext().getRuntimeTransport();
			transport.setDelegatedBusinessProtocol(delegatedBusinessProtocol);
			transport.setOperationID(operationID);
			transport.setBusinessProtocol(delegatedBusinessProtocol);
           	trace.debug("begine to call DDTP for id: " + id + "with file name: " + file.getName() + " and size: " + file.getSize());
			long fileSize = 0;
			fileSize = file.getSize();
			HashMap<String,String> headers= new HashMap<String,String>();
			if(fileSize>-1)headers.put("content-length",String.valueOf(fileSize));		
			if(!StringUtils.isEmpty(((FileImpl)file).getDisplayName())){
				StringBuffer buffer=new StringBuffer();
				buffer.append("filename=\"");
				buffer.append(((FileImpl)file).getDisplayName());
				buffer.append("\"");
				headers.put("content-disposition", buffer.toString());
			}
        	
			final IBMSHService retSvc;
			try {
				RuntimeExtension ext = RuntimeExtension.sFetchExtension(delegatedBusinessProtocol);
				if(ext == null){
					// A missing runtime extension gives a 401 reply on the original service, and
					// no thread is started.
					sr = svc.createDefaultSyncReply("401", null, trace);
					svc.setSyncReply(sr);
					return svc;
				}
				retSvc = ext.createIBMSHService((IBMessageContext)svc.getMessageContext(), trace);
				retSvc.syncTransactionContext(trace);
				
			} catch (Exception e) {
				// Any failure while building the extension's service is reported first and then
				// rethrown wrapped in a VFSException.
				handleException(e, svc, event, trace);
				throw new VFSException(e);
			}
        	
			// The thread gets both services: svc supplies the transport address, repository and
			// protocol name, and retSvc is used for auditing and error reporting.
			final  DownloadThread t = new DownloadThread(svc,event,trace,retSvc,(SFFile)tmpFile);
			t.start();
			synchronized(t.getSycnLock()) {
				// lockResult is tested inside the same monitor that the thread uses to set it and
				// call notifyAll. If the thread has already finished locking, the caller skips the
				// wait and so never blocks on a notification that has already happened.
				if(t.getLockResult() == null) {					
					try {
						t.getSycnLock().wait();
					} catch (InterruptedException e) {
						handleException(e, svc, event, trace);
						throw new VFSException("failed to get File Lock");

					}
				}
			}
			
			// lockResult is either the locked SFFile or an Exception, and only an Exception aborts
			// the request.
			if(t.getLockResult() instanceof Exception) {
				Exception e = (Exception)t.getLockResult();
				handleException(e, svc, event, trace);
				throw new VFSException(e);
			}
			// This 200 reply goes back once the lock is held, while the thread may still be
			// running the transfer.
			sr = retSvc.createDefaultSyncReply("200", "OK", trace);
			sr.setReplyMsg(new MessageData(entry.getRawEntry()));
			retSvc.setSyncReply(sr);
			return retSvc;
		} else {			
			// Only SFFile entries are served, and other file classes are named in the message.
			throw new EntryNotFoundException("can't find the file " + file.getAbsolutePath() + " " + file.getClass() + " is not supported");
		}
	}


	class DownloadThread extends Thread {
		private IBMSHService svc;
		private BcEvent event;
		private BCTrace trace;
		private IBMSHService ret;
		private SFFile file;
		private Object syncLock = new Object();
		/**
		 * Stays null until run() either locks the file, when it holds that file, or fails before
		 * the transfer starts, when it holds the exception. The waiting process call reads it.
		 */
		private Object lockResult;		
		public DownloadThread(IBMSHService svc,BcEvent event,BCTrace trace,IBMSHService ret,SFFile file) {
			super();
			this.svc =svc;
			this.event =event;
			this.trace =trace;
			this.ret =ret;
			this.file =file;
		}
		
		public Object getLockResult() {
			return lockResult;
		}

		public Object getSycnLock() {
			return syncLock;
		}

		@Override
		public void run() {
			SyncReply sr = null;
			try {			

				
				// The event ID is appended to the FCP server address with no separator, so a base
				// of "base/" and an ID of "42" give "base/42".
				String url = ((IBMessageContext)svc.getMessageContext()).getTransport().getFcpServerAddress();
                WebClient wc = new WebClient(IConstants.POST_TUNNEL, new URL(url+event.getId()), null, file.getPayload(), (Socket) null, trace);
				// Setting lockResult and calling notifyAll under syncLock means the caller sees
				// the result as soon as it wakes. On a lock failure the early return still runs
				// the finally block.
				synchronized(syncLock) {
					try {
						file.acquireLock();
						lockResult = file;
						syncLock.notifyAll();
					} catch (Exception e) {
						lockResult = e;
						syncLock.notifyAll();
						return;
					}
				}
				//blocking here for upload procesure
				sr = wc.perform();	
				
				String user = event.getUser();
				String gsservice = event.getGSGroup();
		        OmFileDaemonTransport transport = (OmFileDaemonTransport) svc.getMessageContext().getRuntimeTransport();
		        String trans = transport.getType();
				String description;
				// The status is compared as the string "200". Only that status removes the stored
				// message, and any other code just changes the audit wording.
				if(sr.getStatusCode().equals(String.valueOf(200))){
					ISFMessageAccess accessor = SFMessageAccess.newInstance();
					accessor.removeMessage(event.getHiberKey());
					description = "Message downloaded successfully";	
				}else{
					description = "Message downloaded unsuccessfully";	

				}
	        	// For example, this gives "Message downloaded successfully by user 'u' via 'T'
	        	// from 'g' Gateway Service ".
	        	description += " by user '"+user+"' via '"+trans+"' from '"+gsservice+"' Gateway Service ";
				try{
					ret.auditDownloadStatus( "COMPLETED", description, null, trace);
					if(file instanceof SFFile) file.releaseLock();
					IRepository m_repo          = svc.getMessageContext().getConfigReader().repo();
					String hiberkey                      = event.getHiberKey();
					String protocol                      = svc.getMessageContext().getProtocolName();
					// downloadDone receives svc's protocol name, not the delegated protocol set on
					// the transport.
					downloadDone(m_repo, hiberkey, protocol, trace);					
				} catch(Exception e) { 
					// Failures in auditing, unlocking or the hibernation update are reported
					// against ret and not rethrown, because the caller may already have returned.
					handleException(e, ret, event, trace);					
				}
			}catch (Exception e){
				synchronized(syncLock) {
					// An exception thrown before any lock result existed becomes the lock result,
					// which wakes the caller so it throws. Once the handoff is done, the error can
					// only be reported.
					if(lockResult == null) {
						lockResult = e;
						syncLock.notifyAll();
						return;
					}
				}
				handleException(e, svc, event,trace);				
			}
			finally{
				// The finally block runs on every path, early returns included, so a stream
				// payload is closed and the file lock released.
				if(file.getPayload() instanceof InputStream) {
					try {
						((InputStream) file.getPayload()).close();
					} catch (IOException e) {
						handleException(e, ret, event,trace);	
					}
				}				
				if(file instanceof SFFile) {					
					try {
						file.releaseLock();
					} catch (B2BException e) {
						handleException(e, ret, event,trace);
					}

				}
			}		
		}
		
	}
	
	/**
	 * A blank key raises IllegalArgumentException. If resurrect fails with B2BException, the
	 * hibernated info is peeked instead. For "Server Request Awaiting", a notify operation is
	 * removed and any other operation moves to "Pending Partner Response" with a new expiration
	 * and AUX1 set to "false". "Server Response Awaiting" is removed, and other states or a null
	 * response are left alone.
	 */
	private void downloadDone(IRepository m_repo,
			String hiberkey, 
			String protocol, 
			BCTrace trace)throws B2BException {
		if (StringUtils.isBlank(hiberkey)) {
			throw new IllegalArgumentException("transaction is needed");
		}
		
		BCHibernator hiber = new BCHibernator(trace);
		HiberResponse resp = null;
		try{
			resp = hiber.resurrect(hiberkey, protocol, trace);
		}catch (B2BException e) {
			resp = hiber.peekHiberInfo(hiberkey, protocol, false, trace);
		}
		if(resp != null) {					
			String state = resp.getTransactionContext().getGSState();
			String operation = resp.getTransactionContext().getOperationName();
			if("Server Request Awaiting".equalsIgnoreCase(state)) {
				String optype = getOperationType(m_repo,protocol,operation);
				if("notify".equalsIgnoreCase(optype)){
					hiber.remove(hiberkey, trace);
				}else{
					//update transaction state into Pending Partner Response
					TransactionContext ctxt=resp.getTransactionContext();
					ctxt.setGSState("Pending Partner Response");
					HiberRequest req = new HiberRequest(hiberkey,ctxt);
					req.setExpiration(86400000L);
					req.setAuxValue("AUX1","false"); 
					hiber.update(req, trace);
				}

			}else if("Server Response Awaiting".equalsIgnoreCase(state)) {
				hiber.remove(hiberkey, trace);
			}
		}
	}
	
    /**
     * Throws RuntimeException for a null protocol, a null operation or an unknown grammar. It
     * returns "" when the operation is not among the grammar's interfaces, and downloadDone treats
     * that as non-notify.
     */
    private String getOperationType(IRepository m_repo, String protocol,String op) {
        if(protocol==null) throw new RuntimeException("Protocol needed");
        if(op==null) throw new RuntimeException("Operation needed");
        IProtocolGrammar grm = m_repo.getOperationStore().getGrammarByName(protocol);
        if (grm != null) {
            Map ops = grm.getInterfaces(true);
            if(ops.get(op)==null) return "";
            return ((IOperationInfo)ops.get(op)).getOperationType();
        } else {
            throw new RuntimeException("Protocol not found: " + protocol);
        }
    }
	

}

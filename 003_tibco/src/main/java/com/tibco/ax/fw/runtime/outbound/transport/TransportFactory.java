/*
 * Maps an outbound transport configuration's type to a concrete transport object, built from the
 * same message, controller, execution-state ID and trace. prepareToSend only builds the transport
 * and returns it. send builds it and starts sending at once. Both use the same type-to-class
 * checks, and a type matching none of them leaves the transport null and logs an error.
 * Separately, one static thread pool is created lazily under the class lock and handed to every
 * caller. Its size comes from a server property or defaults to 16.
 */
package com.tibco.ax.fw.runtime.outbound.transport;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.OpExecutionController;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.outbound.transport.file.FileConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.file.FileTransport;
import com.tibco.ax.fw.runtime.outbound.transport.ftp.FtpPutConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.ftp.FtpPutTransport;
import com.tibco.ax.fw.runtime.outbound.transport.http.HTTPSTransport;
import com.tibco.ax.fw.runtime.outbound.transport.http.HTTPTransport;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpsConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.sfws.SfwsConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.sfws.SfwsTransport;
import com.tibco.ax.fw.runtime.outbound.transport.smtp.SmtpConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.smtp.SmtpTransport;
import com.tibco.ax.fw.runtime.outbound.transport.sshftp.SshFtpPutConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.sshftp.SshFtpPutTransport;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.pe.util.ThreadPool;

/**
 * Outbound transport factory. 
 */
public class TransportFactory implements RuntimeConstants 
{
	/**
	 * Public outcome codes 0, 1 and 2; they are not final, so any code can reassign them.
	 */
	public static int STATE_COMPLETE = 0;
	public static int STATE_FAILED = 1;
	public static int STATE_RETRY = 2;
	
	/**
	 * Volatile so the unsynchronized first null check in getThreadPool sees a fully constructed
	 * pool once another thread has published it.
	 */
	protected static volatile ThreadPool transportThreadPool = null;

	/**
	 * Creates the pool only if none exists yet, so repeated calls, or a call after getThreadPool,
	 * leave the existing pool in place.
	 */
	public static void init() {
		synchronized (TransportFactory.class) {
			if (transportThreadPool == null) {
				transportThreadPool = new ThreadPool(getTransportThreadCount(),
						"OutboundTransportTPOOL");
			}
		}
	}

	/**
	 * trType is never read, so every transport type shares the one pool. The second null check
	 * inside the lock stops two racing threads from each creating a pool. The first check skips
	 * the lock once the pool exists.
	 */
	public static ThreadPool getThreadPool(BCTransportType trType) {
		if (transportThreadPool == null) {
			synchronized (TransportFactory.class) {
				if (transportThreadPool == null) {
					transportThreadPool = new ThreadPool(
							getTransportThreadCount(), "OutboundTransportTPOOL");
				}

			}
		}
		return transportThreadPool;
	}

	/**
	 * Same lazy double-checked creation as the type overload; trName is not read either.
	 */
	public static ThreadPool getThreadPool(String trName) {
		if (transportThreadPool == null) {
			synchronized (TransportFactory.class) {
				if (transportThreadPool == null) {
					transportThreadPool = new ThreadPool(
							getTransportThreadCount(), "OutboundTransportTPOOL");
				}

			}
		}
		return transportThreadPool;
	}

	/**
	 * Builds the transport without sending it, so the caller must start it. trInfo must be the
	 * wrapper subclass matching its type, or the cast throws ClassCastException to the caller.
	 * Returns null when the type matches no branch.
	 */
	public static TransportBase prepareToSend(TransportConfigWrapper trInfo
			, MessageData content, OpExecutionController service
			, String execStateID, BCTrace trace) throws Exception {

		
		BCTransportType trType  = trInfo.getType();

		TransportBase transport = null;
		
		// AS2_HTTPS, HTTPS and HTTPSCA all use HTTPSTransport; only the cast wrapper differs per
		// type family.
		if( trType==BCTransportType.AS2_HTTPS ||
			trType==BCTransportType.HTTPS     || trType==BCTransportType.HTTPSCA) {
			transport = new HTTPSTransport((HttpsConfigWrapper)trInfo
					,content,service,execStateID,trace);
		}
		else 
		if( trType==BCTransportType.HTTP || trType==BCTransportType.AS2_HTTP ) {
			transport = new HTTPTransport((HttpConfigWrapper)trInfo
					,content,service,execStateID,trace);
		}
		else 
		if( trType==BCTransportType.FTP || trType==BCTransportType.FTPS ) {
			transport = new FtpPutTransport((FtpPutConfigWrapper)trInfo
					,content,service,execStateID,trace);
		}
		else 
		if( trType==BCTransportType.SMTP || trType==BCTransportType.AS1_EMAIL ) {
			transport = new SmtpTransport((SmtpConfigWrapper)trInfo
					,content,service,execStateID,trace);
		}
		else 
		if(trType==BCTransportType.FILE) {
			transport = new FileTransport((FileConfigWrapper)trInfo
					,content,service,execStateID,trace);
		}
		else 
		if(trType==BCTransportType.SSHFTP) {
			transport = new SshFtpPutTransport((SshFtpPutConfigWrapper)trInfo
					,content,service,execStateID,trace);
		} 
		else 
		if(trType==BCTransportType.SFWS || trType==BCTransportType.INBOX) {
			transport = new SfwsTransport((SfwsConfigWrapper)trInfo
					,content,service,execStateID,trace);
		} 
		
		if (transport != null) {
			if( trace.isDebug() )trace.debug("TransportFactory.prepareToSend: sending "+trType+" message.");
		}
		else {
			// Only logs; the null is still returned, so callers must check for it before using the
			// transport.
			trace.error("TransportFactory.send: transport=null !!!");
		}
		
		return transport;		
	}

	/**
	 * Create a TransportBase instance of the proper type and send it using the wrapped Transport object
	 * 
	 * @param trInfo
	 * @param content
	 * @param service
	 * @param execStateID
	 * @param trace
	 */
	public static void send(TransportConfigWrapper trInfo
							, MessageData content, OpExecutionController service
							, String execStateID, BCTrace trace) {

		// Starts null so an unmatched type falls through to the error branch below.
		TransportBase transport = null;
		
		BCTransportType trType  = trInfo.getType();
		
		if( trType==BCTransportType.AS2_HTTPS ||
			trType==BCTransportType.HTTPS     || trType==BCTransportType.HTTPSCA) {
			// Only the HTTPS constructor is guarded. On failure the exception is logged and turned
			// into a default error sync reply. Execution is then resumed for execStateID with code
			// 8, and the method returns without sending. The other constructors sit outside any
			// try in a method with no throws clause, so anything they throw is unchecked and
			// reaches the caller.
			try {
				transport = new HTTPSTransport((HttpsConfigWrapper)trInfo
					,content,service,execStateID,trace);
			}
			catch(Exception ex) {
				trace.error(ex);
				SyncReply reply = service.createDefaultErrorSyncReply(ex.getMessage(),trace);
				service.proceedExecution(execStateID, 8, reply);
				return;
			}
		}
		else 
		if( trType==BCTransportType.HTTP || trType==BCTransportType.AS2_HTTP ) {
			transport = new HTTPTransport((HttpConfigWrapper)trInfo
					,content,service,execStateID,trace);
		}
		else 
		if( trType==BCTransportType.FTP || trType==BCTransportType.FTPS) {
			transport = new FtpPutTransport((FtpPutConfigWrapper)trInfo
					,content,service,execStateID,trace);
		}
		else 
		if( trType==BCTransportType.SMTP || trType==BCTransportType.AS1_EMAIL) {
			transport = new SmtpTransport((SmtpConfigWrapper)trInfo
					,content,service,execStateID,trace);
		}
		else 
		if(trType==BCTransportType.FILE) {
			transport = new FileTransport((FileConfigWrapper)trInfo
					,content,service,execStateID,trace);
		}
		else 
		if(trType==BCTransportType.SSHFTP) {
			transport = new SshFtpPutTransport((SshFtpPutConfigWrapper)trInfo
					,content,service,execStateID,trace);
		}
		else 
		if(trType==BCTransportType.SFWS || trType==BCTransportType.INBOX) {
			transport = new SfwsTransport((SfwsConfigWrapper)trInfo
					,content,service,execStateID,trace);
		} 
		
		if (transport != null) {
			if( trace.isDebug() )trace.debug("TransportFactory.send: sending "+trType+" message.");
			// The transport's own send does the transfer. Construction above only wires the config
			// and message into it.
			transport.send(trace);
		}
		else {
			// Unlike the HTTPS failure path, no reply is created and proceedExecution is not
			// called here.
			trace.error("TransportFactory.send: transport=null !!!");
		}
	} 

	/**
	 * Example: a property value of 32 gives 32 threads. An absent value, 0 or a negative value
	 * gives the default 16. A missing repository, server info or property set also falls back to
	 * 16.
	 */
	protected static int getTransportThreadCount()
	{
		int tsize = 16;
		IRepository rp = RuntimeBootstrap.sGetInstance().getConfigHandle();
		IServerInfo si = (rp==null)? null: rp.getSystemStore().getServerInfo();		
		IServerProperties props = (si==null)? null:si.getBcProperties();
		Integer n = null;
		if( props != null ) {
			// The value is cast to Integer, so a property stored as another type throws
			// ClassCastException here.
			n = (Integer)props.getPropertyValue("bc.http.threadPool.maximum");
		}
		if( n != null && n.intValue()>0 ) {
			tsize = n.intValue();
		}
		return tsize;
	}

}

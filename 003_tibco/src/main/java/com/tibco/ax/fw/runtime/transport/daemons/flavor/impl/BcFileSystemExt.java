/*
 * Moves file content through the daemon. Downloads always use a tunnel keyed by the transfer
 * event's id. Uploads use a piped tunnel stream when the file is at or above a configured size,
 * and otherwise an in-memory buffer that is sent through putFile on close. Each tunneled transfer
 * attaches a VFSAsyncTarget to its event, which collects the daemon's result and tears the tunnel
 * down on a DaemonException. Subclasses only decide how the transfer event is built.
 */
package com.tibco.ax.fw.runtime.transport.daemons.flavor.impl;

import com.tibco.ax.fw.runtime.transport.daemons.AsyncTarget;
import com.tibco.ax.fw.runtime.transport.daemons.ConfigurationException;
import com.tibco.ax.fw.runtime.transport.daemons.DaemonException;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.DaemonConfig;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.FileMode;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.ISession;
import com.tibco.ax.fw.runtime.transport.daemons.impl.FileImpl;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.webengine.ddtp.TunnelDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;

/**
 * Base implementation for Logic File System wrappers.
 * 
 */

public abstract class BcFileSystemExt extends BcFileSystem {

	/**
	 * Records the outcome for one transfer and holds the stream handed back to the caller. A
	 * timeout stored here makes later upload writes fail.
	 */
	class VFSAsyncTarget implements AsyncTarget {


		private Object mProcessedEvent;
		private Thread mProcessor;
		private Object mPyaload;
		private BcFileSystemExt mFS;
		private String mTunnelID;

		/**
		 * The class declares no trace field of its own, so this assigns the enclosing file
		 * system's mTrace.
		 */
		public VFSAsyncTarget(BcFileSystemExt bcFileSystemExt, String tunnelid,BCTrace trace) {
			mTrace=trace;
			mFS=bcFileSystemExt;
			mTunnelID=tunnelid;
		}

		/**
		 * Each call overwrites the previous result. Any DaemonException removes the tunnel. Only a
		 * message equal to "Timed out", ignoring case, is also pushed into a GSPipedOutputStream
		 * payload.
		 */
		public void onEvent(Object data) {
			mProcessedEvent=data;
			if (data instanceof DaemonException) {
				mTrace.info("recieve exception: "+data.getClass());
				DaemonException ex = (DaemonException) data;
				if (ex.getMessage().equalsIgnoreCase("Timed out")) {
					if (mPyaload instanceof GSPipedOutputStream) {
						((GSPipedOutputStream)mPyaload).setEcecption(ex);
					}
				}
				try {
					mFS.removeTunnel(mTunnelID);
				} catch (DaemonException e) {
					mTrace.error(e);
				}
			}
		}

		public Object getProcessedEvent() {
			return mProcessedEvent;
		}

		/**
		 * createInputStream joins the thread returned by getProcessor, so a processor must be set
		 * before that join is reached.
		 */
		public void setProcessor(Thread thread) {
			mProcessor=thread;
		}

		public Thread getProcessor() {
			return mProcessor;
		}

		public void setPayload(Object payload) {
			mPyaload=payload;
		}
	}		

	protected final DaemonConfig config; 
	private BCTrace mTrace;

	public BcFileSystemExt(BcDaemon daemon, ISession session, DaemonConfig config) throws DaemonException {
		super(daemon, session);
		this.config = config;
		this.mTrace =config.getTrace();
	}
	
	public final InputStream createInputStream(IFile file, long offset) throws IOException, DaemonException {
		return createInputStream(file, offset, null);
	}
	
	public final InputStream createInputStream(IFile file, long offset, Object params) throws IOException, DaemonException {
		FileImpl fileImpl = (FileImpl)file;
		fileImpl.setTunneled(true); // getting input stream by always by DDTP tunnel
		// Both debug messages check mTrace for null because the trace comes from config and may be
		// absent.
		if (mTrace != null && mTrace.isDebug()) {
			mTrace.debug(file.getName()+" with size: "+file.getSize() + " will be transfered by " + (file.isTunneled()?"DDTP":"RV"));
		}
		try {
			if (!file.isTunneled()) return null;
			// The false argument marks the event as a download.
			BcEvent event = createEvent4Transfer(false, file, params);
			VFSAsyncTarget at = new VFSAsyncTarget(this,event.getId(),mTrace);
			event.setAsyncListener(at);
			getDaemon().handleEvent(event);
			getDaemon().tunnelSetup(event.getId(), file);
			TunnelDescriptor td = getTunnel(event.getId());
			// Blocks until the producer side of the tunnel has connected.
			td.getNotifier().consumerWait(); // waiting for the producer, to connect
			InputStream is = td.getResponseInputStream();
			
			try {
				// Waits for the processing thread so the processed event is final. An interrupt
				// restores the interrupt status, releases the tunnel and ends the download.
				at.getProcessor().join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				try {
					removeTunnel(event.getId());
				} finally {
					is.close();
				}
				throw new InterruptedIOException("interrupted while waiting for the transfer");
			}
			// Read after the join, so this is the processor's final result.
			Object result=event.getAsyncListener().getProcessedEvent();
			if (result instanceof FileImpl && result != null) {
	            FileImpl retFile=(FileImpl) result;
	            fileImpl.setSize(retFile.getSize());
	            fileImpl.setDisplayName(retFile.getDisplayName());
	            // skip may return 0 before the end of the stream, so a single read checks for more
	            // data. Example with offset 10: skip returns 4, leaving 6. The next skip returns
	            // 0, read returns a byte, leaving 5. The loop stops early at end of stream.
	            long toSkip = offset;
	            while (toSkip > 0) {
	            	long n = is.skip(toSkip);
	            	if (n <= 0) {
	            		if (is.read() < 0) break;
	            		n = 1;
	            	}
	            	toSkip -= n;
	            }
	            GSInputStream in=new GSInputStream(is,event.getId(),fileImpl,td);	
	            fileImpl.setPayload(in);
	            at.setPayload(in);
	            return in;
			}
			// On any other result, the tunnel and the stream are released before the IOException
			// reports the result.
			try {
				removeTunnel(event.getId());
			} finally {
				is.close();
			}
			throw new IOException("unexpected result: "+ result);
		}
		catch (DaemonException e) {
			throw new IOException(e);
		}
	}
	
	public final OutputStream createOutputStream(IFile file, long offset) throws IOException, DaemonException {
		return createOutputStream(file, offset, null);
	}
	

	public final OutputStream createOutputStream(IFile file, long offset, Object params) throws IOException, DaemonException {
		FileImpl fileImpl = (FileImpl)file;
		// Initialize mode
		fileImpl.setTunneled(isDDTPTunnelneeded(file));
		if (mTrace != null && mTrace.isDebug()) {
			mTrace.debug(file.getName()+" with size: "+file.getSize() + " will be transfered by " + (file.isTunneled()?"DDTP":"RV"));
		}
		try {
			if (file.isTunneled()) {
				BcEvent event = createEvent4Transfer(true, file, params);
				// Bytes written to pout become readable from pin, which the tunnel uses as its
				// request body.
				PipedInputStream pin = new PipedInputStream();
	            GSPipedOutputStream pout = new GSPipedOutputStream(event.getId());
				pout.connect(pin);
                 // Marks the size as unknown while streaming.
                 fileImpl.setSize(-1);
				// Sets up the tunnel and its request stream before handleEvent, so the tunnel is
				// ready when the event is dispatched.
				getDaemon().tunnelSetup(event.getId(), file);
				TunnelDescriptor td = getTunnel(event.getId());
				td.setRequestInputStream(pin);
				VFSAsyncTarget at = new VFSAsyncTarget(this,event.getId(),mTrace);
				event.setAsyncListener(at);
				getDaemon().handleEvent(event);
				td.getNotifier().producerWait(true);
				// check for dispatching errors
				if (at.getProcessedEvent() instanceof DaemonException) throw (DaemonException)at.getProcessedEvent();
				fileImpl.setPayload(pout);
				at.setPayload(pout);
                return pout;
			}
			else {
				GSByteArrayOutputStream byteStream= new GSByteArrayOutputStream(this, file, params);
				return byteStream;	
			}
        }
		catch (DaemonException e) {
			throw new IOException(e);
		}
	}

	protected abstract BcEvent createEvent4Transfer(boolean upload, IFile file, Object params) throws DaemonException;

	/**
	 * The location-based getFile variants and the single-argument putFile are not implemented. The
	 * two-argument putFile is the one GSByteArrayOutputStream calls on close.
	 */
	public IFile getFile(String location) throws DaemonException {
		throw new DaemonException( "not implemented yet" );
	}
	
	public IFile getFile(String location, FileMode[] mode) throws DaemonException {
		throw new DaemonException( "not implemented yet" );
	}
	
	public void putFile(IFile file) throws DaemonException {
		throw new DaemonException( "not implemented yet" );
	}
	
	/**
	 * Dispatches without a tunnel. The caller must already have set the content as the file
	 * payload.
	 */
	public void putFile(IFile file, Object params) throws DaemonException {
		BcEvent event = createEvent4Transfer(true, file, params);
		getDaemon().handleEvent(event);
	}
	
	/**
	 * Example: a threshold of 64 gives 65536 bytes, so a file of 65536 bytes is tunneled and one
	 * of 65535 bytes is buffered. Without the parameter the threshold is 0, so every file is
	 * tunneled.
	 */
	protected boolean isDDTPTunnelneeded(IFile file) throws ConfigurationException {
		// threshold is configured in KB; files of unknown size (-1) always go through the tunnel
		long ddtpThreshold=0;
		if (config.getParameterByName("Advanced.ddtpThreshold") != null) {
			ddtpThreshold = ((Integer)config.getParameterByName("Advanced.ddtpThreshold")).longValue() * 1024L;
		}
	    boolean ret;
        if (file.getSize() == -1 || file.getSize()>= ddtpThreshold) {
            ret=true;
        } else
        	ret=false;
		return ret;
    }

}

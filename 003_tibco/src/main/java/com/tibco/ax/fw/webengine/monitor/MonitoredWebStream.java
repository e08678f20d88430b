/*
 * Wraps an input stream, counts bytes read and skipped, and reports progress to an
 * IRequestNotifier attached through the RequestProgressImpl made in the constructor. Each counted
 * read updates the totals and elapsed time under one lock. It picks up the notifier and its
 * policies once, then notifies when a kilobyte or percent interval is crossed, or at end of stream
 * with exactly the expected size read. A MonitorClientException from the notifier closes the
 * stream and surfaces as an IOException from the read.
 */
package com.tibco.ax.fw.webengine.monitor;

import com.tibco.ax.fw.util.MeteredGZIPInputStream;
import com.tibco.ax.fw.util.UUIDHexGenerator;
import com.tibco.ax.fw.webengine.monitor.impl.RequestProgressImpl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * 
 * Wraps the InputStream coming in over an http stream. Allows for monitoring
 * of read progress
 * 
 *
 */

public class MonitoredWebStream extends FilterInputStream {

	
	private String id = "";
	private long currentTs = 0;
	private long elapsedTs = 0;
	private boolean dead = false;
	
	/**
	 * Expected total bytes; -1 means unknown, which turns off percent tracking.
	 */
	private volatile long size;
	private volatile long totalRead = 0;
	private long totalSkipped = 0;

	private volatile RequestProgressImpl monitor;
	private volatile IRequestNotifier notifier;
	private Object lock = new Object();
	
	
	// current policies
	private boolean policySet = false;
	private MonitorPolicy sizePolicy;
	private MonitorPolicy percentPolicy = null;
	
	private Socket rootSock;
	
	public MonitoredWebStream(InputStream in) {
		this(in, -1);
	}	
	public MonitoredWebStream(InputStream in, long size) {
		this(in, size, null);
	}	
	public MonitoredWebStream(InputStream in, long size, String id) {
		this(in, size, id, null);
	}
	public MonitoredWebStream(InputStream in, long size, String id, Socket s){
		super(in);
		// A null or empty id is replaced by "streamId-" plus a fresh UUID.
		this.id = (id != null && !"".equals(id)) ? id : "streamId-" + UUIDHexGenerator.newUUID();
		this.size = size;
		this.rootSock = s;
		createProgressMonitor();
	}
	
		
	public int read() throws IOException {
		int r = super.read();
		// End of stream passes -1 so handleEvent runs its end check; a byte read counts as one.
		incrementTotalRead(r < 0 ? r : 1);
		return r;
	}

	
	/**
	 * Not counted here, because FilterInputStream.read(byte[]) calls read(b, 0, b.length), which
	 * counts.
	 */
	public int read(byte[] b) throws IOException {
		int r = super.read(b);
		return r;
	}
	
	public int read(byte[] b, int off, int len) throws IOException {

		int r = super.read(b, off, len);
		incrementTotalRead(r);
		return r;
	}
	
	
	public long skip(long n) throws IOException {
		long s = super.skip(n);
		incrementTotalSkip(s);
		return s;
	}

	
	public int available() throws IOException {
		return super.available();
	}

	
	public void close() throws IOException {
		super.close();
		dead = true;
	}
	
	/**
	 * Closes only the socket given at construction, not the wrapped stream; without a socket it
	 * just marks the stream dead.
	 */
	public void hardClose() throws IOException {
		if(rootSock != null){
			rootSock.close();
		}
		dead = true;
	}

	
	public synchronized void mark(int readlimit) {
		super.mark(readlimit);
	}

	
	/**
	 * Counters restart from zero, but the elapsed time and the policies' last trigger values are
	 * kept.
	 */
	public synchronized void reset() throws IOException {
		totalRead = 0;
		totalSkipped = 0;
		currentTs = System.nanoTime();
		super.reset();
	}
	
	public void invalidate() {
		this.dead = true;
	}
	
	
	public boolean markSupported() {
		return super.markSupported();
	}
	
	
	
	
	
	private void createProgressMonitor(){
		currentTs = System.nanoTime();
		monitor = new RequestProgressImpl(id, this);
	}
	
	public IRequestProgress getRequestProgress() {
		return monitor;
	}
	
	
	public StreamStats getStats() {
		synchronized (lock) {
			return createStats();
		}
	}
	
	private void incrementTotalRead(long r) throws IOException {	
	    synchronized (lock) {
	    	if(r >= 0){
		        totalRead += r;
		        updateTimeElapsed();
		        checkNotifier();
		        handleEvent(false);
	    	}
	    	else {// end of stream
	    		handleEvent(true);
	    	}
        }
	}
	
	
	private void incrementTotalSkip(long s){
		synchronized (lock) {
			totalSkipped += s;
        }
	}
	
	
	private long updateTimeElapsed() {
		// adjust ellapsed
		long time = System.nanoTime();
		long diff = time - currentTs;
		currentTs = time;
		
		elapsedTs += diff;
		return diff;
	}
	
	/**
	 * The notifier is fetched from the progress monitor until one is found and then kept; policies
	 * are read only at that first sighting.
	 */
	private void checkNotifier() {
		if(notifier != null) { // if we have already got it, we expect it to be always set
			return;
		}
		
		notifier = monitor.getNotifier();
		if(notifier == null) {
			// no notifier set yet
			return;
		}
		
		if(!policySet){
			setupPolicies();
		}
	}
	
	/**
	 * For each dimension the last matching policy wins, matched by identity with the shared
	 * constants. Policies are never loaded twice, even when the notifier returns null or throws.
	 */
	private void setupPolicies() {
		try {
			MonitorPolicy[] policies = notifier.getUpdatePolicies();
			if(policies == null){
				return;
			}
			for (MonitorPolicy policy : policies) {
				if(policy.getDimension() == MonitorDimension.DIMENSION_KILOBYTES){
					sizePolicy = policy;
				}
				else if(policy.getDimension() == MonitorDimension.DIMENSION_PERCENT){
					percentPolicy = policy;
				}
			}
			
		} catch (Exception ignore) {
			// if this throws, notifier is either bad or badly behaved -- swallow this exception
		}
		finally {
			policySet = true; // don't let policy set again
		}
	}
	
	
	
	private void handleEvent(boolean reachedEnd) throws IOException {
		if(sizePolicy != null) {
			// Fires once per param kilobytes since the last trigger, e.g. param 64 and oldVal 0
			// fire at 65536 bytes read and record 65536.
			if(sizePolicy.getParam() <= (totalRead - sizePolicy.getOldVal())/1024D)  {
				sizePolicy.setOldVal(totalRead);
				invokeNotifier(MonitorDimension.DIMENSION_KILOBYTES);
			}
		}
		
		if(percentPolicy != null && size != -1) {
			// Percent is truncated, e.g. 300 of 1000 bytes gives 30; with param 10 and oldVal 20
			// this fires and stores 30.
			int pct = (int)( ((double)totalRead / (double)size) * 100D );
			if(percentPolicy.getParam() <= (pct - percentPolicy.getOldVal()))  {
				percentPolicy.setOldVal(pct);
				invokeNotifier(MonitorDimension.DIMENSION_PERCENT);
			}
		}
		
		// STREAM_END is sent only for an end-of-stream read with totalRead equal to size.
		if(notifier != null && reachedEnd && totalRead == size){
			invokeNotifier(MonitorStatus.STREAM_END);
		}
	}
	
	/**
	 * Runs under the lock held by incrementTotalRead, so readers and getStats wait while the
	 * notifier runs.
	 */
	private void invokeNotifier(MonitorMsg status) throws IOException {
		try {
			notifier.onNotify(createStats(), status);
		} catch (MonitorClientException mce) {
			close();
			throw new IOException(mce.getMessage());
		} catch (Throwable t) {
			// other notifier errors are ignored
		}
	}
	
	private StreamStats createStats() {
	    return new StreamStats(totalRead, totalSkipped, elapsedTs, size, dead, isCompressed(), getCompressionRatio());
	}
	
	public boolean isCompressed() {
	    return in instanceof MeteredGZIPInputStream;
	}
	
	public double getCompressionRatio() {
	    return isCompressed() ? ((MeteredGZIPInputStream)in).getRate() : 1;
	}

}

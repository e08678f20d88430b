/*
 * Snapshot of a monitored stream's counters, with fields set only in the constructor, plus derived
 * rate, percent and millisecond views.
 */
package com.tibco.ax.fw.webengine.monitor;

/**
 * A value object represented the stats of the stream as of a state change triggered by a policy violation
 *
 */
public class StreamStats {
	
	private long elapsedTs = 0;
	private boolean dead = false;
	
	private long size;
	private long totalRead = 0;
	private long totalSkipped = 0;
	private boolean isCompressed = false;
	private double compressRatio = 0;
	
	
	StreamStats(long totalRead, long totalSkipped, long elapsed, long size, boolean dead){
	    // Defaults to uncompressed with ratio 1.
	    this(totalRead, totalSkipped, elapsed, size, dead, false, 1);
	}
	
	StreamStats(long totalRead, long totalSkipped, long elapsed, long size, boolean dead, boolean compress, double ratio) {
		this.totalRead = totalRead;
		this.totalSkipped = totalSkipped;
		this.elapsedTs = elapsed;
		this.size = size;
		this.dead = dead;
		this.isCompressed = compress;
		this.compressRatio = ratio;
	}

	/**
	 * E.g. 1,500,000 ns gives 1.5 ms.
	 */
	public double getElapsedTimeMs() {
		return elapsedTs / 1000000D; // nano to milli
	}

	public boolean isDead() {
		return dead;
	}


	public long getTotalRead() {
		return totalRead;
	}


	public long getTotalSkipped() {
		return totalSkipped;
	}


	public long getSize() {
		return size;
	}
	
	
	/**
	 * Bytes per nanosecond scaled to seconds, e.g. 2,000,000 bytes over 500,000,000 ns gives
	 * 4,000,000. With zero elapsed time the double division gives Infinity, or NaN when nothing
	 * was read.
	 */
	public double getAvgBytesPerSec() {
		return ((totalRead) / (double)elapsedTs) * (1000*1000*1000);
	}
	
	
	public int getCompletedPercent() {
		// Unknown size (-1) gives -1; otherwise the result is truncated, e.g. 750 of 1000 gives
		// 75.
		if(size < 0){
			return -1;
		}
		return (int)( ( (double)totalRead / size) * 100);
	}

	
    public boolean isCompressed() {
        return isCompressed;
    }

	
    public double getCompressionRatio() {
        return compressRatio;
    }


	
}

/*
 * Collects written bytes in a 4096-byte buffer and passes each line to BCTrace.trace at the
 * stream's level, which is DEBUG unless given. The newline itself is dropped.
 */
package com.tibco.ax.fw.util;

import java.io.PrintStream;

/**
 * Creates a PrintStream that pushes any output through
 * the BCTrace tracing mechanism.
 */
public class BCTraceStream extends PrintStream {

	public BCTraceStream(BCTrace trace, BCTraceLevel level) {
		this(trace);
		m_traceLevel = level;
	}
	
	public BCTraceStream(BCTrace trace) {
		super(System.out);
		mTrace = trace;
		buf = new byte[BUFSIZE];
		nextfree = 0;
	}

	public void write(int b) {
	   byte[] b1 = new byte[1];
	   b1[0] = (byte)b;
	   write(b1, 0, 1);
	}

	public void print(String s) {
		// A null argument becomes the text "null", and the bytes use the platform charset.
		byte[] b = String.valueOf(s).getBytes();
		write(b, 0, b.length);
	}

	public void println(String s) {
		print(s);
		print("\n");
	}

	public void write(byte[] b, int off, int len) {
		for (int i = off; i < off + len; i++) {
			if ((char) b[i] == '\n') {
				flush();
			} else {
				// A full buffer is sent as its own message, so a 5000-byte line arrives as 4096
				// bytes and then 904.
				if (nextfree >= BUFSIZE) {
					flush();
					buf[nextfree++] = b[i];
				} else {
					buf[nextfree++] = b[i];
				}
			}
		}
	}

	public void flush() {
		// Empty lines produce no trace call, since nextfree stays 0.
		if (mTrace != null && nextfree > 0) {
			mTrace.trace(m_traceLevel, new String(buf, 0, nextfree));
		}
		nextfree = 0;
	}
	
	public void close() {
	}
	

	private BCTraceLevel m_traceLevel = BCTraceLevel.DEBUG;	
	private BCTrace mTrace;
	private byte[] buf;
	private int nextfree;
	final private static int BUFSIZE = 4096;
}

/*
 * Wraps a stream and keeps a running total of the bytes actually delivered by read and skip, so
 * code in this package can learn how much raw input was consumed.
 */
package com.tibco.ax.fw.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it (the compressed side of MeteredGZIPInputStream).
 */
class InRecorder extends FilterInputStream {

  private long count = 0;

  InRecorder(InputStream in) {
    super(in);
  }

  public int read() throws IOException {
    int b = in.read();
    if (b >= 0) ++count;
    return b;
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    int r = in.read(buf, off, len);
    // r is -1 at end of stream and 0 for an empty request, and neither adds to the count.
    if (r > 0) count += r;
    return r;
  }

  public long skip(long n) throws IOException {
    long s = in.skip(n);
    // skip may move past fewer bytes than n, even 0, so only the amount actually skipped is added.
    count += s;
    return s;
  }

  long getByteCount() {
    return count;
  }
}

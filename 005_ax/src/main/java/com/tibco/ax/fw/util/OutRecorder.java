package com.tibco.ax.fw.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written through it (the compressed side of MeteredGZIPOutputStream).
 */
class OutRecorder extends FilterOutputStream {

  private long count = 0;

  OutRecorder(OutputStream out) {
    super(out);
  }

  public void write(int b) throws IOException {
    out.write(b);
    ++count;
  }

  public void write(byte[] buf, int off, int len) throws IOException {
    out.write(buf, off, len);
    count += len;
  }

  long getByteCount() {
    return count;
  }
}

package com.tibco.ax.fw.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class extends BufferedOutputStream.  Override the write byte[] method to trace the output bytes.
 */

public class VerboseBufferedOutputStream extends BufferedOutputStream {

    private BCTrace  trace = null;      // Trace facility to use to trace the output

    public VerboseBufferedOutputStream(OutputStream os, BCTrace oTrace) {
      super(os);
      trace = oTrace;
      
      // only trace when a trace facility is given
      if ( trace != null ) {
        trace.println(BCTraceLevel.DEBUG, "output stream writes -");
      }

    }
  
    /**
     * Only this overload is traced. write(byte[], int, int) and write(int) pass through untraced.
     * The traced text decodes the bytes with the platform default charset, so it may not match the
     * bytes actually written.
     */
    public void write(byte[] d)    throws IOException {
        if ( trace !=null)
          trace.println(BCTraceLevel.DEBUG, new String(d));

       super.write(d);
    }
}

/*
 * Serves one accepted connection on its own thread. The service index chooses the behaviour in run
 * and also indexes serviceNames for the log lines. Once serving starts, a finally block closes the
 * socket before the last log line. Log lines go to the shared static stream only after one has
 * been set.
 */
package com.tibco.ax.fw.runtime.socks.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Date;

/**
 * The services TestServer offers, to try connections made through a SOCKS proxy: ECHO returns
 * what it reads, DISCARD drops it, TIME sends the date and closes.
 */
public class TestService implements Runnable {

   /**
    * serviceNames and servicePorts are parallel arrays indexed by the ECHO, DISCARD and TIME
    * constants.
    */
   static final String[] serviceNames = { "ECHO", "DISCARD", "TIME" };
   static final int[] servicePorts = { 5678, 5679, 5680 };

   static final int ECHO = 0;
   static final int DISCARD = 1;
   static final int TIME = 2;

   static PrintStream log = null;

   Socket s;
   int service;

   public TestService(Socket s, int service) {
      this.s = s;
      this.service = service;
   }

   @Override
   public void run() {
      log("Serving " + serviceNames[service] + " to " + s.getInetAddress() + ":" + s.getPort());
      try {
         InputStream in = s.getInputStream();
         OutputStream out = s.getOutputStream();
         byte[] buf = new byte[4096];
         int n;
         switch (service) {
         case ECHO:
            // Each chunk is written back and flushed at once, so the peer sees its bytes echoed
            // without waiting for more input. The loop ends at end of stream.
            while ((n = in.read(buf)) >= 0) {
               out.write(buf, 0, n);
               out.flush();
            }
            break;
         case DISCARD:
            while (in.read(buf) >= 0) {
               // dropped
            }
            break;
         case TIME:
            out.write((new Date().toString() + "\r\n").getBytes("US-ASCII"));
            out.flush();
            break;
         default:
            break;
         }
      } catch (IOException ioe) {
         log("Exception:" + ioe);
      } finally {
         try {
            s.close();
         } catch (IOException ioe) {
            // closed already
         }
      }
      log("Closed " + serviceNames[service] + " connection.");
   }

   /**
    * Synchronized on the class, so concurrent services never print at the same time. While log is
    * null, messages are dropped.
    */
   synchronized static void log(String s) {
      if (log != null)
         log.println(s);
   }
}

package com.tibco.ax.fw.runtime.socks.test;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A very simple example of a simple "Server"
 *
 */
public class TestServer implements Runnable {
   /**
    * Null until main sets it. While it is null, log() drops every message.
    */
   static PrintStream log = null;

   /**
    * Index into TestService.servicePorts and TestService.serviceNames.
    */
   int service;
   public TestServer(int service) {
      this.service = service;
   }

   @Override
   public void run() {
      try {
         server(service);
      } catch (IOException ioe) {
         log("Exception:" +ioe);
         ioe.printStackTrace();

      }
   }

   /**
    * Accepts connections on this service's port and serves each one on its own thread.
    * ServerSocket.accept() blocks and never returns null, so the loop ends only through an
    * IOException.
    */
   public static void server(int service) throws IOException {
      @SuppressWarnings("resource")
    ServerSocket ss = new ServerSocket(TestService.servicePorts[service]);
      Socket s;
      for (s = ss.accept(); s!=null; s = ss.accept()) {
         TestService st = new TestService(s, service);
         Thread t = new Thread(st);
         t.start();
      }
   }

   /**
    * log is used to log errors and messages to a PrintStream.
    *
    * @param s is a String which is the message to log.
    */
   synchronized static void log(String s) {
      // Synchronized on the class so that messages from concurrent service threads are written one
      // at a time.
      if (log != null)
         log.println(s);
   }

   /**
    * main() is used to have a quick, test program running.  
    */
   public static void main(String[] args) {
      log = System.out;
      // TestService writes to the same stream.
      TestService.log = log;
      // Starts one server thread per service name, so servicePorts needs at least as many entries
      // as serviceNames.
      for(int i = 0; i < TestService.serviceNames.length; i++) {
         log("Starting service " +TestService.serviceNames[i]
             +" at port "+TestService.servicePorts[i] +".");
         TestServer st = new TestServer(i);
         Thread t = new Thread(st);
         t.start();
      }
   }

}

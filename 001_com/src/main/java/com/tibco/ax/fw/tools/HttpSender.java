/*
 * Sends a fixed XML message as a hand-built HTTP/1.0 POST over either a plain or an SSL socket,
 * then reads the reply and prints it. main calls start, which runs parseArgs to fill the instance
 * fields and only then calls send, since send and loadForSSL read those fields. In the https case
 * loadForSSL fills the certificate and identity fields before the SSL client is built.
 * readResponse parses the status line, headers and optional body by calling readLine, and both
 * methods share the byte buffer and the running text buffer that readResponse creates.
 */
package com.tibco.ax.fw.tools;

import com.tibco.ax.fw.mime.SMIMEUtil;
import com.tibco.ax.fw.util.ByteArrayList;
import com.tibco.ax.fw.util.CountedInputStream;
import com.tibco.ax.fw.util.URLUtil;
import com.tibco.security.Identity;
import com.tibco.security.IdentityFactory;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;
import com.tibco.security.ssl.DefaultCertificateVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * usage:
 * 
 * HttpSender {http|https} host port uri p12filePath p12-password p7b
 * e.g. HttpSender https somehost 8080 /EZComm?operationID=BC/Notify&fromTp=ACME&toTp=me c:/temp/bcpartner1_key.p12 Password1 c:/temp/bcpartner2_cert.p7b
 * 
 *
 */
public class HttpSender {

  /**
   * Set only by loadForSSL, and read only on the https path of send.
   */
  private TrustedCerts mTcs;
  private Identity mID;
  
  /**
   * Scheme from the first argument: only the exact string "https" selects SSL, and any other
   * value, including "HTTPS", opens a plain socket.
   */
  private String mPfx;
  private String mHost;
  private int mPort;
  private String mUri;
  
  private String mCert;
  private String mKey;
  private String mPwd;
  /**
   * real run.
   */
  public static void main(String[] args)
  {
    SMIMEUtil.init();
    
    try
    {
      new HttpSender().start(args);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }
  
  
  //////////////
  
  private void start(String[] args)
  throws Exception
  {
    // parseArgs prints usage and returns false when the argument count is wrong, so send never
    // runs with unset fields.
    if (!parseArgs(args)) return;
    
    send();
  }
  
  
  private void send()
  throws Exception
  {
    boolean ssl = false;
    
    Socket soc = null;
    
    if ("https".equals(mPfx))
    {
      DefaultCertificateVerifier dcv = null;
      SSLClient client = null;
      
      // Must run before the verifier and client are created, because it fills mTcs and mID.
      loadForSSL();
      
      //create a verifier 
      dcv = new DefaultCertificateVerifier(mTcs, null);
  
      client = SSLFactory.getInstance().createSSLClient(mID, dcv, (int [])null, null);
  
      soc = client.createSocket(mHost, mPort);
      
      ssl = true;
    }
    else
    {
      soc = new Socket(mHost, mPort);
    }
    
    System.out.println("Posting to URL: " + mHost + ":" + mPort + mUri);
    
    try
    {
      OutputStream os = new BufferedOutputStream(soc.getOutputStream());
      String data = "<?xml version=\"1.0\"?><Message>hello world</Message>";
      // Content-Length is taken from these same bytes, so the header and the body agree.
      byte[] bits = data.getBytes();
      int len = bits.length;
  
      // header
      os.write(("POST " + URLUtil.URLEncode(mUri) + " HTTP/1.0\r\n").getBytes());
      os.write("Content-Type: application/xml\r\n".getBytes());
      os.write(("Content-Length: " + len + "\r\n").getBytes());
      // The empty line ends the headers; the body bytes follow directly.
      os.write("\r\n".getBytes());
      
      // body
      os.write(bits);
      os.flush();
      
      System.out.println("waiting for 200 OK...");
      
      // read response
      String reply = readResponse(new BufferedInputStream(soc.getInputStream()));
      
      System.out.println("got reply: " + reply);
    }
    finally
    {
      if (soc != null)
      {
        soc.close();
      }
    }
  }
  
  
  private String readResponse(InputStream is)
  throws IOException
  {
    StringBuffer tmg = new StringBuffer(512);
    StringBuffer hdrs = new StringBuffer();
    byte [] bytes;
    ByteArrayList bBuf = new ByteArrayList(1024);
    StringBuffer sBuf = new StringBuffer();
    
    // Read before the try, so a stream that ends before the first newline gives the premature-end
    // IOException, not the header error.
    String line = readLine(is, bBuf, sBuf);
    String version = null;
    String statusCodeStr = null;
    String statusMsg = "";
    
    int contentLength = -1;
    
    // 1. read the first line... HTTP/1.1 200 OK
    try
    {
      // Splits on whitespace: "HTTP/1.1 404 Not Found" gives version "HTTP/1.1", code "404", and
      // the loop rejoins "Not Found" with single spaces. A line with fewer than two tokens throws
      // NoSuchElementException, which is turned into an IOException.
      StringTokenizer st = new StringTokenizer(line);
      version = st.nextToken();
      statusCodeStr = st.nextToken();
      
      if (st.hasMoreTokens())
      {
        statusMsg = st.nextToken();
        
        while (st.hasMoreTokens())
        {
          tmg.setLength(0);
          tmg.append(statusMsg);
          tmg.append(" ");
          tmg.append(st.nextToken());
          
          statusMsg = tmg.toString();
        }
      }
  
    }
    catch (NoSuchElementException e)
    {
      tmg.setLength(0);
      tmg.append("invalid HTTP response header \"");
      tmg.append(line);
      tmg.append("\"");
      
      throw new IOException(tmg.toString());
    }
  
    // 2. Read all headers.
    while ((line = readLine(is, bBuf, sBuf)).length() != 0)
    {
      int colon = line.indexOf(":");
      
      if (colon == -1)
      {
        continue;
      }
      
      // Names are lowercased so that "Content-Length" in any case matches the check below.
      String name = line.substring(0, colon).trim().toLowerCase();
      String value = line.substring(colon + 1).trim();
      
      // The body is read only when a content-length is given.
      if ("content-length".equals(name))
      {
        try
        {
          contentLength = Integer.parseInt(value);
        }
        catch (NumberFormatException nfe)
        {
          // A value that does not parse is treated as if no length were given.
          contentLength = -1;
        }
      }
  
      hdrs.append(name).append(": ").append(value).append("\r\n");
    }
  
    // 3. create a CountedInputStream for the content.
    //
    InputStream source;
    
    if (contentLength > 0)
    {
      source = new CountedInputStream(is, contentLength);
    }
    else
    {
      source = is;
    }
  
    // 4. Now read the body
    bBuf.ensureCapacity(contentLength > 0 ? contentLength : 1024);
    bBuf.clear();
    
    int count;
    bytes = null;
    
    try
    {
      // With no length, or a length of 0, the body is never read and the reply holds only the
      // status and headers.
      if (contentLength > 0)
      {
        bytes = new byte[1024];
  
        while ((count = source.read(bytes, 0, 1024)) > 0)
        {
          bBuf.addArray(bytes, count);
        }
      }
    }
    catch (IOException e)
    {
      // Reports how many bytes had arrived before the failure, e.g. "Exception after reading 300
      // bytes of 1024 expected: ...".
      if (contentLength > 0)
      {
        tmg.setLength(0);
        tmg.append("Exception after reading ");
        tmg.append(bBuf.toArray(null).length);
        tmg.append(" bytes of ");
        tmg.append(contentLength);
        tmg.append(" expected: ");
        tmg.append(e.toString());
        
        throw new IOException(tmg.toString());
      }
    }
  
    bytes = null;
  
    if (bBuf.size() > 0)
    {
      bytes = bBuf.toArray(bytes);
    }
  
    if (bytes != null)
    {
      // The body is decoded as UTF-8 and placed after the collected headers.
      hdrs.append(new String(bytes, "UTF-8"));
    }
  
    // Put status line, headers and body all together now.
    tmg.setLength(0);
    // The version token is dropped, so the result begins with the code and message, e.g. "200 OK",
    // followed by the headers.
    tmg.append(statusCodeStr).append(" ").append(statusMsg).append("\r\n").append(hdrs);
  
    return tmg.toString();
  }
  
  
  /**
   * Reads one byte at a time. buffer is cleared on each call and holds only the current line,
   * while sBuffer keeps every byte read so far across calls, for use in the error message. A '\r'
   * anywhere is skipped and '\n' ends the line; the line bytes are turned into text with the
   * default charset.
   */
  private String readLine(InputStream in, ByteArrayList buffer, StringBuffer sBuffer)
  throws java.io.IOException
  {
    StringBuffer tmg = new StringBuffer(512);
    buffer.clear();
    int r;

    while (true)
    {
      r = in.read();

      if (r == -1)
      {
        //cannot fail.
        int end = sBuffer.length();
        // Shows at most the last 25 characters: with 100 characters read, start is 75.
        int start = end < 25? 0 : end - 25;

        tmg.setLength(0);
        tmg.append("premature end of HTTP response, ending with \"...");
        tmg.append(sBuffer.substring(start, end));
        tmg.append("\"");

        throw new IOException(tmg.toString());
      }

      if (sBuffer != null)
      {
        sBuffer.append((char) r);
      }

      if (r == '\r')
      {
        continue;
      }
      else if (r == '\n')
      {
        return new String(buffer.getArray(), 0, buffer.size());
      }
      else
      {
        buffer.add((byte) r);
      }
    }
  }
  
  
  private void loadForSSL()
  throws Exception
  {
    // load trusted certificates - PKCS#7 format.  
    System.out.println("loading p7b file... " + mCert);
    // Each file stream is closed in its finally block, even when parsing the file fails.
    FileInputStream certIn = new FileInputStream(mCert);
    try
    {
      mTcs = TrustedCertsFactory.createTrustedCerts(
          certIn, "PKCS7");
    }
    finally
    {
      certIn.close();
    }

    System.out.println("loading p12 file... " + mKey);
    FileInputStream keyIn = new FileInputStream(mKey);
    try
    {
      mID = IdentityFactory.createIdentity(
                                      keyIn, "PKCS12", mPwd.toCharArray());
    }
    finally
    {
      keyIn.close();
    }
  }
  
  
  private boolean usage()
  {
    System.out.println("HttpSender {http|https} host port uri p12filePath p12-password p7b");
    System.out.println("e.g.");
    System.out.println("HttpSender https some-host 8080 /EZComm?operationID=BC/Notify&fromTp=ACME&toTp=me c:/temp/bcpartner1_key.p12 Password1 c:/temp/bcpartner2_cert.p7b");
    System.out.println("");
    System.out.println("");
    System.out.println("");
    
  
    return false;
  }
  
  
  private boolean parseArgs(String[] args)
  {
    // The order is scheme, host, port, uri, p12 path, p12 password, p7b path, so the
    // trusted-certificate file is the last argument.
    if (args.length != 7)
    {
      return usage();
    }
    
    mPfx = args[0];
    mHost = args[1];
    // A non-numeric port throws NumberFormatException, which propagates through start to main,
    // where its stack trace is printed.
    mPort = Integer.parseInt(args[2]);
    mUri = args[3];
    
    mKey = args[4];
    mPwd = args[5];
    mCert = args[6];
    
    return true;
  }
  
}

package com.tibco.ax.fw.runtime.transport.ftp;

import com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant;
import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.common.IFtpsTransport;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.runtime.socks.Authentication;
import com.tibco.ax.fw.runtime.socks.Socks4Proxy;
import com.tibco.ax.fw.runtime.socks.Socks5Proxy;
import com.tibco.ax.fw.runtime.socks.SocksException;
import com.tibco.ax.fw.runtime.socks.SocksServerSocket;
import com.tibco.ax.fw.runtime.socks.SocksSocket;
import com.tibco.ax.fw.runtime.socks.UserPasswordAuthentication;
import com.tibco.ax.fw.runtime.util.transport.JsseSessionCache;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceStream;
import com.tibco.security.AXSecurityException;
import com.tibco.security.TrustedCerts;
import com.tibco.security.ssl.SSLClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

class FTPDirectOrProxySession extends FTPBaseSession
{
	ServerSocket mServSock;
	
	// The data socket is for all data transfers. That is the LIST, STOR, etc...
	Socket        mDataSocket;
	
	PrintWriter   mPrintOut;
	
	IProxyInfo mProxyInfo;
	
	// Unencrypted passive data socket, kept until the SSL handshake on it is started
	Socket   mClearSocket; 
	
	/**
	 * Connect to the specified server and port and set up streams.
	 * Note: This can throw, so make sure all resources get deallocated.
	 */
	FTPDirectOrProxySession(String host, int port, BCTrace trace)
		throws IOException
	{
		this(host, port, trace, 0);
	}

	FTPDirectOrProxySession(String host, int port, BCTrace trace, int timeOut)
	  throws IOException
	{
		this(host, port, trace, timeOut, null);
	}

	FTPDirectOrProxySession(String host, int port, BCTrace trace, int timeOut, IProxyInfo proxy)
	  throws IOException
	{
		mHost = host;
		mPort = port;
		mTrace = trace;
		prefix = "[" +this.hashCode()+"]";
		
		print("Opening session to host " + host + ", port "
				+ port + " with control timeout " +  timeOut + " seconds.");
		
		mProxyInfo = proxy;
		mCtrl     = createSocket(host, port, timeOut);	// This may throw IOException if the host name is incorrect or a connection cannot be made.
		mCtrlTimeout = timeOut;
		mOut      = mCtrl.getOutputStream();
		mPrintOut = new PrintWriter (new BufferedOutputStream (mOut), true);
		mIn       = new BufferedInputStream (mCtrl.getInputStream());
		
		print("Connection opened to host " + host + ", port " + port );
		
	}
		
	// Create control connection for secure FTP
	FTPDirectOrProxySession(String host, int port, BCTrace trace,
			boolean bSecure, ICertificateCredential sslcert,TrustedCerts trustedCAs) throws Exception
	{
		this(host, port, trace,bSecure,sslcert, trustedCAs,0);
	}
	
	FTPDirectOrProxySession(String host, int port, BCTrace trace,
			boolean bSecure, ICertificateCredential sslcert,TrustedCerts trustedCAs, int timeOut)   throws Exception 
	{
		this(host, port, trace,bSecure,sslcert, trustedCAs, timeOut, null);
	}
	
	FTPDirectOrProxySession(String host, int port, BCTrace trace,
			boolean bSecure, ICertificateCredential sslcert,TrustedCerts trustedCAs, int timeOut, IProxyInfo proxy) 
	   throws Exception
	{
		mHost = host;
		mPort = port;
		mTrace = trace;
		mProxyInfo = proxy;
		prefix = "[" +this.hashCode()+"]";
		
		if (!bSecure) {
			throw new Exception(
					"Secure FTP Connection cannot be opened for this constructor");
		}
		mUseSSL = bSecure;

		if (sslcert == null)
			throw new Exception(
					"SSL Cert is Empty. Cannot do secure FTP Connection");

		
		print("Opening session to host " + host + ", port "
				+ port + " with control timeout " +  timeOut + " seconds.");
			
		mCtrl = createSocket(host, port, timeOut);	
		mOut = mCtrl.getOutputStream();
		mCtrlTimeout = timeOut;
		mPrintOut = new PrintWriter(new BufferedOutputStream(mOut), true);
		mIn = new BufferedInputStream(mCtrl.getInputStream());

				
		print("Connection opened to host " + host + ", port " + port );	
		
		mSSLCert = sslcert;
		mTrustedCAs = trustedCAs;
		// read the server greeting
		readReply(new FTPCommand("init",null,null));
		
	}
	
	@Override
	public void startSSLControlConnection(IFtpsTransport ftps) throws Exception 
	{
		try {
			mFtps = ftps;
	
			print("Opening secure control session to host "
						+ mCtrl.getInetAddress().getHostName() + ", port "
						+ mCtrl.getPort() + " with control timeout " + mCtrlTimeout + " seconds.");
		
			Socket encr = startSSLConnection(mCtrl);
			mCtrl = encr;
			if (mCtrlTimeout != 0) {
				mCtrl.setSoTimeout(mCtrlTimeout * 1000);
			}
			mOut = mCtrl.getOutputStream();
			mPrintOut = new PrintWriter(new BufferedOutputStream(mOut), true);
			mIn = new BufferedInputStream(mCtrl.getInputStream());
	
			print("Secure control session opened.");
		}
		catch (Exception e)
		{
			String det =
				verifier == null ? null : ((FtpsCertificateVerifier)verifier).getDetails();
			if (det != null)
				throw new AXSecurityException(det);
			throw e;
		}
	}
	
	private static boolean sslDebug = false;

	private static JsseSessionCache sessionCache = new JsseSessionCache();

	private IFtpsTransport mFtps = null ;
	
	static {
		sslDebug = Boolean.getBoolean("bc.ssldebug");
	}
	
	private Socket startSSLConnection(Socket clearSocket) throws Exception
	{
		BCTraceStream stream = null; 
		if(isTracing()){
			print("Starting the connection with host "
					+ clearSocket.getInetAddress().getHostName() + ", port "
					+ clearSocket.getPort());
			stream = new BCTraceStream(mTrace);
		}

		// Any stream can be used to create the SSLSocket.
		// We are using the same stream for debug and also for verifier's trace
		// stream.
		BCTraceStream traceStream = null;
		if ((mTrace != null) && sslDebug) {
			traceStream = new BCTraceStream(mTrace);
		}

		// set SSL engine and trace
		FtpsCertificateVerifier dVerifier =  
			new FtpsCertificateVerifier(stream, mTrustedCAs);

		String hostName = null;
		if (mSSLCert == null) {
			if ("high".equalsIgnoreCase(findSecurityLevel()))
			{
				throw new Exception(
						"Error: Partner server certificate must be specified.");
			}
		} else {
			FtpsLeafVerifier hostVerifier = new FtpsLeafVerifier();
			dVerifier.setHostNameVerifier(hostVerifier, mSSLCert.getCert(),
						hostName);
		}
		verifier = dVerifier;
		
		Socket socket;
		SSLClient client = null;

		try {
			
			JsseSessionCache.CacheWrapper cw = new JsseSessionCache.CacheWrapper(
					mPrivateKey,
					mSSLCert, 
					mTrustedCAs,
					"high".equalsIgnoreCase(findSecurityLevel()) ,
						BCHttpsCiphersConstant.NONE);
			client = sessionCache.getSSLClient(cw,
					new URL("http://" + mHost + ":" + mPort + "/"), mTrace);

			socket = client.createSocket(clearSocket);

			if (traceStream != null) {
				String msg = "Created SSL socket: " + socket.getClass().getName();
				traceStream.println(msg);
				print(msg);
			}
			// Every secure mode negotiates TLS 1.0 to 1.2 (the mode only names the AUTH command);
			// SSL 3.0 is broken and not enabled.
			if (socket instanceof SSLSocket) {
				List<String> prots = new Vector<String>();
				prots.add("TLSv1");
				prots.add("TLSv1.1");
				prots.add("TLSv1.2");
				((SSLSocket) socket).setEnabledProtocols(prots
						.toArray(new String[0]));
			}
			else
			{
				// protocol versions: 769 = TLS 1.0, 771 = TLS 1.2
				client.setAllowedProtocolVersions(769, 771);
			}
			
			client.doHandshake(socket, false);
		} catch (Exception e) {
			println("Exception thrown: " + e.getMessage());
			throw e;
		}

		return socket;		
	}
	
	public void disconnect()
	{
		try {
			if (mDataSocket != null) {
				try {
					mDataSocket.close();
				} catch (Exception e) {
				}
				mDataSocket = null;
				print("FTP data connection closed");
			}

			// Closed in its own try block so that a failure here does not stop the disconnect
			if (mClearSocket != null) {
				try {
					mClearSocket.close();
				} catch (Exception e) {
				}
				mClearSocket = null;
				print("FTP Clear data connection closed");
			}
			
			if (mPrintOut != null) {
				try {
					mPrintOut.close();
				} catch (Exception e) {
				}
				mPrintOut = null;
			}
			
			if (mServSock != null) {
				try {
					mServSock.close();
					
				} catch (Exception e) {
				}
				mServSock = null;
			}

		} catch (Exception e){
			if (isTracing()) {
				printlnError("Exception thrown: " + e.getMessage());
			}
		}

		
		super.disconnect();
	}

	public void readData(FTPCommand command) throws Exception {
		
		mData = null;
		// get data socket, if necessary (PASV)
		if (null == mDataSocket) {
			if (mIsPassive) {
				if (!bDelayFTPSClientPassiveDataConn) {
					return;
				} else { // Start the SSL Socket
					if (mClearSocket == null) {
						return;
					} else {
						mDataSocket = startSSLConnection(mClearSocket);
					}
				}
			} else if (null == mDataSocket) {
				if (mUseSSL) {
					Socket clrSocket = mServSock.accept();
					
					// carry the server socket timeout over to the accepted socket
					if (mServSock.getSoTimeout() > 0)
					{
						clrSocket.setSoTimeout(mServSock.getSoTimeout());
					}
					try {
						mDataSocket = startSSLConnection(clrSocket);
					} catch (Exception e) {
						clrSocket.close();
						throw e;
					}
				} else {
					mDataSocket = mServSock.accept();
					
					// carry the server socket timeout over to the accepted socket
					if (mServSock.getSoTimeout() > 0)
					{
						mDataSocket.setSoTimeout(mServSock.getSoTimeout());
					}
				}
			}
			
		}

		// Input started from Data socket. 
		InputStream in = null;
		// SSL input streams are read unbuffered
		if (mUseSSL) {
			in = mDataSocket.getInputStream();
		} else {
			in = new BufferedInputStream(mDataSocket.getInputStream());
		}
		
		if (mAscii) { //  ASCII mode 
			
			if (mUseSSL) {
				if (command.mOper.startsWith("NLST")
						|| command.mOper.startsWith("LIST")) {
					readDataAsString(in);
				} else if (command.mOper.startsWith("RETR")) {
					if (command.mFileDir == null && command.mFileName == null) {
						readDataAsString(in);
					} else {
						readDataToFile(in, command);
					}
				} else {
					readDataAsString(in);
				}
				
			} else { // for NON - SSL
				if (command.mOper.startsWith("NLST")
						|| command.mOper.startsWith("LIST")) {

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int c;
					while (-1 != (c = in.read())) {
						baos.write(c);
					}
					this.mData = new String(baos.toByteArray());

				} else if (command.mOper.startsWith("RETR")) {
					if (command.mFileDir == null && command.mFileName == null) {
						readDataAsString(in);
					} else {
						readDataToFile(in, command);
					}
				} else {
					readDataAsString(in);
				}

			}

		} else { //  Binary mode 
			
			if (mUseSSL) {
				if (command.mOper.startsWith("NLST")
						|| command.mOper.startsWith("LIST")) {
					readDataAsBytes(in);
				} else if (command.mOper.startsWith("RETR")) {
					if (command.mFileDir == null && command.mFileName == null) {
						readDataAsBytes(in);
					} else {
						readDataToFile(in, command);
					}
				} else {
					readDataAsBytes(in);
				}

			} else {
				if (command.mOper.startsWith("NLST")
						|| command.mOper.startsWith("LIST")) {
					readDataByChar(in);
				} else if (command.mOper.startsWith("RETR")) {
					if (command.mFileDir == null && command.mFileName == null) {
						readDataByChar(in);
					} else {
						readDataToFile(in, command);
					}
				} else {
					readDataByChar(in);
				}
			}
		}
		
	}
	
	private  void readDataAsString(InputStream in) throws Exception {
	
		int available = in.available();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (available > 0) {
			byte[] byteBuf = new byte[available];
			int r=-1;
			
			// An EOFException at the end of the stream is treated as the end
			// of the data; whatever was read so far is kept.
			try {
				while ((r = in.read(byteBuf, 0, available)) != -1) {
					out.write(byteBuf, 0, r);				
				}
			} catch (EOFException eof) {
			}
			
			byte[] byteArray = out.toByteArray();
			StringBuffer buf = new StringBuffer(byteArray.length);
			buf.append(new String(byteArray));
			this.mData = buf.toString();
		} else {

			// read byte by byte until the end of the stream
			int c;
			try {
				while (-1 != (c = in.read())) {
					out.write((char) c);
				}
			} catch (EOFException eof) {				
			}
			
			byte[] byteArray = out.toByteArray();
			StringBuffer buf = new StringBuffer(byteArray.length);
			buf.append(new String(byteArray));
			this.mData = buf.toString();
		}
		
		out.close();
	}
	
	
	private  void readDataAsBytes(InputStream in) throws Exception {
		
			int available = in.available();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (available > 0) {
				byte[] byteBuf = new byte[available];
				int r=-1;
				
				// An EOFException at the end of the stream is treated as the end
				// of the data; whatever was read so far is kept.
				try {
					while ((r = in.read(byteBuf, 0, available)) != -1) {
						out.write(byteBuf, 0, r);				
					}
				} catch (EOFException eof) {
				}
				
				this.mData = out.toByteArray();
				
			} else {

				// read byte by byte until the end of the stream
				int c;
				try {
					while (-1 != (c = in.read())) {
						out.write((char) c);
					}
				} catch (EOFException eof) {				
				}
				
				this.mData = out.toByteArray();
			}
			
			out.close();
		

	}
	
	private  void readDataByChar(InputStream in) throws Exception {
	
		ByteArrayOutputStream out = new ByteArrayOutputStream();	
		// read byte by byte until the end of the stream
		int c;
		try {
			while (-1 != (c = in.read())) {

				out.write((char) c);
			}
		} catch (EOFException eof) {		
		}
				
		this.mData = out.toByteArray();
		out.close();
		
		
	}
	
	private  void readDataToFile(InputStream in, FTPCommand c) throws Exception {

		FileOutputStream fos = new FileOutputStream(c.mFileDir
				+ File.separator + c.mFileName);
		try {

		int available = -1;
		if (mUseSSL) {
			available = in.available();
		}
		
		int bytes_read = available;
		if (available > 1024 * 2) {
			bytes_read = 1024 * 2;
		} else if (available <= 0) { // nothing reported as available
			bytes_read = 1024 * 2;
		}

		byte[] byteBuf = new byte[bytes_read];

		int r = -1;

		if (mUseSSL) {
			if (available > 0) {
				try {
					while ((r = in.read(byteBuf)) != -1) {
						fos.write(byteBuf, 0, r);
					}
				} catch (EOFException eof) {
					
				}
			} else {
				try {

					while ((r = in.read()) != -1) {
						fos.write((char) r);
					}
				} catch (EOFException eof) {
					
				}
			}
		} else {
			while ((r = in.read(byteBuf)) != -1) {
				fos.write(byteBuf, 0, r);
			}
		}

		this.mData = fos;
		} finally {
			fos.close();
		}
		
	}
	public void writeData() throws Exception 
	{
		if (null == mDataSocket || null == mData) {
			// nothing to send when no data was supplied
			if (null == mData)
				return;
			else {
				if (null == mDataSocket) {
					if (mIsPassive) {
						if (!bDelayFTPSClientPassiveDataConn) {
							return;
						} else { // Start the SSL Socket
							if (mClearSocket == null) {
								return;
							} else {
								mDataSocket = startSSLConnection(mClearSocket);
							}
						}
					} else if (null == mDataSocket) {
						if (mUseSSL) {
							Socket clrSocket = mServSock.accept();
							// carry the server socket timeout over to the accepted socket
							if (mServSock.getSoTimeout() > 0) {
								clrSocket.setSoTimeout(mServSock.getSoTimeout());
							}
							try {
								mDataSocket = startSSLConnection(clrSocket);
							} catch (Exception e) {
								clrSocket.close();
								throw e;
							}
						} else {
							mDataSocket = mServSock.accept();
							// carry the server socket timeout over to the accepted socket
							if (mServSock.getSoTimeout() > 0) {
								mDataSocket.setSoTimeout(mServSock.getSoTimeout());
							}
						}
					}
				}
			}
		}

		OutputStream out = mDataSocket.getOutputStream();
		
		if(mData instanceof byte[])
		{
			byte []data = (byte[])mData;
			out.write(data);
			out.flush();			
		}
		else if(mData instanceof String)
		{
			byte []data = ((String)mData).getBytes();
			out.write(data);
			out.flush();						
		}
		else if(mData instanceof InputStream)
		{
			InputStream is = (InputStream)mData;
			byte []data = new byte[1024*2];
			int rr = -1;
			while((rr = is.read(data)) != -1)
			{
				out.write(data, 0, rr);
			}
			out.flush();
			is.close();
			is = null;
		}
	}
	// return the reply code generated as a result of the read
	// Timeout in the context of control connection is maintained in the underlying socket
	// of BaseFTPSession. 

	private class CtlEx extends Exception {}

	
	public int readReply(FTPCommand command) throws Exception {
		StringBuffer buf    = new StringBuffer();
		StringBuffer msgBuf = new StringBuffer();
		int m;           // the character read

		String s    = null;
		int    reply = 200;  // assume one will be read
		Socket  oldSocket = null;
		
		if (mCtrlTimeout != 0) {
			mCtrl.setSoTimeout((mCtrlTimeout * 1000));
		}
				
		try {
			InputStream in = mIn;
			for (;;) {
				buf.setLength(0);
							
				// skip any leading CR or LF
				// read until CR or LF
				while (-1 != (m = in.read())) {
					if (13 != m && 10 != m) {
						break;
					}
				}
				
				while (-1 != m) {
					buf.append((char)m);
					if (13 == (m = in.read()) || 10 == m) {
						break;
					}
				}
				
				s = new String(buf);
				if (isTracing()) {
					println("      " + s);
				}
				try {
					reply = Integer.parseInt(s.substring(0, 3));
					if (4 < s.length()) {
						if (0 < msgBuf.length()) {
							msgBuf.append('\n');
						}
						msgBuf.append(s.substring(4));
					}
				} catch (NumberFormatException e) {
					if (m == -1) {
						throw new CtlEx();  
					}
					// not a 3 digit number at start of line...part of multi-line
					reply = -1; // a middle line...continue reading
					if (0 < msgBuf.length()) {
						msgBuf.append('\n');
					}
					msgBuf.append(s);
					continue;
				} 
				
				catch (StringIndexOutOfBoundsException e) {
					if (m == -1) {
						throw new CtlEx();
					}
					// something strange...continue reading
					if (0 < msgBuf.length()) {
						msgBuf.append('\n');
					}
					msgBuf.append(s);
					continue;
				}


				if (3 < s.length() && '-' == s.charAt(3)) {
					if (isTracing()) {
						this.print("Waiting for more reply");
					}
					continue;
				}
				
				// break out if reply !150 or 125
				if (150 != reply && 125 != reply) {
					// check for 227 (PASV)
					if (227 == reply && mIsPassive) {
						// Previous Data Socket could be NULL, if this is the first connection.
						if (mDataSocket != null)
							oldSocket = mDataSocket;
						// If previous Socket is not null and its port is same as the current port
						// then don't change the socket
						if (mDataSocket != null && mDataSocket.getPort() == parsePasvPort(s))
							break;
						
						if (mUseSSL) {
							Socket clrSocket = parsePasvReply(s);
							if (!bDelayFTPSClientPassiveDataConn) {
								try {
									mDataSocket = startSSLConnection(clrSocket);
								} catch (Exception e) {
									clrSocket.close();
									throw e;
								}
							} else {
								 mClearSocket = clrSocket;
								 mDataSocket = null;
							}
						} else {
							mDataSocket = parsePasvReply(s);
						}
						
						// Make an attempt to close the previous socket, if any
						if (oldSocket != null)
						{
							oldSocket.close();
							oldSocket = null;
						}
					}
					break;
				}
				// LIST/NLST/RETR:  start reading data session
				if (mWriteMode) {
					writeData();
				} else {
					readData(command);
				}
				
				// close the data socket if reply read above
				// socket should only ever be null if its a delayed PASV connection
				if (null != mDataSocket) {
					mDataSocket.close();
					mDataSocket = null;
					print("FTP data connection closed");
				}
			
			}
		} catch (InterruptedIOException ioe) {
			reply = 421;				
			String msg = "Service timed out after expiry of controlConnectionTimeout.";
			msgBuf.append(msg);
			if (isTracing()) {
				printlnError(" Exception thrown because of Control Connection timed out: "
								+ ioe.getMessage());
				printlnError("Setting a reply of " + reply + ": " + msg);
			}
		} catch (CtlEx ce) {			
			reply = 421;				
			String msg = "Control connection closed prematurely.";
			msgBuf.append(msg);
			if (isTracing()) {
				printlnError(msg);
				printlnError("Setting a reply of " + reply + ": " + msg);
			}
		} 
		
		mRetCode = reply;
		mRetMsg  = new String(msgBuf);

		if (isTracing()) {
			this.print("    reply: " + reply + ": " + mRetMsg);
		}
		
		return reply;
	} 

	// Executes the command and reads the server reply
	synchronized public FTPReply executeCmd(FTPCommand c) throws Exception {
		
		boolean pwdCmd = false;
		
		if ("PASS".equalsIgnoreCase(c.mOper)){
			pwdCmd = true;
		}
				
		if ("TYPE".equalsIgnoreCase(c.mOper)) {
			if ((null != c.mArg) && (0 < c.mArg.length())) {

				// set binary vs ascii
				//
				if(c.mArg == null)
				{
					c.mArg = "A";
				}
				
				char ch = c.mArg.charAt(0);
				mAscii = !(('I' == ch) || ('i' == ch) || ('L' == ch)
						|| ('l' == ch) || ('e' == ch) || ('E' == ch));
				// get and put use this when other ops change type
				mAsciiGet = mAscii;
			}
		} else if ("RETR".equalsIgnoreCase(c.mOper)) {
			// indicate that we are getting FROM the server
			//
			mWriteMode = false;
			mAscii = mAsciiGet;
		} else if ("LIST".equalsIgnoreCase(c.mOper) || "NLST".equalsIgnoreCase(c.mOper)) {
			// indicate that we are getting FROM the server
			//
			mWriteMode = false;
		} else if ("STOR".equalsIgnoreCase(c.mOper) ||
				   "STOU".equalsIgnoreCase(c.mOper) ||
				   "APPE".equalsIgnoreCase(c.mOper)) {
			// indicate that we are writing TO the server
			//
			mWriteMode = true;
		}
		// No trailing space is added for commands without an argument (e.g. NOOP).
		if (null != c.mArg && c.mArg.length()!=0)
			c.mOper = c.mOper+" "+ c.mArg + "\r\n";
		else
			c.mOper = c.mOper+"\r\n";

		if (isTracing()) {			
			if(pwdCmd){
				this.print("  sending password\n");
			} else {
				this.print("  sending Operation: " + c.mOper);
			}
		}
		mPrintOut.print(c.mOper);
		mPrintOut.flush();
		readReply(c);
		
		return getLastReply();
	}

	/*
	 * The current reply
	 */
	public FTPReply getLastReply() {
		FTPReplyImpl rep = new FTPReplyImpl();
		rep.mRetCode = mRetCode;
		rep.mRetMsg  = mRetMsg;
		return rep;
	}

	final protected String parseType(String type) {
		// preserve types starting with "^"
		if (type != null && type.startsWith("^")) {
			return type;
		}
		// binary maps into type I (image)
		if (null != type &&
			"binary".equalsIgnoreCase(type)) {
			return "I";
		}
		// everything else goes into 'A' (ascii)
		return "A";
	}
	

	
	protected int parsePasvPort(String s) {
		//		 227 Entering Passive Mode (203,0,113,10,160,60)");
		
		// get at the start of host
		//
		int start   = s.indexOf('(') + 1;
		int pos     = start;
		for (int i = 0; i < 4; i++) {
			pos = s.indexOf(',', pos + 1);
		}
		
		// get at the start of port
		//
		int port = 0;
		try {
			start = pos + 1;
			pos   = s.indexOf(',', start);
			port  = Integer.parseInt(s.substring(start, pos));

			// get port
			//
			start   = pos + 1;
			pos     = s.indexOf(')', start);
			port    = (port << 8);
			port   |= Integer.parseInt (s.substring (start,pos));
		} catch (Exception e) {
			if (isTracing()) {
				printlnError("Exception thrown: " + e.getMessage());
			}
		}
		return port;
	}
	
	protected Socket parsePasvReply(String s) throws IOException {
		
//		 227 Entering Passive Mode (203,0,113,10,160,60)");
		
		// get at the start of host
		//
		int start   = s.indexOf('(') + 1;
		int pos     = start;
		for (int i = 0; i < 4; i++) {
			pos = s.indexOf(',', pos + 1);
		}
		
		// get host address
		//
		String host = s.substring(start, pos).replace(',', '.');
		
		// get port
		//
		int port    = parsePasvPort(s);
		if (isTracing()) {
			this.print("*** " + host + ":" + port);
		}

		return createSocket (host, port, mDataTimeout);

	}

	// Create active socket and send PORT command


	protected void getActiveDataSocket() throws Exception {
		// Get this computers IP Address into an array
		//
		int port_numbers [] = new int [6];
		String local_address = mCtrl.getLocalAddress().getHostAddress();

		StringTokenizer st = new StringTokenizer(local_address, ".");

		for (int i=0; i<4; i++)
			port_numbers [i] = Integer.parseInt(st.nextToken());

		// Try to create a server socket listening on any available port
		//
		if (mServSock != null) {
			try {
				mServSock.close();
			} catch (Exception e) {
			}
			mServSock = null;
		}
		try {
			mServSock = createActiveSocket(mDataTimeout);
		} catch (Exception e) {
			// unable to create this back connection...tell user
			// error has occurred
			//
			throw new RuntimeException ("Failed to create active socket: " + e.getMessage());
		}
		
		// Find out the ephemeral port this server socket is connected to
		//
		int local_port = mServSock.getLocalPort();

		// Calculate the corresponding port_string
		//
		port_numbers [4] = (local_port & 0xff00) >> 8;
		port_numbers [5] = (local_port & 0xff);

		String port_command = "";

		for (int i=0; i<port_numbers.length; i++)   {
			port_command = port_command.concat(String.valueOf(port_numbers[i]));
			if (i < port_numbers.length-1) {
				port_command = port_command.concat(",");
			}
		}

		// send port command to FTP server
		//
		try {			
			FTPCommand c = new FTPCommand("PORT", null, port_command);			
			executeCmd(c);
		} catch (Exception e) {
			throw new RuntimeException ("Failed to send PORT command: " + e.getMessage());
		}
	}

	
	protected Socket createSocket(String host, int port, int timeout) throws UnknownHostException, SocksException, IOException {
		// Converting timeout to millis
		timeout = Math.max(0, timeout) * 1000; // lowest accepted time is 0. 
		
		if (Thread.currentThread().isInterrupted()) {
			throw new IOException("Interrupted");
		}
				
		if(mProxyInfo == null){
			Socket s = new Socket(host,port);
			s.setSoTimeout(timeout);				
			return s;
		}
		
		Socket soc = null;		
		if (BCProxyType.SOCKS5 == mProxyInfo.getProxyFlavor()) {
			Socks5Proxy p = new Socks5Proxy(mProxyInfo.getHost(), mProxyInfo.getPortAsInt());				
			Authentication auth = new UserPasswordAuthentication(mProxyInfo.getUsername(),
					mProxyInfo.getPasswordAsString());
			p.setAuthenticationMethod(2, auth);				
			p.resolveAddrLocally(false);		
			p.setTimeout(timeout);
			
			soc = new SocksSocket(p, host, port);
	
		} else if (BCProxyType.SOCKS4 == mProxyInfo.getProxyFlavor()) {
			Socks4Proxy p = new Socks4Proxy(mProxyInfo.getHost(), mProxyInfo.getPortAsInt(), mProxyInfo.getUsername());
			p.setTimeout(timeout);
				
			soc = new SocksSocket(p, host, port);
		}
				
		if (BCProxyType.HTTP == mProxyInfo.getProxyFlavor()) {
			throw new IOException("FTP connections can only use direct, SOCKS or FTP Gateway services. Found: " 
						+ mProxyInfo.getProxyFlavor().toString());
		}
		if (BCProxyType.FTP == mProxyInfo.getProxyFlavor()) {
		
			if (mCtrl == null) {
				soc = new Socket (mProxyInfo.getHost(), mProxyInfo.getPortAsInt());
			} else {
				soc = new Socket (host, port);
			}
			soc.setSoTimeout(timeout);	
		}
	
		return soc;

	}
	
	
	protected ServerSocket createActiveSocket(int timeout) throws Exception {

		ServerSocket soc  = null;
		
		// Converting timeout to millis
		timeout = Math.max(0, timeout) * 1000; // lowest accepted time is 0.			

		if (Thread.currentThread().isInterrupted()) {
			throw new IOException("Interrupted");
		}
			
		if (mProxyInfo == null) {
			soc = new ServerSocket(0);	// choose any available port
			soc.setSoTimeout(timeout);
		} else if (BCProxyType.SOCKS5 == mProxyInfo.getProxyFlavor()) {
			Socks5Proxy p = new Socks5Proxy(mProxyInfo.getHost(), mProxyInfo.getPortAsInt());
			Authentication auth = new UserPasswordAuthentication(mProxyInfo.getUsername(),
					mProxyInfo.getPasswordAsString());
			p.setAuthenticationMethod(2, auth);				
			p.setTimeout(timeout);

			p.resolveAddrLocally(false);		
			String exp = mCtrl.getInetAddress().getCanonicalHostName();
			int port = mCtrl.getLocalPort();								

			soc = new SocksServerSocket(p, exp, port);
			if (mTrace.isDebug()) {
				String phost = ((SocksServerSocket)soc).getHost();
				int pp = ((SocksServerSocket)soc).getLocalPort();
				this.print("Active socket open through SOCKS5 proxy at: " + phost + ":" + pp);
			}
		} else if (BCProxyType.SOCKS4 == mProxyInfo.getProxyFlavor() || 
				BCProxyType.HTTP == mProxyInfo.getProxyFlavor()){ 

			throw new IOException("Active FTP connections can only use direct, SOCKS5 or FTP Gateway services. Found: " 
						+ mProxyInfo.getProxyFlavor().toString());			
		} else if (BCProxyType.FTP == mProxyInfo.getProxyFlavor()) {
			soc = new ServerSocket(0);	// choose any available port
			soc.setSoTimeout(timeout);
		}
		return soc;
	}

}

/*
 * Carries FTP file transfers through an HTTP proxy. Each command becomes one HTTP/1.0 GET
 * (download) or PUT (upload), sent over a plain socket to the proxy. executeCmd reopens the
 * connection on every call and writes the request. readReply then parses the status line and
 * headers into the shared return code and message fields. For downloads readReply calls readData,
 * which drains the rest of the stream into a local file, a String or a byte array in mData.
 * Uploads take their body from mData, which must be set before executeCmd is called.
 */
package com.tibco.ax.fw.runtime.transport.ftp;

import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.common.IFtpsTransport;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.CompressionUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.StringTokenizer;

class FTPHttpProxySession extends FTPBaseSession
{
	DataOutputStream mDos;
	BufferedReader mBr;
	boolean connected = false;
	IProxyInfo mProxy;
	private static final String PLUS_SIGN_IN_HEX = URLEncoder.encode("+");		
	
	/**
	 * Encode the parameters URLEncoding: '+' becomes its hex escape, spaces become '+'.
	 */
	public static final String encode(String s)
	{
		int i;
		// Only strings holding '+' are rebuilt, and no other characters are escaped. For example,
		// "a+b c" becomes "a%2Bb c" here and "a%2Bb+c" after the space step.
		if((i = s.indexOf('+')) >= 0)
		{
		    int j = 0;
		    StringBuffer ts = new StringBuffer(512);
		    // Each pass copies the text between the previous plus and the next one, then the
		    // escape. j then moves past the consumed plus.
		    for(; i >= 0; i = s.indexOf('+', j))
		    {
		        ts.append(s.substring(j, i));
		        ts.append(PLUS_SIGN_IN_HEX);
		        j = i + 1;
		    }

		    ts.append(s.substring(j));
		    s = ts.toString();
		}
		s = s.replace(' ', '+');
		return s;
	}
	
	/**
	 * Only this constructor records the proxy settings, so isHttpProxy is false for sessions built
	 * from a bare host and port.
	 */
	FTPHttpProxySession(IProxyInfo pi, BCTrace trace, int timeOut) throws IOException
	{
		this(pi.getHost(), pi.getPortAsInt(), trace, timeOut);
		mProxy = pi;
	}
	
	FTPHttpProxySession(String host, int port, BCTrace trace, int timeOut) throws IOException
	{
		mHost = host;
		mPort = port;
		mUseProxy = true;
		mTrace = trace;
		mCtrlTimeout = timeOut;
		prefix = "["+hashCode()+"]";
	}

	FTPHttpProxySession(String host, int port, BCTrace trace) throws IOException
	{
		// A zero timeout leaves the socket's read timeout unset in connect.
		this(host, port, trace, 0);
	}
	
	void connect() throws Exception
	{
		// An open session is closed first, so every call starts on a fresh socket.
		if ( mCtrl != null && connected)
			disconnect();
		// A pending interrupt stops the session before any socket is opened.
		if (Thread.currentThread().isInterrupted())
			throw new IOException("Interrupted");
		print("Opening session to host " + mHost + ", port " + mPort + " with control timeout " + mCtrlTimeout + " seconds.");
		mCtrl = new Socket(mHost, mPort);
		// The timeout is in seconds; for example, 30 gives a 30000 ms read timeout.
		if (mCtrlTimeout != 0)
			mCtrl.setSoTimeout(mCtrlTimeout * 1000);
		mOut = mCtrl.getOutputStream();
		mIn = mCtrl.getInputStream();
		// The reader and data stream wrap the same socket streams as mIn and mOut; readReply reads
		// mIn directly, not mBr.
		mBr = new BufferedReader(new InputStreamReader(mIn));
		mDos = new DataOutputStream(mCtrl.getOutputStream()	);
		print("Connection opened to host " + mHost + ", port " + mPort);
		connected = true;
	}
	
	public void disconnect()
	{	
		super.disconnect();
		connected = false;
	}
	
	public synchronized FTPReply executeCmd(FTPCommand c) throws Exception
	{
		boolean err = false;
		
		// connect replaces any earlier socket, so each command is a separate HTTP exchange.
		connect();
		// The transfer type defaults to ASCII; any type other than "A" is handled as binary in
		// readData.
		if(mType == null)
			mType = "A";
		
		if("A".equals(mType))
		{
        	mAscii = true;
		}
		else
		{
			mAscii = false;
		}
		
		String expandedArg = c.mArg;
		
		if("RETR".equals(c.mOper))
		{
			// mWriteMode tells readReply whether the body after the headers is reply text (upload)
			// or file data (download).
			mWriteMode = false;
			// The whole request, headers included, passes through formatFtpUrl. mProxyAuth is
			// inserted verbatim after the request line, so it must be empty or end in CRLF.
			String requestStatement = "GET "+formatFtpUrl(encode(c.mUrlHead + expandedArg)+";type="+mType+" HTTP/1.0\r\n"+ c.mProxyAuth+"Accept: */*\r\n"+"Pragma: no-cache\r\n"+"Proxy-Connection: Keep-Alive\r\n"+"\r\n");
			mDos.writeBytes(requestStatement);
           	mDos.flush();
			readReply(c);
		}
		else if("STOR".equals(c.mOper))
		{
			mWriteMode = true;
			Object contentToUpload = null;
			
			// Text is sent as bytes only for type A or I. Byte arrays and streams are used as they
			// are, and any other value sends no body.
			if(("A".equals(mType) || "I".equals(mType)) && (mData instanceof String))
			{
				contentToUpload = ((String)mData).getBytes();
			}
			else if(mData instanceof byte[])
			{
				contentToUpload = (byte[])mData;
			}
			else if(mData instanceof InputStream)
			{
				contentToUpload = mData;
			}

			// Content-Length stays 0 when there is nothing to upload.
			int len = 0;
			if (contentToUpload!=null) 
			{
			    if (contentToUpload instanceof byte[]) 
				{
				    len = ((byte[])contentToUpload).length;
			    } 
				else 
				{
			    	// For a stream, the length comes from CompressionUtil.available and is sent
			    	// before the stream is copied.
			    	len = CompressionUtil.available((InputStream)contentToUpload);
			    }
			}

			String requestStatement = "PUT "+formatFtpUrl(encode(c.mUrlHead + expandedArg)+";type="+mType+" HTTP/1.0\r\n"+ c.mProxyAuth+"Accept: */*\r\n"+"Pragma: no-cache\r\n"+"Content-Type: application/x-www-form-urlencoded\r\n"+"Content-Length: "+ len+"\r\n\r\n");
	    	// A failed header write is logged when error tracing is on, then rethrown.
	    	try
	    	{
           		mDos.writeBytes(requestStatement);
           		mDos.flush();
        		   	print("request sent");
	    	}
	    	catch(Exception ex) 
	    	{
	    		if (isTracing() && mTrace.isError())
	    		{
	    		    mTrace.error (ex);
	    		    printlnError("Exception in writing the Request: " + ex.getMessage());
	    		}
	    		throw ex;
	    	}
			// The body is copied in 1024-byte chunks after the headers. A byte array is wrapped in
			// a stream so both cases share one loop, which stops at the first read returning 0 or
			// less.
			if(contentToUpload!=null) 
			{
			    InputStream fis = null;
			    byte[] buffer = new byte[1024];
			    int count = -1;
			    if (contentToUpload instanceof byte[]) 
				{
					fis =new ByteArrayInputStream((byte[])contentToUpload);
			    } 
				else if (contentToUpload instanceof InputStream) 
				{
					fis = (InputStream)contentToUpload;
			    }

			    while ((count = fis.read(buffer)) > 0) 
				{
					mDos.write(buffer,0,count);
			    }
			    mDos.flush();
			    fis.close();
			}
			readReply(c);
		}
		else
		{
			// Other operations close the connection before failing, so no socket is left open.
			disconnect();
			print("Command "+ c.mOper + " is not supported for FTP over Proxy");
			throw new Exception("Only GET and PUT commands are supported for FTP over Proxy. Command" +c.mOper +" is not supported");
		}

		if(mRetCode == 407)
		{

		}
		
		return getLastReply();
				
	}
	
	public FTPReply getLastReply() 
	{
		// A fresh reply is built on each call, holding only the code and message; the file name
		// and list fields stay null.
		FTPReplyImpl rep = new FTPReplyImpl();
		rep.mRetCode = mRetCode;
		rep.mRetMsg  = mRetMsg;
		return rep;
	}

	protected void getActiveDataSocket() throws Exception
	{
	}
	
	public int readReply(FTPCommand command) throws Exception
	{
		StringBuffer hdrBuf = new StringBuffer();
		StringBuffer msgBuf = new StringBuffer();

		InputStream in = mIn;
		String s = null;

		s = readLine(in);
		if (null == s)
			throw new Exception("No Response from Proxy Server");
		// The status line is split on dash, space and newline, and the first token is skipped. For
		// "HTTP/1.0 200 OK" the code is 200.
		StringTokenizer st = new StringTokenizer(s, "- \n");
		st.nextToken();
		String rc = st.nextToken();

		try
		{
			// A non-numeric code is logged and rethrown as an IOException.
			mRetCode = Integer.parseInt(rc);
		}
		catch (java.lang.NumberFormatException ex)
		{
			printlnError("Number Format Exception: " + ex.getMessage());
			throw new IOException(ex.getMessage());
		}

		if (0 < msgBuf.length())
			msgBuf.append('\n');
		else
			msgBuf.append(s+"\n");
		
		// Header lines are added to the message until the blank line that ends them.
		while ((s = readLine(in)) != null)
		{
			if("".equals(s))
				break;
			msgBuf.append(s+"\n");
		}
		// Uploads and statuses of 400 and up append the remaining body to the message. Successful
		// downloads leave the body for readData to store as data.
		if(mWriteMode || mRetCode >= 400)
		{
			while ((s = readLine(in)) != null)
				msgBuf.append(s+"\n");
		}
		else
		{
 			readData(command);
		}
		
		mRetMsg = new String(msgBuf);
		
		return mRetCode;
	}
	
	/**
	 * Line-break characters are dropped, and reading stops at the second one. So "OK\r\n" returns
	 * "OK", and a lone "\r\n" returns the empty string that ends the headers. Text does not reset
	 * the count, so "A\nB\r\n" returns "AB".
	 */
	protected String readLine(InputStream in) throws IOException
	{
		StringBuffer buf = new StringBuffer();
		buf.setLength(0);

		int c;
		int cnt = 0;
		while (-1 != (c = in.read()))
		{
			if ('\r' == c || '\n' == c)
			{
				if (++cnt > 1)
					break;
				continue;
			}

			buf.append((char)c);
		}

		// Reaching the end of the stream returns null even when characters were read; readReply
		// treats this as the end of the reply.
		if (-1 == c)
			return null;

		return buf.toString();
	}

	public void writeData() throws IOException
	{
	}
	
	public void readData(FTPCommand command) throws IOException
	{
		// mData is cleared first, so it stays null when there is no control socket.
		mData = null;
		if (null == mCtrl)
			return;
		if(mAscii)
		{
			// Output goes to a file at mFileDir, separator and mFileName. The exception is an HTTP
			// proxy with an empty file name (a directory), whose data is kept in memory.
			if((command.mFileDir != null || command.mFileName != null) && !(isHttpProxy() && isDir(command)))
			{
				int c;
				int count = 0;
				FileOutputStream out = new FileOutputStream(command.mFileDir+File.separator+command.mFileName);
				try
				{
					while (-1 != (c = mIn.read()))
					{
						out.write(c);
						count++;
					}
				}
				finally
				{
					out.close();
				}
				mData = (Object)out;
			}
			else
			{
				int c;
				StringBuffer buf = new StringBuffer();
				// Each byte becomes one char with no charset decoding, so the text matches the
				// bytes read as Latin-1.
				while (-1 != (c = mIn.read()))
					buf.append((char)c);
				mData = new String(buf);
			}
		}
		else
		{
			if((command.mFileDir != null || command.mFileName != null) && !(isHttpProxy() && isDir(command)))
			{
				FileOutputStream out = new FileOutputStream(command.mFileDir+File.separator+command.mFileName);
				int c;
				int count = 0;
				try
				{
					while (-1 != (c = mIn.read()))
					{
						out.write(c);
						count++;
					}
					mData = (Object)out;
					out.flush();
				}
				finally
				{
					out.close();
				}
			}
			else
			{
				int c;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				while (-1 != (c = mIn.read()))
					out.write((char)c);
				// Binary data is kept as the raw bytes read.
				mData = (Object)out.toByteArray();
			}
		}
	}

	public void startSSLControlConnection(IFtpsTransport ftps) throws Exception{}
	
	private boolean isHttpProxy() 
	{
        // This is false for sessions built without IProxyInfo, since mProxy is then null.
        return (mProxy != null && mProxy.getProxyFlavor() == BCProxyType.HTTP);
    }

	private boolean isDir(FTPCommand cmd) 
	{
        // An empty file name marks a directory; a null name does not.
        return "".equals(cmd.mFileName);
    }
}

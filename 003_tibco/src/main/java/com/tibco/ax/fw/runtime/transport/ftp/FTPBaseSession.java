package com.tibco.ax.fw.runtime.transport.ftp;

import com.tibco.ax.fw.cfg.common.IFtpsTransport;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.security.TrustedCerts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

/**
 * State and helpers shared by the FTP sessions: the control connection, the data of the current
 * transfer (mData) and the reply of the last command.
 */
abstract class FTPBaseSession
{
	String mHost;
	int    mPort;
	BCTrace mTrace;
	String prefix = "";

	// control connection
	Socket       mCtrl;
	int          mCtrlTimeout;
	// data connection timeout in seconds, for the sockets of each transfer
	int          mDataTimeout;
	OutputStream mOut;
	InputStream  mIn;

	boolean mUseSSL   = false;
	boolean mUseProxy = false;
	ICertificateCredential mSSLCert;
	TrustedCerts mTrustedCAs;
	IPrivateKeyCredential mPrivateKey;
	Object verifier;

	// with FTPS the passive data connection is opened in clear and secured when the transfer starts
	boolean bDelayFTPSClientPassiveDataConn = false;

	boolean mIsPassive = true;
	boolean mAscii     = false;
	boolean mAsciiGet  = false;
	boolean mWriteMode = false;
	String  mType;

	// data of the transfer: String or byte[] read from a listing or get, the stream a get was
	// written to, or what a put sends (byte[], String or InputStream)
	Object mData;

	// local names of the files of a multiple get
	Vector mGetFileNames;

	int    mRetCode;
	String mRetMsg;

	public abstract int readReply(FTPCommand command) throws Exception;

	public abstract FTPReply executeCmd(FTPCommand c) throws Exception;

	public abstract FTPReply getLastReply();

	protected abstract void getActiveDataSocket() throws Exception;

	public abstract void startSSLControlConnection(IFtpsTransport ftps) throws Exception;

	/**
	 * "Proxy-Authorization" header line for basic authentication, or "" without a user.
	 */
	static String calcProxyAuth(String user, String password)
	{
		if (user == null || user.length() == 0)
			return "";
		String cred = user + ":" + (password == null ? "" : password);
		return "Proxy-Authorization: Basic "
				+ java.util.Base64.getEncoder().encodeToString(cred.getBytes()) + "\r\n";
	}

	public void disconnect()
	{
		try {
			if (mIn != null)
				mIn.close();
		} catch (Exception e) {
		}
		mIn = null;
		try {
			if (mOut != null)
				mOut.close();
		} catch (Exception e) {
		}
		mOut = null;
		try {
			if (mCtrl != null) {
				mCtrl.close();
				print("Connection closed to host " + mHost + ", port " + mPort);
			}
		} catch (Exception e) {
		}
		mCtrl = null;
	}

	/**
	 * Drops the data of the last transfer.
	 */
	public void reset()
	{
		if (mData instanceof InputStream) {
			try {
				((InputStream)mData).close();
			} catch (IOException e) {
			}
		}
		mData = null;
	}

	public void setControlConnectionTimeout(int seconds)
	{
		mCtrlTimeout = seconds;
		try {
			if (mCtrl != null)
				mCtrl.setSoTimeout(Math.max(0, seconds) * 1000);
		} catch (SocketException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setDataConnectionTimeout(int seconds)
	{
		mDataTimeout = seconds;
	}

	public void setFTPSDelayPassiveDataConnection(boolean delay)
	{
		bDelayFTPSClientPassiveDataConn = delay;
	}

	/**
	 * The next put sends the content of the local file.
	 */
	public void readFromDisk(String fileName) throws Exception
	{
		reset();
		mData = new FileInputStream(fileName);
	}

	/**
	 * The next put sends the given byte[], String or InputStream.
	 */
	public void readFromObject(Object data)
	{
		mData = data;
	}

	/**
	 * Writes what the last get kept in memory to dir/fileName. Data that a get already wrote to a
	 * file (a closed stream) is not written again.
	 */
	public void writeToDisk(String dir, String fileName) throws Exception
	{
		byte[] bytes;
		if (mData instanceof byte[])
			bytes = (byte[])mData;
		else if (mData instanceof String)
			bytes = ((String)mData).getBytes();
		else
			return;
		File f = dir == null ? new File(fileName) : new File(dir, fileName);
		FileOutputStream fos = new FileOutputStream(f);
		try {
			fos.write(bytes);
		} finally {
			fos.close();
		}
	}

	/**
	 * The ftp URL of an HTTP proxy request, as sent in the request line.
	 */
	protected String formatFtpUrl(String url)
	{
		return url;
	}

	/**
	 * "high" when the server's security level is high; null when the runtime is not started.
	 */
	protected String findSecurityLevel()
	{
		try {
			if (RuntimeBootstrap.sIsInitialized())
				return RuntimeBootstrap.sGetInstance().getConfigHandle().getSystemStore()
						.getServerInfo().getBcProperties().getSecurityLevel();
		} catch (Exception e) {
			printlnError("Cannot read the security level: " + e.getMessage());
		}
		return null;
	}

	protected boolean isTracing()
	{
		return mTrace != null;
	}

	protected void print(String msg)
	{
		if (isTracing())
			mTrace.debug(prefix + " " + msg);
	}

	protected void println(String msg)
	{
		print(msg);
	}

	protected void printlnError(String msg)
	{
		if (isTracing())
			mTrace.error(prefix + " " + msg);
	}
}

package com.tibco.ax.fw.runtime.transport.ftp;

/**
 * One FTP command as the sessions send it: operation, argument, and for RETR the local file it is
 * written to; the URL head and proxy authorization are used through an HTTP proxy only.
 */
class FTPCommand
{
	// operation, e.g. "RETR"; executeCmd turns it into the line that is sent
	String mOper;

	// representation type given with the command, e.g. "A"
	String mType;

	// argument
	String mArg;

	// "MGET" or "MDEL" when the command is part of a multiple get or delete
	String mMultiOp;

	// local file name and directory where RETR writes the data; null keeps it in memory
	String mFileName;

	String mFileDir;

	// ftp URL head for the proxy request
	String mUrlHead;

	// Proxy-Authorization header line, empty when no proxy user is set
	String mProxyAuth = "";

	FTPCommand(String oper, String type, String arg)
	{
		mOper = oper;
		mType = type;
		mArg = arg;
	}

	FTPCommand(String oper, String type, String arg, String mode)
	{
		this(oper, type, arg);
		mMultiOp = mode;
	}

	FTPCommand(String oper, String type, String arg, String mode, String fileName, String fileDir)
	{
		this(oper, type, arg, mode);
		mFileName = fileName;
		mFileDir = fileDir;
	}

	FTPCommand(String oper, String type, String arg, String mode, String fileName, String fileDir,
			String urlHead, String proxyAuth)
	{
		this(oper, type, arg, mode, fileName, fileDir);
		mUrlHead = urlHead;
		if (proxyAuth != null)
			mProxyAuth = proxyAuth;
	}
}

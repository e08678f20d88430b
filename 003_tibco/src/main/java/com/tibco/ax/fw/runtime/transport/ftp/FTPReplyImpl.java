/*
 * Holds the outcome of one FTP command in package-private fields that session code fills in
 * directly, with getters for callers. toString prints the code and message, and adds the file name
 * and remote listing only when they are set.
 */
package com.tibco.ax.fw.runtime.transport.ftp;

import java.util.Vector;

class FTPReplyImpl implements FTPReply
{
	int mRetCode;
	String mRetMsg;
	String mLocalDir;
	Vector mRemoteList;
	String mFileName;
	String mFilePath;
	String mOpID;
	
	public int getReturnCode()
	{
		return mRetCode;
	}

	public String getReturnMsg()
	{
		return mRetMsg;
	}
	
	public Vector getRemoteFileList()
	{
		return mRemoteList;
	}

	public String getFileName()
	{
		return mFileName;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\n{\n  retCode = "+mRetCode+"\r\n");
		sb.append("  retMsg = "+mRetMsg+"\r\n");
		
		if(mFileName!=null)
		{
			sb.append("  fileName = "+mFileName+"\r\n");
		}
		if(mRemoteList!=null)
		{
			sb.append("  remoteFileList= \r\n");
			// Each list entry is cast to String, so the listing must hold only strings.
			for(int i = 0; i<mRemoteList.size(); i++)
			{
				sb.append((String)mRemoteList.get(i) + "\r\n");
			}
		}
		sb.append("}");
		return sb.toString();
	}
	
	public void setOperationID(String opID)
	{
		mOpID = opID;
	}
	
	public String getOperationID()
	{
		return mOpID;
	}
	
	public String getFullFilePath() 
	{
		return mFilePath;
	}
}

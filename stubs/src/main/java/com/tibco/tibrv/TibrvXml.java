// Stand-in for the maker's bus library class TibrvXml: an XML document carried as bytes in a message field.
package com.tibco.tibrv;

public class TibrvXml
{
	private byte[] mBytes;

	public TibrvXml( byte[] bytes )
	{
		mBytes = bytes;
	}

	public byte[] getBytes()
	{
		return mBytes;
	}

	public String toString()
	{
		return mBytes == null ? "" : new String( mBytes, TibrvMsg.sCharset );
	}
}

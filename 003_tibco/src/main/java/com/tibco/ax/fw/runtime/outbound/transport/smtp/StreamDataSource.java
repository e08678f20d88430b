/*
 * Exposes a single input stream as a read-only DataSource for JavaMail content. The stream is
 * wrapped once in a 5120-byte BufferedInputStream, and every call returns that same wrapper, so
 * its data can be read only once.
 */
package com.tibco.ax.fw.runtime.outbound.transport.smtp;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class StreamDataSource implements DataSource
{

	private BufferedInputStream mIs;
	private String mContentType;
	private String mName;

	StreamDataSource(InputStream is, String contentType, String name)
	{
		BufferedInputStream bis = new BufferedInputStream(is, 5120);
		mIs = bis;
		mContentType = contentType;
		mName = name;
	}

	public String getContentType()
	{
		return mContentType;
	}

	public InputStream getInputStream()
	{
		return mIs;
	}

	public String getName()
	{
		return mName;
	}

	public OutputStream getOutputStream()
	{
		return null;
	}
}

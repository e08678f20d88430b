/*
 * Stores an uploaded file either as on-board bytes under "content" or as a reference to a URL
 * whose bytes are fetched on every read. The URL is spread across four properties and joined back
 * together on read. setContent and resolveAndStore make the item a non-reference, and
 * setReference(true) discards the stored bytes. Before a save, a hash is recorded from the bytes,
 * or from the item's last-modified time for a reference. A clone gets a new anonymous alias and a
 * fresh GUID. XML export writes the GUID, URL, name, reference flag and, when the content can be
 * read, the compressed content.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MUtil;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.UUIDHexGenerator;
import com.tibco.ax.fw.xml5.URLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.w3c.dom.Element;

public class OmUploadedFile extends OmContextItem implements IUploadedFile
{
	public final static String MONIKER = "UploadedFile";
	public final static String ISREF   = "isReference";
	protected final static String HASH = "hash";
	protected final static String URL1 = "url1";
	protected final static String URL2 = "url2";
	protected final static String URL3 = "url3";
	protected final static String URL4 = "url4";
	protected final static String CONTENT = "content";	/* on-board storage */

	public static String getGlobalMoniker()
	{
		return MONIKER;
	}

	public OmUploadedFile()
	{
		super(getGlobalMoniker());
	}

	public OmUploadedFile(OmStoreItem p, String alias)
	{
		super(p, getGlobalMoniker(), alias);
		// A new item gets a GUID and starts as a non-reference.
		onCreate(); 
	}

	@Override
	protected String getMoniker()
	{ 
		return MONIKER; 
	}

	@Override
	public String getSystemID()
	{
		// A reference returns the URL unchanged. Otherwise, the text after the last '/' or '\' is
		// appended to the repository path, so "C:\in\a.xml" becomes the repository path plus
		// "/a.xml". A null URL is concatenated as "null".
		String url = getUrl();

		if (!isReference()) {
			if (url != null) {
				int pos = Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\'));
				if (pos >= 0) url = url.substring(pos+1);
			}
			url = getRepositoryPath() + "/" + url;
		}

		return url;
	}
	
	/* url */
	@Override
	public String getUrl()
	{
		String[] s = new String[4];
		s[0] = getValueAsString(URL1);
		s[1] = getValueAsString(URL2);
		s[2] = getValueAsString(URL3);
		s[3] = getValueAsString(URL4);
		// The parts are joined with no separator, and null slots count as empty, so an item with
		// no URL returns "".
		return StringUtils.join(s);
	}
	@Override
	public void setUrl(String url)
	{
		// All four slots are cleared first so that a shorter URL leaves nothing behind from a
		// longer one. Pieces beyond the fourth slot are not stored.
		String[] tkns = StringUtil.split(url, 255);

		for (int i=0; i < URLS.length; i++)
			setValue(URLS[i], null);
		
		for (int i=0; i < tkns.length && i < URLS.length; i++)
			setValue(URLS[i], tkns[i]);
	}

	/* isReference: support for uploaded file */

	@Override
	public boolean isReference()
	{
		return getValueAsBoolean(ISREF);
	}
	@Override
	public void setReference(boolean b)
	{
		setValue(ISREF, new Boolean(b));
		// Switching to a reference discards any on-board bytes.
		if (b) setValue(CONTENT, null);
	}
	
	/* guid */
	public String getGUID()
	{
		return getValueAsString("guid");
	}
	public void setGUID(String id)
	{
		setValue("guid", id);
	}

	/* methods */
	
	/**
	 *  Downloads the content from the url and stores it as 'content',
	 *  turning the item into a non-reference uploaded file.
	 */
	@Override
	public void resolveAndStore()
	{
		setReference(false);
		// The old bytes are cleared before the download. If resolveURL throws, the item is left as
		// a non-reference with no content.
		setContent((byte[])null); /* remove extra garbage */
		setContent(resolveURL());
	}

	@Override
	public void checkContent()
	{
		String url = getUrl();
		// For a reference, the URL stream is only opened to show it is reachable and is then
		// closed. Any failure becomes a BCObjectModelException that names the URL. A non-reference
		// must hold non-empty bytes.
		if (isReference())
		{
			InputStream stream = null;
			try
			{
				stream = URLHelper.getURLFromString(getUrl(),null).openStream();
			}
			catch (Exception e)
			{
				throw new BCObjectModelException("Invalid uploaded file reference content for URL="+url+": "+e.getMessage(), e);
			}
			finally
			{
				if (stream != null)
				{
					try
					{
						stream.close();
					}
					catch (Exception e) {}
				}
			}
		}
		else
		{
			byte[] bytes = getContent();
			if (bytes == null || bytes.length == 0) throw new BCObjectModelException("Invalid or empty uploaded file content: URL="+url);
		}		
	}
	
	/* content */
	@Override
	public byte[] getContent()
	{
		// For a reference, every call fetches the URL again.
		return isReference() ? resolveURL() : getValueAsBytes(CONTENT);
	}
	@Override
	public void setContent(byte[] content)
	{
		setReference(false);
		setValue(CONTENT, content);
	}

	@Override
	public InputStream getContentAsStream()
	{
		return CompressionUtil.getBytesAsStream(getContent());
	}
	
	public void setContent(InputStream s)
	{
		// An IOException from reading the stream is wrapped in a BCObjectModelException.
		try { setContent(CompressionUtil.getBytesFromStream(s)); }
		catch (IOException e) { throw new BCObjectModelException(e); }
	}

	private byte[] resolveURL()
	{
		try
		{
			URL url = URLHelper.getURLFromString(getUrl(),null);
			return CompressionUtil.getBytesFromStream(url.openStream());
		}
		catch (BCRuntimeException e) 
		{ 
			throw e; 
		}
		catch (Exception e) 
		{ 
			throw new BCObjectModelException(e); 
		}
	}

	private int genHash()
	{
		HashCodeBuilder hcb = new HashCodeBuilder(71,83);
		if (isReference())
		{
			// Because references hash the item timestamp, a change at the external URL does not
			// change the stored hash.
			hcb.append(super.getLastModified()); /* use item time stamp vs. external source */
		}
		else
		{
			hcb.append(getValueAsBytes(CONTENT));
		}
		return hcb.hashCode();
	}
	@Override
	public void preSave(SOStore s)
	{
		setValue(HASH, new Integer(genHash()));
	}

	@Override
	public void onCreate()
	{
		setValue("guid", UUIDHexGenerator.newUUID());
		setReference(false); /* default is not reference */
	}

	@Override
	public int getHash()
	{
		return getValueAsInt(HASH);
	}

	@Override
	protected void onCloneSetName(MDynaObj src)
	{
		// The clone gets a fresh anonymous alias rather than the source's name.
		setPropertyValue("nid", MUtil.anonAlias(getType()));
	}
	
	@Override
	protected void onCloneOneProp(String prop, Object value)
	{
		// The GUID is replaced so that a lookup by GUID never returns the clone in place of its
		// source.
		if ("guid".equals(prop))
			value = UUIDHexGenerator.newUUID();
		super.onCloneOneProp(prop, value);
	}

	@Override
	public Element exp(Element element, XDesc descr)
	throws B2BException
	{
		Element rootElem = getExportRoot(element, MONIKER);

		rootElem.setAttribute("_id", getGUID());
		rootElem.setAttribute("url", getUrl());
		rootElem.setAttribute("name", getName());

		byte[] content = null;

		try
		{
			// For a reference this fetches the URL. On failure the content attribute is left out
			// and the export still goes ahead.
			content = getContent();
		}
		catch (Exception e) {}

		if (content != null)
			rootElem.setAttribute("content", CompressionUtil.toCompressedBase64(content));

		boolean ref = isReference();
		rootElem.setAttribute("isReference", ref ? "true" : "false");
		// The item is also registered as an external file with the export target.
		descr.getTarget().addExternFile(this);

		if (element != null) element.appendChild(rootElem);
		return rootElem;
	}

	/**
	 * The slot order decides how getUrl joins the pieces and how setUrl fills them.
	 */
	private final static String[] URLS = {URL1, URL2, URL3, URL4};
	
}

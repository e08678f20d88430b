/*
 * Holds one referenced file from the references section. Its URL and a compressed flag come from
 * string elements, and the bytes element supplies Base64 text. When the object closes, resolve
 * decodes the text and, if the flag was set, gunzips it to get the content that the reader
 * attaches to uploaded files.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class V3IntfRef
  extends V3IntfCompBase
{
  private boolean mZipped;
  private String mUrl;
  private String mData;
  private byte[] mContent;
  
  public V3IntfRef(String name, XmlHandlerBase backToHandler)
  {
    super(backToHandler);
    setName(name);
  }
  
  public String getUrl()
  {
    return this.mUrl;
  }
  
  public byte[] getContent()
  {
    return this.mContent;
  }
  
  protected void startXmle(String ln, Map atts)
  {
    if ("string".equals(ln))
    {
      String _id = (String)atts.get("name");
      Object v = atts.get("value");
      if ("URL".equals(_id)) {
        this.mUrl = ((String)v);
      } else if ("compressed".equals(_id)) {
        this.mZipped = MiscUtil.isTrue(v);
      }
    }
  }
  
  protected void endXmle(String ln)
  {
    if ("bytes".equals(ln))
    {
      // Whitespace is removed because the encoded text may span several lines.
      this.mData = StringUtils.deleteWhitespace(getElementValueAndZero());
    }
    else if ("object".equals(ln))
    {
      // Decoding waits until the object ends, so the compressed flag is applied whether its string
      // element comes before or after the bytes.
      resolve();
      resetDocumentHandler();
    }
  }
  
  private void resolve()
  {
    byte[] b = Base64.decode(this.mData);
    // The encoded text is dropped once decoded, so only the content array stays in memory.
    this.mData = null;
    if (this.mZipped) {
      try
      {
        b = CompressionUtil.gunzip(b);
      }
      catch (IOException ioe)
      {
        // A decompression failure stops the import and names the file's URL.
        throw new BCImportExportException("Could not decompress referenced file " + this.mUrl, ioe);
      }
    }
    this.mContent = b;
  }
}

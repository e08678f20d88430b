/*
 * Declares a stored file item that holds a reference flag and URL alongside byte content. The
 * content can be read as an array or a stream, and the item exposes a hash and a system ID.
 */
package com.tibco.ax.fw.cfg.common;

import java.io.InputStream;

public interface IUploadedFile extends IContextItem {
	public int getHash();
	public String getSystemID();
    public boolean isReference();
    public void setReference(boolean value);
    public String getUrl();
    public void setUrl(String value);
    /**
     * resolveAndStore and checkContent take no arguments and return nothing, so they act on the
     * item's own URL and content.
     */
    public void resolveAndStore();
    public void checkContent();
    public byte[] getContent();
    public void setContent(byte[] content);
    public InputStream getContentAsStream();
}

package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.io.IOException;
import java.util.Map;

/**
 * Handles an uploaded file element. We attempt to realize (bind) such files
 * to a property or a credential collected earlier.
 * 
 */
public class V3UploadedFile extends V3HandlerBase {
	/**
	 * Initialize with the name, content, URL and compression flag.
	 * 
	 */
	public V3UploadedFile(XmlHandlerBase backToHandler, Map atts) {
		super(backToHandler);

		init(atts);
	}

	protected void startXmle(String ln, Map atts) {
	}

	protected void endXmle(String ln) {
		if ("UploadedFile".equals(ln))
			resetDocumentHandler();
	}

	/**
	 * Content is Base64 decoded and, when compressed is true, gunzipped. The same bytes then go to
	 * a property and to a credential registered under this name; either, both or neither may
	 * match.
	 */
	protected void init(Map atts) {
		byte[] bin = Base64.decode(get(atts, "content"));
		String url = get(atts, "URL");

		if (MiscUtil.isTrue(get(atts, "compressed"))) {
			try {
				bin = CompressionUtil.gunzip(bin);
			} catch (IOException e) {
				throw new BCImportExportException("Cannot gunzip content of uploaded file " + getName(atts), e);
			}
		}

		// binds to the uploaded file definition if this is a property
		storeFile(getName(atts), url, bin);

		// binds to the key if it is a credential or a private key.
		storeKey(getName(atts), url, bin);
	}

	/**
	 * Stores the content as a new uploaded file and sets it as the value of
	 * the collected property with the given alias, if any.
	 */
	protected void storeFile(String alias, String url, byte[] bin) {
		// This map holds the uploaded-file properties collected by maybeCopyProps, keyed by the
		// attribute value. Each match gets its own new catalog entry.
		Map m = getFiles();
		OmPropertyValue p = (OmPropertyValue) m.get(alias);
		if (p != null) {
			IRepository repo = p.getItem().getItemStore().getRepository();
			IUploadedFile u = repo.getCommonStore().getUploadedFileCatalog()
					.addUploadedFile();
			u.setContent(bin);
			u.setUrl(url);

			p.setValue(u);
		}
	}

	/**
	 * Stores the content into the collected credential with the given alias,
	 * if any.
	 */
	protected void storeKey(String alias, String url, byte[] bin) {
		// Only a credential collected earlier under this alias receives the content; any other
		// name is ignored.
		Map m = getCreds();
		ICredential c = (ICredential) m.get(alias);
		if (c != null) {
			c.setUrl(url);
			c.store(bin);
		}
	}
}// V3UploadedFile

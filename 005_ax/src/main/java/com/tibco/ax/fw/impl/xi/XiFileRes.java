/*
 * SAX sub-handler that adds one uploaded file to the common store's catalog for each UploadedFile
 * element. Parsing returns to the handler given to the constructor through resetDocumentHandler
 * when FileResources closes.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.ICommonStore;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.impl.om.OmUploadedFileCatalog;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

public class XiFileRes extends OmSaxHandler {
	private ICommonStore m_cstore;

	public XiFileRes(ICommonStore cs, XmlHandlerBase backToHandler, Map atts) {
		super(backToHandler, atts);
		m_cstore = cs;
	}

	protected void starte(String uri, String ln, String qn, Map atts)
			throws SAXException {
		if ("UploadedFile".equals(ln)) {
			ulf(atts);
		}
	}

	protected void ende(String uri, String ln, String qn, String data)
			throws SAXException {
		if ("FileResources".equals(ln)) {
			resetDocumentHandler();
		}
	}

	/**
	 * A file whose GUID (_id) is already in the catalog is left unchanged, so importing the same
	 * data twice adds nothing.
	 */
	private void ulf(Map atts) {
		// The match ignores case, so "TRUE" also counts; a missing attribute gives false.
		boolean ref = "true".equalsIgnoreCase((String) atts
				.get("isReference"));
		String con = (String) atts.get("Content");
		String url = (String) atts.get("url");
		String id = (String) atts.get("_id");

		OmUploadedFileCatalog cat = (OmUploadedFileCatalog) m_cstore
				.getUploadedFileCatalog();
		OmUploadedFile f = (OmUploadedFile) cat.getUploadedFileByGUID(id);
		if (f == null) {
			f = (OmUploadedFile) cat.addUploadedFile();
			f.setGUID(id);
			f.setUrl(url);
			// Blank or missing Content leaves the content unset; otherwise the text is decoded
			// from compressed Base64.
			if (StringUtils.isNotBlank(con)) {
				f.setContent(CompressionUtil.fromCompressedBase64(con));
			}
			f.setReference(ref);
		}
	}

	public String toXml() {
		return null;
	}

	public String toStore() {
		return null;
	}
}

/*
 * Catalog of uploaded-file items in the store, with lookups by name, oid, owner, GUID and stored
 * URL. Import walks the UploadedFile elements of a descriptor and matches each one to an item by
 * GUID. Items that are missing are created with their URL, name and, for non-references, their
 * decoded content, and every matched item then gets the imported reference flag.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.CompressionUtil;

import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OmUploadedFileCatalog extends OmItemCatalog implements IUploadedFileCatalog
{
	public final static String CID = "UploadedFileCatalog";
	public OmUploadedFileCatalog(SOStore store)
	{
		super(store, OmUploadedFile.getGlobalMoniker());
	}

	@Override
	public IUploadedFile addUploadedFile()
	{return (OmUploadedFile)addItem("Unnamed");}

	@Override
	public IUploadedFile addUploadedFile(String alias)
	{return (OmUploadedFile)addItem(alias);}

	@Override
	public IUploadedFile getUploadedFileByName(String alias)
	{return ((IUploadedFile)getItemByName(alias));}

	@Override
	public IUploadedFile getUploadedFileByOid(String oid)
	{return ((IUploadedFile)getItemByOid(oid));}

	@Override
	public Map<String,IUploadedFile> getUploadedFilesByOwner(String ownerOid)
	{return (getItemsByOwner(ownerOid));}

	public IUploadedFile getUploadedFileByGUID(String guid)
	{return (IUploadedFile)getItemByXXX("guid", guid);}

	@Override
	public IUploadedFile getUploadedFileByURL(String url)
	{return (IUploadedFile)getItemByXXX("url1", url);}

	@Override
	public void removeUploadedFileByName(String alias)
	{
		if (alias != null) removeUploadedFile(getUploadedFileByName(alias));
	}
	
	@Override
	public void removeUploadedFile(IUploadedFile fp)
	{
		// Removal goes through lockForDelete, and a null argument is ignored.
		if (fp != null) lockForDelete(fp);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void imp(XMLStreamReader reader, IDesc descr)
	throws B2BException
	{
		// The first node of the descriptor list is taken as the root, and every UploadedFile
		// element beneath it is collected.
		NodeList files = ((Element)((NodeList)descr.getDescriptor()).item(0)).getElementsByTagName("UploadedFile");

		for(int x = 0; x < files.getLength(); x++)
		{
			Element file = (Element)files.item(x);
			String guid = file.getAttribute("_id");

			if (guid != null)
			{
				// An existing item keeps its URL, name and content, and only its reference flag is
				// updated below.
				OmUploadedFile ul = (OmUploadedFile)getUploadedFileByGUID(guid);

				boolean ref = "true".equalsIgnoreCase(file.getAttribute("isReference"));
				String con = file.getAttribute("content");
				String url = file.getAttribute("url");
				String name = file.getAttribute("name");
				

				if (ul == null)
				{
					ul = (OmUploadedFile)addUploadedFile();
					ul.setGUID(guid);
					ul.setUrl(url);
					if (name != null && name.length() > 0) ul.setName(name);
					// Content is decoded only for a non-reference. A name that is empty or missing
					// keeps the default alias.
					if (!ref) ul.setContent(CompressionUtil.fromCompressedBase64(con));
				}

				// This is applied to new and existing items alike. A value of true also drops any
				// on-board content.
				ul.setReference(ref);
			}
		}
	}

	@Override
	public Map getUploadedFiles()
	{
		// Callers get a read-only view of the catalog's items.
		return UnmodifiableMap.decorate(getAll());
	}
}

/*
 * Catalog of uploaded files built on IItemCatalog: files can be added with or without a name,
 * found by name, URL, object id or owner, removed by name or instance, or listed as a map.
 */
package com.tibco.ax.fw.cfg.common;

import java.util.Map;

public interface IUploadedFileCatalog extends IItemCatalog
{
	public IUploadedFile addUploadedFile();
	public IUploadedFile addUploadedFile(String name);
	public IUploadedFile getUploadedFileByName(String name);
	public IUploadedFile getUploadedFileByURL(String url);
	public IUploadedFile getUploadedFileByOid(String oid);
	public Map<String, IUploadedFile> getUploadedFilesByOwner(String ownerOid);
	public void removeUploadedFileByName(String name);
	public void removeUploadedFile(IUploadedFile m_uploadedFile);
	public Map getUploadedFiles();
}

/*
 * Declares a catalog of IUploadedFile items. Items are added with or without an id, found by name
 * or oid, grouped by owner oid into a typed map, removed by name or by instance, and listed as a
 * raw Map.
 */
package com.tibco.ax.fw.cfg.common;

import java.util.Map;

public interface IUploadedFileCatalog extends IItemCatalog {
	public IUploadedFile addUploadedFile();

	public IUploadedFile addUploadedFile(String id);
	
	public IUploadedFile getUploadedFileByName(String name);
	
	public IUploadedFile getUploadedFileByOid(String oid); 

	public Map<String, IUploadedFile> getUploadedFilesByOwner(String ownerOid);
	
	public void removeUploadedFileByName(String name);
	
	public void removeUploadedFile(IUploadedFile c);
	
	public Map getUploadedFiles();
}

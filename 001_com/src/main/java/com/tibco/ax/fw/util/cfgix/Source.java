/*
 * Reads an extracted package directory for import. The constructor lists XML files at the top of
 * root, getNextSourceFile opens them one at a time as XML stream readers, and finish closes the
 * last one and deletes root. processRefs reads the directory named by cfg.getRefDir(), adds
 * uploaded files to the catalog and fills the map returned by getFilesNameMap. Files are deleted
 * as they are used up unless the system property bc.ix.pkg.prsv is true.
 */
package com.tibco.ax.fw.util.cfgix;

import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.impl.om.OmUploadedFileCatalog;
import com.tibco.ax.fw.impl.xi.ngix.IConstants;
import com.tibco.ax.fw.impl.xi.ngix.ProcTimer;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class Source implements IConfigIX, IConstants {
		
		private File root;
		private ConfigIX cfg;
		/**
		 * The order comes from File.listFiles, which guarantees no particular order.
		 */
		private Iterator<File> sourceFiles;
		/**
		 * Closed, with the file deleted, on the next getNextSourceFile call or in finish.
		 */
		private XMLStreamReader lastReader;
		private InputStream lastStream;
		private File lastFile;
		private int fileNum = 0;
		private HashMap<String, String> uploadedFileNames; 
		
		/**
		 * Read once at class load, so setting the property later has no effect.
		 */
		private static boolean preserve = false ;
		
		static {
			preserve = Boolean.getBoolean("bc.ix.pkg.prsv");
		}
		
		public Source(ConfigIX cfg, File root) throws B2BException {
			this(cfg, root, null);
		}
		
		/**
		 * When match is set, only a file with exactly that name is taken; otherwise the whole name
		 * must match ".*\.xml", so "a.xml.bak" and "A.XML" are excluded. A null from listFiles
		 * leaves fileNum at 0.
		 */
		public Source(ConfigIX cfg, File root, final String match) throws B2BException {
			if (root == null) {
				throw new B2BException("Invalid package component");
			}
			if (root != null && !root.exists() ) {
				throw new B2BException("Package extraction failed: " + root.getName());
			}
			this.cfg = cfg;
			this.root = root;
			File[] xmls = root.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if ( match != null ) {
						return match.equals(name);
					} else {
						return name.matches(".*\\.xml");
					}
				}
			}) ;
			List<File> srcs = new Vector<File>();
			if (xmls != null) {
				for (File f: xmls) {
					srcs.add(f);
				}
			}
			this.fileNum = srcs.size();
			this.sourceFiles = srcs.iterator();
			this.uploadedFileNames = new HashMap<String, String>();
		}
		
		public int getFileNum() {
			return this.fileNum;
		}
		
		public void processRefs() throws Exception {
			processRefs(null);
		}		
		public void processRefs(Logger.LogPane pane) throws Exception {
		    File refs = new File(root, cfg.getRefDir());
		    File[] xmls = refs.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.matches("files\\..+\\.xml");
				}		    	
		    });
		    OmUploadedFileCatalog cat = (OmUploadedFileCatalog) cfg.getServerInfo().getItemStore().
		    	getRepository().getCommonStore().getUploadedFileCatalog();
		    int xmlNum = 1;
		    if (xmls != null) {
				for (File f : xmls) {
					long imported = 0;
					ProcTimer timer = new ProcTimer();
					Logger.Line line = pane == null ? null : pane.getLine(xmlNum++);
					FileInputStream fis = new FileInputStream(f);
					XMLStreamReader reader = null;
					try {
					reader = cfg.getReader(fis);
					Element filesElem = com.tibco.ax.fw.impl.xi.ngix.Utils.getImportRoot(reader ,FILESROOTELEM);
					String id = filesElem.getAttribute("_id");
					
					// Without a grammar named by the root's _id, the refs file is closed in
					// finally but not deleted.
					if ( cfg.getServerInfo().getItemStore().getRepository().getOperationStore().getGrammarByName(id) != null ) {
						long total = Long.parseLong(filesElem.getAttribute(COMPONENT_TAG_TOTAL));
						Element fElem;
						while ( (fElem = com.tibco.ax.fw.impl.xi.ngix.Utils.getImportRoot(reader, FILEROOTELEM, true)) != null ) {
							String guid = fElem.getAttribute("_id");
							String oid = fElem.getAttribute("oid");
							
							if (guid == null) {
								return;
							}						
							String extern = MiscUtil.nullToBlank(fElem.getAttribute(IX_TAG_EXTERN));						
							OmUploadedFile uf;
							// A GUID already in the catalog is not imported again, and its content
							// file is only deleted.
							if ((uf = (OmUploadedFile)cat.getUploadedFileByGUID(guid)) == null)
							{
								uf = (OmUploadedFile)cat.addUploadedFile();
								uf.setUrl(fElem.getAttribute("url"));
								uf.setGUID(guid);
								uf.setReference(extern.length() == 0);
								if (!uf.isReference()) {
									File r = resolveExtern(f.getParentFile(), extern);
									uf.setContent(new FileInputStream(r));
									deleteFile(r);
								}
							} else {
								deleteFile(resolveExtern(f.getParentFile(), extern));
							}
							// Only for _id "SOAP": the File's oid maps to the catalog oid with its
							// 13-character "UploadedFile?" prefix dropped, so "UploadedFile?42"
							// gives "42".
							if ( StringUtils.isNotEmpty(oid) && StringUtils.isNotEmpty(uf.getOid()) && "SOAP".equals(id)) {
								this.uploadedFileNames.put(oid, uf.getOid().substring("UploadedFile?".length()));
							}
							imported++;
							if (line != null && timer.updateTimer(5)) {
								String msg = "-- " + id + " importing: files " + com.tibco.ax.fw.impl.xi.ngix.Utils.getPercent(imported, total) + ", nodes 0%";
								line.set(msg);
								TracerFactory.getTracer().info(msg);
							}
							// The repository is applied and flushed after every 1500 files, so
							// changes are written in batches.
							if ( imported % 1500 == 0 ) {
								cfg.getServerInfo().getItemStore().getRepository().apply();
								cfg.getServerInfo().getItemStore().getRepository().flush();
							}
						}
						if (line != null ) {
							line.set("-- " + id + " importing: files 100%, nodes 0%");
							// Naming the line after the _id lets it be found later through
							// LogPane.getNamedLine.
							line.setName(id);
						}
						try { reader.close(); } catch ( Exception e) {}
						try { fis.close(); } catch ( Exception e) {}
						try {
							deleteFile(f);
						} catch ( Exception e) {
						}
					}
					} finally {
						if (reader != null) {
							try { reader.close(); } catch ( Exception e) {}
						}
						try { fis.close(); } catch ( Exception e) {}
					}
				}
			}
			// File.delete does not remove a non-empty directory, so refs stays whenever any file
			// in it was left behind.
			deleteFile(refs);
					
		}
		
		/**
		 * Closing and deleting the previous file first makes any reader from an earlier call
		 * unusable. Server properties are read on every call: csx.import.win.ext.enc turns the
		 * Windows encoding on, which is cp1252 unless csx.import.win.ext.enc.val is non-empty.
		 */
		public XMLStreamReader getNextSourceFile() throws Exception {
			if ( lastReader != null ) {
				lastReader.close();
			}
			if ( lastStream != null ) {
				lastStream.close();
			}
			if (lastFile != null) {
				deleteFile(lastFile);
			}
			if ( sourceFiles.hasNext() ) {
				boolean useWindowsEnc = false;
				String winencoding = "cp1252";
				IServerProperties bcProperties = cfg.getServerInfo().getBcProperties();
				if (null != bcProperties){
									Object value = bcProperties.getPropertyValue("csx.import.win.ext.enc");
									String v=  null == value ? "false" : value.toString(); 
								        useWindowsEnc=	Boolean.parseBoolean(v);
									Object encvalue = bcProperties.getPropertyValue("csx.import.win.ext.enc.val");
									if (encvalue!=null && !encvalue.equals("")){
									winencoding = (String) encvalue;
									}
				}
				File f = sourceFiles.next();
				FileInputStream fis = new FileInputStream(f);
				XMLStreamReader reader = cfg.getReader(fis,useWindowsEnc,winencoding);
				this.lastReader = reader;
				this.lastStream = fis;
				this.lastFile = f;
				return reader;
			} else {
				return null;
			}
		}
		
		public void finish() throws Exception {
			if ( lastReader != null ) {
				lastReader.close();
			}
			if ( lastStream != null ) {
				lastStream.close();
			}
			if (lastFile != null) {
				deleteFile(lastFile);
			}
			if ( root != null ) {
				deleteFile(root);
			}
		}
		
		/**
		 * With dir /p/refs, "a/b" passes, while "../x" canonicalizes to /p/x and throws.
		 */
		private File resolveExtern(File dir, String name) throws B2BException {
			File r = new File(dir, name);
			try {
				String base = dir.getCanonicalPath();
				String path = r.getCanonicalPath();
				if (path.equals(base) || path.startsWith(base + File.separator)) {
					return r;
				}
			} catch (IOException e) {
				throw new B2BException("Invalid file reference: " + name);
			}
			throw new B2BException("Invalid file reference: " + name);
		}
		
		private void deleteFile(File f) {
			if ( f != null && !preserve ) {
				f.delete();
			}
		}

		public HashMap<String, String> getFilesNameMap() {
			return this.uploadedFileNames;
		}
	}

/*
 * Serves the XML files of an extracted package directory and imports its uploaded-file references.
 * The constructor fixes the list of root-level XML files; getNextSourceFile opens them one at a
 * time, closing and deleting the previous one, and finish releases the last one and deletes the
 * root. processRefs loads the refs directory into the uploaded-file catalog. Files are deleted
 * only when the bc.ix.pkg.prsv system property is not true.
 */
package com.tibco.ax.fw.util.cfgix;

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
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;

public class Source implements IConfigIX, IConstants {
	private File root;

	private ConfigIX cfg;

	private Iterator<File> sourceFiles;

	private XMLStreamReader lastReader;
	
	private InputStream lastStream;

	private File lastFile;

	private int fileNum = 0;

	private static boolean preserve = false;

	static {
		preserve = Boolean.getBoolean("bc.ix.pkg.prsv");
	}

	public Source(ConfigIX cfg, File root) throws B2BException {
		this(cfg, root, null);
	}

	public Source(ConfigIX cfg, File root, String match) throws B2BException {
		if (root == null)
			throw new B2BException("Invalid package component");

		if (root != null && !root.exists()) {
			throw new B2BException("Package extraction failed: " + root.getName());
		}

		this.cfg = cfg;
		this.root = root;

		// With a match, only that exact name is taken; otherwise any name ending in .xml is taken.
		File[] xmls = root.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (match != null)
					return match.equals(name);
				else
					return name.matches(".*\\.xml");
			}
		});
		
		List<File> srcs = new Vector<File>();

		if (xmls != null) {
			for (File f : xmls) {
				srcs.add(f);
			}
		}
		
		// The count is taken before iteration, so getFileNum stays the same as files are consumed.
		fileNum = srcs.size();
		sourceFiles = srcs.iterator();
	}

	public int getFileNum() {
		return fileNum;
	}

	public void processRefs() throws Exception {
		processRefs(null);
	}

	public void processRefs(Logger.LogPane pane) throws Exception {
		File refs = new File(root, cfg.getRefDir());

		File[] xmls = refs.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Takes names such as files.a.xml, with at least one character between the two
				// dots.
				return name.matches("files\\..+\\.xml");
			}
		});
		
		OmUploadedFileCatalog cat = (OmUploadedFileCatalog) cfg
				.getServerInfo().getItemStore().getRepository()
				.getCommonStore().getUploadedFileCatalog();
		int xmlNum = 1;

		if (xmls != null) {
			for (File f : xmls) {
				long imported = 0;
				ProcTimer timer = new ProcTimer();
				// Pane lines are taken from index 1 onward, one per reference file, so the pane
				// needs one more line than there are files or getLine throws.
				Logger.Line line = pane == null ? null : pane.getLine(xmlNum++);

				FileInputStream fis = new FileInputStream(f);
				XMLStreamReader reader = null;
				try {
				reader = cfg.getReader(fis);
				Element filesElem = com.tibco.ax.fw.impl.xi.ngix.Utils.getImportRoot(reader,
						FILESROOTELEM);
				String id = filesElem.getAttribute("_id");
				Object files = cfg.getServerInfo().getItemStore()
						.getRepository().getOperationStore().getGrammarByName(
								id);
				
				if (files == null) //--don't know how to import those files
					continue;
				
				// total is used only to turn the imported count into a progress percentage.
				long total = Long.parseLong(filesElem.getAttribute("total"));
				Element fElem = null;

				while ((fElem = com.tibco.ax.fw.impl.xi.ngix.Utils.getImportRoot(reader, FILEROOTELEM,
						true)) != null) {
					String guid = fElem.getAttribute("_id");

					if (guid == null)
						return;

					String extern = MiscUtil.nullToBlank(fElem.getAttribute(IX_TAG_EXTERN));
					OmUploadedFile uf = null;

					// A GUID already in the catalog keeps its entry and only the extracted content
					// file is deleted; a new GUID becomes a reference when extern is blank, or
					// otherwise takes its content from the extracted file, which is then deleted.
					if ((uf = (OmUploadedFile) cat
							.getUploadedFileByGUID(guid)) == null) {
						uf = (OmUploadedFile) cat.addUploadedFile();
						uf.setUrl(fElem.getAttribute("url"));
						uf.setGUID(guid);
						uf.setReference(extern.length() == 0 ? true : false);

						if (!uf.isReference()) {
							File r = resolveRef(f.getParentFile(), extern);
							uf.setContent(new FileInputStream(r));

							deleteFile(r);
						}
					} else {
						deleteFile(resolveRef(f.getParentFile(), extern));
					}

					imported++;

					// The progress text is rewritten and traced only when updateTimer(5) returns
					// true.
					if (line != null && timer.updateTimer(5)) {
						String msg = "-- " + id + " importing: files "
								+ com.tibco.ax.fw.impl.xi.ngix.Utils.getPercent(imported, total) + ", nodes 0%";
						line.set(msg);
						TracerFactory.getTracer().info(msg);
					}

					// Every 1500 files, at 1500, 3000 and so on, the repository changes are
					// applied and flushed.
					if (imported % 1500 == 0) {
						cfg.getServerInfo().getItemStore().getRepository()
								.apply();

						cfg.getServerInfo().getItemStore().getRepository()
								.flush();
					}
				}

				// Naming the line after the grammar id lets it be found later through
				// getNamedLine.
				if (line != null) {
					line.set("-- " + id + " importing: files 100%, nodes 0%");
					line.setName(id);
				}

				} finally {
				try {
					reader.close();
				} catch (Exception e) {
					;
				}

				try {
					fis.close();
				} catch (Exception e) {
					;
				}
				}

				try {
					deleteFile(f);
				} catch (Exception e) {
					;
				}
			}
		}

		deleteFile(refs);
	}

	/**
	 * The previous file is closed and deleted before the next one opens; null is returned once all
	 * files have been handed out.
	 */
	public XMLStreamReader getNextSourceFile() throws Exception {
		if (lastReader != null) {
			lastReader.close();
		}

		if (lastStream != null) {
			lastStream.close();
		}

		if (lastFile != null) {
			deleteFile(lastFile);
		}

		if (sourceFiles.hasNext()) {
			File f = (File) sourceFiles.next();
			
			FileInputStream fis = new FileInputStream(f);		
			XMLStreamReader reader = cfg.getReader(fis);
			
			lastReader = reader;
			lastStream = fis;
			lastFile = f;
			return lastReader;
		} else {
			return null;
		}
	}

	public void finish() throws Exception {
		if (lastReader != null) {
			lastReader.close();
		}

		if (lastStream != null) {
			lastStream.close();
		}

		if (lastFile != null) {
			deleteFile(lastFile);
		}

		if (root != null) {
			deleteFile(root);
		}
	}

	/**
	 * Both paths are made canonical, and the result must be dir itself or lie under it; with dir
	 * /t/refs, the name ../a resolves to /t/a and is rejected.
	 */
	private static File resolveRef(File dir, String name) throws IOException, B2BException {
		File base = dir.getCanonicalFile();
		File r = new File(dir, name).getCanonicalFile();
		String basePath = base.getPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

		if (!r.equals(base) && !r.getPath().startsWith(prefix))
			throw new B2BException("Invalid file reference: " + name);

		return r;
	}

	private void deleteFile(File f) {
		if (f != null && !preserve) {
			f.delete();
		}
	}
}

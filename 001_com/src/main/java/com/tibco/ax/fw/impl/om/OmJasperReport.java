/*
 * Stores a report item as named properties (isDefault, type, status), two byte blobs (aux1, aux2)
 * and a relation "f" to an uploaded file. exp writes these as XML attributes, decodes aux2 as a
 * serialized list of strings into a comma-joined "filters" attribute, then registers the linked
 * file in the descriptor and exports every file collected there under
 * PresavedResources/FileResources. imp reads the PresavedResources element and passes any
 * FileResources to the shared uploaded-file catalog. getFile only returns a file once onAddFile
 * has linked one.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.pprofiles.IJasperReport;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Item to hold Jasper Report.
 * 
 */
public class OmJasperReport extends OmContextItem implements
		IJasperReport, Comparable<IJasperReport>, BCConstants {

	private static final long serialVersionUID = 761941004771046398L;

	public static final String MONIKER = "JasperReport";

	public OmJasperReport() {
		super(getGlobalMoniker());
	}

	public OmJasperReport(
			final OmStoreItem p,
			final String alias) {
		super(p, getGlobalMoniker(), alias);
	}

	@Override
	public String isDefault() {
		String isDefault = null;
		isDefault = getValueAsString("isDefault");
		return isDefault;
	}

	@Override
	public void setDeafult(final String isDefault) {
		setValue("isDefault", isDefault);
	}

	@Override
	public String getReportType() {
		String type = null;
		type = getValueAsString("type");
		return type;
	}

	@Override
	public void setReportType(final String type) {
		setValue("type", type);
	}

	@Override
	public String getStatus() {
		String status = null;
		status = getValueAsString("status");
		return status;
	}

	@Override
	public void setStatus(final String status) {
		setValue("status", status);
	}

	@Override
	public byte[] getAux1() {
		byte[] bytes = null;
		bytes = getValueAsBytes("aux1");
		return bytes;
	}

	@Override
	public void setAux1(final byte[] aux1) {
		setValue("aux1", aux1);
	}

	@Override
	public byte[] getAux2() {
		byte[] bytes = null;
		bytes = getValueAsBytes("aux2");
		return bytes;
	}

	@Override
	public void setAux2(final byte[] aux2) {
		setValue("aux2", aux2);
	}

	@Override
	protected String getMoniker() {
		return MONIKER;
	}

	/**
	 * @return String
	 */
	public static String getGlobalMoniker() {
		return MONIKER;
	}

	/**
	 * Orders reports by name.
	 * 
	 * @return int
	 */
	public int compareTo(
			final IJasperReport o) {
		// Names are compared with String.compareTo, so ordering is case-sensitive by code point;
		// for example "B" sorts before "a".
		return getName().compareTo(o.getName());
	}

	@Override
	public OmUploadedFile getFile() { return (OmUploadedFile)rel("f").getItem(); }
	private void setFile(OmUploadedFile f) { seti("f", f); }
	public void onAddFile(OmUploadedFile f) {
		if (f != null) {
			// The owner is stamped with the string form of this item's oid. A null file skips the
			// stamp but is still handed to setFile.
			f.setPropertyValue("ownerOid", this.getOidAsString());
		}
		setFile(f);
	}

	/**
	 * get uploaded file by GUID.
	 * 
	 * @return IUploadedFile
	 */
	public IUploadedFile getUploadedFileByGuid(final String guid) {
		// Resolves through this item's store, repository and common store to the shared catalog.
		OmUploadedFileCatalog fileCatalog = (OmUploadedFileCatalog) getItemStore()
				.getRepository().getCommonStore().getUploadedFileCatalog();
		return fileCatalog.getUploadedFileByGUID(guid);
	}

	@Override
	public void setFileOid(final String file_oid) {
		// Sets only the "fOid" property; the "f" relation that getFile reads is left unchanged.
		setValue("fOid", file_oid);
		
	}

	@Override
	public org.w3c.dom.Element exp(org.w3c.dom.Element elem, XDesc descIn)
			throws B2BException {
		// Export still works without a caller descriptor because a fresh one is created here.
		XDesc desc = descIn == null ? new XDesc(5) : descIn;

		Element rootElem = getExportRoot(elem, MONIKER);
		ObjectInputStream ois = null;
		ByteArrayInputStream baip = null;
		// Starts empty so that a missing aux2 leaves no "filters" attribute.
		ArrayList<String> filtersList = new ArrayList<String>();

		rootElem.setAttribute("_id", getName());
		rootElem.setAttribute("desc", getDescription());
		rootElem.setAttribute("type", getReportType());
		rootElem.setAttribute("isDefault", isDefault());
		rootElem.setAttribute("status", getStatus());

		try {
			byte[] filtersByte = getAux2();
			if(filtersByte != null) {
				baip = new ByteArrayInputStream(filtersByte);
				// Class resolution is limited to ArrayList and String; any other class name in the
				// stream raises InvalidClassException, which is caught below.
				ois = new ObjectInputStream(baip) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass osc)
							throws IOException, ClassNotFoundException {
						String name = osc.getName();
						if (!ArrayList.class.getName().equals(name)
								&& !String.class.getName().equals(name)) {
							throw new InvalidClassException(name,
									"Unexpected class in report filters");
						}
						return super.resolveClass(osc);
					}
				};
				filtersList = (ArrayList<String>)ois.readObject();
			}
			// Entries are joined with commas and no trailing separator, for example ["a","b","c"]
			// gives "a,b,c".
			if(filtersList.size() > 0) {
				StringBuffer sb = new StringBuffer();
				for (int i =0;i<filtersList.size();i++) {
					if(i == (filtersList.size() - 1)) {
						sb.append(filtersList.get(i));
					}else {
						sb.append(filtersList.get(i)).append(",");
					}
					
				}
				rootElem.setAttribute("filters",sb.toString());
			}
		}catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch(IOException e) {
			e.printStackTrace();
		}catch(ClassNotFoundException  e) {
			e.printStackTrace();
		}
		
		// Keep all uploadedFiles into file "resoureces" array
		OmUploadedFile jasperReport = getFile();
		if (getFile() != null) {
			rootElem.setAttribute("JasperReportFile", jasperReport.getGUID());
			rootElem.setAttribute("_file", jasperReport.getGUID());
			// The file is keyed by its GUID in the descriptor's file map, so the same GUID is held
			// only once.
			desc.getFiles().put(jasperReport.getGUID(), jasperReport);
		}
		
		// rootElem has attributes but no child nodes yet, so getFirstChild returns null and
		// insertBefore simply appends PresavedResources.
		Element presavedElem = (Element) rootElem.insertBefore(
				getExportRoot(rootElem, "PresavedResources"),
				rootElem.getFirstChild());

		// export the collected files as file resources

		Element fileElem = (Element) presavedElem.appendChild(getExportRoot(
				rootElem, "FileResources"));
		// Each collected file exports itself into FileResources using the same descriptor.
		for (Iterator upIt = desc.getFiles().values().iterator(); upIt
				.hasNext();) {
			((IStoreItem) upIt.next()).exp(fileElem, desc);
		}
		desc.cleanup();

		// With no parent element, the built element is returned detached.
		if (elem != null) {
			elem.appendChild(rootElem);
		}

		return rootElem;
	}

	@Override
	public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
		Element impElem = getImportRoot(reader, "PresavedResources", true);

		try {
			NodeList files = impElem.getElementsByTagName("FileResources");
			// File import runs only if FileResources exists. Exceptions from the file import are
			// passed to the caller.
			if (files.getLength() > 0) {
				// The descriptor receives the FileResources nodes before the catalog reads from
				// the same reader.
				descr.setDescriptor(files);
				((OmUploadedFileCatalog) getItemStore().getRepository().getCommonStore()
						.getUploadedFileCatalog()).imp(reader, descr);
			}
		} catch (B2BException e) {
			throw e;
		} catch (Exception e) {
			// Other failures are wrapped only when PresavedResources was found; if impElem is
			// null, the failure means there were no resources and is ignored.
			if (impElem != null) {
				throw new RuntimeException(e);
			}
			// no resource, do nothing
		}
	}
}

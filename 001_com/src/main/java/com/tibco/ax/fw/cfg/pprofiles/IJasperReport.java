/*
 * Declares a stored report item with a type, name, status, default flag, two byte-array auxiliary
 * fields and an attached uploaded file. It also holds string constants named after those fields
 * and two report-type values, "Audit" and "Configuration".
 */
package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.impl.om.OmUploadedFile;

public interface IJasperReport extends IContextItem
{

	public static final String REPORT_TYPE = "type";
	public static final String AUX1 = "aux1";
	public static final String AUX2 = "aux2";
	public static final String R_FILE = "f";
	public static final String STATUS = "status";
	public final static String FILE_OID = "fOid";
	public final static String ISDEFAULT = "isDefault";
	public static final String AUDIT_REPORT_TYPE = "Audit";
	public static final String CONFIG_REPORT_TYPE = "Configuration";

	/**
	 * The default flag is a String, not a boolean, so callers compare its text.
	 */
	public abstract String isDefault();

	public abstract void setDeafult(String isdefault);

	public abstract String getReportType();

	public abstract void setReportType(String type);

	@Override
	public abstract String getName();

	public abstract void setName(String name);

	public abstract String getStatus();

	public abstract void setStatus(String status);

	@Override
	public abstract String getDescription();

	@Override
	public abstract void setDescription(String desc);

	public abstract byte[] getAux1();

	public abstract void setAux1(byte[] aux1);

	public abstract byte[] getAux2();

	public abstract void setAux2(byte[] aux2);

	public abstract OmUploadedFile getFile();

	/**
	 * The file is set by its oid but read back as an OmUploadedFile through getFile.
	 */
	public abstract void setFileOid(String fileoid);

	public abstract void onAddFile(OmUploadedFile addedfile);

	public abstract IUploadedFile getUploadedFileByGuid(String oid);
	
}

/*
 * Builds the SOAP output parameter list for an operation, ending in both cases with a Fault entry
 * backed by an uploaded file fetched from the grammar's common store.
 */
package com.tibco.ax.fw.impl.ext.SOAP;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
import com.tibco.ax.fw.cfg.opns.IOParamInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.impl.om.OmOInfo;
import com.tibco.ax.fw.impl.om.OmOParamInfo;

public class OIExtension {

	private static final String SOAP_FAULT_ROOTELEMENT_NAME="Fault";
	/**
	 * Catalog key of the uploaded file attached to the Fault parameter.
	 */
	private static final String SOAP_ENV_OID="UploadedFile?4028828a03c0660c0103c066128600b5";

	public static IOParamInfo[] getOutputParamInfos(OmOInfo op) {
        IProtocolGrammar pg = op.getGrammar();
        IUploadedFileCatalog cat = pg.getItemStore().getRepository().getCommonStore().getUploadedFileCatalog();
        IUploadedFile u = cat.getUploadedFileByOid(SOAP_ENV_OID);

        IOParamInfo[] pi = null;
        // One action means no response, so only the Fault parameter is returned; otherwise the
        // first built-in output parameter stays first and Fault follows it.
        boolean bNotify = op.getOI().getActions().size() == 1;
        if (op != null && !bNotify) {
            pi = new IOParamInfo[2];
            pi[0] = op.__getOutputParamInfos()[0];
            pi[1] = new OmOParamInfo(false, true, SOAP_FAULT_ROOTELEMENT_NAME, null, u);
        } else {
            pi = new IOParamInfo[1];
            pi[0] = new OmOParamInfo(false, true, SOAP_FAULT_ROOTELEMENT_NAME, null, u);
        }
        return pi;
	}
	
	private static final String PARTY_INFO_OID="UploadedFile?4028828a03c0660c0103c066127c00b3";

}

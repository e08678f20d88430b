/*
 * Configures a file-polling transport: the directory to watch, the polling interval, the delete
 * flag, mask options, the error directory and an optional uploaded script file with its engine,
 * all kept as properties. setProperty is overridden so that a blank error directory is never
 * stored. The script file is held both as the channel's file and as a property, and onClone
 * restores the property from the file. exp writes every setting as attributes of one FileTransport
 * element and registers the uploaded file in the descriptor's file map by its GUID.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCScriptEngineConstant;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class OmFileTransport extends OmChannelInfo implements IFileTransport {
    public static final String CID = BCTransportType.FILE.toString();

    public OmFileTransport() {
        super(CID);
    }

    public OmFileTransport(OmStoreItem p, String alias) {
        super(p, alias, CID);
    }

    public BCTransportType getFlavor() {
        return BCTransportType.FILE;
    }

    public String getDirToMonitor() {
        return asString("fileToMonitorForFile");
    }

    public void setDirToMonitor(String dir) {
        setProperty("fileToMonitorForFile", dir);
    }

    /**
     * Numbers are stored as text: setPollingInterval(30000) stores "30000", which asLong reads
     * back.
     */
    public long getPollingInterval() {
        return asLong("pollingIntervalForFile");
    }

    public void setPollingInterval(long poll) {
        setProperty("pollingIntervalForFile", Long.toString(poll));
    }

    public boolean getDeleteFileFlag() {
        return asBool("deleteFlagForFilePoller");
    }

    public void setDeleteFlag(boolean b) {
        setProperty("deleteFlagForFilePoller", Boolean.toString(b));
    }

    public BCIOMaskOption getMaskOption() {
        return BCIOMaskOption.fromString(asString("maskOption"));
    }

    public void setMaskOption(BCIOMaskOption o) {
        setProperty("maskOption", MiscUtil.nullToBlank(o));
    }


    public IUploadedFile getScriptsFile() {
        return getFile();
    }

    /**
     * The script file is kept in two places, the channel file slot and the FileScriptsFile
     * property; getScriptsFile reads only the file slot.
     */
    public void setScriptsFile(IUploadedFile f) {
        setFile((OmUploadedFile) f);
        setProperty("FileScriptsFile", f);
    }

    public String getFileMaskProperties() {
        return asString("FileMaskProperties");
    }

    public void setFileMaskProperties(String props) {
        setProperty("FileMaskProperties", props);
    }

    public void setErrorDir(String dir) {
        setProperty("errorDir", dir);
    }

    public void setProperty(String prop, Object obj) {
        // a null or blank error directory is not stored
        if ("errorDir".equals(prop)
                && (obj == null || StringUtils.isBlank(obj.toString()))) {
            // Returning here leaves any earlier value unchanged: setErrorDir("  ") after
            // setErrorDir("/err") still reads "/err".
            return;
        }
        super.setProperty(prop, obj);
    }

    /**
     * Only public routing uses this transport; the argument is returned as is.
     */
    public boolean isRoutable(boolean forPublic) {
        return forPublic;
    }

    public IRADescriptor[] getRoutingAttributeNames() {
        String[] l = {"public.routing.file.message.size",
                "public.routing.file.message.filename",
                "public.routing.file.message.islarge",
                "public.routing.file.protocol"
        };
        // The four routing attribute names become descriptors tagged with the FILE transport type.
        return buildDescriptors(BCTransportType.FILE, l);
    }

    public String getErrorDir() {
        return asString("errorDir");
    }

    public void setIgnoreCurrentFiles(boolean b) {
        setProperty("ignoreCurrent", Boolean.toString(b));
    }

    public boolean getIgnoreCurrentFiles() {
        return asBool("ignoreCurrent");
    }

    /**
     * After the superclass clone, the FileScriptsFile property is reset from the file slot, so
     * both views of the script file agree in the copy.
     */
    protected void onClone() {
        super.onClone();
        //take care of script file..
        IUploadedFile uf = getFile();
        setProperty("FileScriptsFile", uf);
    }

    public Element exp(Element element, XDesc descr) throws B2BException {
        Element rootElem = getExportRoot(element, "FileTransport");
        rootElem.setAttribute("fileToMonitorForFile", getDirToMonitor());
        rootElem.setAttribute("pollingIntervalForFile",
                Long.toString(getPollingInterval()));
        rootElem.setAttribute("deleteFlagForFilePoller",
                getDeleteFileFlag() ? "true" : "false");

        BCIOMaskOption mo = getMaskOption();
        if (mo != null)
            rootElem.setAttribute("maskOption", mo.toString());

        rootElem.setAttribute("FileMaskProperties", getFileMaskProperties());

        // Because getScriptsFile returns getFile, the same GUID is written under both
        // FileScriptsFile and _file; only the _file branch also puts the file into descr's file
        // map under that GUID.
        OmUploadedFile ul = (OmUploadedFile) getScriptsFile();
        if (ul != null)
            rootElem.setAttribute("FileScriptsFile", ul.getGUID());
        rootElem.setAttribute("errorDir", getErrorDir());
        rootElem.setAttribute("ignoreCurrent",
                getIgnoreCurrentFiles() ? "true" : "false");

        ul = (OmUploadedFile) getFile();
        if (ul != null) {
            rootElem.setAttribute("_file", ul.getGUID());
            descr.getFiles().put(ul.getGUID(), ul);
        }

        rootElem.setAttribute("FileScriptsEngine", getScriptsEngine().toString());

        defaultExport(rootElem, descr);
        if (element != null)
            element.appendChild(rootElem);
        return rootElem;
    }

    public BCScriptEngineConstant getScriptsEngine()
    {
        return BCScriptEngineConstant.fromString(
                asString("FileScriptsEngine"));
    }

    public void setScriptsEngine(BCScriptEngineConstant f)
    {
        setProperty("FileScriptsEngine", MiscUtil.nullToBlank(f));
    }
}

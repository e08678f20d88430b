/*
 * Writes one target's entries into a shared zip archive. Each logical file becomes a zip entry
 * under the root prefix: it opens with an XML prolog and an optional wrapping tag, is filled with
 * raw bytes, strings or DOM elements, and is closed with the matching end tag. Content goes
 * through the digest stream, while entry boundaries and byte offsets come from the counting zip
 * stream. Uploaded files registered while a file is open are written, when it closes, as separate
 * refs entries plus an index entry, skipping those the host has already packaged. After
 * setFinished every write method throws.
 */
package com.tibco.ax.fw.util.cfgix;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.impl.xi.ngix.ModuleDesc;
import com.tibco.ax.fw.impl.xi.ngix.ProcTimer;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.util.B2BException;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.DigestOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Element;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class Target implements IConfigIX {

    private static final String PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
    /**
     * Prefix of every entry name, and the name of the root module descriptor when none was set;
     * changing it after entries exist only affects later entries.
     */
    private String root = "default";
    private CountingZipOutputStream outStream = null;
    private DigestOutputStream payloadStream = null;
    private LSSerializer writer;
    private LSOutput ls;
    /**
     * Maps each id handed out by addExternFile to the uploaded file's oid; content is fetched only
     * at closeFile, and HashMap iteration means refs entries are not written in registration
     * order.
     */
    private Map<String, String> files = new HashMap<String, String>();
    private long fileId = 0L;
    /**
     * Incremented on every closeFile, so ids stay unique across files: the third extern file added
     * while order is 2 gets id "2-3".
     */
    private int order;
    /**
     * Tag opened by the current entry and closed by _closeFile; null means no wrapping tag.
     */
    private String lastTag = null;
    /**
     * Set only for non-sub files and used as the name of that file's module descriptor.
     */
    private String lastPath = null;
    private String filesId;

    private ConfigIX host;
    /**
     * Counter value when this target was created, used by setFinished to compute the target's
     * size.
     */
    private long targetOffset;
    private long fileOffset;
    private ModuleDesc rootModuleDesc = null;
    private IUploadedFileCatalog catalog;
    private Map<String, ModuleDesc> moduleDesc = new HashMap<String, ModuleDesc>();
    private boolean finished = false;

    Target(ConfigIX host, CountingZipOutputStream out, DigestOutputStream dout) throws Exception {
        this.host = host;
        this.outStream = out;
        this.payloadStream = dout;
        // Taken before anything is written, so the target's size counts only bytes added through
        // this instance.
        this.targetOffset = out.getBytes();
        this.catalog = host.getServerInfo().getItemStore().getRepository().getCommonStore()
                .getUploadedFileCatalog();
        initSink();
    }

    void setRoot(String root) {
        this.root = root;
    }

    String getRoot() {
        return root;
    }

    public void addFile(String path) throws Exception {
        addFile(path, root);
    }

    public void addFile(String path, String rootTag) throws Exception {
        addFile(path, rootTag, false);
    }

    public void addFile(String path, String rootTag, boolean isSub) throws Exception {
        check();
        if (!isSub) {
            // Sub-files keep the enclosing file's offset and path, so the module size computed at
            // closeFile also covers its refs entries and index.
            this.fileOffset = this.outStream.getBytes();
            this.lastPath = path;
        }
        outStream.putNextEntry(new ZipEntry(root + "/" + path));
        addContent(PROLOG);
        lastTag = rootTag;
        // With a null tag only the prolog is written, and _closeFile later adds no end tag.
        if (lastTag != null) {
            addContent("<" + lastTag + ">\r\n");
        }
    }

    public void addContent(byte[] cnt) throws Exception {
        check();
        if (cnt != null) {
            payloadStream.write(cnt, 0, cnt.length);
        }
    }

    /**
     * Writes only the start tag with escaped attributes; the caller must pair it with
     * closeContentEmbedder, and the write check happens inside addContent.
     */
    public void addContentEmbedder(Element element) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("<").append(element.getNodeName()).append(" ");
        Map<String, Attr> atts = Utils.getAttributesMap(element);
        for (Attr a : atts.values()) {
            sb.append(a.getName()).append("=\"").append(escapeAttribute(a.getValue())).append("\" ");
        }
        sb.append(">\r\n");
        addContent(sb.toString());
    }

    // Escapes characters that would break a double-quoted XML attribute value.
    private static String escapeAttribute(String value) {
        // A null value is returned unchanged.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added afterwards are not escaped twice,
        // e.g. a"b& becomes a&quot;b&amp;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    public void closeContentEmbedder(Element element) throws Exception {
        addContent("</" + element.getNodeName() + ">\r\n");
    }

    /**
     * Serializes the element through the LSSerializer into the UTF-8 writer built on the payload
     * stream, without an XML declaration.
     */
    public void addContent(Element element) throws B2BException {
        check();
        if (element != null) {
            writer.write(element, ls);
            element.setNodeValue(null);
        }
    }

    public void addContent(String str) throws Exception {
        check();
        if (str != null) {
            // Encoded as UTF-8 to match the prolog's declared encoding.
            payloadStream.write(str.getBytes("UTF-8"));
        }
    }

    public String addExternFile(IUploadedFile file) throws B2BException {
        check();
        // Pre-incrementing makes the first id of each file end in 1, since fileId is reset to 0
        // after each export.
        String id = order + "-" + (++fileId) + "";
        files.put(id, file.getOidAsString());
        return id;
    }

    @Override
    public void closeFile() throws Exception {
        closeFile(null);
    }

    @Override
    public void closeFile(Map<String, String> desc) throws Exception {
        closeFile(desc, null);
    }

    @Override
    public void closeFile(Map<String, String> desc, Logger.Line line) throws Exception {

        // The current entry must be closed first, because each exported file opens new zip
        // entries.
        _closeFile();

        ProcTimer timer = new ProcTimer();

        // Counts every registered file, including ones skipped as already packaged, so the
        // reported percentage may end below 100.
        long total = files.size();
        long exported = 0;

        if (files.size() > 0) {
            // 16 KB buffer reused for copying every file's content.
            byte[] buff = new byte[16384];
            Element filesElem = Utils.getExportRoot(null, "Files");
            if (getFilesId() != null) {
                filesElem.setAttribute("_id", getFilesId());
            }

            for (String id : files.keySet()) {
                String oid = files.get(id);

                OmUploadedFile f = (OmUploadedFile) catalog.getUploadedFileByOid(oid);

                // The host records GUIDs across targets, so content shared by several files is
                // written once.
                if (host.isPackagedFile(f.getGUID())) {
                    // don't package twice
                    continue;
                }

                Element fElem = (Element) filesElem.appendChild(Utils.getExportRoot(filesElem, "File"));
                fElem.setAttribute("_id", f.getGUID());
                fElem.setAttribute("url", f.getUrl());
                // Strips the "UploadedFile?" prefix, assuming every oid starts with it.
                fElem.setAttribute("oid", f.getOid().substring(
                        "UploadedFile?".length()));

                // Reference files get only an index element, with no content entry and no extern
                // attribute.
                if (!f.isReference()) {
                    outStream.putNextEntry(new ZipEntry(root + "/"
                            + "refs" + "/" + id));

                    InputStream is = f.getContentAsStream();
                    // A null stream still produces an empty entry that is marked extern.
                    if (is != null) {
                        try {
                            int r;
                            while ((r = is.read(buff)) != -1)
                                payloadStream.write(buff, 0, r);
                        } finally {
                            is.close();
                        }
                    }
                    // Flushing before closeEntry makes sure buffered bytes land in this entry
                    // rather than the next.
                    payloadStream.flush();
                    outStream.closeEntry();

                    fElem.setAttribute("extern", id);

                    host.addPackagedFile(f.getGUID());
                }

                exported++;
                // Progress is reported only when the timer says its interval has passed, to avoid
                // logging per file.
                if (line != null && timer.updateTimer(5)) {
                    String msg = Utils.getPercent(exported, total);
                    line.set(null, "nodes 100%, files " + msg);
                    host.getTrace().info("-- Exporting files: " + msg);
                }
            }

            // Equals the number of index elements written, excluding skipped files.
            filesElem.setAttribute("total", exported + "");
            // The index goes to root/refs/files.<order>.xml with no wrapping tag, as a sub-file so
            // the module offset and path are kept.
            addFile("refs" + "/files." + order + "."
                    + "xml", null, true);
            addContent(filesElem);
            _closeFile();

            // Clearing here lets the next file's ids restart at 1 without colliding, because order
            // changes too.
            files.clear();
            fileId = 0L;
        }
        // The descriptor size spans from fileOffset to now, covering the main entry, its refs
        // entries and the index.
        if (desc != null) {
            ModuleDesc md = new ModuleDesc(lastPath);
            for (String key : desc.keySet()) {
                md.put(key, desc.get(key));
            }
            md.put("size", this.outStream.getBytes() - fileOffset);
            addModuleDesc(md);
        }
        // Advanced even when no files were exported, keeping ids and index names unique per file.
        order++;
    }

    private void _closeFile() throws Exception {
        check();
        if (lastTag != null) {
            addContent("</" + lastTag + ">\r\n");
        }
        outStream.closeEntry();
    }

    /**
     * Sets up pretty-printed CRLF output without a declaration, since addFile writes PROLOG
     * itself.
     */
    private void initSink() throws Exception {
        try {
            DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
            DOMImplementationLS impl = (DOMImplementationLS) registry.getDOMImplementation("LS");
            writer = impl.createLSSerializer();
            DOMConfiguration cfg = writer.getDomConfig();
            cfg.setParameter("format-pretty-print", Boolean.TRUE);
            cfg.setParameter("xml-declaration", Boolean.FALSE);
            cfg.setParameter("well-formed", Boolean.FALSE);
            writer.setNewLine("\r\n");
            // The LSOutput exposes only this character stream, so serializer output goes to the
            // same payload stream as byte and string content.
            final Writer sw = new OutputStreamWriter(payloadStream, "UTF-8");
            ls = new LSOutput() {
                @Override
                public Writer getCharacterStream() {
                    try {
                        return sw;
                    } catch (Exception e) {
                        return null;
                    }
                }

                @Override
                public void setCharacterStream(Writer characterStream) {
                }

                @Override
                public OutputStream getByteStream() {
                    return null;
                }

                @Override
                public void setByteStream(OutputStream byteStream) {
                }

                @Override
                public String getSystemId() {
                    return null;
                }

                @Override
                public void setSystemId(String systemId) {
                }

                @Override
                public String getEncoding() {
                    return "UTF-8";
                }

                @Override
                public void setEncoding(String encoding) {
                }
            };
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Guards every write so nothing is added after the target has been handed back to the host.
     */
    private void check() throws B2BException {
        if (isFinished())
            throw new B2BException("Target is no longer writable");
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished() {
        // Marked finished before closeTarget, so the host cannot write further through this
        // target.
        finished = true;
        rootModuleDesc = rootModuleDesc != null ? rootModuleDesc : new ModuleDesc(getRoot());
        rootModuleDesc.put("size", this.outStream.getBytes()
                - this.targetOffset);
        host.closeTarget(this);
    }

    public void setRootModuleDesc(ModuleDesc desc) {
        this.rootModuleDesc = desc;
    }

    public void addModuleDesc(ModuleDesc desc) {
        moduleDesc.put(desc.getName(), desc);
    }

    public ModuleDesc getRootModuleDesc() {
        return rootModuleDesc;
    }

    public Map<String, ModuleDesc> getModuleDescs() {

        // Read-only view that still reflects descriptors added later.
        return Collections.unmodifiableMap(moduleDesc);
    }

    public String getFilesId() {
        return filesId;
    }

    public void setFilesId(String filesId) {
        this.filesId = filesId;
    }
}

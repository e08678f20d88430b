/*
 * Writes an export target into a zip stream, where each logical file becomes a zip entry under the
 * target's root folder. A file is opened with addFile, filled through the addContent variants and
 * ended with closeFile. Content bytes go to the digest stream, while entries are opened, closed
 * and measured on the counting zip stream. Uploaded files registered with addExternFile are only
 * buffered by id, and closeFile writes them out as refs entries plus a files index, then can
 * record a module descriptor sized from the byte counter. After setFinished every write call fails
 * in check, and the host is told to close this target.
 */
package com.tibco.ax.fw.util.cfgix;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.impl.xi.ngix.ModuleDesc;
import com.tibco.ax.fw.impl.xi.ngix.ProcTimer;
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

public class Target implements IConfigIX
{
    private static final String PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"; //$NON-NLS-1$
    /**
     * This is the entry prefix; setRoot changes it only for entries opened afterwards.
     */
    private String root = "default"; //$NON-NLS-1$
    private CountingZipOutputStream outStream = null;
    private DigestOutputStream payloadStream = null;
    private LSSerializer writer;
    private LSOutput ls;
    /**
     * Pending uploaded files for the current file, mapping a generated id to a catalog oid;
     * closeFile empties it after writing them.
     */
    private Map<String, String> files = new HashMap<String, String>();
    private long fileId = 0;
    /**
     * Counts closed files; it is used in extern ids and in the name of the files index.
     */
    private int order;
    private String lastTag = null;
    /**
     * Path and starting byte count of the last top-level file, used to name and size its module
     * descriptor in closeFile.
     */
    private String lastPath = null;
    private String filesId;
    private ConfigIX host;
    /**
     * Byte count when this target was created, so the root descriptor's size in setFinished covers
     * only this target's bytes.
     */
    private long targetOffset;
	private long fileOffset;
    private ModuleDesc rootModuleDesc = null;
    private IUploadedFileCatalog catalog;
    private Map<String, ModuleDesc> moduleDesc = new HashMap<String,ModuleDesc>();
	private boolean finished = false; 
    
    Target(ConfigIX host, CountingZipOutputStream out, DigestOutputStream dout)
        throws Exception
    {
        this.host = host;
        outStream = out;
        payloadStream = dout;
        targetOffset = out.getBytes();
        catalog = host.getServerInfo().getItemStore().getRepository().
        	getCommonStore().getUploadedFileCatalog();
        // Prepares the serializer used by addContent(Element) before any content can be written.
        initSink();
    }
    
    void setRoot(String root)
    {
        this.root = root;
    }

    String getRoot()
    {
        return root;
    }
    
    public void addFile(String path)
        throws Exception
    {
        addFile(path, root);
    }

    public void addFile(String path, String rootTag)
        throws Exception
    {
        addFile(path, rootTag, false);
    }

    @SuppressWarnings("nls")
    public void addFile(String path, String rootTag, boolean isSub)
        throws Exception
    {
        check();
        //the file path and offset are only recorded for top-level files,
        //for the purposes of module descriptors
        if (!isSub)
        {
            fileOffset = outStream.getBytes();
            lastPath = path;
        }
        // With root "default" and path "a.xml", the entry is named "default/a.xml".
        outStream.putNextEntry(new ZipEntry(root+"/"+path));
        // Every entry starts with its own declaration; the serializer is configured to omit one,
        // so it is not written twice.
        addContent(PROLOG);
        lastTag = rootTag;
        // A null rootTag writes no wrapper element, and _closeFile then writes no closing tag.
        if (lastTag!=null)
        {
            addContent("<"+lastTag+">\r\n");
        }
    }
    
    public void addContent(byte[] cnt)
        throws Exception
    {
        check();
        if (cnt!=null)
        {
            payloadStream.write(cnt, 0, cnt.length);
        }
    }

    @SuppressWarnings("nls")
	public void addContentEmbedder(Element element) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(element.getNodeName()).append(" ");
		Map<String, Attr> atts = com.tibco.ax.fw.impl.xi.ngix.Utils.getAttributesMap(element);
		for (Attr a : atts.values()) {
			sb.append(a.getName()).append("=\"").append(escapeAttr(a.getValue())).append("\" ");
		}	
		sb.append(">\r\n");
		addContent(sb.toString());
	}

    // escapes characters that would break a double-quoted attribute value
    @SuppressWarnings("nls")
    private static String escapeAttr(String value)
    {
        if (value == null)
        {
            return null;
        }
        // The ampersand is replaced first; otherwise the entities added for < and " would be
        // escaped a second time, as in &amp;lt;. For example, a"b&c becomes a&quot;b&amp;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    @SuppressWarnings("nls")
	public void closeContentEmbedder(Element element) throws Exception {
		addContent("</"+element.getNodeName()+">\r\n");
	}
    
    public void addContent(Element element)
        throws B2BException
    {
        check();
        if (element != null) {
            // Output goes through ls, whose character stream writes UTF-8 to payloadStream,
            // pretty-printed with CRLF line breaks.
            writer.write(element, ls);
            element.setNodeValue(null);
        }
    }
    
    public void addContent(String str)
        throws Exception
    {
        check();
        if (str!=null)
        {
            payloadStream.write(str.getBytes("UTF-8")); //$NON-NLS-1$
        }
    }
    
    public String addExternFile(IUploadedFile file)
        throws B2BException
    {
        check();
        // Order 2 and the third registered file give id "2-3"; the content is copied only when
        // closeFile runs.
        String id = order+"-"+ (++fileId) +""; //$NON-NLS-1$ //$NON-NLS-2$
        files.put(id, file.getOidAsString());
        return id;
    }

    public void closeFile()
        throws Exception
    {
        closeFile(null);
    }

    public void closeFile(Map<String, String> desc)
        throws Exception
    {
        closeFile(desc, null);
    }

    @SuppressWarnings("nls")
	public void closeFile(Map<String, String> desc, Logger.Line line)
        throws Exception
    {
        // The current entry is closed first, because the refs content and the index written below
        // each need an entry of their own.
        _closeFile();
        ProcTimer timer = new ProcTimer();
        // The total counts every collected id, including files skipped below, so the reported
        // progress can stay under 100%.
        long total = files.size(), exported = 0;
        if (files.size()>0)
        {
            byte[] buff = new byte[16384];
            Element filesElem = com.tibco.ax.fw.impl.xi.ngix.Utils.getExportRoot(null, "Files");
            if (getFilesId()!=null)
            {
            	filesElem.setAttribute("_id", getFilesId());
            }
            for (String id : files.keySet())
            {
                String oid = files.get(id);
                OmUploadedFile f = (OmUploadedFile)catalog.getUploadedFileByOid(oid);
                // The GUID is skipped when the host already reports it as packaged, so it gets
                // neither an index element nor a refs entry.
                if (host.isPackagedFile(f.getGUID()))
                {
                    continue;
                }
                Element fElem = (Element)filesElem.appendChild(com.tibco.ax.fw.impl.xi.ngix.Utils.getExportRoot(filesElem,"File"));
                fElem.setAttribute("_id", f.getGUID());
                fElem.setAttribute("url", f.getUrl());
                // A reference file gets only its index element; other files have their bytes
                // copied into "<root>/refs/<id>" in 16 KB chunks.
                if (!f.isReference())
                {
                    outStream.putNextEntry(new ZipEntry(root+"/"+"refs"+"/"+id));
                    InputStream is = f.getContentAsStream();
                    if (is!=null)
                    {
                        try
                        {
                            int r;
                            while((r=is.read(buff))!=-1)
                            {
                                payloadStream.write(buff, 0, r);
                            }
                        }
                        finally
                        {
                            is.close();
                        }
                    }
                    payloadStream.flush();
                    outStream.closeEntry();
                    fElem.setAttribute("extern", id);
                    // The GUID is registered with the host, whose isPackagedFile check above
                    // decides whether a later occurrence is skipped.
                    host.addPackagedFile(f.getGUID());
                }
                exported++;
                if (line!=null && timer.updateTimer(5))
                {
                    String msg = com.tibco.ax.fw.impl.xi.ngix.Utils.getPercent(exported, total);
                	line.set(null, "nodes 100%, files "+msg);
                	host.getTrace().info("-- Exporting files: "+msg); //$NON-NLS-1$
                }
            }
            filesElem.setAttribute("total", exported+"");
            // This is written as a sub-file, so lastPath and fileOffset still describe the
            // top-level file; at order 0 the entry is "<root>/refs/files.0.xml", with no wrapper
            // tag.
            addFile("refs"+"/"+"files"+"."+order+"."+"xml", null, true);
            addContent(filesElem);
            _closeFile();
            files.clear();
            // The counter restarts, but order rises below, so ids of later files do not repeat
            // earlier ones.
            fileId = 0;
        }
        if (desc!=null)
        {
            ModuleDesc md = new ModuleDesc(lastPath);
            for (String key : desc.keySet())
            {
                md.put(key, desc.get(key));
            }
            // The size is measured after the refs and the index are written, so it includes them
            // as well as the file's own entry.
            md.put("size", outStream.getBytes()-fileOffset);
            addModuleDesc(md);
        }
        // Order advances on every closeFile, whether or not any extern files were written.
        order++;
    }
    
    @SuppressWarnings("nls")
	private void _closeFile()
        throws Exception
    {
        check();
        if (lastTag!=null)
        {
            // Closes the wrapper element that addFile opened for this entry.
            addContent("</"+lastTag+">\r\n");
        }
        outStream.closeEntry();
    }
    
    private void initSink()
        throws Exception
    {
        try
        {
            DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
            DOMImplementationLS impl = 
                (DOMImplementationLS)registry.getDOMImplementation("LS");
            writer = impl.createLSSerializer();
            DOMConfiguration cfg = writer.getDomConfig();
            // There is no declaration because addFile already writes PROLOG, and the CRLF new
            // lines match the hand-written tags.
            cfg.setParameter("format-pretty-print", Boolean.TRUE);
            cfg.setParameter("xml-declaration", Boolean.FALSE);
            cfg.setParameter("well-formed", Boolean.FALSE);
            writer.setNewLine("\r\n"); //$NON-NLS-1$
            // The serializer's output is funneled into the same payload stream as the raw writes.
            final Writer sw = new OutputStreamWriter(payloadStream, "UTF-8"); //$NON-NLS-1$
            ls = new LSOutput()
            {
                @Override
                public Writer getCharacterStream()
                {
                		return sw;
                }
                @Override
                public void setCharacterStream(Writer characterStream){}
                @Override
                public OutputStream getByteStream()
                {
                    // Only a character stream is supplied, and the setters ignore their input, so
                    // the serializer cannot redirect this output.
                    return null;
                }
                @Override
                public void setByteStream(OutputStream byteStream){}
                @Override
                public String getSystemId(){return null;};
                @Override
                public void setSystemId(String systemId){}
                @Override
                public String getEncoding()
                {
                    return "UTF-8"; //$NON-NLS-1$
                }
                @Override
                public void setEncoding(String encoding){}
                
            };
        }
        catch (Exception e)
        {
            throw e;
        }
    }
    
    private void check()
        throws B2BException
    {
        // Once setFinished has run, every write path reaches this check and throws.
        if (isFinished())
        {
            throw new B2BException("Target is no longer writable"); //$NON-NLS-1$
        }
    }

	public boolean isFinished() {
		return finished;
	}

	public void setFinished() {
		// The flag is set first so any write triggered after this point is rejected.
		this.finished = true;
        // If no descriptor was set, one named after the root is made, and its size is the bytes
        // written since construction.
        rootModuleDesc = (rootModuleDesc!=null)?rootModuleDesc:new ModuleDesc(getRoot());
        rootModuleDesc.put("size", outStream.getBytes()-targetOffset);
         // The host is notified only after the size is recorded.
         host.closeTarget(this);
	}
	
    public void setRootModuleDesc(ModuleDesc desc)
    {
        this.rootModuleDesc = desc;
    }
    
    public void addModuleDesc(ModuleDesc desc)
    {
        this.moduleDesc.put(desc.getName(), desc);
    }

    public ModuleDesc getRootModuleDesc()
    {
        return rootModuleDesc;
    }
    
    public Map<String, ModuleDesc> getModuleDescs()
    {
        return Collections.unmodifiableMap(moduleDesc);
    }
    
    public String getFilesId()
    {
        return filesId;
    }
    
    public void setFilesId(String filesId)
    {
        this.filesId = filesId;
    }
    
}

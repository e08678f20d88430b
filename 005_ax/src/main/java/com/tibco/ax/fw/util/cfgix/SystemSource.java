/*
 * Parses one system description document from the source's next file and keeps its header values,
 * per-protocol version reports and component descriptors. The constructor runs the base setup,
 * stores the importing-side version map and then parses at once. So every getter reflects a fully
 * parsed document, or construction fails with a B2BException. Parsing reads the Sys header, then
 * the Grms section, then the Comps section, in that order from one stream reader. Components and
 * their subcomponents become ModuleDesc objects held in two maps keyed by name.
 */
package com.tibco.ax.fw.util.cfgix;

import com.tibco.ax.fw.impl.xi.ngix.ModuleDesc;
import com.tibco.ax.fw.util.B2BException;

import java.io.File;
import java.sql.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SystemSource extends Source
{

    /**
     * Importing-side versions keyed by Grm name, read while building each VersionReport.
     */
    private Map<String, String> vi;
    private Map<String, VersionReport> versions = new HashMap<String, VersionReport>();
    /**
     * After parsing this holds the Comp node list, which getList returns.
     */
    private NodeList list;
    private Date created;
    private String createdBy;
    private String createdByVersion;
    private long size;
    private Map<String, ModuleDesc> mods = new HashMap<String, ModuleDesc>();
    /**
     * Subcomponent descriptors, keyed first by component name and then by subcomponent name.
     */
    private Map<String, Map<String, ModuleDesc>> submods = new HashMap<String, Map<String, ModuleDesc>>();
    
    @SuppressWarnings("nls")
    public SystemSource(ConfigIX cfg, File root, String match, Map<String, String> vi)
        throws B2BException
    {
        super(cfg, root, match);
        // Assigned before process() because the Grm loop reads this field; a null map makes
        // parsing fail, and the failure is wrapped as a B2BException.
        this.vi = vi;
        process();
    }

    @SuppressWarnings({ "nls", "unchecked" })
    private void process()
        throws B2BException
    {
        try
        {
            XMLStreamReader r = getNextSourceFile();
            Element sysroot = com.tibco.ax.fw.impl.xi.ngix.Utils.getImportRoot(r, "Sys");
            // The attribute is read as milliseconds since the epoch; a missing or non-numeric
            // value throws NumberFormatException, which the catch below wraps.
            created = new Date(Long.parseLong(sysroot.getAttribute("created")));
            createdBy = sysroot.getAttribute("by");
            createdByVersion = sysroot.getAttribute("version");
            size = Long.parseLong(sysroot.getAttribute("length"));
            Element vsElem = com.tibco.ax.fw.impl.xi.ngix.Utils.getImportRoot(r, "Grms", true);
            NodeList list = vsElem.getElementsByTagName("Grm");
            for (int i=0; i<list.getLength(); i++)
            {
                Element grm = (Element)list.item(i);
                String grmName = grm.getAttribute("name");
                String versionExp = grm.getAttribute("version");
                // This is null when the importing map has no entry for this Grm, so the report's
                // import version is then null.
                String versionImp = vi.get(grmName);
                VersionReport vr = new VersionReport(grmName, versionExp, versionImp);
                // If two Grm elements share a name, the later one replaces the earlier report.
                versions.put(grmName, vr);
            }
            
            Element compsElem = com.tibco.ax.fw.impl.xi.ngix.Utils.getImportRoot(r, "Comps", true);
            NodeList comps = compsElem.getElementsByTagName("Comp");
            for (int i=0; i<comps.getLength(); i++)
            {
                Element comp = (Element)comps.item(i);
                //component
                ModuleDesc md = new ModuleDesc(comp.getAttribute("name"));
                Map<String, Attr> compAttrs = com.tibco.ax.fw.impl.xi.ngix.Utils.getAttributesMap(comp);
                String total = comp.getAttribute("total");
                // DOM returns an empty string for an absent attribute, so total is optional here;
                // size below has no such check and must be numeric.
                if (!"".equals(total))
                {
                    md.put("total", Long.parseLong(total));
                }
                md.put("size", Long.parseLong(comp.getAttribute("size")));
                // Dropping the three handled attributes keeps the loop below from copying them
                // again as plain strings.
                compAttrs.remove("total");
                compAttrs.remove("size");
                compAttrs.remove("name");
                for (Attr a : compAttrs.values())
                {
                    md.put(a.getName(), a.getValue());
                }
                mods.put(md.getName(), md);
                //subcomponents
                NodeList subs = comp.getElementsByTagName("Subcomp");
                Map<String, ModuleDesc> submap = new HashMap<String, ModuleDesc>();
                for (int j=0; j<subs.getLength(); j++)
                {
                    Element sub = (Element)subs.item(j);
                    ModuleDesc submd = new ModuleDesc(sub.getAttribute("name"));
                    Map<String, Attr> subAttrs = com.tibco.ax.fw.impl.xi.ngix.Utils.getAttributesMap(sub);
                    String total2 = sub.getAttribute("total");
                    if (!"".equals(total2))
                    {
                        submd.put("total", Long.parseLong(total2));
                    }
                    submd.put("size", Long.parseLong(sub.getAttribute("size")));
                    subAttrs.remove("total");
                    subAttrs.remove("size");
                    subAttrs.remove("name");
                    for (Attr a : subAttrs.values())
                    {
                        submd.put(a.getName(), a.getValue());
                    }
                    submap.put(submd.getName(), submd);
                }
                // Every component gets an entry, which is an empty map when it has no Subcomp
                // elements.
                submods.put(md.getName(), submap);
            }
            this.list = comps;
        }
        catch (Exception e)
        {
            // Parse, cast and lookup failures all surface as this one exception type.
            throw new B2BException("Cannot process system info", e);
        }
    }

    public Map<String, VersionReport> getVersions()
    {
        return versions;
    }
    

    public NodeList getList()
    {
        return list;
    }
    
    public Date getCreated()
    {
        return created;
    }

    public String getCreatedBy()
    {
        return createdBy;
    }

    public String getCreatedByVersion()
    {
        return createdByVersion;
    }

    public long getSize()
    {
        return size;
    }

	/**
	 * This is a read-only view; callers cannot change the parsed descriptors through it.
	 */
	public Map<String, ModuleDesc> getModuleDescriptors() {
		return Collections.unmodifiableMap(mods);
	}

	public Map<String, Map<String, ModuleDesc>> getSubModuleDescriptors() {
		return Collections.unmodifiableMap(submods);
	}
	
	/**
	 * The name is expanded to a file-style key, so name "x" looks up "x_x.xml"; the result is null
	 * for an unknown component or an absent key.
	 */
	public ModuleDesc getSubModuleDescriptorByName(String component, String name) {
		Map<String, ModuleDesc> m = submods.get(component);
		if (m!=null) {
			return m.get(name+"_"+name+".xml");
		}
		return null;
	}
}

/*
 * Scans the schema documents held in a TnsCache, keeps one fragment per namespace, and records
 * each import and include between documents as a DocPointer edge. The edges are then indexed by
 * source location and by target location, and each target location gets a synthetic file location
 * kept in forward and reverse maps. The object is also the XSDWriter callback for imports and
 * includes: getLocation rewrites locations found in the remap maps to the tibcobc scheme, and
 * registerFragment hands this object to the writer while serializing a fragment. All scanning and
 * indexing runs in the constructor, so the maps are filled before any fragment is written.
 */
package com.tibco.ax.fw.xml5;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.io.xml.XMLStreamReader;
import com.tibco.xml.data.primitive.DefaultNamespaceContext;
import com.tibco.xml.data.primitive.MutableNamespaceContext;
import com.tibco.xml.schema.SmSchemaFragment;
import com.tibco.xml.tns.cache.TnsCache;
import com.tibco.xml.tns.parse.TnsDocument;
import com.tibco.xml.tns.parse.TnsFragment;
import com.tibco.xml.tns.parse.TnsImport;
import com.tibco.xml.tns.parse.TnsInclude;
import com.tibco.xml.util.XSDWriter;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

class ClosureUpdater implements XSDWriter.DeclareImportsTns, XSDWriter.DeclareIncludes {
    /**
     * Counter appended to the synthetic location prefix, so each target location gets a distinct
     * name (0, 1, 2, ...).
     */
    int serial=0;
    /**
     * Namespace URI to the first fragment found for it; later fragments with the same URI are
     * ignored.
     */
    private HashMap mUriFragMap = new HashMap();
    private HashMap mSavedFragMap = new HashMap();
    /**
     * Namespace URI to a map of old schemaLocation to new location, read by the two-argument
     * getLocation.
     */
    private HashMap mImportMap = new HashMap();
    private HashMap mIncludeMap = new HashMap();
    /**
     * mTO and mFROM hold target and source location to the Vector of DocPointers ending or
     * starting there.
     */
    private HashMap mTO = new HashMap();
    private HashMap mFROM = new HashMap();
    private Vector mPointers = new Vector();
    /**
     * mReplacedFT maps a target location to its synthetic location and mReplacedTF maps back, so
     * each is the inverse of the other.
     */
    private HashMap mReplacedFT = new HashMap();	
    private HashMap mReplacedTF = new HashMap();	
    private Map nsmap = new HashMap();
    private TnsCache cache;
    private IRepository repo;

    /**
     * The cache must already hold every document to scan, because init reads it once here.
     */
    protected ClosureUpdater(TnsCache c, IRepository r) {
	cache = c;
	repo = r;
	init();
	int x=1;
    }

    /**
     * Defines a remapping function
     *
     * @param ns a URI for a namespace
     * @param existingLocation an existing SchemaLocation
     * @return the name of the revised SchemaLocation
     */
    public String getLocation(String ns, String existingLocation) {
	Map m = (Map)mImportMap.get(ns);
	if (m == null) return existingLocation;
	String loc = (String)m.get(existingLocation);
	return (loc == null)?existingLocation:"tibcobc://"+loc;
    }

    /**
     * Same rewrite for include locations, which carry no namespace, so one flat map is enough.
     */
    public String getLocation(String loc) {
	String newloc =  (String)mIncludeMap.get(loc);
	return (newloc == null)?loc:"tibcobc://"+newloc;
    }

    private void init() {

	// Find fragments.
	// Find closures.
	for(Iterator loci = cache.getLocations(); loci.hasNext();) {
	    TnsDocument doc = cache.getDocument((String)loci.next());
	    // A document yields either one fragment or several; both paths end in checkFrag.
	    TnsFragment frag = doc.getSingleFragment();
	    if (frag != null) {
		checkFrag(frag);
	    } else {
		checkFrags(doc.getFragments());
	    }
	}
	// Identify closure issues
	for(Iterator frags = mUriFragMap.values().iterator(); frags.hasNext();) {
	    TnsFragment frag = (TnsFragment)frags.next();
	    evalLocations(frag);
	}

	// Index maps
	buildMaps(true);
	buildMaps(false);

	// Get starting leaf list
	boolean run = false;
	for(Iterator it = mTO.keySet().iterator();it.hasNext();) {
	    String toloc = (String)it.next();
	    System.out.println("Leaf: "+toloc);
	    // Gives each target location a new name such as the prefix followed by 0, then 1, and
	    // records it both ways.
	    String nloc = "file:///XXX"+(serial++);
	    mReplacedFT.put(toloc,nloc);
	    mReplacedTF.put(nloc,toloc);
	}		
	for(Iterator it = mTO.keySet().iterator();it.hasNext();) {
	    String loc = (String)it.next();
	    XSDWriter xsdw = new XSDWriter();
	    StringWriter sw = new StringWriter();
	    Writer w = new BufferedWriter(sw);
	    try {
		String sch = w.toString();
		int i=1;
	    } catch(Exception e) {}
	}
    }
    
    private String evalLocations(TnsFragment frag) {
    	String newref = null;
	// A namespace already evaluated returns the stored value at once, so no namespace adds its
	// pointers twice.
	if ((newref = (String)mSavedFragMap.get(frag.getNamespaceURI())) != null) {
	    return newref;
	}
	// Marked before the imports are walked, so a later visit to this namespace stops at the check
	// above.
	mSavedFragMap.put(frag.getNamespaceURI(),"");
	boolean hasclosure = false;
	for(Iterator imps = frag.getImports(); imps.hasNext();) {
	    hasclosure=true;
	    TnsImport imp = (TnsImport)imps.next();
	    TnsFragment infrag = imp.getDocument().getSingleFragment();
	    // Every imported or included document must have a single fragment; otherwise the scan
	    // stops with a BCRuntimeException naming the importing document.
	    if (infrag == null) {
		throw new BCRuntimeException("Fragmented import closure from: "+frag.getDocument().getLocation());
	    }
	    System.out.println("|===> To: "+imp.getDocument().getLocation()+"\t\t"+"NS: "+imp.getNamespaceURI()+"\t\t"+"Loc: "+imp.getLocation()+ "\t\tFrom: "+frag.getDocument().getLocation());
	    // The pointer keeps the importing document, the import and the imported document; the
	    // include loop below does the same for includes.
	    mPointers.add(new DocPointer(frag.getDocument(),imp,imp.getDocument()));
	}
	for(Iterator incs = frag.getIncludes(); incs.hasNext();) {
	    hasclosure=true;
	    TnsInclude inc = (TnsInclude)incs.next();
	    TnsFragment infrag = inc.getDocument().getSingleFragment();
	    if (infrag == null) {
		throw new BCRuntimeException("Fragmented include closure from: "+frag.getDocument().getLocation());
	    }
	    mPointers.add(new DocPointer(frag.getDocument(),inc,inc.getDocument()));
	}
	return "";
    }
    
    private void addImportRemap(String uri, String oldLoc, String newLoc) {
	Map m = (Map)mImportMap.get(uri);
	// Creates the per-namespace map on first use; a second remap of the same old location replaces
	// the first.
	if (m == null) mImportMap.put(uri,m = new HashMap());
	m.put(oldLoc,newLoc);
    }

    private void addIncludeRemap(String oldLoc, String newLoc) {
	mIncludeMap.put(oldLoc,newLoc);
    }

    private void checkFrags(Iterator fragments) {   	
	while(fragments.hasNext())     	
	    checkFrag((TnsFragment)fragments.next());    		    
    }
    
    private void checkFrag(TnsFragment frag) {   	
	String uri = frag.getNamespaceURI();
	// Only the first fragment per URI is stored; nested fragments are still walked for their own
	// namespaces.
	if (mUriFragMap.get(uri) == null) mUriFragMap.put(uri,frag);
	checkFrags(frag.getFragments());
    }

    /**
     * Writes document fragment to string, tags it with location 
     * and adds it to catalog.
     * @param frag The document fragment to be added
     * @param cat A catalog to add the fragment
     * @return the OidAsString of the added document
     */
    private String registerFragment(TnsFragment frag, IUploadedFileCatalog cat) {
	try {
	    StringWriter sw = new StringWriter();
	    Writer w = new BufferedWriter(sw);
	    MutableNamespaceContext nsCtx = new DefaultNamespaceContext();
	    // Binds the empty prefix to the XML Schema namespace, so schema elements are written
	    // without a prefix.
	    nsCtx.add("", "http://www.w3.org/2001/XMLSchema");
	    XSDWriter xsdw = new XSDWriter();
	    xsdw.setProperty("com.tibco.xml.util.XSDWriter.PreferredNamespaceContext", nsCtx);
	    // Passes this object to the writer as the callback for imports and include locations.
	    xsdw.setProperty("com.tibco.xml.util.XSDWriter.DeclareImports",this);
	    xsdw.setProperty("com.tibco.xml.util.XSDWriter.IncludeLocs",this);
	    xsdw.writeXmlHeader(w,XMLStreamReader.getXMLEncodingName("UTF-8"));
	    xsdw.write((SmSchemaFragment)frag, w);
	    // Flushing before reading sw is needed; otherwise text still buffered in the
	    // BufferedWriter would be lost from the content.
	    w.flush();
	    w.close();
	    IUploadedFile uf = cat.addUploadedFile();
	    uf.setReference(false);
	    // The stored file keeps the document's own location as its URL; the content is encoded in
	    // UTF-8, matching the header.
	    uf.setUrl(frag.getDocument().getLocation());
	    uf.setContent(sw.toString().getBytes("UTF-8"));
	    return uf.getOidAsString();
	} catch(Exception e) {
	    // On any failure the stack trace is printed and null is returned instead of an oid.
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Returns true for every namespace, so all imports are declared.
     */
    public boolean declareImport(String ns) {return true;}
    
    private void buildMaps(boolean from) {
	// Process all pointers
	for(Iterator it = mPointers.iterator();it.hasNext();) {
	    DocPointer dp = (DocPointer)it.next();
	    String loc = from?dp.getFromLocation():dp.getToLocation();
	    HashMap map = from?mFROM:mTO;
	    Vector dps;
	    // Creates the Vector for a location on first use, so several pointers can share one
	    // location.
	    if ((dps = (Vector)map.get(loc)) == null) map.put(loc,dps = new Vector());
	    dps.add(dp);
	}
    }
    
    /**
     * One edge from a document to a document it imports or includes; the constructor used decides
     * whether imp or inc is set, and the other stays null.
     */
    private class DocPointer {
	TnsImport imp;
	TnsInclude inc;
	TnsDocument docFrom;
	TnsDocument docTo;
	
	DocPointer(TnsDocument from,TnsImport ip,TnsDocument to) {
	    docFrom = from;
	    docTo = to;
	    imp = ip;
	}

	DocPointer(TnsDocument from,TnsInclude ic,TnsDocument to) {
	    docFrom = from;
	    docTo = to;
	    inc = ic;
	}

	String getFromLocation() {
	    return docFrom.getLocation();
	}
	
	TnsDocument getFromDoc() {
	    return docFrom;
	}
	
	String getToLocation() {
	    return docTo.getLocation();
	}

	TnsDocument getToDoc() {
	    return docTo;
	}
    }
}

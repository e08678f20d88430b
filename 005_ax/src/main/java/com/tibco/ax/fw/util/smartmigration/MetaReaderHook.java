package com.tibco.ax.fw.util.smartmigration;

import com.tibco.ax.fw.util.cfgix.ObjectIX;
import com.tibco.xml.XMLSDK;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlTypedValue;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParser;
import com.tibco.xml.datamodel.helpers.XiElement;
import com.tibco.xml.datamodel.helpers.XiSerializer;
import com.tibco.xml.datamodel.navigation.XiChildAxis;
import com.tibco.xml.datamodel.nodes.Attribute;
import com.tibco.xml.datamodel.nodes.Document;
import com.tibco.xml.datamodel.nodes.Element;
import com.tibco.xml.schema.SmAttribute;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import org.apache.tools.ant.filters.StringInputStream;
import org.xml.sax.InputSource;

/**
 * Walks a stub Document element by element and hands each one to the IMigrateable callbacks. Mode
 * 1 (export) calls provideObjectProperty and offloads flagged attributes to files; mode 2 (import)
 * calls receivedObjectProperty or handleDeltaAdvisory. The edited Document is then serialized to
 * the target stream.
 */
class MetaReaderHook implements ISmartMigrator {
  private static final String REFPREFIX = "compref";
  private static final String REFDECORS = "-+-+-+";

  private IMigrateable mObj; // target for callbacks
  private IContextHolder mCustomData; // the context stack
  private OutputStream mTarget; // the export target
  private int mMode; // switch between export (1) and import (2)
  private XMLSDK mSDK = new XMLSDK();
  private XiParser mParser = mSDK.createParser();

  private Document mDoc; // the stub passed via parameter
  private String mPostProcLocator; // xpath pointer for post-processing
  private String mPostProcContext; // discriminator for post-processing
  private Recursor mPostProcNode; // the Node that contains rsrs to be mod.
  private boolean postProcMode = false;// switches processing mode
  private Map mErrorForecasts; // the paths on which errors are expected
  private ObjectIX mObjIX; // the import index

  private boolean inContext = false; // allows entering/leaving context
  private File mTemp; // top-directory to save temporary content
  private String mRef; // sub-directory for current set of files
  private byte[] buffer = new byte[8192]; // helper for save/read
  private long mSeq = 0; // the file sequence number
  private HashMap mParents = new HashMap(); // helps path calculation

  /**
   * Constructs a new object.
   * @param obj the client object implementing callbacks.
   * @param os the target stream to write changes.
   */
  MetaReaderHook (IMigrateable obj, OutputStream os, int mode) {
    mObj = obj;
    mTarget = os;
    mMode = mode;
  }

  /**
   * Sets custom data passed to callbacks.
   * @param data the custom (mostly context-related) data, or null.
   */
  void setCustomData (IContextHolder data) {
    mCustomData = data==null ? new ContextStack() : data;
  }

  /**
   * Retrieves the custom data currently attached to this object.
   * @return (non-null) object provided via setCustomData.
   */
  IContextHolder getCustomData () {
    return mCustomData;
  }

  void setImportInfo (ObjectIX o) {
    mObjIX = o;
  }

  ObjectIX getImportInfo () {
    return mObjIX;
  }

  /**
   * Executes the smart migration operation.
   * 
   * @param node the node to parse.
   * @param errors the map with errors to be send in delta.
   */
  void execute (XiNode node, Map errors) {
    // setCustomData must be called before this, because the custom data is dereferenced below and
    // then nulled. commitChanges closes the target stream, so each hook serves a single execute.
    if (!(node instanceof Document))
      throw new SmartMigrationException(
        "Node must be of type Document.");
    mErrorForecasts = errors==null ? new HashMap() : errors;
    mDoc = (Document)node;
    Recursor rec = new Recursor(mDoc);
    processStub(rec);
    // The saved post-process subtree is walked before serializing, so that its edits reach the
    // output.
    updatePostProcResources();
    commitChanges();
    mCustomData.clearLocations();
    mCustomData = null;
  }

  /**
   * Processes a part of the node.
   * @param rcr the recursor holding the node to process.
   */
  ProcessResult processStub (Recursor rcr) {
    // BC.Participant copies are queued and walked after the current subtree ends. All other copies
    // are walked recursively as soon as they are created.
    boolean repeat = false; // make repeating cycle optional
    Vector repeater = new Vector(); // hold additional cycles
    do {
      if (rcr.node == null)
        return null;
      int pos = 0; // the position of node within siblings
      XiNode parent = null;
      boolean istop = true;

      // Iterate over all nodes in given subtree
      String currpath = rcr.currpath == null ? "": rcr.currpath;
      HashMap parents = mParents;
      Iterator ite = rcr.node.getDescendantOrSelfAxis();
      String lastSkipped = null;
      while (ite.hasNext()) {
        Object o = ite.next();
        if (!(o instanceof Element))
          continue;
        Element elem = (Element)o;
        parent = elem.getParentNode();

        // calculate the current xpath and setup MetaElement
        ParentPath pathdata;
        // The first child seen under a parent is numbered 1. Later children are counted per name,
        // so children b, c, b get b[1], c[1], b[2].
        if ((pathdata = (ParentPath)parents.get(parent)) == null) {
          pos = 1;
          parents.put(parent, new ParentPath(currpath,
            elem.getName(), pos));
        }
        else
          pos = pathdata.getPos(elem.getName());

        // Example: parent path "/a[1]" plus the second b child gives "/a[1]/b[2]".
        currpath = (pathdata != null ? pathdata.path: currpath) + "/"
          + elem.getName().getLocalName() + "[" + pos + "]";
        // skip descendants of a skipped component
        if (matchesXpath(currpath, lastSkipped + "//*"))
          continue;
        // payload or import?
        AttributeMap matts = new AttributeMap();
        for (Iterator ita = elem.getAttributes(); ita.hasNext();) {
          Attribute att = (Attribute)ita.next();
          matts.put(att.getName(), new MetaAtt(att.getName(), att
            .getTypedValue(), (SmAttribute)att.getDeclaration()));
        }
        MetaElement melem = new MetaElement(elem, currpath);
        // Every element after the first in this walk gets a copy count of 0. Only the copied
        // element itself may request further copies; its descendants may not.
        if (!istop && rcr != null && rcr.getIterator() != null)
          rcr.getIterator().setMoreOfThis(0);
        else
          istop = false;

        // process the object
        ProcessResult pr = process(melem, matts, currpath, rcr, null);

        // Only process() results that carry a recursor for a fresh copy get recurse set. Otherwise
        // the parent data of finished subtrees is dropped.
        if (pr.recurse) // repeat? store or execute
          if (melem.mName.getLocalName().equals("BC.Participant"))
            repeater.add(pr.rcr.clone());
          else
            processStub(pr.rcr);
        else
          // or remove parent data?
          cleanParents(parent);

        // store last skipped component
        if (pr.skipped)
          lastSkipped = currpath;

        // When the walk leaves the post-process context, the saved subtree is processed right
        // away.
        if (isLeavingContext(currpath))
          updatePostProcResources();
      } // process children
      // Parent data below the post-process base is dropped, so a later pass numbers siblings
      // afresh.
      if (postProcMode)
        cleanPresaved(rcr.currpath);

      // execute as many additional cycles as needed.
      if (repeat = (repeater.size() > 0))
        rcr = (Recursor)repeater.remove(0);
    } while (repeat);
    return null;
  }

  /**
   * Cleans parent data for all ancestors not ancestors of this node.
   */
  private void cleanParents (XiNode elem) {
    // Drops parent entries whose path is longer than elem's path, meaning subtrees already
    // finished. In export mode, entries under PresavedResources[1] are kept for the post-process
    // pass.
    if (!(elem instanceof Element))
      return;
    Iterator parit = mParents.keySet().iterator();
    LinkedList todel = new LinkedList();
    ParentPath pp0 = (ParentPath)mParents.get(elem);
    if (pp0 == null)
      return;
    while (parit.hasNext()) {
      Object pn = parit.next();
      if (pn == null || !(pn instanceof Element))
        continue;
      ParentPath pp = (ParentPath)mParents.get(pn);
      // check if current node outside XPP
      boolean out =
        pp != null && pp0 != null &&
          !pp0.path.startsWith(pp.path) &&
          pp0.path.length() < pp.path.length();
      // when no backup: prevent clearing presaved resource data for each
      // of them
      boolean noback =
        out && mMode != 2 &&
          pp.path.indexOf("/PresavedResources[1]") != -1;
      // remove data from list if out/outside XPP
      if (out && !noback) {
        // Keys are collected here and removed after the loop, so the key set is not structurally
        // changed while it is being iterated.
        todel.add(pn);
        pp.clear();
        mParents.put(pn, null);
      }
    }
    for (Iterator tdi = todel.iterator(); tdi.hasNext();)
      mParents.remove(tdi.next());
  }

  /**
   * Cleans parent data for pre-saved resources in a post-process component.
   */
  private void cleanPresaved (String refbase) {
    if (refbase == null)
      return;
    LinkedList todel = new LinkedList();
    for (Iterator it = mParents.keySet().iterator(); it.hasNext();) {
      Object o = it.next();
      ParentPath presp = (ParentPath)mParents.get(o);
      // No value is ever null here: both cleaners remove every key they null out.
      if (presp.path.startsWith(refbase)) {
        todel.add(o);
        presp.clear();
        mParents.put(o, null);
      }
    }
    for (Iterator tdi = todel.iterator(); tdi.hasNext();)
      mParents.remove(tdi.next());
  }

  /**
   * Checks if we currently leave the post-process context.
   */
  private boolean isLeavingContext (String cp) {
    // Returns true only on the step from inside the context to outside it. Entering the context
    // returns false.
    ObjectLocator ol = new ObjectLocator(cp, null);
    // still outside context: enter?
    if (!inContext && ol.matches(mPostProcContext + "//*")) {
      inContext = true;
      return false;
    }
    // inside context: leave?
    if (inContext && !ol.matchesOrWithin(mPostProcContext + "//*")) {
      inContext = false;
      return true;
    }
    return false;
  }

  XiNode getStub () {
    return mDoc;
  }

  /**
   * Checks if path matches a XPP expression.
   */
  private boolean matchesXpath (String path, String pattern) {
    return new ObjectLocator(path, null).matches(pattern);
  }

  /**
   * Checks if path matches or is within a XPP expression.
   */
  private boolean matchesXpathOrWithin (String path, String pattern) {
    return new ObjectLocator(path, null).matchesOrWithin(pattern);
  }

  /**
   * Commits made changes (i.e. removals/additions of elements on current
   * node) to the target stream.
   */
  private void commitChanges () {
    try {
      XiSerializer.serialize(mDoc, mTarget, true);
      mTarget.flush();
      mTarget.close();
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new SmartMigrationException(
        "Error during finalizing target: "
          + e.getMessage());
    }
  }

  /**
   * Processes a particle. Sets all attributes, does the callback(s) and
   * offloads/readbacks. Updates the hosting node with the metadata
   * processed here.
   */
  private ProcessResult process (MetaElement element, AttributeMap atts,
    String currpath, Recursor rcr, HashMap parents) {
    try {
      // prepare
      AttributeMap map = makeMap(element, atts);
      HashMap stubvals = new HashMap(map);
      ProcessedParticle pp = new ProcessedParticle(element.mName, map);
      // Each copy inherits one fewer remaining copy. A count of 3 becomes 2, then 1, then 0, which
      // ends the chain.
      if (rcr.getIterator() != null)
        pp.setMoreOfThis(Math.max(rcr.getIterator().getMoreOfThis() - 1,
          0));
      ((ContextStack)mCustomData).setCurrentPath(element.mPath);

      // save subtree to be processed in post-process stage
      if (!postProcMode && matchesXpath(currpath, mPostProcLocator)) {
        // The parent path is stored, so the later walk recomputes the element's own step. Only the
        // last matching subtree is kept.
        String ncp =
          currpath.substring(0, currpath.lastIndexOf("/"));
        mPostProcNode =
          new Recursor(element.mNode, ncp, null, null);
      }

      // In export, the main pass handles elements outside the post-process locator and the
      // post-process pass handles those inside it. Any other element returns skipped, which also
      // skips its descendants.
      if (mMode == 1) {
        // do callback
        // check if current object is in post-processing
        boolean isinpost =
          matchesXpathOrWithin(currpath, mPostProcLocator);
        // decide if we need processing at this step
        boolean isproc =
          !postProcMode && !isinpost
            || postProcMode && isinpost;
        if (!isproc)
          return new ProcessResult(true);
        mObj.provideObjectProperty(pp, new ObjectLocator(
          element.mPath, rcr.expath), mCustomData);
        // finish callback
        maybeOffload(pp);
      }
      else if (mMode == 2) {
        // do callback
        StringBuffer errs = (StringBuffer)mErrorForecasts
          .get(currpath);
        // Forecast errors are looked up by the exact path string.
        if (errs != null)
          mObj.handleDeltaAdvisory(pp, new ObjectLocator(
            element.mPath, rcr.expath), mCustomData,
            getImportInfo(), new MetaDeltaException(currpath,
              errs.toString()));
        else
          mObj.receivedObjectProperty(pp, new ObjectLocator(
            element.mPath, rcr.expath), mCustomData,
            getImportInfo());
      }

      // process result
      if (pp == null || pp.isDelete()) {
        element.mNode.getParentNode().removeChild(element.mNode);
        return new ProcessResult(true);
      }

      // commit changes
      Map newmap = pp.getAtts();
      // The particle holds the same map that was built above. A null value, which includes an
      // empty string turned to null in makeMap, removes the attribute.
      for (Iterator it = newmap.keySet().iterator(); it.hasNext();) {
        ExpandedName name = (ExpandedName)it.next();
        String val = (String)map.get(name);
        if (val != null)
          element.mNode.setAttributeStringValue(name, val);
        else
          element.mNode.removeAttribute(name);
      }
      // copy particle if requested
      if (pp.getMoreOfThis() > 0) {
        Element base = element.mNode;
        // The copy goes after the original, or before it if reverse fill is set. Its attributes
        // are reset to the values read from the stub, not to the callback's edits.
        Element app = (Element)base.copy();
        XiNode p = base.getParentNode();
        XiNode ref = pp.isReverseFill() ? base: base.getNextSibling();
        // get reference element to add copy after current element
        app = (Element)p.insertBefore(app, ref);
        // reset attributes (for *Resources components)
        for (Iterator it = stubvals.keySet().iterator(); it.hasNext();) {
          ExpandedName name = (ExpandedName)it.next();
          String val = (String)stubvals.get(name);
          app.setAttributeStringValue(name, val == null ? "": val);
        }
        // setup recursor
        StringBuffer excp =
          rcr.expath == null || rcr.expath.length() == 0
            ? new StringBuffer(currpath)
            : rcr.expath;
        Recursor newrcr =
          new Recursor(app, currpath, excp, parents);
        rcr.clear();
        rcr = null;
        // link and return
        newrcr.setIterator(pp);
        // The caller walks the new copy next; the original's children are not processed further in
        // this call.
        return new ProcessResult(true, newrcr);
      }
      if (rcr.expath != null) {
        rcr.clear();
        rcr = null;
      }
      // add content as children within current node
      String cnt = pp.getContent();
      // Non-null content replaces every existing child of the element.
      if (cnt != null) {
        XiChildAxis ax = (XiChildAxis)XiChildAxis.getInstance();
        // step 1: remove all old children
        for (Iterator it = ax.iterator(element.mNode); it.hasNext();)
          element.mNode.removeChild((XiNode)it.next());
        // step 2: insert new content
        XiElement.moveContent(parseToNode(cnt), element.mNode);
      }
    }
    catch (ReplaceHandlerException rhe) {
      throw rhe; // rethrow
    }
    catch (SkipComponentException sce) {
      throw sce; // rethrow
    }
    catch (Exception e) {
      throw new SmartMigrationException(e);
    }
    return new ProcessResult(false);
  }

  private void resetAttributes (Element elem, AttributeMap map) {
    map = makeMap(null, map);
    Iterator it = map.keySet().iterator();
    while (it.hasNext()) {
      ExpandedName name = (ExpandedName)it.next();
      String val = (String)map.get(name);
      elem.setAttributeStringValue(name, val == null ? "": val);
    }
  }

  /** Create a node tree out of the provided named content. */
  private XiNode parseToNode (Object content) {
    // The root wrapper allows several top-level elements and declares the bc prefix used in
    // content. The root's children are moved into the target element.
    String root0 =
      "<root xmlns:bc=\"http://www.tibco.com/20050404/AX/BC\">";
    String root1 = "</root>";
    StringBuffer sb = new StringBuffer();
    String cnt = content.toString();
    InputSource src =
      new InputSource(new StringInputStream(
        sb.append(root0).append(cnt).append(root1).toString()));
    src.setSystemId("");
    try {
      XiNode node = mParser.parse(src);
      XiNode root = node.getFirstChild();
      return root;
    }
    catch (Exception e) {
      throw new SmartMigrationException("Provided content is malformed: "
        + e.getMessage());
    }
  }

  /**
   * Converts the meta attributes into an AttributeMap.
   */
  private AttributeMap makeMap (MetaElement elem, AttributeMap m) {
    // A typed value contributes its first atom as a string. An empty value becomes null. A value
    // starting with REFDECORS is replaced by the referenced file's content.
    AttributeMap map = new AttributeMap(elem);
    for (Iterator it = m.keySet().iterator(); it.hasNext();) {
      String att = null;
      ExpandedName name = (ExpandedName)it.next();
      MetaAtt matt = (MetaAtt)m.get(name);
      if (matt.mVal instanceof XmlTypedValue)
        att = ((XmlTypedValue)matt.mVal).getAtom(0).castAsString();
      else if (matt.mVal instanceof String)
        att = (String)matt.mVal;
      if ("".equals(att))
        att = null;
      else
        // if direct reference
        if (att != null && att.startsWith(REFDECORS)) {
          String rn = att.substring(REFDECORS.length());
          att = readRef(rn);
        }
      map.put(new ExpandedName(name.getNamespaceURI(), name
        .getLocalName()), att);
    }
    return map;
  }

  /** Updates the PresavedResources element. */
  private void updatePostProcResources () {
    // While this flag is set, getPos rewinds sibling counters once and process handles only
    // elements inside the locator. Clearing the node afterwards makes each saved subtree run once.
    postProcMode = true;
    if (mPostProcNode != null)
      processStub(mPostProcNode);
    postProcMode = false;
    mPostProcNode = null;
  }

  void setPostProcessLocator (String ctx, String frl) {
    mPostProcContext = ctx;
    mPostProcLocator = frl;
  }

  void setDirs (File t, String refdir) {
    mTemp = t;
    mRef = refdir;
  }

  File getTempDir () {
    return mTemp;
  }

  /** Saves and unlinks the data if needed. */
  private void maybeOffload (ProcessedParticle pp) {
    AttributeMap m = pp.getAtts();
    for (Iterator it = m.keySet().iterator(); it.hasNext();) {
      ExpandedName key = (ExpandedName)it.next();
      if (m.isRef(key)) {
        String name = createRef((String)m.get(key));
        m.put(key, REFDECORS + name);
      }
    }
  }

  /** Saves data to file and returns its name. */
  private String createRef (String s) {
    try {
      // Files are written under mTemp/compdir, for example "compref0-" plus the current millis.
      // mSeq keeps names unique within one millisecond.
      File f =
        new File(mTemp, "compdir" + File.separator + REFPREFIX + mSeq++
          + "-" + System.currentTimeMillis());
      FileOutputStream fos = new FileOutputStream(f);
      BufferedOutputStream bos =
        new BufferedOutputStream(fos, buffer.length);
      bos.write(s.getBytes("UTF-8"));
      bos.close();
      fos.close();
      return f.getName();
    }
    catch (Exception e) {
      throw new SmartMigrationException(
        "Error when saving temporary data: " + e.getMessage());
    }
  }

  /** Reads the named element. */
  private String readRef (String refname) {
    try {
      int r = 0;
      // Files are read from mTemp/mRef, which is not necessarily the directory createRef writes
      // to.
      File f = new File(mTemp, mRef + File.separator + refname);
      // A name that resolves outside the reference directory, for example through "..", is
      // rejected by comparing canonical paths.
      if (!isWithin(new File(mTemp, String.valueOf(mRef)), f))
        throw new SmartMigrationException(
          "Invalid reference name: " + refname);
      // initialize output bytearray
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      BufferedOutputStream bbaos = new BufferedOutputStream(baos);
      // read data from file
      FileInputStream fis = new FileInputStream(f);
      BufferedInputStream bis =
        new BufferedInputStream(fis, buffer.length);
      while ((r = bis.read(buffer)) != -1)
        bbaos.write(buffer, 0, r);
      bbaos.close();
      bis.close();
      // cleanups
      f.delete();
      return new String(baos.toByteArray(), "UTF-8");
    }
    catch (Exception e) {
      throw new SmartMigrationException(
        "Error when saving temporary data: " + e.getMessage());
    }
  }

  /** Checks whether a file lies below the given directory. */
  private static boolean isWithin (File base, File f) throws IOException {
    String b = base.getCanonicalPath();
    // The trailing separator stops "/t/ref" from accepting "/t/refx/f".
    if (!b.endsWith(File.separator))
      b += File.separator;
    return f.getCanonicalPath().startsWith(b);
  }

  // INNER CLASSES

  protected class MetaElement {
    protected Element mNode;
    protected ExpandedName mName;
    protected SmElement mSchElem;
    protected SmType mType;
    protected String mPath;
    private Map mAtts;

    MetaElement (Element elem, String xpath) {
      mNode = elem;
      mName = mNode.getName();
      mSchElem = (SmElement)mNode.getDeclaration();
      mType = mNode.getType();
      mPath = xpath;
    }

    void setAtts (Map atts) {
      mAtts = atts;
    }
  }

  private class MetaAtt {
    private Object mVal;
    private ExpandedName mName;
    private SmAttribute mSchAtt;

    MetaAtt (ExpandedName name, Object val, SmAttribute att) {
      mName = name;
      mVal = val;
      mSchAtt = att;
    }
  }

  /**
   * Stores parent data and keeps track of element positions within parent.
   */
  private class ParentPath {
    private String path;
    private HashMap namemap = new HashMap();
    private boolean isInitedPostProc = false;

    ParentPath (String p, ExpandedName name, int n) {
      path = p;
      namemap.put(name, Integer.valueOf(n));
    }

    int getPos (ExpandedName name) {
      // reset position data on start of post-process
      if (postProcMode && !isInitedPostProc)
        rewind();
      Integer p = (Integer)namemap.get(name);
      int ret = p == null ? 0: p.intValue();
      namemap.put(name, Integer.valueOf(++ret));
      return ret;
    }

    void clear () {
      path = null;
      if (namemap != null)
        namemap.clear();
      namemap = null;
    }

    void rewind () {
      for (Iterator it = namemap.keySet().iterator(); it.hasNext();)
        namemap.put(it.next(), Integer.valueOf(0));
      isInitedPostProc = true;
    }
  }

  /**
   * A recursor object helps us to store the necessary information about a
   * subsequent recursion step.
   */
  private class Recursor {
    private XiNode node; // the recursed node
    private String currpath; // the current path below that node
    StringBuffer expath; // expanded path
    private HashMap prevparents; // the parent data
    private ProcessedParticle part; // the part from which we came

    Recursor (XiNode n) {
      this(n, null, null, null);
    }

    Recursor (XiNode n, String cp, StringBuffer excp, HashMap pp) {
      node = n;
      currpath = cp;
      expath = excp;
      prevparents = pp;
    }

    void setIterator (ProcessedParticle p) {
      part = p;
    }

    ProcessedParticle getIterator () {
      return part;
    }

    void clear () {
      node = null;
      currpath = null;
      expath = null;
      prevparents = null;
      part = null;
    }

    @Override
    public Recursor clone () {
      Recursor clone = new Recursor(node);
      clone.currpath = currpath;
      clone.expath = expath;
      clone.prevparents = prevparents;
      clone.part = part;
      return clone;
    }
  }

  /**
   * Stores the process result: whether the component was skipped, or
   * whether a further recursion step is needed.
   */
  private class ProcessResult {
    protected boolean skipped = false;
    protected boolean recurse = false;
    protected Recursor rcr = null;

    ProcessResult (boolean sk) {
      skipped = sk;
    }

    ProcessResult (boolean rec, Recursor r) {
      recurse = rec;
      rcr = r;
    }
  }

} // class

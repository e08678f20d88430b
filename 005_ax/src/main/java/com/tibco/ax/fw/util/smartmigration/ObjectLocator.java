package com.tibco.ax.fw.util.smartmigration;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Locates single objects or parts of other components or the whole component.
 * With search functions and pattern matching.
 * Provide this object for every ProvideObjectProperty request.
 * @remark search path should be XPath-like: /a/b[1]/c[0]
 */
public class ObjectLocator {
  private String mPath;
  private StringBuffer mExPath;

  /**
   * Creates a new object.
   *
   * @param path The path in which we currently iterate.
   * @param excp The path from which we were copied, or null if none.
   */
  public ObjectLocator (String path, StringBuffer excp) {
    mPath = path;
    mExPath = excp;
  }

  /**
   * Splits path into subsets separated by a delimiter. Splitchar is "/".
   * @param path the path to partition.
   * @return collection of partitions of paths, without delimiter.
   */
  private Vector partition (String path) {
    // Example: "/a//b[2]" yields ["a", "", "b[2]"]. The empty entry marks "//", and a leading "/"
    // adds nothing.
    Vector parts = new Vector();
    StringTokenizer st = new StringTokenizer(path, "/", true);
    String prev = null;
    String tok = null;
    while (st.hasMoreTokens()) {
      tok = st.nextToken().trim();
      boolean gotdel = "/".equals(tok);
      if (gotdel && "/".equals(prev))  // `//`
        parts.add("");
      else if (!gotdel)
        parts.add(tok);
      prev = tok;
    }
    return parts;
  }

  /**
   * Checks if the current element is the first of its siblings.
   * @return true if its position is 1, false if not.
   */
  public boolean isFirst () {
    return getElementOrder() == 1;
  }

  public boolean equals (Object loc) {
    if (loc instanceof ObjectLocator)
      return matches(((ObjectLocator)loc).getPath());
    else
      return super.equals(loc);
  }

  public String getCopyOf () {
    return mExPath==null ? null : mExPath.toString();
  }

  /**
   * The whole path must match, because String.matches anchors at both ends.
   */
  public boolean matches (String path) {
    return path == null ? false: mPath.matches(buildExpr(path));
  }

  public boolean matchesOrWithin (String path) {
    return path == null ? false: mPath.matches(buildExpr(path))
      || mPath.matches(buildExpr(path + "//*"));    
  }

  public boolean matchesOrCopyOf (String path) {
    boolean res = path == null ? false: mPath.matches(buildExpr(path));
    return res ? true : path == null || mExPath == null ? false :
      mExPath.toString().matches(buildExpr(path));
  }

  /**
   * Transforms a given XPP path into a regular expression. Formats aren't
   * checked.
   * 
   * @remark returns null if anything goes wrong.
   * @see matches
   * @see matchesOrCopyOf
   * @see matchesOrWithin
   */
  private String buildExpr (String path) {
    try {
      Vector pv = partition(path);
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < pv.size(); ++i) {
        String p = (String)pv.get(i);
        // "//"
        if ("".equals(p)) {
          sb.append("(/[^/]+)*");
          continue;
        }
        // "*"
        if ("*".equals(p)) {
          sb.append("(/[^/]+)");
          continue;
        }
        // element without "[" "]"
        if (p.indexOf("[") == -1) {
          sb.append("/").append(p).append("(\\[\\d+\\])?");
          continue;
        }
        // default: complete XPP
        p = p.replaceAll("\\[", "\\\\[");
        p = p.replaceAll("\\]", "\\\\]");
        sb.append("/").append(p);
      }
      return sb.toString();
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns the original path passed on instantiation.
   */
  public String getPath () {
    return mPath;
  }

  /**
   * Parses the number after the last "[", so "/a[1]/b[3]" gives 3. The last step must carry an
   * index, or parsing throws.
   */
  public int getElementOrder () {
    int p = getPath().lastIndexOf("[");
    String ep = getPath().substring(p + 1).replaceAll("\\]", "");
    return new Integer(ep).intValue();
  }

  /**
   * Uses the first step with that name, so "b" in "/a[1]/b[3]" gives 3. Returns -1 if the step or
   * its "]" is missing.
   */
  public int getElementOrder (String elem) {
    if (elem == null)
      return -1;
    int p = getPath().indexOf("/" + elem + "[");
    if (p == -1)
      return -1;
    p += elem.length() + 1;
    int p2 = getPath().substring(p + 1).indexOf("]");
    if (p2 == -1)
      return -1;
    String ep = getPath().substring(p + 1, p + 1 + p2).replaceAll("\\]", "");
    return new Integer(ep).intValue();
  }

  /**
   * Provides the name of the current element without non-unique order.
   * This name is the ExpandedName's localname part.
   */
  public String getElementName () {
    // "/a[1]/b[3]" gives "b". The last step must contain "[".
    int pos1 = mPath.lastIndexOf("/");
    int pos2 = pos1 + mPath.substring(pos1).indexOf("[");
    return mPath.substring(pos1 + 1, pos2);
  }
}

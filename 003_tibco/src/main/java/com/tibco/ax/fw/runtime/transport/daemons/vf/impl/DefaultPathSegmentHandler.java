/*
 * Supplies the default path segment behaviour: every entry counts as a single path part, names are
 * shown unchanged at any level, and no entry is ever hidden.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegmentHandler;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;

public class DefaultPathSegmentHandler implements IPathSegmentHandler
{
   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegmentHandler#getNumberofParts(com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry)
    */
   public int getNumberofParts(IEntry entry)
   {
      // In split mode DefaultSystemPath.next therefore consumes exactly one part for a composed
      // segment that uses this handler.
      return 1;
   }



   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegmentHandler#getShownName(java.lang.String, int)
    */
   public String getShownName(String name, int Level)
   {
   return name;
   }


   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegmentHandler#isHiden(java.lang.String, com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry, com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder)
    */
   public boolean isHiden(String name, IEntry entry, IVFSBuilder vfs)  throws VFSException
   {

      // Returns false for every name without consulting the entry or builder, so it never throws
      // the declared VFSException.
      return false;
   }

}

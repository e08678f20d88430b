/*
 * Splits a slash-separated path into parts and walks them one level at a time for the virtual file
 * system. The constructor normalizes the string into an array. next first moves the cursor to just
 * before the part matching the given entry's depth. It then consumes one or more parts according
 * to the path segment the builder registered for that entry's level. mPosition is the index of the
 * last consumed part (-1 before any), and mCurrentSubLevel records how many extra parts the last
 * composed step used; the cursor only moves forward.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IConstants;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IPathHandler;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegment;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;

import java.util.NoSuchElementException;

import org.apache.commons.lang.StringUtils;

public class DefaultSystemPath implements IPathHandler,IConstants
{
   /**
    * Holds path parts without the blank leading element; it has length 0 for the root path.
    */
   private String[] mPath;
   protected IVFSBuilder mVFS;
   private int mPosition;
   private int mCurrentSubLevel;
   
   /**
    * 
    * @param path
    * @param vfs
    * @throws VFSException
    */
   public DefaultSystemPath(String path, IVFSBuilder vfs) throws VFSException
   {
      if(StringUtils.isEmpty(path))
         throw new IllegalArgumentException("input param path can't be empty");
      // The root path yields zero parts, so hasNext is false from the start.
      if(path.equals("/"))
         mPath = new String[0];
      else
      {
         // Example: "/inbox/AS2/send/" loses its trailing slash, then splits into "", "inbox",
         // "AS2", "send"; the blank first element is dropped, leaving three parts. A path without
         // a leading slash keeps all its parts.
         String temp[] = normalizePath(path).split("/");
         if (StringUtils.isEmpty(temp[0]))
         { //ignore the first blank string
            mPath  = new String[temp.length-1];
            System.arraycopy(temp, 1, mPath, 0, mPath.length);
         }
         else
         {
            mPath = temp;
         }
      }
      mVFS = vfs;
      mPosition = -1;
      mCurrentSubLevel = 0;
   }
   
   protected String normalizePath(String path)
   {
      // Guard so the root path is not reduced to an empty string.
      if(path.equals("/")) return path;
      return StringUtils.removeEnd(path, "/");      
   }
   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IPathHandler#hasNext()
    */
   public boolean hasNext()
   {
      // With three parts, position 1 gives true and position 2 gives false.
      return  mPosition < (mPath.length-1);
   }
   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IPathHandler#skipTo(int)
    */
   public boolean skipTo(int level)
   {
      // The cursor only moves forward or stays put: a level behind the cursor or at or beyond the
      // part count returns false and leaves the cursor unchanged; level -1 is accepted while the
      // cursor is still -1.
      if((mPosition <= level) && (level < mPath.length))
      {
         mPosition = level;
         return true;
      }
      return false;
   }
   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IPathHandler#next(com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry)
    */   
   public String next(IEntry entry) throws VFSException
   {      
      // Reset so that a non-composed step reports sub-level 0.
      mCurrentSubLevel = 0; // re-init
      // An entry already holding N parts puts the cursor at index N-1, so the part consumed next
      // is index N; a cursor already past that, or N beyond the array, ends in VFSException.
      if(!skipTo(entry.getNumofPartInPath() - 1)) 
      {
         throw new VFSException(entry.getNumofPartInPath() - 1 + " is out of range");
      }
      if(hasNext())
      {
         // The entry's level is used as the sequence number, which matches the order in which
         // DefaultVFSBuilder.init registers segments.
         IPathSegment pathSegment = mVFS.getPathSegmentBySequenceNumber(entry.getLevel());         
         if(pathSegment.isComposed())
         {
            if(!mVFS.isComposedPathSplited())
            {
               // Unsplit mode: a single part such as "a.b" is returned as "a/b".
               return mPath[++mPosition].replace(".", "/");
            }
            else
            {
               StringBuffer buffer = new StringBuffer();
               int i = 0;
               // Example: with numofParts 2 and parts "x", "y", "z" left, the buffer becomes
               // "x/y/", "x/y" is returned, the cursor advances two places and the sub-level is 1.
               // With one part left the loop stops early and the sub-level is 0; with numofParts 0
               // it returns "" with sub-level -1 and no move.
               int numofParts = pathSegment.getPathSegmentHandler().getNumberofParts(entry);
               for(;(i < numofParts) && hasNext();i++)
               {
                  buffer.append(mPath[++mPosition]).append("/");
               }
               mCurrentSubLevel = i - 1;
               return normalizePath(buffer.toString());
            }
         }
         else
         {
          return   mPath[++mPosition];
         }
      }
      // Reached when the cursor already sits on the last part.
      throw new NoSuchElementException();
         
   }   
   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IPathHandler#getCurrentSubLevel()
    */
   public int getCurrentSubLevel()
   {
      return mCurrentSubLevel;
   }
   /**
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IPathHandler#getCurrentLevel()
    */
   public int getCurrentLevel()
   {
      return mPosition;
   }
   /**
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IPathHandler#getPart(int)
    */
   public String getPart(int level)
   {
      // Levels are 1-based here: getPart(1) returns the first part, while 0, negatives and values
      // above the part count return null.
      if((level > mPath.length) || (level < 1))
      {
         return null;
      }
      return mPath[level - 1];
   }
}

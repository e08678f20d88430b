/*
 * Describes one level of the virtual file tree. Each level has a sequence number that is its
 * position, a name, and a flag saying whether its entries may span several path parts. It also
 * holds a list handler that produces its children and a path segment handler that decides part
 * count, shown name and hiding. The four constructors validate the same inputs and differ only in
 * how the two handlers are supplied: as objects, or as class names instantiated by reflection. The
 * segment has no setters; DefaultVFSBuilder registers it and DefaultSystemPath looks it up by
 * sequence number while walking a path.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IListHandler;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegment;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegmentHandler;

import org.apache.commons.lang.StringUtils;

public class DefaultPathSegment implements IPathSegment
{
   /**
    * Loaded by reflection in the constructor that takes only a list handler class name; the class
    * must implement IPathSegmentHandler and have a public no-argument constructor, or construction
    * fails with VFSException.
    */
   private static final String DEFAULT_PATHSEGEMENT_HANDLER_CLASS_NAME = "com.tibco.ax.fw.runtime.transport.daemons.vf.impl.DefaultPathSegmentHandler";
   private int mSequenceNubmer;
   private String mName ;
   /**
    * When true, DefaultSystemPath either turns dots into slashes in one part or joins several
    * parts, depending on the builder's split setting.
    */
   private boolean mComposed = false;
   private IListHandler mListHandler;
   private IPathSegmentHandler mPathSegmentHandler;

   public DefaultPathSegment(int sequenceNubmer,String name,boolean composed,IListHandler listHandler) throws VFSException
   {
      // The sequence number must be zero or more and the name non-empty (StringUtils.isEmpty
      // treats null as empty); the list handler is not checked here.
      if((sequenceNubmer < 0) || StringUtils.isEmpty(name))
         throw new IllegalArgumentException("either sequence number or name is invalid");
      mSequenceNubmer = sequenceNubmer;
      mName = name;
      mComposed = composed;
      mListHandler = listHandler;
      // Default behaviour: one path part per entry, names shown unchanged, nothing hidden.
      mPathSegmentHandler = new DefaultPathSegmentHandler();
   }

   public DefaultPathSegment(int sequenceNubmer,String name,boolean composed,IListHandler listHandler,IPathSegmentHandler pathSegmentHandler) throws VFSException
   {
      if((sequenceNubmer < 0) || StringUtils.isEmpty(name))
         throw new IllegalArgumentException("either sequence number or name is invalid");
      mSequenceNubmer = sequenceNubmer;
      mName = name;
      mComposed = composed;
      mListHandler = listHandler;
      // Stored exactly as passed, null included.
      mPathSegmentHandler = pathSegmentHandler;
   
   }
   
   public DefaultPathSegment(int sequenceNubmer,String name,boolean composed,String listHandlerClassName,String pathSegmentHandlerClassName) throws VFSException
   {
      // Both handler class names must also be non-empty, checked before any class is loaded.
      if((sequenceNubmer < 0) ||  StringUtils.isEmpty(name) || StringUtils.isEmpty(listHandlerClassName) || StringUtils.isEmpty(pathSegmentHandlerClassName))
         throw new IllegalArgumentException("either sequence number, name or list handler name is invalid");
      mSequenceNubmer = sequenceNubmer;
      mName = name;
      mComposed = composed;      
      try 
      {
         // Any failure here (class not found, no usable no-argument constructor, or a cast to the
         // interface) is wrapped in VFSException; the path segment handler is created first, so a
         // bad handler name stops construction before the list handler class is loaded.
         mPathSegmentHandler = (IPathSegmentHandler) Class.forName(pathSegmentHandlerClassName).newInstance();
         mListHandler = (IListHandler) Class.forName(listHandlerClassName).newInstance();
      }
      catch (Exception e)
      {
         throw new VFSException(e);
      }
   }
   
   public DefaultPathSegment(int sequenceNubmer,String name,boolean composed,String listHandlerClassName) throws VFSException
   {
      if((sequenceNubmer < 0) ||  StringUtils.isEmpty(name) || StringUtils.isEmpty(listHandlerClassName))
         throw new IllegalArgumentException("either sequence number, name or list handler name is invalid");
      mSequenceNubmer = sequenceNubmer;
      mName = name;
      mComposed = composed;
      try
      {
         // Same as the constructor above, but the path segment handler comes from the default
         // class name constant, also through reflection.
         mPathSegmentHandler = (IPathSegmentHandler) Class.forName(DEFAULT_PATHSEGEMENT_HANDLER_CLASS_NAME).newInstance();
         mListHandler = (IListHandler) Class.forName(listHandlerClassName).newInstance();
      }
      catch (Exception e)
      {
         throw new VFSException(e);
      }
   }
   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegment#isComposed()
    */
   public boolean isComposed()
   {
      return mComposed;
   }
   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegment#getListHandler()
    */
   public IListHandler getListHandler()
   {
      return mListHandler;
   }
   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegment#getSequenceNumber()
    */
   public int getSequenceNumber()
   {
      return mSequenceNubmer;
   }
   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegment#getName()
    */
   public String getName()
   {
      return mName;
   }
   /* (non-Javadoc)
    * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegment#getPathSegmentHandler()
    */
   public IPathSegmentHandler getPathSegmentHandler()
   {
      return mPathSegmentHandler;
   }
}

package com.tibco.ax.fw.xml5.legacy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

// --------------------------------------------------------------------------
//     This class implements generic AttributeNode objects.
//     These are the generic structuring objects which hold semi-structured
//     data.
// --------------------------------------------------------------------------

public class AttributeNode extends NamedObject
                 implements Cloneable, Serializable, Gettable {
// --------------------------------------------------------------------------
// *****************************     M E M B E R   D A T A     ****************
// --------------------------------------------------------------------------

   private static final long serialVersionUID = -479378103420931472L;

   private static final int VALUE = 1;
   private static final int BRANCH = 2;
   private static final int BOTH_VALUE_AND_BRANCH = 3;

   protected ArrayOfNamed nodes;

   protected boolean mru = false;
   protected boolean unique = false;

   protected static final int NOT_ARRAY_INDEX = -1;
   protected static final int OUT_OF_RANGE = Integer.MAX_VALUE;

   final static boolean LIST_PRINT = true;

// --------------------------------------------------------------------------
// ********************************     P U B L I C    **********************
// --------------------------------------------------------------------------

   public AttributeNode()
   {
   }

// --------------------------------------------------------------------------
   public AttributeNode( String name)
   {
      this( name, false, false);
   }

// --------------------------------------------------------------------------
   public AttributeNode( String name, boolean mru, boolean unique)
   {
      setName( name);
      this.mru = mru;
      this.unique = unique;
   }

// --------------------------------------------------------------------------
   public AttributeNode( String name, boolean mru, boolean unique, boolean intern)
   {
      setName( name, intern);
      this.mru = mru;
      this.unique = unique;
   }

// --------------------------------------------------------------------------
   public int estimateSize()
   {
      int size = SizeOf.sizeof( this);
      int count = getCount();
      for (int i=0; i<count; i++) {
         Object child = get( i);
         if (child instanceof AttributeNode) {
            size += ((AttributeNode)child).estimateSize();
         }
         else if (child instanceof NameValue) {
            NameValue nv = (NameValue)child;
            size += SizeOf.sizeof( nv.getName());
            size += SizeOf.sizeof( nv.getValue());
         }
      }
      return size;
   }

// --------------------------------------------------------------------------
      /**
       *  Method to add an attribute to this node
      *
       *  @param key the name of the attribute
       *  @param value the value of the attribute
       */
   public Object addAttribute( String key, Object value)
   {
      if (null == value) {
         return null;
      }
      else if (value instanceof byte[]) {
         return addAttribute( path( key), (byte[])value);
      }
      return addAttribute( path( key), value);
   }

// --------------------------------------------------------------------------
      /**
       *  Method to add an attribute to this node
       *
       *  @param key the name of the attribute
       *  @param value the value of the attribute
       */
   public Object addAttribute( Path key, byte[] value)
   {
      if (null == value) {
         return null;
      }

      NameValue nv = new NameValue( key.lastName(), value);
      add( (NamedObject)nv, key, VALUE);

      return value;
   }

// --------------------------------------------------------------------------
      /**
       *  Method to add an attribute to this node
      *
       *  @param key the name of the attribute
       *  @param value the value of the attribute
       */
   public Object addAttribute( Path key, Object value)
   {
      if (null == value) {
         return null;
      }

      NameValue nv = new NameValue( key.lastName(), value);
      add( (NamedObject)nv, key, VALUE);

      return value;
   }

// --------------------------------------------------------------------------
      /**
       *  appends nodes and/or attributes to this node with the specified key
       *
       *  @param key the name of the attribute to append
       *  @param value the value to append
       */
   public void append( String key, Object value)
   {
      append( path( key), value);
   }

// --------------------------------------------------------------------------
      /**
       *  appends nodes and/or attributes to this node with the specified key
       *
       *  @param key the name of the attribute to append
       *  @param value the value to append
       */
   public void append( Path key, Object value)
   {
      if (value instanceof AttributeNode) {
         addNode( key, (AttributeNode)value, VALUE);
      }
      else if (null != value) {
         addAttribute( key, value);
      }
   }

// --------------------------------------------------------------------------
      /**
       *  replaces an attribute of this node with the specified key
       *
       *  @param key the name of the attribute/node to replace
       *  @param value the value of the attribute to replace
       */
   public Object replace( String key, Object value)
   {
      return replace( path( key), VALUE, value);
   }

// --------------------------------------------------------------------------
      /**
       *  replaces an attribute of this node with the specified key
       *
       *  @param key the name of the attribute/node to replace
       *  @param value the value of the attribute to replace
       */
   public Object replace( Path key, Object value)
   {
      return replace( key, VALUE, value);
   }

// --------------------------------------------------------------------------
      /**
       *  remove an attribute/node of this node
       *
       *  @param key the name of the attribute/node to remove
       */
   public Object remove( String key)
   {
      return remove( path( key));
   }

// --------------------------------------------------------------------------
      /**
       *  remove an attribute/node of this node
       *
       *  @param key the name of the attribute/node to remove
       */
   public Object remove( Path key)
   {
      return remove( key, VALUE, BOTH_VALUE_AND_BRANCH);
   }

// --------------------------------------------------------------------------
   /**
    *  removes *every* node and/or attribute matching the node name.
    *  
    *  @param nodeName
    *  @return true - at least one node was found and removed
    *               false - none were found
    */
   public boolean removeMatching( String nodeName)
   {
      if (null != nodeName) { nodeName = nodeName.intern(); }
      return removeMatchingNodes( nodeName, false);
   }

   private final boolean removeMatchingNodes( String nodeName, boolean nodeFound)
   {
      boolean finalNodeFound = nodeFound;
      if (null != nodes) {
         for (int i=nodes.cnt-1; 0<=i; i--) {
            NamedObject no = nodes.get( i);
            if (nodeName == no.getName()) {
               nodes.remove( i);
               finalNodeFound = true;
            }
            else if (no instanceof AttributeNode) {
               finalNodeFound = ((AttributeNode)no).removeMatchingNodes( nodeName, finalNodeFound);
            }
         }
      }

      return finalNodeFound;
   }

// --------------------------------------------------------------------------
      /**
       *  replaces an attribute of this node
      *
       *  @param key the name of the attribute to replace
      *  @param value the new value of the attribute
       */
   public Object replaceAttribute( String key, Object value)
   {
      return replace( path( key), VALUE, new NameValue( "", value));
   }

// --------------------------------------------------------------------------
      /**
       *  replaces an attribute of this node
      *
       *  @param key the name of the attribute to replace
       *  @param value the new value of the attribute
       */
   public Object replaceAttribute( Path key, Object value)
   {
      return replace( key, VALUE, new NameValue( "", value));
   }

// --------------------------------------------------------------------------
   private Object replace( Path key, int i, Object value)
   {
      String k = key.nameAt( i-1);

      int subIndex = NOT_ARRAY_INDEX;
      NamedObject no;

      int keySize = key.size();
      if (i >= keySize)
      {
         if (value instanceof AttributeNode  ||
             value instanceof NameValue) {
            no = (NamedObject)value;
            no.setName( k);
         } else {
            no = new NameValue( k, value);
         }

         if (null == nodes) {
            nodes = new ArrayOfNamed( mru, unique);
            nodes.add( no);
            return null;
         }

         final NamedObject old = nodes.replace( no);
         if (old instanceof NameValue) {
            return ((NameValue)old).getValue();
         } else {
            return old;
         }
      }

      String k2 = key.nameAt( i);

      if ('[' == k2.charAt( 0)) {
         subIndex = parseArrayIndex( k2, k);
         if (OUT_OF_RANGE == subIndex) { subIndex=0; }
      }

      AttributeNode n = null;
      if (null == nodes)
      {
         int j = subIndex;
         if (0 > j) { j = 0; }

         for ( ; 0<=j; j--) {
            n = newNode( k);
            addNode( n);
         }
      }
      else
      {
         n = findSubNode( k, subIndex);

         if (null == n)
         {
            if (NOT_ARRAY_INDEX != subIndex) {
               int j = subIndex - getKeyCount( k, false/*doIntern*/);
               for ( ; 0<=j; j--) {
                  n = newNode( k);
                  addNode( n);
               }
            }
            else {
               n = newNode( k);
               addNode( n);
            }
         }
      }

      if (NOT_ARRAY_INDEX != subIndex) {
         return n.replace( key, i+2, value);
      }
      else {
         return n.replace( key, i+1, value);
      }
   }

// --------------------------------------------------------------------------
   private final int parseArrayIndex( String s, String key)
   {
      try {
         int i = Integer.parseInt( s.substring(1,s.length()-1));
         if (0 > i) {
            i += getKeyCount( key, false/*doIntern*/);
            if (0 > i) { i = OUT_OF_RANGE; }
         }
         return i;
      } catch (Exception e) {
         return NOT_ARRAY_INDEX;
      }
   }

// --------------------------------------------------------------------------
   private final boolean isArrayIndex( String s)
   {
      try {
         Integer.parseInt( s.substring(1,s.length()-1));
         return true;
      } catch (Exception e) {
      }

      return false;
   }

// --------------------------------------------------------------------------
   public PathValue getClosestValue( Path key)
   {
      return getClosestValue( key, VALUE);
   }

// --------------------------------------------------------------------------
   private PathValue getClosestValue( Path key, int i)
   {
      String k = key.nameAt( i-1);

      int keySize = key.size();
      if (i >= keySize)
      {
         if (null != nodes)
         {
            NamedObject n = nodes.get( k, false/*doIntern*/);

            if (n instanceof NameValue) {
               return new PathValue( null, ((NameValue)n).getValue());
            }
         }

         return null;
      }

      String k2 = key.nameAt( i);

      int subIndex = NOT_ARRAY_INDEX;
      if ('[' == k2.charAt( 0)) {
         subIndex = parseArrayIndex( k2, k);
      }

      if (NOT_ARRAY_INDEX != subIndex && i+1 == keySize)
      {
         if (null != nodes) {
            NamedObject n = nodes.get( k, false/*doIntern*/, subIndex);
            if (n instanceof NameValue) {
               return new PathValue( null, ((NameValue)n).getValue());
            }
         }

         return null;
      }

      if (null == nodes) { return null; }

      NamedObject n = nodes.get( k, false/*doIntern*/, subIndex);

      if (n instanceof AttributeNode)
      {
         if (NOT_ARRAY_INDEX != subIndex) {
            return ((AttributeNode)n).getClosestValue( key, i+2);
         }

         return ((AttributeNode)n).getClosestValue( key, i+1);
      }
      else if (n instanceof NameValue)
      {
         if (NOT_ARRAY_INDEX != subIndex) {
            return new PathValue( key.subPath( i+1), ((NameValue)n).getValue());
         }

         return new PathValue( key.subPath( i), ((NameValue)n).getValue());
      }

      return null;
   }

// --------------------------------------------------------------------------
   public PathValue getClosest( Path key)
   {
      return getClosest( key, VALUE, true);
   }

// --------------------------------------------------------------------------
   public PathValue getClosestParent( Path key)
   {
      int len = key.size();

      if (1 == len) {
         return new PathValue( key, this);
      }

      String lastName = key.lastName();

      if (isArrayIndex( lastName))
      {
         if (2 == len) { return new PathValue( key, this); }

         PathValue pv = getClosest( key.subPath( 0, len-2), VALUE, false);

         if (null == pv.path) {
            pv.path = key.subPath( len-2);
         }
         else {
            pv.path = pv.path.append( key.subPath( len-2));
         }

         return pv;
      }

      PathValue pv = getClosest( key.subPath( 0, len-1), VALUE, false);

      if (null == pv.path) {
         pv.path = new Path( lastName);
      }
      else {
         pv.path = pv.path.append( lastName);
      }

      return pv;
   }

// --------------------------------------------------------------------------
   // returns the deepest existing match; an unmatched rest of the key is kept as the path
   public PathValue getClosest( Path key, int i, boolean allowNullLeaf)
   {
      if (null == key) { return new PathValue( key, this); }

      String k = key.nameAt( i-1);

      int keySize = key.size();
      if (i >= keySize)
      {
         if (null != nodes)
         {
            NamedObject n = nodes.get( k, false/*doIntern*/);

            if (n instanceof NameValue) {
               final Object v = ((NameValue)n).getValue();
               if (null != v || allowNullLeaf) {
                  return new PathValue( null, v);
               }
            } else if (null != n) {
               return new PathValue( null, n);
            }
         }

         if (1 < i) {
            return new PathValue( key.subPath( i-1), this);
         } else {
            return new PathValue( key, this);
         }
      }

      String k2 = key.nameAt( i);

      int subIndex = NOT_ARRAY_INDEX;
      if ('[' == k2.charAt( 0)) {
         subIndex = parseArrayIndex( k2, k);
      }

      if (NOT_ARRAY_INDEX != subIndex && i+1 == keySize)
      {
         if (null != nodes) {
            NamedObject n = nodes.get( k, false/*doIntern*/, subIndex);
            if (n instanceof NameValue) {
               final Object v = ((NameValue)n).getValue();
               if (null != v || allowNullLeaf) {
                  return new PathValue( null, v);
               }
            } else if (null != n) {
               return new PathValue( null, n);
            }
         }

         if (1 < i) {
            return new PathValue( key.subPath( i-1), this);
         } else {
            return new PathValue( key, this);
         }
      }

      if (null == nodes) { return new PathValue( key, this); }

      NamedObject n = nodes.get( k, false/*doIntern*/, subIndex);

      if (n instanceof AttributeNode)
      {
         if (NOT_ARRAY_INDEX != subIndex) {
            return ((AttributeNode)n).getClosest( key, i+2, allowNullLeaf);
         }

         return ((AttributeNode)n).getClosest( key, i+1, allowNullLeaf);
      }
      else if (n instanceof NameValue)
      {
         if (NOT_ARRAY_INDEX != subIndex) {
            return new PathValue( key.subPath( i+1), ((NameValue)n).getValue());
         }

         return new PathValue( key.subPath( i), ((NameValue)n).getValue());
      }

      if (1 < i) {
         return new PathValue( key.subPath( i-1), this);
      } else {
         return new PathValue( key, this);
      }
   }

// --------------------------------------------------------------------------
      /**
       *  returns an attribute of this node
      *
       *  @param key the name of the attribute to return
       */
   public Object getAttribute( String key)
   {
      return getAttribute( path( key));
   }

// --------------------------------------------------------------------------
      /**
       *  returns an attribute of this node
      *
       *  @param key the name of the attribute to return
       */
   public Object getAttribute( Path key)
   {
      return get( key, VALUE, VALUE);
   }

// --------------------------------------------------------------------------
      /**
       *  returns an attribute or node of this node
      *
       *  @param key the name of the attribute to return
       */
   public Object get( String key)
   {
      return get( path( key));
   }

// --------------------------------------------------------------------------
      /**
       *  returns an attribute or node of this node
      *
       *  @param key the name of the attribute or node to return
       */
   @Override
   public Object get( Path key)
   {
      return get( key, VALUE, BOTH_VALUE_AND_BRANCH);
   }

// --------------------------------------------------------------------------
      /**
       *  returns an attribute or node of this node
      *
       *  @param key the name of the attribute or node to return
       */
   private Object get( Path key, int i, int returnTypes)
   {
      String k = key.nameAt( i-1);

      int subIndex;

      int keySize = key.size();
      if (i >= keySize)
      {
         if (null == nodes) { return null; }

         if (BOTH_VALUE_AND_BRANCH == returnTypes) {
            NamedObject n = nodes.get( k, false/*doIntern*/);
            if (n instanceof NameValue) {
               return ((NameValue)n).getValue();
            } else {
               return n;
            }
         }

         int cnt = nodes.getSize();
         for (int j=0; j<cnt; j++) {
            NamedObject n = nodes.get( j);
            if ((n.getName() == k) || ("*" == k)) {
               if (VALUE != returnTypes) {
                  return n;
               } else if (n instanceof NameValue) {
                  return ((NameValue)n).getValue();
               }
            }
         }

         return null;
      }

      String k2 = key.nameAt( i);

      subIndex = NOT_ARRAY_INDEX;
      if ('[' == k2.charAt( 0)) {
         subIndex = parseArrayIndex( k2, k);
      }

      if (NOT_ARRAY_INDEX != subIndex && i+1 == keySize)
      {
         if (null != nodes)
         {
            NamedObject n = nodes.get( k, false/*doIntern*/, subIndex);

            if (n instanceof NameValue) {
               if (0 != (VALUE & returnTypes)) {
                  return ((NameValue)n).getValue();
               }
            } else {
               if (0 != (BRANCH & returnTypes)) {
                  return n;
               }
            }
         }

         return null;
      }

      if (null == nodes) { return null; }

      int cnt = nodes.getSize();
      for (int j=0; j<cnt; j++) {
         NamedObject n = nodes.get( j);

         if ((n.getName() == k) || ("*" == k)) {
            if (0 >= subIndex) {
               Object v;
               if (n instanceof AttributeNode)
               {
                  if (NOT_ARRAY_INDEX != subIndex) {
                     v = ((AttributeNode)n).get( key, i+2, returnTypes);
                  }
                  else {
                     v = ((AttributeNode)n).get( key, i+1, returnTypes);
                  }

                  if (null != v) {
                     if (v instanceof NameValue) {
                        v = ((NameValue)v).getValue();
                     }
                     return v;
                  }
               } else if (NOT_ARRAY_INDEX != subIndex) {
                  return null;
               }
            } else {
               subIndex--;
            }
         }
      }

      return null;
   }

// --------------------------------------------------------------------------
      /**
       *  This method returns a member object based on its index.
      *
       *  @param index the index of the namedlinked object to return.
       */
   public NamedObject get( int index)
   {
      if (null != nodes)
         return nodes.get( index);

      return null;
   }

// --------------------------------------------------------------------------
      /**
       *  This method returns a member attribute based on its index.
      *
       *  @param index the index of the namedlinked object to return.
       */
   public NameValue getAttribute( int index)
   {
      if (null == nodes) { return null; }

      int cnt = nodes.getSize();
      for (int i=0; i<cnt; i++) {
         NamedObject n = nodes.get( i);

         if (n instanceof NameValue) {
            if (0 == index) {
               return (NameValue)n;
            }
            index--;
         }
      }

      return null;
   }

// --------------------------------------------------------------------------
      /**
       *  This method returns a member node based on its index.
      *
       *  @param index the index of the namedlinked object to return.
       */
   public AttributeNode getNode( int index)
   {
      if (null == nodes) { return null; }

      int cnt = nodes.getSize();
      for (int i=0; i<cnt; i++) {
         NamedObject n = nodes.get( i);

         if (n instanceof AttributeNode) {
            if (0 == index) {
               return (AttributeNode)n;
            }
            index--;
         }
      }

      return null;
   }

// --------------------------------------------------------------------------
      /**
       *  This method returns a member object based on its index.
      *
       *  @param index the index of the member object to return.
       */
   public Object getAttributeValue( int index)
   {
      NamedObject n = get( index);

      if (null != n) {
         return (n instanceof NameValue) ? ((NameValue)n).getValue() : n;
      }

      return null;
   }

// --------------------------------------------------------------------------
      /**
       *  remove of a member object based on its index.
      *
       *  @param index the index of the linked object to remove.
       */
   public NamedObject remove( int index)
   {
      if (null != nodes)
         return nodes.remove( index);

      return null;
   }

// --------------------------------------------------------------------------
      /**
       *  remove of a member attribute based on its index.
      *
       *  @param index the index of the attribute to remove.
       */
   public Object removeAttribute( int index)
   {
      if (null == nodes) { return null; }

      int i, cnt = nodes.getSize();
      for (i=0; i<cnt; i++) {
         NamedObject n = nodes.get( i);

         if (n instanceof NameValue) {
            if (0 == index) {
               break;
            }
            index--;
         }
      }

      if (i < cnt) {
         return remove( i);
      }

      return null;
   }

// --------------------------------------------------------------------------
      /**
       *  remove an attribute of this node.
      *
       *  @param key the name of the attribute to remove
       */
   public Object removeAttribute( String key)
   {
      return removeAttribute( path( key));
   }

// --------------------------------------------------------------------------
      /**
       *  remove an attribute of this node
      *
       *  @param key the name of the attribute to remove
       */
   public Object removeAttribute( Path key)
   {
      return remove( key, VALUE, VALUE);
   }

// --------------------------------------------------------------------------
   private Object remove( Path key, int i, int type)
   {
      String k = key.nameAt( i-1);

      int subIndex;

      int keySize = key.size();
      if (i >= keySize)
      {
         if (null != nodes)
         {
            if (BOTH_VALUE_AND_BRANCH == type) {
               NamedObject n = nodes.remove( k, false/*doIntern*/);
               if (n instanceof NameValue) {
                  return ((NameValue)n).getValue();
               } else {
                  return n;
               }
            }

            int cnt = nodes.getSize();
            for (int j=0; j<cnt; j++) {
               NamedObject n = nodes.get( j);

               if (n.getName() == k) {
                  if (VALUE != type) {
                     if (n instanceof AttributeNode) {
                        return nodes.remove( j);
                     }
                  } else if (n instanceof NameValue) {
                     nodes.remove( j);
                     return ((NameValue)n).getValue();
                  }
               }
            }
         }

         return null;
      }

      String k2 = key.nameAt( i);

      subIndex = NOT_ARRAY_INDEX;
      if ('[' == k2.charAt( 0)) {
         subIndex = parseArrayIndex( k2, k);
      }

      if (NOT_ARRAY_INDEX != subIndex && i+1 == keySize)
      {
         if (null != nodes)
         {
            NamedObject n = nodes.get( k, false/*doIntern*/, subIndex);

            if (null == n) { return null; }

            if (n instanceof NameValue) {
               if (0 != (VALUE & type)) {
                  nodes.remove( k, false/*doIntern*/, subIndex);
                  return ((NameValue)n).getValue();
               }
            } else {
               if (0 != (BRANCH & type)) {
                  nodes.remove( k, false/*doIntern*/, subIndex);
                  return n;
               }
            }
         }

         return null;
      }

      AttributeNode n = findSubNode( k, subIndex);

      if (null != n)
      {
         if (NOT_ARRAY_INDEX != subIndex) {
            return n.remove( key, i+2, type);
         }

         return n.remove( key, i+1, type);
      }

      return null;
   }

// --------------------------------------------------------------------------
      /**
       *  This method returns the total attribute count of all linked objects
      */
   public int getAttributeCount()
   {
      if (null == nodes) { return 0; }

      int cnt=0;
      int i=nodes.getSize()-1;
      for ( ; 0<=i; i--) {
         if (nodes.get( i) instanceof NameValue) {
            cnt++;
         }
      }

      return cnt;
   }

// --------------------------------------------------------------------------
      /**
       *  This method returns the total member object count
      */
   public int getCount()
   {
      if (null == nodes) { return 0; }

      return nodes.getSize();
   }

// --------------------------------------------------------------------------
      /**
       *  This method returns the total member object count for the specified object name
      *
       *  @param key the name of the member object to count
      */
   public int getCount( String key)
   {
      return getCount( path( key));
   }

// --------------------------------------------------------------------------
      /**
       *  This method returns the total member object count for the specified object name
      *
       *  @param key the name of the member object to count
      */
   public int getCount( Path key)
   {
      return getCount( key, VALUE);
   }

// --------------------------------------------------------------------------
      /**
       *  This method returns the total node count of
       *  all node linked objects
      */
   public int getNodeCount()
   {
      if (null == nodes) { return 0; }

      int cnt=0;
      int i=nodes.getSize()-1;
      for ( ; 0<=i; i--) {
         if (nodes.get( i) instanceof AttributeNode) {
            cnt++;
         }
      }

      return cnt;
   }

// --------------------------------------------------------------------------
      /**
       *  This method returns the total node count of
       *  all node linked objects matching the specified name
      */
   public int getNodeCount( String key)
   {
      if (null == nodes) { return 0; }

      if (null != key) { key = key.intern(); }

      int cnt=0;
      int i=nodes.getSize()-1;
      for ( ; 0<=i; i--) {
         NamedObject n = nodes.get( i);

         if ((n.getName() == key) || ("*" == key)) {
            if (n instanceof AttributeNode) {
               cnt++;
            }
         }
      }

      return cnt;
   }

// --------------------------------------------------------------------------
   private int getCount( Path key, int i)
   {
      if (null == nodes) { return 0; }

      int count=0;

      String k = key.nameAt( i-1);

      int subIndex;

      int keySize = key.size();
      if (i >= keySize)
      {
         return nodes.count( k, false/*doIntern*/);
      }

      String k2 = key.nameAt( i);

      subIndex = NOT_ARRAY_INDEX;
      if ('[' == k2.charAt( 0)) {
         subIndex = parseArrayIndex( k2, k);
      }

      int cnt = nodes.getSize();
      for (int j=0; j<cnt; j++)
      {
         NamedObject n = nodes.get( j);

         if ((n.getName() == k) || ("*" == k)) {
            if (n instanceof AttributeNode) {
               if (NOT_ARRAY_INDEX == subIndex) {
                  count += ((AttributeNode)n).getCount( key, i+1);
               }
               else {
                  if (0 >= subIndex) {
                     count += ((AttributeNode)n).getCount( key, i+2);
                     break;
                  }

                  subIndex--;
               }
            }
         }
      }

      return count;
   }

// --------------------------------------------------------------------------
      /**
       *  This method adds the specified AttributeNode object as a member
      *
       *  @param node the AttributeNode object to be added as a member
      *
      */
   public void addNode( AttributeNode node)
   {
      if (null != node) {
         if (null == nodes) {
            nodes = new ArrayOfNamed( mru, unique);
         }

         nodes.add( (NamedObject)node);
      }
   }

// --------------------------------------------------------------------------
      /**
       *  This method adds the specified AttributeNode object as a member of the specified name
      *
       *  @param key the name of the object to be added as a member
       *  @param node the AttributeNode object to be added as a member
      *
      */
   public void addNode( Path key, AttributeNode node)
   {
      if (null != node) {
         addNode( key, node, VALUE);
      }
   }

// --------------------------------------------------------------------------
   private void addNode( Path key, AttributeNode node, int i)
   {
      if (i >= key.size())
      {
         if (null == nodes) {
            nodes = new ArrayOfNamed( mru, unique);
         }

         node.setName( key.lastName(), false/*doIntern*/);

         nodes.add( node);
      }
      else
      {
         String s = key.nameAt( i-1);

         AttributeNode n;
         if (null == nodes)
         {
            n = newNode( s);
            addNode( n);
         }
         else
         {
            n = findSubNode( s, 0);

            if (null == n)
            {
               n = newNode( s);
               addNode( n);
            }
         }

         n.addNode( key, node, i+1);
      }
   }

// --------------------------------------------------------------------------
      /**
    *  This method adds the specified NamedLinkedOBject object as a member of the specified name
    *
    *  @param key the name of the object to be added as a member
    *  @param node the NamedLinkedObject object to be added as a member
      *
      */
   protected void add( NamedObject node, Path key)
   {
      add( node, key, VALUE);
   }

// --------------------------------------------------------------------------
      /**
    *  This method adds the specified NameLinkedOBject as a member
    *
    *  @param n the NamedLinkedObject to be added as a member
      *
      */
   protected void add( NamedObject n)
   {
      if (null == nodes) {
         nodes = new ArrayOfNamed( mru, unique);
      }

      nodes.add( n);
   }

   private void add( NamedObject node, Path key, int i)
   {
      String k = key.nameAt( i-1);

      int subIndex;

      int keySize = key.size();
      if (i >= keySize)
      {
         if (null == nodes) {
            nodes = new ArrayOfNamed( mru, unique);
         }

         nodes.add( node);
      }
      else
      {
         String k2 = key.nameAt( i);

         subIndex = NOT_ARRAY_INDEX;
         if ('[' == k2.charAt( 0)) {
            subIndex = parseArrayIndex( k2, k);
            if (OUT_OF_RANGE == subIndex) { subIndex=0; }
         }

         AttributeNode n=null;
         if (null == nodes)
         {
            int j = subIndex;
            if (0>j) { j=0; }

            for ( ; 0<=j; j--) {
               n = newNode( k);
               add( (NamedObject)n);
            }
         }
         else
         {
            n = findSubNode( k, subIndex);

            if (null == n)
            {
               if (NOT_ARRAY_INDEX != subIndex) {
                  int j = subIndex - getKeyCount( k, false/*doIntern*/);
                  for ( ; 0<=j; j--) {
                     n = newNode( k);
                     add( (NamedObject)n);
                  }
               }
               else {
                  n = newNode( k);
                  add( (NamedObject)n);
               }
            }
         }

         if (NOT_ARRAY_INDEX != subIndex) {
            n.add( node, key, i+2);
         }
         else {
            n.add( node, key, i+1);
         }
      }
   }

// --------------------------------------------------------------------------
      /**
       *  This method returns the first AttributeNode object of the specified member name
      *
       *  @param key the name of the object identifying the member
      */
   public AttributeNode getNode( String key)
   {
      return getNode( path( key), VALUE);
   }

// --------------------------------------------------------------------------
      /**
       *  This method returns the first AttributeNode object of the specified member name
      *
       *  @param key the name of the object identifying the member
      */
   public AttributeNode getNode( Path key)
   {
      return getNode( key, VALUE);
   }

// --------------------------------------------------------------------------
      /**
       *  This method returns the first AttributeNode object of the specified member name
      *
       *  @param key the name of the object identifying the member
      */
   private AttributeNode getNode( Path key, int i)
   {
      if (null == key) { return this; }

      if (null == nodes) { return null; }

      NamedObject no = nodes.get( key.nameAt( i-1), false/*doIntern*/);
      AttributeNode a = (no instanceof AttributeNode) ? (AttributeNode)no : null;

      if (null == a) { return null; }

      if (i >= key.size()) {
         return a;
      }

      return a.getNode( key, i+1);
   }

// --------------------------------------------------------------------------
      /**
       *  removes an AttributeNode object from the list
      *
       *  @param index linked node index to remove
      *
      */
   public AttributeNode removeNode( int index)
   {
      if (null == nodes) { return null; }

      int i, cnt = nodes.getSize();
      for (i=0; i<cnt; i++) {
         NamedObject n = nodes.get( i);

         if (n instanceof AttributeNode) {
            if (0 == index) {
               break;
            }
            index--;
         }
      }

      if (i < cnt) {
         return (AttributeNode)remove( i);
      }

      return null;
   }

// --------------------------------------------------------------------------
      /**
       *  removes an AttributeNode object from the list
      *
       *  @param key the key of the AttributeNode object
      *
      */
   public AttributeNode removeNode( String key)
   {
      return removeNode( path( key));
   }

// --------------------------------------------------------------------------
      /**
       *  removes an AttributeNode object from the list
      *
       *  @param key the key of the AttributeNode object
      *
      */
   public AttributeNode removeNode( Path key)
   {
      return (AttributeNode)remove( key, VALUE, BRANCH);
   }

// --------------------------------------------------------------------------
      /**
       *  removes all AttributeNode objects from the object.
      *
       *  @param key the key of the attribute nodes or attributes to remove
      */
   public void removeAllNodes( Path key)
   {
      removeAllNodes( key, VALUE);
   }

// --------------------------------------------------------------------------
   private void removeAllNodes( Path key, int i)
   {
      if (i >= key.size()) {
         if (null != nodes) {
            nodes.removeAll( key.nameAt( i-1), false/*doIntern*/);
         }
      } else {
         if (null != nodes) {
            String k = key.nameAt( i-1);

            int j=nodes.getSize()-1;
            for ( ; 0<=j; j--) {
               NamedObject n = nodes.get( j);

               if ((n.getName() == k) || ("*" == k)) {
                  if (n instanceof AttributeNode) {
                     ((AttributeNode)n).removeAllNodes( key, i+1);
                  }
               }
            }
         }
      }
   }

// --------------------------------------------------------------------------
      /**
    *  This method returns the first AttributeNode object of the specified child name
    *
    *  @param key the name of the object identifying the child
      */
   private AttributeNode findSubNode( String key, int subIndex)
   {
      if (null == nodes) { return null; }

      int cnt = nodes.getSize();
      for (int i=0; i<cnt; i++) {
         NamedObject n = nodes.get( i);

         if ((n.getName() == key) || ("*" == key)) {
            if (0 >= subIndex) {
               if (n instanceof AttributeNode) {
                  return (AttributeNode)n;
               }
               else if (0 <= subIndex) {
                  return null;
               }
            }
            else {
               subIndex--;
            }
         }
      }

      return null;
   }

// --------------------------------------------------------------------------
   public int getKeyCount( String key)
   {
      return getKeyCount( key, true/*doIntern*/);
   }

// --------------------------------------------------------------------------
   public int getKeyCount( String key, boolean doIntern)
   {
      if (null == nodes) { return 0; }

      if (doIntern) { key = key.intern(); }

      return nodes.count( key, false/*doIntern*/);
   }

// --------------------------------------------------------------------------
   //TODO: optimize collect so single AttributeNode is found
   //TODO: if we try to clone() it twice we would have duplicates
   //so maybe we must force add()
   public AttributeNode collectNodes( Path key)
   {
      return collectNodes( null, key, 0, key.size());
   }

// --------------------------------------------------------------------------
   AttributeNode collectNodes( AttributeNode target, Path key, int i, int keySize)
   {
      if (i >= keySize)
      {
         if (null == target) {
            try { target = (AttributeNode)clone(); }
            catch (Exception e) {}
         } else {
            try { target.merge( (AttributeNode)clone()); }
            catch (Exception e) {}
         }

         return target;
      }

      if (null == nodes) { return target; }

      String k = key.nameAt( i);

      int cnt = nodes.getSize();
      i++;
      for (int j=0; j<cnt; j++)
      {
         NamedObject n = nodes.get( j);

         if ((n.getName() == k) || ("*" == k)) {
            if (n instanceof AttributeNode) {
               target = ((AttributeNode)n).collectNodes( target, key, i, keySize);
            }
         }
      }

      return target;
   }

// --------------------------------------------------------------------------
      /**
       *  this will merge the specified object with this one.
      *
       *  @param n the object to merge merge
      */
   public void merge( AttributeNode n)
   {
      if (null != n && null != n.nodes) {
         if (null == nodes) {
            nodes = new ArrayOfNamed( mru, unique);
         }

         int cnt = n.nodes.getSize();
         for (int i=0; i<cnt; i++) {
            nodes.add( n.nodes.get( i));
         }

         n.nodes.removeAll();
      }
   }

// --------------------------------------------------------------------------
      /**
       *  this will override any attribute or node in the object to override with this one.
      *
       *  @param orides the object whos attributes and nodes will override this one
      */
   public void override( AttributeNode orides)
   {
      override( orides, null/*name*/);
   }

// --------------------------------------------------------------------------
      /**
       *  this will override any attribute or node in the object to override with this one.
      *
       *  @param orides the object whos attributes and nodes will override this one
       */
   void override( AttributeNode orides, String name)
   {
      if (orides == null)
         return;

      int cnt = 0;

      if ((orides != null) && (orides.nodes != null)) {
         cnt = orides.getCount();
         for (int i=0; i<cnt; i++) {

            NamedObject n = orides.get( i);

            String newName;
            if (name != null)
            {
               newName = name + "." + n.getName();
            }
            else
               newName = n.getName();

            if (n instanceof NameValue)
            {
               remove( newName);
               addAttribute( newName, ((NameValue)n).getValue());
            }
            else {
               override( (AttributeNode)n, newName);
            }
         }
      }
   }

// --------------------------------------------------------------------------
   public boolean isEmpty()
   {
      return ((null == nodes) || (0 == nodes.getSize()));
   }

// --------------------------------------------------------------------------
      /**
       *  This method dumps the object as a list to stdout.
      */
   public void list()
   {
      list( new PrintWriter( System.out, LIST_PRINT));
   }

// --------------------------------------------------------------------------
      /**
       *  This method dumps the object as a list to stdout.
      *
       *  @param indent the indentation level
      */
   public void list( String indent)
   {
      list( new PrintWriter( System.out, LIST_PRINT), indent);
   }

// --------------------------------------------------------------------------
      /**
       *  This method dumps the object as a list to the specified printstream.
      *
       *  @param ps the PrintStream
       */
   public void list( PrintStream ps)
   {
      list( new PrintWriter( ps, LIST_PRINT));
   }

// --------------------------------------------------------------------------
   public String listAsString()
   {
   ByteArrayOutputStream bao = new ByteArrayOutputStream();
   PrintStream ps = new PrintStream(bao);
   list(ps);
   return new String(bao.toByteArray());
   }

// --------------------------------------------------------------------------
      /**
       *  This method dumps the object as a list to the specified printstream.
      *
       *  @param ps the PrintStream
       *  @param indent the indentation level
       */
   public void list( PrintStream ps, String indent)
   {
      list( new PrintWriter( ps, LIST_PRINT), indent);
   }

// --------------------------------------------------------------------------
      /**
       *  This method dumps the object as a list to the specified printwriter.
      *
       *  @param pw the PrintWriter
       */
   public void list( PrintWriter pw)
   {
      list( pw, "");
   }

// --------------------------------------------------------------------------
      /**
       *  This method dumps the object as a list to the specified printwriter with the
      *  specified indentation level.
      *
       *  @param pw the PrintWriter
       *  @param indent the indentation
      */
   public void list( PrintWriter pw, String indent)
   {
      String subIndent = indent + "    ";

      pw.println( indent + name + "={");

      int cnt = getCount();
      for (int i=0; i<cnt; i++) {
         NamedObject n = get( i);

         if (n instanceof NameValue)
         {
            Object v = ((NameValue)n).getValue();

            if (v instanceof Object[]) {
               StringBuffer buf = new StringBuffer(subIndent);
               Object[] array = (Object[])v;
               int jcnt = array.length;

               buf.append( n.getName()); buf.append( '=');
               buf.append( '[');

               for (int j=0; j<jcnt; j++) {  
                  v = array[j];

                  if (0 < j) { buf.append(','); }

                  if (null == v) {
                     buf.append( "null");
                  }
                  else {
                     buf.append( v.toString());
                  }
               }

               buf.append( ']');
               pw.println( new String( buf));
            } else {
               pw.println( subIndent + n.getName() + "=" + v);
            }
         }
         else {
            ((AttributeNode)n).list( pw, subIndent);
         }
      }

      pw.println( indent + "}");
   }

// --------------------------------------------------------------------------
      /**
       *  This method dumps the object as a list to the specified StringBuffer
      *
       *  @param indent the indentation level
      */
   public void list( StringBuffer buf, String indent)
   {
      list( buf, indent, null);
   }

// --------------------------------------------------------------------------
      /**
       *  This method dumps the object as a list to the specified StringBuffer
      *
       *  @param indent the indentation level
      */
   public void list( StringBuffer buf, String indent, String lineSep)
   {
      if (null == lineSep)
      {
         lineSep = System.getProperty( "line.separator");

         if (null == lineSep) { lineSep = "\n"; }
      }

      String subIndent = indent + "    ";

      buf.append( indent + name + "={"); buf.append( lineSep);

      int cnt = getCount();
      for (int i=0; i<cnt; i++) {
         NamedObject n = get( i);

         if (n instanceof NameValue)
         {
            buf.append( subIndent);
            buf.append( n.getName()); buf.append( '=');

            Object v = ((NameValue)n).getValue();
            if (null == v) {
               buf.append( "null");
            } else if (v instanceof Object[]) {
               Object[] array = (Object[])v;
               int jcnt = array.length;

               buf.append( '[');

               for (int j=0; j<jcnt; j++) {  
                  v = array[j];

                  if (0 < j) { buf.append(','); }

                  if (null == v) {
                     buf.append( "null");
                  }
                  else {
                     buf.append( v.toString());
                  }
               }

               buf.append( ']');
            } else {
               buf.append( v.toString());
            }

            buf.append( lineSep);
         }
         else {
            ((AttributeNode)n).list( buf, subIndent, lineSep);
         }
      }

      buf.append( indent); buf.append( '}');
      buf.append( lineSep);
   }

// --------------------------------------------------------------------------
   @Override
   public Object clone() throws CloneNotSupportedException
   {
      AttributeNode a = new AttributeNode( name, mru, unique, false/*try to intern*/);

      if (null != nodes) {
         int cnt = nodes.getSize();
         a.nodes = new ArrayOfNamed( cnt, nodes.isMru(), nodes.isUnique());
         for (int i=cnt-1; 0<=i; i--) {
            NamedObject n = nodes.get( i);
            if (n instanceof AttributeNode) {
               a.nodes.set( i, (AttributeNode)((AttributeNode)n).clone());
            }
            else {
               a.nodes.set( i, n);
            }
         }
      }

      return (Object)a;
   }

// --------------------------------------------------------------------------
   public String toListString( boolean withName)
   {
      StringBuffer buf = new StringBuffer();
      listToBuffer( buf, withName);
      return new String( buf);
   }

// --------------------------------------------------------------------------
   public void listToBuffer( StringBuffer buf, boolean withName)
   {
      if (withName) { buf.append( name + "={"); }
      else { buf.append( '{'); }

      int cnt = getCount();
      for (int i=0; i<cnt; i++) {
         buf.append( ' ');
         NamedObject n = get( i);

         if (n instanceof NameValue)
         {
            buf.append( ((NameValue)n).getName() + "=" + ((NameValue)n).getValue());
         }
         else {
            ((AttributeNode)n).listToBuffer( buf, true/*withName*/);
         }
      }

      buf.append( " }");
   }

// --------------------------------------------------------------------------
   @Override
   public String toString()
   {
      return toListString( true/*withName*/);
   }

// --------------------------------------------------------------------------
   synchronized public Enumeration keys()
   {
      Vector v = new Vector();

      collectKeys( v, null);

      return v.elements();
   }

// --------------------------------------------------------------------------
   void collectKeys( Vector v, Path p)
   {
      int cnt = getCount();
      for (int i=0; i<cnt; i++) {
         NamedObject n = get( i);

         if (null == p)
         {
            String[] names = new String[1];
            names[0] = n.getName();

            if (n instanceof AttributeNode) {
               ((AttributeNode)n).collectKeys( v, new Path( names));
            } else {
               v.addElement( new Path( names));
            }
         }
         else if (n instanceof AttributeNode) {
            ((AttributeNode)n).collectKeys( v, p.append( n.getName()));
         } else {
            v.addElement( p.append( n.getName()));
         }
      }
   }

// --------------------------------------------------------------------------
   protected AttributeNode newNode( String name)
   {
      return new AttributeNode( name, mru, unique, false/*don't try to intern*/);
   }

// --------------------------------------------------------------------------
   private static final int parseIndexName( String s)
   {
      int result = NOT_ARRAY_INDEX;

      try
      {
         result = Integer.parseInt( s.substring( 1, s.length()-1));
      }
      catch (Exception e)
      {
         //not numeric so keep result == NOT_ARRAY_INDEX
      }

      return result;
   }

// --------------------------------------------------------------------------
   /**
    *  path() - turn an aql-format key into a Path
    *  
    *  @param s
    *  @return Path
    */
   public static final Path path( String s)
   {
      if (null == s) { return null; }
      if (0 > s.indexOf('[')) { return new Path( s); }

      int saCnt = 8;
      String[] sa = new String[ saCnt];

      int len = s.length();
      int ofs = 0;

      int cnt = 0;
      boolean lastOneIsIndex = false;

      do
      {
         int d = s.indexOf( '.', ofs);
         int b = s.indexOf( '[', ofs+1); //+1 - skip the case where s starts with '['

         if ((0 > d) && 0 > b) //no more stops
         {
            String n = s.substring( ofs).intern();

            if (!lastOneIsIndex || (0 <= parseIndexName( n))) //previous wasn't an index OR this is a number
            {
               if (saCnt <= cnt) {
                  String[] tmp = sa;
                  saCnt = cnt + cnt/2;
                  sa = new String[saCnt];
                  for (int i=0; i<cnt; i++) { sa[i] = tmp[i]; }
               }

               sa[cnt] = n; cnt++;
            }

            break;
         }

         String n;
         if ((0 <= d) && ((0 >= b) || (b >= d)))
         {
            n = s.substring( ofs, d).intern();
            ofs = d+1; //+1, skip the '.'
         }
         else
         {
            n = s.substring( ofs, b).intern(); //keep the '['
            ofs = b; //next search at the '['
         }

         if (!lastOneIsIndex || (0 <= parseIndexName( n))) //previous wasn't an index OR this is a number
         {
            if (saCnt <= cnt) {
               String[] tmp = sa;
               saCnt = cnt + cnt/2;
               sa = new String[saCnt];
               for (int i=0; i<cnt; i++) { sa[i] = tmp[i]; }
            }

            sa[cnt] = n; cnt++;
         }

         lastOneIsIndex = ((0 > d) || ((0 < b) && (b < d)));

         if (ofs == len)
         {
            if (saCnt <= cnt) {
               String[] tmp = sa;
               saCnt = cnt + cnt/2;
               sa = new String[saCnt];
               for (int i=0; i<cnt; i++) { sa[i] = tmp[i]; }
            }

            sa[cnt] = Path.emptyStr; cnt++; //trailing dot so add one empty string
         }
      } while (ofs < len);

      if (saCnt == cnt) {
         return new Path( sa);
      }

      String[] names = new String[cnt];
      for (int i=0; i<cnt; i++) { names[i] = sa[i]; }
      return new Path( names);
   }

// --------------------------------------------------------------------------
   /**
    *  pathToString() - turn a Path into an aql key String
    *  
    *  @param path
    *  @return String
    */
   public static String pathToString( Path path)
   {
   StringBuffer buf = new StringBuffer();

      int cnt = path.size();
      for (int i=0; i<cnt; i++) {
         String s = path.nameAt(i);

         if ((null != s) && (0 != s.length()))
         {
            if ('[' == s.charAt(0)) {
               int n = parseIndexName( s);
               if (0 != n) { //always skip [0]
                  buf.append( s);
               }
            } else {
               if (0 < i) { buf.append('.'); }
               buf.append(s);
            }
         }
         else //empty String
         {
            if (0 < i) { buf.append('.'); }
         }
      }

   return new String( buf);
   }

// --------------------------------------------------------------------------
   public boolean isMru()
   {
      return mru;
   }

// --------------------------------------------------------------------------
   public boolean isUnique()
   {
      return unique;
   }

// --------------------------------------------------------------------------
      /**
       *  This method parses an AttributeNode from its list text form.
      */
   public static AttributeNode createAttributeNode( String text)
      throws Exception
   {
   Buf buf = new Buf( text);

      String name = readName( buf);

      AttributeNode node = new AttributeNode( name);

      buf.nextChar(); //read '{'
      node.parse( buf);

   return node;
   }

// --------------------------------------------------------------------------
   public byte[] toBytes()
      throws Exception
   {
   ByteArrayOutputStream bos = new ByteArrayOutputStream();
   ObjectOutputStream oos = new ObjectOutputStream(bos);
   oos.writeObject(this);
   oos.close();
   return bos.toByteArray();
   }

// --------------------------------------------------------------------------
   public static AttributeNode fromBytes( byte[] b)
      throws Exception
   {
   ByteArrayInputStream bis = new ByteArrayInputStream(b);
   ObjectInputStream ois = new ObjectInputStream(bis);
   AttributeNode node = (AttributeNode)ois.readObject();
   ois.close();
   return node;
   }

// --------------------------------------------------------------------------
   void parse( Buf buf)
      throws Exception
   {
   String attrName = null;

      buf.gotoMatch( '{');
      buf.nextChar();

      do
      {
         attrName = readName( buf);

         if (null == attrName) { break; }

         buf.nextChar(); //read '='

         Object value = readValue( attrName, buf);

         if (value instanceof AttributeNode)
         {
            addNode( (AttributeNode)value);
         }
         else
         {
            addAttribute( attrName, value);
         }
      } while ('}' != buf.getNonWhiteChar());

      buf.gotoNext();
   }

// --------------------------------------------------------------------------
   //returns null instead of an empty String if "name={" is found
   static final String readName( Buf buf)
      throws Exception
   {
      char c = buf.getNonWhiteChar();
      int mark = buf.getPos();

      while ((' ' != c) && ('\t' != c) && ('\n' != c) && ('\r' != c) && ('=' != c))
      {
         if ('}' == c) { return null; }

         c = buf.nextChar();
      }

      String attrName = buf.subStringToPos( mark);

      while ('=' != c) { c = buf.nextChar(); } //go FORWARD to '='

      return attrName;
   }

// --------------------------------------------------------------------------
   private Object readValue( String name, Buf buf)
      throws Exception
   {
      Object obj=null;

      char c = buf.getNonWhiteChar();
      char c2;

      if ('"' == c) //quoted string
      {
         obj = readString( buf);
      }

      else if ('{' == c) // another inner node
      {
          if (null != name) { name = name.intern(); }
          AttributeNode an = newNode( name);
          an.parse( buf);
          obj = an;
      }

      else if (('0' <= c) && ('9' >= c) || ('-' == c) && ('0' <= (c2 = buf.peekNext())) && ('9' >= c2)) //a number
      {
         boolean dot = false;
         int mark = buf.getPos();

         if('-' == c) { c = buf.nextChar(); }
         while (('0' <= c) && ('9' >= c) || ('.' == c))
         {
            if ('.' == c) { dot=true; }
            c = buf.nextChar();
         }

         if (dot) {
            obj = new Double( buf.subStringToPos(mark));
         }
         else if ('L' == c) {
            obj = new Long( buf.subStringToPos(mark));
            buf.gotoNext(); //over 'L'
         }
         else {
            obj = new Integer( buf.subStringToPos(mark));
         }
      }

      else if ((('t' == c) || ('T' == c)) && buf.equalsNextChars( "true", true/*ignoreCase*/))
      {
         buf.setPos( buf.getPos() + 4);
         obj = Boolean.TRUE;
      }

      else if ((('f' == c) || ('F' == c)) && buf.equalsNextChars( "false", true/*ignoreCase*/))
      {
         buf.setPos( buf.getPos() + 5);
         obj = Boolean.FALSE;
      }

      // The remaining assumes the next value is a String
      else //catch-all will catch everything and call it a String
      {
         obj = readString( buf);
      }

      //read will exit with a comma, or etc
      c = buf.getNonWhiteChar();

      return obj;
   }

// --------------------------------------------------------------------------
   protected String readString( Buf buf)
      throws Exception
   {
      String str=null;

      char c = buf.getNonWhiteChar();

      if ('"' != c) //catch-all will not have the leading '"'
      {
         int mark = buf.getPos();
         int spacemark = -1;

         while ('=' != c)
         {
            //stop at any '}' or remember the last white-space character
            if ('}' == c) { spacemark = buf.getPos(); break; }

            if ((' ' == c) || ('\t' == c) || ('\n' == c) || ('\r' == c)) { spacemark = buf.getPos(); }

            c = buf.nextChar();
         }

         str = buf.subString( mark, spacemark - mark).trim();

         buf.setPos( spacemark);
      }

      else //StringBuffer
      {
         StringBuffer sb = new StringBuffer();
         c = buf.nextChar();

         while ('"' != c)
         {
            if ('\\' == c) //simplified JSON string escaping
            {
               c = buf.nextChar();

               switch (c)
               {
                  case '"' :  { sb.append( '"'); } break;
                  case '\\' : { sb.append( '\\'); } break;
                  case 'f' :  { sb.append( (char)0x0c); } break;
                  case 'n' :  { sb.append( (char)0x0a); } break;
                  case 'r' :  { sb.append( (char)0x0d); } break;
                  case 't' :  { sb.append( (char)0x09); } break;
                  case 'u' :  { sb.append( readHexChar( buf)); } break;

                  default : { sb.append( c); } break;
               }
            } else {
               sb.append( c);
            }

            c = buf.nextChar();
         }

         str = new String( sb);

         c = buf.nextChar(); //read over '"'
      }

      //read will exit with a comma, or etc
      c = buf.getNonWhiteChar();

      return str;
   }

// --------------------------------------------------------------------------
   private static final char readHexChar( Buf buf)
      throws Exception
   {
   char c;
   int i, res=0;

      for (i=0; i<4; i++)
      {
         c = buf.nextChar();

         if (('0' <= c) && ('9' >= c))
         {
            res = (res << 4) | (c - '0');
         }
         else if (('a' <= c) && ('f' >= c))
         {
            res = (res << 4) | (c - 'a' + 10);
         }
         else if (('A' <= c) && ('F' >= c))
         {
            res = (res << 4) | (c - 'A' + 10);
         }
         else {
            buf.backup();
            break;
         }
      }

      return (char)res;
   }

// --------------------------------------------------------------------------
   private void readObject( ObjectInputStream stream)
      throws IOException, ClassNotFoundException
   {
      nodes = (ArrayOfNamed)stream.readObject();
      mru = stream.readBoolean();
      unique = stream.readBoolean();
   }

// --------------------------------------------------------------------------
   private void writeObject( ObjectOutputStream stream)
      throws IOException
   {
      stream.writeObject( nodes);
      stream.writeBoolean( mru);
      stream.writeBoolean( unique);
   }
   
// --------------------------------------------------------------------------
  /**
   * This method removes all null attributes from the AttributeNode(s).
   * 
   * @return - true => something was removed
   */
  public boolean removeNulls()
  {
    return removeNullsWorker( false);
  }
  
// --------------------------------------------------------------------------
  private boolean removeNullsWorker(boolean didRemove)
  {
    boolean removeFlag = didRemove;
    
    Object child;
    
    // if we have nodes to search...
    if (null != nodes)
    {
      // walk the nodes and remove any null attributes
      for (int i = nodes.cnt - 1; 0 <= i; i--)
      {
        // get the child
        child = nodes.get( i);

        // if the child is an AttributeNode
        if (child instanceof AttributeNode)
        {
          // recurse on child
          removeFlag = ((AttributeNode) child).removeNullsWorker( removeFlag);
          
          // if child is now empty
          if (((AttributeNode) child).getCount() == 0)
          {
            // remove the child
            nodes.remove( i);
          }
        }
        else if (child instanceof NameValue)
        {
          NameValue nv = (NameValue) child;
          Object val = nv.getValue();
          // if we have a null attribute
          if (val == null)
          {
            // remove it
            nodes.remove( i);
            removeFlag = true;
          }
        }
      }
    }
    
    return (removeFlag);
  }

// --------------------------------------------------------------------------
  /**
   * This method removes all empty strings from the AttributeNode(s).
   * 
   * @return - true => something was removed
   */
  public boolean removeEmptyStrings()
  {
    return removeEmptyStringsWorker( false);
  }
  
// --------------------------------------------------------------------------
  private boolean removeEmptyStringsWorker(boolean didRemove)
  {
    boolean removeFlag = didRemove;
    
    Object child;
    
    // if we have nodes to search...
    if (null != nodes)
    {
      // walk the nodes and remove any empty strings
      for (int i = nodes.cnt - 1; 0 <= i; i--)
      {
        // get the child
        child = nodes.get( i);

        // if the child is an AttributeNode
        if (child instanceof AttributeNode)
        {
          // recurse on child
          removeFlag = ((AttributeNode) child).removeEmptyStringsWorker( removeFlag);
          
          // if child is now empty
          if (((AttributeNode) child).getCount() == 0)
          {
            // remove the child
            nodes.remove( i);
          }
        }
        else if (child instanceof NameValue) {
          NameValue nv = (NameValue)child;
          Object val = nv.getValue();
          // if we have an empty string attribute
          if ((val != null) && (val instanceof String) && (((String)val).equals("")))
          {
            // remove it
            nodes.remove( i);
            removeFlag = true;
          }
        }
      }
    }
    
    return (removeFlag);
  }

}

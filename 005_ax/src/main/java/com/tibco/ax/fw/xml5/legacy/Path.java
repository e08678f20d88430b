/*
 * Keeps a path as an array of names, built either by splitting a string at delimiter characters or
 * from a given array. subPath and append return new Path objects and leave the receiver's array
 * unchanged. Names split from a string are interned.
 */
package com.tibco.ax.fw.xml5.legacy;

import java.io.Serializable;

// --------------------------------------------------------------------------
//     A Path is the key of an AttributeNode tree: the list of names from
//     the top node down to a node or attribute.
// --------------------------------------------------------------------------

public final class Path implements Serializable {

   private static final long serialVersionUID = 1L;

   public static final String emptyStr = "";

   private final String[] names;

// --------------------------------------------------------------------------
   public Path( String s)
   {
      this( s, ".");
   }

// --------------------------------------------------------------------------
      /**
       *  splits s at each of the delimiter characters; empty names are kept
       */
   public Path( String s, String delims)
   {
      // This first pass counts delimiters so the array holds exactly one name more than there are
      // delimiters: "a..b" gives three names, "a", "" and "b", and "" gives a single empty name.
      int cnt = 1;
      for (int i=0; i<s.length(); i++) {
         if (0 <= delims.indexOf( s.charAt( i))) { cnt++; }
      }

      names = new String[cnt];
      int ofs = 0;
      int n = 0;
      // Running i up to s.length() flushes the last name, which has no delimiter after it.
      for (int i=0; i<=s.length(); i++) {
         if ((i == s.length()) || (0 <= delims.indexOf( s.charAt( i)))) {
            names[n++] = s.substring( ofs, i).intern();
            ofs = i+1;
         }
      }
   }

// --------------------------------------------------------------------------
   public Path( String[] names)
   {
      // The array is kept as given, not copied, so later changes the caller makes to it show
      // through this Path.
      this.names = names;
   }

// --------------------------------------------------------------------------
   public int size()
   {
      return names.length;
   }

// --------------------------------------------------------------------------
   public String nameAt( int i)
   {
      return names[i];
   }

// --------------------------------------------------------------------------
   public String lastName()
   {
      // A Path built from an empty array has no last name and this throws; a Path split from a
      // string always has at least one name.
      return names[names.length-1];
   }

// --------------------------------------------------------------------------
   public Path subPath( int from)
   {
      return subPath( from, names.length);
   }

// --------------------------------------------------------------------------
      /**
       *  the names from index 'from' up to, not including, index 'to'
       */
   public Path subPath( int from, int to)
   {
      // from == to gives an empty Path; a to below from gives a negative array size and throws.
      String[] sa = new String[to-from];
      System.arraycopy( names, from, sa, 0, to-from);
      return new Path( sa);
   }

// --------------------------------------------------------------------------
   public Path append( String name)
   {
      String[] sa = new String[names.length+1];
      System.arraycopy( names, 0, sa, 0, names.length);
      sa[names.length] = name;
      return new Path( sa);
   }

// --------------------------------------------------------------------------
   public Path append( Path p)
   {
      // The names of this path come first, then those of p; neither input changes.
      String[] sa = new String[names.length+p.names.length];
      System.arraycopy( names, 0, sa, 0, names.length);
      System.arraycopy( p.names, 0, sa, names.length, p.names.length);
      return new Path( sa);
   }
}

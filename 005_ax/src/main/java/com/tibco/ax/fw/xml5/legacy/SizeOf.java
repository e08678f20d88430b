package com.tibco.ax.fw.xml5.legacy;

// --------------------------------------------------------------------------
//     SizeOf gives a rough estimate, in bytes, of the memory one object
//     holds by itself (its header and own fields or elements).
// --------------------------------------------------------------------------

public final class SizeOf {

   private static final int HEADER = 16;
   private static final int REF = 8;

// --------------------------------------------------------------------------
   private SizeOf()
   {
   }

// --------------------------------------------------------------------------
   public static int sizeof( Object o)
   {
      if (null == o) { return 0; }

      if (o instanceof String) {
         return HEADER + REF + HEADER + 2 * ((String)o).length();
      }
      if (o instanceof byte[]) { return HEADER + ((byte[])o).length; }
      if (o instanceof char[]) { return HEADER + 2 * ((char[])o).length; }
      if (o instanceof Object[]) { return HEADER + REF * ((Object[])o).length; }
      if (o instanceof AttributeNode) {
         return HEADER + REF * 2 + 4 + sizeof( ((AttributeNode)o).getName());
      }
      return HEADER + REF;
   }
}

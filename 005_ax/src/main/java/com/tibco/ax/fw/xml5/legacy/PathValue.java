/*
 * Mutable public pair of a Path and an associated value.
 */
package com.tibco.ax.fw.xml5.legacy;

public final class PathValue {
   public Path path;
   public Object value;

   public PathValue(Path path, Object value) {
      super();
      this.path = path;
      this.value = value;
   }
}

/*
 * Holds a serializable name that is interned by default, so equal names share one String instance.
 * Custom serialization writes only the name and interns it again on read.
 */
package com.tibco.ax.fw.xml5.legacy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class NamedObject implements Serializable {
 
    private static final long serialVersionUID = 7079006735480588678L;
   public String name;

   public final void setName(String name) {
      this.name = (null == name) ? null : name.intern();
   }

   /**
    * With intern false the caller's String instance is stored exactly as given.
    */
   public final void setName(String name,boolean intern) {
      if (intern)
      {
         this.name = (null == name) ? null : name.intern();
      }
      else
      {
         this.name = name;
      }
   }

   /**
    * Return the name
    */
   public final String getName() {
      return name;
   }
   
   /**
    * Reads back the one object that writeObject wrote. A null stays null, and any other value is
    * cast to String and interned, because interning does not carry across serialization.
    */
   private void readObject(ObjectInputStream s) throws IOException,ClassNotFoundException
   {
    
      Object temp = s.readObject();
      if(temp != null)
      {
         this.name = ((String)temp).intern();
      }
      else
      {
         this.name = null;
      }
   }
  
   private void writeObject(ObjectOutputStream s) throws IOException {
       s.writeObject(name);
   }


}

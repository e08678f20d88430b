package com.tibco.ax.fw.impl.om;

/**
 * Generic canonicalizer. 
 */
public abstract class OmCanonicalizer
{

   /**
    * Both fields are left to subclasses to set. Until then the getters and toString return null.
    */
   protected String m_id;
   protected String m_canonID;

   protected OmCanonicalizer(){ super(); }
   
   /**
    * Verifies an identifier.
    * @param id the identifier to verify
    * @return the verification result
    */
   public abstract String verify( String id );

   public String getId(){ return m_id; }
   public String getCanonicalizedId(){ return m_canonID; }
   public String toString(){ return getId(); }

}

/*
 * Holds one uploaded item: a name and its bytes, plus a file name and content type that are kept
 * only when the bytes are non-null, so both read back as null otherwise.
 */
package com.tibco.ax.fw.util;

public class UploadFile
{
   
   private String m_name             = null;
   private byte []m_file             = null;
   private String m_fileName         = null;
   private String m_contentType      = null;
   
   public UploadFile(
            String name, 
            byte[] file, 
            String fileName, 
            String contentType )
   {
      m_name = name;
      m_file = file;
      if ( m_file != null )
      {
         m_fileName = fileName;
         m_contentType = contentType;
      }
   }
   
   public String getName()
   {
      return m_name;
   }
   
   public byte[] getFile()
   {
      return m_file;
   }
   
   public String getFileName()
   {
      return m_fileName;
   }
   
   public String getContentType()
   {
      return m_contentType;
   }
   
}

package com.tibco.ax.fw.cfg.api;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.util.Base64;

import java.util.Map;

/**
 * This is an base class for Helpers.
 *
 */
public class HelperBase {

  /**
   * Extract the property value from the property list.
   *
   * @param propertyName  the property name
   * @param properties    the property list in the instance
   *
   * @return an object the property value
   * @throws ConfigException if error occurs during operation
   */
  protected Object getPropertyValue(Map properties, String propertyName) throws ConfigException {
    // attempts to extract the property value from the property list
    IPropertyValue ipv = (IPropertyValue)properties.get(propertyName);

    boolean wantsContent = false;

    // if it cannot be found it it might be an uploaded file property
    // so check the property name, format is propertyName.[content|reference]
    if (ipv==null) {
      // lastIndexOf splits at the final dot, so "file.content" looks up "file" with wantsContent
      // set, and "a.b.reference" looks up "a.b". A name with no dot skips the retry and ends up at
      // the exception below.
      int index = propertyName.lastIndexOf(".");

      if (index != -1) {
        if ("content".equals(propertyName.substring(index+1))) {
          wantsContent = true;
        } else if (!"reference".equals(propertyName.substring(index+1))) {
          throw new ConfigException(propertyName + " : Uploaded file property name suffix should be 'content' or 'reference'.");
        }

        propertyName = propertyName.substring(0, index);   // slice off the part after the '.'

        ipv = (IPropertyValue)properties.get(propertyName);
      }
    }


    if (ipv!=null) {
      boolean isUploadedFile = BCPropertyDataType.UPLOADED_FILE.equals(ipv.getDefinition().getFlavor());

      // When an uploaded file is found by its bare name, wantsContent stays false and its URL is
      // returned. Only a ".content" suffix yields base64 content. A null value gives "". Other
      // properties return their raw value whatever the suffix.
      Object val = isUploadedFile ? (wantsContent ? (ipv.getValue()!=null ? Base64.encode(((IUploadedFile)ipv.getValue()).getContent()) : "")
              :  (ipv.getValue()!=null ? ((IUploadedFile)ipv.getValue()).getUrl() : ""))
              : ipv.getValue();

      return val;
    }

    // The message names the base name, with any suffix already removed.
    throw new ConfigException("Property " + propertyName + " does not exist");
  }
}

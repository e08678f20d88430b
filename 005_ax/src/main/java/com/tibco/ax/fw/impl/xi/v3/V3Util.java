package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.impl.om.OmPropertyDefinition;
import com.tibco.ax.fw.impl.om.OmPropertyValue;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Helper methods shared by the import handlers.
 * 
 */
public class V3Util implements V3Constants {
	// undoes the encoding applied to property names used as XML attribute names
	public static String decodeXmlName(String name) {
		// Example: "uploadedFile_my__.sPaCe.__cert" becomes "my cert". Both markers are replaced
		// wherever they occur, not only as a prefix.
		name = StringUtils.replace(name, "uploadedFile_", "");
		name = StringUtils.replace(name, "__.sPaCe.__", " ");

		return name;
	}
	/**
	 * Copy all attributes to the properites. The properties attributes all use
	 * the same name. Attributes that do not match any property are ignored.
	 * Uploaded file properties are not set here; they are collected so that
	 * their content can be bound later.
	 * 
	 */
	public static void maybeCopyProps(V3HandlerBase base, Map src, Map des) {
		base.getRepo();
		for (Iterator iter = src.entrySet().iterator(); iter.hasNext();) {
			Map.Entry ent = (Map.Entry) iter.next();
			String key = (String) ent.getKey();
			// type and _id are never copied, even if a property has that name.
			if ("type".equals(key) || "_id".equals(key))
				continue;

			key = V3Util.decodeXmlName(key);

			// src and des have a key with the same name.
			// so try to map them.
			OmPropertyValue prop;
			// An attribute with no matching property is skipped; des never gains new keys.
			if ((prop = (OmPropertyValue) des.get(key)) != null) {
				OmPropertyDefinition def = (OmPropertyDefinition) prop
						.getDefinition();
				Object obj = ent.getValue();

				// if this is a certificates property
				// we do not set the certificate here
				// instead we collect all certificates and deal with them in the
				// end.
				if (BCPropertyDataType.UPLOADED_FILE == def.getFlavor()) {
					// For uploaded-file properties, the attribute value is the file name used as
					// the key for a later UploadedFile element. A blank value leaves the property
					// unset. With a duplicate name, the later property replaces the earlier one in
					// the map.
					key = (String)ent.getValue();

					// during import the file is only a reference; remember
					// the property so the content can be stored later.
					if (StringUtils.isNotBlank(key)) base.getFiles().put(key, prop); // map from uploaded files.
				} else
					prop.setValue(obj);
			}// if
		} // for iter
	} // copy props
}// class v3util

/*
 * Handles SAX events for one uploaded-file object. startXmle reads the compressed flag and URL
 * from string elements, endXmle decodes the base64 bytes element, and when the object element
 * closes the content is gunzipped if flagged. XSD content is then rewritten and the result is
 * added to the repository's uploaded file catalog under the guid, or guid/dir. Objects whose guid
 * is "ebXML20" are not stored, but reset_object is still called for them.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.ax.fw.xml5.XmlValidator;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MIUlfileObj extends MISaxBase 
{
	/**
	 * The fixup swaps the first 2000 schema namespace for the 2001 one, and adds an import of the
	 * 1998 namespace when it is absent.
	 */
	private static final String XMLSCHEMA2000 = "http://www.w3.org/2000/10/XMLSchema";
	private static final String XMLSCHEMA2001 = "http://www.w3.org/2001/XMLSchema";
	private static final String XMLNS1998 = "http://www.w3.org/XML/1998/namespace";
	
	private byte [] m_blob;
	private String m_id, m_url;
	private boolean m_cmpz;
	private String m_dir;
	private String m_guid;	

	/**
	 * guid becomes the catalog id and description, dirid is appended to that id, and id is used
	 * only to test for an ".xsd" suffix.
	 */
	public MIUlfileObj(String guid, String dirid, String id, XmlHandlerBase backToHandler)
	{
		super(backToHandler); 
		m_guid = guid; m_dir = dirid; m_id = id;
	}

	@Override
	protected void startXmle (String ln, Map atts) 
	{		
		String id, v;
		id = (String) atts.get("name");
		v = (String) atts.get("value");
		// Only "compressed" (true ignoring case) and "URL" are read; other names are ignored.
		if ("string".equals(ln)) {
			if ("compressed".equals(id))
				m_cmpz = "true".equalsIgnoreCase(v);
			else if ("URL".equals(id))
				m_url = v;
		} else if ("bytes".equals(ln)) {
		}
	}
	
	@Override
	protected void endXmle (String ln, String data)
	{
		if ("bytes".equals(ln)) {
			if (StringUtils.isNotEmpty(data)) {
				// Whitespace is stripped before decoding because the base64 text may span several
				// lines.
				data = StringUtils.deleteWhitespace(data);
				m_blob = Base64.decode(data);
			}
		} else if ("object".equals(ln)) {
			if (!"ebXML20".equals(m_guid)) {
				if (m_cmpz) {
					if (!MiscUtil.isEmptyArray(m_blob)) {
						try {				
							// A gunzip failure is ignored, and the bytes are kept as they were
							// read.
							m_blob = CompressionUtil.gunzip(m_blob);
						} catch (Exception e) { }
					}
				}
	        	    
				String id = m_guid;
				// For example, guid "g1" with dir "schemas" gives catalog id "g1/schemas".
				if (StringUtils.isNotEmpty(m_dir))
					id = id + "/" + m_dir;
	        	    
				IUploadedFileCatalog cat = repo().getCommonStore().getUploadedFileCatalog();
				IUploadedFile uf = cat.addUploadedFile(id);
				uf.setDescription(m_guid);	
				m_blob = maybeFixupXSD(m_blob);
				uf.setContent(m_blob);
				uf.setUrl(m_url);
				uf.setReference(false);	
				MIWriteToReport.printHeading0ln(m_url);
			}
			reset_object(ln);
		}
	}

	/**
	 * Acts only when the trimmed id ends in ".xsd". If the rewrite fails, it logs the cause,
	 * validates the original bytes for the report and returns them unchanged.
	 */
	private byte[] maybeFixupXSD(byte[] bits) {
		if (StringUtils.isBlank(m_id) || !m_id.trim().endsWith(".xsd"))
			return bits;
	     
		try{
			return _maybeFixupXSD(bits);
		} catch(Exception e){
			MIWriteToReport.printError("Failed to fix xsd file: "+m_id+"\n"+MiscUtil.rootCauseMessage(e));
			try {
				XmlValidator.validateXSD(m_id, CompressionUtil.getBytesAsStream(bits));
			}catch(Exception validationEx){
				MIWriteToReport.printError("Failed to validate xsd file: "+m_id+"\n"+MiscUtil.rootCauseMessage(validationEx));
			}
			return bits;
		}
	}

	/**
	 * Setting the system property fixupXSD=false skips the edits, but the bytes still pass through
	 * string conversion.
	 */
	private byte[] _maybeFixupXSD(byte[] bits) throws Exception {
		String xsd = StringUtil.bytesToString(bits);
		boolean isFix = true;
		if ("false".equalsIgnoreCase(System.getProperty("fixupXSD")))
			isFix = false;
		 
		if (isFix){
			boolean touched = false;
			String prefix = "";
			// Searches start at the first ":schema", else at "<schema", else at 0.
			int startPoint = xsd.indexOf(":schema");
			if (startPoint < 0)
				startPoint = xsd.indexOf("<schema");
			if (startPoint < 0)
				startPoint = 0;
			
			int pos = xsd.indexOf(XMLSCHEMA2000, startPoint);
			if (pos >= 0) {
				touched = true;
				String lf = xsd.substring(0, pos);
				String rt = xsd.substring(pos + XMLSCHEMA2000.length());
         
				xsd = lf + XMLSCHEMA2001 + rt;
			}
			
			// The prefix is found by scanning back from ":schema" to '<'; for example "<xs:schema"
			// gives "xs:".
			int schemaPos = xsd.indexOf(":schema");
			if (schemaPos >= 0) {
				for (int loc = schemaPos; loc > -1; loc--) {
					if ('<' == xsd.charAt(loc)) {
						if (schemaPos > loc + 1)
							prefix = xsd.substring(loc + 1, schemaPos).trim() + ":";
						break;
					}
				}
			}
			
			// When the 1998 namespace is not present, an import element is inserted right after
			// the first '>' following the schema tag.
			pos = xsd.indexOf(XMLNS1998, startPoint);
			if (pos < 0) {
				pos = xsd.indexOf(":schema");
				int start = xsd.length(), end = pos;
				if (pos >= 0) {
					for (int loc = pos; loc > -1; loc--) {
						if ('<' == xsd.charAt(loc)) {
							start = loc+1;
							break;
						}
					}
					
					pos = xsd.indexOf(">", pos);
					if (pos >= 0) {
						touched = true;
						String lf = xsd.substring(0, pos + 1);
						String rt = xsd.substring(pos + 1);
						if (end > start)
							prefix = xsd.substring(start, end).trim() + ":";
						xsd = lf + "\n<"+prefix+"import namespace=\""
						    + XMLNS1998 + "\"/>\n" + rt; 
					}
				} else if ((pos = xsd.indexOf("<schema")) > -1) {
					pos = xsd.indexOf(">", pos);
					String lf = xsd.substring(0, pos + 1);
					String rt = xsd.substring(pos + 1);
					xsd = lf + "\n<import namespace=\"" + XMLNS1998
					    + "\"/>\n" + rt;
				}
			}
         
			// A one-element array serves as an out parameter that each fix method sets to 1 when
			// it edits.
			int[] mod = new int[1];
			mod[0] = 0;
			xsd = fixGlobalBusinessIdentifier(xsd, mod, prefix);
			if (mod[0] > 0) {
				touched = true;
			}
			
			mod[0] = 0;
			xsd = fixGlobalLocationIdentifier(xsd, mod, prefix);
			if (mod[0] > 0) {
				touched = true;
			}
	     
	     
			if (touched){
				MIWriteToReport.printWarning("Fixed legacy xsd file: "+m_id);
			}
		}
		return(StringUtil.stringToBytes(xsd)); 
     }
	
	/**
	 * Splits on the opening tag of this simpleType; only with exactly two parts and a closing tag
	 * after it does it replace the definition, up to the first closing simpleType, with a
	 * nine-digit pattern restriction.
	 */
	private String fixGlobalBusinessIdentifier(String file, int[] touched, String prefix) {
		String frag, head, tail;
		String closeTag = "</"+prefix+"simpleType>";
		int pos, closeTagLen = closeTag.length();
		String[] parts = file.split("<"+prefix+"simpleType[ \t]+name[ \t]*="
		    + "[ \t]*\"GlobalBusinessIdentifier\"[ \t]*>");
		
		if (parts == null || parts.length != 2) 
			return(file);
		
		head = parts[0];
		tail = parts[1];
     
		if ((pos = tail.indexOf(closeTag)) < 0) {
			return(file);
		} else {
			pos += closeTagLen;
			tail = tail.substring(pos);
			frag = "\t<"+prefix+"simpleType name = \"GlobalBusinessIdentifier\">\n"
				+"\t\t<"+prefix+"restriction base = \""+prefix+"string\">\n"
				+ "\t\t\t<"+prefix+"pattern value = \"\\d{9,9}\"/>\n"
				+"\t\t</"+prefix+"restriction>\n"
				+"\t</"+prefix+"simpleType>";
			touched[0] = 1;
		}
		return(head + frag + tail); 
	}


	/**
	 * Same replacement as fixGlobalBusinessIdentifier, but the pattern requires exactly thirteen
	 * digits.
	 */
	private String fixGlobalLocationIdentifier(String file, int[] touched, String prefix) {
		String frag, head, tail;
		String closeTag = "</"+prefix+"simpleType>";
		int pos, closeTagLen = closeTag.length();
		String[] parts = file.split("<"+prefix+"simpleType[ \t]+name[ \t]*="
				+ "[ \t]*\"GlobalLocationIdentifier\"[ \t]*>");
		
		if (parts == null || parts.length != 2) {
			return(file);
		}
		head = parts[0];
		tail = parts[1];
		if ((pos = tail.indexOf(closeTag)) < 0) {
			return(file);
		} else {
			pos += closeTagLen;
			tail = tail.substring(pos);
			frag = "\t<"+prefix+"simpleType name = \"GlobalLocationIdentifier\">\n"
				+ "\t\t<"+prefix+"restriction base = \""+prefix+"string\">\n"
				+ "\t\t\t<"+prefix+"pattern value = \"\\d{13,13}\"/>\n"
				+ "\t\t</"+prefix+"restriction>\n"
				+ "\t</"+prefix+"simpleType>";
			touched[0] = 1;
		}
		return(head + frag + tail);
	}
}

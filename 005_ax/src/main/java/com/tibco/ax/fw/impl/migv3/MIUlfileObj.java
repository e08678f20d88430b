/*
 * Collects one uploaded-file object from XML and stores it in the repository's uploaded-file
 * catalog. string elements set the compressed flag and the URL, and the text of a bytes element is
 * stripped of whitespace and Base64-decoded into the content. When the object closes, the content
 * is gunzipped if flagged and registered under guid or guid/dir. For names ending in .xsd, the
 * content is first rewritten: the older schema namespace is replaced, an XML-namespace import is
 * added, and two identifier simple types are redefined. Objects under the ebXML20 guid are not
 * stored.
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

public class MIUlfileObj extends MISaxBase {
    /**
     * The older and newer XML Schema namespace URIs; in fixed-up XSD text the first occurrence of
     * the older one is replaced by the newer one.
     */
    private static final String XMLSCHEMA2000 = "http://www.w3.org/2000/10/XMLSchema";
    private static final String XMLSCHEMA2001 = "http://www.w3.org/2001/XMLSchema";
    /**
     * XML namespace URI; an import of it is added when it does not appear after the schema start.
     */
    private static final String XMLNS1998 = "http://www.w3.org/XML/1998/namespace";

    
    /**
     * Decoded content, which stays null until a non-empty bytes element closes.
     */
    private byte[] m_blob;
    private String m_id;
    private String m_url;
    /**
     * True only when the compressed string's value is "true", ignoring case.
     */
    private boolean m_cmpz;
    private String m_dir;
    private String m_guid;
    
    public MIUlfileObj(String guid, String dirid, String id, XmlHandlerBase backToHandler) {
        super(backToHandler);
        m_guid = guid;
        m_dir = dirid;
        m_id = id;
    }
    
    protected void startXmle(String ln, Map atts) {
        String id = (String)atts.get("name");
        String v = (String)atts.get("value");
        if ("string".equals(ln)) {
            if ("compressed".equals(id)) {
                m_cmpz = "true".equalsIgnoreCase(v);
            } else if ("URL".equals(id)) {
                m_url = v;
            }
        } else if ("bytes".equals(ln)) {
            
        }
    }

    protected void endXmle(String ln, String data) {
        // Empty bytes text leaves m_blob unchanged; whitespace such as line breaks is removed
        // before decoding.
        if ("bytes".equals(ln) && StringUtils.isNotEmpty(data)) {
            data = StringUtils.deleteWhitespace(data);
            m_blob = Base64.decode(data);
        } else if ("object".equals(ln)) {
            // Objects under the ebXML20 guid are dropped, but reset_object still runs for them.
            if (!"ebXML20".equals(m_guid)) {   
                // Gunzip runs only when the object is flagged and content is present; if it
                // throws, the decoded bytes are kept as they are.
                if (m_cmpz && !MiscUtil.isEmptyArray(m_blob)) {
                    try {
                        m_blob = CompressionUtil.gunzip(m_blob);
                    } catch (Exception e) {
                        // ignore ..
                    }
                }
                
                // Catalog id: guid G with dir D gives "G/D", and an empty dir gives just "G".
                String id = m_guid;
                if (StringUtils.isNotEmpty(m_dir)) {
                    id += "/" + m_dir;
                }
                IUploadedFileCatalog cat = repo().getCommonStore().getUploadedFileCatalog();
                IUploadedFile uf = cat.addUploadedFile(id);
                uf.setDescription(m_guid);
                
                // The XSD fix-up runs on the decompressed bytes, before they are stored.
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
     * Only object names that end in .xsd after trimming are changed. If the rewrite throws, the
     * error is reported, the original bytes are validated as XSD for a second report, and those
     * unchanged bytes are returned.
     */
    private byte[] maybeFixupXSD(byte[] bits) {
        // Fixup/revalidate upl xsd files
        if (StringUtils.isBlank(m_id) || !m_id.trim().endsWith(".xsd"))
            return bits;
        try {
            return _maybeFixupXSD(bits);
        } catch(Exception e) {
            MIWriteToReport.printError("Failed to fix xsd file: " + m_id + "\n" + MiscUtil.rootCauseMessage(e));
            try {
                XmlValidator.validateXSD(m_id, CompressionUtil.getBytesAsStream(bits));
            } catch(Exception e1) {
                MIWriteToReport.printError("Failed to validate xsd file: " + m_id + "\n" + MiscUtil.rootCauseMessage(e1));
            }
        }
        return bits;
    }

    private byte[] _maybeFixupXSD(byte[] bits) throws Exception {
        String xsd = StringUtil.bytesToString(bits);
        boolean isFix = true;
        // Setting the system property fixupXSD to "false", in any case, skips every rewrite; the
        // bytes still make a string round trip.
        if ("false".equalsIgnoreCase(System.getProperty("fixupXSD")))
            isFix = false;
        if (isFix) {
            boolean touched = false;
            String prefix = "";
            // Namespace searches start at the first ":schema", else at "<schema", else at the
            // start of the text, so mentions before the schema tag are ignored.
            int startPoint = xsd.indexOf(":schema");
            if (startPoint < 0)
                startPoint = xsd.indexOf("<schema");
            if (startPoint < 0)
                startPoint = 0;
            
            // Only the first occurrence of the older namespace after startPoint is swapped.
            int pos = xsd.indexOf(XMLSCHEMA2000, startPoint);
            if (pos >= 0) {
                touched = true;
                String left = xsd.substring(0, pos);
                String right = xsd.substring(pos+XMLSCHEMA2000.length());
                xsd = left + XMLSCHEMA2001 + right;
            }
            // prefix is the text between the nearest preceding '<' and ":schema", so "<xs:schema"
            // gives "xs:"; an unprefixed root leaves it empty.
            int schemaPos = xsd.indexOf(":schema");
            if (schemaPos >= 0) {
                for (int loc = schemaPos; loc > -1; --loc) {
                    if ('<' == xsd.charAt(loc)) {
                        if (schemaPos > loc+1)
                            prefix = xsd.substring(loc+1, schemaPos).trim() + ":";
                        break;
                    }
                }
            }
            // When the XML namespace is not mentioned, an import of it is inserted right after the
            // first '>' that follows the root tag's start.
            pos = xsd.indexOf(XMLNS1998, startPoint);
            if (pos < 0) {
                // Find the rootnode:
                pos = xsd.indexOf(":schema");
                int start = xsd.length();
                int end = pos;
                if (pos >= 0) {
                    for (int loc = pos; loc > -1; --loc) {
                        if ('<' == xsd.charAt(loc)) {
                            start = loc+1; break;
                        }
                    }
                    // Locate end of tag && insert import
                    pos = xsd.indexOf(">", pos);
                    if (pos >= 0) {
                        touched = true;
                        String left = xsd.substring(0, pos+1);
                        String right = xsd.substring(pos+1);
                        // The prefix is recomputed the same way for the import tag, so
                        // "<xsd:schema ...>" gets a following "<xsd:import .../>".
                        if (end > start) {
                            prefix = xsd.substring(start, end).trim() + ":";
                        }
                        xsd = left + "\n<" +prefix +"import namespace=\""+XMLNS1998+"\"/>\n" + right; 
                    }
                }
                else if ((pos = xsd.indexOf("<schema")) > -1) {
                    // Locate end of tag && insert import
                    pos = xsd.indexOf(">", pos);
                    String left = xsd.substring(0, pos+1);
                    String right = xsd.substring(pos+1);
                    xsd = left + "\n<import namespace=\""+XMLNS1998+"\"/>\n" + right;
                }
            }
            // mod is a one-slot flag that each fix sets to 1 when it rewrites; it is cleared
            // between the two calls so that each fix is checked on its own.
            int mod[] = new int[1]; mod[0]=0;
            // prefix is derived from a prefixed root. Otherwise it stays empty and the fixes look
            // for unprefixed simpleType tags.
            xsd = fixGlobalBusinessIdentifier(xsd, mod, prefix);
            if (mod[0] > 0)
                touched = true;
            mod[0] = 0;
            xsd = fixGlobalLocationIdentifier(xsd, mod, prefix);
            if (mod[0] > 0)
                touched = true;
            
            // The warning is reported only when some rewrite actually changed the text.
            if (touched) {
                MIWriteToReport.printWarning("Fixed legacy xsd file: " + m_id);
            }
        }
        return StringUtil.stringToBytes(xsd);
    }
    /*
     * These "simple types" are not needed but they ensure that conforming documents are used in AxX
     */
    private String fixGlobalBusinessIdentifier(String file, int[] touched, String prefix) {
        // The prefix is part of every tag here, so for "xs:" the fix matches xs:simpleType and
        // writes an xs:restriction on xs:string.
        String closeTag = "</"+prefix+"simpleType>";
        int closeTagLen = closeTag.length();
        
        // The split pattern matches the opening simpleType tag named GlobalBusinessIdentifier and
        // allows spaces or tabs around name and "=".
        String[] parts = file.split("<"+prefix+"simpleType[ 	]+name[ 	]*=[ 	]*\"GlobalBusinessIdentifier\"[ 	]*>");
        // Exactly one match is required. A tag at the very end of the text yields one part because
        // split drops trailing empty strings, and two or more matches yield extra parts; in both
        // cases the text is unchanged.
        if (parts==null || parts.length != 2)
            return file;
        String head = parts[0]; String tail = parts[1];
        
        // Everything up to and including the first closing simpleType after the opening tag is
        // replaced by frag; without a close tag, nothing changes.
        int pos = tail.indexOf(closeTag);
        if (pos < 0) return file;
        pos+=closeTagLen;
        tail = tail.substring(pos);
        
        // The replacement restricts the type to a string of exactly nine digits.
        String frag = "\t<"+prefix+"simpleType name = \"GlobalBusinessIdentifier\">\n"+
        "\t\t<"+prefix+"restriction base = \""+prefix+"string\">\n"+
        "\t\t\t<"+prefix+"pattern value = \"\\d{9,9}\"/>\n"+
        "\t\t</"+prefix+"restriction>\n"+
        "\t</"+prefix+"simpleType>";

        // Reports the change through the caller's one-slot array.
        touched[0] = 1;
        return head+frag+tail;
    }
    
    /**
     * Same steps as fixGlobalBusinessIdentifier, applied to the GlobalLocationIdentifier simple
     * type, with a pattern of exactly thirteen digits.
     */
    private String fixGlobalLocationIdentifier(String file, int[] touched, String prefix) {
        String closeTag = "</"+prefix+"simpleType>";
        int closeTagLen = closeTag.length();
        
        String[] parts = file.split("<"+prefix+"simpleType[ 	]+name[ 	]*=[ 	]*\"GlobalLocationIdentifier\"[ 	]*>");
        if (parts==null || parts.length != 2)
            return file;
        String head = parts[0]; String tail = parts[1];
        
        int pos = tail.indexOf(closeTag);
        // A missing close tag leaves the text unchanged, and touched stays as the caller set it.
        if (pos < 0) return file;
        pos+=closeTagLen;
        tail = tail.substring(pos);
        
        String frag = "\t<"+prefix+"simpleType name = \"GlobalLocationIdentifier\">\n"+
        "\t\t<"+prefix+"restriction base = \""+prefix+"string\">\n"+
        "\t\t\t<"+prefix+"pattern value = \"\\d{13,13}\"/>\n"+
        "\t\t</"+prefix+"restriction>\n"+
        "\t</"+prefix+"simpleType>";

        touched[0] = 1;
        return head+frag+tail;
    }
}

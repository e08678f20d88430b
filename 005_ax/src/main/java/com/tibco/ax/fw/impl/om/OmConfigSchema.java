/*
 * Parses an XSD resource with a SAX handler and keeps each simpleType element it meets, keyed by
 * name, so callers can look up enumeration values of a simple type by ID. realize is the entry
 * point: on its first call it streams the resource named by the bc.metadata.xsd property through
 * parse, whose starte callback fills the map, and then stores the schema in a static default. dft
 * and later realize calls return that default, and toXml writes out the same map.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.SAXException;

public class OmConfigSchema extends OmSaxHandler implements IConfigSchema {

  /**
   * @see IConfigSchema#getSimpleTypes()
   */
  public String[] getSimpleTypes() {
    // The list is fixed and does not depend on what was parsed; a new array is built on each call.
    return new String[] { "DatabaseTypes", "InstallationCategoryType", "ProxyCategoryType",
        "PPTransportTypesType", "DeploymentStyleType", "ParticipantCategoryType",
        "CredentialCategoryType", "CredentialFileType", "AuthenticationModeType",
        "BizContactCategoryType", "DSigAlgoType", "EncryptionAlgoType",
        "TransportFlowDirectionType", "FileMaskOptionType", "FtpTransferModeType",
        "FtpsTransferModeType", "ASxRequestReceiptType", "ASxCompressionChoiceType",
        "ASxRequestReceiptChoiceType", "PropertyDataTypeType", "DocFlowTypes",
        "TransportTypesType", "CertExportFormatsType", "DocumentTransferDirectionType",
        "ScheduledTransmissionDataTypesType", "TrustedCACertTypesType",
        "TrustedCertTypesType", "ValidationCertTypesType", "TibrvQosTypesType",
        "SmtpsSecureTypes", "SmtpsCipherGrades", "HttpsTLSVersions" };
  }

  /**
   * @see IConfigSchema#getSimpleTypeEnumByName(String, String)
   */
  public String getSimpleTypeEnumByName(String typeName, String enumID) {
    OmSimpleType t = (OmSimpleType) mSimples.get(typeName);
    // An unknown type name gives null rather than an exception.
    return t == null ? null : t.getValueByID(enumID);
  }

  public static OmConfigSchema dft() {
    // Returns null until realize has finished once; this getter takes no lock.
    return s_dft;
  }

  /**
   * @see com.tibco.ax.fw.impl.om.OmSaxHandler#starte(java.lang.String,
   *      java.lang.String, java.lang.String, java.util.Map)
   */
  protected void starte(String uri, String ln, String qn, Map atts) throws SAXException {
    // Only simpleType elements are kept; each is stored under its own name, so a later type with
    // the same name replaces the earlier entry.
    if ("simpleType".equals(ln)) {
      OmSimpleType t = new OmSimpleType(this, atts);
      mSimples.put(t.getName(), t);
    }
  }

  /**
   * @see com.tibco.ax.fw.impl.om.OmSaxHandler#ende(java.lang.String, java.lang.String,
   *      java.lang.String, java.lang.String)
   */
  protected void ende(String uri, String ln, String qn, String data) throws SAXException {
  }

  /**
   * @see com.tibco.ax.fw.impl.om.OmSaxHandler#toXml()
   */
  public String toXml() {
    StringBuffer buf = StringUtil.sb(1024);
    // The output is one LOXSI element with _id simpleTypes, wrapping each stored type's own XML in
    // the map's iteration order.
    StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttr("LOXSI", "_id", "simpleTypes"));
    Iterator it = mSimples.values().iterator();
    while (it.hasNext()) {
      OmSimpleType s = (OmSimpleType) it.next();
      buf.append(s.toXml());
    }
    StringUtil.ln(buf, XmlParserUtil.toEndElement("LOXSI"));
    return buf.toString();
  }

  /**
   * @see com.tibco.ax.fw.impl.om.OmSaxHandler#toStore()
   */
  public String toStore() {
    // not special store format here
    return "";
  }

  public static synchronized IConfigSchema realize(Properties props) {
    // props is read only on the first successful call and ignored afterwards. s_dft is set only
    // after parse returns, so if parsing throws, the default stays null and the next call tries
    // again.
    if (s_dft == null) {
      OmConfigSchema cs = new OmConfigSchema();
      cs.parse(MiscUtil.resource2Stream(props.getProperty("bc.metadata.xsd"), cs.getClass()
          .getClassLoader()));
      s_dft = cs;
    }
    return s_dft;
  }

  private Map mSimples = MiscUtil.newListMap();

  private static OmConfigSchema s_dft;

}

/*
 * Checks an identifier that may hold at most nine characters, left-pads it with zeros to nine, and
 * accepts it only when every character is a digit.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.pprofiles.BCDomainIdException;

public class OmDUNSCanonicalizer extends OmCanonicalizer {

  public String verify(String value) {
    // A null value throws NullPointerException at the length check. Example: "12345" is padded to
    // "000012345"; "12A45" is padded and then rejected.
    m_id = value;
    if (value.length() > LEN) {
      throw new BCDomainIdException("invalid DUNS number: " + m_id + ", too large");
    }
    if (value.length() < LEN) {
      value = DUNZ.substring(0, LEN - value.length()) + value;
    }
    for (int i = 0; i < LEN; i++) {
      if (!Character.isDigit(value.charAt(i))) {
        throw new BCDomainIdException("invalid DUNS number: " + m_id);
      }
    }
    // passed
    m_canonID = value;
    return value;
  }

  private static final String DUNZ = "000000000";
  private static final int LEN = DUNZ.length();

}

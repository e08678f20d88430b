/*
 * Checks a 13-character identifier: input longer than 13 is rejected, shorter input is left-padded
 * with zeros to 13, and every position must hold a digit.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.pprofiles.BCDomainIdException;

public class OmDUNSP4DCanonicalizer extends OmCanonicalizer {

  public String verify(String value) {
    m_id = value;
    if (value.length() > LEN) {
      throw new BCDomainIdException("invalid DUNS number: " + m_id + ", too large");
    }
    if (value.length() < LEN) {
      // Example: "123456789" becomes "0000123456789" and passes; "12345678A" is padded to 13
      // characters and fails at its last position.
      value = DUNZ.substring(0, LEN - value.length()) + value;
    }
    for (int i = 0; i < LEN_D; i++) {
      if (!Character.isDigit(value.charAt(i))) {
        throw new BCDomainIdException("invalid DUNS number: " + m_id);
      }
    }
    // Positions 9 to 12 get the same digit test as the first nine, so letters anywhere make the
    // value invalid.
    for (int i = LEN_D; i < LEN; i++) {
      if (!Character.isDigit(value.charAt(i))) {
        throw new BCDomainIdException("invalid DUNS number: " + m_id);
      }
    }
    // passed
    m_canonID = value;
    return value;
  }

  private static final String DUNZ = "0000000000000";
  private static final int LEN = DUNZ.length();
  private static final int LEN_D = 9;
  private static final int LEN_C = LEN - LEN_D;

}

/*
 * Checks a 13-character identifier. Shorter input is left-padded with zeros before the checks, so
 * its characters shift to the right. The first nine characters must be digits and the last four
 * letters or digits.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.pprofiles.BCDomainIdException;

public class OmDUNSP4CCanonicalizer extends OmCanonicalizer {

  public String verify(String value) {
    m_id = value;
    if (value.length() > LEN) {
      throw new BCDomainIdException("invalid DUNS number: " + m_id + ", too large");
    }
    if (value.length() < LEN) {
      // Example: "12345ABCD" becomes "000012345ABCD", whose first nine are digits and last four
      // letters, so it passes; "123456789" becomes "0000123456789".
      value = DUNZ.substring(0, LEN - value.length()) + value;
    }
    for (int i = 0; i < LEN_D; i++) {
      if (!Character.isDigit(value.charAt(i))) {
        throw new BCDomainIdException("invalid DUNS number: " + m_id);
      }
    }
    for (int i = LEN_D; i < LEN; i++) {
      // Character.isLetterOrDigit also accepts non-ASCII letters and digits.
      if (!Character.isLetterOrDigit(value.charAt(i))) {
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

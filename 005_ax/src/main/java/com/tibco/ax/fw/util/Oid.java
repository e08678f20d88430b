package com.tibco.ax.fw.util;

import java.net.InetAddress;
import java.util.GregorianCalendar;

public class Oid {
  protected    StringBuffer  m_oid;
  protected    int    m_counter;
  protected    int    m_ip;
  
  private static String s_base64 = null;
  static
  {
    s_base64 = new String ("-/0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
  }
  
  /**
   * Constructs an Oid object that contains a 
   * unique object id.
   * The object id is built from random numbers,
   * the current time in seconds, an internal counter
   * and the hash of the local host address; only the
   * first 27 characters are used.
   */
  public Oid() {
    m_oid = new StringBuffer();
    // The counter is seeded randomly and kept to 24 bits, and it is incremented once per
    // generate.
    m_counter = randomNo () & 0xFFFFFF;
    try {
      InetAddress inet = InetAddress.getLocalHost();
      m_ip = inet.hashCode();
    } catch (Exception e) {
      // The local host address is not available; a random value takes its place.
      m_ip = randomNo ();
    }
    generate();
  }
  /**
   * return the object id string
   * @return object id string
   */
  public String toString() {
    // generate appends 6+2+6+4+6+6 = 30 characters; only the first 27 are kept, so the last block
    // loses its final three.
    return m_oid.substring(0,27);
  }
 
  /**
   * generate object id
   */
  protected void generate() {
	GregorianCalendar now = new GregorianCalendar ();
	int key = randomNo();
	key = key << 16;
	key |= ((randomNo () >> 16) & 0xFFFF);
	m_oid.append (binary64ascii (key, randomNo () & 0xF));
	// The top 12 bits fill exactly the two characters kept from this block.
	key = (randomNo () & 0xFFF00000);
	m_oid.append (binary64ascii (key, 0), 0, 2);
	// Current time in whole seconds since the epoch, narrowed to int.
	key = (int) (now.getTime().getTime() / 1000);
	m_oid.append (binary64ascii (key, 0));
	m_counter++;
	// Shifting by 8 places the 24-bit counter so that the four characters kept from this block
	// cover it.
	key = m_counter << 8;
	m_oid.append (binary64ascii (key, 0), 0, 4);
	key = (m_ip & 0xFFFF0000) | (randomNo () & 0xFFFF);
	m_oid.append (binary64ascii (key, 0));
	key = (m_ip & 0x0FFFF) << 16;
	m_oid.append (binary64ascii (key, 0));
  }
  
  protected int randomNo () {
    // The result is always below 2^30, so bits 30 and 31 are 0.
    return randomNo(1000000000); // approx. 30bit
  }
  
  protected int randomNo (int p_arg) {
    double d = java.lang.Math.random() * p_arg;
    return (int)d;
   }
  
  /**
   * Encodes 32 bits as six characters. Five 6-bit groups come from bits 31..2, and the last
   * character packs the low 2 bits with the low 4 bits of p_aux. Every index is below 64, so it
   * stays inside s_base64.
   */
  protected char[] binary64ascii (int p_num, int p_aux) {
    int n;
    char[] result = new char[6];
    n = (p_num >> 26) & 0x3F;
    result[0] = s_base64.charAt(n);
    n = (p_num >> 20) & 0x3F;
    result[1] = s_base64.charAt(n);
    n = (p_num >> 14) & 0x3F;
    result[2] = s_base64.charAt(n);
    n = (p_num >> 8) & 0x3F;
    result[3] = s_base64.charAt(n);
    n = (p_num >> 2) & 0x3F;
    result[4] = s_base64.charAt(n);
    n =  p_num & 0x03;
    n = (n << 4) & 0x3F;
    n |= p_aux & 0xF;
    result[5] = s_base64.charAt(n);
    return result;
  }
  
}

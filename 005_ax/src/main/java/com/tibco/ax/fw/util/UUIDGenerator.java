/*
 * Supplies the pieces of an identifier: a per-JVM number and the local host address as an int,
 * both fixed once when the class loads, plus a shared counter and the high and low parts of
 * System.nanoTime().
 */
package com.tibco.ax.fw.util;

import java.net.InetAddress;

public class UUIDGenerator
{

  private static short  counter = (short) 0;
  
  private static  long  adjust;

  private static final int IP;
  private static final int JVM;

  static
  {
    adjust = 0;
    int ipadd;
    try
    {
       Runtime rt = Runtime.getRuntime();
       long start = System.nanoTime();
       long fm = rt.freeMemory();
       adjust += System.nanoTime() - start + fm;
       ipadd = BytesHelper.toInt(InetAddress.getLocalHost().getAddress());
    }
    catch(Exception e)
    {
       ipadd = 0;
    }

    IP = ipadd;
    JVM = (int) ((System.nanoTime() >>> 8) + adjust);
  }

  protected int getJVM()
  {
    return JVM;
  }

  protected short getCount()
  {
    synchronized(UUIDGenerator.class)
    {
      // Past 32767 the short wraps negative, so counts restart at 0.
      if (counter < 0) counter = 0;
      return counter++;
    }
  }

  protected int getIP()
  {
    return IP;
  }

  protected short getHiTime()
  {
    return (short) (System.nanoTime() >>> 32);
  }

  protected int getLoTime()
  {
    return (int) System.nanoTime();
  }

}

/*
 * Keeps a process-wide flag that init sets once, under the class lock, and passes the two string
 * helpers straight through to the matching KSUtil methods.
 */
package com.tibco.ax.fw.crypto;

import com.tibco.ax.fw.util.KSUtil;
import com.tibco.security.TIBCOSecurity;

/**
 * Marks the security library as initialized and gives access to
 * string obfuscation helpers.
 * 
 */

public final class InitCiphers
{
	private static boolean inited = false;

    public synchronized static void init()
    {
        init(false);
    }

    /**
     * Once inited is true, later calls do nothing. silentMode only decides whether a failure is
     * reported on System.err.
     */
    public synchronized static void init(boolean silentMode)
    {
		if ( !inited )
		{
		    String vendor = null;
		    try
			{
			    inited = true;
			}
            catch(Throwable ex)
            {
                if(!silentMode)
                {
                    String msg = ex.getMessage();
                    if(msg==null)
                        msg="exception class = "+ex.getClass().getName();
                    System.err.println("Error initializing security library: "+msg); //NOI18N
                    System.err.println("Verify that you have - "); //NOI18N
                    System.err.println("    1. the implementation jar for security vendor " //NOI18N
                                                        + TIBCOSecurity.getVendor());  
                    System.err.println("    2. the appropriate version of " //NOI18N
                				     +  "local_policy.jar and US_export_policy.jar"); //NOI18N
                }
            }
        }
    }
    
	/**
	 * Any exception from KSUtil propagates unchanged to the caller.
	 */
	public static String obfuscate(String str) throws Exception
	{
		return KSUtil.obfuscate(str);
	}

	public static String unObfuscate(String obfuscatedString) throws Exception
	{
		return KSUtil.unObfuscate(obfuscatedString);
	}


}

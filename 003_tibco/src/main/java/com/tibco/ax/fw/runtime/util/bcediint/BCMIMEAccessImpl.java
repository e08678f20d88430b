package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.mime.SMIMEUtil;

/**
 * Provides initialization for SMIME package.  Initialize once per
 * JVM.
 *
 */
public class BCMIMEAccessImpl
{

    private static boolean mInit = false;

    public synchronized static void init()
    {
    	// Properties and tracer factories are set up before SMIMEUtil. mInit is set only after all
    	// three succeed, so an exception leaves init retryable.
    	if (!mInit) {
        	BCEDIINTSystemPropertiesFactory.init();
        	BCEDIINTTracerFactory.init();
        	SMIMEUtil.init();
        	mInit = true;
    	}
    }


}

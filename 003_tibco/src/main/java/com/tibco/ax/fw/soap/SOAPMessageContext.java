package com.tibco.ax.fw.soap;

import java.util.HashMap;

/**
 * 
 * Map-based context handed to SOAP modules.
 *
 */
public class SOAPMessageContext extends HashMap {
}

package com.tibco.ax.fw.runtime.util;

import java.util.HashMap;

/**
 * A HashMap of variable name to value pairs used to pass data to the
 * FesiScriptHandler.
 */

public class FesiDataObject extends HashMap {

	/**
	 * Fixed so serialized maps stay compatible while this value is unchanged.
	 */
	static final long serialVersionUID = -3084106622108202209L;

	

	

}

package com.tibco.ax.fw.store;

import java.util.ArrayList;

/**
 * <p>A List of OID's</p>
 */
public class OIDList extends ArrayList {

}

// EOF

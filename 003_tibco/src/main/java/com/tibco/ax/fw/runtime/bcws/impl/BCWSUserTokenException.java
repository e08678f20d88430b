/*
 * Checked B2BException subtype whose only constructor passes the given exception unchanged to
 * B2BException's constructor.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.util.B2BException;

public class BCWSUserTokenException extends B2BException {

    private static final long serialVersionUID = 3229370184145797048L;

    public BCWSUserTokenException(Exception wse) {
        super(wse);
    }

}

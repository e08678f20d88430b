package com.tibco.ax.fw.pgp.runtime;

import java.util.Map;

/**
 * A user of the PGP handlers that wants the results of PGP processing handed back:
 * "micalg" after packaging, "exp" with the exception on an outbound failure, and
 * "Exception" with "SecurityType" on an inbound failure.
 */
public interface IPGPUser {

    public void pgpCallback(Map values);
}

/*
 * A fixed set of outcome markers for an HTTP transport operation: success, or failure while
 * establishing, transferring, interrupted, or on the header acknowledgement.
 */
package com.tibco.ax.fw.runtime.outbound.transport.http;

import java.io.Serializable;

/**
 * Hint describing the outcome of an http transport operation.
 */
public class TransportErrorHint implements Serializable {

    public static final TransportErrorHint HINT_SUCCESS =
        new TransportErrorHint(0);

    public static final TransportErrorHint HINT_ERROR_ESTABLISH =
        new TransportErrorHint(1);

    public static final TransportErrorHint HINT_ERROR_TRANSFER =
        new TransportErrorHint(2);

    public static final TransportErrorHint HINT_ERROR_INTERRUPTED =
        new TransportErrorHint(3);

    public static final TransportErrorHint HINT_ERROR_HEADERACK =
        new TransportErrorHint(4);

        private int hint;

        /**
         * The private constructor lets only this class create hints, so callers use the shared
         * constants and compare them by reference.
         */
        private TransportErrorHint(int hint) {
            this.hint = hint;
        }

}

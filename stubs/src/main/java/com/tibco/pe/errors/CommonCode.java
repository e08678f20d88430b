// Stand-in for the integration engine's com.tibco.pe.errors.CommonCode: names the engine's common message bundle.
package com.tibco.pe.errors;

public final class CommonCode {
    public static final String COMMON_MESSAGE_PACKAGE = "com.tibco.pe.errors.CommonMessages";

    private CommonCode() {
    }
}

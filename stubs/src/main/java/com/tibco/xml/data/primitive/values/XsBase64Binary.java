// Stand-in for the maker's XML library class: an xs:base64Binary value.
package com.tibco.xml.data.primitive.values;

import java.util.Base64;

public class XsBase64Binary extends AtomicValueBase {
    private final byte[] mBytes;

    public XsBase64Binary(byte[] bytes) {
        super(Base64.getEncoder().encodeToString(bytes == null ? new byte[0] : bytes));
        mBytes = bytes == null ? new byte[0] : bytes;
    }

    public byte[] castAsBase64Binary() {
        return mBytes;
    }
}

/*
 * Typed constants for AS2 settings: compression order, kind of requested receipt, signing scheme
 * and encryption scheme. Each constant's id (mID from BCEnumeration) is null until iniz reads its
 * text from the configuration schema, so the default getters, string lists and fromString give
 * usable values only after iniz, normally through BCEnumeration.initEnums, has run. The four
 * groups are kept apart by the schema simple type each constant is read from.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * Final, with a private constructor, so the fourteen constants below are the only instances.
 * Equality, inherited from BCEnumeration, compares their ids ignoring case.
 */
public final class BCAS2Constant extends BCEnumeration {

    /**
     * AS2 Compression order
     */

    /**
     * AS2 Uncompress before Sign
     */
    public static final BCAS2Constant BEFORE_SIGNING = new BCAS2Constant();

    /**
     * AS2 Sign before Un-compress
     */
    public static final BCAS2Constant AFTER_SIGNING = new BCAS2Constant();

    /**
     * AS2 Request Receipt
     */

    /**
     * AS2 Request Receipt NONE
     */
    public static final BCAS2Constant NONE = new BCAS2Constant();

    /**
     * AS2 Request Receipt Synchronous Signed MDN
     */
    public static final BCAS2Constant SYNC_SIGNED = new BCAS2Constant();

    /**
     * AS2 Request Receipt Synchronous UnSigned MDN
     */
    public static final BCAS2Constant SYNC_UNSIGNED = new BCAS2Constant();

    /**
     * AS2 Request Receipt Asynchronous Signed MDN
     */
    public static final BCAS2Constant ASYNC_SIGNED = new BCAS2Constant();

    /**
     * AS2 Request Receipt Asynchronous Un-Signed MDN
     */
    public static final BCAS2Constant ASYNC_UNSIGNED = new BCAS2Constant();

    /**
     * AS2 RSA Sign
     */
    public static final BCAS2Constant RSASIGN = new BCAS2Constant();

    /**
     * AS2 RSA-PSS Sign
     */
    public static final BCAS2Constant RSAPSS_SIGN = new BCAS2Constant();

    /**
     * AS2 RSA Encryption V1_5
     */
    public static final BCAS2Constant RSAV1_5_ENCRYPTION = new BCAS2Constant();

    /**
     * AS2 RSA-OAEP Encryption with SHA-1
     */
    public static final BCAS2Constant RSA_OAEP_ENCRYPTION_SHA1 = new BCAS2Constant();

    /**
     * AS2 RSA-OAEP Encryption with SHA-256
     */
    public static final BCAS2Constant RSA_OAEP_ENCRYPTION_SHA256 = new BCAS2Constant();

    /**
     * AS2 RSA-OAEP Encryption with SHA-384
     */
    public static final BCAS2Constant RSA_OAEP_ENCRYPTION_SHA384 = new BCAS2Constant();

    /**
     * AS2 RSA-OAEP Encryption with SHA-512
     */
    public static final BCAS2Constant RSA_OAEP_ENCRYPTION_SHA512 = new BCAS2Constant();

    /**
     * Strings for XML Schema enums
     */
    private static final String STYPE1 = "ASxRequestReceiptChoiceType";
    /**
     * Schema simple types per group, as used by iniz: STYPE1 for receipts, STYPE2 for compression
     * order, STYPE3 for signing and STYPE4 for encryption.
     */
    private static final String STYPE2 = "ASxCompressionChoiceType";
    private static final String STYPE3 = "SigningMethodChoiceType";
    private static final String STYPE4 = "EncryptionChoiceType";

    /**
     * The default compression order is BEFORE_SIGNING.
     */
    public static String getDefaultOrderAsString() {
        return BEFORE_SIGNING.toString();
    }

    /**
     * The default receipt method is NONE.
     */
    public static String getDefaultMethodAsString() {
        return NONE.toString();
    }

    public static String[] getListOfCompressionOrders() {
        return new String[] {BEFORE_SIGNING.toString(), AFTER_SIGNING.toString() };
    }

    public static String[] getListOfRequestReceiptMethods() {
        return new String[] {NONE.toString(), SYNC_SIGNED.toString(), SYNC_UNSIGNED.toString(), ASYNC_SIGNED.toString(),
                ASYNC_UNSIGNED.toString() };
    }

    /**
     * The same as the full receipt list without the two asynchronous kinds.
     */
    public static String[] getListOfSyncRequestReceiptMethods() {
        return new String[] {NONE.toString(), SYNC_SIGNED.toString(), SYNC_UNSIGNED.toString() };
    }

    /**
     * Matches case-insensitively against the ids of the compression and receipt constants only, so
     * a signing or encryption id, or any unknown text, gives null. The tests run in order, so if
     * two ids resolved to the same text the earlier constant would win. The ids must already be
     * loaded, because cmp calls toString on each constant.
     */
    public static BCAS2Constant fromString(String v) {
        if (cmp(BEFORE_SIGNING, v)) {
            return BEFORE_SIGNING;
        } else if (cmp(AFTER_SIGNING, v)) {
            return AFTER_SIGNING;
        } else if (cmp(NONE, v)) {
            return NONE;
        } else if (cmp(SYNC_SIGNED, v)) {
            return SYNC_SIGNED;
        } else if (cmp(SYNC_UNSIGNED, v)) {
            return SYNC_UNSIGNED;
        } else if (cmp(ASYNC_SIGNED, v)) {
            return ASYNC_SIGNED;
        } else if (cmp(ASYNC_UNSIGNED, v)) {
            return ASYNC_UNSIGNED;
        } else {
            return null;
        }
    }

    /**
     * Loads each constant's text by group type and schema id. The id "CID_AS" appears under both
     * STYPE2 and STYPE1, so the type argument decides which enum entry is read for AFTER_SIGNING
     * and for ASYNC_SIGNED.
     */
    public static void iniz(IConfigSchema xsd) {
        BEFORE_SIGNING.set(xsd, STYPE2, "CID_BS");
        AFTER_SIGNING.set(xsd, STYPE2, "CID_AS");
        NONE.set(xsd, STYPE1, "CID_NO");
        SYNC_SIGNED.set(xsd, STYPE1, "CID_SS");
        SYNC_UNSIGNED.set(xsd, STYPE1, "CID_SU");
        ASYNC_SIGNED.set(xsd, STYPE1, "CID_AS");
        ASYNC_UNSIGNED.set(xsd, STYPE1, "CID_AU");
        RSASIGN.set(xsd, STYPE3, "CID_RSA");
        RSAPSS_SIGN.set(xsd, STYPE3, "CID_RSAPSS");
        RSAV1_5_ENCRYPTION.set(xsd, STYPE4, "CID_RSAV1_5");
        RSA_OAEP_ENCRYPTION_SHA1.set(xsd, STYPE4, "CID_RSAOAEP");
        RSA_OAEP_ENCRYPTION_SHA256.set(xsd, STYPE4, "CID_RSAOAEP-SHA256");
        RSA_OAEP_ENCRYPTION_SHA384.set(xsd, STYPE4, "CID_RSAOAEP-SHA384");
        RSA_OAEP_ENCRYPTION_SHA512.set(xsd, STYPE4, "CID_RSAOAEP-SHA512");
    }

    /**
     * Default signing is RSASIGN, the first of the two signing schemes.
     */
    public static String getDefaultSignScheme() {
        return RSASIGN.toString();
    }

    public static String[] getListOfSignSchemes() {
        return new String[] {RSASIGN.toString(), RSAPSS_SIGN.toString() };
    }

    /**
     * Default encryption is RSAV1_5_ENCRYPTION, the first of the five encryption schemes listed
     * below.
     */
    public static String getDefaultEncryptionScheme() {
        return RSAV1_5_ENCRYPTION.toString();
    }

    public static String[] getListOfEncryptionSchemes() {
        return new String[] {RSAV1_5_ENCRYPTION.toString(), RSA_OAEP_ENCRYPTION_SHA1.toString(), RSA_OAEP_ENCRYPTION_SHA256.toString(),
                RSA_OAEP_ENCRYPTION_SHA384.toString(), RSA_OAEP_ENCRYPTION_SHA512.toString() };
    }

    private BCAS2Constant() {
        /**
         * prevent others to instantiate enums
         */
    }
}

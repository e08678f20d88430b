/*
 * Declares the lookup keys for the NAESB parsing and validation messages, whose text lives in
 * ErrorMessage.contents. Each constant's value equals its own name, so the identifier in code, the
 * bundle key and any logged key are the same string. Some of the messages take arguments; those
 * cases are noted below.
 */
package com.tibco.ax.fw.naesb.util;

/**
 * The constants are grouped loosely by area: content-type and MIME part checks, disposition and
 * data element checks, report-type and PGP content-type checks, partner lookups, then missing and
 * invalid request elements.
 */
public interface ErrorMessageKeys {
     public static final String NASEB_REQUEST_INVALID_CONTENTTYPE = "NASEB_REQUEST_INVALID_CONTENTTYPE";
     public static final String NASEB_ERRORNOTIFY_INVALID_CONTENTTYPE = "NASEB_ERRORNOTIFY_INVALID_CONTENTTYPE";
     public static final String NAESB_CONTENT_NULL = "NAESB_CONTENT_NULL";
     public static final String NAESB_CONTENT_MULTIPART_EXPECTED = "NAESB_CONTENT_MULTIPART_EXPECTED";
     public static final String NAESB_INVALID_MIMEBODYPART = "NAESB_INVALID_MIMEBODYPART";
     public static final String NAESB_INVALID_MIMEBODYPART_W_LOCATION = "NAESB_INVALID_MIMEBODYPART_W_LOCATION";
     public static final String NAESB_UNRECOGNIZED_MIMEBODYPART_W_CONTENTTYPE = "NAESB_UNRECOGNIZED_MIMEBODYPART_W_CONTENTTYPE";
     public static final String NASEB_CONTENT_DISPOSITION_CORRUPTED = "NASEB_CONTENT_DISPOSITION_CORRUPTED";
     public static final String NASEB_FORMDATA_EXPECTED_IN_DISPOSITION = "NASEB_FORMDATA_EXPECTED_IN_DISPOSITION";
     public static final String NASEB_NAME_EXPECTED_IN_DISPOSITION = "NASEB_NAME_EXPECTED_IN_DISPOSITION";
     public static final String NASEB_INVALID_DATAELEMENT_VALUE = "NASEB_INVALID_DATAELEMENT_VALUE";
     public static final String NASEB_REQUEST_INPUTDATA_MULTIPART_REQUESTED = "NASEB_REQUEST_INPUTDATA_MULTIPART_REQUESTED";
     public static final String NASEB_MALFORMATED_REPORTTYPE_FOR_SYNCRESPONSE = "NASEB_MALFORMATED_REPORTTYPE_FOR_SYNCRESPONSE";
     public static final String NASEB_ERRORNOTIFY_INPUTDATA_MULTIPART_REQUESTED = "NASEB_ERRORNOTIFY_INPUTDATA_MULTIPART_REQUESTED";
     public static final String NASEB_ERRORNOTIFY_REPORT_MULTIPART_REQUESTED = "NASEB_ERRORNOTIFY_REPORT_MULTIPART_REQUESTED";
     public static final String NASEB_PGP_MALFORMATED_CONTENTTYPE_FOR_REQUEST = "NASEB_PGP_MALFORMATED_CONTENTTYPE_FOR_REQUEST";
     public static final String NASEB_PGP_MALFORMATED_CONTENTTYPE_FOR_SIGNED_ERRORNOTIFICATION = "NASEB_PGP_MALFORMATED_CONTENTTYPE_FOR_SIGNED_ERRORNOTIFICATION";
     public static final String NAESB_MALFORMATED_CONTENTTYPE_FOR_ERRORNOTIFICATION = "NAESB_MALFORMATED_CONTENTTYPE_FOR_ERRORNOTIFICATION";
     public static final String NASEB_MISSING_MICALG_FOR_SIGNED_ERRORNOTIFICATION = "NASEB_MISSING_MICALG_FOR_SIGNED_ERRORNOTIFICATION";
     public static final String NASEB_MALFORMATED_REPORTTYPE_FOR_ERRORNOTIFICATION = "NASEB_MALFORMATED_REPORTTYPE_FOR_ERRORNOTIFICATION";
     /**
      * Both partner-lookup messages take one argument as {0}: the partner id that could not be
      * retrieved.
      */
     public static final String NASEB_FAILURE_GET_FROM_PARTNER = "NASEB_FAILURE_GET_FROM_PARTNER";
     public static final String NASEB_FAILURE_GET_TO_PARTNER = "NASEB_FAILURE_GET_TO_PARTNER";
     public static final String NAESB_MISSING_INPUT_DATA = "NAESB_MISSING_INPUT_DATA";
     public static final String NAESB_MISSING_FROM = "NAESB_MISSING_FROM";
     public static final String NAESB_MISSING_TO = "NAESB_MISSING_TO";
     public static final String NAESB_MISSING_INPUT_FORMAT = "NAESB_MISSING_INPUT_FORMAT";
     /**
      * The input-data, version, receipt-disposition-to and receipt-report-type messages take the
      * message kind as {0}. The from, to, input-format and receipt-security-selection messages are
      * fixed to a Naesb request.
      */
     public static final String NAESB_MISSING_VERSION = "NAESB_MISSING_VERSION";
     public static final String NAESB_MISSING_RECEIPT_DISP_TO = "NAESB_MISSING_RECEIPT_DISP_TO";
     public static final String NAESB_MISSING_RECEIPT_REPORT_TYPE = "NAESB_MISSING_RECEIPT_REPORT_TYPE";
     public static final String NAESB_MISSING_RECEIPT_SEC_SELECTION = "NAESB_MISSING_RECEIPT_SEC_SELECTION";
     /**
      * Takes three arguments, in this order: the value received, the value expected, and what it
      * was expected for.
      */
     public static final String NAESB_INVALID_INPUT_FORMAT = "NAESB_INVALID_INPUT_FORMAT";
     public static final String NAESB_INVALID_VERSION = "NAESB_INVALID_VERSION";
}

package com.tibco.ax.fw.runtime.hibernation;

/**
 * Status values are small sequential ints. The response codes CREATE to HIBERERROR each occupy a
 * separate bit (0x04 to 0x80), so they can be OR-ed together and tested with a mask without
 * clashing with one another.
 */
public interface IHiberConstants {
    // Possible status values for hibernation entries
    int ACTIVE = 0;

    int PENDING = 1;

    int COMPLETED = 2;

    // Various response code stored in HiberResponse.error field
    int CREATE = 0x04;

    int REMOVE = 0x08;

    int CONFLICT = 0x10;

    int NO_CTX = 0x20;

    int NO_DATA = 0x40;

    int HIBERERROR = 0x80;

    // generic session signon record identifier
    String GSTYPESIGNON = "SignOn";

    // initiator user name used for BusinessConnect operations
    String BC_INITIATOR_USER_NAME = "BusinessConnect";

    // field names in the hibernation table
    String FLD_KEY = "HIBERKEY";

    String FLD_EXP = "EXPIRATION";

    String FLD_PROT = "PROTOCOL";

    String FLD_STS = "STATUS";

    String FLD_ALERTS = "ALERTS";

    String FLD_ORIGKEY = "ORIGKEY";

    String FLD_CTX = "HIBERCTX";

    String FLD_GSSTATE = "GSSTATE";

    String FLD_GSTYPE = "GSTYPE";

    String FLD_GSUSER = "GSUSER";

    String FLD_TS = "TS";

    String FLD_TPNAME = "TPNAME";

    String FLD_HOSTNAME = "HOSTNAME";

    String FLD_OPID = "OPERATION_ID";

    String FLD_SFID = "SF_TRANS_ID";

    String FLD_USERTRANSID = "USER_TRANS_ID";

    String FLD_STREAMSIZE = "STREAM_SIZE";

    String FLD_AUX1 = "AUX1";

    String FLD_AUX2 = "AUX2";

    String FLD_AUX3 = "AUX3";

    String FLD_AUX4 = "AUX4";

    String FLD_AUX5 = "AUX5";

    String FLD_AUDIT_ID = "AUDITLOG_CONTEXT_ID";

    // checkpoint reasons
    String SRVR_REQ_AWAIT = "Server Request Awaiting";

    String SRVR_RESP_AWAIT = "Server Response Awaiting";

    String PARTNER_RESP_PEND = "Pending Partner Response";

    String SRVR_RESP_PEND = "Pending Server Response";

}

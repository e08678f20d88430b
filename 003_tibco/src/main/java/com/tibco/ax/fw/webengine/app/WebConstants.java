/*
 * Shared constants for engine processing: connector port types, request type codes, HTTP method
 * names, names and URIs of hosted apps, session attribute keys, public service status codes and
 * request attribute keys.
 */
package com.tibco.ax.fw.webengine.app;

/**
 * Interface containing common constants for engine processing
 * 
 */

public interface WebConstants {

    /**
     * BcConnector stores one of these per connector; its getSecureCa is true only for
     * PORT_SECURE_CA.
     */
    public static enum PortType {
        PORT_PLAIN, PORT_SECURE, PORT_SECURE_CA;
    }

    public static final int PLAIN = 1;
    public static final int SECURE = 2;
    /**
     * Its value equals PLAIN | SECURE, since 1 | 2 = 3.
     */
    public static final int PLAIN_AND_SECURE = 3;
    public static final int REQ_TYPE_GET = 1;
    public static final int REQ_TYPE_POST = 2;
    public static final String METHOD_GET = "GET";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_HEAD = "HEAD";
    /**
     * AppWrapper keeps the engine in its static map under this key and hands it to each AppBase
     * servlet it loads.
     */
    public static final String LISTENERBASE = "<listenerbase>";
    public static final String APP_SERVER_DMZ_URI = "/dmz";
    public static final String APP_SERVER_DMZ_APP = "dmz";
    public static final String APP_SERVER_DDTP_URI = "/ddtp";
    public static final String APP_SERVER_DDTP_APP = "ddtp";
    public static final String APP_SERVER_MFT_URI = "/MFT2";
    public static final String APP_SERVER_MFT_APP = "MFT2";
    public static final String APP_SERVER_PSS_URI = "/PartnerSelfService2";
    public static final String APP_SERVER_PSS_APP = "PSS2";
    public static final String APP_MFT_ID = "tibfx";
    public static final String APP_MFT_DISPLAY = "File Transfer Transport";
    public static final String APP_MFT_BASE = "com.tibco.ax.mft.runtime.webengine.MftApp";
    public static final String APP_CONSOLE_ID = "console";
    public static final String APP_CONSOLE_BASE = "";

    public static final String TCM_MESSAGE_ID = "Message-Id";

//  authenticator is deferred if it is not certificate based
    public static final String SESSION_DEFERAUTH = "bc.deferAuth";
//  client is authorized to access resources if defer set to true
    public static final String SESSION_CLIENTAUTH = "bc.clientAuth";
//  authenticator instance
    public static final String SESSION_AUTH_INST = "bc.authInstance";

    public static final String SESSION_PARIMARY_INDICATOR_NAME = "bc.webengine.isPrimarySession";
//  universal Pub Service status codes
    public static final int DDTP_GET_OK = 200;
    public static final int DDTP_GET_NOT_FOUND = 404;
    public static final int DDTP_GET_ERROR = 500;

    /**
     * PUT status codes reuse the GET values, so both succeed with 200 and fail with 500.
     */
    public static final int DDTP_PUT_OK = DDTP_GET_OK;
    public static final int DDTP_PUT_NOT_FOUND = 404;
    public static final int DDTP_PUT_ERROR = DDTP_GET_ERROR;
    /**
     * The default app is the dmz app, whose name is 'dmz'.
     */
    public static final String ENGINE_DEFAULTAPP = APP_SERVER_DMZ_APP;

    public static final String COYOTE_REQ_HOLDER = "bc.coyote.req";
    public static final String COYOTE_ROOTSOCK = "bc.coyote.rootsock";
    /**
     * DefaultResourceApp reads this request attribute as a ServletContext, clears it and forwards
     * the request there; when the attribute is absent, the request is served as a static resource.
     */
    public static final String COYOTE_REALCTX = "bc.realctx";
}

// Stand-in for the sign-in service's generated WS-Trust 1.3 port IWSTrust13Sync (shipped with its client library, not on Maven Central).
package com.microsoft.schemas.ws._2008._06.identity.securitytokenservice;

import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenResponseCollectionType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenType;

public interface IWSTrust13Sync {
    RequestSecurityTokenResponseCollectionType trust13Issue(RequestSecurityTokenType request);
}

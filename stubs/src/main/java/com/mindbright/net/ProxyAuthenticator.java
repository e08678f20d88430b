// Stand-in for MindTerm's ProxyAuthenticator (not on Maven Central): supplies proxy credentials when the proxy asks.
package com.mindbright.net;

import java.io.IOException;

public interface ProxyAuthenticator {
    String getProxyUsername(String type, String challenge) throws IOException;

    String getProxyPassword(String type, String challenge) throws IOException;
}

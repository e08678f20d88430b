// Stand-in for MindTerm's SSH2AuthModule (not on Maven Central): one user authentication method.
package com.mindbright.ssh2;

public interface SSH2AuthModule {
    /** The SSH method name, e.g. "password". */
    String getMethod();
}

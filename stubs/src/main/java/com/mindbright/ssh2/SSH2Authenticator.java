// Stand-in for MindTerm's SSH2Authenticator (not on Maven Central): the user name, the methods to try and the callbacks on their outcome.
package com.mindbright.ssh2;

import java.util.ArrayList;
import java.util.List;

public class SSH2Authenticator {
    private String mUsername;
    private final List<SSH2AuthModule> mModules = new ArrayList<SSH2AuthModule>();

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getUsername() {
        return mUsername;
    }

    public void addModule(SSH2AuthModule module) {
        mModules.add(module);
    }

    /**
     * The methods of the added modules, in the order they are tried.
     */
    public String getMethods() {
        StringBuilder sb = new StringBuilder();
        for (SSH2AuthModule m : mModules) {
            sb.append(sb.length() == 0 ? "" : ",").append(m.getMethod());
        }
        return sb.toString();
    }

    public void peerMethods(String methods) {
    }

    public void authSuccess(String method) {
    }

    public void authFailure(String method, boolean partial) {
    }

    public void moduleFailure(String method, SSH2Exception e) {
    }

    public void noMoreMethods() {
    }

    List<SSH2AuthModule> getModules() {
        return mModules;
    }
}

// Stand-in for the Maverick SSH library's Ssh2Context (commercial, not on Maven Central): host key algorithm order and host key check.
package com.maverick.ssh2;

import com.jcraft.jsch.JSch;
import com.maverick.ssh.HostKeyVerification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Ssh2Context {
    private final List<String> mPublicKeys = new ArrayList<String>(Arrays.asList(JSch.getConfig("server_host_key").split(",")));
    private HostKeyVerification mVerification;

    public void setPreferredPublicKey(String name) {
        setPublicKeyPreferredPosition(name, 0);
    }

    public void setPublicKeyPreferredPosition(String name, int position) {
        mPublicKeys.remove(name);
        mPublicKeys.add(Math.min(position, mPublicKeys.size()), name);
    }

    public void setHostKeyVerification(HostKeyVerification verification) {
        mVerification = verification;
    }

    public HostKeyVerification getHostKeyVerification() {
        return mVerification;
    }

    /** The host key algorithms in order of preference, comma separated. */
    public String getPublicKeys() {
        StringBuilder sb = new StringBuilder();
        for (String k : mPublicKeys) {
            sb.append(sb.length() == 0 ? "" : ",").append(k);
        }
        return sb.toString();
    }
}

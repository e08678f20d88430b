// Stand-in for MindTerm's SSH2TransportEventAdapter (not on Maven Central): callbacks of a transport, accepting any host by default.
package com.mindbright.ssh2;

public class SSH2TransportEventAdapter {

    public boolean kexAuthenticateHost(SSH2Transport tp, SSH2Signature serverHostKey) {
        return true;
    }

    public void gotPeerVersion(SSH2Transport tp, String versionString, int major, int minor, String packageVersion) {
    }

    /**
     * The SSH2Transport here never calls kexAgreed, fatalDisconnect, peerDisconnect or msgDebug.
     */
    public void kexAgreed(SSH2Transport tp, SSH2Preferences ourPrefs, SSH2Preferences peerPrefs) {
    }

    public void kexComplete(SSH2Transport tp) {
    }

    public void fatalDisconnect(SSH2Transport tp, int reason, String description, String languageTag) {
    }

    public void peerDisconnect(SSH2Transport tp, int reason, String description, String languageTag) {
    }

    public void normalDisconnect(SSH2Transport tp, String description, String languageTag) {
    }

    public void msgDebug(SSH2Transport tp, boolean alwaysDisplay, String message, String languageTag) {
    }
}

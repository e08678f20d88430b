package com.tibco.plugin.ax.client;

/** Represents a RendezVous transport information. 
 */
public interface BCRVInfo extends BCPPTransportInfo
{
    /** Gets the prefix string of the RendezVous subject.
     * @return String represents prefix of the RendezVous subject
     */
    String getSubjectPrefix();

    /** Gets the prefix part of the subject. */
    String getSubjectPartPrefixOnly();
    
    /** Gets the installation part of the subject. */
    String getSubjectPartInstallationOnly();
    
    /** Gets the subject suffix for the given part.
     *  @param part: specifies which suffix to retrieve
     *  @return the subject suffix
     */
    String getSubjectPartSuffixOnly(int part);
    
    /** Gets the network name of the RV transport.
     * @return String
     */
    String getNetwork();

    String getDaemonHost();

    /**
     * The daemon port is offered both as an int and as a String, so callers pick the form they
     * need.
     */
    int getDaemonPort();

    String getDaemonPortAsString();

    String getService();

    String getInitiatorListeners();

    String getResponderListeners();

    // message kinds
    static final int INITIATOR_REQUEST = 0;
    /**
     * Kinds are numbered consecutively from zero, so they can serve as indexes 0 to 3; keep them
     * dense if a kind is added.
     */
    static final int INITIATOR_RESPONSE = 1;
    static final int RESPONDER_REQUEST = 2;
    static final int RESPONDER_RESPONSE = 3;
}

/*
 * Answers RV transport questions for the private-process channel: the subject naming parts and the
 * network, daemon and service settings. Subject parts are read through the repository on each
 * call, so they follow later repository changes. The channel settings come from one transport
 * object fetched at construction. The transport name inherited from BCPPTransportInfoImpl is not
 * set by the constructor.
 */
package com.tibco.plugin.ax.client.impl;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.plugin.ax.client.BCRVInfo;

/**
 * BCRVInfo implementation.
 */
public class BCRVInfoImpl extends BCPPTransportInfoImpl implements BCRVInfo {
    /**
     * Constructor.
     * 
     * @param bcConfig
     *            Repository instance.
     */
    public BCRVInfoImpl(IRepository bcConfig) {
        // Subject parts are read from the repository's server info on every call; network, daemon
        // and service come from the BMH's channel out to the private process.
        mBCConfig = bcConfig;
        // The cast assumes the repository returns an ITibrvTransport for BCTransportType.TIBRV;
        // any other type would raise ClassCastException here.
        mIChannelInfo = (ITibrvTransport) bcConfig.getSystemStore().getServerInfo().getIntercomponentsInfo()
                .getBmhOutToPrivProc(BCTransportType.TIBRV);

	}

    /**
     * @see BCRVInfo#getSubjectPrefix()
     */
    public String getSubjectPrefix() {
        // Joins prefix and installation name with dots and adds a trailing dot. For example,
        // prefix "AX" and name "inst1" give "AX.inst1.", ready for a suffix such as
        // "INITIATOR.REQUEST".
        return mBCConfig.getSystemStore().getServerInfo().getPrefix() + "."
             + mBCConfig.getSystemStore().getServerInfo().getName() + ".";
    }

    /**
     * @see BCRVInfo#getSubjectPartPrefixOnly()
     */
    public String getSubjectPartPrefixOnly() {
        return mBCConfig.getSystemStore().getServerInfo().getPrefix();
    }

    /**
     * @see BCRVInfo#getSubjectPartInstallationOnly()
     */
    public String getSubjectPartInstallationOnly() {
        return mBCConfig.getSystemStore().getServerInfo().getName();
    }

    /**
     * @see BCRVInfo#getSubjectPartSuffixOnly(int)
     */
    public String getSubjectPartSuffixOnly(int iRvSuffix) {
        // Codes 0 to 3 map to initiator request, initiator response, responder request and
        // responder response, so 2 gives "RESPONDER.REQUEST". Any other value, including a
        // negative one, gives null.
        if (iRvSuffix == 0)
            return "INITIATOR.REQUEST";
        else if (1 == iRvSuffix)
            return "INITIATOR.RESPONSE";
        else if (2 == iRvSuffix)
            return "RESPONDER.REQUEST";
        else if (3 == iRvSuffix)
            return "RESPONDER.RESPONSE";
        else
            return null;
    }

    /**
     * @see BCRVInfo#getNetwork()
     */
    public String getNetwork() {
        return mIChannelInfo.getNetwork();
    }

    /**
     * @see BCRVInfo#getDaemonHost()
     */
    public String getDaemonHost() {
        return mIChannelInfo.getDaemonHost();
    }

    /**
     * @see BCRVInfo#getDaemonPort()
     */
    public int getDaemonPort() {
        // A port string that is null or not a decimal integer leaves i at 0. The return in finally
        // hands back that value instead of letting the exception escape.
        int i = 0;
        try {
            i = Integer.parseInt(mIChannelInfo.getDaemonPort());
        } catch (Exception e) {
        } finally {
            return i;
        }
    }

    /**
     * @see BCRVInfo#getDaemonPortAsString()
     */
    public String getDaemonPortAsString() {
        return mIChannelInfo.getDaemonPort();
    }

    /**
     * @see BCRVInfo#getService()
     */
    public String getService() {
        return mIChannelInfo.getService();
    }

    /**
     * @see BCRVInfo#getInitiatorListeners()
     */
    public String getInitiatorListeners() {
        return null;
    }

    /**
     * @see BCRVInfo#getResponderListeners()
     */
    public String getResponderListeners() {
        return null;
    }

    private IRepository mBCConfig;

    private ITibrvTransport mIChannelInfo;

    private ITibrvTransport mOChannelInfo;
}

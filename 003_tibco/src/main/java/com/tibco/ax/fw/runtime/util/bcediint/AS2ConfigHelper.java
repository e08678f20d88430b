/*
 * Gathers the AS2 identifiers, algorithms, sender address and reply settings for one message and
 * copies them into an AS2 config. For an outbound context, or when a transport is passed in, _init
 * reads the signing and encryption algorithms and takes the from identifier from the sending
 * participant and the to identifier from the receiving one. For any other context _initIB reads
 * the identifiers with the host as the receiver and loads the reply retry and timeout settings and
 * the inbound filename preservation property. initAS2ConfigSettings then copies the channel's
 * settings into the config.
 */
package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.cfg.common.IAS2HttpTransport;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.ediint.cfg.ConfigUtils;
import com.tibco.ax.fw.ediint.cfg.IAS2Config;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.util.MiscUtil;

/**
 * This class is used for retrieving some required AS2
 * configuration settings.
 */
public class AS2ConfigHelper {

    private IChannelInfo mChannelInfo = null;
    private String mSigningAlgorithm = null;
    private String mEncryptAlgorithm = null;
    private String mFromEmailAddress = null;
    private String mAS2From = null;
    private String mAS2To = null;
    private String mProtocol = null;
    /**
     * The reply defaults of 3 retries, an interval of 5 and a socket timeout of 300 hold unless
     * _initIB finds an HTTP reply transport, and _init never changes them.
     */
    private int mReplyRetryCount = 3;
    private int mReplyRetryInterval = 5;
    private int mReplySocketTimeout = 300;
    private boolean mFilenamePreservation = false;

    /**
     * Create a new instance of the AS2 config
     * helper.
     *
     * @param msgCxt Current message context.
     */
    public AS2ConfigHelper(MessageContext msgCxt) {
        mProtocol = msgCxt.getProtocolName();
        // Only an outbound context gets a channel here and an inbound one leaves mChannelInfo
        // null, so initAS2ConfigSettings needs an object built from an outbound context or given a
        // transport.
        if (msgCxt instanceof OBMessageContext) {
            mChannelInfo = BCConfigHelper.getPrimaryOBTransport(msgCxt);
            _init(msgCxt);
        } else {
            _initIB(msgCxt);
        }
    }

    /**
     * Create a new instance of the AS2 config
     * helper.
     *
     * @param msgCxt Current message context.
     * @param trInfo AS2 transport config.
     */
    public AS2ConfigHelper(MessageContext msgCxt,
                           IChannelInfo trInfo) {
        mProtocol = msgCxt.getProtocolName();
        mChannelInfo = trInfo;
        _init(msgCxt);
    }

    /**
     * Initialize the configuration helper.
     *
     * @param msgCxt Current message context.
     */
    protected void _init(MessageContext msgCxt) {
        IDocExchange dInfo = BCConfigHelper.getOBDocExchangeInfo(msgCxt);
        if (dInfo != null) {
            ISigningInfo sInfo = dInfo.getSigner();
            if (sInfo != null) {
                mSigningAlgorithm = sInfo.getAlgorithm().toString();
                // Names starting SHA2, SHA3 or SHA5 get a hyphen after SHA: SHA256 keeps
                // substring(3), which is 256, and becomes SHA-256, while SHA1 or any other name
                // keeps its form.
                if (mSigningAlgorithm.startsWith("SHA2") ||
                    mSigningAlgorithm.startsWith("SHA3") ||
                    mSigningAlgorithm.startsWith("SHA5")) {
                    String strength = mSigningAlgorithm.substring(3);
                    mSigningAlgorithm = "SHA-" + strength;
                }
            }
            IEncryptionInfo eInfo = dInfo.getEncrypter();
            if (eInfo != null) {
                mEncryptAlgorithm = eInfo.getAlgorithm().toString();
            }
        }
        // Both identifiers use the outbound protocol binding: the from participant supplies
        // AS2-From and the to participant supplies AS2-To, each through its own view of that
        // binding.
        IProtocolBinding protocol = BCConfigHelper.getOBProtocolBinding(msgCxt);
        IParticipant host = msgCxt.getFromParticipant();
        IProtocolBindingView hv = BCConfigHelper.getProtocolBindingView(host, protocol);
        mAS2From = BCConfigHelper.getAS2Identifier(hv);

        IParticipant tp = msgCxt.getToParticipant();
        IProtocolBindingView tpv = BCConfigHelper.getProtocolBindingView(tp, protocol);
        mAS2To = BCConfigHelper.getAS2Identifier(tpv);

        String std = msgCxt.getProtocolName();
        if (std != null && host != null) {
            IEnabledProtocol ep = host.getEnabledProtocolByName(std);
            if (ep != null) {
                String[] emails = ep.getInboundEmailMonikers();
                if (!MiscUtil.isEmptyArray(emails)) {
                    mFromEmailAddress = emails[0];
                }
            }
        }
    }

    /**
     * Initialize the configuration helper for inbound messages.
     *
     * @param msgCxt Current message context.
     */
    protected void _initIB(MessageContext msgCxt) {
        // Inbound, the host is the to participant, so the host's binding view gives AS2-To and the
        // partner's gives AS2-From, the reverse of _init.
        IProtocolBinding protocol = BCConfigHelper.getIBProtocolBinding(msgCxt);
        IParticipant host = msgCxt.getToParticipant();
        IProtocolBindingView hv = BCConfigHelper.getProtocolBindingView(host, protocol);
        mAS2To = BCConfigHelper.getAS2Identifier(hv);

        IParticipant tp = msgCxt.getFromParticipant();
        IProtocolBindingView tpv = BCConfigHelper.getProtocolBindingView(tp, protocol);
        mAS2From = BCConfigHelper.getAS2Identifier(tpv);

        // The sender address still comes from the host, here the receiving side, using its first
        // inbound email moniker for the message's protocol.
        String std = msgCxt.getProtocolName();
        if (std != null && host != null) {
            IEnabledProtocol ep = host.getEnabledProtocolByName(std);
            if (ep != null) {
                String[] emails = ep.getInboundEmailMonikers();
                if (!MiscUtil.isEmptyArray(emails)) {
                    mFromEmailAddress = emails[0];
                }
            }
        }
        // The reply transport is read from the host's binding view, and only an HTTP reply
        // transport replaces the retry and timeout defaults.
        IChannelInfo replyTransport = hv.getReplyTransport();
        if (replyTransport != null && replyTransport instanceof IHttpTransport) {
            mReplyRetryCount = ((IHttpTransport)replyTransport).getRetryCount();
            mReplyRetryInterval = ((IHttpTransport)replyTransport).getRetryInterval();
            mReplySocketTimeout = ((IHttpTransport)replyTransport).getSocketTimeout();
        }
        // Read from the bc.ediint.as2.inbound.filename.preservation property, with false passed as
        // the default.
        mFilenamePreservation = ConfigUtils.getPropertyAsBoolean("bc.ediint.as2.inbound.filename.preservation", false);

    }

    /**
     * Initialize the AS2 configuration.
     *
     * @param as2config AS2 config.
     */
    public void initAS2ConfigSettings(IAS2Config as2config) {
        String setting = null;
        long lsetting = 0;

        as2config.setAS2To(mAS2To);
        as2config.setAS2From(mAS2From);
        // mChannelInfo must be non-null and implement the AS2 HTTP transport interface, or these
        // calls throw.
        setting = mChannelInfo.getUrl();
        as2config.setURL(setting);
        as2config.setSubject(((IAS2HttpTransport) mChannelInfo).getMimeSubject());
        as2config.signMessage(((IAS2HttpTransport) mChannelInfo).getSign());
        as2config.encryptMessage(((IAS2HttpTransport) mChannelInfo).getEncrypt());
        as2config.compressMessage(((IAS2HttpTransport) mChannelInfo).getCompress());
        setting = ((IAS2HttpTransport) mChannelInfo).getCompressionChoice().toString();
        as2config.setCompressionOrder(setting);
        setting = ((IAS2HttpTransport) mChannelInfo).getRequestReceipt().toString();

        // the from address is only set when a receipt is requested
        if (!setting.equalsIgnoreCase("None")) {
            // A receipt setting of None, in any letter case, leaves the from address unset in the
            // config.
            as2config.setFromAddress(mFromEmailAddress);
        }

        as2config.setReceiptRequest(setting);
        setting = ((IAS2HttpTransport) mChannelInfo).getReturnReceiptUrl();
        as2config.setReceiptRequestUrl(setting);
        lsetting = ((IAS2HttpTransport) mChannelInfo).getReceiptTimeout();
        // The long receipt timeout is narrowed to int, so values above Integer.MAX_VALUE wrap.
        as2config.setReceiptTimeout((int) lsetting);
        as2config.NRofReceipt(((IAS2HttpTransport) mChannelInfo).getNRR());
        as2config.setProtocol(mProtocol);
        as2config.setNeedBasicAuthHeader(((IAS2HttpTransport) mChannelInfo).getUserHttpBasicAuthentication());
        as2config.setBasicAuthName(((IAS2HttpTransport) mChannelInfo).getUsername());
        as2config.setBasicAuthPassword(((IAS2HttpTransport) mChannelInfo).getPassword());
        // Outbound preservation comes from its own property, separate from the inbound value
        // stored in mFilenamePreservation.
        boolean fnameP = ConfigUtils.getPropertyAsBoolean("bc.ediint.as2.outbound.filename.preservation", false);
        as2config.setFilenamePreservation(fnameP);
    }

    /**
     * Return the signing algorithm used for the Gateway.
     */
    public String getSigningAlgorithm() {
        return mSigningAlgorithm;
    }

    /**
     * Return the encryption algorithm used for the Gateway.
     */
    public String getEncryptionAlgorithm() {
        return mEncryptAlgorithm;
    }

    /**
     * Return the from email address used for the Gateway.
     */
    public String getFromEmailAddress() {
        return mFromEmailAddress;
    }

    /**
     * Return the reply retry count if it was configured.
     */
    public int getReplyRetryCount() {
        // Gives 3 unless an inbound context with an HTTP reply transport replaced it.
        return mReplyRetryCount;
    }

    /**
     * Return the reply retry interval if it was configured.
     */
    public int getReplyRetryInterval() {
        return mReplyRetryInterval;
    }

    /**
     * Return the reply socket timeout if it was configured.
     */
    public int getReplySocketTimeout() {
        return mReplySocketTimeout;
    }

    /**
     * Return the AS2 filename preservation if it was configured.
     */
    public boolean getFilenamePreservation() {
        // Stays false on the outbound path, since only _initIB reads the inbound property.
        return mFilenamePreservation;
    }
}

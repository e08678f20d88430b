/*
 * Gathers the email-channel settings needed to send or address MIME messages, then copies them
 * into an IMIMEConfig. The constructors do all the reading. An outbound context, or an explicitly
 * given channel, runs _init, which finds the algorithms, the from address and the SMTP proxy
 * credentials. Any other context runs _initIB, which finds only the from address.
 * initEmailConfigSettings later reads the stored channel as an SMTP transport and does nothing
 * when there is no channel.
 */
package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.ISmtpTransport;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.util.MiscUtil;

/**
 * Helper class capable of interrogating the context for
 * Email transport, doc exchange configuration.
 */
public class EmailConfigHelper
{
    /**
     * Stays null for non-outbound contexts built with the one-argument constructor, which turns
     * initEmailConfigSettings into a no-op.
     */
    private IChannelInfo mChannelInfo = null;
    private String mSigningAlgorithm = null;
    private String mEncryptAlgorithm = null;
    private String mFromEmailAddress = null;

    private String mSMTPServer = null;
    private String mSMTPUser = null;
    private String mSMTPPassword = null;
    private String mProtocol = null;

    public EmailConfigHelper(MessageContext msgCxt)
    {
        mProtocol = msgCxt.getProtocolName();
        // Only outbound contexts get a channel and the full _init; any other context takes the
        // to-participant's address through _initIB.
        if (msgCxt instanceof OBMessageContext) {
            mChannelInfo = BCConfigHelper.getPrimaryOBTransport(msgCxt);
            _init(msgCxt);
        } else {
            _initIB(msgCxt);
        }
    }

    /**
     * Runs _init whatever the context's direction, so trInfo must be non-null because _init reads
     * its preferred proxy.
     */
    public EmailConfigHelper(MessageContext msgCxt, IChannelInfo trInfo)
    {
        mProtocol = msgCxt.getProtocolName();
        mChannelInfo = trInfo;
        _init(msgCxt);
    }

    protected void _init(MessageContext msgCxt)
    {
        IDocExchange dInfo = BCConfigHelper.getOBDocExchangeInfo(msgCxt);
        if (dInfo != null) {
            ISigningInfo sInfo = dInfo.getSigner();
            if (sInfo != null) {
                mSigningAlgorithm = sInfo.getAlgorithm().toString();
            }

            IEncryptionInfo eInfo = dInfo.getEncrypter();
            if (eInfo != null) {
                mEncryptAlgorithm = eInfo.getAlgorithm().toString();
            }
        }

        // The from-participant, its enabled protocol and the channel are dereferenced without
        // checks, so each must exist for this context. The first inbound email moniker, if there
        // is one, becomes the from address.
        IParticipant host = msgCxt.getFromParticipant();
        String std = msgCxt.getProtocolName();
        IEnabledProtocol ep = host.getEnabledProtocolByName(std);
        String[] emails = ep.getInboundEmailMonikers();
        if (!MiscUtil.isEmptyArray(emails)) {
            mFromEmailAddress = emails[0];
        }

        IProxyInfo pinfo = mChannelInfo.getPreferredProxy();

        // Proxy values are kept only when non-empty, so an empty host, user or password leaves the
        // matching field null.
        if (pinfo != null) {
            String server = pinfo.getHost();
            if (server != null && server.length() > 0)
                mSMTPServer = server;

            String user = pinfo.getUsername();
            if (user != null && user.length() > 0)
                mSMTPUser = user;

            String pass = pinfo.getPasswordAsString();
            if (pass != null && pass.length() > 0)
                mSMTPPassword = pass;
        }
    }

    protected void _initIB(MessageContext msgCxt)
    {
        String std = msgCxt.getProtocolName();
        // The inbound path uses the to-participant and checks each step for null. Every field
        // other than the from address stays null.
        IParticipant host = msgCxt.getToParticipant();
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
     * Init configuration for EDI EMAIL
     */
    public void initEmailConfigSettings(IMIMEConfig config)
    {
        if (mChannelInfo == null) {
            return;
        }

        String setting = null;
        long lsetting = 0;

        // The channel must be an ISmtpTransport with a non-null URL. The full URL is set on the
        // config before it is trimmed to form the to-address.
        setting = ((ISmtpTransport)mChannelInfo).getUrl();
        config.setURL(setting);

        // Any URL containing "mailto" is cut after its first colon, so "mailto:name" yields
        // "name"; any other URL is used whole as the to-address.
        if (setting.indexOf("mailto") >= 0) {
            int index = setting.indexOf(":");
            setting = setting.substring(index+1);
        }

        config.setToAddress(setting);

        config.setFromAddress(mFromEmailAddress);

        config.setSubject(((ISmtpTransport)mChannelInfo).getSubject());

        config.base64Encode(((ISmtpTransport)mChannelInfo).getBase64Encode());

        config.signMessage(((ISmtpTransport)mChannelInfo).getSign());

        config.encryptMessage(((ISmtpTransport)mChannelInfo).getEncrypt());

        setting = ((ISmtpTransport)mChannelInfo).getRequestReceipt().toString();
        config.setReceiptRequest(setting);

        lsetting = ((ISmtpTransport)mChannelInfo).getReceiptTimeout();
        // The timeout is narrowed from long to int, so values outside the int range wrap.
        config.setReceiptTimeout((int)lsetting);

        config.NRofReceipt(((ISmtpTransport)mChannelInfo).getNRRequired());

        config.attachMessage(((ISmtpTransport)mChannelInfo).getSendAttachment());

        config.setUseFilenameAsSubject
        (((ISmtpTransport)mChannelInfo).getUseFilenameAsSubject());

        config.setProtocol(mProtocol);

        config.isGzip(((ISmtpTransport)mChannelInfo).canCompress());
    }

    public String getSigningAlgorithm()
    {
        return mSigningAlgorithm;
    }

    public String getEncryptionAlgorithm()
    {
        return mEncryptAlgorithm;
    }

    public String getSMTPServerName()
    {
        return mSMTPServer;
    }

    public String getSMTPUser()
    {
        return mSMTPUser;
    }

    public String getSMTPPassword()
    {
        return mSMTPPassword;
    }

    public String getFromEmailAddress()
    {
        return mFromEmailAddress;
    }
}

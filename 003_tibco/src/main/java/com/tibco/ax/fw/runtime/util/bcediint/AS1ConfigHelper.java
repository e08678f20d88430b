/*
 * Gathers the settings needed to send a message over AS1 and copies them into an AS1 config. The
 * constructor stores the channel and runs _init, which reads the signing and encryption algorithms
 * from the outbound document exchange, the sender's first inbound email moniker, and the preferred
 * proxy's host, user and password. initAS1ConfigSettings then copies the channel's transport
 * settings, plus the stored sender address and protocol, into the config, while the getters return
 * what _init found, or null where nothing was found.
 */
package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.cfg.common.IAS1Transport;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.ISmtpTransport;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.ediint.cfg.IEDIINTConfig;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.util.MiscUtil;

/**
 * This class is used for retrieving some required AS1
 * configuration settings.
 */
public class AS1ConfigHelper {

    /**
     * Every field but the channel and protocol stays null unless _init finds a value for it.
     */
    private IChannelInfo mChannelInfo = null;
    private String mSigningAlgorithm = null;
    private String mEncryptAlgorithm = null;
    private String mFromEmailAddress = null;
    private String mSMTPServer = null;
    private String mSMTPUser = null;
    private String mSMTPPassword = null;
    private String mProtocol = null;

    /**
     * Create a new instance of the AS1 config helper.
     *
     * @param msgCxt       Current message context.
     * @param trInfo       AS1 transport config.
     */
    public AS1ConfigHelper(MessageContext msgCxt, IChannelInfo trInfo) {
        mProtocol = msgCxt.getProtocolName();
        mChannelInfo = trInfo;
        // _init reads the proxy from mChannelInfo, so it runs after the channel is stored, and
        // trInfo must not be null.
        _init(msgCxt);
    }

    /**
     * Initialize the configuration helper.
     *
     * @param msgCxt       Current message context.
     */
    protected void _init(MessageContext msgCxt) {
        // Each algorithm stays null when the exchange, or its signer or encrypter, is absent.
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
        // The sender address is the first inbound email moniker of the protocol enabled on the
        // from participant, looked up by the message's protocol name.
        IParticipant host = msgCxt.getFromParticipant();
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
        // Empty strings from the proxy count as absent, so the matching SMTP field stays null.
        IProxyInfo pinfo = mChannelInfo.getPreferredProxy();
        if (pinfo != null) {
            String server = pinfo.getHost();
            if (server != null && server.length() > 0) {
                mSMTPServer = server;
            }
            String user = pinfo.getUsername();
            if (user != null && user.length() > 0) {
                mSMTPUser = user;
            }
            String pass = pinfo.getPasswordAsString();
            if (pass != null && pass.length() > 0) {
                mSMTPPassword = pass;
            }
        }
    }

    /**
     * Initialize the AS1 configuration.
     *
     * @param as1config    AS1 config.
     */
    public void initAS1ConfigSettings(IEDIINTConfig as1config) {
        // Without a channel nothing is copied and the config keeps whatever it held.
        if (mChannelInfo == null) {
            return;
        }
        String setting = null;
        long lsetting = 0;

        setting = ((IAS1Transport) mChannelInfo).getUrl();
        as1config.setURL(setting);

        // strip the scheme from a mailto URL to get the address
        if ((setting.indexOf("mailto")) >= 0) {
            // Everything up to and including the first colon is cut, so mailto:ADDR gives ADDR;
            // the test finds mailto anywhere in the URL, and setURL above has already stored the
            // URL unchanged.
            int index = setting.indexOf(":");
            setting = setting.substring(index + 1);
        }

        as1config.setToAddress(setting);
        as1config.setFromAddress(mFromEmailAddress);
        as1config.setSubject(((IAS1Transport) mChannelInfo).getSubject());
        as1config.base64Encode(((IAS1Transport) mChannelInfo).getBase64Encode());
        as1config.signMessage(((IAS1Transport) mChannelInfo).getSign());
        as1config.encryptMessage(((IAS1Transport) mChannelInfo).getEncrypt());
        // The channel must implement both the AS1 and the SMTP transport interfaces, or these
        // casts throw ClassCastException.
        as1config.setUseFilenameAsSubject(((ISmtpTransport) mChannelInfo).getUseFilenameAsSubject());
        as1config.compressMessage(((IAS1Transport) mChannelInfo).canCompress());
        setting = ((IAS1Transport) mChannelInfo).getCompressionChoice().toString();
        as1config.setCompressionOrder(setting);
        setting = ((IAS1Transport) mChannelInfo).getRequestReceipt().toString();
        as1config.setReceiptRequest(setting);
        lsetting = ((IAS1Transport) mChannelInfo).getReceiptTimeout();
        // The timeout is narrowed from long to int, so a value above Integer.MAX_VALUE would wrap.
        as1config.setReceiptTimeout((int) lsetting);
        as1config.NRofReceipt(((IAS1Transport) mChannelInfo).getNRRequired());
        as1config.setProtocol(mProtocol);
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
     * Return the configured SMTP server name.
     */
    public String getSMTPServerName() {
        return mSMTPServer;
    }

    /**
     * Return the configured SMTP user.
     */
    public String getSMTPUser() {
        return mSMTPUser;
    }

    /**
     * Return the configured SMTP password.
     */
    public String getSMTPPassword() {
        return mSMTPPassword;
    }

}

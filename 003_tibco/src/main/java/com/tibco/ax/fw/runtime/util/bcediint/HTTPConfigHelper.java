/*
 * Reads the outbound doc-exchange security settings for a message context, then copies the HTTP
 * transport's URL, basic-auth credentials and protocol into an IMIMEConfig. The constructor does
 * all the reading through _init, after which initHTTPConfigSettings can fill any config.
 */
package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.impl.om.OmHttpTransport;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.security.Identity;

/**
 * Helper class capable of interrogating the context for
 * HTTP transport, doc exchange configuration.
 */
public class HTTPConfigHelper
{
    protected IChannelInfo mChannelInfo = null;
    private String mSigningAlgorithm = null;
    private String mEncryptAlgorithm = null;
    /**
     * Nothing in this class assigns these two flags, so they stay false unless a subclass sets
     * them.
     */
    protected boolean mIsSigned = false;
    protected boolean mIsEncrypted = false;
    protected String mProtocol = null;

    public HTTPConfigHelper(MessageContext msgCxt, IChannelInfo trInfo)
    {
        mChannelInfo = trInfo;
        _init(msgCxt);
    }

    protected void _init(MessageContext msgCxt)
    {
        mProtocol = msgCxt.getProtocolName();

        IDocExchange dInfo = BCConfigHelper.getOBDocExchangeInfo(msgCxt);
        if (dInfo != null) {
            ISigningInfo sInfo = dInfo.getSigner();
            if (sInfo != null) {
                // The signing algorithm is recorded only when both a signer and a signing identity
                // exist; otherwise it stays null.
                Identity hostIdent =
                    BCConfigHelper.getSigningIdentity(dInfo);
                if (hostIdent != null)
                    mSigningAlgorithm = sInfo.getAlgorithm().toString();
            }

            IEncryptionInfo eInfo = dInfo.getEncrypter();
            if (eInfo != null) {
                // In the same way, the encryption algorithm requires both an encrypter and a
                // certificate from BCConfigHelper.getOBTPCertificate.
                ICertificateCredential tpCredential =
                    BCConfigHelper.getOBTPCertificate(dInfo);
                if (tpCredential != null)
                    mEncryptAlgorithm = eInfo.getAlgorithm().toString();
            }
        }
    }

    /**
     * Init configuration for EDI HTTP
     */
    public void initHTTPConfigSettings(IMIMEConfig config)
    {
        String setting = null;

        // URL and basic auth are applied only for an OmHttpTransport channel. A null channel or
        // any other channel type leaves them unset, but the protocol is always set.
        if (mChannelInfo != null &&
            mChannelInfo instanceof OmHttpTransport) {

            setting = ((IHttpTransport)mChannelInfo).getUrl();

            config.setURL(setting);

            boolean isbasic =
                ((IHttpTransport)mChannelInfo).getUserHttpBasicAuthentication();

            // Credentials are copied only when basic authentication is enabled on the transport.
            if (isbasic == true) {

                config.setNeedBasicAuthHeader(isbasic);
                config.setBasicAuthName
                 (((IHttpTransport)mChannelInfo).getUsername());
                config.setBasicAuthPassword
                 (((IHttpTransport)mChannelInfo).getPassword());

            }

        }

        config.setProtocol(mProtocol);
    }

    public String getSigningAlgorithm()
    {
        return mSigningAlgorithm;
    }

    public String getEncryptionAlgorithm()
    {
        return mEncryptAlgorithm;
    }

    public boolean getIsSigned()
    {
        return mIsSigned;
    }

    public boolean getIsEncrypted()
    {
        return mIsEncrypted;
    }
}

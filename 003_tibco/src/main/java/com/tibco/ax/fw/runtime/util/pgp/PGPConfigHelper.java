/*
 * Builds the PGP settings for one message in a PGPConfigInfo: which of sign, encrypt, compress,
 * armor, verify and decrypt apply, which digest and encryption algorithms to use, and which keys
 * go with them. A constructor captures the protocol, the channel and the algorithm names from the
 * document exchange's PGP signer and encrypter. One of the init...Settings methods then copies the
 * transport's PGP flags into the config and calls initSecAlgorithms. After that, a key method
 * looks up credentials with the get...Key methods and turns them into Key objects with the
 * convert... methods. The keys built last stay in mPrivateKey and mPublicKey. The static
 * isPGPPassThru separately decides, for inbound FTPGET transports, whether a message can skip PGP
 * processing.
 */
package com.tibco.ax.fw.runtime.util.pgp;

import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.IPgpEnabledTransport;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.impl.om.OmFtpTransport;
import com.tibco.ax.fw.impl.om.OmPGPEncryptionInfo;
import com.tibco.ax.fw.impl.om.OmPGPSigningInfo;
import com.tibco.ax.fw.impl.om.OmPgpPrivateKeyCredential;
import com.tibco.ax.fw.impl.om.OmPgpPublicKeyCredential;
import com.tibco.ax.fw.impl.om.OmSshFtpTransport;
import com.tibco.ax.fw.pgp.cfg.PGPConfigInfo;
import com.tibco.ax.fw.pgp.keys.Key;
import com.tibco.ax.fw.pgp.util.DateTime;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;

import java.util.Date;

/**
 * Collects the PGP related settings for inbound or outbound messages
 * (particularly the algorithms and key information) and fills them into a
 * PGPConfigInfo.
 */
public class PGPConfigHelper {
    /**
     * Channel whose PGP flags drive the outbound settings; it stays null after the no-argument or
     * inbound constructor, so every outbound init method then returns at its instanceof check.
     */
    private IChannelInfo mChannelInfo = null;
    /**
     * Algorithm names come from the document exchange's signer and encrypter; each stays null when
     * that part is absent or the exchange was not found.
     */
    private String mSigningAlgorithm = null;
    private String mEncryptAlgorithm = null;
    /**
     * Protocol name copied into every PGPConfigInfo this helper fills.
     */
    private String mProtocol = null;
    /**
     * Overwritten by every key method call, so it holds the signing key after outbound setup and
     * the decryption key after inbound setup, or null when no matching credential was found.
     */
    private Key mPrivateKey = null;
    private Key mPublicKey = null;
    

    // empty constructor
    public PGPConfigHelper() {
    }
    
    /**
     * The context must be either an OBMessageContext or an IBMessageContext, because every other
     * type reaches the IBMessageContext cast below.
     */
    public PGPConfigHelper(MessageContext msgCxt) {
        mProtocol = msgCxt.getProtocolName();

        if (msgCxt instanceof OBMessageContext) {
	        // by default, the primary outbound transport is used
	        mChannelInfo = BCConfigHelper.getPrimaryOBTransport(msgCxt);
	        // Runs only after mChannelInfo is set, though _init itself reads just the outbound
	        // document exchange for the algorithm names.
	        _init(msgCxt);
        } else {
    		// _initIB has an empty body here, so an inbound helper carries only the protocol; the
    		// channel and both algorithm names stay null unless a subclass overrides it.
    		_initIB((IBMessageContext)msgCxt);
    	}
    }

    /**
     * Lets the caller pick a channel other than the primary one; the algorithms are still taken
     * from the outbound document exchange of the context.
     */
    public PGPConfigHelper(MessageContext msgCxt, IChannelInfo trInfo) {
        mProtocol = msgCxt.getProtocolName();
        mChannelInfo = trInfo;
        _init(msgCxt);
    }

    // used when the channel and document exchange are given directly
    public PGPConfigHelper(String protocol, IChannelInfo channel, IDocExchange docExchange) {
        mProtocol = protocol;
        mChannelInfo = channel;
        // docExchange must be non-null because it is dereferenced at once, and a present signer or
        // encrypter must return a non-null algorithm for toString.
        ISigningInfo sInfo = docExchange.getPGPSigner();
        if (sInfo != null) {
            mSigningAlgorithm = sInfo.getAlgorithm().toString();
        }
        IEncryptionInfo eInfo = docExchange.getPGPEncrypter();
        if (eInfo != null) {
            mEncryptAlgorithm = eInfo.getAlgorithm().toString();
        }
    }

    /**
     * Protected hook for outbound setup; when no document exchange is found, both algorithm names
     * keep their earlier values.
     */
    protected void _init(MessageContext msgCxt) {
        IDocExchange dInfo = BCConfigHelper.getOBDocExchangeInfo(msgCxt);
        if (dInfo != null) {
            ISigningInfo sInfo = dInfo.getPGPSigner();
            if (sInfo != null) {
                mSigningAlgorithm = sInfo.getAlgorithm().toString();
            }
            IEncryptionInfo eInfo = dInfo.getPGPEncrypter();
            if (eInfo != null) {
                mEncryptAlgorithm = eInfo.getAlgorithm().toString();
            }
        }
    }

    /**
     * Empty hook that subclasses can override to gather inbound settings.
     */
    protected void _initIB(IBMessageContext msgCxt) {
    }

    /**
     * The protocol is set first, so it is filled in even when one of the early returns below
     * leaves every other inbound setting untouched.
     */
    public void initPGPConfigSettings(PGPConfigInfo pgpconfig, IBMessageContext msgCxt) {
        pgpconfig.setProtocol(mProtocol);

    	if(msgCxt == null) return;
    	
    	GatewayTransport transport = msgCxt.getTransport();

    	if(transport == null) return;
    	 
    	String transportType = transport.getType();
    	// Only FTPGET, HTTP, HTTPS and HTTPSCA transports get inbound PGP settings; the check uses
    	// equals, so the type string must not be null.
    	if (!(transportType.equals("FTPGET")
    			|| transportType.equals("HTTP")
    			|| transportType.equals("HTTPS")
    			|| transportType.equals("HTTPSCA")))
    		return;

    	IChannelInfo channel = null;
    	// For FTPGET, the flavor picks the channel type: "SSHFTP" and "FTPS" map to their own
    	// types, and any other flavor, null included, falls back to plain FTP.
    	if (transportType.equals("FTPGET")) {
    		if ("SSHFTP".equals(transport.getTransportFlavor())) {
    			channel = BCConfigHelper.getIBTransport(msgCxt, BCTransportType.SSHFTP);
    		} else if ("FTPS".equals(transport.getTransportFlavor())){
    			channel = BCConfigHelper.getIBTransport(msgCxt, BCTransportType.FTPS);
    		} else {
    			channel = BCConfigHelper.getIBTransport(msgCxt, BCTransportType.FTP);
    		}
    	} else if (transportType.equals("HTTP")) {
    		channel = BCConfigHelper.getIBTransport(msgCxt, BCTransportType.HTTP);
    	} else if (transportType.equals("HTTPS")) {
    		channel = BCConfigHelper.getIBTransport(msgCxt, BCTransportType.HTTPS);
    	} else if (transportType.equals("HTTPSCA")) {
    		channel = BCConfigHelper.getIBTransport(msgCxt, BCTransportType.HTTPSCA);
    	} else {
    		return;
    	}

    	// The channel returned for the type must be non-null and implement IPgpEnabledTransport,
    	// or the cast or call fails here.
    	boolean needPGP = ((IPgpEnabledTransport) channel).isRequirePgpProcessing();
    	if (needPGP) {
    		String policy = ((IPgpEnabledTransport) channel).getPgpInboundPolicy();
    		// Policies are matched by exact text; an unrecognised policy leaves the verify and
    		// decrypt values that pgpconfig already held. Keys are still loaded after every policy
    		// branch, Pass-through included. Example: "Must Encrypt" sets verify to -1 and decrypt
    		// to 1, so initIBKeySettings loads only the decryption private key.
    		if (policy.equals("Pass-through")) {
    			pgpconfig.passThruMessage(true);
    		} else if (policy.equals("None")) {
    			pgpconfig.noPolicyMsg(true);
    			// The values 0 and 1 both cause initIBKeySettings to load a key, because it tests
    			// for >= 0; only -1 skips the lookup. With "None", both keys are therefore loaded.
    			pgpconfig.setVerifyMessage(0);
    			pgpconfig.setDecryptMessage(0);
    		} else if (policy.equals("Must Sign")) {
    			pgpconfig.setVerifyMessage(1);
    			pgpconfig.setDecryptMessage(-1);
    		} else if (policy.equals("Must Encrypt")) {
    			pgpconfig.setVerifyMessage(-1);
    			pgpconfig.setDecryptMessage(1);
    		} else if (policy.equals("Must Sign and Encrypt")) {
    			pgpconfig.setVerifyMessage(1);
    			pgpconfig.setDecryptMessage(1);
    		}
    		initIBKeySettings(pgpconfig, msgCxt);
    	} else {
    		//pass message
    		pgpconfig.passThruMessage(true);
    	}
    }

    /**
     * Evaluates no inbound policy, so the keys loaded depend only on the verify and decrypt values
     * that pgpconfig already carries.
     */
    public void initIBPGPConfigSettings(PGPConfigInfo pgpconfig, IDocExchange docExchange) {
        pgpconfig.setProtocol(mProtocol);
        initIBKeySettings(pgpconfig, docExchange);
    }

    /**
     * When the channel is not PGP-enabled, this returns before the protocol is set, leaving
     * pgpconfig unchanged.
     */
    public void initPGPConfigSettings(PGPConfigInfo pgpconfig, OBMessageContext msgCxt) {
        if (!(mChannelInfo instanceof IPgpEnabledTransport)) {
        	return;
        }

        // The sign and encrypt flags must be written before initOBKeySettings, because it reads
        // them back from pgpconfig to decide which keys to fetch.
        pgpconfig.signMessage(((IPgpEnabledTransport)mChannelInfo).getPgpSign());
        pgpconfig.encryptMessage(((IPgpEnabledTransport)mChannelInfo).getPgpEnc());
        pgpconfig.compressMessage(((IPgpEnabledTransport)mChannelInfo).getPgpCompress());

        String setting = ((IPgpEnabledTransport)mChannelInfo).getPgpCompressionAlgo();
        pgpconfig.setCompressionAlgorithm(setting);

        pgpconfig.ArmorFile(((IPgpEnabledTransport)mChannelInfo).getPgpAsciiArmor());

        pgpconfig.setProtocol(mProtocol);

        // Run after the flags; it sets the digest to "sha1" or the signing algorithm, and sets the
        // encryption algorithm only when one is known.
        initSecAlgorithms(pgpconfig);

        // init keys
        initOBKeySettings(pgpconfig, msgCxt);
    }

    /**
     * Treats the options as not yet set, so every flag comes from the channel.
     */
    public void initPGPConfigSettings(PGPConfigInfo pgpconfig, IDocExchange docExchange) {
    	initOBPGPConfigSettings(pgpconfig, docExchange, false);
    }

    /**
     * When optionInited is true, the caller has already set sign, encrypt, compress, armor and the
     * algorithms. The compression algorithm and protocol are still overwritten from the channel,
     * and the keys follow whatever sign and encrypt flags pgpconfig holds.
     */
    public void initOBPGPConfigSettings(PGPConfigInfo pgpconfig, IDocExchange docExchange, boolean optionInited) {
        if (!(mChannelInfo instanceof IPgpEnabledTransport)) {
        	return;
        }

        if (!optionInited) {
	        pgpconfig.signMessage(((IPgpEnabledTransport)mChannelInfo).getPgpSign());
	        pgpconfig.encryptMessage(((IPgpEnabledTransport)mChannelInfo).getPgpEnc());
	        pgpconfig.compressMessage(((IPgpEnabledTransport)mChannelInfo).getPgpCompress());
	        pgpconfig.ArmorFile(((IPgpEnabledTransport)mChannelInfo).getPgpAsciiArmor());
	        initSecAlgorithms(pgpconfig);
        }

        String setting = ((IPgpEnabledTransport)mChannelInfo).getPgpCompressionAlgo();
        pgpconfig.setCompressionAlgorithm(setting);

        pgpconfig.setProtocol(mProtocol);

        // init keys
        initOBKeySettings(pgpconfig, docExchange);
    }

    /**
     * The sign, encrypt and compress flags come from the arguments rather than the channel. The
     * FTP and SSH FTP branches run the same steps, and any other channel type leaves pgpconfig
     * unchanged. A channel that implements both interfaces takes the FTP branch.
     */
    public void initOBPGPConfigSettingsForScript(PGPConfigInfo pgpconfig, OBMessageContext msgCxt,
            boolean enc, boolean sign, boolean comp) {
    	if (mChannelInfo instanceof IFtpTransport) {
    		pgpconfig.signMessage(sign);
    		pgpconfig.encryptMessage(enc);
    		pgpconfig.compressMessage(comp);

    		String setting = ((IFtpTransport)mChannelInfo).getPgpCompressionAlgo();
    		pgpconfig.setCompressionAlgorithm(setting);

    		pgpconfig.ArmorFile(((IFtpTransport)mChannelInfo).getPgpAsciiArmor());

    		pgpconfig.setProtocol(mProtocol);

    		initSecAlgorithms(pgpconfig);

    		// init keys
    		initOBKeySettings(pgpconfig, msgCxt);
    	} else if (mChannelInfo instanceof ISshFtpTransport) {
    		pgpconfig.signMessage(sign);
    		pgpconfig.encryptMessage(enc);
    		pgpconfig.compressMessage(comp);

    		String setting = ((ISshFtpTransport)mChannelInfo).getPgpCompressionAlgo();
    		pgpconfig.setCompressionAlgorithm(setting);

    		pgpconfig.ArmorFile(((ISshFtpTransport)mChannelInfo).getPgpAsciiArmor());

    		pgpconfig.setProtocol(mProtocol);

    		initSecAlgorithms(pgpconfig);

    		// init keys
    		initOBKeySettings(pgpconfig, msgCxt);

    	}
    }
    
    /**
     * Example: a signing algorithm of "SHA256" gives a digest of "sha256", while a null or empty
     * one keeps "sha1"; a null or empty encryption algorithm leaves pgpconfig's value as it was.
     */
    public void initSecAlgorithms(PGPConfigInfo pgpconfig) {
    	// default is SHA1
        pgpconfig.setMessageDigestAlgorithm("sha1");
        String sAlgo = getSigningAlgorithm();
        if (sAlgo != null && sAlgo.length() > 0) {
        	pgpconfig.setMessageDigestAlgorithm(sAlgo.toLowerCase());
        }

        // default is not set
        String eAlgo = getEncryptionAlgorithm();
        if (eAlgo != null && eAlgo.length() > 0) {
        	pgpconfig.setEncryptionAlgorithm(eAlgo);
        }
    }

    /**
     * The outbound document exchange is looked up only when signing or encrypting. A missing
     * exchange or credential makes the convert call return null, which is then stored both in
     * pgpconfig and in the field.
     */
    public void initOBKeySettings(PGPConfigInfo pgpconfig, OBMessageContext msgCxt) {
        boolean sign = pgpconfig.signMessage();
        boolean encrypt = pgpconfig.encryptMessage();

        IDocExchange dInfo = null;
        if (sign || encrypt) {
            dInfo = BCConfigHelper.getOBDocExchangeInfo(msgCxt);
            if (sign) {
                //get private key and set to pgpconfig
                OmPgpPrivateKeyCredential skey = getSigningPrivateKey(dInfo);
                mPrivateKey = convertSigningPrivateKey(skey);
                pgpconfig.setPrivateKey(mPrivateKey);
            }
            if (encrypt) {
                //get public key and set to pgpconfig
                OmPgpPublicKeyCredential ekey = getEncryptPublicKey(dInfo);
                mPublicKey = convertEncryptPublicKey(ekey);
                pgpconfig.setPublicKey(mPublicKey);
            }
        }
    }

    /**
     * Same key selection as the context overload, but it uses the given exchange, which may be
     * null and then yields null keys.
     */
    public void initOBKeySettings(PGPConfigInfo pgpconfig, IDocExchange dInfo) {
        boolean sign = pgpconfig.signMessage();
        boolean encrypt = pgpconfig.encryptMessage();

        if (sign || encrypt) {
            if (sign) {
                //get private key and set to pgpconfig
                OmPgpPrivateKeyCredential skey = getSigningPrivateKey(dInfo);
                mPrivateKey = convertSigningPrivateKey(skey);
                pgpconfig.setPrivateKey(mPrivateKey);
            }
            if (encrypt) {
                //get public key and set to pgpconfig
                OmPgpPublicKeyCredential ekey = getEncryptPublicKey(dInfo);
                mPublicKey = convertEncryptPublicKey(ekey);
                pgpconfig.setPublicKey(mPublicKey);
            }
        }
    }

    /**
     * For inbound messages, decryption uses a private key from the encrypter credential and
     * verification uses a public key from the signer credential. These are the reverse of the
     * outbound lookups, which use the same slots.
     */
    public void initIBKeySettings(PGPConfigInfo pgpconfig, IBMessageContext msgCxt) {
    	IDocExchange dInfo = BCConfigHelper.getIBDocExchangeInfo(msgCxt);
        dInfo = BCConfigHelper.getIBDocExchangeInfo(msgCxt);

        if (pgpconfig.getDecryptMessage() >= 0) {
            OmPgpPrivateKeyCredential dkey = getDecryptPrivateKey(dInfo);
            mPrivateKey = convertDecryptPrivateKey(dkey);
            pgpconfig.setPrivateKey(mPrivateKey);
        }
        if (pgpconfig.getVerifyMessage() >= 0) {
            OmPgpPublicKeyCredential vkey = getSigVerifyPublicKey(dInfo);
            mPublicKey = convertSigVerifyPublicKey(vkey);
            pgpconfig.setPublicKey(mPublicKey);
        }
    }

    /**
     * Same as the context overload, using the given exchange; with both values >= 0, both keys are
     * set.
     */
    public void initIBKeySettings(PGPConfigInfo pgpconfig, IDocExchange dInfo) {
        if (pgpconfig.getDecryptMessage() >= 0) {
            OmPgpPrivateKeyCredential dkey = getDecryptPrivateKey(dInfo);
            mPrivateKey = convertDecryptPrivateKey(dkey);
            pgpconfig.setPrivateKey(mPrivateKey);
        }
        if (pgpconfig.getVerifyMessage() >= 0) {
            OmPgpPublicKeyCredential vkey = getSigVerifyPublicKey(dInfo);
            mPublicKey = convertSigVerifyPublicKey(vkey);
            pgpconfig.setPublicKey(mPublicKey);
        }
    }


    /**
     * The signer slot holds either kind of credential, and the runtime type decides which one is
     * used here. Null is returned when there is no exchange, no signer, or the credential is not a
     * public key. The signer must be an OmPGPSigningInfo for the cast.
     */
    public OmPgpPublicKeyCredential getSigVerifyPublicKey(IDocExchange dInfo) {
        OmPgpPublicKeyCredential skey = null;
        OmPGPSigningInfo sInfo = null;
        if (dInfo != null) {
            sInfo = (OmPGPSigningInfo)dInfo.getPGPSigner();
        }
        if (sInfo != null) {
            Object temp = sInfo.getCredential();
            if (temp != null && temp instanceof OmPgpPublicKeyCredential) {
            	skey = (OmPgpPublicKeyCredential) temp;
            }
        }
        return skey;
    }

    /**
     * Copies the signing-side id, fingerprint, content and description into a new Key, and returns
     * null for a null credential.
     */
    public Key convertSigVerifyPublicKey(OmPgpPublicKeyCredential pkey) {
        if (pkey == null) {
            return null;
        }
        Key newKey = new Key();
        newKey.setSigningKeyId(pkey.getSigningKeyId());

        newKey.setDescription(pkey.getDescription());

        newKey.setKey(pkey.getContent());
        newKey.setSigningKeyFingerprint(pkey.getSigningKeyFingerprint());

        // A missing creation or expiration date is replaced by a DateTime from its no-argument
        // constructor rather than left unset.
        Date kdate = pkey.getCreationDate();
        if (kdate != null) {
            newKey.setKeyCreationDate(new DateTime(kdate));
        } else {
        	newKey.setKeyCreationDate(new DateTime());
        }
        kdate = pkey.getExpirationDate();
        if (kdate != null) {
        	newKey.setExpirationDate(new DateTime(kdate));
        } else {
        	newKey.setExpirationDate(new DateTime());
        }

        // set the signing algorithm
        int ialg = pkey.getSigningAlgorithm();
        // The credential stores the algorithm as a numeric hash tag, which PGPConfigInfo maps to
        // its string name.
        newKey.setSigningAlgorithm(PGPConfigInfo.sGetStringFromBCHashAlgTag(ialg));

        // set key length
        int ilen = pkey.getSigningKeyLength();
        // The length is stored as its decimal text, so 2048 becomes "2048".
        String slen = new Integer(ilen).toString();
        newKey.setSigningKeyLength(slen);

        return newKey;
    }

    /**
     * Returns the signer credential only when it is a private key, and null otherwise; this is
     * used for outbound signing.
     */
    public OmPgpPrivateKeyCredential getSigningPrivateKey(IDocExchange dInfo) {
        OmPgpPrivateKeyCredential skey = null;
        OmPGPSigningInfo sInfo = null;
        if (dInfo != null) {
            sInfo = (OmPGPSigningInfo)dInfo.getPGPSigner();
        }
        if (sInfo != null) {
            Object temp = sInfo.getCredential();
            if (temp != null && temp instanceof OmPgpPrivateKeyCredential) {
            	skey = (OmPgpPrivateKeyCredential) temp;
            }
        }
        return skey;
    }

    public Key convertSigningPrivateKey(OmPgpPrivateKeyCredential pkey) {
        if (pkey == null) {
        	return null;
        }

        Key newKey = new Key();
        newKey.setSigningKeyId(pkey.getSigningKeyId());

        newKey.setDescription(pkey.getDescription());

        newKey.setKey(pkey.getContent());
        newKey.setSigningKeyFingerprint(pkey.getSigningKeyFingerprint());

        // Unlike the public-key conversions, the private-key ones also carry the key password as a
        // string.
        newKey.setPrivKeyPwd(pkey.getPasswordAsString());

        Date kdate = pkey.getCreationDate();
        if (kdate != null) {
        	newKey.setKeyCreationDate(new DateTime(kdate));
        } else {
        	newKey.setKeyCreationDate(new DateTime());
        }
        kdate = pkey.getExpirationDate();
        if (kdate != null) {
        	newKey.setExpirationDate(new DateTime(kdate));
        } else {
        	newKey.setExpirationDate(new DateTime());
        }

        // set the signing algorithm
        int ialg = pkey.getSigningAlgorithm();
        newKey.setSigningAlgorithm(PGPConfigInfo.sGetStringFromBCHashAlgTag(ialg));

        // set key length
        int ilen = pkey.getSigningKeyLength();
        String slen = new Integer(ilen).toString();
        newKey.setSigningKeyLength(slen);

        return newKey;
    }

    /**
     * Reads the encrypter slot and accepts only a private key, which is used for inbound
     * decryption.
     */
    public OmPgpPrivateKeyCredential getDecryptPrivateKey(IDocExchange dInfo) {
    	OmPgpPrivateKeyCredential dkey = null;
        OmPGPEncryptionInfo eInfo = null;
        if (dInfo != null) {
            eInfo = (OmPGPEncryptionInfo)dInfo.getPGPEncrypter();
        }
        if (eInfo != null) {
            Object temp = eInfo.getCredential();
            if (temp != null && temp instanceof OmPgpPrivateKeyCredential) {
            	dkey = (OmPgpPrivateKeyCredential) temp;
            }
        }
        return dkey;
    }

    /**
     * Fills the encryption-side id, fingerprint, algorithm and length rather than the signing-side
     * ones, along with the password.
     */
    public Key convertDecryptPrivateKey(OmPgpPrivateKeyCredential pkey) {
    	if (pkey == null) {
         	return null;
         }

         Key newKey = new Key();
         newKey.setEncryptionKeyId(pkey.getEncryptionKeyId());

         newKey.setDescription(pkey.getDescription());

         newKey.setKey(pkey.getContent());
         newKey.setEncryptionKeyFingerprint(pkey.getEncryptionKeyFingerprint());

         newKey.setPrivKeyPwd(pkey.getPasswordAsString());

         Date kdate = pkey.getCreationDate();
         if (kdate != null) {
         	newKey.setKeyCreationDate(new DateTime(kdate));
         } else {
         	newKey.setKeyCreationDate(new DateTime());
         }
         kdate = pkey.getExpirationDate();
         if (kdate != null) {
         	newKey.setExpirationDate(new DateTime(kdate));
         } else {
         	newKey.setExpirationDate(new DateTime());
         }

         // set the encrypt algorithm
         int ialg = pkey.getEncryptionAlgorithm();
         // The numeric encryption tag is mapped to its name with the encryption table, not the
         // hash table used for signing keys.
         newKey.setEncryptionAlgorithm(PGPConfigInfo.sGetStringFromBCEncryptAlgTag(ialg));

         // set key length
         int ilen = pkey.getEncryptionKeyLength();
         String slen = new Integer(ilen).toString();
         newKey.setEncryptionKeyLength(slen);

         return newKey;
    }

    /**
     * Reads the encrypter slot and accepts only a public key, which is used for outbound
     * encryption; the result is null when the slot is absent or holds another type.
     */
    public OmPgpPublicKeyCredential getEncryptPublicKey(IDocExchange dInfo) {
        OmPgpPublicKeyCredential ekey = null;
        OmPGPEncryptionInfo eInfo = null;
        if (dInfo != null) {
            eInfo = (OmPGPEncryptionInfo)dInfo.getPGPEncrypter();
        }
        if (eInfo != null) {
            Object temp = eInfo.getCredential();
            if (temp != null && temp instanceof OmPgpPublicKeyCredential) {
            	ekey = (OmPgpPublicKeyCredential) temp;
            }
        }
        return ekey;
    }

    /**
     * Public-key counterpart of convertDecryptPrivateKey; no password is copied.
     */
    public Key convertEncryptPublicKey(OmPgpPublicKeyCredential pkey) {
        if (pkey == null) {
            return null;
        }
        Key newKey = new Key();
        newKey.setEncryptionKeyId(pkey.getEncryptionKeyId());

        newKey.setDescription(pkey.getDescription());

        newKey.setKey(pkey.getContent());
        newKey.setEncryptionKeyFingerprint(pkey.getEncryptionKeyFingerprint());

        Date kdate = pkey.getCreationDate();
        if (kdate != null) {
        	newKey.setKeyCreationDate(new DateTime(kdate));
        } else {
        	newKey.setKeyCreationDate(new DateTime());
        }
        kdate = pkey.getExpirationDate();
        if (kdate != null) {
        	newKey.setExpirationDate(new DateTime(kdate));
        } else {
        	newKey.setExpirationDate(new DateTime());
        }

        // set the encrypt algorithm
        int ialg = pkey.getEncryptionAlgorithm();
        newKey.setEncryptionAlgorithm(PGPConfigInfo.sGetStringFromBCEncryptAlgTag(ialg));

        // set key length
        int ilen = pkey.getEncryptionKeyLength();
        String slen = new Integer(ilen).toString();
        newKey.setEncryptionKeyLength(slen);

        return newKey;
    }

    /**
     * Null unless a constructor found a PGP signer.
     */
    public String getSigningAlgorithm() {
        return mSigningAlgorithm;
    }

    public String getEncryptionAlgorithm() {
        return mEncryptAlgorithm;
    }

    /**
     * Reflects the most recent key method call; null before any call or when no credential
     * matched.
     */
    public Key getPrivateKey() {
    	return mPrivateKey;
    }

    public Key getPublicKey() {
    	return mPublicKey;
    }
    
    /**
     * Returns true, meaning skip PGP, unless every later check is passed; it uses the NoMSH lookup
     * instead of getIBTransport. Example: an FTP channel that requires PGP with policy "Must Sign"
     * gives false, and the same channel with "Pass-through" gives true.
     */
    public static boolean isPGPPassThru(IBMessageContext msgCxt) {
    	boolean result = true;

    	if(msgCxt == null) return result;
    	
    	GatewayTransport transport = msgCxt.getTransport();

    	if(transport == null) return result;
    	 
    	String transportType = transport.getType();
    	// Only FTPGET transports can turn the result to false; HTTP types always count as
    	// pass-through here.
    	if (!transportType.equals("FTPGET")) {
    		return result;
    	} 

    	IChannelInfo channel = null;
    	if ("SSHFTP".equals(transport.getTransportFlavor())) {
			channel = BCConfigHelper.getIBTransportNoMSH(msgCxt, BCTransportType.SSHFTP);
		} else if ("FTPS".equals(transport.getTransportFlavor())){
			channel = BCConfigHelper.getIBTransportNoMSH(msgCxt, BCTransportType.FTPS);
		} else {
			channel = BCConfigHelper.getIBTransportNoMSH(msgCxt, BCTransportType.FTP);
		}

    	// Channels of any other implementation class, null included, are reported as pass-through.
    	if (!(channel instanceof OmFtpTransport || channel instanceof OmSshFtpTransport)) {
    		return result;
    	} 
    	
		// A channel in scripts mask mode with a scripts file set is always pass-through.
		if ((channel instanceof OmFtpTransport &&
					(((OmFtpTransport)channel).getScriptsFile()!=null) && ((OmFtpTransport)channel).getMaskOption()==BCIOMaskOption.SCRIPTS)
				|| (channel instanceof OmSshFtpTransport &&
					(((OmSshFtpTransport)channel).getScriptsFile()!=null) && ((OmSshFtpTransport)channel).getMaskOption()==BCIOMaskOption.SCRIPTS)) {
			return result;
		}
	    
    	// The policy is read even when PGP is not required, but it is compared only when needPGP
    	// is true, so a null policy matters only in that case.
    	boolean needPGP = channel instanceof OmFtpTransport ? ((OmFtpTransport)channel).isRequirePgpProcessing() 
    			: ((OmSshFtpTransport)channel).isRequirePgpProcessing();
        String policy = channel instanceof OmFtpTransport ? ((OmFtpTransport)channel).getPgpInboundPolicy()
        		: ((OmSshFtpTransport)channel).getPgpInboundPolicy();
        if (needPGP && !policy.equals("Pass-through")) {
        	result = false;
        }

    	return result;
    }
}

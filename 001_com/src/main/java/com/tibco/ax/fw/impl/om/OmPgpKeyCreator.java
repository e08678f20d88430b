/*
 * Generates an OpenPGP key pair ring with the Bouncy Castle FIPS provider: a signing master key
 * and an encryption subkey, DSA with ElGamal or RSA with RSA depending on keyType. createKey
 * builds the preference subpackets, creates both key pairs, signs the user id with the master key,
 * and stores ASCII-armored secret and public rings in memory. getPublicKey and getSecretKey return
 * null until createKey succeeds. The secret keys are encrypted with AES-256 using the password,
 * and the key lifetime is counted in seconds from midnight today to 23:59:59 on the expiry day, or
 * 0 when no expiry date is given. The provider must be registered in Security before createKey,
 * because every lookup names it.
 */
package com.tibco.ax.fw.impl.om;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

public class OmPgpKeyCreator
{
    /**
     * keyType value for a DSA signing key with an ElGamal encryption subkey.
     */
    public static final int DSA_EL_GAMAL = 0;

    /**
     * keyType value for an RSA signing key with an RSA encryption subkey.
     */
    public static final int RSA_RSA = 1;

    // Compression Algs: Zip, Zlib
    private int[] m_compressionAlgorithms =
    { CompressionAlgorithmTags.ZIP, CompressionAlgorithmTags.ZLIB, };

    // Hash algorithms: SHA-256, SHA-1, RIPEMD-160
    private int[] m_hashAlgorithms =
    { HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA1, HashAlgorithmTags.RIPEMD160 };

    // Symmetric key algorithms: AES-256, AES-192, AES-128, 3DES, CAST5, Blowfish
    private int[] m_symmetricAlgorithms =
    { SymmetricKeyAlgorithmTags.AES_256, SymmetricKeyAlgorithmTags.AES_192, SymmetricKeyAlgorithmTags.AES_128, SymmetricKeyAlgorithmTags.TRIPLE_DES, SymmetricKeyAlgorithmTags.CAST5, SymmetricKeyAlgorithmTags.BLOWFISH, };

    // Member variables
    private String alias;
    /**
     * Only DSA_EL_GAMAL and RSA_RSA match a case in getKeyPair; any other value makes it return
     * null.
     */
    private int keyType; // type of key: dsa/eg or rsa/rsa
    private String realName; // real name of the key
    private String email; // email address of the key
    /**
     * Null means the key never expires; otherwise getExpirationDate changes the time of day on
     * this same Calendar object, so the caller's Calendar is altered too.
     */
    private Calendar expirationDate;
    private String password;
    /**
     * Used for RSA and ElGamal keys; DSA keys ignore it and use 1024 bits.
     */
    private int keyLength; // Stor the key bit size 
    private boolean neverExpires = false;
    /**
     * Filled by createKey with the armored public ring; getPublicKey returns null until then.
     */
    private ByteArrayOutputStream publicKey;
    private ByteArrayOutputStream secretKey;
    private int m_keyringSymAlgorithm = SymmetricKeyAlgorithmTags.AES_256;

    /**
     * Provider name used for the digest, signer and secret key encryptor.
     */
    final String provider = BouncyCastleFipsProvider.PROVIDER_NAME;

    public OmPgpKeyCreator(String alias, int keyType, String realName, String email, Calendar expirationDate, String password, int keyLength)
    {
        this.alias = alias;
        this.keyType = keyType;
        this.realName = realName;
        this.email = email;
        this.expirationDate = expirationDate;
        this.password = password;
        this.keyLength = keyLength;
        if (this.expirationDate == null)
            neverExpires = true;
    }

    public void createKey() throws java.lang.Exception
    {

        // Get subpackets to set crypto algorithms for master key
        long expirationDate = getExpirationDate();
        PGPSignatureSubpacketGenerator subpacketGenerator = new PGPSignatureSubpacketGenerator();
        // OpenPGP reads a key expiration time of 0 as no expiry, which is what getExpirationDate
        // returns when no date was given.
        subpacketGenerator.setKeyExpirationTime(false, expirationDate);
        // The preference lists are added as non-critical subpackets, in order of preference.
        subpacketGenerator.setPreferredSymmetricAlgorithms(false, m_symmetricAlgorithms);
        subpacketGenerator.setPreferredCompressionAlgorithms(false, m_compressionAlgorithms);
        subpacketGenerator.setPreferredHashAlgorithms(false, m_hashAlgorithms);
        // Marked exportable, as a critical subpacket.
        subpacketGenerator.setExportable(true, true);
        PGPSignatureSubpacketVector subpacketVector = subpacketGenerator.generate();

        // Key pairs
        PGPKeyPair cryptoKeyPair = getCryptoKeys();
        // The signing pair becomes the master key and certifies the user id; the crypto pair is
        // added below as a subkey.
        PGPKeyPair signKeyPair = getSigningKeys();

        // This SHA-1 calculator serves both the key ring checksums and the password-based key
        // encryption.
        PGPDigestCalculator sha1Calc = new JcaPGPDigestCalculatorProviderBuilder().setProvider(provider).build().get(HashAlgorithmTags.SHA1);

        // The self-signature uses the master key's own algorithm with SHA-1, and the secret keys
        // are encrypted with AES-256 derived from the password and a fresh SecureRandom.
        PGPKeyRingGenerator keyRingGen =
                                       new PGPKeyRingGenerator(PGPSignature.DEFAULT_CERTIFICATION, signKeyPair, getUserId(), sha1Calc, subpacketVector, null,
                                               new JcaPGPContentSignerBuilder(signKeyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA1).setProvider(provider),
                                               new JcePBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1Calc).setProvider(provider).setSecureRandom(new SecureRandom()).build(password.toCharArray()));

        keyRingGen.addSubKey(cryptoKeyPair);

        secretKey = new ByteArrayOutputStream();
        OutputStream secretOut = new ArmoredOutputStream(secretKey);
        // Closing the armored stream writes the armor footer, so it must happen before the buffer
        // is read.
        keyRingGen.generateSecretKeyRing().encode(secretOut);
        secretOut.close();

        publicKey = new ByteArrayOutputStream();
        OutputStream publicOut = new ArmoredOutputStream(publicKey);
        keyRingGen.generatePublicKeyRing().encode(publicOut);
        publicOut.close();

    }

    private long getExpirationDate()
    {
        // Zero is returned unchanged for a key that never expires.
        long validTimeInSeconds = 0;
        if (neverExpires)
            return validTimeInSeconds;

        Calendar today = new GregorianCalendar();

        // Set time of pgpExpirationDate to 23:59:59 so the key does not 
        // get expired in the same day.
        expirationDate.set(Calendar.HOUR_OF_DAY, 23);
        expirationDate.set(Calendar.MINUTE, 59);
        expirationDate.set(Calendar.SECOND, 59);

        // Set time of today's date to 00:00:00
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);

        long expDate = expirationDate.getTime().getTime();
        long curDate = today.getTime().getTime();

        // With today at 10:00 and expiry set to tomorrow, midnight today to 23:59:59 tomorrow
        // gives about 172799 seconds, since milliseconds are not reset; an expiry date before
        // today gives a negative count.
        validTimeInSeconds = (expDate - curDate) / 1000;

        return validTimeInSeconds;
    }

    // Real name and Email address passed to program will be complete user ID 
    // for the key, e.g. name <email>
    private String getUserId()
    {
        // Builds "name <email>"; a null or empty email leaves only the real name, and a null real
        // name is appended as the text "null".
        StringBuffer userId = new StringBuffer();
        userId.append(realName);

        // If no email address is specified, do not concatenate it
        if (email != null && email.length() > 0)
        {
            userId.append(" <");
            userId.append(email);
            userId.append(">");
        }

        return userId.toString();
    }

    private PGPKeyPair getSigningKeys() throws Exception
    {
        return getKeyPair(true);
    }

    private PGPKeyPair getCryptoKeys() throws Exception
    {
        return getKeyPair(false);
    }

    private PGPKeyPair getKeyPair(boolean _isSigningKey) throws Exception
    {
        PGPKeyPair pgpKeyPair = null;

        // check the type of key to create
        switch (this.keyType)
        {
            // The DSA key signs and the ElGamal key encrypts.
            case DSA_EL_GAMAL:
                if (_isSigningKey)
                    pgpKeyPair = generateKeyPair(PublicKeyAlgorithmTags.DSA);
                else
                    pgpKeyPair = generateKeyPair(PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT);
                break;
            // Both keys are RSA but carry different algorithm tags for signing and encryption.
            case RSA_RSA:
                if (_isSigningKey)
                    pgpKeyPair = generateKeyPair(PublicKeyAlgorithmTags.RSA_SIGN);
                else
                    pgpKeyPair = generateKeyPair(PublicKeyAlgorithmTags.RSA_ENCRYPT);
                break;
        } // end switch

        System.out.println("************ End   [PGPKeyCreator.getKeyPair]");
        return pgpKeyPair;
    }

    private PGPKeyPair generateKeyPair(int _keyType) throws Exception
    {
        System.out.println("************ Start [PGPKeyCreator.generateKeyPair]");
        System.out.println("input parameter _keyType " + _keyType);

        PGPKeyPair pgpKeyPair = null;

        //Depending on the PublicKeyAlgorithmTags RSA_SIGN, RSA_ENCRYPT, ELGAMAL_ENCRYPT, DSA 
        //get the key pair generator instance
        String keyAlgorithmName = "RSA";

        // Maps the OpenPGP algorithm tag to the JCA algorithm name; a tag not listed keeps the
        // default "RSA".
        switch (_keyType)
        {
            case PublicKeyAlgorithmTags.RSA_SIGN:
            case PublicKeyAlgorithmTags.RSA_ENCRYPT:
                keyAlgorithmName = "RSA";
                break;
            case PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT:
                keyAlgorithmName = "ELGamal";
                break;
            case PublicKeyAlgorithmTags.DSA:
                keyAlgorithmName = "DSA";
                break;
        }

        KeyPairGenerator kpg = KeyPairGenerator.getInstance(keyAlgorithmName, BouncyCastleFipsProvider.PROVIDER_NAME);

        // If the selected type is ELGAMAL_ENCRYPT the provider supplies the group parameters
        if (_keyType == PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT)
        {
            // ElGamal is initialised with only a bit length, so the provider supplies the group
            // parameters.
            kpg.initialize(keyLength, new SecureRandom());
        }
        else if (_keyType == PublicKeyAlgorithmTags.DSA) // DSA keys are always 1024 bits
            kpg.initialize(1024, new SecureRandom());
        else
            kpg.initialize(keyLength, new SecureRandom());

        //create a key chain pair using the key chain pair generator and create a PGP key pair instance 
        KeyPair kp = kpg.generateKeyPair();
        // Each pair is stamped with the time it is created, so the master key and the subkey get
        // separate creation times.
        pgpKeyPair = new JcaPGPKeyPair(_keyType, kp, new Date());

        System.out.println("************ End   [PGPKeyCreator.generateKeyPair]");
        return pgpKeyPair;
    }

    // public key contains public key
    public byte[] getPublicKey()
    {
        if (publicKey == null)
            return null;
        // Returns the armored ring bytes as a new array from the buffer.
        return publicKey.toByteArray();
    }

    // secretkey includes private key
    public byte[] getSecretKey()
    {
        if (secretKey == null)
            return null;
        return secretKey.toByteArray();
    }

    public static void main(String[] args)
    {
        if (Security.getProvider(BouncyCastleFipsProvider.PROVIDER_NAME) == null) ;
        // Security.addProvider leaves an already installed provider in place.
        Security.addProvider(new BouncyCastleFipsProvider());

        int keyType = DSA_EL_GAMAL;
        String alias = "Sample PGP key";
        String realName = "Sample User";
        String email = "sample.user@mail.example";
        Calendar expiration = new GregorianCalendar();
        expiration.add(Calendar.YEAR, 1);
        String passphrase = "PASSPHRASE_PLACEHOLDER";
        // A 1024-bit length, used here for the ElGamal subkey; the DSA key is 1024 bits
        // regardless.
        int keyLen = 1024;
        OmPgpKeyCreator creator = new OmPgpKeyCreator(alias, keyType, realName, email, expiration, passphrase, keyLen);

        try
        {
            creator.createKey();
        }
        catch (Exception e)
        {
            // If key creation fails, nothing is written.
            e.printStackTrace();
            return;
        }

        try
        {
            // Try-with-resources closes each output file even if the write fails.
            try (FileOutputStream pub_fos = new FileOutputStream("c:/temp/pgp_public.dat"))
            {
                byte[] public_key_data = creator.getPublicKey();
                pub_fos.write(public_key_data);
            }

            try (FileOutputStream private_fos = new FileOutputStream("c:/temp/pgp_private.dat"))
            {
                byte[] private_key_data = creator.getSecretKey();
                private_fos.write(private_key_data);
            }

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

} // end class

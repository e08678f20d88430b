/*
 * Wraps MIME entities in CMS structures and unwraps them again. Signing yields a multipart/signed
 * whose second part is a detached signature, while encryption and compression yield base64
 * application/pkcs7-mime parts that decrypt and decompress parse back into full body parts.
 * Entities become bytes through toBytes before any CMS step, and built parts pass through reparse
 * after their last header change. Sign, verify, encrypt, decrypt, compress and decompress each
 * call init first, so the provider named "BC" that every builder asks for is registered. Digest
 * and cipher names from settings are mapped through sDigestName and sCipher.
 */
package com.tibco.ax.fw.mime;

import com.tibco.ax.fw.ediint.util.EDIINTTracerFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSCompressedData;
import org.bouncycastle.cms.CMSCompressedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * S/MIME engine of the gateway (RFC 5751 as used by AS1/AS2): signs, verifies, encrypts,
 * decrypts, compresses and decompresses MIME entities over the BouncyCastle CMS classes.
 */
public class SMIMEUtil
{
    /**
     * Read and written only under init's class lock; once true, later init calls skip the provider
     * lookup entirely.
     */
    private static boolean sInit = false;

    /**
     * Registers the BouncyCastle provider. Called once per JVM.
     */
    public synchronized static void init()
    {
        if (!sInit) {
            // The registry is checked first so a BouncyCastle provider already installed in the
            // JVM is not added a second time.
            if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
            // Set whether or not the provider had to be added, so the lookup runs at most once.
            sInit = true;
            EDIINTTracerFactory.dft().debug("SMIMEUtil: S/MIME engine initialized.");
        }
    }

    /**
     * @return  The MIME encoding of an entity: its headers and its (transfer-encoded) body.
     */
    public static byte[] toBytes(Part part) throws IOException, MessagingException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        part.writeTo(bos);
        return bos.toByteArray();
    }

    /**
     * Reads until read returns -1 at end of stream; the stream is not closed here, so closing it
     * is left to the caller.
     */
    public static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * Builds a body part whose bytes stay as built: its transfer encoding is fixed here.
     */
    public static MimeBodyPart createBodyPart(byte[] content, String ctype, String encoding, String filename)
        throws MessagingException
    {
        MimeBodyPart part = new BCMimeBodyPart();
        part.setDataHandler(new javax.activation.DataHandler(new ByteArrayDataSource(content, ctype)));
        // The headers are set after the data handler because setDataHandler clears the
        // Content-Type and Content-Transfer-Encoding headers.
        part.setHeader("Content-Type", ctype);
        // A null encoding means binary, so the bytes are written unchanged; the "base64" that
        // sign, encrypt and compress pass makes writeTo base64-encode the content.
        part.setHeader("Content-Transfer-Encoding", (encoding == null) ? "binary" : encoding);
        if (filename != null) {
            part.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
        }
        // The reparsed copy holds the encoded bytes as they were written, so later toBytes calls
        // on it give the same bytes again.
        return reparse(part);
    }

    /**
     * @return  The part as it is read back from its own encoding, so that signing and sending
     *          see the same bytes.
     */
    public static MimeBodyPart reparse(MimeBodyPart part) throws MessagingException
    {
        try {
            // Serializes the part with writeTo and parses the result with the stream constructor,
            // giving a new part that is not tied to the original object.
            return new BCMimeBodyPart(new java.io.ByteArrayInputStream(toBytes(part)));
        } catch (IOException e) {
            // Wrapped so that MessagingException stays the method's only checked exception.
            throw new MessagingException("Error encoding MIME part", e);
        }
    }

    /**
     * Lower-cases the name and drops hyphens, then maps it: "SHA-256" becomes "sha256" and then
     * "SHA256", and "sha2" is also taken as SHA256. Null and any other name, "sha224" included,
     * give "SHA1". The results are the prefixes of signature names such as "SHA256withRSA".
     */
    private static String sDigestName(String alg)
    {
        String a = (alg == null) ? "sha1" : alg.toLowerCase().replace("-", "");
        if (a.equals("md5")) {
            return "MD5";
        }
        if (a.equals("sha256") || a.equals("sha2")) {
            return "SHA256";
        }
        if (a.equals("sha384")) {
            return "SHA384";
        }
        if (a.equals("sha512")) {
            return "SHA512";
        }
        return "SHA1";
    }

    /**
     * @return  The micalg name of a digest algorithm ("sha1", "md5", "sha-256", ...).
     */
    public static String getMicAlgName(String alg)
    {
        String d = sDigestName(alg);
        // SHA1 and MD5 are handled apart because the general rule below would turn "SHA1" into
        // "sha-1" and "MD5" into "sha-5".
        if (d.equals("SHA1")) {
            return "sha1";
        }
        if (d.equals("MD5")) {
            return "md5";
        }
        // For example, "SHA384" gives "sha-" + "384" = "sha-384".
        return "sha-" + d.substring(3);
    }

    /**
     * @return  The MIC of data as an AS2 Received-Content-MIC value: "base64digest, micalg".
     */
    public static String computeMIC(byte[] data, String alg) throws Exception
    {
        String d = sDigestName(alg);
        // Converts to the JCA name: "SHA256" starts with SHA and is longer than 3 characters, so
        // it becomes "SHA-256", and "SHA1" likewise becomes "SHA-1". "MD5" is passed on unchanged.
        MessageDigest md = MessageDigest.getInstance(d.startsWith("SHA") && d.length() > 3 ? "SHA-" + d.substring(3)
                                                                                         : (d.equals("SHA1") ? "SHA-1" : d));
        // The digest covers data exactly as given, and the base64 text and micalg name are joined
        // with ", ", e.g. "<base64>, sha-256".
        return new String(Base64.encode(md.digest(data)), "US-ASCII") + ", " + getMicAlgName(alg);
    }

    /**
     * Signs an entity: multipart/signed with a detached PKCS#7 signature.
     */
    public static MimeMultipart sign(MimeBodyPart content, PrivateKey key, X509Certificate cert,
                                     X509Certificate[] chain, String digestAlg) throws Exception
    {
        init();
        // The signature covers the serialized content with its headers, and the same object is
        // added to the multipart below. A part whose encoding is already fixed, as createBodyPart
        // returns, therefore keeps the signed bytes equal to the sent ones.
        byte[] data = toBytes(content);
        String d = sDigestName(digestAlg);
        // With digest SHA256, an RSA key gives "SHA256withRSA" and an "EC" key gives
        // "SHA256withECDSA"; any other key algorithm name, e.g. "DSA", is appended as it is.
        String sigAlg = d + "with" + (key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm());
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        // The signer info links the digest calculator and the content signer to cert, which
        // identifies the signer inside the CMS structure.
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
            new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
                                       .build(new JcaContentSignerBuilder(sigAlg).setProvider("BC").build(key), cert));
        Collection certs = new ArrayList();
        // A given chain is embedded instead of cert alone, so cert itself is embedded only if the
        // chain holds it.
        if (chain != null && chain.length > 0) {
            certs.addAll(Arrays.asList(chain));
        } else {
            certs.add(cert);
        }
        gen.addCertificates(new JcaCertStore(certs));
        // false keeps the signature detached: the CMS structure holds no copy of data, which
        // travels as the first part instead.
        CMSSignedData signed = gen.generate(new CMSProcessableByteArray(data), false);

        MimeBodyPart sigPart = createBodyPart(signed.getEncoded(), "application/pkcs7-signature; name=smime.p7s;"
                                                                   + " smime-type=signed-data", "base64", null);
        sigPart.setHeader("Content-Disposition", "attachment; filename=\"smime.p7s\"");
        // The micalg parameter comes from the same digestAlg mapping as the signature, e.g.
        // "sha-256", so it names the digest that was actually used.
        MimeMultipart mp = new BCMimeMultipart("signed; protocol=\"application/pkcs7-signature\"; micalg="
                                               + getMicAlgName(digestAlg));
        // The order is content first and signature second, which verify depends on.
        mp.addBodyPart(content);
        // Reparsed again because the disposition header was set after createBodyPart's own
        // reparse.
        mp.addBodyPart(reparse(sigPart));
        return mp;
    }

    /**
     * Verifies a multipart/signed entity.
     *
     * @param cert  The signer's certificate.
     * @return      The signed content.
     * @throws Exception    when the signature does not verify.
     */
    public static MimeBodyPart verify(MimeMultipart signed, X509Certificate cert) throws Exception
    {
        init();
        // Exactly two parts are required: the content at index 0 and the signature at index 1, in
        // the order sign builds them.
        if (signed.getCount() != 2) {
            throw new MessagingException("Signed entity must have 2 parts, has " + signed.getCount());
        }
        MimeBodyPart content = (MimeBodyPart) signed.getBodyPart(0);
        // Verification succeeds only if this serialization, headers included, equals the bytes the
        // sender signed.
        byte[] data = toBytes(content);
        // getInputStream removes the transfer encoding, so sig holds the DER signature bytes.
        byte[] sig = readAll(signed.getBodyPart(1).getInputStream());
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(data), sig);
        Collection signers = cms.getSignerInfos().getSigners();
        // Without this check an empty signer list would skip the loop and the entity would be
        // accepted as verified.
        if (signers.isEmpty()) {
            throw new MessagingException("Signature holds no signer.");
        }
        // Every signer must verify against the given cert; the certificates embedded in the
        // signature are not used.
        for (Iterator it = signers.iterator(); it.hasNext();) {
            SignerInformation si = (SignerInformation) it.next();
            if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert))) {
                throw new MessagingException("Signature verification failed.");
            }
        }
        // Returns the received first part itself, not a copy.
        return content;
    }

    /**
     * Lower-cases the name, drops "-" and "_", then matches substrings: "AES_256" becomes "aes256"
     * and gives AES256_CBC, "aes" with any other size gives AES128_CBC, and any name containing
     * "rc2" gives RC2_CBC. Only the exact "des" gives single DES. Null and all other names, e.g.
     * "3des" or "tripledes", give DES_EDE3_CBC.
     */
    private static ASN1ObjectIdentifier sCipher(String alg)
    {
        String a = (alg == null) ? "3des" : alg.toLowerCase().replace("-", "").replace("_", "");
        if (a.indexOf("aes") >= 0) {
            if (a.indexOf("256") >= 0) {
                return CMSAlgorithm.AES256_CBC;
            }
            if (a.indexOf("192") >= 0) {
                return CMSAlgorithm.AES192_CBC;
            }
            return CMSAlgorithm.AES128_CBC;
        }
        if (a.indexOf("rc2") >= 0) {
            return CMSAlgorithm.RC2_CBC;
        }
        if (a.equals("des")) {
            return CMSAlgorithm.DES_CBC;
        }
        return CMSAlgorithm.DES_EDE3_CBC;
    }

    /**
     * Encrypts an entity for the recipient: application/pkcs7-mime, enveloped-data.
     */
    public static MimeBodyPart encrypt(MimeBodyPart content, X509Certificate cert, String alg) throws Exception
    {
        init();
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        // There is a single key-transport recipient: the content key is wrapped with the public
        // key in cert, so only the matching private key can recover it.
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider("BC"));
        // The whole serialized entity, headers included, is encrypted, so decrypt can parse a
        // complete body part back out of it.
        CMSEnvelopedData env = gen.generate(new CMSProcessableByteArray(toBytes(content)),
                                            new JceCMSContentEncryptorBuilder(sCipher(alg)).setProvider("BC").build());
        MimeBodyPart part = createBodyPart(env.getEncoded(), "application/pkcs7-mime; smime-type=enveloped-data;"
                                                             + " name=smime.p7m", "base64", null);
        part.setHeader("Content-Disposition", "attachment; filename=\"smime.p7m\"");
        // Reparsed because the disposition header was added after createBodyPart's reparse.
        return reparse(part);
    }

    /**
     * Decrypts an enveloped-data entity with the private key.
     */
    public static MimeBodyPart decrypt(Part part, PrivateKey key) throws Exception
    {
        init();
        // getInputStream removes the base64 transfer encoding, leaving the DER enveloped data.
        CMSEnvelopedData env = new CMSEnvelopedData(readAll(part.getInputStream()));
        Collection recipients = env.getRecipientInfos().getRecipients();
        Exception last = null;
        // Each recipient entry is tried with the same key and the first one that unwraps is used;
        // failures on entries for other keys are kept only so the last one can be reported.
        for (Iterator it = recipients.iterator(); it.hasNext();) {
            RecipientInformation ri = (RecipientInformation) it.next();
            try {
                byte[] data = ri.getContent(new JceKeyTransEnvelopedRecipient(key).setProvider("BC"));
                // The plaintext is the full entity that encrypt wrapped, so it is parsed as a body
                // part with its own headers.
                return new BCMimeBodyPart(new java.io.ByteArrayInputStream(data));
            } catch (Exception e) {
                last = e;
            }
        }
        // When there are recipients but none of them matches, the last failure is rethrown as it
        // is; an empty recipient list gives a MessagingException.
        throw (last != null) ? last : new MessagingException("Encrypted entity holds no recipient.");
    }

    /**
     * Compresses an entity: application/pkcs7-mime, compressed-data (RFC 3274).
     */
    public static MimeBodyPart compress(MimeBodyPart content) throws Exception
    {
        init();
        // The serialized entity, headers included, is deflated with zlib into CMS compressed-data.
        CMSCompressedData comp = new CMSCompressedDataGenerator().generate(
            new CMSProcessableByteArray(toBytes(content)), new ZlibCompressor());
        MimeBodyPart part = createBodyPart(comp.getEncoded(), "application/pkcs7-mime; smime-type=compressed-data;"
                                                              + " name=smime.p7z", "base64", null);
        part.setHeader("Content-Disposition", "attachment; filename=\"smime.p7z\"");
        // Reparsed because the disposition header was set after createBodyPart's reparse.
        return reparse(part);
    }

    public static MimeBodyPart decompress(Part part) throws Exception
    {
        init();
        CMSCompressedData comp = new CMSCompressedData(readAll(part.getInputStream()));
        // Inflates the decoded DER content with zlib; the result is the full entity compress
        // wrapped, so it is parsed with its own headers.
        byte[] data = comp.getContent(new ZlibExpanderProvider());
        return new BCMimeBodyPart(new java.io.ByteArrayInputStream(data));
    }

    /**
     * @return  The multipart held by an entity, parsed from its raw bytes.
     */
    public static MimeMultipart getMultipart(Part part) throws Exception
    {
        // getContent may already return a parsed multipart. Otherwise the raw body is parsed again
        // with the part's own Content-Type, so the boundary parameter comes from that header.
        Object content = part.getContent();
        if (content instanceof MimeMultipart) {
            return (MimeMultipart) content;
        }
        return new BCMimeMultipart(new ByteArrayDataSource(readAll(part.getInputStream()), part.getContentType()));
    }

    /**
     * Drops the parameters and lower-cases the rest, so "Application/PKCS7-MIME;
     * smime-type=enveloped-data" gives "application/pkcs7-mime". A value that does not parse is
     * returned whole but lower-cased.
     */
    public static String getBaseType(String ctype)
    {
        try {
            return new ContentType(ctype).getBaseType().toLowerCase();
        } catch (Exception e) {
            return (ctype == null) ? "" : ctype.toLowerCase();
        }
    }

    /**
     * @return  The fields of a message/disposition-notification body, names as given.
     */
    public static InternetHeaders parseFields(InputStream in) throws MessagingException
    {
        // InternetHeaders reads header lines up to the first blank line or the end of the stream,
        // so any body after the blank line stays unread in the stream.
        return new InternetHeaders(in);
    }
}

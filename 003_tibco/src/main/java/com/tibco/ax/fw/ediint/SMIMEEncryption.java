package com.tibco.ax.fw.ediint;

import com.tibco.ax.fw.mime.SMIMEUtil;
import com.tibco.security.Cert;

import javax.mail.internet.MimeBodyPart;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * S/MIME encryption of a payload for one recipient.
 */
public class SMIMEEncryption
{
    /**
     * @param data      byte[], String, InputStream or MimeBodyPart.
     * @param ctype     Content type of the data.
     * @param cert      X509Certificate or Cert of the recipient.
     * @param alg       Cipher ("3DES", "AES128", "AES256", ...).
     * @return  "encrypt-content": the DER enveloped data, "encrypt-content-type": its type.
     */
    public static HashMap encrypt(Object data, String ctype, Object cert, String alg) throws Exception
    {
        X509Certificate x509 = (cert instanceof Cert) ? ((Cert) cert).getCertificate() : (X509Certificate) cert;
        return encrypt(data, ctype, x509, alg);
    }

    public static HashMap encrypt(Object data, String ctype, X509Certificate cert, String alg) throws Exception
    {
        MimeBodyPart part;
        if (data instanceof MimeBodyPart) {
            part = (MimeBodyPart) data;
        } else {
            byte[] bytes;
            if (data instanceof byte[]) {
                bytes = (byte[]) data;
            } else if (data instanceof InputStream) {
                bytes = SMIMEUtil.readAll((InputStream) data);
            } else {
                bytes = String.valueOf(data).getBytes("UTF-8");
            }
            part = SMIMEUtil.createBodyPart(bytes, (ctype == null) ? "application/octet-stream" : ctype, "binary", null);
        }
        MimeBodyPart enc = SMIMEUtil.encrypt(part, cert, alg);
        HashMap result = new HashMap();
        result.put("encrypt-content", SMIMEUtil.readAll(enc.getInputStream()));
        result.put("encrypt-content-type", enc.getContentType());
        return result;
    }
}

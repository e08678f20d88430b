package com.tibco.ax.fw.crypto;

import com.tibco.ax.fw.util.Base64;

import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class MacGen {
    
    private static SecretKey secretKey = null;
    
    private static MacGen instance = null;
    
    /** Salt relevant fields */
    private Random mSlter = new SecureRandom();
    private final static int SLTLEN = 5; // Salt length in bytes
    
    private MacGen() {}
    
    public static synchronized MacGen getInstance() throws Exception {
        if (instance != null) 
            return instance;
        instance = new MacGen();
        instance.init();
        return instance;
    }
    
    private void init() throws Exception {
        secretKey = new SecretKeySpec(keyBytes, "DES");
    }
    
    /**
     * Generates a Mac base64 encoded of the <code>values</code>
     * The Mac key and algorithm are fixed; the string encoding("UTF-8") of 
     * each element in the <code>values</code> will be used, and the custom
     * separator value will be (byte)0xAA if items in the <code>values</code>
     * do not end with byte 0xaa, othewise (byte)0x56 will be used.
     * The first 5 bytes of the base64 decoded <code>salted</code> are used as
     * salt; if <code>salted</code> is null, a 5 bytes long salt is generated.
     * 
     * @param values
     * @param salted
     * @return the base64 encoded salt followed by the Mac, or null if
     *         <code>values</code> is null or empty
     * @throws Exception 
     */
    public String getMac(Object[] values, String salted) throws Exception {
        return getMac(values, salted, null, null, null, true);
    }
    
    /**
     * Generates a Mac base64 encoded of the <code>values</code>
     * The Mac key and algorithm are fixed; the string encoding("UTF-8") of 
     * each element in the <code>values</code> will be used, and the custom
     * separator value will be (byte)0xAA if items in the <code>values</code>
     * do not end with byte 0xaa, othewise (byte)0x56 will be used.
     * No salt is used; the 5 leading salt bytes of the result are zero.
     * 
     * @param values
     * @return the base64 encoded salt followed by the Mac, or null if
     *         <code>values</code> is null or empty
     * @throws Exception 
     */
    public String getMac(Object[] values) throws Exception {
        return getMac(values, null, null, null);
    }
    
    /**
     * Generates a Mac base64 encoded of the <code>values</code>
     * The Mac key is fixed; string encoding <code>enc</code> of each element 
     * in the <code>values</code> will be used, the custom separator value 
     * <code>customsep</code> will be inserted between memebers, if NULL, 
     * (byte)0xAA will be used if items in the <code>values</code>
     * do not end with byte 0xaa, othewise (byte)0x56 will be used.
     * No salt is used; the 5 leading salt bytes of the result are zero.
     * 
     * @param values
     * @param macalg
     * @param enc
     * @param customsep
     * @return the base64 encoded salt followed by the Mac, or null if
     *         <code>values</code> is null or empty
     * @throws Exception 
     */
    public String getMac(Object[] values, 
                         String macalg,
                         String enc,
                         Byte customsep) throws Exception {
        return getMac(values, null, macalg, enc, customsep, false);
    }
    
    /**
     * Generates a Mac base64 encoded of the <code>values</code>
     * The Mac key is fixed; string encoding <code>enc</code> of each element 
     * in the <code>values</code> will be used, the custom separator value 
     * <code>customsep</code> will be inserted between memebers, if NULL, 
     * (byte)0xAA will be used if items in the <code>values</code>
     * do not end with byte 0xaa, othewise (byte)0x56 will be used.
     * If <code>useSalt</code> is true, the first 5 bytes of the base64 decoded
     * <code>salted</code> are used as salt, or a 5 bytes long salt is generated
     * if <code>salted</code> is null; otherwise the salt bytes are zero.
     * 
     * @param values
     * @param salted
     * @param macalg
     * @param enc
     * @param customsep
     * @param useSalt
     * @return the base64 encoded salt followed by the Mac, or null if
     *         <code>values</code> is null or empty
     * @throws Exception 
     */
    public String getMac(Object[] values, 
                         String salted,
                         String macalg,
                         String enc,
                         Byte customsep,
                         boolean useSalt) throws Exception {
        if (values == null || values.length == 0) 
            return null;
        
        if (macalg == null)
            macalg = "HmacSHA1";
        
        Mac mac = Mac.getInstance(macalg);
        mac.init(secretKey);
        
        // Salt part
        byte[] salt = new byte[SLTLEN];
        if (useSalt) {
            if (salted != null) {
                byte[] tmp = null;
                try {
                    tmp = Base64.decode(salted);
                    System.arraycopy(tmp, 0, salt, 0, SLTLEN);
                } 
                catch (Exception ex) {
                    throw new Exception("Invalid salt.");
                }
            }
            else
                mSlter.nextBytes(salt);
            mac.update(salt);
        }
        
        // Other part
        for (short i = 0; i < values.length; i++) {
            if (values[i] == null) {
                continue;
            }
            byte[] vb = null;
            if (values[i] instanceof byte[]) {
                vb = (byte[])values[i];
            }
            else if (values[i] instanceof IMacEnabled) {
                vb = ((IMacEnabled)values[i]).getEncoded();
            }
            else {
                if (enc == null) 
                    enc = "UTF-8";
                vb = values[i].toString().getBytes(enc);
            }
            byte sep = 0x56;
            if (customsep == null) {
                if (vb.length != 0 && vb[vb.length-1] != (byte)0xAA)
                    sep = (byte)0xAA;
            }
            else
                sep = customsep.byteValue();
            mac.update(vb);
            mac.update(sep);
        }
        
        byte[] maccode = mac.doFinal();
        byte[] total = new byte[salt.length+maccode.length];
        System.arraycopy(salt, 0, total, 0, SLTLEN);
        System.arraycopy(maccode, 0, total, SLTLEN, maccode.length);
        
        String mcs = Base64.encode(total);
        mac.reset();
        
        return mcs;
    }
    
    // DES key bytes (placeholder)
    private static final byte[] keyBytes = {0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00
    };
}

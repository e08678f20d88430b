package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class represents an entry in the DupDetect table 
 * It is then used to lookup this table to detect if a
 * message is unique or not.
 */
public class DupDetectionTransactionEntry extends TransactionEntry
{
    /**
     * This is a Hashtable, so putting a null value throws NullPointerException. That applies to
     * the protocol, installation and aux setters too. Only the values are digested, in the table's
     * enumeration order, without field names or separators.
     */
    protected Hashtable<String, Object> fingerPrintFields = new Hashtable<String, Object>();
    
    protected static final String TP  = "TP";
    protected static final String TRANSACTION_ID = "TRANSACTION_ID";
    protected static final String OPERATION_ID = "OPERATION_ID";
    private static final String STRING_ENCODING_UTF8 = "UTF-8";
    protected static final String MSG = "MSG";
    
    /**
     * Constructor, constructs DupDetectionTransactionEntry
     * @throws B2BException
     */
    protected DupDetectionTransactionEntry()
    throws B2BException
    {
        super("dupDetect");
    }

    /**
     * This method will set the name of the protocol for this operation
     * @param protocolName
     * @return void
     */    
    public void setProtocolName(String protocolName)
    {
        // The protocol name goes into both the fingerprint and the stored column. The TP, ID,
        // host-initiates and message setters feed only the fingerprint.
        fingerPrintFields.put(PROTOCOL_NAME, protocolName);
        setTransactionEntryField(PROTOCOL_NAME,protocolName);
    }
    
    /**
     * This method will retrieve the protocol name set for this operation
     * @return String
     */
    protected String getProtocolName()
    {
        return ((String) getFieldValue(PROTOCOL_NAME));
    }
  
    /**
     * This method will set the protocol version for this operation
     * @param protocolVersion
     * @return void
     */    
    public void setProtocolVersion(String protocolVersion)
    {
        fingerPrintFields.put(PROTOCOL_VERSION, protocolVersion);
        setTransactionEntryField(PROTOCOL_VERSION,protocolVersion);
    }
    
    /**
     * This method will retrieve the protocol version set for this operation
     * @return String
     */
    protected String getProtocolVersion()
    {
        return ((String) getFieldValue(PROTOCOL_VERSION));
    }
    
    /**
     * This method will set the installation name for this operation
     * @param installationName
     * @return void
     */    
    public void setInstallationName(String installationName)
    {
        fingerPrintFields.put(INSTALLATION_NAME, installationName);
        setTransactionEntryField(INSTALLATION_NAME,installationName);
    }
    /**
     * This method will retrieve the installation name set for this operation
     * @return String
     */
    protected String getInstallationName()
    {
        return ((String) getFieldValue(INSTALLATION_NAME));
    }
    /**
     * This method will set the TP name for this operation
     * @param tpName
     * @return void
     */   
    public void setTP(String tpName)
    throws B2BException
    {
        setFingerprintValue(TP, tpName);
    }

    /**
     * This method will set the transaction id for this operation
     * @param transactionID
     * @return void
     */
    public void setTransactionID(String transactionID)
    throws B2BException
    {
        setFingerprintValue(TRANSACTION_ID, transactionID);
    }
    
    /**
     * This method will set the name of the operation id for this operation
     * @param operationID
     * @return void
     */ 
    public void setOperationID(String operationID)
    throws B2BException
    {
        setFingerprintValue(OPERATION_ID, operationID);
    }
    
    /**
     * This method will set the 'host initiates' status setting for this operation
     * @param hostInitiates
     * @return void
     */
    public void setHostInitates(boolean hostInitiates)
    throws B2BException
    {
        // The flag is turned into "true" or "false" because only String, byte[], InputStream and
        // File values are accepted.
        setFingerprintValue(HOST_INITIATES, String.valueOf(hostInitiates));
    }
    
    /**
     * This method will set message for this operation be it String, byte[],
     * InputStream or a File
     * @param msg
     * @return void
     */
    public void setMsg(Object msg)
    throws B2BException
    {
        setFingerprintValue(MSG, msg);
    }
    
   /**
    * This method will set the aux1 property for this operation
    * @param aux1
    * @return void
    */ 
    @Override
    public void setAux1(String aux1)
    {
        // Unlike the superclass, this override feeds only the fingerprint. Use setAux1Value to set
        // the stored column.
        fingerPrintFields.put(AUX1, aux1);
    }
    
    /**
     * This method will set the aux2 property for this operation
     * @param aux2
     * @return void
     */ 
    @Override
    public void setAux2(String aux2)
    {
        fingerPrintFields.put(AUX2, aux2);
    }
    
    /**
     * This method will set the aux3 property for this operation
     * @param aux3
     * @return void
     */ 
    @Override
    public void setAux3(String aux3)
    {
        fingerPrintFields.put(AUX3, aux3);
    }
    
    /**
     * This method will set the aux4 property for this operation
     * @param aux4
     * @return void
     */ 
    @Override
    public void setAux4(String aux4)
    {
        fingerPrintFields.put(AUX4, aux4);
    }
    
    /**
     * This method will set the aux5 property for this operation
     * @param aux5
     * @return void
     */ 
    @Override
    public void setAux5(String aux5)
    {
        fingerPrintFields.put(AUX5, aux5);
    }

    /**
     * This method will set the aux1 property in the audit table
     * @param aux1
     * @return void
     */ 
    public void setAux1Value(String aux1)
    {
        // This sets the stored column and leaves the fingerprint unchanged.
        super.setAux1(aux1);
    }
    
    /**
     * This method will set the aux2 property in the audit table
     * @param aux2
     * @return void
     */ 
    public void setAux2Value(String aux2)
    {
        super.setAux2(aux2);
    }
    
    /**
     * This method will set the aux3 property in the audit table
     * @param aux3
     * @return void
     */ 
    public void setAux3Value(String aux3)
    {
        super.setAux3(aux3);
    }
    
    /**
     * This method will set the aux4 property in the audit table
     * @param aux4
     * @return void
     */ 
    public void setAux4Value(String aux4)
    {
        super.setAux4(aux4);
    }
    
    /**
     * This method will set the aux5 property in the audit table
     * @param aux5
     * @return void
     */ 
    public void setAux5Value(String aux5) 
    {
        super.setAux5(aux5);
    }
    
    
    /**
     * This method will set a value that is part of the fingerprint
     * @param fieldName
     * @param fieldValue
     * @return void
     */ 
    protected void setFingerprintValue(String fieldName, Object fieldValue)
    throws B2BException
    {
        if (!(fieldValue instanceof String)  &&
            !(fieldValue instanceof byte[])  &&
            !(fieldValue instanceof InputStream) &&
            !(fieldValue instanceof File))
        {
            throw new B2BException("Dup detection: Value of type " + 
                                   (fieldValue == null ? "null" : fieldValue.getClass().getName()) + " not allowed.");
        }
                
        // Setting the same field again replaces the earlier value.
        fingerPrintFields.put(fieldName, fieldValue);
    }
    
    public String getFingerPrint()
    {
        return MiscUtil.nullToBlank(getFieldValue(FINGERPRINT));
    }   
    
    /**
     * Call this after changing fields, since the stored fingerprint is not updated by the setters.
     */
    public void resetFingerPrint()
    throws B2BException
    {
        setFingerPrint();
    }

    protected void setFingerPrint()
    throws B2BException
    {
        try
        {
            // Every Java platform must provide MD5, so the catch below is not expected to run.
            MessageDigest md = MessageDigest.getInstance("MD5");
            
            Enumeration  fingerPrintKeysIterator = fingerPrintFields.keys();     
            while(fingerPrintKeysIterator.hasMoreElements())
            {
                Object fingerPrintKey = fingerPrintKeysIterator.nextElement();
                Object fingerPrintValue = fingerPrintFields.get(fingerPrintKey);
                
                byte[] fingerPrintValueByteArray = null;
                
                if(fingerPrintValue instanceof String)
                {
                    try
                    {
                        fingerPrintValueByteArray = 
                            (((String)fingerPrintValue).getBytes(STRING_ENCODING_UTF8));
                    }
                    catch (UnsupportedEncodingException usee)
                    {
                        // UTF-8 is a standard charset on every Java platform, so this
                        // platform-default fallback is not expected to run.
                        fingerPrintValueByteArray = ((String)fingerPrintValue).getBytes();
                    }
                }
                else if(fingerPrintValue instanceof byte[])
                {
                    fingerPrintValueByteArray = (byte[])fingerPrintValue;
                }
                else if(fingerPrintValue instanceof InputStream)
                {
                    // The stream is read to its end and neither closed nor reset. Its bytes are
                    // kept in its place, so a later computation, such as resetFingerPrint after
                    // dupDetect, hashes the same bytes.
                    InputStream fis = (InputStream)fingerPrintValue;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int byteValue = 0;
                    try
                    {
                        // The whole content is buffered in memory, one byte per read call.
                        while ((byteValue = fis.read()) != -1)
                        {
                            baos.write(byteValue);
                        }
                        fingerPrintValueByteArray = baos.toByteArray();
                        baos.close();
                        fingerPrintFields.put((String)fingerPrintKey, fingerPrintValueByteArray);
                    }
                    catch (IOException e)
                    {
                        throw new B2BException("AuditLog: Error calculating " +
                                               "fingerprint for DupDetection. " +
                                               "Cannot read from InputStream", e);
                    }
                }
                else if (fingerPrintValue instanceof File)
                {
                    FileInputStream fis = null;
                    try
                    {
                        // The file is reopened on every computation, so recomputing reads the full
                        // content again.
                        fis = new FileInputStream((File)fingerPrintValue);
                    }
                    catch (FileNotFoundException e)
                    {
                        throw new B2BException("AuditLog: Error calculating " +
                                               "fingerprint for DupDetection. " +
                                               "File not found.", e);
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int byteValue = 0;
                    try
                    {
                        while ((byteValue = fis.read()) != -1)
                        {
                            baos.write(byteValue);
                        }
                        fingerPrintValueByteArray = baos.toByteArray();
                        baos.close();
                    }
                    catch (IOException e)
                    {
                        throw new B2BException("AuditLog: Error calculating " +
                                               "fingerprint for DupDetection. " +
                                               "Cannot read from InputStream", e);
                    }
                    finally
                    {
                        try
                        {
                            if (fis != null)
                            {
                                fis.close();
                            }
                        }
                        catch (IOException e){}
                    }
                }
                else
                { /* Should not be possible as we've checked this already */
                    throw new B2BException("AuditLog: Error calculating " +
                                           "fingerprint for DupDetection. " +
                                           "Key (" + fingerPrintKey + ") of type " + 
                                           fingerPrintValue.getClass().getName() + 
                                           " not allowed");
                }
                md.update(fingerPrintValueByteArray);
            }
            
            // MD5 yields 16 bytes, which is 24 characters in standard padded Base64.
            String fingerPrint = Base64.encode(md.digest());
            // removeDupDetectEntry matches rows on this stored value.
            setTransactionEntryField(FINGERPRINT, fingerPrint);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new B2BException("AuditLog: Error calculating " +
                                   "fingerprint for DupDetection. ", nsae);     
        }
    }

    /**
     * These are column names and must match the DB table. FINGERPRINT maps to "FINGER_PRINT".
     */
    protected static String PROTOCOL_NAME  = "PROTOCOL_NAME";
    protected static String INSTALLATION_NAME = "INSTALLATION_NAME";
    protected static String PROTOCOL_VERSION = "PROTOCOL_VERSION";
    protected static String FINGERPRINT = "FINGER_PRINT";
    protected static String HOST_INITIATES = "HOST_INITIATES";
    protected static String BINVAL = "BINVAL";
}

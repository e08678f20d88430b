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
 * Special type of {@link TransactionEntry} class used by the
 * Duplication Detection module in AX.   
 * 
 */
public class DupDetectionTransactionEntry extends TransactionEntry
{
	/**
	 * Hashtable storing the fingerprint values
	 */
	protected Hashtable fingerPrintFields;
	
	
	
	/**
	 * Default constructor.
	 */
	protected DupDetectionTransactionEntry() throws B2BException
	{
		// Only values placed in fingerPrintFields feed the MD5 hash; storing a key again replaces
		// its earlier value, so each field counts once.
		super("dupDetect");
		fingerPrintFields = new Hashtable();
	}

	
	/**
	 * Sets the Protocol Name
	 * 
	 * @param protocolName value to be set to the field 'Protocol Name'
	 */
	public void setProtocolName(String protocolName)
	{
		// The protocol name goes both into the hash input and into the persisted entry. Hashtable
		// rejects null, so a null name throws NullPointerException before the persisted field is
		// set.
		fingerPrintFields.put(PROTOCOL_NAME, protocolName);
		setTransactionEntryField(PROTOCOL_NAME, protocolName);
	}
	
	/**
	 * Gets the Protocol Name for the current record
	 */
	protected String getProtocolName()
	{
		return (String) getFieldValue(PROTOCOL_NAME);
	}
	

	
	/**
	 * Sets the Protocol Version
	 * @param protocolVersion value to be set to the field 'Protocol Version'
	 */
	public void setProtocolVersion(String protocolVersion)
	{
		fingerPrintFields.put(PROTOCOL_VERSION, protocolVersion);
		setTransactionEntryField(PROTOCOL_VERSION, protocolVersion);
	}
	
	/**
	 * Gets the Protocol Version for the current record
	 */
	protected String getProtocolVersion()
	{
		return (String) getFieldValue(PROTOCOL_VERSION);
	}
	

	
	/**
	 * Stores the Installation name for the current record
	 * @param installationName value to be set to the field 'Installation Name'
	 */
	public void setInstallationName(String installationName)
	{
		fingerPrintFields.put(INSTALLATION_NAME, installationName);
		setTransactionEntryField(INSTALLATION_NAME, installationName);
	}
	
	/**
	 * Gets the Installation Name for the current record.
	 */
	protected String getInstallationName()
	{
		return (String) getFieldValue(INSTALLATION_NAME);
	}
	

	
	/**
	 * Sets the TP fingerprint value
	 * @param tpName value to be set to the field 'TP'
	 * @throws B2BException if the value is of a type that is not allowed.
	 */
	public void setTP(String tpName) throws B2BException
	{
		setFingerprintValue(TP, tpName);
	}
	

	
	/**
	 * Sets the TransactionID fingerprint value
	 * @param transactionID value to be set to the field 'TRANSACTION_ID'
	 * @throws B2BException if the value is of a type that is not allowed.
	 */
	public void setTransactionID(String transactionID) throws B2BException
	{
		setFingerprintValue(TRANSACTION_ID, transactionID);
	}
	

	
	/**
	 * Sets the OperationID fingerprint value for the current record.
	 * 
	 * @param operationID value to be set to the field 'Operation ID'
	 * @throws B2BException if the value is of a type that is not allowed.
	 */
	public void setOperationID(String operationID) throws B2BException
	{
		setFingerprintValue(OPERATION_ID, operationID);
	}
	

	
	/**
	 * Sets the Host Initiates field
	 * @param hostInitiates boolean value for the field 'Host Initiates' 
	 * @throws B2BException if the value is of a type that is not allowed.
	 */
	public void setHostInitates(boolean hostInitiates) throws B2BException
	{
		// The flag is hashed as the string "true" or "false" in UTF-8.
		setFingerprintValue(HOST_INITIATES, String.valueOf(hostInitiates));
	}
	

	
	/**
	 * Sets the MSG field for the current record
	 * 
	 * @param msg value for the MSG field. 
	 * <br>The given object can be an instance of String, byte[], InputStream or File
	 * @throws B2BException if the value is of a type that is not allowed.
	 */
	public void setMsg(Object msg) throws B2BException
	{
		setFingerprintValue(MSG, msg);
	}
	


	/**
	 * Sets a transient Aux1 value which will be used for duplication detection purposes only.
	 * 
	 * @param value
	 */
	@Override
	public void setAux1(String value)
	{
		// This override only adds the value to the hash input and never calls the inherited
		// setter, so nothing is persisted; setAux1Value persists without hashing.
		fingerPrintFields.put(AUX1, value);
	}

	/**
	 * Sets a transient Aux2 value which will be used for duplication detection purposes only.
	 * 
	 * @param value
	 */
	@Override
	public void setAux2(String value)
	{
		fingerPrintFields.put(AUX2, value);
	}

	/**
	 * Sets a transient Aux3 value which will be used for duplication detection purposes only.
	 * 
	 * @param value
	 */
	@Override
	public void setAux3(String value)
	{
		fingerPrintFields.put(AUX3, value);
	}

	/**
	 * Sets a transient Aux4 value which will be used for duplication detection purposes only.
	 * 
	 * @param value
	 */
	@Override
	public void setAux4(String value)
	{
		fingerPrintFields.put(AUX4, value);
	}

	/**
	 * Sets a transient Aux5 value which will be used for duplication detection purposes only.
	 * 
	 * @param value
	 */
	@Override
	public void setAux5(String value)
	{
		fingerPrintFields.put(AUX5, value);
	}

	/**
	 * Same as {@link #setAux1(String)} but having the semantic 
	 * of storing persistently the provided values as aux1 values in the DB.
	 * 
	 * @param value
	 */
	public void setAux1Value(String value)
	{
		// Calling super bypasses the override above, so the value is persisted but left out of the
		// fingerprint.
		super.setAux1(value);
	}

	/**
	 * Same as {@link #setAux2(String)} but having the semantic 
	 * of storing persistently the provided values as aux2 values in the DB.
	 * 
	 * @param value
	 */
	public void setAux2Value(String value)
	{
		super.setAux2(value);
	}

	/**
	 * Same as {@link #setAux3(String)} but having the semantic 
	 * of storing persistently the provided values as aux3 values in the DB.
	 * 
	 * @param value
	 */
	public void setAux3Value(String value)
	{
		super.setAux3(value);
	}

	/**
	 * Same as {@link #setAux4(String)} but having the semantic 
	 * of storing persistently the provided values as aux4 values in the DB.
	 * 
	 * @param value
	 */
	public void setAux4Value(String value)
	{
		super.setAux4(value);
	}

	/**
	 * Same as {@link #setAux5(String)} but having the semantic 
	 * of storing persistently the provided values as aux5 values in the DB.
	 * 
	 * @param value
	 */
	public void setAux5Value(String value)
	{
		super.setAux5(value);
	}

	
	
	/**
	 * Sets the value of the field passed as parameter.
	 * <br>
	 * The values can be of type from 
	 * <ul>
	 * 	<li> byte[]</li>
	 *  <li> InputStream</li>
	 *  <li> String</li>
	 *  <li> File</li>
	 * </ul> 
	 * 
	 * @param fieldName String representing the fieldName
	 * @param fieldValue Object representing the fieldValue
	 * @throws B2BException if the value is of a type that is not allowed.
	 */
	protected void setFingerprintValue(String fieldName, Object fieldValue) throws B2BException
	{
		// Only these four types are accepted because setFingerPrint can turn only these into
		// bytes.
		if (!
					(fieldValue instanceof String ||
							fieldValue instanceof byte[] || 
							fieldValue instanceof InputStream ||
							fieldValue instanceof File)
			)
		{
			throw new B2BException("Dup detection: Value of type " 
					+ (fieldValue == null ? "null" : fieldValue.getClass().getName())	+ " not allowed.");
		}
		fingerPrintFields.put(fieldName, fieldValue);
	}
	
	
	/**
	 * Returns the currently calculated / set fingerprint value.
	 * 
	 * @return String
	 */
	public String getFingerPrint()
	{
		// Returns an empty string until setFingerPrint or resetFingerPrint has stored a value.
		return MiscUtil.nullToBlank(getFieldValue(FINGERPRINT));
	}
	
	
	
	/**
	 * Resets / regenerates the FingerPrint field based on the new field values you've provided.
	 */
	public void resetFingerPrint() throws B2BException
	{
		// The hash is rebuilt over every current field. An InputStream hashed earlier is hashed
		// again from the bytes kept when it was first read.
		setFingerPrint();
	}
	
	
	/**
	 * Calculates the MD5 hash (base 64) of the data set in the 
	 * entry up until this point in time.
	 */
	protected void setFingerPrint() throws B2BException
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			
			// Hashtable enumeration follows hash-bucket layout, not insertion order. MD5 depends
			// on order, so matching fingerprints need the same keys in a table of the same
			// capacity.
			Enumeration fingerPrintKeysIterator = fingerPrintFields.keys();
			while(fingerPrintKeysIterator.hasMoreElements())
			{
				// Only values are hashed, with no key or separator. TP="A" with
				// TRANSACTION_ID="BC" gives the same bytes as TP="AB" with TRANSACTION_ID="C",
				// unless enumeration splits them apart.
				Object fingerPrintKey = fingerPrintKeysIterator.nextElement();
				Object fingerPrintValue = fingerPrintFields.get(fingerPrintKey);
				byte[] fingerPrintValueByteArray = null;
				
				
				if (fingerPrintValue instanceof String)
				{
					try
					{
						// Every Java platform must support UTF-8, so the platform-default fallback
						// below is not expected to run.
						fingerPrintValueByteArray = ((String) fingerPrintValue).getBytes(STRING_ENCODING_UTF8);
					}
					catch(UnsupportedEncodingException usee)
					{
						fingerPrintValueByteArray = ((String) fingerPrintValue).getBytes();
					}
				}
				else if (fingerPrintValue instanceof byte[])
				{
					fingerPrintValueByteArray = (byte[]) fingerPrintValue;
				}
				else if (fingerPrintValue instanceof InputStream)
				{
					// The stream is read to its end but not closed or reset; the caller still owns
					// it.
					InputStream fis = (InputStream) fingerPrintValue;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int byteValue = 0;

					try
					{
						while((byteValue = fis.read()) != -1)
						{
							baos.write(byteValue);
						}
						fingerPrintValueByteArray = baos.toByteArray();
						baos.close();
						fingerPrintFields.put(fingerPrintKey, fingerPrintValueByteArray);
					}
					catch(IOException e)
					{
						throw new B2BException("AuditLog: Error calculating fingerprint for DupDetection. Cannot read from InputStream", e);
					} // end catch
				}
				else if (fingerPrintValue instanceof File)
				{
					// A File is opened here and closed in the finally block, so each fingerprint
					// calculation reads the file's current contents again.
					FileInputStream fis = null;
					try
					{
						fis = new FileInputStream((File) fingerPrintValue);
					}
					catch(FileNotFoundException e)
					{
						throw new B2BException("AuditLog: Error calculating fingerprint for DupDetection. File not found.", e);
					}
										
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int byteValue = 0;
					
					try
					{
						while((byteValue = fis.read()) != -1)
						{
							baos.write(byteValue);
						}
						fingerPrintValueByteArray = baos.toByteArray();
						baos.close();
					}
					catch(IOException e)
					{
						throw new B2BException("AuditLog: Error calculating fingerprint for DupDetection. Cannot read from InputStream", e);
					} // end catch
					finally
					{
						try
						{
							if (fis != null)
								fis.close();
						}
						catch(IOException e)	{}
					}
				}
				else
				{
					// Values added through setFingerprintValue or the String setters never reach
					// this branch.
					throw new B2BException("AuditLog: Error calculating fingerprint for DupDetection. Key ("+fingerPrintKey+") of type " 
							+ fingerPrintValue.getClass().getName()	+ " not allowed");
				}
				
				md.update(fingerPrintValueByteArray);
			}
			
			// -- calculate hash
			String fingerPrint = Base64.encode(md.digest());
			
			// The fingerprint is stored as a persisted entry field, which is where getFingerPrint
			// reads it.
			setTransactionEntryField(FINGERPRINT, fingerPrint);
		}
		catch(NoSuchAlgorithmException nsae)
		{
			throw new B2BException("AuditLog: Error calculating fingerprint for DupDetection. ", nsae);
		}		
	}

		
	/**
	 * Keys used both in the hash input and, for protocol and installation fields, as persisted
	 * field names.
	 */
	protected static final String TP = "TP";
	protected static final String TRANSACTION_ID = "TRANSACTION_ID";
	protected static final String OPERATION_ID = "OPERATION_ID";
	protected static String PROTOCOL_NAME = "PROTOCOL_NAME";
	protected static String INSTALLATION_NAME = "INSTALLATION_NAME";
	protected static String PROTOCOL_VERSION = "PROTOCOL_VERSION";
	protected static String FINGERPRINT = "FINGER_PRINT";
	protected static String HOST_INITIATES = "HOST_INITIATES";
	protected static final String MSG = "MSG";
	protected static String BINVAL = "BINVAL";

	/**
	 * Fixed charset, so a String hashes to the same bytes whatever the platform default is.
	 */
	private static final String STRING_ENCODING_UTF8 = "UTF-8";
}

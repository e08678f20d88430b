package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds one row of a transaction entry table: column values keyed by upper-case name, a payload in
 * one of several forms, and per-table aux bin values.
 */
public class TransactionEntry  implements Serializable, Cloneable
{
    public static String BININDEX   = "BININDEX";
    protected static String TIMESTAMP = "TS";
    protected static String AUX1 = "AUX1";
    protected static String AUX2 = "AUX2";
    protected static String AUX3 = "AUX3";
    protected static String AUX4 = "AUX4";
    protected static String AUX5 = "AUX5";
    protected static String RESEND  = "RESEND";
    protected static String PAYLOAD_SIZE = "PAYLOAD_SIZE";
    protected static String BINVALUE = "BINVAL";
    protected static String BIN_COMPRESS = "COMPRESSED";

    private Hashtable mTransactionEntryFields = new Hashtable();
    private Object message = null;
    /**
     * Transient, so a deserialized entry has no bin stream until getMessage or getBCBinMessage
     * reloads it through dbAccess.
     */
    private transient IBinInputStream binMessage;
    private Hashtable mAuxBinTableEntries;
    private boolean bHasAuxBinTables;
    private boolean bHasBinTable;
    protected boolean bHasBinMsgSize;
    private String logName;
    private boolean preserveTerminatingSummaryStaus;
    private String[] terminatingStatusList;
    
    
    protected DbAccess dbAccess;
    protected TransactionContext mTransactionContext;

    protected transient TempFileInfo tmpBinMessageFileInfo;
    
    /**
     * Construct a transaction entry instance with no transaction context.
     */
    protected TransactionEntry(String dbAcccessName)
    {
        logName = dbAcccessName;
        // When the factory is not initialised, both flags stay false and mAuxBinTableEntries is
        // never created.
        if(DbAccessFactory.isDBFactoryInit())
        {
            DbAccessFactory.DBTableInfo tableInfo  = DbAccessFactory.getDBTableInfo(dbAcccessName);
            if(tableInfo == null)
                throw new BCRuntimeException("Cannot create transaction entry. " +
                                "DB Table info for "+dbAcccessName+" not found.");
            
            bHasAuxBinTables = tableInfo.hasAuxTables();
            bHasBinTable = tableInfo.hasBinTable();
        }
        
        bHasBinMsgSize = false;
        if(bHasAuxBinTables)
            mAuxBinTableEntries  = new Hashtable();
    }

    
    
    
    public boolean isPreserveTerminatingSummaryStaus() {
		return preserveTerminatingSummaryStaus;
	}




	public void setPreserveTerminatingSummaryStaus(
			boolean preserveTerminatingSummaryStaus) {
		this.preserveTerminatingSummaryStaus = preserveTerminatingSummaryStaus;
	}

	public String[] getTerminatingStatusList() {
		return terminatingStatusList;
	}

	public void setTerminatingStatusList(String[] terminatingStatusList) {
		this.terminatingStatusList = terminatingStatusList;
	}

	/**
     * Set the <code>AUX1</code> field value for the transaction entry.
     *
     * @param value the field value.
     */
    public void setAux1(String value)
    {
        setTransactionEntryField(AUX1, value);
    }

    /**
     * Set the <code>AUX2</code> field value for the transaction entry.
     *
     * @param value the field value.
     */
    public void setAux2(String value)
    {
        setTransactionEntryField(AUX2, value);
    }

    /**
     * Set the <code>AUX3</code> field value for the transaction entry.
     *
     * @param value the field value.
     */
    public void setAux3(String value)
    {
        setTransactionEntryField(AUX3, value);
    }

    /**
     * Set the <code>AUX4</code> field value for the transaction entry.
     *
     * @param value the field value.
     */
    public void setAux4(String value)
    {
        setTransactionEntryField(AUX4, value);
    }

    /**
     * Set the <code>AUX5</code> field value for the transaction entry.
     *
     * @param value the field value.
     */
    public void setAux5(String value)
    {
        setTransactionEntryField(AUX5, value);
    }

    /**
     * Set the value for any column name in the transaction entry table.
     * If the value is null, no action is taken.
     * If the value is non-null, set the field value for the column
     * specified by <code>fieldName</code>. If the previous field value existed,
     * it is overwritten by the new value.
     *
     * @param fieldName the name of the field.
     * @param value the field value.
     * @see #getFieldValue
     */
    public void setTransactionEntryField(String fieldName, Object value)
    {
        if(value != null){
          // A null value is ignored rather than stored, so an existing value cannot be cleared
          // here; use removeField. Keys are upper-cased, so lookups ignore case.
          mTransactionEntryFields.put(fieldName.toUpperCase(), value);
        }
    }

    /**
     * Set the value for the <code>BININDEX</code> column.
     *
     * @param binindex the BININDEX column value.
     */
    public void setBinIndex(Long binindex)
    {
        // setFieldValue passes the value to Hashtable.put, so a null binindex throws
        // NullPointerException.
        setFieldValue(BININDEX, binindex);
    }

    /**
     * Set the payload message.
     *
     * @param message the payload message.
     */
    public void setMessage(Object message)
    {
        // A null message fails every instanceof test and is rejected; use removeMessage to clear
        // it.
        if (message instanceof byte[]
            || message instanceof InputStream
            || message instanceof File
            || message instanceof String
            || message instanceof Serializable)
        {
            this.message = message;
        } else {
            throw new BCRuntimeException("Invalid message format. " +
                "Allowed formats are byte[ ] | InputStream | File ||" +
                " String | Serializable");
        }
    }

    /**
     * Associate the payload input stream.
     *
     * @param stream the payload input stream implementation.
     */
    public void setBCBinMessage(IBinInputStream stream)
    {
        binMessage = stream;
    }

    public boolean hasMessage()
    {
        return (message != null);
    }

    public Object getMessage() throws B2BException
    {
      
        // An explicit message always takes precedence over the bin stream.
        if (message != null)
        {
            // There are two possibilities:
            // message is the input stream
            // or message is the payload itself.
            return message;
        }
        else if (binMessage != null)
        {
            // A closed stream is refreshed by dbAccess.getBinMessage, and the field is read again
            // after the call, so whatever that call leaves in binMessage is what gets returned.
            if (binMessage.isClosed())
                dbAccess.getBinMessage(logName, this);
            
            return binMessage;
        }
        else if (dbAccess != null)  // get the input stream
        {
            // With no message, no stream and no dbAccess, the result is null.
            dbAccess.getBinMessage(logName, this);
            return binMessage;
        }

        return null;

    }
    


    /**
     * Unlike getMessage, this ignores the message field and only returns the bin stream.
     */
    public Object getBCBinMessage() throws B2BException
    {
        if (binMessage != null)
        {
            if (binMessage.isClosed())
                dbAccess.getBinMessage(logName, this);
            return binMessage;
        }
        else if (dbAccess != null)  // get the input stream
        {
            dbAccess.getBinMessage(logName, this);
            return binMessage;
        }

        return null;
    }




    /**
     * Explicitly set the payload value to <code>null</code>. This API
     * needs to be called if a user wants to reuse this object.
     */
    public void removeMessage()
    {
        message = null;
    }

    /**
     * Set the value for a named AuxBinTable.
     *
     * @param auxBinTableName the name of the aux bin table.
     * @param binValue a non-null bin value.
     */
    public void setAuxBinTableEntry(String auxBinTableName, Object binValue)
        throws B2BException
    {
        if(!bHasAuxBinTables)
            throw new B2BException("Transaction Entry for "+logName+
                                        " does not support Auxillary BIN tables.");
        if(binValue==null)
            throw new B2BException("BINVALUE for Aux Bin table cannot be null");

        // Table info is looked up again by logName on every call.
        if(! DbAccessFactory.getDBTableInfo(logName).isAuxTableNameValid(auxBinTableName))
            throw new B2BException("Invalid Auxillary BIN Table name:"+auxBinTableName);

        mAuxBinTableEntries.put(auxBinTableName, binValue);
    }

    /**
     * Remove an aux table's bin entry from the hashtable. This is needed if
     * a user wishes to reuse this instance.
     *
     * @param auxBinTableName the name of the aux bin table.
     */
    public void removeAuxBinTableEntry(String auxBinTableName)
    {
        mAuxBinTableEntries.remove(auxBinTableName);
    }

    /**
     * Returns <code>true</code> if the table supports aux bin tables.
     */
    public boolean hasAuxBinEntries()
    {
        return bHasAuxBinTables;
    }

    /**
     * Returns the table names for the Aux Bin Table column in the Transaction Entry table.
     */
    public Enumeration getAuxBinTableNames()
    {
        return mAuxBinTableEntries.keys();
    }

    /**
     * Get the aux bin value.
     *
     * @param auxBinTableName the name of the aux bin table.
     */
    public Object getAuxBinValue(String auxBinTableName)
    {
        return mAuxBinTableEntries.get(auxBinTableName);
    }

    /**
     *  Get the value of the <code>BININDEX</code> column.
     */
    public Long getBinIndex()
    {
        // Any Number may be stored here; for example, an Integer 7 is returned as a Long 7. A
        // non-Number value throws ClassCastException.
        Number binIndex = (Number)getFieldValue(BININDEX);
        if(binIndex == null)
            return null;
        
        if(binIndex instanceof Long)
            return(Long)binIndex;
        else
            return new Long(binIndex.longValue());
    }

    /**
     * Check if a non-null field value exists for the field name.
     *
     * @param fieldName the name of the field.
     * @return true if a field value exists, false otherwise.
     */
    public boolean containsField(String fieldName)
    {
        return mTransactionEntryFields.containsKey(fieldName.toUpperCase());
    }

    /**
     * Returns the names of all the non-null fields set in the transaction
     * Entry object.
     */
    public Enumeration getFieldNames()
    {
        return mTransactionEntryFields.keys();
    }

    /**
     * Returns a field value for a column name in the transaction entry table.
     */
    public Object getFieldValue(String fieldName)
    {
        return mTransactionEntryFields.get(fieldName.toUpperCase());
    }

    /**
     * Sets a field value for a column name in the transaction entry table.
     */
    // for derived classes
    protected void setFieldValue(String fieldName, Object fieldValue)
    {
        // Ensure that the upper case version is used
        String fieldNameUpperCase = fieldName.toUpperCase();

        // Remove any old field of the same name
        mTransactionEntryFields.remove(fieldNameUpperCase);

        // add the new field value
        mTransactionEntryFields.put(fieldNameUpperCase, fieldValue);
    }


    protected void removeField(String fieldName)
    {
        mTransactionEntryFields.remove(fieldName.toUpperCase());
    }
    
    protected void setDbAccess(DbAccess reader)
    {
        dbAccess  = reader;
    }

    /*
     * Set the reference to this transaction's summary object
     */
    public void setTransactionSummary(TransactionContext txSum)
    {
        mTransactionContext = txSum;
    }

    /**
     *  Copies the message payload and the state of this entry into
     *  <code>toEntry</code> and returns it.
     */
    protected TransactionEntry copy(TransactionEntry toEntry)
    {
        // The payload is copied first. The field and aux tables are shallow clones, so their
        // values are shared. binMessage is shared, not copied.
        cloneMessageBin(toEntry);
        
        toEntry.mTransactionEntryFields = mTransactionEntryFields == null? null:
                                            (Hashtable) mTransactionEntryFields.clone();
        toEntry.binMessage = binMessage;
        toEntry.mAuxBinTableEntries = mAuxBinTableEntries == null? null:
                                          (Hashtable) mAuxBinTableEntries.clone();

        toEntry.bHasAuxBinTables = bHasAuxBinTables;
        toEntry.bHasBinTable = bHasBinTable;
        toEntry.bHasBinMsgSize = bHasBinMsgSize;
        toEntry.dbAccess = dbAccess;
        toEntry.mTransactionContext = mTransactionContext;
        
        toEntry.preserveTerminatingSummaryStaus=preserveTerminatingSummaryStaus;
        // The list is copied only when the flag is set, and then it must be non-null. Otherwise
        // toEntry keeps its own list.
        if (preserveTerminatingSummaryStaus){
        	toEntry.terminatingStatusList=new String[terminatingStatusList.length]; 
        	for (int i=0; i<terminatingStatusList.length; i++){
        		toEntry.terminatingStatusList[i]=new String(terminatingStatusList[i]);
        	}
        }

        return toEntry;
    }
    
    public void removeTmpBinMessageFile() {
        // Temp files are created only when a payload is cloned. Clearing the reference makes a
        // second call do nothing.
        if (tmpBinMessageFileInfo != null) {
            tmpBinMessageFileInfo.destroy();
            tmpBinMessageFileInfo = null;
        }
    }

    @Override
    protected synchronized Object clone()
    {
        // The constructor needs table info for logName when the factory is initialised. The result
        // is a plain TransactionEntry even if this is a subclass.
        TransactionEntry newEntry = new TransactionEntry(logName);
        return copy(newEntry);
    }
    
    protected void cloneMessageBin(TransactionEntry toEntry) {
        
        // This is reset first, so a failed copy leaves toEntry with no payload rather than an old
        // one.
        toEntry.message = null;
        
        try {

            if(message != null)
            {
                if(message instanceof byte[]){
                    int len = ((byte[])message).length;
                    // The test is strictly greater than the threshold: with the default, 50000
                    // bytes stay in memory and 50001 go to a temp file, which makes the clone's
                    // message an InputStream.
                    if (len > overflowToDiskThreshold) {
                        toEntry.tmpBinMessageFileInfo = 
                            sStreamToTempFile(new ByteArrayInputStream((byte[])message));
                        // set it up for fast access
                        toEntry.message = toEntry.tmpBinMessageFileInfo.stream;
                    }
                    else {
                        byte[] msg = new byte[len] ;
                          System.arraycopy( message, 0, msg, 0,  len);
                          toEntry.message = msg;
                    }
                    
                }
                else if(message instanceof InputStream)
                {
                    // available() is only what can be read without blocking, so a larger stream
                    // can still take the in-memory path.
                    int len = ((InputStream)message).available();
                    if (len > overflowToDiskThreshold) {
                        toEntry.tmpBinMessageFileInfo = 
                            sStreamToTempFile((InputStream)message);
                        // set it up for fast access
                        toEntry.message = toEntry.tmpBinMessageFileInfo.stream;
                    }
                    else {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream(len);
                        CompressionUtil.streamToStream((InputStream)message, bos);
                        // The clone holds a byte[] copy of the stream's content here.
                        toEntry.message =  bos.toByteArray();
                    }
                }
                else if(message instanceof File)
                {
                    // A File is always spooled, whatever its size.
                    FileInputStream fis = new FileInputStream((File)message);
                    try {
                        toEntry.tmpBinMessageFileInfo =         
                            sStreamToTempFile(fis);
                    }
                    finally {
                        fis.close();
                    }
                    // set it up for fast access
                    toEntry.message = toEntry.tmpBinMessageFileInfo.stream;
                }
                else if(message instanceof String)
                {
                    // Strings are immutable, so sharing the reference is enough.
                    toEntry.message = message;
                }
                else
                {// Serializable
                    // Any other Serializable is reduced to the UTF-8 bytes of its toString(), so
                    // the clone does not hold the original object type.
                    toEntry.message = message.toString().getBytes("UTF-8");
                }
            }
        }
        catch (IOException e)
        {
            // The error is only traced, so the clone may end up with no payload.
            TracerFactory.dft().trace(e);
        }
    }

    /**
     * Owns an open read stream on a temp file. destroy() must be called to release the stream and
     * delete the file.
     */
    public static class TempFileInfo 
    {
        long size = 0;
        InputStream stream;
        String path;

        public TempFileInfo (File file) throws IOException {
            path = file.getCanonicalPath();
            // The stream is opened at construction, so the file must already be fully written.
            stream = new BufferedInputStream(new FileInputStream(file));
            size = file.length();
        }
        
        public void destroy() {
            // The stream is closed before the delete, since on some platforms a file that is still
            // open cannot be deleted. Failures are logged, not thrown.
            if (path != null){
                try {
                    if (stream != null)
                        stream.close();
                }
                catch (IOException e)
                {
                    TracerFactory.dft().error(e);
                }
                try {
                    File tmpfile = new File(path);
                    if (tmpfile.exists()) {
                        tmpfile.delete();
                    }
                }
                catch (Exception e)
                {
                    TracerFactory.dft().error(e);
                }
            }
        }
        
    }
    
    private static TempFileInfo sStreamToTempFile(InputStream src) throws IOException {        
        File tmpfile = JDBCUtil.newLogTempFile();
        FileOutputStream fos = new FileOutputStream(tmpfile);
        boolean copied = false;
        try {
            CompressionUtil.streamToStream(src, fos);
            copied = true;
        }
        finally {
            if (!copied) {
                try {
                    fos.close();
                }
                finally {
                    tmpfile.delete();
                }
            }
        }
        // The file is closed before TempFileInfo reopens it for reading.
        fos.close();
        return new TempFileInfo(tmpfile);
    }
    
    public static final int DEF_OVERFLOW_TO_DISK_THRESHOLD = 50000;
    public static final String PROP_OVERFLOW_TO_DISK_THRESHOLD = 
                "bc.asyncAudit.overflowToDisk.threshold";
    
    protected static int  overflowToDiskThreshold = DEF_OVERFLOW_TO_DISK_THRESHOLD;
    static {
        try {
            // A missing property makes parseInt(null) throw, and a non-numeric one fails the same
            // way; both fall back to 50000. A negative value sends every byte[], even an empty
            // one, to disk.
            overflowToDiskThreshold = 
                  Integer.parseInt(System.getProperty(PROP_OVERFLOW_TO_DISK_THRESHOLD));
        }
        catch (Exception e) {
            overflowToDiskThreshold = DEF_OVERFLOW_TO_DISK_THRESHOLD;
        }
    }
}

package com.tibco.ax.fw.runtime.poller.resend;

import com.tibco.ax.fw.db.BCBinInputStream;
import com.tibco.ax.fw.db.IResendData;
import com.tibco.ax.fw.db.LogViewTransactionDetail;
import com.tibco.ax.fw.util.B2BException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 *   Transaction detail of a resend entry, giving access to its stored resend data.
 */

public class ResendTransactionDetail extends LogViewTransactionDetail
{
    static final long serialVersionUID = 7172131408797879827L;
    protected ResendData mResendData;
    
    /**
     * Column holding the user name associated with the resend.
     */
    protected static final String USERNAME_COL = "AUX1";
    
    /**
     * The superclass is constructed with "RESEND_DBACCESS"; a B2BException from that constructor
     * propagates unchanged.
     */
    public ResendTransactionDetail() throws B2BException
    {
        super("RESEND_DBACCESS");

    }
    
    /**
     *  Returns the data associated with this resend.
     */
    public IResendData getResendData() throws B2BException
    {
        // The first successful call caches its result here, so later calls return the same object
        // without reading the message or the database again.
        if (mResendData != null)
            return mResendData;  // If the ResendData object has been extracted already, just return it.
        
        try
        {
            Object obj;
            obj = getMessage();  // Get the message for this resend.
            
            Long resendID = getBinIndex();  // Get the resend ID.
            ObjectInputStream ois = null;
            
            // Only a byte[] or an InputStream message can be deserialized; any other type is
            // rejected with a B2BException naming the received class.
            if (obj instanceof byte[])
            {
                ois = new ObjectInputStream(new ByteArrayInputStream((byte[])obj));
            }
            else if (obj instanceof InputStream)
                ois = new ObjectInputStream((InputStream)obj);
            else
                throw new B2BException("Error retrieving resend poller data. Data format not recoginzed. Expected InputStream or byte[]. Received "+(obj == null ? "null" : obj.getClass().getName()));
            
            // Now, we have the ObjectInputStream.
            ResendData resendData;
            try
            {
                resendData = (ResendData)ois.readObject();
            }
            finally
            {
                // The stream is closed only after readObject has finished reading from it.
                if (obj instanceof BCBinInputStream)
                {
                    BCBinInputStream bis = (BCBinInputStream)obj;
                    bis.close();  // Close the InputStream. This cleans up BCBinInputStream resources.
                }
            }
            
            // When the stored object carries no data, the payload is loaded from the
            // BC_MESSAGES_BIN binary column and attached before the object is cached.
            if (!resendData.hasData()) // If the data hasn't been set yet.
            {
                // Retrieve the data from the database
                dbAccess.getAuxBinMessage(this, "BC_MESSAGES_BIN");  // Retrieve the data.
                Object data = getAuxBinValue("BC_MESSAGES_BIN"); // Get the data object.
                resendData.setData(data); // Set the data object.
            }
            
            // The ID comes from this row's bin index, read before deserializing, not from the
            // serialized object.
            resendData.setResendID(resendID);
            
            mResendData = resendData;
        }
        catch(B2BException b2be)
        {
            // Every failure is rethrown as a B2BException, and mResendData stays null, so the next
            // call tries the whole extraction again.
            throw new B2BException("Error retrieving resend poller data.", b2be);
        }
        catch(IOException ioe)
        {
            throw new B2BException("Error retrieving resend poller data. ", ioe);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new B2BException("Error retrieving resend poller data. ", cnfe);
        }
        
        return mResendData;
    }

    /**
     * returns the user name associated with the resend
     */
    public String getUserName()
    {
        return (String)getFieldValue(USERNAME_COL);
    }
    
    /**
     * Returns the Scheduler Action for this resend.
     */
    public String getSchedulerAction()
    {
        Object value = super.getFieldValue(LogViewTransactionDetail.AUX1); 
	   if (value != null)
		 return (String)value;
	   else
		 return null;
    }
    
}

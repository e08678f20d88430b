/*
 * Checks and clears duplicate-detection entries through the base database access named
 * "dupDetect". dupDetect requires installation name, protocol name and protocol version, computes
 * the entry's fingerprint and hands the entry to Log. A DuplicateException from Log means the
 * entry was already seen. removeDupDetectEntry deletes by protocol name, installation name and
 * fingerprint.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.util.B2BException;

import java.io.Serializable;

/**
 * Database access supporting duplicate detection.
 */
public class DupDetectAccessImpl extends DbAccess implements IDbAccess,Serializable
{
    protected boolean mLogMessage = false;

    /**
     * Creates the duplicate detection access for the given connection data.
     */
    public DupDetectAccessImpl(IJdbcInfo jdbcInfo)
    {
        super("dupDetect", jdbcInfo);
    }
    
    protected boolean dupDetect(DupDetectionTransactionEntry transEntry)
        throws B2BException
    {
    	if (
                   transEntry.getInstallationName()  == null ||
                   transEntry.getProtocolName()      == null ||
                   transEntry.getProtocolVersion()   == null)
                {
                    // Not all required fields present!
                    throw new B2BException("Dup Detect: Not all required fields (Protocolname/"+
                           "installationname/protocolversion) present in Dup Detection Transaction Entry");
        }
        // Runs before Log so the entry carries its fingerprint; each call rehashes every
        // fingerprint field.
        transEntry.setFingerPrint();
        try
        {
        	Log(transEntry);
            return false;
        }
        catch(DuplicateException de)
        {
			// Only a DuplicateException counts as a duplicate; any other exception from Log
			// reaches the caller.
			return true;
        }
    }  
    
    public boolean removeDupDetectEntry(DupDetectionTransactionEntry transEntry)
	throws B2BException
    {
       try
        {
            Condition pName =
                new Condition(DupDetectionTransactionEntry.PROTOCOL_NAME, 
                              0, 
                              transEntry.getProtocolName());
            Criteria deleteCriteria = new Criteria(pName);
             
            Condition iName = 
                new Condition(DupDetectionTransactionEntry.INSTALLATION_NAME, 
                              0, 
                              transEntry.getInstallationName());
            deleteCriteria.addCondition(1, iName);
             
            // The fingerprint is read, not recomputed, so the entry needs one from dupDetect or
            // resetFingerPrint first.
            Condition fingerPrint = 
                new Condition(DupDetectionTransactionEntry.FINGERPRINT, 
                              0, 
                              transEntry.getFingerPrint());
            deleteCriteria.addCondition(1, fingerPrint);
             
            remove(deleteCriteria, true);
        }
        catch(B2BException dbae)
        {
            // Rethrown with the original message appended but without the original exception as
            // cause.
            throw new B2BException("Error removing DupDetect entry." + dbae.getMessage());
        }
        
        return true;
    }   
}

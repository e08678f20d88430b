/*
 * Turns a Rendezvous message into back-office message data. init takes an in-situ map as it is,
 * apart from removing its marker. Otherwise it decodes the raw bytes into a TibrvMsg, builds the
 * data map and tracking ID from it, and keeps the bytes as the resend payload. In both paths the
 * business protocol is the standardID entry, with case variants of RosettaNet corrected. The
 * subject-aware constructor falls back to a segment of the send subject when no protocol is set
 * yet.
 */
package com.tibco.plugin.runtime.om.transport.backoffice;

import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.outbound.transport.RvTransport;
import com.tibco.ax.fw.runtime.transport.BoTransportException;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.aemeta.AESchemaConstants;
import com.tibco.ax.fw.util.aemeta.BoMarshaller;
import com.tibco.sdk.MTree;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Back-office transport that maps to the Rendezvous transport.
 * 
 */
public class OmRvTransport extends OmBoTransport implements RvTransport, Serializable, AESchemaConstants
{
	static final long serialVersionUID = -6736663479806949802L;

	private static final String TIBXML = "tibXML";
    private static final String EZCOMM = "EZComm";
    private static final String BCRN   = "RosettaNet";

    
    public OmRvTransport(String ttype, boolean isRequest, Object rawMsg, BCTrace trace) throws RuntimeTransportException {
		super(ttype, isRequest, rawMsg, trace);
	}  
    
	public OmRvTransport(String ttype, boolean isRequest, Object rawMsg, String sendSubject, BCTrace trace) throws RuntimeTransportException
    {
        super(ttype, isRequest, rawMsg, trace);
		// If we already don't have a businessProtocol, let's infer it using the subject

        if ( mBusinessProtocol == null )
        {
            // Reached only when superclass construction left mBusinessProtocol null.
            mBusinessProtocol = maybeFromSubject( sendSubject );
        }

    }
    
    /**
     * Decodes the raw RV bytes into a message map, sets the business protocol
     * from standardID and fetches the TrackingID
     */
    protected MessageData init(BCTrace trace) throws RuntimeTransportException
    {
        TibrvMsg rawRvMsg = null;
        Map msgDataMap = null;
        TrackingID track = null;
        

        // This is the fast path for insitu
        if ( mRawMsg instanceof HashMap && ((HashMap)mRawMsg).get( "isInsitu" ) != null &&
                ((String)((HashMap)mRawMsg).get( "isInsitu" )).equals( "true" ) )   //$NON-NLS-1$ //$NON-NLS-2$
        {
            ((HashMap)mRawMsg).remove( "isInsitu" );
            // The marker key is removed so it does not travel on as message data. This path sets
            // no resend payload and passes a null tracking ID.
            mBusinessProtocol = maybeConvertLegacy( maybeConvertStandardID( (HashMap)mRawMsg ) );
            return new MessageData(mRawMsg, track);
        }

        // The raw bytes become the resend payload before decoding, so they stay set even when
        // decoding throws.
        mRawResendMsg = mRawMsg;
        
        try
        {

            // mRawMsg must be a byte array here. A TibrvException from these calls is rethrown as
            // BoTransportException.
            rawRvMsg = new TibrvMsg((byte[])mRawMsg);

            msgDataMap = BoMarshaller.decodeTibrv(rawRvMsg, trace);

            track = BoMarshaller.fetchTrackingID(rawRvMsg);

        }
        catch(TibrvException e)
        {
            throw new BoTransportException("Error while creating an RV message from raw bytes", e); //$NON-NLS-1$
        }
        mBusinessProtocol = maybeConvertLegacy( maybeConvertStandardID(msgDataMap) );

        return new MessageData(msgDataMap, track);
    }



    /**
     * Reads standardID from the ^data^ subtree of the raw bytes. When mRawMsg is not a byte array,
     * such as an in-situ map, this returns null.
     */
    public String inferBusinessProtocol() throws BoTransportException
    {
        String protocolName = null;
        if (mRawMsg instanceof byte [])
        {
            try
            {
                TibrvMsg msg = new TibrvMsg((byte [])mRawMsg);
                MTree tree = new MTree("",msg); //$NON-NLS-1$

                MTree dataNode = (MTree)tree.getValue("^data^");
                protocolName = maybeConvertStandardID((String)dataNode.getValue("standardID"));
            }
            catch(TibrvException e)
            {
                throw new BoTransportException("Error while creating an RV message from raw bytes", e);
            } 
        }
        return protocolName;
    }

    
    public void validate()
    {
    }
    

	/**
	 * Wraps the value in a throwaway map so the map-based overload can normalize it.
	 */
	private String maybeConvertStandardID(String std) {
        Map msgData = new HashMap();
        msgData.put( "standardID", std );
        return maybeConvertStandardID( msgData );
    }

    /**
     * Normalizes case variants of the RosettaNet standard ID
     * 
     */
    private String maybeConvertStandardID(Map msgData)
    {
        // Example: rosettanet or ROSETTANET becomes RosettaNet and is written back into msgData.
        // Exact RosettaNet, other IDs and null are returned unchanged, and the map is left alone.
        String sid = (String)msgData.get( "standardID" );

        boolean updateMap = false;

        if ( !StringUtils.equals( sid, BCRN ) && 
        		StringUtils.equalsIgnoreCase( sid, BCRN ) )
        {
            sid = BCRN;
            updateMap = true;
        }

        if ( updateMap )
        {
            msgData.put( "standardID", sid );
        }

        return sid;
    }

    private String maybeFromSubject(String subject)
    {
        String std = null;
        String[] parts = StringUtils.split( subject, '.' );
        // Example: subject a.b.RosettaNet.c.d has five parts, so the third from the end,
        // RosettaNet, is chosen. A subject with three or fewer parts yields null.
        // StringUtils.split skips empty tokens, so a..b counts as two parts.
        if ( parts.length > 3 )
        {
            std = parts[parts.length - 3];
        }

        return maybeConvertLegacy( std );
    }

    private String maybeConvertLegacy(String std)
    {
        // Returns its input unchanged, so passing a value through it has no effect.
        return std;
    }



}

/*
 * Builds a gateway message from the map an FTP get job produces, with no XML parsing. init copies
 * the partner names, protocol, delete flag, server, remote path, preferred operation ID and any
 * message ID out of the map. It then loads the downloaded temporary file into memory when it is
 * under the size threshold, and otherwise passes it on as a file reference. The infer methods
 * return the values init stored, so they depend on init having run. The constructor separately
 * takes a PGP audit message and the remote path for gateway info when the transport data is a map.
 */
package com.tibco.plugin.runtime.om.transport.gateway;

import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.inbound.transport.FTPGetTransport;
import com.tibco.ax.fw.runtime.inbound.transport.GtwyTransportException;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.plugin.share.ByteBuffer;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OmFTPGetTransport
	extends OmGatewayTransport
	implements FTPGetTransport, Serializable
{

	static final long serialVersionUID = -8071537460665054728L;
	private String mFromPartner;
	private String mToPartner;

	private boolean mDeleteFile;
	private String mServer;
	private String mRemotePath;
	private String mPrefOpID;
	private String mPgpScriptMsg;
	private String gatewayInfo = "N/A";

	public OmFTPGetTransport( String ttype, Object tdata, BCTrace trace )
			throws RuntimeTransportException
	{

		super( ttype, tdata, trace );
		// Transport data that is not a map leaves gatewayInfo at "N/A" and the PGP message null.
		if( tdata instanceof Map )
		{
			mPgpScriptMsg = (String) ( (Map) tdata ).get( "pgpAuditMsg" );
			gatewayInfo = (String) ( (Map) tdata ).get( "remotePath" );
		}
	}

	@Override
	public String getGatewayInfo()
	{
		return gatewayInfo;
	}

	@Override
	public String inferFromPartner()
	{
		return mFromPartner;
	}

	@Override
	public String inferToPartner()
	{
		return mToPartner;
	}

	@Override
	public boolean getDeleteFile()
	{
		return mDeleteFile;
	}

	@Override
	public String getServer()
	{
		return mServer;
	}

	@Override
	public String getRemotePath()
	{
		return mRemotePath;
	}

	@Override
	public String inferBusinessProtocol()
	{
		return mBusinessProtocol;
	}

	@Override
	public String inferOperationID()
	{
		// A preferred operation ID from the job wins; with none, the default notify operation is
		// used.
		return mPrefOpID == null ? "BC/1.0/Notify" : mPrefOpID;
	}

	/**
	 * Overrides the inherited routing step with an empty body, so this transport builds no routing
	 * attributes.
	 */
	@Override
	protected void route( BCTrace trace )
	{

	}

	@Override
	protected MessageData init( BCTrace trace ) throws GtwyTransportException
	{
		HashMap sourceData = (HashMap) mRawMsg;

		// pick up items from the main map
		mFromPartner = (String) sourceData.get( "tpName" );
		mToPartner = (String) sourceData.get( "hostName" );
		mBusinessProtocol = (String) sourceData.get( "protocol" );

		String str = (String) sourceData.get( "deleteRef" );
		// Only a "true" value, in any letter case, turns deletion on; a missing or other value
		// gives false.
		mDeleteFile = new Boolean( str ).booleanValue();
		mServer = (String) sourceData.get( "server" );
		mRemotePath = (String) sourceData.get( "remotePath" );
		mPrefOpID = (String) sourceData.get( "operationID" );
		String messageId = (String) sourceData.get( "messageID" );
		// The inherited message ID is replaced only when the job supplies one.
		if( null != messageId )
		{
			mMessageID = messageId;
		}

		boolean ref2Mem = false;
		MessageData messageData = null;

		String fileRef = (String) sourceData.get( "fileReference" );
		String origFileRef = (String) sourceData.get( "origFileReference" );
		String origFilePath = (String) sourceData.get( "origFileReferencePath" );

		try
		{
			File ftpFile = null;
			if( !( ftpFile = new File( fileRef ) ).exists() )
				throw new GtwyTransportException( "Temporary FTP reference file does not exist: "
						+ fileRef );

			// The file goes into memory only when it is under the size limit and the threshold
			// setting is honored; otherwise it stays a reference even if small.
			ref2Mem = ( ftpFile.length() < MessageData.sMaxPayloadSize && MessageData.sHonorThreshold );
			if( ref2Mem )
			{
				String contentType = RuntimeUtils.sInferContentType( ftpFile );
				String encoding = RuntimeUtils.sFindEncoding( fileRef );
				// Unknown or binary content, or no encoding found, means raw bytes; only typed
				// text with a known encoding is decoded.
				if( contentType == null || "application/octet-stream".equals( contentType )
						|| encoding == null )
				{
					messageData = new MessageData(
							ByteBuffer.getBytesFromFile( fileRef ),
							origFileRef, fileRef );
				}
				else
				{
					messageData = new MessageData( RuntimeUtils.sReadFileBasedOnEncoding( fileRef,
							encoding ), origFileRef, fileRef );
					messageData.setEncoding( encoding );
				}
				messageData.setContentType( contentType );
			}
			else
			{
				// Large payload stays a file reference.
				messageData = new MessageData( fileRef, origFileRef, mDeleteFile );
			}
		}
		catch( Exception e )
		{
			// Every failure here, including the missing-file exception above, is rethrown as a
			// runtime exception that carries only the original message text.
			throw new GtwyRuntimeException( "Error during creating FTP payload: " + e.getMessage() );
		}

		// These values are set after the try block, so they apply to both the in-memory and the
		// reference payloads.
		messageData.setOrigMsgFilePath( origFilePath );
		messageData.setPreferredOpID( mPrefOpID );
		messageData.setRef2Mem( ref2Mem );

		return messageData;
	}

	public String getPgpScriptMsg()
	{
		return mPgpScriptMsg;
	}

}

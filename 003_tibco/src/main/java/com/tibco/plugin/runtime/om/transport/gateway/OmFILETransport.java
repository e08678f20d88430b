/*
 * Builds a gateway message from a file-poller event: it checks that the event is a create or
 * modify, and records the file's paths and the configured poll root. It loads small files into
 * memory and keeps large ones as file references. inferBusinessProtocol, inferFromPartner and
 * inferOperationID all take the path below mConfiguredRoot and split it into
 * protocol/partner/operation/file directories, so init must have set mFullName and mConfiguredRoot
 * before they are called. When routing is on, init also builds routing attributes whose protocol
 * comes from the file's parent directory name.
 */
package com.tibco.plugin.runtime.om.transport.gateway;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.inbound.transport.FILETransport;
import com.tibco.ax.fw.runtime.inbound.transport.GtwyTransportException;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.plugin.share.ByteBuffer;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class OmFILETransport
	extends OmGatewayTransport
	implements FILETransport, Serializable
{

	static final long serialVersionUID = -6066947758181555631L;
	private String mFullName;
	private String mFileName;
	private String mLocation;
	/**
	 * Poll root without a trailing slash or wildcard part; the infer methods cut this many
	 * characters plus one slash off mFullName.
	 */
	private String mConfiguredRoot;
	private int mContentSize;

	public OmFILETransport( String ttype, Object tdata, BCTrace trace )
			throws RuntimeTransportException
	{
		super( ttype, tdata, trace );

	}

	@Override
	protected MessageData init( BCTrace trace ) throws GtwyTransportException
	{

		super.init( trace );

		XiNode rootNode = (XiNode) mRawMsg;

		XiNode fpOutputNode = XiChild.getChild( rootNode, ExpandedName.makeName(
				"http://www.tibco.com/namespaces/tnt/plugins/file",
				"EventSourceOuputNoContentClass" ) );

		String action = XiChild.getString( fpOutputNode, ExpandedName.makeName( "action" ) );

		// Only new or changed files are accepted; any other action ends processing with an
		// exception.
		if( !( action.equals( "create" ) || action.equals( "modify" ) ) )
		{
			throw new GtwyTransportException(
					"Incorrect trigger event for incoming message from FILE Poller" + " action="
							+ action );
		}
		XiNode fileInfo = XiChild.getChild( fpOutputNode, ExpandedName.makeName( "fileInfo" ) );

		mFullName = RuntimeUtils.sNormalizeDirPath( XiChild.getString( fileInfo, ExpandedName.makeName( "fullName" ) ) );
		mFileName = XiChild.getString( fileInfo, ExpandedName.makeName( "fileName" ) );

		mLocation = RuntimeUtils.sNormalizeDirPath( XiChild.getString( fileInfo, ExpandedName.makeName( "location" ) ) );

		String fileRoot = RuntimeUtils.sNormalizeDirPath( XiChild.getString( fileInfo, ExpandedName.makeName( "configuredFileName" ) ) );

		if( fileRoot.endsWith( "/" ) )
			fileRoot = fileRoot.substring( 0, fileRoot.length() - 1 );
		if( fileRoot.indexOf( "*" ) != -1 )
			fileRoot = fileRoot.substring( 0, fileRoot.lastIndexOf( "/" ) );

		mConfiguredRoot = fileRoot;

		String sizeString = XiChild.getString( fileInfo, ExpandedName.makeName( "size" ) );

		// A size that is not an integer makes parseInt throw NumberFormatException, which is not
		// wrapped here.
		mContentSize = Integer.parseInt( sizeString );
		// A negative reported size is treated as a broken file: deleting it is attempted, the
		// result goes into the message, and an exception is thrown either way.
		if( mContentSize < 0 )
		{
			StringBuffer msg = new StringBuffer( "File length of '" + mFullName + "' is invalid: "
					+ mContentSize + ". " );
			File file = new File( mFullName );
			try
			{
				if( file.delete() )
					msg.append( "File was successfully removed." );
				else
					msg.append( "Could not remove file." );
			}
			catch( Exception e )
			{
				msg.append( "Could not remove file." );
			}

			throw new GtwyTransportException( msg.toString() );
		}

		// Read the data from the file only if its small.

		MessageData messageData = null;

		// Files below the shared payload threshold are read into memory; those at or above it take
		// the reference branch.
		if( mContentSize < MessageData.sMaxPayloadSize )
		{
			try
			{
				File file = new File( mFullName );
				if( file.length() >= 0 )
				{
					String contentType = RuntimeUtils.sInferContentType( file );
					String encoding = RuntimeUtils.sFindEncoding( mFullName );
					// Decoding with an encoding is used only for a known, non-binary content type
					// whose encoding could be found; anything else is loaded as raw bytes.
					if( contentType != null && !"application/octet-stream".equals( contentType )
							&& encoding != null )
					{
						messageData = new MessageData(
								RuntimeUtils.sReadFileBasedOnEncoding( mFullName, encoding ),
								mFullName, mFullName );
						messageData.setEncoding( encoding );
					}
					else
					{
						messageData = new MessageData( ByteBuffer.getBytesFromFile( mFullName ),
								mFullName, mFullName );
					}

					if( messageData != null )
						messageData.setContentType( contentType );
				}

			}
			catch( IOException e )
			{
				throw new GtwyTransportException( "Error while reading payload file=" + mFullName, e );
			}

		}
		else
		{
			// Large file stays a reference; origFilePath and ref2MemFilePath are the same.
			messageData = new MessageData( mFullName, mFullName, true );
		}

		if( bRouterEnabled )
		{
			//For e.g. filename - "/D:/FlatFile/EventSource/SourceDirectory/PartnerA/PartnerB/PartnerAPartnerBX12Protocol/POInit1.txt"

			int slashIdx = mFullName.lastIndexOf( "/" );
			// prevSlashIdx points at the slash before the parent directory, so
			// substring(prevSlashIdx + 1) is "parentDir/fileName".
			int prevSlashIdx = mFullName.substring( 0, slashIdx ).lastIndexOf( "/" );
			String protocol = "";
			// When the grandparent directory is EZComm the protocol is EZComm:
			// ".../EZComm/Orders/a.txt" gives "EZComm", while the example path above gives
			// "PartnerAPartnerBX12Protocol".
			if( mFullName.endsWith( "/" + "EZComm" + "/"
					+ mFullName.substring( prevSlashIdx + 1 ) ) )
				protocol = "EZComm";
			else
				protocol = mFullName.substring( prevSlashIdx + 1, slashIdx );

			Vector atts = new Vector();
			IAttribute att = mRouter.getAttribute( BCTransportType.FILE,
					"public.routing.file.message.size" );
			att.setValue( mContentSize );
			atts.add( att );

			att = mRouter.getAttribute( BCTransportType.FILE,
					"public.routing.file.message.filename" );
			att.setValue( mFullName );
			atts.add( att );

			att = mRouter.getAttribute( BCTransportType.FILE,
					"public.routing.file.message.islarge" );
			// Tells routing whether the payload was kept as a file reference, that is, whether the
			// size reached the threshold.
			att.setValue( messageData.isMsgAReference() );
			atts.add( att );

			att = mRouter.getAttribute( BCTransportType.FILE, "public.routing.file.protocol" );
			att.setValue( protocol );
			atts.add( att );

			mRouteAtts = (IAttribute[]) atts.toArray( new IAttribute[0] );
		}

		return messageData;
	}

	@Override
	protected void validate() throws GtwyTransportException
	{

		// The inherited checks run before the file is checked for existence and read access.
		super.validate();

		File file = new File( mFullName );

		if( !file.exists() )
		{ // FULL NAME OF THE FILE IS WRONG
			throw new GtwyTransportException( "File does not exist: " + mFullName );
		}

		if( !file.canRead() )
		{ // FILE IS NOT READABLE
			throw new GtwyTransportException( "File can not be read: " + mFullName );
		}

	}

	@Override
	public String inferBusinessProtocol() throws RuntimeTransportException
	{
		// The root is cut off along with its slash; for root "/data/in" and file
		// "/data/in/X12/PartnerA/x.txt" the relative path is "X12/PartnerA/x.txt" and the protocol
		// is "X12".
		String relativeFileLocation = mFullName.substring( mConfiguredRoot.length() + 1 );
		int idx = relativeFileLocation.indexOf( "/" );
		if( idx != -1 )
		{
			String protocolDir = relativeFileLocation.substring( 0, idx );
			return maybeMapProtocol( protocolDir );
		}
		else
			throw new RuntimeTransportException(
					"Error infering business protocol name. Configured root for file poller="
							+ mConfiguredRoot + " Incoming file message=" + mFullName
							+ " First directory after configured root " + "needs to be protocol name directory" );
	}

	@Override
	protected String maybeMapProtocol( String prot )
	{
		return super.maybeMapProtocol( prot );
	}

	@Override
	public String inferFromPartner()
	{
		//Rule - partner name is the second directory below the configured root

		String fromParticipant = null;
		// At least three path parts are needed, protocol/partner/file, for the partner to be the
		// second one; StringUtils.split skips the empty tokens that doubled slashes would give.
		String relPath = mFullName.substring( mConfiguredRoot.length() + 1 );
		String[] parts = StringUtils.split( relPath, "/" );

		if( parts.length > 2 )
			fromParticipant = parts[1];
		return fromParticipant;
	}

	@Override
	public String inferOperationID()
	{
		String opID = null;
		String relPath = mFullName.substring( mConfiguredRoot.length() + 1 );
		String[] parts = StringUtils.split( relPath, "/" );

		//Rule - opid is not derived if the 3rd level fldr is a filename - indicated by presence of a '.'

		if( parts.length > 3 && parts[2].indexOf( "." ) == -1 )
			opID = parts[2].replaceAll( "_", "/" );
		else
			opID = "BC/1.0/Notify";

		return opID;
	}

	@Override
	public String getConfiguredRoot()
	{
		return mConfiguredRoot;
	}

	@Override
	public String getFileFullName()
	{
		return mFullName;
	}

	@Override
	public String getFileLocation()
	{
		return mLocation;
	}

	@Override
	public String getFileName()
	{
		return mFileName;
	}

	@Override
	public void cleanup()
	{
		super.cleanup();
	}

}

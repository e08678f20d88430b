/*
 * Turns an inbound mail event, delivered as an XML tree, into a gateway message and the details
 * later steps need to classify it. init reads sender, recipient, date, reply-to, subject, headers
 * and the raw MIME bytes from the event, or a body-file reference when no bytes are present. When
 * routing is enabled it also builds the SMTP routing attributes. inferBusinessProtocol reduces
 * mFrom to a bare address and looks the protocol up by that address, and validate then rejects the
 * message when no protocol was set. Partner and operation ID are inferred from the same sender and
 * subject fields.
 */
package com.tibco.plugin.runtime.om.transport.gateway;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.inbound.transport.EMAILTransport;
import com.tibco.ax.fw.runtime.inbound.transport.GtwyTransportException;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.plugin.share.attachments.mime.MimeBodyHelper;
import com.tibco.plugin.share.mail.MailDataConstants;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class OmEMAILTransport
	extends OmGatewayTransport
	implements EMAILTransport, Serializable
{

	static final long serialVersionUID = 4458208273735302359L;

	private String mFrom;
	private String mTo;
	private String mSentDate;
	private String mReplyTo;
	private String mSubject;
	/**
	 * Lower-cased, trimmed header names mapped to their non-blank values; filled by init, so it is
	 * null before init runs.
	 */
	private HashMap mHeaders;

	private String gatewayInfo = "N/A";

	public OmEMAILTransport( String ttype, Object tdata, BCTrace trace )
			throws RuntimeTransportException
	{
		super( ttype, tdata, trace );
	}

	@Override
	public String getFrom()
	{
		return mFrom;
	}

	@Override
	public String getTo()
	{
		return mTo;
	}

	@Override
	public String getSentDate()
	{
		return mSentDate;
	}

	@Override
	public String getReplyTo()
	{
		return mReplyTo;
	}

	@Override
	public String getSubject()
	{
		return mSubject;
	}

	@Override
	public String getHeader( String headerName )
	{
		return (String) mHeaders.get( headerName );
	}

	@Override
	public HashMap getHeaders()
	{
		return mHeaders;
	}

	@Override
	protected MessageData init( BCTrace trace ) throws GtwyTransportException
	{
		// The base init runs first so that shared state such as the router and routing flag is
		// ready before the mail fields are read.
		super.init( trace );

		XiNode root = (XiNode) mRawMsg;
		MessageData messageData = null;

		/* The email message directly comes as outputClass node*/
		XiNode opRoot = XiChild.getChild( root, ExpandedName.makeName(
				"http://www.tibco.com/namespaces/tnt/plugins/mail", "outputClass" ) );
		// Every field below is read from the outputClass child, so a missing child affects all of
		// them at once.
		mFrom = XiChild.getString( opRoot, MailDataConstants.MAIL_FROM_EN );

		mTo = XiChild.getString( opRoot, MailDataConstants.MAIL_TO_EN );

		mSentDate = XiChild.getString( opRoot, MailDataConstants.MAIL_DATE_EN );
		mReplyTo = XiChild.getString( opRoot, MailDataConstants.MAIL_REPLY_TO_EN );
		mSubject = XiChild.getString( opRoot, MailDataConstants.MAIL_SUBJECT_EN );

		XiNode rawHeaders = XiChild.getChild( opRoot, MailDataConstants.XHEADERS );
		mHeaders = extractHeaders( rawHeaders );

		byte[] rawMsg = null;
		try
		{
			rawMsg = XiChild.getBytes( opRoot, MailDataConstants.MAIL_RAW_MESSAGE_EN );
		}
		catch( XmlAtomicValueCastException e1 )
		{
			throw new GtwyTransportException( "Error fetching the raw message for incoming email message",
					e1 );
		}

		String fileName = null;
		// No inline bytes, or an empty array, means the body was spooled to a file; if no file
		// name is given either, messageData stays null.
		if( rawMsg == null || rawMsg.length == 0 )
		{
			// switch input for large email messages.
			fileName = XiChild.getString( opRoot, MimeBodyHelper.BODY_FILE_NAME_EN );
			if( fileName != null )
			{

				// The normalized path and the reference flag make the payload a file reference
				// instead of an in-memory copy.
				messageData = new MessageData( RuntimeUtils.sNormalizeDirPath( fileName ), true );
			}
		}
		else
		{
			messageData = new MessageData( rawMsg );
		}

		// Only when routing is on are the four SMTP attributes built; otherwise mRouteAtts is left
		// as it was.
		if( bRouterEnabled )
		{
			Vector atts = new Vector();
			IAttribute att = mRouter.getAttribute( BCTransportType.SMTP,
					"public.routing.smtp.message.from" );
			att.setValue( mFrom );
			atts.add( att );

			att = mRouter.getAttribute( BCTransportType.SMTP, "public.routing.smtp.message.to" );
			att.setValue( mTo );
			atts.add( att );

			att = mRouter.getAttribute( BCTransportType.SMTP, "public.routing.smtp.message.size" );

			// Size comes from the inline bytes when present, else from the body file's length on
			// disk, else stays 0; for example, no bytes and a 2048-byte body file give 2048.
			long size = 0;
			if( rawMsg != null && rawMsg.length > 0 )
			{
				size = rawMsg.length;
			}
			else if( fileName != null )
			{
				// This uses the file name as read, not the normalized path given to MessageData.
				File file = new File( fileName );
				size = file.length();
			}

			att.setValue( size );
			atts.add( att );

			att = mRouter.getAttribute( BCTransportType.SMTP, "public.routing.smtp.message.subject" );
			att.setValue( mSubject );
			atts.add( att );

			mRouteAtts = (IAttribute[]) atts.toArray( new IAttribute[0] );
		}

		return messageData;
	}

	@Override
	public String inferBusinessProtocol() throws GtwyTransportException
	{
		String protocolName = null;
		if( mFrom != null )
		{
			// Replaces mFrom with just the address part, so inferFromPartner and the validate
			// message see the reduced form if they run after this method.
			mFrom = MimeUtility.extractEmailAddress( mFrom );

			IProtocolGrammar protocolGrammar = RuntimeBootstrap.sGetInstance().getConfigHandle().getAnonymousReader().getProtocolFromEmailMoniker( mFrom );
			if( protocolGrammar != null )
			{
				protocolName = protocolGrammar.getName();

				// The name found by address lookup can still be remapped by the inherited mapping
				// step.
				protocolName = maybeMapProtocol( protocolName );
			}
		}

		return protocolName;
	}

	@Override
	protected void validate() throws GtwyTransportException
	{

		// A null business protocol at this point means no protocol was found for the sender
		// address, so the message is refused.
		if( mBusinessProtocol == null )
		{
			String msg = "Email was received from '" + mFrom + "' for '" + mTo
					+ "'. No valid sender participant can be found with email address '" + mFrom
					+ "'.";

			throw new GtwyTransportException( msg );
		}
	}

	@Override
	protected String maybeMapProtocol( String prot )
	{

		return super.maybeMapProtocol( prot );
	}

	@Override
	public String inferFromPartner()
	{
		String fromPartner = null;
		if( mFrom != null )
		{
			IParticipant participant = RuntimeBootstrap.sGetInstance().getConfigHandle().getAnonymousReader().getParticipantFromEmailMoniker( mFrom );

			if( participant != null )
				fromPartner = participant.getName();
		}

		return fromPartner;
	}

	@Override
	public String inferOperationID()
	{
		String opID;
		if( mSubject != null )
		{
			// A subject from which an operation ID can be derived wins; a null subject or no match
			// falls back to the default notify operation.
			if( ( opID = inferOperationIDFromSubject( mSubject ) ) != null )
				return opID;

		}

		return "BC/1.0/Notify";
	}

	/**
	 * Each child of the raw headers node becomes one map entry; rawHeaders must not be null, since
	 * its children are iterated directly.
	 */
	private HashMap extractHeaders( XiNode rawHeaders )
	{

		HashMap headers = new HashMap();
		Iterator hdrs = rawHeaders.getChildren();
		while( hdrs.hasNext() )
		{
			XiNode hdr = (XiNode) hdrs.next();
			String hdrStringName = hdr.getName().getLocalName();
			// Names are lower-cased and trimmed, so "Content-Type" and "content-type" land on the
			// same key, and a later duplicate overwrites an earlier one.
			hdrStringName = hdrStringName.toLowerCase();

			hdrStringName = hdrStringName.trim();
			String hdrStringValue = hdr.getStringValue();
			// Headers whose value is null or only whitespace are dropped, so getHeader returns
			// null for them.
			if( hdrStringValue != null && hdrStringValue.trim().length() > 0 )
			{
				headers.put( hdrStringName, hdrStringValue );
			}
		}

		return headers;
	}

	@Override
	public String getGatewayInfo()
	{
		return gatewayInfo;
	}
}

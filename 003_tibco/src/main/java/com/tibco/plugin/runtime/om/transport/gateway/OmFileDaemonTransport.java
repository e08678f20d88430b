/*
 * Abstract base for transports fed by file-daemon events. init stores the incoming event, calls
 * the setupRouting hook, and wraps the event itself as the message data. Partner, user, sender
 * address and gateway ID all read from that stored event, so they must run after init.
 * getAuthProps builds credentials only for SSH password logons and returns empty props for every
 * other action. The operation ID and delegated protocol come from setters and are not derived from
 * the event.
 */
package com.tibco.plugin.runtime.om.transport.gateway;

import com.tibco.ax.fw.runtime.auth.AuthScheme;
import com.tibco.ax.fw.runtime.auth.props.AuthProps;
import com.tibco.ax.fw.runtime.auth.props.NoneProps;
import com.tibco.ax.fw.runtime.auth.props.TwoFactorAuthProps;
import com.tibco.ax.fw.runtime.impl.AuthenticationException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.inbound.transport.GtwyTransportException;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.transport.daemons.IConstants;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.Action;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferPoint;
import com.tibco.ax.fw.util.RenameTextFile;

import java.io.Serializable;

public abstract class OmFileDaemonTransport
	extends OmGatewayTransport
	implements RuntimeConstants, IConstants, Serializable
{

	private static final long serialVersionUID = 8763486823462536476L;
	/**
	 * Set by init from the raw message; null until then, and every event-based accessor depends on
	 * it.
	 */
	protected BcEvent event;

	private String mOperationID;
	private String mDelegatedBusinessProtocol;

	public OmFileDaemonTransport( String ttype, Object transportData, BCTrace trace )
			throws RuntimeTransportException
	{
		super( ttype, transportData, trace );

	}

	public OmFileDaemonTransport( String ttype, Object transportData, BufferPoint binaryContent,
			BCTrace trace ) throws RuntimeTransportException
	{
		super( ttype, transportData, binaryContent, trace );

	}

	@Override
	public String inferOperationID()
	{
		return mOperationID;
	}

	public void setOperationID( String operationID )
	{
		mOperationID = operationID;
	}

	@Override
	public String inferToPartner()
	{
		return event.getToHost();
	}

	@Override
	public String inferFromPartner()
	{
		return event.getTPName();
	}

	@Override
	protected String calcDdtpAddress( String cfg )
	{
		// The configured value is ignored; the address always comes from the event's sender.
		return event.getSenderAddress();
	}

	public String getAssumedBusinessProtocol()
	{
		try
		{
			// Any failure while inferring the protocol is swallowed and reported as null, so
			// callers cannot tell "no protocol" from "lookup failed".
			return inferBusinessProtocol();
		}
		catch( Exception e )
		{
			return null;
		}

	}

	public String getDelegatedBusinessProtocol()
	{
		return mDelegatedBusinessProtocol;
	}

	public void setDelegatedBusinessProtocol( String delegatedBusinessProtocol )
	{
		mDelegatedBusinessProtocol = delegatedBusinessProtocol;
	}

	public BcEvent getEvent()
	{
		return event;
	}

	public void setBusinessProtocol( String protocol )
	{
		mBusinessProtocol = protocol;
	}

	@Override
	public boolean supportsAuthentication()
	{
		return true;
	}

	@Override
	public AuthProps getAuthProps( AuthScheme scheme ) throws AuthenticationException
	{
		Action action = event.getAction();

		// Only password SSH logons yield real credentials; built from the event's partner, user,
		// host, remote address and secure flag.
		if( action == Action.SSH_LOGON_PWD )
		{

			try
			{
				// The password is recovered from the event parameters, which are cast to String,
				// and any failure on the way becomes an AuthenticationException.
				String password = String.valueOf( RenameTextFile.undo( (String) event.getParams() ) );

				return new TwoFactorAuthProps( event.getTPName(), event.getUser(), //lid
						password, //passwd
						event.getToHost(), event.getRemoteAddress(), event.isSecure() );
			}
			catch( Exception e )
			{
				throw new AuthenticationException( e );
			}

		}
		if( event.getAction() == OP_SSH_LOGON_PKEY )
		{
			return new NoneProps();
		}

		return new NoneProps();
	}

	@Override
	public boolean isFileDaemon()
	{
		return true;
	}

	@Override
	protected MessageData init( BCTrace trace ) throws GtwyTransportException
	{

		super.init( trace );
		event = (BcEvent) mRawMsg;
		// The hook runs after event is assigned, so overriding subclasses can read the event; the
		// default does nothing.
		setupRouting();
		return new MessageData( event );

	}

	protected void setupRouting()
	{

	}

	@Override
	public String inferUser()
	{
		return event.getUser();
	}

	@Override
	public String getFcpServerAddress()
	{
		return event.getSenderAddress();
	}

	@Override
	public boolean isStreamBack()
	{
		return true;
	}

	@Override
	public String getGatewayID()
	{
		return event.getId();
	}

}

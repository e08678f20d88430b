// Stand-in for the maker's bus library class TibrvTransport: sends messages, requests with inbox replies and time-outs, on subjects with wildcards.
package com.tibco.tibrv;

import java.util.concurrent.atomic.AtomicLong;

public abstract class TibrvTransport
{
	private static final AtomicLong sInboxCount = new AtomicLong();

	/** The network transport under this one (itself for a network transport). */
	abstract TibrvRvdTransport net();

	public void send( TibrvMsg msg ) throws TibrvException
	{
		if ( msg == null || msg.getSendSubject() == null ) throw new TibrvException( "Message has no send subject" );
		net().publish( msg, false );
	}

	/**
	 * Sends the message with a fresh inbox as its reply subject and waits up to timeout seconds
	 * (a negative timeout waits for ever) for the reply; null when none came in time.
	 */
	public TibrvMsg sendRequest( TibrvMsg msg, double timeout ) throws TibrvException
	{
		String inbox = createInbox();
		TibrvQueue queue = new TibrvQueue();
		final TibrvMsg[] reply = new TibrvMsg[1];
		TibrvListener listener = new TibrvListener( queue, new TibrvMsgCallback()
		{
			public void onMsg( TibrvListener l, TibrvMsg m )
			{
				reply[0] = m;
			}
		}, this, inbox, null );
		try
		{
			msg.setReplySubject( inbox );
			send( msg );
			long deadline = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + (long) ( timeout * 1000 );
			while ( reply[0] == null )
			{
				long left = deadline - System.currentTimeMillis();
				if ( left <= 0 ) break;
				queue.dispatch( left );
			}
			return reply[0];
		}
		catch ( InterruptedException e )
		{
			Thread.currentThread().interrupt();
			throw new TibrvException( "Request interrupted", e );
		}
		finally
		{
			listener.destroy();
			queue.destroy();
		}
	}

	/** A subject unique to this transport, to which replies are sent. */
	public String createInbox() throws TibrvException
	{
		return "_INBOX." + net().mId + "." + sInboxCount.incrementAndGet();
	}

	public abstract void destroy();

	/** Subject elements are separated by dots; '*' stands for one element, a final '>' for one or more. */
	static boolean isValidSubject( String subject, boolean wildcards )
	{
		if ( subject.length() == 0 || subject.length() > 255 ) return false;
		String[] parts = subject.split( "\\.", -1 );
		for ( int i = 0; i < parts.length; i++ )
		{
			String p = parts[i];
			if ( p.length() == 0 ) return false;
			if ( p.equals( "*" ) || p.equals( ">" ) )
			{
				if ( !wildcards ) return false;
				if ( p.equals( ">" ) && i != parts.length - 1 ) return false;
			}
		}
		return true;
	}

	static boolean matches( String pattern, String subject )
	{
		if ( pattern.equals( subject ) ) return true;
		String[] p = pattern.split( "\\." );
		String[] s = subject.split( "\\." );
		for ( int i = 0; i < p.length; i++ )
		{
			if ( p[i].equals( ">" ) ) return s.length > i;
			if ( i >= s.length ) return false;
			if ( !p[i].equals( "*" ) && !p[i].equals( s[i] ) ) return false;
		}
		return p.length == s.length;
	}
}

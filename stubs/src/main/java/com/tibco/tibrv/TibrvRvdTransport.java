// Stand-in for the maker's bus library class TibrvRvdTransport: the network transport; it joins the bus through a relay on 127.0.0.1 at the daemon port, starting the relay when none runs.
package com.tibco.tibrv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Messages pass between the transports of all processes on this machine that name the same
 * daemon port and service. The first transport that finds no relay at the port starts one in
 * its own process; when that process ends, the other transports start a new one and join it.
 */
public class TibrvRvdTransport extends TibrvTransport
{
	private static final int DEFAULT_PORT = 7500;
	private static final long RELINK_WAIT_MILLIS = 3000;
	private static final byte HELLO = 1, SUB = 2, UNSUB = 3, MSG = 4;

	final String mId = UUID.randomUUID().toString().replace( "-", "" ).substring( 0, 16 );
	private final String mService;
	private final int mPort;
	private final List<TibrvListener> mListeners = new CopyOnWriteArrayList<TibrvListener>();
	private volatile boolean mValid = true;
	private Socket mSocket;
	private OutputStream mOut;

	public TibrvRvdTransport( String service, String network, String daemon ) throws TibrvException
	{
		mService = service == null ? "" : service.trim();
		mPort = port( daemon );
		try
		{
			link( join( mPort ) );
		}
		catch ( IOException e )
		{
			throw new TibrvException( "Cannot reach the bus relay at 127.0.0.1:" + mPort, e );
		}
		Thread reader = new Thread( new Runnable()
		{
			public void run()
			{
				receive();
			}
		}, "TibrvRvdTransport-" + mPort );
		reader.setDaemon( true );
		reader.start();
	}

	/** The fourth argument is passed on by the callers and not interpreted by this stand-in. */
	public TibrvRvdTransport( String service, String network, String daemon, String ticket ) throws TibrvException
	{
		this( service, network, daemon );
	}

	TibrvRvdTransport net()
	{
		return this;
	}

	public void destroy()
	{
		mValid = false;
		mListeners.clear();
		synchronized ( this )
		{
			try
			{
				if ( mSocket != null ) mSocket.close();
			}
			catch ( IOException e )
			{
				// closing anyway
			}
		}
	}

	/** The port of a daemon parameter such as "7500", "tcp:7500" or "tcp:host:7500"; the relay is always local. */
	static int port( String daemon ) throws TibrvException
	{
		if ( daemon == null || daemon.trim().length() == 0 ) return DEFAULT_PORT;
		String d = daemon.trim();
		String p = d.substring( d.lastIndexOf( ':' ) + 1 );
		if ( p.length() == 0 ) return DEFAULT_PORT;
		try
		{
			return Integer.parseInt( p );
		}
		catch ( NumberFormatException e )
		{
			throw new TibrvException( "Invalid daemon parameter: " + daemon );
		}
	}

	void subscribe( TibrvListener listener ) throws TibrvException
	{
		if ( !mValid ) throw new TibrvException( "Transport destroyed" );
		synchronized ( this )
		{
			mListeners.add( listener );
			try
			{
				// without a link, the new link subscribes every listener
				if ( mOut != null ) write( subscription( SUB, listener ) );
			}
			catch ( IOException e )
			{
				// the subscription is sent again when the link to the relay is back
			}
		}
	}

	void unsubscribe( TibrvListener listener )
	{
		synchronized ( this )
		{
			if ( !mListeners.remove( listener ) || !mValid ) return;
			try
			{
				if ( mOut != null ) write( subscription( UNSUB, listener ) );
			}
			catch ( IOException e )
			{
				// a new link subscribes only the listeners left
			}
		}
	}

	/** Sends the message to the relay; a redelivered certified message reaches certified listeners only. */
	void publish( TibrvMsg msg, boolean redelivery ) throws TibrvException
	{
		if ( !mValid ) throw new TibrvException( "Transport destroyed" );
		String subject = msg.getSendSubject();
		if ( subject == null ) throw new TibrvException( "Message has no send subject" );
		try
		{
			ByteArrayOutputStream rest = new ByteArrayOutputStream();
			DataOutputStream r = new DataOutputStream( rest );
			r.writeBoolean( msg.getReplySubject() != null );
			if ( msg.getReplySubject() != null ) r.writeUTF( msg.getReplySubject() );
			r.writeBoolean( msg.mCmSender != null );
			if ( msg.mCmSender != null )
			{
				r.writeUTF( msg.mCmSender );
				r.writeLong( msg.mCmSequence );
			}
			r.writeBoolean( redelivery );
			byte[] body = msg.getAsBytes();
			r.writeInt( body.length );
			r.write( body );
			r.flush();
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			DataOutputStream f = new DataOutputStream( frame );
			f.writeByte( MSG );
			f.writeUTF( subject );
			f.write( rest.toByteArray() );
			f.flush();
			write( frame.toByteArray() );
		}
		catch ( IOException e )
		{
			throw new TibrvException( "Send failed, no link to the bus relay at 127.0.0.1:" + mPort, e );
		}
	}

	/** Hands a message made in this process, such as an advisory, to this transport's own listeners. */
	void deliverLocal( TibrvMsg msg )
	{
		for ( TibrvListener l : mListeners )
		{
			if ( l.group() == null && matches( l.getSubject(), msg.getSendSubject() ) ) l.deliver( msg );
		}
	}

	/** Writes a frame; while the link is being made again (the relay moved), waits for it a little. */
	private synchronized void write( byte[] payload ) throws IOException
	{
		long deadline = System.currentTimeMillis() + RELINK_WAIT_MILLIS;
		while ( mOut == null && mValid && System.currentTimeMillis() < deadline )
		{
			try
			{
				wait( 50 );
			}
			catch ( InterruptedException e )
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		if ( mOut == null ) throw new IOException( "No link to the relay" );
		writeFrame( mOut, payload );
	}

	private byte[] subscription( byte op, TibrvListener listener ) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream( b );
		d.writeByte( op );
		d.writeUTF( listener.getSubject() );
		d.writeUTF( listener.group() == null ? "" : listener.group() );
		d.flush();
		return b.toByteArray();
	}

	/** Takes a new link to the relay and subscribes every listener on it. */
	private synchronized void link( Socket socket ) throws IOException
	{
		mSocket = socket;
		mOut = socket.getOutputStream();
		notifyAll();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream( b );
		d.writeByte( HELLO );
		d.writeUTF( mService );
		d.flush();
		write( b.toByteArray() );
		for ( TibrvListener l : mListeners ) write( subscription( SUB, l ) );
	}

	private void receive()
	{
		while ( mValid )
		{
			Socket socket;
			synchronized ( this )
			{
				socket = mSocket;
			}
			try
			{
				DataInputStream in = new DataInputStream( socket.getInputStream() );
				for ( ; ; ) dispatch( new DataInputStream( new ByteArrayInputStream( readFrame( in ) ) ) );
			}
			catch ( IOException e )
			{
				// the relay went away: join or start a new one
			}
			synchronized ( this )
			{
				mOut = null;
			}
			while ( mValid )
			{
				try
				{
					Socket s = join( mPort );
					if ( mValid ) link( s );
					else s.close();
					break;
				}
				catch ( IOException e )
				{
					try
					{
						Thread.sleep( 200 );
					}
					catch ( InterruptedException ie )
					{
						return;
					}
				}
			}
		}
	}

	private void dispatch( DataInputStream in ) throws IOException
	{
		if ( in.readByte() != MSG ) return;
		String subject = in.readUTF();
		List<String> groups = new ArrayList<String>();
		for ( int n = in.readInt(); n > 0; n-- ) groups.add( in.readUTF() );
		String reply = in.readBoolean() ? in.readUTF() : null;
		String cmSender = in.readBoolean() ? in.readUTF() : null;
		long cmSequence = cmSender != null ? in.readLong() : 0;
		boolean redelivery = in.readBoolean();
		byte[] body = new byte[in.readInt()];
		in.readFully( body );
		for ( TibrvListener l : mListeners )
		{
			if ( !matches( l.getSubject(), subject ) ) continue;
			if ( l.group() != null && !groups.contains( l.group() ) ) continue;
			if ( redelivery && !l.takesRedelivery() ) continue;
			try
			{
				TibrvMsg msg = new TibrvMsg( body );
				msg.setSendSubject( subject );
				msg.setReplySubject( reply );
				msg.mCmSender = cmSender;
				msg.mCmSequence = cmSequence;
				l.deliver( msg );
			}
			catch ( TibrvException e )
			{
				e.printStackTrace();
			}
		}
	}

	static void writeFrame( OutputStream out, byte[] payload ) throws IOException
	{
		DataOutputStream d = new DataOutputStream( out );
		d.writeInt( payload.length );
		d.write( payload );
		d.flush();
	}

	static byte[] readFrame( DataInputStream in ) throws IOException
	{
		int len = in.readInt();
		if ( len < 0 ) throw new IOException( "Bad frame" );
		byte[] b = new byte[len];
		in.readFully( b );
		return b;
	}

	/** Connects to the relay at the port, starting it in this process when none answers. */
	static Socket join( int port ) throws IOException
	{
		InetAddress local = InetAddress.getLoopbackAddress();
		IOException last = null;
		for ( int attempt = 0; attempt < 50; attempt++ )
		{
			try
			{
				return new Socket( local, port );
			}
			catch ( IOException e )
			{
				last = e;
			}
			try
			{
				ServerSocket server = new ServerSocket();
				server.setReuseAddress( true );
				server.bind( new InetSocketAddress( local, port ) );
				Thread t = new Thread( new Relay( server ), "TibrvRelay-" + port );
				t.setDaemon( true );
				t.start();
			}
			catch ( BindException e )
			{
				// another process started it meanwhile
				try
				{
					Thread.sleep( 20 );
				}
				catch ( InterruptedException ie )
				{
					break;
				}
			}
		}
		throw last;
	}

	/** The relay: passes each message to the links with a matching subscription of the same service, and to one member of each matching distributed queue. */
	static final class Relay implements Runnable
	{
		private final ServerSocket mServer;
		private final List<Peer> mPeers = new CopyOnWriteArrayList<Peer>();
		private final Map<String, Integer> mTurns = new HashMap<String, Integer>();

		Relay( ServerSocket server )
		{
			mServer = server;
		}

		public void run()
		{
			try
			{
				for ( ; ; )
				{
					Peer p = new Peer( mServer.accept() );
					mPeers.add( p );
					Thread t = new Thread( p, "TibrvRelay-link" );
					t.setDaemon( true );
					t.start();
				}
			}
			catch ( IOException e )
			{
				// the relay stops with its server socket
			}
		}

		void route( Peer from, String subject, byte[] rest )
		{
			Map<Peer, List<String>> targets = new LinkedHashMap<Peer, List<String>>();
			Map<String, List<Peer>> groups = new LinkedHashMap<String, List<Peer>>();
			for ( Peer p : mPeers )
			{
				if ( !from.mService.equals( p.mService ) ) continue;
				synchronized ( p.mSubs )
				{
					for ( String key : p.mSubs.keySet() )
					{
						int nl = key.indexOf( '\n' );
						if ( !matches( key.substring( 0, nl ), subject ) ) continue;
						String group = key.substring( nl + 1 );
						if ( group.length() == 0 )
						{
							if ( !targets.containsKey( p ) ) targets.put( p, new ArrayList<String>() );
						}
						else
						{
							List<Peer> members = groups.get( group );
							if ( members == null ) groups.put( group, members = new ArrayList<Peer>() );
							if ( !members.contains( p ) ) members.add( p );
						}
					}
				}
			}
			for ( Map.Entry<String, List<Peer>> g : groups.entrySet() )
			{
				Peer chosen;
				synchronized ( mTurns )
				{
					String key = from.mService + "\n" + g.getKey();
					Integer turn = mTurns.get( key );
					int t = turn == null ? 0 : turn.intValue();
					chosen = g.getValue().get( t % g.getValue().size() );
					mTurns.put( key, Integer.valueOf( t + 1 ) );
				}
				if ( !targets.containsKey( chosen ) ) targets.put( chosen, new ArrayList<String>() );
				targets.get( chosen ).add( g.getKey() );
			}
			for ( Map.Entry<Peer, List<String>> t : targets.entrySet() )
			{
				try
				{
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					DataOutputStream d = new DataOutputStream( b );
					d.writeByte( MSG );
					d.writeUTF( subject );
					d.writeInt( t.getValue().size() );
					for ( String g : t.getValue() ) d.writeUTF( g );
					d.write( rest );
					d.flush();
					t.getKey().send( b.toByteArray() );
				}
				catch ( IOException e )
				{
					t.getKey().close();
				}
			}
		}

		final class Peer implements Runnable
		{
			private final Socket mSocket;
			final Map<String, Integer> mSubs = new HashMap<String, Integer>();
			volatile String mService = "";

			Peer( Socket socket )
			{
				mSocket = socket;
			}

			public void run()
			{
				try
				{
					DataInputStream in = new DataInputStream( mSocket.getInputStream() );
					for ( ; ; )
					{
						DataInputStream f = new DataInputStream( new ByteArrayInputStream( readFrame( in ) ) );
						byte op = f.readByte();
						if ( op == HELLO ) mService = f.readUTF();
						else if ( op == SUB || op == UNSUB )
						{
							String key = f.readUTF() + "\n" + f.readUTF();
							synchronized ( mSubs )
							{
								Integer n = mSubs.get( key );
								int count = ( n == null ? 0 : n.intValue() ) + ( op == SUB ? 1 : -1 );
								if ( count > 0 ) mSubs.put( key, Integer.valueOf( count ) );
								else mSubs.remove( key );
							}
						}
						else if ( op == MSG )
						{
							String subject = f.readUTF();
							byte[] rest = new byte[f.available()];
							f.readFully( rest );
							route( this, subject, rest );
						}
					}
				}
				catch ( IOException e )
				{
					// the link closed
				}
				close();
			}

			synchronized void send( byte[] payload ) throws IOException
			{
				writeFrame( mSocket.getOutputStream(), payload );
			}

			void close()
			{
				mPeers.remove( this );
				try
				{
					mSocket.close();
				}
				catch ( IOException e )
				{
					// closed
				}
			}
		}
	}
}

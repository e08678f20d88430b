// Stand-in for the maker's bus library class TibrvFtMember: a member of a fault-tolerance group; the members elect the active ones by weight.
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every member sends a heartbeat on the group's subject at each heartbeat interval. A member that
 * has been heard within the activation interval is alive. After listening for one activation
 * interval, each member ranks the live members by weight (then the active ones first, then by id)
 * and the first activeGoal of them are active; a member tells its callback, through its queue,
 * when it is to activate or deactivate.
 */
public class TibrvFtMember
{
	public static final int PREPARE_TO_ACTIVATE = 1;
	public static final int ACTIVATE = 2;
	public static final int DEACTIVATE = 3;

	private final String mId = UUID.randomUUID().toString();
	private final TibrvFtMemberCallback mCallback;
	private final TibrvTransport mTransport;
	private final String mGroup;
	private final int mWeight;
	private final int mActiveGoal;
	private final long mActivationMillis;
	private final long mStart = System.currentTimeMillis();
	private final Map<String, Peer> mPeers = new HashMap<String, Peer>();
	private boolean mActive = false;

	public TibrvFtMember( TibrvQueue queue, TibrvFtMemberCallback callback, TibrvTransport transport, String groupName, int weight,
		int activeGoal, double heartbeatInterval, double prepareInterval, double activationInterval, Object closure ) throws TibrvException
	{
		if ( queue == null || callback == null || transport == null ) throw new TibrvException( "Member needs a queue, a callback and a transport" );
		if ( groupName == null || !TibrvTransport.isValidSubject( groupName, false ) ) throw new TibrvException( "Invalid group name: " + groupName );
		if ( activeGoal < 1 || heartbeatInterval <= 0 || activationInterval <= heartbeatInterval )
			throw new TibrvException( "Invalid goal or intervals: " + activeGoal + ", " + heartbeatInterval + ", " + activationInterval );
		mCallback = callback;
		mTransport = transport;
		mGroup = groupName;
		mWeight = weight;
		mActiveGoal = activeGoal;
		mActivationMillis = (long) ( activationInterval * 1000 );
		new TibrvListener( queue, new TibrvMsgCallback()
		{
			public void onMsg( TibrvListener listener, TibrvMsg msg )
			{
				heard( msg );
			}
		}, transport, subject(), null );
		new TibrvTimer( queue, new TibrvTimerCallback()
		{
			public void onTimer( TibrvTimer timer )
			{
				beat();
			}
		}, heartbeatInterval, null );
	}

	private String subject()
	{
		return "_RVFT.HEARTBEAT." + mGroup;
	}

	private void heard( TibrvMsg msg )
	{
		try
		{
			String id = (String) msg.get( "id" );
			if ( id == null || id.equals( mId ) ) return;
			mPeers.put( id, new Peer( id, (int) msg.getAsLong( "weight", 0 ), msg.getAsLong( "active", 0 ) != 0, System.currentTimeMillis() ) );
		}
		catch ( TibrvException e )
		{
			e.printStackTrace();
		}
	}

	private void beat()
	{
		try
		{
			TibrvMsg hb = new TibrvMsg();
			hb.add( "id", mId );
			hb.add( "weight", Integer.valueOf( mWeight ) );
			hb.add( "active", Integer.valueOf( mActive ? 1 : 0 ) );
			hb.setSendSubject( subject() );
			mTransport.send( hb );
		}
		catch ( TibrvException e )
		{
			// no link to the bus just now: the others miss this beat, the next one is sent as usual
		}
		long now = System.currentTimeMillis();
		if ( now - mStart < mActivationMillis ) return;
		List<Peer> live = new ArrayList<Peer>();
		for ( Peer p : mPeers.values() )
		{
			if ( now - p.mSeen <= mActivationMillis ) live.add( p );
		}
		Peer self = new Peer( mId, mWeight, mActive, now );
		live.add( self );
		Collections.sort( live, new Comparator<Peer>()
		{
			public int compare( Peer a, Peer b )
			{
				if ( a.mWeight != b.mWeight ) return a.mWeight > b.mWeight ? -1 : 1;
				if ( a.mActive != b.mActive ) return a.mActive ? -1 : 1;
				return a.mId.compareTo( b.mId );
			}
		} );
		boolean shouldBeActive = live.indexOf( self ) < mActiveGoal;
		if ( shouldBeActive != mActive )
		{
			mActive = shouldBeActive;
			mCallback.onFtAction( this, mGroup, mActive ? ACTIVATE : DEACTIVATE );
		}
	}

	private static final class Peer
	{
		final String mId;
		final int mWeight;
		final boolean mActive;
		final long mSeen;

		Peer( String id, int weight, boolean active, long seen )
		{
			mId = id;
			mWeight = weight;
			mActive = active;
			mSeen = seen;
		}
	}
}

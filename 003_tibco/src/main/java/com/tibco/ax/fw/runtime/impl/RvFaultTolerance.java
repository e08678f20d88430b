/*
 * Joins a TIBCO Rendezvous fault-tolerance group and blocks the caller until the group tells this
 * member to activate or deactivate. The constructor builds a private queue, an rvd transport, the
 * group member and a listener for the group's advisory messages, and routes all their events to
 * one FtMemberCallback on that queue. runRvFT then dispatches that queue itself. The callback only
 * records what arrived, and the loop reads those flags after each dispatch, so the flags are only
 * consistent when read from the thread calling runRvFT.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvFtMember;
import com.tibco.tibrv.TibrvFtMemberCallback;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.Serializable;

/**
 * A class used to create a Rendezvous Fault tolerance service and 'run'/manage the RV service.
 */
public class RvFaultTolerance implements Serializable
{
	/**
	 * Carries both the fault-tolerance callbacks and the advisory messages; nothing reaches the
	 * callback unless runRvFT dispatches this queue.
	 */
	private TibrvQueue queue;
	/**
	 * Shared sink for both event kinds; runRvFT clears and reads its flags around every dispatch.
	 */
	private FtMemberCallback callback;

	/**
	 * Static factory that only forwards to the protected constructor, so any setup failure
	 * surfaces as the GtwyRuntimeException thrown there.
	 */
	public static RvFaultTolerance sCreateRvFT( String service,
												String network,
												String daemon,
												String groupName,
												int weight,
												double heartbeatInterval,
												double activationInterval,
												BCTrace trace )
	{
		return new RvFaultTolerance( service, network, daemon, groupName, weight, heartbeatInterval, activationInterval, trace );
	}
	
	protected RvFaultTolerance( String service,
								String network,
								String daemon,
								String groupName,
								int weight,
								double heartbeatInterval,
								double activationInterval,
								BCTrace trace )
	{
		trace.debug( "Rv Fault Tolerance initializing, "
						+ "service='" + service + "', network='" + network + "', daemon='" + daemon + "', "
						+ "groupName='" + groupName + "', weight='" + weight
						+ "', heartbeatInterval='" + heartbeatInterval + "', activationInterval='" + activationInterval + "'" );
		TibrvRvdTransport transport = null;
		try
		{
			// create transport
			queue = new TibrvQueue();
			// The queue is named after the group, e.g. group "GW" gives "GWtibrvQueue".
			queue.setName( groupName + "tibrvQueue" );
			transport = new TibrvRvdTransport( service, network, daemon );
			// create fault-tolerance
			callback = new FtMemberCallback();
			// Joins the group with the given weight; 1 is passed as the active goal, 0.0 as the
			// preparation interval and null as the closure.
			new TibrvFtMember( queue, callback, transport, groupName, weight, 1,
								heartbeatInterval, 0.0, activationInterval, null );
			// listen to the RVFT advisory messages of this group
			new TibrvListener( queue, callback, transport, "_RV.*.RVFT.*." + groupName, null );
		}
		catch ( Exception e )
		{
			trace.error( "Rv fault tolerance initialization failed" );
			trace.error( e );
			// Releases whatever was already created before wrapping the failure; the null checks
			// cover a failure that happens before the transport or the queue exists.
			if ( transport != null ) transport.destroy();
			if ( queue != null ) queue.destroy();
			throw new GtwyRuntimeException( "Failed to create RV FT Transport.", e );
		}
	}

	/**
	 * Dispatches the queue until an activate or deactivate action is received and returns that action.
	 */
	public Integer runRvFT( BCTrace trace )
	{
		try
		{
			for ( ; ; )
			{
				if ( callback == null ) throw new GtwyRuntimeException( "RV FT initialization failed." );
				// Flags are cleared before each dispatch so that the checks below only see the
				// event delivered by this dispatch and not a stale one from an earlier round.
				callback.reset();
				queue.dispatch();
				// Actions are checked before advisory messages; any action other than ACTIVATE or
				// DEACTIVATE, such as PREPARE_TO_ACTIVATE, is only logged and the loop waits for
				// the next event.
				if ( callback.receivedAction() )
				{
					int action = callback.getAction();
					switch ( action )
					{
						case TibrvFtMember.ACTIVATE:
						case TibrvFtMember.DEACTIVATE:
						{
							trace.info( "Rv FT, received action: " + callback.actionToString( action ) );
							// The action code is returned boxed, so the caller compares it with
							// TibrvFtMember.ACTIVATE or TibrvFtMember.DEACTIVATE.
							return new Integer( action );
						}
						default:
						{
							trace.warn( "Rv FT, received unsupported/unrecognized action: " + callback.actionToString( action ) );
						}
					}
				}
				else if ( callback.receivedMessage() )
				{
					TibrvMsg msg = callback.getMessage();
					// display message from rvft
					trace.warn( "#### RVFT ADVISORY: " + msg.getSendSubject() );
					trace.warn( msg.toString() );
				}
			}
		}
		catch ( InterruptedException e )
		{
			throw new GtwyRuntimeException( "Rv FT interrupted", e );
		}
		catch ( TibrvException e )
		{
			throw new GtwyRuntimeException( "Error dispatching from Rv fault tolerance queue", e );
		}
	}
	
	/**
	 * Records the last fault tolerance action and the last advisory message received.
	 */
	class FtMemberCallback implements TibrvFtMemberCallback, TibrvMsgCallback
	{
		private boolean mActionReceived = false;
		private boolean mMsgReceived = false;
		private int mAction;
		private TibrvMsg mMsg;
		
		/**
		 * Called during queue dispatch; keeps only the latest action, overwriting any earlier one
		 * until the next reset.
		 */
		public void onFtAction( TibrvFtMember member, String ftgroupName, int action )
		{
			mAction = action;
			mActionReceived = true;
		}

		/**
		 * Keeps only the latest advisory message; the subject it was sent on is read from it later
		 * for logging.
		 */
		public void onMsg( TibrvListener listener, TibrvMsg msg )
		{
			mMsg = msg;
			mMsgReceived = true;
		}

		public void reset()
		{
			mActionReceived = false;
			mMsgReceived = false;
		}
		
		/**
		 * Names the three known action codes; any other value is returned as its decimal text,
		 * e.g. 7 gives "7".
		 */
		public String actionToString( int action )
		{
			switch ( action )
			{
				case TibrvFtMember.PREPARE_TO_ACTIVATE:
					return "TibrvFtMember.PREPARE_TO_ACTIVATE";
				case TibrvFtMember.ACTIVATE:
					return "TibrvFtMember.ACTIVATE";
				case TibrvFtMember.DEACTIVATE:
					return "TibrvFtMember.DEACTIVATE";
			}
			return String.valueOf( action );
		}
		
		public boolean receivedAction() { return mActionReceived; }
		public boolean receivedMessage() { return mMsgReceived; }
		public int getAction() { return mAction; }
		public TibrvMsg getMessage() { return mMsg; }
	}
}

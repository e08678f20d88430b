package com.tibco.ax.fw.runtime.transport.recovery.impl;

import com.tibco.ax.fw.runtime.transport.recovery.IConstants;
import com.tibco.ax.fw.runtime.transport.recovery.IRecoveryInfo;
import com.tibco.ax.fw.runtime.transport.recovery.PeerAdvisory;
import com.tibco.ax.fw.runtime.transport.recovery.RecoveryException;
import com.tibco.ax.fw.runtime.transport.recovery.event.ConsumerEvent;
import com.tibco.ax.fw.runtime.transport.recovery.event.Event;
import com.tibco.ax.fw.runtime.transport.recovery.event.MarkEvent;
import com.tibco.ax.fw.runtime.transport.recovery.event.ProducerEvent;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class stores all the information about the recovery of a message.
 *
 * @exclude
 */
public class RecoveryInfoImpl implements IRecoveryInfo, Serializable, IConstants {

	/**
	 * Producer, consumer and marker events share one list in the order they were recorded.
	 * toString numbers them from 1 in that order.
	 */
	private Vector<Event> pcevents = new Vector<Event>();
	private boolean isNew = true;
	private boolean isPersistent = true;
	private MarkEvent marker;
	private String id; // user, human friendly
	private String origId; // internal, never change
	private String transactionId; // transaction id
	private String agent;
	private long expectedLength = -1; // When publishing or subscribing, define the expected message size.

	/**
	 * Transient fields are not written when this object is serialized. After it is read back from
	 * disk they are null or false until set again.
	 */
	private transient Object descriptor;
	private transient Object payload;
	private transient boolean isReply = false;
	private Serializable extraInfo = null;
	
	private String file;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss:SSS [z]");
	
	/**
	 * Constructor
	 * 
	 * @param id
	 * @param origId
	 */
	public RecoveryInfoImpl (String id, String origId) {
		this (id, origId, true);
	}

	/**
	 * Constructor
	 *  
	 * @param id
	 * @param origId
	 * @param isPersistent
	 */
	public RecoveryInfoImpl (String id, String origId, boolean isPersistent) {
		super ();
		this.id = id;
		this.origId = origId;
		this.isPersistent = isPersistent;
		
		// Both initial events use the same Calendar, so they carry the same timestamp. Setting the
		// marker here means a relative mark always has a base position to add to.
		Calendar c = Calendar.getInstance ();
		pcevents.add (new ProducerEvent (c, 0, "New Attempt"));
		this.mark (new MarkEvent (c, 0, false, "New Recovery", null));
	}
	
	/**
	 * Records a consumer event
	 * 
	 * @param adv
	 *            The peer advisory holding the offset and advisory text
	 */
	public void updateConsumerEvent(PeerAdvisory adv) {
		pcevents.add (new ConsumerEvent (Calendar.getInstance(), adv.getOffset(), adv.getAdvisory()));
	}

	/**
	 * Records a producer event
	 * 
	 * @param adv
	 *            The peer advisory holding the offset and advisory text
	 */
	public void updateProducerEvent(PeerAdvisory adv) {
		pcevents.add (new ProducerEvent (Calendar.getInstance(), adv.getOffset(), adv.getAdvisory()));
	}

	/**
	 * Updates the marker
	 * 
	 * @param me The marker event
	 */
	public void mark(MarkEvent me) {
		// A null event is ignored and the current marker stays unchanged.
		if (me == null) return;
		
		if (me.isRelative()) {
			// A relative restore point is added to the current one and stored as absolute. For
			// example, marker 1000 plus relative 500 gives 1500, and the next relative mark adds
			// to 1500.
			long rp = marker.getRestorePoint() + me.getRestorePoint();
			me = new MarkEvent (me.getTime(), rp, false, me.getAdvisory(), me.getIntegrityInfo());
		}
		pcevents.add (me);
		marker = me;
	}

	public boolean isNew () {
		return this.isNew;
	}

	public Object getDescriptor() {
		return this.descriptor;
	}

	public Object getPayload() {
		return this.payload;
	}
	
	/**
	 * Sets the descriptor object
	 * 
	 * @param desc The descriptor object
	 */
	public void setDescriptor (Object desc) {
		this.descriptor = desc;
	}
	
	/**
	 * Sets the payload object
	 * 
	 * @param pl The payload object
	 */
	public void setPayload (Object pl) {
		this.payload = pl;
	}
	
	/**
	 * Marks the message as new
	 * 
	 * @param n
	 *            True, if the message is new
	 */
	public void setNew (boolean n) {
		this.isNew = n;
	}
	
	/**
	 * Returns the string representation of this object
	 * 
	 * @return The string representation of this object
	 */
	public String toString() {
		final StringBuffer sb = new StringBuffer ();
		// The marker is set in the constructor, so it is not null here.
		sb.append ("Recovery Info: '").append(getOrigId ()).append("' - Current position: ").append (getMarker().getRestorePoint ()).append(". ");
		
		int att = 1;
		Event evt;
		for (Iterator it = pcevents.iterator (); it.hasNext (); ) {
			evt = (Event)it.next ();
			// Any event that is neither a producer nor a consumer event is labelled as a marker.
			String pfx = ((evt instanceof ProducerEvent) ? "[Publisher]" : (evt instanceof ConsumerEvent) ? "[Consumer]" : "[Marker]");
			sb.append(pfx + ": Evt #").append(att).append(": at ")
				.append(sdf.format(evt.getTime().getTime()))
				.append("; marked: ").append(evt.getRestorePoint()).append(" ");
			if (evt.getAdvisory () != null)	sb.append (" [" + evt.getAdvisory () + "] ");
			att++;
		}
		
		return sb.toString ();
	}

	/**
	 * Returns the id that was given to this recovery.
	 * 
	 * @return The id that was given to this recovery
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the original id that was given to this recovery when created.
	 * 
	 * @return The original id that was given to this recovery when created
	 */
	public String getOrigId () {
		return this.origId;
	}
	
	/**
	 * Returns an unmodifyable list of events
	 * 
	 * @return An unmodifyable list of events
	 */
	protected List<Event> getEvents () {
		return Collections.unmodifiableList (pcevents);
	}
	
	public RandomAccessFile getPayloadFileAsRAF () {
		try {
			// Mode "rws" opens the file for reading and writing and creates it if it is absent. It
			// also writes content and metadata synchronously to storage. A null file name makes
			// the File constructor throw, and that is reported as a RecoveryException.
			final RandomAccessFile raf = new RandomAccessFile (new File (file), "rws");
			// Access resumes at the current restore point. RandomAccessFile allows seeking past
			// the end of the file.
			raf.seek (marker.getRestorePoint ());
			return raf;
		} catch (Exception e) {
			throw new RecoveryException ("Failed to locate file: " + file, e);
		}
	}
	
	public File getPayloadFile () {
		return new File (file);
	}
	
	/**
	 * Returns the offset for the recovery data
	 * 
	 * @return The offset for the recovery data
	 */
	public long getPosition () {
		return getMarker ().getRestorePoint ();
	}
	
	public void setFileName (String file) {
		this.file = file;
	}
	
	public String getFileName () {
		return this.file;
	}
	
	public boolean isReply () {
		return this.isReply;
	}
	
	public void setReply (boolean reply) {
		this.isReply = reply;
	}
	
	public MarkEvent getMarker () {
		return this.marker;
	}
	
	protected void debug (String msg) {
		debug (null, msg);
	}
	
	protected void debug (String id, String msg) {
		final String idref = (id != null) ? "[" + id + "] " : "[N/A] ";
		if (mTrace.isDebug()) mTrace.debug ("Recovery: " + idref + msg);
	}

	public long getExpectedLength () {
		return this.expectedLength;
	}
	
	public boolean isFullyReceived () {
		// With the default expected length of -1, this stays false as long as the restore point is
		// non-negative.
		return this.getExpectedLength() == getMarker ().getRestorePoint ();
	}
	
	/**
	 * Sets the expected length
	 * 
	 * @param expectedLength The expected length
	 */
	public void setExpectedLength (long expectedLength) {
		this.expectedLength = expectedLength;
	}
	
	/**
	 * Static, so it is shared by all instances and is not part of the serialized state.
	 */
	protected static transient BCTrace mTrace = TracerFactory.getTracer();

	/**
	 * Returns true, if persistence must be enforced (default).
	 * 
	 * @return True, if persistence must be enforced (default)
	 */
	public boolean isPersistent() {
		return isPersistent;
	}

	/**
	 * Sets the persistent state for this recovery
	 * 
	 * @param persistent True, if the data must be persisted
	 */
	public void setPersistent(boolean persistent) {
		this.isPersistent = persistent;
	}

	/**
	 * Set the transaction id.
	 */
	@Override
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * Returns the transaction id.
	 */
	@Override
	public String getTransactionId() {
		return this.transactionId;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	/**
	 * @return the extraInfo
	 */
	public Serializable getExtraInfo() {
		return extraInfo;
	}

	/**
	 * @param extraInfo the extraInfo to set
	 */
	public void setExtraInfo(Serializable extraInfo) {
		this.extraInfo = extraInfo;
	}

}

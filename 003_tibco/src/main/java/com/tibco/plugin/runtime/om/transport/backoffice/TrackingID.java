package com.tibco.plugin.runtime.om.transport.backoffice;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.collections.list.UnmodifiableList;

/**
 * Tracking ID with multiple track levels
 */
public class TrackingID implements Serializable {
    private String id;
    private Vector tracks = new Vector();
    /**
     * Defaults to true. This class only stores the flag.
     */
    private boolean autoAdd = true;

    /**
     * Creates an instance of the TrackingID class
     *
     * @param id
     */
    public TrackingID(String id) {
        this.id = id;
    }

    /**
     * Creates an instance of the TrackingID class
     *
     * @param id
     * @param track
     */
    public TrackingID(String id, String track) {
        this.id = id;
        tracks.add(track);
    }

    /**
     * Creates an instance of the TrackingID class
     *
     * @param id
     * @param trs
     */
    public TrackingID(String id, Vector trs) {
        this.id = id;
        // The elements of trs are copied in order, so later changes to trs do not affect this
        // instance. A null trs throws NullPointerException.
        tracks.addAll(trs);
    }

    /**
     * Adds a track to the TrackingID instance
     *
     * @param track
     */
    public void addTrack(String track) {
        tracks.add(track);
    }

    /**
     * Returns the ID
     *
     * @return String
     */
    public String getID() {
        return id;
    }

    /**
     * Returns the List of tracking items
     * @return List
     */
    public List getTracks() {
        // The view is read-only but wraps tracks directly, so later addTrack calls show through
        // it.
        return UnmodifiableList.decorate(tracks);
    }

    /**
     * Sets the auto add property
     * @param auto
     */
    public void setAutoAdd(boolean auto) {
        autoAdd = auto;
    }

    /**
     * Returns the auto add property
     * @return boolean
     */
    public boolean isAutoAdd() {
        return autoAdd;
    }

}   // end: TrackingID

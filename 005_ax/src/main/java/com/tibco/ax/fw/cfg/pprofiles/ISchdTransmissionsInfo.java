package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IStoreItem;

import java.util.Date;

/**
 * Represents the schedule (represents the Scheduled Transmission Info) for when documents for a
 * partner can be exchanged between the Hub Owner's host and the partner, or the Recipient community
 * for a Discovery Service. The general settings are the window for transaction exchange, the flow
 * control threshold number (the number of transactions allowed within the window), and the
 * frequencies, or on which days of the week, that a transaction may be exchanged. In addition, for
 * discovery purposes, there is a flow control threshold in milliseconds associated with Positive
 * Responses and a threshold in milliseconds associated with acknowledgements.
 * 
 * 
 */
public interface ISchdTransmissionsInfo
{
    /**
     * Get the owner store object.
     * 
     * @return Owner
     */
    public IStoreItem getOwner();

    /**
     * Whether or not transactions are to be limited to specific periods of time.
     * 
     * @return The enable flag value.
     */
    public boolean getEnabled();

    /**
     * Set whether or not transactions are to be limited to specific periods of time.
     * 
     * @param parg0 Flag to set.
     */
    public void setEnabled(boolean parg0);

    /**
     * Get the Time window (in UTC), during which documents may be transmitted.
     * 
     * @return Transmission window (with possible values being 24 hours or a specific time of the
     *         day).
     */
    public BCSchdTxConstant getTransmissionWindow();

    /**
     * Set the Time window (in UTC), during which documents may be transmitted.
     * 
     * @param parg0 The transmission window attribute to set.
     */
    public void setTransmissionWindow(BCSchdTxConstant parg0);

    /**
     * Return the days of the week on which outgoing transmissions may occur.
     * 
     * @return the array of BCSchdTxConstant that represents the days (by way of weekday constants
     *         permitted values) scheduled for messages.
     */
    public BCSchdTxConstant[] getDaysOfWeekScheduled();

    /**
     * Remove the weekday from the days on which outgoing transmissions may occur.
     * 
     * @param parg0 the weekday if within the scheduled weekdays list.
     */
    public void removeDayOfWeekFromSchedule(BCSchdTxConstant parg0);

    /**
     * Add the weekday to the days on which outgoing transmissions may occur.
     * 
     * @param parg0 the weekday if within the scheduled weekdays list.
     */
    public void addDayOfWeekToSchedule(BCSchdTxConstant parg0);

    /**
     * First time when transmissions can occur.
     * 
     * @return The number of milliseconds since the beginning of the day when the first transmission
     *         may occur.
     */
    public int getStartTime();

    /**
     * Set the first time when transmissions can occur.
     * 
     * @param parg0 The number of milliseconds since the beginning of the day when the first
     *            transmission may occur.
     */
    public void setStartTime(int parg0);

    /**
     * Last time after which no other transmissions can occur.
     * 
     * @return ibid
     */
    public int getEndTime();

    /**
     * Set the Last time after which no other transmissions can occur.
     * 
     * @param parg0 The number of milliseconds since the beginning of the day when the last
     *            transmission may occur.
     */
    public void setEndTime(int parg0);

    /**
     * Returns a list of non recurring dates on which transmissions may occur.
     * 
     * @return ibid
     */
    public java.util.Map getSpecificDatesScheduled();

    /**
     * Add a new non recurring dates on which transmissions may occur.
     * 
     * @param parg0 The non recurring date to be scheduled (eliminates duplicate scheduling).
     */
    public void addSpecificDateToSchedule(Date parg0);

    /**
     * Remove the non recurring date on which transmissions may occur.
     * 
     * @param parg0 The non recurring date to be removed from schedule (no-op for non-existent
     *            scheduled dates).
     */
    public void removeSpecificDateFromSchedule(Date parg0);

    /**
     * Return the flow control threshold (number of transactions allowed in window, whether window
     * is daily or specific to a time of the day).
     * 
     * @return ibid
     */
    public int getMaxTransThreshold();

    /**
     * Set the flow control threshold (number of transactions allowed in window, whether window is
     * daily or specific to a time of the day).
     * 
     * @param parg0 The maximum number of transactions allowed by the window (flow control threshold
     *            must be at least 1).
     */
    public void setMaxTransThreshold(int parg0);

    /**
     * Return the transmission frequency (whether daily [all week days are selected] or per days of
     * the week).
     * 
     * @return ibid
     */
    public BCSchdTxConstant getFrequency();

    /**
     * Set the transmission frequency (whether daily [all week days are selected] or per days of the
     * week).
     * 
     * @param parg0 The new transmission frequency (if not BC_FREQUENCY_WEEKDAYS, the transmission
     *            days are set to all weekdays).
     */
    public void setFrequency(BCSchdTxConstant parg0);

}

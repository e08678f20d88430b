/*
 * Wraps an OmXmlFrag that holds scheduled-transmission settings: an enabled flag, a window, a
 * frequency, start and end times in seconds, a transaction threshold, a bitmask of weekdays and a
 * list of specific dates. Scalar properties are read and written straight through the frag by gs
 * and set. Specific dates are instead copied by iniz into mSDs, keyed by their "MM/dd" text, and
 * written back only when getFrag is called. Callers must therefore call getFrag before the frag is
 * persisted, and resync or setFrag reloads the map, which discards any date edits not yet written
 * back.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.pprofiles.BCSchdTxConstant;
import com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo;
import com.tibco.ax.fw.util.MiscUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;

/**
 * OM implementation of {@link ISchdTransmissionsInfo}
 * 
 * 
 * 
 */
public class OmSchdTransmissionsInfo implements ISchdTransmissionsInfo,
        BCConstants {

    private OmStoreItem m_owner;

    /**
     * @param owner
     *            the item that owns this
     */
    public OmSchdTransmissionsInfo(OmXmlFrag frag, OmStoreItem owner) {
        // iniz calls f.getValue directly, so a null frag fails here with a NullPointerException
        // even though gs and set allow a null mFrag later.
        iniz(frag);
        m_owner = owner;
    }

    public IStoreItem getOwner() {
        return m_owner;
    }

    /**
     * @return the frag, with the scheduled dates written back into it
     */
    public OmXmlFrag getFrag() {
        // Date edits made through addSpecificDateToSchedule and removeSpecificDateFromSchedule
        // reach the frag only at this point; the list follows HashMap iteration order, not date
        // order.
        mFrag.setValue("ScheduledDates", map2Sdates());
        return mFrag;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo#getEnabled()
     */
    public boolean getEnabled() {
        // gs turns a missing value into a blank string, so a missing value falls back to the false
        // default passed here.
        return MiscUtil.getAsBoolean(gs("IsEnabled"), false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo#setEnabled(boolean)
     */
    public void setEnabled(boolean b) {
        set("IsEnabled", b);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo#getTransmissionWindow()
     */
    public BCSchdTxConstant getTransmissionWindow() {
        return BCSchdTxConstant.fromString(gs("TransmissionWindow"));
    }

    public void setTransmissionWindow(BCSchdTxConstant c) {
        set("TransmissionWindow", c);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo#getDaysOfWeekScheduled()
     */
    public BCSchdTxConstant[] getDaysOfWeekScheduled() {
        // ScheduledDays is a bitmask built by toInt; for example Monday plus Wednesday is 0x2 |
        // 0x8 = 10, which yields [MONDAY, WEDNESDAY].
        int dow = MiscUtil.getAsInt(gs("ScheduledDays"), 0);
        List l = new ArrayList();

        if (dow != 0) { // 0 is the default value for the property
            // The checks run from Monday to Sunday, so the result is always in that order whatever
            // order the days were added in.
            if (isDay(dow, BCSchdTxConstant.MONDAY))
                l.add(BCSchdTxConstant.MONDAY);
            if (isDay(dow, BCSchdTxConstant.TUESDAY))
                l.add(BCSchdTxConstant.TUESDAY);
            if (isDay(dow, BCSchdTxConstant.WEDNESDAY))
                l.add(BCSchdTxConstant.WEDNESDAY);
            if (isDay(dow, BCSchdTxConstant.THURSDAY))
                l.add(BCSchdTxConstant.THURSDAY);
            if (isDay(dow, BCSchdTxConstant.FRIDAY))
                l.add(BCSchdTxConstant.FRIDAY);
            if (isDay(dow, BCSchdTxConstant.SATURDAY))
                l.add(BCSchdTxConstant.SATURDAY);
            if (isDay(dow, BCSchdTxConstant.SUNDAY))
                l.add(BCSchdTxConstant.SUNDAY);
        }

        return (BCSchdTxConstant[]) l.toArray(new BCSchdTxConstant[] {});
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo#removeDayOfWeekFromSchedule(com.tibco.ax.fw.cfg.pprofiles.BCSchdTxConstant)
     */
    public void removeDayOfWeekFromSchedule(BCSchdTxConstant which) {
        int dow = MiscUtil.getAsInt(gs("ScheduledDays"), 0);
        // A stored value of 0 or less is left unchanged, because there is then nothing to clear.
        if (dow > 0)
            set("ScheduledDays", new Integer(delOne(dow, toInt(which))));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo#addDayOfWeekToSchedule(com.tibco.ax.fw.cfg.pprofiles.BCSchdTxConstant)
     */
    public void addDayOfWeekToSchedule(BCSchdTxConstant which) {
        // Adding a day that is already set leaves the mask unchanged; starting from 0, adding
        // FRIDAY stores 0x20 = 32. A constant that is not a weekday maps to 0 and changes nothing.
        int dow = MiscUtil.getAsInt(gs("ScheduledDays"), 0);
        set("ScheduledDays", new Integer(addOne(dow, toInt(which))));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo#getStartTime()
     */
    public int getStartTime() {
        return MiscUtil.getAsInt(gs("StartTime"), 0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo#setStartTime(int)
     */
    public void setStartTime(int seconds) {
        set("StartTime", new Integer(seconds));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo#getEndTime()
     */
    public int getEndTime() {
        // The default of 86340 seconds is 23 * 3600 + 59 * 60, which is 23:59 counted from
        // midnight.
        return MiscUtil.getAsInt(gs("EndTime"), 86340);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo#setEndTime(int)
     */
    public void setEndTime(int seconds) {
        set("EndTime", new Integer(seconds));
    }

    public Map getSpecificDatesScheduled() {
        // The view is read-only but backed by the live map, so dates added later still show
        // through it.
        return UnmodifiableMap.decorate(mSDs);
    }

    public void addSpecificDateToSchedule(Date when) {
        // Only the month and day form the key, so two dates with the same MM/dd in different years
        // replace each other; a null date is ignored.
        if (when != null)
            mSDs.put(mDateFormat.format(when), when);
    }

    public void removeSpecificDateFromSchedule(Date when) {
        if (when != null)
            mSDs.remove(mDateFormat.format(when));
    }

    public int getMaxTransThreshold() {
        return MiscUtil.getAsInt(gs("MaxNumOfTransactions"), 100);
    }

    public void setMaxTransThreshold(int maxtx) {
        set("MaxNumOfTransactions", new Integer(maxtx));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo#getFrequency()
     */
    public BCSchdTxConstant getFrequency() {
        return BCSchdTxConstant.fromString(gs("TimeInterval"));
    }

    public void setFrequency(BCSchdTxConstant freq) {
        set("TimeInterval", freq);
    }

    public void setFrag(OmXmlFrag frag) {
        iniz(frag);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo#clone()
     */
    public Object clone() {
        // The copy shares the same frag object, so writes through either instance land in one
        // frag. Its date map is rebuilt from the dates stored in the frag, so unsaved date edits
        // in this instance are not carried over.
        return new OmSchdTransmissionsInfo(mFrag, m_owner);
    }

    // return data from the dates table in a list that can be saved
    private List map2Sdates() {
        Iterator it = mSDs.values().iterator();
        List lst = new ArrayList();
        while (it.hasNext()) {
            lst.add((Date) it.next());
        }

        return lst;
    }

    // inner private method to load the map of dates for this
    private void sdates2Map(List sds) {
        mSDs.clear();
        // A null list leaves the map empty instead of failing.
        for (int i = 0; sds != null && i < sds.size(); i++) {
            Date d = (Date) sds.get(i);
            mSDs.put(mDateFormat.format(d), d);
        }
    }

    // private function, get int value for desired day of week
    private int toInt(BCSchdTxConstant day) {
        // Monday through Sunday take bits 0x2 to 0x80; any other value maps to 0, and bit 0x1 is
        // never used.
        if (BCSchdTxConstant.MONDAY == day)
            return 0x0002;
        else if (BCSchdTxConstant.TUESDAY == day)
            return 0x0004;
        else if (BCSchdTxConstant.WEDNESDAY == day)
            return 0x0008;
        else if (BCSchdTxConstant.THURSDAY == day)
            return 0x0010;
        else if (BCSchdTxConstant.FRIDAY == day)
            return 0x0020;
        else if (BCSchdTxConstant.SATURDAY == day)
            return 0x0040;
        else if (BCSchdTxConstant.SUNDAY == day)
            return 0x0080;
        else
            return 0x0;
    }

    // add the desired day to the list
    private int addOne(int src, int bit) {
        return (src | bit);
    }

    // remove the desired day from the list
    private int delOne(int src, int bit) {
        // XOR with all ones is a bitwise NOT; for example, removing Tuesday (0x4) from 0x6 leaves
        // 0x2.
        bit = bit ^ 0xffffffff;
        return (src & bit);
    }

    // check the desired day
    private boolean isDay(int src, BCSchdTxConstant day) {
        int i = toInt(day);
        return ((src & i) == i);
    }

    // set a value in the frag
    private void set(String prop, Object val) {
        // When there is no frag, the write is dropped without any error.
        if (mFrag != null) {
            mFrag.setValue(prop, val);
        }
    }

    // get a value from the frag
    private String gs(String prop) {
        // Reads return a blank string when there is no frag, so each getter falls back to its own
        // default.
        return MiscUtil.nullToBlank(mFrag == null ? null : mFrag
                .getValue(prop));
    }

    // construct the internal structures
    private void iniz(OmXmlFrag f) {
        mFrag = f;
        // ScheduledDates is expected to be a List of Date; its entries replace the whole map.
        sdates2Map((List) f.getValue("ScheduledDates"));
    }

    // reload the internal structures from the current frag
    public void resync() {
        resync(mFrag);
    }

    public void resync(OmXmlFrag f) {
        iniz(f);
    }

    private OmXmlFrag mFrag;
    private Map mSDs = new HashMap();
    /**
     * Keys are formatted in the JVM's default time zone, so the same instant can give a different
     * MM/dd key on hosts set to different zones.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM/dd");
}

package com.tibco.ax.fw.runtime.scheduler;

import com.tibco.ax.fw.cfg.pprofiles.BCSchdTxConstant;
import com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Class to compute the speculated next Scheduler timer interrupt time based on
 * the transmission schedule settings.
 * <br>
 * The four common Scheduler methods are:
 * <ol>
 * <li>{@link SchedulerInfoChecker#isCurrentTimeInWindow}.
 * <li>{@link SchedulerInfoChecker#getNextStartTime}.
 * <li>{@link SchedulerInfoChecker#isInitiatorRequestToBeScheduled}.
 * <li>{@link SchedulerInfoChecker#getSchedulerInfo}.
 * </ol>
 * <h5>Special considerations</h5>
 * <ul>
 * <li> If Scheduled Time Interval and Scheduled Transmission Window are defined, the
 *       Scheduled Transmission Window is speculated first and then the Time Interval is used to determine
 *      the final time to set the current timer interrupt</li>.
 * </ul>
 * 
 */
public class SchedulerInfoChecker {
	
	public static final int SCHEDULER_TIME_INTERVAL_NOT_SET = 0;
	
	protected Vector m_scheduledSpecificDates = new Vector(); // vector of date objects
	protected Vector m_ScheduledWeekDays = new Vector(7); 
	private ISchdTransmissionsInfo m_schedulerInfo;
	private int  m_timeInterval = SCHEDULER_TIME_INTERVAL_NOT_SET;
	private boolean m_bCurrentTimeInWindow = false;
	/**
	 * <b>Parameters: </b>
	 * @param	schedulerInfo is the {@link ISchdTransmissionsInfo ISchdTransmissionsInfo} object which the scheduler will reference for next
	 *							timer interrupt calculations
	 * @param	timeIntervalMinutes is the time interval in minutes, used when the schedule defines no frequency
	 * @param	maxNumTx is not used
	 */
	public SchedulerInfoChecker(ISchdTransmissionsInfo schedulerInfo, int timeIntervalMinutes, int maxNumTx)
	{   
		m_schedulerInfo = schedulerInfo;
		// Set before init so a schedule frequency can replace it; with no frequency this value
		// stays.
		m_timeInterval  = (timeIntervalMinutes * 60 * 1000) ;  // assume timeIntervalMinutes is defined a prior
		init();
	}
	/**
	 * <b>Parameters: </b>
	 * 
	 * @param	schedulerInfo is the {@link ISchdTransmissionsInfo ISchdTransmissionsInfo} object which the scheduler will reference for next
	 *							timer interrupt calculations.
	 */
	public SchedulerInfoChecker(ISchdTransmissionsInfo schedulerInfo)
	{   
		m_schedulerInfo = schedulerInfo;
		init();
	}
	/**
	 * Speculates and returns the next time the scheduler should initiate the Scheduler Service.
	 * The returned time is based on the start time and the {@link BCSchdTxConstant Transmission Window} parameters.
	 * @return	a {@link Date java.util.Date} object which represents the speculated next start date
	 */	 
	public Date getNextStartTime()
	{
		// Reset first, because transmissionEveryDay only ever sets this flag to true and
		// isCurrentTimeInWindow reads it afterwards.
		m_bCurrentTimeInWindow = false;
		GregorianCalendar now = new GregorianCalendar();
		GregorianCalendar start = new GregorianCalendar();
		GregorianCalendar stop = new GregorianCalendar();
		
		// start time
		int startSecs = m_schedulerInfo.getStartTime();
		// Start and end times are seconds after midnight and seconds are dropped, e.g. 34200 gives
		// 9:30.
		int hh = startSecs/3600;
		int mm = ( startSecs/60)%60;
		start.set(Calendar.HOUR_OF_DAY, hh);
		start.set(Calendar.MINUTE,mm);
		start.set(Calendar.SECOND, 0);
		
		// stop time
		int stopTimeSecs = m_schedulerInfo.getEndTime();
		hh = stopTimeSecs/3600;
		mm = (stopTimeSecs/60)%60;
		stop.set(Calendar.HOUR_OF_DAY, hh);
		stop.set(Calendar.MINUTE,mm);
		stop.set(Calendar.SECOND, 0);
		
		// window processing
		long waitTime = 0;
		BCSchdTxConstant window = m_schedulerInfo.getTransmissionWindow();
		if (window == BCSchdTxConstant.EVERYDAY){
			waitTime = transmissionEveryDay(now, start, stop);
		} else if (window == BCSchdTxConstant.DAYOFWEEK){
			waitTime = transmissionDayOfWeek(now, start, stop);
		} else if (window == BCSchdTxConstant.SPECIFIC_DATES){
			waitTime = transmissionSpecificDates(now, start, stop);
		} else {
			// error - should not happen, set to immediate start
			waitTime = 0;
		}
		
		// now calendar is incremented to the start of the next window
		
		now.add(Calendar.SECOND, (int)(waitTime/1000));
		now.set(Calendar.SECOND, 0);
		Date nextDate = now.getTime();
		
		return nextDate;
	}

	/**
	 * Speculates if the next timer interrupt should be scheduled.
	 * @return  - Returns true if the next timer interrupt should be scheduled.  Otherwise, false if not.
	 */
	public boolean isInitiatorRequestToBeScheduled() {
		boolean value = true; // - default, don't need to do anything
		if (m_schedulerInfo.getEnabled() == false) // - is this transmission scheduled ? -- do nothing
		{
			value = false;
		}
		else
		{
		// - otherwise, calculate and then get the next start time
			getNextStartTime();

		// - is the current time in the window, if so send to queue
		//   otherwise, use calculated time, which is set to the
		//   next valid time that is outside the current time
			if ( isCurrentTimeInWindow()){
				value = false;
			}
		}
		
		return value;
	}

	/**
	 *  Is the current time in window.
	 * @return boolean true if current time in window.	 */
	public boolean isCurrentTimeInWindow()
	{
		return m_bCurrentTimeInWindow;
	}


	// check current time in a time range
	// start to stop, handles stop times
	// that cross day boundary
	//    now start stop    time (checks within work time)
	//	   now stop start    work time (checks outside work time)
	private long transmissionEveryDay(Calendar now, Calendar start, Calendar stop){
		long waitTime = 0;

		// case reverse times 
		//    now start stop    work time
		//	     now stop start     work time to internal off stop, and end on start
		// previous day
		if (stop.before(start)){
			if (now.before(stop)){
				// working stop time
				start.add(Calendar.DAY_OF_MONTH, -1);
			} else {
				// working stop time tomorrow
				stop.add(Calendar.DAY_OF_MONTH, 1);
			}
		}

		if (now.before(start)){
			waitTime = timeDiff(start, now);
		} else if (now.before(stop)) {
			m_bCurrentTimeInWindow = true; 
			if (isTimeIntervalSet()){
				// Wait until the next interval tick counted from the window start; e.g. start
				// 10:00, now 10:07, 5 min interval: 7 % 5 = 2, so wait 3 min to 10:10.
				waitTime = m_timeInterval -  (timeDiff(now, start) % m_timeInterval);
			} else {
				waitTime = SCHEDULER_TIME_INTERVAL_NOT_SET;
			}
		} else if (now.after(stop)) {
			// next day
			// + day
			start.add(Calendar.DAY_OF_MONTH, 1);
			// Past the stop time the wait runs to tomorrow's start; without this shift the wait
			// would stay 0.
			if (start.after(now)){
				waitTime = timeDiff(start, now);
			}
		}
		return waitTime;
	}

	private long transmissionDayOfWeek(Calendar now, Calendar start, Calendar stop){
		long waitTime = 0;
		int daysToWait = 0; 

		Calendar checker = new GregorianCalendar();
		
		// find next day of the week
		checker.set(Calendar.DAY_OF_WEEK, now.get(Calendar.DAY_OF_WEEK));
		// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday); counting stops after 7 days so an empty day
		// set gives a wait of 0.
		while(!isDayofWeekEnabled(checker.get(Calendar.DAY_OF_WEEK))){
			checker.add(Calendar.DAY_OF_MONTH, 1);
			daysToWait ++;
			if (daysToWait == 7){
				break;		// error - prevent endless loop - no selected day of week - waitTime == 0
			}
		}
	
		if (daysToWait < 7){
		// move forward to first enabled day
			start.add(Calendar.DAY_OF_MONTH, daysToWait); // 0 to 6 days
			stop.add(Calendar.DAY_OF_MONTH, daysToWait);
			waitTime = transmissionEveryDay(now, start, stop);

		// adjust waitTime days (incremental days while next day is not scheduled day)
			checker.setTime(now.getTime());
			checker.add(Calendar.SECOND, (int)(waitTime/1000));
			while(!isDayofWeekEnabled(checker.get(Calendar.DAY_OF_WEEK))){
				checker.add(Calendar.DAY_OF_MONTH, 1);
				waitTime += (86400 * 1000);		// move one day
			}
		}
		return waitTime;
	}


	private long transmissionSpecificDates(Calendar now, Calendar start, Calendar stop){
		long waitTime = 0;
		
		Vector sortedDates = new Vector();
		Date when;
		Iterator it = getScheduledDates();
		while (it.hasNext()){
			sortedDates.add(it.next());
		}
		Collections.sort(sortedDates);
		
		if (sortedDates.isEmpty()){
			return waitTime;
		} else {
			GregorianCalendar checker = new GregorianCalendar();
			
			it = sortedDates.iterator();
			while (it.hasNext()){
				when = (Date)it.next();

			// skip prior dates
				checker.setTime(when);
				if (checker.get(Calendar.YEAR) < now.get(Calendar.YEAR)
						|| (checker.get(Calendar.YEAR) == now.get(Calendar.YEAR)
							&& checker.get(Calendar.DAY_OF_YEAR) < now.get(Calendar.DAY_OF_YEAR))){
					continue;
				}

			// move start and stop to the day of the scheduled date
				checker.setTime(when);
				start.set(Calendar.MONTH, checker.get(Calendar.MONTH));	// set to fixed day
				start.set(Calendar.DATE,  checker.get(Calendar.DATE));
				start.set(Calendar.YEAR, checker.get(Calendar.YEAR));
				stop.set(Calendar.MONTH, checker.get(Calendar.MONTH));	// set to fixed day
				stop.set(Calendar.DATE,  checker.get(Calendar.DATE));
				stop.set(Calendar.YEAR, checker.get(Calendar.YEAR));

			// skip today's date once its window has closed
				if (!stop.before(start) && !now.before(stop)){
					continue;
				}

				waitTime = transmissionEveryDay(now, start, stop);
				// A date that yields no positive wait does not end the search; if no later date
				// does either, the last computed wait, possibly 0, is returned.
				if (waitTime > 0){
					break;
				}
			}
		}
		return waitTime;
	}


	// load local schedules from scheduler info object
	protected void init(){
		Map specDates = m_schedulerInfo.getSpecificDatesScheduled();
		if ((specDates != null) && (specDates.size() != 0)){
		  Iterator vit = specDates.values().iterator();
		  while (vit.hasNext( ))	{
			 Date d = (Date) vit.next();
				 m_scheduledSpecificDates.add(d);
		  }
		}

		BCSchdTxConstant[] weekDays;
		weekDays = m_schedulerInfo.getDaysOfWeekScheduled();
		for (int i =0; i<weekDays.length; i++){
			m_ScheduledWeekDays.add(weekDays[i]);
		}

	// Scheduled Transmission Interval
		BCSchdTxConstant interval = m_schedulerInfo.getFrequency();
		if(interval!=null) {
	// convert frequency constant to integer mins
			int timeIntervalMinutes = 0;
			if(interval == BCSchdTxConstant.ONCE) {
				// ONCE is treated as one day, 1440 minutes.
				timeIntervalMinutes = 1440;
			} else 
			if(interval == BCSchdTxConstant.E5_MINS) {	    
				timeIntervalMinutes = 5;
			} else 
			if(interval == BCSchdTxConstant.E10_MINS) {	    
				timeIntervalMinutes = 10;
			} else 
			if(interval == BCSchdTxConstant.E15_MINS) {	    
				timeIntervalMinutes = 15;
			} else 
			if(interval == BCSchdTxConstant.E30_MINS) {	    
				timeIntervalMinutes = 30;
			} else 
			if(interval == BCSchdTxConstant.E1_HR) {
				timeIntervalMinutes = 60;
			} else 
			if(interval == BCSchdTxConstant.E2_HR) {
				timeIntervalMinutes = 120;
			} else 
			if(interval == BCSchdTxConstant.E4_HR) {
				timeIntervalMinutes = 240;
			} else 
			if(interval == BCSchdTxConstant.E8_HR) {
				// An unlisted frequency leaves 0 minutes, which reads as no interval set.
				timeIntervalMinutes = 480;
			} 
			
		// EDI time scheduler interval Debug 
		// set Java system property through JVM new -D option
		// -Dedi.batch.timeInterval.overwrite=<batch time interval>
		    String overwrite = System.getProperty("edi.batch.timeInterval.overwrite");
		    if(overwrite != null && overwrite.length() > 0) { // Set to debug mode
			    // Replaces the frequency for every schedule; a non-numeric value throws
			    // NumberFormatException from Integer.parseInt.
			    timeIntervalMinutes = Integer.parseInt(overwrite);
			    System.out.println("======================================");
			    System.out.println("!!! DEBUG: SchedulerInfoChecker.init(): BATCH TIME INTERVAL OVERRIDDEN: replaced time interval = "+ timeIntervalMinutes + " mins.");
			    System.out.println("======================================");
		    }

			// Stored in milliseconds, e.g. 15 min gives 900000.
			m_timeInterval  = (timeIntervalMinutes * 60 * 1000)  ; 
		}
	}

    // checks the vector of enabled days of the week for the provided day
    private boolean isDayofWeekEnabled(int day)
    {
        BCSchdTxConstant dayCons = null;


        //  translate day into a constant
        //
        switch (day)
        {
        case 1: dayCons = BCSchdTxConstant.SUNDAY;    break;
        case 2: dayCons = BCSchdTxConstant.MONDAY;    break;
        case 3: dayCons = BCSchdTxConstant.TUESDAY;   break;
        case 4: dayCons = BCSchdTxConstant.WEDNESDAY; break;
        case 5: dayCons = BCSchdTxConstant.THURSDAY;  break;
        case 6: dayCons = BCSchdTxConstant.FRIDAY;    break;
        case 7: dayCons = BCSchdTxConstant.SATURDAY;  break;
        default: dayCons = BCSchdTxConstant.SUNDAY; break;
        }

        return (m_ScheduledWeekDays.contains(dayCons));		// return if the constant is in the vector
    }
    public ISchdTransmissionsInfo getSchedulerInfo() {
        return m_schedulerInfo;
    }

    private Iterator getScheduledDates(){
    	return m_scheduledSpecificDates.iterator();
    }
    
    private boolean isTimeIntervalSet(){
    	return m_timeInterval != SCHEDULER_TIME_INTERVAL_NOT_SET;
    }

	// difference in milliseconds
	private long timeDiff(Calendar c1, Calendar c2){
		return c1.getTime().getTime() - c2.getTime().getTime();
	}
}

package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.BCSchdTxConstant;
import com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class parses the plug-in scheduler information.
 * 
 */
public class MISchdInfo extends MISaxBase {
	/**
	 * Create the schedule info parser.
	 * 
	 * @param backToHandler
	 *            The handler to return to when parsing is done
	 */
	public MISchdInfo(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}

	/**
	 * This method grabs all the attributes and values for the SchdInfo
	 * parameters.
	 */
	protected void startXmle(String ln, Map atts) {
		// Only string elements are kept, keyed by name; a repeated name overwrites the earlier
		// value.
		String id = (String) atts.get("name");
		String v = (String) atts.get("value");
		if ("string".equals(ln)) {
			m_flds.put(id, v);
		}
	}

	/**
	 * This method makes sure the parser has reached the end.
	 */
	protected void endXmle(String ln, String data) {
		reset_assoc(ln);
	}

	/**
	 * May synchronize the schedule info grabbed from XML with the schedule info
	 * built in defaults.
	 */
	public void maybeSyncSI(IProtocolGrammar pg, ISchdTransmissionsInfo si, ISchdTransmissionsInfo delta) {
		String v;
		// Window mode and enabled flag are always set; a missing schedulerEnabled gives false.
		si.setTransmissionWindow(BCSchdTxConstant.fromString((String) m_flds.get("transmissionWindowMode")));
		si.setEnabled("true".equalsIgnoreCase((String) m_flds.get("schedulerEnabled")));

		// When given, delta's frequency and threshold replace those in si.
		if (delta != null) {
			// get both, no matter what:
			si.setFrequency(delta.getFrequency());
			si.setMaxTransThreshold(delta.getMaxTransThreshold());
		}

		// "HH:MM" becomes seconds since midnight: "06:15" gives (6 * 60 + 15) * 60 = 22500. Any
		// seconds part is ignored.
		if (StringUtils.isNotEmpty(v = (String) m_flds.get("schedulerStartTime"))) {
			String[] ids = StringUtils.split(v, ":");
			int secs = (Integer.parseInt(ids[0]) * 60 + Integer.parseInt(ids[1])) * 60;
			si.setStartTime(secs);
		}

		if (StringUtils.isNotEmpty(v = (String) m_flds.get("schedulerStopTime"))) {
			String[] ids = StringUtils.split(v, ":");
			int secs = (Integer.parseInt(ids[0]) * 60 + Integer.parseInt(ids[1])) * 60;
			si.setEndTime(secs);
		}

		if (StringUtils.isNotEmpty(v = (String) m_flds.get("scheduledDays"))) {
			// Day names are dot-separated, each read with BCSchdTxConstant.fromString.
			String[] ids = StringUtils.split(v, ".");
			for (int i = 0; i < ids.length; i++) {
				si.addDayOfWeekToSchedule(BCSchdTxConstant.fromString(ids[i]));
			}
		}
		if (StringUtils.isNotEmpty(v = (String) m_flds.get("scheduledDates"))) {
			// Dates are dot-separated "Month day" pairs; "March 5" gives 5 March 1970, since the
			// year is always 1970.
			String[] ids = StringUtils.split(v, ".");
			for (int i = 0; i < ids.length; i++) {
				String[] ss = StringUtils.split(ids[i], " ");
				int mth = monthToInt(ss[0]);
				int date = Integer.parseInt(ss[1]);
				GregorianCalendar d = new GregorianCalendar(1970, mth - 1, date);
				si.addSpecificDateToSchedule(d.getTime());
			}
		}

		MIWriteToReport.printHeading0ln("Protocol, " + pg.getName());
		MIWriteToReport.printHeading0ln("enabled, " + si.getEnabled());
		MIWriteToReport.printHeading0ln("startTime, " + si.getStartTime());
		MIWriteToReport.printHeading0ln("endTime, " + si.getEndTime());
		MIWriteToReport.printHeading0ln("specificDatesScheduled, " + si.getSpecificDatesScheduled().toString());

		StringBuffer s = new StringBuffer(512);

		BCSchdTxConstant[] txConst = si.getDaysOfWeekScheduled();
		int daysOfWeek = txConst.length;
		for (int i = 0; i < daysOfWeek; i++) {
			// Day names are joined with no separator in the report.
			s.append(txConst[i]).toString();
		}
		MIWriteToReport.printHeading0ln("daysOfWeekScheduled, " + s.toString());
	}

	private Map m_flds = new HashMap();
}

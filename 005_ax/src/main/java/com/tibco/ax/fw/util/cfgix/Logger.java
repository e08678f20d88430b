/*
 * Collects progress messages in one of two ways: a rolling list of time-stamped strings trimmed to
 * a window, or a flat list of Line slots split into named panes that each own a fixed range. The
 * inner LogPane and Line classes write into the enclosing Logger's line list and pane pointer, and
 * every lock is one static object shared by all Logger instances. getLog switches to pane output
 * once any pane is booked.
 */
package com.tibco.ax.fw.util.cfgix;

import com.tibco.ax.fw.util.B2BException;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Logger {
	private List<Line> ngLog = new LinkedList<Line>();
	private Map<String, LogPane> ngPanes = new HashMap<String, LogPane>();
	private Vector mLog = new Vector();
	private int mLogWindow = 30;
	private static Object sLocker = new Object();
	private boolean isIXMode = false;
	/**
	 * Next free index in ngLog; each booked or initialised pane takes the range starting here and
	 * moves the pointer on by its line count.
	 */
	private int panePointer = 0;
	
	Logger(boolean mode) {
		this.isIXMode = mode;
	}
	
	private boolean isIX() {
		return isIXMode;
	}
	
	public Logger() {
	}
	
	public Logger(int window) {
		mLogWindow = window;
	}
	
	public LogPane bookPane() throws B2BException {
		return bookPane(null, 0);
	}

	public LogPane bookPane(String name) throws B2BException {
		return bookPane(name, 0);
	}

	public LogPane bookPane(int lines) throws B2BException {
		return bookPane(null, lines);
	}

	/**
	 * Example: booking A with 3 lines and then B with 2 gives A the range 0 to 3 and B 3 to 5,
	 * leaving the pointer at 5. An unnamed pane gets the pane count plus one as its name, negative
	 * counts become 0, and a repeated name replaces the map entry.
	 */
	public LogPane bookPane(String name, int lines) throws B2BException {
		LogPane pane = null;
		
		
		synchronized (sLocker) {
			name = name != null ? name : (ngPanes.size() + 1) + "";
			lines = lines < 0 ? 0 : lines;
			
			pane = new LogPane(name, panePointer, panePointer + lines);
			panePointer += lines;
			ngPanes.put(pane.getName(), pane);
		}
		
		return pane;
	}
	
	public Map<String, LogPane> getPanes() {
		Map map = null;
		
		synchronized (sLocker) {
			map = Collections.unmodifiableMap(ngPanes);
		}
		
		return map;
	}

	public LogPane getPane(String name) {
		LogPane pane;
		
		synchronized (sLocker) {
			pane = ngPanes.get(name);
		}
		
		return pane;
	}
	
	public List<Line> getLines() {
		List list = null;
		
		synchronized (sLocker) {
			list = Collections.unmodifiableList(ngLog);
		}
		
		return list;
	}

	public void addLog(String s) {
		synchronized (sLocker) {
			int diff = 0;
	
			// Once the list holds the window size or more, enough of the oldest entries are
			// dropped to leave room for one; with a window of 30 and 30 entries, diff is 0 and one
			// entry goes.
			if ((diff = mLog.size() - mLogWindow) >= 0) {
				for (int idx = diff + 1; idx > 0; idx--)
					mLog.remove(0);
	
			}
	
			mLog.add(new Date() + ": " + s);
		}
	}
	
	void reset() {
		synchronized (sLocker) {
			mLog.clear();
			ngPanes.clear();
			ngLog.clear();
			panePointer = 0;
		}
	}

	/**
	 * In pane mode, lines with an empty value are skipped, so unused slots don't appear; otherwise
	 * a copy of the rolling list is returned.
	 */
	public List getLog() {
		synchronized (sLocker) {
			if (isPaneMode()) {
				List<String> clone = new LinkedList<String>();
				
				for (Line l : ngLog) {
					if ("".equals(l.value()))
						continue;
					
					clone.add(l.value());
				}
				
				return clone;
			} else {
				return (List) mLog.clone();
			}
		}
	}
	
	private boolean isPaneMode() {
		boolean rc;
		
		synchronized (sLocker) {
			rc = ngPanes.size() > 0;
		}
		
		return rc; 
	}

	public class LogPane {
		private Map<String, Line> namedLines = new HashMap<String, Line>(); 
		private String name;
		private int start = -1;
		private int end = -1;
		
		private LogPane(final String name, final int start, final int end) {
			this.name = name;
			this.start = start;
			this.end = end;
			
			book();
		}
		
		private void book() {
			for (int idx = 0; idx < (end - start); idx++) {
				ngLog.add(new Line(name, idx));
			}
		}
		
		public String getName() {
			return name;
		}
		
		public Line getNamedLine(final String name) {
			Line l;
			
			synchronized (sLocker) {
				l = namedLines.get(name);
			}
			
			return l;
		}
		
		Line removeNamedLine(final String name) {
			Line l;
			
			synchronized (sLocker) {
				l =  namedLines.remove(name);
			}
			
			return l;
		}
		
		void addNamedLine(final Line line) {
			synchronized (sLocker) {
				namedLines.put(line.getName(), line);
			}
		}

		public Line getLine(int num) throws B2BException {
			if (isUninited())
				throw new B2BException("Pane '" + name + "' not inited");
			
			if (num < 0 || num >= (end - start))
				throw new B2BException("Pane '" + name + "': valid line index: 0-" + (end - start - 1));
			
			synchronized (sLocker) {
				return ngLog.get(start + num);
			}
		}
		
		public Line getFirstEmptyNoname() throws B2BException {
			int pos = 0;
			Line l;
			
			while(true) {
				try {
					l = getLine(pos++);
					
					if ("".equals(l.value()) && l.getName() == null)
						return l;
				} catch (Exception e) {
					break;
				}
			}
			
			return null;
		}
		
		public boolean isUninited() {
			return (end - start) == 0;
		}
		
		/**
		 * A pane booked with 0 lines can be given its range once here, taken from the current pane
		 * pointer as a new booking would be.
		 */
		public LogPane init(int lines) throws B2BException {
			synchronized (sLocker) {
				if (!isUninited())
					throw new B2BException("Pane already inited");
				
				if (lines <= 0)
					throw new B2BException("Invalid lines");
				
				start = panePointer;
				end = start + lines;
				panePointer += lines;
				
				book();
			}
			
			return this;
		}
	}
	
	public class Line {
		private String pane;
		private String value1 = "";
		private String value2 = "";
		private int lNum = -1;
		private String name = null;
		
		private Line(String pane, int lineNum) {
			this.pane = pane;
			lNum = lineNum;
		}
		
		public void set(final String line) {
			set(line, null);
		}
		
		public void set(final String line, final String line2) {
			synchronized (sLocker) {
				value1 = line != null ? line : value1;
				value2 = line2 != null ? line2 : value2;
			}
		}

		/**
		 * The old name leaves the pane's lookup only if it still maps to this line, so another
		 * line holding that name keeps it; the pane is found by name and must be registered in
		 * this Logger.
		 */
		public void setName(final String name) {
			synchronized (sLocker) {
				LogPane p = getPane(pane);
				Line l = p.getNamedLine(this.name);
				
				if (l == this) {
					p.removeNamedLine(this.name);
				}
				
				this.name = name;
				
				p.addNamedLine(this);
			}
		}

		public String getName() {
			synchronized (sLocker) {
				return name;
			}
		}
		
		public String value() {
			synchronized (sLocker) {
				return value1 + value2;
			}
		}
		
		public String pane() {
			return pane;
		}
		
		public int pos() {
			return lNum;
		}
		
		public String toString() {
			return value(); 
		}
	}
}

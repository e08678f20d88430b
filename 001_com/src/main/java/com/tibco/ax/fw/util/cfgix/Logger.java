/*
 * Collects progress messages in one of two ways. A rolling list keeps the most recent timestamped
 * strings that addLog receives. Alternatively, bookPane reserves fixed blocks of slots in one
 * shared list of Line objects, each block owned by a named LogPane, and callers overwrite those
 * slots in place. getLog returns pane text once any pane exists and the rolling list otherwise.
 * The synchronized blocks of every Logger instance, pane and line lock the same static monitor.
 */
package com.tibco.ax.fw.util.cfgix;

import com.tibco.ax.fw.util.B2BException;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Logger {
	
			/**
			 * Pane-mode storage: the lines of all panes, laid out block after block in booking
			 * order; a pane reaches its lines through its start offset.
			 */
			private List<Line> ngLog = new LinkedList();
			private Map<String, LogPane> ngPanes = new HashMap();
			
			/**
			 * Rolling-mode storage of timestamped strings, which addLog trims to mLogWindow
			 * entries.
			 */
			private Vector mLog = new Vector();
			private int mLogWindow = 30;
			/**
			 * Static, so one lock serves all Logger instances rather than one lock per logger.
			 */
			private static Object sLocker = new Object();
			private boolean isIXMode = false;
			
			/**
			 * Next free index in ngLog; booking or initing a pane advances it by the pane's size,
			 * which keeps it equal to ngLog.size() until reset.
			 */
			private int panePointer = 0;
			
			Logger(boolean mode) {
                                isIXMode = mode;
			}
			
			private boolean isIX() {
                                return isIXMode;
			}
			
			public Logger() {
			}
			
			public Logger(int window) {
                                this.mLogWindow = window;
			}
			
			public Logger.LogPane bookPane() throws B2BException {
                                return bookPane(null, 0);
			}
			
			public Logger.LogPane bookPane(String name) throws B2BException {
                                return this.bookPane(name, 0);
			}
			
			public Logger.LogPane bookPane(int lines) throws B2BException {
                                return this.bookPane(null, lines);
			}
			
			/**
			 * A null name becomes the pane count plus one, so with two panes booked the next one
			 * is "3"; a negative size becomes 0 and gives an uninited pane that init can size
			 * later. Reusing a name replaces the map entry, while the earlier pane's lines stay in
			 * ngLog.
			 */
			public Logger.LogPane bookPane(String name, int lines) throws B2BException {
                                synchronized(sLocker) {
                                        name = name != null?name:"" + (ngPanes.size() + 1);
                                        lines = lines < 0?0:lines;
                                        // The pane covers [panePointer, panePointer + lines), and
                                        // its constructor appends those lines before the pointer
                                        // moves past them.
                                        Logger.LogPane pane = new LogPane(name, this.panePointer, this.panePointer + lines);
                                        this.panePointer += lines;
                                        ngPanes.put(pane.getName(), pane);
                                        return pane;
                                }
			}
			
			/**
			 * Returns a read-only view backed by the live map, so panes booked later show up in
			 * it, and reads through the view happen outside the lock.
			 */
			public Map<String, Logger.LogPane> getPanes() {
                                synchronized(sLocker) {
                                        return Collections.unmodifiableMap(ngPanes);
                                }
			}
			
			public Logger.LogPane getPane(String name) {
                                synchronized(sLocker) {
                                        return ngPanes.get(name);
                                }
			}
			
			public List<Line> getLines() {
                                synchronized(sLocker) {
                                        return Collections.unmodifiableList(ngLog);
                                }
			}
			
			/**
			 * Trims from the front before appending. With window 30 and 30 entries, diff is 0 and
			 * one entry is removed, leaving 30 after the add; with 35 entries, six are removed.
			 * Entries are kept even in pane mode, where getLog does not return them.
			 */
			public void addLog(String s) {
                                synchronized(sLocker) {
                                        int diff = 0;
                                        if ((diff = this.mLog.size() - this.mLogWindow) >= 0) {
                                                for(int idx = diff + 1; idx > 0; --idx) {
                                                        this.mLog.remove(0);
                                                }
                                        }

                                        this.mLog.add(new Date() + ": " + s);
                                }
			}
			
			/**
			 * Clears both modes and rewinds panePointer, so new panes start again at index 0;
			 * LogPane objects already handed out keep their old offsets.
			 */
			void reset() {
                                synchronized(sLocker) {
                                        this.mLog.clear();
                                        this.ngPanes.clear();
                                        this.ngLog.clear();
                                        this.panePointer = 0;
                                }
			}
			
			/**
			 * The mode is chosen on each call: once any pane is booked, the result is a new list
			 * of non-empty line values in slot order; otherwise it is a shallow copy of the
			 * rolling list. Either way the caller can change the returned list without touching
			 * the logger.
			 */
			public List getLog() {
                                synchronized(sLocker) {
		                                if (isPaneMode()) {
		                                        List clone = new LinkedList();
		                                        Iterator it = this.ngLog.iterator();

		                                        while(it.hasNext()) {
		                                                Logger.Line l = (Logger.Line)it.next();
		                                                // Slots that were never set, or that hold only empty
		                                                // strings, are skipped, so positions in the result
		                                                // do not match slot numbers.
		                                                if (!"".equals(l.value())) {
		                                                        clone.add(l.value());
		                                                }
		                                        }

		                                        return clone;
		                                } else {
		                                        return (List)this.mLog.clone();
		                                }
                                }
			}
			
			private boolean isPaneMode() {
                                synchronized(sLocker) {
                                        return ngPanes.size() > 0;
                                }
			}
			
			/**
			 * A contiguous block of ngLog slots [start, end); a block of size zero counts as
			 * uninited. namedLines maps the names given through Line.setName to the lines that
			 * carry them.
			 */
			public class LogPane {
                                private Map<String, Logger.Line> namedLines = new HashMap();
                                private String name;
                                private int start = -1;
                                private int end = -1;
			
                                private LogPane(String name, int start, int end) {
                                        this.name = name;
                                        this.start = start;
                                        this.end = end;
                                        this.book();
                                }
			
                                /**
                                 * Appends one Line per slot, numbered from 0 within the pane;
                                 * start must equal the current end of ngLog, and callers ensure
                                 * this through panePointer.
                                 */
                                private void book() {
                                        for(int idx = 0; idx < this.end - this.start; ++idx) {
                                                Logger.this.ngLog.add(Logger.this.new Line(this.name, idx));
                                        }

                                }
			
                                public String getName() {
                                        return this.name;
                                }
			
                                public Logger.Line getNamedLine(String name) {
                                        synchronized(Logger.sLocker) {
                                                return namedLines.get(name);
                                        }
                                }
			
                                Logger.Line removeNamedLine(String name) {
                                        synchronized(Logger.sLocker) {
                                                return namedLines.remove(name);
                                        }
                                }
			
                                void addNamedLine(Logger.Line line) {
                                        synchronized(Logger.sLocker) {
                                                this.namedLines.put(line.getName(), line);
                                        }
                                }
			
                                /**
                                 * An uninited pane throws before any range check. For a pane of 3
                                 * lines, index 3 throws with the valid range 0-2.
                                 */
                                public Logger.Line getLine(int num) throws B2BException {
			                        if (this.isUninited()) {
			                                throw new B2BException("Pane \'" + this.name + "\' not inited");
			                        } else if (num >= 0 && num < this.end - this.start) {
			                                synchronized(Logger.sLocker) {
			                                        return (Logger.Line)Logger.this.ngLog.get(this.start + num);
			                                }
			                        } else {
			                                throw new B2BException("Pane \'" + this.name + "\': valid line index: 0-" + (this.end - this.start - 1));
			                        }
                                }
			
                                /**
                                 * Scans from index 0 for a line with no text and no name; when
                                 * getLine throws, past the end or on an uninited pane, the scan
                                 * ends and returns null.
                                 */
                                public Logger.Line getFirstEmptyNoname() throws B2BException {
                                        Logger.Line l = null;
                                        int pos = 0;
			
                                        while (true) {
                                                try {
                                                        l = this.getLine(pos++);
                                                } catch (Exception e) {
                                                        // past the last line of the pane
                                                        return null;
                                                }
                                                if ("".equals(l.value()) && l.getName() == null) {
                                                        return l;
                                                }
                                        }
                                }
			
                                public boolean isUninited() {
                                        return this.end - this.start == 0;
                                }
			
                                /**
                                 * Lets a pane booked with 0 lines take its slots later; they go at
                                 * the current end of ngLog, after any panes booked in between.
                                 */
                                public Logger.LogPane init(int lines) throws B2BException {
                                        synchronized(Logger.sLocker) {
                                                if (!this.isUninited()) {
                                                        throw new B2BException("Pane already inited");
                                                } else if (lines <= 0) {
                                                        throw new B2BException("Invalid lines");
                                                } else {
                                                        this.start = Logger.this.panePointer;
                                                        this.end = this.start + lines;
                                                        Logger.this.panePointer += lines;
                                                        this.book();
                                                        return this;
                                                }
                                        }
                                }
			}
			
			/**
			 * One slot in ngLog whose text is value1 followed by value2. pane holds the owning
			 * pane's name, which setName uses to look the pane up.
			 */
			public class Line {
                                private String pane;
                                private String value1 = "";
                                private String value2 = "";
                                private int lNum = -1;
                                private String name = null;
			
                                private Line(String pane, int lineNum) {
                                        this.pane = pane;
                                        this.lNum = lineNum;
                                }
			
                                public void set(String line) {
                                        this.set(line, (String)null);
                                }
			
                                /**
                                 * A null argument keeps that part: after set("a", "b"), set("c")
                                 * leaves the value "cb".
                                 */
                                public void set(String line, String line2) {
                                        synchronized(Logger.sLocker) {
                                                this.value1 = line != null?line:this.value1;
                                                this.value2 = line2 != null?line2:this.value2;
                                        }
                                }
			
                                /**
                                 * Removes the old name only if it still maps to this line, so a
                                 * newer line that took the same name keeps it. The pane is looked
                                 * up by name and must still be in ngPanes.
                                 */
                                public void setName(String name) {
                                        synchronized(Logger.sLocker) {
                                                Logger.LogPane p = Logger.this.getPane(this.pane);
                                                Logger.Line l = p.getNamedLine(this.name);
                                                if (l == this) {
                                                        p.removeNamedLine(this.name);
                                                }

                                                this.name = name;
                                                p.addNamedLine(this);
                                        }
                                }
			
                                public String getName() {
                                        synchronized(Logger.sLocker) {
                                                return this.name;
                                        }
                                }
			
                                public String value() {
                                        synchronized(Logger.sLocker) {
                                                return this.value1 + this.value2;
                                        }
                                }
			
                                public String pane() {
                                        return this.pane;
                                }
			
                                /**
                                 * Index within the pane, not within ngLog.
                                 */
                                public int pos() {
                                        return this.lNum;
                                }
			
                                public String toString() {
                                        return this.value();
                                }
			}
}
